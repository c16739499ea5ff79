/*
 * Answers GET requests: with function=reload it makes the shared Wurfl instance reread its device
 * repository and writes the library's statistics back as plain text; any other or missing function
 * value gets a 400 error before the library is touched.
 */
package com.elvomex.dxf.core.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.elvomex.wurfl.Wurfl;

/**
 * The "reloadDevices" function: "function=reload" reloads the device repository and answers with the library's
 * statistics.
 *
 */
public class ReloadDevicesServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (!"reload".equals(request.getParameter("function"))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown function, use function=reload");
            return;
        }
        Wurfl wurfl = Wurfl.getInstance();
        wurfl.updateRepository();
        String stats = wurfl.getStats();

        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        // getStats gives null when the library has no repository (WurflTest shows this for a fresh
        // folder), so a fixed message is printed instead of the word null.
        out.print(stats != null ? stats : "The device repository is unavailable.");
    }

}
