/*
 * Validates an XML file named by the first command-line argument against the schema in mail.xsd,
 * using a namespace-aware SAX parser built from a factory that carries the compiled schema. While
 * compiling the schema, the schema factory asks TestResourceResolver for each external resource,
 * and that resolver loads it from the classpath root under its system id. TestEntityResolver and
 * TestDTDHandler only print what they receive, and main never registers them. No content handler
 * is given, so the parse is run only for its validation, and every checked exception is caught and
 * printed as a stack trace.
 */
package xtc.server.nodeSvc.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestParser
{




    /**
     * Redirects an entity to a file of the same name in an "xsd" directory that replaces the last
     * directory of the system id, printing the ids on the way.
     */
    static class TestEntityResolver implements EntityResolver
    {

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
        {
            System.out.println("publicid: " + publicId);
            System.out.println("systemid: " + systemId);

            File file = new File(systemId);

            // The system id must have at least two directory levels above the file name, e.g.
            // "a/b/mail.dtd" gives getParent "a/b", then "a", so dtdFile is "a/xsd/mail.dtd".
            String dtdFile = new File(new File(file.getParent()).getParent()) + File.separator + "xsd" + File.separator + file.getName();
            System.out.println("dtdFile: " + dtdFile);



            // The computed path becomes the system id of the InputSource, and the parser opens it
            // itself.
            return new InputSource(dtdFile);
        }
    }

    
    /**
     * Prints each notation and unparsed entity declaration that the parser reports from a DTD.
     */
    public static class TestDTDHandler implements DTDHandler, Serializable
    {

        static final long serialVersionUID = 23L;

        public void notationDecl(String name, String publicId, String systemId) throws SAXException
        {
            System.out.println("notationDecl");

            System.out.println("name: " + name);
            System.out.println("publicid: " + publicId);
            System.out.println("systemid: " + systemId);
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
        {
            System.out.println("unparsedEntityDecl");

            System.out.println("name: " + name);
            System.out.println("publicid: " + publicId);
            System.out.println("systemid: " + systemId);
            System.out.println("notationname: " + notationName);
        }
    }


    public static class TestResourceResolver implements LSResourceResolver
    {

        private DOMImplementationLS domImplementationLS;


        public TestResourceResolver()
        {
            // Must be set before DOMImplementationRegistry.newInstance so the registry finds the
            // Xerces DOM implementation source.
            System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMImplementationSourceImpl");
            DOMImplementationRegistry registry;
            try
            {
                registry = DOMImplementationRegistry.newInstance();
            }catch(Exception e)
            {
                registry = null;
            }

            // Asks for an implementation supporting the "LS" load and save feature, which is
            // needed to create LSInput objects in resolveResource.
            domImplementationLS = (DOMImplementationLS) registry.getDOMImplementation("LS");
        }


        /**
         * Called by the schema factory for each imported or included resource; it resolves every
         * one from the classpath root, whatever the type, namespace or base URI.
         */
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
        {
            LSInput lsInput = domImplementationLS.createLSInput();

            // Resolve external resources to local resources
            InputStream is = getClass().getResourceAsStream("/" + systemId);
            lsInput.setByteStream(is);
            // Keeps the system id on the input so that relative references inside the loaded
            // resource have a base.
            lsInput.setSystemId(systemId);


            return lsInput;
        }
    }


        
    public static void main(String[] args)
    {
        // Choose the schema language
        try
        {
            // This URI selects W3C XML Schema as the schema language.
            SchemaFactory schemaFactory = SchemaFactory
                .newInstance("http://www.w3.org/2001/XMLSchema");

            // Must be set before newSchema, or the factory will not route resource lookups through
            // the resolver.
            schemaFactory.setResourceResolver(new TestResourceResolver());

            StreamSource [] sources = new StreamSource [1];
            // Resolved against the working directory, not the classpath.
            sources[0] = new StreamSource("mail.xsd");

            // Get the schema
            Schema schema = schemaFactory.newSchema(sources);

            // Set up the parser and turn on namespace awareness and Schema awareness
            SAXParserFactory spFactory = SAXParserFactory.newInstance();
            spFactory.setNamespaceAware(true);
            // Every parser made by this factory then validates against the schema while it parses.
            spFactory.setSchema(schema);

            SAXParser saxParser = spFactory.newSAXParser();

            // Needs args[0]; with no arguments this throws ArrayIndexOutOfBoundsException, which
            // none of the catch blocks handle.
            saxParser.parse(new InputSource(new FileInputStream(args[0])), (DefaultHandler) null);
        }catch(ParserConfigurationException e)
        {
            e.printStackTrace();
        }catch(SAXException e)
        {
            e.printStackTrace();
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
