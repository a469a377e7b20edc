package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A sale cheque; written with "type":"sale".
 */
@JsonTypeName("sale")
public class CashDocSale extends BasicCashDoc {
}
