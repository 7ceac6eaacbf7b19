/*
 * Converts between the shared NonImageModel fields and file attributes for the audio, document and
 * report readers and for the audio writer. read fills every shared field and derives the combined
 * date-time, title and status; write puts back the plain fields and skips nulls through put. parse
 * and format turn DICOM-style date and time strings into Dates and back, and codeMeaning and
 * codeValue read the first item of a code sequence.
 */
package com.zennerel.dicom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.mcw.MCattributeSet;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCitem;

/** The patient, study and instance attributes shared by the non-image models, read from and written to files. */
final class DicomModelUtils {
    /**
     * Tags used inside code sequence items, shared with DicomSRUtils and DicomAUUtils.
     */
    static final int CONCEPT_NAME_CODE_SEQUENCE = 0x0040A043;
    static final int CODE_VALUE = 0x00080100;
    static final int CODE_MEANING = 0x00080104;
    static final int COMPLETION_FLAG = 0x0040A491;
    static final int VERIFICATION_FLAG = 0x0040A493;

    private DicomModelUtils() {
    }

    static Date parse(String theValue, String theFormat) {
        if (theValue == null || theValue.trim().isEmpty()) {
            return null;
        }
        String aValue = theValue.trim();
        try {
            // A new SimpleDateFormat is made on each call because that class is not safe to share
            // between threads. Text longer than the pattern is cut to its length, so a time
            // "120530.25" parsed with HHmmss becomes "120530"; shorter text is parsed whole.
            return new SimpleDateFormat(theFormat).parse(aValue.length() > theFormat.length() ? aValue.substring(0, theFormat.length()) : aValue);
        } catch (ParseException anException) {
            // An unparseable value yields null instead of an error, so callers need no try block.
            return null;
        }
    }

    static String format(Date theDate, String theFormat) {
        // null in, null out, which lets write and put skip missing dates.
        return theDate == null ? null : new SimpleDateFormat(theFormat).format(theDate);
    }

    /** Reads the shared attributes; dateTime is the content date and time, else the study's. */
    static void read(MCfile theFile, NonImageModel theModel) {
        theModel.setPatientName(theFile.getStringValue(0x00100010, 0));
        theModel.setPatientID(theFile.getStringValue(0x00100020, 0));
        theModel.setPtIDIssuer(theFile.getStringValue(0x00100021, 0));
        theModel.setPatientDOB(parse(theFile.getStringValue(0x00100030, 0), "yyyyMMdd"));
        theModel.setPatientSex(theFile.getStringValue(0x00100040, 0));
        theModel.setStudyInstanceUID(theFile.getStringValue(0x0020000D, 0));
        theModel.setStudyDate(parse(theFile.getStringValue(0x00080020, 0), "yyyyMMdd"));
        theModel.setStudyTime(parse(theFile.getStringValue(0x00080030, 0), "HHmmss"));
        theModel.setStudyID(theFile.getStringValue(0x00200010, 0));
        theModel.setStudyDescription(theFile.getStringValue(0x00081030, 0));
        theModel.setAccessionNumber(theFile.getStringValue(0x00080050, 0));
        theModel.setReferringPhysician(theFile.getStringValue(0x00080090, 0));
        theModel.setModality(theFile.getStringValue(0x00080060, 0));
        theModel.setSeriesInstanceUID(theFile.getStringValue(0x0020000E, 0));
        theModel.setSOPClassUID(theFile.getStringValue(0x00080016, 0));
        theModel.setSOPInstanceUID(theFile.getStringValue(0x00080018, 0));
        // The raw strings are kept because the fallback and the combined date-time below work on
        // the text.
        String aDate = theFile.getStringValue(0x00080023, 0);
        String aTime = theFile.getStringValue(0x00080033, 0);
        theModel.setContentDate(parse(aDate, "yyyyMMdd"));
        theModel.setContentTime(parse(aTime, "HHmmss"));
        // Only a missing content date switches both date and time to the study's, so a content
        // time is never paired with a study date.
        if (aDate == null) {
            aDate = theFile.getStringValue(0x00080020, 0);
            aTime = theFile.getStringValue(0x00080030, 0);
        }
        // Builds a 14-character yyyyMMddHHmmss string: the time is padded with zeros and cut to
        // six characters, so "1205" becomes "120500", and a missing time becomes "000000". A
        // missing date gives a null dateTime.
        theModel.setDateTime(parse(aDate == null ? null : aDate + (aTime == null ? "000000" : (aTime + "000000").substring(0, 6)), "yyyyMMddHHmmss"));
        // The title is the code meaning of the first concept name item, or null when there is
        // none.
        theModel.setDocumentTitle(codeMeaning(theFile, CONCEPT_NAME_CODE_SEQUENCE));
        String aCompletion = theFile.getStringValue(COMPLETION_FLAG, 0);
        String aVerification = theFile.getStringValue(VERIFICATION_FLAG, 0);
        // Either flag is enough for COMPLETE; anything else, missing flags included, gives
        // PARTIAL, so read never yields ADDENDUM or RELEASED.
        theModel.setStatus("VERIFIED".equals(aVerification) || "COMPLETE".equals(aCompletion)
                ? SRModel.ReportStatus.COMPLETE : SRModel.ReportStatus.PARTIAL);
    }

    /** Writes the shared attributes that have values. */
    static void write(NonImageModel theModel, MCfile theFile) {
        // Writes only the plain fields; dateTime, title and status are not written back.
        put(theFile, 0x00080016, theModel.getSOPClassUID());
        put(theFile, 0x00080018, theModel.getSOPInstanceUID());
        put(theFile, 0x00080020, format(theModel.getStudyDate(), "yyyyMMdd"));
        put(theFile, 0x00080030, format(theModel.getStudyTime(), "HHmmss"));
        put(theFile, 0x00080023, format(theModel.getContentDate(), "yyyyMMdd"));
        put(theFile, 0x00080033, format(theModel.getContentTime(), "HHmmss"));
        put(theFile, 0x00080050, theModel.getAccessionNumber());
        put(theFile, 0x00080060, theModel.getModality());
        put(theFile, 0x00080090, theModel.getReferringPhysician());
        put(theFile, 0x00081030, theModel.getStudyDescription());
        put(theFile, 0x00100010, theModel.getPatientName());
        put(theFile, 0x00100020, theModel.getPatientID());
        put(theFile, 0x00100021, theModel.getPtIDIssuer());
        put(theFile, 0x00100030, format(theModel.getPatientDOB(), "yyyyMMdd"));
        put(theFile, 0x00100040, theModel.getPatientSex());
        put(theFile, 0x0020000D, theModel.getStudyInstanceUID());
        put(theFile, 0x0020000E, theModel.getSeriesInstanceUID());
        put(theFile, 0x00200010, theModel.getStudyID());
    }

    /**
     * A null value leaves the set untouched, so any existing attribute keeps its old value; an
     * empty string is still written.
     */
    static void put(MCattributeSet theSet, int theTag, String theValue) {
        if (theValue != null) {
            theSet.setValue(theTag, theValue);
        }
    }

    /** Code meaning of the first item of a code sequence, or null. */
    static String codeMeaning(MCattributeSet theSet, int theSequenceTag) {
        // Only the first item is examined, and a value that is not an item also gives null.
        Object anItem = theSet.getValueCount(theSequenceTag) > 0 ? theSet.getValue(theSequenceTag, 0) : null;
        return anItem instanceof MCitem ? ((MCitem) anItem).getStringValue(CODE_MEANING, 0) : null;
    }

    /** Code value of the first item of a code sequence, or null. */
    static String codeValue(MCattributeSet theSet, int theSequenceTag) {
        Object anItem = theSet.getValueCount(theSequenceTag) > 0 ? theSet.getValue(theSequenceTag, 0) : null;
        return anItem instanceof MCitem ? ((MCitem) anItem).getStringValue(CODE_VALUE, 0) : null;
    }
}
