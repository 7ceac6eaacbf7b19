/*
 * Turns a structured report file into an SRModel: first the shared attributes through
 * DicomModelUtils.read, then a few report attributes, then the texts. addTexts walks the content
 * tree depth first, in item order, appending to one list, and the three code lists decide which
 * TEXT items are dropped, which containers are entered and which other items are kept. Two helpers
 * map status codes to display names and test integer strings.
 */
package com.zennerel.dicom.util;

import java.util.ArrayList;
import java.util.List;

import com.zennerel.dicom.model.SRModel;
import com.zennerel.mcw.MCattributeSet;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCitem;

/** Reads basic text structured reports into SRModels. */
public final class DicomSRUtils {
    private static final int CONTENT_SEQUENCE = 0x0040A730;
    private static final int VALUE_TYPE = 0x0040A040;
    private static final int TEXT_VALUE = 0x0040A160;
    private static final int PERSON_NAME = 0x0040A123;
    private static final int CONCEPT_CODE_SEQUENCE = 0x0040A168;
    private static final int VERIFYING_OBSERVER_SEQUENCE = 0x0040A073;
    private static final int VERIFYING_OBSERVER_NAME = 0x0040A075;

    private DicomSRUtils() {
    }

    /**
     * The report of an SR file. Its texts are the TEXT items of the content tree, except those
     * whose concept code is in theExcludedTextItems; a nested container is entered when
     * theIncludedSequences is empty or holds its concept code; CODE and PNAME items are added
     * (as "name: value") when theIncludedContentItems holds their concept code.
     */
    public static SRModel getSRModelFromDcmFile(MCfile theFile, List<String> theIncludedSequences,
            List<String> theIncludedContentItems, List<String> theExcludedTextItems) {
        SRModel aModel = new SRModel();
        DicomModelUtils.read(theFile, aModel);
        aModel.setInstanceNumber(theFile.getStringValue(0x00200013, 0));
        aModel.setInstitution(theFile.getStringValue(0x00080080, 0));
        aModel.setReadingPhysician(theFile.getStringValue(0x00081060, 0));
        // Only the first verifying observer's name is kept, and it becomes the radiologist name.
        if (theFile.getValueCount(VERIFYING_OBSERVER_SEQUENCE) > 0) {
            aModel.setRadiologistName(((MCitem) theFile.getValue(VERIFYING_OBSERVER_SEQUENCE, 0)).getStringValue(VERIFYING_OBSERVER_NAME, 0));
        }
        List<String> aReports = new ArrayList<String>();
        // The walk starts at the file's top-level content sequence, so the list fills in document
        // order.
        addTexts(theFile, aReports, theIncludedSequences, theIncludedContentItems, theExcludedTextItems);
        aModel.setReports(aReports);
        return aModel;
    }

    private static void addTexts(MCattributeSet theSet, List<String> theReports, List<String> theIncludedSequences,
            List<String> theIncludedContentItems, List<String> theExcludedTextItems) {
        for (int i = 0; i < theSet.getValueCount(CONTENT_SEQUENCE); i++) {
            MCitem anItem = (MCitem) theSet.getValue(CONTENT_SEQUENCE, i);
            // aCode and aName come from the item's concept name, and both are null when it has
            // none.
            String aType = anItem.getStringValue(VALUE_TYPE, 0);
            String aCode = DicomModelUtils.codeValue(anItem, DicomModelUtils.CONCEPT_NAME_CODE_SEQUENCE);
            String aName = DicomModelUtils.codeMeaning(anItem, DicomModelUtils.CONCEPT_NAME_CODE_SEQUENCE);
            if ("TEXT".equals(aType)) {
                // A TEXT item with no concept code is kept unless the excluded list holds null; a
                // null text value is skipped.
                if (!theExcludedTextItems.contains(aCode)) {
                    String aText = anItem.getStringValue(TEXT_VALUE, 0);
                    if (aText != null) {
                        theReports.add(aText);
                    }
                }
            } else if ("CONTAINER".equals(aType)) {
                // An empty include list enters every container at any depth; otherwise a container
                // whose code is not listed is skipped along with all of its children.
                if (theIncludedSequences.isEmpty() || theIncludedSequences.contains(aCode)) {
                    addTexts(anItem, theReports, theIncludedSequences, theIncludedContentItems, theExcludedTextItems);
                }
            } else if (theIncludedContentItems.contains(aCode)) {
                String aValue = "PNAME".equals(aType) ? anItem.getStringValue(PERSON_NAME, 0)
                        : "CODE".equals(aType) ? DicomModelUtils.codeMeaning(anItem, CONCEPT_CODE_SEQUENCE) : null;
                if (aValue != null) {
                    // For example, a CODE item named "Finding" with code meaning "Normal" adds
                    // "Finding: Normal"; without a name, only "Normal" is added.
                    theReports.add((aName == null ? "" : aName + ": ") + aValue);
                }
            }
        }
    }

    /** The name shown for a DICOM status such as COMPLETE or PARTIAL; PARTIAL's for others. */
    public static String getDisplayNamefromStatusCode(String theStatusCode) {
        for (SRModel.ReportStatus aStatus : SRModel.ReportStatus.values()) {
            // Matches the constant name rather than the display value, ignoring case: " complete "
            // is trimmed and gives "Complete". null is compared as an empty string and matches
            // nothing.
            if (aStatus.name().equalsIgnoreCase(theStatusCode == null ? "" : theStatusCode.trim())) {
                return aStatus.getValue();
            }
        }
        return SRModel.ReportStatus.PARTIAL.getValue();
    }

    public static boolean isValidInteger(String theValue) {
        try {
            // null becomes an empty string and fails; " 42 " is trimmed and passes, "+42" passes,
            // and a value beyond int range fails.
            Integer.parseInt(theValue == null ? "" : theValue.trim());
            return true;
        } catch (NumberFormatException anException) {
            return false;
        }
    }
}
