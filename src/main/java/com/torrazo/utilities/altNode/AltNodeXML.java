/*
 * XML text to and from an AltNode tree. A section becomes an element: its assignments become
 * attributes, in order, its value the element's text, and its subsections child elements. A root
 * prints its children one after another. Attributes are written with single quotes and each child
 * on its own indented line. The round trip keeps a tree whose sections list their assignments
 * before their subsections.
 */
package com.torrazo.utilities.altNode;

import java.io.StringReader;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class AltNodeXML {

    private AltNodeXML() {
    }

    /**
     * The node as XML, each line starting with the given indent.
     */
    public static String toXmlString(AltNode node, String indent) {
        StringBuilder sb = new StringBuilder();
        if (node.getKind() == AltNode.KIND_ROOT) {
            for (AltNode child : node.getChildren()) {
                write(sb, child, indent);
            }
        } else {
            write(sb, node, indent);
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, AltNode node, String indent) {
        if (node.getKind() == AltNode.KIND_ASSIGNMENT) {
            return;
        }
        sb.append(indent).append('<').append(node.getName());
        boolean hasBody = node.getValue() != null;
        for (AltNode child : node.getChildren()) {
            if (child.getKind() == AltNode.KIND_ASSIGNMENT) {
                String v = child.getValue() == null ? "" : child.getValue();
                sb.append(' ').append(child.getName()).append("='").append(escape(v)).append('\'');
            } else {
                hasBody = true;
            }
        }
        if (!hasBody) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (node.getValue() != null) {
            sb.append(escape(node.getValue()));
        }
        sb.append('\n');
        for (AltNode child : node.getChildren()) {
            write(sb, child, indent + "  ");
        }
        sb.append(indent).append("</").append(node.getName()).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Parses one XML element into a section node; text that is not well-formed XML gives null.
     */
    public static AltNode xmlFromString(String xml) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            TreeHandler handler = new TreeHandler();
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
            return handler.top;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the tree while the parser reads; SAX hands attributes over in document order.
     */
    private static final class TreeHandler extends DefaultHandler {
        private final List<AltNode> open = new ArrayList<AltNode>();
        private final List<StringBuilder> texts = new ArrayList<StringBuilder>();
        private AltNode top;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            AltNode node = new AltNode(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                node.addChild(AltNode.createAssignment(attributes.getQName(i), attributes.getValue(i)));
            }
            open.add(node);
            texts.add(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            texts.get(texts.size() - 1).append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            AltNode node = open.remove(open.size() - 1);
            String text = texts.remove(texts.size() - 1).toString().trim();
            if (!text.isEmpty()) {
                node.setOwnValue(text);
            }
            if (open.isEmpty()) {
                top = node;
            } else {
                open.get(open.size() - 1).addChild(node);
            }
        }
    }
}
