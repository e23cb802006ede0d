/*
 * Carries one tax file main row's values as a flat record of wrapper and Date fields, where null
 * means the value was never supplied. Records are normally made by the nested Builder, which fills
 * one private template and hands out a shallow copy on each build(). One Builder can therefore
 * produce many records that share the fields set once and differ only in those set between builds.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * One T_ITC_TAXFILE row as read and written by the tax file upgrade.
 */
public class TaxFileMainUpdateDO {

    /**
     * No field has a default, so a record built with only fid(...) reads null for every other
     * field, including ids such as FORGID, not 0.
     */
    private Long FID;
    private String FNUMBER;
    private Long FCREATORID;
    private Date FCREATETIME;
    private Long FMODIFIERID;
    private Date FMODIFYTIME;
    private String FENABLE;
    /**
     * The only Integer field; unboxing it to int when it was never set throws
     * NullPointerException, so check for null first.
     */
    private Integer FINDEX;
    private String FSTATUS;
    private Long FDISABLERID;
    private Date FDISABLEDATE;
    private String FISSYSPRESET;
    private Long FMASTERID;
    /**
     * Dates such as FBSED are kept by reference and copy() does not clone them, so mutating a Date
     * taken from one record changes every record built from the same template.
     */
    private Date FBSED;
    private Date FBSLED;
    private String FNAME;
    private String FSIMPLENAME;
    private String FDESCRIPTION;
    private Long FPERSONID;
    private Long FORGID;
    private Long FTAXREGIONID;
    private Long FDEPCYTYPEID;
    private Long FADMINORGID;
    private Long FATTACHADMINORGID;
    private Long FEMPGROUPID;
    private Long FTAXUNITID;
    private Long FADMINDIVISIONID;
    private Date FSTARTTAXDATE;
    private String FISESCROWSTAFF;
    private Long FTAXPERSONID;
    private Long FPOSITIONID;
    private Long FCOMPANYID;
    private Long FDEPARTMENTID;
    private Long FEMPLOYMENTID;
    private Long FTMPID;
    /**
     * Declaration, report and lock states are plain Strings with no enum behind them here, so
     * values are compared as text.
     */
    private String FDECLARESTATUS;
    private String FDECLAREWAY;
    private Date FDECLAREMONTH;
    private String FREPORTSTATUS;
    private String FLOCKSTATUS;
    /**
     * A timestamp separate from FMODIFYTIME; the two are set independently, and nothing in this
     * class keeps them in step.
     */
    private Date FTAXFILEMODIFYTIME;
    private String FCHANGETYPE;
    private Long FJOBID;
    private Long FEMPPOSINFOID;
    private String FTAXSTATUS;
    /**
     * Nothing here links FBOID to FID. In the rows the tests seed, the current version has an
     * fboid equal to its own fid and fiscurrentversion '1', while a history version has a new fid,
     * the same fboid and '0'; for example, rows 1 and 11 both carry fboid 1.
     */
    private Long FBOID;
    /**
     * Held as a String flag, so any text is accepted; no check limits it to '0' or '1'.
     */
    private String FISCURRENTVERSION;
    private String FDATASTATUS;

    public Long getFID() {
        return FID;
    }

    /**
     * Only FID, FMASTERID, FBSED, FBSLED, FEMPLOYMENTID, FTAXSTATUS, FISCURRENTVERSION and
     * FDATASTATUS have setters; every other field can get a value only through the Builder and is
     * fixed once the record is built.
     */
    public void setFID(Long FID) {
        this.FID = FID;
    }

    public String getFNUMBER() {
        return FNUMBER;
    }

    public Long getFCREATORID() {
        return FCREATORID;
    }

    public Date getFCREATETIME() {
        return FCREATETIME;
    }

    public Long getFMODIFIERID() {
        return FMODIFIERID;
    }

    public Date getFMODIFYTIME() {
        return FMODIFYTIME;
    }

    public String getFENABLE() {
        return FENABLE;
    }

    /**
     * Getters return the field as stored, so a record built without findex(...) returns null here,
     * not 0.
     */
    public Integer getFINDEX() {
        return FINDEX;
    }

    public String getFSTATUS() {
        return FSTATUS;
    }

    public Long getFDISABLERID() {
        return FDISABLERID;
    }

    public Date getFDISABLEDATE() {
        return FDISABLEDATE;
    }

    public String getFISSYSPRESET() {
        return FISSYSPRESET;
    }

    public Long getFMASTERID() {
        return FMASTERID;
    }

    /**
     * Changes the master id on an already built record only; other records from the same Builder
     * keep theirs, since each holds its own copy.
     */
    public void setFMASTERID(Long FMASTERID) {
        this.FMASTERID = FMASTERID;
    }

    public Date getFBSED() {
        return FBSED;
    }

    public void setFBSED(Date FBSED) {
        this.FBSED = FBSED;
    }

    public Date getFBSLED() {
        return FBSLED;
    }

    public void setFBSLED(Date FBSLED) {
        this.FBSLED = FBSLED;
    }

    public String getFNAME() {
        return FNAME;
    }

    public String getFSIMPLENAME() {
        return FSIMPLENAME;
    }

    public String getFDESCRIPTION() {
        return FDESCRIPTION;
    }

    public Long getFPERSONID() {
        return FPERSONID;
    }

    public Long getFORGID() {
        return FORGID;
    }

    public Long getFTAXREGIONID() {
        return FTAXREGIONID;
    }

    public Long getFDEPCYTYPEID() {
        return FDEPCYTYPEID;
    }

    public Long getFADMINORGID() {
        return FADMINORGID;
    }

    public Long getFATTACHADMINORGID() {
        return FATTACHADMINORGID;
    }

    public Long getFEMPGROUPID() {
        return FEMPGROUPID;
    }

    public Long getFTAXUNITID() {
        return FTAXUNITID;
    }

    public Long getFADMINDIVISIONID() {
        return FADMINDIVISIONID;
    }

    public Date getFSTARTTAXDATE() {
        return FSTARTTAXDATE;
    }

    public String getFISESCROWSTAFF() {
        return FISESCROWSTAFF;
    }

    public Long getFTAXPERSONID() {
        return FTAXPERSONID;
    }

    public Long getFPOSITIONID() {
        return FPOSITIONID;
    }

    public Long getFCOMPANYID() {
        return FCOMPANYID;
    }

    public Long getFDEPARTMENTID() {
        return FDEPARTMENTID;
    }

    public Long getFEMPLOYMENTID() {
        return FEMPLOYMENTID;
    }

    /**
     * Lets FEMPLOYMENTID be filled in on a record after it was built, without going back to the
     * Builder.
     */
    public void setFEMPLOYMENTID(Long FEMPLOYMENTID) {
        this.FEMPLOYMENTID = FEMPLOYMENTID;
    }

    public Long getFTMPID() {
        return FTMPID;
    }

    public String getFDECLARESTATUS() {
        return FDECLARESTATUS;
    }

    public String getFDECLAREWAY() {
        return FDECLAREWAY;
    }

    public Date getFDECLAREMONTH() {
        return FDECLAREMONTH;
    }

    public String getFREPORTSTATUS() {
        return FREPORTSTATUS;
    }

    public String getFLOCKSTATUS() {
        return FLOCKSTATUS;
    }

    public Date getFTAXFILEMODIFYTIME() {
        return FTAXFILEMODIFYTIME;
    }

    public String getFCHANGETYPE() {
        return FCHANGETYPE;
    }

    public Long getFJOBID() {
        return FJOBID;
    }

    public Long getFEMPPOSINFOID() {
        return FEMPPOSINFOID;
    }

    public String getFTAXSTATUS() {
        return FTAXSTATUS;
    }

    public void setFTAXSTATUS(String FTAXSTATUS) {
        this.FTAXSTATUS = FTAXSTATUS;
    }

    public Long getFBOID() {
        return FBOID;
    }

    public String getFISCURRENTVERSION() {
        return FISCURRENTVERSION;
    }

    public void setFISCURRENTVERSION(String FISCURRENTVERSION) {
        this.FISCURRENTVERSION = FISCURRENTVERSION;
    }

    public String getFDATASTATUS() {
        return FDATASTATUS;
    }

    public void setFDATASTATUS(String FDATASTATUS) {
        this.FDATASTATUS = FDATASTATUS;
    }

    /**
     * Returns a shallow copy of this record.
     */
    public TaxFileMainUpdateDO copy() {
        TaxFileMainUpdateDO copy = new TaxFileMainUpdateDO();
        // Every field is assigned by hand: a field added to the class but not listed here is lost
        // from copies and from every record the Builder returns.
        copy.FID = FID;
        copy.FNUMBER = FNUMBER;
        copy.FCREATORID = FCREATORID;
        copy.FCREATETIME = FCREATETIME;
        copy.FMODIFIERID = FMODIFIERID;
        copy.FMODIFYTIME = FMODIFYTIME;
        copy.FENABLE = FENABLE;
        copy.FINDEX = FINDEX;
        copy.FSTATUS = FSTATUS;
        copy.FDISABLERID = FDISABLERID;
        copy.FDISABLEDATE = FDISABLEDATE;
        copy.FISSYSPRESET = FISSYSPRESET;
        copy.FMASTERID = FMASTERID;
        copy.FBSED = FBSED;
        copy.FBSLED = FBSLED;
        copy.FNAME = FNAME;
        copy.FSIMPLENAME = FSIMPLENAME;
        copy.FDESCRIPTION = FDESCRIPTION;
        copy.FPERSONID = FPERSONID;
        copy.FORGID = FORGID;
        copy.FTAXREGIONID = FTAXREGIONID;
        copy.FDEPCYTYPEID = FDEPCYTYPEID;
        copy.FADMINORGID = FADMINORGID;
        copy.FATTACHADMINORGID = FATTACHADMINORGID;
        copy.FEMPGROUPID = FEMPGROUPID;
        copy.FTAXUNITID = FTAXUNITID;
        copy.FADMINDIVISIONID = FADMINDIVISIONID;
        copy.FSTARTTAXDATE = FSTARTTAXDATE;
        copy.FISESCROWSTAFF = FISESCROWSTAFF;
        copy.FTAXPERSONID = FTAXPERSONID;
        copy.FPOSITIONID = FPOSITIONID;
        copy.FCOMPANYID = FCOMPANYID;
        copy.FDEPARTMENTID = FDEPARTMENTID;
        copy.FEMPLOYMENTID = FEMPLOYMENTID;
        copy.FTMPID = FTMPID;
        copy.FDECLARESTATUS = FDECLARESTATUS;
        copy.FDECLAREWAY = FDECLAREWAY;
        copy.FDECLAREMONTH = FDECLAREMONTH;
        copy.FREPORTSTATUS = FREPORTSTATUS;
        copy.FLOCKSTATUS = FLOCKSTATUS;
        copy.FTAXFILEMODIFYTIME = FTAXFILEMODIFYTIME;
        copy.FCHANGETYPE = FCHANGETYPE;
        copy.FJOBID = FJOBID;
        copy.FEMPPOSINFOID = FEMPPOSINFOID;
        copy.FTAXSTATUS = FTAXSTATUS;
        copy.FBOID = FBOID;
        copy.FISCURRENTVERSION = FISCURRENTVERSION;
        copy.FDATASTATUS = FDATASTATUS;
        // This is always a new object; since the class declares no equals, two copies with
        // identical values still compare unequal with equals.
        return copy;
    }

    /**
     * Reusable builder: each build() returns a new record holding the values set so far.
     */
    public static class Builder {

        /**
         * Created once and never reset: a field set before one build() stays set for every later
         * build unless set again. So after fnumber(a).build(), a later fnumber(b).build() differs
         * only in FNUMBER and keeps everything else set earlier.
         */
        private final TaxFileMainUpdateDO template = new TaxFileMainUpdateDO();

        /**
         * Each setter writes straight into the template and returns this so calls chain; passing
         * null clears a value set by an earlier call.
         */
        public Builder fid(Long fid) {
            template.FID = fid;
            return this;
        }

        public Builder fnumber(String fnumber) {
            template.FNUMBER = fnumber;
            return this;
        }

        public Builder fcreatorid(Long fcreatorid) {
            template.FCREATORID = fcreatorid;
            return this;
        }

        public Builder fcreatetime(Date fcreatetime) {
            template.FCREATETIME = fcreatetime;
            return this;
        }

        public Builder fmodifierid(Long fmodifierid) {
            template.FMODIFIERID = fmodifierid;
            return this;
        }

        public Builder fmodifytime(Date fmodifytime) {
            template.FMODIFYTIME = fmodifytime;
            return this;
        }

        /**
         * Flags like FENABLE take any String; nothing here checks the value.
         */
        public Builder fenable(String fenable) {
            template.FENABLE = fenable;
            return this;
        }

        /**
         * Accepts null, so findex(null) after findex(1) leaves FINDEX null in every record built
         * afterwards.
         */
        public Builder findex(Integer findex) {
            template.FINDEX = findex;
            return this;
        }

        public Builder fstatus(String fstatus) {
            template.FSTATUS = fstatus;
            return this;
        }

        public Builder fdisablerid(Long fdisablerid) {
            template.FDISABLERID = fdisablerid;
            return this;
        }

        /**
         * The Date is stored by reference; changing it after this call also changes the template
         * and every record already built from it, because build() copies the reference, not the
         * date.
         */
        public Builder fdisabledate(Date fdisabledate) {
            template.FDISABLEDATE = fdisabledate;
            return this;
        }

        public Builder fissyspreset(String fissyspreset) {
            template.FISSYSPRESET = fissyspreset;
            return this;
        }

        public Builder fmasterid(Long fmasterid) {
            template.FMASTERID = fmasterid;
            return this;
        }

        public Builder fbsed(Date fbsed) {
            template.FBSED = fbsed;
            return this;
        }

        public Builder fbsled(Date fbsled) {
            template.FBSLED = fbsled;
            return this;
        }

        public Builder fname(String fname) {
            template.FNAME = fname;
            return this;
        }

        public Builder fsimplename(String fsimplename) {
            template.FSIMPLENAME = fsimplename;
            return this;
        }

        public Builder fdescription(String fdescription) {
            template.FDESCRIPTION = fdescription;
            return this;
        }

        public Builder fpersonid(Long fpersonid) {
            template.FPERSONID = fpersonid;
            return this;
        }

        public Builder forgid(Long forgid) {
            template.FORGID = forgid;
            return this;
        }

        public Builder ftaxregionid(Long ftaxregionid) {
            template.FTAXREGIONID = ftaxregionid;
            return this;
        }

        public Builder fdepcytypeid(Long fdepcytypeid) {
            template.FDEPCYTYPEID = fdepcytypeid;
            return this;
        }

        public Builder fadminorgid(Long fadminorgid) {
            template.FADMINORGID = fadminorgid;
            return this;
        }

        public Builder fattachadminorgid(Long fattachadminorgid) {
            template.FATTACHADMINORGID = fattachadminorgid;
            return this;
        }

        public Builder fempgroupid(Long fempgroupid) {
            template.FEMPGROUPID = fempgroupid;
            return this;
        }

        public Builder ftaxunitid(Long ftaxunitid) {
            template.FTAXUNITID = ftaxunitid;
            return this;
        }

        public Builder fadmindivisionid(Long fadmindivisionid) {
            template.FADMINDIVISIONID = fadmindivisionid;
            return this;
        }

        public Builder fstarttaxdate(Date fstarttaxdate) {
            template.FSTARTTAXDATE = fstarttaxdate;
            return this;
        }

        public Builder fisescrowstaff(String fisescrowstaff) {
            template.FISESCROWSTAFF = fisescrowstaff;
            return this;
        }

        public Builder ftaxpersonid(Long ftaxpersonid) {
            template.FTAXPERSONID = ftaxpersonid;
            return this;
        }

        public Builder fpositionid(Long fpositionid) {
            template.FPOSITIONID = fpositionid;
            return this;
        }

        public Builder fcompanyid(Long fcompanyid) {
            template.FCOMPANYID = fcompanyid;
            return this;
        }

        public Builder fdepartmentid(Long fdepartmentid) {
            template.FDEPARTMENTID = fdepartmentid;
            return this;
        }

        public Builder femploymentid(Long femploymentid) {
            template.FEMPLOYMENTID = femploymentid;
            return this;
        }

        public Builder ftmpid(Long ftmpid) {
            template.FTMPID = ftmpid;
            return this;
        }

        public Builder fdeclarestatus(String fdeclarestatus) {
            template.FDECLARESTATUS = fdeclarestatus;
            return this;
        }

        public Builder fdeclareway(String fdeclareway) {
            template.FDECLAREWAY = fdeclareway;
            return this;
        }

        public Builder fdeclaremonth(Date fdeclaremonth) {
            template.FDECLAREMONTH = fdeclaremonth;
            return this;
        }

        public Builder freportstatus(String freportstatus) {
            template.FREPORTSTATUS = freportstatus;
            return this;
        }

        public Builder flockstatus(String flockstatus) {
            template.FLOCKSTATUS = flockstatus;
            return this;
        }

        public Builder ftaxfilemodifytime(Date ftaxfilemodifytime) {
            template.FTAXFILEMODIFYTIME = ftaxfilemodifytime;
            return this;
        }

        public Builder fchangetype(String fchangetype) {
            template.FCHANGETYPE = fchangetype;
            return this;
        }

        public Builder fjobid(Long fjobid) {
            template.FJOBID = fjobid;
            return this;
        }

        public Builder fempposinfoid(Long fempposinfoid) {
            template.FEMPPOSINFOID = fempposinfoid;
            return this;
        }

        public Builder ftaxstatus(String ftaxstatus) {
            template.FTAXSTATUS = ftaxstatus;
            return this;
        }

        /**
         * Any FBOID is accepted with any FID, so the same Builder serves current and history
         * versions; the caller sets both.
         */
        public Builder fboid(Long fboid) {
            template.FBOID = fboid;
            return this;
        }

        /**
         * Set per record when one Builder produces several versions of a file; if it is not set
         * again, the previous flag carries over.
         */
        public Builder fiscurrentversion(String fiscurrentversion) {
            template.FISCURRENTVERSION = fiscurrentversion;
            return this;
        }

        public Builder fdatastatus(String fdatastatus) {
            template.FDATASTATUS = fdatastatus;
            return this;
        }

        /**
         * Returns a copy rather than the template, so records already handed out keep their values
         * when the Builder is changed or reused; for example, a later fid(2L) leaves earlier
         * records' FID as it was.
         */
        public TaxFileMainUpdateDO build() {
            return template.copy();
        }
    }
}
