/*
 * Stand-in for the event framework: a server takes events, configured from XML, and hands on
 * what it does not handle itself to its sink.
 */
package com.renrilia.event;

import com.renrilia.settings.Properties;
import com.renrilia.stream.Handler;
import com.renrilia.util.Configurable;
import com.renrilia.util.XMLConfigurable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface EventServer extends Handler<Event>, XMLConfigurable, Configurable {

    void start();

    void stop();

    abstract class Abstract implements EventServer {

        protected Logger LOG = LoggerFactory.getLogger(getClass());

        protected Handler<Event> sink = null;

        @Override
        public void configure(Properties p) {
        }

        /**
         * The name of the element that holds the sink.
         */
        public String getHandlerType() {
            return "handler";
        }

        protected void dispatch(Event data, long timestamp) {
            if (sink != null)
                sink.handle(data, timestamp);
        }

        @Override
        public void start() {
            onStart();
        }

        @Override
        public void stop() {
            onStop();
        }

        protected abstract void onStart();

        protected abstract void onStop();
    }
}
