/*
 * Replays a comma-separated page trace directly against a BufferPool over a DefaultBlockSpace, in
 * the mode chosen by the mode field. STAT only counts reads, writes, distinct pages and blocks.
 * INIT scans for the largest page number, creates the block space and allocates pages up to it.
 * WORK reopens the same store root and container, then fixes, touches and unfixes one page per
 * line while timing the run. run opens fileName for every mode, and STAT and WORK add
 * START_PAGE_NUMBER to each traced page number.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;
import xtc.server.util.StrUtil;

/**
 * <p>
 * The store trace replayer. Each trace line has the form
 * {@code op,page_number}, where op 0 is a read and op 1 is a write.
 * </p>
 * <p>
 * The page numbers of the trace are shifted by {@link #START_PAGE_NUMBER}.
 * 
 */
public class Replayer {

    public enum Mode {
        INIT, WORK, STAT
    }

    /** we will skip the first START_PAGE_NUMBER IDs of a container */
    public static final int START_PAGE_NUMBER = 2;

    /**
     * Shared by init and work, which both build a DefaultBlockSpace from it and CONTAINER_NO.
     */
    protected String storeRoot = "/dev/shm/volatile";
    Mode mode = Mode.WORK;
    String fileName;
    /**
     * Passed to BufferPool as its size; pageSize also sets the length of the write buffer in work.
     */
    int bufferSize = 4096;
    int pageSize = 4096;
    protected final int CONTAINER_NO = 0;
    /**
     * When true, work flushes the pool after the last line.
     */
    boolean clearBuffer = false;

    public Replayer() {
        super();

    }

    public void run() {
        BufferedReader reader = null;

        // Any exception from opening the file or from the chosen mode ends the process with exit
        // status 1.
        try {
            reader = new BufferedReader(new FileReader(fileName));
            if (mode == Mode.INIT) {
                init(reader);
            } else if (mode == Mode.STAT) {
                stat(reader);
            } else {
                work(reader);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * prints statistics of the trace
     * 
     * @param reader
     */
    private void stat(BufferedReader reader) {
        String line;
        int rcount = 0;
        int wcount = 0;
        Set<Integer> distinctPages = new HashSet<Integer>();
        Set<Integer> distinctBlocks = new HashSet<Integer>();

        int maxPageNumber = -1;
        int minPageNumber = -1;

        try {
            while ((line = reader.readLine()) != null) {
                // Anything other than op 0 counts as a write here, while work acts only on ops 0
                // and 1.
                int op = Integer.parseInt(line.substring(0, line.indexOf(",")));
                int pageNumber = Integer.parseInt(line.substring(line
                        .indexOf(",") + 1));
                // The shift is applied before counting, so min and max are reported as shifted
                // numbers, e.g. traced page 0 appears as 2.
                pageNumber += START_PAGE_NUMBER;
                distinctPages.add(pageNumber);
                // Divides by the configured cluster size, e.g. shifted page 10 with a cluster size
                // of 4 lands in block 2.
                distinctBlocks.add(pageNumber
                        / Config.getInteger(StoreProperties.CLUSTER_SIZE));
                if (op == 0) { // read
                    rcount++;
                } else {
                    wcount++;
                }

            }
            minPageNumber = Collections.min(distinctPages);
            maxPageNumber = Collections.max(distinctPages);
            System.out.println(StrUtil.formatKeyValue("number of page requests", rcount + wcount));
            System.out.println(StrUtil.formatKeyValue("number of distinct pages", distinctPages.size()));
            System.out.println(StrUtil.formatKeyValue("number of distinct blocks", distinctBlocks.size()));
            System.out.println(StrUtil.formatKeyValue("min page number", minPageNumber));
            System.out.println(StrUtil.formatKeyValue("max page number", maxPageNumber));
            System.out.println(StrUtil.formatKeyValue("number of reads", rcount));
            System.out.println(StrUtil.formatKeyValue("number of updates", wcount));
            System.out.println(StrUtil.formatKeyValue("update percentage", (double) wcount / (rcount + wcount)));

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * initializes the store by calculating the maximum page number for
     * pre-allocating the pages
     * 
     * @param reader
     * @throws StoreException
     * @throws BufferException
     */
    void init(BufferedReader reader) throws StoreException, BufferException {
        String line;

        // Starting at 0 means a trace whose first line fails to parse still gets START_PAGE_NUMBER
        // + 1 pages allocated below.
        int maxPageNumber = 0;
        int minPageNumber = Integer.MAX_VALUE;
        try {
            while ((line = reader.readLine()) != null) {
                // Only the part after the comma is parsed; the op is not checked, and these
                // numbers are unshifted.
                int pageNumber = Integer.parseInt(line.substring(line
                        .indexOf(",") + 1));
                if (maxPageNumber < pageNumber)
                    maxPageNumber = pageNumber;
                if (minPageNumber > pageNumber)
                    minPageNumber = pageNumber;
            }
            System.out.format("min: %s, max: %s %n", minPageNumber,
                    maxPageNumber);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        BlockSpace blockSpace = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
        // For example, a maximum of 1500 gives 2048 for both size arguments.
        blockSpace.create(pageSize, getContainerInitSize(maxPageNumber),
                getContainerInitSize(maxPageNumber));

        BufferPool buffer = new BufferPool(blockSpace, bufferSize);
        buffer.open();
        // Allocates maxPageNumber + START_PAGE_NUMBER + 1 pages, e.g. 13 for a raw maximum of 10,
        // the same count as the shifted numbers 0 to 12 that work may request.
        for (int i = 0; i <= maxPageNumber + START_PAGE_NUMBER; i++) {
            // Each page is unfixed right after allocation, so the pool holds no fixed pages when
            // it is closed.
            Page page = buffer.allocate(-1);
            buffer.unfix(page);
        }

        buffer.close();
    }

    /**
     * the initial container size: the maximum page number rounded up to the
     * next multiple of 1024
     */
    protected int getContainerInitSize(int maxPageNumber) {
        // Integer division plus one extra step, so an exact multiple still moves up: 1024 gives
        // 2048, and 1500 also gives 2048.
        return (maxPageNumber / 1024 + 1) * 1024;
    }

    /**
     * 
     * After init, execute the work to stress the store with a given trace.
     * 
     * @throws BufferException
     */
    void work(BufferedReader reader) throws BufferException {

        BufferPool buffer = new BufferPool(new DefaultBlockSpace(
                storeRoot, CONTAINER_NO), bufferSize);
        buffer.open();
        String line;
        // A zero-filled array of one page; every write replaces the whole page with it.
        byte[] updateBytes = new byte[pageSize];

        String samHost = Config.getString("xtc.server.sam.host");
        int samPort = Config.getInteger("xtc.server.sam.port");
        AddOnDealer.getInstance().enableSamCC(samHost, samPort);
        AddOnDealer.getInstance().stageStart();

        // Timing starts after the pool is opened and the SAM stage begins, so it measures the
        // replay loop and the optional flush.
        long start = System.currentTimeMillis();
        try {
            while ((line = reader.readLine()) != null) {
                int op = Integer.parseInt(line.substring(0, line.indexOf(",")));
                int pageNumber = Integer.parseInt(line.substring(line
                        .indexOf(",") + 1));
                pageNumber += START_PAGE_NUMBER;
                if (op == 0) { // read
                    // Each read fixes the page, reads its middle byte and unfixes it at once, so
                    // no page stays fixed between lines.
                    Page page = buffer.fix(pageNumber);

                    page.readByte(page.getPageSize() / 2);
                    buffer.unfix(page);
                }
                // Ops other than 0 and 1 match neither branch and issue no request.
                if (op == 1) { // write
                    Page page = buffer.fix(pageNumber);
                    page.replacePage(updateBytes);
                    buffer.unfix(page);
                }

            }
            if (clearBuffer) {
                buffer.flush();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even after a NumberFormatException or IOException, since both are caught inside the
        // try.
        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",
                (System.currentTimeMillis() - start));

        buffer.close();
    }

}
