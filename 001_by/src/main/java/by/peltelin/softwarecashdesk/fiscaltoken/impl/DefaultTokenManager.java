/*
 * Lists and opens fiscal tokens attached over HID. Every backend call goes through TokenBackend,
 * which keeps only devices matching VENDOR_ID and PRODUCT_ID. getDeviceInfoList briefly opens each
 * matching device to read its attributes and wraps the result in a TokenInfoHolder.
 * openFiscalToken accepts only those holders and opens the stored HID device for a
 * DefaultFiscalSoftwareToken.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class DefaultTokenManager implements FiscalTokenManager {

    /**
     * Both values fit in a signed short (0x28A1 is 10401) and are widened to int by the
     * TokenBackend constructor, so they stay positive when compared with the device ids.
     */
    private static final short VENDOR_ID = 0x28A1;
    private static final short PRODUCT_ID = 0x0A01;

    final Backend backend;

    public DefaultTokenManager(BackendFactory backendFactory) {
        this.backend = new TokenBackend(VENDOR_ID, PRODUCT_ID, backendFactory.createBackend());
    }

    @Override
    public Iterable<TokenDeviceInfo> getDeviceInfoList() {
        List<TokenDeviceInfo> deviceList = new ArrayList<TokenDeviceInfo>();
        // Already filtered to matching ids by TokenBackend.
        List<HidDeviceInfo> devices = backend.enumerateDevices();
        for (HidDeviceInfo d : devices) {
            try {
                TokenAttributes tokenAttributes = readTokenAttributes(d);
                deviceList.add(new TokenInfoHolder(d, tokenAttributes));
            } catch (Exception ignored) {
            }
        }
        return deviceList;
    }

    @Override
    public FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception {
        // Only holders created by getDeviceInfoList carry the HidDeviceInfo needed to reopen the
        // device; any other TokenDeviceInfo implementation is rejected with
        // UnsupportedTokenTypeException.
        if (!(deviceInfo instanceof TokenInfoHolder)) {
            throw new UnsupportedTokenTypeException("Unsupported device");
        }
        return new DefaultFiscalSoftwareToken(backend.openDevice(((TokenInfoHolder) deviceInfo).hidDeviceInfo), deviceInfo);
    }

    /**
     * Opens the device, reads its attributes through a temporary HidFiscalToken and always
     * releases both: the token is closed in the inner finally before the device is closed in the
     * outer one. Errors from close are ignored so they cannot replace the result or the original
     * exception.
     */
    private TokenAttributes readTokenAttributes(HidDeviceInfo path) throws Exception {
        HidDevice device = backend.openDevice(path);
        try {
            HidFiscalToken token = new HidFiscalToken(device);
            try {
                DeviceAttributes deviceAttributes = token.getAttributes();
                String version = deviceAttributes.getVersion();
                int pinCodeLen = deviceAttributes.getPinCodeLen();
                int pukCodeLen = deviceAttributes.getPukCodeLen();
                // A device without a label gets "TOKEN_" plus its HID serial number, for example
                // "TOKEN_12345"; a null serial gives "TOKEN_null".
                String label = deviceAttributes.getLabel() != null ? deviceAttributes.getLabel() : "TOKEN_" + path.getSerialNumberString();
                return new TokenAttributes(version, label, pinCodeLen, pukCodeLen);
            } finally {
                try {
                    token.close();
                } catch (Exception ignored) {
                }
            }
        } finally {
            try {
                device.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Plain holder for the values read from the device, which are then copied into
     * TokenInfoHolder.
     */
    private final class TokenAttributes {
        final String version;
        final String label;
        final int pinCodeLength;
        final int pukCodeLength;

        public TokenAttributes(String version,
                               String label,
                               int pinCodeLength,
                               int pukCodeLength) {
            this.version = version;
            this.label = label;
            this.pinCodeLength = pinCodeLength;
            this.pukCodeLength = pukCodeLength;
        }
    }

    /**
     * Combines the HID descriptor strings (product, manufacturer, serial) with the attributes read
     * from the token, and keeps the HidDeviceInfo so openFiscalToken can reopen the same device.
     */
    final class TokenInfoHolder implements TokenDeviceInfo {
        final HidDeviceInfo hidDeviceInfo;
        final String deviceLabel;
        final String deviceName;
        final String manufacturerName;
        final String serialNumber;
        final String version;
        final int pinCodeLength;
        final int pukCodeLength;

        TokenInfoHolder(HidDeviceInfo d, TokenAttributes tokenAttributes) {
            this.hidDeviceInfo = d;
            this.deviceLabel = tokenAttributes.label;
            this.deviceName = d.getProductString();
            this.manufacturerName = d.getManufacturerString();
            this.serialNumber = d.getSerialNumberString();
            this.version = tokenAttributes.version;
            this.pinCodeLength = tokenAttributes.pinCodeLength;
            this.pukCodeLength = tokenAttributes.pukCodeLength;
        }

        @Override
        public String getDeviceName() {
            return deviceName;
        }

        @Override
        public String getDeviceLabel() {
            return deviceLabel;
        }

        @Override
        public String getManufacturerName() {
            return manufacturerName;
        }

        @Override
        public String getSerialNumber() {
            return serialNumber;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public int getPinCodeLength() {
            return pinCodeLength;
        }

        @Override
        public int getPukCodeLength() {
            return pukCodeLength;
        }

        @Override
        public String getType() {
            // Fixed type string; every holder reports "usb".
            return "usb";
        }
    }

    /**
     * Decorator over the platform backend: enumerateDevices filters by vendor and product id,
     * while openDevice passes any HidDeviceInfo straight to the delegate without checking it.
     */
    private final class TokenBackend extends Backend {
        final int vendorId;
        final int productId;
        final Backend delegate;

        public TokenBackend(int vendorId, int productId, Backend delegate) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.delegate = delegate;
        }

        final boolean isToken(HidDeviceInfo d) {
            return vendorId == d.getVendorId() && productId == d.getProductId();
        }

        @Override
        public List<HidDeviceInfo> enumerateDevices() {
            List<HidDeviceInfo> devices = delegate.enumerateDevices();
            List<HidDeviceInfo> tokens = new ArrayList<HidDeviceInfo>();
            for (HidDeviceInfo d : devices) {
                if (isToken(d)) {
                    tokens.add(d);
                }
            }
            return tokens;
        }

        @Override
        public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
            return delegate.openDevice(hidDeviceInfo);
        }
    }

}
