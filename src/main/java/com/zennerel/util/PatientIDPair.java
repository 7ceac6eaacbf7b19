package com.zennerel.util;

/**
 * A patient ID and the issuer of that ID (IPID), which together name a patient. Two pairs
 * with the same ID and issuer are equal; the fields are public so that MPSerializer sends
 * and reads them as they are.
 */
public class PatientIDPair {

    public String pid;

    public String ipid;

    public PatientIDPair() {
    }

    public PatientIDPair(final String thePid, final String theIpid) {
        pid = thePid;
        ipid = theIpid;
    }

    /**
     * Copies a pair.
     */
    public PatientIDPair(final PatientIDPair thePair) {
        this(thePair.pid, thePair.ipid);
    }

    public String getPid() {
        return pid;
    }

    public String getIpid() {
        return ipid;
    }

    @Override
    public boolean equals(final Object theOther) {
        if (!(theOther instanceof PatientIDPair)) {
            return false;
        }
        PatientIDPair anOther = (PatientIDPair) theOther;
        return (pid == null ? anOther.pid == null : pid.equals(anOther.pid))
            && (ipid == null ? anOther.ipid == null : ipid.equals(anOther.ipid));
    }

    @Override
    public int hashCode() {
        return 31 * (pid == null ? 0 : pid.hashCode()) + (ipid == null ? 0 : ipid.hashCode());
    }

    /**
     * @return "pid^ipid", e.g. "12345^HOSP".
     */
    @Override
    public String toString() {
        return pid + "^" + ipid;
    }
}
