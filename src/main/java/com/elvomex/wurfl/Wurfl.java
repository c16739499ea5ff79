/*
 * Resolves device capabilities from user-agent strings or device ids by searching a Lucene index
 * built from XML device repository files. A build asks a DeviceLibClient to refresh and list the
 * repository files, parses the first file as the base and merges later ones as patches, then
 * writes one document per device and swaps in a new searcher under the instance lock. Lookups try
 * progressively looser queries and cache results in a shared LRU map that each index build clears.
 * An MD5 of the files, saved next to them, lets a build skip reindexing when nothing changed. Each
 * search checks the last build time and triggers buildIndex again once the refresh interval has
 * passed.
 */
package com.elvomex.wurfl;

import com.elvomex.license.devicelib.DeviceLibClient;
import com.elvomex.license.devicelib.util.DevicelibUtil;
import com.elvomex.wurfl.digester.Capability;
import com.elvomex.wurfl.digester.Device;
import com.elvomex.wurfl.digester.Devices;
import com.elvomex.wurfl.digester.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.compound.DictionaryCompoundWordTokenFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

/**
 * Meant to be used as one shared instance: the constructors are protected and the static
 * getInstance methods create and hand out a single object. Constructing it runs a first build on
 * the calling thread.
 */
public class Wurfl {

    private Log logger = LogFactory.getLog(
	getClass());
    /**
     * Non-null only while a build writes documents, between openIndexWriter and closeIndexWriter.
     */
    private IndexWriter indexWriter = null;
    /**
     * Swapped only while holding the instance lock, and getDoc reads it under the same lock before
     * taking a reference on its reader.
     */
    private IndexSearcher indexSearcher = null;
    /**
     * Directory over the index folder; reopened by every buildIndex call that finds the folder
     * present.
     */
    Directory luceneDir = null;
    /**
     * Holds the directory that was replaced until it is closed after the searcher swap.
     */
    Directory oldLuceneDir = null;
    /**
     * Created lazily by getAnalyzer and used both for writing documents and for parsing queries
     * that pass no analyzer of their own.
     */
    Analyzer analyzer = null;
    /**
     * Set by the constructor to a path ending in deviceRepository; getSourceDirectory appends the
     * trailing separator that file paths below depend on.
     */
    private String sourceDirectory = null;
    /**
     * Passed unchanged to requestDevicelibUpdate; null when an instance is made without a file
     * list.
     */
    private List<String> devicelibFiles = null;
    private static Wurfl myWurfl;
    /**
     * Receives every capability key written during indexing and is never cleared here, so after a
     * rebuild it can still hold names from an earlier index.
     */
    private Set<String> allCapabilities = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Never changed in this class, so every DeviceLibClient.getInstance call here passes 0.
     */
    private int callCount = 0;
    /**
     * Set by performBuildIndex once the file list was obtained; isIndexOutdated measures the
     * refresh interval from it.
     */
    private long lastBuild = 0;
    /**
     * Makes performBuildIndex index even when the file checksum is unchanged; set when the index
     * folder is missing, empty or unreadable, and reset only after a successful searcher swap.
     */
    private boolean forceIndexing = false;
    /**
     * 900 seconds converted to milliseconds gives 900000.
     */
    private final long REFRESH_INTERVAL = TimeUnit.MILLISECONDS.convert(900, TimeUnit.SECONDS); // check filesystem for changes every 15 minutes at most
    /**
     * Set inside a synchronized block in performBuildIndex and cleared on each of its exit paths
     * or at the end of indexDeviceData; volatile so lookup and builder threads see the current
     * value.
     */
    private volatile boolean isBuilding = false;
    private final String md5SumFilename = "devicelib.md5";
    /**
     * Once true, the public lookups return null; it is set only in buildIndex and never reset.
     */
    private boolean isShutDown = false;

    /**
     * Map is not accessed by IndexWriter Map is also synchronized If more
     * throughput is needed implement LRUHashMap instead
     */
    private Map cache;

    /**
     * Leaves sourceDirectory and devicelibFiles null unless a subclass sets them before use.
     */
    protected Wurfl() {
	// The cache is created before the first build so lookups and the cache clearing in
	// indexDeviceData find it in place.
	initCache();
	init();
    }

    /**
     * The repository path comes from the argument, else the devicelib.location system property,
     * else a per-user, per-runtime folder under the temp directory; each gets deviceRepository
     * appended, so "/data" and "/data/" both give "/data/deviceRepository".
     */
    protected Wurfl(String srcDir, List<String> deviceFiles) {
	devicelibFiles = deviceFiles;

	// If the given value is not NULL, use it.
	if (srcDir != null) {
	    if (srcDir.endsWith(File.separator)) {
		this.sourceDirectory = srcDir + "deviceRepository";
	    } else {
		this.sourceDirectory = srcDir + File.separator
		    + "deviceRepository";
	    }

	    // No given value, check if the System Property
	    // "devicelib.location" is set, if that is set use it.
	} else {
	    if (null != System.getProperty("devicelib.location")) {
		if (System.getProperty("devicelib.location").endsWith(
			File.separator)) {
		    this.sourceDirectory = System.getProperty("devicelib.location")
			+ "deviceRepository";
		} else {
		    this.sourceDirectory = System.getProperty("devicelib.location")
			+ File.separator + "deviceRepository";
		}

		// No given value, and no System Property set,
		// use the $TMPDIR/$USER-$RUNTIME_NAME/deviceRepository
		// folder.
	    } else {
		// With java.io.tmpdir "/tmp" and user "app" this yields "/tmp/app-" followed by the
		// runtime MXBean name and "/deviceRepository"; "tmp" is used when the temp directory
		// property is unset.
		this.sourceDirectory = System.getProperty("java.io.tmpdir", "tmp")
		    + File.separator
		    + System.getProperty("user.name")
		    + "-"
		    + ManagementFactory.getRuntimeMXBean().getName()
		    + File.separator + "deviceRepository";
	    }
	}

	// Because init builds synchronously, the first getInstance call blocks until the first build
	// attempt finishes.
	initCache();
	init();
    }

    public static synchronized Wurfl getInstance(String sourcedir) {
	LogFactory.getLog(Wurfl.class).info(
	    "Starting, device repository folder is " + sourcedir);
	// File comparison is made against sourcedir plus deviceRepository; a null or different
	// directory while an instance exists only logs an error and the existing instance is returned
	// unchanged.
	if (myWurfl != null && (sourcedir == null || !new File(sourcedir, "deviceRepository").equals(new File(myWurfl.getSourceDirectory())))) {
	    LogFactory
		.getLog(Wurfl.class)
		.error(
		    "Cannot change sourcedir when the devicelib is already instantiated. Please restart the application to use the new sourcedir.");
	} else if (myWurfl == null || myWurfl.getSourceDirectory() == null) {
	    // A new instance replaces the old one only when none exists or the existing one has no
	    // source directory.
	    myWurfl = new Wurfl(sourcedir, null);
	}
	return myWurfl;
    }

    /**
     * Same rules as the single-argument variant; deviceFiles is ignored when an instance already
     * exists.
     */
    public static synchronized Wurfl getInstance(String sourcedir,
	List<String> deviceFiles) {
	LogFactory.getLog(Wurfl.class).info(
	    "Starting, device repository folder is " + sourcedir);
	if (myWurfl != null && (sourcedir == null || !new File(sourcedir, "deviceRepository").equals(new File(myWurfl.getSourceDirectory())))) {
	    LogFactory
		.getLog(Wurfl.class)
		.error(
		    "Cannot change sourcedir when the devicelib is already instantiated. Please restart the application to use the new sourcedir.");
	} else if (myWurfl == null || myWurfl.getSourceDirectory() == null) {
	    myWurfl = new Wurfl(sourcedir, deviceFiles);
	}
	return myWurfl;
    }

    /**
     * Returns any existing instance regardless of its directory; otherwise the constructor falls
     * back to the system property or the temp directory.
     */
    public static synchronized Wurfl getInstance() {
	if (myWurfl == null) {
	    LogFactory.getLog(Wurfl.class).info("Starting with default configuration");
	    myWurfl = new Wurfl(null, null);
	}
	return myWurfl;
    }

    private void initCache() {
	if (cache == null) {
	    logger.debug("Initializing cache");
	    // Holds at most 1500 entries with least-recently-used eviction; keys are both raw user
	    // agents and query strings, values are capability maps.
	    cache = Collections.synchronizedMap(new LRUMap(1500));
	}
    }

    public boolean isBuilding() {
	return isBuilding;
    }

    /**
     * Runs buildIndex on the caller's thread; with an existing index this reopens the searcher and
     * starts a background rebuild.
     */
    public void updateRepository() {
	buildIndex();
    }

    /**
     * Returns null for a null stream or when parsing fails, after logging the failure, so callers
     * must handle a missing result. The stream is not closed here.
     */
    private Devices parseWurflStream(InputStream stream, boolean isPatch,
	String path) {
	Devices devices = null;
	if (stream == null) {
	    return null;
	}
	Digester digester = new Digester();
	digester.setValidating(false);
	// Do not resolve external entities in the repository files
	try {
	    digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (Exception e) {
	    logger.warn("Unable to disable external entities for " + path, e);
	}
	String rootElement;

	// Base files and patch files share the element layout below and differ only in the root
	// element name.
	if (!isPatch) {
	    rootElement = "wurfl";
	} else {
	    rootElement = "wurfl_patch";
	}
	// Rules build the object tree as the XML is read: a Devices object for the devices element,
	// and for each nested device, group and capability an object filled from its attributes and
	// handed to its parent through addDevice, addGroup or addCapability.
	digester.addObjectCreate(rootElement + "/devices", Devices.class);

	digester.addObjectCreate(rootElement + "/devices/device", Device.class);
	// The XML attribute fall_back maps to the fallBack property and user_agent to userAgent; other
	// attributes of the device element are not copied.
	digester.addSetProperties(rootElement + "/devices/device", new String[] {
	    "id", "fall_back", "user_agent" }, new String[] { "id", "fallBack",
	    "userAgent" });
	digester.addSetNext(rootElement + "/devices/device", "addDevice",
	    Device.class.getCanonicalName());

	digester.addObjectCreate(rootElement + "/devices/device/group",
	    Group.class);
	digester.addSetProperties(rootElement + "/devices/device/group",
	    new String[] { "id" }, new String[] { "id" });
	digester.addSetNext(rootElement + "/devices/device/group", "addGroup",
	    Group.class.getCanonicalName());

	digester.addObjectCreate(rootElement + "/devices/device/group/capability",
	    Capability.class);
	digester.addSetProperties(
	    rootElement + "/devices/device/group/capability", new String[] {
		"name", "value" }, new String[] { "name", "value" });
	digester.addSetNext(rootElement + "/devices/device/group/capability",
	    "addCapability", Capability.class.getCanonicalName());
	try {
	    devices = (Devices) digester.parse(stream);
	} catch (Exception e) {
	    logger.error("Unable to parse WURFL data for " + path, e);
	}
	return devices;
    }

    /**
     * Catches any exception from buildIndex so a failed first build does not make construction
     * throw; the instance then exists with whatever state the build left behind.
     */
    private void init() {
	try {
	    buildIndex();
	} catch (Exception e) {
	    logger.fatal("Unable to (re)build device repository index", e);
	    if (logger.isDebugEnabled()) {
		logger.debug("Unable to (re)build device repository index");
	    }
	}
    }

    /**
     * Mutates and returns base. A patch can add devices, groups and capabilities and overwrite
     * capability values but never removes anything. Example: base device x has group display with
     * width=100; a patch of x with width=120 and height=50 leaves width=120 and adds height=50.
     */
    private Devices merge(Devices base, Devices patch) {
	for (Device d : patch.getDevices()) {
	    Device baseDevice = base.getDeviceById(d.getId());
	    if (baseDevice != null) {

		for (Group g : d.getGroups()) {
		    Group baseGroup = baseDevice.getGroup(g.getId());
		    if (baseGroup != null) {
			for (Capability c : g.getCapabilities()) {
			    if (baseGroup.getCapability(c.getName()) != null) {
				logger.trace("Patching capability value: " + c);
				baseGroup.getCapability(c.getName()).setValue(
				    c.getValue());

			    } else {
				logger.trace("Patching new capability: " + c);

				baseGroup.addCapability(c);
			    }
			}
		    } else {
			logger.trace("Patching new group: " + g);
			baseDevice.addGroup(g);
		    }
		}
	    } else {
		logger.trace("Patching new device: " + d);
		base.addDevice(d);
	    }
	}
	return base;
    }

    /**
     * Get a lucene directory for reading and a another writing. Only the last
     * created instance of this class will be reusable
     * 
     */
    private synchronized void buildIndex() {
	// Two paths: with no index folder the build runs on this thread and the file list decides
	// whether lookups shut down; with a folder present the searcher is reopened and a background
	// thread rebuilds.
	File f = new File(getIndexFolder());
	if (!f.exists()) {
	    // indexFolder does not exist
	    logger
		.info("The device repository index is building. Please wait...");
	    // A missing folder always forces indexing, because the checksum file may still match files
	    // from an earlier run.
	    forceIndexing = true;
	    performBuildIndex();
	    try {
		DeviceLibClient client = DeviceLibClient
		    .getInstance(callCount);
		List<String> files = client.getFilenames(getSourceDirectory());
		if (null == files || files.isEmpty()) {
		    // With no repository files after a first build there is nothing to search, and
		    // isShutDown makes every public lookup return null for the life of the instance.
		    isShutDown = true;
		}
	    } catch (Exception ex) {
		logger
		    .fatal(
			"Cannot get device repository files, "
			    + "please restart the application and make sure you have a valid license.",
			ex);
		logger.debug(ex, ex);
		isShutDown = true;
	    }
	} else {
	    IndexSearcher oldSearcher = null;
	    try {
		// The previous directory is kept so it can be closed after the new one is in use; if
		// opening fails, luceneDir keeps its old value.
		oldLuceneDir = luceneDir;
		luceneDir = FSDirectory.open(f);
	    } catch (IOException ioEx) {
		logger
		    .error("Unable to set up index for reading, searching will be temporarily unavailable");
		if (logger.isDebugEnabled()) {
		    logger
			.debug(
			    "Unable to set up index for reading, searching will be temporarily unavailable",
			    ioEx);
		}
	    }
	    try {
		// Fails when luceneDir is still null or the folder holds no readable index, which the
		// catch below turns into a forced rebuild.
		IndexSearcher s = new IndexSearcher(luceneDir, true);
		oldSearcher = indexSearcher;
		indexSearcher = s;
		// Relies on the exact text getStats writes for an empty or unreadable index, so changing
		// that message changes this check.
		if (getStats().contains("No devices in memory")) {
		    if (!isBuilding) {
			logger.debug("Found empty index. Forcing rebuild.");
			forceIndexing = true;
		    } else {
			if (null != oldLuceneDir) {
			    logger.debug("Closing old Lucene directory");
			    oldLuceneDir.close();
			    oldLuceneDir = null;
			}
		    }
		}
	    } catch (Exception e) {
		// Any failure opening the new searcher forces a full index on the next build, unless a
		// build is already running.
		if (!isBuilding) {
		    forceIndexing = true;
		}
	    } finally {
		// close the old IndexSearcher
		try {
		    // oldSearcher is null when searcher creation failed, in which case the current
		    // searcher stays in place and nothing is closed.
		    if (null != oldSearcher) {
			logger.debug("Closing old IndexSearcher.");
			oldSearcher.close();
		    }
		} catch (IOException ioe) {
		    logger.error("could not close indexSearcher");
		} finally {
		    oldLuceneDir = null;
		}

		// close the old LuceneDir
		try {
		    if (null != oldLuceneDir) {
			logger.debug("Closing old Lucene directory");
			oldLuceneDir.close();
		    }
		} catch (IOException ioe) {
		    logger.error("could not close indexSearcher");
		} finally {
		    oldLuceneDir = null;
		}
	    }

	    // The rebuild runs on a new thread so the caller, often a lookup reaching getDoc, is not
	    // held up; performBuildIndex also refuses to start while another build runs.
	    if (!isBuilding) {
		WurflBuilder builder = new WurflBuilder();
		Thread t = new Thread(builder);
		t.start();
	    }
	}
    }

    public String getSourceDirectory() {
	// Make sure we return a directory, not a file
	if (sourceDirectory != null && !sourceDirectory.endsWith(File.separator)) {
	    // Example: "/data/deviceRepository" becomes "/data/deviceRepository/", which
	    // performBuildIndex relies on when it appends file names directly.
	    return sourceDirectory + File.separator;
	} else
	    return sourceDirectory;
    }

    /**
     * 
     * Configure source directory used when server starts up. Should be called
     * once before initial access. If you want to change your repository
     * location, you need to restart your application.
     * 
     * @param sourceDirectory
     */

    public void setSourceDirectory(String sourceDirectory) {
	// Expects a non-null value. Unlike the constructor it does not append deviceRepository, and it
	// neither rebuilds the index nor affects the directory check in getInstance.
	String src = sourceDirectory;
	// Make sure we return a directory, not a file
	if (!src.endsWith(File.separator)) {
	    src = src + File.separator;
	}
	// Logs only when no directory was set before; a later call replaces the path silently.
	if (this.sourceDirectory == null) {
	    logger.info("Device repository set, will now load from " + src
		+ " only");

	}
	this.sourceDirectory = src;
    }

    /**
     * Runs performBuildIndex on a background thread; the logger is created inside run, so the
     * failure handler checks it for null and falls back to standard error.
     */
    private class WurflBuilder implements Runnable {

	Log logger;

	public void run() {
	    try {
		this.logger = LogFactory.getLog(this.getClass());
		logger.info("Background updating of the device index has started");
		performBuildIndex();
	    } catch (Exception e) {
		if (logger != null) {
		    logger.fatal("The device repository build failed!", e);
		    if (logger.isTraceEnabled()) {
			logger.trace("The device repository build failed!", e);
		    }
		} else {
		    System.err.println("The device repository build failed!");
		}
	    }
	}
    }

    /**
     * Concatenates the per-file checksums in list order with no separator, so a reordered list
     * also counts as a change. On an exception the sums gathered so far are returned.
     */
    private String calculateMD5(List<String> files, String folder) {
	StringBuilder sum = new StringBuilder();
	try {
	    DevicelibUtil util = new DevicelibUtil();
	    for (String file : files) {
		File f = new File(folder, file);
		sum.append(util.calcMD5sum(f));
	    }
	} catch (Exception ex) {
	    logger.error("Unable to calculate MD5Sum of Devicelib files.", ex);
	} finally {
	    return sum.toString();
	}
    }

    /**
     * Overwrites the checksum file in the given folder; the write happens only after a successful
     * index, so a failed build leaves the old sum and the next run indexes again.
     */
    private void saveMD5ToFile(String md5Sum, String folder) {
	FileWriter fw = null;
	try {

	    File sumFile = new File(folder, md5SumFilename);
	    fw = new FileWriter(sumFile, false);
	    fw.append(md5Sum);

	} catch (IOException ex) {
	    logger.error("Unable to save MD5Sum of Devicelib files to file : " + folder + md5SumFilename, ex);
	}
	finally {
	    try {
		fw.close();
	    } catch (IOException ex) {
		logger.error("IOException when closing FileWriter.", ex);
	    }
	    catch (NullPointerException npe) {
		logger.warn("NullPointerException when closing FileWriter.", npe);
	    }
	}

    }

    private String readMD5SumFromFile(String folder) {
	FileReader fr = null;
	StringBuilder sb = new StringBuilder();
	try {
	    File f = new File(folder, md5SumFilename);
	    // Reads the whole file one character at a time into the buffer.
	    fr = new FileReader(f);
	    int i = -1;
	    while ((i = fr.read()) > -1) {
		sb.append((char) i);
	    }

	} catch (FileNotFoundException ex) {
	    logger.warn("Failed to read MD5Sum of Devicelibfiles from file : " + folder + md5SumFilename + ", file is missing. Probably this is a initial startup.");
	    // This fixed text cannot equal a concatenation of computed sums, so a missing file always
	    // counts as changed and the build proceeds.
	    sb.append("THIS WILL NEVER BE MATCHED BY ANY MD5 SUM");
	} finally {
	    try {
		if (fr != null) {
		    fr.close();
		}
	    } catch (IOException ex) {
		logger.warn("IOException when closing FileReader.", ex);
	    }
	    catch (NullPointerException npe) {
		logger.warn("NullPointerException when closing FileReader.", npe);
	    }
	    return sb.toString();
	}

    }

    /**
     * Order: claim the build flag, ask the client to refresh and list files, compare checksums,
     * parse and merge, write a fresh index, swap the searcher, then save the checksum.
     */
    private void performBuildIndex() {
	// Only allow one concurrent instance
	synchronized (this) {
	    // Check and set happen under one lock so a second caller returns at once instead of
	    // waiting or building twice.
	    if (isBuilding) {
		logger.trace("Building already in progress");
		return;
	    }
	    isBuilding = true;
	}
	Devices devices = null;
	boolean filesReceived = false;
	List<String> filenames = null;

	try {
	    DeviceLibClient client = DeviceLibClient.getInstance(callCount);
	    logger.info("client is " + client);
	    // The client is asked to refresh the repository folder before listing it, so the listing
	    // reflects the request.
	    client.requestDevicelibUpdate(getSourceDirectory(), devicelibFiles);
	    filenames = client.getFilenames(getSourceDirectory());
	    logger.debug("Files: " + filenames);
	} catch (Exception e) {
	    logger
		.fatal(
		    "Cannot get device repository files, please restart the application and make sure you have a valid license.",
		    e);
	    logger.debug(e, e);
	    // Every early return clears isBuilding; otherwise all later builds would be refused.
	    isBuilding = false;
	    return;
	}	

	if (filenames != null && !filenames.isEmpty()) {
		String oldMd5 = readMD5SumFromFile(getSourceDirectory());
		String newMd5 = calculateMD5(filenames, getSourceDirectory());

		// filesReceived is true only when the stored checksum differs from the one just computed.
		if (!oldMd5.equals(newMd5)) {
		    filesReceived = true;	   
		}
	    else {
		filesReceived = false;
	    }
	    
	}

	// Set even when indexing is skipped, so the next outdated check waits a full interval; a
	// failed listing returns before this, so lookups keep retrying once the interval has passed.
	lastBuild = System.currentTimeMillis();

	// Skips work when an index is open, the files are unchanged and nothing forces a rebuild, or
	// when no files were listed. Example: luceneDir open, matching sums, forceIndexing false gives
	// a skip.
	if (((luceneDir != null && !filesReceived && !forceIndexing) || filenames == null || filenames
	    .isEmpty())) {
	    logger.info("No repo files received, skipping parsing and indexing");
	    isBuilding = false;
	    return;
	}

	logger.debug("Parsing devices");
	InputStream is = null;

	boolean isPatch = false;

	// The first file that opens is parsed as the base and every later one as a patch; a patch is
	// merged only when both it and the base parsed to a result.
	for (String f : filenames) {
	    try {
		is = new FileInputStream(new File(getSourceDirectory() + f));
	    } catch (FileNotFoundException ex) {
		logger.warn("Cannot open file " + getSourceDirectory() + f);
		is = null;
	    }
	    if (is != null) {
		if (!isPatch) {
		    logger.info("Using " + f + " as base repository");
		    devices = parseWurflStream(is, false, f);
		    isPatch = true;
		} else {
		    Devices patchDevices = parseWurflStream(is, true, f);
		    if (patchDevices != null && devices != null) {
			logger.info("Patch file " + f + " has "
			    + patchDevices.count() + " devices");
			devices = merge(devices, patchDevices);
		    }
		}
	    }
	}
	if (devices == null) {
	    logger.fatal("No devices found in any files");
	    isBuilding = false;
	    return;
	}

	logger.trace("Preparing for indexing");
	try {
	    File f = new File(getIndexFolder());
	    // mkdir creates only the last level, so the parent of the source directory must exist.
	    if (!f.exists()) {
		f.mkdir();
	    }
	    if (luceneDir == null) {
		luceneDir = FSDirectory.open(f);
	    }
	    // Leaves indexWriter null on failure, which the check below handles by ending the build.
	    openIndexWriter();
	    if (indexWriter != null) {
		logger.info("Starting building of index file(s)");
		long start = System.currentTimeMillis();
		// indexDeviceData clears isBuilding and the cache itself once documents are written.
		indexDeviceData(devices);
		long end = System.currentTimeMillis();
		logger
		    .info("Completed building of index file(s). The operation took "
			+ (end - start) + " ms");

		IndexSearcher oldSearcher = null;
		try {
		    // Swapped under the instance lock that getDoc uses when taking its reader reference,
		    // so a search that already holds the old reader can finish.
		    synchronized (this) {
			oldSearcher = indexSearcher;
			indexSearcher = new IndexSearcher(luceneDir, true);
		    }
		} finally { 
		// close the old IndexSearcher
		    if (null != oldSearcher) {
			logger.debug("Closing old IndexSearcher.");
			oldSearcher.close();
			oldSearcher = null;
		    }

		    // close the old LuceneDir
		    if (null != oldLuceneDir) {
			logger.debug("Closing old Lucene directory");
			oldLuceneDir.close();
			oldLuceneDir = null;
		    }
		}

		// Cleared only after a searcher over the new index is in place.
		forceIndexing = false;

	    } else {
		isBuilding = false;
		return;
	    }
	} catch (Exception e) {
	    logger.error("Unable to index device data", e);
	    isBuilding = false;
	    return;
	}

	// Calculate and save MD5Sum of Devicelibfiles
	saveMD5ToFile(calculateMD5(filenames, getSourceDirectory()), getSourceDirectory());

    }

    private void closeIndexWriter() {
	if (indexWriter != null) {
	    logger.trace("Closing IndexWriter...");
	    try {
		// optimize merges all segments into one before closing. indexWriter is nulled even when
		// this throws, so the next openIndexWriter starts fresh.
		indexWriter.optimize();
		indexWriter.close();
	    } catch (Exception ex) {
		logger.error("Error closing and optimizing IndexWriter: "
		    + ex.getMessage());
	    }
	    // indexWriter is nulled after optimize and close have been tried.
	    indexWriter = null;
	}
    }

    /**
     * Declares checked exceptions but catches them internally; on failure indexWriter ends up null
     * and the caller must check it.
     */
    private void openIndexWriter() throws CorruptIndexException,
	LockObtainFailedException, IOException {

	try {
	    closeIndexWriter();
	    // The create flag true starts an empty index in luceneDir, so every build rewrites all
	    // device documents rather than updating them.
	    indexWriter = new IndexWriter(luceneDir, getAnalyzer(), true,
		IndexWriter.MaxFieldLength.UNLIMITED);
	    // Documents are flushed to the directory each time buffered data reaches about 4 MB.
	    indexWriter.setRAMBufferSizeMB(4.0);
	} catch (Exception e) {
	    logger.error("Error while getting IndexWriter, trying to close it."
		+ e.getMessage());
	    closeIndexWriter();
	}

    }

    /**
     * Writes one document per device that has at least one capability; user_agent,
     * modified_user_agent, uaprof and model_name are tokenized, while id, fall_back and all other
     * capabilities are kept as exact values. A device that fails to index is logged and skipped.
     */
    private void indexDeviceData(Devices devices) {

	logger.debug("Starting to index device data");
	try {
	    for (Device d : devices.getDevices()) {
		// Get all capabilities of wurfl device
		Map<String, String> capas = devices.getAllCapabilitiesById(d
		    .getId());
		// Make sure we got capabilities
		if (indexWriter != null && capas != null && capas.size() > 0) {
		    Document doc = new Document();

		    // Manipulate the useragent before adding it to the lucene
		    // document
		    String userAgent = manipulateUA(d.getUserAgent());

		    // Modify useragent
		    String modifiedUserAgent = modifyQuery(userAgent);
		    doc.add(new Field("user_agent", userAgent,
			Field.Store.YES, Field.Index.ANALYZED));

		    doc.add(new Field("modified_user_agent", modifiedUserAgent,
			Field.Store.YES, Field.Index.ANALYZED));
		    if (d.getFallBack() != null) {
			doc.add(new Field("fall_back", d.getFallBack(),
			    Field.Store.YES, Field.Index.NOT_ANALYZED));
		    }
		    if (d.getId() != null) {
			doc.add(new Field("id", d.getId(), Field.Store.YES,
			    Field.Index.NOT_ANALYZED));
		    }
		    Iterator<String> it = capas.keySet().iterator();
		    while (it.hasNext()) {
			String key = it.next();
			Field.Index indexType;
			// model_name is tokenized so the model_name phrases built in buildQuery can match
			// parts of a model name.
			if (key.equals("uaprof")) {
			    indexType = Field.Index.ANALYZED;
			} else if (key.equals("model_name")) {
			    indexType = Field.Index.ANALYZED;
			} else {
			    indexType = Field.Index.NOT_ANALYZED;
			}
			doc.add(new Field(key, capas.get(key), Field.Store.YES,
			    indexType));
			// Only keys written here reach allCapabilities, which getCapabilityNames relies on.
			allCapabilities.add(key);
		    }
		    try {
			indexWriter.addDocument(doc);
		    } catch (Exception e) {
			logger
			    .error("Unable to index device, id: " + d.getId());

			if (logger.isTraceEnabled()) {
			    logger.trace(
				"Unable to index device, id: " + d.getId(), e);
			}
		    }
		}
	    }

	    if (logger.isDebugEnabled()) {
		try {
		    logger.debug(indexWriter.numDocs() + " devices indexed");
		} catch (Exception e) {

		}
	    }

	    // Cached maps come from the previous index, so they are dropped once the new one is
	    // written.
	    closeIndexWriter();
	    if (cache != null) {
		try {
		    logger.debug("Clearing the cache");
		    cache.clear();
		} catch (Exception e) {
		    logger.warn("Unable to clear cache");
		    if (logger.isTraceEnabled()) {
			logger.trace("Unable to clear cache", e);
		    }
		}
	    }
	    // Cleared here, before performBuildIndex swaps in a searcher over the new index.
	    isBuilding = false;
	    logger.info("Completed indexing of device data");
	} finally {
	    logger.trace("Making sure index writer is closed.");
	    // Harmless after the earlier close, since closeIndexWriter does nothing once indexWriter
	    // is null.
	    closeIndexWriter();
	}
    }

    /**
     * Puts a space after each brand name, matched regardless of case and rewritten in the given
     * case. Example: "nokiaN95/1.0" becomes "Nokia N95/1.0"; null is returned unchanged.
     */
    private String manipulateUA(String ua) {
	String newUA = ua;
	if (ua != null) {
	    newUA = newUA.replaceAll("(?i)Nokia", "Nokia ");
	    newUA = newUA.replaceAll("(?i)SonyEricsson", "SonyEricsson ");
	    newUA = newUA.replaceAll("(?i)BlackBerry", "BlackBerry ");
	}
	return newUA;
    }

    /**
     * Tests the patterns in order and the first match wins. Returns a one-element array, whose
     * element is null when nothing matched, or two elements for the Nokia branches.
     */
    String[] getModel(String userAgent) {
	String returnModel1 = null;
	String returnModel2 = null;

	if (userAgent.matches(".*iPhone OS.*")) {
	    // Example: "Mozilla/5.0 (iPod; U; CPU iPhone OS 4_3 like Mac OS X)" captures "iPod", which
	    // becomes "iPod Touch".
	    String model = userAgent.replaceAll(".*\\((\\w+);.*CPU iPhone OS.*",
		"$1");
	    if (model != null && model.equalsIgnoreCase("iPod")) {
		model = "iPod Touch";
	    }
	    returnModel1 = model;
	}

	else if (userAgent.matches(".*Android.*HTC\\s.*")) {
	    // Example: "...Android 2.2; en-us; HTC Desire Build/FRF91..." gives "Desire".
	    String model = userAgent.replaceAll(".*Android.*HTC (\\w+).*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches("HTC_(\\w+)_.*Windows.*")) {
	    String model = userAgent.replaceAll("HTC_(\\w+)_.*Windows.*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches("LG-(\\w+)/.*")) {
	    // Example: "LG-KU990/v10a" gives "KU990".
	    String model = userAgent.replaceAll("LG-(\\w+)/.*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches("SAMSUNG-SGH-(\\w+).*")) {
	    // Example: "SAMSUNG-SGH-E250/1.0" gives "SGH-E250"; it must come before the general
	    // Samsung pattern below, which would also match.
	    String model = userAgent.replaceAll("SAMSUNG-SGH-(\\w+).*", "SGH-$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches("SAMSUNG-(\\w+-\\w+).*")) {
	    // Example: "SAMSUNG-GT-S5230/S5230" gives "GT-S5230".
	    String model = userAgent.replaceAll("SAMSUNG-(\\w+-\\w+).*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches(".*Android.*(GT-I\\w+).*")) {
	    String model = userAgent.replaceAll(".*Android.*(GT-I\\w+).*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches(".*Android .*\\w+-\\w+; HTC_(\\w+)_\\w+ Build.*")) {
	    String model = userAgent
		.replaceAll(
		    ".*Android .*\\w+-\\w+; HTC_(\\w+)_\\w+ Build.*",
		    "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches(".*Android .*\\w+-\\w+; (\\w+) Build.*")
	    && !userAgent.matches(".*Galaxy.*")) {
	    // Example: "Linux; U; Android 2.1; en-us; Nexus Build/ERD79" gives "Nexus"; agents
	    // containing Galaxy skip this and the two-word variant below.
	    String model = userAgent
		.replaceAll(".*Android .*\\w+-\\w+; (\\w+) Build.*",
		    "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent
	    .matches(".*Android .*\\w+-\\w+; (\\w+\\s\\w+) Build.*")
	    && !userAgent.matches(".*Galaxy.*")) {
	    String model = userAgent
		.replaceAll(".*Android .*\\w+-\\w+; (\\w+\\s\\w+) Build.*",
		    "$1");
	    if (model != null) {
		returnModel1 = model;
	    }
	}

	else if (userAgent.matches(".*iPhone.*")) {
	    returnModel1 = "iPhone";
	}

	else if (userAgent.matches(".*iPad.*")) {
	    returnModel1 = "iPad";
	}

	else if (userAgent.matches(".*Nokia(.*\\w+-\\w+)(;.*)|(/.*)")) {
	    // The two Nokia branches give up to two candidates: one keeping the hyphenated model and
	    // one from a pattern that stops before a hyphen.
	    String model = userAgent.replaceAll(".*Nokia(.*\\w+-\\w+)(;.*)|(/.*)",
		"$1");
	    if (model != null) {
		returnModel1 = model;
	    }

	    model = userAgent.replaceAll(".*Nokia(.*\\w+)-(\\w+)(;.*)|(/.*)",
	    "$1");
	    if (model != null) {
		returnModel2 = model;
	    }
	} else if (userAgent.matches(".*Nokia(.*\\w+-\\w+)/.*")) {
	    String model = userAgent.replaceAll(".*Nokia(.*\\w+-\\w+)/.*", "$1");
	    if (model != null) {
		returnModel1 = model;
	    }

	    model = userAgent.replaceAll(".*Nokia(.*\\w+)-(\\w+)/.*", "$1");
	    if (model != null) {
		returnModel2 = model;
	    }
	}

	// buildQuery checks the length to decide whether to add a second model_name clause.
	if (returnModel2 != null) {
	    return new String[] { returnModel1, returnModel2 };
	} else {
	    return new String[] { returnModel1 };
	}
    }

    public String[] splitBrandModel(String ua) {
	String[] brandModel = null;
	// The brand match is case-sensitive. Example: "SonyEricssonK800i/R1KG Browser" gives
	// {"SonyEricsson", "K800i"}, the model ending at the first slash; no match returns null.
	Pattern brandModelPattern = Pattern
	    .compile("(.*)(SonyEricsson|BlackBerry|Samsung/|SIE-)(.+?)/.*");
	Matcher m = brandModelPattern.matcher(ua);
	if (m.matches()) {
	    brandModel = new String[2];
	    brandModel[0] = m.group(2);
	    brandModel[1] = m.group(3);
	}
	return brandModel;
    }

    /**
     * Returns value of capabilityName for the requested device specified by
     * userAgent
     * 
     * @param userAgent
     * @param capabilityName
     * @return
     * @throws IllegalArgumentException if no userAgent or capabilityName is set
     */
    public String getCapability(String userAgent, String capabilityName)
	throws IllegalArgumentException {
	// Shutdown returns null before the arguments are checked; otherwise the lookup goes through
	// getCapabilities, so the value may come from the generic device.
	if (isShutDown) {
	    return null;
	}
	if (capabilityName != null && userAgent != null
	    && capabilityName.length() != 0 && userAgent.length() != 0) {

	    Map<String, String> capas = getCapabilities(userAgent);
	    if (capas != null) {
		return capas.get(capabilityName);
	    } else {
		return null;
	    }
	} else {
	    throw new IllegalArgumentException(
		"Both userAgent and capabilityName must be set");
	}

    }

    /**
     * Returns value of capabilityName for the requested device specified by
     * deviceId, or null if no deviceId or capabilityName is set
     * 
     * @param deviceId
     * @param capabilityName
     * @return
     */
    public String getCapabilityById(String deviceId, String capabilityName) {
	// Unlike getCapability, empty or null arguments give null rather than an exception.
	if (isShutDown) {
	    return null;
	}
	if (capabilityName != null && deviceId != null
	    && capabilityName.length() != 0 && deviceId.length() != 0) {

	    Map<String, String> capas = getCapabilitiesById(deviceId);
	    if (capas != null) {
		return capas.get(capabilityName);
	    } else {
		return null;
	    }
	} else {
	    return null;
	}

    }

    public Map<String, String> getCapabilities(String userAgent) {
	if (isShutDown) {
	    return null;
	}
	Map<String, String> capas = new HashMap<String, String>();

	// The same cache holds raw user agents here and query strings in queryCapabilities.
	Map<String, String> cached = cache != null ? (Map) cache.get(userAgent) : null;
	if (cached != null) {
	    return cached;
	}

	// Starting from an empty map lets the "isEmpty" check below run the original-agent query when
	// the modified agent equals the original.
	String modifiedUserAgent = modifyQuery(userAgent);

	String[] models = getModel(userAgent);

	StringBuilder query = null;

	// First check if modified useragent is not the same as original
	// useragent

	if (!modifiedUserAgent.equals(userAgent)) {

	    // Check modified ua in the new field
	    query = buildQuery(modifiedUserAgent, "modified_user_agent", models);
	    // Ladder: modified agent on modified_user_agent with models, then on user_agent; original
	    // agent with models; both again without models; a plain query of the spaced agent; finally
	    // the generic device.
	    capas = queryCapabilities(query.toString());

	    // Check modified ua in the old field
	    if (capas == null) {
		query = buildQuery(modifiedUserAgent, "user_agent", models);
		capas = queryCapabilities(query.toString());
	    }
	}

	// Check original ua in the old field
	if (capas == null || capas.isEmpty()) {
	    query = buildQuery(userAgent, "user_agent", models);
	    capas = queryCapabilities(query.toString());
	}

	if (!modifiedUserAgent.equals(userAgent) && capas == null) {

	    // Check modified ua in the old field
	    query = buildQuery(modifiedUserAgent, "user_agent", null);
	    capas = queryCapabilities(query.toString());
	}

	// Check original ua in the old field
	if (capas == null) {
	    query = buildQuery(userAgent, "user_agent", null);
	    capas = queryCapabilities(query.toString());
	}

	if (capas == null || capas.isEmpty()) {
	    capas = queryCapabilities("user_agent:"
		+ escapeQueryChars(manipulateUA(userAgent)));
	}
	if (capas == null || capas.isEmpty()) {
	    // Only a missing generic document leaves capas null, and null results are not cached.
	    capas = getGeneric(userAgent);
	}
	if (capas != null && cache != null) {
	    cache.put(userAgent, capas);
	}
	return capas;
    }

    private Map<String, String> getGeneric(String userAgent) {
	logger.warn("Did not find any capabilities for device with query=\""
	    + userAgent + "\". Using \"generic\".");
	// Passes through queryCapabilities, so even this query gets the fuzzy retries.
	return queryCapabilities("id:generic");
    }

    /**
     * Example: "SonyEricssonK800i/R1KG Browser" on user_agent with no model gives
     * user_agent:"SonyEricsson K800i" OR user_agent:"SonyEricsson K800i/R1KG Browser". Without a
     * brand match the agent is appended unquoted, so its words become separate optional terms.
     */
    public StringBuilder buildQuery(String userAgent, String uaSearchString,
	String[] models) {
	if (uaSearchString == null) {
	    uaSearchString = "user_agent";
	}
	StringBuilder query = new StringBuilder(uaSearchString + ":");
	String[] brandModel = splitBrandModel(userAgent);
	if (brandModel != null) {
	    query.append("\"");
	    query.append(escapeQueryChars(brandModel[0])).append(" ").append(
		escapeQueryChars(brandModel[1]));
	    query.append("\"");
	    query.append(" OR ").append(uaSearchString).append(":");
	    query.append("\"");
	    query.append(escapeQueryChars(manipulateUA(userAgent)));
	    query.append("\"");
	} else {
	    query.append(escapeQueryChars(manipulateUA(userAgent)));
	}

	// getModel returns {null} when nothing matched, which is why the first element is checked.
	if (models != null && models.length > 0 && models[0] != null) {
	    query.append(" OR model_name:");
	    query.append("\"");
	    query.append(escapeQueryChars(models[0]));
	    query.append("\"");

	    if (models.length > 1) {
		query.append(" OR model_name:");
		query.append("\"");
		query.append(escapeQueryChars(models[1]));
		query.append("\"");
	    }
	}
	return query;
    }

    /**
     * Returns capabilities of the requested device specified by
     * deviceId
     * 
     * @param deviceId
     * @return
     */
    
    public Map<String, String> getCapabilitiesById(String deviceId) {
	// The id is not escaped and still goes through the fuzzy retries in queryCapabilities.
	return queryCapabilities("id:" + deviceId);
    }

    public String modifyQuery(String query) {
	// Shared with indexDeviceData so index and query apply the same rewrite.
	return UserAgentModifier.getInstance().modifyUA(query);
    }

    /**
     * Tries the query as given, then with "~0.1" appended using the user-agent analyzer, then with
     * "~0.2" using whitespace tokenization. The map holds every stored field of the hit, including
     * id, user_agent and fall_back alongside capabilities.
     */
    public Map<String, String> queryCapabilities(String query) {
	Map<String, String> capas = null;
	Map<String, String> cached = cache != null ? (Map) cache.get(query) : null;
	if (cached != null) {
	    return cached;
	}
	Document doc = getDoc(query, null);
	// First we only try to fuzzy using the default analyzer
	if (doc == null) {
	    doc = getDoc(query + "~0.1", null);
	}
	// Next we try using the whitespace analyzer to avoid word stopping and nailing our ua
	if (doc == null) {
	    doc = getDoc(query + "~0.2", new WhitespaceAnalyzer());
	}
	if (doc != null) {
	    capas = new HashMap<String, String>();
	    for (Fieldable f : doc.getFields()) {
		capas.put(f.name(), f.stringValue());
	    }
	}
	if (capas != null && cache != null) {
	    cache.put(query, capas);
	}
	return capas;
    }

    /**
     * Parses with user_agent as the default field, so in an unquoted query such as
     * "modified_user_agent:a b" only the first word is scoped to the named field. Parse or search
     * errors are logged and give null.
     */
    private Document getDoc(String query, Analyzer queryAnalyzer) {
	Document doc = null;
	IndexSearcher searcher;
	Analyzer thisAnalyzer = queryAnalyzer;
	if (queryAnalyzer == null) {
	    thisAnalyzer = getAnalyzer();
	}
	try {

	    QueryParser parser = new QueryParser(Version.LUCENE_30,
		"user_agent", thisAnalyzer);
	    Query q = parser.parse(query);
	    // The searcher's reader is held by a reference, so a rebuild that swaps the searcher
	    // meanwhile closes it only after this search.
	    synchronized (this) {
		searcher = indexSearcher;
		searcher.getIndexReader().incRef();
	    }
	    try {
		// Asks for one hit, so the loop keeps at most the top-scoring document.
		TopDocs docs = searcher.search(q, 1);
		for (ScoreDoc sc : docs.scoreDocs) {
		    doc = searcher.getIndexReader().document(sc.doc);
		}
	    } finally {
		searcher.getIndexReader().decRef();
	    }
	} catch (Exception e) {
	    logger.warn("Index search failed for " + query, e);
	    if (logger.isTraceEnabled()) {
		logger.trace("Index search failed for " + query, e);
	    }

	}
	// Runs on the lookup thread after the search: it reopens the searcher and may start a
	// background build, or build synchronously if the index folder is gone.
	if (isIndexOutdated()) {
	    buildIndex();
	}
	return doc;
    }

    private boolean isIndexOutdated() {
	// lastBuild starts at 0, so this is true until the first build records a time; afterwards it
	// takes more than 900000 ms.
	if ((System.currentTimeMillis() - lastBuild) > REFRESH_INTERVAL) {
	    return true;
	}
	return false;
    }

    public String getStats() {
	if (isShutDown) {
	    return null;
	}
	StringBuilder sb = new StringBuilder();
	sb.append(this.getClass().getCanonicalName()).append("\n");
	try {
	    // A null searcher or a failed reader throws here and is reported as empty, the text
	    // buildIndex looks for.
	    if (indexSearcher.getIndexReader().numDocs() > 0) {
		sb.append("Index contains ").append(
		    indexSearcher.getIndexReader().numDocs()).append(" devices\n");
	    } else {
		sb.append("No devices in memory\n");
	    }
	} catch (Exception e) {

	    sb.append("No devices in memory\n");
	}
	if (cache != null) {
	    sb.append("Cache contains ").append(cache.keySet().size()).append(
		" keys\n");
	}
	if (isBuilding) {
	    sb.append("Index is (re)building.");
	}
	return sb.toString();
    }

    private Analyzer getAnalyzer() {
	if (analyzer == null) {
	    analyzer = new UAAnalyzer();
	}
	return analyzer;
    }

    /**
     * reusableTokenStream gives the tokenizer plus StandardFilter with no compound splitting,
     * while tokenStream adds a dictionary compound filter; which one runs depends on the caller.
     */
    class UAAnalyzer extends Analyzer {

	/**
	 * Dictionary for the compound filter, which adds these words as extra tokens when found inside
	 * a longer token.
	 */
	String[] UAkeywords = { "Nokia", "Apple", "Sony", "Ericsson", "RIM",
	    "BlackBerry", "Android", "iPhone" };

		/**
		 * Reuses a per-thread tokenizer and filter chain, creating it
		 * if not already present.
		 */
		public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
			// The saved chain is stored through the Analyzer's previous-stream slot, so each
			// thread builds it once.
			SavedStreams streams = (SavedStreams) getPreviousTokenStream();
			if (streams == null) {
				streams = new SavedStreams();
				setPreviousTokenStream(streams);
				streams.tokenizer = new UserAgentTokenizer(reader);
				streams.stream = new StandardFilter(streams.tokenizer);
			} else {
				// Reuse only swaps the reader; the StandardFilter stays attached to the same
				// tokenizer.
				streams.tokenizer.reset(reader);
			}
			return streams.stream;
		}
			
		private class SavedStreams {
			Tokenizer tokenizer;
			TokenStream stream;
		}
    
		public TokenStream tokenStream(String fieldName, Reader reader) {
		Tokenizer tokenizer = new UserAgentTokenizer(reader);
		// Builds a new chain on every call.
		return new DictionaryCompoundWordTokenFilter(tokenizer, UAkeywords);
    }
  }

    /**
     * Splits on slash, semicolon, underscore, hyphen, parentheses and whitespace and keeps every
     * other character, including dots. Example: "Mozilla/5.0 (Linux; HTC_Desire-1)" gives Mozilla,
     * 5.0, Linux, HTC, Desire, 1. Nothing in these chains lowercases tokens.
     */
    class UserAgentTokenizer extends CharTokenizer {

	public UserAgentTokenizer(Reader reader) {
	    super(reader);
	}

	public UserAgentTokenizer(AttributeSource source, Reader in) {
	    super(source, in);
	}

	public UserAgentTokenizer(AttributeSource.AttributeFactory factory,
	    Reader in) {
	    super(factory, in);
	}

	@Override
	protected boolean isTokenChar(char c) {
	    if (c == '/') {
		return false;
	    }

	    if (c == ';') {
		return false;
	    }

	    if (c == '_') {
		return false;
	    }

	    if (c == '-') {
		return false;
	    }

	    if (c == '(' || c == ')') {
		return false;
	    }

	    if (Character.isWhitespace(c)) {
		return false;
	    }

	    return true;
	}

    }

    public String getIndexFolder() {
	// Example: "/data/deviceRepository/" has parent "/data", giving "/data/deviceIndex"; the
	// source directory must have a parent folder.
	File dir = new File(getSourceDirectory());
	return dir.getParentFile().getAbsolutePath() + File.separator
	    + "deviceIndex";
    }

    public String escapeQueryChars(String query) {
	String q = query;

	// Added to avoid MalformedQuery
	q = q.replace("\\", "\\\\");
	q = q.replace("+", "\\+");
	q = q.replace("-", "\\-");
	q = q.replace("!", "\\!");
	q = q.replace("(", "\\(");
	q = q.replace(")", "\\)");
	q = q.replace("[", "\\[");
	q = q.replace("]", "\\]");
	q = q.replace("{", "\\{");
	q = q.replace("}", "\\}");
	q = q.replace("^", "\\^");
	q = q.replace("~", "\\~");
	q = q.replace("*", "\\*");
	q = q.replace("?", "\\?");
	q = q.replace(":", "\\:");
	q = q.replace("&&", "\\&&");
	q = q.replace("||", "\\||");

	return q;
    }

    /**
         * Check if this is a actual capability or not.
         * 
         * @param capabilityName
         *                The name of a possible capability
         * @return true if the name is a real capability, otherwise false is returned
         */
    public boolean isCapability(String capabilityName) {
	// getCapabilityNames returns null after shutdown, which gives false here.
	Set<String> cnames = getCapabilityNames();
	if (cnames != null && cnames.contains(capabilityName)) {
	    return true;
	} else {
	    return false;
	}

    }

    /**
     * Returns true if deviceId is descendend of parentId
     * 
     * @param deviceId
     *                Deviceid of device in question
     * @param parentId
     *                Deviceid of candidate parent
     */
    public boolean isDescendentOf(String deviceId, String parentId) {
	// Reads the stored fall_back field through getCapabilityById and recurses up the chain.
	// Example: a falls back to b, b to generic; isDescendentOf("a","generic") checks b, then
	// recurses on b and finds generic. An empty or missing fall_back ends with false.
	String fallback = getCapabilityById(deviceId, "fall_back");
	if (fallback != null && fallback.length() > 0) {
	    if (parentId.equals(fallback)) {
		return true;
	    } else {
		return isDescendentOf(fallback, parentId);
	    }
	} else {
	    return false;
	}
    }

    public Set<String> getCapabilityNames() {
	if (isShutDown) {
	    return null;
	}
	// Returns a copy, so callers can change it without touching allCapabilities.
	Set<String> cn = new HashSet<String>();
	// We need to fill all capabilities for the first time
	if (allCapabilities == null || allCapabilities.isEmpty()) {
	    logger.debug("Filling capabilities");
	    Map<String, String> capas = getCapabilities("iPhone"); // modify here for other devices
	    if (capas != null) {
		Iterator<String> it = capas.keySet().iterator();
		while (it.hasNext()) {
		    cn.add(it.next());
		}
	    }
	} else {
	    cn.addAll(allCapabilities);
	}
	logger.debug("Returning " + cn);
	return cn;
    }

    private class LruCache<A, B> extends LinkedHashMap<A, B> {

	private final int maxEntries;

	public LruCache(final int maxEntries) {
	    // Access order (true) plus eviction when size exceeds maxEntries keeps the most recently
	    // used entries. Capacity maxEntries+1 with load factor 1.0 avoids resizing. Example: with
	    // 3 entries, adding a fourth drops the least recently accessed.
	    super(maxEntries + 1, 1.0f, true);
	    this.maxEntries = maxEntries;
	}

	/**
	 * Returns <tt>true</tt> if this <code>LruCache</code> has more entries
	 * than the maximum specified when it was created.
	 * 
	 * <p>
	 * This method <em>does not</em> modify the underlying
	 * <code>Map</code>; it relies on the implementation of
	 * <code>LinkedHashMap</code> to do that, but that behavior is
	 * documented in the JavaDoc for <code>LinkedHashMap</code>.
	 * 
	 * @param eldest
	 *            the <code>Entry</code> in question; this implementation
	 *            doesn't care what it is, since the implementation is only
	 *            dependent on the size of the cache
	 * @return <tt>true</tt> if the cache holds more than the maximum number of entries
	 * @see java.util.LinkedHashMap#removeEldestEntry(Map.Entry)
	 */
	@Override
	protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
	    return super.size() > maxEntries;
	}
    }

}
