package com.torvodor.viewer.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class encapsulates the three values required to uniquely identify an
 * order and report
 */
public class OrderReportKey {
    /** The patient id */
    private String itsPatientId;

    /** The id issuer */
    private String itsPtIdIssuer;

    /** The accession number */
    private String itsAccessionNumber;

    /**
     * Constructor for the key.
     * 
     * @param thePatientId
     *            The patient id
     * @param thePtIdIssuer
     *            The id issuer
     * @param theAccessionNumber
     *            The accession number
     */
    public OrderReportKey(String thePatientId, String thePtIdIssuer,
            String theAccessionNumber) {
        // The setters make the key mutable. Changing a field while the key is in a hash map or set
        // changes its hash code, and the entry can no longer be found. Null parts are accepted;
        // two null parts compare equal.
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        itsAccessionNumber = theAccessionNumber;

    }

    /**
     * Returns the patient id
     * 
     * @return Patient id
     */
    public String getPatientId() {
        return itsPatientId;
    }

    /**
     * Set the patient id for this key
     * 
     * @param thePatientId
     *            The patient id to set
     */
    public void setPatientId(String thePatientId) {
        itsPatientId = thePatientId;
    }

    /**
     * Returns the id issuer
     * 
     * @return ID issuer
     */
    public String getPtIdIssuer() {
        return itsPtIdIssuer;
    }

    /**
     * Set the pt Id Issuer id for this key
     * 
     * @param thePtIdIssuer
     *            The pt Id Issuer to set
     */
    public void setPtIdIssuer(String thePtIdIssuer) {
        itsPtIdIssuer = thePtIdIssuer;
    }

    /**
     * Returns the accession number
     * 
     * @return Accession number
     */
    public String getAccessionNumber() {
        return itsAccessionNumber;
    }

    /**
     * Set the accession number for this key
     * 
     * @param theAccessionNumber
     *            The accession number to set
     */
    public void setAccessionNumber(String theAccessionNumber) {
        itsAccessionNumber = theAccessionNumber;
    }

    /**
     * Check equality of two OrderReportKey objects.
     * 
     * @param obj
     *            Object to be compared with.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // This test also rejects null. A subclass instance passes it, so it can equal a plain
        // OrderReportKey.
        if (!(obj instanceof OrderReportKey)) {
            return false;
        } else {
            OrderReportKey that = (OrderReportKey) obj;
            // Check if patientId, IPID and AccessionNumber are equals.
            return new EqualsBuilder()
                    .append(this.getPatientId(), that.getPatientId())
                    .append(this.getPtIdIssuer(), that.getPtIdIssuer())
                    .append(this.getAccessionNumber(),
                            that.getAccessionNumber()).isEquals();
        }
    }

    /**
     * Returns the hash code built on patient id, accession number and issuer
     * attributes.
     * 
     * @return hash code of OrderReportKey
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys get equal hash codes. A field added
        // to one method must be added to the other.
        return new HashCodeBuilder().append(this.getPatientId())
                .append(this.getPtIdIssuer())
                .append(this.getAccessionNumber()).toHashCode();
    }

    /**
     * Returns the String attribute
     * 
     * @return String format of OrderReportKey
     */
    @Override
    public String toString() {
        // A null field prints as "null".
        String toReturn = "OrderReportKey";
        toReturn += " PatientId: " + this.getPatientId();
        toReturn += " IPID: " + this.getPtIdIssuer();
        toReturn += " AccessionNumber: " + this.getAccessionNumber();
        return toReturn;
    }

}
