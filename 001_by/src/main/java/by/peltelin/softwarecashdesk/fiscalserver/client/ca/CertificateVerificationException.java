/*
 * Defines a certificate-check exception that carries a negative integer error code alongside the
 * usual message. The constructors that take only a code derive the message from it through a fixed
 * switch, while the other constructors use a message supplied by the caller.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

import java.security.cert.CertificateException;

public class CertificateVerificationException
    extends CertificateException {

    /**
     * The named codes run from -1 to -10, and convertCodeToMessage has a Russian text for each.
     * Any other value, positive or negative, still gets a generic message that embeds the number.
     */
    public static final int FAILED_TO_ABORT = -1;
    public static final int NO_TRUSTED_ROOT = -2;
    public static final int EXPIRED = -3;
    public static final int NOT_YET_VALID = -4;
    public static final int UNABLE_TO_PARSE = -5;
    public static final int INCORRECT_KEY_USAGE = -6;
    public static final int CRL_NOT_FOUND = -7;
    public static final int CRL_INVALID = -8;
    public static final int REVOKED = -9;
    public static final int OTHER_ERROR = -10;

    /**
     * Set once in every constructor and never changed afterwards, so callers can branch on
     * getErrorCode instead of parsing the message text.
     */
    private final int errorCode;

    public CertificateVerificationException(
        int code
    ) {
        // The message is computed inside the super call because the superclass constructor must
        // run before the field is set, and a static helper is allowed there.
        super(convertCodeToMessage(code));
        this.errorCode = code;
    }

    public CertificateVerificationException(
        int code,
        Throwable cause
    ) {
        super(convertCodeToMessage(code), cause);
        this.errorCode = code;
    }

    /**
     * The supplied message replaces the text that would be derived from the code, but the code
     * itself is still kept for getErrorCode.
     */
    public CertificateVerificationException(
        int code,
        String message
    ) {
        super(message);
        this.errorCode = code;
    }

    public CertificateVerificationException(
        int code,
        String message,
        Throwable cause
    ) {
        super(message, cause);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Maps a code to its fixed text. For example, -9 gives the revoked-certificate message, while
     * 5 falls to the default branch and yields a message containing [5].
     */
    private static String convertCodeToMessage(int errorCode) {
        switch (errorCode) {
            case FAILED_TO_ABORT:
                return "Ошибка проверки сертификата";
            case NO_TRUSTED_ROOT:
                return "Невозможно построить удостоверяющую сертификат цепочку";
            case EXPIRED:
                return "Срок действия сертификата уже истёк";
            case NOT_YET_VALID:
                return "Срок действия сертификата ещё не наступил";
            case UNABLE_TO_PARSE:
                return "Невозможно разобрать сертификат";
            case INCORRECT_KEY_USAGE:
                return "Неверные атрибуты сертификата";
            case CRL_NOT_FOUND:
                return "Отсутствует информация об отзыве сертификата";
            case CRL_INVALID:
                return "Срок действия СОС недействителен";
            case REVOKED:
                return "Сертификат отозван";
            case OTHER_ERROR:
                return "Прочая ошибка";
            default:
                return "Ошибка [" + errorCode + "] проверки сертификата";
        }
    }
}
