/*
 * Toggles a mammography Series2DWindow between a tomosynthesis (3D) image set and its matching 2D
 * projection by swapping the window's contents rather than opening a new window. execute
 * classifies the active image as 3D or 2D and looks for a blob the window cached earlier under the
 * opposite key. If one exists, the window is restored from it. Otherwise the matching image set is
 * looked up through MammoUtils and swapped in. Either way, the state being left is then cached
 * under its own key so the next toggle can restore it, and isSupported uses the same
 * classification to decide whether a matching set exists.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.Series2DWindow.MGImageSet;
import com.torvodor.viewer.container.Series2DWindow.Series2DWindowBlob;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.MammoUtils;

import org.apache.log4j.Logger;

/**
 *  This commands implements logic of across 3D/2D toggling
 *  The intended design is to switch the image Set without destroy existing Series2DWindow instance
 *
 *  The workflow of the toggling is like this:
 *
 *  1. check the toggling state
 *  2. if it is the first time of the toggling or no Blob is cached,
 *     just switch the imageset of current Series2DWindow and cache current states
 *  3. if it is not the first time and Blob is cached,
 *     then cache current states(if it is not cached) and retrieve the cached Blob
 *     and deserialize into current Series2DWindow
 */
public class Mammo3D2DToggle extends SeriesWindowCommandAdapter {
   private static final Logger logger = Logger.getLogger(Mammo3D2DToggle.class);

   @Override
   public void execute(Object source) {
      // Only a Series2DWindow can be toggled; this return and the null image set return below
      // happen before the try block, so resetToggling is not called for them.
      if (source instanceof Series2DWindow == false) {
         logger.error("Command not called from a Series2DWindow instance");
         return;
      }

      Series2DWindow series2DWnd = (Series2DWindow) source;
      StudyManager studyMgr = series2DWnd.getStudyManager();
      ReadOnlyImageSet aImageSet = series2DWnd.getImageSet();

      if (null == aImageSet) {
         logger.error("No image set provided for toggling");
         return;
      }
      try {
         // The active image comes from the current frame index when it is non-negative; otherwise,
         // or if that element has no image, it falls back to the selected image window, then the
         // first non-null image window, then the first image of the set.
         int elemIndex = series2DWnd.getCurrentImageFrameIndex();
         Image activeImage = null;
         if (elemIndex >= 0) {
            ImageSetElement imageSetElem = aImageSet.getImageSetElement(elemIndex);
            activeImage = imageSetElem.getImage();
         }

         if (null == activeImage) {
            ImageWindow imageWnd = series2DWnd.getSelectedImageWindow();
            if (null == imageWnd) {
               imageWnd = series2DWnd.getFirstNonNullImageWindow();
            }

            if (null != imageWnd) {
               activeImage = imageWnd.getImageModel();
            }

            if (null == activeImage) {
               activeImage = aImageSet.getFirstImage();
            }
         }

         if (null == activeImage) {
            logger.error("No active image identified");
            return;
         }

         // A BTO image with more than one frame counts as 3D, while a for-presentation MG image or
         // a single-frame BTO image counts as 2D; for example, a 50-frame BTO image gives
         // IMAGESET_3D, and any other image leaves the key null and aborts.
         MGImageSet blobKey = null;
         if ((activeImage.isBTOImage() && (activeImage.getNumberOfFrames() > 1))) {
            blobKey = MGImageSet.IMAGESET_3D;
         } else if ((DICOMUtils.isForPresentationMG(activeImage.getSOPClassUID())) || (activeImage.isBTOImage() && (activeImage.getNumberOfFrames() == 1))) {
            blobKey = MGImageSet.IMAGESET_2D;
         }

         if (blobKey ==  null) {
            logger.error("The image " + activeImage.getServerIndependentSOPInstanceUID()
                         +  " is not suitable for toggling");

            return;
         }

         logger.info("Started toggling the image " + activeImage.getServerIndependentSOPInstanceUID());

         ReadOnlyImageSet assocImageSet = series2DWnd.getImageFrameCollection();

         // The blob is built here, while the window still shows the set being left, because
         // exchangeComponents or deserialize below replace that content.
         Series2DWindowBlob currentSeries2DWindowBlob  = new Series2DWindowBlob(series2DWnd);

         // The cached blob to restore is the one for the opposite mode: leaving 3D looks for a 2D
         // blob and vice versa.
         MGImageSet reservedBlobKey = blobKey.equals(MGImageSet.IMAGESET_3D) ? MGImageSet.IMAGESET_2D : MGImageSet.IMAGESET_3D;

         Series2DWindowBlob series2DWndBlob =  series2DWnd.getReservedBlobForMammoToggle(reservedBlobKey);

         // With no cached blob for the other mode, this is the first toggle in that direction, so
         // the matching image set must be found from the study.
         if (null ==  series2DWndBlob) {
            Study study = activeImage.getOwner().getOwner();
            ReadOnlyImageSet mappedImageSet = null;

            if (MGImageSet.IMAGESET_3D.equals(blobKey)) {
               mappedImageSet = MammoUtils.getCorresponding2DProjection(studyMgr, study, activeImage);
            } else if (MGImageSet.IMAGESET_2D.equals(blobKey)){
               mappedImageSet = MammoUtils.getCorresponding3DProjection(studyMgr, study, activeImage);
            }

            if (null ==  mappedImageSet) {
               logger.error("No corresponding image set identified for toggling");
               return;
            }

            // The first-toggle branch passes the target key as both arguments, while the cached
            // branch below passes null as the first argument.
            series2DWnd.setToggleMode(reservedBlobKey, reservedBlobKey);
            logger.info("No existing Series2DWindowBlob found; just switch the image sets in the series 2D Window");

            series2DWnd.exchangeComponents(mappedImageSet);
         } else {
            series2DWnd.setToggleMode(null, reservedBlobKey);
            logger.info("Existing Series2DWindowBlob instance found for image " +
                        series2DWndBlob.getSelectedImageSOPInstanceUID());
            series2DWnd.deserialize(series2DWndBlob, true);
            logger.info("Series2DWndBlob instance has been deserialized");
         }

         // The pre-toggle blob and the frame collection read before the switch are stored under
         // the key of the mode just left, so toggling back takes the cached branch.
         series2DWnd.reserveBlobForMammoToggle(blobKey, currentSeries2DWindowBlob, assocImageSet);
      } catch (Exception ex) {
         logger.error("Exception thrown when executting Mammo3D2DToggle command ", ex);
      } finally {
         // Runs after every outcome inside the try, including the early returns for a missing
         // image, an unsuitable image or a missing matching set, and after a caught exception.
         series2DWnd.resetToggling();
      }
   }

   @Override
   public boolean isSupported(StudyManager studyManager, Study study, ReadOnlyImageSet imageSet, int elementIndex) {

      if (null == studyManager) {
         logger.error("Invalid study manager object");
         return false;
      }

      if ((null ==  study) || (null == imageSet) || (null == imageSet.getFirstImage())) {
         logger.debug("No data for Mammo 3D/2D toggle");
         return false;
      }

      // A negative element index is treated as the first element, so the check falls back to index
      // 0.
      int elemIndex = (elementIndex >= 0) ? elementIndex : 0;
      ImageSetElement imageSetElement = imageSet.getImageSetElement(elemIndex);
      Image image = imageSetElement.getImage();
      int numberOfFrames = image.getNumberOfFrames();
      boolean isBTOImage = image.isBTOImage();

      // Returns true only when MammoUtils finds a matching set for the image's mode; images of
      // neither mode, or without a match, fall through to false.
      if (isBTOImage && (numberOfFrames > 1))  {
         // for 3D image;
         if (null != MammoUtils.getCorresponding2DProjection(studyManager, study, image)) {
            return true;
         }

      } else if ((DICOMUtils.isForPresentationMG(image.getSOPClassUID())) || (isBTOImage && (numberOfFrames == 1))) {
         if (null != MammoUtils.getCorresponding3DProjection(studyManager, study, image)) {
            return true;
         }
      }

      logger.debug("No candidate for Mammo 3D/2D toggle " + image.getServerIndependentSOPInstanceUID());
      return false;
   }
}
