/*
 * Declares only public static final String constants and no behaviour, grouped as status values,
 * field names, operation names and report kinds. Because matching is by exact text, editing any
 * value breaks agreement with whatever code compares against it, even though every Java reference
 * still compiles.
 */
package mdd.libs.gtpos.connect;

public class GTConnectField {


    /**
     * The three status values; a check against one of them must compare text with equals, not ==.
     */
    public static final String STATUS_SUCCESS = "Success";
    public static final String STATUS_ERROR = "Error";
    public static final String STATUS_WARNING = "Warning";

    /**
     * Name strings for the operation type and status entries, distinct from the status values
     * above.
     */
    public static final String operType = "OperationType";
    public static final String status = "Status";

    public static final String bdd = "BDD";
    public static final String bddn = "BDDN";
    public static final String authCode = "AuthCode";
    /**
     * The constant name and its text differ, so code should reference ticketNo rather than the
     * literal.
     */
    public static final String ticketNo = "OriginalCode";

    /**
     * Count and amount pairs for sale, reversal, return and total.
     */
    public static final String saleCount = "SaleCount";
    public static final String saleAmt = "SaleAmt";
    public static final String reversalCount = "ReversalCount";
    public static final String reversalAmt = "ReversalAmt";
    public static final String returnCount = "ReturnCount";
    public static final String returnAmt = "ReturnAmt";
    public static final String totalCount = "TotalCount";
    public static final String totalAmt = "TotalAmt";

    public static final String amount = "Amount";
    public static final String commission = "Commission";
    public static final String currency = "Currency";
    public static final String dateTime = "DateTime";
    public static final String tid = "TerminalId";
    public static final String rqId = "RqId";
    public static final String cardNo = "CardNo";
    public static final String expDate = "ExpDate";
    public static final String rrn = "RRN";

    public static final String reportType = "ReportType";
    public static final String chequeCount = "ChequeCount";
    public static final String chequeText = "ChequeText";

    /**
     * Name strings for the result code and its text.
     */
    public static final String resultCode = "ResultCode";
    public static final String resultText = "ResultText";


    /**
     * Operation names; OPER_REFUND holds the text "Return", so the constant name and its value do
     * not match.
     */
    public static final String OPER_SALE = "Sale";
    public static final String OPER_REFUND = "Return";
    public static final String OPER_REVERSAL = "Reversal";
    /**
     * A separate value from OPER_REVERSAL; the two are not interchangeable.
     */
    public static final String OPER_REVERSAL_LAST = "ReverseLast";
    public static final String OPER_BALANCE = "Balance";
    public static final String OPER_BATCH_CLOSE = "CloseDay";
    public static final String OPER_BATCH_REPORT = "DayReport";
    public static final String OPER_COPY_RECEIPT = "CopyReceipt";
    public static final String OPER_CASH = "Cash";
    public static final String OPER_DEPOSIT = "Deposit";
    public static final String OPER_TEST_BANK = "TestBank";

    /**
     * Short and full report kinds.
     */
    public static final String REPORT_SHORT = "ReportShort";
    public static final String REPORT_FULL = "ReportFull";

}
