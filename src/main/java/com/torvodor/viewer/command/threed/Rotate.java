/*
 * Rotates or flips the model in a 3D viewport, either as a one-shot command picked from an
 * Orientation submenu or as a drag tool. Each instance fixes its action when built: no flip with
 * zero rotation resets the model to the render control's base orientation, a flip negates the
 * transform's X or Y axis vector, and a positive angle applies a rotation about Z. For dragging,
 * mousePressed records the current transform and start point, mouseDragged sends that transform
 * composed with a trackball rotation from the start point to the cursor, and mouseReleased asks
 * for the final render and clears the start point, so the calls must come in that order.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.QUATD;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Rotates the displayed 3D image.
 */ 
public class Rotate extends Common3DCommand
{
    private static final Logger itsLogger = Logger.getLogger(Rotate.class);

    /** the mouse cursor icon */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/RotateCursor.png", 15, 15);

    /**
     * These icons are loaded once for the class and shared by every menu it builds.
     */
    private static ImageIcon itsNormalImage = LoadImages.getImage("toolbar/OrientationNormal.svgt", IconState.NORMAL, 25);
    private static ImageIcon itsFlipHorizontalImage = LoadImages.getImage("toolbar/OrientationFlipH.svgt", IconState.NORMAL, 25);
    private static ImageIcon itsFlipVerticalImage = LoadImages.getImage("toolbar/OrientationR180FlipH.svgt", IconState.NORMAL, 25);
    private static ImageIcon itsRotate90Image = LoadImages.getImage("toolbar/OrientationR90.svgt", IconState.NORMAL, 25);
    private static ImageIcon itsRotate180Image = LoadImages.getImage("toolbar/OrientationR180.svgt", IconState.NORMAL, 25);
    private static ImageIcon itsRotate270Image = LoadImages.getImage("toolbar/OrientationR270.svgt", IconState.NORMAL, 25);
    
    /**
     * NONE together with a zero rotation is the case that makes execute reset the orientation.
     */
    private enum Flip {NONE, HORIZONTAL, VERTICAL};
    
    /**
     * Holds the cursor position at mouse press, which mouseDragged uses as the trackball start
     * point; mouseReleased sets it back to 0.
     */
    private int itsStartX=0;
	private int itsStartY=0;
	/**
	 * Holds the transform captured at press; each drag event composes its rotation onto this
	 * matrix, not onto the result of the previous drag event.
	 */
	private MATRIX44D itsTransformMatrix = null;
	
	/**
	 * Fixed for each instance; execute applies a rotation only when this is above zero.
	 */
	private int itsRotation = 0;
	private Flip itsFlip = Flip.NONE;
	
	//Flip values accepted by the String constructor used by the viewmap
	private static final String HORIZONTAL_FLIP = "H";
	private static final String VERTICAL_FLIP = "V";

    /**
     * Create the command
     */
    public Rotate() 
    {
        // Zero rotation and no flip give the reset command used by the "Reset to normal" item.
        this(0);
    }
    
    /** 
     * Create the command to rotate the model 
     * 
     * @param theRotation rotation in degree, must be positive
     */
    public Rotate(int theRotation) 
    {
        this(theRotation, Flip.NONE);
    }    
	
    /**
     * Create the command to flip the model. 
     * 
     * @param theFlip the flip to apply
     */
    public Rotate(Flip theFlip) 
    {
        this(0, theFlip);
    }
    
    /**
     * Create the command to flip the model from the viewmap. 
     * 
     * @param theFlip "H" for a horizontal flip, "V" for a vertical flip
     */
    public Rotate(String theFlip) 
    {
    	// Any value other than "H" or "V", in any letter case, leaves the flip at NONE from the
    	// field initializer, so the command resets the orientation. A null value also gives NONE,
    	// because equalsIgnoreCase returns false for null. For example "h" still gives HORIZONTAL.
    	itsRotation = 0;
        //Check if models needs to flipped horizontally/vertically
    	if (HORIZONTAL_FLIP.equalsIgnoreCase(theFlip))
    		itsFlip = Flip.HORIZONTAL;
    	else if (VERTICAL_FLIP.equalsIgnoreCase(theFlip))
    		itsFlip = Flip.VERTICAL;
    }
    
    /**
     * Create the command to rotate and flip the model. 
     * 
     * @param theRotation rotation in degree, must be positive
     * @param theFlip the flip to apply
     */
    public Rotate(int theRotation, Flip theFlip) 
    {
        itsRotation = theRotation;
        itsFlip = theFlip;
    }
    
    /** custom cursor */
    @Override
    public Cursor getCursor()
    {
    	return itsCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // One Orientation submenu is returned, and every item below is added into it.
        JMenuItem[] aMenuItems = new JMenuItem[1]; 
       	aMenuItems[0] = new JMenu("Orientation");
        //Is this a BTO image?
        boolean isBTOImage = false;
       // When no 3D window is found, the image is treated as non-BTO and the reset item is not
       // checked for disabling.
       AbstractSeries3DWindow aFindSeries3DWindow = this.findSeries3DWindow(theSource);
       if (aFindSeries3DWindow != null)
       {
    	   isBTOImage = aFindSeries3DWindow.getImageSet().isBTOImageSet();
       }  
        //------------
        // RESET TO NORMAL/ORIGINAL
        //------------
        JMenuItem aMenuItem = null;
        // BTO image sets get only the two flip items; the reset item and the three rotations are
        // left out.
        if (!isBTOImage)
        {
	        aMenuItem = new JMenuItem("Reset to normal");
	   		// Each item gets its own Rotate instance, holding its fixed action and theSource, so
	   		// building the menu never changes this instance's fields.
	   		aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Rotate(), theSource));
	   		aMenuItem.setEnabled(true);
	   		aMenuItem.setIcon(itsNormalImage);
	   		aMenuItems[0].add(aMenuItem);
    	
    	    if (aFindSeries3DWindow != null)
    	    {
    	        RenderControl aRenderControl = aFindSeries3DWindow.getRenderControl();
    	        if (aRenderControl != null)
    	        {
    	        	try
    	            {
	                    RENDER_PARAMS aRenderParams = aRenderControl.asHdrcRenderControl().getRenderParams(true);
	                    if (aRenderParams != null)
	                    {
    	                    MATRIX44D aTransform = aRenderParams.getTransform();
        	                if (aTransform != null)
        	                {
        	                    // Copying only the three axis vectors onto an identity matrix
        	                    // keeps the orientation part, so the comparison with the base
        	                    // transformation ignores the rest of the transform.
        	                    MATRIX44D aRotation = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        	                    aRotation.setXVector(aTransform.getXVector());
        	                    aRotation.setYVector(aTransform.getYVector());
        	                    aRotation.setZVector(aTransform.getZVector());
        	                    //Disable menu item if normal orientation
        	                    if (aRenderControl.getBaseOrientation() != RenderControl.Orientation3D.ALIGNED
        	                        && hdrcMath.areMatricesEqual(aRotation, hdrcMath.getBaseTransformation(aRenderControl.getBaseOrientation())))
        	                    {
        	                        // The item is disabled only when the model already sits at a
        	                        // base orientation other than ALIGNED; with ALIGNED the item
        	                        // stays enabled.
        	                        aMenuItem.setEnabled(false);
        	                    }
        	                }
	                    }
    	            }
    	            catch (Exception anException)
    	            {
    	                // Any failure here is logged, and the reset item is left enabled.
    	                itsLogger.warn("Unable to retrieve render params when setting up rotate menu.", anException);
    	            }
    	        }
    	    }
        }
        
        //------------
        // MIRROR horizontally
        //------------
        aMenuItem = new JMenuItem("Flip Horizontal");
   		// The flip items are offered for every image set, BTO sets included.
   		aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Rotate(Flip.HORIZONTAL), theSource));
   		aMenuItem.setIcon(itsFlipHorizontalImage);
   		aMenuItems[0].add(aMenuItem);

        //------------
        // MIRROR vertically
        //------------
        aMenuItem = new JMenuItem("Flip Vertical");
   		aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Rotate(Flip.VERTICAL), theSource));
   		aMenuItem.setIcon(itsFlipVerticalImage);
   		aMenuItems[0].add(aMenuItem);
        
   		
        if (!isBTOImage)
        {   
			//------------
			// ROTATE 90
			//------------
			aMenuItem = new JMenuItem("Rotate 90\u00b0");
			// For Rotate(90), execute rotates by -90 degrees about Z, following the sign note
			// there.
			aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource( new Rotate(90), theSource));
			aMenuItem.setIcon(itsRotate90Image);	
			aMenuItems[0].add(aMenuItem);
			
			//------------
			// ROTATE 180
			//------------
			aMenuItem = new JMenuItem("Rotate 180\u00b0");
			aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource( new Rotate(180), theSource));
			aMenuItem.setIcon(itsRotate180Image);
			aMenuItems[0].add(aMenuItem);
			
			//------------
			// ROTATE 270
			//------------
			aMenuItem = new JMenuItem("Rotate 270\u00b0");
			aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource( new Rotate(270), theSource));
			aMenuItem.setIcon(itsRotate270Image);
			aMenuItems[0].add(aMenuItem);        
        }
     
        return aMenuItems;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void execute(Object theSource) 
	{
	    // Only an IOException from the render calls is caught and logged below.
	    try
	    {
    		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
    		if (aSeries3DWindow != null)
    		{
    		    RenderControl aRenderControl = aSeries3DWindow.getRenderControl();
    			if (aRenderControl != null)
    			{
    				// The cached parameters are changed in place and then sent back with
    				// setRenderParams.
    				RENDER_PARAMS aRenderParams = aRenderControl.getHdrcRenderParamsCached();
    				if (aRenderParams != null)
    				{
    				    if (itsFlip == Flip.NONE && itsRotation == 0)
    				    {
    				        //We are resetting the orientation to the default one.
    				        aRenderParams.setTransform(hdrcMath.getBaseTransformation(aRenderControl.getBaseOrientation()));
    				    }
    				    else
    				    {
					    	// A horizontal flip negates the X axis vector and a vertical flip
					    	// negates the Y axis vector, which mirrors the model along that
					    	// direction.
					    	if (itsFlip != Flip.NONE)
					    	{
		    					if (itsFlip == Flip.HORIZONTAL)
		    					    aRenderParams.getTransform().setXVector(aRenderParams.getTransform().getXVector().scale(-1.0));
		    					else
		    					    aRenderParams.getTransform().setYVector(aRenderParams.getTransform().getYVector().scale(-1.0));
		    				}
      					    // For example, Rotate(90) passes Math.toRadians(-90), about -1.5708
      					    // radians, with the axis "Z".
      					    if (itsRotation > 0)
      					    {
      					        // For FOVIA, the Z axis is pointing in the opposite direction of the image console for both 2D and 3D (good)
                                // so we need to flip the direction of the rotation.
                                MATRIX44D aRotationMatrix = Render3dUtils.getRotationMatrix(aRenderControl, Math.toRadians(-itsRotation), "Z");
                                // The matrix from getRotationMatrix becomes the whole transform.
                                aRenderParams.setTransform(aRotationMatrix);
      					    }
    				    }
    					// This is the same mask value that mouseDragged sends.
    					aRenderParams.setMask(62);
    					aRenderControl.asHdrcRenderControl().setRenderParams(aRenderParams, false);
    					// The parameters are set with false and then followed by an explicit final
    					// render.
    					aRenderControl.asHdrcRenderControl().renderFinal();
    				}
	            }
	            else
	            {
	                itsLogger.error("Unable to perform requested rotation operation. Unavailable render control.");
	            }
	        }
            else
            {
                itsLogger.error("Unable to perform requested rotation operation. Cannot find 3D window.");
            }
	    }
	    catch (IOException anException)
	    {
            itsLogger.error("Unable to perform requested rotation operation due to fovia issue (" + anException.getLocalizedMessage() + ")", anException);
	    }
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @param theMouseEvent
	 * @param theSource
	 */
	@Override
	public void mousePressed(MouseEvent theMouseEvent, Object theSource)
	{
		// The base handling runs first, before the transform and start point are captured.
		super.mousePressed(theMouseEvent, theSource);

		AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
		if (aSeries3DWindow != null)
		{
		    RenderControl renderControl = aSeries3DWindow.getRenderControl();
		    if (renderControl != null)
		    {
		        RENDER_PARAMS aRenderParams = renderControl.getHdrcRenderParamsCached();
				// This is overwritten on every press, so each drag starts from the transform that
				// is current at that press.
				itsTransformMatrix = aRenderParams.getTransform();
				itsStartX = theMouseEvent.getX();
				itsStartY = theMouseEvent.getY();
		    }
		    else 
		    {
		        itsLogger.error("Unable to perform requested rotation operation. Unavailable render control.");
            }
		}
        else
        {
            itsLogger.error("Unable to perform requested rotation operation. Cannot find 3D window.");
        }
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @param theMouseEvent
	 * @param theSource
	 */
	@Override
	public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
	{
		// The final render happens only on release, because mouseDragged sends parameters without
		// calling renderFinal.
		super.mouseReleased(theMouseEvent, theSource);
		try
        {
    		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
    		if (series3DWindow != null)
    		{
    		    RenderControl renderControl = series3DWindow.getRenderControl();
    			if (renderControl != null)
    			{
    				renderControl.asHdrcRenderControl().renderFinal();
    			}
    			else 
    			{
    	            itsLogger.error("Unable to perform requested rotation operation. Unavailable render control.");
                }
            }
            else
            {
                itsLogger.error("Unable to perform requested rotation operation. Cannot find 3D window.");
            }
        }
        catch (IOException anException)
        {
            itsLogger.error("Unable to perform requested rotation operation (" + anException.getLocalizedMessage() + ")", anException);
        }
        // The start point is cleared after the render attempt, whether or not it succeeded.
        itsStartX = 0;
		itsStartY = 0;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @param theEvent
	 * @param theSource
	 */
	@Override
	public void mouseDragged(MouseEvent theEvent, Object theSource)
	{
		super.mouseDragged(theEvent, theSource);

		AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
		if (aSeries3DWindow != null)
		{
		    RenderControl aRenderControl = aSeries3DWindow.getRenderControl();
			if (aRenderControl != null)
			{
				int deltaX = itsStartX - theEvent.getX();
				int deltaY = itsStartY - theEvent.getY();
				
				// These are fresh parameters that carry only the mask and the transform, rather
				// than the cached set that execute edits.
				RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
				MATRIX44D aNewMatrix = null;
				// work on a copy so that the shared identity matrix is not modified
				MATRIX44D aTransformMatrix = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
						
				aTransformMatrix.m14 = deltaX;
				aTransformMatrix.m24 = deltaY;
	
				// The trackball radius is the distance from the centre to a corner; for a 400x300
				// component the centre is (200,150) and the radius is sqrt(200²+150²) = 250.
				Point ptCenter = new Point(theEvent.getComponent().getWidth() / 2, theEvent.getComponent().getHeight() / 2);
				QUATD q = hdrcMath.bmlQuatFromTrackBallPoints(ptCenter,theEvent.getPoint(),new Point(itsStartX,itsStartY),Math.sqrt(ptCenter.getX()*ptCenter.getX()+ptCenter.getY()*ptCenter.getY()));
				// A null quaternion sends nothing for this event, so the model stays at the last
				// transform that was sent.
				if (null != q)
				{
					aTransformMatrix = hdrcMath.bmlQuatToMatrix(q);
					// The rotation is composed with the transform taken at press time, so each
					// event gives the whole rotation since the press.
					aNewMatrix = itsTransformMatrix.mul(aTransformMatrix);
					
					aRenderParams.setMask(62);
					aRenderParams.setTransform(aNewMatrix);
					try
                    {
					    // No renderFinal is called here; mouseReleased issues it when the drag
					    // ends.
					    aRenderControl.setHdrcRenderParams(aRenderParams);
                    }
                    catch (IOException anException)
                    {
                        itsLogger.error("Unable to perform requested rotation operation (" + anException.getLocalizedMessage() + ")", anException);
                    }
				}
			}
            else
            {
                itsLogger.error("Unable to perform requested rotation operation. Unavailable render control.");
            }
		}
        else
        {
            itsLogger.error("Unable to perform requested rotation operation. Cannot find 3D window.");
        }
	}  
}
