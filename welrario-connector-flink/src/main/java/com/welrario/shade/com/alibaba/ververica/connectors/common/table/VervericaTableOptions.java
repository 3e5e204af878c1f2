package com.welrario.shade.com.alibaba.ververica.connectors.common.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Table options shared by connectors. */
public class VervericaTableOptions {

    /** Class name of the record converter a sink uses, with a public no-arg constructor. */
    public static final ConfigOption<String> CONVERTER_CLASS =
            ConfigOptions.key("converterClass")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Class name of the RecordConverter to create.");
}
