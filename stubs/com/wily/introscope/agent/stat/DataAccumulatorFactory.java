// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/** The agent's metrics, keyed by metric name: the same name always gives the same accumulator. */
public class DataAccumulatorFactory {
    private final Map<String, Object> accumulators = new TreeMap<>();

    private synchronized Object get(String name, Supplier<Object> newAccumulator) {
        return accumulators.computeIfAbsent(name, key -> newAccumulator.get());
    }

    public IntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return (IntegerFluctuatingCounterDataAccumulator) get(name, IntegerFluctuatingCounterDataAccumulator::new);
    }

    public IntervalCounterDataAccumulator safeGetIntervalCounterDataAccumulator(String name) {
        return (IntervalCounterDataAccumulator) get(name, IntervalCounterDataAccumulator::new);
    }

    public IntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
        return (IntegerAverageDataAccumulator) get(name, IntegerAverageDataAccumulator::new);
    }

    /** Every metric, one per line: "name = value". */
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : accumulators.entrySet()) {
            text.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return text.toString();
    }

    public static class IntegerFluctuatingCounterDataAccumulator {
        private int value;

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
            value++;
        }

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
            value--;
        }

        public synchronized int getValue() {
            return value;
        }

        public String toString() {
            return String.valueOf(getValue());
        }
    }

    public static class IntervalCounterDataAccumulator {
        private long count;

        public synchronized void IIntervalCounterDataAccumulator_addSingleIncidence() {
            count++;
        }

        public synchronized long getCount() {
            return count;
        }

        public String toString() {
            return String.valueOf(getCount());
        }
    }

    public static class IntegerAverageDataAccumulator {
        private long count;
        private long total;

        public synchronized void IIntegerAverageDataAccumulator_recordDataPoint(int value) {
            count++;
            total += value;
        }

        public synchronized long getCount() {
            return count;
        }

        public synchronized long getAverage() {
            return count == 0 ? 0 : total / count;
        }

        public String toString() {
            return getAverage() + " (" + getCount() + " data points)";
        }
    }
}
