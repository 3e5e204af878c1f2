/*
 * A ConnectorException for missing parameters, built from a message with an optional cause that is
 * passed on to the parent.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.exception;

/** NotEnoughParamsException. */
public class NotEnoughParamsException extends ConnectorException {

    private static final long serialVersionUID = -927337157640571386L;

    public NotEnoughParamsException(String message) {
        super(message);
    }

    public NotEnoughParamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
