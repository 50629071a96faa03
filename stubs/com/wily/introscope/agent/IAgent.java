// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

public interface IAgent {
    IndexedProperties IAgent_getIndexedProperties();

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    ConfigurationManager IAgent_getConfigurationManager();

    Object IAgent_getStringLocalizer();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
}
