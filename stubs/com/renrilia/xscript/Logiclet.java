/*
 * Stand-in for the xscript framework: a statement of an XML script. Statement classes are
 * registered by their @AsLogiclet tag with the script they belong to and found through the
 * parents.
 */
package com.renrilia.xscript;

import com.renrilia.settings.Properties;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class Logiclet {

    protected static final Logger LOG = LoggerFactory.getLogger(Logiclet.class);

    protected final String tag;

    protected final Logiclet parent;

    protected final Map<String, Class<?>> modules = new HashMap<>();

    public Logiclet(String tag, Logiclet parent) {
        this.tag = tag;
        this.parent = parent;
    }

    public void configure(Properties p) {
    }

    public void configure(Element e, Properties p) {
        configure(new XmlElementProperties(e, p));
    }

    public void execute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        onExecute(root, current, ctx, watcher);
    }

    protected abstract void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher);

    public void registerModule(Class<?> module) {
        AsLogiclet as = module.getAnnotation(AsLogiclet.class);
        if (as != null)
            modules.put(as.tag(), module);
    }

    protected Class<?> getModule(String tag) {
        Class<?> module = modules.get(tag);
        return module != null || parent == null ? module : parent.getModule(tag);
    }
}
