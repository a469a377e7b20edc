package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽监控器
 */
public interface SlotMonitor {
    /**
     * 释放占用资源
     */
    void release();

    /**
     * 轮询是否可取得状态
     */
    void poll();
}
