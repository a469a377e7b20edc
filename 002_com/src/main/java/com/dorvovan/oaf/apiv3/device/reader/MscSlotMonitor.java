/*
 * Reads magnetic stripe swipes. The constructor resets the reader, and each poll() reads three
 * track buffers and unpacks a packed status word. For a valid card it fills a CardInfoEntity with
 * the track text. Unless raw mode is set, it also fills the card number, expiry, service code,
 * chip flag and per-track errors. The monitor then closes the reader itself before handing a
 * SearchResult to the SlotResultListener.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * 磁条卡槽轮询监视器。
 *
 * 扫到磁条卡后关闭磁条卡槽并通过 onSlotResult 回调上层。
 */
class MscSlotMonitor implements SlotMonitor {

    private final OnCardInfoListener listener;
    private final CardInfoEntity cardInfo;
    private final SlotResultListener callback;
    /**
     * This field is static, so every instance reads the flag set by the most recently constructed
     * monitor.
     */
    private static Boolean rawData;

    MscSlotMonitor(SlotResultListener callback, OnCardInfoListener listener, boolean isRawData) {
        this.listener = listener;
        this.cardInfo = new CardInfoEntity();
        // Close, open and clear run in that order, so the search starts on a freshly opened and
        // cleared reader.
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();
        MscSlotMonitor.rawData = isRawData;
        this.callback = callback;
        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void poll() {
        // 每个轨道缓冲区 512 字节
		byte[] y_buf_T1 = new byte[512];
        byte[] y_buf_T2 = new byte[512];
        byte[] y_buf_T3 = new byte[512];
		// The return value packs four status bytes: bits 24-31 for the card, 16-23 for track 1,
		// 8-15 for track 2 and 0-7 for track 3, as unpacked below.
		int iRet = Ddi.ddi_mag_read(y_buf_T1, y_buf_T2, y_buf_T3);

		// 磁条卡寻卡状态机，仅在读到卡时停止，否则继续等待用户刷卡
		byte Valid_T1;
		byte Valid_T2;
		byte Valid_T3;
		byte Valid_Card;
		Valid_T3 = (byte)((iRet)  & 0xFF);				// LV3有效标记
		Valid_T2 = (byte)((iRet>>8)  & 0xFF);			// LV2有效标记
		Valid_T1 = (byte)((iRet>>16) & 0xFF);			// LV1有效标记
		Valid_Card = (byte)((iRet>>24) & 0xFF);			// 卡有效标记
		// A return of -8 only notifies onSwipeIncorrect and leaves the reader open for the next
		// poll. Small negative returns such as -1 have 0xFF in their top byte, so their card byte
		// is -1 and they are ignored.
		if (iRet == (-8)) {
			if (listener != null) {
				listener.onSwipeIncorrect();
			}
		} else if (Valid_Card != (-1)) {
            cardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;

            int iCount;
            // Each track is NUL-terminated within its 512-byte buffer. The empty loop counts bytes
            // up to the first zero: a 37-character track gives iCount 37 and a 37-byte copy, while
            // an empty track leaves the field as it was.
            for (iCount = 0; iCount < 512 && 0 != y_buf_T1[iCount]; iCount++) {
            }
            if (iCount > 0) {
                byte[] bytes = Arrays.copyOfRange(y_buf_T1, 0, iCount);
                cardInfo.tk1 = (ByteUtils.asciiByteArray2String(bytes));
            }
            for (iCount = 0; iCount < 512 && 0 != y_buf_T2[iCount]; iCount++) {
            }
            if (iCount > 0) {
                byte[] bytes = Arrays.copyOfRange(y_buf_T2, 0, iCount);
                cardInfo.tk2 = (ByteUtils.asciiByteArray2String(bytes));
            }
            for (iCount = 0; iCount < 512 && 0 != y_buf_T3[iCount]; iCount++) {
            }
            if (iCount > 0) {
                byte[] bytes = Arrays.copyOfRange(y_buf_T3, 0, iCount);
                cardInfo.tk3 = (ByteUtils.asciiByteArray2String(bytes));
            }

            if (!rawData) {
                // The card number is track 2 up to the first '=', or else up to the first 'D' in
                // either case. For example, "1234567890123456=2512101" gives "1234567890123456".
                // If track 2 has 13 characters or fewer, or the separator is at index 0, the
                // number stays unset.
                if (cardInfo.getTk2() != null && cardInfo.getTk2().length() > 13) {
                    int index = cardInfo.getTk2().indexOf("=");
                    if (index > 0) {
                        cardInfo.cardNo = cardInfo.getTk2().substring(0, index);
                    } else {
                        String tk2Temp = cardInfo.getTk2().toUpperCase();
                        index = tk2Temp.indexOf("D");
                        if (index > 0) {
                            cardInfo.cardNo = cardInfo.getTk2().substring(0, index);
                        }
                    }
                }
                // Parse expired date and service code for swiped card
                if (!TextUtils.isEmpty(cardInfo.getTk2())) {
                    // Expiry, service code and chip flag all come from track 2. Track 3 is
                    // consulted, for the chip flag only, when track 2 is empty.
                    cardInfo.expiredDate = CardDataParser.getExpiredDate(cardInfo.getTk2());
                    cardInfo.serviceCode = CardDataParser.getServiceCode(cardInfo.getTk2());
                    cardInfo.isICC = CardDataParser.parseIcc(cardInfo.getTk2());
                } else if (!TextUtils.isEmpty(cardInfo.getTk3())) {
                    cardInfo.isICC = CardDataParser.parseIcc(cardInfo.getTk3());
                }

                // 将读卡器错误码映射到 TrackError 传到上层处理
                switch (Valid_T1) {
                    case ((byte) 0):    break;
                    case ((byte) 1):    cardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;     break;	//无有效轨道(读轨道错)
                    case ((byte) 3):    cardInfo.tk1ErrInfo = TrackErrorEnum.PARITY_ERROR;   break;	//奇偶校验错误
                    case ((byte) 4):    cardInfo.tk1ErrInfo = TrackErrorEnum.LRC_ERROR;      break;	//LRC校验错误
                    case ((byte) 5):    cardInfo.tk1ErrInfo = TrackErrorEnum.NO_STRIPE;      break;	//没有磁条
                    default:			cardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR; break;
                }
                switch (Valid_T2) {
                    case ((byte) 0):    break;
                    case ((byte) 1):    cardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;     break;	//无有效轨道(读轨道错)
                    case ((byte) 3):    cardInfo.tk2ErrInfo = TrackErrorEnum.PARITY_ERROR;   break;	//奇偶校验错误
                    case ((byte) 4):    cardInfo.tk2ErrInfo = TrackErrorEnum.LRC_ERROR;      break;	//LRC校验错误
                    case ((byte) 5):    cardInfo.tk2ErrInfo = TrackErrorEnum.NO_STRIPE;      break;	//没有磁条
                    default:			cardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR; break;
                }
                switch (Valid_T3) {
                    case ((byte) 0):    break;
                    case ((byte) 1):    cardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;     break;	//无有效轨道(读轨道错)
                    case ((byte) 3):    cardInfo.tk3ErrInfo = TrackErrorEnum.PARITY_ERROR;   break;	//奇偶校验错误
                    case ((byte) 4):    cardInfo.tk3ErrInfo = TrackErrorEnum.LRC_ERROR;      break;	//LRC校验错误
                    case ((byte) 5):    cardInfo.tk3ErrInfo = TrackErrorEnum.NO_STRIPE;      break;	//没有磁条
                    default:			cardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR; break;
                }
            }

            // Any track error turns the result into -5999 while still delivering the parsed data.
            // In raw mode no errors are recorded, so on a fresh entity the code stays 0.
            int resultCode = 0;
            if (cardInfo.getTk1ErrInfo() != null
                    || cardInfo.getTk2ErrInfo() != null
                    || cardInfo.getTk3ErrInfo() != null) {
                resultCode = -5999;
            }

            // 磁条扫描到之后即终止
            release();
            // The reader is already cleared and closed by the time the callback runs.
            callback.onSlotResult(this, new SearchResult(
                    resultCode,
                    cardInfo,
                    listener
            ));
        }
    }

    @Override
    public void release() {
        LogUtils.debug("磁条卡槽关闭");
        // Clearing before closing drops any unread track data held by the reader.
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }
}
