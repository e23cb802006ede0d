/*
 * Mutable holder with a getter and a setter for each of its ten fields. Every field is a wrapper
 * type or a Date, so a field left unset stays null, and a missing value can be told apart from a
 * zero id. Dates are stored by reference, so changing a Date after setting it also changes this
 * record.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * One t_itc_perdeclrecord row to be backfilled from t_itc_taxdatabasic.
 */
public class PersonDecUpdateDO {

    private Long fcreatorid;
    private Date fcreatetime;
    private Long fmodifierid;
    private Date fmodifytime;
    private String fchangetype;
    /**
     * Held as a full Date; nothing here trims it to the first day of a month.
     */
    private Date fdeclaremonth;
    private String fdeclarestatus;
    private String fpersonstatus;
    /**
     * Both links are Long, so a row without a tax file or source id keeps null here instead of 0.
     */
    private Long ftaxfileid;
    private Long ftaxdatabasicid;

    public Long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(Long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public Date getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(Date fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public Long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(Long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    public Date getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(Date fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public String getFchangetype() {
        return fchangetype;
    }

    public void setFchangetype(String fchangetype) {
        this.fchangetype = fchangetype;
    }

    public Date getFdeclaremonth() {
        return fdeclaremonth;
    }

    public void setFdeclaremonth(Date fdeclaremonth) {
        this.fdeclaremonth = fdeclaremonth;
    }

    public String getFdeclarestatus() {
        return fdeclarestatus;
    }

    public void setFdeclarestatus(String fdeclarestatus) {
        this.fdeclarestatus = fdeclarestatus;
    }

    public String getFpersonstatus() {
        return fpersonstatus;
    }

    public void setFpersonstatus(String fpersonstatus) {
        this.fpersonstatus = fpersonstatus;
    }

    public Long getFtaxfileid() {
        return ftaxfileid;
    }

    public void setFtaxfileid(Long ftaxfileid) {
        this.ftaxfileid = ftaxfileid;
    }

    public Long getFtaxdatabasicid() {
        return ftaxdatabasicid;
    }

    public void setFtaxdatabasicid(Long ftaxdatabasicid) {
        this.ftaxdatabasicid = ftaxdatabasicid;
    }
}
