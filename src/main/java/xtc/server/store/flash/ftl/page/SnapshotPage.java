/*
 * Declares a page that stores and returns a raw byte snapshot.
 */
package xtc.server.store.flash.ftl.page;

public interface SnapshotPage extends Page {
	public void updateSnapshot(byte[] snapsnot);
	public byte[] getCurrentSnapshot();
}
