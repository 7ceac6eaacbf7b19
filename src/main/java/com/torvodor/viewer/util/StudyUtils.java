/*
 * Static helpers for the viewer's study handling. They test series modalities and image kinds, and
 * they turn server records (TorvodorStudy, QcStudy, PatientInfo, SeriesSummary, OSCStudySummary)
 * into the Study, Series and Patient model objects. They also decide whether a study's comment
 * button shows a red or green flag. Remote data comes from service clients that
 * WebServiceClientCache returns for a server URL. The calls on those clients sit inside try blocks
 * that log a failure and fall back to false, null or the state already reached. The class keeps no
 * mutable state beyond its logger, so every method can be called on its own in any order.
 */
package com.torvodor.viewer.util;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.patdashboard.ExamTitlePanelWidgetFactory;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.ui.UIUtilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Provides static methods for Study related functionality
 *
 */

public class StudyUtils
{

    /**
     * The Logger instance for StudyUtils.
     */
    private static final Logger itsLogger = Logger.getLogger(StudyUtils.class);

    /**
     * Separator used in two places: to split the comma-separated UID and accession lists, and to
     * find the trailing comma that is trimmed from a built modality string.
     */
    private static final String DELIMTER_COMMA = ",";

    /**
     * Create an object ID from the identity hash code of the object and
     * the object's class.
     * 
     * @param theObject
     *            The object which will be used as the basis of the identifier.
     * @return A <code>String</code> instance identifying the object, or
     *         <code>null</code> if the object is <code>null</code>.
     */
    public static String createUniqueObjectID(Object theObject)
    {
        // Stays null when the argument is null, so callers must handle a null ID.
        String objectID = null;

        if (theObject != null)
        {
            // Use the fully qualified class name and hash code.
            Class objectClass = theObject.getClass();
            // Hex output gives the familiar ClassName@hex form; for example an identity hash of
            // 255 yields a suffix of @ff.
            final int radix = 16;
            // identityHashCode ignores any overridden hashCode, so two equal but distinct objects
            // get different IDs, and one object keeps the same ID for its whole life. Identity
            // hashes are not guaranteed unique, so two live objects can still share an ID.
            objectID = objectClass.getName() + "@"
                    + Long.toString(System.identityHashCode(theObject), radix);
        }

        return objectID;
    }

    /**
     * Copies the array into a new list sized to the array length, keeping order and any null
     * entries. A null array throws NullPointerException when its length is read.
     */
    public static ArrayList<Study> createStudyArrayList(Study[] theStudies)
    {
        ArrayList<Study> anArrayList = new ArrayList<Study>(theStudies.length);
        for (Study aStudy : theStudies)
        {
            anArrayList.add(aStudy);
        }
        return anArrayList;
    }

    /**
     * Checks whether modality being used for the Study is similar to CR.
     * 
     * @param theListOfModalities
     *            List of the Series Modalities in the Study.
     * 
     * @returns Returns true, if any of the Modality of the series is similar to
     *          CR.
     */

    public static boolean isModalitySimilarToCR(Set<String> theListOfModalities)
    {

        // Returns at the first modality that matches, and an empty set gives false. Each element
        // goes through the String overload, so every element checked costs one preference lookup.
        for (String aModality : theListOfModalities)
        {
            if (isModalitySimilarToCR(aModality))
            {
                return true;
            }
        }

        return false;

    }

    /**
     * checks whether modality being used for the series is similar to CR
     * 
     * @param theModality
     *            Modality of the Series.
     * 
     * @returns Returns true, if the Modality of the series is similar to CR.
     */

    public static boolean isModalitySimilarToCR(String theModality)
    {

        // The key is built per modality, for example showAnnotations.DR. Only whether the
        // preference exists matters below; its value is never read.
        String modalityPref = PreferenceManager.getInstance().getPreference(
                "showAnnotations." + theModality);

        // CR always counts. DR and RF count only while no showAnnotations preference is defined
        // for them, so defining one with any value removes them from the CR-like group. Every
        // other modality gives false, and a null modality builds the key showAnnotations.null and
        // also gives false.
        if ("CR".equals(theModality)
                || ("DR".equals(theModality) && modalityPref == null)
                || ("RF".equals(theModality) && modalityPref == null))
            return true;
        else
            return false;
    }

    /**
     * Checks whether the series modalities of the Study include CR, DX or OT.
     * 
     * @param theStudy
     *            Study for which Ortho link support is being checked.
     * 
     * @returns Returns true, if a CR, DX or OT series modality is present.
     */

    public static boolean isOrthoLinkSupported(StudySynopsis theStudy)
    {

        // The modalities are gathered from the synopsis's series, and any one of CR, DX or OT
        // among them is enough for true.
        Set<String> modalities = StudySummaryHelper.getSeriesModalities(theStudy);
        if (modalities.contains("CR") || modalities.contains("DX") || modalities.contains("OT"))
	   {
            return true;
	    }
        return false;
    }

    /**
     * Checks whether the study description identifies an OT mammography study
     * from an RMI machine.
     *
     * @param theStudyDescription
     *            Study Description by which we should verify if it is from RMI machine.
     *
     * @returns true, if the study description is "OF MAMM" (ignoring case).
     */
    public static boolean isOT_MG_ModalityRMI(String theStudyDescription) {
        // The comparison ignores case, so "of mamm" also matches, but the whole description must
        // equal the phrase with no extra text or spaces. A null description gives false.
        if (theStudyDescription!= null && theStudyDescription.equalsIgnoreCase("OF MAMM")) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether modality being used for thi study is PT.
     * 
     * @param theImageSet
     * 
     * @returns Returns true, if Modality is PT.
     */

    public static boolean isModalityPT(ReadOnlyImageSet theImageSet)
    {

        // The result stays false for a null set and whenever reading the first image fails.
        boolean result = false;

        if (theImageSet != null)
        {
            try
            {
                // Only the image of element 0 decides the answer for the whole set. Any exception
                // thrown while reaching it is logged as a warning and treated as not PET.
                result = theImageSet.getImageSetElement(0).getImage()
                        .isPETImage();
            } catch (Exception e)
            {
                itsLogger.warn("Failed to read ImageSet modality", e);
                result = false;
            }

        }

        return result;
    }

    /**
     * Checks whether modality being used for thi study is PT.
     * 
     * @param theSeries
     * 
     * @returns Returns true, if Modality is PT.
     */

    public static boolean isModalityPT(Series theSeries)
    {

        // Same rule as the image-set overload: false for a null series or on any failure.
        boolean result = false;

        if (theSeries != null)
        {
            try
            {
                // Only the first image of the series is examined. A failure, for instance from a
                // series with no images, is logged and gives false.
                result = theSeries.getImage(0).isPETImage();

            } catch (Exception e)
            {
                itsLogger.warn("Failed to read Series modality", e);
                result = false;
            }

        }

        return result;
    }

    /**
     * Checks whether modality being used for this image set is BTO.
     * 
     * @param theImageSet
     * 
     * @returns Returns true, if Modality is BTO.
     */

    public static boolean isBTOImageSet(ReadOnlyImageSet theImageSet)
    {

        // The null guard keeps a missing image set from being dereferenced; it reports false
        // instead.
        boolean result = false;

        if (theImageSet != null)
        {
            // The answer is whatever the image set reports about itself.
            result = theImageSet.isBTOImageSet();

        }

        return result;
    }

    /**
     * Checks whether the study owning the image contains breast
     * tomosynthesis images.
     * 
     * @param theImage
     *            the Image from which the study is being loaded
     */
    public static boolean isDBTStudy(Image theImage)
    {
        // The starting image is screened first. Then the series list two owner steps up is
        // scanned, and the result is true as soon as one series starts with a breast tomosynthesis
        // image.
        if (theImage != null)
        {
            // Returns false at once for a non-MG image, without looking at the rest of the study.
            if (MammoUtils.isNonMGImage(theImage))
                // no need to continue here, exclude all non-MG images
                return false;

            // MG biopsy images are also excluded before the study-wide scan.
            if (theImage.isMGBiopsy())
                // no need to continue here, exclude all biopsy images
                return false;

            // check if the study as a whole is DBT
            if (theImage.getOwner() != null
                    && theImage.getOwner().getOwner() != null)
            {
                // The image's owner's owner supplies the series list. A missing owner at either
                // level, or a null list, leads to false.
                List<Series> aSeriesList = theImage.getOwner().getOwner()
                        .getSeriesList();
                if (aSeriesList != null)
                {
                    for (Series aSeries : aSeriesList)
                    {
                        // Null and empty series are skipped, and only image 0 of each series is
                        // tested. The starting image need not be tomosynthesis itself; any series
                        // beginning with one makes the study DBT.
                        if (aSeries != null && aSeries.getImageCount() > 0)
                        {
                            Image anImage = aSeries.getImage(0);
                            if (anImage != null && anImage.isBreastTomoImage())
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the flag shown on a study's comment button from the cached StudySynopsis, builds the
     * button when none is passed, and returns it. A red flag means jailed images or an error flag
     * of R. A green flag means any other non-null error flag on a comment. With neither, the
     * button is hidden. If the UID has no synopsis, an error is logged and the passed button is
     * returned untouched.
     */
    public static JButton updateFlaggedCommentIcon(
            StudyWindowManager theStudyWindowManager,
            String theStudyInstanceUID, boolean theReloadFromServer,
            JButton theCommandButton)
    {
        JButton aCommandButton = theCommandButton;
        StudyManager aStudyManager = theStudyWindowManager.getStudyManager();
        StudySynopsis aStudySynopsis = aStudyManager
                .getStudySynopsis(theStudyInstanceUID);
        if (aStudySynopsis != null)
        {
            // A server reload happens when the caller asks for one, or when the synopsis has no
            // comment and no jailed-images answer cached yet. Afterwards the synopsis is read
            // again from the StudyManager, so the steps below see whatever the reload changed.
            if (theReloadFromServer
                    || (aStudySynopsis.getLatestCommentContent() == null && !aStudySynopsis
                            .getIsJailedImagesFlagAvailable()))
            {
                StudySummary aStudySummary = aStudyManager
                        .getStudySummary(theStudyInstanceUID);
                loadLatestCommentFromServer(aStudySummary,
                        theStudyWindowManager.getStudyManager().getBaseUrl());
                aStudySynopsis = aStudyManager
                        .getStudySynopsis(theStudyInstanceUID);
            }

            // An empty icon name means no flag was chosen. It keeps an existing button's icons
            // unchanged and leaves the button hidden.
            String aFlagIcon = "";
            boolean isFlagVisible = false;
            boolean isRedFlagVisible = false;
            String aCommentString = aStudySynopsis.getLatestCommentContent();
            // The flag logic runs only when a comment exists or the synopsis already reports
            // jailed images.
            if (aCommentString != null || aStudySynopsis.getHasJailedImages())
            {
                boolean hasJailedImages = false;
                // A cached jailed-images answer is used when the synopsis marks it as available.
                // Otherwise a remote check is made, which gives false if it fails.
                if (aStudySynopsis.getIsJailedImagesFlagAvailable())
                {
                    hasJailedImages = aStudySynopsis.getHasJailedImages();
                } else
                {
                    hasJailedImages = StudyUtils
                            .hasJailedImages(theStudyWindowManager
                                    .getStudyManager()
                                    .getStudyLocator(theStudyInstanceUID),
                                    theStudyInstanceUID);
                }
                String anErrorFlag = null;
                // The error flag is read only when a comment exists. With jailed images but no
                // comment it stays null, and red is chosen from the jailed-images state alone.
                if (aCommentString != null)
                {
                    anErrorFlag = aStudySynopsis.getLatestCommentErrorFlag();
                }
                if (hasJailedImages || anErrorFlag != null)
                {
                    isFlagVisible = true;
                    // Short-circuit order matters here. When there are no jailed images,
                    // anErrorFlag must be non-null to reach this line, so equalsIgnoreCase never
                    // runs on null. Example: a flag of r gives red, and a flag of E gives green.
                    if (hasJailedImages || anErrorFlag.equalsIgnoreCase("R"))
                    {
                        aFlagIcon = "RedFlag.svgt";
                        isRedFlagVisible = true;

                    } else
                    {
                        aFlagIcon = "GreenFlag.svgt";

                    }
                }
            }
            // A missing button is built by the factory from the fresh synopsis, the red-flag
            // choice and the comment text. An existing button only has its icons swapped, and only
            // when a flag icon was chosen.
            if (aCommandButton == null)
            {
                aCommandButton = ExamTitlePanelWidgetFactory.getInstance()
                        .getCommentButton(theStudyWindowManager,
                                aStudyManager.getStudySynopsis(theStudyInstanceUID),
                                isRedFlagVisible, aCommentString);
            } else if (aFlagIcon != null && aFlagIcon.length() > 0)
            {

                // Loads the chosen flag image from the patdashboard folder at size 20 and installs
                // it as the button's icon states.
                Map<IconState, Icon> aRedIconMap = LoadImages
                        .getIconMap("patdashboard/" + aFlagIcon, 20);
                WidgetUtils.setIconStates(aCommandButton, aRedIconMap);
            }
            // Visibility is set on both paths. A button with nothing to flag is hidden, not
            // removed.
            aCommandButton.setVisible(isFlagVisible);
        } else
        {
            // A new Exception is passed only so the log records the caller's stack trace; nothing
            // is thrown.
            itsLogger
                    .error("Cannot find the study summary." + "Invalid study instance UID" + theStudyInstanceUID, new Exception());
        }

        return aCommandButton;

    }

    /**
     * Fetches every shared comment for the study and stores element 0 as the summary's latest
     * comment, so the service's first entry is taken to be the newest. A null or empty list leaves
     * the summary unchanged. Failures are logged as warnings and the caller continues with the old
     * data.
     */
    private static void loadLatestCommentFromServer(
            StudySummary theStudySummary, String theBaseURL)
    {
        StudyCommentServiceClient aStudyCommentServiceClient = WebServiceClientCache
                .getInstance().getStudyCommentServiceClient(theBaseURL);
        try
        {
            long wsStartTime = System.nanoTime();
            List<SharedComment> anAllComments = aStudyCommentServiceClient
                    .getAllComments(theStudySummary.getStudyInstanceUid());
            if (anAllComments != null && anAllComments.size() > 0)
            {
                theStudySummary.setLatestComment(anAllComments.get(0));
            }
            // The elapsed nanoseconds times 1e-6 give milliseconds; for example, 2,500,000 ns logs
            // as 2.5ms.
            itsLogger.info("WS Profile:" + "Time taken to get all comments  "
                    + (((double) (System.nanoTime() - wsStartTime)) * 1e-6)
                    + "ms");
        } catch (Exception anException)
        {
            itsLogger
                    .warn("Caught exception while reloading the latest comments from server ",
                            anException);
        }
    }

    /**
     * Always asks the server for the study's comments, puts a flag button into the panel when one
     * is warranted, and returns true exactly when it showed that button, so the caller can add a
     * separator. Unlike the synopsis overload, a flag appears only for jailed images or when the
     * latest comment's error flag is E. The red icon is reserved for jailed images.
     */
    public static boolean updateFlaggedCommentIcon(
            StudyWindowManager theStudyWindowManager, StudySummary theStudy,
            JPanel thePanel, JButton theCommentButton)
    {
        StudyCommentServiceClient aStudyCommentServiceClient = WebServiceClientCache
                .getInstance()
                .getStudyCommentServiceClient(
                        theStudyWindowManager.getStudyManager().getBaseUrl());
        List<SharedComment> anAllComments = null;
        boolean aNeedSeparator = false;
        try
        {
            anAllComments = aStudyCommentServiceClient
                    .getAllComments(theStudy.getStudyInstanceUid());
            // Nothing happens for a study with no comments. The jailed-images check is made only
            // after at least one comment is found, so such a study never gets a button from here.
            if (anAllComments != null && anAllComments.size() > 0)
            {
                boolean hasJailedImages = hasJailedImages(
                        theStudyWindowManager.getStudyManager().getStudyLocator(
                                theStudy.getStudyInstanceUid()),
                        theStudy.getStudyInstanceUid());

                boolean aDisplayFlag = false;
                boolean aRedFlag = false;
                if (hasJailedImages)
                {
                    aDisplayFlag = true;
                } else if (anAllComments.get(0).getErrorFlag() != null
                        && anAllComments.get(0).getErrorFlag()
                                .equalsIgnoreCase("E"))
                {
                    aDisplayFlag = true;
                }

                // When a flag is to be shown, a fresh button is built from the factory even if one
                // was passed in.
                if (aDisplayFlag)
                {
                    if (hasJailedImages)
                    {
                        aRedFlag = true;
                    }
                    String aComment = anAllComments.get(0).getCommentContent();
                    JButton aCommentButton = ExamTitlePanelWidgetFactory
                            .getInstance()
                            .getCommentButton(
                                    theStudyWindowManager,
                                    WebServiceClientUtils
                                            .getStudySynopsis(theStudy),
                                    aRedFlag, aComment);
                    // A button passed in is replaced in the panel, at its place, by the new one.
                    if (theCommentButton == null)
                    {
                        // The parameter is only a local reference. The new button lives in the
                        // panel and is not handed back to the caller.
                        theCommentButton = aCommentButton;
                        thePanel.add(theCommentButton);
                    } else
                    {
                        // The old button's z-order equals its index in the panel, so the
                        // replacement is inserted at the same position and the layout order is
                        // kept.
                        int anIndex = thePanel.getComponentZOrder(theCommentButton);
                        thePanel.remove(theCommentButton);
                        theCommentButton = aCommentButton;
                        thePanel.add(theCommentButton, anIndex);
                        theCommentButton.setVisible(true);
                        // Validation lays the panel out again after the component swap.
                        theCommentButton.validate();
                        thePanel.validate();
                    }
                    aNeedSeparator = true;
                } else if (theCommentButton != null)
                {
                    // With no flag to show, an existing button is hidden rather than removed, and
                    // the method returns false.
                    theCommentButton.setVisible(false);
                    theCommentButton.validate();
                    thePanel.validate();

                }

            }
        } catch (Exception anException)
        {
            // Failures are logged. The method then returns whatever aNeedSeparator held, which is
            // false unless a button had already been placed.
            itsLogger.warn(
                    "Caught exception when trying to decide showing warning flag",
                    anException);

        }
        return aNeedSeparator;
    }

    /**
     * Creates the Study object from the StudySummary object
     * 
     * @param theStudySummary
     * @return the created Study, or null if the summary is null
     */
    public static Study getStudyFromStudySummary(OSCStudySummary theStudySummary)
    {
        if (theStudySummary != null)
        {
            // Copies identity, patient and description fields into a new Study built with its
            // no-argument constructor.
            Study aStudy = new Study();
            aStudy.setAccessionNumber(theStudySummary.getAccessionNumber());
            aStudy.setPatientName(theStudySummary.getPatientName());
            aStudy.setStudyDescription(theStudySummary.getStudyDescription());
            // The study date and the study time both come from the single date-time value,
            // formatted separately by UIUtilities.
            aStudy.setStudyDate(UIUtilities.formatDate(theStudySummary
                    .getStudyDateAndTime()));
            aStudy.setStudyTime(UIUtilities.formatTime(theStudySummary
                    .getStudyDateAndTime()));
            aStudy.setStudyInstanceUID(theStudySummary.getStudyInstanceUID());
            // The Study's modality is the summary's combined series-modalities string, not a
            // single modality.
            aStudy.setModality(theStudySummary.getSeriesModalitiesString());
            aStudy.setPatientID(theStudySummary.getPatientID());
            aStudy.setPtIDIssuer(theStudySummary.getPtIDIssuer());
            aStudy.setPatientSex(theStudySummary.getPatientSex());
            aStudy.setPatientBirthDate(UIUtilities
                    .formatDate(theStudySummary.getPatientBirthDate()));
            return aStudy;
        }

        return null;

    }

    /**
     * Returns the local machine's host name, or an empty string when it cannot be resolved, so
     * callers never receive null.
     */
    public static String getHostName()
    {
        String aHostName = null;
        try
        {
            InetAddress aLocalMachine = InetAddress.getLocalHost();
            aHostName = aLocalMachine.getHostName();
        } catch (UnknownHostException anException)
        {
            itsLogger.warn("Failed to get host name", anException);
        }

        return aHostName == null ? "" : aHostName;
    }

    /**
     * Finds the display name of the current status in the bean's first status dimension. Returns
     * the trimmed name of the first option whose ID equals the current status ID, or an empty
     * string when that option has no name. Returns null for a null bean, a null first dimension,
     * or when no option matches.
     */
    public static String getStatusDisplayName(
            UIWorkflowStatusUpdateBean theStatusUpdateBean)
    {
        String aStatusDisplayName = null;

        if (theStatusUpdateBean != null)
        {
            List<StatusDimensionUpdateForm> aDimensionList = theStatusUpdateBean
                    .getWebServiceBean().getDimensions();

            // Only dimension 0 is consulted, and the list must hold at least one entry, because
            // get(0) on an empty list throws.
            if (aDimensionList.get(0) != null)
            {
                String aStatusID = aDimensionList.get(0).getCurrentStatusID();

                List<StatusUpdateOption> aStatusUpdateOptionList = aDimensionList
                        .get(0).getStatuses();

                for (StatusUpdateOption aStatusUpdateOption : aStatusUpdateOptionList)
                {

                    // Null options are skipped. The option's ID is the receiver of equals, so a
                    // null current status ID never matches.
                    if ((null != aStatusUpdateOption)
                            && (aStatusUpdateOption.getStatusID()
                                    .equals(aStatusID)))
                    {
                        if (aStatusUpdateOption.getDisplayName() != null)
                        {
                            aStatusDisplayName = aStatusUpdateOption
                                    .getDisplayName().trim();
                        } else
                        {
                            aStatusDisplayName = "";
                        }
                        // The first match wins, and later options with the same ID are ignored.
                        break;
                    }
                }
            }
        }

        return aStatusDisplayName;
    }

    // get the first modality from the series, skipping the OT modality.
    public static String getFirstImagingModality(StudySynopsis theStudySynopsis)
    {
        String anImagingModality = null;
        // The study-level modality string only gates the lookup; the answer comes from the series
        // modalities in the set's iteration order. The result is null when the study modality is
        // empty or when OT is the only series modality.
        if (!StringUtils.isNullOrEmpty(theStudySynopsis.getModality()))
        {
            Set<String> aSeriesModalities = StudySummaryHelper
                    .getSeriesModalities(theStudySynopsis);
            for (String aModality : aSeriesModalities)
            {
                // compareTo is exact and case-sensitive, so only the uppercase OT is skipped.
                if (aModality.compareTo("OT") != 0)
                {
                    anImagingModality = aModality;
                    break;
                }
            }
        }

        return anImagingModality;
    }

    /**
     * Gets the first series modality of a Study, skipping OT where another
     * modality follows. If the study has no series modalities, the study
     * modality is used.
     * 
     * @param theStudy
     *            The study whose modality will be used.
     */
    public static String getFirstImagingModality(Study theStudy)
    {
        String firstSeriesModality = null;
        if (theStudy != null && theStudy.getSeriesModalities() != null)
        {
            Iterator<String> aIterator = theStudy.getSeriesModalities()
                    .iterator();
            // An empty series-modality collection falls back to the study's own modality, with a
            // warning.
            if (!aIterator.hasNext())
            {
                itsLogger.warn("Unknown Modality, using study modality: ->"
                        + theStudy.getModality() + "<-");
                firstSeriesModality = theStudy.getModality();
            } else
            {
                // Takes the first entry, then skips OT only while another entry follows. Example:
                // [OT, CT] gives CT, [CT, OT] gives CT, and [OT] gives OT, unlike the synopsis
                // overload, which returns null there. A null entry stops the loop and is returned.
                firstSeriesModality = aIterator.next();
                // skip OT modality
                while (aIterator.hasNext() && firstSeriesModality != null
                        && firstSeriesModality.compareTo("OT") == 0)
                {
                    firstSeriesModality = aIterator.next();
                }
            }
        } else
        {
            // A null study or a null modality collection logs a warning and yields null.
            itsLogger.warn("setStudy(): invalid modality");
        }

        return firstSeriesModality;
    }

    /**
     * @param theSeriesToBeSet
     *            Series object that will be set with the series attributes
     * @param theFromSeries
     *            Series object from which the series attributes will be taken
     */
    public static void setSeriesAttributes(Series theSeriesToBeSet,
            Series theFromSeries)
    {
        // Copies the identifying, acquisition and station attributes one by one from
        // theFromSeries; only the fields set here are transferred. Both arguments must be
        // non-null.
        theSeriesToBeSet.setTorvodorSeriesUID(theFromSeries.getTorvodorSeriesUID());
        theSeriesToBeSet.setTorvodorStudyID(theFromSeries.getTorvodorStudyID());
        theSeriesToBeSet.setFrameOfRefUID(theFromSeries.getFrameOfRefUID());
        theSeriesToBeSet.setID(theFromSeries.getID());
        theSeriesToBeSet.setInstitutionName(theFromSeries.getInstitutionName());
        theSeriesToBeSet.setManufacturer(theFromSeries.getManufacturer());
        theSeriesToBeSet.setModality(theFromSeries.getModality());
        theSeriesToBeSet.setOperatorName(theFromSeries.getOperatorName());
        theSeriesToBeSet.setPatientPosition(theFromSeries.getPatientPosition());
        theSeriesToBeSet.setPositionReference(theFromSeries
                .getPositionReference());
        theSeriesToBeSet.setSeriesDate(theFromSeries.getSeriesDate());
        theSeriesToBeSet
                .setSeriesDescription(theFromSeries.getSeriesDescription());
        theSeriesToBeSet.setSeriesInstanceUID(theFromSeries
                .getSeriesInstanceUID());
        theSeriesToBeSet.setSeriesNumber(theFromSeries.getSeriesNumber());
        theSeriesToBeSet.setSeriesTime(theFromSeries.getSeriesTime());
        theSeriesToBeSet.setStationID(theFromSeries.getStationID());
        theSeriesToBeSet.setStationName(theFromSeries.getStationName());
        theSeriesToBeSet.setStoringAETitle(theFromSeries.getStoringAETitle());
        theSeriesToBeSet.setStudyInstanceUID(theFromSeries.getStudyInstanceUID());
        theSeriesToBeSet.setDICOMObject(theFromSeries.getDICOMObject());
    }

    /**
     * @param theStudy
     *            Study object that will be set with the patient attributes
     * @param theSourceStudy
     *            Source study object to pick the patient attributes from
     */
    public static void setPatientAttributes(Study theStudy,
            Study theSourceStudy)
    {
        // Copies only the patient fields. The ID issuer travels with the patient ID, so the target
        // study holds a matching ID and issuer pair.
        theStudy.setPatientID(theSourceStudy.getPatientID());
        theStudy.setPatientName(theSourceStudy.getPatientName());
        theStudy.setPatientSex(theSourceStudy.getPatientSex());
        theStudy.setPtIDIssuer(theSourceStudy.getPtIDIssuer());
        theStudy.setPatientAge(theSourceStudy.getPatientAge());
        theStudy.setPatientBirthDate(theSourceStudy.getPatientBirthDate());
        theStudy.setPatientWeight(theSourceStudy.getPatientWeight());
    }

    /**
     * Load the DICOM Archive Study in viewer
     * 
     * @param aStudyManager
     *            <code>StudyManager</code> holding the study synopsis.
     * @param theStudyInstanceUID
     *            Study instance UID of the study to request.
     */
    public static void loadArchiveStudy(final StudyManager aStudyManager,
            final String theStudyInstanceUID)
    {
        // Shows the request-from-archive dialog for a study whose synopsis the StudyManager holds.
        // An unknown UID returns quietly without a dialog.
        try
        {
            final StudySynopsis studySynopsis = aStudyManager
                    .getStudySynopsis(theStudyInstanceUID);
            if (studySynopsis != null)
            {
                // The dialog is opened through SwingInvoker on the Swing event dispatch thread,
                // where Swing components must be used. The synopsis is final so the Runnable can
                // capture it.
                SwingInvoker.runInEventDispatcher(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        RequestFromArchiveDialog.showDialog(
                                studySynopsis.getStudyInstanceUid(),
                                studySynopsis.getAccessionNumber(),
                                studySynopsis.getPatientId(),
                                studySynopsis.getPtIdIssuer(),
                                studySynopsis.getPatientName(),
                                studySynopsis.getStudyDateTime(), 5000);
                    }
                }, true);

            }
        } catch (Exception theException)
        {
            // Logs failures from reading the synopsis or handing the work to the event thread; no
            // exception reaches the caller from these steps.
            itsLogger.error(
                    "Error while loading StudySynopsis from StudyManager.",
                    theException);
        }
    }

    /**
     * Converts a TorvodorStudy into a new Study. Strings are copied directly and the count and
     * severity fields are parsed from their string form.
     */
    public static Study getStudyforTorvodorStudy(TorvodorStudy theTorvodorStudy)
    {
        Study aStudy = new Study();

        // The modified date arrives as a string and is converted by DICOMDateTimeFormat.
        aStudy.setModifiedDate(DICOMDateTimeFormat.parse(theTorvodorStudy
                .getModifiedDate()));

        // Every non-digit is removed from the study date, so a value such as 12-34-56 is stored as
        // 123456. A null date is stored as an empty string.
        aStudy.setStudyDate(theTorvodorStudy.getStudyDate() == null ? ""
                : theTorvodorStudy.getStudyDate().replaceAll("[^0-9]", ""));

        aStudy.setStudyTime(theTorvodorStudy.getStudyTime());

        aStudy.setStudyDescription(theTorvodorStudy.getStudyDescription());

        aStudy.setAccessionNumber(theTorvodorStudy.getAccessionNumber());

        aStudy.setReferPhysician(theTorvodorStudy.getReferPhysician());

        aStudy.setReadingPhysician(theTorvodorStudy.getReadingPhysician());

        aStudy.setInstitution(theTorvodorStudy.getInstitution());

        aStudy.setPatientBirthDate(theTorvodorStudy.getPatientBirthDate());

        aStudy.setPatientAge(theTorvodorStudy.getPatientAge());

        // Each numeric field is parsed in its own try, so one bad value leaves only that field
        // unset. Integer.parseInt throws NumberFormatException for null as well, so a missing
        // value is caught and logged here too.
        try
        {
            aStudy.setNumStudyImages(Integer.parseInt(theTorvodorStudy
                    .getNumStudyImages()));
        } catch (NumberFormatException anExcep)
        {
            itsLogger
                    .error("Error in parsing the num study images from the Torvodor Study:"
                            + theTorvodorStudy.getNumStudyImages());

        }
        aStudy.setPatientSex(theTorvodorStudy.getPatientSex());

        aStudy.setPatientID(theTorvodorStudy.getPatientID());

        try
        {
            aStudy.setNStudyViewSeries(Integer.parseInt(theTorvodorStudy
                    .getNStudyViewSeries()));
        } catch (NumberFormatException anExcep)
        {
            itsLogger
                    .error("Error in parsing the num study images from the Torvodor Study:"
                            + theTorvodorStudy.getNumStudyImages());

        }

        aStudy.setPtIDIssuer(theTorvodorStudy.getPtIDIssuer());

        try
        {
            aStudy.setErrorSeverity(Integer.parseInt(theTorvodorStudy
                    .getErrorSeverity()));
        } catch (NumberFormatException anExcep)
        {
            itsLogger
                    .error("Error in parsing the num study images from the Torvodor Study:"
                            + theTorvodorStudy.getNumStudyImages());

        }

        aStudy.setStudyReportURL(theTorvodorStudy.getStudyReportURL());

        // The remaining identity fields are copied as they come, nulls included.
        aStudy.setTorvodorState(theTorvodorStudy.getTorvodorState());
        aStudy.setStudyInstanceUID(theTorvodorStudy.getStudyInstanceUID());
        aStudy.setPatientName(theTorvodorStudy.getPatientName());
        aStudy.setStationName(theTorvodorStudy.getStationName());
        aStudy.setModality(theTorvodorStudy.getModality());

        return aStudy;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it holds one converted
     * Study per element, in array order.
     */
    public static List<Study> getStudyList(TorvodorStudy[] theTorvodorStudies)
    {
        List<Study> aStudyList = null;

        if (theTorvodorStudies != null && theTorvodorStudies.length > 0)
        {
            aStudyList = new ArrayList<Study>(theTorvodorStudies.length);
            for (TorvodorStudy anTorvodorStudy : theTorvodorStudies)
            {
                aStudyList.add(getStudyforTorvodorStudy(anTorvodorStudy));
            }
        }

        return aStudyList;
    }

    /**
     * Builds a minimal Series holding only the UID, number, description and modality. Every other
     * field is left as a new Series has it.
     */
    public static Series getSeries(SeriesSummary theSeries)
    {
        Series aSeries = new Series();
        aSeries.setSeriesInstanceUID(theSeries.getSeriesInstanceUID());
        aSeries.setSeriesNumber(theSeries.getSeriesNumber());
        aSeries.setSeriesDescription(theSeries.getSeriesDescription());
        aSeries.setModality(theSeries.getModality());

        return aSeries;
    }

    /**
     * Returns null for null or empty input, as getStudyList does, and otherwise converts each
     * summary in order.
     */
    public static List<Series> getSeriesList(
            List<SeriesSummary> theSeriesSummaryList)
    {
        List<Series> aSeriesList = null;

        if (theSeriesSummaryList != null && theSeriesSummaryList.size() > 0)
        {
            aSeriesList = new ArrayList<Series>(theSeriesSummaryList.size());
            for (SeriesSummary aSeriesSummary : theSeriesSummaryList)
            {
                aSeriesList.add(getSeries(aSeriesSummary));
            }
        }

        return aSeriesList;
    }

    /**
     * Reads the flag from the server configuration, passing false as the default for the lookup.
     */
    public static boolean isIgnoreStudyStatus()
    {
        return PreferenceManager
                .getInstance()
                .getServerConfiguration()
                .getBooleanPref(
                        "Torvodor.QC.Operations.IgnoreStudyStatus",
                        false);
    }

    /**
     * Builds the list of study UIDs to cache from two comma-separated inputs. The UIDs are added
     * as given, then each accession number is resolved through the exam service. Order is kept and
     * duplicates are not removed. Example: "1.2,1.3" with "A1" gives 1.2, then 1.3, then any UIDs
     * the server returns for A1.
     */
    public static List<String> getStudyInstanceUIDList(String theServerRootURL,
            String theStudyInstanceUIDList, String theAccessionNumberList)
    {
        List<String> aStudyListToCache = new ArrayList<String>();

        if (!StringUtils.isNullOrEmpty(theStudyInstanceUIDList))
        {
            // StringTokenizer drops empty tokens, so "a,,b" gives two entries. Spaces around a
            // token are kept as part of the value.
            StringTokenizer aToken = new StringTokenizer(
                    theStudyInstanceUIDList, DELIMTER_COMMA);
            while (aToken.hasMoreTokens())
            {
                aStudyListToCache.add(aToken.nextToken());
            }
        }

        if (!StringUtils.isNullOrEmpty(theAccessionNumberList))
        {
            StringTokenizer aStringToken = new StringTokenizer(
                    theAccessionNumberList, DELIMTER_COMMA);
            while (aStringToken.hasMoreTokens())
            {
                // Makes one server call per accession number. A failed lookup returns null, so
                // that accession simply adds nothing.
                List<String> aStudyInstanceUIDList = retrieveStudyInstanceUID(
                        theServerRootURL, aStringToken.nextToken());

                if (aStudyInstanceUIDList != null)
                {
                    for (String aStudyInstanceUID : aStudyInstanceUIDList)
                    {
                        aStudyListToCache.add(aStudyInstanceUID);
                    }
                }
            }
        }
        return aStudyListToCache;
    }

    /**
     * Asks the exam service at the given root URL for the study UIDs of one accession number, and
     * returns null on any failure.
     */
    private static List<String> retrieveStudyInstanceUID(
            String theServerRootURL, String theAccessionNumber)
    {
        try
        {
            ExamServiceClient anExamService = WebServiceClientCache
                    .getInstance().getExamServiceClient(theServerRootURL);
            return anExamService.getStudyUIDByAccessionNumber(theAccessionNumber);
        } catch (Exception anException)
        {
            // Only the exception's string form goes into the message; no stack trace is logged.
            itsLogger
                    .error("Exception found while retrieving the StudyInstanceUID "
                            + anException);
            return null;
        }
    }

    /**
     * Returns the study's own modalities string unchanged when it is set. Otherwise it builds a
     * comma list of the distinct series modalities in first-seen order, leaves OT out, and strips
     * the trailing comma.
     */
    public static String getSeriesModalitiesString(final com.torvodor.models.Study theStudy)
    {
        StringBuilder aStringBuffer = new StringBuilder( 10 );
        
        if (!StringUtils.isNullOrEmpty(theStudy.getModalitiesInStudy()))
        {
            return theStudy.getModalitiesInStudy();
        } else
        {
            Set<String> modalitySet = new LinkedHashSet<String>();
            com.torvodor.models.Series[] series = theStudy.getSeries();
            if (series != null && series.length > 0)
            {
                for (com.torvodor.models.Series aSeries : series)
                {
                    if (!StringUtils.isNullOrEmpty(aSeries.getModality()))
                    {
                        // The set records the first occurrence, so repeats are not appended. OT
                        // still enters the set but is never written, compared ignoring case.
                        // Example: CT, OT, CT, MR builds "CT,MR," and returns "CT,MR".
                        if (modalitySet.add(aSeries.getModality()))
                        {
                            if (!aSeries.getModality().equalsIgnoreCase("OT"))
                            {
                                aStringBuffer.append(aSeries.getModality()).append(',');
                            }
                        }
                    }
                }
            }
        }
        // end is the position of the trailing comma that was appended last. With nothing appended,
        // the buffer is empty, end is 0, and an empty string is returned.
        int end = aStringBuffer.lastIndexOf(DELIMTER_COMMA) == -1 ? aStringBuffer
                .length() : aStringBuffer.lastIndexOf(DELIMTER_COMMA);
        return aStringBuffer.substring(0, end);
    }

    /**
     * Load the PDE Archive Study in viewer
     * 
     * @param theStudyInstanceUID
     *            Study instance UID of the study to request.
     */
    public static void loadArchiveStudy(final String theStudyInstanceUID)
    {
        // Looks the study up through the PDE service at the application's server root URL and, if
        // it is found, opens the archive-request dialog with separate date and time values. A null
        // client or null study info does nothing, and service errors are logged.
        PDEServiceClient aPDEClient = WebServiceClientCache.getInstance()
                .getPDEServiceClient(ViewerApplication.getServerRootURL());

        if (aPDEClient != null)
        {
            try
            {
                final StudyInfo aPdeStudyInfo = aPDEClient
                        .getStudy(theStudyInstanceUID);
                if (aPdeStudyInfo != null)
                {
                    // The dialog runs on the Swing event dispatch thread. The final StudyInfo is
                    // captured by the Runnable.
                    SwingInvoker.runInEventDispatcher(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RequestFromArchiveDialog.showDialog(
                                    aPdeStudyInfo.getStudyInstanceUid(),
                                    aPdeStudyInfo.getAccession(),
                                    aPdeStudyInfo.getPatientId(),
                                    aPdeStudyInfo.getPtIdIssuer(),
                                    aPdeStudyInfo.getPatientName(),
                                    aPdeStudyInfo.getStudyDate(), aPdeStudyInfo.getStudyTime(), 5000);
                        }
                    }, true);
                }
            } catch (Exception theException)
            {
                itsLogger.error(
                        "Error while loading StudyInfo from the PDE Service Client.",
                        theException);
            }
        }
    }

    public static Study getStudyfromQCStudy(QcStudy theQCStudy)
    {

        // A null QcStudy logs a warning and returns null before anything is built.
        if (theQCStudy == null)
        {
            itsLogger
                    .warn("getStudyfromQCStudy(): QCStudy is null so Study can't be created from it.");
            return null;
        }

        // The StudyInfo is created first so the Study can be constructed around it. The patient
        // then gets the StudyInfo as its owner, which links patient and study together.
        com.torvodor.study.model.StudyInfo aStudyInfo = new com.torvodor.study.model.StudyInfo();
        Study aStudy = new Study(aStudyInfo);
        // With a non-null QcStudy this returns a Patient. If the study-info ID cannot be parsed,
        // the NumberFormatException from Integer.valueOf leaves this method, although the later
        // parse of the same ID is guarded.
        Patient aPatientFromQcStudy = getPatientFromQcStudy(theQCStudy);
        aStudyInfo.setPatient(aPatientFromQcStudy);
        aStudyInfo.setStudy(aStudy);
        aPatientFromQcStudy.setOwner(aStudyInfo);

        aStudy.setStudyInstanceUID(theQCStudy.getStudyInstanceUID());
        aStudy.setModality(theQCStudy.getStudyInfo().getModality());
        aStudy.setStudyDate(theQCStudy.getStudyInfo().getStudyDate());
        aStudy.setStudyTime(theQCStudy.getStudyInfo().getStudyTime());
        // A null study ID becomes an empty string; the other fields are copied as they arrive,
        // nulls included.
        aStudy.setStudyID(theQCStudy.getStudyid() == null ? ""
                : theQCStudy.getStudyid());
        aStudy.setStationName(theQCStudy.getStudyInfo().getStationName());
        aStudy.setStudyDescription(theQCStudy.getStudyInfo()
                .getStudyDescription());
        aStudy.setAccessionNumber(theQCStudy.getStudyInfo().getAccession());
        aStudy.setReferPhysician(theQCStudy.getStudyInfo().getReferPhysician());
        aStudy.setReadingPhysician(theQCStudy.getReadingphysician());
        aStudy.setPatientName(theQCStudy.getStudyInfo().getPatientName());
        aStudy.setPatientID(theQCStudy.getStudyInfo().getPatientId());
        aStudy.setPtIDIssuer(theQCStudy.getStudyInfo().getPtIdIssuer());
        aStudy.setPatientBirthDate(theQCStudy.getStudyInfo().getPatientDob());
        aStudy.setPatientSex(theQCStudy.getStudyInfo().getPatientSex());
        aStudy.setPatientAge(theQCStudy.getStudyInfo().getPatientAge());
        aStudy.setPatientWeight(theQCStudy.getPatientweight());
        aStudy.setPatientSize(theQCStudy.getPatientsize());
        aStudy.setCompressedImgFlg(theQCStudy.getCompressedimgflg());
        aStudy.setReconstImgFlg(theQCStudy.getReconstimgflg());
        aStudy.setTelemedImageFlag(theQCStudy.getTelemedimageflag());
        aStudy.setArchRestoredFlag(theQCStudy.getArchrestoredflag());
        aStudy.setMigratedImgFlag(theQCStudy.getMigratedimgflag());
        aStudy.setInstitution(theQCStudy.getStudyInfo().getInstitution());
        aStudy.setTorvodorStudyID(theQCStudy.getAmicasstudyid());
        aStudy.setStationID(theQCStudy.getStationid());

        aStudy.setTorvodorState(theQCStudy.getStudyInfo().getTorvodorState());
        aStudy.setArchiveState1(theQCStudy.getStudyInfo().getArchiveState1());
        aStudy.setArchiveState2(theQCStudy.getArchivestate2());
        aStudy.setArchiveLocation1(theQCStudy.getStudyInfo()
                .getArchiveLocation1());
        aStudy.setArchiveLocation2(theQCStudy.getArchivelocation2());
        aStudy.setTorvodorMachineID(theQCStudy.getAmicasmachineid());
        aStudy.setRISValidated(theQCStudy.getRisvalidated());
        aStudy.setStudySummary(theQCStudy.getStudysummary());
        try
        {
            // A missing or malformed value leaves the modified date unset.
            SimpleDateFormat aDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSSSSS");
            // A missing or unparsable modified date throws inside the try, which leaves the
            // modified date unset.
            aStudy.setModifiedDate(aDateFormat.parse(theQCStudy.getStudyInfo()
                    .getModifiedDate()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }

        aStudy.setStudyReportURL(theQCStudy.getStudyreporturl());
        aStudy.setStoringAETitle(theQCStudy.getStoringaetitle());
        aStudy.setAccessTime(theQCStudy.getAccesstime());
        try
        {
            // Each count is parsed in its own try, so a bad or missing value leaves only that one
            // field unset by this method.
            aStudy.setNumStudySeries(Integer.parseInt(theQCStudy.getStudyInfo()
                    .getNumSeries()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }

        try
        {
            aStudy.setNStudyViewSeries(Integer.parseInt(theQCStudy
                    .getStudyInfo().getNViewSeries()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }

        try
        {
            aStudy.setNumStudyImages(Integer.parseInt(theQCStudy.getStudyInfo()
                    .getNumImages()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }

        try
        {
            aStudy.setNStudyViewImages(Integer.parseInt(theQCStudy
                    .getStudyInfo().getNViewImages()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }
        try
        {
            // The Study's numeric ID uses the same study-info ID that getPatientFromQcStudy gave
            // the patient.
            aStudy.setID(Integer.parseInt(theQCStudy.getStudyInfo().getId()));
        } catch (Exception e)
        {
            // missing or malformed values are ignored
        }

        aStudy.setKeyImages(theQCStudy.getKeyimages());
        aStudy.setImageTypes(theQCStudy.getImagetypes());
        aStudy.setTorvodorStudyUID(theQCStudy.getStudyInfo().getTorvodorStudyUid());
        aStudy.setOrigStationID(theQCStudy.getOrigstationid());
        aStudy.setStudyLogStatus(theQCStudy.getStudylogstatus());
        aStudy.setErrorSeverity(theQCStudy.getErrorseverity());
        aStudy.setTorvodorValidation(theQCStudy.getAmicasvalidation());
        aStudy.setLosslessStatus(theQCStudy.getStudyInfo().getLosslessStatus());

        return aStudy;
    }

    /**
     * Returns null for null input. Most patient fields come from the nested study info, but the
     * normalized patient ID comes from the QcStudy itself.
     */
    public static Patient getPatientFromQcStudy(QcStudy thePatientInfo)
    {

        if (thePatientInfo != null)
        {
            Patient aPatient = new Patient();
            aPatient.setDisplayName(thePatientInfo.getStudyInfo()
                    .getPatientName());
            // Integer.valueOf throws NumberFormatException for a null or non-numeric ID, and this
            // method does not catch it.
            aPatient.setID(Integer.valueOf(thePatientInfo.getStudyInfo()
                    .getId()));
            aPatient.setNormPatientID(thePatientInfo.getNormalizedPatientid());
            aPatient.setNormPatientName(thePatientInfo.getStudyInfo()
                    .getNPatientName());
            aPatient.setPtIDIssuer(thePatientInfo.getStudyInfo()
                    .getPtIdIssuer());
            return aPatient;
        }

        return null;
    }

    /**
     * Builds a Patient from PatientInfo and gives it an owning StudyInfo that holds the patient
     * and exactly one Study. The ID is parsed with Integer.valueOf, which throws for a non-numeric
     * value.
     */
    public static Patient getPatientFromPatienInfo(PatientInfo thePatientInfo)
    {
        if (thePatientInfo != null)
        {
            Patient aPatient = new Patient();
            aPatient.setDisplayName(thePatientInfo.getDisplayName());
            aPatient.setID(Integer.valueOf(thePatientInfo.getID()));
            aPatient.setNormPatientID(thePatientInfo.getNormPatientID());
            aPatient.setNormPatientName(thePatientInfo.getNormPatientName());
            aPatient.setPtIDIssuer(thePatientInfo.getPtIDIssuer());
            aPatient.setPatientFileRoot(thePatientInfo.getPatientFileRoot());
            aPatient.setConsolidatedPatientInfo(thePatientInfo.getConsolidatedPatientInfo());
            // Here set the study related info
            Study aStudy = new Study();
            {
                TorvodorStudy[] aDestinationPatientStudiesArray = thePatientInfo
                        .getTorvodorStudies();
                // Only the first TorvodorStudy is converted. The rest of the array is ignored.
                if (aDestinationPatientStudiesArray != null
                        && aDestinationPatientStudiesArray.length != 0
                        && aDestinationPatientStudiesArray[0] != null)
                {
                    TorvodorStudy anTorvodorStudy = aDestinationPatientStudiesArray[0];
                    aStudy = getStudyforTorvodorStudy(anTorvodorStudy);
                }
            }

            // The StudyInfo ties the patient to the study, and it becomes the patient's owner.
            com.torvodor.study.model.StudyInfo aStudyInfo = new com.torvodor.study.model.StudyInfo();
            aStudyInfo.setPatient(aPatient);
            aStudyInfo.setStudy(aStudy);

            aPatient.setOwner(aStudyInfo);

            // The master identifiers are copied last; they do not depend on the study link.
            aPatient.setMasterPID(thePatientInfo.getMasterPID());
            aPatient.setMasterIPID(thePatientInfo.getMasterIPID());

            return aPatient;
        }

        return null;
    }

    /**
     * 
     * @param theStudyLocator
     * @param theStudyInstanceUID
     * @return true if jailed images exist in the study.
     */
    public static boolean hasJailedImages(StudyLocator theStudyLocator,
            String theStudyInstanceUID)
    {

        // The server URL comes from the locator, so the check goes to the server that holds the
        // study. Any failure, a null locator included, is logged at info level and reported as
        // false, so false can mean either no jailed images or a failed check.
        try
        {
            StudyCommentServiceClient aStudyCommentServiceClient = WebServiceClientCache
                    .getInstance().getStudyCommentServiceClient(
                            theStudyLocator.getServerURL());
            return aStudyCommentServiceClient
                    .hasJailedImages(theStudyInstanceUID);

        } catch (Exception anException)
        {
            itsLogger.info("Failed to check the existance of jailed images ",
                    anException);
        }

        return false;
    }

    /**
     * Checks if the report is available
     * 
     * @param theReportCount
     * @return Returns true if a report exists.
     */
    public static boolean hasReport(Integer theReportCount)
    {
        // A null count means no report. Any nonzero count, negative or positive, counts as a
        // report, and zero means none. Example: -1 gives true, 0 gives false, and 3 gives true.
        if (theReportCount != null)
        {

            if (theReportCount < 0)
            {
                return true;
            }

            return theReportCount > 0;
        }

        return false;
    }

}
