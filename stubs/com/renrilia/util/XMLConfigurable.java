/*
 * Stand-in for the util framework: an object set up from an XML element.
 */
package com.renrilia.util;

import com.renrilia.settings.Properties;

import org.w3c.dom.Element;

public interface XMLConfigurable {

    void configure(Element e, Properties p);
}
