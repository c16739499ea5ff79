/*
 * Builds the test index by calling Wurfl's private parsing, merging and indexing methods through
 * reflection, so tests get a real deviceIndex from the two XML resources on the test classpath.
 */
package com.elvomex.wurfl;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.lucene.store.FSDirectory;

import com.elvomex.wurfl.digester.Devices;

/**
 * The test devices of src/test/resources/deviceRepository, run through Wurfl's own parsing, merging and indexing,
 * which the licence client otherwise guards.
 */
public final class TestRepository {

    private TestRepository() {
    }

    /** Parses wurfl.xml and patch.xml with Wurfl's Digester rules and merges the patch into the base. */
    static Devices parseAndMerge(Wurfl wurfl) throws Exception {
        Object base = call(wurfl, "parseWurflStream", TestRepository.class.getResourceAsStream("/deviceRepository/wurfl.xml"), false, "wurfl.xml");
        // The flag is false for the base file and true for the patch.
        Object patch = call(wurfl, "parseWurflStream", TestRepository.class.getResourceAsStream("/deviceRepository/patch.xml"), true, "patch.xml");
        return (Devices) call(wurfl, "merge", base, patch);
    }

    /** Writes the test devices with indexDeviceData into folder/deviceIndex, the index a Wurfl on folder reads. */
    public static void writeIndex(File folder) throws Exception {
        Wurfl writer = new Wurfl(new File(folder, "unlicensed").getPath(), null);
        // The writer's index directory is set by hand to folder/deviceIndex, and openIndexWriter
        // is called before indexDeviceData.
        writer.luceneDir = FSDirectory.open(new File(folder, "deviceIndex"));
        call(writer, "openIndexWriter");
        call(writer, "indexDeviceData", parseAndMerge(writer));
    }

    /** Calls Wurfl's private method of that name. */
    static Object call(Wurfl wurfl, String name, Object... args) throws Exception {
        for (Method m : Wurfl.class.getDeclaredMethods()) {
            // Methods match by name only; if Wurfl had overloads of that name, which one is taken
            // would depend on getDeclaredMethods, whose order is unspecified.
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(wurfl, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
