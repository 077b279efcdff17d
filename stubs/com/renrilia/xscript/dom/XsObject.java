/*
 * Stand-in for the xscript framework: the document a script reads and writes.
 */
package com.renrilia.xscript.dom;

public interface XsObject {
}
