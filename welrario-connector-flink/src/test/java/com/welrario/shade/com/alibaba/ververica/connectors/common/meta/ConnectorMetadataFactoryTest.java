/*
 * Checks, through two lambda implementations of the factory, that a known identifier yields a
 * fixed jar file name and an unknown one makes the lookup throw.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.meta;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The runtime jar name is read from META-INF/&lt;id&gt;.properties. */
class ConnectorMetadataFactoryTest {

    @Test
    void namesTheRuntimeJarFromProperties() {
        ConnectorMetadataFactory found = () -> "common-test-connector";
        assertEquals("test-connector-1.2.3-jar-with-dependencies.jar", found.getRuntimeArtifactFileName());
        // Any RuntimeException subclass satisfies the assertion, so the exact exception type is
        // left open.
        ConnectorMetadataFactory missing = () -> "no-such-connector";
        assertThrows(RuntimeException.class, missing::getRuntimeArtifactFileName);
    }
}
