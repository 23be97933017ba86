/*
 * Grows or shrinks one resizable buffer by a given amount and reports its new size as text.
 * prepare reads, in order, the buffer ID, the function name, the amount and an optional flush
 * flag, and takes the buffer manager from the context's transaction. execute looks the buffer up
 * by ID. It acts only when that buffer is resizable, calling increaseSize or decreaseSize and then
 * reading back getBufferSize. prepare must run before execute.
 */
package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.propCtrl.buffer.ResizableBuffer;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * <p>
 * Allows to resize an existing buffer
 * </p>
 * 
 */
public class BufferUtil implements Procedure {

	// procedure
	private static final String[] PARAMETER = {
			"BUFFERID - ID of the buffer",
			" INCREASE|DECREASE ",
			" SIZE - amount in pages",
			" TRUE|FALSE - immediate flush victims (decrease only)" };
	private static final String INFO = "Tunes the buffer";

	// actual arguments
	private BufferManager bufferManager;
	private int bufferID;
	/**
	 * Per the parameter description, an amount in pages, unlike the byte sizes used by
	 * BufferSelfTuning.
	 */
	private int size;
	/**
	 * Read as the optional fourth parameter and passed on only by the decrease branch.
	 */
	private boolean immediateFlush;
	private String function;

	// Methods
	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc.procedure.Procedure#execute()
	 */
	public XQueryResult execute() throws ServerException {

		// The size is read from the buffer after the change, so the message shows the resulting
		// size, not the requested amount.
		int buffersize = 0;
		String result = "";

		// Finde den entsprechenden Buffer
		if (bufferManager.getBufferForContainer(bufferID) instanceof ResizableBuffer) {

			// The buffer is fetched a second time for the cast, after the instanceof test has
			// passed on the first lookup.
			ResizableBuffer buf = (ResizableBuffer) bufferManager
					.getBufferForContainer(bufferID);

			if (function.equalsIgnoreCase("increase")) {
				buf.increaseSize(size);
				buffersize = buf.getBufferSize();
				result = String.format(
						"Buffer %s resized succesfully. new size: %s",
						bufferID, buffersize);
			} else if (function.equalsIgnoreCase("decrease")) {
				// The flush flag goes to decreaseSize together with the amount; increasing takes
				// no flag.
				buf.decreaseSize(size, immediateFlush);
				buffersize = buf.getBufferSize();
				result = String.format(
						"Buffer %s resized succesfully. new size: %s",
						bufferID, buffersize);
			}

			else
				result = "unsupported function, check Parameters";
		}

		// For a buffer that is not resizable no branch runs, and the result is an empty string
		// rather than an error message.
		return new XQueryResult(result);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
	 */
	public String getInfo() {
		return INFO;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc.procedure.Procedure#getName()
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc.procedure.Procedure#getParameter()
	 */
	public String[] getParameter() {
		return PARAMETER;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.
	 * XTCxqueryContext, java.lang.String[])
	 */
	public void prepare(final XTCxqueryContext context,
			final String... parameter) throws ServerException {

		// Three or four parameters are accepted; the fourth, the flush flag, may be left out.
		ProcedureUtil.checkParameterCount(parameter, 3, 4, PARAMETER);

		// Zeug verifizieren und einlesen
		bufferID = ProcedureUtil.getInt(parameter, 0, "BufferID", -1, null,
				true);
		function = ProcedureUtil.getString(parameter, 1, "Function", null,
				null, true);
		size = ProcedureUtil
				.getInt(parameter, 2, "BufferSize", 0, null, true);
		// The flag is read from index 3, which may be absent because the parameter count allows
		// three.
		immediateFlush = ProcedureUtil.getBoolean(parameter, 3, "flush", false,
				false);

		bufferManager = context.getTransaction().getBufferManager();
	}
}
