package com.torvodor.renderer.presentation;

/**
 * This class is used to store information about a specific SOPInstance;
 * specifically, the SOPClassUID for the object and the SOPInstanceUID.
 */
public class SopInstanceReference {

    /**
     * The SOPClassUID of the SOPInstance.
     */
    private final String itsSOPClassUID;

    /**
     * The SOPInstanceUID of the SOPInstance.
     */
    private final String itsSOPInsUID;

    /**
     * Constructor.
     * @param theSOPClassUID The SOPClassUID of the SOPInstance.
     * @param theSOPInsUID The SOPInstanceUID of the SOPInstance.
     */
    public SopInstanceReference(String theSOPClassUID, String theSOPInsUID) {
        // Both UIDs are final, so the reference cannot change after construction. Null values are
        // accepted. equals is not overridden, so two references with the same UIDs are not equal.
        super();
        itsSOPClassUID = theSOPClassUID;
        itsSOPInsUID = theSOPInsUID;
    }

    /**
     * Get the SOPClassUID.
     *
     * @return The SOPClassUID.
     */
    public String getSOPClassUID() {
        return itsSOPClassUID;
    }

    /**
     * Get the SOPInstanceUID.
     *
     * @return The SOPInstanceUID.
     */
    public String getSOPInsUID() {
        return this.itsSOPInsUID;
    }

}
