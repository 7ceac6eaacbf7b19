/*
 * Manages a pair of Binocular masks through one shared instance: the left mask is attached to the
 * active image window and the right one to a linked window. The expected order is getInstance,
 * then createBinocular, then any number of updateBinocularSize calls, then destroyBinocular with
 * the same windows. Resizes change both masks by the same amount and are remembered. On destroy,
 * the last remembered width goes to the preferences as a custom size before the shared instance is
 * dropped.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;

import org.apache.log4j.Logger;

/**
 * This class manages the right and left Binoculars
 * 
 * 
 */
public class DualLinkBinocular
{
	
	private static final Logger itsLogger = Logger.getLogger(DualLinkBinocular.class);
	/** DualLinkBinocular reference. */
	private static DualLinkBinocular itsDualLinkBinocular;

	/** previous Mask Size */
	private Dimension itsPreviousMaskSize;
	
	/**
	 * Set by createBinocular and set back to null by destroyBinocular; the right binocular has the
	 * same lifetime.
	 */
	private Binocular itsLeftBinocular;
	
	private Binocular itsRightBinocular;
	
	/**
	 * Computed from both windows at creation and given to each binocular as its preferred size.
	 */
	private Dimension itsPreferredSize;
	
	public static DualLinkBinocular getInstance()
	{
		// Created lazily. After destroyBinocular clears the field, the next call builds a fresh
		// instance with no binoculars and no remembered size.
		if(itsDualLinkBinocular == null)
		{
			itsDualLinkBinocular = new DualLinkBinocular();
		}
		return itsDualLinkBinocular;
	}
	
	public void createBinocular(ImageWindow theActiveImageWindow, ImageWindow theLinkedImageWindow)
	{
		//Create mask window binoculars
        itsPreferredSize = MaskROI.getPreferredMaskSize(theActiveImageWindow, theLinkedImageWindow);
        Dimension theMinSize = new Dimension(100,100);
        if(theActiveImageWindow != null)
        {
        	itsLeftBinocular = new Binocular(itsPreferredSize,theMinSize);
        	itsLeftBinocular.associateMask(theActiveImageWindow);
        }
        else
        {
        	itsLogger.debug("createBinocular(): Active window is null");
        }
        if(theLinkedImageWindow != null)
        {
        	itsRightBinocular = new Binocular(itsPreferredSize,theMinSize);
        	itsRightBinocular.associateMask(theLinkedImageWindow);
        }
        else
        {
        	itsLogger.debug("createBinocular(): Linked window is null");
        }
	}
	
	public void destroyBinocular(ImageWindow theActiveImageWindow, ImageWindow theLinkedImageWindow)
	{
		// Precondition: a non-null window needs a binocular made for it by createBinocular, or
		// clearMask is called on null and throws NullPointerException.
		if(theActiveImageWindow != null)
		{
			itsLeftBinocular.clearMask(theActiveImageWindow);
			itsLeftBinocular = null;
		}
		else
		{
			itsLogger.debug("destroyBinocular: Active window is null");
		}
		if(theLinkedImageWindow != null)
		{
			itsRightBinocular.clearMask(theLinkedImageWindow);
			itsRightBinocular = null;
		}
		else
		{
			itsLogger.debug("destroyBinocular: Linked window is null");
		}
		// Save the active binocular size if it is not null as a custom size
		if ( getPreviousMaskSize() != null )
		{
		    // Only the width is stored; if no resize happened since the instance was created, the
		    // remembered size is null and nothing is saved.
		    saveBinocularCustomSize(getPreviousMaskSize().width);
		}
		itsDualLinkBinocular = null;
	}
	
	public void updateBinocularSize( ImageWindow theActiveImageWindow, ImageWindow theLinkedImageWindow, int theAmount )
	{
		if(theActiveImageWindow != null)
		{
        	// Left binocular
	    	Dimension aSize = itsLeftBinocular.getMaskSize();
			// Width and height change by the same amount, so a 150x150 mask with theAmount 10
			// becomes 160x160; a negative amount shrinks it, with no minimum checked here.
			Dimension aNewSize = new Dimension( aSize.width + theAmount, aSize.height + theAmount );

            // Remember the new mask size
            setPreviousMaskSize( aNewSize );

            itsLeftBinocular.setMaskSize(aNewSize);
            itsLeftBinocular.setLocation(itsLeftBinocular.getLocation());
		}
		else
		{
			itsLogger.debug("updateBinocularSize: Active window is null");
		}
		if( theLinkedImageWindow != null)
		{
			Dimension aSize = itsRightBinocular.getMaskSize();
			// When both windows are present, this overwrites the size remembered for the left
			// mask, so the right mask's size is what destroyBinocular saves.
			Dimension aNewSize = new Dimension( aSize.width + theAmount, aSize.height + theAmount );

            // Remember the new mask size
            setPreviousMaskSize( aNewSize );

            itsRightBinocular.setMaskSize(aNewSize);
            itsRightBinocular.setLocation(itsRightBinocular.getLocation());
		}
		else
		{
			itsLogger.debug("updateBinocularSize: Linked window is null");
		}
	}
	
    /**
     * @return the previous MaskSize
     */
    public Dimension getPreviousMaskSize() {
        return itsPreviousMaskSize;
    }

    /**
     * @param theSize Size of the mask
     */
    public void setPreviousMaskSize( Dimension theSize ) {
        itsPreviousMaskSize = theSize;
    }
    
    /**
     * Save the size of a binocular so it can be reused the next time this mode is enabled
     * @param theAmount Size of the binocular mask
     */
    public void saveBinocularCustomSize( int theAmount )
    {
        // The width is written as a string and the size preference is switched to CUSTOM, so the
        // custom value is the one selected.
        PreferenceManager.getInstance().setPreference("binocularToolCustomSize",  String.valueOf( theAmount) );
        PreferenceManager.getInstance().setPreference("binocularToolSize",  EnumPreferenceTypes.BinocularToolSize.CUSTOM.name());
    }
	
}
