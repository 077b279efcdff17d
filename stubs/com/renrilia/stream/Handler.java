/*
 * Stand-in for the stream framework: takes data as it comes.
 */
package com.renrilia.stream;

public interface Handler<T> {

    void handle(T data, long timestamp);
}
