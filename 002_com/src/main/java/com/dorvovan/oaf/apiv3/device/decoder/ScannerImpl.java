/*
 * Provides two scanning paths: camera scanning that runs in a bound remote service, and local
 * decoding of raw image frames. initScanner stores the config and listener and binds the service
 * on first use. onServiceConnected then pushes the config as a Bundle and reports the init result.
 * startScan passes a timeout and a callback stub to the service and translates codes through
 * convertResult. stopScan stops the service and unbinds, so initScanner must run again before the
 * next camera scan. decode keeps a DecoderFactory decoder in DecodeState while the frame size
 * stays the same; closeDecoder releases it.
 */
package com.dorvovan.oaf.apiv3.device.decoder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.HashSet;
import java.util.Set;

/**
 * 扫码
 */
class ScannerImpl implements Scanner {

    /**
     * Cache for local decoding: the frame size the decoder was built for, the symbology set it was
     * configured with, and the decoder itself. Width and height start at 0, and closeDecoder sets
     * them back to 0.
     */
    class DecodeState {
        int width, height;
        Set<SymbolEnum> symbols;
        Decoder decoder;
    }
    private final DecodeState state;
    
    private Context context;
    /**
     * Null until onServiceConnected runs, and set back to null by stopScan, binder death or
     * disconnect; initScanner and startScan pick their path by testing it.
     */
    private CameraDecode cameraDecode;
    private OnScannerListener listener;

    private ScannerCfgEntity config;

    ScannerImpl(Context context){
        LogUtils.error("ScannerImpl");
        // Holding the application context keeps the service binding independent of any single
        // activity's lifetime.
        this.context = context.getApplicationContext();
        state = new DecodeState();
    }

    @Override
    public void initScanner(ScannerCfgEntity config, OnScannerListener listener) {
        // If either argument is null the call does nothing and no init result is ever reported.
        if(config!=null && listener!=null) {
            try {
                LogUtils.error("initScanner");
                this.config = config;
                this.listener = listener;
                // On first use the init result comes later from onServiceConnected; once bound,
                // the config is applied here and 0 is reported synchronously.
                if (null == cameraDecode) {
                    LogUtils.debug("mCameraDecode == null");
                    if (null == context) {
                        LogUtils.debug("mContext == null");
                        // Clearing the field means later connection callbacks report nothing,
                        // while the caller's own listener still receives -1.
                        this.listener = null;
                        listener.onInitResult(-1);
                        return;
                    }
                    LogUtils.debug("bindService");
                    Intent intent = new Intent();
                    intent.setAction("com.dorvovan.cameradecode.service");
                    intent.setPackage("com.dorvovan.cameradecode.service");
                    // BIND_AUTO_CREATE starts the service if it is not running; setting both
                    // action and package makes the intent explicit.
                    context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                } else {
                    // The standard keys are written into the bundle from getCustomBundle,
                    // replacing any same-named entries in it; isNoDsp is the inverse of
                    // isNeedPreview.
                    Bundle cfg = (null == config.getCustomBundle()) ? new Bundle() : config.getCustomBundle();
                    cfg.putBoolean("is_use_front_ccd", config.isUsedFrontCcd());
                    cfg.putBoolean("is_bluk_mode", config.isBulkMode());
                    cfg.putInt("interval", config.getInterval());
                    cfg.putBoolean("is_auto_focus", config.isAutoFocus());
                    cfg.putBoolean("isNoDsp", !config.isNeedPreview());
                    cameraDecode.setParams(cfg);
                    listener.onInitResult(0);
                }
            } catch (RemoteException e) {
                // A failed setParams is only printed, and the listener then receives no init
                // result.
                e.printStackTrace();
            }
        }
    }

    /**
     * 结果描述转换
     * */
    private int convertResult(int retCode) {
        // Codes 0, -2 and -3 pass through, -5 becomes -2001, and every other value becomes -1; for
        // example, -4 maps to -1.
        switch (retCode) {
            case 0:
                retCode = 0;
                break;
            case -2:
                retCode = -2;
                break;
            case -3:
                retCode = -3;
                break;
            case -5:
                retCode = -2001;
                break;
            default:
                retCode = -1;
                break;
        }
        return retCode;
    }

    @Override
    public int startScan(int timeout, final OnScannerListener scanListener) {
        try {
            LogUtils.debug("startScan");
            // Bad arguments return -2 without touching the listener; a missing service both calls
            // the listener with -1 and returns -1.
            if (timeout < 0 || scanListener == null) {
                return -2;
            } else if (null == cameraDecode) {
                scanListener.onScannerResult(-1, null);
                return -1;
            } else {
                // The stub methods are invoked by the service through binder, so scanListener is
                // called from a binder thread rather than the caller's thread.
                int retCode = cameraDecode.startDecode(timeout, new OnDecodeListener.Stub() {
                    @Override
                    public void onDecode(int retCode, String ret) {
                        LogUtils.debug("startScan callback retCode:{}", retCode, ret);
                        scanListener.onScannerResult(convertResult(retCode), ret);
                    }

                    @Override
                    public void onDecodeWithExtra(int retCode, String type, String ret) throws RemoteException {
                        LogUtils.debug("startScan callback02 retCode:{} type:{}", retCode, type, ret);
                    }

                    @Override
                    public void onDecodeWithData(int retCode, String type, byte[] ret) throws RemoteException {
                        LogUtils.debug("startScan callback03 retCode:{} type:{}", retCode, type, ByteUtils.byteArray2HexString(ret));
                        scanListener.onScannerResult(convertResult(retCode), ByteUtils.byteArray2HexString(ret));
                    }
                });
                // This return only says whether decoding started; the barcode itself arrives later
                // through the stub.
                return convertResult(retCode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        try {
            // After this method cameraDecode is null, so startScan returns -1 until initScanner
            // binds again; the listener field is left as it is.
            if (null == cameraDecode) {
                return;
            }
            LogUtils.error("mCameraDecode");
            cameraDecode.stop();
            cameraDecode = null;
            if (context != null) {
                LogUtils.error("unbindService");
                try {
                    context.unbindService(connection);
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {
                // If the service process dies, cameraDecode is cleared so startScan fails with -1
                // instead of calling a dead binder; this path does not notify the listener.
                service.linkToDeath(new IBinder.DeathRecipient() {

                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        cameraDecode = null;
                    }
                }, 0);
                cameraDecode = CameraDecode.Stub.asInterface(service);
                Bundle cfg;
                // config is non-null here because initScanner binds only after storing a non-null
                // config.
                if (null == config.getCustomBundle()) {
                    cfg = new Bundle();
                    LogUtils.error("Scanner not custom");
                } else {
                    cfg = config.getCustomBundle();
                    LogUtils.error("Scanner custom");
                }
                cfg.putBoolean("is_use_front_ccd", config.isUsedFrontCcd());
                cfg.putBoolean("is_bluk_mode", config.isBulkMode());
                cfg.putInt("interval", config.getInterval());
                cfg.putBoolean("is_auto_focus", config.isAutoFocus());
                cfg.putBoolean("isNoDsp", !config.isNeedPreview());
                cameraDecode.setParams(cfg);
                // The listener may already have been dropped by onServiceDisconnected, in which
                // case the config is applied silently.
                if (listener != null) {
                    listener.onInitResult(0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.error("onServiceDisconnected");
            // The listener receives -1 once and is then dropped, so a later reconnection applies
            // the config without reporting.
            cameraDecode = null;
            if (listener != null) {
                listener.onInitResult(-1);
            }
            listener = null;
        }
    };

    @Override
    public String decode(byte[] data, int width, int height) {
        // Fourteen symbologies form the default set; INT25 is absent, so this overload never asks
        // for interleaved 2 of 5.
        Set<SymbolEnum> symbols = new HashSet<>(64);
        symbols.add(SymbolEnum.CODABAR);
        symbols.add(SymbolEnum.CODE39);
        symbols.add(SymbolEnum.CODE93);
        symbols.add(SymbolEnum.CODE128);
        symbols.add(SymbolEnum.PDF417);
        symbols.add(SymbolEnum.QR);
        symbols.add(SymbolEnum.DATAMATRIX);
        symbols.add(SymbolEnum.RSS);
        symbols.add(SymbolEnum.EAN8);
        symbols.add(SymbolEnum.UPCE0);
        symbols.add(SymbolEnum.UPCE1);
        symbols.add(SymbolEnum.UPCA);
        symbols.add(SymbolEnum.EAN13);
        symbols.add(SymbolEnum.COMPOSITE);
        return decode(symbols, data, width, height);
    }

    @Override
    public String decode(Set<SymbolEnum> symbols, byte[] data, int width, int height) {
        // A zero width or height passes this check; null data returns null without touching the
        // cached decoder.
        if(data == null || width < 0 || height < 0) {
            return null;
        }

        // The decoder is reused only when both dimensions match, and the symbols argument is then
        // ignored. For example, a 640x480 call with QR followed by a 640x480 call with CODE128
        // still scans for QR only.
        if(width == state.width && height==state.height && state.decoder != null) {
            // 不需要重新创建 Decoder
        } else {
            state.width = width;
            state.height = height;
            state.decoder = DecoderFactory.create(width, height);

            // A null set leaves state.symbols unchanged (null after closeDecoder), and that value
            // goes to configure; ZbarDecoder treats null as its property-driven default.
            if(symbols != null) {
                // The caller's set is copied so later changes to it do not alter the cache; the
                // two-way containsAll check replaces the copy only when the contents differ.
                if(state.symbols == null) {
                    state.symbols = new HashSet<>(symbols);
                }

                // 判断码制是否一致
                if(!(state.symbols.containsAll(symbols) && symbols.containsAll(state.symbols)))
                    state.symbols = new HashSet<>(symbols);
            }
            // configure runs only on a freshly created decoder, never on a reused one.
            state.decoder.configure(state.symbols);
        }
        // The result is null when nothing is decoded.
        String result = state.decoder.scan(data, width, height);
        LogUtils.debug("解码结果 {}", result);
        return result;
    }

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        // Nulling the decoder and zeroing the size forces the next decode to create and configure
        // a new decoder from that call's symbols.
        if(state.symbols != null) {
            state.symbols.clear();
            state.symbols = null;
        }
        if(state.decoder != null) {
            state.decoder.release();
            state.decoder = null;
        }
        state.height = state.width = 0;
    }
}
