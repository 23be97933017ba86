/*
 * Measures the static Huffman coder on a text file named by the first argument, in three timed
 * phases that share the static start and stop fields. The first pass feeds every line to learnText
 * and createHuffman builds the codes. The second pass encodes each line and, when decoding is on,
 * appends it to a temporary file behind a two-byte length. The third phase reads those records
 * back and decodes them. With reference on, a second coder learns the same text and each encoded
 * length is compared, stopping the run at the first mismatch.
 */
package xtc.server.util.compression.huffman;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import xtc.server.util.XTCcalc;

/**
 * this class can be used to test the static huffman compressor table
 * for performance
 */
public class StaticHuffmanTest {
	/**
	 * One shared coder: every line must pass through learnText, and createHuffman must run, before
	 * encode or decode are called.
	 */
	static StaticHuffman06 sh = new StaticHuffman06();
	static StaticHuffman05 sh_ref = new StaticHuffman05();
    static long start;
    static long stop=0;
	static long charCounter = 0;
    /**
     * Defaults: reference comparison off, decoding phase on, check off; check writes each decoded
     * line to /tmp/myfile.
     */
    static boolean reference = false;
    static boolean decoding = true;
    static boolean check = false;
    static String fileName;
    static boolean debug = false;
    static final int waitTime=0;
    /**
     * - read file from hard-disk into variable
     * - call learn on every string
     * - calculate the huffman codes, by calling createHuffman,
     * - start watch
     * - encode every string of the file
     * - save encoded chars and length into a file
     * - stop watch
     * - fall asleep for waitTime seconds
     * - start watch
     * - decode every string in a file
     * - stop watch
     */
    public static void main(String[] args) {
    	
    	if (args.length < 1) {
    		System.out.println("Please specify a file containing strings!");
    		System.exit(-1);
    	}
    	fileName = args[0];
    	System.out.println("*** StaticHuffmanTest start ***");
    	
        // generate table from file by reading it
        File tmpFile = null;
        BufferedWriter bout = null;
		BufferedInputStream encIn = null;
		BufferedOutputStream out = null;
        
    	
        start = System.currentTimeMillis();
        try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));

			String line;
			while ((line = in.readLine()) != null) {
				sh.learnText(line);
                if (reference) sh_ref.learnText(line);
				// Counts text characters here; the same field is reset and reused below to sum
				// encoded byte counts.
				charCounter += line.length();
			}
            // The stop value is the start of the Huffman creation time printed at 295.
            stop = System.currentTimeMillis();

            System.out.println("time to read file     = \t"+(stop-start)+" ms");


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        sh.createHuffman();
        if (reference) sh_ref.createHuffman();
        
		start=System.currentTimeMillis();
		System.out.println("time to create Huffman= \t"+(start-stop)+" ms"+" [charCounter="+charCounter+"]");
		
		System.out.println("fall asleep for "+waitTime+" seconds...");
		try {
			// waitTime is multiplied by 0L, so the sleep is always zero milliseconds whatever
			// waitTime holds.
			Thread.sleep(waitTime*0L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}

		
		// Two-byte buffer used first for each record's length prefix and later as the read buffer
		// for those prefixes.
		byte[] length = new byte[2];
		if (decoding) {
			try {
				tmpFile = File.createTempFile("staticHuffmanTest.encoded", ".tmp");
				out = new BufferedOutputStream(new FileOutputStream(tmpFile));

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		start=System.currentTimeMillis();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			charCounter = 0;
			while ((line = in.readLine()) != null) {
				if (debug) System.out.println("line = |"+line+"|");
				byte[] encoded = sh.encode(line);
				// Sums encoded bytes, so the printed count at 344 can be set against the text
				// count from the first pass.
				charCounter += encoded.length;
                if (reference) {
                    byte[] encoded_ref = sh_ref.encode(line);
                    // Only the byte lengths are compared; the bit sets are printed just to show
                    // where the two encodings differ.
                    if (encoded.length != encoded_ref.length) {
                        System.out.println("not equal to reference implementation!");
                        System.out.println("ref: "+encoded_ref.length+"  new: "+encoded.length+" line="+line);
                        System.out.println("ref Bits: "+XTCcalc.getBitSet(encoded_ref).toString());
                        System.out.println("new Bits: "+XTCcalc.getBitSet(encoded).toString());
                        System.exit(-1);
                    }
                }
				if (decoding) {
    				// The length goes out as two bytes, read back with XTCcalc.getInt at 372, so
    				// each record is prefix then payload.
    				length = XTCcalc.getBytes(2, encoded.length);
    				out.write(length);
    				out.write(encoded);
				}
				
			}
			if (decoding) out.flush();
			stop = System.currentTimeMillis();
			System.out.println("time to encode file   = \t"+(stop-start)+" ms"+" [charCounter="+charCounter+"]");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		if (decoding) {
			try {
				Thread.sleep(waitTime*0L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				System.exit(-1);
			}
	   		int decCharCounter=0;
	   		start=System.currentTimeMillis();
			try {
				File output = new File("/tmp/myfile");
				if (check && !output.exists())
					output.createNewFile();
				bout = new BufferedWriter(new FileWriter(output));
				 
				encIn = new BufferedInputStream(new FileInputStream(tmpFile));
				charCounter=0;
				int encLength;
				// Reads records until available reports no more bytes; each pass takes a two-byte
				// length and then that many encoded bytes.
				while (encIn.available() > 0) {
					encIn.read(length);
					encLength = XTCcalc.getInt(length);
	    			
					byte[] data = new byte[encLength];
					encIn.read(data);
					charCounter += encLength;
	    			
					String decoded = sh.decode(data);
					if (check)
						bout.write(decoded+"\r\n");
					// decCharCounter counts decoded characters while charCounter counts encoded
					// bytes read, both printed at 393.
					decCharCounter += decoded.length();
					if (debug) System.out.println("dec  = |"+decoded+"|");

    	    	
				}
				if (check) bout.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stop = System.currentTimeMillis();
			System.out.println("time to decode file   = \t"+(stop-start)+" ms"+" [charCounter="+charCounter+"/"+decCharCounter+"]");
		}
		
	}

}
