package xtc.driver.sax;

import java.io.Serializable;

import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;

/**
 * This sax DTD handler ignores notation and unparsed entity declarations.
 * 
 */
public class RemoteDTDHandler implements DTDHandler, Serializable {

	/**
	 * Serializable so the handler can be shipped with a remote parse request.
	 */
	static final long serialVersionUID = 23L;

	/**
	 * Declarations are ignored; the parse goes on without recording notations or unparsed
	 * entities.
	 */
	@Override
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {
		// do nothing
	}

	@Override
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) throws SAXException {
		// do nothing
	}

}
