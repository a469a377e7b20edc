/*
 * Defines the int status codes the SDK returns: Success is 0, -1 to -6 are generic results, and
 * each module's codes count down from its own base. The bases are printer -1000, scanner -2000,
 * face -3000, serial port -4000, magnetic reader -5000, IC reader -6000, PIN pad -7000, EMV -8000,
 * card handlers -10000 and platform -20000, so the block a code falls in names its module. Most
 * modules end with an other-error code at base minus 999, for example Printer_Other_Error at
 * -1999. EMV codes -8001 to -8031 include outcomes such as offline acceptance and online
 * decisions, so a negative value is not always a failure.
 */
package com.dorvovan.oaf.apiv3;

/**
 * SDK层返回值
 */
public class SdkResult {
    /** 成功 */
    public static final int Success = 0;
    /** 失败 */
    public static final int Fail = -1;
    /** 参数错误 */
    public static final int Param_In_Invalid = -2;
    /** 执行超时 */
    public static final int TimeOut = -3;
    /** 设备未准备好 */
    public static final int Device_Not_Ready = -4;
    /** SDK不支持此功能 */
    public static final int NotSupport = -5;
    /** 取消 */
    public static final int Cancel = -6;

    /**
     * Platform模块错误范围 -20000 ~ -20999
     */
    private static final int Platform_Base_Error = -20000;
    /**
     * Platform 安装模块错误
     */
    public static final int Platform_Install_Base_Error = Platform_Base_Error - 100;
    /**
     * Platform 安装时无效的应用包
     */
    public static final int Platform_Install_Invalid_Apk = Platform_Base_Error - 102;
    /**
     * Platform 安装的URI无效
     */
    public static final int Platform_Install_Invalid_Uri = Platform_Base_Error - 103;
    /**
     * Platform 由于媒体存储空间不足而导致安装失败
     */
    public static final int Platform_Install_Insufficient_Storage = Platform_Base_Error - 104;
    /**
     * Platform 指定的包已经存在。安装时没有唯一的包名。
     */
    public static final int Platform_Install_Duplicate_Package = Platform_Base_Error - 105;
    /**
     * Platform 分析回动态利用的来自mainfest没有共用的用户ID。
     */
    public static final int Platform_Install_No_Shared_User = Platform_Base_Error - 106;
    /**
     * Platform 升级应用包不兼容现有版本。
     */
    public static final int Platform_Install_Update_Incompatible = Platform_Base_Error - 107;
    /**
     * Platform 升级应用包与现有版本签名不匹配。
     */
    public static final int Platform_Install_Shared_User_Incompatible = Platform_Base_Error - 108;
    /**
     * Platform 升级应用包需要被系统应用依赖的存储类库。
     */
    public static final int Platform_Install_Missing_Shared_Library = Platform_Base_Error - 109;
    /**
     * Platform 替换现有系统应用包删除失败。
     */
    public static final int Platform_Install_Replace_Delete_Failed = Platform_Base_Error - 110;
    /**
     * Platform 应用包的Dex优化过程中失败
     */
    public static final int Platform_Install_Dexopt = Platform_Base_Error - 111;
    /**
     * Platform 已经安装
     */
    public static final int Platform_Install_Already_Exists = Platform_Base_Error - 101;

    /**
     * Platform 卸载模块返回错误
     */
    public static final int Platform_Uninstall_Base_Error = Platform_Base_Error - 200;
    /**
     * Platform 卸载不成功, 由于内部错误
     */
    public static final int Platform_Uninstall_Internal_Error = Platform_Base_Error - 201;
    /**
     * Platform 卸载不成功, 由于该应用程序设备策略管理器生效
     */
    public static final int Platform_Uninstall_Device_Policy_Manager = Platform_Base_Error - 202;
    /**
     * Platform 由于用户限制, 卸载不成功
     */
    public static final int Platform_Uninstall_User_Restricted = Platform_Base_Error - 203;
    /**
     * Platform 由于阻止所有者用户的操作, 卸载不成功
     */
    public static final int Platform_Uninstall_Owner_Blocked = Platform_Base_Error - 204;
    /**
     * Platform 卸载未成功完成故意的
     */
    public static final int Platform_Uninstall_Aborted = Platform_Base_Error - 205;


    /**
     * Platform 升级模块返回错误
     */
    public static final int Platform_Update_Base_Error = Platform_Base_Error - 300;
    /**
     * Platform 尝试升级一个托盘 APK时没有匹配
     */
    public static final int Platform_Update_No_Match = Platform_Base_Error - 301;
    /**
     * 其他所有更新错误
     */
    public static final int Platform_Update_Failed = Platform_Base_Error - 302;




    /**
     * Printer打印模块错误范围 -1000 ~ -1999
     */
    private static final int Printer_Base_Error = -1000;
    /**
     * 打印失败
     */
    public static final int Printer_Print_Fail = Printer_Base_Error - 1;
    /**
     * 添加打印信息, 失败
     */
    public static final int Printer_AddPrnStr_Fail = Printer_Base_Error - 2;
    /**
     * 打印模块添加图片失败
     */
    public static final int Printer_AddImg_Fail = Printer_Base_Error - 3;
    /**
     * 打印机忙
     */
    public static final int Printer_Busy = Printer_Base_Error - 4;
    /**
     * 打印机缺纸
     */
    public static final int Printer_PaperLack = Printer_Base_Error - 5;
    /**
     * 错误的打印包
     */
    public static final int Printer_Wrong_Package = Printer_Base_Error - 6;
    /**
     * 打印机故障
     */
    public static final int Printer_Fault = Printer_Base_Error - 7;
    /**
     * 打印机温度过高
     */
    public static final int Printer_TooHot = Printer_Base_Error - 8;
    /**
     * 打印内容未结束
     */
    public static final int Printer_UnFinished = Printer_Base_Error - 9;
    /**
     * 打印无设备
     */
    public static final int Printer_NoDevice = Printer_Base_Error - 10;
    /**
     * Printer其他错误
     */
    public static final int Printer_Other_Error = Printer_Base_Error - 999;

    /**
     * Scanner扫码模块错误范围 -2000 ~ -2999
     */
    private static final int Scanner_Base_Error = -2000;
    /**
     * 用户手动退出
     */
    public static final int Scanner_Customer_Exit = Scanner_Base_Error - 1;
    /**
     * Scanner 其他错误
     */
    public static final int Scanner_Other_Error = Scanner_Base_Error - 999;

    /**
     * FaceDevice人脸模块错误范围 -3000~ -3999
     */
    private static final int Face_Detect_Base_Error = -3000;
    /**
     * 用户手动退出
     */
    public static final int Face_Detect_Customer_Exit = Face_Detect_Base_Error - 1;
    /**
     * 多次调用
     */
    public static final int Face_Detect_Call_Frequently = Face_Detect_Base_Error - 2;
    /**
     * Sdk未加载
     */
    public static final int Face_Detect_Sdk_Not_Load = Face_Detect_Base_Error - 3;

    /**
     * Service unbind
     */
    public static final int Face_Detect_Service_Unbind = Face_Detect_Base_Error - 4;
    /**
     * FaceDevice其他错误
     */
    public static final int Face_Detect_Other_Error = Face_Detect_Base_Error - 999;

    /**
     * MagCardReader磁条卡错误范围 -5000 ~ -5999
     */
    private static final int MagCardReader_Base_Error = -5000;

    /**
     * MagCardReader其他错误
     */
    public static final int MagCardReader_Other_Error = MagCardReader_Base_Error - 999;

    /**
     * IccCardReader IC卡错误范围 -6000 ~ -6999
     */
    private static final int IccCardReader_Base_Error = -6000;
    /**
     * IccCardReader 其他错误
     */
    public static final int IccCardReader_Other_Error = IccCardReader_Base_Error - 999;

    /**
     * PinPad 密码模块错误范围 -7000 ~ -7999
     */
    private static final int PinPad_Base_Error = -7000;
    /**
     * 密码键盘没有密码
     */
    public static final int PinPad_No_Key_Error = PinPad_Base_Error - 1;
    /**
     * 密码键盘 密码索引错误
     */
    public static final int PinPad_KeyIdx_Error = PinPad_Base_Error - 2;
    /**
     * 密码键盘没有输入PIN
     */
    public static final int PinPad_No_Pin_Input = PinPad_Base_Error - 3;
    /**
     * 密码键盘输入取消
     */
    public static final int PinPad_Input_Cancel = PinPad_Base_Error - 4;
    /**
     * 密码键盘打开或关闭错误
     */
    public static final int PinPad_Open_Or_Close_Error = PinPad_Base_Error - 10;
    /**
     * 密码键盘处理错误
     */
    public static final int PinPad_Deal_Error = PinPad_Base_Error - 11;
    /**
     * 密码键盘重置密码有效，只能在基于注册表地安全条目时重置密码
     */
    public static final int PinPad_Secure_Entry_Reset_Pwd = PinPad_Base_Error - 12;
    /**
     * 密码键盘校验模式不能用于校验密码
     */
    public static final int PinPad_Secure_Entry_Verify_Pwd = PinPad_Base_Error - 13;
    /**
     * 密码键盘旧密码错误。安全条目模式需要输入旧密码的用户改变他们的密码。
     */
    public static final int PinPad_Secure_Entry_Pwd_Incorrect = PinPad_Base_Error - 14;
    /**
     * 密码键盘输入密码不匹配，安全条目模式需要用户输入两次新密码来验证正确
     */
    public static final int PinPad_Secure_Entry_Pwd_Inconsistency = PinPad_Base_Error - 15;

    /**
     * 校验密码主密钥长度不匹配
     */
    public static final int PinPad_Key_Len_Error = PinPad_Base_Error - 8;
    /**
     * 输入超时
     */
    public static final int PinPad_Input_Timeout = PinPad_Base_Error - 9;

    /**
     * PinPad其他错误
     */
    public static final int PinPad_Other_Error = PinPad_Base_Error - 999;

    /**
     * SerialPort串口模块错误范围 -4000 ~ -4999
     */
    private static final int SerialPort_Base_Error = -4000;
    /**
     * SerialPort连接失败
     */
    public static final int SerialPort_Connect_Fail = SerialPort_Base_Error - 1;

    /**
     * SerialPort发送数据失败
     */
    public static final int SerialPort_Send_Fail = SerialPort_Base_Error - 2;
    /**
     * SerialPort文件描述符错误
     */
    public static final int SerialPort_Fd_Error = SerialPort_Base_Error - 3;

    /**
     * SerialPort端口号没有打开
     */
    public static final int SerialPort_Port_Not_Open = SerialPort_Base_Error - 4;

    /**
     * SerialPort断开串口失败
     */
    public static final int SerialPort_DisConnect_Fail = SerialPort_Base_Error - 5;

    /**
     * SerialPort接收数据超时
     */
    public static final int SerialPort_Timeout_Receiving_Data = SerialPort_Base_Error - 6;

    /**
     * SerialPort无效的通信参数
     */
    public static final int SerialPort_Invalid_Communication_Parameter = SerialPort_Base_Error - 7;
    /**
     * SerialPort断开
     */
    public static final int SerialPort_DisConnected = SerialPort_Base_Error - 8;

    /**
     * SerialPort其他错误
     */
    public static final int SerialPort_Other_Error = SerialPort_Base_Error - 999;
    



    /**
     * EMV 错误返回
     */
    private static final int EmvHandler_Base_Error = -8000;
    /**
     *  已经决定脱机批准
     */
    public static final int Emv_Offline_Accept = EmvHandler_Base_Error - 7;

    /**
     * 成功, ARPC校验失败
     */
    public static final int Emv_Success_Arpc_Fail = EmvHandler_Base_Error - 26;
    /**
     * 决策脱机拒绝
     */
    public static final int Emv_Offline_Declined = EmvHandler_Base_Error - 25;
    /**
     * Emv其他错误
     */
    public static final int Emv_Other_Error = EmvHandler_Base_Error - 999;

    /**
     *  QPBOC脱机交易
     */
    public static final int Emv_Qpboc_Offline = EmvHandler_Base_Error - 2;

    /**
     *  QPBOC联机交易
     */
    public static final int Emv_Qpboc_Online = EmvHandler_Base_Error - 3;

    /**
     *  PBOC联机交易
     */
    public static final int Emv_Pboc_Online = EmvHandler_Base_Error - 4;

    /**
     *  MSD快速交易（联机）
     */
    public static final int Emv_MSD_Online = EmvHandler_Base_Error - 5;

    /**
     * Emv 其他接口
     */
    public static final int Emv_Other_Interface = EmvHandler_Base_Error - 1;


    /**
     *  电子现金脱机批准
     */
    public static final int Emv_Ec_Accept = EmvHandler_Base_Error - 6;

    /**
     *  卡片移开，交易终止
     */
    public static final int Emv_Card_Removed = EmvHandler_Base_Error - 8;

    /**
     *  命令执行失败
     */
    public static final int Emv_Command_Fail = EmvHandler_Base_Error - 9;

    /**
     *  卡片锁住
     */
    public static final int Emv_Card_Block = EmvHandler_Base_Error - 10;

    /**
     *  参数错误
     */
    public static final int Emv_PARA_ERR = EmvHandler_Base_Error - 11;

    /**
     *  候选应用列表为空
     */
    public static final int Emv_Candidatelist_Empty = EmvHandler_Base_Error - 12;

    /**
     *  应用锁定
     */
    public static final int Emv_App_Block = EmvHandler_Base_Error - 13;

    /**
     *  卡认证失败
     */
    public static final int Emv_Auth_Fail = EmvHandler_Base_Error - 15;

    /**
     *  应用未生效
     */
    public static final int Emv_App_Ineffect = EmvHandler_Base_Error - 16;

    /**
     *  应用过期
     */
    public static final int Emv_App_Expired = EmvHandler_Base_Error - 17;

    /**
     *  持卡人验证失败
     */
    public static final int Emv_Cvm_Fail = EmvHandler_Base_Error - 18;

    /**
     *  交易取消
     */
    public static final int Emv_Cancel = EmvHandler_Base_Error - 20;

    /**
     *  计算确定联机
     */
    public static final int Emv_Online = EmvHandler_Base_Error - 19;

    /**
     *  决策机拒绝交易
     */
    public static final int Emv_Declined = EmvHandler_Base_Error - 21;

    /**
     *  ARPC错误
     */
    public static final int Emv_Arpc_Fail = EmvHandler_Base_Error - 22;

    /**
     *  脚本执行错误
     */
    public static final int Emv_Script_Fail = EmvHandler_Base_Error - 23;

    /**
     *  终端参数不匹配
     */
    public static final int Emv_App_NoAccept = EmvHandler_Base_Error - 24;

    /**
     *  请看手机
     */
    public static final int Emv_Plz_See_Phone = EmvHandler_Base_Error - 27;

    /**
     *  EMV交易终止
     */
    public static final int Emv_Terminate = EmvHandler_Base_Error - 28;

    /**
     *  通信超时
     */
    public static final int Emv_Communicate_Timeout = EmvHandler_Base_Error - 29;


    /**
     *  用其他卡
     */
    public static final int Emv_USE_OTHER_CARD = EmvHandler_Base_Error - 30;


    /**
     *  非接选择应用
     */
    public static final int Emv_CTLS_Select_App = EmvHandler_Base_Error - 31;


    /**
     *  Emv降级交易
     */
    public static final int Emv_FallBack = EmvHandler_Base_Error - 14;
    
    
    /**
     * CPU读数据模块
     */
    private static final int CardHandler_Base_Error = -10000;
    /**
     * Icc_Base_Error sits 100 below the card-handler base. Contact IC card codes therefore run
     * from -10101 (Icc_PullOut_Card) to -10107 (Icc_Not_Call), with Icc_Other_Error at -10199. The
     * card-handler sub-blocks use 99 rather than 999 for their other-error code, which keeps each
     * one inside its own 100-wide slot. These codes are separate from the IccCardReader codes in
     * the -6000 block. This base is public, so callers can compare against it by name.
     */
    public static final int Icc_Base_Error = CardHandler_Base_Error - 100;
    /**
     * 插卡动作未完成
     */
    public static final int Icc_PullOut_Card = Icc_Base_Error - 1;
    /**
     * 校验不对
     */
    public static final int Icc_Parity_Err = Icc_Base_Error - 2;
    /**
     * 与ICC交换信息错
     */
    public static final int Icc_Channel_Err = Icc_Base_Error - 3;
    /**
     * 交换信息数据长度太长
     */
    public static final int Icc_Data_Len_TooLong = Icc_Base_Error - 4;
    /**
     * 协议非法
     */
    public static final int Icc_Protocol_Err = Icc_Base_Error - 5;
    /**
     * 没有复位
     */
    public static final int Icc_No_Reset_Card = Icc_Base_Error - 6;
    /**
     * 没有调用过pboc接口
     */
    public static final int Icc_Not_Call = Icc_Base_Error - 7;
    /**
     * Icc其他错误
     */
    public static final int Icc_Other_Error = Icc_Base_Error - 99;
    /**
     * Contactless card codes start 200 below the card-handler base. Picc_Not_Open is -10201, the
     * eleven specific codes end with Picc_Not_Call at -10211, and Picc_Other_Error is -10299.
     * Unlike Icc_Base_Error and M1Card_Base_Error, this base is private, so callers cannot refer
     * to it by name.
     */
    private static final int Picc_Base_Error = CardHandler_Base_Error - 200;
    /**
     * 读卡器未打开(CardHandler模块)
     */
    public static final int Picc_Not_Open = Picc_Base_Error - 1;
    /**
     * 没有搜卡
     */
    public static final int Picc_Not_Searched_Card = Picc_Base_Error - 2;
    /**
     * 卡太多
     */
    public static final int Picc_Card_Too_Many = Picc_Base_Error - 3;
    /**
     * 协议参数错误
     */
    public static final int Picc_Protocol_Data_Err = Picc_Base_Error - 4;
    /**
     * 无卡激活
     */
    public static final int Picc_Card_No_Activation = Picc_Base_Error - 5;
    /**
     * 多卡错误(多张TypeA卡错误)
     */
    public static final int Picc_Muti_Card_Err = Picc_Base_Error - 6;
    /**
     * 协议错误（RATS,ATTRIB）
     */
    public static final int Picc_Protocol_Err = Picc_Base_Error - 7;
    /**
     * IO错误
     */
    public static final int Picc_Io_Err = Picc_Base_Error - 8;
    /**
     * 未感受到卡
     */
    public static final int Picc_Card_Sense_Err = Picc_Base_Error - 9;
    /**
     * 卡片状态不对
     */
    public static final int Picc_Card_Status_Err = Picc_Base_Error - 10;
    /**
     * 没有调用过pboc接口
     */
    public static final int Picc_Not_Call = Picc_Base_Error - 11;
    /**
     * Picc其他错误
     */
    public static final int Picc_Other_Error = Picc_Base_Error - 99;
    /**
     * M1 card codes fill the slot 300 below the card-handler base: M1Card_Verify_Err is -10301 and
     * M1Card_Other_Error is -10399. No card-handler constant is declared below this slot, so the
     * next free 100-wide slot starts at -10400.
     */
    public static final int M1Card_Base_Error = CardHandler_Base_Error - 300;
    /**
     * KEY验证错
     */
    public static final int M1Card_Verify_Err = M1Card_Base_Error - 1;
    /**
     * M1Card其他错误
     */
    public static final int M1Card_Other_Error = M1Card_Base_Error - 99;


}
