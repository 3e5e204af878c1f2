/*
 * Builds a ConnectorException with or without a cause. The throwing variants build the same
 * exception and throw it at once.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.exception;

/** Error utils. */
public class ErrorUtils {

    public static ConnectorException getException(String s, Throwable t) {
        return new ConnectorException(s, t);
    }

    public static ConnectorException getException(String message) {
        return new ConnectorException(message);
    }

    public static void throwException(String s, Throwable t) {
        throw getException(s, t);
    }

    public static void throwException(String message) {
        throw getException(message);
    }
}
