package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import java.util.Date;
import java.util.List;

/**
 * Read-only data of a shift report without its own id or date: getUnp, register id, shift opening
 * date, number, sale count and range, and per-currency counters.
 */
public interface XReport {

    public long getUnp();

    public long getCashRegisterId();

    public Date getShiftOpenDate();

    public long getNumber();

    public long getSalesCount();

    public long getFirstSaleNumber();

    public long getLastSaleNumber();

    public List<ReportCounter> getCounters();

}
