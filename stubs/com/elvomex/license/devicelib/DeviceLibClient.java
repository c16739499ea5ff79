/*
 * STAND-IN for the licence client of the device library, which is not available here. It does not talk to a
 * licence server and never grants a licence: every request for the device repository files is refused. With it,
 * Wurfl logs its licence message and shuts down, which is correct.
 */
package com.elvomex.license.devicelib;

import java.util.List;

public class DeviceLibClient {

    private static final String REFUSED = "No valid licence was granted for the device repository";

    public static DeviceLibClient getInstance(int callCount) {
        return new DeviceLibClient();
    }

    /** Refused: no licence is granted, so no repository files are fetched into sourceDirectory. */
    public void requestDevicelibUpdate(String sourceDirectory, List<String> devicelibFiles) {
        throw new IllegalStateException(REFUSED + " (" + sourceDirectory + ")");
    }

    /** Refused: without a licence there are no repository files to list. */
    public List<String> getFilenames(String sourceDirectory) {
        throw new IllegalStateException(REFUSED + " (" + sourceDirectory + ")");
    }
}
