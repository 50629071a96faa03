// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace;

/** Which probe (instrumented method) a tracer was built for. */
public class ProbeIdentification {
}
