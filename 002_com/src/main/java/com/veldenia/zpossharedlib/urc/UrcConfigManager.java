package com.veldenia.zpossharedlib.urc;

/**
 * Configuration manager codes, at 0x60000 plus an offset; for example INVALID_PASSWORD is 0x60003.
 */
public class UrcConfigManager
{
    private static final int CONFIG_MANAGER_BASE = Umc.CONFIG_MANAGER;

    //Не удалось скачать ни одного файла
    public static final int NO_FILE_DOWNLOADED = (CONFIG_MANAGER_BASE + 0x1);
    //сервер XTMS не доступен
    public static final int XTMS_SERVER_UNAVAILABLE = (CONFIG_MANAGER_BASE + 0x2);
    //Неправильный пароль
    public static final int INVALID_PASSWORD = (CONFIG_MANAGER_BASE + 0x3);
    //Файл пришел не с sourceip - который указан в тегах
    public static final int INVALID_XML_SOURCE = (CONFIG_MANAGER_BASE + 0x4);
    //Регистрационный сертификат не соответствует номеру терминала
    public static final int REG_ID_DOESNT_MATCH_DEV_SN = (CONFIG_MANAGER_BASE + 0x5);
    //zip файл не найден
    public static final int ZIP_FILE_NOT_FOUND = (CONFIG_MANAGER_BASE + 0x6);
    //zip файл поврежден
    public static final int ZIP_FILE_CORRUPTED = (CONFIG_MANAGER_BASE + 0x7);
}
