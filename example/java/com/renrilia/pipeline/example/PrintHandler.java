/*
 * The example's event handler: prints each event the server hands on to it.
 */
package com.renrilia.pipeline.example;

import com.renrilia.event.Event;
import com.renrilia.stream.Handler;

public class PrintHandler implements Handler<Event> {

    @Override
    public void handle(Event data, long timestamp) {
        System.out.println("handler got " + Main.values(data));
    }
}
