package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which card slots are powered and which hold an activated card, shared by the card handlers
 * and the EMV handlers of the process.
 */
public class CardSlotManager {
    /**
     * One instance per process, created when the class loads.
     */
    private static final CardSlotManager instance = new CardSlotManager();

    /**
     * EnumSet is not thread-safe by itself. Every read and write goes through a synchronized
     * method of this object.
     */
    private final Set<CardSlotTypeEnum> powered = EnumSet.noneOf(CardSlotTypeEnum.class);
    private final Set<CardSlotTypeEnum> active = EnumSet.noneOf(CardSlotTypeEnum.class);

    public static CardSlotManager getInstance() {
        return instance;
    }

    /** Marks the slot powered and active, or neither. */
    public synchronized void setSlotState(CardSlotTypeEnum slot, boolean on) {
        // Example: on = true adds the slot to both sets, and on = false removes it from both.
        setSlotState(slot, on, on);
    }

    /**
     * Both sets change under one lock, so a synchronized reader never sees one set updated and the
     * other not. Powered and active are set on their own, so the two may differ.
     */
    public synchronized void setSlotState(CardSlotTypeEnum slot, boolean isPowered, boolean isActive) {
        setPowered(slot, isPowered);
        setSlotActive(slot, isActive);
    }

    public synchronized boolean isPowered(CardSlotTypeEnum slot) {
        return powered.contains(slot);
    }

    public synchronized void setPowered(CardSlotTypeEnum slot, boolean isPowered) {
        if (isPowered) {
            powered.add(slot);
        } else {
            powered.remove(slot);
        }
    }

    public synchronized boolean isSlotActive(CardSlotTypeEnum slot) {
        return active.contains(slot);
    }

    public synchronized void setSlotActive(CardSlotTypeEnum slot, boolean isActive) {
        if (isActive) {
            active.add(slot);
        } else {
            active.remove(slot);
        }
    }
}
