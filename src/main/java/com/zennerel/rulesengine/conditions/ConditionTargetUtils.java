package com.zennerel.rulesengine.conditions;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers for condition targets: reading a DicomTag's values from a DICOM data object.
 */
public class ConditionTargetUtils {

    private static final Logger itsLogger = Logger.getLogger(ConditionTargetUtils.class);

    /**
     * The patient, study and series attributes that a tag edit or QC operation changes and whose
     * current values the study model holds (QCModelOperationsUtil.getCurrentTagValue): the cached
     * header files keep the values they were written with.
     */
    private static final int[] PDE_TAGS = {0x00100010, 0x00100020, 0x00100021, 0x00100030, 0x00100040,
            0x00101010, 0x00101020, 0x00101030, 0x001021B0, 0x001021C0,
            0x00080020, 0x00080030, 0x00080050, 0x00080080, 0x00080090, 0x00081010, 0x00081030, 0x00081060,
            0x0020000D, 0x00200010, 0x00080021, 0x00080031, 0x00080060, 0x00080070, 0x0008103E, 0x00081070,
            0x00185100, 0x0020000E, 0x00200011, 0x00201040};

    /**
     * @return the values of the tag in the data object: each value of a multi-valued attribute
     *         (or the one its index picks), read through the sequence items for a tag with a sub
     *         tag. Empty when the object is null or the attribute is absent.
     */
    public static List<TargetValue> getDicomAttrValues(final DICOMDataObjectProxy theDDO, final DicomTag theDicomTag) {
        List<TargetValue> aResult = new ArrayList<TargetValue>();
        if (theDDO == null || theDicomTag == null) {
            return aResult;
        }
        try {
            if (theDicomTag.getSubTag() != null) {
                DICOMDataObjectProxy[] anItems = theDDO.getSequence(theDicomTag.getName());
                if (anItems != null) {
                    for (int i = 0; i < anItems.length; i++) {
                        if (theDicomTag.getIndex() == 0 || theDicomTag.getIndex() == i + 1) {
                            aResult.addAll(getDicomAttrValues(anItems[i], theDicomTag.getSubTag()));
                        }
                    }
                }
            } else {
                String aRawString = theDDO.getString(theDicomTag.getTagNumber());
                if (aRawString != null) {
                    appendStringBasedValues(StringValue.class, Arrays.asList(aRawString.split("\\\\")),
                            theDicomTag.getIndex(), aResult);
                }
            }
        } catch (Exception ex) {
            itsLogger.debug("Failed to read " + theDicomTag, ex);
        }
        return aResult;
    }

    /**
     * Appends the strings, as values of the given type, to the result: all of them for an index
     * of 0, else only the one at that index (counting from 1), if there is one.
     */
    public static void appendStringBasedValues(final Class<? extends TargetValue> theValueClass,
            final List<String> theStrings, final int theMultIndex, final List<TargetValue> theResultList) throws Exception {
        for (int i = 0; i < theStrings.size(); i++) {
            if (theMultIndex == 0 || theMultIndex == i + 1) {
                theResultList.add(theValueClass.getConstructor(String.class).newInstance(theStrings.get(i)));
            }
        }
    }

    /**
     * @param theGroup the group, 4 hexadecimal digits
     * @param theElement the element, 4 hexadecimal digits
     * @return whether the tag is one whose current value the study model holds (PDE_TAGS).
     */
    public static boolean isPDETag(final String theGroup, final String theElement) {
        try {
            int aTag = Integer.parseInt(theGroup + theElement, 16);
            for (int aPDETag : PDE_TAGS) {
                if (aPDETag == aTag) {
                    return true;
                }
            }
        } catch (NumberFormatException ex) {
            itsLogger.debug("Not a tag: " + theGroup + "," + theElement);
        }
        return false;
    }
}
