package xtc.driver.sax;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This sax entity resolver reads external dtds from the "dtd" directory
 * located two levels above the source file.
 * 
 */
public class RemoteEntityResolver implements EntityResolver, Serializable {

	static final long serialVersionUID = 23L;
	private File sourceFile;

	public RemoteEntityResolver(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Only the file name of the system id is kept, so any path in it is dropped. For source
		// /a/b/doc.xml and system id x/y.dtd this reads /a/dtd/y.dtd. A source with fewer than two
		// parent directories makes this chain fail.
		String remoteDTD = sourceFile.getParentFile().getParent()
				+ File.separator + "dtd" + File.separator
				+ new File(systemId).getName();
		// A missing dtd file surfaces as an IOException from FileReader, which aborts the parse.
		return new InputSource(new BufferedReader(new FileReader(new File(
				remoteDTD))));
	}

}
