/*
 * Serves as both ZReport and XReport from one set of fields, so a single object can be passed
 * wherever either kind is read. Every value is stored exactly as the constructor receives it, and
 * each getter returns its field. No field is checked or derived.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ReportCounter;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;

import java.util.Date;
import java.util.List;

/**
 * A Z report read from the token's shift closing document; an X report (no id, no close date) has
 * the same fields.
 */
public class ZReportFacade implements ZReport, XReport {

    private final String id;
    private final long cashRegisterId;
    private final long unp;
    /**
     * Date objects are mutable and are returned as stored, so a caller that changes one changes
     * the report's value.
     */
    private final Date shiftOpenDate;
    private final Date date;
    private final long number;
    private final long salesCount;
    private final long firstSaleNumber;
    private final long lastSaleNumber;
    /**
     * The list is kept and returned by reference, not copied, so changes made through the caller's
     * list or a getter's result show up in this report.
     */
    private final List<ReportCounter> counters;

    /**
     * salesCount, firstSaleNumber and lastSaleNumber are taken as given; nothing here ties the
     * count to the range between the two numbers.
     */
    public ZReportFacade(String id, long cashRegisterId, long unp, Date shiftOpenDate, Date date, long number,
                         long salesCount, long firstSaleNumber, long lastSaleNumber, List<ReportCounter> counters) {
        this.id = id;
        this.cashRegisterId = cashRegisterId;
        this.unp = unp;
        this.shiftOpenDate = shiftOpenDate;
        this.date = date;
        this.number = number;
        this.salesCount = salesCount;
        this.firstSaleNumber = firstSaleNumber;
        this.lastSaleNumber = lastSaleNumber;
        this.counters = counters;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getUnp() {
        return unp;
    }

    @Override
    public long getCashRegisterId() {
        return cashRegisterId;
    }

    @Override
    public Date getShiftOpenDate() {
        return shiftOpenDate;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public long getNumber() {
        return number;
    }

    @Override
    public long getSalesCount() {
        return salesCount;
    }

    @Override
    public long getFirstSaleNumber() {
        return firstSaleNumber;
    }

    @Override
    public long getLastSaleNumber() {
        return lastSaleNumber;
    }

    @Override
    public List<ReportCounter> getCounters() {
        return counters;
    }
}
