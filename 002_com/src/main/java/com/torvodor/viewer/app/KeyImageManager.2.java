package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.KOManager;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.KeyImagePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.KeyImageSetServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.util.PatientIDPair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Manages the zero or more key images for a particular study.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
	public enum SpineLabelSharingType {
		LINK_WITH_SOURCE_IPS,
		DELINK_FROM_SOURCE_IPS,
		DONT_INCLUDE,
	}
	/** Logger */
	private final static Logger itsLogger = Logger.getLogger(KeyImageManager.class);
	/** Display the comparison study key image warning only once. */
	private static boolean itsKeyImageWarnedDisplayed = false;
	private ExecutorService itsKeyImageExportThreadPool;
	private MasterIDFetchUICallback itsMasterIDCallback;
	
	private final StudyManager itsStudyManager;
	private SeparateContainerWindow itsKeyImageContainer = null;
	private StudyWindow itsKeyImageParentStudyWindow = null;
	/**
	 * A reference to the elements composing the KeyImageManager.
	 */
	private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);
	private Study itsPrimaryStudy;
	private StudySynopsis itsStudySynopsis;
	private KOManager itsKOManager;
	private final Map<String, KOManager> itsKOManagers = new HashMap<String, KOManager>();
	private boolean hasAllKOLoaded = true;
	private LayoutModel itsKeyImageLayout = null;
	private SecondaryCaptureKeyImageMonitorThread itsSecondaryCaptureKeyImageMonitor;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ReadOnlyImageSet sort(Comparator<Series> theSeriesComparator, Comparator<Image> theImageComparator) {
    return null;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Image getFirstImage() {
    if (itsEntries == null) {
      return null;
    }
    return itsEntries.isEmpty() ? null : itsEntries.get(0).getImage();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isBTOImageSet() {
    if (itsEntries.isEmpty()) {
      return false;
    }
    try {
      List<Image> anImageList = getImageList();
      if (!anImageList.isEmpty()) {
      for (Image anImage : anImageList) {
        if (anImage != null && anImage.isBTOImage()) {
        return true;
        }
      }
      return false;
      }
      else {
        return false;
      }
    }
    catch (Exception theException) {
      itsLogger.warn("Failed to loop through the image set", theException);
      return false;
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isBTOMultiframeSet() {
    if (itsEntries.isEmpty()) {
      return false;
    }
    try {
      List<Image> anImageList = getImageList();
      if (!anImageList.isEmpty()) {
      for (Image anImage : anImageList) {
        // Only a BTO image with more than one frame counts, so single-frame BTO images give false
        // here.
        if (anImage != null && anImage.isBTOImage() && anImage.getNumberOfFrames() > 1) {
        return true;
        }
      }
      return false;
      }
      else {
        return false;
      }
    }
    catch (Exception theException) {
      itsLogger.warn("Failed to loop through the image set", theException);
      return false;
    }   
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isImageIndexReversed() {
    return ImageSetUtils.isImageSetIndexReversed(this);
  }
  private void loadDICOMKOs() {
    itsKOManager = itsStudyManager.getKOManager(itsPrimaryStudy.getStudyInstanceUID());
    // This reference is held until dispose() frees every manager in itsKOManagers. The map entry
    // below is what makes that release happen.
    itsKOManager.grabInstance();
    itsKOManagers.put(itsPrimaryStudy.getStudyInstanceUID(), itsKOManager);

    String aLayoutInfo = itsKOManager.getLayoutInfo();

    if (StringUtils.isNullOrEmpty(aLayoutInfo)) {
      setKeyImageLayout(null);
    } else {
      try {
        // The layout is stored as columns and rows joined by "x", so "2x3" gives LayoutModel(2,
        // 3). A value without an "x" or with non-numeric parts throws, is logged below, and leaves
        // the previous layout in place.
        String[] aSplit = aLayoutInfo.split("x");
        setKeyImageLayout(new LayoutModel(Integer.parseInt(aSplit[0]), Integer.parseInt(aSplit[1])));
      } catch (Exception theException) {
        itsLogger.error("Failed to create the layout based on the private tag " + aLayoutInfo, theException);
      }
    }


    List<KeyImagePresentationState> aKeyImagePSList = itsKOManager.getKeyImagePresentations();
    for (KeyImagePresentationState aKeyImagePresentationState : aKeyImagePSList) {
      if (!loadDICOMKeyImages(aKeyImagePresentationState))
      {
        // This flag is only ever set to false here, so one failed state marks the whole study as
        // incompletely loaded.
        hasAllKOLoaded = false;
        itsLogger.warn("Failed to load one or more key images.");
      }
    }
    // A single error is logged for the study if images are missing or any key image state failed
    // to load, rather than one error per failure.
    if(itsKOManager.hasKOMissingRelatedImages() || !hasAllKOLoaded)
    {
    	 String aAccessionNumber = itsStudySynopsis.getAccessionNumber();
         String aPatientId = itsStudySynopsis.getPatientId();
         String aPtIdIssuer = itsStudySynopsis.getPtIdIssuer();

    	 itsLogger.error(String.format("Failed to load some key images of the study (Patient ID :%s," + 
    			 "Patient ID issuer %s , Accession Number:%s  )<br>"+
    			 "due to missing presentationstate or missing image</html>", aPatientId, aPtIdIssuer,aAccessionNumber));
    }
    // The sequence ID is advanced only after all key image states have been turned into entries.
    incrementMaxSequenceID();
  }

  private boolean loadDICOMKeyImages(KeyImagePresentationState theKeyImagePresentationState) {
    boolean allSucceeded=true;
    
    DICOMInstance aPrInstance = theKeyImagePresentationState.getPRInstance();
    int[] aFrameNumbers = theKeyImagePresentationState.getFrameNumbers();
    String anImageFrameIPSSopInstanceUId = "";

    // When the key image state lists no frames, the first frame is used, so every state yields at
    // least one entry.
    if (aFrameNumbers == null || aFrameNumbers.length < 1) {
      aFrameNumbers = new int[] { 1 };
    }

    PresentationState.PresentationStateRestoreOptions aPSRestoreOptions =
      PresentationState.PresentationStateRestoreOptions.getPresentationStateRestoreOptions(
        true, true, true, true);

    for (int aFrameNumber : aFrameNumbers) {
      try {          
        // a non-empty private SC type marks a secondary capture key image
        DICOMDataObjectProxy aDdo = theKeyImagePresentationState.getDICOMKOInstance().getDICOMObject();
        String aScType = aDdo.getPrivateString("TORVODOR0", 115);

        boolean aScKeyImage = !StringUtils.isNullOrEmpty(aScType);

        // Frame numbers are one-based, while the element takes a zero-based index, so frame 1
        // becomes index 0.
        KeyImageFrameCollectionElementImpl aKeyImage = new KeyImageFrameCollectionElementImpl(aScKeyImage, aFrameNumber - 1, theKeyImagePresentationState, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        // The entry is added before the presentation state is applied. If the update below fails,
        // the entry stays in the set but this method still returns false.
        itsEntries.add(aKeyImage);

        if (aPrInstance != null) {
          ImageFrameIPS anImageFrameIPS = aKeyImage.getPresentationState().getParent();
          anImageFrameIPSSopInstanceUId = anImageFrameIPS.getSopInstanceUid();
          PresentationStateIOD.updateImageFrameIPS(aPrInstance.getDICOMObject(), anImageFrameIPS.getParent().getParent(), anImageFrameIPS.getParent().getSeriesInstanceUid(), anImageFrameIPS.getSopInstanceUid(), anImageFrameIPS.getFrameNumber(), aPSRestoreOptions);
          anImageFrameIPS.getPresentationState().setValidPSObject(true);
        }
      }
      catch (RendererException|RendererFatalException rendererExp)
      {
    	// The logged SOP instance UID is the one from the latest frame that reached the update. It
    	// may be the initial value, or one left over from an earlier frame.
    	itsLogger.error("Failed to load annotation for SOP: " +anImageFrameIPSSopInstanceUId + " " +rendererExp.getMessage(),rendererExp);
    	if(allSucceeded)
    		allSucceeded=false;
      }
      catch (Exception theException) {
        itsLogger.error("Error creating the key image element.", theException);
        if(allSucceeded)
      		allSucceeded=false;
      }
    }
    return allSucceeded;
  }

  /**
   * Sets the layout for this manager.
   * @param layoutModel The layout to set on this manager.
   */
  public void setKeyImageLayout(final LayoutModel layoutModel) {
    itsKeyImageLayout = layoutModel;
  }
  /**
   * Gets the layout for this manager.
   * @return The current layout for this manager.
   */
  public LayoutModel getKeyImageLayout() {
    return itsKeyImageLayout;
  }
  /**
   * Disposes of the manager.
   */
  public synchronized void dispose() {
    /*
     * First save the key image set, then dispose of the key images.
     */
    forceSaveOfKeyImageMontage();
    // clear() empties the entries, so the save above must come first or there would be nothing to
    // save.
    clear();
    if (itsKeyImageContainer != null) {
      // The reinitialization listener is removed before the container is disposed, so disposing
      // cannot call back into this manager.
      itsKeyImageContainer.removeSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
      itsKeyImageContainer.dispose(true);
      itsKeyImageParentStudyWindow = null;
      itsKeyImageContainer = null;
    }    
    if (itsSecondaryCaptureKeyImageMonitor != null) {
      itsSecondaryCaptureKeyImageMonitor.dispose();
      itsSecondaryCaptureKeyImageMonitor = null;
    }
    /*
     * Last, but not least, the export executor service needs to
     * be stopped too.
     */
    if (itsKeyImageExportThreadPool != null && !itsKeyImageExportThreadPool.isShutdown()) {
      // shutdown() rejects new export tasks but does not wait for queued or running ones to
      // finish.
      itsKeyImageExportThreadPool.shutdown();
    }
    /*
     * Free the KO manager instances.
     */
    for (KOManager koManager : itsKOManagers.values()) {
      if (koManager != null) {
        koManager.freeInstance();
      }
    }
    itsKOManagers.clear();
    // itsKOManager is one of the map values just freed, so it is dropped here rather than freed a
    // second time.
    itsKOManager = null;
  }

  /**
   * Returns how many key images have been added to this manager
   * @return how many key images have been added to this manager
   */
  public synchronized int getNumKeyImages() {
    // Counts entries, which are per frame, so a multi-frame key image state adds one per listed
    // frame.
    return size();
  }

  public void resetV5KeyImageConversionFlag(final String theStudyUID) {
    // display warning
    LookAndFeelManager.setSynthLookAndFeel();
    // The confirm dialog is modal. The look and feel is switched only for its duration and
    // restored once it returns.
    int n = JOptionPane.showConfirmDialog(null,
      "Do you want to delete all current key images and convert V5.5 key images into V6?",
      "WARNING:  Delete All Key Images",
      JOptionPane.YES_NO_OPTION);
    LookAndFeelManager.resetSystemLookAndFeel();

    if (n == JOptionPane.YES_OPTION) {

      // Nothing is cleared when no service client exists for the study.
      KeyImageSetServiceClient aKeyImageClient = getKeyImageSetServiceClient(theStudyUID);
      if (null == aKeyImageClient) {
        if (itsLogger.isDebugEnabled()) {
          itsLogger.debug("resetV5KeyImageConversionFlag: IMAGE SET CLIENT NULL");
        }
        return;
      } else {
        // The current set is cleared before reloading, so on YES all current key images are
        // replaced by those on the server, then exported as JPEGs to the fixed directory.
        clear();
        loadKeyImagesFromServer();
        generateKeyImageJPEGs("c:/keyimages");
      }
    }
  }

  /**
   * Checks whether the key image set of the study may be changed, and warns
   * the user when it may not.
   * @param theStudyUID The UID of the study to check
   * @return Whether changes to the key image set of the study are allowed
   */
  public boolean isKeyImageSetChangable(final String theStudyUID) {
    boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();
    boolean userCanSaveKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    
    final String suid = theStudyUID;

    // The checks run in a fixed order: privilege or jailed mode, V5 content, FINAL, READ, then
    // lock. The first failing check queues its dialog and returns false.
    if (!userCanSaveKeyImages || aJailedImageViewerInUse) {
      itsLogger.warn("execute: attempt to change key images without user permission");

      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          // This warning appears only when the preference allows it, and only once per study. The
          // FINAL and READ warnings below appear on every attempt.
          if (PreferenceManager.getInstance().getPreferenceAsBoolean("warnAnnotationsCannotBeSaved", true) &&
            !itsStudyManager.hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid)) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(null, "User privileges disallow changes to the key image set.", //$NON-NLS-1$
              "Warning", //$NON-NLS-1$
              JOptionPane.WARNING_MESSAGE);
            LookAndFeelManager.resetSystemLookAndFeel();
            itsStudyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid);
          }
        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    if (itsStudyManager.containsV5Annotations(theStudyUID) || itsStudyManager.containsV5KeyImages(theStudyUID)) {
      itsLogger.warn("execute: attempt to change key images for a study that contains V55 annotations or key images... not allows");

      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          if (PreferenceManager.getInstance().getPreferenceAsBoolean("warnAnnotationsCannotBeSaved", true) &&
            !itsStudyManager.hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid)) {
            JOptionPane.showMessageDialog(null,
              "The study contains annotations or key images created by an earlier software version (e.g. V5.5). Changes to key images will not be saved.",
              "Warning",
              JOptionPane.WARNING_MESSAGE);
            itsStudyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid);
          }
          LookAndFeelManager.resetSystemLookAndFeel();
        }
      };

      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    boolean studyFinal = itsStudyManager.isStudyFinal(theStudyUID);
    boolean keyImageSaveAfterFinal = PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyfinal");
    
    if (studyFinal && !keyImageSaveAfterFinal) {
      itsLogger.warn("execute: attempt to create key image on study in FINAL state");
      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          JOptionPane.showMessageDialog(null,
            "The study status is FINAL. Changes to the key image set are not allowed.",
            "Warning",
            JOptionPane.WARNING_MESSAGE);
          LookAndFeelManager.resetSystemLookAndFeel();

        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    boolean studyRead = itsStudyManager.isStudyRead(theStudyUID);
    boolean keyImageSaveAfterRead = PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyread");

    if (studyRead && !keyImageSaveAfterRead) {
      itsLogger.warn("execute: attempt to create key image on study in READ state");
      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          JOptionPane.showMessageDialog(null,
            "The study status is READ. Changes to the key image set are not allowed.",
            "Warning",
            JOptionPane.WARNING_MESSAGE);
          LookAndFeelManager.resetSystemLookAndFeel();
        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }
    /*
     * Check if the study is locked by another user.
     */
    boolean isAllowKeyImageWhenStudyStatusInUse = PreferenceManager.getInstance()
        .getPreferenceAsBoolean("allowSaveOrDeleteKeyImageWhenStudyIsLocked", true);
    String aLockedUser = itsStudyManager.getStudySynopsis(theStudyUID).getLockedUser();
    String aCurrentUser = itsStudyManager.getStudyLocator(theStudyUID).getUsername();
    // A null locked user means the study is not locked, and a lock held by the current user does
    // not block changes. The preference defaults to true, so a lock by another user blocks changes
    // only when it is turned off.
    if(aLockedUser != null && (!aCurrentUser.equals(aLockedUser))) {
      if (!isAllowKeyImageWhenStudyStatusInUse){
        itsLogger.warn("execute: attempt to access key image on study in In Use state");
        final Runnable aRunnable = new Runnable() {
          @Override
          public void run() {
            JOptionPane.showMessageDialog(null,
              "The study is locked by Other User. Changes to the key image set are not allowed.",
              "Warning",
              JOptionPane.WARNING_MESSAGE);
          }
        };
        SwingInvoker.runInEventDispatcher(aRunnable, false);
        return false;
      }
    }
    
    
    return true;
  }

  /**
   * In the case that the "addAnnotatedImagesAsKeyImages" preference is true, this method
   * finds the key image manager of the image's study and passes the image
   * on to it to be added as an annotated key image.
   * @param imageWindow current imageWindow we are wanting to mark as a key image
   */
  public void addKeyImageCandidate(final ImageWindow imageWindow) {
    /*
     * Check the preference that determines whether the current image should be added.
     */
    if (PreferenceManager.getInstance().getPreferenceAsBoolean("addAnnotatedImagesAsKeyImages", false)) { //$NON-NLS-1$
      String aStudyInstanceUID = imageWindow.getSeriesWindow().getImageSet().getStudy().getStudyInstanceUID();
      KeyImageManager keyImageManager = imageWindow.getStudyManager().getKeyImageManager(aStudyInstanceUID);
      // Studies opened from a file URL never get key images, and neither do studies without a key
      // image manager.
      if (keyImageManager == null || (aStudyInstanceUID != null && keyImageManager.itsStudyManager != null && keyImageManager.itsStudyManager.getStudyLocator(aStudyInstanceUID).isFileURL())) {
        //local file based studies do not allow key images
        return;
      } else {
        if (!keyImageManager.isKeyImageSetChangable(aStudyInstanceUID)) {
          itsLogger.warn("execute: attempt to create key image when it is not permitted");
          return;
        }
      }
      keyImageManager.addAnnotatedKeyImageCandidate(imageWindow);
    }
  }
  /**
   * Attempts to add the image and its annotation set as a key image to the
   * key image manager.  Images that do not belong to the primary study
   * are skipped.
   * @param imageWindow current {@link ImageWindow}
   */
  private void addAnnotatedKeyImageCandidate(final ImageWindow imageWindow) {
    if (itsLogger.isDebugEnabled()) {
      itsLogger.debug("addKeyImageCandidate: adding current image as possible key image");
    }
    final PresentationState aPSObject = imageWindow.getPresentationState();
    if (aPSObject != null) {
      /*
       * If we can't actually hydrate a pan, hopefully this will
       * prevent NPE issues when dehydrating.
       */
      ZoomPan aZoomPan = aPSObject.getZoomPan();
      // The pan is only set to (0, 0) when the zoom/pan was never initialized and has no pan
      // point.
      if (!aZoomPan.isInitialized() && aZoomPan.getPanXY() == null) {
        itsLogger.warn("Initializing the pan values");
        aZoomPan.setPan(0,0);
      }
      // This compares object identity, so the image's owning study must be the very primary Study
      // instance, not merely an equal one.
      boolean isPrimaryStudyImage = imageWindow.getStudyManager().getPrimaryStudy() == imageWindow.getImageModel().getOwner().getOwner();
      if (!isPrimaryStudyImage){
    	  itsLogger.info("addAnnotatedKeyImage - skipping attempt to add NONE primary study annotated image");
    	  // The flag is static, so this notice is shown once per process for all managers, not
    	  // once per study.
    	  if (!itsKeyImageWarnedDisplayed){
    		  SynthDialog.showMessageDialogInEventThread("Comparison study annotated images are not automatically marked as key images.",
    			        "Key Image Notification",
    			        JOptionPane.INFORMATION_MESSAGE,true);
    		  itsKeyImageWarnedDisplayed = true;
    	  }
          return;    	  
      }
      addAnnotatedKeyImage(imageWindow,
                           imageWindow.getImageModel(),
                           imageWindow.getOwner().getOwner().getImageSet(),
                           aPSObject,
                           imageWindow.getImageFrameNumber(),
                           imageWindow.getBounds());
    }
    else {
      itsLogger.warn("Invalid Presentation object. Failed to add key image candidate");
    }
  }
  private synchronized PatientIDPair getMasterID(final Study study,
                                                final MasterIDFetchUICallback.MasterIDFetchUIAction action) {
    /*
     * Cancel any pending master ID fetch before starting a new one.
     */
    if (itsMasterIDCallback != null) {
      itsMasterIDCallback.cancel();
    }
    // Only one master ID fetch is tracked at a time. A newer request cancels the older callback,
    // and synchronization keeps two callers from overwriting each other's callback.
    itsMasterIDCallback = new MasterIDFetchUICallback(action);
    return MasterIDManager.getMasterID(study, itsMasterIDCallback);
  }
}
