/*
 * Stores one finding: the presentation-required flag, the algorithm name and version, an image
 * library reference and an ordered list of CADGraphicInfo objects. MarkingsAndFindings compares
 * these graphic lists index by index to find repeated findings, so the order in which
 * addGraphicInfo is called decides whether two findings count as the same.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.SortableArrayList;

/*
 * This class is used to save all of the graphics information and algorithm name information of a finding.
 */

public class SingleImageFinding {
    private boolean m_presentationRequiredFlag = false;
    private String m_algorithmName;
    private String m_algorithmVersion;
    private SortableArrayList<CADGraphicInfo> m_graphicInfo = new SortableArrayList<CADGraphicInfo>();
    private int m_imageLibraryReference;

    public boolean isPresentationRequired() {
        return m_presentationRequiredFlag;
    }

    public void setPresentationRequired(boolean thePresentationRequiredFlag) {
        m_presentationRequiredFlag = thePresentationRequiredFlag;
    }

    public String getAlgorithmName() {
        return m_algorithmName;
    }

    public void setAlgorithmName(String theAlgorithmName) {
        m_algorithmName = theAlgorithmName;
    }

    public String getAlgorithmVersion() {
        return m_algorithmVersion;
    }

    public void setAlgorithmVersion(String theAlgorithmVersion) {
        m_algorithmVersion = theAlgorithmVersion;
    }

    /**
     * Joins name and version with one space. For example, "Detector" and "2.1" give "Detector
     * 2.1", and an unset part appears as the text "null".
     */
    public String getAlgorithmInfo() {
        return m_algorithmName + " " + m_algorithmVersion;
    }

    /**
     * No bounds check is made here; an index outside the list is handled by the list's own get.
     */
    public CADGraphicInfo getGraphicInfo(int theIndex) {
        CADGraphicInfo aGraphicInfo = null;
        if (m_graphicInfo != null) {
            aGraphicInfo = m_graphicInfo.get(theIndex);
        }
        return aGraphicInfo;
    }

    public void addGraphicInfo(CADGraphicInfo graphicInfo) {
        // Rejects a graphic info the list already contains, as judged by its equals.
        if (m_graphicInfo != null && !m_graphicInfo.contains(graphicInfo))
            m_graphicInfo.add(graphicInfo);
    }

    public int getGraphicInfoCount() {
        return m_graphicInfo.size();
    }

    public int getImageLibraryReference() {
        return m_imageLibraryReference;
    }

    public void setImageLibraryReference(int theImageLibraryItemReference) {
        m_imageLibraryReference = theImageLibraryItemReference;
    }
}
