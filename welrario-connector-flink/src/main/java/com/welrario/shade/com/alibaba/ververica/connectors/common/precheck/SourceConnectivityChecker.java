package com.welrario.shade.com.alibaba.ververica.connectors.common.precheck;

/** Interface to enable check connectivity between connector and external systems(source). */
public interface SourceConnectivityChecker extends ConnectivityChecker {}
