/*
 * Orders images by image number first, then by image date joined with time, then by original SOP
 * instance UID, and last by SOP instance UID. Image numbers, dates and times are trimmed before
 * comparing. Two all-digit image numbers compare as integers; any other pair compares as strings.
 * An image without an image number sorts before one that has it. When both lack one, the order
 * falls through to date and time, then to the UIDs.
 */
package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;

import java.util.Comparator;

public class ServerImageComparator implements Comparator<Image> {
    public int compare(Image theImage1, Image theImage2) {
        String anImageNumber1 = theImage1.getImageNumber();
        String anImageNumber2 = theImage2.getImageNumber();
        String anImageDate1 = theImage1.getImageDate();
        String anImageTime1 = theImage1.getImageTime();
        String anImageDate2 = theImage2.getImageDate();
        String anImageTime2 = theImage2.getImageTime();
        String anOrigSopInstanceUid1 = theImage1.getOrigSOPInstanceUID();
        String anOrigSopInstanceUid2 = theImage2.getOrigSOPInstanceUID();
        String aSopInstanceUid1 = theImage1.getSOPInstanceUID();
        String aSopInstanceUid2 = theImage2.getSOPInstanceUID();
        // Trimming makes " 12" and "12" compare equal in both the numeric and the string path.
        if (anImageNumber1 != null) {
            anImageNumber1 = anImageNumber1.trim();
        }
        if (anImageNumber2 != null) {
            anImageNumber2 = anImageNumber2.trim();
        }
        if (anImageDate1 != null) {
            anImageDate1 = anImageDate1.trim();
        }
        if (anImageTime1 != null) {
            anImageTime1 = anImageTime1.trim();
        }
        if (anImageDate2 != null) {
            anImageDate2 = anImageDate2.trim();
        }
        if (anImageTime2 != null) {
            anImageTime2 = anImageTime2.trim();
        }
        int aComparisonResult=0;
        if ((anImageNumber1 != null) && (anImageNumber2 != null)) {
            // Numeric order puts "9" before "10" (9 - 10 = -1), where string order would put "10"
            // first.
            if (StringUtils.isDigitString(anImageNumber1) && StringUtils.isDigitString(anImageNumber2)) {
                // If they are all digits convert to integer and compare
                aComparisonResult = Integer.parseInt(anImageNumber1) - Integer.parseInt(anImageNumber2);
                if (aComparisonResult == 0) {
                    // The date and time tie-break needs all four values. If any is missing, the
                    // comparison goes straight to the UIDs.
                    if ((anImageDate1 != null) && (anImageTime1 != null) && (anImageDate2 != null) && (anImageTime2 != null)) {
                        aComparisonResult = (anImageDate1+anImageTime1).compareTo(anImageDate2+anImageTime2);
                        if (aComparisonResult == 0) {
                            // Original SOP UIDs are used only when both images have one; otherwise
                            // the current SOP UIDs decide.
                            if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
                                aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
                            }
                            else {
                                aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
                            }
                        }
                    } else if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
                        aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
                    } else {
                        aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
                    }
                }
            } else {
                // If either number has a non-digit, the comparison is lexical. For example, "10a"
                // sorts before "9" because '1' is less than '9'.
                aComparisonResult = anImageNumber1.compareTo(anImageNumber2);
                if (aComparisonResult == 0) {
                    if ((anImageDate1 != null) && (anImageTime1 != null) && (anImageDate2 != null) && (anImageTime2 != null)) {
                        aComparisonResult = (anImageDate1+anImageTime1).compareTo(anImageDate2+anImageTime2);
                        if (aComparisonResult == 0) {
                            if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
                                aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
                            }
                            else {
                                aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
                            }
                        }
                    } else if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
                        aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
                    } else {
                        aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
                    }
                }
            }
        } else if ((anImageNumber1 == null) && (anImageNumber2 != null)) {
            return -1; // Missing image number goes first
        } else if ((anImageNumber1 != null) && (anImageNumber2 == null)) {
            // Mirror of the case above: an image with a number sorts after one without.
            return 1; 
        } else if ((anImageDate1 != null) && (anImageTime1 != null) && (anImageDate2 != null) && (anImageTime2 != null)) {
            aComparisonResult = (anImageDate1+anImageTime1).compareTo(anImageDate2+anImageTime2);
            if (aComparisonResult == 0) {
                if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
                    aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
                }
                else {
                    aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
                }
            }
        } else if ((anOrigSopInstanceUid1 != null) && (anOrigSopInstanceUid2 != null)) {
            aComparisonResult = anOrigSopInstanceUid1.compareTo(anOrigSopInstanceUid2);
        } else {
            aComparisonResult = aSopInstanceUid1.compareTo(aSopInstanceUid2);
        }
        // Only the sign matters. In the numeric path the value is the raw difference, so its size
        // can exceed 1.
        return aComparisonResult;
    }

}
