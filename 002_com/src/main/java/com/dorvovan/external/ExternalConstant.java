/*
 * Defines the single-byte codes of a framed serial protocol with an external device: frame
 * delimiters, frame-type IDs, command and response codes, and key-slot index bases. The constants
 * hold values only and have no behaviour. ExternalFrameData reads FRAMEID_KEY_ORDER and
 * CMD_EXTEND_DD to decide which fields enter a frame checksum. Several codes share a value, so a
 * byte alone cannot always tell which command was meant.
 */
package com.dorvovan.external;

/**
 * @title: 外部通信公共类
 */
public class ExternalConstant {
    /**
     * Codes below 0x80 need no cast. Codes from 0x80 upward are cast because Java bytes are
     * signed, so 0xA2 is stored as -94.
     */
    public static final byte FRAME_STX = 0x02;  //帧开始
    public static final byte FRAME_ETX = 0x03;  //帧结束

    public static final byte FRAMEID_SOH = 0x01;
    public static final byte FRAMEID_ETX = 0x03;
    public static final byte FRAMEID_EOT = 0x04;

    public static final byte FRAMEID_TEXT = 0x10;
    public static final byte FRAMEID_ORDER = 0x11;
    public static final byte FRAMEID_KEY_TEXT = 0x12;
    public static final byte FRAMEID_KEY_ORDER = 0x13;
    public static final byte FRAMEID_EXT_TEXT = 0x14;
    public static final byte FRAMEID_KEY_EXTTEXT = 0x15;

    /**
     * Each request here has a response code 0x10 higher in the next group, such as 0xA2 to 0xB2
     * and 0xA0 to 0xB0. INIT goes from 0xD0 to 0xE0.
     */
    public static final byte FRAME_CMD_SIGN_REQ = (byte) 0xA2; //电子签名请求
    public static final byte FRAME_CMD_SIGN_FINISH = (byte) 0xA3; //脱机电子签名完成 payserial
    public static final byte FRAME_CMD_SHAKE = (byte) 0xA0; //握手
    public static final byte FRAME_CMD_INIT = (byte) 0xD0;//初始化
    public static final byte FRAME_CMD_LAST_RESULT = (byte) 0xA1;//查询最后结果

    public static final byte FRAME_RESP_INIT = (byte) 0xE0; //进入公共显示返回
    public static final byte FRAME_RESP_SHAKE = (byte) 0xB0; //握手指令返回
    public static final byte FRAME_RESP_SIGN_REQ = (byte) 0xB2; //电子签名响应
    public static final byte FRAME_RESP_SIGN_FINISH = (byte) 0xB3; //脱机联机后电子
    public static final byte FRAME_RESP_LAST_RESULT = (byte) 0xB1; //查询最后结果

    /**
     * The no-signature error is 0x20 above the signature request 0xA2.
     */
    public static final byte FRAME_ERR_SIGN_REQ = (byte) 0xC2; //无签名

    /**外部秘钥密钥控制-开关*/
    public static final byte CMD_UPDATE_MK_OPERATE = 0x20;//写外部密钥控制
    public static final byte CMD_EXTEND_WK_OPERATE = 0x21;//修改外部工作密钥控制
    public static final byte CMD_EXTEND_WK_E99 = 0x22;//修改E99的工作密钥控制
    public static final byte CMD_EXTEND_WK_E919 = 0x26;//修改E919的工作密钥控制
    public static final byte CMD_EXTEND_GET_SN = 0x04;//获取终端唯一编号
    public static final byte CMD_EXTEND_ACTIVE = 0x41;//激活
    /**
     * ACTIVE and DES_ENCRYPT both equal 0x41, and DES_DECRYPT and EXCHANGE both equal 0x42, so the
     * meaning of a received byte depends on the frame it arrives in.
     */
    public static final byte CMD_EXTEND_DES_ENCRYPT = 0x41;//数据加密、密文计算
    public static final byte CMD_EXTEND_DES_DECRYPT = 0x42;//数据解密
    public static final byte CMD_EXTEND_EXCHANGE = 0x42;
    public static final byte CMD_EXTEND_POWERON = 0x40;//软件版本控制开启
    public static final byte CMD_EXTEND_POWEROFF = 0x43;//软件版本控制关闭
    /**
     * Same value as FRAME_CMD_SHAKE, 0xA0.
     */
    public static final byte CMD_EXTEND_DISPLAY = (byte) 0xA0;//外部密钥、工作密钥修改行为显示
    public static final byte CMD_EXTEND_DB = (byte) 0xDB;//获得工作密钥和mac密钥
    public static final byte CMD_EXTEND_DC = (byte) 0xDC;//添加工作密钥和mac密钥
    public static final byte CMD_EXTEND_DD = (byte) 0xDD;//获得工作密钥和mac密钥

    public static final byte CMD_UPDATE_MK_MODE = (byte) 0xEE;//写外部密钥模式设置
    public static final byte CMD_PIN_MODE = (byte) 0xE9;//PIN密文计算模式设置

    public static final byte CMD_UPDATE_MK = (byte) 0xFB;//写外部密钥模式设置
    public static final byte CMD_FLUSH_WK = (byte) 0xF8;//刷新Mac和PIN密钥
    public static final byte CMD_DECRYPT_WK = (byte) 0xF9;//加密主密钥（删除WK三条命令）
    public static final byte CMD_CHECK_WK = (byte) 0xF2;//校验WK
    public static final byte CMD_ENCRYPT_DES = (byte) 0xFA;//密文计算
    public static final byte CMD_ENCRYPT_DES_ECB = (byte) 0xCC;//密文计算


    public static final byte CMD_UPDATE_TK = (byte) 0xBD;//更新传输密钥TPK

    public static final byte CMD_TRADE_AMOUNT = (byte) 0x8A;//获取交易额
    public static final byte CMD_GET_DEVICE_INFO = (byte) 0xAF;//获取设备相关信息
    public static final byte CMD_SEND_RANDOM = (byte) 0x8B;//发送3DES算法radom
    public static final byte CMD_CANCEL = (byte) 0x8C;//取消

    /**
     * Kept as int, since 160 would not fit a signed byte without wrapping to -96.
     */
    public static final int BASE_3DES_WK_INDEX = 54;//3DES Pinkey 的索引值
    public static final int BASE_3DES_MK_INDEX = 103;//3DES MAC Key 的索引值
    public static final int BASE_DES_WK_INDEX = 160;  //DES密钥的序号基数
    
}
