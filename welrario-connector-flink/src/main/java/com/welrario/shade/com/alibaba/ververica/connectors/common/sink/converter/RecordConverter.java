package com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter;

import java.io.IOException;
import java.io.Serializable;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;

/**
 * A converter interface that convert internal record to external type message OUT. User could
 * override it to write specific types of message.
 */
public interface RecordConverter<IN, OUT> extends Serializable {

    /**
     * Both lifecycle hooks default to no-ops, so implementations override only what they need.
     */
    default void open(RuntimeContext runtimeContext, Configuration configuration) throws IOException {
    }

    OUT convert(IN record) throws IOException;

    default void close() throws IOException {
    }
}
