/*
 * A flash chip that also reports how many segment reads, segment writes and block erases it has
 * seen, along with copies of its raw bytes and an operation history.
 */
package xtc.server.store.flash.chip;

public interface InspectableFlashChip extends FlashChip
{
	@Override
	public int getBlockCount();

	@Override
	public int getSegmentCount();

	@Override
	public int getBlockSize();

	@Override
	public int getSegmentSize();

	public int getSegmentWriteCount();

	public int getSegmentReadCount();

	public int getBlockEraseCount();

	public byte[] getData();

	public byte[] getData(int start, int length);

	public InspectableFlashChipHistory getHistory();
}
