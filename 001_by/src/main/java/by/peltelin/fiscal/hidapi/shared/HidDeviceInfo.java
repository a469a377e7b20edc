/*
 * Read-only view of an enumerated HID device's values: path, vendor and product ids, device id,
 * release number, usage page and the manufacturer, product and serial strings. The fields are
 * protected with no setters, so only subclasses or classes in this package fill them; any value
 * left unset stays null or zero.
 */
package by.peltelin.fiscal.hidapi.shared;

public class HidDeviceInfo {
    protected String path;
    protected short vendorId;
    protected short productId;
    protected String deviceId;

    protected String manufactureString;
    protected String productString;
    protected String serialNumberString;

    protected short releaseNumber;
    protected short usagePage;

    public String getPath() {
        return path;
    }

    public short getVendorId() {
        return vendorId;
    }

    public short getProductId() {
        return productId;
    }

    public short getReleaseNumber() {
        return releaseNumber;
    }

    public short getUsagePage() {
        return usagePage;
    }

    /**
     * Returns the field named manufactureString.
     */
    public String getManufacturerString() {
        return manufactureString;
    }

    public String getProductString() {
        return productString;
    }

    public String getSerialNumberString() {
        return serialNumberString;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
