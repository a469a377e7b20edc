package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.DigestException;

/**
 * Функция хэширования.
 */
public interface MessageDigest extends AutoCloseable {

    /**
     * Завершение вычисления хэш-значения.
     *
     * @return  хэш-значение
     * @throws DigestException  исключение возникает в том случае, когда во
     *                          время работы функции хэширования произошла
     *                          ошибка
     */
    byte[] digest()
        throws DigestException;

    /**
     * Добавление массива байт и завершение вычисления хэш-значения.
     *
     * @param input     массив байт для регистрации
     * @return  хэш-значение
     * @throws DigestException  исключение возникает в том случае, когда во
     *                          время работы функции хэширования произошла
     *                          ошибка
     */
    byte[] digest(byte[] input)
        throws DigestException;

    /**
     * Добавление 1 байта для регистрации в данные для хэширования.
     *
     * @param input     байт для регистрации
     * @throws DigestException  исключение возникает в том случае, когда во
     *                          время работы функции хэширования произошла
     *                          ошибка
     */
    void update(byte input)
        throws DigestException;

    /**
     * Добавление массива байт для регистрации в данные для хэширования.
     *
     * @param input     массив байт для регистрации
     * @throws DigestException  исключение возникает в том случае, когда во
     *                          время работы функции хэширования произошла
     *                          ошибка
     */
    void update(byte[] input)
        throws DigestException;

    /**
     * Добавление части массива байт для регистрации в данные для
     * хэширования.
     *
     * @param input     массив байт для регистрации
     * @param offset    смещение от начала массива байт {@code input}
     * @param length    размер массива байт {@code input}, который следует
     *                  обработать с {@code offset}
     * @throws DigestException  исключение возникает в том случае, когда во
     *                          время работы функции хэширования произошла
     *                          ошибка
     */
    void update(byte[] input, int offset, int length)
        throws DigestException;

    /**
     * Closing releases whatever the implementation holds, so callers should use
     * try-with-resources; it may throw any Exception, not only DigestException, because it
     * overrides AutoCloseable.close.
     */
    @Override
    void close()
        throws Exception;
}
