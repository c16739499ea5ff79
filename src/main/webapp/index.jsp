<%@ page contentType="text/html; charset=UTF-8" import="com.elvomex.wurfl.*" %>
<%!
    String html(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<%
    Wurfl wurfl = Wurfl.getInstance();
    RequestParser parser = new RequestParser(wurfl);
    RequestInfo info = parser.getRequestInfo(request);
%>
<html>
<head><title>Device library example</title></head>
<body>
<h1>Your device</h1>
<p>User agent: <%= html(info.getUserAgent()) %></p>
<p>Browser: <%= html(info.getBrowser()) %> <%= html(info.getBrowserVersion()) %></p>
<p>Brand: <%= html(parser.getCapability(request, "brand_name")) %></p>
<p>Model: <%= html(parser.getCapability(request, "model_name")) %></p>
<h2>Library</h2>
<pre><%= html(wurfl.getStats()) %></pre>
</body>
</html>
