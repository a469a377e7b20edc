package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the app usage log between two times, answered by AppManager.getUsageInfo.
 * The entries travel as a typed list rebuilt by CREATOR; no field of them is read in this tree.
 */
public class UsageInfo implements Parcelable {

    public static final Creator<UsageInfo> CREATOR = new Creator<UsageInfo>() {
        @Override
        public UsageInfo createFromParcel(Parcel in) {
            // Nothing is read here and nothing is written below; a field added later must be
            // written and read back in the same order.
            return new UsageInfo();
        }

        @Override
        public UsageInfo[] newArray(int size) {
            return new UsageInfo[size];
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
