// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.feedback;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
