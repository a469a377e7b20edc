package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Operations on a fiscal token; every call that talks to the device can fail with an I/O error, a
 * token error or a disconnected token.
 */
public interface FiscalSoftwareToken {
    /**
     * Возвращает интерфейс с информацией о токене
     * @return Возвращает интерфейс с информацией о токене
     */
    TokenDeviceInfo getDeviceInfo();

    /**
     * Позволяет установить человеческое имя токена.
     * @param label имя токена/ кассового аппарата в том или ином формате (например, имя компании,
     *              имена кассиров, серийный номер аппарата, что-либо еще)
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Вызывается для выполнения PIN-кодовой аутентификации
     * @param pinCode пин-код, который будет использоваться для авторизации на токене
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @throws TokenAuthorizationException Неудачная попытка авторизации на токене
     */
    void pinCodeAuth(String pinCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * Позволяет сменить PIN-код.
     * @param newPin новый пин-код
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void changePinCode(String newPin) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Вызывается для разблокировки токена с помощью PUK-кода
     * @param pukCode PUK-код для разблокировки токена и смены PIN-кода
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @throws TokenAuthorizationException Неудачная попытка авторизации на токене
     */
    void pukCodeAuth(String pukCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * Выполняется для разлогирования токена. Например, если кассир закончил работу после аутентификации
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void logOut() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Закрывает сессию на токене
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void close() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Возвращает информацию о том, зарегистрирован ли токен
     * @return регистрационная информация о токене
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @see by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo
     */
    TokenRegistrationInfo getTokenRegistrationInfo() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает, открыта ли в данный момент торговая смена
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return true, если смена открыта, false в противном случае
     */
    boolean isShiftOpened() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Открывает новую смену
     * @param shiftId идентификатор новой смены
     * @param firstDocId идентификатор первого документа в смене
     * @param openingDate дата открытия смены
     * @param currencyRates курсы валют для регистрации кассовых операций с разными валютами
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void openShift(long shiftId, long firstDocId, Date openingDate, List<TokenCurrencyRate> currencyRates) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Закрывает смену
     * @param reportingDate дата отчета о закрытии смены
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return z-отчет с данными о смене
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport
     */
    ZReport closeShift(Date reportingDate) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает номер следующего чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return номер чека
     */
    long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Returns the amount of cash for the given currency code.
     */
    Amount getCashIn(String currency) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Returns the income balance as a list of amounts, presumably one per currency.
     */
    List<Amount> getIncomeBalance() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Регистрирует кассовую операцию о проданных объемах кнопочницы
     * @param bscAmount количество проданных объемов с кнопочницы
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void registerSalesCorrection(BigDecimal bscAmount) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Регистрирует корректировку продажи по проданным объемам до резета кнопочницы
     * @param amount сумма корректировки
     * @param colmunNumber номер колонки
     * @param price цена за объем
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    void registerSalesCancellation(Amount amount, int colmunNumber, BigDecimal price) throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Регистрирует кассовую операцию. После регистрации кассовой операции возвращается номер
     * сформированного чека в зависимости от типа операции
     * @param cheque кассовая операция, которая будет зарегистрирована на токене
     * @return номер чека в смене
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque
     */
    String registerCheque(Cheque cheque) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает документ о начале заступления кассира на смену. Содержит отчет на текущий момент
     * @return заступление
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport
     */
    XReport getXReport() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает курс валюты
     * @param currency код валюты
     * @return курс валюты
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     */
    TokenCurrencyRate getCurrencyRate(String currency) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Выполняет подпись на токене. Может быть использовано для подписи чеков, событий
     * или произвольных данных.
     *
     * @param data байтовое представление данных, которые будут подписываться
     * @return значение подписи
     * @throws java.io.IOException            если не удалось произвести подписание
     *                                      из- за физической ошибки
     * @throws TokenException             при ошибке, вызванной сбоем на самом токене
     * @throws UnpluggedTokenException если токен не подключен
     */
    byte[] sign(byte[] data) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает текущий счетчик подписания токена
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return номер счетчика
     */
    long getSignCounter() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает документ-возврат предоплаты
     * @param header заголовок чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return документ-возврат предоплаты
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit
     */
    Deposit createDeposit(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает продажу
     * @param header заголовок чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return продажа
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale
     */
    Sale createSale(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает продажу/ единоразовое списание средств
     * @param header заголовок чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return продажа/ единоразовое списание средств
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw
     */
    Withdraw createWithdraw(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает документ, вносимый в кассу по подотчету
     * @param header заголовок чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return Документ, вносимый в кассу по подотчету
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback
     */
    Rollback createRollback(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает документ, выдаваемый из кассы по подотчету
     * @param header заголовок чека
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return Документ, выдаваемый из кассы по подотчету
     * @see by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack
     */
    MoneyBack createMoneyBack(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Подписывает событие устройства
     *
     * @param deviceEvent событие, которое нужно подписать
     * @throws java.io.IOException В случае ошибки ввода вывода
     * @throws UnpluggedTokenException Если токен не подключен
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @return подписанное событие, если все прошло успешно
     * @see by.peltelin.softwarecashdesk.event.DeviceEvent
     * @see by.peltelin.softwarecashdesk.event.SignedEvent
     */
    SignedEvent signEvent(DeviceEvent deviceEvent) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает перечисление, позволяющее перебирать хранящиеся на токене документы. <br><br>
     * Важно! При использовании этого метода никто не гарантирует, что при возникновении ошибок
     * во время вызовов функций взаимодействия с токеном, а также при возникновении исключений
     * номер и идентификаторы документов будет идентифицирован правильно. В случае возникновения
     * ошибки, лучшим вариантом будет считывание доступных данных с устройства и сравнение
     * по графам с предыдущими данными
     * @return Перечисление, позволяющее перебирать хранящиеся на токене документы
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @see by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument
     */
    Enumeration<FiscalDocument> getFiscalDocuments() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает часть документов, количество которых задается в качестве аргумента
     * @param countLimit максимальное количество извлекаемых документов
     * @return Часть документов, количество которых задается в качестве аргумента
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @see by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument
     */
    List<FiscalDocument> getFiscalDocuments(int countLimit) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает текущее количество документов в кэше.
     * @return текущее количество документов в кэше
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     */
    int getDocumentsCount() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Принимает квитанцию о приеме фискального документа
     * @param fiscalDocumentTicket квитанция
     * @return true в случае успеха, false в противном случае
     */
    boolean acceptTicket(FiscalDocumentTicket fiscalDocumentTicket) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Возвращает временной запрос синхронизации
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену
     * @throws UnpluggedTokenException Если токен не подключен
     * @return запрос на синхронизацию времени
     */
    TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Выполняет проверку квитанции о синхронизации времени
     * @param timeSyncTicket квитанция о синхронизации времени
     * @throws java.io.IOException В случае ошибки ввода- вывода
     * @throws TokenException В случае общей ошибки, имеющей отношение к токену или некорректных данных
     * @throws UnpluggedTokenException Если токен не подключен
     * @return true в случае успеха, false в противном случае
     */
    boolean acceptTimeSyncTicket(TimeSyncTicket timeSyncTicket) throws IOException, TokenException, UnpluggedTokenException;
}
