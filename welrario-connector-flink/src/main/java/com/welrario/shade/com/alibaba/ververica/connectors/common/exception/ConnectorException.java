/*
 * An unchecked exception carrying a message, with or without a cause, for connector failures
 * callers need not declare.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.exception;

/** Unchecked exception raised by connectors. */
public class ConnectorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
