/*
 * Names the three levels at which voice clips can be deleted, each carrying a fixed text label
 * returned by getDeletionLevel.
 */
package com.torvodor.viewer.synth.ui;

public enum VoiceClipDeletionLevel {

    STUDY_LEVEL_DELETION("StudyLevel"),SERIES_LEVEL_DELETION("SeriesLevel"),INSTANCE_LEVEL_DELETION("InstanceLevel");
    private String itsDeletionLevel;

    VoiceClipDeletionLevel(String theDeletionLevel){
        itsDeletionLevel=theDeletionLevel;
    }

    /**
     * @return the DeletionLevel
     */
    public String getDeletionLevel() {
        return itsDeletionLevel;
    }

}
