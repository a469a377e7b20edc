/*
 * Declares Ultralight C access: key authentication, block read and write, and a raw command
 * exchange.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

/**
 * Mifare Ultralight C card access.
 */
public interface UltralightCCardHandler {
    int authority(byte[] key);
    byte[] readBlock(byte blockNo);
    int writeBlock(byte blockNo, byte[] data);
    byte[] exchangeCmd(byte[] cmd);
}
