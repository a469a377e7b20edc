package com.veldenia.zpossharedlib.urc;

/**
 * BFTP client codes, at 0xA0000 plus an offset.
 */
public class UrcBftpClient {

    private static final int BFTP_CLIENT_BASE = Umc.BFTP_CLIENT;

    //Скачено файлов: 0
    public static final int NO_FILES_DOWNLOAD = (BFTP_CLIENT_BASE + 0x1);
    //Скачен только конфиг файл. Если ничего больше не скачено.
    public static final int ONLY_INFO_FILE = (BFTP_CLIENT_BASE + 0x2);

}
