package by.peltelin.fiscal.hidapi.token;

/**
 * Token error codes with a known meaning.
 */
public enum TokenError {

    SHIFT_EXPIRED(42, "Смена открыта более 24 часов"),
    DATA_NOT_SENT(43, "Не передача данных более 7 суток"),
    MEMORY_FULL(103, "Переполнение памяти");

    private final int code;
    private final String message;

    TokenError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null for a code not listed here.
     */
    public static TokenError lookup(int code) {
        // Linear scan over the listed constants.
        for (TokenError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        // An unlisted code, e.g. 1, gives null rather than an exception, so callers must check for
        // null.
        return null;
    }
}
