package com.welrario.shade.com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/** Define a common protocol to ensure data has been flushed into external systems. */
public interface Syncable {

    /**
     * Calling this method to ensure data flushed is really stored into external systems.
     *
     * @throws IOException if the data could not be synced
     */
    void sync() throws IOException;
}
