package xtc.server.util.sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;

import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;

/**
 * Wrapper class for the Temp files used in external sorting.
 * This class adds the NULL handling to the list and divides between the SortItems.
 * @see Sort
 * @see DummySort
 * @see SortInternal
 * @see SortMerge
 */
public class SortTempFile {
	FileOutputStream fout=null;
	BufferedOutputStream bout=null;
	FileInputStream fin=null;
	BufferedInputStream bin=null;
	private boolean read_mode=false;
	/**
	 * number of elements written to the current temp file.
	 */
	public int element_count=0;
	/**
	 * name of the current temp file
	 */
	String filename;
	/**
	 * flag to describe if the current entry was merged into another one.
	 */
	boolean merged=false;
	/**
	 * flag to know that the temp file was closed.
	 */
	boolean closed=false;
	/**
	 * run Number
	 */
	public int runNumber=-1;

	private File tempFile=null;

	/**
	 * Contructor to initialize the temp file. Creates the temp file to sort the data into.
	 * @param filename prefix of the temp file name
	 * @param runNumber run number
	 * @see Sort
	 * @see Config
	 */
	SortTempFile(String filename, int runNumber) {
		try {
			// createTempFile adds a random part and ".sort" to the given name, so filename holds
			// the real path, not the name passed in.
			tempFile=File.createTempFile(filename, ".sort", new File(Config.getString("dirTempFiles")));
			tempFile.deleteOnExit();

			this.runNumber=runNumber;
			fout=new FileOutputStream(tempFile);
			bout=new BufferedOutputStream(fout,Config.getInteger("xtc.server.util.sort.outputBuffer"));
			this.filename=tempFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	void reopen(boolean read_mode) throws ServerException{
		//if the mode changes we have to close the file first
		if(this.read_mode!=read_mode&&!closed) close();

		if(closed)	{
			try {

				if(read_mode){
					// Reading always starts at the beginning of the file.
					fin=new FileInputStream(filename);
					bin=new BufferedInputStream(fin,Config.getInteger("xtc.server.util.sort.inputBuffer"));
				}else{
					// Opening for writing without append truncates the file, so a write after
					// close starts the file over.
					fout=new FileOutputStream(filename);
					bout=new BufferedOutputStream(fout,Config.getInteger("xtc.server.util.sort.outputBuffer"));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			closed=false;
		}

		this.read_mode=read_mode;
	}
	/**
	 * Opens the file for the append operation.
	 */
	void openForAppend() throws ServerException{
		if(!closed) close();
		//open the file
		try {
			// Append mode keeps the records already in the file.
			fout=new FileOutputStream(filename,true); //use this special append method and set the read_mode flag
			bout=new BufferedOutputStream(fout,Config.getInteger("xtc.server.util.sort.outputBuffer"));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		closed=false;
		read_mode=false;
	}

	/**
	 * write bytes to the current file
	 * @param towrite byte array to write to the file
	 * @throws ServerException if the bytes cannot be written, e.g. the disk is full
	 */
	void write(byte[] towrite) throws ServerException{
		if(read_mode||closed)reopen(false);

		try {
			// Data is buffered and reaches the file only when the buffer fills or on close, so
			// close before reading the file back.
			bout.write(towrite);
		} catch (IOException e) {
			throw new ServerException(e, "Writing the sort temp file %s failed", filename);
		}
	}

	/**
	 * truncates the file to zero length
	 */
	void reset() throws ServerException{
		if(read_mode||closed)reopen(false);

		try {
			// Truncates through the open stream's channel; when the file was closed, reopen(false)
			// has already emptied it.
			fout.getChannel().truncate(0);
			// Drop bytes still held in the old buffer so they do not reach the emptied file.
			bout=new BufferedOutputStream(fout,Config.getInteger("xtc.server.util.sort.outputBuffer"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reopens for reading only when closed and leaves read_mode unchanged.
	 */
	void reopen(){
		if(closed) {
			try {
					fin=new FileInputStream(filename);
					bin=new BufferedInputStream(fin,Config.getInteger("xtc.server.util.sort.inputBuffer"));
			}catch (FileNotFoundException e) {
				         e.printStackTrace();
			}
			closed=false;
		}
	}
	
	/**
	 * closes the temp file
	 * @throws ServerException if the buffered bytes cannot be written, e.g. the disk is full
	 */
	void close() throws ServerException{
		try {
			if(bout!=null){
				// Closing the buffered stream writes its pending bytes and closes the file stream
				// too.
				bout.close();
				bout=null;
				fout=null;
			}
			if(bin!=null){
				bin.close();
				fin=null;
				bin=null;
			}
		} catch (SyncFailedException e) {
			throw new ServerException(e, "Closing the sort temp file %s failed", filename);
		} catch (IOException e) {
			throw new ServerException(e, "Closing the sort temp file %s failed", filename);
		}

		closed=true;
	}

	/**
	 * Build the byte array for a sort item: 2 bytes key length,
	 * 2 bytes value length, then the key and the value.
	 * @param item the sort item to convert
	 * @return the converted byte array
	 * @see readBytes()
	 */
	public static byte[] getSortItemBytes(SortItem item) throws ServerException{
		byte[] bytes=null;
		// An empty key is written with length 0, which readers take as the end of the file.
		int key_length=item.key.length;
		int value_length=0;
		// A null value is stored with length 0.
		if(item.value!=null) {
			//the value may be missing
			value_length=item.value.length;
		}
		// Record layout: 2 bytes key length, 2 bytes value length, key, value. A 3-byte key with
		// an 8-byte value gives 4+3+8 = 15 bytes.
		bytes=new byte[4+key_length+value_length];
		
		//write the two lengths firstly (key and value)
		if(key_length<=255){
			bytes[0]=0;
			bytes[1]=(byte)key_length;
		}else if(key_length<65535){
			System.arraycopy(XTCcalc.getBytes(key_length),0,bytes,0,2);
		}else{
			throw new ServerException("Sort item key is to large (0-65535) key, length="+key_length);
		}
		if(value_length<=255){
			bytes[2]=0;
			bytes[3]=(byte)value_length;
		}else if(value_length<65535){
			System.arraycopy(XTCcalc.getBytes(value_length),0,bytes,2,2);
		}else{
			throw new ServerException("Sort item value is to large (0-65535) value, length="+value_length);
		}
		//now we write the key and value
		System.arraycopy(item.key,0,bytes,4,key_length);
		if(value_length>0)
			System.arraycopy(item.value,0,bytes,4+key_length,value_length);

		return bytes;
	}

	/**
	 * read the given number of bytes
	 * @param length the number of bytes to read
	 * @return the read byte array
	 */
	public byte[] readBytes(int length) throws ServerException {
		byte[] ret=new byte[length];
		if(!read_mode) reopen(true);

		try {
			bin.read(ret);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * @return the length of the next object (equals the key length)
	 */
	public int get_key_length() throws ServerException{
		byte[] key_length=new byte[2];
		int count=0;
		if(!read_mode) reopen(true);

		try {
			count=bin.read(key_length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// nothing was read - EOF
		if(count==-1) return -1;
		/*
		 * Please note, that we can ignore the case where only the first byte is null.
		 * This is the case if the key length is < 255
		 */
		try {
			// A length the helper rejects is treated as the end of the file, like EOF.
			return XTCcalc.getInt(key_length[0],key_length[1]);
		}catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * @return the length of the next value (equals the value length)
	 */
	public int get_val_length() throws ServerException{
		// The value length is the two bytes right after the key length, so this must directly
		// follow get_key_length.
		return get_key_length();
	}

	/**
	 * @return the next item to read
	 */
	public SortItem getNext() throws ServerException{
		int key_length=0;
		int val_length=0;
		//read the key and values and build the sort item from it
		if((key_length=this.get_key_length())>0){
			val_length=this.get_val_length();

			return new SortItem(this.readBytes(key_length),this.readBytes(val_length));
		}
		return null;
	}

	public void remove()
	{
		// tempFile is the file created in the constructor; filename may since have been exchanged
		// by a merge.
		if(tempFile.exists())
			tempFile.delete();
	}
}
