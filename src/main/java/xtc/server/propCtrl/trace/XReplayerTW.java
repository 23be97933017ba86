/*
 * Replays a block-level trace whose lines hold an operation letter, a sector start and a sector
 * count, separated by spaces. Each sector range is mapped onto the buffer pages it covers.
 * initImpl scans the trace for the lowest and highest page, then creates and preallocates the
 * container. workImpl reopens that container, fixes each covered page in turn, reads for R and
 * writes for W, and reports how many page accesses of each kind it made. Both reuse the container
 * naming, the sizing and the run flow inherited from XReplayer.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;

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

public class XReplayerTW extends XReplayer {

	/**
	 * This is the trace sector size in bytes, so a 4096-byte page spans 8 sectors.
	 */
	private static final int SECTOR_SIZE = 512;

	@Override
	void initImpl(BufferedReader reader) throws ServerException {
		// minPageNumber stays Integer.MAX_VALUE when no line parses; it is only printed.
		int maxPageNumber = 0, minPageNumber = Integer.MAX_VALUE;
		int sectorPerPage = pageSize / SECTOR_SIZE;

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				try {
					// The sector start is the text between the first and the last space, and the
					// count is the text after the last space. The leading operation field is not
					// read here.
					int sectorStart = Integer.parseInt(line.substring(
							line.indexOf(" ") + 1, line.lastIndexOf(" ")));
					int sectorCount = Integer.parseInt(line.substring(line
							.lastIndexOf(" ") + 1));

					// No START_PAGE_NUMBER shift is applied here, so the bounds are raw trace
					// pages.
					int pageStart = sectorStart / sectorPerPage;
					// The page count rounds the sector span, counted from the start of the first
					// page, up. With 4096-byte pages (8 sectors), start 16 and count 10 give pages 2 to 3.
					int pageCount = (sectorStart % sectorPerPage + sectorCount) / sectorPerPage;

					// Adds a page only when the span ends part way into a page. A zero count gives
					// a page count of 0 and a pageEnd one below pageStart.
					if (sectorCount > 0 && (sectorStart % sectorPerPage + sectorCount) % sectorPerPage > 0)
						pageCount++;

					int pageEnd = pageStart + pageCount - 1;

					if (maxPageNumber < pageEnd) {
						maxPageNumber = pageEnd;
					}

					if (minPageNumber > pageStart) {
						minPageNumber = pageStart;
					}

				} catch (NumberFormatException e) {
					System.err.println(e.getMessage());
					continue;
				}
			}

			System.out.format("min: %s, max: %s %n", minPageNumber, maxPageNumber);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = new BufferManagerImpl(
				taMgr.getLog());

		bufferManager.createBuffer(bufferSize, pageSize, CONTAINER_NO,
				getCntFileName(), getContainerInitSize(maxPageNumber),
				getContainerInitSize(maxPageNumber));
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
				null, false);

		Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);

		for (int i = 0; i < maxPageNumber + START_PAGE_NUMBER; i++) {
			PageHandle pageHandle = buffer.allocatePage(transaction);
			// allocatePage returns the page latched exclusively
			pageHandle.latch.unlatch();
			buffer.unfixPage(pageHandle);
		}

		buffer.clear();
		buffer.shutdown(false);
	}

	@Override
	void workImpl(BufferedReader reader) throws ServerException {
		TaMgrMockup taMgr = new TaMgrMockup();
		BufferManager bufferManager = new BufferManagerImpl(
				taMgr.getLog());

		bufferManager.startBuffer(bufferSize, CONTAINER_NO, getCntFileName());

		Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
				null, false);
		long start = System.currentTimeMillis();

		int pageReadCnt = 0;
		int pageWriteCnt = 0;

		String samHost = Config.getString("xtc.server.sam.host");
		int samPort = Config.getInteger("xtc.server.sam.port");
		AddOnDealer.getInstance().enableSamCC(samHost, samPort);
		AddOnDealer.getInstance().stageStart();

		try {
			int sectorPerPage = pageSize / SECTOR_SIZE;
			// Declared outside the try so the catch below can print the failing line's values.
			// They are reset at each line so they never show the previous line's values.
			int lineNo = 0, sectorStart = 0, sectorCount = 0, pageStart = 0, pageEnd = 0, pageNumber = 0;

			String line;
			while ((line = reader.readLine()) != null) {
				sectorStart = 0;
				sectorCount = 0;
				pageStart = 0;
				pageEnd = 0;
				pageNumber = 0;

				try {
					sectorStart = Integer.parseInt(line.substring(
							line.indexOf(" ") + 1, line.lastIndexOf(" ")));
					sectorCount = Integer.parseInt(line.substring(line
							.lastIndexOf(" ") + 1));

					// pages 0 and 1 are skipped
					pageStart = sectorStart / sectorPerPage + START_PAGE_NUMBER;
					int pageCount = (sectorStart % sectorPerPage + sectorCount) / sectorPerPage;

					if (sectorCount > 0 && (sectorStart % sectorPerPage + sectorCount) % sectorPerPage > 0)
						pageCount++;

					pageEnd = pageStart + pageCount - 1;

					// Only the first character is the operation. Lines starting with anything but
					// R or W are reported and skipped once their sectors have parsed.
					char op = line.charAt(0);

					if (op != 'R' && op != 'W') {
						System.err.println("unknown op");
						continue;
					}

					// Each covered page is fixed and unfixed on its own. With 8 sectors per page,
					// start 20 and count 5 touch pages 4 and 5 after the shift.
					for (pageNumber = pageStart; pageNumber <= pageEnd; pageNumber++) {
						PageHandle pageHandle = buffer.fixPage(transaction,
								new PageID(CONTAINER_NO, pageNumber));

						if (op == 'R') { // TODO user-defined read size?
							pageHandle.readByte(0);
							// The counters count pages, not trace lines, so a read spanning two
							// pages adds 2.
							pageReadCnt++;
						} else {
							pageHandle.writeByte(pageSize / 2, (byte) 1);
							pageWriteCnt++;
						}

						buffer.unfixPage(pageHandle);
					}

					// lineNo counts only lines processed to the end, so the number printed on
					// error is the count of earlier successful lines, not the position in the
					// file.
					lineNo++;
				} catch (NumberFormatException e) {
					System.err.println(e.getMessage());
					continue;
				} catch (Throwable t) {
					System.err.format("error processing line %s: %s%n", lineNo,
							line);
					System.err
							.format("sector start: %s, sector count: %s, page start: %s, page end: %s, page no.: %s%n",
									sectorStart, sectorCount, pageStart,
									pageEnd, pageNumber);
					t.printStackTrace();
				}
			}

			if (clearBuffer) {
				buffer.clear();
			}
			buffer.shutdown(false);

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		AddOnDealer.getInstance().stageEnd();

		// Printed after shutdown and stageEnd, so the time also covers clearing and shutting down
		// the buffer.
		System.out.format("page read cnt: %s, page write cnt: %s %n",
				pageReadCnt, pageWriteCnt);
		System.out.format("time used: %s ms %n", System.currentTimeMillis()
				- start);
	}
}
