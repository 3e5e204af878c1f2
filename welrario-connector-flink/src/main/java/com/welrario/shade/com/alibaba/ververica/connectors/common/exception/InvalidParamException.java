/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.exception;

/** InvalidParamException. */
public class InvalidParamException extends RuntimeException {
    public InvalidParamException(String message) {
        super(message);
    }
}
