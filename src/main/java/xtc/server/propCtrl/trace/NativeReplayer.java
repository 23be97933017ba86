/*
 * Replays a text trace written by NativeTracer against the server's BufferManager in two separate
 * runs. initImpl scans the whole trace once, prints request statistics and creates the container
 * with enough pre-allocated pages for the highest page number seen. workImpl then opens that
 * container and re-executes the FIX, READ, UPDATE, UNFIX, ALLOCATE and RELEASE records in file
 * order under one serializable mock transaction. Both runs switch the native trace off first. Both
 * parse each line as count, container, page and op separated by spaces, and neither uses the count
 * or the container value.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.StrUtil;

/**
 * The replayer of the XTC native trace. The file format corresponds to the
 * {@link NativeTracer}.
 */
public class NativeReplayer extends XReplayer {

    public NativeReplayer() {
        super();

    }

    /**
     * initializes the store by calculating the maximum page number
     * for pre-allocating the pages
     */
    @Override
    void initImpl(BufferedReader reader) throws ServerException {
        // NativeTracer reads TRACE_ENABLE only when its singleton is first built, so switching it
        // off here keeps a tracer created later from writing the replayed requests into a new
        // trace.
        Config.set(BufferProperties.TRACE_ENABLE, false);
        long start = System.currentTimeMillis();

        // Stays -1 if a line fails to parse or the read fails, because the catch blocks skip the
        // min/max step; the pre-allocation loop below then runs zero times.
        int maxPageNumber = -1;
        int minPageNumber = -1;
        int rcount = 0;
        int wcount = 0;
        int count = 0;
        Set<Integer> distinctPages = new HashSet<Integer>();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Columns are count, container, page and op; the count in spline[0] is never read.
                String[] spline = line.split(" ");
                // the container column is only checked to be a number
                @SuppressWarnings("unused")
                int containerNo = Integer.parseInt(spline[1]);
                int pageNumber = Integer.parseInt(spline[2]);
                int op = Integer.parseInt(spline[3]);
                // Every record adds its page whatever the op, so pages named only by UNFIX,
                // ALLOCATE or RELEASE records still raise the maximum.
                distinctPages.add(pageNumber);
                if (op == NativeTracer.FIX) {
                    count++;
                    distinctPages.add(pageNumber);
                } else if (op == NativeTracer.UPDATE) {
                    wcount++;
                } else if (op == NativeTracer.READ) {
                    rcount++;
                }
            }
            minPageNumber = Collections.min(distinctPages);
            maxPageNumber = Collections.max(distinctPages);
            // A request here means a READ or UPDATE record; FIX records are tallied in count but
            // not printed.
            System.out.println(StrUtil.formatKeyValue( "number of page requests", rcount + wcount));
            System.out.println(StrUtil.formatKeyValue("number of distinct pages", distinctPages.size()));
            System.out.println(StrUtil.formatKeyValue("min page number", minPageNumber));
            System.out.println(StrUtil.formatKeyValue("max page number", maxPageNumber));
            System.out.println(StrUtil.formatKeyValue("number of reads", rcount));
            System.out.println(StrUtil.formatKeyValue("number of updates", wcount));
            // For example, 30 reads and 10 updates print 0.25.
            System.out.println(StrUtil.formatKeyValue("update percentage", (double) wcount / (rcount + wcount)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        TaMgrMockup taMgr = new TaMgrMockup();
        // The mock transaction manager supplies the log the buffer manager is built with, and
        // later the transaction the buffer calls need.
        BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());
        // Both size arguments are derived from the highest page number seen in the scan.
        bufferManager.createBuffer(bufferSize, pageSize, CONTAINER_NO, getCntFileName(),
                getContainerInitSize(maxPageNumber), getContainerInitSize(maxPageNumber));

        // we need a transaction to use the Buffer
        XTCtransaction tx = taMgr
                .begin(IsolationLevel.SERIALIZABLE, null, false);

        Buffer buffer = bufferManager
                .getBufferForContainer(CONTAINER_NO);
        // pre-allocate the pages 0..maxPageNumber
        for (int i = 0; i <= maxPageNumber; i++) {
            // Runs maxPageNumber + 1 times, e.g. 11 allocations when the highest traced page is
            // 10; each page is unlatched and unfixed at once, so none stays fixed when the buffer
            // is cleared and shut down.
            PageHandle pageHandle = buffer.allocatePage(tx);
            // allocatePage returns the page latched exclusively
            pageHandle.latch.unlatch();
            buffer.unfixPage(pageHandle);
        }

        buffer.clear();
        buffer.shutdown(false);
        // The printed time covers the trace scan, container creation and pre-allocation.
        System.out.format("time used for initialization: %s%n",
                (System.currentTimeMillis() - start));

    }

    /**
     * replays the trace
     */
    @Override
    void workImpl(BufferedReader reader) throws ServerException {
        // Done again here so that replaying the trace does not produce a new native trace.
        Config.set(BufferProperties.TRACE_ENABLE, false);
        // initialize the database
        TaMgrMockup taMgr = new TaMgrMockup();
        BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());
        // Uses startBuffer on the container file that initImpl builds with createBuffer, instead
        // of creating a new one.
        bufferManager.startBuffer(bufferSize, CONTAINER_NO,
                getCntFileName());
        Buffer buffer = bufferManager
                .getBufferForContainer(CONTAINER_NO);

        // we need a transaction to use the Buffer
        XTCtransaction tx = taMgr
                .begin(IsolationLevel.SERIALIZABLE, null, false);
        String line;
        // Maps a page number to the handle from its latest FIX or ALLOCATE; READ and UPDATE act
        // only on pages present here, and UNFIX and RELEASE take them out.
        Map<Integer, PageHandle> fixedPages = new HashMap<Integer, PageHandle>();

        // Timing starts before the SAM add-on is enabled, so that setup is part of the printed
        // time.
        long start = System.currentTimeMillis();
        String samHost = Config.getString("xtc.server.sam.host");
        int samPort = Config.getInteger("xtc.server.sam.port");
        // stageStart and stageEnd bracket the replay loop; stageEnd still runs after a
        // NumberFormatException or IOException, since both are caught inside the try.
        AddOnDealer.getInstance().enableSamCC(samHost, samPort);
        AddOnDealer.getInstance().stageStart();
        try {
            while ((line = reader.readLine()) != null) {
                String[] spline = line.split(" ");
                // the container column is only checked to be a number
                @SuppressWarnings("unused")
                int containerNo = Integer.parseInt(spline[1]);
                int pageNumber = Integer.parseInt(spline[2]);
                int op = Integer.parseInt(spline[3]);

                if (op == NativeTracer.FIX) {

                    // A FIX keeps the page fixed until its UNFIX record, so the handle is stored
                    // rather than released at once.
                    PageHandle pageHandle = buffer.fixPage(tx, new PageID(CONTAINER_NO,
                            pageNumber));
                    fixedPages.put(pageNumber, pageHandle);

                } else if (op == NativeTracer.UPDATE) {
                    PageHandle pageHandle = fixedPages.get(pageNumber);
                    // The offset is half the page size, e.g. byte 2048 of a 4096-byte page,
                    // written through the handle that is still fixed.
                    if (pageHandle != null) {
                        // write a single byte in the middle of the page
                    	pageHandle.writeByte(pageSize / 2, ((byte) 1));
                    } else {
                        Logger.getLogger(getClass()).warn(
                                "ignored update to non-existing page: "
                                        + pageNumber);
                    }

                } else if (op == NativeTracer.READ) {
                    PageHandle pageHandle = fixedPages.get(pageNumber);
                    if (pageHandle != null) {
                        // read the first byte of the page
                        pageHandle.readByte(0);
                    } else {
                        Logger.getLogger(getClass()).warn(
                                "ignored read to non-existing page: "
                                        + pageNumber);
                    }
                } else if (op == NativeTracer.UNFIX) {
                    // An UNFIX for a page not in the map is skipped without a warning, unlike READ
                    // and UPDATE.
                    PageHandle pageHandle = fixedPages.remove(pageNumber);
                    if (pageHandle != null) {
                        buffer.unfixPage(pageHandle);
                    }
                } else if (op == NativeTracer.ALLOCATE) {
                    // The page is created under the traced number, and its handle is kept like a
                    // FIX so later READ, UPDATE and UNFIX records find it.
                    PageHandle pageHandle = buffer.allocatePage(tx, new PageID(CONTAINER_NO,
                            pageNumber), false, -1);
                    fixedPages.put(pageNumber, pageHandle);
                } else if (op == NativeTracer.RELEASE) {
                    // RELEASE deletes the page by its number, also when it is not fixed here: the
                    // server deletes pages by ID, e.g. those of a dropped index.
                    fixedPages.remove(pageNumber);
                    buffer.deletePage(tx, new PageID(CONTAINER_NO, pageNumber), false, -1);
                }
            }
            // When clearBuffer is set, the buffer is cleared before shutdown, and that work counts
            // toward the printed time.
            if (clearBuffer) {
                buffer.clear();
            }
            // Shutdown sits inside the try, so a parse or read failure skips it.
            buffer.shutdown(true);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",
                (System.currentTimeMillis() - start));
    }

}
