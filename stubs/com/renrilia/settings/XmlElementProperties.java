/*
 * Stand-in for the settings framework: the attributes of an XML element as its own values, other
 * names read from the parent.
 */
package com.renrilia.settings;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XmlElementProperties extends DefaultProperties {

    public XmlElementProperties(Element e, Properties parent) {
        super(parent);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            setValue(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
}
