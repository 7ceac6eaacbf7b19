package com.torvodor.renderer.presentation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.FontUtils;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Font;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * CAD Marking Summary object is used to define CAD findings and summary.
 */

public class CADMarkingSummary {

	// add 7 pts to the default font size to make sure that the CAD Marking Summary font is larger
	// than the default font.
	private static final int CAD_SUMMARY_FONT_SIZE_EXTRA = 7;
	
	private String m_algorithmName = "";   
	private String m_algorithmVersion = ""; 
	private String m_manufacturerName = "";               
    private String m_cadOperatingPoints;
    private String m_contentDate = "";
    private String m_contentTime = "";
    private String m_CADSRAdjustmentNotification;
    private Vector<String> m_listOfData;
    private Font m_font;  
    private String m_findingsSummary;
	private String m_CADSRSOPInstanceUID;
    
    private static Logger m_logger = Logger.getLogger(CADMarkingSummary.class);
    
    /**
     * This is used to display cad marking summary text in the dialog box.
     * During viewport, the font size is larger.
     */
    public int getCADSummaryFontSize()
    {   
        // The summary text is drawn 7 points larger than the stored overlay font, e.g. a 12 pt
        // font gives 19. Requires m_font to be non-null.
        return m_font.getSize() + CAD_SUMMARY_FONT_SIZE_EXTRA;
    }
    
    public String getCADSummaryFontName()
    {
        return m_font.getName();
    }
    
    public Font getCADSummaryFont()
    {
        return m_font;
    }
    
    public void setCADSummaryFont(Font theFont)
    {
        m_font = theFont;
    }
   
    /**
     * This is used to get the name of the algorithm
     * @return algorithm name (String)
     */
    public String getAlgorithmName()
    {
    	return m_algorithmName;
    }
    
    /**
     * This is the set the algorithm name
     * @param theAlgorithmName name of the algorithm (String)
     */
    public void setAlgorithmName(String theAlgorithmName)
    {
    	m_algorithmName = theAlgorithmName;
    }

    /**
     * This is used to get the algorithm version string
     * @return algorithm version string
     */
    public String getAlgorithmVersion()
    {
    	return m_algorithmVersion;
    }

    /**
     * Sets the algorithm version string.
     * @param theVersion
     */
    public void setAlgorithmVersion(String theVersion)
    {
    	m_algorithmVersion = theVersion;
    }

    /**
     * This is used to get the cad operating points data set.
     * @return cad operating points (String)
     */
    public String getCADOperatingPoints()
    {
    	return m_cadOperatingPoints;
    }
    
    /**
     * This is used to set the cad operating points
     * @param theCADOperatingPoints - operating points data set (String)
     */
    public void setCADOperatingPoints(String theCADOperatingPoints)
    {
    	m_cadOperatingPoints = theCADOperatingPoints;
    }

    /**
     * This is used to get the CADSR adjustment notification info
     * @return use to get CADSR adjustment notification string value
     */
    public String getCADSRAdjustmentNotification()
    {
        return m_CADSRAdjustmentNotification;
    }

    /**
     * This used to set the CADSR adjustment notification.
     * @param theCADSRAdjustmentNotification
     */
    public void setCADSRAdjustmentNotification(
            String theCADSRAdjustmentNotification)
    {
        m_CADSRAdjustmentNotification = theCADSRAdjustmentNotification;
    }

    public String getContentTime()
    {
        return m_contentTime;
    }

    public void setContentTime(String theTime)
    {
        m_contentTime = theTime;
    }

    public String getContentDate()
    {
        return m_contentDate;
    }

    public void setContentDate(String date)
    {
        m_contentDate = date;
    }
    
    public String getCADSRSOPInstanceUID() {
		return m_CADSRSOPInstanceUID;
	}

	public void setCADSRSOPInstanceUID(String theContentInstanceUID) {
		m_CADSRSOPInstanceUID = theContentInstanceUID;
	}

	public String getManufacturerName()
    {
    	return m_manufacturerName;
    }
    
    public void setManufacturerName(String name)
    {
    	m_manufacturerName = name;
    }

    /**
     * Gets the findings summary string.
     */
    public String getFindingsSummary()
    {
        return m_findingsSummary;
    }
    
    /**
     * Sets the findings summary string.
     * @param findingsSummary
     */
    public void setFindingsSummary(String findingsSummary)
    {
        m_findingsSummary = findingsSummary;
        
    }

    public CADMarkingSummary()
	{
	    m_cadOperatingPoints = "";
	    PreferenceManager preferenceManager =PreferenceManager.getInstance();
	    DicomOverlayPreference dicomPrefs = preferenceManager.getDicomOverlay(null);
        // Falls back to the default overlay preference when none is configured, so m_font is
        // always set after construction.
        if (dicomPrefs == null)
        {
            dicomPrefs = DicomOverlayPreference.getDefaultDicomOverlay(null);
        }
        m_font = new Font(dicomPrefs.getFontName(), dicomPrefs.getFontStyle(), dicomPrefs.getFontSize());
	}
    
    
    /**
     * returns cad algorithm summary to display on the viewer screen.
     */
    public Vector<String> getCADAlgorithmSummary()
    {
        return formatObject(false); 
    }
    
    /**
     * returns only the CAD SR adjustment notification, if present.
     */
    public Vector<String> getCADAlgorithmNotification()
    {
        return formatObject(true); 
        
    }
    
    /**
     * Returns the display location opposite the patient's posterior edge, for mammography
     * workflows only. Returns -1 when there is no overlay, image or series, when the modality is
     * not supported, when laterality is missing, or when the edge lookup throws.
     */
    public int getCADMarkingSummaryDisplayLocation(int theAngle, boolean isFlip,
            IPSOverlayInterface theIPOverlayInterface)
    {
        if (theIPOverlayInterface != null)
        {
            Image image = theIPOverlayInterface.getImageModel();
            int frameNumber = theIPOverlayInterface.getImageFrameNumber();
            if (image != null)
            {
                Series series = image.getOwner();
                if (series != null)
                {
                    String aModality = series.getModality();
                    String laterality = image.getLaterality(frameNumber);
                    String patientOrientation = image.getPatientOrientation(frameNumber);
                    
                    if (MammoUtils.isMGWorkflowSupported(aModality))
                    {
                        
                        // Stays -1 if laterality is null or the lookup fails, which falls through
                        // to the -1 result below.
                        int anEdge = -1;
                        try
                        {
                            if (laterality != null)
                            {
                                anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen(laterality, patientOrientation,
                                        theAngle, isFlip);
                            }
                        }
                        catch (RuntimeException anException)
                        {
                            // The exception is logged and not rethrown, so an orientation that
                            // cannot be resolved yields -1.
                            m_logger.error(anException.getMessage());
                        }
         
                        // map the posterior edge to the opposite display location
                        if (anEdge == 0)
                        {
                            return 3;
                        }
                        else if (anEdge == 1)
                        {
                            return 2;
                        }
                        else if (anEdge == 2)
                        {
                            return 1;
                        }  
                        else if (anEdge == 3)
                        {
                            return 4;
                        }                        
                    }
                }
            }
                
        }

        // Also reached for an edge value outside 0 to 3.
        return -1;
    }
    

    /**
     * This method is used to format the cad notification object for display 
     * onto the viewing screen.
     * @param isOnlyShowNotification true/false true to show only notification or
     * false store all cad summary info
     * @return algorithm data
     */
    private Vector<String> formatObject(boolean isOnlyShowNotification)
    {
        //create  objects
        if (m_listOfData == null)
        {
            // The same Vector instance is cleared and refilled on every call. A list returned
            // earlier therefore changes when getCADAlgorithmSummary or getCADAlgorithmNotification
            // is called again.
            m_listOfData = new Vector<String>();
        }
        
        m_listOfData.clear();
        
        if(isOnlyShowNotification)
        {
            // A null or empty notification yields an empty list.
            if (m_CADSRAdjustmentNotification != null && m_CADSRAdjustmentNotification.length() > 0)
            {
                m_listOfData.addElement(m_CADSRAdjustmentNotification);
            }
        }
        else
        {
            // Unset fields are concatenated as "null"; the findings summary defaults to null and
            // prints "FINDINGS SUMMARY: null", while the other printed fields default to empty.
            String str = "MANUFACTURER: " + m_manufacturerName;
            m_listOfData.addElement(str);
            
            str = "DATE/TIME: " + m_contentDate + "/" + m_contentTime;
            m_listOfData.addElement(str);
            
            str = "ALGORITHM: " + m_algorithmName;
            m_listOfData.addElement(str);
            
            str = "FINDINGS SUMMARY: " + m_findingsSummary;
            m_listOfData.addElement(str);
            
            if (m_CADSRAdjustmentNotification != null && m_CADSRAdjustmentNotification.length() > 0)
            {
                // A blank line separates the summary lines from the notification.
                m_listOfData.addElement("");
                m_listOfData.addElement(m_CADSRAdjustmentNotification);
            }
        }
        
        return m_listOfData;
    }
    
    public void adjustOverlayFontViewport(int theScreenHeight)
    {
        Font aDefaultCADSummaryFont = getCADSummaryFont();
        if (aDefaultCADSummaryFont != null)
        {
            // The fitted font replaces the stored one, so getCADSummaryFontSize then adds its
            // 7-point offset to the fitted size. Only the name and style of the current font are
            // kept.
            Font anOverrideFont = FontUtils.getFontToFitViewport(aDefaultCADSummaryFont.getName(), aDefaultCADSummaryFont.getStyle(), theScreenHeight, null);
            setCADSummaryFont(anOverrideFont);
        }
    }

    /**
     * This method will find the correct CAD Summary font for printing based on the image width.
     * 
     * @param theImageWidth
     */
    public void adjustOverlayFontDicomPrint(int theImageWidth)
    {
        Font aDefaultCADSummaryFont = getCADSummaryFont();
        if (aDefaultCADSummaryFont != null)
        {
            // Same as the viewport case, but fitted to the print image width instead of the screen
            // height.
            Font anOverrideFont = FontUtils.getFontToFitDicomPrint(aDefaultCADSummaryFont.getName(), aDefaultCADSummaryFont.getStyle(), theImageWidth, null);
            setCADSummaryFont(anOverrideFont);
        }
    }
}
