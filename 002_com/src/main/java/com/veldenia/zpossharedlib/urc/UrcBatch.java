package com.veldenia.zpossharedlib.urc;

/**
 * Batch codes, at 0x20000 plus an offset.
 */
public class UrcBatch
{
    private static final int BATCH_BASE = Umc.BATCH;

    //операция не может быть выпролнена, так как нет открытых батчей
    public static final int NO_OPEN_BATCHES = (BATCH_BASE + 0x01);
    //все батчи закрыты
    public static final int ALL_BATCHES_CLOSED = (BATCH_BASE + 0x02);

    //текущий батч закрыт
    public static final int CURRENT_BATCH_CLOSED = (BATCH_BASE + 0x03);
    //текущий батч не закрыт
    public static final int CURRENT_BATCH_IS_OPEN = (BATCH_BASE + 0x04);


}
