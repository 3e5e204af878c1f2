/*
 * Reads the converter class name from the options and, if it is set, loads and instantiates that
 * class reflectively with the given class loader.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter;

import com.welrario.shade.com.alibaba.ververica.connectors.common.table.VervericaTableOptions;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.StringUtils;

/** Creates the record converter configured in the options, if any. */
public class RecordConverterUtil {

    public static <IN, OUT> RecordConverter<IN, OUT> getRecordConverter(final Configuration properties, final ClassLoader classLoader) {

        String converterClass = properties.getString(VervericaTableOptions.CONVERTER_CLASS);

        if (!StringUtils.isNullOrWhitespaceOnly(converterClass)) {
            try {
                // The class needs an accessible no-arg constructor. A class that does not
                // implement RecordConverter fails the cast, and that failure is wrapped in the
                // RuntimeException.
                return (RecordConverter<IN, OUT>) Class.forName(converterClass, true, classLoader).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("new instance of SourceCollector fail", e);
            }
        }
        // A null or blank setting gives null, so callers must handle the case where no converter
        // is set.
        return null;
    }
}
