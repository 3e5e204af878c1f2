/*
 * Tests that the record converter is created from the class name set in the converter-class
 * option, loaded through the supplied class loader.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter;

import static com.welrario.shade.com.alibaba.ververica.connectors.common.table.VervericaTableOptions.CONVERTER_CLASS;
import static org.junit.jupiter.api.Assertions.*;

import org.apache.flink.configuration.Configuration;
import org.junit.jupiter.api.Test;

/** The converter named in the options is built; none named gives null. */
class RecordConverterUtilTest {

    /** Upper-cases its input. */
    public static class Upper implements RecordConverter<String, String> {
        public String convert(String record) {
            return record.toUpperCase();
        }
    }

    @Test
    void buildsTheNamedConverterOrNone() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        Configuration conf = new Configuration();
        // With the option unset, the lookup yields null rather than a default converter.
        assertNull(RecordConverterUtil.getRecordConverter(conf, cl));
        conf.set(CONVERTER_CLASS, Upper.class.getName());
        // The explicit type arguments let the generic result be called directly, and Upper turns
        // "abc" into "ABC".
        assertEquals("ABC", RecordConverterUtil.<String, String>getRecordConverter(conf, cl).convert("abc"));
        conf.set(CONVERTER_CLASS, "no.such.Converter");
        // A class name that cannot be loaded is expected to surface as a RuntimeException.
        assertThrows(RuntimeException.class, () -> RecordConverterUtil.getRecordConverter(conf, cl));
    }
}
