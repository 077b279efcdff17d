/*
 * Stand-in for the util framework: makes an object of the class that an XML element names and
 * configures it from that element.
 */
package com.renrilia.util;

import com.renrilia.settings.Properties;
import com.renrilia.settings.XmlElementProperties;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class Factory<T> {

    /**
     * Makes the class named by e's own attribute attr, never one inherited from p.
     */
    public T newInstance(Element e, Properties p, String attr) {
        String module = e.getAttribute(attr);
        if (StringUtils.isEmpty(module))
            throw new IllegalArgumentException("No " + attr + " attribute in " + XmlTools.node2String(e));
        return newInstance(module, e, p);
    }

    @SuppressWarnings("unchecked")
    public T newInstance(String module, Element e, Properties p) {
        Object object;
        try {
            object = Class.forName(module).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Can not create " + module, ex);
        }
        if (object instanceof XMLConfigurable)
            ((XMLConfigurable) object).configure(e, p);
        else if (object instanceof Configurable)
            ((Configurable) object).configure(new XmlElementProperties(e, p));
        return (T) object;
    }
}
