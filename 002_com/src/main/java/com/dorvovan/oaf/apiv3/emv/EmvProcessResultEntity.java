/*
 * Passed to onFinish of both listener interfaces. Its public fields hold script results, card logs
 * and EC balances in two currencies.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Result data of a finished transaction.
 */
public class EmvProcessResultEntity {
    public byte[] scriptResult;
    public java.util.List<EmvCardLogEntity> emvLog;
    public java.util.List<EmvCardLoadLogEntity> emvLoadLog;
    public byte[] currencyCode;
    public byte[] ecBalance;
    public byte[] secondCurrencyCode;
    public byte[] secondEcBalance;
}
