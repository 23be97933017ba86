/*
 * Presents a chip as a page disk by forwarding every page operation to its FTL, and saves or
 * restores the chip and the FTL together.
 */
package xtc.server.store.flash.disk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.PersistableFlashChip;
import xtc.server.store.flash.ftl.PersistableFTL;
import xtc.server.store.flash.helper.Persistance;

public class FlashDiskImpl implements PersistableFlashDisk
{
	private PersistableFlashChip chip;
	private PersistableFTL ftl;

	@Override
	public int getPageCount()
	{
		return this.ftl.getPageCount();
	}

	@Override
	public int getPageSize()
	{
		return this.ftl.getPageSize();
	}

	@Override
	public void read(int pageNo, byte[] page) throws StoreException
	{
		this.ftl.read(pageNo, page);
	}

	@Override
	public void trim(int pageNo) throws StoreException
	{
		ftl.trim(pageNo);

	}

	@Override
	public void write(int pageNo, byte[] page) throws StoreException
	{
		this.ftl.write(pageNo, page);
	}

	@Override
	public void persist(OutputStream target) throws IOException
	{
		// The stream layout is the FTL class name, the chip class name, the chip state, then the
		// FTL state; the stream constructor reads them back in exactly this order.
		Persistance.write(target, this.ftl.getClass().getCanonicalName());
		Persistance.write(target, this.chip.getClass().getCanonicalName());
		this.chip.persist(target);
		this.ftl.persist(target);
	}

	@SuppressWarnings("unchecked")
	public FlashDiskImpl(InputStream source) throws IOException,
			ClassNotFoundException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException
	{
		String ftlClassName = Persistance.readString(source);
		String chipClassName = Persistance.readString(source);
		// Both classes are looked up by name, so they must be on the classpath; the chip class
		// needs a public InputStream constructor and the FTL class a public (FlashChip,
		// InputStream) one.
		Class<PersistableFTL> ftlClass = (Class<PersistableFTL>) Class
				.forName(ftlClassName);
		Class<PersistableFlashChip> chipClass = (Class<PersistableFlashChip>) Class
				.forName(chipClassName);
		// read data
		this.chip = chipClass.getConstructor(InputStream.class).newInstance(source);
		// The chip is rebuilt first because its data precedes the FTL's in the stream and the FTL
		// is constructed around it.
		this.ftl = ftlClass.getConstructor(FlashChip.class, InputStream.class)
				.newInstance(this.chip, source);
	}

	public FlashDiskImpl(PersistableFlashChip chip, PersistableFTL ftl)
			throws StoreException
	{
		this.chip = chip;
		this.ftl = ftl;
	}
}
