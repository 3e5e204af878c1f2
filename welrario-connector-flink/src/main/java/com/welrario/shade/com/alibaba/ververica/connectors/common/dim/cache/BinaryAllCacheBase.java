package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import com.welrario.shade.com.alibaba.ververica.connectors.common.util.MemoryPool;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.runtime.io.disk.RandomAccessInputView;
import org.apache.flink.runtime.io.disk.SimpleCollectingOutputView;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.binary.BinaryRowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;

/** Base class for BinaryAllCache. */
public class BinaryAllCacheBase<V> extends AllCache<Object, V> {

    /**
     * Key and value serializers. They write rows into the shared pages and read them back.
     */
    protected final RowDataSerializer keySer;
    protected final RowDataSerializer valSer;

    private transient SimpleCollectingOutputView outView; // using memoryPool
    private transient RandomAccessInputView inView; // on top of pages written by OutView

    public BinaryAllCacheBase(RowDataSerializer keySer, RowDataSerializer valSer) {
        this.keySer = keySer;
        this.valSer = valSer;
    }

    /**
     * Call this before any keyToBinary or valToBinary call, because both views are only created
     * here.
     */
    @Override
    public void initialize() {
        super.initialize();
        ArrayList<MemorySegment> segments = new ArrayList<>();
        // The output view and the input view share one segment list, so the input view reads
        // exactly the pages the output view fills. Both use the same page size, 32 * 1024 = 32768
        // bytes.
        outView = new SimpleCollectingOutputView(segments, new MemoryPool(), MemoryPool.PAGE_SIZE);
        inView = new RandomAccessInputView(segments, MemoryPool.PAGE_SIZE);
    }

    /**
     * Writes the key at the current end of the pages and reads it back from there. The skip value
     * returned by serializeToPages is added to the old offset, so reading starts at the record
     * itself rather than at the bytes skipped before it. A fresh BinaryRowData is the target, so
     * the caller's key object is left as it was.
     */
    protected RowData keyToBinary(RowData key) throws IOException {
        BinaryRowData bKey = new BinaryRowData(key.getArity());
        long oldPosition = outView.getCurrentOffset();
        int skip = keySer.serializeToPages(key, outView);
        inView.setReadPosition(oldPosition + skip);
        return keySer.mapFromPages(bKey, inView);
    }

    protected RowData valToBinary(RowData value) throws IOException {
        // A fresh BinaryRowData with the value's arity is the target for reading back. Because of
        // that, rows converted earlier are never reused or overwritten.
        BinaryRowData bVal = new BinaryRowData(value.getArity());
        long oldPosition = outView.getCurrentOffset();
        int skip = valSer.serializeToPages(value, outView);
        inView.setReadPosition(oldPosition + skip);
        return valSer.mapFromPages(bVal, inView);
    }
}
