package com.welrario.shade.com.alibaba.ververica.connectors.common.util;

import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.core.memory.MemorySegmentFactory;
import org.apache.flink.core.memory.MemorySegmentSource;

/** Hands out a fresh unpooled memory page of {@link #PAGE_SIZE} bytes on every call. */
public class MemoryPool implements MemorySegmentSource {

    /** Page size, the same as the one the binary caches read with. */
    public static final int PAGE_SIZE = 32 * 1024;

    @Override
    public MemorySegment nextSegment() {
        return MemorySegmentFactory.allocateUnpooledSegment(PAGE_SIZE);
    }
}
