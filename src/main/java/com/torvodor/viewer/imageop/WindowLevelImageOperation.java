package com.torvodor.viewer.imageop;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.EnhancedMultiFrameModule;
import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.container.AbstractSeries2DWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;

import org.apache.log4j.Logger;

/**
 *
 * A command class to apply window/level information to the active
 * image in the selected series
 *
 */
public class WindowLevelImageOperation extends ImageOperation {
  private static final Logger itsLogger = Logger.getLogger(WindowLevelImageOperation.class);
  public enum WindowLevelType {SYSTEM_GENERATED, MANUAL, AUTO};

  private long itsWindowValue = 0;
  private long itsLevelValue = 0;
  private boolean itsGrabLastManualWL = false;
  private WindowLevelType itsWLType = WindowLevelType.SYSTEM_GENERATED;
  private boolean itsClampWL = true;
  private boolean itsVoiLutAvailable = false;

  public static final String SYSTEMGENERATEDWL = "SystemGenerated";
  public static final String AUTOWL = "Auto";

  /**
   * Constructor
   * @param theImageWindow
   * @param theForceRepaint
   */
  public WindowLevelImageOperation (ImageWindow theImageWindow, boolean theForceRepaint) {
    // With zero deltas the operation starts from the current width and center of the presentation
    // state.
    this(theImageWindow, 0, 0, false, theForceRepaint, WindowLevelType.MANUAL);
  }

  /**
   * Constructor
   * @param theImageWindow
   * @param theForceRepaint
   * @param theWindowLevelType
   */
  public WindowLevelImageOperation (final ImageWindow theImageWindow, final boolean theForceRepaint, final WindowLevelType theWindowLevelType) {
    this(theImageWindow, 0, 0, false, theForceRepaint, theWindowLevelType);
  }

  /**
   * Constructor
   * @param theImageWindow
   * @param theWidthDelta
   * @param theCenterDelta
   * @param theForceRepaint
   */
  public WindowLevelImageOperation (final ImageWindow theImageWindow,
      final int theWidthDelta, final int theCenterDelta,
      final boolean theForceRepaint) {
    this(theImageWindow, theWidthDelta, theCenterDelta, false, theForceRepaint, WindowLevelType.MANUAL);
  }

  /**
   * Constructor
   * @param theImageWindow
   * @param theWidthDelta
   * @param theCenterDelta
   * @param theUseRange - if true, theWidthDelta & theCenterDelta represent windowRange Delta
   * @param theForceRepaint
   */
  public WindowLevelImageOperation (final ImageWindow theImageWindow,
      final int theWidthDelta, final int theCenterDelta,
      final boolean theUseRange, final boolean theForceRepaint) {
    this(theImageWindow, theWidthDelta, theCenterDelta, theUseRange, theForceRepaint, WindowLevelType.MANUAL);
  }

  /**
   * Constructor that takes the current window width and level and adds the deltas.
   * @param theImageWindow
   * @param theWidthDelta integer value by which to change current width.
   * @param theCenterDelta integer value by which to change current level.
   * @param theUseRange - if true, theWidthDelta & theCenterDelta represent windowRange Delta
   * @param theForceRepaint
   * @param theWindowLevelType
   */
  private WindowLevelImageOperation (final ImageWindow theImageWindow,
      final int theWidthDelta, final int theCenterDelta,
      final boolean theUseRange, final boolean theForceRepaint, final WindowLevelType theWindowLevelType) {
    super(theImageWindow, theForceRepaint);

    // Without a presentation state the values stay 0 and the type stays SYSTEM_GENERATED, whatever
    // type was passed in.
    PresentationState aPresentationState = theImageWindow.getPresentationState();
    if (aPresentationState != null) {
      itsVoiLutAvailable = aPresentationState.isVOILUTAvailable(theImageWindow.getImageModel());
      // The user-changed flag is set unless a VOI LUT is available and this operation is system
      // generated; execute() later overwrites it from the VOI LUT selection.
      aPresentationState.setUserChangedWindowLevel(!itsVoiLutAvailable ||
          !theWindowLevelType.equals(WindowLevelType.SYSTEM_GENERATED));
      // We don't set userChangeWL for System generated window level when VOILUT is available,
      // so clear out any VOILUT selection instead.
      if (itsVoiLutAvailable && theWindowLevelType == WindowLevelType.SYSTEM_GENERATED) {
        aPresentationState.setVOILUTSelection(0);
        aPresentationState.setVOILUTPreset(null);
      }
      double width = aPresentationState.getWindowWidth();
      double center = aPresentationState.getWindowCenter();

      if (theUseRange) {
        // theWidthDelta and theCenterDelta define the delta in the range
        double lower = (center - (width/2));
        double upper = (center + (width/2));
        lower += theCenterDelta;
        upper += theWidthDelta;
        // In range mode the center delta moves the lower bound and the width delta moves the upper
        // bound, then width and level are rebuilt from the new bounds. For width 400 and center 40
        // the bounds are -160 and 240; deltas of 20 and 10 give -150 and 260, so width 410 and
        // level 55. The casts truncate toward zero.
        itsWindowValue = (int) (upper - lower);
        itsLevelValue = (int)((lower + upper) / 2.0);
      } else {
        // theWidthDelta and theCenterDelta define the delta in values of width and center
        itsWindowValue = (int)(width + theWidthDelta);
        itsLevelValue = (int)(center + theCenterDelta);
      }

      itsWLType = theWindowLevelType;
    }
  }

  /**
   * Shorthand that neither records the last manual window/level nor clamps.
   */
  public void setWindowLevel (final long theWindow, final long theLevel, final WindowLevelType theWindowLevelType) {
    setWindowLevel(theWindow, theLevel, false, theWindowLevelType);
  }

  @Override
  public void execute(Object source) {
    // Key image windows are never changed here, only logged. Any other source must be an
    // ImageWindow, or the cast throws ClassCastException.
    if (source instanceof KeyImageWindow || source instanceof SeriesKeyImageWindow) {
      itsLogger.debug("Trying to apply window level on KeyImageWindow");
    } else {
      ImageWindow imageWindow = (ImageWindow)source;
      PresentationState imageFrameIPS =
        imageWindow.getPresentationState();
      if (imageFrameIPS != null)
      {
        PresentationState aPresentationState = imageWindow.getPresentationState();
        AbstractSeriesWindow aSeriesWindow  = imageWindow.getSeriesWindow();

        // Window/level values are applied only for 2D series windows; other series windows get
        // only the last-manual grab and the base-class execute.
        if(aSeriesWindow instanceof AbstractSeries2DWindow) {
          AbstractSeries2DWindow aSeries2dWindow = ((AbstractSeries2DWindow) aSeriesWindow);
          // unless window/level is manipulated per image, it is shared across series
          if(!(aSeries2dWindow.isImageLevelManipulation())) {
            if(itsWLType == WindowLevelType.MANUAL)
            {
              // Manual changes are shared across the series; system-generated and auto modes stop
              // sharing and record their mode in the series window instead.
              aSeries2dWindow.updateAndShareWindowLevel(aPresentationState, itsWLType);
            }
            else
            {
              aSeries2dWindow.unshareWindowLevelAttribute();
              if(itsWLType == WindowLevelType.SYSTEM_GENERATED)
              {
                aSeries2dWindow.setWindowLevelMode(WindowLevelMenu.SYSTEMGENERATEDWL);
              }
              else if(itsWLType == WindowLevelType.AUTO)
              {
                aSeries2dWindow.setWindowLevelMode(WindowLevelMenu.AUTOWL);
              }
            }
          }

          // User changed windowlevel is only set when no VOI LUT is selected.
          aPresentationState.setUserChangedWindowLevel(aPresentationState.getVOILUTSelection() == -1);

          // The three-argument form also receives the image window for clamping. itsClampWL starts
          // true, but every setWindowLevel overload except the five-argument one sets it to false.
          if(itsClampWL) {
            aPresentationState.setWindowLevel(itsWindowValue, itsLevelValue, imageWindow);
          }
          else {
            aPresentationState.setWindowLevel(itsWindowValue, itsLevelValue);
          }
        }
        // This runs after the new values have been put into the presentation state.
        if (itsGrabLastManualWL) {
          aPresentationState.setLastManualWindowLevel();
        }
        super.execute(source);
      }
      else
        itsLogger.warn("execute() encountered undefined Presentation State");
    }
  }

  @Override
  public boolean hasToggleState() {
    return true;
  }

  /**
   * Set the window level values.
   * @param theWindow the window value to use
   * @param theLevel the level value to use
   * @param theGrabLastManualWL flag that determines whether to store away the current window/level settings
   * @param theWindowLevelType the window level type
   */
  public void setWindowLevel (final long theWindow, final long theLevel,
      final boolean theGrabLastManualWL, final WindowLevelType theWindowLevelType) {
    setWindowLevel(theWindow, theLevel, theGrabLastManualWL, theWindowLevelType, false);
  }

  /**
   * Set the window level values.
   * @param theWindow the window value to use
   * @param theLevel the level value to use
   * @param theGrabLastManualWL flag that determines whether to store away the current window/level settings
   * @param theWindowLevelType the window level type
   * @param theClampFlag flag to signal "clamping" of input window/level values
   */
  public void setWindowLevel (final long theWindow, final long theLevel,
      final boolean theGrabLastManualWL, final WindowLevelType theWindowLevelType,
      final boolean theClampFlag) {
    // Replaces everything set at construction, including the type and the clamp flag.
    itsWindowValue = theWindow;
    itsLevelValue = theLevel;
    itsGrabLastManualWL = theGrabLastManualWL;
    itsWLType = theWindowLevelType;
    itsClampWL = theClampFlag;
  }

  /**
   * Brings the window/level back to the system defined default window/level
   * pair. If none exists, does nothing
   */
  public void applyDefaultSystemGeneratedWindowLevel(ImageWindow theSelectedImageWindow) {
  try {
    // Use the image's System Generated Window Level if it exists

    final int aWLValues[] = new int[2];
    final AMBufferRenderer aBufferRenderer = theSelectedImageWindow.getRenderer();
    final AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
    // The renderer fills the array with width then center and returns false when it has no
    // system-generated pair, in which case nothing changes.
    if(aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues))
    {
      if(aSeriesWindow instanceof Series2DWindow) {
        ((Series2DWindow)aSeriesWindow).setSelectedWindowLevelPresetName("SystemGenerated_");
      }
      setWindowLevel(aWLValues[0],aWLValues[1],false, WindowLevelType.SYSTEM_GENERATED);
      PresentationState aPresentationState = theSelectedImageWindow.getPresentationState();
      // itsVoiLutAvailable reflects the image window given at construction. Resetting the
      // selection to 0 makes execute() treat the change as not user made, since that flag follows
      // a selection of -1.
      if (itsVoiLutAvailable) {
        aPresentationState.setVOILUTSelection(0);
        aPresentationState.setVOILUTPreset(null);
      }
      execute(theSelectedImageWindow);
    }
  }
  catch (RendererFatalException anException)
  {
    // Fatal renderer errors are passed on to the renderer's handler; non-fatal ones are only
    // logged.
    itsLogger.fatal("actionPerformed : Caught Renderer Fatal Exception", anException);
    TorvodorNativeRenderer.handleFatalException(anException);
  }
  catch (RendererException anException)
  {
    itsLogger.error("actionPerformed : Caught Renderer Exception", anException);
  }
  }

  /**
   * Brings the window/level back to the last manual (user defined) window/level
   * pair. If none exists (or if it's flagged invalid), does nothing
   */
  public void applyLastManualWindowLevel(ImageWindow theSelectedImageWindow) {
    final WindowLevelType aWindowLevelType =
        WindowLevelType.MANUAL;
    PresentationState aPresentationState = theSelectedImageWindow.getPresentationState();
    if (aPresentationState != null) {
      final WindowLevel aLastManualWindowLevel =
          aPresentationState.getLastManualWindowLevel();
      // -1 marks a missing value, so a stored width or center whose integer part is -1 is skipped
      // as well.
      int aWindowWidth = -1;
      int aWindowCenter = -1;
      if (aLastManualWindowLevel != null) {
        aWindowWidth = (int)aLastManualWindowLevel.getWindowWidth();
        aWindowCenter = (int)aLastManualWindowLevel.getWindowCenter();
      }
      if ((aWindowCenter != -1) && (aWindowWidth != -1)) {
        setWindowLevel(aWindowWidth, aWindowCenter,
            aWindowLevelType);
        execute(theSelectedImageWindow);
      }
    }
    // Make sure that the selected windowlevel preset name is also properly set
    final AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
    // The preset name is cleared even when no last manual pair was applied.
    if (aSeriesWindow instanceof Series2DWindow) {
      ((Series2DWindow)aSeriesWindow).setSelectedWindowLevelPresetName(null);
    }
  }

  /**
   * Applies the renderer's automatically generated windowlevel
   */
  public void applyAutoWindowLevel(ImageWindow theSelectedImageWindow) {
    try {
      final AMBufferRenderer aBufferRenderer = theSelectedImageWindow.getRenderer();
      final int aWLValues[] = new int[2];
      final AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
      if(aBufferRenderer.getAutoGeneratedWindowLevel(aWLValues)) {
        if (aSeriesWindow instanceof Series2DWindow) {
          ((Series2DWindow)aSeriesWindow).setSelectedWindowLevelPresetName(AUTOWL);
        }
        setWindowLevel(aWLValues[0], aWLValues[1], false, WindowLevelType.AUTO);
        execute(theSelectedImageWindow);
      }
    } catch (RendererFatalException anException) {
      itsLogger.fatal("actionPerformed : Caught Renderer Fatal Exception", anException);
      TorvodorNativeRenderer.handleFatalException(anException);
    } catch (RendererException anException) {
      itsLogger.error("actionPerformed : Caught Renderer Exception", anException);
    }
  }

  /**
   * From given system preset, retrieve window/level information
   * @param theDICOMObject
   * @param theSystemPresetName the name of the preset
   * @return int[] index 0 is window, index 1 is level
   */
  public static int[] getPresetWindowLevel (DICOMDataObjectProxy theDICOMObject,
                                            String theSystemPresetName) {
    // Returns null for a null object, a missing explanation, a name not in the explanation, a
    // missing width or center, or a proxy exception; otherwise {window, level}, truncated to int.
    if (theDICOMObject == null) {
      itsLogger.warn("getPresetWindowLevel: null DICOM Data Object");
      return null;
    }
    try {

      String aWindowCenterString = "";
      String aWindowWidthString = "";
      String anExplanationString = "";
      if (!Image.isEnhancedMultiFrameSOPClass(theDICOMObject.getString("SOPClassUID"))) {
        aWindowCenterString = theDICOMObject.getString("WindowCenter");
        aWindowWidthString = theDICOMObject.getString("WindowWidth");
        anExplanationString = theDICOMObject.getString("WindowCenterWidthExplanation");
      }
      // if enhanced multi-frame SOP class then check if the attributes are in the per-frame Functional Groups Sequence
      else {
        // Enhanced multi-frame objects are read from the first frame only.
        aWindowCenterString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
               "WindowCenter", theDICOMObject, 0);

        aWindowWidthString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
            "WindowWidth", theDICOMObject, 0);

        anExplanationString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
            "WindowCenterWidthExplanation", theDICOMObject, 0);
        // it is not clear what to do if no windowing information exists in the per-frame Functional Groups Sequence
        // if this is the case then use the windowing attributes from outside the sequence
        if (StringUtils.isNullOrEmpty(aWindowCenterString) && StringUtils.isNullOrEmpty(aWindowWidthString))
        {
          // The fallback applies only when both center and width are empty in the frame; the
          // explanation is then taken from the top level too, even if the frame had one.
          aWindowCenterString = theDICOMObject.getString("WindowCenter");
          aWindowWidthString = theDICOMObject.getString("WindowWidth");
          anExplanationString = theDICOMObject.getString("WindowCenterWidthExplanation");
        }
      }

      WindowCenter aWindowCenter = null;
      WindowWidth aWindowWidth = null;
      WindowCenterWidthExplanation aWindowCenterWidthExplanation = null;

      if (anExplanationString != null) {
          aWindowCenterWidthExplanation = new WindowCenterWidthExplanation(anExplanationString);
      }
      if (aWindowCenterWidthExplanation == null) {
          return null;
      }

      int aValueIndex = aWindowCenterWidthExplanation.getValueIndex(theSystemPresetName);
      // When the name is not found, width and center stay null and the method returns null below.
      if (aValueIndex != -1)
      {
          if (aWindowWidthString != null) {
              aWindowWidth = new WindowWidth(aWindowWidthString);
          }
          if (aWindowCenterString != null) {
            aWindowCenter = new WindowCenter(aWindowCenterString);
          }
      }
      if (aWindowWidth == null || aWindowCenter == null) {
          return null;
      }
      int aWindow = 0;
      int aLevel = 0;

      // One index selects both width and center, so the n-th explanation pairs with the n-th width
      // and n-th center.
      aWindow = (int) (aWindowWidth.getValue(aValueIndex));
      aLevel = (int) (aWindowCenter.getValue(aValueIndex));
      final int[] aWLValues = new int[2];
      aWLValues[0] = aWindow;
      aWLValues[1] = aLevel;
      return aWLValues;
    }
    catch (DICOMProxyException anException) {
      itsLogger.warn("getPresetWindowLevel: exception", anException);
      return null;
    }
  }

  /**
   * Gets the system generated VOI LUT preset from the DICOM data object
   *
   * @param theImage - The image whose data object we will be looking at
   * @param theIndex - The index to the sequence item we want to retrieve
   * @return the system generated voi lut to use for the provided index
   */
  public static String getSystemGeneratedVOILUT(Image theImage, int theIndex)
  {
    DICOMDataObjectProxy aDDO = null;
    DICOMDataObjectProxy aVOILUTSequence[] = null;
    int aVOILUTSeqItemsCount = 0;
    String aPresetName = "";

    // Returns "" when there is no DICOM object, no VOI LUT sequence, an empty sequence, or a proxy
    // exception.
    aDDO = theImage.getDICOMObject();
    if (aDDO != null)
    {
      try
      {
        aVOILUTSequence = aDDO.getSequence("VOILUTSequence");
        if(aVOILUTSequence != null)
        {
          // theIndex must be below the item count; an out-of-range index throws
          // ArrayIndexOutOfBoundsException, which is not caught here. Item 2 with no explanation
          // is named "VOI LUT - 2".
          aVOILUTSeqItemsCount = aVOILUTSequence.length;
          // if we have voi lut sequences defined in the image, we should use those.
          if (aVOILUTSeqItemsCount > 0)
          {
            //try to get the lut explanation if we have one.
            aPresetName = aVOILUTSequence[theIndex].getString("LUTExplanation");
            // if there is no LUT explanation, we set a default name.
            if (aPresetName == null || aPresetName.length() == 0)
              aPresetName = "VOI LUT - " + theIndex;
          }
        }
      } catch (DICOMProxyException anException) {
        itsLogger.warn(anException.getMessage(), anException);
      }
      finally
      {
        // Runs on every path, including after an exception.
        DICOMUtils.freeInstances(aVOILUTSequence);
      }
    }
    return aPresetName;
  }


  /**
   * Gets the system generated window center and window width preset from the DICOM data object
   *
   * @param theImage - The image whose data object we will be looking at
   * @param theIndex - The index to the element in the preset we want to retrieve.
   * @param theWLValues - the window level to use for this index. Can be null.
   * @return the system generated name to use for the provided index
   */
  public static String getSystemGeneratedCenterWidth(Image theImage, int theIndex, int[] theWLValues)
  {
    String aPresetName;

    try {
      // A negative index yields null, while a null image or DICOM object yields "" and any
      // exception yields "".
      if (theIndex < 0) {
        return null;
      }

      DICOMDataObjectProxy aDICOMObject = null;
      String aWindowCenterString = "";
      String aWindowWidthString = "";
      String anExplanationString = "";
      Integer systemGeneratedVoiLutCount = 0;

      if (theImage == null) {
        return "";
      }
      aDICOMObject = theImage.getDICOMObject();
      if (aDICOMObject == null) {
          return "";
      }
      if(!Image.isEnhancedMultiFrameSOPClass(aDICOMObject.getString("SOPClassUID"))) {
        aWindowCenterString = aDICOMObject.getString("WindowCenter");
        aWindowWidthString = aDICOMObject.getString("WindowWidth");
        anExplanationString = aDICOMObject.getString("WindowCenterWidthExplanation");
        // For single-frame objects the VOI LUT items take the first indices; for enhanced
        // multi-frame objects the count stays 0 and theIndex also selects the frame.
        DICOMDataObjectProxy[] aVOILUTSequence = aDICOMObject.getSequence("VOILUTSequence");
        if( aVOILUTSequence != null )
          systemGeneratedVoiLutCount = aVOILUTSequence.length;
        DICOMUtils.freeInstances(aVOILUTSequence);
      } else {
        aWindowCenterString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
               "WindowCenter", aDICOMObject, theIndex);
        aWindowWidthString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
               "WindowWidth", aDICOMObject, theIndex);

        anExplanationString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence",
               "WindowCenterWidthExplanation", aDICOMObject, theIndex);
        if (StringUtils.isNullOrEmpty(aWindowCenterString) && StringUtils.isNullOrEmpty(aWindowWidthString))
        {
          aWindowCenterString = aDICOMObject.getString("WindowCenter");
          aWindowWidthString = aDICOMObject.getString("WindowWidth");
          anExplanationString = aDICOMObject.getString("WindowCenterWidthExplanation");
        }
      }

      if((aWindowCenterString != null) && (aWindowWidthString != null))
      {
        WindowCenter aWindowCenter = new WindowCenter(aWindowCenterString);
        WindowWidth  aWindowWidth  = new WindowWidth(aWindowWidthString);

        // Indices below the VOI LUT count refer to VOI LUT items, the rest to center/width values
        if( theIndex < systemGeneratedVoiLutCount + aWindowCenter.getValueCount() && theIndex < systemGeneratedVoiLutCount + aWindowWidth.getValueCount() )
        {
          // VOI LUT items come first in the index space: with 2 VOI LUT items and 3 center/width
          // values, indices 0-1 are VOI LUTs and index 3 maps to value 1. theWLValues is left
          // untouched when the index is out of range for either list.
          final int aWindow = (int) (aWindowWidth.getValue(theIndex - systemGeneratedVoiLutCount));
          final int aLevel = (int) (aWindowCenter.getValue(theIndex - systemGeneratedVoiLutCount));

          // Take the WindowLevel values (if requested by caller)
          if (theWLValues != null)
          {
            theWLValues[0] = aWindow;
            theWLValues[1] = aLevel;
          }
        }
      }

      WindowCenterWidthExplanation aWindowCenterWidthExplanation;

      if (anExplanationString != null) {
        aWindowCenterWidthExplanation = new WindowCenterWidthExplanation(anExplanationString);
      } else {
        aWindowCenterWidthExplanation = new WindowCenterWidthExplanation("");
      }

      // The explanation is looked up with the same shifted index as the values, so names stay
      // aligned with their width and center.
      String aWindowWidthexplanationString = aWindowCenterWidthExplanation.getStringValue(theIndex - systemGeneratedVoiLutCount);
      aPresetName = aWindowWidthexplanationString != null? aWindowWidthexplanationString : "";
    } catch (Exception anException) {
      itsLogger.error("Caught exception while getting the system gennerated window level.", anException);
      aPresetName = "";
    }

    return aPresetName;
  }
}
