/*
 * Integer codes for StudyEvent types, numbered consecutively from 0 to 4.
 */
package com.torvodor.study.model;

public interface StudyEventType {


    int NO_OP = 0;

    int IMAGE_FRAME_UPDATED = 1;

    int DICOM_OBJECT_UPDATED = 2;

    int TRD_COMPLETED = 3;

    int NON_DICOM_OBJECT_UPDATED = 4;




}
