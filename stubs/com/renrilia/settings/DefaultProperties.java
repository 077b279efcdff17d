/*
 * Stand-in for the settings framework: a map of values plus the parent that answers the names
 * it does not hold. Writes go to the map.
 */
package com.renrilia.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class DefaultProperties implements Properties {

    protected final Map<String, String> values = new LinkedHashMap<>();

    protected final Properties parent;

    public DefaultProperties(Properties parent) {
        this.parent = parent;
    }

    @Override
    public String getValue(String name, String dft, boolean noParent) {
        String value = values.get(name);
        if (value != null)
            return value;
        return noParent || parent == null ? dft : parent.getValue(name, dft, false);
    }

    @Override
    public void setValue(String name, String value) {
        values.put(name, value);
    }

    /**
     * Adds the values held here, not the parent's, in the order they were first set.
     */
    public void list(List<Pair<String, String>> out) {
        values.forEach((name, value) -> out.add(Pair.of(name, value)));
    }
}
