package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

/**
 * Пример фильтра для usb устройств
 * <code>
 *     AndroidHidDeviceFilter filter = new AndroidHidDeviceFilter() {
 *      boolean isDeviceAcceptable(HidDeviceInfo hidDeviceInfo) {
 *          return hidDeviceInfo.getProductId() == yourproduct_id && hidDeviceInfo.getVendorId() == yourvendor_id
 *      }
 *     }
 * </code>
 */
public interface AndroidHidDeviceFilter {

    /**
     * Проверка доверия к usb-устройству
     * @param hidDeviceInfo Информация об usb-устройстве
     * @return true - доверяемое устройство, false - недоверяемое
     */
    boolean isDeviceAcceptable(HidDeviceInfo hidDeviceInfo);
}
