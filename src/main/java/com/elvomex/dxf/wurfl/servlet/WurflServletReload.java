package com.elvomex.dxf.wurfl.servlet;

/**
 * Servlet that is no longer in use, kept under its old package name. See the core servlet it extends.
 *
 */
@Deprecated
public class WurflServletReload extends com.elvomex.dxf.core.servlet.WurflServletReload {
}
