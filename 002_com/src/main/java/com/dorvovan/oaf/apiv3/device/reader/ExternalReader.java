/*
 * Drives an external card reader over a serial port through ExternalComm. The CommInterface here
 * maps open, write, read, clear and close onto the Ddi serial calls for port 0 at 38400 baud, 8
 * data bits, 1 stop bit and parity 0. Each command sends a frame with the bytes 0x12 and 0xDB and
 * a payload whose first byte selects the operation. searchCard and exchangeApdu then wait for an
 * ACK, read the reply frame and check its length and leading bytes before copying data out. Both
 * close the port on every path that reaches a reply.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.external.ExternalComm;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.util.Arrays;

public class ExternalReader {
    private CommInterface mCommInterface;
    private ExternalComm mExternalComm;
    /**
     * Read by commOpen on every open; filled once by setDefaultSettings before the interface is
     * created.
     */
    private StrComAttr mComAttr = new StrComAttr();
    private int mPort;

    public ExternalReader() {
        // Must run before mCommInterface is used, since commOpen reads mPort and mComAttr.
        setDefaultSettings();
        mCommInterface = new CommInterface() {
            @Override
            public int commOpen() {
                return Ddi.ddi_com_open(mPort, mComAttr);
            }

            @Override
            public int commWrite(byte[] data, int dataLen) {
                return Ddi.ddi_com_write(mPort, data, dataLen);
            }

            @Override
            public int commRead(byte[] buffer, int bufferLen) {
                int len = Ddi.ddi_com_read(mPort, buffer, bufferLen );

                // A native -1 becomes 0 bytes read, 0 and every other negative value become -1,
                // and positive counts pass through unchanged.
                if ( len == -1 ) {
                    return 0;
                } else if ( len <= 0 ){
                    return -1;
                }
                return len;
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(mPort);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(mPort);
            }
        };
        mExternalComm = new ExternalComm(mCommInterface);
    }

    /**
     * 设置正常的读写属性
     */
    private void setDefaultSettings() {
        mComAttr.setBaud(38400);
        mComAttr.setParity(0);
        mComAttr.setDatabits(8);
        mComAttr.setStopbits(1);
        mPort = 0;
    }

    /**
     * 寻卡,返回ATS
     *
     * @param timeoutMs 超时时间
     * @param outAts    输出ATS
     * @return 0 成功
     * 其他 失败
     */
    public int searchCard(int timeoutMs, byte[] outAts) {
        int ret;
        int result = 0;
        byte[] data = new byte[8];
        byte[] outData = new byte[16];
        byte[] cardRawData = new byte[4];
        data[0] = 0x40;

        // 开场帧
        data[1] = 0x03;
        // Only the two payload bytes 0x40 0x03 are sent.
        ret = mExternalComm.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(data, 2));
        // A send or ACK failure returns -1 at once, before the commClose at the end.
        if ( ret != 0 ) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }
        ret = mExternalComm.receiveAckFrame(100);
        if ( ret != 0 ) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        // 开场
        ret = mExternalComm.receiveTextFrame(timeoutMs,12);
        // A non-zero result from the text frame is returned as it is, also before commClose.
        LogUtils.debug("powerOn {}", ret);
        if ( ret != 0 ) {
            return ret;
        }

        // 返回ATS
        ret = mExternalComm.receiveFrameData(outData, timeoutMs);
        // A negative length is passed back as the error; a length under 2, longer than outData, or
        // whose ret - 1 bytes do not fit outAts gives -1, and the first byte must be 0x46.
        if ( ret < 0 ) {
            LogUtils.debug("search ret = {}", ret);
            result = ret;
        } else if ( ret < 2 || ret > outData.length || ret - 1 > outAts.length ) {
            LogUtils.debug("search len err {}", ret);
            result = -1;
        } else if ( outData[0] != 0x46 ) {
            result = -1;
        } else {
            // The fields at offsets 1 to 3 and the four raw bytes from offset 4 are only logged.
            byte status = outData[1];
            byte cid = outData[2];
            byte CardType = outData[3];
            System.arraycopy(outData,4, cardRawData, 0, cardRawData.length);
            // The last received byte is taken as sak, for logging only.
            byte sak = outData[ret - 1];
            LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}",
                    status, cid, CardType, sak, ByteUtils.byteArray2HexString(cardRawData));

            // 返回ATS
            int len = ret - 2;
            outAts[0] = (byte)len;
            // The length is kept in outAts[0] and the data follows from index 1.
            // Example: ret 10 gives len 8, copying outData[2..9].
            System.arraycopy(outData, 2, outAts, 1, len);
        }
        // Reached by every reply path, whether the reply was accepted or not.
        mCommInterface.commClose();
        return result;
    }

    /**
     * 激活IC卡
     *
     * @return 返回码
     */
    public int activate() {
        // Sends the single payload byte 0x41 and returns sectionFrameData's result, with 1000 as
        // its timeout argument; the reply in outData is not returned.
        byte[] data = new byte[8];
        //返回数据
        byte[] outData = new byte[64];

        // 开场
        data[0] = 0x41;
        int len = mExternalComm.sectionFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(data, 1), outData, 1000);
        LogUtils.debug("active {}", len);
        return len;
    }

    /**
     * 下电
     *
     * @return 状态码
     */
    public int powerOff() {
        byte[] data = new byte[8];
        // Payload byte 0x43 with no output buffer; the result is only logged and returned.
        data[0] = 0x43;
        int len = mExternalComm.sectionFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(data, 1), null, 500);
        LogUtils.debug("powerOff {}", len);
        return len;
    }


    /**
     * 发送APDU数据,接收RAPDU
     *
     * @param inputApduData  输入数据
     * @param outputRapdu    输出RAPDU
     * @param outputRapduLen 输出RAPDU长度
     * @param timeOut        超时时间
     * @return 返回码
     */
    public int exchangeApdu(byte[] inputApduData, byte[] outputRapdu, int[] outputRapduLen, int timeOut) {
        // Two header bytes precede the APDU, so an APDU longer than 382 bytes does not fit and
        // throws ArrayIndexOutOfBoundsException.
        byte[] input = new byte[256 + 128];
        byte[] outData = new byte[256];
        int ret;
        int result = 0;

        input[0] = 0x42;
        input[1] = 0x00;
        System.arraycopy(inputApduData, 0, input, 2, inputApduData.length );
        int len = 2 + inputApduData.length;
        ret = mExternalComm.sendFrameData((byte)0x12, (byte) 0xDB, Arrays.copyOf(input, len));
        if ( ret != 0 ) {
            LogUtils.debug("exchangeApdu err {}", ret);
            return -1;
        }
        ret = mExternalComm.receiveAckFrame(100);
        if ( ret != 0 ) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        // 接收RAPDU
        ret = mExternalComm.receiveFrameData(outData, timeOut);
        if ( ret < 0 ) {
            LogUtils.debug("search ret = {}", ret);
            result = ret;
        } else if ( ret < 3 || ret > outData.length || ret - 3 > outputRapdu.length ) {
            LogUtils.debug("exchangeApdu len err {}", ret);
            result = -1;
        } else if ( outData[0] != 0x42 || outData[1] != 0 ) {
            result = -1;
        } else {
            // The RAPDU starts at offset 3 after the two checked bytes and one more; e.g. ret 7
            // gives rapduLen 4, copied from outData[3..6].
            int rapduLen = ret - 3;
            outputRapduLen[0] = rapduLen;
            System.arraycopy(outData, 3, outputRapdu, 0, rapduLen);
            LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(outData, 3, ret)));
        }
        // The buffer is cleared before closing on every reply path; send and ACK failures return
        // earlier.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return result;
    }
}
