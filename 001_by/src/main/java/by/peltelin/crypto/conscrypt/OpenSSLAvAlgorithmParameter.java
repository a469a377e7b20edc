/*
 * Mutable settings for a key stored on a token: library type, label, password, slot and UKM bytes,
 * which a key pair generator reads through the getters. The fields start as null, except slotId,
 * which starts at -1.
 */
package by.peltelin.crypto.conscrypt;

import java.security.spec.AlgorithmParameterSpec;

public class OpenSSLAvAlgorithmParameter implements AlgorithmParameterSpec {

    String libraryType;
    String label;
    String password;
    String signatureType;
    /**
     * -1 means no slot was chosen; the Bign generator adds a slot_id part only when this value is
     * 0 or more.
     */
    int slotId = -1;
    byte ukm[] = null;

    public String getPassword() {
        return password;
    }

    public void setPassword(String _password) {
        password = _password;
    }

    public String getLibraryType() {
        return libraryType;
    }

    public String getLabel() {
        return label;
    }

    public void setLibraryType(String _type) {
        libraryType = _type;
    }

    public void setLabel(String _label) {
        label = _label;
    }

    public byte[] getUKM() {
        return ukm;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes by the caller are seen
     * through getUKM.
     */
    public void setUKM(byte[] _ukm) {
        ukm = _ukm;
    }

    public void setSlotId(int slot_id) {
        slotId = slot_id;
    }

    public int getSlotId() {
        return slotId;
    }

}
