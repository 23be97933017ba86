package xtc.server.propCtrl.trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Command-line tool that walks a file of IFCID trace records and prints decoded fields for IFCIDs
 * 6, 7, 8, 9, 10 and 198; other IFCIDs print "unknown".
 */
public class IFCIDParser {
	final static Logger logger = Logger.getLogger( IFCIDParser.class );
	
	static class Parser {
		/**
		 * Stored offsets count 4 bytes more than positions in the arrays read here, so every
		 * decoded offset has 4 subtracted.
		 */
		private final static int OFFSET_CORRECTION = 4;
		private final static String ENCODING = "CP1047"; //IBM EBCDIC code page
		String fileIn = "OMPE410.SDH1.T1.G1070V00";
		private byte[] singleElemByteArray = new byte[1]; //buffer for getting a single byte according to the encoding
		public void parse() {
			try {
				logger.info(new StringBuilder("opening file: ").append(fileIn).toString());
				RandomAccessFile fi = new RandomAccessFile(fileIn,"r");
				long fiLength = fi.length();
				long recordBegin = 0; //offset of a record
				int recordCount = 0;
				// Records lie back to back. Each pass reads the 8-byte header at recordBegin,
				// sizes the record from it, then advances by that size.
				while( recordBegin < fiLength ) {
					//try to read next tentative record: (IFCID record header (16B)) Note: only the first 8B are parsed
					logger.info(String.format("recordBegin: %#x", recordBegin));
					fi.seek(recordBegin);
					byte[] b = new byte[8]; //8bytes = field: "Pointer to product section", consisting of a 4B offset and two 2B fields
					fi.read(b);
					logger.info(String.format(
							"pointer to product section: %s", 
							toHexString(b, 4, 32)));
					
					ByteBuffer bb = ByteBuffer.wrap(b); //wrap byte[] into BB
					// ByteBuffer.wrap defaults to big-endian, so the offset is read most
					// significant byte first.
					int psOffset = bb.getInt() - OFFSET_CORRECTION;
					int psLength = bb.getShort();
					int psCount = bb.getShort();
					logger.info(String.format(
								"decoded (offset corrected by -4): %s %s %s", 
								psOffset, psLength, psCount));
					
					//now we calculate the record length and do another read
					int recordLength = psOffset + psLength * psCount;
					// Seek back because reading the header moved the file pointer 8 bytes past the
					// record start.
					fi.seek(recordBegin);
					b = new byte[recordLength]; //byte length of total IFCID record
					fi.read(b);
					logger.info(String.format(
							"record: %n%s", 
							toHexString(b, 4, 32)));
					
					//finally the record get handled
					handleRecord(b, psOffset, psLength, psCount);
					
					recordBegin += recordLength;
					recordCount++;
				}
				System.out.println(String.format("totally %s record processed.", recordCount));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} //ignoreFNFE, IOException
		}
		
		private void handleRecord(byte[] record, int psOffset, int psLength, int psCount) throws IOException {
			//data start at psOffset + 4
			ByteBuffer bb = ByteBuffer.wrap(record);
			// The IFCID is the 2 bytes at psOffset + 4.
			bb.position(psOffset+4); //jump to essential fields
			int ifcid = bb.getShort(); //ifcid: 2B
			logger.info(String.format("IFCID: %s", ifcid));
			
			//data section dict entry: a 4B offset and two 2B fields that indicate position of a data section and its length
			bb.rewind();
			// Dictionary entries start after the 8-byte product section pointer. Each entry is 8
			// bytes: a 4-byte offset, then 2-byte item length and item count.
			bb.position(8); //jump to first data section dict entry
			int dsOffset = bb.getInt() - OFFSET_CORRECTION;
			int dsItemLength = bb.getShort();
			int dsItemCount = bb.getShort();
			
			//handle data sections
			int sdEnd = dsOffset; //"boundary" of a data section, cuz for obviously there's no gap between data sections
			int dsCount = 0;
			
			while( bb.position() <= sdEnd ) {
				//bottom-up: handle each data section, 
				//possibly updating dsOffset, dsItemLength, dsItemCount before next handle data section
				byte[] ds = new byte[dsItemLength*dsItemCount];
				System.arraycopy(record, dsOffset, ds, 0, ds.length);
				// Sections are numbered from 0; IFCID 7 uses the number to tell its first section
				// apart.
				handleDataSection(ds, ifcid, dsOffset, dsItemLength, dsItemCount, dsCount++);
				// Reads the next dictionary entry for the following pass.
				dsOffset = bb.getInt() - OFFSET_CORRECTION;
				dsItemLength = bb.getShort();
				dsItemCount = bb.getShort();
			}
		}
		
		private void handleDataSection(byte[] ds, int ifcid, int dsOffset, int dsItemLength, int dsItemCount, int dsCount) throws UnsupportedEncodingException {
			logger.info(String.format(
						"data section: %n%s", 
						toHexString(ds, 4, 32)));
			ByteBuffer bb = ByteBuffer.wrap(ds);
			
			//print the IFCID for each section, 
			System.out.format("IFCID: %s, ", ifcid);
			
			
			//now parse each section according to its ifcid
			if( ifcid == 6 ) {
				//#1 IFCID 6 dbid : 2B
				int dbid = bb.getShort();
				
				//#2 IFCID 6 obid : 2B
				int obid = bb.getShort();
				
				//#3 IFCID 6 bp id : 4B
				int bpid = bb.getInt();
				
				//#4 pad: 3B
				bb.position(bb.position()+3);
				
				//#5 IFCID 6, type read: 1B
				String typeRead = getSingleByteAsStr(bb);
				
				//# 6 IFCID 6 ace token or pgstats 1st page: 4B
	//			TODO blob: appear only if page stat applied, 
	//			!so we need to retrieve previous data too

				int aceToken = bb.getInt();
				
				//# 7 IFCID 6, first page
				int firstPage = bb.getInt();
				
				//#8 IFCID 6, type ts: 1B
				String typeTS = getSingleByteAsStr(bb);
				
				//#9 pad: 3B
				bb.position(bb.position()+3);
				
				//#10 IFCID 6, par number: 4B
				int parNumber = bb.getInt();
				
	//			TODO additional data section(sub dat) of IFCID 6, not necessary
				
				//# end of IFCID 6 parsing
				
				System.out.format("DBID: %s, OBID: %s, BP ID: %s, 1ST PAGE NUMBER READ: %s, TYPE READ: %s, ACE TOKEN: %s, 1ST PAGE READ: %s, TYPE TS: %s, PAR NUMBER: %s%n", 
						dbid, obid, bpid, "ignored", typeRead, aceToken, firstPage, typeTS, parNumber);
			} else if ( ifcid == 7 ) {
				// Only section 0 of IFCID 7 holds the header fields. Arguments are evaluated left
				// to right, so the reads consume fields in printed order. Later sections hold one
				// 4-byte page number per item.
				if( dsCount == 0 ) {
					//first data section
					System.out.format("MEDIA MANAGER RETURN CODE: %s, DBID: %s, OBID: %s, ACE TOKEN: %s, NUMBER OF PAGES READ: %s%n", 
						bb.getInt(), bb.getShort(), bb.getShort(), bb.getInt(), bb.getShort());
				}	else {
					for( int i = 0; i < dsItemCount; ++i ) {
						System.out.format("page prefetched %s%n", bb.getInt());
					}
				}
			} else if ( ifcid == 8 || ifcid == 10 ) {
				//#1 IFCID 8 dbid : 2B
				int dbid = bb.getShort();
				
				//#2 IFCID 8 obid : 2B
				int obid = bb.getShort();
				
				//#3 IFCID 8 pages to write: 4B
				int cPageWrite = bb.getInt();
				
				//#4 IFCID 8 ant page fault: 4B
				int cPageFault = bb.getInt();
				
				//#5 IFCID 8 bpid : 4B
				int bpid = bb.getInt();
				
				//#6 IFCID 8 act buffers: 4B
				int cActBuffer = bb.getInt();
				
				//#7 IFCID 8 upd pages: 4B
				int cUpdPages = bb.getInt();
				
				//#8 IFCID 8 type write: 1B
				String typeWrite = getSingleByteAsStr(bb);
				
				//#9 pad: 3B
				bb.position(bb.position()+3);
				
				//#10
				int parNumber= bb.getInt();
				
				//#11 mode: 1B
	//			TODO
				String modeWrite = "ignored";
				
	//			TODO data section
				System.out.format("DBID: %s, OBID: %s, PAGES TO WRITE: %s, ANT. PAGE FAULTS: %s, BP ID: %s, ACT. BUFFERS: %s, UPD PAGES: %s, TYPE WRITE: %s, PAR NUMBER: %s, MODE: %s%n", 
					dbid, obid, cPageWrite, cPageFault, bpid, cActBuffer, cUpdPages, typeWrite, parNumber, modeWrite);
			}
			else if ( ifcid == 9 ) {
				//#1 IFCID 9
				System.out.format("MEDIA MANAGER RETURN CODE: %s%n", bb.getInt());
			}
			else if( ifcid == 198 ){
				//#1B DBID
				int dbid = bb.getShort();
				//#2B OBID
				int obid = bb.getShort();
				//#3B BPID
				byte bpid = bb.get();
				//#4B Function code
				String functionCode = getSingleByteAsStr(bb); 
				//#5B Page status
				String pageStatus;
				// IFCID 198 fields are fixed width. A field that does not apply has its byte
				// skipped and is shown as "X00", so later offsets stay unchanged.
				if( functionCode.equals("G") ){
					pageStatus = getSingleByteAsStr(bb);
				} else {//no page status for function code != G
					pageStatus = "X00";
					bb.position(bb.position()+1);
				}
				//#6B Access type
				String accessType;
				if( functionCode.equals("S") ) {//no access type for function code = S
					accessType = "X00";
					bb.position(bb.position()+1);
				} else {
					accessType = getSingleByteAsStr(bb);
				}
				//#7B Page number
				int pageNumber = bb.getInt();
				//#8F Data block LSN, skip 4B
				bb.position(bb.position()+4);
				//#9B Page refresh status
				String pageRefreshStatus;
				if( pageStatus.equals("M") ) {
					pageRefreshStatus = getSingleByteAsStr(bb);
					//skip section 3B
					bb.position(bb.position()+3);
				} else {//no page refresh status for page status != M
					pageRefreshStatus = "X00";
					//skip section 3B and page refresh status 1B
					bb.position(bb.position()+4);
				}
				//#10B Partition number
				int partitionNumber = bb.getInt();
				//print the result
				System.out.format("DBID: %s, OBID: %s, BPID: %s, FUNCTION CODE: %s, PAGE STATUS: %s, ACCESS TYPE: %s"
								+", PAGE NUMBER: %s, PAGE REFRESH STATUS: %s, PARTITION NUMBER: %s%n", 
					dbid, obid, bpid, functionCode, pageStatus, accessType, pageNumber, pageRefreshStatus, partitionNumber);
			}
			else {
				//TODO other components here
				System.out.println("unknown");
			}
		}
		
		//reads one byte and decodes it with the EBCDIC encoding
		private String getSingleByteAsStr(ByteBuffer bb) throws UnsupportedEncodingException {
			// Fills the shared one-byte array and advances bb by one byte.
			bb.get(singleElemByteArray);
			return new String(singleElemByteArray, ENCODING);
		}
	}
	
	Parser parser = new Parser();
	
	/**
	 * Echoes the arguments, applies the options (which may exit), then parses the default or given
	 * file.
	 */
	public static void main(String[] args) {
		IFCIDParser itp = new IFCIDParser();
		itp.repeatArgs(args);
		itp.handCmdlineArgs(args);
		itp.parser.parse();
	}
	
	//repeat the command line args
	void repeatArgs(String[] args) {
		System.out.format("%s%n", new Date(System.currentTimeMillis()));
		System.out.format("%s ", getClass().getSimpleName());
		for( int i = 0; i < args.length; ++i ) {
			System.out.print(new StringBuilder(args[i])
				.append(" ")
				.toString());
		}
		System.out.println();
	}

	//parse command line args
	private void handCmdlineArgs(String[] args) {
		Options options = new Options();
		// add option
		options.addOption("h", "help", false, "print this info");
		options.addOption("fi", "file-in", true, "input file");
		CommandLine commandLine = null;
		try {
			commandLine = new PosixParser().parse(options, args);
		} catch (ParseException e) {
			prtUsage(options);
			// A bad option prints usage and exits with status 0.
			System.exit(0);
			logger.warn(e.getMessage());
			return;
		}
		if (commandLine.hasOption("h")) {
			prtUsage(options);
			System.exit(0);
		}
		if (commandLine.hasOption("fi")) {
			// Without -fi, the file name preset in Parser is used.
			parser.fileIn = commandLine.getOptionValue("fi");
		}
	}
	
	/**
	 * print how to use this utility
	 */
	void prtUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(getClass().getSimpleName(), options, true);
	}
	
	/**
	 * Two hex digits per byte, a space after every g bytes and a newline after every l bytes. With
	 * g=4 and l=32, each line shows 32 bytes in 8 groups. The newline check runs first, so line
	 * ends get no trailing space.
	 */
	static String toHexString(byte[] b, int g, int l) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i]));
			if ((i + 1) % l  == 0) {
				sb.append("\n");
			} else if ((i + 1) % g == 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}
}
