/*
 * Describes one view port of a hanging protocol: the series settings to apply, main and overlay
 * lists of matching criteria, two flags for skipping series already shown, and a view type string.
 * Reading the series settings can fill in a default 3D orientation derived from the view type. The
 * matching criteria drive both the DICOM-object check and the equality test between two view
 * ports.
 */
package com.torvodor.presentation.hangingprotocol.model;

import com.torvodor.viewer.render3d.RenderControl;

import java.io.Serializable;
import java.util.ArrayList;

public class ViewPort implements Serializable{
    private static final long serialVersionUID = -8183154470243098020L;
    private SeriesSettings seriesSettings;
    private ArrayList<MatchingCriterion> matchingCriteria;
    private ArrayList<MatchingCriterion> matchingCriteriaOverlay;
    /**
     * Both skip flags default to false until their setters are called.
     */
    private boolean skipHangingAlreadyDisplayedSereis = false;
    private boolean skipHangingAlreadyDisplayedSeriesOverlay = false;
    private String viewType;
    
    //getters and setters
  
    public ArrayList<MatchingCriterion> getMatchingCriteria() {
        return matchingCriteria;
    }

    public void setMatchingCriteria(
            ArrayList<MatchingCriterion> matchingCriteria) {
        this.matchingCriteria = matchingCriteria;
    }

    public ArrayList<MatchingCriterion> getMatchingCriteriaOverlay() {
        return matchingCriteriaOverlay;
    }

    public void setMatchingCriteriaOverlay(
            ArrayList<MatchingCriterion> matchingCriteriaOverlay) {
        this.matchingCriteriaOverlay = matchingCriteriaOverlay;
    }

    public SeriesSettings getSeriesSettings() {
    	// This getter has a side effect: for an MPR view port with no orientation yet, it writes a
    	// default into the stored SeriesSettings, so later callers see it already set. Axial gives
    	// INFERIOR, sagittal LEFT and coronal ANTERIOR; any other view type leaves the orientation
    	// null. An orientation that is already set is never overwritten.
    	if (seriesSettings != null && seriesSettings.isMprViewPort()){
    		if(seriesSettings.getOrientation3D()==null){
    			// default orientation derived from the orthogonal MPR view type
    			if(viewType.equals("MPR_ORTHOGANAL_AXIAL")){
    				seriesSettings.setOrientation3D(RenderControl.Orientation3D.INFERIOR);
    			}else if(viewType.equals("MPR_ORTHOGANAL_SAGITTAL")){
    				seriesSettings.setOrientation3D(RenderControl.Orientation3D.LEFT);
    			}else if(viewType.equals("MPR_ORTHOGANAL_CORONAL")){
    				seriesSettings.setOrientation3D(RenderControl.Orientation3D.ANTERIOR);
    			}
    		}
    	}
        return seriesSettings;
    }

    public void setSeriesSettings(SeriesSettings seriesSettings) {
        this.seriesSettings = seriesSettings;
    }
    
    public boolean isSkipHangingAlreadyDisplayedSeries() {
        return skipHangingAlreadyDisplayedSereis;
    }

    public void setSkipHangingAlreadyDisplayedSeries(
            boolean skipHangingAlreadyDisplayedSeries) {
        this.skipHangingAlreadyDisplayedSereis = skipHangingAlreadyDisplayedSeries;
    }

    public boolean isSkipHangingAlreadyDisplayedSeriesOverlay() {
        return skipHangingAlreadyDisplayedSeriesOverlay;
    }

    public void setSkipHangingAlreadyDisplayedSeriesOverlay(
            boolean skipHangingAlreadyDisplayedSeriesOverlay) {
        this.skipHangingAlreadyDisplayedSeriesOverlay = skipHangingAlreadyDisplayedSeriesOverlay;
    }
    
    //utility methods
	public boolean isDICOMObjectRequired() {
		// Returns true on the first criterion that needs a DICOM object; a null or empty list
		// gives false. Only the main criteria are checked here, not the overlay list.
		if (matchingCriteria != null) {
			for (MatchingCriterion aMatchingCriterion : matchingCriteria) {				
				if (aMatchingCriterion.isDICOMObjectRequired()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isMatchingCriteriaEqual(ViewPort theOtherViewPort) {
		// Compares only the main and overlay criteria lists, not series settings, skip flags or
		// view type. A null argument counts as unequal.
		boolean anIsEqual = true;
		if (theOtherViewPort == null) {
			anIsEqual = false;
		} else if (!isMatchingCriteriaEqual(this.getMatchingCriteria(), theOtherViewPort.getMatchingCriteria())) {
			anIsEqual = false;
		} else if (!isMatchingCriteriaEqual(this.getMatchingCriteriaOverlay(), theOtherViewPort.getMatchingCriteriaOverlay())) {
			anIsEqual = false;
		}
		return anIsEqual;
	}

	private static boolean isMatchingCriteriaEqual(ArrayList<MatchingCriterion> theMatchingCriteria1, ArrayList<MatchingCriterion> theMatchingCriteria2) {
		boolean anIsEqual = true;
		// Two null lists are equal, and exactly one null list is unequal. Otherwise the sizes must
		// match and elements are compared pairwise by position with MatchingCriterion.equals, so
		// order matters: [A, B] against [B, A] returns false.
		if (theMatchingCriteria1 != null || theMatchingCriteria2 != null) {
			if (theMatchingCriteria1 != null && theMatchingCriteria2 != null) {
				if (theMatchingCriteria1.size() != theMatchingCriteria2.size()) {
					return false;
				}
				for (int i = 0; i < theMatchingCriteria1.size(); i++) {
					if (!theMatchingCriteria1.get(i).equals(theMatchingCriteria2.get(i))) {
						return false;
					}
				}
			} else {
				anIsEqual = false;
			}
		}
		return anIsEqual;
	}
}
