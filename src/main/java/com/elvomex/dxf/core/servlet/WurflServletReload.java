/*
 * Answers any GET or POST with a short HTML page that links to the reloadDevices path under the
 * current context, and logs a warning at start-up and on every request. It performs no reload
 * itself. A subclass in another package inherits this behaviour unchanged.
 */
package com.elvomex.dxf.core.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that is no longer in use. It only logs a warning and points the client to the "reloadDevices" function
 * instead.
 *
 */
@Deprecated
public class WurflServletReload extends HttpServlet {
    private static final long serialVersionUID = 6962481160204563819L;

    /** The logger instance. */
    private final Logger logger = Logger.getLogger(getClass().getName());

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Called first so that the servlet config is stored before anything else in the servlet
        // uses it.
        super.init(config);

        logger.log(Level.WARNING, "This class \"{0}\" is no longer in use and can be removed from web.xml.", getClass().getName());
    }

    @Deprecated
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        logger.log(Level.WARNING, "This class \"{0}\" is no longer in use and can be removed from web.xml", getClass().getName());

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        // The link is built from the context path: a context of /app gives
        // /app/reloadDevices?function=reload as both the link target and its text.
        out.print("Please use <a href=\"" + request.getContextPath() + "/reloadDevices?function=reload\">" + request.getContextPath()
                + "/reloadDevices?function=reload</a>");
    }

    @Deprecated
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A POST gets the same warning and the same page as a GET.
        doGet(request, response);
    }

}
