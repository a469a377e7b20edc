package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A refund cheque; written with "type":"moneyback".
 */
@JsonTypeName("moneyback")
public class CashDocMoneyBack extends BasicCashDoc {
}
