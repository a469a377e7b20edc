// Stand-in for com.tiper.MaterialSpinner (material-spinner, not served by a Maven registry): a
// platform Spinner with the library's listener types, which hand the spinner itself to the app.
// Used from layouts (Context, AttributeSet) and from code: setAdapter / adapter, setSelection,
// setOnItemSelectedListener(OnItemSelectedListener), setOnItemClickListener(OnItemClickListener).
// Selection is reported as the platform Spinner reports it (after layout, when the selected
// position differs from the last one reported); a click is reported when the user picks an item
// from the spinner's list, after that item has been selected.

package com.tiper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class MaterialSpinner extends Spinner {

    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner parent, View view, int position, long id);

        void onNothingSelected(MaterialSpinner parent);
    }

    public interface OnItemClickListener {
        void onItemClick(MaterialSpinner parent, View view, int position, long id);
    }

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(MaterialSpinner.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(MaterialSpinner.this);
            }
        });
    }

    // The platform Spinner refuses setOnItemClickListener; its popup reports a picked item through
    // the listener set with setOnItemClickListenerInt.
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            setOnItemClickListenerInt(null);
            return;
        }
        setOnItemClickListenerInt(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(MaterialSpinner.this, view, position, id);
            }
        });
    }
}
