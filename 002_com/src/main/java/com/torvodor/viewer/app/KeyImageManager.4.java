package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {

    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

    /**
     * Key image change event, carrying the affected study and the kind of change.
     */
    public static class KeyImageChangeEvent {
        private String studyInstanceUid;
        private EventType eventType;
        /**
         * ADD, REMOVE, UPDATE and MOVE are sent by the add, remove, description update and move
         * methods of this class.
         */
        public enum EventType {ADD, REMOVE, UPDATE, MOVE}

        public KeyImageChangeEvent(String studyInstanceUid, KeyImageChangeEvent.EventType eventType) {
            this.studyInstanceUid = studyInstanceUid;
            this.eventType = eventType;
        }

        public KeyImageChangeEvent.EventType getEventType() {
            return this.eventType;
        }

        public String getStudyInstanceUid() {
            return this.studyInstanceUid;
        }

    }

    private final StudyManager itsStudyManager;

    /**
     * The entries owned by this KeyImageSet
     */
    private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);

    /**
     * List of key image entries to delete.
     */
    private final ArrayList<KeyImageSetElement> itsEntriesToDelete = new ArrayList<KeyImageSetElement>(12);

    /**
     * The cached entries needed to reference the annotated images.
     */
    private final HashMap<String, KeyImageSetElement> itsAnnotatedEntries = new HashMap<String, KeyImageSetElement>(12);

    /**
     * Monitor thread for secondary capture key images, started with the first one added.
     */
    private SecondaryCaptureKeyImageMonitorThread itsSecondaryCaptureKeyImageMonitor;

    public synchronized void addSecondaryCaptureKeyImage(boolean theIsCollage, String theStudyInstanceUID, String theSeriesInstanceUID, String theSOPInstanceUID, String theSOPClassUID, BufferedImage theImage, String theKeyImageDescription, String theQueueID) {

        // The SOP instance UID is passed twice, and a freshly generated UID is appended.
        SecondaryCaptureKeyImagePresentationInfo aKeyImageSetElement = new SecondaryCaptureKeyImagePresentationInfo(theIsCollage, itsStudyManager.getStudy(theStudyInstanceUID), theSeriesInstanceUID, theSOPClassUID, theSOPInstanceUID,
            theSOPInstanceUID, theImage, theQueueID, theKeyImageDescription, MUIDFactoryProxy.getUID());

        // The sequence ID is assigned before the element enters the list, so listeners never see
        // it without one.
        aKeyImageSetElement.setSequenceID(incrementMaxSequenceID());

        //Make cache for key image series
        cacheKoManager(theStudyInstanceUID);

        // The monitor thread is created and started once, on the first secondary capture key image
        // added.
        if (itsSecondaryCaptureKeyImageMonitor == null) {
            itsSecondaryCaptureKeyImageMonitor = new SecondaryCaptureKeyImageMonitorThread();
            itsSecondaryCaptureKeyImageMonitor.start();
        }

        // Add another key image
        itsEntries.add(aKeyImageSetElement);

        // Listeners are notified only after the entry is in the list, so a lookup from a listener
        // finds it.
        notifyKeyImageChangeListeners(aKeyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD);

        //Log the key image set event
        logKeyImageSetEvent(theSOPInstanceUID);
    }

    public synchronized void updateKeyImageDescription(KeyImageSetElement theKeyImageSetElement, String theDescription, String theSeriesDescription) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {

            // Find this key image index
            int anIndex = itsEntries.indexOf(theKeyImageSetElement);
            KeyImageSetElement anElement = anIndex >= 0 ? itsEntries.get(anIndex) : null;
            if (anElement != null) {
                anElement.setDescription(theDescription);
                anElement.setSeriesDescription(theSeriesDescription);
                notifyKeyImageChangeListeners(anElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.UPDATE);
            }
        }
    }

    /**
     * Get description associated with the key image
     *
     * @param theKeyImageSetElement the key image referred to
     * @return The description
     */
    public synchronized String getKeyImageDescription(KeyImageSetElement theKeyImageSetElement) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {

            // Find this key image index
            int anIndex = itsEntries.indexOf(theKeyImageSetElement);
            KeyImageSetElement anElement = anIndex >= 0 ? itsEntries.get(anIndex) : null;
            if (anElement != null) {
                return anElement.getDescription();
            }
        }
        return null;
    }

    private synchronized void removeKeyImage(int keyImageNumberInSeries) {

        // List.remove(int) throws for an out-of-range index. Null is returned only when a null was
        // stored at that index.
        KeyImageSetElement impl = itsEntries.remove(keyImageNumberInSeries);

        if (impl != null) {
            itsEntriesToDelete.add(impl);

            //If the key image is a secondarily captured image then delete related images
            if (impl.isSecondaryCapture()) {
                // The entry has already been removed above. The further remove inside this call
                // takes effect only if the list held it twice. The call also deletes the image on
                // the server.
                deleteRelatedSecondaryCaptureKeyImages(impl);
            }

            notifyKeyImageChangeListeners(impl.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.REMOVE);
        }
    }

    /**
     * Remove the key image and delete it from the current key image series
     *
     * @param theKeyImageSetElement the key image which needs to be removed
     */
    public void removeKeyImage(KeyImageSetElement theKeyImageSetElement) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {
            //Remove the entry from the set
            boolean aRemove = itsEntries.remove(theKeyImageSetElement);
            if (aRemove) {
                //Delete the secondarily captured image on the server
                if (theKeyImageSetElement.isSecondaryCapture()) {
                    deleteKeyImageFromServer(theKeyImageSetElement.getImage());
                }

                itsEntriesToDelete.add(theKeyImageSetElement);

                notifyKeyImageChangeListeners(theKeyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.REMOVE);
            }

            // The annotated-entry cache is keyed by SOP instance UID plus frame number. It is
            // cleared even if the element was not in the list.
            String aKey = ImageFrameIPS.toImageFrameIpsKey(theKeyImageSetElement.getImage().getSOPInstanceUID(), theKeyImageSetElement.getImageFrameNumber());
            if (itsAnnotatedEntries != null && itsAnnotatedEntries.containsKey(aKey)) {
                itsAnnotatedEntries.remove(aKey);
            }
        }
    }

    private void deleteRelatedSecondaryCaptureKeyImages(KeyImageSetElement element) {
        itsEntries.remove(element);
        deleteKeyImageFromServer(element.getImage());
    }

    /**
     * Delete the key image from the server
     *
     * @param theImage image that needs to be deleted.
     * @return boolean true for successful deletion of key image on the server
     */
    private boolean deleteKeyImageFromServer(Image theImage) {

        final String aBaseUrl = itsStudyManager.getBaseUrl();
        boolean aReturn = true;
        try {
            final String aDeleteStudySeriesServeletURL = getDeleteStudySeriesServletURL(aBaseUrl, theImage.getOwner().getOwner().getStudyInstanceUID(), theImage.getOwner().getSeriesInstanceUID(), theImage.getServerIndependentSOPInstanceUID());
            InputStream aStream = null;
            BufferedReader aReader = null;
            try {
                URL aURL = new URL(aDeleteStudySeriesServeletURL);
                HttpURLConnection aConnection = (HttpURLConnection) aURL.openConnection();
                aConnection.setUseCaches(false);
                aConnection.setDoOutput(false);
                aConnection.setDoInput(true);
                aConnection.setRequestMethod("POST");
                // getInputStream sends the POST with no body and throws on an HTTP error status.
                // The response lines are only logged.
                aStream = aConnection.getInputStream();
                aReader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"));
                String str = null;
                while ((str = aReader.readLine()) != null) {
                    if (itsLogger.isInfoEnabled()) {
                        itsLogger.info("Result line: " + str);
                    }
                }
            } catch (Exception anException) {
                // Every failure, including a failure to close the reader or stream, is logged and
                // makes the result false. Nothing is rethrown.
                itsLogger.error("Failed to delete key image series.", anException);
                aReturn = false;
            } finally {
                if (aReader != null) {
                    try {
                        aReader.close();
                    } catch (Exception anExceptionToIgnore) {
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                        aReturn = false;
                    }
                }
                if (aStream != null) {
                    try {
                        aStream.close();
                    } catch (Exception anExceptionToIgnore) {
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                        aReturn = false;
                    }
                }
            }

        } catch (Exception anException) {
            itsLogger.error("Failed to delete key image series.", anException);
            aReturn = false;
        }
        return aReturn;
    }

    /**
     * Constructs the delete study series servlet url
     *
     * @param theBaseUrl             The base url
     * @param theStudyInstanceUID    The UID of the associated study
     * @param theSeriesInstanceUID   The UID of the associated series
     * @param theSOPInstanceUID      The UID of the associated SOP instance.
     * @return The constructed URL
     * @throws Exception If the base URL, study UID, series UID, or SOP instance are null.
     */
    private String getDeleteStudySeriesServletURL(String theBaseUrl, String theStudyInstanceUID, String theSeriesInstanceUID,
                                                    String theSOPInstanceUID) throws Exception {
        // All four values are required. A null one throws, and deleteKeyImageFromServer turns that
        // into false.
        if ((theBaseUrl != null) && (theStudyInstanceUID != null) && (theSeriesInstanceUID != null) &&
                (theSOPInstanceUID != null)) {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(theBaseUrl);
            // A slash is added only when the base URL lacks one, so the path never gets a doubled
            // separator.
            if (!theBaseUrl.endsWith("/")) {
                stringBuffer.append("/");
            }
            stringBuffer.append("servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet");
            stringBuffer.append("?");
            stringBuffer.append("studyInstanceUID=");
            // Each UID is URL-encoded as UTF-8 so that separators in a value cannot break the
            // query string.
            stringBuffer.append(URLEncoder.encode(theStudyInstanceUID, "UTF-8"));
            stringBuffer.append("&seriesInstanceUID=");
            stringBuffer.append(URLEncoder.encode(theSeriesInstanceUID, "UTF-8"));
            stringBuffer.append("&sopInstanceUID=");
            stringBuffer.append(URLEncoder.encode(theSOPInstanceUID, "UTF-8"));
            stringBuffer.append("&source=");
            stringBuffer.append(URLEncoder.encode("Viewer", "UTF-8"));
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug(stringBuffer);
            }
            return stringBuffer.toString();
        } else {
            throw new Exception("Invalid parameter for constructing delete study series servlet");
        }
    }

    /**
     * Move key image to a new position in the list.
     *
     * @param sourcePos Source position
     * @param targetPos target affected position
     */
    public synchronized void moveKeyImage(int sourcePos, int targetPos) {

        // Equal positions return early, so listeners get no MOVE event.
        if (sourcePos == targetPos) {
            // No move needed
            return;
        }

        KeyImageSetElement sourceObj = itsEntries.get(sourcePos);
        KeyImageSetElement targetObj = itsEntries.get(targetPos);

        // Do they want to swap?
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("swapKeyImageViewportsForDND", true)) {
            if (sourcePos > targetPos) {
                itsEntries.remove(sourcePos);
                itsEntries.remove(targetPos);
                itsEntries.add(targetPos, sourceObj);
                itsEntries.add(sourcePos, targetObj);

                // Update the sequence IDs
                if ((sourceObj != null) && (targetObj != null)) {
                    int aSourceSequenceID = sourceObj.getSequenceID();
                    int aTargetSequenceID = targetObj.getSequenceID();
                    sourceObj.setSequenceID(aTargetSequenceID);
                    targetObj.setSequenceID(aSourceSequenceID);
                }
            } else {
                itsEntries.remove(targetPos);
                itsEntries.remove(sourcePos);
                itsEntries.add(sourcePos, targetObj);
                itsEntries.add(targetPos, sourceObj);

                // Update the sequence IDs
                if ((sourceObj != null) && (targetObj != null)) {
                    int aSourceSequenceID = sourceObj.getSequenceID();
                    int aTargetSequenceID = targetObj.getSequenceID();
                    sourceObj.setSequenceID(aTargetSequenceID);
                    targetObj.setSequenceID(aSourceSequenceID);
                }
            }
        } else {
            // Regular move. Just move it and indicate where it moved
            KeyImageSetElement aSource = itsEntries.get(sourcePos);
            if (aSource != null) {
                // Update the new order of the key images in the collection
                if (sourcePos > targetPos) {
                    try {
                        KeyImageSetElement aTarget = itsEntries.get(targetPos);
                        int index = aTarget.getSequenceID();
                        aSource.setSequenceID(index);
                        for (int i = (targetPos + 1); i < sourcePos; i++) {
                            index++;
                            KeyImageSetElement aKeyImage = itsEntries.get(i);
                            aKeyImage.setSequenceID(index);
                        }
                    } catch (Exception theException) {
                        itsLogger.error("Exception while updating the Key image order");
                    }
                    // Inserting at targetPos shifts the old source one place right, so it is
                    // removed at sourcePos + 1. Example with [A,B,C,D], source 3, target 1:
                    // add(1,D) gives [A,D,B,C,D], remove(4) gives [A,D,B,C].
                    itsEntries.add(targetPos, aSource);
                    itsEntries.remove(sourcePos + 1);
                } else {
                    try {
                        KeyImageSetElement aTarget = itsEntries.get(targetPos);
                        int index = aTarget.getSequenceID();
                        aSource.setSequenceID(index);
                        for (int i = (targetPos + 1); i < itsEntries.size(); i++) {
                            index++;
                            KeyImageSetElement aKeyImage = itsEntries.get(i);
                            if (aKeyImage != null) {
                                aKeyImage.setSequenceID(index);
                            }
                        }
                    } catch (Exception theException) {
                        itsLogger.error("Exception while updating the Key image order");
                    }
                    // The source is inserted after the target. It sits before the insertion point,
                    // so sourcePos still finds it. Example with [A,B,C,D], source 0, target 2:
                    // add(3,A) gives [A,B,C,A,D], remove(0) gives [B,C,A,D].
                    itsEntries.add(targetPos + 1, aSource);
                    itsEntries.remove(sourcePos);
                }
            } else {
                itsLogger.error("Null key image found at the source position " + sourcePos);
            }
        }

        // One MOVE event covers both moved entries and uses the source's study.
        if (sourceObj != null) {
            notifyKeyImageChangeListeners(sourceObj.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.MOVE);
        }
    }

    /**
     * Check if an image frame is a key image originating from the image being checked
     *
     * @param image the image
     * @param imageFrame the imageFrame.
     *
     * @return a boolean whether the image frame is a key image or not.
     */
    public synchronized boolean isKeyImage(Image image, int imageFrame) {
        if (image==null) return false;
        int matchesFound = 0;
        Iterator<KeyImageSetElement> iterator = itsEntries.iterator();
        while (iterator.hasNext()) {
            KeyImageSetElement nextElement = iterator.next();
            // A frame matches on either its SOP instance UID or its server-independent UID, and
            // also on the frame number.
            if ((nextElement.getImageSOPInstanceUID().equals(image.getSOPInstanceUID()) ||
                 nextElement.getImageSOPInstanceUID().equals(image.getServerIndependentSOPInstanceUID()))
                    && nextElement.getImageFrameNumber()==imageFrame) {
                matchesFound++;
            }
        }
        return matchesFound>0;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndex(Image, int, double)
     */
    @Override
    public int getClosestFrameIndex(Image theImage, int theFrameNumber, double theAngularTolerance) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndex(Image, int, Image, Point3d, double)
     */
    @Override
    public int getClosestFrameIndex(Image theTargetImage, int theFrameNumber, Image theReferenceImage, Point3d thePositionalOffsets, double theAngularTolerance) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndexUsingRegistration(Image, int, RegistrationTransformation)
     */
    @Override
    public int getClosestFrameIndexUsingRegistration(Image theTargetImage, int theFrameNumber, RegistrationTransformation transform) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns -1 for both values if any entry has no positive slice thickness.
     */
    @Override
    public double[] getMinimumAndMaximumSliceThickness() {
        // The minimum starts high and the maximum starts at -1, so the first positive thickness
        // sets both. Example: thicknesses 2.5 and 1.0 give {1.0, 2.5}.
        double[] aReturn = {Double.MAX_VALUE, -1};

        for (KeyImageSetElement anElement : itsEntries) {
            Image aCurrentImage = anElement.getImage();
            int aCurrentFrameNumber = anElement.getImageFrameNumber();
            double aThickness = aCurrentImage.getSliceThickness(aCurrentFrameNumber);

            if (aThickness > 0) {
                if (aThickness < aReturn[0]) {
                    aReturn[0] = aThickness;
                }
                if (aThickness > aReturn[1]) {
                    aReturn[1] = aThickness;
                }
            } else {
                // One entry without a positive thickness makes the whole result {-1, -1}. The rest
                // are not examined.
                aReturn[0] = -1;
                aReturn[1] = -1;
                break;
            }
        }

        //If it is still a maximum of -1, then it is still negative.
        if (aReturn[1] == -1) {
            aReturn[0] = -1;
        }

        return aReturn;
    }

    /**
     * Return the index of the first frame in the parameter series that is in this set.
     *
     * @param theSeries The series to search.
     * @return The index of the first frame of this series in the set.
     */
    @Override
    public synchronized int getFirstFrameIndex(Series theSeries) {
        if (theSeries == null) {
            return -1;
        }

        int anIndex = 0;
        Iterator<KeyImageSetElement> aList = itsEntries.iterator();
        while (aList.hasNext()) {
            ImageSetElement anEntry = aList.next();

            // The result is a position in list order, not a sequence ID. -1 means no entry belongs
            // to the series.
            if (theSeries.getSeriesInstanceUID().equals(anEntry.getImage().getOwner().getSeriesInstanceUID())) {
                // Found it!
                return anIndex;
            }
            anIndex++;
        }
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getImageSetElement(int)
     */
    @Override
    public synchronized ImageSetElement getImageSetElement(int theFrameIndex) {
        return getKeyImageSetElement(theFrameIndex);
    }

    public synchronized KeyImageSetElement getKeyImageSetElement(int theFrameIndex) {
        // Check the index
        assert theFrameIndex < itsEntries.size();

        return itsEntries.get(theFrameIndex);
    }

    /**
     * @see ReadOnlyImageSet#getImageList()
     */
    @Override
    public List<Image> getImageList() {
        // Images are de-duplicated by the set, so one image with several key frames appears once.
        // The list order is not kept.
        HashSet<Image> anImageSet = new HashSet<Image>();
        for (ImageSetElement anElement : itsEntries) {
            anImageSet.add(anElement.getImage());
        }
        return new ArrayList<Image>(anImageSet);
    }

    /**
     * @see ReadOnlyImageSet#getImageFrameCount()
     */
    @Override
    public synchronized int getImageFrameCount() {
        return this.size();
    }

    /**
     * @see ReadOnlyImageSet#getImageFrameIndex(Image, int)
     */
    @Override
    public synchronized int getImageFrameIndex(Image theImage, int theFrameNumber) {
        if (theImage == null || theFrameNumber < 0) {
            return -1;
        }

        int anIndex = 0;
        Iterator<KeyImageSetElement> aList = itsEntries.iterator();
        while (aList.hasNext()) {
            KeyImageSetElement anEntry = aList.next();

            // Only the plain SOP instance UID is compared here, not the server-independent one. A
            // negative frame number returns -1 without searching.
            if ((theImage.getSOPInstanceUID().equals(anEntry.getImageSOPInstanceUID())) &&
                    (anEntry.getImageFrameNumber() == theFrameNumber)) {
                //Found it!
                return anIndex;
            }
            anIndex++;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPairedOrSimilarFrameIndex(Image theTargetImage, int theFrameNumber, boolean theUseViewModifierCodePreference,
                                            boolean theUsePresentationIntentTypePreference, boolean theUseBodyPartExaminedPreference) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getSeriesFrameCountInCollection(Series)
     */
    @Override
    public synchronized int getSeriesFrameCountInCollection(Series theSeries) {
        return getImagesFrameCountInCollection(theSeries.getImageList());
    }

    /**
     * Count the entries of this set whose image is one of the given images.
     *
     * @param theImageList The list of images to count.
     * @return The number of matching entries in this set.
     */
    public synchronized int getImagesFrameCountInCollection(List<Image> theImageList) {
        int aCount = 0;
        if (theImageList == null || theImageList.size() == 0) {
            return 0;
        }

        // Each pair of list image and entry counts once. Example: an image with two key frames
        // counts 2, and 4 if the list names it twice.
        for (Image anImage : theImageList) {
            Iterator<KeyImageSetElement> aList = itsEntries.iterator();
            while (aList.hasNext()) {
                ImageSetElement anEntry = aList.next();

                if (anImage.getServerIndependentSOPInstanceUID().equals(anEntry.getImage().getServerIndependentSOPInstanceUID())) {
                    aCount = aCount + 1;
                }
            }
        }

        return aCount;
    }

    /**
     * Whether the key image set has no entries
     */
    @Override
    public synchronized boolean isEmpty() {
        return itsEntries.isEmpty();
    }

    /**
     * Converts the key image set into an array of KeyImageSetElement
     *
     * @return An array of KeyImageSetElement
     */
    @Override
    public synchronized ImageSetElement[] toArray() {
        // The array's runtime type is ImageSetElement[], not KeyImageSetElement[].
        return itsEntries.toArray(new ImageSetElement[itsEntries.size()]);
    }

    /**
     * Clear the list of Key Images
     */
    @Override
    public synchronized void clear() {
        Iterator<KeyImageSetElement> anIterator = itsEntries.iterator();
        while (anIterator.hasNext()) {
            KeyImageSetElement aKeyImage = anIterator.next();
            // Reference-counted entries are released before they leave the list. Only itsEntries
            // is emptied here; the delete list and the annotated cache keep their contents.
            if (aKeyImage instanceof ReferenceCounted) {
                ((ReferenceCounted) aKeyImage).freeInstance();
            }
            anIterator.remove();
        }
    }

}
