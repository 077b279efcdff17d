/*
 * Stand-in for the uid framework: a source of ids.
 */
package com.renrilia.uid;

public interface IdGenerator {

    String nextId();
}
