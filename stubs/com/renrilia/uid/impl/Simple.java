/*
 * Stand-in for the uid framework: ids from a counter shared by the whole process, so no two are
 * the same within it.
 */
package com.renrilia.uid.impl;

import com.renrilia.uid.IdGenerator;

import java.util.concurrent.atomic.AtomicLong;

public class Simple implements IdGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    @Override
    public String nextId() {
        return String.valueOf(LAST.incrementAndGet());
    }
}
