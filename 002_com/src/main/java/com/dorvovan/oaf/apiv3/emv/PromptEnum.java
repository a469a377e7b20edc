package com.dorvovan.oaf.apiv3.emv;

/**
 * Prompts shown to the cardholder during a transaction.
 */
public enum PromptEnum {
    /**
     * Each prompt is answered through onSetPromptResponse of the handler in use.
     */
    APP_SELECTION_IS_NOT_ACCEPTED,
    OFFLINE_PIN_INCORRECT,
    OFFLINE_PIN_CORRECT,
    OFFLINE_PIN_INCORRECT_TRY_AGAIN
}
