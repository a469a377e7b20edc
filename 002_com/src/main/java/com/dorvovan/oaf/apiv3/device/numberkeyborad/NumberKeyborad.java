package com.dorvovan.oaf.apiv3.device.numberkeyborad;

import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;

/**
 * 数字键盘接口
 *
 */
public interface NumberKeyborad {
    /**
     * open number keyborad
     *
     * @param comm CommInterface
     * @return integer 0:表示成功,-1:表示失败
     */
    int open(CommInterface comm);


    /**
     * Set line display
     *
     * @param startLine     int
     * @param lineCfg       int
     * @param align         AlignEnum
     * @param lineContent     String
     * @return integer  0:表示成功,-1:表示失败
     */
    int setLineDisplay(int startLine, int lineCfg, AlignEnum align,  String lineContent);

    /**
     * 设置键盘背光和按键音
     * @param backlightSetting 背光设置
     * @param keySound 按键音
     * @return integer 0:表示成功,-1:表示失败
     */
    int setBackLightAndKeypadTone( byte backlightSetting,  boolean keySound);

    /**
     * 数字键盘输入
     *
     * @param timeout int
     * @param listener 回调
     * @return integer 0:输入成功,-1:表示输入失败,-2:输入取消
     */
    int inputNumber(int timeout, OnNumberInputListener listener);

    /**
     * 取消键盘输入
     *
     */
    void cancelInput();

    /**
     * 获取按键输入
     *
     * @param timeout int
     * @return byte 0:成功,2:超时,5:取消按键
     */
    byte getInputKey(int timeout);

        /**
     * 关闭数字键盘
     *
     */
    void close();

    /**
     * 清屏
     *
     * @param position int
     */
    void clearScreen( int position);

    /**
     * 设置键盘区域状态
     *
     * @param mLine          boolean
     * @param mKeyboard      boolean
     * @param mFlag          int
     * @return int 0 or -1 表示失败
     */
    int setIconDisplay(boolean mLine, boolean mKeyboard, int mFlag);

    /**
     * get number keyborad version
     *
     * @return byte[]
     */
    byte[] getVersion();
}
