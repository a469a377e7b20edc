package by.peltelin.softwarecashdesk.fiscalserver.client.revocation.http;

import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

/**
 * Интерфейс загрузки списков отозванных сертификатов по HTTP.
 */
public interface RevocationHttpRepository {

    /**
     * Загрузка СОС.
     *
     * @param location  полный адрес СОС
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse loadCrl(String location) throws IOException;
}
