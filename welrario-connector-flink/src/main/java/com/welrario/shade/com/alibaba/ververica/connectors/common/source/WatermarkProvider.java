package com.welrario.shade.com.alibaba.ververica.connectors.common.source;

/** Common interface for supporting watermark. */
public interface WatermarkProvider {

    /** Get the latest watermark. */
    long getWatermark();

}
