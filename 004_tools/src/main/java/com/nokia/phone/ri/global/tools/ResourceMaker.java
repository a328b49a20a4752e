package com.nokia.phone.ri.global.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Compiles a resource description XML file into binary resource files,
 * a meta-information file and a utility class with resource IDs.
 */
public class ResourceMaker implements ErrorHandler
{
    private static final boolean DEBUG = false;

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int INTERNAL_VERSION = 0;
    public static final String COPYRIGHT = "Copyright \251 2004-2005 Sample Vendor Inc. All rights reserved.";

    private Vector resources;
    private String sourceDirectory;
    private String destinationDirectory;

    /**
     * Marks the start of each compiled .res file.
     */
    public static final int SIGNATURE = 0xEE4D4910;

    /** 
     * Constructor 
     * @param src source directory for value files and the utility class source code
     * @param dest destination directory for resources
     */
    public ResourceMaker(String src, String dest) {
        resources = new Vector(10);
        sourceDirectory = src;
        destinationDirectory = dest;
    }


    /**
     * main
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        printBanner(new OutputStreamWriter(System.out));

        // Needs at least one locale after the URL, source directory, destination directory and
        // base name.
        if (args.length < 5) {
            System.out.println("usage: java ResourceMaker URL srcdir destdir basename locale...");
            return;
        }

        String url = args[0];
        Document document = null;

        ResourceMaker maker = new ResourceMaker(args[1], args[2]);

        // Parse the resource description XML file
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(true);

            DocumentBuilder parser = factory.newDocumentBuilder();
            // The handler methods only print and never throw, so a validity error does not stop
            // parsing. Only failures the parser throws itself leave the document null.
            parser.setErrorHandler(maker);

            document = parser.parse(url);
        } catch (SAXException e) {
            System.out.println("The document at " + url + " is not well-formed");
        } catch (IOException e) {
            System.out.println("Could not check document at " + url + " due to an I/O exception");
        } catch (FactoryConfigurationError e) {
            System.out.println("Could not locate a factory class");
        } catch (ParserConfigurationException e) {
            System.out.println("Could not locate a JAXP parser");
        }

        if (document == null) {
            System.out.println("Null document even after parsing, unable to continue");
            return;
        }

        String baseName = args[3];

        maker.dumpArguments(args);    

        System.out.println("Number of arguments = " + args.length);

        String[] locales = new String[args.length-4];
        System.arraycopy(args, 4, locales, 0, locales.length);

        // === Make the resources for all locales given on command line ===

        try {
            maker.collectResourcesForBaseName(document, baseName);
        } catch (IOException ioe) {
            System.err.println(ioe);
        }

        maker.dumpResourcesForBaseName(baseName);

        for (int i = 0; i < locales.length; i++) {
            // Replace the textual name of common resources with an empty string
            if (locales[i].equals("common"))
                locales[i] = "";

            System.out.println("Processing locale '" + locales[i] + "'");
            maker.makeResources(document, baseName, locales[i]);
            System.out.println();
        }

        // === Create the meta-information resource file ===

        System.out.println();
        System.out.println("Writing the meta-information file");
        String metaContents = maker.createMetaInformationFile(baseName);
        System.out.println("Meta-information file written successfully with the following contents:");
        System.out.println(metaContents);

        // === Create the utility class source file ===

        System.out.println();
        System.out.println("Writing source code for utility class '" + baseName + ".java'");

        try {
            FileWriter utilityFile = new FileWriter(args[1] + fileSeparator + baseName + ".java");            
            maker.generateUtilityClassSource(utilityFile, baseName);

            System.out.println("Source code file created successfully");            
        } catch (IOException ioe) {
            System.err.println("Error writing source code file:");
            System.err.println(ioe);
        }
    }


    /**
     * Dumps command line arguments for diagnostics.
     * @param args
     */
    public void dumpArguments(String[] args) {
        System.out.println("Resource description file URL = " + args[0]);
        System.out.println("Source directory = " + args[1]);
        System.out.println("Destination directory = " + args[2]);
        System.out.println("Base name = " + args[3]);

        System.out.print("Locales = ");
        for (int i = 4; i < args.length; i++) {
            System.out.print(args[i]+" ");
        }
        System.out.println();
    }

    
    /**
     * Make resources for one locale
     * @param document DOM document object
     * @param baseName message base name
     * @param localeName message locale
     */
    public void makeResources(Document document, String baseName, String localeName) {
        // Collect resources that have a value for this locale name
        Vector resourcesWeNeed = getResourcesWeNeed(baseName, localeName);

        // Dump resources for this basename/locale
        dumpResourcesForBaseNameAndLocale(resourcesWeNeed);

        // Write a compiled resource file for this basename/locale
        writeResourceFile(baseName, localeName, resourcesWeNeed);
    }


    /**
     * Used only by followNode.
     */
    private PropertyPrinter printer = new PropertyPrinter();

    /**
     * Preorder walk: the node, then its subtree, then its following siblings. Each sibling adds
     * one recursion level.
     */
    public void followNode(Node node) throws IOException {
        printer.writeNode(node);

        if (node.hasChildNodes()) {
            Node firstChild = node.getFirstChild();
            followNode(firstChild);
        }

        Node nextNode = node.getNextSibling();

        if (nextNode != null) {
            followNode(nextNode);
        }
    }


    /**
     * Dump all collected resources (used for diagnostics)
     * @param baseName message base name
     */
    public void dumpResourcesForBaseName(String baseName) {
        System.out.println("\nResources for basename '" + baseName + "':");

        for (int i = 0; i < resources.size(); ++i) {
            Resource res = (Resource)resources.elementAt(i);
            System.out.println(res.toString());
        }
    }


    /**
     * Dump the given resources (used for diagnostics)
     * @param v resource list
     */
    public void dumpResourcesForBaseNameAndLocale(Vector v) {
        for (int i = 0; i < v.size(); ++i) {
            Resource res = (Resource)v.elementAt(i);
            System.out.println(res.toString());
        }
    }


    /**
     * Get resources for specified locale
     * @param baseName message base name
     * @param localeName message locale
     * @return resources that have a value for the locale
     */
    public Vector getResourcesWeNeed(String baseName, String localeName) {
        Vector result = new Vector(10);
        for (int i = 0; i < resources.size(); ++i) {
            Resource res = (Resource)resources.elementAt(i);
            // Resources without a value for this locale are left out of that locale's file
            // entirely, so its index lists only present IDs.
            if (res.hasValueFor(localeName))
                result.addElement(res);
        }
        return result;
    }

    
    /**
     * Collect all resources for a base name
     * @param baseName message base name
     * @throws IOException 
     */
    public void collectResourcesForBaseName(Document document, String baseName) throws IOException {
        System.out.println("\nCollecting resources for base name '" + baseName + "' for any locale...");

        Element setForBaseName = null;

        // === Find the element for this base name ===

        NodeList setElements = document.getElementsByTagName("set");

        for (int i = 0; i < setElements.getLength(); i++) {
            Element e = (Element)setElements.item(i);
            String attr = e.getAttribute("basename");
            // If several sets share this base name, the last one in document order wins.
            if (attr.equals(baseName)) {
                setForBaseName = e;
            }
        }

        // === Find the resource elements for this base name ===

        if (setForBaseName != null) {
            NodeList resourceNodes = setForBaseName.getChildNodes();
            for (int i = 0; i < resourceNodes.getLength(); i++) {
                Node n = resourceNodes.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element e = (Element)n;

                // A missing or non-numeric 'id' makes parseInt throw NumberFormatException, which
                // aborts collection.
                Resource res = new Resource(
                        Integer.parseInt(e.getAttribute("id")),
                        e.getAttribute("type"),
                        e.getAttribute("name"),
                        e.getAttribute("comment"));

                // Collect all 'value' nodes and add values to the Resource object
                NodeList valueNodes = e.getChildNodes();
                for (int v = 0; v < valueNodes.getLength(); v++) {
                    Node vn = valueNodes.item(v);
                    if (vn.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    Element valueElement = (Element)vn;
                    // DOM returns an empty string for a missing attribute, so a value with no
                    // locale is stored under "", the same key the "common" argument maps to.
                    String localeAttr = valueElement.getAttribute("locale");

                    if (localeAttr == null) {
                        localeAttr = "EMPTY";
                    }

                    Object nodeValue = null;

                    // Text content is taken from the first child only. An empty element falls back
                    // to the 'file' attribute, and if that is also absent no value is added, and the
                    // resource is left out of that locale's file.
                    CharacterData cdata = (CharacterData)valueElement.getFirstChild();

                    if (cdata != null)
                        nodeValue = cdata.getData();

                    if (nodeValue == null) {
                        String fileName = valueElement.getAttribute("file");
                        if (fileName.length() == 0) {
                            System.out.println("The 'value' element must have either content or a 'file' attribute");
                        } else {
                            nodeValue = readFile(fileName);
                        }
                    }

                    String locale = "";
                    if (localeAttr != null)
                        locale = localeAttr;

                    if (nodeValue != null)
                        res.addValue(locale, nodeValue);
                }

                resources.addElement(res);
            }
        }

        System.out.println("Done, number of resources = " + resources.size());
    }


    /**
     * Read file with FileInputStream, keeping the file's byte contents as they are
     * @param fileName
     * @return byte array
     */
    public byte[] readFile(String fileName) {
        byte[] buf = null;

        // The path is relative to the source directory given on the command line.
        File f = new File(sourceDirectory+System.getProperty("file.separator")+fileName);
        // The buffer is sized from the file length as seen before opening. If the file is missing
        // it stays zero-length.
        buf = new byte[(int)f.length()];
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(f);
            fis.read(buf);            
        } catch (FileNotFoundException fnfe) {
            System.err.println(fnfe);
        } catch (IOException ioe) {
            System.err.println(ioe);
        }

        return buf;
    }

    
    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Write resource file
     * @param baseName message base name
     * @param localeName message locale
     * @param theResources resource list
     */
    public void writeResourceFile(String baseName, String localeName, Vector theResources) {
        // Create a subdirectory according to locale
        File baseDir = new File(destinationDirectory + fileSeparator + "global" + fileSeparator + localeName);

        if (baseDir.exists() && baseDir.isDirectory()) {
            System.out.println("The directory global/" + localeName + " exists.");
        } else {
            System.out.println("Creating directory " + baseDir.toString());
            boolean created = baseDir.mkdirs();
            if (created == false)
                System.out.println("Not created");
        }

        // Open file
        BufferedReader in = null;
        DataOutputStream out = null;

        try {
            out = new DataOutputStream(new FileOutputStream(baseDir.getPath() + fileSeparator + baseName + ".res"));

            long offset = 0;

            // Write header for the index
            out.writeInt(SIGNATURE);
            offset += 4;
            System.out.println("Wrote signature, offset = " + Long.toHexString(offset));

            // Each index entry is one 8-byte long, and one extra entry is kept for the end marker.
            // Example: 2 resources give (2+1)*8 = 24 bytes.
            int headerLength = (theResources.size()+1)*8;
            out.writeInt(headerLength);
            offset += 4;
            System.out.println("Wrote header of length = " + headerLength + " at offset = " + Long.toHexString(offset));

            // Map from resource id to combined id, type and offset
            Hashtable offsets = new Hashtable();

            long resID = 0;
            long type = 1;

            long idTypeAndOffset = 0;
            long len = 0;

            // == Write index ==

            // Set file pointer to beginning of the resource data area (header length added)
            offset += headerLength;

            Enumeration e = theResources.elements();
            while (e.hasMoreElements()) {
                System.out.print("offset = " + Long.toHexString(offset) + " ");

                Resource res = (Resource)e.nextElement();
                resID = res.getId();

                String valueType = res.getType();

                // Type codes: 0x01 string, 0x10 binary, 0x00 anything else.
                if (valueType.equals("string")) {
                    type = 0x01;
                } else if (valueType.equals("binary")) {
                    type = 0x10;
                } else {
                    type = 0x00;
                }

                Object value = res.getValue(localeName);
                if (value instanceof String) {
                    // Note: get byte length in UTF-8!
                    len = getUTF8Length((String)value);
                } else if (value instanceof byte[]) {
                    len = ((byte[])value).length;
                } else {
                    System.out.println("Ouch! Value is not a string or byte[]!");
                    len = 0;
                }

                System.out.print("reslen = " + len + " ");

                // Combine resource ID, type, and offset into one long
                idTypeAndOffset = ((resID << 32) | ((type << 24) | offset));
                System.out.print("ID/type/offset = " + Long.toHexString(idTypeAndOffset) + " ");

                // Add to offset map
                offsets.put(new Long(resID), new Long(idTypeAndOffset));

                // Increase offset by resource data length for next resource
                offset += len;

                // Write to data file
                out.writeLong(idTypeAndOffset);

                System.out.println();
            }

            // == Write index for pseudo-resource ==

            resID = 0x80000000L;
            type = 0x00;

            idTypeAndOffset = ((resID << 32) | ((type << 24) | offset));
            System.out.println("ID, type, and offset = "+Long.toHexString(idTypeAndOffset));
            offsets.put(new Long(0x80000000L), new Long(idTypeAndOffset));

            // Write to data file
            out.writeLong(idTypeAndOffset);

            // == Write resource data ==

            e = theResources.elements();
            while (e.hasMoreElements()) {
                Resource res = (Resource)e.nextElement();
                resID = res.getId();

                String valueType = res.getType();

                if (valueType.equals("string")) {
                    type = 0x01;
                } else if (valueType.equals("binary")) {
                    type = 0x10;
                }

                // Convert to UTF-8 and write
                byte[] buf = null;

                Object value = res.getValue(localeName);
                if (value instanceof String) {
                    buf = ((String)value).getBytes("UTF-8");
                } else if (value instanceof byte[]) {
                    buf = (byte[])value;
                }

                if (buf != null)
                    out.write(buf);
            }
            
        } catch (UnsupportedEncodingException uee) {
            System.err.println(uee);
        } catch (FileNotFoundException fnfe) {
            System.err.println(fnfe);
        } catch (IOException ioe) {
            System.err.println(ioe);
        } 
        finally {
            // Close file
            try {                
                if (in != null)
                    in.close();
                out.close();
            } catch (Exception e) { }
        }
    }


    /**
     * Create a meta-information resource file containing the names of the locales
     * @return the space separated list of locales written to the file
     */
    public String createMetaInformationFile(String baseName) {
        // Build a sorted list of unique locales found in different resources
        Set allLocales = new TreeSet();
        for (int i = 0; i < resources.size(); ++i) {
            Resource res = (Resource)resources.elementAt(i);
            allLocales.addAll(res.getLocales());
        }

        // Write a space separated list into a text file
        StringBuffer buf = new StringBuffer(20);
        Iterator iter = allLocales.iterator();
        while (iter.hasNext()) {
            String loc = (String)iter.next();
            if (loc.equals("EMPTY"))
                buf.append("\"\"");
            else
                buf.append(loc);

            if (iter.hasNext())
                buf.append(" ");
        }

        String text = buf.toString();
        FileWriter fw = null;

        try {
            // Written beside the locale directories as global/_<basename>.
            fw = new FileWriter(destinationDirectory + fileSeparator + "global" + fileSeparator + "_" + baseName);
            fw.write(text);
        } catch (IOException ioe) {
            System.err.println(ioe);
            ioe.printStackTrace();
        }
        finally {
            try {
                if (fw != null)
                    fw.close();
            } catch (IOException ioe) { }
        }

        return text;
    }


    /**
     * Returns the encoded byte count, which for non-ASCII text is larger than s.length().
     */
    private static int getUTF8Length(String s) {
        byte[] buf = null;

        try {
            buf = (s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            System.err.println(uee);
        }

        return buf.length;
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    
    public static void printBanner(Writer out) {
        StringBuffer buf = new StringBuffer();
        
        buf.append("ResourceMaker v");
        buf.append(MAJOR_VERSION).append(".").append(MINOR_VERSION).append(".").append(INTERNAL_VERSION);
        buf.append(" for Mobile Internationalization API (JSR-238)").append(LINE_SEPARATOR);
        buf.append(COPYRIGHT).append(LINE_SEPARATOR);
        buf.append(LINE_SEPARATOR);

        try {
            out.write(buf.toString());
            // Flushes but does not close, so System.out stays usable for the output that follows.
            out.flush();
        } catch (IOException ioe) {
            System.err.println(ioe);
        }
    }    


    /**
     * Write the source code for a utility class with resource ID constants
     * @param out output writer
     * @param baseName base name of the class
     * @throws IOException
     */
    public void generateUtilityClassSource(Writer out, String baseName) throws IOException {
        StringBuffer buf = new StringBuffer();

        buf.append("/**").append(LINE_SEPARATOR);
        buf.append(" * Utility class with resource IDs. Created by ResourceMaker.").append(LINE_SEPARATOR);
        buf.append(" */").append(LINE_SEPARATOR);
        // baseName is used as the class name, so it must match the .java file name written by
        // main.
        buf.append("public final class ").append(baseName).append(" {").append(LINE_SEPARATOR);
        buf.append("    private ").append(baseName).append("() { } // private constructor to prevent instantiation").append(LINE_SEPARATOR);
        buf.append(LINE_SEPARATOR);

        for (int i = 0; i < resources.size(); i++) {
            Resource res = (Resource)resources.elementAt(i);

            // A non-empty comment becomes a Javadoc block with a period appended.
            if (res.getComment().length() != 0) {
                buf.append(LINE_SEPARATOR);
                buf.append("    /**").append(LINE_SEPARATOR);
                buf.append("     * ").append(res.getComment()).append(".").append(LINE_SEPARATOR);
                buf.append("     */").append(LINE_SEPARATOR);
            }

            // The resource name is emitted as a Java identifier and must be valid as one.
            // Constants follow document order.
            buf.append("    public static final int ").append(res.getName());
            buf.append(" = ").append(res.getId()).append(";").append(LINE_SEPARATOR);
        }

        buf.append("}").append(LINE_SEPARATOR);

        out.write(buf.toString());
        out.flush();
    }


    public void error(SAXParseException e) throws SAXException {
        printErrorMessage("Error", e);
    }


    public void fatalError(SAXParseException e) throws SAXException {
        printErrorMessage("Fatal error", e);
    }


    public void warning(SAXParseException e) throws SAXException {
        printErrorMessage("Warning", e);
    }


    private void printErrorMessage(String category, SAXParseException e) {
        String template = "{0}: {1}\n(At line {2}, column {3} in entity ''{4}'')";

        Object[] args = {
                category,
                e.getMessage(),
                new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()),
                e.getSystemId()
        };

        System.out.println(MessageFormat.format(template, args));
    }

}
