package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * Serial port settings: baud rate, parity ('n', 'o' or 'e'), data bits and stop bits.
 */
public class SerialCfgEntity {
    private int baudRate;
    private char parity;
    private int dataBits;
    private int stopBits;

    public int getBaudRate() {
        return baudRate;
    }

    public char getParity() {
        return parity;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }
}
