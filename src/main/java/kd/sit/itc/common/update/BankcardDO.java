/*
 * Plain mutable record for one bank card row: every field has a getter and a setter, and nothing
 * is validated or copied. The long fields are primitives, so an id that was never set reads as 0
 * rather than null.
 */
package kd.sit.itc.common.update;

/**
 * A tax bank card or an HR person bank card, as matched by the bank card upgrade.
 */
public class BankcardDO {

    private long fid;
    /**
     * Name, number and card number are the only reference-typed fields, so only these three can be
     * null.
     */
    private String fname;
    private long fpersonid;
    private String fnumber;
    private long fbebankid;
    private long fsourcevid;
    private long fbankdepositid;
    /**
     * Card number held as text, so leading zeros and digit runs longer than a long fit are kept as
     * read.
     */
    private String fbankcardnum;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public long getFpersonid() {
        return fpersonid;
    }

    public void setFpersonid(long fpersonid) {
        this.fpersonid = fpersonid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public long getFbebankid() {
        return fbebankid;
    }

    public void setFbebankid(long fbebankid) {
        this.fbebankid = fbebankid;
    }

    public long getFsourcevid() {
        return fsourcevid;
    }

    public void setFsourcevid(long fsourcevid) {
        this.fsourcevid = fsourcevid;
    }

    public long getFbankdepositid() {
        return fbankdepositid;
    }

    public void setFbankdepositid(long fbankdepositid) {
        this.fbankdepositid = fbankdepositid;
    }

    public String getFbankcardnum() {
        return fbankcardnum;
    }

    public void setFbankcardnum(String fbankcardnum) {
        this.fbankcardnum = fbankcardnum;
    }
}
