package com.welrario.shade.com.alibaba.ververica.connectors.common.external;

/** Interface for external catalog manager. */
public interface ExternalCatalogManager {

    /**
     * Returns the extra external catalog id.
     *
     * @return extra external catalog id.
     */
    String identifier();

    /**
     * 外部表的实体是否存储表的option中（如iceberg类的表不会将其实体存储到option中，而是调用create接口去远程创建对应的表并返回一个唯一的标识，该标识也不会放到option，而是在调用drop接口时传入）
     *
     * @return true:存储，false：不存储，则在表创建和销毁时调用远程接口
     */
    boolean isExternalTableStored();
}
