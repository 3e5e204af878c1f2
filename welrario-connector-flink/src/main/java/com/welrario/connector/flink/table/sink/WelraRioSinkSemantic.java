package com.welrario.connector.flink.table.sink;

/**
 * How the sink hands its buffered rows to WelraRio at each checkpoint and on close.
 */
public enum WelraRioSinkSemantic {
    /** A plain stream load of the buffer. */
    AT_LEAST_ONCE("at-least-once"),
    /** The buffer is loaded in a transaction, which is committed at once. */
    EXACTLY_ONCE("exactly-once");

    private final String name;

    WelraRioSinkSemantic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static WelraRioSinkSemantic fromName(String name) {
        for (WelraRioSinkSemantic semantic : values()) {
            if (semantic.name.equalsIgnoreCase(name)) {
                return semantic;
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported sink.semantic '%s', use at-least-once or exactly-once.", name));
    }
}
