package com.welrario.shade.com.alibaba.ververica.connectors.common.external;

import java.util.Map;

import org.apache.flink.table.catalog.ResolvedCatalogTable;

/** Interface for external table manager. */
public interface ExternalTableManager {

    /**
     * It should be same with {@link ExternalCatalogManager#identifier()}.
     *
     * @return 表管理类唯一标识
     */
    String identifier();

    /**
     * 根据flink建表语句对应的CatalogTable创建外部表
     *
     * @param table flink表
     * @return 外部表描述
     */
    ExternalTableSpec create(ResolvedCatalogTable table);

    /**
     * 根据外部表内容创建外部表
     *
     * @param table flink表
     * @param options 外部表内容对应的option
     * @return 外部表描述
     */
    default ExternalTableSpec create(
            final ResolvedCatalogTable table, final Map<String, String> options) {
        // The default ignores options and delegates to the single-argument create.
        return create(table);
    }

    /**
     * 根据flink建表语句对应的CatalogTable删除外部表
     *
     * @param spec 待删除的表
     * @param table flink表对应的Map<String, String>属性
     */
    void drop(ExternalTableSpec spec, Map<String, String> table);

    /**
     * 根据外部表描述删除外部表
     *
     * @param spec 待删除的表
     * @param table flink表对应的Map<String, String>属性
     * @param externalCatalogProps 外部表内容对应的option
     */
    default void drop(
            ExternalTableSpec spec,
            Map<String, String> table,
            Map<String, String> externalCatalogProps) {
        // The default ignores externalCatalogProps and delegates to the two-argument drop.
        drop(spec, table);
    }
}
