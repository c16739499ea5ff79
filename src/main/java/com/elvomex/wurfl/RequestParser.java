/*
 * Works out which device and browser sent an HTTP request and looks up that device's capabilities
 * in a Wurfl instance. getRequestInfo picks a user-agent string from a request parameter, a
 * request attribute or a header, lets override headers replace it, and detects the browser.
 * getCapabilities then queries Wurfl with that user agent, optionally narrowed by the
 * x-wap-profile header. Both results are cached as request attributes ("DeviceInfo" and
 * "devicelibCapabilities"), so repeated calls during one request reuse the first answer.
 * isDescendentOf walks the fall_back chain of device ids through Wurfl.
 */
package com.elvomex.wurfl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestParser {

    private Wurfl wurfl = null;

    /**
     * When true, getCapabilities also reads the x-wap-profile header and, if it is present, adds
     * it to the Wurfl query.
     */
    private boolean useUAProf = false;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Each browser pattern must match the whole string because matches() is used, and group 3
     * captures the version after the slash. For example, "... Mobile/7B334b Safari/531.21.10"
     * gives version 531.21.10 through mobileSafariPattern.
     */
    private final Pattern fennecPattern = Pattern.compile("(.*)(Fennec)/(.*)");

    private final Pattern mobileSafariPattern = Pattern.compile("(.*Mobile.*)(Safari)/(.*)");

    private final Pattern netfrontPattern = Pattern.compile("(.*)(NetFront)/(.*)");

    /**
     * The lazy group 3 stops at the next slash, so "Opera Mini/5.1/xyz" yields version 5.1. A
     * string with no second slash after the version does not match at all.
     */
    private final Pattern operaMiniPattern = Pattern.compile("(.*)(Opera Mini)/(.*?)(/.*)");

    /**
     * A null argument leaves the field null, so getWurfl later falls back to Wurfl.getInstance().
     */
    public RequestParser(Wurfl wurfl) {
        if (wurfl != null) {
            this.wurfl = wurfl;
        }
    }

    /**
     * Returns an empty string only if getRequestInfo returns null; otherwise it returns whatever
     * user agent that method settled on.
     */
    public String getUserAgent(HttpServletRequest request) {
        RequestInfo ri = getRequestInfo(request);
        if (ri != null) {
            return ri.getUserAgent();
        }
        return "";
    }

    /**
     * Precedence is the UA parameter, then the UA attribute, then a cached DeviceInfo, then the
     * User-Agent header.
     */
    public RequestInfo getRequestInfo(HttpServletRequest request) {
        RequestInfo ri = null;
        String userAgent = "";

        if (request.getParameter("UA") != null) {
            userAgent = request.getParameter("UA");
            logger.debug("User-agent override from req param: " + userAgent);
        } else if (request.getAttribute("UA") != null) {
            userAgent = "" + request.getAttribute("UA");
            logger.debug("User-agent override from req attrib: " + userAgent);
        } else {
            // The cached result is read only when no override is given, so a UA parameter or
            // attribute always forces a fresh parse, whose result then replaces the cache.
            ri = (RequestInfo) request.getAttribute("DeviceInfo");
            if (ri != null) {
            	logger.trace(ri.toString());
                return ri;
            }
            userAgent = "" + request.getHeader("User-Agent");

        }

        ri = getRequestInfo(userAgent, request);
        // Only a non-empty user agent is cached, so an empty result is recomputed on every call.
        if (ri != null && ri.getUserAgent() != null && ri.getUserAgent().length() > 0) {
            request.setAttribute("DeviceInfo", ri);
        }
        
        logger.trace(ri.toString());

        return ri;
    }

    /**
     * Distill the user agent string from the request, taking override headers and the Opera Mini phone header into
     * account, and detect the browser and its version.
     */
    private RequestInfo getRequestInfo(String userAgent, HttpServletRequest request) {
        RequestInfo ri = null;

        if (userAgent != null) {
            ri = new RequestInfo(userAgent);
        } else {
            ri = new RequestInfo("");
        }

        if (request == null) {
            return ri;
        }

        // Check override header fields
        if ((request.getHeader("X-Original-User-Agent") != null) && (request.getHeader("X-Original-User-Agent").length() > 0)) {
            // These headers replace whatever came from the parameter, attribute or header.
            // X-Original-User-Agent wins over X-Device-User-Agent, and either one wins over the
            // Opera Mini header.
            ri.setUserAgent(request.getHeader("X-Original-User-Agent"));
        } else if ((request.getHeader("X-Device-User-Agent") != null) && (request.getHeader("X-Device-User-Agent").length() > 0)) {
            ri.setUserAgent(request.getHeader("X-Device-User-Agent"));
        }
        // The case of Opera Mini browser
        else if ((request.getHeader("X-OperaMini-Phone-UA") != null) && (request.getHeader("X-OperaMini-Phone-UA").length() > 0)) {
            // Set device to the HTTP_X_OPERAMINI_PHONE_UA user agent

            ri.setUserAgent(request.getHeader("X-OperaMini-Phone-UA"));
            // Set browser from the reported (presumably Opera Mini?) user-agent
            ri.setBrowser(request.getHeader("user-agent"));

        }

        // User agent retrieval the fall back method
        if (ri.getUserAgent().length() == 0) {
            // Reached only when the starting string was empty and no override header set a value.
            // The result may be null if the header is missing, which is why the next step tests
            // for null.
            ri.setUserAgent(request.getHeader("user-agent"));
        }

        // Detect the browser and its version from the device user agent
        if (ri.getUserAgent() != null) {

            // The three checks are not exclusive. A later match overwrites the browser and version
            // from an earlier one, so NetFront takes precedence over Mobile Safari, which takes
            // precedence over Fennec.
            Matcher m = fennecPattern.matcher(ri.getUserAgent());
            if (m.matches()) {
                ri.setBrowser("Fennec");
                ri.setBrowserVersion(m.group(3));
            }

            m = mobileSafariPattern.matcher(ri.getUserAgent());
            if (m.matches()) {
                ri.setBrowser("Mobile Safari");
                ri.setBrowserVersion(m.group(3));
            }

            m = netfrontPattern.matcher(ri.getUserAgent());
            if (m.matches()) {
                ri.setBrowser("NetFront");
                ri.setBrowserVersion(m.group(3));
            }
        }

        // Check against user-agent reported by the browser to parse out version (etc) information
        if (ri.getBrowser() != null) {

            // The fixed names set above never match this pattern, so a hit comes from a browser
            // string set elsewhere, such as the user-agent header copied in the Opera Mini branch.
            Matcher m = operaMiniPattern.matcher(ri.getBrowser());
            if (m.matches()) {
                ri.setBrowser("Opera Mini");
                ri.setBrowserVersion(m.group(3));
            }
        }

        return ri;

    }

    /**
     * Returns null when the header is absent, which getCapabilities treats as having no profile.
     */
    private String getUAprof(HttpServletRequest req) {
        return req.getHeader("x-wap-profile");
    }

    public String getBrowserCapability(HttpServletRequest req, String capabilityName) {
        return getCapability(req, capabilityName);
    }

    /**
     * Returns an empty string both for a null request and for a capability name that is not
     * present in the map.
     */
    public String getCapability(HttpServletRequest req, String capabilityName) {

        Map<String, String> all = getCapabilities(req);
        if (all != null && all.containsKey(capabilityName)) {
            return all.get(capabilityName);
        }
        return "";
    }

    public Map<String, String> getCapabilities(HttpServletRequest req) {
        if (req == null) {
            logger.debug("Called with null HttpServletRequest");
            return null;
        }
        // Per-request cache: whatever an earlier call stored under this name is returned
        // unchanged, without querying Wurfl again.
        Map<String, String> capabilities = (Map<String, String>) req.getAttribute("devicelibCapabilities");
        if (capabilities != null) {
            return capabilities;
        }

        String UA = getUserAgent(req);
        String UAprof = null;
        if (isUseUAProf()) {
            UAprof = getUAprof(req);
        }

        if (UA == null && (!isUseUAProf() || UAprof == null)) {
            // get (query) capabilities for generic if we have no match AND
            // no UAprof is present (or we aren't looking for one)
            UA = "generic";
        }

        // Match on user agent profile ID when enabled and present
        if (isUseUAProf() && UAprof != null) {
            // perform our modified query designed to ensure the supplied
            // UAprof matches what possible other UAprofs may embedded in the
            // matching capabilities 'uaprof' entry.
            capabilities = getWurfl().queryCapabilities("user_agent:" + UA + " AND uaprof:\"" + UAprof + "\"");
        }

        else {
            // perform a simple user_agent query (this could be the case if the
            // user requests UA + UAprof matching but no UAprof is actually
            // present.
            capabilities = getWurfl().getCapabilities(UA);
        }
        // Storing null here leaves the attribute absent, so a lookup that found nothing is retried
        // on the next call.
        req.setAttribute("devicelibCapabilities", capabilities);

        return capabilities;
    }

    /**
     * Always returns null; no browser source is consulted.
     */
    public Map<String, String> getBrowserCapabilities(HttpServletRequest req) {

        // TODO Pending: should we go fetch browser capabilities here (if so from their own database or from
        // some through the wurfl - could use "queryCapabilities()" then)?
        Map<String, String> capabilities = null;
        return capabilities;
    }

    /**
     * True when the device's fall_back equals ancestorId; otherwise the check continues up the
     * chain by id. Returns false when the capabilities are missing or have no fall_back.
     */
    public boolean isDescendentOf(HttpServletRequest req, String ancestorId) {

        boolean descendent = false;

        // Fetch all existing capabilities for this request's device
        Map<String, String> capas = getCapabilities(req);

        // Ensure the fall_back property exists in the caps.
        if (capas != null && capas.containsKey("fall_back")) {

            if (capas.get("fall_back").equals(ancestorId)) {
                descendent = true;
            } else {
                // Examine the ancestors of this device to see if parent is the
                // ancestor.
                descendent = isDescendentOf(capas.get("fall_back"), ancestorId);
            }

        }
        return descendent;
    }

    /**
     * Each step looks up one device by id and compares its fall_back. For a chain A to B to C with
     * ancestor C, it fetches A (fall_back B), then B (fall_back C), and returns true. Only
     * ancestors are compared, never descendentId itself.
     */
    public boolean isDescendentOf(String descendentId, String ancestorId) {

        boolean descendent = false;

        // Fetch all existing capabilities for this deviceId
        Map<String, String> capas = getWurfl().getCapabilitiesById(descendentId);

        // Ensure the fall_back property exists in the caps.
        if (capas != null && capas.containsKey("fall_back")) {

            // If immmediate parent is the ancestor, return true.
            if (capas.get("fall_back").equals(ancestorId)) {
                descendent = true;
            } else {
                // Examine the ancestors of this device to see if parent is the
                // ancestor.
                descendent = isDescendentOf(capas.get("fall_back"), ancestorId);
            }

        }
        return descendent;
    }

    /**
     * The instance is created lazily, so a null from the constructor or the setter is replaced on
     * first use.
     */
    public Wurfl getWurfl() {
        if (wurfl == null) {
            wurfl = Wurfl.getInstance();
        }

        return wurfl;
    }

    public void setWurfl(Wurfl wurfl) {
        this.wurfl = wurfl;
    }

    public boolean isUseUAProf() {
        return useUAProf;
    }

    public void setUseUAProf(boolean useUAProf) {
        this.useUAProf = useUAProf;
    }

}
