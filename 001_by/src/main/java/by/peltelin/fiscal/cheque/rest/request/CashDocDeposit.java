package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A cash deposit cheque; written with "type":"deposit".
 */
@JsonTypeName("deposit")
public class CashDocDeposit extends BasicCashDoc {
}
