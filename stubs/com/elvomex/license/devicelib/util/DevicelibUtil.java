/*
 * STAND-IN for the utility class of the device library's licence package, which is not available here. It
 * computes the real MD5 checksum of a file with commons-codec.
 */
package com.elvomex.license.devicelib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class DevicelibUtil {

    /** The MD5 sum of the file's bytes, as lower-case hex. */
    public String calcMD5sum(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return DigestUtils.md5Hex(in);
        } finally {
            in.close();
        }
    }
}
