package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A cash withdrawal cheque; written with "type":"withdraw".
 */
@JsonTypeName("withdraw")
public class CashDocWithdraw extends BasicCashDoc {
}
