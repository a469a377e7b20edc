/*
 * initModel takes a Bundle of settings, and both it and startFaceDetect take an
 * OnFaceDetectListener. Its two callbacks carry an int code each.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

/**
 * Face detection through the face service.
 */
public interface FaceDevice {
    void initModel(Bundle params, OnFaceDetectListener listener);
    int startFaceDetect(OnFaceDetectListener detectListener);
    void stopFaceDetect();
    String getVersion();
}
