/*
 * Stand-in for the xscript framework: a document held as a map.
 */
package com.renrilia.xscript.dom.json;

import com.renrilia.xscript.dom.XsObject;

import java.util.Map;

public class JsonObject implements XsObject {

    protected final String tag;

    protected final Map<String, Object> content;

    public JsonObject(String tag, Map<String, Object> content) {
        this.tag = tag;
        this.content = content;
    }
}
