package by.calrimex.titansdk.response

/**
 * The comment under each entry describes the entry above it, not the one below.
 */
enum class Statuses {
    OK,
    //The operation was completed successfully
    INITED,
    //The driver is already initialized
    NOTINITED,
    //The driver is not initialized
    INITERROR,
    //Unable to initialize the driver
    OPENED,
    //A connection to the cash register has already been opened
    NOTOPENED,
    //connection to the cash register is not open
    OPENERROR,
    //Failed to open a connection to the cash register.
    DATAERROR,
    //Incorrect data transferred to the driver
    KEYERROR,
    //The TitanKey value does not match the expected value
    OPERATIONERROR,
    //Action with the specified value for Operation is not supported
    METHODERROR,
    //Method is not supported
    SKOERROR,
    //Runtime ECR errors
    INTERNALERROR,
    //Runtime internal errors
    CANCELED;
    //Cancelled by the user


    companion object {


        /**
         * Joins a fixed message and a detail with ": ", dropping the separator when either side is
         * empty. For example, ("Сеанс не открыт", "x") gives "Сеанс не открыт: x", and ("", "")
         * gives "".
         */
        private inline fun concatError(errorString: String, detail: String): String {

            if (errorString.isEmpty()) {
                return detail
            }
            if (detail.isEmpty()) {
                return errorString
            }
            return "$errorString: $detail"
        }

        /**
         * Builds the text shown for a status. OK, OPENERROR, DATAERROR, SKOERROR and INTERNALERROR
         * have no fixed text, so for them the result is just detail, and it is empty when no
         * detail is passed.
         */
        fun errorString(error: Statuses, detail:String = ""): String {
            return when (error) {
                Statuses.OK -> concatError("", detail)// "The operation was completed successfully"
                Statuses.INITED -> concatError("Фискальный модуль программной кассы уже инициализирован", detail)
                Statuses.NOTINITED -> concatError("Фискальный модуль программной кассы не инициализирован", detail)
                Statuses.INITERROR -> concatError("Ошибка инициализации фискального модуля программной кассы", detail)
                Statuses.OPENED -> concatError("Сеанс уже открыт", detail)
                Statuses.NOTOPENED -> concatError("Сеанс не открыт", detail)
                Statuses.OPENERROR -> concatError("", detail)// "Failed to establish a connection to the device"
                Statuses.DATAERROR -> concatError("", detail)// "Incorrect data transferred to the driver"
                Statuses.KEYERROR -> concatError("Значение TitanKey не соответствует ожидаемому", detail)
                Statuses.OPERATIONERROR -> concatError("Неверно указан Operation", detail)
                Statuses.METHODERROR -> concatError("Метод не поддерживается", detail)
                Statuses.SKOERROR -> concatError("", detail)// "Runtime cash device error"
                Statuses.INTERNALERROR -> concatError("", detail)// "Runtime internal error"
                Statuses.CANCELED -> concatError("Отменено пользователем", detail)
            }
        }

    }


}
