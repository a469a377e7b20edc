package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import java.util.Date;
import java.util.List;

/**
 * Has the same fields as XReport plus a string id and the report's own date; CloseShiftCmd builds
 * one by parsing the token's reply to closing the shift.
 */
public interface ZReport {

    public String getId();

    public long getUnp();

    public long getCashRegisterId();

    public Date getShiftOpenDate();

    public Date getDate();

    public long getNumber();

    public long getSalesCount();

    public long getFirstSaleNumber();

    public long getLastSaleNumber();

    public List<ReportCounter> getCounters();

}
