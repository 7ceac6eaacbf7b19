package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.image.MarktationManager;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Command to apply Foreign Presentation to the Step images
 */
public class UseForeignPresentation extends StudyWindowCommandAdapter {
    private static final Logger logger = Logger.getLogger(UseForeignPresentation.class);

    private boolean addForeignPresentation = false;
    private PRSeries foreignPresentation = null;
    private String itsStudyInstanceUID = null;
    private boolean canHideAllForeignPresentations = false;
    private List<DragAndDropWindow> itsStudySeriesWindowsList = null;
    private boolean isAppliedPresentationAtStudyLevel;

    public UseForeignPresentation() {
    }

    /**
     * Prepare for applying presentation state to the study.
     *
     * @param foreignPresentation       Foreign Presentation to be applied
     * @param addForeignPresentation    if true, the presentation is added else its marked to be removed
     * @param theStudyInstanceUID       StudyInstanceUID to which presentation needs to be applied
     * @param theStudySeriesWindowsList List of DragAndDropWindow corresponding to the study
     *                                  associated with the selected presentation state.
     */
    public UseForeignPresentation(final PRSeries foreignPresentation,
            final boolean addForeignPresentation,
            final String theStudyInstanceUID,
            final List<DragAndDropWindow> theStudySeriesWindowsList) {
        // This constructor applies the change at application level rather than study level.
        this(foreignPresentation, addForeignPresentation, theStudyInstanceUID, theStudySeriesWindowsList, false);
    }

    /**
     * Prepare for applying presentation state, to specific study selected.
     * Retrieves relevant series and apply presentation to the images.
     *
     * @param foreignPresentation           Foreign Presentation to be applied
     * @param addForeignPresentation        if true, the presentation is added else its marked to be removed
     * @param theStudyInstanceUID           StudyInstanceUID to which presentation needs to be applied
     * @param theStudySeriesWindowsList     List of DragAndDropWindow corresponding to the study
     * @param canApplyPresentationAtStudyLevel If true apply presentation, to specific study selected.
     *                                      associated with the selected presentation state.
     */
    public UseForeignPresentation(final PRSeries foreignPresentation,
            final boolean addForeignPresentation,
            final String theStudyInstanceUID, final List<DragAndDropWindow> theStudySeriesWindowsList,
            final boolean canApplyPresentationAtStudyLevel) {
        this.addForeignPresentation = addForeignPresentation;
        this.foreignPresentation = foreignPresentation;
        this.itsStudyInstanceUID = theStudyInstanceUID;
        this.itsStudySeriesWindowsList = theStudySeriesWindowsList;
        this.isAppliedPresentationAtStudyLevel = canApplyPresentationAtStudyLevel;
    }

    /**
     * Mark all presentations to be hidden. Hidden presentation will not be applied for steps to be created.
     *
     * @param canHideAllForeignPresentations If true, hide all presentatio for steps to be created.
     * @param theStudyWindowList             List of DragAndDropWindow to which presentation needs to be applied.
     *                                       associated with the selected presentation state.
     * @param canApplyPresentationAtStudyLevel If true apply presentation, to specific study selected.
     */
    public UseForeignPresentation(final boolean canHideAllForeignPresentations,
            final List<DragAndDropWindow> theStudyWindowList, final boolean canApplyPresentationAtStudyLevel) {
        // This constructor leaves foreignPresentation and the study UID null. It only serves
        // hide-all mode, or the study-UID removal branch when the flag is false.
        this.canHideAllForeignPresentations = canHideAllForeignPresentations;
        this.isAppliedPresentationAtStudyLevel = canApplyPresentationAtStudyLevel;
        this.itsStudySeriesWindowsList = theStudyWindowList;
    }


    /**
     * Execute step to apply presentation to windows.
     *
     * @param source the active component
     */
    @Override
    public void execute(final Object source) {
        logger.debug("execute() called.");
        StudyWindow studyWindow = findStudyWindow(source);
        if (studyWindow == null) {
            logger.info("Could not find study window, no action taken.");
            return;
        }
        StudyManager studyManager = studyWindow.getStudyManager();
        if (studyManager == null) {
            logger.info("Could not find study manager, no action taken.");
            return;
        }

        if (addForeignPresentation) {
            // In add mode foreignPresentation must be non-null, since its UID is read here before
            // anything else is checked.
            logger.info("Adding foreign presentation " + foreignPresentation.getSeriesInstanceUID()
                    + " to those applied.");
            // The image viewer container may be absent, so field-of-view display is only switched
            // off when one exists.
            if (studyWindow.getImageViewerContainer() != null) {
                studyWindow.getImageViewerContainer().setDisplayFov(false);
            }
            studyManager.addSelectedForeignPresentation(
                    itsStudyInstanceUID, foreignPresentation.getSeriesInstanceUID());
        } else if (canHideAllForeignPresentations) {
            logger.debug("Removing associated presentation states for the loaded study.");
            // Hide-all mode needs a non-null window list, which the three-argument constructor
            // supplies. Every study in the list has the graphics of each selected presentation
            // cleared, then all its presentations dropped.
            for (DragAndDropWindow aStudyWindow : itsStudySeriesWindowsList) {
                for (PRSeries aForeignPresentation : studyManager
                        .getSelectedForeignPresentations(aStudyWindow
                                .getStudy().getStudyInstanceUID())) {
                    removeForeignPresentationFromStudyIps(
                            aStudyWindow.getStudy().getStudyInstanceUID(),
                            studyManager, aForeignPresentation);
                }
                studyManager
                        .removeForeignPresentation(aStudyWindow.getStudy()
                                .getStudyInstanceUID());
            }
        } else {
            logger.info("Removing foreign presentation for the study" + itsStudyInstanceUID);
            // A null foreignPresentation means every presentation selected for itsStudyInstanceUID
            // is cleared instead of a single one.
            if (foreignPresentation != null) {
                removeForeignPresentationFromStudyIps(studyWindow.getStudy().getStudyInstanceUID(), studyManager,
                        foreignPresentation);

            } else {
                for (PRSeries aForeignPresentation : studyManager
                        .getSelectedForeignPresentations(itsStudyInstanceUID)) {
                    removeForeignPresentationFromStudyIps(studyWindow.getStudy().getStudyInstanceUID(), studyManager,
                            aForeignPresentation);
                }
            }
            // This runs even when foreignPresentation is null, so the manager receives null in
            // that case.
            studyManager.removeSelectedForeignPresentation(itsStudyInstanceUID, foreignPresentation);
        }

        // Study-level changes redraw directly. Otherwise any active step or hanging protocol is
        // re-run, so the change goes through the same layout logic.
        if (isAppliedPresentationAtStudyLevel) {
            handleStudyLevelPresentationStateChanges(studyWindow, studyManager);
        } else {
            handleApplicationPresentationStateChanges(source, studyWindow, studyManager);
        }
    }

    private void handleApplicationPresentationStateChanges(final Object theSource,
            final StudyWindow theStudyWindow, final StudyManager theStudyManager) {
        StudyWindowCommandAdapter aCommand = null;

        // A presentation step takes precedence over a hanging protocol. The foreign presentation
        // is applied directly only when neither is selected.
        if (theStudyManager.getCurrentStudyPresentationStep() != null) {
            //Reapply step
            aCommand = new UseStudyPresentation(0);
            executeCommand(theSource, theStudyManager, aCommand);
        } else if (theStudyManager.getSelectedHangingProtocol() != null) {
            //Reapply hanging protocol since a step wasn't selected.
            aCommand = new UseHangingProtocol(0);
            executeCommand(theSource, theStudyManager, aCommand);
        } else {
            logger.debug("Applying Foreign Presentation state.");
            applyForeignPresentation(theStudyWindow, theStudyManager);
        }
    }

    private void handleStudyLevelPresentationStateChanges(final StudyWindow theStudyWindow,
            final StudyManager theStudyManager) {
        logger.debug("Applying Foreign Presentation state at Study level.");
        applyForeignPresentation(theStudyWindow, theStudyManager);
    }

    private void applyForeignPresentation(final StudyWindow theStudyWindow,
            final StudyManager theStudyManager) {
        // Without a window list, only the window that ran the command is updated. The list is
        // stored in the field, so a later execute on this command reuses it.
        if (itsStudySeriesWindowsList == null) {
            itsStudySeriesWindowsList = new ArrayList<DragAndDropWindow>();
            itsStudySeriesWindowsList.add(theStudyWindow);
        }

        // At study level, only windows whose study UID matches the active window's are updated.
        // The comparison ignores case.
        if (isAppliedPresentationAtStudyLevel) {
            for (DragAndDropWindow aStudyWindow : itsStudySeriesWindowsList) {
                if (theStudyWindow.getStudy().getStudyInstanceUID()
                        .equalsIgnoreCase(aStudyWindow.getStudy().getStudyInstanceUID())) {
                    updatePresentationState(aStudyWindow, theStudyManager);
                }
            }
        } else {
            for (DragAndDropWindow aStudyWindow : itsStudySeriesWindowsList) {
                updatePresentationState(aStudyWindow, theStudyManager);
            }
        }
    }

    private void updatePresentationState(final DragAndDropWindow theWindow,
            final StudyManager theStudyManager) {
        SeriesWindowManager aSeriesWindowManager = null;
        DragAndDropWindow[] aWindows = null;

        // A study window updates all its series windows, but only when its study has foreign
        // presentations. A Series2DWindow updates only itself. Other window types are left alone.
        if (theWindow instanceof StudyWindow) {
            // A study without a presentation list has no foreign presentations to update.
            StudyPresentationSteps aStudyPresentationList = theStudyManager
                    .getStudyPresentationList(theWindow.getStudy().getStudyInstanceUID());
            if (aStudyPresentationList != null && !aStudyPresentationList.getForeignPresentations().isEmpty()) {
                aSeriesWindowManager = ((StudyWindow) theWindow).getSeriesWindowManager();
                aWindows = aSeriesWindowManager.getWindows();
            }
        } else if (theWindow instanceof Series2DWindow) {
            aSeriesWindowManager = ((Series2DWindow) theWindow).getOwner();
            aWindows = new DragAndDropWindow[] { theWindow };
        }

        if (aWindows != null) {
            // The marker cache is cleared before the series data is reset, so the reload picks up
            // markers for the new presentation state.
            clearMarktationCache(theWindow.getStudy());
            for (int aWindowIndex = 0; aWindowIndex < aWindows.length; aWindowIndex++) {
                if (aWindows[aWindowIndex] instanceof Series2DWindow) {
                    Series2DWindow aSeries2DWindow = (Series2DWindow) aWindows[aWindowIndex];
                    ReadOnlyImageSet aReadOnlyImageSet = aSeries2DWindow.getImageSet();
                    if (aReadOnlyImageSet != null) {
                        // Resetting the same image set and layout forces the frames to be rebuilt
                        // with the current presentation. Windows with no image set are skipped.
                        aSeries2DWindow.setSeriesData(aReadOnlyImageSet, aSeries2DWindow.getLayoutModel(), true);
                    }
                }
            }
        }
    }

    private void removeForeignPresentationFromStudyIps(String studyInstanceUid,
            StudyManager theStudyManager,
            PRSeries theforeignPresentation) {
        // The study must already have an IPS here, because getStudyIPS is dereferenced directly.
        Map<String, SeriesIPS> seriesIpsMap = theStudyManager
                .getStudyIPS(studyInstanceUid).getSeriesIpsMap();
        for (SeriesIPS seriesIps : seriesIpsMap.values()) {
            // A series matches when its UID equals a series UID in the presentation's owner. All
            // graphic annotations on every frame of a matching series are cleared.
            if (theforeignPresentation.getOwner().getSeriesList().stream().anyMatch(series ->
                    series.getSeriesInstanceUID().equals((seriesIps.getSeries().getSeriesInstanceUID())))) {
                for (ImageFrameIPS imageFrameIps : seriesIps.getImageFrameIpsMap().values()) {
                    imageFrameIps.getPresentationState().getGraphicAnnotationObject().clear();
                }
            }
        }
    }

    private void executeCommand(final Object theSource, final StudyManager theStudyManager,
            final StudyWindowCommandAdapter theCommand) {
        logger.debug("Removing associated presentation states to force regeneration.");
        // Removing the study IPS makes the re-run command rebuild it from scratch. Without a
        // window list, only itsStudyInstanceUID is removed and no marker cache is cleared.
        if (itsStudySeriesWindowsList != null) {
            for (DragAndDropWindow aStudyWindow : itsStudySeriesWindowsList) {
                theStudyManager.removeStudyIPS(aStudyWindow.getStudy().getStudyInstanceUID());
                clearMarktationCache(aStudyWindow.getStudy());
            }
        } else {
            theStudyManager.removeStudyIPS(itsStudyInstanceUID);
        }
        logger.debug("Reapplying presentation states." + theCommand.getName());
        // The IPS must be removed before this call, or the command would reuse the stale state.
        theCommand.execute(theSource);
    }

    /**
     * Identifies if Foreign  Presentation can be applied or not:
     * - For user having privilege to view Foreign presentation states
     * - If preference is to automatically apply foreign presentation.
     *
     * @return true if if Foreign  Presentation need to be applied else returns false
     */
    public static boolean canApplyForeignPresentation() {
        // Both the privilege and the preference are required. The preference counts as true when
        // it is not set.
        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewforeignpresentation")) {
            if (PreferenceManager.getInstance()
                    .getPreferenceAsBoolean("automaticallyApplyForeignPresentation", true)) {
                return true;
            } else {
                logger.info("Foreign presentations not automatically applied. Preference is not selected.");
            }
        } else {
            logger.debug("Not checking for foreign presentations, user does not have privilege.");
        }
        return false;
    }

    /**
     * Add all the foreign presentation to the Study.
     *
     * @param theStudyManager   StudyManager associated with study.
     * @param theStudyUIDList   List of studyInstanceUID's which would get associated with the study.
     */
    public static void addForeignPresentation(StudyManager theStudyManager, List<String> theStudyUIDList) {
        // Each UID is handled separately, and an empty list does nothing.
        for (String aStudyInstanceUID : theStudyUIDList) {
            OpenStudy.addForeignPresentationState(theStudyManager, aStudyInstanceUID);
        }
    }

    /**
     * Clear Marktation cache in order to reload markers.
     *
     * @param theStudy Study for which marker need to be reloaded.
     */
    private void clearMarktationCache(Study theStudy) {

        // A null study is ignored so callers need not check windows without a study.
        if (theStudy == null) {
            return;
        }
        // Failures are logged rather than thrown, so a cache problem does not stop the windows
        // from being redrawn.
        try {
            MarktationManager.getInstance().clearCacheForStudy(theStudy);
        } catch (Exception aException) {
            logger.warn("Failed to clear marktation cache for study:" + theStudy.getStudyInstanceUID(), aException);
        }
    }

}
