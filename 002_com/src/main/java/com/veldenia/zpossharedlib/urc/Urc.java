package com.veldenia.zpossharedlib.urc;

/**
 * Common result codes shared by all modules.
 */
public class Urc
{
    //операция выполнена успешно
    public static final int OK = 0;
    //ошибка во время выполения операции
    public static final int FAIL = 1;
    //информационное сообщение
    public static final int INFO = 2;

    public static final int NOT_IMPLEMENTED = -1;

    /**
     * Only OK counts as success; INFO and every module code count as failure.
     */
    public static boolean Success(int result)
    {
        return (result == OK);
    }

    public static boolean Failed(int result)
    {
        return !Success(result);
    }
}
