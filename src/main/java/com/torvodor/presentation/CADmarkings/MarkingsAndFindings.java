/*
 * Holds one set of CAD results: instance UID, sequence card number, manufacturer, summary code,
 * operating points, content date and time, pixel-spacing matching info and an ordered list of
 * SingleImageFinding objects. addSingleImageFinding keeps that list free of repeats, both by the
 * list's contains and by isExisit, which compares graphic types and coordinates.
 * getCADMarkingsCount and getAllAlgorithmInformation walk the same list, so findings must be added
 * before those are read. The date and time setters turn DICOM-formatted strings into the UI's
 * display formats as they store them.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.ui.UIUtilities;

import java.text.SimpleDateFormat;
import java.util.Iterator;

/*
 * This class descibe the whole Entity information pack
 */

public class MarkingsAndFindings {
    private String m_SOPInstanceUID;
    private int m_sequenceCardNumber;
    /**
     * Created once and never replaced, so the null checks on it below never find null.
     */
    private SortableArrayList<SingleImageFinding> m_singleImageFindings = new SortableArrayList<SingleImageFinding>();
    private String m_manufacturerName;
    private String m_CADFindingsSummaryCode;
    private String m_CADOperatingPoints;
    private String m_contentDate;
    private String m_contentTime;
    private MGCADSRMatchingInfo m_MGCADSRMatchingInfo;

    public String getCADOperatingPoints() {
        return m_CADOperatingPoints;
    }

    public void setCADOperatingPoints(String theCADOperatingPoints) {
        m_CADOperatingPoints = theCADOperatingPoints;
    }

    public String getContentTime() {
        return m_contentTime;
    }

    /**
     * Strings of six or more characters, such as "143005", are reformatted with the UI long time
     * format; shorter strings are kept as given. A null argument throws NullPointerException at
     * the length call.
     */
    public void setContentTime(String theTime) {
        if (theTime.length() >= 6) {
            SimpleDateFormat dfOut = UIUtilities.getDefaultLongTimeFormat();
            m_contentTime = DICOMTimeFormat.format(theTime, dfOut);
        } else {
            m_contentTime = theTime;
        }
    }

    public String getContentDate() {
        return m_contentDate;
    }

    /**
     * Only an eight-character value, such as "20240115" in the DICOM YYYYMMDD form, is reformatted
     * with the UI date format; any other length is stored untouched, and null throws
     * NullPointerException.
     */
    public void setContentDate(String date) {
        if (date.length() == 8) {
            SimpleDateFormat dfOut = UIUtilities.getDefaultDateFormat();
            m_contentDate = DICOMDateFormat.format(date, dfOut);
        } else {
            m_contentDate = date;
        }
    }

    public String getSOPInstanceUID() {
        return m_SOPInstanceUID;
    }

    public void setSOPInstanceUID(String theContentInstanceUID) {
        m_SOPInstanceUID = theContentInstanceUID;
    }

    public int getSequenceCardNumber() {
        return m_sequenceCardNumber;
    }

    public void setSequenceCardNumber(int theSequenceCardNumber) {
        m_sequenceCardNumber = theSequenceCardNumber;
    }

    /**
     * Returns null when anIndex is at or past the end of the list.
     */
    public SingleImageFinding getSingleImageFinding(int anIndex) {
        SingleImageFinding aSingleImageFinding = null;

        if (m_singleImageFindings != null && anIndex < m_singleImageFindings.size()) {
            aSingleImageFinding = m_singleImageFindings.get(anIndex);
        }
        return aSingleImageFinding;
    }

    public void addSingleImageFinding(SingleImageFinding singleImageFinding) {
        // A finding is skipped when the list already holds an equal object or, through isExisit,
        // one whose graphics match point for point.
        if (m_singleImageFindings != null && !(m_singleImageFindings.contains(singleImageFinding))
                && !(isExisit(singleImageFinding))) {
            m_singleImageFindings.add(singleImageFinding);
        }
    }

    /*
     * This method is used to determine whether this
     * SingleImageFinding has been in m_singleImageFindings.
     * This method only compare if the new FindingSeqence has the same
     * GraphicData with the existing ones
     */
    private boolean isExisit(SingleImageFinding theNewSingleImageFinding) {
        // Returns true only when some stored finding has the same number of graphic infos and
        // every pair at the same index has an equal graphic type and non-empty float arrays that
        // are equal element by element. Example: a stored finding with one graphic of data {10,
        // 20} matches a new one with the same type and {10, 20}, but not one with {10, 21}. A new
        // finding with no graphic infos never matches, and NaN coordinates never compare equal.
        int singleImageFindingCount = getSingleImageFindingCount();
        int aNewGraphicInfoCount = theNewSingleImageFinding.getGraphicInfoCount();
        int anExistingGraphicInfoCount = 0;
        SingleImageFinding anExistingSingleImageFinding = null;

        int aGraphicInfoIndex = 0;
        int aSingleImageFindingIndex = 0;

        float aNewGraphicData[] = null;
        float anExistingGraphicData[] = null;
        int aNewDataLength = 0;
        int anExistingDataLength = 0;

        boolean isSame = false;
        CADGraphicInfo aNewGraphicInfo = null;
        CADGraphicInfo anExistingGraphicInfo = null;
        int aDataIndex = 0;

        if (singleImageFindingCount > 0) {
            for (aSingleImageFindingIndex = 0; aSingleImageFindingIndex < singleImageFindingCount; aSingleImageFindingIndex++) {
                anExistingSingleImageFinding = m_singleImageFindings.get(aSingleImageFindingIndex);
                if (anExistingSingleImageFinding != null) {
                    anExistingGraphicInfoCount = anExistingSingleImageFinding.getGraphicInfoCount();
                    if (aNewGraphicInfoCount == anExistingGraphicInfoCount) {
                        for (aGraphicInfoIndex = 0; aGraphicInfoIndex < aNewGraphicInfoCount; aGraphicInfoIndex++) {
                            isSame = false;
                            aNewGraphicInfo = theNewSingleImageFinding.getGraphicInfo(aGraphicInfoIndex);
                            anExistingGraphicInfo = anExistingSingleImageFinding.getGraphicInfo(aGraphicInfoIndex);
                            if (aNewGraphicInfo != null && anExistingGraphicInfo != null) {
                                // A null graphic type on the new graphic info throws
                                // NullPointerException here.
                                if (aNewGraphicInfo.getGraphicType().equals(anExistingGraphicInfo.getGraphicType())) {
                                    aNewGraphicData = aNewGraphicInfo.getGraphicData();
                                    anExistingGraphicData = anExistingGraphicInfo.getGraphicData();
                                    aNewDataLength = aNewGraphicData.length;
                                    anExistingDataLength = anExistingGraphicData.length;
                                    // Empty graphic data is never treated as a match, even when
                                    // both arrays are empty.
                                    if (aNewDataLength > 0 && aNewDataLength == anExistingDataLength) {
                                        isSame = true;
                                        for (aDataIndex = 0; aDataIndex < aNewDataLength; aDataIndex++) {
                                            if (aNewGraphicData[aDataIndex] != anExistingGraphicData[aDataIndex]) {
                                                isSame = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Leaves the graphic info loop once one pair differs; every pair
                            // must match for the finding to count as the same.
                            if (isSame == false) {
                                break;
                            }
                        }
                    }
                }
                // When the graphic counts differ, isSame still holds false from the last finding
                // checked, because the outer loop stops at the first true; so this exits only on a
                // real match.
                if (isSame == true) {
                    break;
                }
            }
        }

        return isSame;
    }

    public int getSingleImageFindingCount() {
        if (m_singleImageFindings != null) {
            return m_singleImageFindings.size();
        }
        return 0;
    }

    /**
     * Counts findings that have at least one graphic info. For example, three findings of which
     * one has none give 2.
     */
    public int getCADMarkingsCount() {
        int aCount = 0;

        if (m_singleImageFindings != null) {
            int aSingleImageFindingCount = getSingleImageFindingCount();
            int aSingleImageFindingIndex = 0;
            SingleImageFinding aSingleImageFinding = null;
            if (aSingleImageFindingCount > 0) {
                for (aSingleImageFindingIndex = 0; aSingleImageFindingIndex < aSingleImageFindingCount; aSingleImageFindingIndex++) {
                    aSingleImageFinding = m_singleImageFindings.get(aSingleImageFindingIndex);
                    if (aSingleImageFinding != null) {
                        if (aSingleImageFinding.getGraphicInfoCount() > 0) aCount++;
                    }
                }
            }
        }
        return aCount;
    }

    public String getManufacturerName() {
        return m_manufacturerName;
    }

    public void setManufacturerName(String theManufacturerName) {
        m_manufacturerName = theManufacturerName;
    }

    /**
     * Returns an empty string until a summary code is set; otherwise the code is turned into its
     * meaning by CADMarkingsUtility.
     */
    public String getCADFindingsSummary() {
        String aStrTemp = "";
        if (m_CADFindingsSummaryCode != null) {
            aStrTemp = CADMarkingsUtility.getFindingsSummaryMeaning(m_CADFindingsSummaryCode);
        }
        return aStrTemp;
    }

    public void setCADFindingsSummaryCode(String theCADFindingsSummaryCode) {
        m_CADFindingsSummaryCode = theCADFindingsSummaryCode;
    }

    /**
     * Collects each distinct "name version" string from the findings once, so two findings run by
     * the same algorithm add one entry.
     */
    public SortableArrayList<String> getAllAlgorithmInformation() {
        SortableArrayList<String> list = null;

        if (m_singleImageFindings != null) {
            list = new SortableArrayList<String>();

            Iterator<SingleImageFinding> itrFinding = m_singleImageFindings.iterator();
            SingleImageFinding finding = null;
            String algorithInfo = null;

            while (itrFinding.hasNext()) {
                finding = itrFinding.next();
                if (finding != null) {
                    algorithInfo = finding.getAlgorithmInfo();
                    if (!list.contains(algorithInfo)) {
                        list.add(algorithInfo);
                    }
                }
            }
        }

        return list;
    }

    public void setMGCADSRMatchingInfo(MGCADSRMatchingInfo theMGCADSRMatchingInfo) {

        m_MGCADSRMatchingInfo = theMGCADSRMatchingInfo;
    }

    public MGCADSRMatchingInfo getMGCADSRMatchingInfo() {

        return m_MGCADSRMatchingInfo;
    }
}
