package com.welrario.connector.flink.client.exception;

/**
 * Raised when the WelraRio client cannot run a statement or follow an alter job.
 */
public class WelraRioClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public WelraRioClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public WelraRioClientException(String message) {
        super(message);
    }
}
