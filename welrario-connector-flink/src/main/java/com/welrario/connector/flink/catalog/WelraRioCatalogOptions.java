/*
 * Declares the four string keys the catalog reads from its configuration: default database, user
 * name, password and endpoint. None has a default, so a key that is not set reads as absent.
 */
package com.welrario.connector.flink.catalog;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Options of the welrario catalog.
 */
public class WelraRioCatalogOptions {

    public static final ConfigOption<String> DATABASE = ConfigOptions.key("database").stringType().noDefaultValue()
            .withDescription("The catalog's default database.");
    /**
     * USERNAME and PASSWORD carry no description text, unlike DATABASE and ENDPOINT.
     */
    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username").stringType().noDefaultValue();
    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password").stringType().noDefaultValue();
    public static final ConfigOption<String> ENDPOINT = ConfigOptions.key("endpoint").stringType().noDefaultValue()
            .withDescription("host:port of WelraRio's SQL port.");
}
