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
     * Patient demographic attributes (group 0010) whose current values the QC model holds.
     */
    private static final int[] PDE_TAGS = {0x00100010, 0x00100020, 0x00100021, 0x00100030, 0x00100040,
            0x00101010, 0x00101020, 0x00101030, 0x001021B0, 0x001021C0};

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
     * @return whether the tag is a patient demographic attribute.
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
