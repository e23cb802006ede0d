package kd.sit.sitbp.common.entity;

import java.util.Date;

/**
 * Stand-in for the salary-tax base module's tax period.
 */
public class TaxPeriodEntity {

    private Long id;

    private Date startDate;

    private Date endDate;

    private Date periodDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPeriodDate() {
        return periodDate;
    }

    public void setPeriodDate(Date periodDate) {
        this.periodDate = periodDate;
    }
}
