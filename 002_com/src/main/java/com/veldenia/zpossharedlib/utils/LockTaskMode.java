package com.veldenia.zpossharedlib.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Pins the task of the activity given to init (lock task / screen pinning) and unpins it again.
 */
public class LockTaskMode {

    private static final LockTaskMode ourInstance = new LockTaskMode();

    /**
     * Weak so the process-wide instance does not keep a finished activity alive; an empty
     * reference makes start and stop do nothing.
     */
    private WeakReference<Activity> mWeakActivity = new WeakReference<>(null);

    private LockTaskMode() {
    }

    public static LockTaskMode getInstance() {
        return ourInstance;
    }

    public void init(Activity activity) {
        // Replaces the previous activity, so only the latest one is pinned or unpinned.
        mWeakActivity = new WeakReference<>(activity);
    }

    public void startLockTask() {
        Activity activity = mWeakActivity.get();
        if (activity != null)
            activity.startLockTask();
    }

    public void stopLockTask() {
        Activity activity = mWeakActivity.get();
        if (activity != null)
            activity.stopLockTask();
    }
}
