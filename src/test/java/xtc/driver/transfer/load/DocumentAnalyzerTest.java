package xtc.driver.transfer.load;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stream the client sends for a path-oriented load (LOAD command): dictionary, path synopsis
 * and content nodes with their common-ancestor levels.
 */
public class DocumentAnalyzerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String DOC = "<a x=\"1\">\n  <b>t1</b>\n  <b>t2<c/></b>\n</a>";

	private File write(File dir, String name, String content) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static int readInt(DataInputStream in, int length) throws IOException {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | in.readUnsignedByte();
		}
		return value;
	}

	/** Reads the stream and returns its nodes as "type:pcr:text:lca"; checks the counts on the way. */
	private List<String> read(InputStream stream, int dictionarySize, int pathSynopsisSize) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		assertEquals(dictionarySize, in.readInt());
		int vocIDLength = in.readUnsignedByte();
		for (int i = 0; i < dictionarySize; i++) {
			in.skipBytes(in.readUnsignedShort() + vocIDLength);
		}
		assertEquals(pathSynopsisSize, in.readInt());
		int pcrLength = in.readUnsignedByte();
		for (int i = 0; i < pathSynopsisSize; i++) {
			in.skipBytes(2 * pcrLength + vocIDLength);
			int typeByte = in.readUnsignedByte();
			int countLength = ((typeByte >> 1) & 7) + 1;
			int mixedLength = ((typeByte >> 4) & 7) + 1;
			in.skipBytes(countLength + mixedLength + ((typeByte & 0x80) != 0 ? 8 : 0));
		}
		int nodeCount = in.readInt();
		List<String> nodes = new ArrayList<String>();
		for (int i = 0; i < nodeCount; i++) {
			int info = in.readUnsignedByte();
			int pcr = readInt(in, ((info >> 3) & 3) + 1);
			int textLength = ((info & 0x80) != 0) ? readInt(in, ((info >> 5) & 3) + 1) : (info >> 5) & 3;
			byte[] text = new byte[textLength];
			in.readFully(text);
			nodes.add((info & 7) + ":" + pcr + ":" + new String(text, "UTF-8") + ":" + in.readUnsignedByte());
		}
		assertEquals(-1, in.read());
		return nodes;
	}

	@Test
	public void analyzesDocument() throws Exception {
		File file = write(folder.getRoot(), "doc.xml", DOC);
		DocumentAnalyzer analyzer = new DocumentAnalyzer(file.getPath());
		// names a, x, b, c; paths a, a/@x, a/b, a/b/c; white space between tags is left out
		assertEquals("[2:2:1:0, 1:3:t1:1, 1:3:t2:1, 0:4::2]", read(analyzer.getStream(), 4, 4).toString());
	}

	@Test
	public void analyzesDirectoryAsOneCollection() throws Exception {
		File dir = folder.newFolder("coll");
		write(dir, "one.xml", DOC);
		write(dir, "two.xml", "<a><d>long text</d></a>");
		write(dir, "skipped.txt", "<z/>");
		DocumentAnalyzer analyzer = new DocumentAnalyzer(dir.getPath());
		// both documents share the path synopsis; the second starts again at level 0
		assertEquals("[2:2:1:0, 1:3:t1:1, 1:3:t2:1, 0:4::2, 1:5:long text:0]",
				read(analyzer.getStream(), 5, 5).toString());
	}
}
