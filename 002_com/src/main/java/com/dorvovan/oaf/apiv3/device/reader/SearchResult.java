/*
 * Bundles a result code, the card data and the listener to notify, so the three travel as one
 * value. The constructor sets all fields and there are no setters, so a SearchResult does not
 * change after it is built.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * What a slot monitor found, for the listener of the search.
 */
public class SearchResult {
    private int resultCode;
    private CardInfoEntity cardInfo;
    private OnCardInfoListener listener;

    public int getResultCode() {
        return resultCode;
    }

    public CardInfoEntity getCardInfo() {
        return cardInfo;
    }

    public OnCardInfoListener getListener() {
        return listener;
    }

    public SearchResult(int resultCode, CardInfoEntity cardInfo, OnCardInfoListener listener) {
        this.resultCode = resultCode;
        this.cardInfo = cardInfo;
        this.listener = listener;
    }
}
