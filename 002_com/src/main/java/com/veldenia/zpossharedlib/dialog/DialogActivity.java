/*
 * Shows a modal dialog built from a Bundle made by params(): a header, a subject, an icon chosen
 * by Style and a button set chosen by Buttons. The pressed button comes back as a result code,
 * with the subject in the result intent. Callers must nest that Bundle in the launch intent's
 * extras under the key "CABN". Each button, the timeout and a missing Bundle all end through
 * setResultDialog, which stops the lock task mode started in onCreate, sets the result and
 * finishes. An optional timeout in seconds ends the dialog with RESULT_UNKNOWN, and neither Back
 * nor a touch outside closes it.
 */
package com.veldenia.zpossharedlib.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldenia.zpossharedlib.R;
import com.veldenia.zpossharedlib.utils.LockTaskMode;

public class DialogActivity extends Activity {

    // key of the nested bundle that carries the dialog parameters
    private final String CUSTOM_ACTIVITY_BUNDLE_NAME = "CABN";
    /**
     * Inside this class RESULT_OK means 3, hiding Activity.RESULT_OK; callers must compare against
     * these DialogActivity constants.
     */
    public static final int RESULT_YES = 1;
    public static final int RESULT_NO = 2;
    public static final int RESULT_OK = 3;
    public static final int RESULT_CANCEL = 4;
    public static final int RESULT_UNKNOWN = 5;

    private String subject = null;
    Handler mHandler;
    /**
     * One Runnable instance so onDestroy removes exactly the callback that was posted.
     */
    private final Runnable timeoutRunnable = this::setResultUnknown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);
        setFinishOnTouchOutside(false);

        LockTaskMode.getInstance().init(this);
        // Lock task mode stays on until setResultDialog stops it when a result is chosen.
        LockTaskMode.getInstance().startLockTask();

        Bundle params = getIntent().getExtras().getBundle(CUSTOM_ACTIVITY_BUNDLE_NAME);
        if (params != null) {

            // Close dialog by timeout
            int timeOut = params.getInt("timeOut");
            // A missing key reads as 0, so only a positive value arms the timer.
            if (timeOut > 0) {
                mHandler = new Handler();
                // Seconds become milliseconds, e.g. 15 gives a 15000 ms delay.
                mHandler.postDelayed(timeoutRunnable, timeOut * 1000);
            }

            // Header
            TextView textViewHeader = (TextView) findViewById(R.id.textViewHeader);
            textViewHeader.setText(params.getString("header"));

            // Subject
            this.subject = params.getString("subject");
            TextView textViewSubject = (TextView) findViewById(R.id.textViewSubject);
            textViewSubject.setText(this.subject);

            // Buttons
            Button buttonYes = (Button) findViewById(R.id.buttonYes);
            buttonYes.setOnClickListener((android.view.View v) -> {
                setResultYes();
            });

            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            buttonNo.setOnClickListener((android.view.View v) -> {
                setResultNo();
            });

            Button buttonOk = (Button) findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener((android.view.View v) -> {
                setResultOk();
            });

            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener((android.view.View v) -> {
                setResultCancel();
            });

            LinearLayout spacer1 = (LinearLayout) findViewById(R.id.spacer1);
            LinearLayout spacer2 = (LinearLayout) findViewById(R.id.spacer2);
            // Only the buttons and spacers for the chosen set are made visible here.
            Buttons buttons = (Buttons) params.getSerializable("buttons");
            switch (buttons) {
                case Yes_No:
                    buttonYes.setVisibility(View.VISIBLE);
                    spacer1.setVisibility(View.VISIBLE);
                    buttonNo.setVisibility(View.VISIBLE);
                    break;
                case Yes_No_Cancel:
                    buttonYes.setVisibility(View.VISIBLE);
                    spacer1.setVisibility(View.VISIBLE);
                    buttonNo.setVisibility(View.VISIBLE);
                    spacer2.setVisibility(View.VISIBLE);
                    buttonCancel.setVisibility(View.VISIBLE);
                    break;
                // A single OK button gets no spacer.
                case Ok:
                    buttonOk.setVisibility(View.VISIBLE);
                    break;
            }

            // Style
            Style style = (Style) params.getSerializable("style");
            ImageView icon = (ImageView) findViewById(R.id.icon);
            switch (style) {
                case Error:
                    icon.setImageResource(R.drawable.ic_error);
                    break;
                case Warning:
                    icon.setImageResource(R.drawable.ic_warning);
                    break;
                case Info:
                    icon.setImageResource(R.drawable.ic_info);
                    break;
                case Question:
                    icon.setImageResource(R.drawable.ic_question);
                    break;
            }
        } else {
            // Without parameters the dialog ends at once with RESULT_UNKNOWN.
            setResultUnknown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback keeps the timeout from firing after the activity is destroyed.
        if (mHandler != null) mHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back button is ignored
    }

    private void setResultDialog(int result) {
        LockTaskMode.getInstance().stopLockTask();
        Intent intent = new Intent();
        intent.putExtra("subject", subject);
        setResult(result, intent);
        finish();
    }

    private void setResultUnknown() {
        setResultDialog(DialogActivity.RESULT_UNKNOWN);
    }

    private void setResultYes() {
        setResultDialog(DialogActivity.RESULT_YES);
    }

    private void setResultNo() {
        setResultDialog(DialogActivity.RESULT_NO);
    }

    private void setResultOk() {
        setResultDialog(DialogActivity.RESULT_OK);
    }

    private void setResultCancel() {
        setResultDialog(DialogActivity.RESULT_CANCEL);
    }

    public void hideNavBar() {
        Window w = getWindow();
        WindowManager.LayoutParams attrs = w.getAttributes();
        // Immersive mode with a hidden navigation bar, reapplied in each onResume.
        attrs.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_IMMERSIVE |
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        w.setAttributes(attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavBar();
    }

    public enum Buttons {Yes_No, Yes_No_Cancel, Ok}

    public enum Style {Error, Warning, Info, Question}

    public static Bundle params(String header, String subject, Buttons buttons, Style style) {
        // A timeout of 0 means the dialog never closes by itself.
        return DialogActivity.params(header, subject, buttons, style, 0);
    }

    public static Bundle params(String header, String subject, Buttons buttons, Style style, int timeOut) {
        Bundle args = new Bundle();
        args.putString("header", header);
        args.putString("subject", subject);
        args.putInt("timeOut", timeOut);
        // Both enums are stored as Serializable and read back with getSerializable and a cast in
        // onCreate.
        args.putSerializable("buttons", buttons);
        args.putSerializable("style", style);

        return args;
    }

}
