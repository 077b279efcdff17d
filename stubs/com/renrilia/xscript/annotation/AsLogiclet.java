/*
 * Stand-in for the xscript framework: the tag a statement class is registered under.
 */
package com.renrilia.xscript.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsLogiclet {

    String tag();
}
