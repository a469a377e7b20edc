package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

/**
 * Интерфейс для работы с HTTP запросами.
 */
public interface HttpRepository {

    /**
     * Метод для регистрации фискального документа.
     *
     * @param body фискальные данные
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse submitDocument(byte[] body) throws IOException;

    /**
     * Метод для получения билета регистрации фискального документа.
     *
     * @param location расположение билета регистрации
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse getTicket(String location) throws IOException;

    /**
     * Метод для регистрации информирующего события.
     *
     * @param body набор данных события
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse sendEvent(byte[] body) throws IOException;

    /**
     * Метод для выполнения произвольного запроса к фискальному серверу.
     *
     * @param httpRequest набор данных HTTP запроса
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse execute(HttpRequest httpRequest) throws IOException;

    /**
     * Метод для синхронизации времени.
     *
     * @param body набор данных запроса
     * @return HTTP ответ
     * @throws IOException ошибка отправки запроса или получения ответа
     */
    HttpResponse synchronizeTime(byte[] body) throws IOException;
}
