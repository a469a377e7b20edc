/*
 * Static lookups that turn a slot type into the index used by the ICC/PSAM native calls and an RF
 * SAK byte into a card type.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class CardTypeMapper {


    // IC卡槽为0,PSAM卡槽依次为1~3
    static public int getPsamIndex(CardSlotTypeEnum slotType ) {
        // ICC1, ICC2, ICC3 and every other non-PSAM slot fall to the default and keep index 0.
        int index = 0;
        switch (slotType) {
            case PSAM1:
                index = 1;
                break;
            case PSAM2:
                index = 2;
                break;
            case PSAM3:
                index = 3;
                break;
            default:
                break;
        }

        return index;
    }

    static public RfCardTypeEnum rfCardTypeFromSak(byte sak ) {
        RfCardTypeEnum cardTypeEnum;
        // Unlisted SAK values, e.g. 0x10, give MEMORY_OTHER, so the method never returns null.
        switch (sak) {
            case 0:
                cardTypeEnum = RfCardTypeEnum.ULTRALIGHT;
                break;
            case 0x08:
                cardTypeEnum = RfCardTypeEnum.S50;
                break;
            case 0x20:
                cardTypeEnum = RfCardTypeEnum.TYPE_A_CPU;
                break;
            case 0x18:
                cardTypeEnum = RfCardTypeEnum.S70;
                break;
            case 0x28:
                cardTypeEnum = RfCardTypeEnum.S50_PRO;
                break;
            case 0x38:
                cardTypeEnum = RfCardTypeEnum.S70_PRO;
                break;
            default:
                cardTypeEnum = RfCardTypeEnum.MEMORY_OTHER;
                break;
        }

        return cardTypeEnum;
    }


}
