/*
 * Tests the lookup of connectivity checker factories by identifier: exactly one match is returned,
 * while no match or several matches raise IllegalArgumentException. The nested classes act as the
 * candidate factories, and their identifiers are arranged to give one unique id and one shared id.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.precheck;

import static com.welrario.shade.com.alibaba.ververica.connectors.common.precheck.ConnectivityCheckerUtils.discoverConnectivityCheckerFactory;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Factories registered as services are found by identifier. */
class ConnectivityCheckerUtilsTest {

    /** The only factory for "test-one"; its subclasses are two for "test-twin". */
    public static class One
            implements ConnectivityCheckerFactory<SourceConnectivityChecker, SinkConnectivityChecker> {
        public SourceConnectivityChecker createSourceConnectivityChecker(Map<String, String> o) {
            return null;
        }

        public SinkConnectivityChecker createSinkConnectivityChecker(Map<String, String> o) {
            return null;
        }

        public String factoryIdentifier() {
            // The identifier depends on the runtime class, so this one implementation gives One
            // its own id while both subclasses share the same id and clash.
            return getClass() == One.class ? "test-one" : "test-twin";
        }
    }

    public static class TwinA extends One {}

    public static class TwinB extends One {}

    @Test
    void findsTheOneFactoryAndRejectsNoneOrTwo() {
        assertEquals(One.class, discoverConnectivityCheckerFactory("test-one").getClass());
        assertThrows(IllegalArgumentException.class, () -> discoverConnectivityCheckerFactory("test-no"));
        String two = assertThrows(IllegalArgumentException.class,
                () -> discoverConnectivityCheckerFactory("test-twin")).getMessage();
        // The error message is expected to list the clashing class names one per line, with TwinA
        // before TwinB.
        assertTrue(two.contains(TwinA.class.getName() + "\n" + TwinB.class.getName()), two);
    }
}
