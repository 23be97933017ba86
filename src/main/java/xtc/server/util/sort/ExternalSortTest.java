/*
 * Command-line driver that sorts a text file of key/value lines with SortDynamicMemory and reports
 * how long each phase takes. Settings come from a key=value file: sort.cfg is loaded first, a -c
 * file is layered over it, and validConfig checks the paths and maps type names onto FieldType.
 * The sort runs once with -r or on each 'r' command of an interactive loop. Each run encodes lines
 * through getE, adds them, finalizes the sort, writes items decoded through getV and closes the
 * sorter. The static config is shared with those static encoders, so it must be set before run.
 */
package xtc.server.util.sort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.DocID;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;
import xtc.server.util.reporting.STReporterImpl;

/**
 * Test driver for the external sort implementation.
 */
public class ExternalSortTest {

    /**
     * Console reader for interactive commands; it is created only when the program is not started
     * with -r.
     */
    private static BufferedReader in;

    /**
     * Looked up relative to the working directory, which doEverythingForMe prints at start-up.
     */
    private static final String DEFAULT_CONFIG = "sort.cfg";

    /**
     * Shared with the static getE and getV methods, which read the key and value types from it, so
     * it must be assigned before run is called.
     */
    private static Config config;

    public class Config {

        /**
         * Required; validConfig rejects a null, missing or unreadable input file.
         */
        private String inFileName = null;

        /**
         * When null, run skips the output phase and the sorted items are never read back.
         */
        private String outFileName = null;

        /**
         * Raw type names from the config file; validConfig turns them into key and value.
         */
        private String valueType = null;

        private String keyType = null;

        /**
         * Each input line is split at the first occurrence of this text, and output lines join key
         * and value with it again.
         */
        private String separator = "~~";

        /**
         * Cast to int and passed to SortDynamicMemory as is; show reports zero or less as no
         * limitation.
         */
        private long mainMemory = -1L;

        private long maxListLength = -1L;

        /**
         * Starts as STRING and is changed only to INTEGER or DEWEYID, by validConfig.
         */
        private FieldType key = FieldType.STRING;

        private FieldType value = FieldType.STRING;

        /**
         * When set, run starts the reporter on this host before sorting.
         */
        private String stcHost = null;

        public String show() {
            StringBuilder sb = new StringBuilder();
            sb.append("Using inFile: " + inFileName);
            if (outFileName != null) {
                sb.append("Using outFile: " + outFileName + "\n");
            } else {
                sb.append("Using outFile: drop items\n");
            }
            if (mainMemory > 0) {
                sb.append("Using memory: " + mainMemory + "\n");
            } else {
                sb.append("Using memory: no limitation\n");
            }
            if (maxListLength > 0) {
                sb.append("Using maxListLength: " + maxListLength + "\n");
            } else {
                sb.append("Using maxListLength: no limitation\n");
            }
            if (stcHost != null) {
                sb.append("Using reporting host: " + stcHost + "\n");
            } else {
                sb.append("Using reporting hist: no reporting\n");
            }
            return sb.toString();
        }

        /**
         * Returns an empty string when the settings are usable, otherwise the first problem found.
         * It also maps keyType and valueType onto FieldType, so it must run after loading. A
         * missing keyType or valueType leaves the type at its current value.
         */
        public String validConfig() {
            if (inFileName == null) {
                return "No Infile specified.";
            }
            File f = new File(inFileName);
            if (!f.exists()) {
                return "Infile " + inFileName + " does not exist.";
            }
            if (!f.canRead()) {
                return "Infile " + inFileName + " cannot be read.";
            }
            if (outFileName != null) {
                f = new File(outFileName);
                // An existing file must be writable, while a new one needs a writable parent
                // directory; getAbsoluteFile gives a relative name such as out.txt the working
                // directory as its parent.
                if (f.exists() ? !f.canWrite() : !f.getAbsoluteFile().getParentFile().canWrite()) {
                    return "Outfile " + outFileName + " cannot be written.";
                }
            }
            // compareToIgnoreCase lets INT or DeweyId match too; any other name, such as string,
            // leaves the type as it is.
            if (keyType != null && keyType.compareToIgnoreCase("int") == 0) {
                key = FieldType.INTEGER;
            }
            if (keyType != null && keyType.compareToIgnoreCase("deweyID") == 0) {
                key = FieldType.DEWEYID;
            }
            if (valueType != null && valueType.compareToIgnoreCase("int") == 0) {
                value = FieldType.INTEGER;
            }
            if (valueType != null && valueType.compareToIgnoreCase("deweyID") == 0) {
                value = FieldType.DEWEYID;
            }
            return "";
        }

        /**
         * Every line is matched by prefix, and its value is everything after the first '=';
         * without '=' indexOf gives -1, so the whole line is taken. Later lines override earlier
         * ones and absent settings keep their current values, which is how a -c file overlays
         * sort.cfg. A non-numeric mainMemory or maxListLength makes Long.valueOf throw
         * NumberFormatException, which is not caught here.
         */
        public boolean loadConfig(String fileName) {
            try {
                FileReader config = new FileReader(fileName);
                LineNumberReader lnis = new LineNumberReader(config);
                String line = null;
                while ((line = lnis.readLine()) != null) {
                    if (line.startsWith("inFile")) {
                        inFileName = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("outFile")) {
                        outFileName = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("keyType")) {
                        keyType = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("valueType")) {
                        valueType = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("separator")) {
                        separator = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("mainMemory")) {
                        mainMemory = Long.valueOf(line.substring(line
                                .indexOf("=") + 1));
                    } else if (line.startsWith("maxListLength")) {
                        maxListLength = Long.valueOf(line.substring(line
                                .indexOf("=") + 1));
                    } else if (line.startsWith("enableSTC")) {
                        stcHost = line.substring(line.indexOf("=") + 1);
                    } else if (line.startsWith("#")) {
                        // Comment.
                    } else {
                        // Blank lines also land here, since they match no prefix.
                        System.out.println("Unknown config line: " + line);
                    }
                }

            } catch (FileNotFoundException e) {
                // Returns false on a missing file or a read error; settings read before the error
                // stay set.
                return false;
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * The full text adds the calling syntax and the config format; the short form, printed after
     * each interactive run, lists only the commands.
     */
    private static String help(boolean full) {
        StringBuffer buf = new StringBuffer();
        if (full) {
            buf
                    .append(" Calling " + ExternalSortTest.class.getName()
                            + ": \n");
            buf
                    .append(" \t -cConfigFile (default:sort.cfg always loaded) -r (for running automatically) \n");
            buf.append(" Config file format: \n");
            buf.append(" \t inFile=</path/fileName> \n");
            buf.append(" \t outFile=</path/fileName> \n");
            buf.append(" \t keyType=<string|int|deweyID*> \n");
            buf.append(" \t valueType=<string|int|deweyID*> \n");
            buf.append(" \t separator=<~~> (default: ~~)");
            buf.append(" \t enableSTC=<host> (default: no)");
            buf.append(" \t mainMemory=<xx>MB \n");
            buf.append(" \t maxListLength=<number> \n\n");
        }
        buf.append(" Commands: \n");
        buf.append(" \t q = quit \n");
        buf.append(" \t h = help (this screen) \n");
        buf.append(" \t c = clean (reset config) \n");
        buf.append(" \t r = run \n\n");

        return buf.toString();
    }

    /**
     * Loads the configuration and runs the sort, either directly (-r) or
     * through the interactive command loop.
     * 
     * @param args
     */
    public void doEverythingForMe(String args[]) {
        // new File("").getAbsolutePath() yields the working directory, where sort.cfg is searched
        // for.
        System.out.println("ExternalSortTest for XTC... startin in "
                + new File("").getAbsolutePath());
        config = new Config();
        // The result is ignored: without sort.cfg every setting keeps its default and inFileName
        // stays null.
        config.loadConfig(DEFAULT_CONFIG);
        boolean configFile = false;
        String userConfigFileName = "";
        boolean runCmd = false;
        // Check arguments:
        for (String arg : args) {
            // The config path follows -c directly, as in -cmy.cfg; a later -c replaces an earlier
            // one.
            if (arg.startsWith("-c")) {
                configFile = true;
                userConfigFileName = arg.substring(2);
            } else if (arg.startsWith("-r")) {
                runCmd = true;
            }
        }
        // Without -c the default config alone must be valid; with -c the check waits until the
        // user file has been layered over it.
        if (config.validConfig().length() > 0 && !configFile) {
            System.out.println("Default config found, but:");
            System.out.println(config.validConfig() + "\n");
            System.out.println(help(true));
            System.exit(0);
        }
        if (configFile) {
            config.loadConfig(userConfigFileName);
        }
        // This call also maps keyType and valueType, so it has to happen before run.
        if (config.validConfig().length() > 0) {
            System.out.println("Invalid configuration: ");
            System.out.println(config.validConfig());
            System.out.println(help(true));
            System.exit(0);
        }
        System.out.println(config.show());
        // With -r the sort runs once and the process exits, so the command loop is never reached.
        if (runCmd) {
            run();
            quit();
        }
        in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {

            System.out.println("=>");
            String s = "";
            try {
                s = in.readLine();
            } catch (IOException e) {
                System.out.println("Error for command input! exiting...");
                quit();
            }
            // A null line means the end of input, for example a closed pipe, and ends the program.
            if (s == null) {
                quit();
            }
            if (s.length() == 0) {
                continue;
            }
            // Only the first character counts, so typing run works the same as r.
            char input = s.charAt(0);
            switch (input) {
            case 'h':
                System.out.println(help(true));
                break;
            case 'q':
                quit();
                break;
            case 'r':
                // Validation repeats before each run, so an input file removed since start-up is
                // reported here instead of failing inside run.
                if (config.validConfig().length() > 0) {
                    System.out.println("Invalid configuration: " + config.validConfig());
                    break;
                }
                run();
                System.out.println(help(false));
                break;
            case 'c':
                // A fresh Config has no input file, so a later r reports "No Infile specified."
                config = new Config();
                break;
            default:
                System.out.println("Unknown command: " + input
                        + " 'h' for help and 'q' for quit.");
            }
        }

    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        ExternalSortTest st = new ExternalSortTest();
        st.doEverythingForMe(args);
    }

    /**
     * Real sort test.
     */
    private void run() {

        long start = System.currentTimeMillis();
        // Reporting starts inside the timed span, so its set-up counts toward Overall and
        // Read/Add.
        if (config.stcHost != null) {
            STReporterImpl.getInstance().start(config.stcHost);
        }
        // Create new Sort.
        Sort sm = new SortDynamicMemory(1234L, new SortTestByteEncoder(
                config.key, config.value, true, true), (int) config.mainMemory,
                Sort.SortDirection.ASC, (int) config.maxListLength);
        // The memory and list-length settings are cast to int for the sorter, so values beyond
        // Integer.MAX_VALUE wrap, and the -1 defaults pass through unchanged.
        try {
            LineNumberReader lnr = new LineNumberReader(new FileReader(
                    config.inFileName));
            String line = null;
            byte[] key = null;
            // Each line becomes one item: with separator ~~, a~~b~~c gives key a and value b~~c,
            // while a line without the separator becomes a key with an empty value.
            while ((line = lnr.readLine()) != null) {
                byte[] value = {};
                // getE encodes the key with the key type and the value with the value type.
                if (line.indexOf(config.separator) != -1) {
                    key = getE(line.substring(0, line.indexOf(config.separator)));
                    value = getE(line.substring(line.indexOf(config.separator)
                            + config.separator.length()), config.value);
                } else {
                    key = getE(line);
                }
                sm.addItem(new SortItem(key, value));
            }

        } catch (FileNotFoundException e1) {
            System.out.println("This error should not happen: " + e1
                    + " \nexiting...");
            System.exit(0);
        } catch (IOException e) {
            System.out.println("This error should not happen: " + e
                    + " \nexiting...");
            System.exit(0);
        } catch (ServerException e) {
            System.out.println("This error should not happen: " + e
                    + " \nexiting...");
            System.exit(0);
        }
        long addedTime = System.currentTimeMillis();

        try {
            // A failure here is only printed; run still goes on to output, close and timings.
            sm.finalizeSort();
        } catch (ServerException e) {
            System.out
                    .println("Finalize call raised the following exception: "
                            + e);
        }

        long sortTime = System.currentTimeMillis();

        // Without an output file the items are never retrieved, but the sorter is still closed.
        if (config.outFileName != null) {
            try {
                FileWriter fw = new FileWriter(config.outFileName);

                SortItem si = null;
                // getNextItem returns null after the last item, which ends the loop.
                for (si = sm.getNextItem(); si != null; si = sm.getNextItem()) {
                    // Key and value are decoded with the same types used to encode them, so each
                    // output line has the input's format and can be read back in.
                    fw.write(getV(si.getKey()) + config.separator
                            + getV(si.getValue(), config.value) + "\n");
                }
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ServerException e) {
                e.printStackTrace();
            }
        }
        long outputTime = System.currentTimeMillis();

        sm.close();

        long cleanUpTime = System.currentTimeMillis();

        System.out.println("--== Timings ==--");
        // Read/Add spans reading and adding, Merge the finalizeSort call, Write the output loop
        // and Clean the close; Overall covers all four plus reporter start-up.
        System.out.println("  Overall:  " + (cleanUpTime - start) + "ms");
        System.out.println("  Read/Add: " + (addedTime - start) + "ms");
        System.out.println("  Merge:    " + (sortTime - addedTime) + "ms");
        System.out.println("  Write:    " + (outputTime - sortTime) + "ms");
        System.out.println("  Clean:    " + (cleanUpTime - outputTime) + "ms");
    }

    /**
     * Encodes a text field according to the configured key type.
     */
    private static byte[] getE(String line) {
        // Keys always use config.key; values go through the two-argument form with config.value.
        return getE(line, config.key);
    }

    /**
     * Encodes a text field according to the given field type.
     */
    private static byte[] getE(String line, FieldType type) {
        // INTEGER goes through Integer.valueOf, so text such as 12a throws NumberFormatException,
        // which run does not catch. A DeweyID that fails to parse is reported and, like any type
        // without a case here such as BYTEARRAY, yields an empty array.
        switch (type) {
        case INTEGER:
            return XTCcalc.getBytes(Integer.valueOf(line).intValue());
        case STRING:
            return XTCcalc.getBytes(line);
        case DEWEYID:
            try {
                return new XTCdeweyID(line).toBytes();

            } catch (DocumentException e) {
                System.out.println("DeweyID parsing error for " + line);
            }
        }
        byte[] b = {};
        return b;
    }

    /**
     * Decodes bytes into text according to the configured key type.
     */
    private static String getV(byte[] data) {
        return getV(data, config.key);
    }

    /**
     * Decodes bytes into text according to the given field type.
     */
    private static String getV(byte[] data, FieldType type) {
        // Decodes with the given type, mirroring getE.
        switch (type) {
        case INTEGER:
            // Each case undoes the matching getE case; a DeweyID is rebuilt with DocID(0), and
            // types without a case give an empty string.
            return String.valueOf(XTCcalc.getInt(data));
        case STRING:
            return XTCcalc.getString(data);
        case DEWEYID:
            return new XTCdeweyID(new DocID(0), data).toString();
        }
        return "";
    }

    private void quit() {
        // Exits with status 0 on every path, including after input errors.
        System.exit(0);
    }

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testSortInitialize() {
        Assert.fail("Not yet implemented");
    }

    @Test
    public void testAddItem() {
        Assert.fail("Not yet implemented");
    }

}
