package com.mileria.kassa.domain

/**
 * Ordinals 0 to 4 follow declaration order, so reordering the entries changes any value stored as
 * an ordinal.
 */
enum class CustomerOrderStatus {
    COLLECTED, //0 - Собран
    SHIPPED, //1 - Отправлен к покупателю (для предзаказов)
    DELIVERED, //2 - Получен курьером (предзаказ, возврат)
    CANCELED, //3 - Отменен
    FINISHED //4 - Выдан
}
