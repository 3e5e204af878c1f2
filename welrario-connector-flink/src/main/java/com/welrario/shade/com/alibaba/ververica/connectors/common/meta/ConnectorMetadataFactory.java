package com.welrario.shade.com.alibaba.ververica.connectors.common.meta;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provide the metadata for identifying this connector. Besides, it provides the method to create
 * the corresponding runtime jar file name.
 *
 * <p>It requires the property file "META-INF/&lt;propertiesIdentifier&gt;.properties" to exist to
 * provide metadata information.
 */
public interface ConnectorMetadataFactory {

    /** The properties filename prefix for metadata. */
    String propertiesIdentifier();

    default String getGroupId() {
        // The file is looked up through the implementing class's loader, so it must be visible
        // there. It is read again on every call.
        return Utils.retrieveProperty(getClass().getClassLoader(), propertiesIdentifier(), "groupId");
    }

    default String getArtifactId() {
        return Utils.retrieveProperty(
                getClass().getClassLoader(), propertiesIdentifier(), "artifactId");
    }

    default String getType() {
        return "jar";
    }

    default String getVersion() {
        return Utils.retrieveProperty(getClass().getClassLoader(), propertiesIdentifier(), "version");
    }

    /**
     * This is used to indicate whether current connector runtime jar is bundled with third-party
     * dependencies, it will be used in {@link #getRuntimeArtifactFileName}. Default to true.
     */
    default Boolean runtimeBundled() {
        return true;
    }

    /** The classifier of runtime jar. */
    default String runtimeClassifier() {
        return "jar-with-dependencies";
    }

    /**
     * The runtime jar file name, built from artifact id, version, type and, if the runtime is
     * bundled, the runtime classifier.
     */
    default String getRuntimeArtifactFileName() {
        if (!runtimeBundled()) {
            // With artifactId "foo" and version "1.0" this gives "foo-1.0.jar". Bundled, it
            // gives "foo-1.0-jar-with-dependencies.jar".
            return String.format("%s-%s.%s", getArtifactId(), getVersion(), getType());
        }
        return String.format(
                "%s-%s-%s.%s", getArtifactId(), getVersion(), runtimeClassifier(), getType());
    }

    /** The utils to check and extract properties. */
    class Utils {

        public static String retrieveProperty(
                ClassLoader classLoader, String propertiesIdentifier, String propertyKey) {
            String propertiesFile = String.format("META-INF/%s.properties", propertiesIdentifier);
            // A missing file and any read error both surface as RuntimeException.
            try (InputStream propertiesStream = classLoader.getResourceAsStream(propertiesFile)) {
                if (propertiesStream == null) {
                    throw new FileNotFoundException(propertiesFile + " not found in classpath");
                }
                Properties properties = new Properties();
                properties.load(propertiesStream);
                // A key that is absent from the file yields null, not an error.
                return properties.getProperty(propertyKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
