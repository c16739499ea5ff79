/*
 * Tests Wurfl against a test index written once into a temporary folder: parsing and fall_back
 * resolution, MD5 bookkeeping of repository files, lookups by agent, id and query, and the null
 * answers of a library that could not get its repository.
 */
package com.elvomex.wurfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvomex.wurfl.digester.Devices;

public class WurflTest {

    static final String IPHONE_4 = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; de-de) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** A library over the test index, as it runs behind the licence. */
    private static Wurfl wurfl;

    @BeforeClass
    public static void writeIndex() throws Exception {
        File dir = folder.newFolder("devices");
        TestRepository.writeIndex(dir);
        // Built directly with the constructor over the folder holding the new deviceIndex, not
        // through getInstance.
        wurfl = new Wurfl(dir.getPath(), null);
    }

    @Test
    public void refusedLicenceShutsTheLibraryDown() throws Exception {
        // A fresh empty folder has no repository files; every lookup below answers null instead of
        // throwing.
        Wurfl unlicensed = Wurfl.getInstance(folder.newFolder("fresh").getPath());

        assertNull(unlicensed.getCapabilities(IPHONE_4));
        assertNull(unlicensed.getCapability(IPHONE_4, "brand_name"));
        assertNull(unlicensed.getCapabilityById("generic", "brand_name"));
        assertNull(unlicensed.getCapabilityNames());
        assertNull(unlicensed.getStats());
    }

    @Test
    public void parsesMergesAndResolvesThroughFallBack() throws Exception {
        Devices devices = TestRepository.parseAndMerge(wurfl);
        // Five devices after the merge, the same number getStats reports for the index.
        assertEquals(5, devices.count());

        Map<String, String> iphone = devices.getAllCapabilitiesById("apple_iphone_ver1");
        assertEquals("iPhone 3G", iphone.get("model_name")); // patched value
        assertEquals("320", iphone.get("resolution_width")); // group added by the patch
        assertEquals("Apple", iphone.get("brand_name")); // own value over generic's
        assertEquals("true", iphone.get("is_wireless_device")); // generic_xhtml over generic
        assertEquals("", iphone.get("uaprof")); // from generic
        assertEquals("SonyEricsson", devices.getAllCapabilitiesById("sonyericsson_k750i_ver1").get("brand_name"));
    }

    @Test
    public void checksumIsTheFilesSumsInOrderAndIsKeptInItsFile() throws Exception {
        File dir = folder.newFolder("checksum");
        Files.write(new File(dir, "a").toPath(), "a".getBytes("US-ASCII"));
        Files.write(new File(dir, "b").toPath(), "b".getBytes("US-ASCII"));
        // Read before any sum was saved; its result must differ from the real sum.
        Object missing = TestRepository.call(wurfl, "readMD5SumFromFile", dir.getPath());

        Object sum = TestRepository.call(wurfl, "calculateMD5", Arrays.asList("a", "b"), dir.getPath());
        // Sixty-four hex characters: the 32-character sum of file a followed by that of file b, in
        // list order.
        assertEquals("0cc175b9c0f1b6a831c399e269772661" + "92eb5ffee6ae2fec3ad71c777531578f", sum);
        assertNotEquals(sum, missing);
        TestRepository.call(wurfl, "saveMD5ToFile", sum, dir.getPath());
        // A saved sum reads back unchanged from the folder.
        assertEquals(sum, TestRepository.call(wurfl, "readMD5SumFromFile", dir.getPath()));
    }

    @Test
    public void findsDevicesByUserAgent() {
        // the iPhone rules of the modifier and the model
        assertEquals("apple_iphone_ver1", wurfl.getCapabilities(IPHONE_4).get("id"));
        assertEquals("iPhone 3G", wurfl.getCapability(IPHONE_4, "model_name"));
        // brand and model split
        assertEquals("SonyEricsson", wurfl.getCapability("SonyEricssonK750i/R1AA Browser/SEMC-Browser/4.2 Profile/MIDP-2.0", "brand_name"));
    }

    @Test
    public void unmatchableAgentFallsBackToGenericAndIsCached() {
        // An agent that matches no device ends at the generic device rather than null.
        Map<String, String> capas = wurfl.getCapabilities("Broken\"Agent");
        assertEquals("generic", capas.get("id"));
        // The second call returns the very same map, so results are cached per agent and callers
        // share one map.
        assertSame(capas, wurfl.getCapabilities("Broken\"Agent"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void capabilityNeedsAUserAgent() {
        // An empty agent throws, while an empty id in getCapabilityById below gives null.
        wurfl.getCapability("", "brand_name");
    }

    @Test
    public void findsDevicesById() {
        assertEquals("Nokia", wurfl.getCapabilitiesById("nokia_n95_ver1").get("brand_name"));
        // fall_back can be read like any other capability.
        assertEquals("generic_xhtml", wurfl.getCapabilityById("apple_iphone_ver1", "fall_back"));
        assertNull(wurfl.getCapabilityById("", "fall_back"));
        assertTrue(wurfl.isDescendentOf("apple_iphone_ver1", "generic"));
        assertFalse(wurfl.isDescendentOf("apple_iphone_ver1", "nokia_n95_ver1"));
    }

    @Test
    public void answersQueriesNamesAndStats() {
        // queryCapabilities takes Lucene query syntax, field:value, over the index.
        assertEquals("nokia_n95_ver1", wurfl.queryCapabilities("brand_name:Nokia").get("id"));
        assertTrue(wurfl.getCapabilityNames().contains("brand_name"));
        assertTrue(wurfl.isCapability("model_name"));
        assertFalse(wurfl.isCapability("no_such_capability"));
        // The assertion message is the stats text, so a failure shows what was reported.
        assertTrue(wurfl.getStats(), wurfl.getStats().contains("Index contains 5 devices"));
    }
}
