package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A Z report; written with "type":"z_report".
 */
@JsonTypeName("z_report")
public class CashDocZReport extends BasicCashDoc {
}
