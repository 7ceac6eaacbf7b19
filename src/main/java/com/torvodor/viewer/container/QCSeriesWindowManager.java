package com.torvodor.viewer.container;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SaveMaskImageRequest;
import com.torvodor.viewer.model.SaveMaskImageRequestListener;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.AnnotationUtils;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.ui.QCTreeTablePanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Specialized container of series windows for the QC Editor
 */

public class QCSeriesWindowManager extends SeriesWindowManager
{
   private static final long serialVersionUID = 825980476492725294L;
   private static final Logger itsLogger = Logger
      .getLogger(QCSeriesWindowManager.class);
   private StudyIPS itsStudyIPS;
   /**
    * Maps a source Series Instance UID to its generated mask Series Instance UID, so repeated mask
    * saves of one source series reuse one UID for the lifetime of this manager.
    */
   private Map<String, String> itsQCMaskSeriesInstanceUIDMap = new HashMap<String, String>();
   /**
    * Same caching for the mask Series Number, keyed by the UID passed to getNewSeriesNumber.
    */
   private Map<String, Integer> itsQCMaskSeriesNumberMap = new HashMap<String, Integer>();

   /**
    * Constructor to initiliaze QCSeriesWindowManager to keep track of the two
    * Series in an Viewport of QC-Editor
    * 
    * @param theParentPanel
    *           <code>StudyWindow</code>
    */
   public QCSeriesWindowManager(final StudyWindow theParentPanel)
   {
      super(theParentPanel);
      Study aStudy = theParentPanel.getStudy();
      // Only an online study with at least one series, and no study node selected in the tree,
      // starts with a loaded series; every other case starts with two empty windows.
      if (QCViewerUtil.isOnlineStudy(aStudy) && aStudy.getSeriesCount() > 0)
      {
         if (QCTreeTablePanel.isStudyNodeSelected())
         {
            initializeEmptyViewPort();
         }
         else
         {
            // The initialize flag skips the save prompt, since no windows exist yet that could
            // hold unsaved changes.
            loadFirstSeries(aStudy, true);
         }
      }
      else
      {
         initializeEmptyViewPort();
      }
   }

   /**
    * factory method for Series2DWindow specially for QC viewport
    */
   private Series2DWindow createQCSeriesWindow(
      final Series theSeries, final boolean theLoadDefaultPS, final boolean isModifiableWindow)
   {
      ImageSet anImageSet = null;
      if (theSeries != null)
      {
         // Null while no layout has been set (first load from the constructor); a fresh ImageSet
         // is then built below.
         Series2DWindow[] aWindows = getQCSeriesWindows();
         if (aWindows != null)
         {
            Series2DWindow aFirstSeriesWindow = aWindows[1];
            anImageSet = aFirstSeriesWindow.getOwner().getStudyManager()
               .getImageSet(theSeries);
         }
      }
      // A new ImageSet is also built, rather than reusing the study manager's, for an MG series
      // with more than one image.
      if (theSeries != null && anImageSet == null
         || (anImageSet != null && theSeries.getModality().equals("MG") && theSeries
            .getImageCount() > 1))
      {
         anImageSet = new ImageSet(theSeries);
         // An empty image set is dropped so the window is created blank and named "null series
         // window".
         if (anImageSet.size() <= 0)
         {
            anImageSet = null;
         }
      }
      // The reference window passes true and so gets no stored presentation attributes; the
      // modifiable window passes false and gets all of them.
      final Series2DWindow newWindow = new Series2DWindow(this, anImageSet,
         (theLoadDefaultPS ? StudyIPS.NO_PRESENTATION_ATTRIBUTES
            : StudyIPS.ALL_PRESENTATION_ATTRIBUTES), isModifiableWindow);
      // The title falls back from the set description to the set number, then to this placeholder.
      String tmpName = "null series window";
      if (anImageSet != null && anImageSet.getImageSetDescription() != null)
      {
         tmpName = ClientDisplayUtils.formatDICOMTextString(anImageSet
            .getImageSetDescription());
      }
      else if (anImageSet != null)
      {
         tmpName = ClientDisplayUtils.formatDICOMTextString(anImageSet
            .getImageSetNumber());
      }
      newWindow.setName(tmpName);
      return newWindow;
   }

   /**
    * Loads given Series into both the Series windows on the QC View Port:
    * Positive/Modifiable windows
    * 
    * @param theSeries
    *           Series to load
    */
   public Series2DWindow[] loadSeries(final Series theSeries)
   {
      return loadSeries(theSeries, false);
   }
   
   /**
    * Loads given Series into both the Series windows on the QC View Port:
    * Positive/Modifiable windows
    * 
    * @param theSeries
    *           Series to load
    * @param theInitializeFlag
    *           initialize Flag
    */
   private Series2DWindow[] loadSeries(final Series theSeries, final boolean theInitializeFlag)
   {
      // start with blank window layout
      LayoutModel initLayout = new LayoutModel(1, 2);

      // The prompt must run before new windows replace the current ones, because it reads the
      // unsaved state of the current modifiable window.
      if (!theInitializeFlag)
      {
         // check if unsaved changes exists, and prompt user for saving the changes
         String theSeriesInstanceUID = theSeries != null ? theSeries
            .getSeriesInstanceUID() : null;
         // A null or empty UID, as when clearing the viewport, forces the prompt even if the
         // displayed series is gone from the study.
         promptToSaveChanges(theSeriesInstanceUID,
            StringUtils.isNullOrEmpty(theSeriesInstanceUID));
      }

      Series2DWindow[] aSeries = new Series2DWindow[2];
      // First Series window is for Reference Series
      aSeries[0] = createQCSeriesWindow(theSeries, true, false);
      // Reference window should never be editable
      aSeries[0].setModifyFlag(false);
     
      aSeries[1] = createQCSeriesWindow(theSeries, false, true);
      
      // Copy the Annotations from the previous Viewport
      DragAndDropWindow[] windows = getWindows();
      // Annotations are carried over only from the current modifiable window (index 1); the
      // reference window starts without them.
      if (windows != null && windows.length == 2)
      {
         if(windows[1] != null)
         {
            Series2DWindow modifiableSeriesWindow =  (Series2DWindow)windows[1];
            // Copy the Annotation items reference to the new window on the Viewport
            aSeries[1].setViewPortAnnotations(modifiableSeriesWindow.getViewPortAnnotations());            
         }
         
      }
      // free the image data of the current Series windows
      purgeQCSeriesWindows();
      setLayoutModel(aSeries, initLayout, true);

      return aSeries;
   }

   /**
    * Loads given Series into positive Series window
    * 
    * @param theStudy
    *           first available Series of the Study to load
    */
   public void loadFirstSeries(final Study theStudy)
   {
      loadFirstSeries(theStudy, false);
   }

   /**
    * Loads given Series into positive Series window
    * 
    * @param theStudy
    *           first available Series of the Study to load
    * @param theInitializeFlag
    *           initialize flag          
    */
   private void loadFirstSeries(final Study theStudy, final boolean theInitializeFlag)
   {
      SortableArrayList<Series> aSeriesList = theStudy.getSeriesList();
      // Checked only when assertions are enabled; otherwise an empty series list fails at get(0).
      assert aSeriesList.size() > 0;
      Series aFirstSeries = aSeriesList.get(0);


      if (!theInitializeFlag)
      {
         // check if unsaved changes exists, and prompt user for saving the
         // changes
         promptToSaveChanges(aFirstSeries.getSeriesInstanceUID());
      }
      loadSeries(aFirstSeries, theInitializeFlag);
   }

   /**
    * Checks if Series is already loaded into a Series Windows and if not loads
    * it in viewport and bring the Image to focus
    * 
    * @param theImage
    *           Iamge to focus
    */
   public void loadSeriesIfRequired(final Image theImage)
   {
      boolean isImageLoaded = false;

      Series2DWindow[] aWindows = getQCSeriesWindows();
      Series2DWindow aFirstSeriesWindow = aWindows[0];
      Series2DWindow aSecondSeriesWindow = aWindows[1];

      ReadOnlyImageSet aFirstImageSet = aFirstSeriesWindow.getImageSet();
      ReadOnlyImageSet aSecondImageSet = aSecondSeriesWindow.getImageSet();
      String aFirstSeriesInstanceUID = (aFirstImageSet != null
         && aFirstImageSet.getFirstImage() != null ? aFirstImageSet
         .getFirstImage().getOwner().getSeriesInstanceUID()
         : null);
      String aSecondSeriesInstanceUID = (aSecondImageSet != null
         && aSecondImageSet.getFirstImage() != null ? aSecondImageSet
         .getFirstImage().getOwner().getSeriesInstanceUID()
         : null);

      // The current windows are reused only when both show the same series as the image; UIDs are
      // compared ignoring case.
      if (aFirstSeriesInstanceUID != null && aSecondSeriesInstanceUID != null
         && aFirstSeriesInstanceUID.equalsIgnoreCase(aSecondSeriesInstanceUID)
         && aFirstSeriesInstanceUID.equalsIgnoreCase(theImage.getOwner()
            .getSeriesInstanceUID()))
      {
         // Both windows hold the same series, so the frame index found in the modifiable window's
         // set is applied to both.
         int aImageFrameIndex = aSecondImageSet.getImageFrameIndex(theImage, 0);
         aSecondSeriesWindow.requestImageFrameIndexChange(aImageFrameIndex,
            null, true, false);
         aFirstSeriesWindow.requestImageFrameIndexChange(aImageFrameIndex, null,
            true, false);
         isImageLoaded = true;
      }
      if (!isImageLoaded)
      {
         Series2DWindow[] aNewSeriesWindows = loadSeries(theImage.getOwner());
         if (aNewSeriesWindows.length == 2)
         {
            ReadOnlyImageSet aImageSet = aNewSeriesWindows[1].getImageSet();
            // Null when the series produced an empty image set; the new windows then keep their
            // default frame.
            if (aImageSet != null)
            {
               int aImageFrameIndex = aImageSet.getImageFrameIndex(theImage, 0);
               aNewSeriesWindows[1].requestImageFrameIndexChange(
                  aImageFrameIndex, null, true, false);
               aNewSeriesWindows[0].requestImageFrameIndexChange(
                  aImageFrameIndex, null, true, false);
            }
         }
      }
   }

   /**
    * Returns all Series Windows
    * 
    * @return all Series Windows
    */
   private Series2DWindow[] getQCSeriesWindows()
   {
      DragAndDropWindow[] aWindows = getWindows();
      // Null before any layout exists; callers that index the result directly need a layout to be
      // set.
      if (aWindows == null)
      {
         return null;
      }
      // These asserts run only with assertions enabled; without them, a window that is not a
      // Series2DWindow fails at the cast. By construction index 0 is the reference window and
      // index 1 the modifiable one.
      assert aWindows.length == 2;
      assert aWindows[0] instanceof Series2DWindow;
      assert aWindows[1] instanceof Series2DWindow;
      Series2DWindow[] aSeries2DWindows = { (Series2DWindow)aWindows[0],
         (Series2DWindow)aWindows[1] };
      return aSeries2DWindows;
   }

   /**
    * free up memory of image frames
    * 
    * @see com.torvodor.viewer.container.QCSeriesWindowManager#purgeQCSeriesWindows()
    */
   public void purgeQCSeriesWindows()
   {
      Series2DWindow[] aSeriesWindows = getQCSeriesWindows();
      if (aSeriesWindows == null) { return; }
      for (int i = 0; i < aSeriesWindows.length; i++)
      {
         ImageWindowManager anImageWindowManager = aSeriesWindows[i]
            .getImageWindowManager();
         if (anImageWindowManager != null)
         {
            DragAndDropWindow[] allImageWindows = anImageWindowManager
               .getWindows();
            if (allImageWindows != null)
            {
               for (int j = 0; j < allImageWindows.length; j++)
               {
                  // Only ImageWindow instances hold purgeable frame data; other window types are
                  // skipped.
                  if (allImageWindows[j] instanceof ImageWindow)
                  {
                     ((ImageWindow)allImageWindows[j]).purgeData();
                  }
               }
            }
         }
      }
   }
   
   
   

   /**
    * Sets the series data for the given series in all the Series windows opened
    * in QC Editor View Port
    * 
    * @param theReadOnlyImageSet
    *           <code>ReadOnlyImageSet</code> the readonly Image Series
    * @return the Series windows of the View Port
    */
   private Series2DWindow[] setSeriesData(
      final ReadOnlyImageSet theReadOnlyImageSet)
   {
      Series2DWindow[] aWindows = getQCSeriesWindows();
      Series2DWindow aFirstSeriesWindow = aWindows[0];
      Series2DWindow aSecondSeriesWindow = aWindows[1];
      // check if unsaved changes exists, and prompt user for saving the changes
      promptToSaveChanges(theReadOnlyImageSet.getFirstImage() != null
         && theReadOnlyImageSet.getFirstImage() != null ? theReadOnlyImageSet.getFirstImage().getOwner().getSeriesInstanceUID()
         : null);
      aFirstSeriesWindow.setSeriesData(theReadOnlyImageSet);
      // The reference window is forced back to read-only after every data change; the second
      // window keeps its modify flag.
      aFirstSeriesWindow.setModifyFlag(false);
      aFirstSeriesWindow.updateWindowTitle();

      aSecondSeriesWindow.setSeriesData(theReadOnlyImageSet);
      aSecondSeriesWindow.updateWindowTitle();
    return aWindows;
   }

   /**
    * clear series windows
    * 
    * @param theSeriesWindow
    *           series Window
    */
   /* (non-Javadoc)
    * @see com.torvodor.viewer.container.SeriesWindowManager#clearWindows(com.torvodor.viewer.container.AbstractSeriesWindow)
    */
   public void clearWindows(final AbstractSeriesWindow theSeriesWindow)
   {
      // The argument is ignored: loading a null series prompts with saving forced, then lays out
      // two blank windows.
      loadSeries(null);
   }

   /**
    * utility function to find the modifiable SeriesWindow in the viewport
    * 
    * @return modifiable Series WIndow
    */
   public Series2DWindow getModifiableSeriesWindow()
   {
      Series2DWindow[] aWindows = getQCSeriesWindows();
      Series2DWindow aFirstSeriesWindow = aWindows[0];
      Series2DWindow aSecondSeriesWindow = aWindows[1];
      // The first window is checked before the second; returns null when neither can be modified.
      if (aFirstSeriesWindow.canModify()) { return aFirstSeriesWindow; }
      if (aSecondSeriesWindow.canModify()) { return aSecondSeriesWindow; }
      return null;
   }

   /**
    * prompts the user to save the pending changes
    * 
    * @param theSeriesInstanceUID
    *           - Series Instance UID of the new Series
    */
   private void promptToSaveChanges(final String theSeriesInstanceUID)
   {
	   promptToSaveChanges(theSeriesInstanceUID, false);
   }
   
   /**
    * prompts the user to save the pending changes
    * 
    * @param theSeriesInstanceUID
    *           - Series Instance UID of the new Series
    */
   public void promptToSaveChanges(final String theSeriesInstanceUID,boolean canSaveSPWhenClosing)
   {
      Series2DWindow[] aWindows = getQCSeriesWindows();
      // Check the changes on the modifiable Series Window
      Series2DWindow aFirstSeriesWindow = aWindows[1];
      ReadOnlyImageSet anImageSet = aFirstSeriesWindow.getImageSet();
      // An empty modifiable window has nothing to save, so there is no prompt.
      if (anImageSet == null || anImageSet.getFirstImage() == null) { return; }

      // save if currently displayed series in view port is still available in
      // current study else ignore saving series presentations
      Study aStudy = anImageSet.getStudy();
      String aSeriesInstanceUID = anImageSet.getFirstImage().getOwner()
         .getSeriesInstanceUID();
      Series aSeries = null;
      if (aStudy != null)
      {
         aSeries = aStudy.getSeries(aSeriesInstanceUID);
      }

      // Prompt when saving is forced, or when the displayed series still exists in its study and
      // differs from the incoming one; in both cases there must be unsaved changes and the user
      // must be allowed to edit annotations.
      if ((canSaveSPWhenClosing || (aSeries != null 
         && !anImageSet.getFirstImage().getOwner().getSeriesInstanceUID().equals(
            theSeriesInstanceUID))) && aFirstSeriesWindow.
            isUnsavedChangesExists()&& AnnotationUtils
            .userCanEditAndSaveAnnotations(
               aFirstSeriesWindow.getOwner().getStudyManager(),
               anImageSet.getStudy().getStudyInstanceUID()))
      {
         Runnable aRunnable = new Runnable()
         {
            public void run()
            {
               String aPromptWindowTitle = "Confirm to save Presentation";
               String aPromptDialogue = "The existing Series in Viewport has unsaved changes.\n Do you want to save the Presentation changes?";
               String[] anOptions = new String[]
               { "Save Presentations", "Don't Save" };
               int aResult = JOptionPane.showOptionDialog(
                  QCSeriesWindowManager.this, aPromptDialogue,
                  aPromptWindowTitle, JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE, null, anOptions, anOptions[0]);
               // Closing the dialog returns CLOSED_OPTION, not YES_OPTION, so it is handled like
               // "Don't Save" and the changes are dropped.
               if (aResult == JOptionPane.YES_OPTION)
               {
                  updateGlobalStudyIPS();
               }
               else
               {
                  Series2DWindow aModifiableSeriesWindow = getModifiableSeriesWindow();
                  aModifiableSeriesWindow
                     .setUnsavedPresentationExists(false);
               }
            }
         };
         // The dialog must be shown on the event dispatch thread; invokeAndWait blocks the caller
         // until the user answers, so loading continues only after the choice is applied.
         if (SwingUtilities.isEventDispatchThread())
         {
            aRunnable.run();
         }
         else
         {
            try
            {
               SwingUtilities.invokeAndWait(aRunnable);
            }
            catch (Exception anException)
            {
               // The failure is only logged; the caller goes on loading as if nothing was saved.
               itsLogger.error("Error while prompting to save the changes");
            }
         }

      }

   }

   /**
    * update the StudyIPS with modified StudyIPS by user*
    */
   public void updateGlobalStudyIPS()
   {
      Series2DWindow aModifiableSeriesWindow = getModifiableSeriesWindow();
      ReadOnlyImageSet anImageSet = aModifiableSeriesWindow.getImageSet();
      if (anImageSet != null && anImageSet.getFirstImage() != null)
      {
         String aSeriesInstanceUID = anImageSet.getFirstImage().getOwner()
            .getSeriesInstanceUID();
         if (aSeriesInstanceUID != null)
         {
            Study aStudy = anImageSet.getStudy();
            if (aStudy != null)
            {
               StudyIPS aSrcStudyIps = aModifiableSeriesWindow.getStudyIPS(aStudy
                  .getStudyInstanceUID());
               if (aSrcStudyIps != null)
               {
                  // Frame presentation state is copied for every series of the study, not just the
                  // displayed one, and each destination series is marked for QC save.
                  for (Series series : aStudy.getSeriesList())
                  {
                     StudyIPS aDstStudyIps = getStudyManager().getStudyIPS(
                        aStudy.getStudyInstanceUID());
                     SeriesIPS aSrcSeriesIps = aSrcStudyIps
                        .getSeriesIps(series.getSeriesInstanceUID());
                     SeriesIPS aDstSeriesIps = aDstStudyIps
                        .getSeriesIps(series.getSeriesInstanceUID());
                     
                     for (ImageFrameIPS imageFrameIps : aSrcSeriesIps
                        .getImageFrameIpsMap().values())
                     {
                        aSrcSeriesIps.copyImageFrameIps(imageFrameIps
                           .getSopInstanceUid(), imageFrameIps.getFrameNumber(),
                           aDstSeriesIps, imageFrameIps.getSopInstanceUid());
                     }
                     aDstStudyIps.markSeriesIPSToSaveForQC(aDstSeriesIps);
                     aDstStudyIps.setPresentationStateSaveRequested(true);
                  }
               }
            }
         }
      }
      // The unsaved flag is cleared even when there was nothing to copy.
      aModifiableSeriesWindow.setUnsavedPresentationExists(false);
   }

   /**
    * Saves updated Image Frames of given Series
    * 
    * @param seriesToSave
    *           Series to save
    */
   public void saveModifiedImage(final Series seriesToSave)
   {
      Runnable aRunnable = new Runnable()
      {
         public void run()
         {
            Series2DWindow aModifiableSeriesWindow = getModifiableSeriesWindow();
            ImageWindow aSelectedImageWindow = aModifiableSeriesWindow
               .getSelectedImageWindow();
            // Sets the StudyIPS that SaveMaskImageRequestImpl.getStudyIPS() returns; because this
            // runs via invokeLater, it is not yet set when saveModifiedImage returns.
            itsStudyIPS = aModifiableSeriesWindow.getStudyIPS();
            List<Image> anImageList = new ArrayList<Image>();

            if (seriesToSave != null)
            {
               for (int anIndex = 0; anIndex < seriesToSave.getImageCount(); anIndex++)
               {
                  Image image = seriesToSave.getImage(anIndex);
                  if (image instanceof Image)
                  {
                     anImageList.add(image);
                  }
               }
            }
            else
            {
               Image aCurrentImage = aSelectedImageWindow.getImageModel();
               anImageList.add(aCurrentImage);
            }

            for (int anImageNo = 0; anImageNo < anImageList.size(); anImageNo++)
            {
               Image image = anImageList.get(anImageNo);
            }

         }
      };
      SwingUtilities.invokeLater(aRunnable);
   }
   
   

   /**
    * Sets the series data for the given series
    * 
    * @param theReadOnlyImageSet
    *           <code>ReadOnlyImageSet</code> the readonly Image Series
    * @param theSelectedImageNumber
    *       <code>int</code> the Image Number to focus after Series loading
    */
   public void setSeriesData(
      final ReadOnlyImageSet theReadOnlyImageSet, final int theSelectedImageNumber)
   {
      Series2DWindow[] aSetSeriesData = setSeriesData(theReadOnlyImageSet);
      // A negative index keeps the frame chosen by the load; otherwise the modifiable window moves
      // first, then the reference window.
      if (theSelectedImageNumber > -1)
      {
         aSetSeriesData[1].requestImageFrameIndexChange(theSelectedImageNumber,
            null, true, false);
         aSetSeriesData[0].requestImageFrameIndexChange(theSelectedImageNumber,
            null, true, false);
      }
   }

   /**
    * initialize empty QC Viewport
    */
   private Series2DWindow[] initializeEmptyViewPort()
   {
      // start with blank window layout
      LayoutModel anInitLayout = new LayoutModel(1, 2);
      
      // Same 1x2 layout as loadSeries, but with no image sets, no save prompt, no annotation copy
      // and no purge.
      Series2DWindow[] aSeries = new Series2DWindow[2];
      // First Series window is for Reference Series
      aSeries[0] = createQCSeriesWindow(true,
         false);
      // Reference window should never be editable
      aSeries[0].setModifyFlag(false);
     
      aSeries[1] = createQCSeriesWindow(false,true);
      setLayoutModel(aSeries, anInitLayout, true);
      return aSeries;
   }


   /**
    * factory method for Series2DWindow specially for QC viewport
    */
   private Series2DWindow createQCSeriesWindow(final boolean theLoadDefaultPS,final boolean formadify)
   {

      final Series2DWindow newWindow = new Series2DWindow(this, null,
         (theLoadDefaultPS ? StudyIPS.NO_PRESENTATION_ATTRIBUTES
            : StudyIPS.ALL_PRESENTATION_ATTRIBUTES),
         formadify);
      return newWindow;
   }

   /**
    * Inner class to implement Save Request for QC Mask Image
    * 
    */
   public class SaveMaskImageRequestImpl implements SaveMaskImageRequest
   {
      private QCOperationDetails itsQCOperationDetails;
      /**
       * The monitor object handed to the saver through getAllImagesSavedObject().
       */
      private Object itsAllImagesSaved = new Object();
      private ViewPortAnnotations itsViewPortAnnotations = null;
      private ImageViewerContainer itsImageViewerContainer;

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#getStudyIPS()
       */
      public StudyIPS getStudyIPS()
      {
         // Returns the outer manager's StudyIPS, set by saveModifiedImage or setStudyIPS; null
         // until one of them runs.
         return itsStudyIPS;
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#isIncludeAnnotiations()
       */
      public boolean isIncludeAnnotiations()
      {
         // A mask image is saved without annotations, overlays or US region measurements; the zoom
         // factor and total frame count below are likewise reported as 0.
         return false;
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#isIncludeDICOM6000Overlay()
       */
      public boolean isIncludeDICOM6000Overlay()
      {
         return false;
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#isIncludeUSRegionMeasurement
       * ()
       */
      public boolean isIncludeUSRegionMeasurement()
      {
         return false;
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#isIncludeDICOMOverlay()
       */
      public boolean isIncludeDICOMOverlay()
      {
         return false;
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#getZoomFactor()
       */
      public double getZoomFactor()
      {
         return 0;
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#getTotalImageFrameCount()
       */
      public int getTotalImageFrameCount()
      {
         return 0;
      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#getImageFilePath(java
       * .lang.String, int)
       */
      public String getImageFilePath(
         String theServerIndependentSOPInstanceUID, int theFrameNumber)
      {
         // no use of this method in case of saving QC Mask Image
         return null;
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#getAllImagesSavedObject()
       */
      public Object getAllImagesSavedObject()
      {

         return itsAllImagesSaved;
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#updateSaveProgress(int,
       * int)
       */
      public void updateSaveProgress(int theSavedImageFrameCount,
         int theTotalImageFrameCount)
      {

      }

      /*
       * (non-Javadoc)
       * 
       * @see com.torvodor.viewer.model.SaveMaskImageRequest#saveCompleted()
       */
      public void saveCompleted()
      {
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#getNewSeriesInstanceUID
       * (java.lang.String)
       */
      public String getNewSeriesInstanceUID(
         final String sourceSeriesInstanceUID)
      {
         String qcMaskSeriesInstanceUID = itsQCMaskSeriesInstanceUIDMap
            .get(sourceSeriesInstanceUID);

         // A missing or empty cached value both cause a new UID to be generated and stored.
         if (StringUtils.isNullOrEmpty(qcMaskSeriesInstanceUID))
         {
            qcMaskSeriesInstanceUID = MUIDFactoryProxy.getUID();
            itsQCMaskSeriesInstanceUIDMap.put(sourceSeriesInstanceUID,
               qcMaskSeriesInstanceUID);
         }
         return qcMaskSeriesInstanceUID;
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#getImageViewerContainerForMaskImage
       * ()
       */
      public ImageViewerContainer getImageViewerContainerForMaskImage()
      {
       
         return QCSeriesWindowManager.this.getModifiableSeriesWindow().
            getImageViewerContainer();
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#getNewSeriesNumber(java
       * .lang.String)
       */
      public int getNewSeriesNumber(String seriesInstanceUID)
      {
         Integer qcMaskSeriesNumber = itsQCMaskSeriesNumberMap
            .get(seriesInstanceUID);
         if (qcMaskSeriesNumber == null)
         {
            // Asked from the current QC study only once per UID; later calls reuse the cached
            // number.
            qcMaskSeriesNumber = QCSeriesWindowManager.this.getOwner()
               .getStudyWindowManager().getOwner().getQCEditorWindowPanel()
               .getCurrentStudy().getNewQCMaskSeriesNumber();
            itsQCMaskSeriesNumberMap.put(seriesInstanceUID, qcMaskSeriesNumber);
         }
         return qcMaskSeriesNumber;
      }

      /**
       * persist the <code>QCOperationDetails</code>
       * 
       * @param qcOperationDetails
       */
      public void setQCOperationDetails(
         final QCOperationDetails qcOperationDetails)
      {
         itsQCOperationDetails = qcOperationDetails;

      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * com.torvodor.viewer.model.SaveMaskImageRequest#getQCOperationDetails()
       */
      public QCOperationDetails getQCOperationDetails()
      {
         return itsQCOperationDetails;
      }

      /**
       * persist the <code>viewportAnnotations</code>
       * 
       * @param viewPortAnnotations
       */
      public void setViewPortAnnotations(
         final ViewPortAnnotations viewPortAnnotations)
      {
         itsViewPortAnnotations = viewPortAnnotations;

      }

      /**
       * @return the persisted <code>ViewPortAnnotations</code>
       */
      public ViewPortAnnotations getViewportAnnotations()
      {
         return itsViewPortAnnotations;
      }

   }

   /**
    * Requests loading of every frame of the given Image for saving it as a
    * mask image
    */
   public void requestMaskImageSave(final Image theImage,
      SaveMaskImageRequestListener saveMaskImageRequestListener)
   {
      int anImageFramesCount = theImage.getNumberOfFrames();
      // Frame indices are 0-based; an image with zero frames issues no load requests. The listener
      // receives one callback per loaded frame.
      for (int aFrameIndex = 0; aFrameIndex < anImageFramesCount; aFrameIndex++)
      {
         getStudyManager().loadImage(theImage, aFrameIndex, saveMaskImageRequestListener);
      }
   }

   /**
    * Set the StudyIPS instance for the given Series window manager
    * 
    * @param studyIPS <code>StudyIPS</code>
    */
   public void setStudyIPS(StudyIPS studyIPS)
   {
      itsStudyIPS = studyIPS;
      
   }

}
