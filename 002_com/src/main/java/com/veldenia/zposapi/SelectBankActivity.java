/*
 * Lets the user pick one entry from Operation.INSTANCE.getAvailableCards and reports the choice
 * through a LocalBroadcastManager broadcast with action "zposapiSelectCards". The extra "index"
 * carries the tapped row position, or -1 when Cancel is pressed, and the activity then finishes.
 * Back is ignored, and the window is shown over the lock screen once it is attached. If the
 * inherited timeout closes the activity, no broadcast is sent.
 */
package com.veldenia.zposapi;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldenia.zposapi.listview.ListViewSimpleAdapter;
import com.veldenia.zposlogerapi.ZLog;

public class SelectBankActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView = null;
    private ListViewSimpleAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zposapi_activity_select);

        TextView tvDes =  findViewById(R.id.zposapi_tv_title);
        tvDes.setText(getString(R.string.zposapi_title_select_bank));

        mListView =  findViewById(R.id.zposapi_lv_select);
        initListView();

    }

    private void initListView() {

        mAdapter = new ListViewSimpleAdapter(this);
        // addAll replaces the adapter's contents and notifies the list, so row positions match
        // indexes in the list returned by getAvailableCards.
        mAdapter.addAll(Operation.INSTANCE.getAvailableCards());

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        Button btCancelTrans = (Button) findViewById(R.id.zposapi_bt_cancel);
        // The listener is set again on each resume; each assignment replaces the previous one, so
        // the behaviour stays the same.
        btCancelTrans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("zposapiSelectCards");
                // -1 tells the receiver that nothing was chosen; real selections start at 0.
                intent.putExtra("index", -1);

                LocalBroadcastManager.getInstance(SelectBankActivity.this).sendBroadcast(intent);
                finish();
            }

        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent("zposapiSelectCards");
        // The ListView position is also the index into the card list; for example, tapping the
        // third row sends 2.
        intent.putExtra("index", position);

        LocalBroadcastManager.getInstance(SelectBankActivity.this).sendBroadcast(intent);
        finish();

      }

    // Back button is ignored; selection must be made or cancelled explicitly
    @Override
    public void onBackPressed() {
    }


    /**
     * On API 27 and later, the activity-level calls replace the window flags those versions
     * deprecate, and requestDismissKeyguard asks to dismiss the keyguard with no callback. Older
     * versions get the matching window flags plus keep-screen-on.
     */
    protected void allowOnLockScreen() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ZLog.add(TAG, "allowOnLockScreen v1");
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            ZLog.add(TAG, "allowOnLockScreen v2");
            getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This runs once the window exists, because the flags and the keyguard request apply to
        // that window.
        allowOnLockScreen();
    }
}
