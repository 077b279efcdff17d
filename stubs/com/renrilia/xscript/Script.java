/*
 * Stand-in for the xscript framework: an XML script whose statements are the element's children.
 * Every script knows <set id="x" value="..."/> and <log msg="..."/>; a ModuleRegister can add
 * more before the statements are read.
 */
package com.renrilia.xscript;

import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;

import org.w3c.dom.Element;

public class Script extends Segment {

    public Script(String tag, Logiclet parent) {
        super(tag, parent);
        registerModule(Set.class);
        registerModule(Log.class);
    }

    public static Logiclet create(Element e, Properties p) {
        return create(e, p, null);
    }

    public static Logiclet create(Element e, Properties p, ModuleRegister register) {
        Script script = new Script(e.getNodeName(), null);
        if (register != null)
            register.register(script);
        script.configure(e, p);
        return script;
    }

    /**
     * Sets id in the context it runs in to value, ${...} resolved.
     */
    @AsLogiclet(tag = "set")
    public static class Set extends Logiclet {

        protected String id = "";

        protected String value = "";

        public Set(String tag, Logiclet parent) {
            super(tag, parent);
        }

        @Override
        public void configure(Properties p) {
            id = PropertiesConstants.getRaw(p, "id", id);
            value = PropertiesConstants.getRaw(p, "value", value);
        }

        @Override
        protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
            PropertiesConstants.setString(ctx, id, PropertiesConstants.transform(ctx, value, ""));
        }
    }

    /**
     * Logs msg, ${...} resolved.
     */
    @AsLogiclet(tag = "log")
    public static class Log extends Logiclet {

        protected String msg = "";

        public Log(String tag, Logiclet parent) {
            super(tag, parent);
        }

        @Override
        public void configure(Properties p) {
            msg = PropertiesConstants.getRaw(p, "msg", msg);
        }

        @Override
        protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
            LOG.info(PropertiesConstants.transform(ctx, msg, ""));
        }
    }
}
