/*
 * Stand-in for the naming framework: finds an object by its id.
 */
package com.renrilia.naming;

public interface NamingContext<T> {

    /**
     * The object with that id, or null when there is none.
     */
    T lookup(String id);
}
