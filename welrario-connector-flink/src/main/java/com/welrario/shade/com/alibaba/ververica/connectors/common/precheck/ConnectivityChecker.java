package com.welrario.shade.com.alibaba.ververica.connectors.common.precheck;

import java.util.concurrent.CompletableFuture;

/** Interface to enable check connectivity between connector and external system in advance. */
public interface ConnectivityChecker extends AutoCloseable {

    /**
     * Being AutoCloseable, a checker should be closed once checking is done.
     */
    CompletableFuture<Void> checkConnectivity(long timeout);
}
