/*
 * Plain mutable holder for one person record: each setter stores its argument unchanged and each
 * getter returns it, with no validation, so every field may be null until set.
 */
package dk.dratenix.domain;

import java.time.Instant;

/**
 * One row of the v2_Person_Simplified view: a CPR number's record with its status and validity.
 */
public class PersonSimplifiedVO {

    /**
     * Boxed, so it may be null; the paging loop in PersonRegisterExample unboxes it into a long
     * and would throw NullPointerException on a null pid.
     */
    private Long pid;
    private String cpr;
    private String status;
    /**
     * Stored as Instant, a timeline point without time zone, as are the other three timestamps.
     */
    private Instant statusDate;
    private Instant modified;
    private Instant validFrom;
    private Instant validTo;

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getCpr() {
        return cpr;
    }

    public void setCpr(String cpr) {
        this.cpr = cpr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(Instant statusDate) {
        this.statusDate = statusDate;
    }

    public Instant getModified() {
        return modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    public Instant getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Instant validFrom) {
        this.validFrom = validFrom;
    }

    public Instant getValidTo() {
        return validTo;
    }

    public void setValidTo(Instant validTo) {
        this.validTo = validTo;
    }
}
