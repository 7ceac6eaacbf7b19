package com.torvodor.renderer.presentation;

import java.awt.Image;
import java.awt.Point;

import javax.swing.ImageIcon;

/** 
 * This class is intended to provide a container for already registered icons.
 * It is used to check the presence of icons on the viewing area.
 *  
 *
 */
public class IWOverlayIcon extends IconAnnotation{
	
	/**
	 * These names tell icon kinds apart. Because equals matches on name and coordinate, two icons
	 * of the same kind at the same point count as one.
	 */
	public static String WARNING_ICON = "WARNING";
	public static String AUTOPAGE_ICON = "AUTOPAGEICON";
	public static String GROUP_ICON = "GROUPICON";
	public static String MANUALLINK_ICON = "MANUALLINKICON";
	public static String SHARPEN_ICON = "SHARPENICON";
	public static String ANNOTATION_ICON = "ANNOTATIONICON";
	public static String KEYIMAGEPOPUP_ICON = "KEYIMAGEPOPUP_ICON";
	public static String SELECTEDIMAGE_ICON = "SELECTEDIMAGE_ICON";
	public static String GLOBALSTACK_ICON = "GLOBALSTACK_ICON";
	public static String CADOVERLAY_ICON = "CADOVERLAY_ICON";
	public static String DICOM6000OVERLAY_ICON = "DICOM6000OVERLAY_ICON";
	public static String CINEOVERLAY_ICON = "CINEOVERLAY_ICON";
	public static String VOILUTOVERLAY_ICON = "VOILUTOVERLAY_ICON";
	public static String VOILUTINACTIVEOVERLAY_ICON = "VOILUTINACTIVEOVERLAY_ICON";	
	public static String MANUALCALIBRATE_ICON = "MANUALCALIBRATE_ICON";
    public static String CADSLPTAGNOTPRESENT_ICON = "CADSLPTAGNOTPRESENT_ICON";
    public static String SLPTAGNOTPRESENT_ICON = "SLPTAGNOTPRESENT_ICON";
    public static String CROSSREFERENCE_LINES_ICON = "CROSSREFERENCE_LINES_ICON";
    public static String SERIES_SYNCHRONIZATION_ICON = "SERIES_SYNCHRONIZATION_ICON";
    public static String KEY_IMAGE_LINK_ICON = "KEY_IMAGE_LINK_ICON";
    public static String DFOV_WARNING_ICON = "DFOV_WARNING_ICON";
    public static String CADSUMMARYOVERLAY_ICON = "CADSUMMARYOVERLAY_ICON";
    
	
	private String m_sName;
	
	// ------------------------------------------------------------------------
	/**
	 * Create an instance of this class.
	 */
	public IWOverlayIcon(String theName, Image theIcon, Point theCoordinate)
	{
		// The base constructor calls notifyListener before m_sName is assigned. That works only
		// because the override below does nothing.
		super(new ImageIcon(theIcon),theCoordinate);
		m_sName = theName;
	}

	
	// ------------------------------------------------------------------------
	/**
	 * This method gets called when this annotation is updated.  This 
	 * provides an event hook.  To accept an event.  Subclasses can 
	 * override this empty method to capture the event.
	 */
	@Override
	public void notifyListener(String theActionName)
	{
	}

	public String getName() {
		return m_sName;
	}
	
	public void setName(String name) {
		m_sName = name;
	}
	
	/*
	 * Two overlay icons are equal when their name and coordinate match. 
	 */

	@Override
	public boolean equals(Object theOverlayIcon){
		
		if(theOverlayIcon == null || (!(theOverlayIcon instanceof IWOverlayIcon)))
			return false;

		IWOverlayIcon anOverlayIcon = (IWOverlayIcon)theOverlayIcon;
		
		// Coordinates compare by x and y value through Point.equals, not by identity.
		if(anOverlayIcon.getName().equals(this.getName())
				&& this.getCoordinate().equals(anOverlayIcon.getCoordinate())){
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	/**
	 * Clone this overlay icon with its name and a Point of its own.
	 */
	@Override
	public IWOverlayIcon clone()
	{
		return new IWOverlayIcon(m_sName, getIcon().getImage(), getCoordinate() != null ? new Point(getCoordinate()) : null);
	}

}
