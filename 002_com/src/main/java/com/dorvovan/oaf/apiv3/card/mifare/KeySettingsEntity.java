/*
 * Carries the key settings byte and the maximum key count returned by
 * DesfireHandler.getKeySettings.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * DESFire key settings.
 */
public class KeySettingsEntity {
    public byte keySettings;
    public byte maxKeyNum;
}
