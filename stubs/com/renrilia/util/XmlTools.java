/*
 * Stand-in for the util framework: the few XML helpers the project calls.
 */
package com.renrilia.util;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlTools {

    private XmlTools() {
    }

    public static Document loadFromInputStream(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    /**
     * The child elements of e named path.
     */
    public static NodeList getNodeListByPath(Element e, String path) {
        List<Node> found = new ArrayList<>();
        for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(path))
                found.add(node);
        return new NodeList() {
            public Node item(int index) {
                return index < found.size() ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    public static Element getFirstElementByPath(Element e, String path) {
        return (Element) getNodeListByPath(e, path).item(0);
    }

    public static String node2String(Node node) {
        if (node == null)
            return "null";
        try {
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception ex) {
            return node.getNodeName();
        }
    }
}
