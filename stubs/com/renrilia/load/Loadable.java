/*
 * Stand-in for the load framework: an object that knows when it was loaded.
 */
package com.renrilia.load;

public interface Loadable {

    /**
     * When the object was made, in milliseconds since the epoch.
     */
    long getTimestamp();

    abstract class Abstract implements Loadable {

        protected long timestamp = System.currentTimeMillis();

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }
}
