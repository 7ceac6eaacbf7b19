/*
 * Holds the serializable per-study display configuration of a hanging protocol: a grid size,
 * display toggles, the list of view ports, two integer orderings, the study UID, an MPR flag and a
 * version string. Every accessor reads or writes its field directly with no validation, so ints
 * start at 0, booleans at false and references at null until set. The one computed query,
 * isDICOMObjectRequired, asks each view port in turn, and each view port in turn asks its own
 * matching criteria. StudyLayout is a standalone rows-and-columns pair nested here.
 */
package com.torvodor.presentation.hangingprotocol.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StudySettings implements Serializable{
    /**
     * Fixed at 1; changing it makes streams written with the old value fail to deserialize, while
     * adding or removing fields is handled by default Java serialization rules.
     */
    private static final long serialVersionUID = 1L;
    
 
    /**
     * Grid size is stored as plain ints; nothing here checks that either is positive or that rows
     * times columns matches the number of view ports.
     */
    private int seriesLayoutRows;
    private int seriesLayoutCols;
    private boolean seriesSynchronization;
    private boolean annotationsVisibility;
    
    private boolean showCrossReferenceLines;
    private boolean showDicomOverlay;
    private boolean showCADMarkings;
    private boolean showCADMarkingsSummary;
    private boolean showDicom6000Overlay;
    private boolean showSlicePositionIndicators;
    
    /**
     * The list is stored and returned by reference, not copied, so a caller that changes the list
     * from getViewPorts changes this object's state.
     */
    private ArrayList<ViewPort> viewPorts;
    /**
     * Both orderings are kept exactly as set; this class never checks them against the size or
     * contents of viewPorts.
     */
    private ArrayList<Integer> seriesViewPortOrder;
    private ArrayList<Integer> overlaySeriesViewPortOrder;
    
    private String studyInstanceUID;

    /**
     * A study-level flag stored on its own; ViewPort decides its MPR defaults from its
     * SeriesSettings.isMprViewPort, not from this value.
     */
    private boolean mprView;
    
    private String hangingProtocolVersion;
    
    //getters and setters
    public boolean isAnnotationsVisibility() {
        return annotationsVisibility;
    }

    public void setAnnotationsVisibility(boolean annotationsVisibility) {
        this.annotationsVisibility = annotationsVisibility;
    }
    
    public boolean isShowDicomOverlay() {
        return showDicomOverlay;
    }

    public void setShowDicomOverlay(boolean showDicomOverlay) {
        this.showDicomOverlay = showDicomOverlay;
    }

    public boolean isShowSlicePositionIndicators() {
        return showSlicePositionIndicators;
    }

    public void setShowSlicePositionIndicators(boolean showSlicePositionIndicators) {
        this.showSlicePositionIndicators = showSlicePositionIndicators;
    }   
    

    public boolean isSeriesSynchronization() {
        return seriesSynchronization;
    }

    public void setSeriesSynchronization(boolean seriesSynchronization) {
        this.seriesSynchronization = seriesSynchronization;
    }

    public boolean isShowCrossReferenceLines() {
        return showCrossReferenceLines;
    }

    public void setShowCrossReferenceLines(boolean showCrossReferenceLines) {
        this.showCrossReferenceLines = showCrossReferenceLines;
    }

    public int getSeriesLayoutCols() {
        return seriesLayoutCols;
    }

    public void setSeriesLayoutCols(int seriesLayoutCols) {
        this.seriesLayoutCols = seriesLayoutCols;
    }

    public int getSeriesLayoutRows() {
        return seriesLayoutRows;
    }

    public void setSeriesLayoutRows(int seriesLayoutRows) {
        this.seriesLayoutRows = seriesLayoutRows;
    }

    public ArrayList<ViewPort> getViewPorts() {
        return viewPorts;
    }

    public void setViewPorts(ArrayList<ViewPort> viewPorts) {
        this.viewPorts = viewPorts;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }
    
    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }
    
    public boolean isMprView() {
        return mprView;
    }
    
    public void setMprView(boolean mprView) {
        this.mprView = mprView;
    }

    public boolean isShowCADMarkings() {
        return showCADMarkings;
    }
    
    public boolean isShowCADMarkingsSummary() {
        return showCADMarkingsSummary;
    }
    
    public void setShowCADMarkings(boolean showCADMarkings) {
        this.showCADMarkings = showCADMarkings;
    }
    
    public void setShowCADMarkingsSummary(boolean showCADMarkingsSummary) {
        this.showCADMarkingsSummary = showCADMarkingsSummary;
    }

    public boolean isShowDicom6000Overlay() {
        return showDicom6000Overlay;
    }

    public void setShowDicom6000Overlay(boolean showDicom6000Overlay) {
        this.showDicom6000Overlay = showDicom6000Overlay;
    }

    public ArrayList<Integer> getSeriesViewPortOrder() {
        return seriesViewPortOrder;
    }

    public void setSeriesViewPortOrder(ArrayList<Integer> seriesViewPortOrder) {
        this.seriesViewPortOrder = seriesViewPortOrder;
    }

    public ArrayList<Integer> getOverlaySeriesViewPortOrder() {
        return overlaySeriesViewPortOrder;
    }

    public void setOverlaySeriesViewPortOrder(
            ArrayList<Integer> overlaySeriesViewPortOrder) {
        this.overlaySeriesViewPortOrder = overlaySeriesViewPortOrder;
    }
    
    public void setHangingProtocolVersion(String hangingProtocolVersion) {
    	this.hangingProtocolVersion = hangingProtocolVersion;
    }
    public String getHangingProtocolVersion() {
    	return hangingProtocolVersion;
    }
    
    //utility methods
	public boolean isDICOMObjectRequired() {
		// Returns true as soon as any view port reports that it needs a DICOM object, so later
		// view ports are not consulted. A null list, an empty list, or a list where no view port
		// needs one all give false. With three view ports where only the second returns true, the
		// loop stops after the second call.
		if (viewPorts != null) {
			for (ViewPort aViewPort : viewPorts) {				
				if (aViewPort.isDICOMObjectRequired()) {
					return true;
				}
			}
		}
		return false;
	}    
	
    /**
     * A mutable rows-and-columns pair that neither reads nor writes seriesLayoutRows or
     * seriesLayoutCols. Being static, it holds no reference to a StudySettings instance.
     */
    public static class StudyLayout { 
        private int rows;
        private int cols;
        public  StudyLayout(int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
        }
        public int getCols() {
            return cols;
        }
        public void setCols(int cols) {
            this.cols = cols;
        }
        public int getRows() {
            return rows;
        }
        public void setRows(int rows) {
            this.rows = rows;
        }       
    }  

}
