package com.torvodor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Identifies an order by patient ID, issuer, accession number and accession type. Apart from the
 * lazily cached hash code, every field is final.
 */
public class OrderKey implements Comparable, Serializable {
    private static final long serialVersionUID = 7825874944873500464L;

    /**
     * toString gives "A", the type code that toIDString writes as the fourth field.
     */
    private static class AccessionNumberAccessionType extends AccessionType {
        private static final long serialVersionUID = -2086913487846444576L;

        private AccessionNumberAccessionType() {
            super();
        }

        public String toString() {
            return "A";
        }
    }

    private static class StudyInstanceUIDAccessionType extends AccessionType {
        private static final long serialVersionUID = -8221590854547387073L;

        private StudyInstanceUIDAccessionType() {
            super();
        }

        public String toString() {
            return "S";
        }
    }

    /**
     * equals and compareTo compare accession types by reference, so they rely on the two shared
     * constants below.
     */
    public static class AccessionType implements Serializable {
        private static final long serialVersionUID = 4378112196368806656L;

        private AccessionType() {
        }

        protected Object readResolve() throws ObjectStreamException {
            return get(toString());
        }

        /**
         * @param theString "S" for a study instance UID type; any other value gives the accession number type
         */
        public static AccessionType get(String theString) {
            // Any other value, including null and "A", maps to the accession number type.
            if ("S".equals(theString)) {
                return ACCESSION_TYPE_STUDY_INSTANCE_UID;
            } else {
                return ACCESSION_TYPE_ACCESSION_NUMBER;
            }
        }
    }

    public static AccessionType ACCESSION_TYPE_ACCESSION_NUMBER = new AccessionNumberAccessionType();

    public static AccessionType ACCESSION_TYPE_STUDY_INSTANCE_UID = new StudyInstanceUIDAccessionType();

    private final String itsPatientID;

    private final String itsPtIdIssuer;

    private final String itsAccessionNumber;

    private final AccessionType itsAccessionType;

    /**
     * 0 means not yet computed. A key whose hash sum is 0 is simply recomputed on each call, with
     * the same result.
     */
    private int itsHashCode = 0;

    /**
     * Construct an OrderKey with specified AccessionType.
     * 
     * @param thePatientID
     * @param thePtIdIssuer
     * @param theAccessionNumber
     * @param theAccessionType
     */
    public OrderKey(String thePatientID, String thePtIdIssuer, String theAccessionNumber, AccessionType theAccessionType) {
        super();
        // All three strings must be non-empty. The accession type is not checked here.
        if ((null == thePatientID)
                || (null == theAccessionNumber) || (null == thePtIdIssuer) || (thePatientID.length() == 0) || (theAccessionNumber.length() == 0) || (thePtIdIssuer.length() == 0)) {
            throw new NullPointerException("PatientID or Issuer of Patient Id or AccessionNumber key is null or empty");
        }
        // Backslash is the field separator in toIDString, so it is rejected in every component to
        // keep the encoded form splittable.
        if (thePatientID.contains("\\")) {
            throw new NullPointerException("PatientID contains invalid character (backslash)");
        }
        if (thePtIdIssuer.contains("\\")) {
            throw new NullPointerException("Issuer of Patient Id contains invalid character (backslash)");
        }
        if (theAccessionNumber.contains("\\")) {
            throw new NullPointerException("AccessionNumber contains invalid character (backslash)");
        }
        itsPatientID = thePatientID;
        itsPtIdIssuer = thePtIdIssuer;
        itsAccessionNumber = theAccessionNumber;
        itsAccessionType = theAccessionType;
    }

    public OrderKey(String thePatientID, String thePtIdIssuer, String theAccessionNumber, String theAccessionType) {
        this(thePatientID, thePtIdIssuer, theAccessionNumber, AccessionType.get(theAccessionType));
    }

    private void readObject(ObjectInputStream theStream) throws IOException, ClassNotFoundException {
        theStream.defaultReadObject();
        itsHashCode = 0;
    }

    /**
     * Construct new OrderKey from encoded String. Use this as the converse to {@link OrderKey#toIDString()} when passing an OrderKey to another system or on another platform. The OrderKey
     * can then be reincarnated
     * 
     * @param theEncodedKey - encoded key to decode and construct from
     */
    public OrderKey(String theEncodedKey) {
        super();
        if ((null == theEncodedKey) || (theEncodedKey.length() == 0)) {
            throw new NullPointerException("String theEncodedKey is null or empty");
        }

        String aKey = theEncodedKey;
        // A leading backslash marks the base64 form from toIDString. The plain form starts with
        // the patient ID, which is non-empty and has no backslash.
        if (theEncodedKey.startsWith("\\")) {
            // String is base64-encoded with '|' in place of '/'. Need to decode.
            aKey = aKey.substring(1);
            aKey = StringUtils.replace(aKey, "|", "/");
            aKey = new String(Base64.decode(aKey));
        }

        // StringTokenizer skips empty tokens, so a doubled backslash produces no empty field.
        // Tokens after the fourth are ignored, and the emptiness and backslash checks of the other
        // constructor are not applied.
        StringTokenizer aComponentList = new StringTokenizer(aKey, "\\");

        if (!aComponentList.hasMoreElements()) {
            throw new NullPointerException("String theEncodedKey is null");
        }
        itsPatientID = aComponentList.nextToken();
        if (!aComponentList.hasMoreElements()) {
            throw new NullPointerException("Issuer of Patient Id in theEncodedKey is null");
        }
        itsPtIdIssuer = aComponentList.nextToken();
        if (!aComponentList.hasMoreElements()) {
            throw new NullPointerException("AccessionNumber in theEncodedKey is null");
        }
        itsAccessionNumber = aComponentList.nextToken();
        if (!aComponentList.hasMoreElements()) {
            throw new NullPointerException("AccessionType in theEncodedKey is null");
        }
        // A fourth token other than "S" gives the accession number type.
        itsAccessionType = AccessionType.get(aComponentList.nextToken());
    }

    /**
     * Compare equality with another OrderKey.
     * 
     * @param theObject The object to be compared with this OrderKey.
     * 
     * @return false if parameter is not an OrderKey, or if PatientID, IssuerOfPatientID, AccessionNumber or AccessionType are not equal.
     */
    public boolean equals(Object theObject) {
        if (!(theObject instanceof OrderKey)) {
            return false;
        } else {
            return (((OrderKey) theObject).itsPatientID.equals(this.itsPatientID))
                    && (((OrderKey) theObject).itsPtIdIssuer.equals(this.itsPtIdIssuer))
                    && (((OrderKey) theObject).itsAccessionNumber.equals(this.itsAccessionNumber))
                    && (((OrderKey) theObject).itsAccessionType == this.itsAccessionType);
        }
    }

    /**
     * Compare order with another OrderKey. First compare by PatientID, then by IssuerOfPatientID, then by AccessionNumber, then by AccessionType.
     * 
     * @param theCompareTo The object to be compared with this OrderKey.
     * 
     * @return the result of comparing the fields of theCompareTo against those of this OrderKey.
     * 
     * @throws ClassCastException if theCompareTo is not an OrderKey
     */
    public int compareTo(Object theCompareTo) {
        if (!(theCompareTo instanceof OrderKey)) {
            throw new ClassCastException("theCompareTo type incompatible with compareTo");
        }

        // The argument's field is compared against this key's field. For example, this "A" and
        // other "B" gives a positive result.
        int aResult = ((OrderKey) theCompareTo).itsPatientID.compareTo(this.itsPatientID);
        if (aResult == 0) {
            aResult = ((OrderKey) theCompareTo).itsPtIdIssuer.compareTo(this.itsPtIdIssuer);
        }
        if (aResult == 0) {
            aResult = ((OrderKey) theCompareTo).itsAccessionNumber.compareTo(this.itsAccessionNumber);
        }
        if (aResult == 0) {
            // When the types differ, the result is -1 if this key has the accession number type and
            // 1 otherwise.
            aResult = (((OrderKey) theCompareTo).itsAccessionType == this.itsAccessionType) ? 0 : ((itsAccessionType == ACCESSION_TYPE_ACCESSION_NUMBER) ? -1 : 1);
        }
        return aResult;
    }

    /**
     * Return hashcode as sum of PatientID, IssuerOfPatientID, AccessionNumber and AccessionType hashcodes.
     * 
     * @return hashcode
     */
    public int hashCode() {
        int aHashCode = itsHashCode;
        if (aHashCode == 0) {
            // AccessionType does not override hashCode, so its part is the identity hash of the
            // shared constant. The int sum wraps on overflow.
            aHashCode = itsPatientID.hashCode() + itsPtIdIssuer.hashCode() + itsAccessionNumber.hashCode() + itsAccessionType.hashCode();
            itsHashCode = aHashCode;
        }
        return aHashCode;
    }

    /**
     * Return the patient ID
     * 
     * @return patient ID
     */
    public String getPatientID() {
        return itsPatientID;
    }

    public String getPtIdIssuer() {
        return itsPtIdIssuer;
    }

    /**
     * Return the accession number
     * 
     * @return accession number
     */
    public String getAccessionNumber() {
        return itsAccessionNumber;
    }

    public AccessionType getAccessionType() {
        return itsAccessionType;
    }

    public boolean isSynthetic() {
        // True only for the study instance UID type.
        return itsAccessionType.equals(ACCESSION_TYPE_STUDY_INSTANCE_UID);
    }

    /**
     * Print the fields of the object as an ID string with the format: <PatientID>\<IssuerOfPatientID>\<AccessionNumber>\<AccessionType>. If that string contains a slash, it is
     * base64-encoded instead and prefixed with a backslash.
     * 
     * @return String formatted ID,
     */
    public String toIDString() {
        // Initial allocate capacity for 3 backslashes and
        // one character for the accession type.
        StringBuffer aBuffer = new StringBuffer(itsPatientID.length() + itsPtIdIssuer.length() + itsAccessionNumber.length() + 1 + 3);
        // For example, patient "P1", issuer "ISS", accession "A12" and the number type give
        // "P1\ISS\A12\A".
        aBuffer.append(itsPatientID);
        aBuffer.append('\\');
        aBuffer.append(itsPtIdIssuer);
        aBuffer.append('\\');
        aBuffer.append(itsAccessionNumber);
        aBuffer.append('\\');
        aBuffer.append(itsAccessionType.toString());

        // Keys containing a slash are base64-encoded; new OrderKey(theString)
        // decodes them again.
        if (aBuffer.indexOf("/") != -1) {
            // getBytes uses the default charset, and the decoding constructor does too. Non-ASCII
            // IDs therefore round-trip only when both sides use the same default charset.
            String anEncodedKey = Base64.encode(aBuffer.toString().getBytes());
            aBuffer.setLength(0);
            // A leading backslash marks the encoded form.
            aBuffer.append('\\');
            // Also replace all slashes in the encoded order key with "|"
            aBuffer.append(StringUtils.replace(anEncodedKey, "/", "|"));
        }
        return aBuffer.toString();
    }

    public String toString() {
        StringBuffer aBuffer = new StringBuffer(super.toString());
        aBuffer.append("[PatientID=\"" + itsPatientID);
        aBuffer.append("\", IssuerOfPatientId=\"" + itsPtIdIssuer);
        aBuffer.append("\", AccessionNumber=\"" + itsAccessionNumber);
        aBuffer.append("\", AccessionType=\"" + itsAccessionType);
        aBuffer.append("\"]");
        return aBuffer.toString();
    }
}
