/*
 * Stand-in for the stream framework: makes a handler from an element's module attribute.
 */
package com.renrilia.stream;

import com.renrilia.settings.Properties;
import com.renrilia.util.Factory;

import org.w3c.dom.Element;

public class HandlerFactory<T> {

    public Handler<T> newInstance(Element e, Properties p) {
        return new Factory<Handler<T>>().newInstance(e, p, "module");
    }
}
