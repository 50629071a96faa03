// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent as the extension sees it, built from the agent properties. Its feedback channel prints
 * "[LEVEL] [module] message" to standard out; debug is on when log4j.logger.IntroscopeAgent starts
 * with DEBUG or TRACE, trace only with TRACE.
 */
public class StandInAgent implements IAgent {

    private final IndexedProperties properties;
    private final IModuleFeedbackChannel feedback;
    private final IGuaranteedCounter counter;
    private final ConfigurationManager configurationManager;
    private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();

    public StandInAgent(IndexedProperties properties) {
        this.properties = properties;
        this.configurationManager = new ConfigurationManager(properties);
        String level = properties.getProperty("log4j.logger.IntroscopeAgent", "INFO");
        this.feedback = new Channel(level.startsWith("DEBUG") || level.startsWith("TRACE"), level.startsWith("TRACE"));
        final AtomicInteger count = new AtomicInteger();
        this.counter = new IGuaranteedCounter() {
            public int next() {
                return count.incrementAndGet();
            }

            public int prev() {
                return count.decrementAndGet();
            }
        };
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        return counter;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public Object IAgent_getStringLocalizer() {
        return null;
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return dataAccumulatorFactory;
    }

    private static final class Channel implements IModuleFeedbackChannel {
        private final boolean debug;
        private final boolean trace;

        Channel(boolean debug, boolean trace) {
            this.debug = debug;
            this.trace = trace;
        }

        private void print(String level, Module module, String message) {
            System.out.println("[" + level + "] [" + module + "] " + message);
        }

        public void info(Module module, String message) {
            print("INFO", module, message);
        }

        public void error(Module module, String message) {
            print("ERROR", module, message);
        }

        public void debug(Module module, String message) {
            if (debug) {
                print("DEBUG", module, message);
            }
        }

        public void debug(Module module, String message, Throwable throwable) {
            debug(module, message + " " + throwable);
        }

        public void trace(Module module, String message) {
            if (trace) {
                print("TRACE", module, message);
            }
        }

        public boolean isDebugEnabled() {
            return debug;
        }

        public boolean isDebugEnabled(Module module) {
            return debug;
        }

        public boolean isTraceEnabled() {
            return trace;
        }
    }
}
