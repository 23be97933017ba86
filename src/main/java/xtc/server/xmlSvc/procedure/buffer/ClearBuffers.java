/*
 * Procedure that empties either one buffer or every buffer the buffer manager lists, then reports
 * what it cleared. A single buffer is looked up by passing the ID to getBufferForContainer.
 * prepare reads the optional ID and takes the buffer manager from the context's transaction.
 * execute works only on those fields, so prepare must run first.
 */
package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Writes the modified pages of the buffers and empties them, so that the next accesses start
 * with a cold buffer.
 */
public class ClearBuffers implements Procedure {

	private static final String[] PARAMETER = { "[BUFFERID] - ID of the buffer; all buffers if omitted" };

	private static final String INFO = "Flushes and empties the buffers";

	private BufferManager bufferManager;

	/** The buffer to clear, or -1 for all. */
	private int bufferID;

	public void prepare(final XTCxqueryContext context, final String... parameter)
			throws ServerException {
		ProcedureUtil.checkParameterCount(parameter, 0, 1, PARAMETER);
		// No parameter, or an empty one, gives -1 and clears all buffers; "3" clears the buffer
		// for container 3, and a value that is not an integer is rejected.
		bufferID = ProcedureUtil.getInt(parameter, 0, "BufferID", -1, null, false);
		bufferManager = context.getTransaction().getBufferManager();
	}

	public XQueryResult execute() throws ServerException {
		StringBuilder result = new StringBuilder();
		if (bufferID != -1) {
			Buffer buffer = bufferManager.getBufferForContainer(bufferID);
			buffer.clear();
			result.append(String.format("Buffer %s cleared.", bufferID));
		} else {
			int count = 0;
			for (Buffer buffer : bufferManager.getBuffers()) {
				// Slots without a buffer are skipped and not counted in the reported total.
				if (buffer == null) continue;
				buffer.clear();
				count++;
			}
			result.append(String.format("%s buffers cleared.", count));
		}
		return new XQueryResult(result.toString());
	}

	public String getInfo() {
		return INFO;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String[] getParameter() {
		return PARAMETER;
	}
}
