/*
 * Implementations build source and sink connectivity checkers from table options, and are picked
 * by factoryIdentifier matching the table's connector option.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.precheck;

import java.util.Map;

public interface ConnectivityCheckerFactory<T extends SourceConnectivityChecker, U extends SinkConnectivityChecker> {

    T createSourceConnectivityChecker(Map<String, String> tableOptions);

    U createSinkConnectivityChecker(Map<String, String> tableOptions);

    /** Connector identifier. */
    String factoryIdentifier();
}
