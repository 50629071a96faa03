// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/** An integer agent property; the ConfigurationManager hands its value to set(Object). */
public class IntegerConfigurationProperty {
    private final String name;
    final int defaultValue;

    public IntegerConfigurationProperty(String name, int defaultValue, String description, String unit,
                                        boolean hot, boolean logChanges, IModuleFeedbackChannel feedback,
                                        Module module, Object localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void set(Object value) {
    }
}
