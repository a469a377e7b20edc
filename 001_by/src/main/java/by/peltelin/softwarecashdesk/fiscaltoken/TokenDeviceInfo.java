/*
 * Read-only description of a token device, including its identifying strings and PIN and PUK
 * lengths.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface TokenDeviceInfo {
    String getType();
    String getSerialNumber();
    String getDeviceLabel();
    String getVersion();
    String getDeviceName();
    String getManufacturerName();
    int getPinCodeLength();
    int getPukCodeLength();
}
