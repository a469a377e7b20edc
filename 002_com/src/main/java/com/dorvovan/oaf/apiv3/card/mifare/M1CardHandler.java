/*
 * Declares Mifare Classic operations. Every block command takes a BlockEntity, and a Classic card
 * requires authority with key A or B on the block's sector first.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Mifare Classic (M1) card access.
 */
public interface M1CardHandler {
    String readUid();
    int authority(AuthEntity entity);
    int readBlock(BlockEntity entity);
    int readBlockValue(BlockEntity entity);
    int writeBlock(BlockEntity entity);
    int writeBlockValue(BlockEntity entity);
    int operateBlock(BlockEntity entity);
}
