/*
 * Replays a page-access trace whose lines are an operation code, a comma and a page number,
 * against a buffer. run opens the trace file and, by mode, calls either init or work. init scans
 * the whole trace for statistics and creates a container large enough for its highest page; work
 * reopens that container and replays the reads and writes. Both go through Impl methods whose
 * ServerException the wrappers print, while any other exception reaches run, which prints it and
 * ends the process with status 1. An INIT run therefore has to create the container before a work
 * run can start it.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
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

public class XReplayer extends Replayer {

	@Override
	public void run() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			if (mode == Mode.INIT) {
				init(reader);
			} else {
				work(reader);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Override
	void init(BufferedReader reader) throws BufferException {
		try {
			initImpl(reader);
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	void initImpl(BufferedReader reader) throws ServerException {
		long start = System.currentTimeMillis();
		// These stay -1 if parsing stops before the minimum and maximum are taken.
		// getContainerInitSize(-1) then gives 1024, and the allocation loop makes 2 pages.
		int maxPageNumber = -1, minPageNumber = -1;
		int rcount = 0, wcount = 0;
		Set<Integer> distinctPages = new HashSet<Integer>();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				int op = Integer.parseInt(line
						.substring(0, line.indexOf(",")));
				int pageNumber = Integer.parseInt(line.substring(line
						.indexOf(",") + 1));
				distinctPages.add(pageNumber);

				// Op 0 counts as a read and any other code as an update, whereas workImpl skips
				// codes other than 0 and 1.
				if (op == 0) {
					rcount++;
					continue;
				}
				wcount++;
			}

			// An empty trace leaves the set empty, so Collections.min throws
			// NoSuchElementException; it is not caught here and makes run exit.
			minPageNumber = Collections.min(distinctPages);
			maxPageNumber = Collections.max(distinctPages);

			System.out.println(StrUtil.formatKeyValue(
					"number of page requests", rcount + wcount));
			System.out.println(StrUtil.formatKeyValue(
					"number of distinct pages", distinctPages.size()));
			System.out.println(StrUtil
					.formatKeyValue("min page number", minPageNumber));
			System.out.println(StrUtil
					.formatKeyValue("max page number", maxPageNumber));
			System.out.println(StrUtil.formatKeyValue("number of reads", rcount));
			System.out
					.println(StrUtil.formatKeyValue("number of updates", wcount));
			System.out.println(StrUtil.formatKeyValue("update percentage",
					(double) wcount / (rcount + wcount)));

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());

		bufferManager.createBuffer(bufferSize, pageSize, CONTAINER_NO, getCntFileName(),
				getContainerInitSize(maxPageNumber),
				getContainerInitSize(maxPageNumber));
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
				null, false);

		Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		// Allocates maxPageNumber + START_PAGE_NUMBER + 1 pages, covering the highest trace page
		// after workImpl shifts it up by START_PAGE_NUMBER.
		for (int i = 0; i <= maxPageNumber + START_PAGE_NUMBER; i++) {
			PageHandle pageHandle = buffer.allocatePage(transaction);
			// allocatePage returns the page latched exclusively
			pageHandle.latch.unlatch();
			buffer.unfixPage(pageHandle);
		}

		buffer.clear();
		buffer.shutdown(false);

		System.out.format("time used for initialization: %s%n",
				System.currentTimeMillis() - start);
	}

	protected String getCntFileName() {
		return storeRoot;
	}

	@Override
	protected int getContainerInitSize(int maxPageNumber) {
		return (maxPageNumber / 1024 + 1) * 1024;
	}

	@Override
	void work(BufferedReader reader) throws BufferException {
		try {
			workImpl(reader);
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	void workImpl(BufferedReader reader) throws ServerException {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());

		// Reopens the container written by initImpl, with the configured buffer size.
		bufferManager.startBuffer(bufferSize, CONTAINER_NO, getCntFileName());

		Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
				null, false);
		long start = System.currentTimeMillis();

		// The add-on is enabled and its stage started before any page is fixed. stageEnd runs
		// after the replay even if parsing fails midway.
		String samHost = Config.getString("xtc.server.sam.host");
		int samPort = Config.getInteger("xtc.server.sam.port");
		AddOnDealer.getInstance().enableSamCC(samHost, samPort);
		AddOnDealer.getInstance().stageStart();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				int op = Integer.parseInt(line
						.substring(0, line.indexOf(",")));
				int pageNumber = Integer.parseInt(line.substring(line
						.indexOf(",") + 1));

				// leave page 0 and page 1 alone!
				pageNumber += START_PAGE_NUMBER;

				// Lines with other codes are parsed but then skipped, so no page is fixed for
				// them.
				if (op != 0 && op != 1)
					continue;

				PageHandle pageHandle = buffer.fixPage(transaction, new PageID(
						CONTAINER_NO, pageNumber));

				if (op == 0) {
					pageHandle.readByte(0);
				} else if (op == 1) {
					pageHandle.writeByte(pageSize / 2, (byte) 1);
				}

				buffer.unfixPage(pageHandle);
			}

			if (clearBuffer) {
				buffer.clear();
			}
			buffer.shutdown(false);

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		AddOnDealer.getInstance().stageEnd();

		// The time is measured from before the add-on starts and includes clearing and shutdown.
		System.out.format("time used: %s ms %n", System.currentTimeMillis()
				- start);
	}
}
