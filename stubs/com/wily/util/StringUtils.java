// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Replaces every occurrence of target in text. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }
}
