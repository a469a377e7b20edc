/*
 * Holds a slot's id, its allowed password length range, its label and its device serial as passed
 * to the constructor, and formats them for display.
 */
package by.peltelin.crypto.conscrypt.util;

public class PKCS11SlotInfo {
    private int slotID;
    private int minPasswordLen, maxPasswordLen;

    String label;
    String serialNumber;

    public PKCS11SlotInfo(int _slotId, int _minPass, int _maxPass,
                          String _label, String _serial) {
        slotID = _slotId;
        minPasswordLen = _minPass;
        maxPasswordLen = _maxPass;
        // The label must not be null, because trim is called on it; the serial is stored unchanged
        // and may be null.
        label = _label.trim();
        serialNumber = _serial;
    }

    public int getSlotID() {
        return slotID;
    }

    public int getMinPasswordLen() {
        return minPasswordLen;
    }


    public int getMaxPasswordLen() {
        return maxPasswordLen;
    }

    public String getLabel() {
        return label;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // Gives, for example, "slot_id=1,label=Token,device_serial=null" when no serial was given.
        return "slot_id=" + slotID + ",label=" + label +
                ",device_serial=" + serialNumber;
    }
}
