/*
 * Implements the LOAD command: it parses 'source INTO target IN container' arguments into a
 * PutInfoObject in collection mode, derives a target from the source path when none is given,
 * sends it through the connection and turns the returned timing and byte count into a summary
 * line. Syntax errors throw an XTCexception before anything is sent.
 */
package xtc.clp2.command;

import java.util.StringTokenizer;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Loads an external XML doc
 */
public class Load extends AbstractCommand {
	public static final String[] NAMES = { "LOAD", "LD" };
	private static final String USAGE = "LOAD <name/dir> INTO <collectionName> [IN <cntNo>]";
	private static final String INFO = "Loads the given document or directory into the database.";
	private static final String HELP = "A `collectionName' is necessary.\n" + "\n"
			+ "A `cntNo' is optional. If not specified, the collection will be loaded in the most\n"
			+ "suitable container automatically.\n" + "\n" + "Examples:\n" + "  LOAD sample.xml INTO my.xml\n"
			+ "  LOAD /path-to/mycollection INTO collectionAB\n" + "\n";

	public Load() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection conn, final String... params) throws XTCexception {
		String result = "";
		int i;
		long[] transfered;
		PutInfoObject pio;
		if (params.length < 1) {
			return new XTCxqueryResult(USAGE);
		}

		pio = new PutInfoObject();
		pio.setCollectionMode(PutInfoObject.COLLECTION_MODE.COLLECTION);
		pio.setSource(params[0]);

		// Each keyword consumes the following argument, so i advances by two per clause; a keyword
		// in last position has no value and falls through to the syntax error.
		for (i = 1; i < params.length; i++) {
			// AS is accepted as a synonym of INTO; a repeated INTO overwrites the earlier target.
			if (((params[i].compareToIgnoreCase("AS") == 0) || (params[i].compareToIgnoreCase("INTO") == 0))
					&& (i + 1 < params.length)) {
				pio.setTarget(params[i + 1]);
				i++;
			} else if ((params[i].compareToIgnoreCase("IN") == 0) && (i + 1 < params.length)) {
				// Only an IN clause seen while the container still reads -1 can set it; a negative
				// or non-numeric value is dropped without an error, yet its token is still
				// consumed.
				if (pio.getCntNo() == -1) {
					// try to parse to number if 'cntNo is not set already'
					try {
						// test whether params[] contains 'cntNo
						int contNo = Integer.parseInt(params[i + 1]);
						if (contNo >= 0) {
							pio.setCntNo(contNo);
						}
					} catch (final NumberFormatException e) {
						// nothing yet
					}
				}
				i++;
			} else {
				throw new XTCexception("\nSyntax error in 'LOAD' command at " + params[i] + "; nothing stored.\n");
			}
		}

		// The default target is the last '/'-separated segment of the source, e.g.
		// '/path-to/mycollection' gives 'mycollection'; a source made only of slashes yields an
		// empty name.
		if (pio.getTarget() == null) {
			String destDocument = "";
			final StringTokenizer strTok = new StringTokenizer(pio.getSource(), "/");
			while (strTok.hasMoreElements()) {
				destDocument = strTok.nextToken();
			}
			pio.setTarget(destDocument);
		}

		// Index 0 of the returned array is read as server time in milliseconds and index 1 as the
		// transferred byte count.
		transfered = conn.loadDocument(pio);

		// parse operation data and return
		String retText = "Document(s) " + pio.getSource() + " (" + formattedBytes(transfered[1]) + ")";
		retText += " from CLIENT in";

		retText += " PATH-ORIENTED mode";

		// compression info
		if (pio.getCompression() == -1) {
			retText += " without compression";
		} else if (pio.getCompression() == 0) {
			retText += " with SPECIFIC compression";
		} else {
			retText += " with server-wide compression no. " + pio.getCompression();
		}

		// cntNo info
		if (pio.getCntNo() == -1) {
			retText += " in AUTOMATIC container";
		} else {
			retText += " in container " + pio.getCntNo();
		}
		retText += " into collection " + pio.getTarget() + " successfully loaded" + " (server time=" + transfered[0]
				+ "ms)" + ".\n";
		return new XTCxqueryResult(retText);

	}

	/**
	 * Translates the given byte count to B/KB/MB/GB (in that order depending on size of input)
	 * @param transfered
	 *          The byte count
	 * @return The formatted byte count as string
	 */
	private String formattedBytes(long transfered) {
		// Thresholds are powers of 1024 and the division is done in double, so 1536 prints as
		// '1.5KB' and 1048576 as '1.0MB'.
		if (transfered < 1024) {
			return transfered + "B";
		} else if (transfered < 1048576) {
			return transfered / 1024.0 + "KB";
		} else if (transfered < 1073741824) {
			return transfered / 1048576.0 + "MB";
		}
		return transfered / 1073741824.0 + "GB";
	}
}
