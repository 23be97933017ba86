/*
 * Parses the arguments of a PUT or STORE command into a PutInfoObject, sends it to the server
 * through the connection, and returns a one-line summary of what was stored. The first argument is
 * always the source path. Each later token is either a flag or a keyword followed by a value.
 * Within each flag group, only the first flag given takes effect. If no AS or INTO target is
 * given, the target defaults to the last path segment of the source. After the transfer, the
 * summary is built from the values the info object finally holds, together with the transferred
 * size formatted by formattedBytes.
 */
package xtc.clp2.command;

import java.util.StringTokenizer;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Put extends AbstractCommand {

    /**
     * Command words that select this command; they are handed to the superclass constructor
     * together with the usage, info and help texts.
     */
    public static final String[] NAMES = { "PUT", "STORE"};
    private static final String  USAGE = "PUT <name/dir> [SINGLE] [FULL] [SERVER] [AS <targetName> | INTO <collectionName>] [IN <cntNo>] "
                                         + "[WITH <comprMode> [TYPE <comprType>]]";
    private static final String  INFO  = "Puts the given document, directory, or collection into the database.";
    /**
     * Every flag listed here is accepted by call either in full or by the short alias in
     * parentheses, compared case-insensitively.
     */
    private static final String  HELP  = "Possible options are the following pairs (defaults marked by an asterisk (*)):\n"
                                         + "+ SINGLE*     (I) -- when the document(s) shall be stored as single instances\n"
                                         + "+ COLLECTION  (O) -- when the document(s) shall be stored as a collection with index sharing\n"
                                         + "+ FULL        (F) -- when the document/directory shall be stored in full storage mode\n"
                                         + "+ PATH*       (P) -- when the document/directory shall be stored in path-oriented storage mode\n"
                                         + "+ FULL_U     (FU) -- when the document/directory shall be stored in full storage mode and uncompressed DeweyIDs\n"
                                         + "+ PATH_U     (PU) -- when the document/directory shall be stored in path-oriented storage mode and uncompressed DeweyIDs\n"
                                         + "+ CLIENT*     (C) -- when the document/directory resides in the filesystem of the client\n"
                                         + "+ SERVER      (S) -- when the document/directory already resides in the filesystem of the server\n"
                                         + "\n" + "\n" + "\n"
                                         + "A `collectionName' is optional. If not specified, the collection will have the same\n"
                                         + "name as the source(s) in the file system.\n"
                                         + "\n"
                                         + "A `cntNo' is optional. If not specified, the document or collection will be stored in the most\n"
                                         + "suitable container automatically.\n"
                                         + "\n"
                                         + "A `comprMode' is optional or '-1'. If not specified, the document's or collection's content will not be\n"
                                         + "compressed at all. Possible options are '0' for separate document-wide compression, or a system-wide\n"
                                         + "provided compressionIdx no.\n"
                                         + "`comprType' is optional if comprMode is '0'.\n"
                                         + "Valid options are 'huffman'(default) and 'wordbook'\n"
                                         + "Examples:\n"
                                         + "  PUT sample.xml FULL AS my.xml\n"
                                         + "  PUT sample.xml I,F,S IN 4 WITH g\n"
                                         + "  PUT /path-to/mycollection AS coll1\n" + "\n";

    public Put() {
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Walks the arguments once from left to right, moving the index past a keyword's value where
     * needed, then derives a missing target, performs the transfer and describes the result; an
     * unknown token aborts with an exception before anything is sent.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        // collected warnings
        String result = "";

        // check for required number of arguments
        if (params.length < 1) {
            // With no source at all, the usage text is returned as an ordinary result rather than
            // thrown as an error.
            return new XTCxqueryResult(USAGE);
        }

        // iterate over the arguments and fill the fields in the information
        // object accordingly
        PutInfoObject pio = new PutInfoObject();
        // These three flags record whether a flag group has already been decided, so for example
        // "PUT a.xml F P" keeps FULL and only appends a warning for P.
        boolean fromClientSet = false;
        boolean pathOrientedStorageSet = false;
        boolean collectionStorageSet = false;
        // Options start at index 1 because index 0 is reserved for the source.
        pio.setSource(params[0]);
        for (int i = 1; i < params.length; i++) {
            // A value keyword is only matched when a value follows it; "PUT a.xml AS" fails this
            // guard, matches no other branch and ends in the syntax-error exception.
            if (((params[i].compareToIgnoreCase("AS") == 0) && (i + 1 < params.length))) {
                pio.setTarget(params[i + 1]);
                i++;
            } else if (((params[i].compareToIgnoreCase("INTO") == 0) && (i + 1 < params.length))) {
                pio.setTarget(params[i + 1]);
                // INTO sets collection mode without marking collectionStorageSet, so a later
                // SINGLE still applies: "PUT d INTO c SINGLE" stores into target c in SINGLE mode.
                pio.setCollectionMode(PutInfoObject.COLLECTION_MODE.COLLECTION);
                i++;
            } else if (((params[i].compareToIgnoreCase("SINGLE") == 0) || (params[i].compareToIgnoreCase("I") == 0))) {
                if (collectionStorageSet) {
                    result += "Warning: single/collection storage already set, option ignored.\n";
                } else {
                    pio.setCollectionMode(PutInfoObject.COLLECTION_MODE.SINGLE);
                    collectionStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("COLLECTION") == 0) || (params[i].compareToIgnoreCase("O") == 0))) {
                if (collectionStorageSet) {
                    result += "Warning: single/collection storage already set, option ignored.\n";
                } else {
                    pio.setCollectionMode(PutInfoObject.COLLECTION_MODE.COLLECTION);
                    collectionStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("FULL") == 0) || (params[i].compareToIgnoreCase("F") == 0))) {
                // All four storage flags (FULL, PATH, FULL_U, PATH_U) share
                // pathOrientedStorageSet, so only the first of them counts.
                if (pathOrientedStorageSet) {
                    result += "Warning: full/path-oriented storage already set, option ignored.\n";
                } else {
                    pio.setStorageMode(PutInfoObject.STORAGE_MODE.FULL);
                    pathOrientedStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("PATH") == 0) || (params[i].compareToIgnoreCase("P") == 0))) {
                if (pathOrientedStorageSet) {
                    result += "Warning: full/path-oriented storage already set, option ignored.\n";
                } else {
                    // PATH is mapped to the ELEMENTLESS storage mode, which the result text later
                    // reports as PATH-ORIENTED.
                    pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
                    pathOrientedStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("FULL_U") == 0) || (params[i].compareToIgnoreCase("FU") == 0))) {
                if (pathOrientedStorageSet) {
                    result += "Warning: full/path-oriented storage already set, option ignored.\n";
                } else {
                    pio.setStorageMode(PutInfoObject.STORAGE_MODE.FULL_UNCOMRESSED);
                    pathOrientedStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("PATH_U") == 0) || (params[i].compareToIgnoreCase("PU") == 0))) {
                if (pathOrientedStorageSet) {
                    result += "Warning: full/path-oriented storage already set, option ignored.\n";
                } else {
                    pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED);
                    pathOrientedStorageSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("CLIENT") == 0) || (params[i].compareToIgnoreCase("C") == 0))) {
                if (fromClientSet) {
                    result += "Warning: client/server storage already set, option ignored.\n";
                } else {
                    pio.setDocumentSource(PutInfoObject.DOCUMENT_SOURCE.CLIENT);
                    fromClientSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("SERVER") == 0) || (params[i].compareToIgnoreCase("S") == 0))) {
                if (fromClientSet) {
                    result += "Warning: client/server storage already set, option ignored.\n";
                } else {
                    pio.setDocumentSource(PutInfoObject.DOCUMENT_SOURCE.SERVER);
                    fromClientSet = true;
                }
            } else if (((params[i].compareToIgnoreCase("IN") == 0) && (i + 1 < params.length))) {
                // A container number is taken only while the object still reports -1, so the first
                // valid IN wins; "IN x IN 4" ends with container 4, because x fails to parse and a
                // negative number is skipped.
                if (pio.getCntNo() == -1) {
                    try {
                        int contNo = Integer.parseInt(params[i + 1]);
                        if (contNo >= 0) {
                            pio.setCntNo(contNo);
                        }
                    } catch (NumberFormatException e) {
                        /* do nothing */
                    }
                }
                // The value token is consumed even when it was rejected, so it is never read as an
                // option.
                i++;
            } else if (((params[i].compareToIgnoreCase("WITH") == 0) && (i + 1 < params.length))) {
                // Any integer is accepted here, including negatives, and only while compression
                // still reads -1; a non-numeric value is silently ignored.
                if (pio.getCompression() == -1) {
                    try {
                        pio.setCompression(Integer.parseInt(params[i + 1]));
                    } catch (NumberFormatException e) {
                        /* do nothing */
                    }
                }
                // Now i points at the mode value, so TYPE must sit at i+1 and its name at i+2;
                // both must exist for the TYPE clause to be read.
                i++;
                if ((params.length > i + 2) && (params[i + 1].compareToIgnoreCase("TYPE") == 0)) {
                    if (pio.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.NONE) {
                        // Names are compared in lower case and applied only while the type is
                        // still NONE; an unknown name leaves the type unchanged but is still
                        // skipped by the i += 2 below.
                        if (params[i + 2].toLowerCase().equals("wordbook")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.WORDBOOK);
                        } else if (params[i + 2].toLowerCase().equals("wordbookes")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.WORDBOOKES);
                        } else if (params[i + 2].toLowerCase().equals("huffman")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUFFMAN);
                        } else if (params[i + 2].toLowerCase().equals("huf01")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUF01);
                        } else if (params[i + 2].toLowerCase().equals("huf03")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUF03);
                        } else if (params[i + 2].toLowerCase().equals("huf04")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUF04);
                        } else if (params[i + 2].toLowerCase().equals("huf05")) {
                            pio.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUF05);
                        }
                    }
                    i += 2;
                }
            } else {
                // This is reached by any unknown token and by a value keyword at the end of the
                // list; the connection is not used in either case.
                throw new XTCexception("\nSyntax error in 'PUT' command at "
                                       + params[i] + "; nothing stored.\n");
            }
        } // end of 'for'

        // if no target has been set, use the last path segment of the source
        if (pio.getTarget() == null) {
            String destDocument = "";
            // StringTokenizer drops empty tokens, so "/path-to/mycollection" and
            // "/path-to/mycollection/" both yield "mycollection".
            StringTokenizer strTok = new StringTokenizer(pio.getSource(), "/");
            while (strTok.hasMoreElements()) {
                destDocument = strTok.nextToken();
            }
            pio.setTarget(destDocument);
        }

        // store the document(s)
        long transfered = conn.put(pio);
        String retText = "Document(s) " + pio.getSource() + " ("
                         + formattedBytes(transfered) + ")";
        // Any document source other than CLIENT is reported as SERVER.
        if (pio.getDocumentSource() == PutInfoObject.DOCUMENT_SOURCE.CLIENT) {
            retText += " from CLIENT in";
        } else {
            retText += " from SERVER in";
        }
        // If the storage mode is none of the four listed here, no mode text is appended.
        if (pio.getStorageMode() == PutInfoObject.STORAGE_MODE.ELEMENTLESS) {
            retText += " PATH-ORIENTED mode";
        } else if (pio.getStorageMode() == PutInfoObject.STORAGE_MODE.FULL) {
            retText += " FULLSTORAGE mode";
        } else if (pio.getStorageMode() == PutInfoObject.STORAGE_MODE.FULL_UNCOMRESSED) {
            retText += " FULLSTORAGE mode expanded DEWEYIDs";
        } else if (pio.getStorageMode() == PutInfoObject.STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED) {
            retText += " PATH-ORIENTED mode expanded DEWEYIDs";
        }
        // -1 means no compression, 0 means a per-document compression, and any other value is
        // reported as a server-wide compression index.
        if (pio.getCompression() == -1) {
            retText += " without compression";
        } else if (pio.getCompression() == 0) {
            retText += " with SPECIFIC compression";
        } else {
            retText += " with server-wide compression no. "
                       + pio.getCompression();
        }
        if (pio.getCntNo() == -1) {
            retText += " in AUTOMATIC container";
        } else {
            retText += " in container " + String.valueOf(pio.getCntNo());
        }
        // Every collection mode other than SINGLE is reported as storage into a collection named
        // by the target.
        if (pio.getCollectionMode() == PutInfoObject.COLLECTION_MODE.SINGLE) {
            retText += " as " + pio.getTarget() + " successfully stored.\n";
        } else {
            retText += " into collection " + pio.getTarget()
                       + " successfully stored.\n";
        }
        return new XTCxqueryResult(retText);
    }

    /**
     * Picks the largest unit whose threshold, a power of 1024, the value has reached, and divides
     * as a double without rounding: 1000 gives "1000B", 1536 gives "1.5KB", and 1000000 gives
     * "976.5625KB".
     */
    private String formattedBytes(long transfered) {
        if (transfered < (1024)) {
            return transfered + "B";
        } else if (transfered < (1024 * 1024)) {
            return ((double) transfered / 1024.0d) + "KB";
        } else if (transfered < (1024 * 1024 * 1024)) {
            return ((double) transfered / (1024.0d * 1024.0d)) + "MB";
        } else {
            return ((double) transfered / (1024.0d * 1024.0d * 1024.0d))
                   + "GB";
        }
    }
}
