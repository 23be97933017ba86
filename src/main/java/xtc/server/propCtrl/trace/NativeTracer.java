/*
 * Writes the page requests passed to trace into a trace file, as space-separated text lines or as
 * fixed-size binary records, and can also gather simple statistics about them. A single lazily
 * created instance reads the configuration once. Tracing stays off unless TRACE_ENABLE is present
 * and true, and the output mode, statistics switch and file name are settled at that point. trace
 * does nothing while disabled, and flush pushes buffered output to the file and prints the
 * collected statistics.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;
import xtc.server.util.StrUtil;

/**
 * The XTC native tracer. This tracer is built into the XTC Buffer and can be
 * enabled by the configuration parameters. In text mode, each trace record is
 * a space-separated line with the following format:
 * 
 * <pre>
 * {@code 
 * count container_number page_number op
 * }
 * </pre>
 * 
 * where op is: {@link #FIX}, {@link #UNFIX}, {@link #READ}, {@link #UPDATE},
 * {@link #ALLOCATE}, {@link #RELEASE}.
 * 
 */
public class NativeTracer {

    /** fix request */
    public static final byte FIX = 0;
    /** unfix request */
    public static final byte UNFIX = 1;
    /** read request */
    public static final byte READ = 2;
    /** update request */
    public static final byte UPDATE = 3;
    /** allocate request */
    public static final byte ALLOCATE = 4;
    /** release request */
    public static final byte RELEASE = 5;
    
    /**
     * Built on the first getInstance call; later Config changes do not affect an instance that
     * already exists.
     */
    private static NativeTracer INSTANCE = null;
    private boolean    enabled = false;
    private DataOutputStream dos;
    private PrintWriter tos;
    /**
     * Written as the first text column; it starts at 0 and only advances on FIX while statistics
     * are on.
     */
    private int count;
    private boolean binary=false;
    private boolean stat;
    private int rcount;
    private int wcount;
    private Set<Integer> distinctPages;
    /**
     * Block numbers are page numbers divided by clusterSize, e.g. page 17 with a cluster size of 8
     * is block 2.
     */
    private HashSet<Integer> distinctBlocks;
    private int clusterSize;
    
    /** created on first use */
    public static NativeTracer getInstance() {
        if (INSTANCE != null)
            return INSTANCE;
        INSTANCE = new NativeTracer();
        return INSTANCE;
    }

    private NativeTracer() {
        String enable = Config.check(BufferProperties.TRACE_ENABLE);
        // An absent key or a false value returns before any file is opened, leaving dos and tos
        // null, which is why trace and flush check enabled first.
        if (enable == null || !Config.getBoolean(BufferProperties.TRACE_ENABLE))
            return;
        enabled = true;
        
        if (Config.check(BufferProperties.TRACE_BIN)!=null)
            binary = Config.getBoolean(BufferProperties.TRACE_BIN);

        // The sets and clusterSize are set up whenever the key exists, even when its value is
        // false; stat alone decides whether they get filled.
        if (Config.check(BufferProperties.TRACE_STAT)!=null){
            stat = Config.getBoolean(BufferProperties.TRACE_STAT);
            distinctPages = new HashSet<>();
            distinctBlocks = new HashSet<>();
            clusterSize = Config.getInteger(StoreProperties.CLUSTER_SIZE);
        }

        String fileName = Config.getString(BufferProperties.TRACE_FILE);
        
        try {
            initOutput(fileName);
        } catch (BufferException e) {
            // A failure to open the file surfaces as an unchecked exception from the first
            // getInstance call.
            throw new RuntimeException(e);
        }

    }


    private void initOutput(String fileName) throws BufferException {
        try {
            // Both modes open the file without appending, replacing any earlier content of that
            // name.
            if (binary){
                dos = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(fileName)));
            }else{
                tos = new PrintWriter(new BufferedWriter(new FileWriter(
                        fileName)));
                this.count = 0;
            }
        } catch (Exception e) {
            throw new BufferException(e, "failed to initialize the NativeTracer");
        }
    }


    /** do we trace? */
    public boolean isEnabled() {
        return enabled;
    }


    public void trace(int containerNo, int pageNo, byte action) {
        if (!enabled)
            return;
        try {
            if (binary){
                // Each binary record is 9 bytes: two big-endian 4-byte ints from writeInt, then
                // the low byte of the action.
                dos.writeInt(containerNo);
                dos.writeInt(pageNo);
                dos.write(action);
                
            }else{
                String t = String.format("%s %s %s %s", count, containerNo
                        , pageNo, action);
                tos.println(t);
            }
            if (stat){
                // Only FIX adds to distinctPages and distinctBlocks, so pages seen only through
                // other actions are left out of them.
                if (action == FIX){
                    count++;
                    distinctPages.add(pageNo);
                    distinctBlocks.add(pageNo/clusterSize);
                } else if (action == UPDATE) {
                    wcount++;
                } else if (action == READ) {
                    rcount++;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Flushes the stream but does not close it.
     */
    public void flush() throws BufferException {
        if (!enabled)
            return;
        try {
            if (binary){
                dos.flush();                
            }else{
                tos.flush();                
            }
        } catch (IOException e) {
            throw new BufferException(e, "failed to flush the trace");
        }
        if (stat){
            // Here the request count is the number of FIX records, while the update percentage
            // uses only the READ and UPDATE counts.
            System.out.println(StrUtil.formatKeyValue("number of page requests", count));
            System.out.println(StrUtil.formatKeyValue("number of distinct pages", distinctPages.size()));
            System.out.println(StrUtil.formatKeyValue("number of distinct blocks", distinctBlocks.size()));
            System.out.println(StrUtil.formatKeyValue("min page number", Collections.min(distinctPages).intValue()));
            System.out.println(StrUtil.formatKeyValue("max page number", Collections.max(distinctPages).intValue()));
            System.out.println(StrUtil.formatKeyValue( "number of reads", rcount));
            System.out.println(StrUtil.formatKeyValue("number of updates", wcount));
            System.out.println(StrUtil.formatKeyValue("update percentage", (double)wcount/(rcount+wcount)));

        }
        
    }
}
