package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Usage statistics of a package, answered by AppManager.getUsageStats.
 * The entries travel as a typed list rebuilt by CREATOR; no field of them is read in this tree.
 */
public class UsageStats implements Parcelable {

    public static final Creator<UsageStats> CREATOR = new Creator<UsageStats>() {
        @Override
        public UsageStats createFromParcel(Parcel in) {
            // Nothing is read here and nothing is written below; a field added later must be
            // written and read back in the same order.
            return new UsageStats();
        }

        @Override
        public UsageStats[] newArray(int size) {
            return new UsageStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
