package xtc.server.propCtrl.trace;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a small file of IFCID records through the command line entry point.
 */
public class IFCIDParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One record: header, one data section dictionary entry per section, the sections, then a
	 * product section holding the IFCID at its byte 4. Stored offsets are 4 larger than the
	 * positions. Each section is cut into items of the given length.
	 */
	private static byte[] record(int ifcid, int[] itemLengths, byte[]... sections) {
		// An 8-byte header plus 8 bytes per dictionary entry: with two sections the dictionary
		// ends at 24.
		int dictEnd = 8 + 8 * sections.length;
		// The last 8 bytes are the product section.
		int length = dictEnd + 8;
		for (byte[] s : sections)
			length += s.length;
		ByteBuffer bb = ByteBuffer.allocate(length);
		int psOffset = length - 8;
		// The first header field points at the product section and, like every stored offset, is 4
		// larger than the position.
		bb.putInt(psOffset + 4).putShort((short) 8).putShort((short) 1);
		int offset = dictEnd;
		for (int i = 0; i < sections.length; i++) {
			bb.putInt(offset + 4).putShort((short) itemLengths[i])
					.putShort((short) (sections[i].length / itemLengths[i]));
			offset += sections[i].length;
		}
		for (byte[] s : sections)
			bb.put(s);
		// The IFCID sits at byte 4 of the product section.
		bb.putInt(0).putShort((short) ifcid).putShort((short) 0);
		return bb.array();
	}

	@Test
	public void parsesRecordsOfSeveralIFCIDs() throws Exception {
		// IFCID 198, function code 'G' (0xC7 in EBCDIC), page status 'M' (0xD4), access 'R' (0xD9)
		ByteBuffer s198 = ByteBuffer.allocate(24);
		s198.putShort((short) 12).putShort((short) 34).put((byte) 2).put((byte) 0xC7)
				.put((byte) 0xD4).put((byte) 0xD9).putInt(1001).putInt(0).put((byte) 0xE8)
				.put(new byte[3]).putInt(1);
		// IFCID 7: first section is the header, the second holds the prefetched page numbers
		ByteBuffer s7a = ByteBuffer.allocate(14);
		// The last short, 2, is printed as "NUMBER OF PAGES READ: 2".
		s7a.putInt(0).putShort((short) 12).putShort((short) 34).putInt(77).putShort((short) 2);
		ByteBuffer s7b = ByteBuffer.allocate(8);
		s7b.putInt(1002).putInt(1003);
		byte[] unknown = new byte[8];

		File file = tmp.newFile("trace.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(record(198, new int[] { 24 }, s198.array()));
		out.write(record(7, new int[] { 14, 4 }, s7a.array(), s7b.array()));
		// IFCID 3 has no decoder and is printed as unknown, but it still counts as a processed
		// record.
		out.write(record(3, new int[] { 8 }, unknown));
		out.close();

		// The parser prints to System.out. The stream is captured and restored in finally, even if
		// main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			IFCIDParser.main(new String[] { "-fi", file.getPath() });
		} finally {
			System.setOut(stdout);
		}
		String text = captured.toString();

		assertTrue(text, text.contains("IFCID: 198, DBID: 12, OBID: 34, BPID: 2, FUNCTION CODE: G, "
				+ "PAGE STATUS: M, ACCESS TYPE: R, PAGE NUMBER: 1001, PAGE REFRESH STATUS: Y, "
				+ "PARTITION NUMBER: 1"));
		assertTrue(text, text.contains("NUMBER OF PAGES READ: 2"));
		assertTrue(text, text.contains("page prefetched 1002"));
		assertTrue(text, text.contains("page prefetched 1003"));
		assertTrue(text, text.contains("IFCID: 3, unknown"));
		assertTrue(text, text.contains("totally 3 record processed."));
	}
}
