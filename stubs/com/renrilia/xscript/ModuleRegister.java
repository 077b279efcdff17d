/*
 * Stand-in for the xscript framework: registers statement classes with a script before it is read.
 */
package com.renrilia.xscript;

public interface ModuleRegister {

    void register(Logiclet logiclet);
}
