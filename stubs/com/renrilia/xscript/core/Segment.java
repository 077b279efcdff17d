/*
 * Stand-in for the xscript framework: a statement made of child statements, one per child
 * element, run in order.
 */
package com.renrilia.xscript.core;

import com.renrilia.settings.Properties;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.dom.XsObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Segment extends Logiclet {

    protected final List<Logiclet> children = new ArrayList<>();

    public Segment(String tag, Logiclet parent) {
        super(tag, parent);
    }

    @Override
    public void configure(Element e, Properties p) {
        super.configure(e, p);
        for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Class<?> module = getModule(node.getNodeName());
            if (module == null) {
                LOG.warn("Unknown statement <{}> in <{}>, skipped", node.getNodeName(), tag);
                continue;
            }
            try {
                Logiclet child = (Logiclet) module.getConstructor(String.class, Logiclet.class)
                        .newInstance(node.getNodeName(), this);
                // A statement reads only its own attributes, never its owner's.
                child.configure((Element) node, null);
                children.add(child);
            } catch (ReflectiveOperationException ex) {
                LOG.error("Can not create statement <{}>", node.getNodeName(), ex);
            }
        }
    }

    @Override
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        for (Logiclet child : children)
            child.execute(root, current, ctx, watcher);
    }
}
