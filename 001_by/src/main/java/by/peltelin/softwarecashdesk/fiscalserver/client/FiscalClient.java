package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;

/**
 * Общий интерфейс клиентской части домена фискального сервера.
 */
public interface FiscalClient {

    /**
     * Регистрация документа на сервере.
     * <p>
     * Метод {@code submitDocument} отправляет документ на фискальный сервер
     * и возвращает квитанцию о регистрации
     * ({@link by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket}),
     * полученную от фискального сервера.
     *
     * @param document  документ (кассовая транзакция), которую предстоит
     *                  зарегистрировать на фискальном сервере
     * @return          возвращает квитанцию
     *                  ({@link by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket}),
     *                  полученную от фискального сервера в ответ на
     *                  регистрацию документа (кассовой транзакции)
     * @throws IOException  ошибка ввода/вывода
     */
    FiscalDocumentTicket submitDocument(FiscalDocument document)
        throws IOException;

    /**
     * Синхронизация времени.
     *
     * @param sync  данные для синхронизации времени
     * @return      возвращает квитанцию о синхронизации времени
     * @throws IOException  ошибка ввода/вывода
     */
    TimeSyncTicket synchronizeTime(TimeSync sync)
        throws IOException;

    /**
     * Регистрация события.
     * <p>
     * Метод {@code sendEvent} отправляет событие (информирующую транзакцию)
     * на фискальный сервер.
     *
     * @param deviceEvent   событие (информирующая транзакция), которую
     *                      предстоит зарегистрировать на фискальном сервере
     * @throws IOException  ошибка ввода/вывода
     */
    void sendEvent(DeviceEvent deviceEvent) throws IOException;

    /**
     * Выполнение произвольного HTTP запроса к фискальному серверу.
     *
     * @param httpRequest   набор данных HTTP запроса
     * @return              возвращает ответ фискального сервера
     * @throws IOException  ошибка ввода/вывода
     */
    HttpResponse execute(HttpRequest httpRequest) throws IOException;
}
