/*
 * Drives the two reload servlets with Mockito mocks of request and response, capturing whatever a
 * servlet prints in a StringWriter; one test writes a real test index so the reload runs against
 * five devices.
 */
package com.elvomex.dxf.core.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvomex.wurfl.TestRepository;

public class ServletsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty body.
     */
    private final StringWriter body = new StringWriter();

    private HttpServletResponse response() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // PrintWriter over a Writer adds no buffer, so printed text is in body without a flush.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        return response;
    }

    @Test
    public void oldReloadServletPointsToReloadDevices() throws Exception {
        com.elvomex.dxf.wurfl.servlet.WurflServletReload servlet = new com.elvomex.dxf.wurfl.servlet.WurflServletReload();
        servlet.init(mock(ServletConfig.class));
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The context path is what the old servlet puts in front of its link, as the expected text
        // shows.
        when(request.getContextPath()).thenReturn("/app");

        servlet.doPost(request, response());

        assertEquals("Please use <a href=\"/app/reloadDevices?function=reload\">/app/reloadDevices?function=reload</a>", body.toString());
    }

    @Test
    public void reloadDevicesReloadsAndAnswersTheStats() throws Exception {
        TestRepository.writeIndex(folder.getRoot());
        // Wurfl.getInstance() takes its folders from this property, so the servlet's library finds
        // the index just written; the property stays set for the rest of the JVM.
        System.setProperty("devicelib.location", folder.getRoot().getPath());
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("function")).thenReturn("reload");

        new ReloadDevicesServlet().doGet(request, response());

        assertTrue(body.toString(), body.toString().contains("Index contains 5 devices"));
    }

    @Test
    public void reloadDevicesRefusesOtherFunctions() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("function")).thenReturn("drop");
        HttpServletResponse response = response();

        new ReloadDevicesServlet().doGet(request, response);

        // The servlet returns before reaching Wurfl, so this test needs no index.
        verify(response).sendError(eq(HttpServletResponse.SC_BAD_REQUEST), anyString());
    }
}
