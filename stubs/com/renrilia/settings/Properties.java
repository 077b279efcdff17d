/*
 * Stand-in for the settings framework, which is not in this repository: a store of text values by
 * name with an optional parent that is read when a name is not held here.
 */
package com.renrilia.settings;

public interface Properties {

    /**
     * The value held under name, else the parent's (unless noParent), else dft.
     */
    String getValue(String name, String dft, boolean noParent);

    void setValue(String name, String value);
}
