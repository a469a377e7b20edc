// Stand-in for the detection result of the terminal's face detection service (a separate app),
// which is not available here. The device SDK passes it on without reading it.

package com.dorvovan.face.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no CREATOR, so it cannot be unparcelled.
 */
public class ResultInfo implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
