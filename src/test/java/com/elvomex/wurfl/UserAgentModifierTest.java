/*
 * Exercises the string-level steps of a lookup (UserAgentModifier's trimming, Wurfl's model rules,
 * brand and model splitting, Lucene query building and escaping) and the folders derived from
 * devicelib.location, on a Wurfl started over an empty temporary folder.
 */
package com.elvomex.wurfl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserAgentModifierTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Wurfl wurfl;

    @BeforeClass
    public static void startLibrary() throws Exception {
        // Set before getInstance so that the library's folders, checked in the last test, come
        // from this temporary folder.
        System.setProperty("devicelib.location", folder.getRoot().getPath());
        wurfl = Wurfl.getInstance();
    }

    @Test
    public void modifierDropsNoiseAndMinorVersions() {
        UserAgentModifier modifier = UserAgentModifier.getInstance();
        // Trace: the locale and Mobile/8A293 are dropped, AppleWebKit/532.9 becomes 532,
        // Version/4.0.5 becomes 4.0 and Safari/6531.22.7 becomes 6531.
        assertEquals("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X;) AppleWebKit/532 (KHTML, like Gecko) Version/4.0 Safari/6531",
            modifier.modifyUA(WurflTest.IPHONE_4));
        // Here 20.2 becomes 20 and the Profile and Configuration tokens are removed, leaving two
        // trailing spaces.
        assertEquals("NokiaN95-3/20; Series60/3.1  ", modifier.modifyUA("NokiaN95-3/20.2; Series60/3.1 Profile/MIDP-2.0 Configuration/CLDC-1.1"));
        assertEquals(modifier.modifyUA("Wget/1.0"), wurfl.modifyQuery("Wget/1.0"));
    }

    @Test
    public void modelRulesPickTheFirstMatch() {
        assertArrayEquals(new String[] { "iPhone" }, wurfl.getModel(WurflTest.IPHONE_4));
        assertArrayEquals(new String[] { "iPod Touch" }, wurfl.getModel("Mozilla/5.0 (iPod; U; CPU iPhone OS 4_0 like Mac OS X)"));
        assertArrayEquals(new String[] { "N95-3", "N95" }, wurfl.getModel("NokiaN95-3/20.2.011"));
        assertArrayEquals(new String[] { "SGH-E250" }, wurfl.getModel("SAMSUNG-SGH-E250/1.0"));
        // When no rule matches, the result is still a one-element array holding null, not null or
        // an empty array.
        assertArrayEquals(new String[] { null }, wurfl.getModel("Wget/1.0"));
    }

    @Test
    public void queriesSplitBrandAndModelAndEscapeSyntax() {
        assertArrayEquals(new String[] { "SonyEricsson", "K750i" }, wurfl.splitBrandModel("SonyEricssonK750i/R1CA"));
        assertNull(wurfl.splitBrandModel("Wget/1.0"));
        // With neither field nor models, the query is a user_agent phrase of brand and model split
        // by a space, OR a phrase of the whole agent split the same way.
        assertEquals("user_agent:\"SonyEricsson K750i\" OR user_agent:\"SonyEricsson K750i/R1CA\"",
            wurfl.buildQuery("SonyEricssonK750i/R1CA", null, null).toString());
        // With a field, its term comes first, then one model_name phrase per model with the hyphen
        // escaped.
        assertEquals("modified_user_agent:Wget/1.0 OR model_name:\"N95\\-3\" OR model_name:\"N95\"",
            wurfl.buildQuery("Wget/1.0", "modified_user_agent", new String[] { "N95-3", "N95" }).toString());
        // Each of + : ( ) gets a backslash, && gets one before its first & only, and spaces stay.
        assertEquals("a\\+b\\:\\(c\\) \\&& d", wurfl.escapeQueryChars("a+b:(c) && d"));
    }

    @Test
    public void foldersFollowTheDevicelibLocation() {
        File root = folder.getRoot();
        assertEquals(root.getPath() + File.separator + "deviceRepository" + File.separator, wurfl.getSourceDirectory());
        assertEquals(root.getAbsolutePath() + File.separator + "deviceIndex", wurfl.getIndexFolder());
        wurfl.setSourceDirectory(root.getPath());
        // setSourceDirectory adds the trailing separator; the index folder above is absolute and
        // has none.
        assertEquals(root.getPath() + File.separator, wurfl.getSourceDirectory());
    }
}
