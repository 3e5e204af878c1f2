/*
 * Turns a table's options into a source or sink connectivity checker. The 'connector' option names
 * the factory, which is found through Java ServiceLoader among the ConnectivityCheckerFactory
 * implementations on the classpath, and then receives the full options map. Discovery runs again
 * on every call, and it throws IllegalArgumentException unless exactly one factory matches.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.precheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.util.Preconditions;

public class ConnectivityCheckerUtils {

    public static ConnectivityChecker createSourceConnectivityChecker(Map<String, String> tableOptions) {
        // A missing 'connector' key fails right here with IllegalArgumentException, before any
        // factory lookup.
        String connectorIdentifier = tableOptions.get(FactoryUtil.CONNECTOR.key());
        Preconditions.checkArgument(
                connectorIdentifier != null,
                "Cannot find field '%s' in the table option. This is required for factory discovering.",
                FactoryUtil.CONNECTOR.key());

        // The whole options map, including the connector key, is passed on to the chosen factory.
        return discoverConnectivityCheckerFactory(connectorIdentifier).createSourceConnectivityChecker(tableOptions);
    }

    public static ConnectivityChecker createSinkConnectivityChecker(Map<String, String> tableOptions) {
        String connectorIdentifier = tableOptions.get(FactoryUtil.CONNECTOR.key());
        Preconditions.checkArgument(
                connectorIdentifier != null,
                "Cannot find field '%s' in the table option. This is required for factory discovering.",
                FactoryUtil.CONNECTOR.key());

        // The lookup is the same as on the source path; only the factory method called differs.
        return discoverConnectivityCheckerFactory(connectorIdentifier).createSinkConnectivityChecker(tableOptions);
    }

    @SuppressWarnings("unchecked")
    public static ConnectivityCheckerFactory<?, ?> discoverConnectivityCheckerFactory(String factoryIdentifier) {
        List<ConnectivityCheckerFactory<?, ?>> factories = new ArrayList<>();
        // ServiceLoader.load(Class) uses the thread context class loader, so factories are found
        // only if they are registered under META-INF/services with this interface's name.
        ServiceLoader.load(ConnectivityCheckerFactory.class).iterator().forEachRemaining(factories::add);

        // An empty scan is reported apart from a scan that found factories but none that match.
        if (factories.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Could not find any connectivity checker factories that implement '%s' in the classpath.",
                            ConnectivityCheckerFactory.class.getName()));
        }

        final List<ConnectivityCheckerFactory<?, ?>> matchingFactories =
                factories.stream()
                        .filter(f -> f.factoryIdentifier().equals(factoryIdentifier))
                        .collect(Collectors.toList());

        if (matchingFactories.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Could not find any connectivity checker factory for identifier '%s' that implements '%s' in the classpath.",
                            factoryIdentifier, ConnectivityCheckerFactory.class.getName()));
        }

        // Duplicate identifiers are rejected rather than resolved by picking one. Class names are
        // sorted, so the message stays the same whatever order ServiceLoader returns.
        if (matchingFactories.size() > 1) {
            throw new IllegalArgumentException(
                    String.format(
                            "Multiple factories for identifier '%s' that implement '%s' found in the classpath.\n\n"
                                    + "Ambiguous factory classes are:\n\n"
                                    + "%s",
                            factoryIdentifier,
                            ConnectivityCheckerFactory.class.getName(),
                            matchingFactories.stream()
                                    .map(f -> f.getClass().getName())
                                    .sorted()
                                    .collect(Collectors.joining("\n"))));
        }

        // Exactly one factory is left at this point.
        return matchingFactories.get(0);
    }
}
