/*
 * Builds, sends and parses framed messages exchanged with an external device over a CommInterface.
 * formFrameData and formExtendFrameData lay out a frame, and the senders write it to the port. The
 * frame is four SOH bytes, frame id, command, a length and data when data is set (extended frames
 * add an extended command byte), an ETX for some frame ids, and a checksum byte from
 * ExternalFrameData. Polling loops then read replies into a ByteBuffer and run one of two
 * byte-by-byte parsers over everything buffered: one fills a given ExternalFrameData, the other
 * stores the first checksum-valid frame in mRecvCmdFrame and the next in mRecvTextFrame. Most
 * methods return 0 for success, -1 for failure, -2 for a bad argument, -3 for timeout and -6 for
 * cancel. The frame fields and the cancel flag are shared by every exchange on an instance,
 * including the background thread of the listener form of sendFrameData.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * 外设通讯接口
 */
public class ExternalComm {

    /**
     * Frame id of frames that carry only a command and a checksum; the parsers jump from the
     * command straight to the checksum step for it.
     */
    private final static byte CMD_FRAME = 0x13;
    private final static byte FRAME_ACK_OK = 0x20;
    /**
     * Command value that each receive path treats as a failed frame and turns into -1.
     */
    private final static byte FRAME_DATA_ERR = 0x2F;
    private final static byte FRAME_CMD_OK = -12;
    private final static byte FRAME_CMD_ERR = -13;
    /**
     * These three commands are checked only by the listener form of sendFrameData.
     */
    private final static byte FRAME_CMD_PIN_INPUT_OK = -27;
    private final static byte FRAME_CMD_PIN_ENCRYPT_ERR = -28;
    private final static byte FRAME_CMD_PIN_CANCEL = -68;
    private CommInterface mComm;
    /**
     * Last frame built for sending; each sender replaces it before forming the bytes.
     */
    private ExternalFrameData mSendFrameData;
    /**
     * First checksum-valid frame stored by the two-frame parseFrame in an exchange. The parser
     * stores into this field only while it is null, so each sender sets it and mRecvTextFrame to
     * null before exchanging.
     */
    private ExternalFrameData mRecvCmdFrame;
    private ExternalFrameData mRecvTextFrame;
    /**
     * Results of receiveAckFrame and receiveTextFrame; each call replaces its own frame, and
     * sectionFrameData copies its reply from mTextFrame.
     */
    private ExternalFrameData mAckFrame;
    private ExternalFrameData mTextFrame;
    /**
     * Set by cancel() and polled by each read loop; every loop resets it to false on entry.
     */
    private boolean mIsCancel = false;

    public ExternalComm(CommInterface comm) {
        mComm = comm;
    }

    /**
     * 解析单个数据帧
     *
     * @param inputData 待解析数据
     * @param valueInfo 解析结果
     * @return 0 成功，-1 校验失败，-2 参数错误
     */
    private int parseFrame(ByteBuffer inputData, ExternalFrameData valueInfo) {
        // State machine over the buffered bytes: step 0 waits for SOH (1), 1 takes the frame id, 2
        // the command, 3 the length, 4 the data, 5 the ETX (3) and 6 the checksum. A return of 0
        // means no length or checksum error was found, not that a whole frame was seen, since
        // running out of bytes at any step also returns 0.
        int step = 0;
        int i = 0;
        int rxlen = 0;
        byte[] tmp = null;
        if (inputData == null) {
            return -2;
        }
        ((Buffer) inputData).flip();
        // The flip above puts the buffer in read mode from index 0, so every call rescans all
        // bytes still held, including ones an earlier call already read.
        while (inputData.hasRemaining()) {

            byte data = inputData.get();
            switch (step) {
                case 0:
                    if (data == 1) {
                        // 记录SOH
                        valueInfo.setSoh(data);
                        step++;
                    } else {
                        // Bytes before an SOH are dropped: compact plus flip removes everything
                        // consumed so far, this byte included, and the scan goes on from the front
                        // of what is left.
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d",
                                data, step));
                        inputData.compact();         // 压缩BUFF，同时将POSITON设非COMPLETE位置
                        ((Buffer) inputData).flip();
                    }
                    break;
                case 1:
                    // Repeated SOH bytes are skipped, which lets the four SOH bytes written by
                    // formFrameData be read as one header.
                    if (data == 1) {
                        break;
                    }
                    // Only frame ids 18, CMD_FRAME and 21 are accepted; any other byte is dropped
                    // with the bytes consumed before it while step stays 1, so the next byte is
                    // tried as a frame id.
                    if ((data != 18) && (data != CMD_FRAME) && (data != 21)) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d",
                                data, step));
                        inputData.compact();
                        ((Buffer) inputData).flip();
                        break;
                    }

                    valueInfo.setFrameId(data);
                    step++;
                    break;
                case 2:
                    valueInfo.setCmd(data);
                    if (valueInfo.getFrameId() == CMD_FRAME) {
                        step = 6;
                    } else {
                        i = 0;
                        rxlen = 0;
                        step++;
                    }
                    break;
                case 3:
                    // 帧ID 21 使用2字节长度
                    if (valueInfo.getFrameId() == 21) {
                        // Frame id 21 has a big-endian two-byte length: bytes 0x01 then 0x05 give
                        // rxlen 1 after the first pass and (1 << 8) | 5 = 261 after the second.
                        rxlen = (rxlen << 8) | (data & 0xFF);
                        i++;
                        if (i < 2) {
                            break;
                        }
                    } else {
                        rxlen = (data & 0xFF);
                    }

                    // In extended frames the extended command byte follows the length and counts
                    // toward it, so a length byte of 5 means one extended command byte and 4 data
                    // bytes. If that byte has not arrived, 0 is returned and the partial frame
                    // stays buffered.
                    if (valueInfo.getCmd() == ExternalConstant.CMD_EXTEND_DD) {
                        if (!inputData.hasRemaining()) {
                            return 0;
                        }
                        valueInfo.setExtCmd(inputData.get());
                        rxlen = rxlen - 1;
                    }

                    // Only the extended case can go below zero: a length byte of 0 minus the
                    // extended command byte gives -1.
                    if (rxlen < 0) {
                        LogUtils.debug("invalid frame length {}", rxlen);
                        return -1;
                    }
                    tmp = new byte[rxlen];
                    i = 0;
                    step++;
                    // An empty payload stores an empty array and skips the data step, going
                    // straight to the ETX check.
                    if (rxlen == 0) {
                        valueInfo.setData(tmp);
                        step++;
                    }
                    break;
                case 4:
                    // Bytes are collected until rxlen are held; the data is set on the frame only
                    // once complete.
                    tmp[i] = data;
                    i++;
                    if (i >= rxlen) {
                        step++;
                        i = 0;
                        valueInfo.setData(tmp);
                    }
                    break;
                case 5:
                    // Any byte other than ETX restarts the search for SOH and drops the bytes of
                    // the broken frame.
                    if (data == 3) {
                        valueInfo.setEtx(data);
                        step++;

                    } else {
                        step = 0;
                        inputData.compact();
                        ((Buffer) inputData).flip();
                    }
                    break;
                case 6:
                    // The expected value is whatever valueInfo.getSum() returns for the fields set
                    // so far; a mismatch drops the consumed bytes and returns -1. On a match step
                    // stays 6, so any later byte is compared with the same sum.
                    if (valueInfo.getSum() != data) {
                        LogUtils.debug("命令解析失败");
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x",
                               data, valueInfo.getSum()));
                        inputData.compact();
                        ((Buffer) inputData).flip();
                        return -1;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Polls every 50 ms, reading at most 8 bytes per poll into a 64-byte buffer parsed into
     * mAckFrame. A timeout above 0 is in milliseconds and 0 waits without limit. It returns after
     * the first read that yields bytes, with the parser's result or -1 for a FRAME_DATA_ERR
     * command; -3 means timeout, -6 cancel and -1 a failed read.
     */
    public int receiveAckFrame(int timeout) {
        byte[] recvBuf = new byte[16];
        // Clearing the flag here means a cancel() made before this call has no effect; only one
        // made while the loop runs stops it.
        mIsCancel = false;
        ByteBuffer inputData = ByteBuffer.allocate(64);
        mAckFrame = new ExternalFrameData();

        long timeId = System.currentTimeMillis();

        int ret = 0;

        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeout > 0 && System.currentTimeMillis() > timeId + timeout) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            int len = mComm.commRead(recvBuf, 8);

            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            } else {
                // When the new bytes would not fit, all buffered bytes are discarded so that put
                // cannot throw BufferOverflowException.
                if (inputData.capacity() < inputData.position() + len) {
                    ((Buffer) inputData).clear();
                }
                inputData.put(Arrays.copyOfRange(recvBuf, 0, len));
                LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvBuf, 0, len)));
                // A parse failure is only logged; its -1 reaches the caller through ret unless the
                // command check below replaces it.
                ret = parseFrame(inputData, mAckFrame);
                if (ret != 0) {
                    LogUtils.debug("receive failed");
                }
                if (mAckFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("receive failed");
                    ret = -1;
                    break;
                }

                break;
            }
        }
        return ret;
    }

    /**
     * Same polling scheme as receiveAckFrame but every 100 ms, with a 1024-byte buffer and the
     * result in mTextFrame. maxLen above 0 sets how many bytes one read may take; otherwise 128
     * are read at a time.
     */
    public int receiveTextFrame(int timeout, int maxLen) {
        byte[] recvBuf = new byte[128];
        if (maxLen > 0) {
            recvBuf = new byte[maxLen];
        }
        mIsCancel = false;
        ByteBuffer inputData = ByteBuffer.allocate(1024);
        mTextFrame = new ExternalFrameData();

        long timeId = System.currentTimeMillis();

        int ret = 0;

        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeout > 0 && System.currentTimeMillis() > timeId + timeout) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            int len = mComm.commRead(recvBuf, recvBuf.length);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            } else {
                if (inputData.capacity() < inputData.position() + len) {
                    ((Buffer) inputData).clear();
                }
                inputData.put(Arrays.copyOfRange(recvBuf, 0, len));

                ret = parseFrame(inputData, mTextFrame);
                if (mTextFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("received failed");
                    ret = -1;
                    break;
                }

                break;
            }
        }

        return ret;
    }

    /**
     * Writes sendData, if any, on the port as it is, then polls every 50 ms, feeding everything
     * buffered to the two-frame parser. Here timeout is in milliseconds, unlike the three-argument
     * overload, and 0 waits without limit. It ends once a command frame is stored, or with -3 on
     * timeout, -6 on cancel, or -1 on a failed write or read or a checksum error before any frame,
     * so a return of 0 always comes with mRecvCmdFrame set.
     */
    private int extPinPadComm(byte[] sendData, int timeout) {
        byte[] recvBuf = new byte[512];
        mIsCancel = false;
        ByteBuffer inputData = ByteBuffer.allocate(1024);

        if (sendData != null) {
            int offset;
            offset = mComm.commWrite(sendData, sendData.length);
            // Any positive count from commWrite is taken as success; a partial write is not
            // retried.
            if (offset <= 0) {
                LogUtils.debug("commWrite {}", offset);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();

        int ret = 0;

        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeout > 0 && System.currentTimeMillis() > timeId + timeout) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                LogUtils.debug("cancel read");
                break;
            }

            int len = mComm.commRead(recvBuf, recvBuf.length);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            } else {
                if (inputData.capacity() < inputData.position() + len) {
                    ((Buffer) inputData).clear();
                }
                inputData.put(Arrays.copyOfRange(recvBuf, 0, len));

                // Each pass reparses the whole buffered stream from its front; bytes of frames
                // already handled were compacted away by the parser.
                ret = parseFrame(inputData);
                if (null == mRecvCmdFrame) {
                    // No frame and no error yet: reopening the limit to capacity returns the
                    // buffer to write mode at the end of the held bytes, so the next read appends
                    // and the next parse rescans them all.
                    if (ret == 0) {
                        ((Buffer) inputData).limit(inputData.capacity());
                        continue;
                    }
                    break;
                }
                // This relies on parseFrame having already stored a command frame, which the
                // check above ensures.
                if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("received failed");
                    ret = -1;
                    break;
                }

                break;
            }
        }

        return ret;
    }

    /**
     * Closes and reopens the port, writes sendData and polls every 100 ms; timeout is in seconds,
     * so 5 allows about 5000 ms, and 0 waits without limit. With bNeedTextFrame it keeps reading
     * after the command frame until mRecvTextFrame is also stored; otherwise it stops at the
     * command frame. A return of 0 means mRecvCmdFrame is set, and with bNeedTextFrame also
     * mRecvTextFrame.
     */
    private int extPinPadComm(byte[] sendData, int timeout, boolean bNeedTextFrame) throws NullPointerException {
        byte[] recvBuf = new byte[128];
        mIsCancel = false;
        int recvLen = 0;
        ByteBuffer inputData = ByteBuffer.allocate(1024);
        mComm.commClose();
        int ret = mComm.commOpen();
        if (0 != ret) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }
        if (sendData != null) {
            int offset;
            LogUtils.error("发送: {} bytes", sendData.length);
            offset = mComm.commWrite(sendData, sendData.length);
            if (offset <= 0) {
                LogUtils.debug("commWrite {}", offset);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // timeout 单位为秒
            if (timeout > 0 && System.currentTimeMillis() > (timeId + timeout * 1000)) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            LogUtils.debug("data length:{}", recvBuf.length);
            int len = mComm.commRead(recvBuf, recvBuf.length);
            LogUtils.debug("dataLen:{}", len);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            } else {
                if (inputData.capacity() < inputData.position() + len) {
                    ((Buffer) inputData).clear();
                }
                inputData.put(Arrays.copyOfRange(recvBuf, 0, len));
                // recvLen counts all bytes read in this call and only sizes the log dump below.
                recvLen += len;
                LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(inputData.array(), 0, recvLen)));
                ret = parseFrame(inputData);
                if (null == mRecvCmdFrame) {
                    // As in the two-argument overload, reopening the limit lets the next read
                    // append to the held bytes before the next rescan.
                    if (ret == 0) {
                        ((Buffer) inputData).limit(inputData.capacity());
                        continue;
                    }
                    break;
                }
                // This return leaves before the buffer clear and port close at the end of the
                // method, as do the open and write failures above.
                if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("received failed");
                    return -1;
                }
                // When a text frame is required and has not arrived yet, the loop keeps polling
                // and keeps the bytes buffered so far. mRecvCmdFrame stays set, so the next
                // checksum-valid frame is stored as the text frame.
                if (bNeedTextFrame && null == mRecvTextFrame) {
                    ((Buffer) inputData).limit(inputData.capacity());
                    Arrays.fill(recvBuf, (byte) 0);
                } else {
                    break;
                }
            }
        }
        // Normal exits, including timeout and cancel, clear the port's buffer and close it, so
        // each call leaves the port closed.
        mComm.commClearBuffer();
        mComm.commClose();

        return ret;
    }

    /**
     * Same exchange as the three-argument extPinPadComm, with timeout in seconds and the same
     * closing steps, but with two differences. A first read of exactly 8 bytes is only buffered,
     * so it is parsed together with the next read. When a text frame is still awaited, the buffer
     * is replaced by a new empty one instead of being reopened.
     */
    private int extPinPadCommForMac(byte[] sendData, int timeout, boolean bNeedTextFrame) throws NullPointerException {
        byte[] recvBuf = new byte[128];
        mIsCancel = false;
        int recvLen = 0;
        ByteBuffer inputData = ByteBuffer.allocate(1024);
        mComm.commClose();
        int ret = mComm.commOpen();
        if (0 != ret) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }
        if (sendData != null) {
            int offset;
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendData));
            offset = mComm.commWrite(sendData, sendData.length);
            if (offset <= 0) {
                LogUtils.debug("commWrite {}", offset);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // timeout 单位为秒
            if (timeout > 0 && System.currentTimeMillis() > (timeId + timeout * 1000)) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            LogUtils.debug("data length:{}", recvBuf.length);
            int len = mComm.commRead(recvBuf, recvBuf.length);
            LogUtils.debug("dataLen:{}", len);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            } else {
                if (inputData.capacity() < inputData.position() + len) {
                    ((Buffer) inputData).clear();
                }
                // 首包仅8字节时先缓存，继续接收剩余数据
                if (len == 0x08 && recvLen == 0) {
                    LogUtils.error("receive again");
                    inputData.put(Arrays.copyOfRange(recvBuf, 0, len));
                    // recvLen also guards this branch, so only the first chunk of the call can be
                    // held back; a later 8-byte read is parsed at once.
                    recvLen += 0x08;
                    LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvBuf, 0, recvLen)));
                    continue;
                }
                inputData.put(Arrays.copyOfRange(recvBuf, 0, len));
                recvLen += len;
                LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(inputData.array(), 0, recvLen)));
                ret = parseFrame(inputData);
                if (null == mRecvCmdFrame) {
                    // Reopening the limit lets the next read append to the held bytes before the
                    // next rescan.
                    if (ret == 0) {
                        ((Buffer) inputData).limit(inputData.capacity());
                        continue;
                    }
                    break;
                }
                if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("received failed");
                    return -1;
                }
                if (bNeedTextFrame && null == mRecvTextFrame) {
                    // The new buffer drops every byte held so far, including any start of a text
                    // frame that came with the command frame.
                    inputData = ByteBuffer.allocate(128);
                    Arrays.fill(recvBuf, (byte) 0);
                } else {
                    break;
                }
            }
        }
        mComm.commClearBuffer();
        mComm.commClose();

        return ret;
    }

    /**
     * 解析命令帧+文本帧
     *
     * @param inputData 待解析数据
     * @return 0 成功，-1 校验失败，-2 参数错误；解析出的命令帧和文本帧保存在成员变量中
     */
    private int parseFrame(ByteBuffer inputData) {
        // Same state machine as the one-frame parseFrame, but each checksum-valid frame goes to a
        // field: the first to mRecvCmdFrame, any later one to mRecvTextFrame. Both must be null
        // before an exchange, since a non-null mRecvCmdFrame routes the next frame to
        // mRecvTextFrame.
        int step = 0;
        int i = 0;
        int rxlen = 0;
        byte[] tmp = null;
        ExternalFrameData valueInfo = new ExternalFrameData();
        if (inputData == null) {
            return -2;
        }
        ((Buffer) inputData).flip();
        while (inputData.hasRemaining()) {

            byte data = inputData.get();
            switch (step) {
                case 0:
                    if (data == 1) {
                        // 记录SOH
                        valueInfo.setSoh(data);
                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d",
                                data, step));
                        inputData.compact();         // 压缩BUFF，同时将POSITON设非COMPLETE位置
                        ((Buffer) inputData).flip();
                    }
                    break;
                case 1:
                    if (data == 1) {
                        break;
                    }
                    if ((data != 18) && (data != CMD_FRAME) && (data != 21)) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d",
                                data, step));

                        inputData.compact();
                        ((Buffer) inputData).flip();
                        break;
                    }
                    valueInfo.setFrameId(data);
                    step++;
                    break;
                case 2:
                    valueInfo.setCmd(data);
                    if (valueInfo.getFrameId() == CMD_FRAME) {
                        step = 6;
                    } else {
                        i = 0;
                        rxlen = 0;
                        step++;
                    }
                    break;
                case 3:
                    // 帧ID 21 使用2字节长度
                    if (valueInfo.getFrameId() == 21) {
                        rxlen = (rxlen << 8) | (data & 0xFF);
                        i++;
                        if (i < 2) {
                            break;
                        }
                    } else {
                        rxlen = (data & 0xFF);
                    }
                    if (valueInfo.getCmd() == ExternalConstant.CMD_EXTEND_DD) {
                        if (!inputData.hasRemaining()) {
                            return 0;
                        }
                        valueInfo.setExtCmd(inputData.get());
                        rxlen = rxlen - 1;
                    }
                    LogUtils.debug("rxLen = {}", rxlen);
                    if (rxlen < 0) {
                        LogUtils.debug("invalid frame length {}", rxlen);
                        return -1;
                    }
                    tmp = new byte[rxlen];
                    i = 0;
                    step++;
                    if (rxlen == 0) {
                        valueInfo.setData(tmp);
                        step++;
                    }
                    break;
                case 4:
                    tmp[i] = data;
                    i++;
                    if (i >= rxlen) {
                        step++;
                        i = 0;
                        valueInfo.setData(tmp);
                    }
                    break;
                case 5:
                    if (data == 3) {
                        valueInfo.setEtx(data);
                        step++;

                    } else {
                        step = 0;
                        inputData.compact();
                        ((Buffer) inputData).flip();
                    }
                    break;
                case 6:
                    // After the command frame is stored its bytes are compacted away and the
                    // search restarts at SOH with a fresh frame, so a text frame in the same chunk
                    // is parsed in this call. After the text frame is stored step stays 6, and a
                    // later byte that differs from its checksum returns -1 while mRecvTextFrame
                    // stays set.
                    if (valueInfo.getSum() == data) {
                        if (mRecvCmdFrame == null) {
                            this.mRecvCmdFrame = valueInfo;
                            valueInfo = new ExternalFrameData();
                            step = 0;
                            inputData.compact();
                            ((Buffer) inputData).flip();
                        } else {
                            this.mRecvTextFrame = valueInfo;
                            break;
                        }
                        break;
                    } else {
                        LogUtils.debug("命令解析失败");
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x",
                                data, valueInfo.getSum()));

                        inputData.compact(); // 压缩BUFF，同时将POSITON设非COMPLETE位置
                        ((Buffer) inputData).flip();
                        return -1;
                    }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Lays out a frame in a 512-byte scratch array trimmed to its real length: four SOH bytes,
     * frame id, command, then a length and the data when data is set, an ETX for frame ids 16, 21
     * and 18, and the checksum. For example frame id 18 with 2 data bytes gives 4 + 1 + 1 + 1 + 2
     * + 1 + 1 = 11 bytes, and null data writes no length byte at all.
     */
    private byte[] formFrameData(ExternalFrameData inputData) {
        int sendLen;
        byte[] sendData = new byte[512];
        if (inputData == null) {
            return null;
        }
        // 4字节SOH帧头
        Arrays.fill(sendData, 0, 4, inputData.getSoh());
        sendLen = 4;
        sendData[sendLen++] = inputData.getFrameId();
        sendData[sendLen++] = inputData.getCmd();

        if (inputData.getData() != null) {
            // Command -36 gets a big-endian two-byte length, so 300 data bytes give 0x01 0x2C; any
            // other command gets one byte with only the low 8 bits, so 300 would be written as
            // 0x2C.
            if (inputData.getCmd() == -36) {
                sendData[sendLen++] = (byte) ((inputData.getData().length >> 8) & 0xFF);
                sendData[sendLen++] = (byte) (inputData.getData().length & 0xFF);
            } else {
                sendData[sendLen++] = (byte) inputData.getData().length;
            }
            System.arraycopy(inputData.getData(), 0, sendData, sendLen, inputData.getData().length);
            sendLen += inputData.getData().length;
        }

        if (inputData.getFrameId() == 16 || inputData.getFrameId() == 21 || inputData.getFrameId() == 18) {
            sendData[sendLen++] = inputData.getEtx();
        }

        sendData[sendLen++] = inputData.getSum();

        return Arrays.copyOf(sendData, sendLen);
    }

    /**
     * Lays out an extended frame, where the extended command byte follows the length and is
     * counted in it: 4 data bytes give a length of 5, and no data gives a length of 1 followed
     * only by the extended command. The array has 32 bytes of room beyond the data and is trimmed
     * at the end.
     */
    private byte[] formExtendFrameData(ExternalFrameData inputData) {
        int sendLen = 0;
        int dataLen = 0;
        byte[] sendData;

        if (inputData == null) {
            return null;
        }

        if (inputData.getData() == null) {
            sendData = new byte[32];
        } else {
            dataLen = inputData.getData().length;
            sendData = new byte[32 + dataLen];
        }
        // 4字节SOH帧头
        Arrays.fill(sendData, 0, 4, inputData.getSoh());
        sendLen = 4;
        sendData[sendLen++] = inputData.getFrameId();
        sendData[sendLen++] = inputData.getCmd();

        if (dataLen != 0) {
            LogUtils.debug("real data len:{}", dataLen);
            // Frame id 21 gets a two-byte length from ByteUtils.short2ByteArrayHigh, as the parser
            // reads two length bytes for that id; other ids get one byte holding only the low 8
            // bits of dataLen + 1.
            if (inputData.getFrameId() == 21) {
                byte[] temp = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1));
                sendData[sendLen++] = temp[0];
                sendData[sendLen++] = temp[1];
            } else {
                sendData[sendLen++] = (byte) (dataLen + 1);
            }
        } else {
            sendData[sendLen++] = 0x01;
        }
        sendData[sendLen++] = inputData.getExtCmd();  // add extend pos

        if (dataLen != 0) {
            System.arraycopy(inputData.getData(), 0, sendData, sendLen, dataLen);
            sendLen += inputData.getData().length;
        }

        if (inputData.getFrameId() == 16 || inputData.getFrameId() == 21 || inputData.getFrameId() == 18) {
            sendData[sendLen++] = inputData.getEtx();
        }

        sendData[sendLen++] = inputData.getSum();

        return Arrays.copyOf(sendData, sendLen);
    }

    /**
     * Runs three steps in order: sendFrameData reopens the port and writes, receiveAckFrame waits
     * for the acknowledgement, then receiveTextFrame waits for the reply. Each receive gets the
     * full timeout in milliseconds, so the whole wait can reach about twice timeout, and none of
     * the steps closes the port. Any failure is returned as -1 whatever its cause; a negative
     * timeout gives -2 before anything is sent.
     */
    public int sectionFrameData(byte frameId, byte cmd, byte[] sendData, byte[] recvData, int timeout) {
        int ret;
        if (timeout < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        ret = sendFrameData(frameId, cmd, sendData);
        if (0 != ret) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }
        ret = receiveAckFrame(timeout);
        if (0 != ret) {
            LogUtils.debug("Ack err {}", ret);
            return -1;
        }

        ret = receiveTextFrame(timeout, 0);
        if (0 != ret) {
            LogUtils.debug("Text err {}", ret);
            return -1;
        }

        // Reply bytes beyond recvData.length are dropped, and a shorter reply leaves the rest of
        // recvData unchanged.
        if ((null != recvData) && (null != mTextFrame.getData())) {
            System.arraycopy(mTextFrame.getData(), 0, recvData, 0,
                    Math.min(mTextFrame.getData().length, recvData.length));
        }

        return ret;
    }

    /**
     * Sends one frame and waits through the two-argument extPinPadComm, which neither opens nor
     * closes the port and takes timeout in milliseconds. Since that reader stops at the command
     * frame, a text frame exists only if it was among the bytes buffered when the command frame
     * was parsed. A CMD_FRAME command frame with FRAME_DATA_ERR or FRAME_CMD_ERR, or a text frame
     * with FRAME_CMD_ERR, makes the result -1.
     */
    public int frameData(byte frameId, byte cmd, byte[] data, byte[] rsp, int timeout) {
        int ret;
        if (timeout < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        byte[] sendBuff = formFrameData(mSendFrameData);
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuff, timeout);
        // A return of 0 implies mRecvCmdFrame is set, so the first test guards the call on it.
        if (ret == 0 && (mRecvCmdFrame.getFrameId() == CMD_FRAME)) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;

            }
        }
        // This check runs whatever ret is, so a text frame with FRAME_CMD_ERR gives -1 even after
        // another failure code.
        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }
        // A text frame may not have arrived. On success with only a command frame, mRecvTextFrame
        // is null here.
        if ((null != rsp) && (null != mRecvTextFrame) && (null != mRecvTextFrame.getData())) {
            System.arraycopy(mRecvTextFrame.getData(), 0, rsp, 0,
                    Math.min(mRecvTextFrame.getData().length, rsp.length));
        }
        return ret;
    }

    /**
     * Builds the frame, reopens the port and writes it, leaving the port open for a following
     * receiveAckFrame or receiveTextFrame. It waits for no reply, and fails with -1 unless one
     * commWrite call writes the whole frame.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data) {

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        byte[] sendBuff = formFrameData(mSendFrameData);
        if (sendBuff == null) {
            LogUtils.debug("send data null");
            return -1;
        }
        LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuff));
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        mComm.commClose();
        int ret = mComm.commOpen();
        if (0 != ret) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }

        int offset;
        offset = mComm.commWrite(sendBuff, sendBuff.length);
        if (offset != sendBuff.length) {
            LogUtils.debug("commWrite {}", offset);
            return -1;
        }

        return 0;
    }

    /**
     * Same checks and copy as frameData, but through the three-argument extPinPadComm, which
     * reopens the port, closes it afterwards and takes timeout in seconds; no text frame is
     * awaited after the command frame.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, byte[] rsp, int timeout) {
        int ret;
        if (timeout < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        byte[] sendBuff = formFrameData(mSendFrameData);
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuff, timeout, false);
        if (ret == 0 && (mRecvCmdFrame.getFrameId() == CMD_FRAME)) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;

            }
        }
        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }
        if ((null != rsp) && (null != mRecvTextFrame) && (null != mRecvTextFrame.getData())) {
            System.arraycopy(mRecvTextFrame.getData(), 0, rsp, 0,
                    Math.min(mRecvTextFrame.getData().length, rsp.length));
        }
        return ret;
    }

    /**
     * Builds an extended frame with formExtendFrameData and exchanges it with timeout in seconds,
     * then applies the same command and text frame checks and copy as the five-argument
     * sendFrameData.
     */
    public int sendExtendFrameData(byte frameId, byte cmd, byte extCmd, byte[] sendData, int timeout, byte[] recvData) {
        int ret;
        if (timeout < 0) {
            LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setExtCmd(extCmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        byte[] sendBuff = formExtendFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        // The key text frame with the extend command (0xDD) and extended command 34 or 38 uses the
        // reader that holds back an 8-byte first chunk.
        if ((frameId == ExternalConstant.FRAMEID_KEY_EXTTEXT) && (cmd == ExternalConstant.CMD_EXTEND_DD) &&
                (extCmd == 34 || extCmd == 38)) {
            ret = extPinPadCommForMac(sendBuff, timeout, false);
        } else {
            ret = extPinPadComm(sendBuff, timeout, false);
        }

        if (ret == 0 && (mRecvCmdFrame.getFrameId() == CMD_FRAME)) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        // Like the other senders, this one also checks for a null text frame, so a reply with
        // only a command frame returns 0 with nothing copied.
        if ((null != recvData) && (null != mRecvTextFrame) && (null != mRecvTextFrame.getData())) {
            System.arraycopy(mRecvTextFrame.getData(), 0, recvData, 0,
                    Math.min(mRecvTextFrame.getData().length, recvData.length));
        }

        return ret;
    }

    /**
     * Starts the exchange on a new thread and returns 0 at once; the outcome reaches
     * listener.onCommResult later on that thread. The exchange waits for both a command and a text
     * frame, with timeout in seconds. The thread shares the frame fields and the cancel flag with
     * the caller, so cancel() ends its wait with -6, and another exchange on this instance during
     * that time would reset the same fields.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, int timeout, OnFrameListener listener) {
        if (listener == null) {
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        byte[] sendBuff = formFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With bNeedTextFrame true, a return of 0 means both mRecvCmdFrame and
                // mRecvTextFrame are set, so the calls on them below are made on stored frames.
                int ret = extPinPadComm(sendBuff, timeout, true);

                if (ret != 0) {
                    listener.onCommResult(ret, null);
                    return;
                }

                // The command frame is checked only when its frame id is CMD_FRAME; any of the
                // three error commands there gives -1 with null data.
                if (mRecvCmdFrame.getFrameId() == CMD_FRAME
                        && (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR
                        || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR
                        || mRecvCmdFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR)) {
                    LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");

                    listener.onCommResult(-1, null);
                    return;
                }

                // A cancel reported in the text frame gives -6, the same code as cancel();
                // FRAME_CMD_PIN_INPUT_OK and any other command not checked here both pass 0 with
                // the text frame's data.
                if (mRecvTextFrame != null) {
                    if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR || mRecvTextFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR) {
                        LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                        listener.onCommResult(-1, null);
                        return;
                    } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_CANCEL) {
                        LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");

                        listener.onCommResult(-6, null);
                        return;

                    } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_INPUT_OK) {
                        listener.onCommResult(0, mRecvTextFrame.getData());
                        return;
                    }
                }

                listener.onCommResult(ret, mRecvTextFrame.getData());
            }
        });

        mThread.start();
        return 0;
    }

    /**
     * Waits, without sending, for one frame through the two-argument extPinPadComm, which neither
     * opens nor closes the port and takes timeout in milliseconds. On success it copies up to
     * rsp.length bytes of the command frame's data and returns the full data length, which may
     * exceed what was copied; a frame without data returns 0, and failures return negative codes.
     */
    public int receiveFrameData(byte[] rsp, int timeout) {
        int ret;
        if (timeout < 0) {
            LogUtils.debug("Enter receiveFrameData PARAM_ERROR");
            return -2;
        }
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(null, timeout);
        // Only the command frame is checked here; a text frame, if one was parsed, is neither
        // checked nor copied.
        if (ret == 0 && (mRecvCmdFrame.getFrameId() == CMD_FRAME)) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;

            }
        }

        if (ret != 0) {
            return ret;
        }

        if ((null != rsp) && (null != mRecvCmdFrame.getData())) {
            System.arraycopy(mRecvCmdFrame.getData(), 0, rsp, 0,
                    Math.min(mRecvCmdFrame.getData().length, rsp.length));
        }

        if ((null != mRecvCmdFrame) && (null != mRecvCmdFrame.getData())) {
            return mRecvCmdFrame.getData().length;
        } else {
            return 0;
        }
    }

    /**
     * Only sets the flag that each read loop tests after its sleep, so a running loop returns -6
     * on its next poll; a commRead already in progress is not interrupted. Each loop resets the
     * flag when it starts, so a call made between exchanges is lost.
     */
    public void cancel() {
        LogUtils.debug("cancel read");
        mIsCancel = true;
    }
}
