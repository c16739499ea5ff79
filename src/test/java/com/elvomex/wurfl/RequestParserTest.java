/*
 * Checks RequestParser against a Wurfl built once over the test index: where the user agent is
 * taken from, browser and version detection, capability and ancestry lookups, and matching by the
 * UAProf header.
 */
package com.elvomex.wurfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestParserTest {

    /**
     * A Sony Ericsson agent used both as the phone's own agent behind Opera Mini and as the agent
     * whose profile header points at another device in the UAProf test.
     */
    private static final String K750I = "SonyEricssonK750i/R1AA Browser/SEMC-Browser/4.2 Profile/MIDP-2.0 Configuration/CLDC-1.1";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static RequestParser parser;

    @BeforeClass
    public static void startLibrary() throws Exception {
        TestRepository.writeIndex(folder.getRoot());
        parser = new RequestParser(Wurfl.getInstance(folder.getRoot().getPath()));
    }

    private static HttpServletRequest request(String userAgent) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Both spellings are stubbed because a Mockito stub only answers the exact string it was
        // given, while the parser may ask for either.
        when(request.getHeader("User-Agent")).thenReturn(userAgent);
        when(request.getHeader("user-agent")).thenReturn(userAgent);
        return request;
    }

    @Test
    public void overridesComeBeforeTheUserAgentHeader() {
        // Precedence traced below: X-Original-User-Agent beats X-Device-User-Agent and the UA
        // attribute, each of these beats the User-Agent header, and a UA parameter beats the
        // attribute.
        assertEquals("Plain/1.0", parser.getUserAgent(request("Plain/1.0")));

        HttpServletRequest req = request("Proxy/1.0");
        when(req.getHeader("X-Device-User-Agent")).thenReturn("Device/1.0");
        assertEquals("Device/1.0", parser.getUserAgent(req));
        when(req.getHeader("X-Original-User-Agent")).thenReturn("Original/1.0");
        assertEquals("Original/1.0", parser.getUserAgent(req));
        when(req.getAttribute("UA")).thenReturn("Attribute/1.0");
        assertEquals("Original/1.0", parser.getUserAgent(req)); // the override headers still win
        when(req.getHeader("X-Original-User-Agent")).thenReturn(null);
        when(req.getHeader("X-Device-User-Agent")).thenReturn(null);
        assertEquals("Attribute/1.0", parser.getUserAgent(req));
        when(req.getParameter("UA")).thenReturn("Parameter/1.0");
        assertEquals("Parameter/1.0", parser.getUserAgent(req));

        RequestInfo known = new RequestInfo("Known/1.0");
        HttpServletRequest cached = request("Other/1.0");
        // A RequestInfo already stored under the DeviceInfo attribute comes back as that very
        // object, whatever the User-Agent header says.
        when(cached.getAttribute("DeviceInfo")).thenReturn(known);
        assertSame(known, parser.getRequestInfo(cached));
    }

    @Test
    public void detectsBrowserAndVersion() {
        RequestInfo fennec = parser.getRequestInfo(request("Mozilla/5.0 (X11; U; Linux armv7l; en-US; rv:1.9.2a1pre) Gecko/20090322 Fennec/1.0b2pre"));
        assertEquals("Fennec 1.0b2pre", fennec.getBrowser() + " " + fennec.getBrowserVersion());
        RequestInfo safari = parser.getRequestInfo(request(WurflTest.IPHONE_4));
        // For the iPhone agent the version comes from the Safari token, 6531.22.7, not from
        // Version/4.0.5.
        assertEquals("Mobile Safari 6531.22.7", safari.getBrowser() + " " + safari.getBrowserVersion());
        RequestInfo netFront = parser.getRequestInfo(request("SAMSUNG-SGH-E250/1.0 Profile/MIDP-2.0 NetFront/3.4"));
        assertEquals("NetFront 3.4", netFront.getBrowser() + " " + netFront.getBrowserVersion());

        HttpServletRequest opera = request("Opera/9.80 (J2ME/MIDP; Opera Mini/5.0.18635/1030; U; en) Presto/2.4.15");
        // The agent Opera Mini sends describes the proxy; the phone's agent from
        // X-OperaMini-Phone-UA becomes the user agent, while browser and version still come from
        // the Opera Mini token.
        when(opera.getHeader("X-OperaMini-Phone-UA")).thenReturn(K750I);
        RequestInfo operaMini = parser.getRequestInfo(opera);
        assertEquals(K750I, operaMini.getUserAgent());
        assertEquals("Opera Mini 5.0.18635", operaMini.getBrowser() + " " + operaMini.getBrowserVersion());
    }

    @Test
    public void looksUpTheRequestsDevice() {
        HttpServletRequest iphone = request(WurflTest.IPHONE_4);
        assertEquals("Apple", parser.getCapability(iphone, "brand_name"));
        assertEquals("iPhone 3G", parser.getBrowserCapability(iphone, "model_name"));
        // An unknown capability gives an empty string, not null.
        assertEquals("", parser.getCapability(iphone, "no_such_capability"));
        assertTrue(parser.isDescendentOf(iphone, "generic"));
        assertFalse(parser.isDescendentOf(iphone, "nokia_n95_ver1"));
        // isDescendentOf also takes a device id directly instead of a request.
        assertTrue(parser.isDescendentOf("sonyericsson_k750i_ver1", "generic"));

        RequestParser withoutLibrary = new RequestParser(null); // looks up through getWurfl's library
        assertEquals("Apple", withoutLibrary.getCapability(request(WurflTest.IPHONE_4), "brand_name"));
        assertTrue(withoutLibrary.isDescendentOf("sonyericsson_k750i_ver1", "generic"));
    }

    @Test
    public void uaProfOptionMatchesTheProfileToo() {
        HttpServletRequest req = request(K750I);
        when(req.getHeader("x-wap-profile")).thenReturn("http://example.com/uaprof/N95.xml");
        // A separate parser on the same library, so turning UAProf on leaves the shared parser of
        // the other tests unchanged.
        RequestParser withUAProf = new RequestParser(parser.getWurfl());
        withUAProf.setUseUAProf(true);

        assertEquals("SonyEricsson", parser.getCapability(req, "brand_name"));
        // The agent alone matches the K750i; with UAProf on, the x-wap-profile header naming the
        // N95's profile decides, so the brand becomes Nokia.
        assertEquals("Nokia", withUAProf.getCapability(req, "brand_name"));
    }
}
