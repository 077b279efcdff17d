/*
 * Stand-in for the util framework: an object set up from Properties.
 */
package com.renrilia.util;

import com.renrilia.settings.Properties;

public interface Configurable {

    void configure(Properties p);
}
