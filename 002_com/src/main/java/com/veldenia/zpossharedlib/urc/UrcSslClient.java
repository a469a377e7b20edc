package com.veldenia.zpossharedlib.urc;

/**
 * SSL client codes, at 0x90000 plus an offset.
 */
public class UrcSslClient {
    private static final int SSL_CLIENT_BASE = Umc.SSL_CLIENT;

    //Ошибка соединения
    public static final int CONNECTION_FAILED = (SSL_CLIENT_BASE + 0x01);
    //Не удалось отправить сообщение
    public static final int SEND_FAILED = (SSL_CLIENT_BASE + 0x02);
    //Ошибка при получении ответа на пакет
    public static final int RECIEVE_FAILED = (SSL_CLIENT_BASE + 0x03);

}
