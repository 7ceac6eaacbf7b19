package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * This class is used for creating the Orientation menu in the context
 * menu for an image.
 */
public class OrientationMenu extends ImageWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(OrientationMenu.class);

    private JMenu[] itsTopLevelMenu = new JMenu[1];
    
    private ImageWindow itsImageWindow;

    public static final int RESET = 0;
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;
    public static final int ROTATE_90 = 3;
    public static final int ROTATE_180 = 4;
    public static final int ROTATE_270 = 5;
    public static final int FLIP_WALL_TO_WALL = 6;
    public static final int NO_FLIP_WALL_TO_WALL = 7;

    /**
     * The direction of flipping of the image and viewport as for the MammoGraphy image.
     * The flipping is governed by LEFT and RIGHT side of breast.
     */
    public enum WallToWallFlip { LEFT, RIGHT, ORIGINAL };
    
    String itsHorizontalFlip = "";

    /**
     * This JRadioButtonMenuItem object specifies the menu items to flip 
     * the mammogram images wall to wall.
     */
    private JRadioButtonMenuItem itsWallOnLeft, itsWallOnRight, itsOriginalAlignmnet;

    /**
     * Creates the Orientation menu for the given image window.
     * @param theImageWindow The image window the menu applies to.
     */
    private void createMenu(ImageWindow theImageWindow)
    {

        // Bound to the window the menu was last built for; getMenuItem rebuilds the menu for each
        // source window.
        itsImageWindow = theImageWindow;
        int aRotation = 0;
        boolean aFlip = false;

        if (itsImageWindow.getPresentationState() != null)
        {
            PresentationState aPSObject = itsImageWindow.getPresentationState();
            aRotation = aPSObject.getRotation();
            aFlip = aPSObject.isFlipHorizontal();
            
            Image image = theImageWindow.getImageModel();
            boolean useBreastTomoLogic = StudyUtils.isDBTStudy(image) || BTOUtilities.hasNonStandardMammoOrientation(image,
            		theImageWindow.getImageFrameNumber());
            

            if (useBreastTomoLogic)
            {
                Orientation anDefaultOrientation = new Orientation();
                
                IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(
                		image, theImageWindow.getImageFrameNumber(), true, anDefaultOrientation);
                
                // Rotation is measured against the default mammo orientation, so a DBT or
                // non-standard image at its default rotation counts as 0 for enabling Reset.
                aRotation -= anDefaultOrientation.getRotation();
                if(aRotation < 0)
                {
                    aRotation = 360 - aRotation;
                }
                
            }
        }

        Orientation anOrientation = new Orientation();
        ImageIcon aMenuIcon = null;

        itsTopLevelMenu[0] = new JMenu("Orientation");
        JMenuItem aMenuItem = new JMenuItem("Reset to Normal");
        aMenuItem.setEnabled(true);
        // Action commands are the decimal forms of the constants above; actionPerformed parses
        // them with Integer.parseInt, so each string must stay a plain integer matching its
        // constant.
        aMenuItem.setActionCommand("0");
        aMenuItem.addActionListener(this);

        // Icons are built from a fresh Orientation, so each one shows the step applied to a new
        // orientation, not to the image's current state.
        aMenuIcon = getMenuIcon(anOrientation,0,false);
        aMenuItem.setIcon(aMenuIcon); // set menu icon

        // Reset is greyed out only when there is neither rotation nor horizontal flip.
        if (aRotation == 0 && !aFlip)
        {
            //Already at 0, disable choice
            aMenuItem.setEnabled(false);
        }
        
        itsTopLevelMenu[0].add(aMenuItem);

        aMenuItem = new JMenuItem("Flip Horizontal");
        aMenuItem.setEnabled(true);
        aMenuItem.setActionCommand("1");
        aMenuItem.addActionListener(this);
        aMenuIcon = getMenuIcon(anOrientation,0,true);
        aMenuItem.setIcon(aMenuIcon); // set menu icon
        itsTopLevelMenu[0].add(aMenuItem);

        aMenuItem = new JMenuItem("Flip Vertical");
        aMenuItem.setEnabled(true);
        aMenuItem.setActionCommand("2");
        aMenuItem.addActionListener(this);
        aMenuIcon = getMenuIcon(anOrientation,180,true);
        aMenuItem.setIcon(aMenuIcon); // set menu icon
        itsTopLevelMenu[0].add(aMenuItem);

        aMenuItem = new JMenuItem("Rotate 90\u00b0");
        aMenuItem.setEnabled(true);
        aMenuItem.setActionCommand("3");
        aMenuItem.addActionListener(this);
        aMenuIcon = getMenuIcon(anOrientation,90,false);
        aMenuItem.setIcon(aMenuIcon); // set menu icon
        itsTopLevelMenu[0].add(aMenuItem);

        aMenuItem = new JMenuItem("Rotate 180\u00b0");
        aMenuItem.setEnabled(true);
        aMenuItem.setActionCommand("4");
        aMenuItem.addActionListener(this);
        aMenuIcon = getMenuIcon(anOrientation,180,false);
        aMenuItem.setIcon(aMenuIcon); // set menu icon
        itsTopLevelMenu[0].add(aMenuItem);

        aMenuItem = new JMenuItem("Rotate 270\u00b0");
        aMenuItem.setEnabled(true);
        aMenuItem.addActionListener(this);
        aMenuIcon = getMenuIcon(anOrientation,270,false);
        aMenuItem.setIcon(aMenuIcon); // set menu icon
        aMenuItem.setActionCommand("5");
        itsTopLevelMenu[0].add(aMenuItem);

        // The wall-to-wall items are appended after a separator, and only for MG studies.
        createFlipToWallMenuItem(theImageWindow);

    }
    
    
/**
 * Creates a new Flip To Wall menu item.
 * 
 */
private void createFlipToWallMenuItem(ImageWindow theImageWindow)
{
	Image anImage = theImageWindow.getImageModel();
	int aFrameNumber = theImageWindow.getImageFrameNumber();
	String aLaterality;
	// With no image, or an image without an owning series, the menu ends at Rotate 270.
	if (anImage != null)
	{
		Series aSeries = anImage.getOwner();
		if (aSeries != null)
		{
			ReadOnlyImageSet aImageset = theImageWindow.getSeriesWindow().getImageSet();
			
			aLaterality = anImage.getLaterality(aFrameNumber);
			
			if (MammoUtils.isModalityMG(aImageset.getStudy().getSeriesModalities())) 
			{
				try
				{
					// The group keeps at most one of the three wall items selected.
					ButtonGroup aButtonGroup = new ButtonGroup();
					PresentationState anImageFrameIPS = itsImageWindow.getPresentationState();
					Orientation aMammoOrientation = anImageFrameIPS.getOrientation();
					JSeparator aSeparator = new JSeparator();
					itsTopLevelMenu[0].add(aSeparator);
					
					itsWallOnLeft = new JRadioButtonMenuItem("Wall on Left");
					aButtonGroup.add(itsWallOnLeft);
					itsWallOnLeft.setEnabled(true);
					itsWallOnRight = new JRadioButtonMenuItem("Wall on Right");
					aButtonGroup.add(itsWallOnRight);
					itsWallOnRight.setEnabled(true);
					itsOriginalAlignmnet = new JRadioButtonMenuItem("Original Alignment");
					aButtonGroup.add(itsOriginalAlignmnet);
					itsOriginalAlignmnet.setEnabled(true);
					

					/*
					 	Breast tomosynthesis images won't need the horizontal flip settings from
					 	DICOM so for DBT images, this value becomes irrelevant.
					*/
					itsHorizontalFlip =	anImage.getDICOMObject().getString("FieldOfViewHorizontalFlip");	
					
					// DBT and non-standard orientations always use the "NO" mapping, whatever the
					// DICOM value is.
					if (StudyUtils.isDBTStudy(anImage) || BTOUtilities.hasNonStandardMammoOrientation(anImage, aFrameNumber))
					{
						itsHorizontalFlip = "NO";
					}

					// Action commands and selection must be set before the items are shown,
					// because the commands decide which constant each item sends.
					updateWTWFlipMenu(aMammoOrientation, aLaterality);
							
					itsWallOnRight.addActionListener(this);
					itsWallOnLeft.addActionListener(this);
					itsOriginalAlignmnet.addActionListener(this);
					
					itsTopLevelMenu[0].add(itsWallOnLeft);
					itsTopLevelMenu[0].add(itsWallOnRight);
					itsTopLevelMenu[0].add(itsOriginalAlignmnet);

				}

            	catch (DICOMProxyException anException)
            	{
            		// The separator is already added at this point; only the wall items are left
            		// out, and a warning is logged.
            		itsLogger.warn("Error while getting the DICOM Tag." , anException);
            	}
			}
			
		}
	}	
}

/**
 * Updates the Flip to Wall menu based on the orientation of the image
 * 
 */
private void updateWTWFlipMenu(Orientation theOrientation, String theLaterality)
{
	// Selection follows the stored direction, not the command mapping, so reopening the menu shows
	// the current wall side.
	WallToWallFlip aWallAlignmentDirection = theOrientation.getWallToWallFlipDirection();
	itsOriginalAlignmnet.setActionCommand("0");

	// The two branches swap which item sends FLIP and which sends NO_FLIP. This table must stay in
	// step with setSelectedDirection. Example: with "YES" and laterality R, Wall on Left sends 7,
	// and setSelectedDirection maps 7 with YES and R back to LEFT.
	if ("YES".equalsIgnoreCase(itsHorizontalFlip))
	{
		if ("R".equalsIgnoreCase(theLaterality))
		{
			itsWallOnLeft.setActionCommand("" + NO_FLIP_WALL_TO_WALL);
			itsWallOnRight.setActionCommand("" + FLIP_WALL_TO_WALL);
			
		}
		else
		{
			itsWallOnLeft.setActionCommand("" + FLIP_WALL_TO_WALL);
			itsWallOnRight.setActionCommand("" + NO_FLIP_WALL_TO_WALL);
		}
	}
	else if ("NO".equalsIgnoreCase(itsHorizontalFlip) ||  itsHorizontalFlip == null)
	{
		if ("R".equalsIgnoreCase(theLaterality))
		{
			itsWallOnLeft.setActionCommand("" + FLIP_WALL_TO_WALL);
			itsWallOnRight.setActionCommand("" + NO_FLIP_WALL_TO_WALL);
		}
		else
		{
			itsWallOnLeft.setActionCommand("" + NO_FLIP_WALL_TO_WALL);
			itsWallOnRight.setActionCommand("" + FLIP_WALL_TO_WALL);
		}
	}
	itsWallOnLeft.setSelected(WallToWallFlip.LEFT == aWallAlignmentDirection);
	itsWallOnRight.setSelected(WallToWallFlip.RIGHT == aWallAlignmentDirection);
	itsOriginalAlignmnet.setSelected(WallToWallFlip.ORIGINAL == aWallAlignmentDirection);
}


/**
 * Sets the wall to wall flip direction of the orientation for the given command
 * 
 */
public void setSelectedDirection(int theCommand, Orientation theOrientation, 
		String theLaterality)
{
	
	// Reset always returns to ORIGINAL, before the flip tag or laterality is checked.
	if (theCommand == RESET )
	{
		theOrientation.setWallToWallFlipDirection(WallToWallFlip.ORIGINAL);
		return;
	}
	
	// Only laterality R or L changes the direction. Any other value, and commands 1 to 5, leave it
	// as it is.
	if ("YES".equalsIgnoreCase(itsHorizontalFlip))
	{
		if ("R".equalsIgnoreCase(theLaterality))
		{
			if (theCommand == NO_FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.LEFT);
			}
			else if (theCommand == FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.RIGHT);
			}
		}
		else if ("L".equalsIgnoreCase(theLaterality))
		{
			if (theCommand == NO_FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.RIGHT);
			}
			else if (theCommand == FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.LEFT);
			}
			
		}
	}
	else if ("NO".equalsIgnoreCase(itsHorizontalFlip) ||  itsHorizontalFlip == null)
	{
		if ("R".equalsIgnoreCase(theLaterality))
		{
			if (theCommand == NO_FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.RIGHT);
				
			}
			else if (theCommand == FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.LEFT);
			}
		}
		else if ("L".equalsIgnoreCase(theLaterality))
		{
			if (theCommand == NO_FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.LEFT);
			}
			else if (theCommand == FLIP_WALL_TO_WALL)
			{
				theOrientation.setWallToWallFlipDirection(WallToWallFlip.RIGHT);
			}
		}
	}
	
}

    /**
     * Get all of the menu items associated with this command so they can
     * be added to the menu.
     * @param theSource The source of the ActionEvent associated with the menu.
     * @return The menu items to be added to the menu.
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // The menu is rebuilt for the source window, so its items reflect that window's state.
        ImageWindow anImageWindow = findImageWindow(theSource);

        if (itsTopLevelMenu[0]==null || anImageWindow != null)
        {
            createMenu(anImageWindow);
        }
           
        return itsTopLevelMenu;
    }

    /**
     * Listens for menu events and calls methods to handle
     * events from the context menu for the image window.
     * @param theActionEvent The ActionEvent object being passed.
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)     
     */
    @Override
    public void actionPerformed(ActionEvent theActionEvent)
    {       
        // Events are ignored until the menu has been built for a window.
        if (itsImageWindow != null)
        {    
        	int anOrientation = Integer.parseInt(theActionEvent.getActionCommand());
            
            PresentationState aPSState = itsImageWindow.getPresentationState();          
            Image anImage = itsImageWindow.getImageModel();
            int anImageFrameNumber = itsImageWindow.getImageFrameNumber();
            if( aPSState != null )
            {
                // The orientation is applied first so that the zoom and pan below see the new
                // orientation.
                doOrientation(anOrientation, aPSState, anImage, anImageFrameNumber);
                
                Rectangle aBodyPartRegionBounds = anImage.getBodyPartRegionBounds();
                PresentationState.PresentationMode aPresentationMode = aPSState.getPresentationMode();
               
                if (aBodyPartRegionBounds != null)
                {
                    /*
                    If rotation or flipping is done then region bounds lose their significance.
                    So the Intelligent Zoom should be reapllied instead of manipultaing the pan value here.
                    IntelligentZoom is also reapplied so that scale to fit image always appears as selected
                    in zoom menu
                    */
                    Point aPoint = new Point();
                    double aZoom = 0;
                    // Full-view zoom is tried only when tissue detection succeeded; a result of 0
                    // or less falls back to fit-to-screen.
                    if (anImage.isTissueRegionDetectionSucceded())
                    {
                        aZoom = IntelligentZoomHandler.getBodyPartFullViewZoomFactor(itsImageWindow);
                    }
                    if (aZoom <= 0)
                    {
                        aZoom = itsImageWindow.getFitToScreenZoomFactor();
                    }
                    
                    IntelligentZoomHandler.findIntelligentZoomPanoffset((float)aZoom, itsImageWindow, aPoint);
                    // The pan is recomputed rather than carried over, because region bounds do not
                    // follow a rotation or flip.
                    aPSState.setZoomPan(aZoom , aPoint.x, aPoint.y, aPresentationMode);
                    if (itsImageWindow.getSeriesWindow() != null)
                    {
                        if (itsImageWindow.getSeriesWindow() instanceof Series2DWindow)
                        {
                            ((Series2DWindow)itsImageWindow.getSeriesWindow()).setCurrentZoomMode(
                                    "INTELLIGENT_ZOOM");
                        }
                    }
                }
                else
                {
                    Dimension anImageSize = aPSState.getDisplaySize();
                    double aZoomFactor = aPSState.getZoomFactor();
                    
                    // Centre of the displayed image: the pan plus half the zoomed display size.
                    // For example, pan (10, 20), size 400x300 and zoom 2 give a centre of (410,
                    // 320).
                    double anXCenter = (aPSState.getPanX() + 
                                        ((anImageSize.width * aZoomFactor)/2.0));
                    double aYCenter = (aPSState.getPanY() + 
                                        ((anImageSize.height * aZoomFactor)/2.0));
   
                    // Scale-to-fit recomputes both zoom and pan, so the image stays fitted after a
                    // rotation swaps its sides.
                    if (aPresentationMode == PresentationState.PresentationMode.SCALE_TO_FIT)
                    {
                        // If Scale To Fit is set, then PAN should be center based on the new orientation.
                        Point aNewPanXY = new Point(0,0);
                        float aFitToScreenZoomFactor = itsImageWindow.getFitToScreenZoomFactor( aNewPanXY );
                        aPSState.setPanXY( aNewPanXY.x, aNewPanXY.y );
                        aPSState.setZoomFactor( aFitToScreenZoomFactor );
                    }
                    else
                    {
                        anImageSize = aPSState.getDisplaySize();
                        // Other modes keep the zoom and place the pan so that the centre found
                        // above is kept.
                        double aNewPanX = anXCenter - ((anImageSize.width * aZoomFactor)/2.0);
                        double aNewPanY = aYCenter - ((anImageSize.height * aZoomFactor)/2.0);

                        aPSState.setPanXY((int)Math.round(aNewPanX), (int)Math.round(aNewPanY));
                    }
                }
                
                itsImageWindow.updateImageWindowOverlay();
                
                String aLaterality = anImage.getLaterality(anImageFrameNumber);
                // Runs after doOrientation because doOrientation clears the wall-to-wall flag for
                // any other command; this records the wall side the chosen command implies.
                setSelectedDirection(anOrientation, aPSState.getOrientation(), aLaterality);


            }
        }
    }

    /**
     * Perform the specified orientation action on the PresentationState.
     * @param theOrientation The orientation value.
     * @param thePSState The PresentationState to apply the orientation to.
     * @param theImage The Image to which the attributes belong.
     * @param theImageFrameNumber The frame number of the image.
     */
    public static void doOrientation(int theOrientation, PresentationState thePSState, Image theImage, 
            int theImageFrameNumber )
    {
        // DBT and non-standard mammo orientations take Reset and wall commands from the default
        // mammo orientation instead of plain rotate/flip.
        boolean useBreastTomoLogic = StudyUtils.isDBTStudy(theImage) || BTOUtilities.hasNonStandardMammoOrientation(
                theImage, theImageFrameNumber);
        
        // Modified in place; callers see the change through thePSState.
        Orientation anOrientation = thePSState.getOrientation();

/**	 If any of the options in Orientation menu other than wall to wall is selected
 * 	 then set wall to wall flip to false	 
 */
		if (theOrientation != FLIP_WALL_TO_WALL)
		{
			anOrientation.setWallToWallFlipped(false);
		}
		switch (theOrientation)
        {
        // Unknown command values match no case and leave the state unchanged, apart from the
        // wall-to-wall flag cleared above.
        case RESET:
            if (useBreastTomoLogic)
            {
                
                IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(theImage, theImageFrameNumber, 
                        false, anOrientation);
            }
            else
            {
                thePSState.setRotateAndFlip( (short)0, false );
            }
            break;

        case FLIP_HORIZONTAL:
            thePSState.flipHCurrState();
            
            break;
        case FLIP_VERTICAL:
            thePSState.flipVCurrState();
            break;
 
        case ROTATE_90:
            thePSState.rotateCurrState( 90 );
            break;
            
        case ROTATE_180:
            thePSState.rotateCurrState( 180 );
            break;
            
        case ROTATE_270:
            thePSState.rotateCurrState( 270 );
            break; 

	    case FLIP_WALL_TO_WALL:
	        if (useBreastTomoLogic)
	        {
	            IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(theImage, theImageFrameNumber, 
	                    true, anOrientation);
	        }
	        else
	        {
	            if (!anOrientation.isWallToWallFlipped())
	            {
	            	thePSState.flipWallToWall();
	        	}
	        }
	        break;
	       
	    case NO_FLIP_WALL_TO_WALL:
	        if (useBreastTomoLogic)
	        {

	            IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(theImage, theImageFrameNumber, 
	                    false, anOrientation);
	            
	        }
	        else
	        {
	        	thePSState.setRotateAndFlip( (short)0, false );
	        }
	        break;
	        
        }    
    }

    /**
     *
     * Method to get the current orientation based on rotation and flipping.
     *
     * @param thePSState the PresentationState
     * @return int value indicating if the rotation and flipping represent the
     * normal image or one of the enumerated orientation.
     *
     */
    public static int getOrientation(PresentationState thePSState, Image theImage, int theFrameNumber)
    {
    	Orientation anOrientation = thePSState.getOrientation();
    	

        boolean useBreastTomoLogic = StudyUtils.isDBTStudy(theImage) || BTOUtilities.hasNonStandardMammoOrientation(
                theImage, theFrameNumber);
        // For these images, any wall side other than ORIGINAL is reported as RESET.
        if (useBreastTomoLogic && (WallToWallFlip.ORIGINAL != anOrientation.getWallToWallFlipDirection()))
        {
            return RESET;
        }
    	
        // Combinations not listed below, including rotation 0 without flip, give 0, which is
        // RESET.
        int aResult = 0;
        short aRotation = anOrientation.getRotation();
        boolean aFlip = anOrientation.isFlip();
        
        if( aRotation == 0 && aFlip )
        {
        	
            // A horizontal flip produced by wall-to-wall is not reported as FLIP_HORIZONTAL.
            if (!anOrientation.isWallToWallFlipped())
            {
            	aResult = FLIP_HORIZONTAL;
            }
        }
        else if( aRotation == 180 && aFlip )
        {
            aResult = FLIP_VERTICAL;
        }
        else if( aRotation == 90 && !aFlip )
        {
            aResult = ROTATE_90;
        }
        else if( aRotation == 180 && !aFlip )
        {
            aResult = ROTATE_180;
        }
        else if( aRotation == 270 && !aFlip )
        {
            aResult = ROTATE_270;
        }
        
        return aResult;
    }

    /**
     * Builds the icon path for the orientation reached by applying the step. For example, rotation
     * 90 without flip gives "toolbar/OrientationR90.svgt", and no rotation and no flip gives
     * "toolbar/OrientationNormal.svgt".
     */
    private String getMenuIconFileName (Orientation theOrientation, int theNextRotation,
        boolean theNextFlip )
    {
        Orientation aNextOrientation = new Orientation();
        aNextOrientation.setRotateAndFlip( theOrientation.getRotation(),
            theOrientation.isFlip() );

        aNextOrientation.rotateAndFlipHCurrState( theNextRotation, theNextFlip );
        
        int aRotation = aNextOrientation.getRotation();
        boolean aFlip = aNextOrientation.isFlip();

        String aNextRotation = ( (aRotation == 0) ? "" :
                "R" + String.valueOf(aRotation) );
        String aNextFlip = (aFlip ? "FlipH" : "" );

        if (aNextFlip.length() == 0 && aNextRotation.length() == 0)
        {
            return "toolbar/OrientationNormal.svgt";
        }
        else
        {
            return "toolbar/Orientation" + aNextRotation + aNextFlip + ".svgt";
        }
    }
    
    private ImageIcon getMenuIcon( Orientation theOrientation, int theNextRotation,
    boolean theNextFlip )
    {
        String aFilename = getMenuIconFileName( theOrientation, theNextRotation,
            theNextFlip );
        
        // Icons are loaded at size 25 in the NORMAL state.
        return LoadImages.getImage( aFilename, IconState.NORMAL, 25);
    }
}
