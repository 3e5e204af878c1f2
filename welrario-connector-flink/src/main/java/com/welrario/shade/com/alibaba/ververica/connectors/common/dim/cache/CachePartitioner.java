package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

import org.apache.flink.table.data.RowData;

/** Decides which rows of a dimension table the current subtask keeps in its cache. */
public interface CachePartitioner extends Serializable {

    /** Returns true when the row is to be cached by the current subtask. */
    boolean belongsToCurrentSubTask(RowData row);
}
