/*
 * Turns a DOM node into one diagnostic text line on standard output. writeNode builds the whole
 * line in a buffer from the node's depth, type, name, attributes and escaped value, then writes
 * and flushes it at once. Each call depends only on the node passed.
 */
package com.nokia.phone.ri.global.tools;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Prints the properties of DOM nodes to stdout for diagnostics: one line per node with its
 * type, its name, its attributes and its value, indented by its depth in the document.
 * ResourceMaker.followNode calls writeNode for every node of its walk.
 */
public class PropertyPrinter
{
    /**
     * Type names indexed by Node.getNodeType() (1 = ELEMENT_NODE ... 12 = NOTATION_NODE).
     */
    private static final String[] TYPE_NAMES = {
        "?", "ELEMENT", "ATTRIBUTE", "TEXT", "CDATA", "ENTITY_REFERENCE", "ENTITY",
        "PROCESSING_INSTRUCTION", "COMMENT", "DOCUMENT", "DOCUMENT_TYPE", "DOCUMENT_FRAGMENT",
        "NOTATION"
    };

    /**
     * Wraps System.out with the platform default encoding. It is never closed, so standard output
     * stays open.
     */
    private Writer out;

    public PropertyPrinter() {
        out = new OutputStreamWriter(System.out);
    }

    /**
     * Writes one line describing the node, for example
     * <code>    ELEMENT value locale="fi"</code> or <code>      TEXT #text = "Lajittele"</code>.
     * @param node the node to describe
     * @throws IOException if writing fails
     */
    public void writeNode(Node node) throws IOException {
        StringBuffer buf = new StringBuffer(64);

        // One indent step for each ancestor below the document node.
        for (Node p = node.getParentNode(); p != null && p.getNodeType() != Node.DOCUMENT_NODE;
             p = p.getParentNode()) {
            buf.append("  ");
        }

        int type = node.getNodeType();
        // Types outside 1 to 12 fall back to the "?" entry at index 0, so a type never indexes
        // past the array.
        buf.append(type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : TYPE_NAMES[0]);
        buf.append(" ").append(node.getNodeName());

        NamedNodeMap attributes = node.getAttributes();
        // In DOM only element nodes carry an attribute map; other nodes return null and print no
        // attributes.
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                buf.append(" ").append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append("\"");
            }
        }

        String value = node.getNodeValue();
        if (value != null) {
            buf.append(" = \"");
            // Line breaks and tabs are shown as escapes so that each node stays on one line.
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // A value "a", tab, "b" prints as a\tb: a backslash and a t take the place of the
                // tab character.
                if (c == '\n')
                    buf.append("\\n");
                else if (c == '\r')
                    buf.append("\\r");
                else if (c == '\t')
                    buf.append("\\t");
                else
                    buf.append(c);
            }
            buf.append("\"");
        }

        buf.append(System.getProperty("line.separator"));
        out.write(buf.toString());
        // Flushing after every line pushes it past the writer's buffer, so lines appear during a
        // walk and not only at its end.
        out.flush();
    }
}
