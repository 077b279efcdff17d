/*
 * Stand-in for the xscript framework: watches a script run; nothing here calls it.
 */
package com.renrilia.xscript;

public interface ExecuteWatcher {
}
