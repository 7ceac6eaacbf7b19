package com.zennerel.dicom.model;

/** An encapsulated PDF document, kept as a file in the study cache folder. */
public class DOCModel extends NonImageModel {
    private String itsEncapuslatedFilePath;
    private String itsStudyCacheFolderPath;

    public String getEncapuslatedFilePath() {
        return itsEncapuslatedFilePath;
    }

    public void setEncapuslatedFilePath(String theEncapuslatedFilePath) {
        itsEncapuslatedFilePath = theEncapuslatedFilePath;
    }

    public String getStudyCacheFolderPath() {
        return itsStudyCacheFolderPath;
    }

    public void setStudyCacheFolderPath(String theStudyCacheFolderPath) {
        itsStudyCacheFolderPath = theStudyCacheFolderPath;
    }
}
