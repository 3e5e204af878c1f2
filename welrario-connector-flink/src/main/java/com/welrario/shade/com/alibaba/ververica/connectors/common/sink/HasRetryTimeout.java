package com.welrario.shade.com.alibaba.ververica.connectors.common.sink;

/** The interface allows a writer to expose the timeout up to which failed operations are retried. */
public interface HasRetryTimeout {
    /**
     * Return the retry timeout in millis. In a retry loop, it could be compared with the time
     * spent, e.g. through {@link System#currentTimeMillis()}, to decide whether to throw the
     * exception to the outer system.
     *
     * @return timeout value in millis.
     */
    long getRetryTimeout();
}
