/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

/** A SOP class: ServiceName is its name. */
public class MCsopClass {
    private static final String[][] CLASSES = {
        {"1.2.840.10008.5.1.4.1.1.1", "STANDARD_CR"}, {"1.2.840.10008.5.1.4.1.1.1.1", "STANDARD_DX_PRESENT"},
        {"1.2.840.10008.5.1.4.1.1.1.1.1", "STANDARD_DX_PROCESS"}, {"1.2.840.10008.5.1.4.1.1.1.2", "STANDARD_MG_PRESENT"},
        {"1.2.840.10008.5.1.4.1.1.1.2.1", "STANDARD_MG_PROCESS"}, {"1.2.840.10008.5.1.4.1.1.2", "STANDARD_CT"},
        {"1.2.840.10008.5.1.4.1.1.4", "STANDARD_MR"}, {"1.2.840.10008.5.1.4.1.1.6.1", "STANDARD_US"},
        {"1.2.840.10008.5.1.4.1.1.3.1", "STANDARD_US_MF"}, {"1.2.840.10008.5.1.4.1.1.7", "STANDARD_SEC_CAPTURE"},
        {"1.2.840.10008.5.1.4.1.1.12.1", "STANDARD_XRAY_ANGIO"}, {"1.2.840.10008.5.1.4.1.1.12.2", "STANDARD_XRAY_RF"},
        {"1.2.840.10008.5.1.4.1.1.20", "STANDARD_NM"}, {"1.2.840.10008.5.1.4.1.1.128", "STANDARD_PET"},
        {"1.2.840.10008.5.1.4.1.1.481.1", "STANDARD_RT_IMAGE"}, {"1.2.840.10008.5.1.4.1.1.11.1", "GRAYSCALE_SOFTCOPY_PS"},
        {"1.2.840.10008.5.1.4.1.1.88.11", "BASIC_TEXT_SR"}, {"1.2.840.10008.5.1.4.1.1.88.22", "ENHANCED_SR"},
        {"1.2.840.10008.5.1.4.1.1.88.33", "COMPREHENSIVE_SR"}, {"1.2.840.10008.5.1.4.1.1.88.50", "MAMMO_CAD_SR"},
        {"1.2.840.10008.5.1.4.1.1.88.59", "KEY_OBJECT_SELECTION_DOC"}, {"1.2.840.10008.5.1.4.1.1.104.1", "ENCAPSULATED_PDF"},
        {"1.2.840.10008.5.1.4.1.1.9.4.1", "BASIC_VOICE_AU"}, {"1.2.840.10008.5.1.4.1.1.13.1.3", "BREAST_TOMOSYNTHESIS"},
    };

    public final String ServiceName;

    private MCsopClass(String theServiceName) {
        ServiceName = theServiceName;
    }

    /** The SOP class of a UID, or null when it is not known. */
    public static MCsopClass getSopClass(String theUID) {
        for (String[] aClass : CLASSES) {
            if (aClass[0].equals(theUID == null ? null : theUID.trim())) {
                return new MCsopClass(aClass[1]);
            }
        }
        return null;
    }
}
