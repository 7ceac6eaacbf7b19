/*
 * Extends the study settings with a module name, a set of module names, a modality, an invert
 * flag, two window strings and six more display toggles, each held as a plain field with a direct
 * getter and setter. Boolean accessors here use the get prefix rather than the inherited is
 * prefix. The inherited view port list and isDICOMObjectRequired work unchanged.
 */
package com.torvodor.presentation.hangingprotocol.model;

import java.util.Set;

public class TerareconStudySettings extends StudySettings {

	private static final long serialVersionUID = 1L;
	
	private String module;
	/**
	 * Stored independently of module, so setting one never updates the other. The set is kept by
	 * reference, and because the class is Serializable, the set placed here must itself be
	 * serializable for the object to be written.
	 */
	private Set<String> modules;
	private String modality;
	private boolean invert; 
    /**
     * lastWindow and window are separate strings: setWindow does not move the old value into
     * lastWindow, so callers that want both must set both.
     */
    private String lastWindow;
    private String window;
    
    /**
     * Kept separate from the inherited annotationsVisibility flag; this class never syncs the two.
     */
    private boolean showAnnotations;
	private boolean showOrientations;
	private boolean showScales;
	private boolean showCrosshairs;
	private boolean showPatientInfo; 
	private boolean showMaskOverlays;

	public String getModule(){
		return module;
	}
	
	public void setModule(String module){
		this.module = module;
	}
	
	public Set<String> getModules(){
		return modules;
	}
	
	public void setModules(Set<String> modules){
		this.modules = modules;
	}
    
    public String getModality(){
		return modality;
    }

    public void setModality(String modality){
		this.modality = modality;
    }
    
    public boolean getInvert(){
        return invert;
    }

    public void setInvert(boolean invert){
        this.invert = invert;
    }
    
    public String getLastWindow(){
        return lastWindow;
    }
    
    public void setLastWindow(String lastWindow){
    	this.lastWindow = lastWindow;
    }
    
	public String getWindow(){
		return window;
	}
	
	public void setWindow(String window) {
        this.window = window;
	}
	
	public boolean getShowAnnotations(){
		return showAnnotations;
	}
	
	public void setShowAnnotations(boolean showAnnotations){
		this.showAnnotations = showAnnotations;
	}
	
	public boolean getShowOrientations(){
		return showOrientations;
	}
	
	public void setShowOrientations(boolean showOrientations){
		this.showOrientations = showOrientations;
	}
	
	public boolean getShowScales(){
		return showScales;
	}
	
	public void setShowScales(boolean showScales){
		this.showScales = showScales;
	}
	
	public boolean getShowCrosshairs(){
		return showCrosshairs;
	}
	
	public void setShowCrosshairs(boolean showCrosshairs){
		this.showCrosshairs = showCrosshairs;
	}
	
	public boolean getShowPatientInfo(){
		return showPatientInfo;
	}
	
	public void setShowPatientInfo(boolean showPatientInfo){
		this.showPatientInfo = showPatientInfo;
	}
	
	public boolean getShowMaskOverlays(){
		return showMaskOverlays;
	}
	
	public void setShowMaskOverlays(boolean showMaskOverlays){
		this.showMaskOverlays = showMaskOverlays;
	}

}
