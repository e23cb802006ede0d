/*
 * Holds one row's values and offers two ways to fill them: a few setters, and a nested Builder
 * that is the only way to set most fields. The Builder writes into one private template and
 * build() hands out a copy of it. One Builder can therefore produce many records that share the
 * fields set once and differ in those set between builds. Copies are shallow, so Date values are
 * shared between the template and every record built from it.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * One T_ITC_TAXFILE_A row as written by the tax file upgrade.
 */
public class TaxFileAUpdateDO {

    /**
     * Every field is a wrapper or a Date, so an unset field stays null; none has a default.
     */
    private Long FID;
    private Long FSOURCEVID;
    private Date FFIRSTBSED;
    private Date FCHANGEBSED;
    private Date FBRED;
    private Date FBRLED;
    private Date FBRFD;
    private String FCHANGEDESCRIPTION;
    private String FHISVERSION;
    private String FISMODIFY;
    private Long FPERCREID;
    private Long FPEREDUEXPID;
    private Long FPERTSPROPID;
    private Long FPERNONTSPROPID;
    private Long FEMPPOSORGRELID;
    private Long FPERSONVID;

    public Long getFID() {
        return FID;
    }

    public void setFID(Long FID) {
        this.FID = FID;
    }

    public Long getFSOURCEVID() {
        return FSOURCEVID;
    }

    public void setFSOURCEVID(Long FSOURCEVID) {
        this.FSOURCEVID = FSOURCEVID;
    }

    public Date getFFIRSTBSED() {
        return FFIRSTBSED;
    }

    public void setFFIRSTBSED(Date FFIRSTBSED) {
        this.FFIRSTBSED = FFIRSTBSED;
    }

    /**
     * From here on most fields have only getters, so their values can come only from the Builder
     * or from copy().
     */
    public Date getFCHANGEBSED() {
        return FCHANGEBSED;
    }

    public Date getFBRED() {
        return FBRED;
    }

    public Date getFBRLED() {
        return FBRLED;
    }

    public Date getFBRFD() {
        return FBRFD;
    }

    public String getFHISVERSION() {
        return FHISVERSION;
    }

    public void setFHISVERSION(String FHISVERSION) {
        this.FHISVERSION = FHISVERSION;
    }

    public String getFISMODIFY() {
        return FISMODIFY;
    }

    public Long getFPERCREID() {
        return FPERCREID;
    }

    public Long getFPEREDUEXPID() {
        return FPEREDUEXPID;
    }

    public Long getFPERTSPROPID() {
        return FPERTSPROPID;
    }

    public Long getFPERNONTSPROPID() {
        return FPERNONTSPROPID;
    }

    public Long getFEMPPOSORGRELID() {
        return FEMPPOSORGRELID;
    }

    public Long getFPERSONVID() {
        return FPERSONVID;
    }

    /**
     * Returns a shallow copy of this record.
     */
    public TaxFileAUpdateDO copy() {
        // Fields are assigned one by one, so a field added to the class must also be added here,
        // or copies and every built record will lose it.
        TaxFileAUpdateDO copy = new TaxFileAUpdateDO();
        copy.FID = FID;
        copy.FSOURCEVID = FSOURCEVID;
        // Date references are copied, not cloned: mutating a Date on the copy also changes the
        // original and the Builder's template.
        copy.FFIRSTBSED = FFIRSTBSED;
        copy.FCHANGEBSED = FCHANGEBSED;
        copy.FBRED = FBRED;
        copy.FBRLED = FBRLED;
        copy.FBRFD = FBRFD;
        copy.FCHANGEDESCRIPTION = FCHANGEDESCRIPTION;
        copy.FHISVERSION = FHISVERSION;
        copy.FISMODIFY = FISMODIFY;
        copy.FPERCREID = FPERCREID;
        copy.FPEREDUEXPID = FPEREDUEXPID;
        copy.FPERTSPROPID = FPERTSPROPID;
        copy.FPERNONTSPROPID = FPERNONTSPROPID;
        copy.FEMPPOSORGRELID = FEMPPOSORGRELID;
        copy.FPERSONVID = FPERSONVID;
        return copy;
    }

    /**
     * Reusable builder: each build() returns a new record holding the values set so far.
     */
    public static class Builder {

        /**
         * Shared across build() calls and never reset, so a field set for one record carries into
         * every later build unless set again. For example, fid(1L).fhisversion(v).build() followed
         * by fid(2L).build() gives a second record whose FHISVERSION is still v.
         */
        private final TaxFileAUpdateDO template = new TaxFileAUpdateDO();

        /**
         * Setters return this so calls chain; null is accepted and clears the field in the
         * template.
         */
        public Builder fid(Long fid) {
            template.FID = fid;
            return this;
        }

        public Builder fsourcevid(Long fsourcevid) {
            template.FSOURCEVID = fsourcevid;
            return this;
        }

        public Builder ffirstbsed(Date ffirstbsed) {
            template.FFIRSTBSED = ffirstbsed;
            return this;
        }

        public Builder fchangebsed(Date fchangebsed) {
            template.FCHANGEBSED = fchangebsed;
            return this;
        }

        public Builder fbred(Date fbred) {
            template.FBRED = fbred;
            return this;
        }

        public Builder fbrled(Date fbrled) {
            template.FBRLED = fbrled;
            return this;
        }

        public Builder fbrfd(Date fbrfd) {
            template.FBRFD = fbrfd;
            return this;
        }

        public Builder fchangedescription(String fchangedescription) {
            template.FCHANGEDESCRIPTION = fchangedescription;
            return this;
        }

        public Builder fhisversion(String fhisversion) {
            template.FHISVERSION = fhisversion;
            return this;
        }

        public Builder fismodify(String fismodify) {
            template.FISMODIFY = fismodify;
            return this;
        }

        public Builder fpercreid(Long fpercreid) {
            template.FPERCREID = fpercreid;
            return this;
        }

        public Builder fpereduexpid(Long fpereduexpid) {
            template.FPEREDUEXPID = fpereduexpid;
            return this;
        }

        public Builder fpertspropid(Long fpertspropid) {
            template.FPERTSPROPID = fpertspropid;
            return this;
        }

        public Builder fpernontspropid(Long fpernontspropid) {
            template.FPERNONTSPROPID = fpernontspropid;
            return this;
        }

        public Builder fempposorgrelid(Long fempposorgrelid) {
            template.FEMPPOSORGRELID = fempposorgrelid;
            return this;
        }

        public Builder fpersonvid(Long fpersonvid) {
            template.FPERSONVID = fpersonvid;
            return this;
        }

        /**
         * Copying keeps returned records independent of later setter calls on this Builder; for
         * example, calling fid(3L) after build() leaves the built record's FID unchanged.
         */
        public TaxFileAUpdateDO build() {
            return template.copy();
        }
    }
}
