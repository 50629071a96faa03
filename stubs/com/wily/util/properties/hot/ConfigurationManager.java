// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.properties.hot;

import java.util.Properties;

public class ConfigurationManager {
    private final Properties properties;

    public ConfigurationManager(Properties properties) {
        this.properties = properties;
    }

    /** Hands the property its value from the agent properties, or its default when unset or not a number. */
    public void add(IntegerConfigurationProperty property, boolean hot) {
        int value = property.defaultValue;
        try {
            value = Integer.parseInt(properties.getProperty(property.getName(), "").trim());
        } catch (NumberFormatException e) {
            // keeps the default
        }
        property.set(value);
    }
}
