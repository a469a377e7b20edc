package com.veldenia.zpossharedlib.exception;

import com.veldenia.zpossharedlib.urc.Urc;

/* Исключения времени системы мобильных устройств */
public class MappException extends Exception {

    // -------------------------------------------------------------------------
    // Private fields
    // -------------------------------------------------------------------------

    // Поле-член хранит код исключительной ситуации для MAPP
    private  int                mUrcCode;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    // Запрещаем инициализацию объектов без аргументов
    protected MappException() {
        // The no-argument constructor presets code 1 rather than leaving 0, so an instance made
        // this way never carries the default int value; it is protected, so only subclasses can
        // use it.
        mUrcCode = 1;
    }

    // Конструктор с информацией об исключительной ситуации
    public MappException(int inUrcCode, String inExceptionMsg) {
        super(inExceptionMsg);
        // The code is stored as given with no check, so callers of getCode may see any int,
        // including success values passed in directly.
        mUrcCode = inUrcCode;
    }

    // -------------------------------------------------------------------------
    // Exception code holder
    // -------------------------------------------------------------------------

    // Интерфейс получения кода исключительной ситуации у объекта MappException
    public int getCode() {
        return mUrcCode;
    }


    // -------------------------------------------------------------------------
    // Exception related services
    // -------------------------------------------------------------------------

    // Сервис генерации исключительной ситуации по коду в urc
    public static void Throw(int inUrcCode, String inExceptionMsg)  throws MappException {
        // Always throws; declared void so callers still need their own return or throw after it
        // for the compiler's flow analysis.
        throw new MappException(inUrcCode, inExceptionMsg);
    }

    // Сервис генерации исключительной ситуации по неуспешному коду возврата
    public static void ThrowIfFailed(int inUrcCode, String inExceptionMsg)  throws MappException {
        // Throws only when Urc.Failed reports the code as a failure; any other code returns
        // silently, so this can wrap every return code unconditionally.
        if (Urc.Failed(inUrcCode)) {
            throw new MappException(inUrcCode, inExceptionMsg);
        }
    }

}
