/*
 * Contract for managing buffers, each tied to a container and looked up by buffer ID or by page
 * ID. Buffers are created, started and stopped by ID, while shutdown, syncAll and checkMinRedoLSN
 * act across every managed buffer.
 */
package xtc.server.propCtrl.manager;

import java.util.Collection;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;

public interface BufferManager {

	public Buffer getBufferForContainer(int bufferId) throws BufferException;

	public Buffer getBufferForPage(PageID pageID) throws BufferException;

	public void startBuffer(int containerId, int poolSize, String bufferName)
			throws BufferException;

	public void stopBuffer(int bufferId, boolean force) throws BufferException;

	public void createBuffer(int poolSizeInPages, int pageSize, int containerID,
			String containerFile, int initialContainerSize, int extendContainerSize)
			throws BufferException;

	/**
	 * Shorter form that omits the container file and its initial and extension sizes.
	 */
	public void createBuffer(int poolSize, int pageSize, int containerID)
			throws BufferException;

	// Closes all Buffer instances managed by this Buffer Manager
	public void shutdown() throws BufferException;

	public Collection<Buffer> getBuffers();

	public long checkMinRedoLSN();

	public void syncAll() throws BufferException;
}
