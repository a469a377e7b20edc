package com.dorvovan.oaf.apiv3.device.reader;

import java.util.HashSet;

/**
 * 卡槽探测与控制入口，统一覆盖刷卡、插卡与非接三类卡槽的搜卡。
 *
 * @see CardInfoEntity
 */
public interface CardReader {

    /**
     * 配置是否开启 Felica 寻卡。
     *
     * @param enable true 开启 Felica 寻卡；false 关闭 Felica 寻卡
     */
    void setSupportFelica(boolean enable);

    /**
     * 设置 Felica 寻卡的系统代码。
     *
     * @param systemCode 系统代码，{@link #setSupportFelica(boolean)} 关闭时无效
     */
    void setFelicaSystemCode(byte[] systemCode);

    /**
     * 设置 Felica 寻卡的请求代码。
     *
     * @param requestCode 请求代码，{@link #setSupportFelica(boolean)} 关闭时无效
     */
    void setFelicaRequestCode(byte requestCode);


    /**
     * 在给定卡槽中搜卡，搜到卡后通过监听器回调。
     *
     * @param cardTypeList       需要探测的卡槽集合
     * @param timeoutSec         超时时间
     * @param OnCardInfoListener 搜卡结果的回调监听器
     * @return 结果码
     */
    int searchCard(HashSet<CardSlotTypeEnum> cardTypeList, int timeoutSec, OnCardInfoListener OnCardInfoListener);

    /**
     * 取消当前搜卡操作。
     */
    void stopSearch();

    /**
     * 选择搜卡所用的非接读卡器（内置或外置）。
     *
     * @param type 读卡器类型
     * @return 结果码
     */
    int setSearchReader(ReaderTypeEnum type);

    /**
     * 打开指定卡槽。
     *
     * @param slot 卡槽
     */
    void open(CardSlotTypeEnum slot);

    /**
     * 关闭指定卡槽。
     *
     * @param slot 卡槽
     */
    void close(CardSlotTypeEnum slot);

    /**
     * 配置非接寻卡时只寻指定类型的卡。
     *
     * @param type 只寻该类型的非接卡
     */
    void setReadOnlyOneCardType(RfCardTypeEnum type);


    /**
     * 设置指定卡槽的 ETU。
     *
     * @param slot 卡槽
     * @param etu  ETU 值
     */
    void setETU(CardSlotTypeEnum slot, int etu);


    /**
     * 设置刷卡时是否只返回原始轨道数据（不解析卡号、有效期、服务码及轨道错误信息）。
     *
     * @param isRaw true 只返回原始数据
     */
    void setMagReaderRawData(boolean isRaw);

    /**
     * 查询指定卡槽是否已有卡片。
     *
     * @param slot 卡槽类型
     * @return true 表示已检测到卡片；false 表示未检测到卡片。
     */
    boolean isCardExist(CardSlotTypeEnum slot);

    /**
     * 获取指定卡槽中非接卡的类型。
     *
     * @param slot 卡槽类型
     * @return 非接卡类型
     */
    RfCardTypeEnum getRfCardType(CardSlotTypeEnum slot);

    /**
     * 获取 Type A 卡信息。
     *
     * @param card Type A 卡信息
     * @return 结果码
     */
    int getRfCardInfo(TypeAInfoEntity card);

    /**
     * 获取 Type B 卡信息。
     *
     * @param card Type B 卡信息
     * @return 结果码
     */
    int getRfCardInfo(TypeBInfoEntity card);
}
