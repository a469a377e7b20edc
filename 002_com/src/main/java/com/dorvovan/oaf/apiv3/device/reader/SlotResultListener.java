/*
 * Callback a slot monitor uses to hand its search result upward.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 寻到卡后的结果监听器,将结果调度给更高一层
 */
public interface SlotResultListener {

    void onSlotResult(SlotMonitor slotMonitor, SearchResult result);

}
