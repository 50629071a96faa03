// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.adt;

public interface IGuaranteedCounter {
    /** Adds one and returns the count; the first call returns 1. */
    int next();

    /** Takes one back. */
    int prev();
}
