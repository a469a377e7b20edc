package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * An annulment cheque; written with "type":"rollback".
 */
@JsonTypeName("rollback")
public class CashDocRollback extends BasicCashDoc {
}
