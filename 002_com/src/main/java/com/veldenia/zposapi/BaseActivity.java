/*
 * Closes the screen automatically after a caller-chosen number of seconds. onCreate reads the int
 * extra "timeout", onResume schedules finish when that value is positive, and finish drops the
 * pending callback. A zero value or a missing extra turns this off.
 */
package com.veldenia.zposapi;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.veldenia.zposlogerapi.ZLog;

import java.util.concurrent.TimeUnit;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "zPOS-api.lib";
    private int mTimeout  = 0;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);

        if (getIntent() != null) {
            mTimeout = getIntent().getIntExtra("timeout", 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTimeout > 0) {
            if (mHandler == null) mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZLog.add(TAG, "timeout finish activity");
                    finish();
                }
            }, TimeUnit.SECONDS.toMillis(mTimeout));
        }
    }

    @Override
    public void finish(){
        if (mHandler != null) {
            // Removing all pending callbacks keeps the delayed finish from running after the
            // activity has already been closed another way.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.finish();
    }

}
