/*
 * Lists the operation kinds. Each one is paired with a fixed integer code, and the codes run
 * without gaps from 1 to 53 in declaration order. getValue returns the code. Unknown sits at 47 in
 * the middle of the range, not at its end.
 */
package com.veldenia.zposextlib.ipc;

public enum OperationType {

    OpenBatch(1),
    CloseBatch(2),
    Sale(3),
    Refund(4),
    Cancel(5),
    Correction(6),
    CashIn(7),
    CashOut(8),
    XReport(9),
    PKSAvailable(10),
    AuthToken(11),
    AuthUser(12),
    Logoff(13),
    TokenInfo(14),
    FiscalerInfo(15),
    TimeSync(16),
    ChangePIN(17),
    CloseBatchReceiptCopy(18),
    SaleReceiptCopy(19),
    RefundReceiptCopy(20),
    CancelReceiptCopy(21),
    CorrectionReceiptCopy(22),
    CashInReceiptCopy(23),
    CashOutReceiptCopy(24),
    PrintData(25),
    GetDeviceSN(26),
    GetQRCode(27),
    Init(28),
    MerchandisePurchase(29),
    CustomerReversal(30),
    Return(31),
    TechReversal(32),
    BatchClose(33),
    GetTID(34),
    PrintInfoKeys(35),
    EraseKeys(36),
    LoadKeys(37),
    ChangeXTMSParams(38),
    PrintInfoApp(39),
    PrintConfig(40),
    GetDeviceName(41),
    GetAppInfo(42),
    SendEmail(43),
    EchoTest(44),
    BatchInq(45),
    LastFiscalDocument(46),
    Unknown(47),
    PKSSync(48),
    PreAuth(49),
    CustomerReversalPreAuth(50),
    PreAuthAdvice(51),
    GetAuthority(52),
    SaveRootKey(53);

    /**
     * The code is fixed per constant, so it does not change if constants are reordered.
     */
    private final int value_;

    OperationType(int value_) {
        this.value_ = value_;
    }

    /**
     * Returns the stored code rather than ordinal(). Today the code equals ordinal()+1: for
     * example, Sale has ordinal 2 and value 3.
     */
    public int getValue() {
        return this.value_;
    }
}
