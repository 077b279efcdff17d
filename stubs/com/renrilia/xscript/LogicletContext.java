/*
 * Stand-in for the xscript framework: the variables a script runs with, read through to the
 * parent, plus objects by id.
 */
package com.renrilia.xscript;

import com.renrilia.settings.DefaultProperties;
import com.renrilia.settings.Properties;

import java.util.HashMap;
import java.util.Map;

public class LogicletContext extends DefaultProperties {

    protected final Map<String, Object> objects = new HashMap<>();

    public LogicletContext(Properties parent) {
        super(parent);
    }

    public void setObject(String id, Object object) {
        objects.put(id, object);
    }

    public Object getObject(String id) {
        return objects.get(id);
    }

    public void removeObject(String id) {
        objects.remove(id);
    }
}
