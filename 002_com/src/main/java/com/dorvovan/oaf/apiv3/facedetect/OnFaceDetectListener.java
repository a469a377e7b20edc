/*
 * Both callbacks carry an int code, and the detection one adds a ResultInfo from the face library.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

/**
 * Face detection callbacks.
 */
public interface OnFaceDetectListener {
    void onInitResult(int retCode);
    void onDetectResult(int retCode, ResultInfo resultInfo);
}
