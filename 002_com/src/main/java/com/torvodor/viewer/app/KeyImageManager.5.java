package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.RemoteKeyImageElement;
import com.torvodor.viewer.remote.client.RemoteKeyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.xml.ParseXML;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the key images of one study: itsEntries for the current set, itsEntriesToDelete for
 * entries whose server copies are removed on the next save, and the flags that decide whether
 * saveKeyImages writes anything.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);
    /**
     * Autogen flag values as stored on remote elements. A persisted DIRTY value is rewritten to
     * GENERATED when read, so only NONE and GENERATED reach addKeyImage from the server.
     */
    private static final Integer AUTOGEN_FLAG_NONE = 0;
    private static final Integer AUTOGEN_FLAG_GENERATED = 1;
    private static final Integer AUTOGEN_FLAG_DIRTY = 2;

    public enum SpineLabelSharingType {
        LINK_WITH_SOURCE_IPS,
        DELINK_FROM_SOURCE_IPS,
        DONT_INCLUDE
    }

    private final StudyManager itsStudyManager;
    private boolean itsKeyImageChangedForStudy = false;
    private boolean itsKeyImageToConvertForStudy = false;
    private boolean itsShowAddKeyImageDescriptionDlg = true;
    private String itsLastKeyImageDescription = null;
    private String itsLastKeyImageSeriesDescription = null;
    private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);
    private final ArrayList<KeyImageSetElement> itsEntriesToDelete = new ArrayList<KeyImageSetElement>(12);
    private Study itsPrimaryStudy;
    private StudySynopsis itsStudySynopsis;

    @Override
    public Study getStudy() {
        Study aStudy = null;
        synchronized (this) {
            aStudy = itsPrimaryStudy;
        }
        // The study is loaded outside the lock so a slow load does not hold the monitor. Two
        // threads that both see null may each load it, and the later assignment is kept.
        if (aStudy == null) {
            itsLogger.warn("getStudy: loading complete StudyXML.. could we defer this loading? - " + itsStudySynopsis.getStudyInstanceUid());
            aStudy = itsStudyManager.getStudyLoadIfNeeded(itsStudySynopsis.getStudyInstanceUid());
            synchronized (this) {
                itsPrimaryStudy = aStudy;
            }
        }
        return aStudy;
    }

    @Override
    public String getImageSetDescription() {
        return "Key Image Series";
    }

    @Override
    public String getImageSetNumber() {
        return null;
    }

    @Override
    public ArrayList<ReadOnlyImageSet>[] getContiguousSpans(int theMinimumSpanLength, int theMaximumGap) {
        return null;
    }

    @Override
    public ArrayList<ReadOnlyImageSet>[] splitByEchoNumber() {
        return null;
    }

    @Override
    public Iterator<ImageSetElement> iterator() {
        final Iterator<KeyImageSetElement> anIterator = itsEntries.iterator();

        return new Iterator<ImageSetElement>() {
            @Override
            public boolean hasNext() {
                return anIterator.hasNext();
            }

            @Override
            public ImageSetElement next() {
                return (ImageSetElement) anIterator.next();
            }

            @Override
            public void remove() {
                anIterator.remove();
            }
        };
    }

    @Override
    public synchronized int size() {
        return itsEntries.size();
    }

    private void loadRemoteKeyImages() {
        String studyInstanceUid = itsStudySynopsis.getStudyInstanceUid();
        StudySummary studySummary = itsStudyManager.getStudySummary(studyInstanceUid);
        RemoteKeyImageSet keyImageSet = (studySummary == null) ? null : studySummary.getKeyImageSet();

        // Reads from the server only for a non-primary study whose summary has no key image set. A
        // primary study with no set in its summary loads nothing at all.
        boolean needLoadFromServer = !itsStudyManager.isPrimaryStudyInstanceUID(studyInstanceUid) && (keyImageSet == null);

        // Runs whenever the summary holds a set, primary study or not, because needLoadFromServer
        // can only be true when the set is null.
        if (!needLoadFromServer && keyImageSet != null) {
            readRemoteKeyImageSet(keyImageSet);

            // mark the study as holding key images converted from V5
            if (keyImageSet.isConvertedFromV5()) {
                itsStudyManager.setContainsV5KeyImages(keyImageSet.getStudyInstanceUid(), true);
            }
        }

        if (needLoadFromServer) {
            loadKeyImagesFromServer();
        }
    }

    private void readRemoteKeyImageSet(RemoteKeyImageSet theKeyImageSet) {
        // Same value as isConvertedFromV5 below. For converted sets every element gets a fresh
        // UUID and the NONE autogen flag.
        boolean anEditableConvertedV5KeyImagesFlag = theKeyImageSet.isConvertedFromV5();
        String primaryStudyUID = theKeyImageSet.getStudyInstanceUid();
        assert (primaryStudyUID.equals(itsStudySynopsis.getStudyInstanceUid()));

        int rows = theKeyImageSet.getLayoutRows();
        int cols = theKeyImageSet.getLayoutCols();

        // A zero row or column count clears the layout, and saveKeyObjects then writes an empty
        // layout string.
        if ((rows == 0) || (cols == 0)) {
            setKeyImageLayout(null);
        } else {
            setKeyImageLayout(new LayoutModel(rows, cols));
        }

        try {
            DocumentBuilderFactory aDocBuilderFactory = DocumentBuilderFactory.newInstance();
            aDocBuilderFactory.setValidating(false);
            aDocBuilderFactory.setNamespaceAware(true);
            // the presentation state XML comes from the server; do not resolve external entities
            aDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            aDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            aDocBuilderFactory.setXIncludeAware(false);
            aDocBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder aBuilder = aDocBuilderFactory.newDocumentBuilder();

            // read in ImageFrame elements
            List<RemoteKeyImageElement> aListOfImageFrameElements = theKeyImageSet.getKeyImages();
            // The layout above is already applied, so an empty set still replaces the layout.
            if (aListOfImageFrameElements == null || aListOfImageFrameElements.size() <= 0) {
                itsLogger.debug("readXML: empty Key Image Set");
                return;
            }

            itsLogger.debug("KEYIMAGESET ID: " + theKeyImageSet.getId() + " ELEMENT COUNT: " + aListOfImageFrameElements.size());


            boolean isConvertedFromV5 = theKeyImageSet.isConvertedFromV5();
            // The catch is outside this loop, so one element that fails to parse stops the rest;
            // elements read before it stay added.
            for (int anIndex = 0; anIndex < aListOfImageFrameElements.size(); anIndex++) {
                // skip the V5 conversion marker element
                if (!"--CONVERSIONCOMPLETE--".equalsIgnoreCase(aListOfImageFrameElements.get(anIndex).getDescription())) {
                    readKeyImageElement(aListOfImageFrameElements.get(anIndex), aBuilder, isConvertedFromV5, anEditableConvertedV5KeyImagesFlag);
                }
            }
        } catch (Exception e) {
            itsLogger.error("error while reading KeyImageSet", e);
        }

    }

    private void readKeyImageElement(RemoteKeyImageElement remoteKeyImageElement, DocumentBuilder builder, boolean isConvertedFromV5, boolean anEditableConvertedV5KeyImagesFlag) throws SAXException, IOException {
        String studyInstanceUID = remoteKeyImageElement.getStudyInstanceUid();
        String seriesInstanceUID = remoteKeyImageElement.getSeriesInstanceUid();
        String sopInstanceUID = remoteKeyImageElement.getSopInstanceUid();
        String orgSopInstanceUID = remoteKeyImageElement.getOrgSopInstanceUid();
        int frameNumber = remoteKeyImageElement.getFrameNumber();
        boolean remotePresentationStateExists = (!StringUtils.isNullOrEmpty(remoteKeyImageElement.getPresentationState()));

        Study currentStudy = itsStudyManager.getStudyLoadIfNeeded(studyInstanceUID);
        Series currentSeries = (currentStudy == null) ? null : currentStudy.getSeries(seriesInstanceUID);
        // The image is looked up by the original SOP Instance UID; sopInstanceUID is only used to
        // load the annotated copy below.
        Image currentImage = (currentSeries == null) ? null : currentSeries.getImage(orgSopInstanceUID);

        // Elements whose image is not loaded are skipped, not added.
        if ((currentSeries == null) || (currentImage == null)) {
            itsLogger.warn("readKeyImageElement(): encountered a remote key image element for StudyInstanceUID: " + studyInstanceUID
                    + ", SeriesInstanceUID: " + seriesInstanceUID + ", SOPInstanceUID: " + sopInstanceUID + ", OrigSOPInstanceUID: " + orgSopInstanceUID + ", FrameNumber: " + String.valueOf(frameNumber) + ", where the image does not exist.  Perhaps it was a Secondary Capture image that hasn't finished importing.");
            return;
        }

        // key images converted from V5 get a fresh UUID and no autogen flag
        if (anEditableConvertedV5KeyImagesFlag) {
            // This must run before the DIRTY check and before addKeyImage reads the UUID and flag.
            remoteKeyImageElement.setUuid(MUIDFactoryProxy.getUID());
            remoteKeyImageElement.setAutogenFlag(AUTOGEN_FLAG_NONE);
        }

        Rectangle originalROI = new Rectangle(remoteKeyImageElement.getOrgROIX(), remoteKeyImageElement.getOrgROIY(), remoteKeyImageElement.getOrgROIWidth(), remoteKeyImageElement.getOrgROIHeight());
        // Corrected before the GENERATED check below, so a dirty element still loads its annotated
        // image.
        if (AUTOGEN_FLAG_DIRTY.equals(remoteKeyImageElement.getAutogenFlag())) {
            itsLogger.warn("Error from database, key image id: " + remoteKeyImageElement.getId() + ", SOP id: " + remoteKeyImageElement.getSopInstanceUid() + ", AUTOGEN_FLAG_DIRTY was persisted; corrected to AUTOGEN_FLAG_GENERATED");
            remoteKeyImageElement.setAutogenFlag(AUTOGEN_FLAG_GENERATED);
        }
        String uuid = remoteKeyImageElement.getUuid();
        Integer databaseId = remoteKeyImageElement.getId();
        // a key image that carries a presentation state gets a new UUID
        if (remotePresentationStateExists) {
            // This also replaces a UUID assigned above for converted sets.
            uuid = MUIDFactoryProxy.getUID();
        }

        KeyImageFrameCollectionElementImpl keyImageSetElement = addKeyImage(null, currentImage, frameNumber, originalROI, databaseId,
                remoteKeyImageElement.getSequence(), uuid, remoteKeyImageElement.getAutogenFlag(), remoteKeyImageElement.getDescription(), null);
        // The entry came from the server, so saveKeyObjects does not send it again unless it is
        // new or modified.
        keyImageSetElement.setSendToServer(true);

        if (AUTOGEN_FLAG_GENERATED.equals(remoteKeyImageElement.getAutogenFlag())) {
            loadAnnotatedKeyImage(keyImageSetElement, sopInstanceUID, frameNumber);
        }

        String aPreviousVersionOf2DKeyImage = null;

        if (remotePresentationStateExists) {
            PresentationState aPresentationState = keyImageSetElement.getPresentationState();

            // getBytes uses the platform default charset.
            InputStream anInputStream = new ByteArrayInputStream(remoteKeyImageElement.getPresentationState().getBytes());
            Document document = builder.parse(anInputStream);
            Node root = document.getDocumentElement();
            anInputStream.close();
            // The StudyIPS three levels above the presentation state is filled from the child
            // element with its node name. Later steps use the state returned by
            // updatePresentationState, not the one fetched before readXML.
            StudyIPS studyIps = aPresentationState.getParent().getParent().getParent();
            studyIps.readXML(ParseXML.findSingleChildElement(root, studyIps.getNodeName()));
            aPresentationState = keyImageSetElement.updatePresentationState();

            // key images older than version 0.3 have the invert flag reversed for MONOCHROME1 images
            aPreviousVersionOf2DKeyImage = XMLUtility.getTagText(XMLUtility.findSingleChildElement(root, "KeyImage2DVersionNumber"));
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Key Image version: " + (aPreviousVersionOf2DKeyImage == null ? "not specified" : aPreviousVersionOf2DKeyImage));
            }
            // Compared as floats: "0.25" flips the invert flag on MONOCHROME1 images, while "0.3"
            // or a missing version leaves it unchanged. Text that is not a number throws here and
            // ends reading the whole set.
            if (aPreviousVersionOf2DKeyImage != null && Float.parseFloat(aPreviousVersionOf2DKeyImage) < Float.parseFloat("0.3")) {
                DICOMDataObjectProxy aDicomObject = currentImage.getDICOMObject();
                boolean isMonochrome1Image = PresentationStateUtils.isPhotometricInterpretationMonoChrome1(aDicomObject);
                if (isMonochrome1Image) {
                    aPresentationState.setInvert(!aPresentationState.isInvert());
                }
            }

            // For key images converted from V5 with a SIGMOID VOI LUT, the window/level counts as user-changed
            // only if it matches none of the image's own window width/center pairs.
            if (isConvertedFromV5) {
                // Defaults to false. It becomes true only when the VOI LUT is SIGMOID, both width
                // and center are present, and no same-index pair matches exactly. Example: widths
                // 400\1500 and centers 40\300; a state of 1500/300 matches index 1 and stays
                // false, while 400/300 matches no pair and becomes true.
                aPresentationState.setUserChangedWindowLevel(false);
                try {
                    DICOMDataObjectProxy theDICOMObject = currentImage.getDICOMObject();
                    if (theDICOMObject != null) {
                        String aStringValue = null;
                        WindowCenter aSystemWindowCenter = null;
                        WindowWidth aSystemWindowWidth = null;
                        double aCurrentWindowWidth = aPresentationState.getWindowWidth();
                        double aCurrentWindowCenter = aPresentationState.getWindowCenter();
                        aStringValue = theDICOMObject.getString("VOILUTFunction");
                        if ("SIGMOID".equalsIgnoreCase(aStringValue)) {
                            aStringValue = theDICOMObject.getString("WindowWidth");
                            if (aStringValue != null) {
                                aSystemWindowWidth = new WindowWidth(aStringValue);
                            }
                            aStringValue = theDICOMObject.getString("WindowCenter");
                            if (aStringValue != null) {
                                aSystemWindowCenter = new WindowCenter(aStringValue);
                            }
                            if ((aSystemWindowWidth != null) && (aSystemWindowCenter != null)) {
                                int valueCount = aSystemWindowWidth.getValueCount();
                                boolean isUserChangedWindowLevel = true;
                                for (int anIndex = 0; anIndex < valueCount; anIndex++) {
                                    if (aCurrentWindowWidth == aSystemWindowWidth.getValue(anIndex) && aCurrentWindowCenter == aSystemWindowCenter.getValue(anIndex)) {
                                        isUserChangedWindowLevel = false;
                                        break;
                                    }
                                }
                                aPresentationState.setUserChangedWindowLevel(isUserChangedWindowLevel);
                            }
                        }
                    }
                } catch (Exception anException) {
                    // Failures here are only logged; the state is still marked valid below.
                    itsLogger.error("Error while getting the change type of Window/Level value for Key Images from V5." + anException.getMessage(), anException);
                }
            }

            aPresentationState.setValidPSObject(true);
            // Makes saveKeyImages save even without user changes, but only for the primary study.
            itsKeyImageToConvertForStudy = true;
        }
    }

    //Load Key Images for this study from the server
    private void loadKeyImagesFromServer() {
        boolean gotFromServer = false;
        try {
            gotFromServer = loadFromServer(itsStudySynopsis.getStudyInstanceUid());
        } catch (Exception e) {
            itsLogger.warn("exception loading key image set from server", e);
        }

        // A false result and an exception both end here and are only logged.
        if (!gotFromServer) {
            itsLogger.warn("Failed to load key image set from server for study: " + ((itsStudySynopsis == null) ? "null" : itsStudySynopsis.getStudyInstanceUid()));
        }
    }

    //Save the Key Images for this study if it was changed before
    private void saveKeyImages() {
        // key images are attached to the Primary Study
        String anOurStudyInstanceUid = itsPrimaryStudy.getStudyInstanceUID();
        String aPrimaryStudyInstanceUid = itsStudyManager.getPrimaryStudyUID();
        boolean anIsPrimary = ((anOurStudyInstanceUid != null) && (anOurStudyInstanceUid.equals(aPrimaryStudyInstanceUid)));

        // Saves after user changes, or when server key images need converting and this is the
        // primary study.
        if (itsKeyImageChangedForStudy || (itsKeyImageToConvertForStudy && anIsPrimary)) {
            //cancel save key images to archive if we are in jailed imageviewer mode.
            boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();
            boolean localStudy = itsStudyManager.getStudyLocator(itsStudySynopsis.getStudyInstanceUid()).isFileURL();
            boolean userCanSaveKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");

            if (!localStudy && userCanSaveKeyImages && !aJailedImageViewerInUse) {
                if (!itsStudyManager.containsV5Annotations(itsStudySynopsis.getStudyInstanceUid()) && !itsStudyManager.containsV5KeyImages(itsStudySynopsis.getStudyInstanceUid())) {
                    // Change flags are cleared only on success, so a failed save is tried again
                    // next time.
                    if (!saveToServerAsKO(itsStudySynopsis.getStudyInstanceUid(), itsStudySynopsis.getStudyDescription())) {
                        itsLogger.warn("Failed to save key image set to server for study: " + itsStudySynopsis.getStudyInstanceUid());
                    } else {
                        clearKeyImageChanged();
                    }
                } else {
                    // Studies holding V5 annotations or V5 key images are never sent, but their
                    // change flags are cleared so the save is not repeated.
                    clearKeyImageChanged();
                }
            } else if (itsStudyManager.containsV5Annotations(itsStudySynopsis.getStudyInstanceUid()) || itsStudyManager.containsV5KeyImages(itsStudySynopsis.getStudyInstanceUid()) || localStudy || !userCanSaveKeyImages || aJailedImageViewerInUse) {
                clearKeyImageChanged();
            }
            // The description dialog state is reset after every save attempt, successful or not.
            itsShowAddKeyImageDescriptionDlg = true;
            itsLastKeyImageDescription = null;
            itsLastKeyImageSeriesDescription = null;
        }
    }

    private synchronized boolean saveToServerAsKO(String theStudyUID, String theStudyDescription) {
        boolean isKOSaved = saveKeyObjects(true);

        for (KeyImageSetElement aNext : itsEntriesToDelete) {
            // Server instances are deleted only when both KO and PR exist and the creation check
            // passes. On a delete failure the references are kept, but the entry is still freed
            // and dropped below, so it is not retried.
            if (aNext.getKOInstance() != null && aNext.getPRInstance() != null && aNext.isCreatedByMergePACS()) {
                try {
                    deleteKeyImagesAndPRFromServer(aNext);
                    aNext.setKOInstance(null);
                    aNext.setPRInstance(null);
                } catch (DICOMProxyException theException) {
                    itsLogger.error(" Exception while deleting the dicom instances from server ", theException);
                }
            }
            if (aNext instanceof ReferenceCounted) {
                ((ReferenceCounted) aNext).freeInstance();
            }
        }
        // Cleared regardless of failures; the result reports only saveKeyObjects.
        itsEntriesToDelete.clear();
        markConvertedKeyImage(theStudyUID, theStudyDescription);

        return isKOSaved;
    }

    private boolean saveKeyObjects(boolean theSendToServer) {
        LayoutModel aKeyImageLayout = getKeyImageLayout();
        String aLayout = "";
        // the layout stays empty if the user has never set the layout model.
        if (aKeyImageLayout != null) {
            // Example: 2 rows and 3 columns give "2x3".
            aLayout = aKeyImageLayout.getRows() + "x" + aKeyImageLayout.getCols();
        }
        boolean isAllKeyImagesSaved = true;
        for (KeyImageSetElement aNext : itsEntries) {
            // New entries are saved fresh, modified entries are regenerated, and remaining entries
            // are only sent if not yet on the server. A new entry that fails keeps its modified
            // flag and is saved again next time.
            if (aNext.isNew()) {
                // Spine labels are always delinked from the source IPS here.
                boolean aSaveKeyImageAndPresentationStateToDICOM = saveKeyImageAndPresentationStateToDICOM(aNext, aLayout, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theSendToServer);
                isAllKeyImagesSaved = aSaveKeyImageAndPresentationStateToDICOM && isAllKeyImagesSaved;
                if (aSaveKeyImageAndPresentationStateToDICOM) {
                    aNext.setSendToServer(theSendToServer);
                    aNext.setModified(false);
                }
            } else if (aNext.isKOModified() && aNext.isCreatedByMergePACS()) {
                // Once any earlier entry has failed, && short-circuits and regenerate is not
                // called for this entry.
                isAllKeyImagesSaved = isAllKeyImagesSaved && regenerateKeyImageAndPresentationStateAsDICOM(aNext, aLayout, theSendToServer);
            } else if (!aNext.isSendToServer()) {
                try {
                    saveKeyObjectAndPresentationStateAndSendToServer(aNext);
                    aNext.setSendToServer(true);
                } catch (Exception theException) {
                    isAllKeyImagesSaved = false;
                    itsLogger.warn("Failed to send the KO and PR to server", theException);
                }
            }
        }
        return isAllKeyImagesSaved;
    }
}
