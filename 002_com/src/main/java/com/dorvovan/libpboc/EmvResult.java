/*
 * Holds the raw byte response of an EMV step plus a qpboc flag, and defines the integer result
 * codes of the kernel. Positive codes mark completion or a step needing the app's action, and
 * negative codes mark declines and errors. A -2xx group and a -3xx group (names with EMV) cover
 * parallel cases. Several outcomes differ only by sign, so codes must be compared with their sign
 * kept.
 */
package com.dorvovan.libpboc;

/**
 * 用于保存交易过程中返回值的类
 */

public class EmvResult {

    /**
     * Stored by reference through both the constructor and the setter, so later changes to the
     * caller's array show through getResponse.
     */
    private byte[] response;
    /**
     * Defaults to false until setQpboc is called.
     */
    private boolean qpboc;
    /**
     * 操作结果，操作成功or失败
     **/
    public final static int SDK_ERR = -1;
    public final static int SDK_OK = 1;
    public final static int SDK_NeedRefer = 206;
    public final static int SDK_NeedReversal = 207;
    /*
     * 交易认证结果
    */
    public final static int SDK_OfflineApprove = 201;//脱机批准
    public final static int SDK_OfflineDecline = -202;//脱机拒绝
    /**
     * Online approve 202 and offline decline -202 differ only in sign, as do waiting online 203
     * and online decline -203.
     */
    public final static int SDK_OnlineApprove = 202; //联机批准
    public final static int SDK_OnlineDecline = -203;//联机拒绝
    public final static int SDK_OnlineWait = 203;      //等待联机批准

    /**
     * Terminate and not-accepted appear as -221 and -222 here and as -303 and -304 in the EMV
     * block.
     */
    public final static int SDK_TransTerminateErr = -221;// 交易中止
    public final static int SDK_TransNotAcceptErr = -222;//交易不接受，表示不允许在该终端办理交易

    public final static int SDK_ShowRandNum = 205;//认证卡片时显示随机码

    public final static int SDK_UserSelect = 204;  //多应用选择

    public final static int SDK_DispLog = 208;  //提示正在读取交易记录

    public final static int SDK_ICCNoCapk = 215;   //IC卡无CAPK
    /**
     * These two have EMV counterparts 301 and 302, but the pairing is swapped in number order: 211
     * goes with 301 and 210 with 302.
     */
    public final static int SDK_TransOfflineApprove = 211;  //脱机接收 联机认证失败
    public final static int SDK_TransOnlineApprove = 210;   //联机接收 交易成功
    public final static int SDK_ReadLogEnd = 209;  //读取最后5条记录
    public final static int SDK_IccEasyFlow = 212;            //(接触式)根据标签91 72 脚本结果循环发命令
    public final static int SDK_ReadECBalance = 213;       //读电子现金余额
    public final static int SDK_TransOK_ARPCErr = 214;     //交易成功，ARPC错误

    public final static int SDK_EMV_NEW_EASY_FLOW = 304;  //新易通前半流程
    public final static int SDK_EMV_SEEPHONE = 306;    //请看手机（无9F36）
    public final static int SDK_EMV_CARDINEXCEPTION = 307;//交易已进入IC卡异常处理阶段(IC卡取9F4B失败，Reversal脱机)
    public final static int SDK_EMV_ReadLogEnd = 305;//读取最后5条记录
    public final static int SDK_EMV_TransOfflineApprove = 301;  //脱机接收 联机认证失败
    public final static int SDK_EMV_TransOnlineApprove = 302;   //联机接收 交易成功
    public final static int SDK_EMV_TransOnlineWait = 303;      //等待联机批准
    /**
     * SDK_EMV_NEW_EASY_FLOW and SDK_EMV_UserSelect are both 304, so a result of 304 can't tell
     * them apart and a switch can't use both as case labels.
     */
    public final static int SDK_EMV_UserSelect = 304;  //多应用选择

    /****************************EMV新增返回值const定义 START***********/
    public final static int SDK_EMV_NEW_ENDAPPLICATION = -330;	//EMV新增		终止应用的情况
    public final static int SDK_EMV_NEW_TORN = -329;					//EMV新增		遇到了Torn记录log4
    public final static int SDK_EMV_NEW_TransTryAgain = -328;	//EMV新增	需要尝试再次交易 借记卡（9F4B签名TLV错）
    public final static int SDK_EMV_NEW_UserSelect = -327;//EMV新增		多应用选择
    public final static int SDK_EMV_NEW_ReadLogEnd = -326;//EMV新增		读最后的5条交易记录接口
    public final static int SDK_EMV_NEW_SEEPHONE = -325;	//EMV新增     请看手机
    /****************************EMV新增返回值const定义 END***********/

    public final static int SDK_PSENotFoundErr = -201;//选择PSE失败

    public final static int SDK_UsePbocErr = -223;//使用PBOC流程
    public final static int SDK_TransOfflineDeclineErr = -220;

    // EC
    public final static int SDK_NotSupportCurCardType = -238;
    public final static int SDK_SEEPHONE = -242;

    public final static int SDK_Script72TimeOut = -235;
    public final static int SDK_QpbocAuthNoPerformed = -234;
    public final static int SDK_QpbocMoreCards = -233; // 电子现金脱机认证，多张卡感应错误；只能一个一个地感应闪付
    public final static int SDK_QpbocNoCard = -232;
    public final static int SDK_QpbocDDAAuthFail = -231;//电子现金脱机认证失败
    public final static int SDK_QpbocReadLastLogErr = -229;
    public final static int SDK_FixedAidAbsentErr = -228;  //指定匹配AID未找到
    public final static int SDK_ECNotSupportErr = -226;  //不支持电子现金
    public final static int SDK_ECLoadErr = -227;
    public final static int SDK_EcLackBalanceErr = -230; //电子现金余额不足
    public final static int SDK_AppExpiredErr = -225;   //应用已过期
    public final static int SDK_AppEffectErr = -224;   //应用未生效
    public final static int SDK_UseOtherCard = -241;//请使用其他接口卡
    public final static int SDK_QreadPayPassWaveCDAFail = -240;//paypass CDA验证失败
    public final static int SDK_QreadNotSPpaypassWave = -239;//电子现金不支持paypass 请使用paywave

    public final static int SDK_ICCQProveFail = -237;
    public final static int SDK_BrushOnDealingRF = -236; //本机正在进行非接交易，请稍等

    public final static int SDK_CDAFormatErr = -218; // CDA公钥解密异常，非法公钥

    public final static int SDK_TransOnlineDeclineErr = -219;//联机拒绝
    public final static int SDK_NoLogErr = -217;
    public final static int SDK_InitAppNotAcceptErr = -215;   //初始化应用失败，不接受当前应用
    public final static int SDK_AppSelectTryAgainErr = -216;// 未选择应用，请重试
    /**
     * Card block and app block are not adjacent: -211 and -214, with -212 and -213 between them.
     */
    public final static int SDK_CardBlockErr = -211;   //卡片锁死
    public final static int SDK_AppBlockErr = -214;   //应用锁死
    public final static int SDK_NeedMagCardErr = -213;   //需使用磁条卡
    public final static int SDK_AppTimeOutErr = -212;  //操作超时
    public final static int SDK_CancelTransErr = -210;  //用户取消交易
    public final static int SDK_NotAcceptErr = -209;  //终端不接受
    public final static int SDK_IccDataRedundErr = -208;  //IC 卡数据重复
    public final static int SDK_NoAppSelErr = -207;//没有选定应用
    public final static int SDK_IccDataFormatErr = -204; //IC卡返回错误数据格式
    public final static int SDK_IccReturnErr = -206;   //IC卡返回非法错误
    public final static int SDK_IccCommandErr = -205;   //IC命令执行不成功

    public final static int SDK_EMV_SWITCHINTERFACE = -319;
    public final static int SDK_EMV_AppBlockErr = -315;
    public final static int SDK_EMV_READCARDAGAIN = -318;

    public final static int SDK_EMV_NoLogErr = -321;
    public final static int SDK_EMV_PPSERev6A82 = -323;
    public final static int SDK_EMV_CardInException = -324;

    public final static int SDK_EMV_CardBlockErr = -312;
    public final static int SDK_EMV_NeedMagCardErr = -314;
    public final static int SDK_EMV_AppTimeOutErr = -313;
    public final static int SDK_EMV_InitAppNotAcceptErr = -316;
    public final static int SDK_EMV_AppSelectTryAgainErr = -317;//应用（候选列表为空等）
    public final static int SDK_EMV_PPSENotFoundErr = -322;//PPSE不存在


    /**
     * Many -2xx and -3xx pairs differ by 101, e.g. cancel -210 and -311, card block -211 and -312,
     * IC data format -204 and -305, but not all: terminate is -221 and -303, so map them by name,
     * not arithmetic.
     */
    public final static int SDK_EMV_CancelTransErr = -311;  //用户取消交易
    public final static int SDK_EMV_NotAcceptErr = -310;

    public final static int SDK_EMV_IccDataFormatErr = -305;
    public final static int SDK_EMV_IccCommandErr = -306;
    public final static int SDK_EMV_IccReturnErr = -307;
    public final static int SDK_EMV_IccDataRedundErr = -309;

    public final static int SDK_EMV_NoAppSelErr = -308;//没有选定应用

    //非接相关返回值
    public final static int SDK_EMV_TransNotAcceptErr = -304; // 交易不接受，表示不允许在该终端办理交易
    /**
     * -109 sits outside both blocks, and it differs from SDK_SEEPHONE (-242) and
     * SDK_EMV_NEW_SEEPHONE (-325) despite the similar meaning.
     */
    public final static int SDK_Plz_See_Phone = -109; // 请看手机
    public final static int SDK_EMV_FixedAidAbsentErr = -320;//指定匹配AID未找到

    public final static int SDK_EMV_TransTerminateErr = -303;// 交易中止
    public final static int SDK_EMV_TransOnlineDecline = -302;//联机拒绝
    public final static int SDK_EMV_TransOfflineDecline = -301;//脱机拒绝

    /**
     * The only code in the -4xx range.
     */
    public final static int SDK_EMV_CTLS_SELECT_APP = -401;// 非接PBOC多应用选择
    public final static int SDK_EMV_USE_OTHER_CARD = -331;// 请使用其他接口卡

    public EmvResult(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public boolean isQpboc() {
        return qpboc;
    }

    public void setQpboc(boolean qpboc) {
        this.qpboc = qpboc;
    }
}
