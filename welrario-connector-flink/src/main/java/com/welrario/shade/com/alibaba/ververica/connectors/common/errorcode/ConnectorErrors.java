/*
 * Exposes one shared ConnectorErrorCode instance, built once when the class loads by
 * ErrorFactory.createProxy.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.errorcode;

/** Factory to create {@link ConnectorErrorCode}. */
public class ConnectorErrors {
    public static final ConnectorErrorCode INST =
            ErrorFactory.createProxy(ConnectorErrorCode.class);
}
