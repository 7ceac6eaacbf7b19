package com.torvodor.viewer.render3d;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Control class for all screen captures produced by any mprpanel.
 */
public interface RenderControl {

  /** version of Render Control parameter XML wrapper */
  public static final String RENDER_PARAM_XML_WRAPPER_VERSION = "0.2";

  // NOTE: There is the concept of a max zoom factor, as well as a max zoom :-)
  public static final int MAX_ZOOM_PERCENTAGE = 500; // Max size will be 5 times un-zoomed size
  /**
   * Zoom limits are percentages of the un-zoomed size, so allowed factors run from 0.25 to 5.0,
   * with 100 meaning no zoom.
   */
  public static final int MIN_ZOOM_PERCENTAGE = 25; // Min size will be quarter of un-zoomed size
  
  //Standard orientations
  public static final Orientation3D AXIAL_ORIENTATION = Orientation3D.INFERIOR;
  /**
   * Since isInSamePlane matches an opposite whichever member it is called on,
   * RIGHT.isInSamePlane(SAGITTAL_ORIENTATION) and
   * SAGITTAL_ORIENTATION.isInSamePlane(RIGHT) are both true. The axial constant behaves the same with
   * SUPERIOR, and the coronal constant, ANTERIOR, also matches POSTERIOR when called on. Operand
   * order therefore does not matter when comparing against these constants.
   */
  public static final Orientation3D SAGITTAL_ORIENTATION = Orientation3D.LEFT;
  public static final Orientation3D CORONAL_ORIENTATION = Orientation3D.ANTERIOR;
  /**
   * ALIGNED and UNKNOWN have no opposite, so in isInSamePlane they only ever match themselves.
   */
  public static final Orientation3D ALIGNED_ORIENTATION = Orientation3D.ALIGNED;
  public static final Orientation3D UNSPECIFIED_ORIENTATION = Orientation3D.UNKNOWN;
  /**
   * Declaration order fixes ordinal() and values(), so reordering the members changes anything
   * that relies on either.
   */
  public enum Orientation3D {
    ANTERIOR,
    POSTERIOR,
    RIGHT,
    LEFT,
    SUPERIOR,
    INFERIOR,
    ALIGNED,
    UNKNOWN;
    
    /**
     * Orientations that are in an opposing plane should be equal.
     * 
     * @param theOrientation 
     * @return true if same overall orientation
     */
    public boolean isInSamePlane(Orientation3D theOrientation) {
      // Each member of a pair matches its opposite.
      // ANTERIOR.isInSamePlane(POSTERIOR) and POSTERIOR.isInSamePlane(ANTERIOR) are both true,
      // and likewise RIGHT with LEFT and SUPERIOR with INFERIOR.
      return( this == theOrientation
          || (this == ANTERIOR && theOrientation == POSTERIOR)
          || (this == POSTERIOR && theOrientation == ANTERIOR)
          || (this == RIGHT && theOrientation == LEFT)
          || (this == LEFT && theOrientation == RIGHT)
          || (this == SUPERIOR && theOrientation == INFERIOR) 
          || (this == INFERIOR && theOrientation == SUPERIOR)
          );

    }
  }

  /** 
   * Is the control initialized.
   * @return boolean whether the render control has been initialized
   */
  public boolean isInitialized();

  /** 
   * Get this as a hdrc render control.
   * @return control as a hdrc render control
   */
  public hdrcRenderControl asHdrcRenderControl();
  
  /** 
   * Get Engine Context as a hdrc render context.
   * @return hdrcRenderEngineContext holding engine context
   */
  public hdrcRenderEngineContext getHdrcRenderEngineContext();
  
  /**
   * Sets the desired render parameters onto one or more of the viewers.  
   * 
   * @param theParams new render parameters
   * @return the return code from the CVR renderer
   * @throws IOException when a communication error occurs with the CVR server
   * 
   */
  public int setHdrcRenderParams(RENDER_PARAMS theParams) throws IOException;
  
  /**
   * Sets the desired render parameters onto one or more of the viewers.  
   * 
   * @param theParams new render parameters
   * @param theUpdateCache flag is algorithm/illumination may be called with different rendering parameters (e.g.,
   * 					   when changing between rendering algorithms)
   * @return the return code from the CVR renderer
   * @throws IOException when a communication error occurs with the CVR server
   * 
   */
  public int setHdrcRenderParams(RENDER_PARAMS theParams, boolean theUpdateCache) throws IOException;

  /**
   * Gets current render params for this viewer.  If there is any pending command this method will block 
   * until that command is processed and the render params is given back to the caller once it is returned
   * from the CVR server
   * 
   * @return current render parameters from CVR server
   * @throws IOException 
   */
  public RENDER_PARAMS getHdrcRenderParams() throws IOException;

  
  
  /**
   * This is a separate method from getHdrcRenderParams() because it does not execute a blocking request to get the
   * render parameters from CVR, instea it caches the data on the viewer and will return it.  It can thus be called
   * from the paintAnnotations() method of the viewers that use the call - it's the basis of getting any final
   * information about what has happened in a CVR rendered viewer from the annotation side, or in general when NOT
   * using a separate control thread like commandbuffer.
   * 
   * @return RENDER_PARAMS
   */
  public RENDER_PARAMS getHdrcRenderParamsCached();
  
  /**
   * Declares no IOException, unlike getHdrcRenderParams, matching getHdrcRenderParamsCached.
   */
  public VOLUME_DATA_PARAMS getHdrcVolumeDataParamsCached();

  /**
   * Set the base orientation for the viewer.  Before setting the base orientation to a new value, check to see that
   * it is really different.  Keep in mind that equivalent opposite orientations will be considered EQUAL.  Thus a 
   * orientation of Orientation.LEFT will consider itself equal to ORientation.RIGHT!  This might be a bug or in
   * order to support 180 rotation requests, but just understand...
   *  
   * @param theOrientation New desired base orientation for this viewer
   * @param theApplyNow flag to have CVR call immediately, (true) otherwise (false) just set base orientation
   */
  public void setBaseOrientation(Orientation3D theOrientation, boolean theApplyNow);
  
  /**
   * Returns the base orientation of the current volume.  This is NOT the current perspective orientation of the
   * flipped window (@see getCurrentOrientation()), but rather the base orientation from which the flipped orientation
   * will depend.  For example, if the base orientation for this volume is ANTERIOR, and this window has been flipped
   * 180 degrees then the dicom orientation limits displayed in the flipped window will be POSTERIOR to ANTERIOR which
   * is opposite to a unflipped window.
   * 
   * @see setBaseOrientation
   * 
   * @return
   */
  public Orientation3D getBaseOrientation();
  
  
  /**
   * Whether this render control belongs to a cloned window
   * @return
   */
  public boolean isClonedWindow();
  public boolean isGroupedWindow();
  
  /**
   * Sets the render context along with immediate apply of actual render params used by cvr
   * @param renderContext
   * @param granularRenderParams
   */
  public void setRenderContext(RenderContext renderContext, RENDER_PARAMS granularRenderParams);

  /**
   * Return the render context for the current volume data set 
   * 
   * @return render context
   */
  public RenderContext getRenderContext();
  
  
  /**
   * Writes controllers xml specific data (like center/fill mode, rendermode, etc.) to XML stream.  This should only
   * be called as part of the writing out of a current study.
   * 
   * @param theXmlPrintStream stream to write to
   */
  public void writeXML(XMLPrintStream theXmlPrintStream);
  
  /**
   * Grab image from CVR, usually off screen as specified by parm theOffscreen
   * 
   * @param theOffScreen
   * @return
   * @throws IOException 
   */
  public BufferedImage getOffScreenRenderedImage(boolean theOffScreen) throws IOException;
  
  /**
   * Sets or resets the center and fill mode for the given viewer without specifying an orientation to jump to.  If
   * the center and fill mode is being set, the current orientation of the patient volume within in the viewer will
   * be retained.
   * 
   * @param theCenterAndFillFlag mode flag
   */
  public void setCenterAndFillMode(boolean theCenterAndFillFlag);
  
  /**
   * Sets center and fill mode with an orientation to which to jump.  Also used when disabling center and fill to 
   * revert back to the 'orientation' originally set.
   * 
   * @param theCenterAndFillFlag mode flag
   * @param theOrientationJumpToForFillMode
   */
  public void setCenterAndFillMode(boolean theCenterAndFillFlag, Orientation3D theOrientationJumpToForFillMode);
  
  /**
   * Gets whether center and fill is turned on.
   * 
   * @return mode flag
   */
  public boolean getCenterAndFillMode();
  
  /**
   * Returns our fill mode orientation we will try to jump to, use only when getCenterAndFillMode is true.
   * 
   * @return orientation 
   */
  public Orientation3D getOrientationForFillMode();
  
  /**
   * Actually sets the current base orientation, relative to the flipped windows current orientation, that is the 
   * current orientation of the volume within this viewer.  This is a convenience method that does the grunt work
   * of building the correct dicom limits string that the renderer needs.
   * <br>
   * NOTE: Only called internally, might better be 'private' if our java interface would allow it.
   * 
   * @param theOrientation new orientation to set
   */
  public void setCurrentOrientation(Orientation3D theOrientation);
  
  
  /** 
   * Is the given transformation matrix valid?
   * 
   * @param theMatrix
   * @return true when transformation valid (this is a non-scale valid check)
   */
  public boolean isValidTransformation(MATRIX44D theMatrix);
  
  /** 
   * Is the given transformation matrix valid?
   * 
   * @param theMatrix
   * @param theApplyColumnLengths whether the column length should be applied to the matrix check
   * @return true when transformation valid
   */
  public boolean isValidTransformation(MATRIX44D theMatrix, boolean theApplyColumnLengths);

  // Multiple Volume Functional Feature Support
  public void setCvrInFullVolume(boolean theCvrInFullVolumeFlag);
  /**
   * Reads the flag set by setCvrInFullVolume.
   */
  public boolean getCvrInFullVolume();
  
  
  /**
   * Get voxel value for (x,y) screen coordinates of the probe.
   * 
   * @param thePoint
   * @return
   */
  public String getValuesForProbe(Point thePoint);
 
  /**
   * Get the ROI statistics of a rectangular ROI region
   * @param theTopLeftPoint
   * @param theBotLeftPoint
   * @param theBotRightPoint
   * @param theTopRightPoint
   * @return
   */
  public String getROIStatistics(Point theTopLeftPoint, Point theBotLeftPoint,
		  						 Point theBotRightPoint, Point theTopRightPoint);
  
  /**
   * Get the pixel values within a ellipse
   * 
   * @param theCenterPoint
   * @param theWidthPoint
   * @param theHeightPoint
   * @param theAnglePoint
   * @return
   */
  public int[] getPixelValuesInEllipse(Point theCenterPoint, Point theWidthPoint,
		  							   Point theHeightPoint, Point theAnglePoint);

  /**
   * Set the border highlight flag.
   * 
   * @param theBorderHighlightFlag
   */
  public void setBorderHighlight(boolean theBorderHighlightFlag);
  
  /**
   * Computes the transformation matrix to apply for the given zoom.
   * 
   * @param theZoomType
   * @param theZoomFactor
   * @param theWindowSize
   * @return
   */
  public MATRIX44D transformationToBeApplied(Zoom.ZoomType theZoomType, double theZoomFactor,
  			Dimension theWindowSize);
   
  /**
   * Clean up this render control and all pointers to itself and the
   * family held by theSeriesWindow
   * 
   * @param theSeriesWindow
   * @param theAllFamilyFlag within group or not
   */
  public void dispose(AbstractSeries3DWindow theSeriesWindow, boolean theAllFamilyFlag);
}
