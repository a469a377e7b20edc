/*
 * Plain holder of transaction settings handed to the native emvProcessFlow1, with public fields
 * read and written directly and no validation. The PROC_TYPE_* constants 0 to 4 are compile-time
 * constants in byte range, so they can be assigned to procType without a cast.
 */
package com.dorvovan.libpboc;

public class EmvTransData {

	public final static int PROC_TYPE_FULL = 0;
	public final static int PROC_TYPE_SIMPLE = 1;
	public final static int PROC_TYPE_QPASS = 2;
	public final static int PROC_TYPE_EC_QUERY = 3;
	public final static int PROC_TYPE_READLOG = 4;

	public byte[] transTime;
	public byte[] transDate;
	/**
	 * Array fields default to null and the other byte fields to 0 until set.
	 */
	public byte isContactlessSupportSelectApp = 0;

	public byte procType;
	public byte b9C;
	public byte isSupportCDCVM;
	public byte isSupportEC;
	public byte isSupportVisaContactQPS;
	public byte isSupportMasterContactQPS;
	public byte isForceOnline;
	public byte isExpressPaySeePhoneTapCardAgain;

    public byte algType;
    public byte channelType;
    public byte[] transAmt;
    public byte[] cashbackAmt;
    public byte[] traceNo;
    public byte[] currencyCode;
    public byte[] countryCode;
    public byte supportQpassTypes;
    public byte isSupportQpassFreePwd;
    public byte isQpbocForceOnline;
    public byte isQpbocForGlobal;
    public byte isDefaultEC;
    public byte[] merId;
    public byte[] termId;
    public byte[] merName;
    public byte[] masterContactNoCvmLimit;
    public byte[] visaContactNoCvmLimit;
}
