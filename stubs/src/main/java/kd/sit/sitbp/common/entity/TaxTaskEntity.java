package kd.sit.sitbp.common.entity;

/**
 * Stand-in for the salary-tax base module's tax task.
 */
public class TaxTaskEntity {

    private Long id;

    private TaxPeriodEntity taxPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaxPeriodEntity getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(TaxPeriodEntity taxPeriod) {
        this.taxPeriod = taxPeriod;
    }
}
