// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.properties;

import java.util.HashMap;

/** A tracer's parameters, as the agent reads them from its directives. */
public class AttributeListing extends HashMap<String, String> {
}
