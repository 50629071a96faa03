/*
 * Caps how many distinct Mule flow names, and how many process names per flow, get their own
 * metric path, and rewrites names past a cap to a "Default" segment. init must run first: it takes
 * the agent's guaranteed counter and registers two hot configuration properties whose set
 * callbacks store the caps. New flow names are admitted against that shared counter and recorded
 * in flowNames. New process names are checked by counting the processes already recorded for the
 * same flow. In both cases a negative cap turns the clamp off, and the unclamped path is kept
 * under "Actual Path" in the invocation data.
 */
package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MuleFlowNameClamp {
	/**
	 * Used as a concurrent set of admitted flow names (path segment 2); every value is an empty
	 * string.
	 */
	private static final ConcurrentMap<String, String> flowNames = new ConcurrentHashMap<>();
	/**
	 * Keys look like "orders|Processes|transform", so the per-flow scan can match on the first
	 * segment.
	 */
	private static final ConcurrentMap<String, String>  flowProcessNames = new ConcurrentHashMap<>();
	private static IAgent fAgent;
	private static boolean initialized = false;
	private static int flowNameClampValue;
	private static int flowProcessNameClampValue;
	/**
	 * Count of admitted flow names, taken with next() and handed back with prev() when a name is
	 * clamped or another thread recorded it first.
	 */
	private static IGuaranteedCounter fFlowCounter;

	private MuleFlowNameClamp() {

	}

	private static void setFlowNameClampValue(int flowNameClampValue) {
		MuleFlowNameClamp.flowNameClampValue = flowNameClampValue;
		MuleUtility.logDebug("Mulesoft flow clamp value set at: " + flowNameClampValue);
	}

	private static void setProcessClampValue(int flowProcessNameClampValue) {
		MuleFlowNameClamp.flowProcessNameClampValue = flowProcessNameClampValue;
		MuleUtility.logDebug("Mulesoft process clamp value set at: " + flowProcessNameClampValue);
	}

	/**
	 * fAgent is replaced on every call, but the counter lookup and property registration happen
	 * only on the first, so building several tracers registers the properties once.
	 */
	public static void init(IAgent agent) {
		fAgent = agent;
		if (!initialized) {
			fFlowCounter = agent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		// Both properties default to 10; the anonymous set overrides are how configuration updates
		// reach the static cap fields.
		IntegerConfigurationProperty flowNameClampProperty = new IntegerConfigurationProperty(
				"introscope.agent.flowName.clamp", 10, "Metric clamp for number of flows for Mulesoft", "", true,
				true, fAgent.IAgent_getModuleFeedback(), MuleConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
			public void set(Object newFlowNameClampValue) {
				setFlowNameClampValue((Integer) newFlowNameClampValue);
			}
		};
		
		IntegerConfigurationProperty flowProcessClampProperty = new IntegerConfigurationProperty(
				"introscope.agent.processes.clamp", 10, "Metric clamp for number of processes for Mulesoft", "", true,
				true, fAgent.IAgent_getModuleFeedback(), MuleConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
			public void set(Object newProcessClampValue) {
				setProcessClampValue((Integer) newProcessClampValue);
			}
		};
		
		
		configManager.add(flowNameClampProperty, true);
		configManager.add(flowProcessClampProperty, true);
	}

	/**
	 * Expects at least three "|" segments, e.g. "Mule|Flow|orders" gives "orders". A clamped name
	 * is never recorded, so every later call for it takes and returns a counter slot again and
	 * keeps mapping to "Mule|Flow|Default".
	 */
	public static String buildFlowNameClampValidation(String flowMetric, InvocationData data) {
		String[] split = flowMetric.split("\\|");
		String flowName = split[2];
		if (flowNames.containsKey(flowName)) {
			return flowMetric;
		} else if (flowNameClampingRequired()) {
			// Only the first path seen for this invocation is kept, so a later rewrite cannot
			// replace it.
			if (data.get("Actual Path") == null)
				data.put("Actual Path", flowMetric);
			return replaceNthElement(flowMetric, 2, "Default");
		} else {
			// When another thread recorded the same new name first, the count taken here is given
			// back, so each name consumes one count.
			if (flowNames.putIfAbsent(flowName, "") != null && flowNameClampValue >= 0)
				fFlowCounter.prev();
			return flowMetric;
		}
	}
	
	public static final boolean flowNameExists(final String flowName) {
		return flowNames.containsKey(flowName);
	}

	/**
	 * Paths under five segments carry no process name and pass through. For
	 * "Mule|Flow|orders|Processes|transform", a clamp gives "Mule|Flow|orders|Processes|Default".
	 */
	public static String buildFlowProcessClampValidation(String flowMetric, InvocationData data) {
		String[] split = flowMetric.split("\\|");
		if(split.length < 5)
			return flowMetric;
		String processName  = split[4];
		String flowName = split[2];
		String flowProcessName = flowName+"|Processes|"+processName;
		
		if (flowProcessNames.containsKey(flowProcessName)) {
			return flowMetric;
		} else if (flowProcessNameClampingRequired(flowName)) {
			if (data.get("Actual Path") == null)
				data.put("Actual Path", flowMetric);
			return replaceNthElement(flowMetric, 4, "Default");
		} else {
			flowProcessNames.putIfAbsent(flowProcessName, "");
			return flowMetric;
		}
	}
	

	/**
	 * Scans every recorded key and compares its flow segment ignoring case, so the cost grows with
	 * all recorded processes. A cap of 0 clamps every new process, and the message is logged on
	 * each clamped call.
	 */
	private static boolean flowProcessNameClampingRequired(String flowName) {
		if (flowProcessNameClampValue >= 0) {
			int operationCount = 0;
			for (Map.Entry<String, String> entry : flowProcessNames.entrySet()) {
				if(entry.getKey().split("\\|")[0].equalsIgnoreCase(flowName)) {
					operationCount++;
				}
			}
			if (operationCount >= flowProcessNameClampValue) {
				MuleUtility.logDebug("Processes clamp of  " + flowProcessNameClampValue
						+ " reached, metrics for new processes will not be created."
						+ " All new processes will be reported under default node. If you wish to increase the clamp value, change the property -"
						+ "introscope.agent.processes.clamp");

				return true;
			}
			return false;
		} else
			return false;
	}

	
	/**
	 * With cap 10, a next() value under 10 admits the name. Exactly 10 still admits it and logs
	 * the warning. Anything above 10 gives the slot back with prev() and clamps.
	 */
	private static boolean flowNameClampingRequired() {
		if (flowNameClampValue >= 0) {
			int operationCount = fFlowCounter.next();
			if (operationCount >= flowNameClampValue) {
				if (operationCount == flowNameClampValue) {
					MuleUtility.logWarn("FlowName metric clamp of " + flowNameClampValue
							+ " reached, metrics for new flownames will not be created."
							+ " All new flownames will be reported under default node. If you wish to increase the clamp value, change the property -"
							+ "introscope.agent.flowName.clamp");
					return false;
				} else {
					fFlowCounter.prev();
					return true;
				}
			} else {
				return false;
			}

		} else {
			return false;
		}

	}

	/** Function splits metric based on "|". Then it replaces the given position metric with default string.
	 *   Finally function outputs the string concatenated by "|". **/
	private static String replaceNthElement(String metric, int pos, String defaultValue) {
		// split drops trailing empty segments, and a pos past the end changes nothing. For
		// example, ("Mule|Flow|orders", 2, "Default") rejoins to "Mule|Flow|Default".
		String[] components = metric.split("\\|");
		StringBuilder response = new StringBuilder();
		
		if (components.length - 1 >= pos)
			components[pos] = defaultValue;

		for (int i = 0; i < components.length - 1; i++) {
			response.append(components[i]).append("|");
		}
		response.append(components[components.length - 1]);
		return response.toString();
	}
}
