/*
 * Joins Runnable and Serializable so one object can serve as both, and subclasses supply run.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;

/** Serializable {@link Runnable}. */
public abstract class SerializableRunnable implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;

    @Override
    public abstract void run();
}
