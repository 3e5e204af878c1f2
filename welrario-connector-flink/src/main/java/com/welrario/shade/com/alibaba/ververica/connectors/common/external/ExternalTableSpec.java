package com.welrario.shade.com.alibaba.ververica.connectors.common.external;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** External table specification. */
public class ExternalTableSpec {

    private final String externalTablePath;

    private final Map<String, String> replacedProperties;

    private final Set<String> removedOptions;

    /**
     * Only updated external table path, without replaced properties.
     *
     * @param externalTablePath external table path
     * @return an instance of {@link ExternalTableSpec}
     */
    public static ExternalTableSpec of(final String externalTablePath) {
        // Gets fresh, empty and mutable collections, so neither getter returns null for a spec
        // built here.
        return new ExternalTableSpec(externalTablePath, new HashMap<>(), new HashSet<>());
    }

    /**
     * update external table path and replaced properties.
     *
     * @param externalTablePath external table path
     * @param replacedProperties replace properties
     * @return an instance of {@link ExternalTableSpec}
     */
    public static ExternalTableSpec of(
            final String externalTablePath, final Map<String, String> replacedProperties) {
        // The property map is stored as given and not copied. The removed options start empty.
        return new ExternalTableSpec(externalTablePath, replacedProperties, new HashSet<>());
    }

    /**
     * update external table path, replaced properties and removed options.
     *
     * @param externalTablePath external table path
     * @param replacedProperties replace properties
     * @param removedOptions removed options
     * @return an instance of {@link ExternalTableSpec}
     */
    public static ExternalTableSpec of(
            final String externalTablePath,
            final Map<String, String> replacedProperties,
            final Set<String> removedOptions) {
        // Both collections are stored as given and not copied, so later changes by the caller show
        // through the getters.
        return new ExternalTableSpec(externalTablePath, replacedProperties, removedOptions);
    }

    /**
     * Private, so instances are only built through the of factories.
     */
    private ExternalTableSpec(
            final String externalTablePath,
            final Map<String, String> replacedProperties,
            final Set<String> removedOptions) {
        this.externalTablePath = externalTablePath;
        this.replacedProperties = replacedProperties;
        this.removedOptions = removedOptions;
    }

    /**
     * Get external table path.
     *
     * @return external table path
     */
    public String getExternalTablePath() {
        return externalTablePath;
    }

    /**
     * Get replaced properties.
     *
     * @return a map of replaced properties
     */
    public Map<String, String> getReplacedProperties() {
        // Returns the stored map itself, so changes made through it alter this spec.
        return replacedProperties;
    }

    /**
     * Get removed options.
     *
     * @return a set of removed options
     */
    public Set<String> getRemovedOptions() {
        // Returns the stored set itself, so changes made through it alter this spec.
        return removedOptions;
    }

    @Override
    public String toString() {
        return "ExternalTableSpec{"
                + "externalTablePath='"
                + externalTablePath
                + '\''
                + ", replacedProperties="
                + replacedProperties
                + ", removedOptions="
                + removedOptions
                + '}';
    }
}
