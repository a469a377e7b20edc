/*
 * Binds to a separate face detection service over Android binder, loads its model with a
 * caller-supplied Bundle, and relays init and detection results to the caller after remapping
 * their codes. The first initModel call only starts the bind; onServiceConnected then stores the
 * remote proxy, watches it for death and runs initialize with the saved params, and initCallback
 * reports the outcome to the saved listener. startFaceDetect and getVersion work only once that
 * proxy is set, and stopFaceDetect releases it and unbinds. The proxy, saved params, listener and
 * bound flag are shared between caller methods, the connection callbacks and the remote callbacks.
 */
package com.dorvovan.oaf.apiv3.face;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.aidl.FaceController;
import com.dorvovan.face.aidl.OnDetectListener;
import com.dorvovan.face.aidl.OnInitListener;
import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.OnFaceDetectListener;

public class FaceDeviceImpl implements FaceDevice {

    private Context context;
    /**
     * Remote proxy. It stays null until onServiceConnected runs, and stop, disconnect or binder
     * death set it back to null, so each remote call checks it first.
     */
    private FaceController cameraDecode;

    /**
     * Kept because binding completes asynchronously; onServiceConnected reads these later to run
     * initialize.
     */
    private Bundle modelParams;
    private OnFaceDetectListener initListener;

    /**
     * True after a successful bindService, and it gates unbindService in stopFaceDetect.
     */
    private boolean bound;

    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        // Holding the application context keeps the binding from being tied to the caller's
        // activity lifecycle.
        this.context = context.getApplicationContext();
    }

    @Override
    public void initModel(Bundle params, OnFaceDetectListener listener) {
        if (params == null || listener == null) {
            LogUtils.error("参数错误");
            return;
        }

        this.modelParams = params;
        this.initListener = listener;

        LogUtils.debug("绑定并初始化人脸服务");
        // With no proxy yet, this call binds and returns, and initialize runs later in
        // onServiceConnected. Once connected, later calls go straight to initialize below.
        if (cameraDecode == null) {
            if (context == null) {
                this.initListener.onInitResult(-1);
                return;
            }

            Intent intent = new Intent();
            intent.setClassName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");

            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", bound);
            // A failed bind is reported right away as -1; a successful one is reported later
            // through initCallback.
            if (!bound) {
                this.initListener.onInitResult(-1);
            }
            return;
        }

        try {
            LogUtils.info("开始初始化模型");
            // The returned code is only logged. The caller learns the outcome through
            // initCallback.
            int result = cameraDecode.initialize(modelParams, initCallback);
            LogUtils.info("初始化模型：{}", result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int startFaceDetect(final OnFaceDetectListener detectListener) {
        try {
            if (cameraDecode != null && detectListener != null) {
                LogUtils.info("--------------- 开始调用人脸识别 ----------------");
                int ret = cameraDecode.setDetectListener(new OnDetectListener.Stub() {
                    @Override
                    public void onDetect(int i, ResultInfo resultInfo) throws RemoteException {
                        LogUtils.error("人脸识别返回结果码：{}", i);
                        if (detectListener != null) {
                            // Each remote code is converted as for init; for example, -4 becomes
                            // -3001.
                            detectListener.onDetectResult(convertResultCode(i), resultInfo);
                        }
                    }
                });
                LogUtils.error("开始启动人脸识别：{}", ret);
                return convertResultCode(ret);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void stopFaceDetect() {
        try {
            if (cameraDecode != null) {
                // If release throws, the two fields below keep their values, but the unbind step
                // still runs.
                cameraDecode.release();
            }
            cameraDecode = null;
            initListener = null;
        } catch (RemoteException e){
            e.printStackTrace();
        }

        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public String getVersion() {
        if (cameraDecode == null) {
            return null;
        }
        try {
            return cameraDecode.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps service codes to API codes: 0 and -2 are unchanged, -5 becomes -3, -3 becomes -3999,
     * and -4, -6, -7, -8 become -3001 to -3004. Any other value, including positives, becomes -1.
     */
    private int convertResultCode(int orgCode) {
        int rlt = -1;
        switch (orgCode) {
            case 0:
                rlt = 0;
                break;
            case -2:
                rlt = -2;
                break;
            case -3:
                rlt = -3999;
                break;
            case -4:
                rlt = -3001;
                break;
            case -5:
                rlt = -3;
                break;
            case -6:
                rlt = -3002;
                break;
            case -7:
                rlt = -3003;
                break;
            case -8:
                rlt = -3004;
                break;
        }
        return rlt;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    // Clearing the proxy sends later calls down the not-connected path, so the
                    // next initModel binds again.
                    cameraDecode = null;
                }
            };
            try {
                service.linkToDeath(death, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            cameraDecode = FaceController.Stub.asInterface(service);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            bound = true;
            try {
                LogUtils.info("开始初始化模型");
                // Uses the params saved by the initModel call that started the bind.
                int result = cameraDecode.initialize(modelParams, initCallback);
                LogUtils.error("初始化模型：{}", result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("------------ 人脸服务已断开 ------------");
            // This also clears initListener, so any init result arriving after a disconnect is
            // dropped.
            context.unbindService(serviceConnection);
            bound = false;
            cameraDecode = null;
            initListener = null;
        }
    };

    private OnInitListener.Stub initCallback = new OnInitListener.Stub() {
        @Override
        public void onInit(int i) throws RemoteException {
            LogUtils.error("人脸服务初始化结果回调：{}", i);
            // initListener is null after stop or disconnect, so late results are ignored.
            if (initListener != null) {
                initListener.onInitResult(convertResultCode(i));
            }
        }
    };

}
