/*
 * Coordinates an asynchronous card search across several slots. startSearch starts one polling
 * thread and adds one SlotMonitor per requested slot type. SlotMonitorFactory builds each monitor
 * from the Felica, RF card type, magnetic raw-data and external-reader values that the setters
 * stored beforehand, so the setters must be called before startSearch to take effect. SearchThread
 * calls poll on every monitor, pauses 10 ms and repeats until it is cancelled or the timeout
 * passes. When a monitor reports through ResultDispatcher, the others are released, the thread is
 * cancelled, both lists are cleared and the result goes to the listener carried in the
 * SearchResult.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 寻卡服务,管理卡槽监控器,并调度结果
 */
class CardSearchManager {

    /**
     * Non-null only while a search runs; a second startSearch while it is set keeps the running
     * thread and its original timeout and only adds monitors.
     */
    private SearchThread searchThread;
    private ResultDispatcher resultDispatcher = new ResultDispatcher();
    private static CardSearchManager instance;
    /**
     * Copy-on-write because the search thread reads its size and contents while startSearch and
     * stopAll change it on other threads under the class lock.
     */
    private List<SlotMonitor> slotMonitors = new CopyOnWriteArrayList<SlotMonitor>();
    /**
     * Distinct listeners, used only on timeout, so a listener shared by several requested slots is
     * notified once.
     */
    private HashSet<OnCardInfoListener> listeners = new HashSet<>();
    private boolean supportFelica;
    private MonitorComparator comparator = new MonitorComparator();
    private byte[] felicaSystemCode;
    private byte[] felicaRequestCode;
    private boolean magRawData;
    private RfCardTypeEnum rfCardType;
    /**
     * Passed to every monitor that is created; stopSearch resets it to null, so it has to be set
     * again before each search that needs it.
     */
    private ExternalReader externalReader = null;

    private CardSearchManager() {
    }

    /**
     * 获取自身实例
     *
     * @return 实例
     */
    public static CardSearchManager getInstance() {
        // Same class-object lock as startSearch, stopAll and onSlotResult, so concurrent first
        // calls still create a single instance.
        synchronized (CardSearchManager.class) {
            if (instance == null) {
                instance = new CardSearchManager();
            }
        }
        return instance;
    }

    /**
     * 开始寻卡
     *
     * @param cardSlots 卡槽类型
     * @param timeout   超时时间
     * @param listener  监听器
     */
    public void startSearch(HashSet<CardSlotTypeEnum> cardSlots, int timeout, OnCardInfoListener listener) {
        synchronized (CardSearchManager.class) {
            // 开启寻卡线程
            if (searchThread == null) {
                // The timeout is in seconds and counts from thread construction; 0 disables it
                // because run checks timeout > 0.
                searchThread = new SearchThread(timeout);
                searchThread.start();
            } else {
                LogUtils.warn("寻卡线程已开启");
            }

            //根据需要寻卡类型,增加对应的卡槽监控器
            for (CardSlotTypeEnum cardSlotType : cardSlots) {
                // The listener is registered inside the loop, so an empty slot set starts the
                // thread but registers no listener.
                listeners.add(listener);
                // The setting fields are passed as they are now; a later setter call replaces the
                // field but not the values already handed to this monitor.
                SlotMonitor monitor = SlotMonitorFactory.createMonitor(resultDispatcher, cardSlotType, listener,
                        externalReader, supportFelica, felicaSystemCode, felicaRequestCode, rfCardType, magRawData
                );
                slotMonitors.add(monitor);
            }
        }

    }

    /**
     * 停止寻卡,释放资源
     */
    public void stopSearch() {
        // With the reader cleared, the next search uses null for the external reader unless
        // setExternalReader is called again.
        externalReader = null;
        stopAll(null);
    }


    /**
     * 停止所有除指定外的监视器
     *
     * @param exceptOne 指定模块
     */
    private void stopAll(SlotMonitor exceptOne) {
        // cancel only sets a flag; the thread leaves its loop after the poll in progress returns,
        // so release can run while that poll is still executing.
        synchronized (CardSearchManager.class) {
            if (searchThread != null) {
                // 停止线程
                searchThread.cancel();
                searchThread = null;
            }
            // 释放资源
            stopOthers(exceptOne);
            // Both lists are cleared, including the excepted monitor, so a later startSearch
            // begins with no monitors and no listeners.
            listeners.clear();
            slotMonitors.clear();
        }
    }

    /**
     * Called only from stopAll with the lock held; the excepted monitor, matched with equals, is
     * the one whose result is being delivered and is left unreleased.
     */
    private void stopOthers(SlotMonitor exceptOne) {
        for (SlotMonitor monitor : slotMonitors) {
            if (exceptOne != null && monitor.equals(exceptOne)) {
                continue;
            }
            monitor.release();
        }
    }


    void setSupportFelica(boolean supportFelica) {
        this.supportFelica = supportFelica;
    }

    void setFelicaSystemCode(byte[] felicaSystemCode) {
        this.felicaSystemCode = felicaSystemCode;
    }

    void setFelicaRequestCode(byte[] felicaRequestCode) {
        this.felicaRequestCode = felicaRequestCode;
    }

    void setRfCardType(RfCardTypeEnum rfCardType) {
        this.rfCardType = rfCardType;
    }

    void setMagRawData(boolean magRawData) {
        this.magRawData = magRawData;
    }

    void setExternalReader(ExternalReader reader) {
        externalReader = reader;
    }

    /**
     * 寻卡线程
     * 遍历每个监控器,调用状态检查
     */
    private class SearchThread extends Thread {

        /**
         * Volatile so a cancel from another thread is seen by the loop without locking.
         */
        private volatile boolean stop = false;
        /**
         * Sorted snapshot owned by the search thread, rebuilt whenever the shared list's size
         * differs, e.g. after startSearch adds a monitor.
         */
        private List<SlotMonitor> copies;
        private final long start;
        private int timeout;

        SearchThread(int timeoutS) {
            timeout = timeoutS;
            // Wall-clock start; with timeoutS 30 the loop ends once more than 30000 ms have passed
            // since construction.
            start = System.currentTimeMillis();
            copies = new ArrayList<>();
        }

        void cancel() {
            stop = true;
        }

        @Override
        public void run() {
            LogUtils.debug("寻卡线程开启");
            while (!stop) {
                if (copies.size() != slotMonitors.size()) {
                    copies.clear();
                    copies.addAll(slotMonitors);
                    //排序,优先非接
                    Collections.sort(copies, comparator);
                }
                for (SlotMonitor monitor : copies) {
                    monitor.poll();
                    // Checked after every poll, so a cancel during a pass stops it before the next
                    // monitor is polled.
                    if (stop) {
                        copies.clear();
                        break;
                    }
                }
                if (stop) {
                    break;
                }
                // The timeout check follows this pause, so expiry is noticed at most one full pass
                // plus 10 ms late.
                SystemClock.sleep(10);
                // 超时未见,则停止
                if (timeout > 0 && System.currentTimeMillis() - start > timeout * 1000) {
                    copies.clear();
                    onTimeout();
                    break;
                }
            }
        }

        // 超时处理
        private void onTimeout() {
            LogUtils.debug("寻卡超时");
            // The listeners are copied first because stopSearch clears the set; the copy still
            // lets each one receive the timeout callback.
            final Iterator<OnCardInfoListener> iterator = new HashSet<OnCardInfoListener>(listeners).iterator();
            // Runs on the search thread itself: it releases every monitor and cancels this thread,
            // which then breaks out of run.
            stopSearch();
            while (iterator.hasNext()) {
                OnCardInfoListener listener = iterator.next();
                // -3 marks a timeout; no card info is given.
                OnCardInfoListener.class.cast(listener).onCardInfo(-3, null);
            }
        }
    }


    /**
     * 结果调度者,当监控器获取到结果后,通过此对象来通知
     * 外部监听器
     */
    private class ResultDispatcher implements SlotResultListener {

        @Override
        public void onSlotResult(SlotMonitor slotMonitor, SearchResult result) {
            LogUtils.debug("收到寻卡结果");
            // Same lock as starting and stopping, so a result cannot interleave with them; the
            // lock is reentrant, so stopAll may take it again.
            synchronized (CardSearchManager.class) {
                LogUtils.debug("关闭其它卡槽");
                //关闭其他模块
                stopAll(slotMonitor);
                // Runs with the lock held; the listener is the one the monitor was created with,
                // not an entry of the listeners set.
                result.getListener().onCardInfo(result.getResultCode(), result.getCardInfo());
            }
        }
    }

    /**
     * 监控器比较器
     * 按卡槽优先级,来排序监控器
     */
    static class MonitorComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            SlotMonitor monitor1 = (SlotMonitor) object1;
            SlotMonitor monitor2 = (SlotMonitor) object2;
            return compareMonitors(monitor1, monitor2);
        }

        public int compareMonitors(SlotMonitor monitor1, SlotMonitor monitor2) {
            if (monitor1 instanceof RfSlotMonitor) {
                return 1;
            }
            if (monitor1 instanceof IccSlotMonitor) {
                return 2;
            }
            if (monitor1 instanceof MscSlotMonitor) {
                return 3;
            }
            return 4;
        }
    }


}
