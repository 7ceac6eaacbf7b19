package com.zennerel.rulesengine.conditions;

import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.List;

/**
 * What a condition is evaluated against: an exam, a series...
 */
public interface ConditionTarget {

    /**
     * Exam information that isn't read from DICOM.
     */
    enum OtherExamInfoTag {
        Facility, Specialty, StoringAeTitle
    }

    /** (0020,1209) Number of Series Related Instances. */
    DicomTag itsNumImagesInSeriesDicomTag = new DicomTag(0x0020, 0x1209, "NumberOfSeriesRelatedInstances", 0);

    /** (0020,1208) Number of Study Related Instances. */
    DicomTag itsNumImagesInStudyDicomTag = new DicomTag(0x0020, 0x1208, "NumberOfStudyRelatedInstances", 0);

    /** (0020,1206) Number of Study Related Series. */
    DicomTag itsNumSeriesInStudyDicomTag = new DicomTag(0x0020, 0x1206, "NumberOfStudyRelatedSeries", 0);

    String getIdentifier();

    StatusInfo getStatusInfo(int theDimensionId);

    String getUserProfileInfo(String theTag);

    String getOtherExamInfo(OtherExamInfoTag theTag);

    List<TargetValue> getDicomAttrValues(DicomTag theDicomTag);

    String getImageCount();
}
