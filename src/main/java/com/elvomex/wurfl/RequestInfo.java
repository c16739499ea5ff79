/*
 * Carries what RequestParser works out for one request; only the user agent is set at
 * construction, so browser and browserVersion stay null until the parser fills them.
 */
package com.elvomex.wurfl;

/**
 * The user agent, browser and browser version that RequestParser works out for one request.
 */
public class RequestInfo {
    private String userAgent = null;
    private String browser = null;
    private String browserVersion = null;

    public RequestInfo(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The parser can replace the starting agent: RequestParserTest shows an Opera Mini request
     * ending up with the phone's own agent from X-OperaMini-Phone-UA.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    @Override
    public String toString() {
        return "RequestInfo[userAgent=" + userAgent + ", browser=" + browser + ", browserVersion=" + browserVersion + "]";
    }
}
