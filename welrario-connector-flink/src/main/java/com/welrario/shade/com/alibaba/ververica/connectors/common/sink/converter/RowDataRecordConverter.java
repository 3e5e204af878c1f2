package com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.data.RowData;

/**
 * An RowData based converter interface that output external type message OUT. User could
 * override it to write specific types of message.
 */
public interface RowDataRecordConverter<OUT> extends RecordConverter<RowData, OUT> {
    /**
     * The set of RowKind values this converter declares it handles.
     */
    ChangelogMode getChangelogMode();
}
