/*
 * Carries the host answer into onSetOnlineProcResponse of both handlers: the two codes as strings
 * and field 55 as raw bytes.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Host answer to an online request.
 */
public class EmvOnlineResultEntity {
    private String authCode;
    private String rejCode;
    private byte[] recvField55;

    public String getAuthCode() {
        return authCode;
    }

    public String getRejCode() {
        return rejCode;
    }

    public byte[] getRecvField55() {
        return recvField55;
    }
}
