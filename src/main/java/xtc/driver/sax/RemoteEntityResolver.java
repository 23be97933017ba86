package xtc.driver.sax;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteEntityResolver implements EntityResolver, Serializable{

    static final long serialVersionUID = 23L;

    private File sourceFile = null;

    /**
     * Creates an entity resolver that looks up DTDs in the "dtd" directory
     * beside the parent directory of the given source file.
     * 
     * @param sourceFile the source document
     */
    public RemoteEntityResolver (File sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public InputSource resolveEntity (String publicId, String systemId)
        throws SAXException, IOException {
        // Only the file name of systemId is kept and publicId is ignored. For example, source
        // /a/b/doc.xml with systemId x/y.dtd resolves to /a/dtd/y.dtd. The source file needs both
        // a parent and a grandparent directory.
        String dtd = sourceFile.getParentFile ().getParent () + File.separator + "dtd" +
                     File.separator  + new File (systemId).getName ();
        // A missing DTD file makes FileReader throw FileNotFoundException, which propagates as an
        // IOException.
        return new InputSource (new BufferedReader (new FileReader (new File (dtd))));
    }
}
