package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Result of a card search.
 */
public interface OnCardInfoListener {
    void onCardInfo(int retCode, CardInfoEntity cardInfo);
    void onSwipeIncorrect();
    void onMultipleCards();
}
