package com.welrario.shade.com.alibaba.ververica.connectors.common.errorcode;

/** Error codes of connectors; each method returns its message, built by {@link ErrorFactory}. */
public interface ConnectorErrorCode {}
