package com.peldedex.ads.sdk;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses the ad server's XML answer.
 */
public final class XMLDOMParser {

    /**
     * The parsed document, or null when the text doesn't parse
     */
    public Document getDocument(String xml) {
        // Any failure, in building the parser or in parsing, is logged and turned into null, so
        // callers must check the result before reading it.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // the answer's own text alone: no external entity or DTD is read
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e(Const.TAG, "XML parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The text held in the first child element of that name; its CDATA sections too when cdata is set
     */
    public String getValue(Element item, String name, boolean cdata) {
        StringBuilder value = new StringBuilder();
        // The element must exist under item: item(0) gives null when no element has that name.
        Node element = item.getElementsByTagName(name).item(0);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct children are read, joined in document order; text inside nested elements
            // is left out, and CDATA sections only when cdata is set.
            if (child.getNodeType() == Node.TEXT_NODE || (cdata && child.getNodeType() == Node.CDATA_SECTION_NODE)) {
                value.append(child.getNodeValue());
            }
        }
        return value.toString();
    }
}
