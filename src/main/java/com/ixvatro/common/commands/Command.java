package com.ixvatro.common.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * A named command with named parameters, handed from a view or fragment to its controller.
 */
public class Command {

    private final String command;
    /**
     * Values are untyped: readers cast them, a name never set reads as null, and setting a name
     * again replaces its value.
     */
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    public Command(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
