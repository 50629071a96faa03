// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.properties;

import java.util.Properties;

public class IndexedProperties extends Properties {

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
