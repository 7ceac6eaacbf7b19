/*
 * Shows, hides or toggles DICOM overlay visibility, either for the whole study window or for one
 * series window, according to a mode string fixed at construction. The constructors differ only in
 * how that mode is given: a default series toggle, one of the named constants checked by an
 * assertion, or a scope word and an action word mapped onto the constants. execute resolves the
 * source to an image window and dispatches first on the mode's prefix, then on its exact value.
 * Image-level modes exist as constants but are rejected at execution.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;

import org.apache.log4j.Logger;

/**
 * Command that shows, hides or toggles the DICOM overlay for a study window or a
 * series window.
 */

public class DICOMOverlay extends ImageWindowCommandAdapter {
    private static Logger m_logger = Logger.getLogger(DICOMOverlay.class);
    public static final String STUDY_WINDOW_ON = "StudyWindowOn";
    public static final String STUDY_WINDOW_OFF = "StudyWindowOff";
    public static final String STUDY_WINDOW_TOGGLE = "StudyWindowToggle";
    public static final String SERIES_WINDOW_ON = "SeriesWindowOn";
    public static final String SERIES_WINDOW_OFF = "SeriesWindowOff";
    public static final String SERIES_WINDOW_TOGGLE = "SeriesWindowToggle";
    public static final String IMAGE_WINDOW_ON = "ImageWindowOn";
    public static final String IMAGE_WINDOW_OFF = "ImageWindowOff";
    public static final String IMAGE_WINDOW_TOGGLE = "ImageWindowToggle";
    /**
     * Holds the mode string; execute checks its prefix (Study, Series, Image) and then its exact
     * value.
     */
    private String m_toggleMode;

    /**
     * Default constructor show and hide for SeriesWindow DICOM overlay
     */
    public DICOMOverlay() {
        m_toggleMode = SERIES_WINDOW_TOGGLE;
    }

    /**
     * Constructor with explicit types
     * 
     * @param mode
     *            One of "SeriesWindowToggle", "StudyWindowToggle", "SeriesWindowOn",
     *            "SeriesWindowOff", "StudyWindowOn", "StudyWindowOff",
     *            "ImageWindowOn", "ImageWindowOff" or "ImageWindowToggle"
     */
    public DICOMOverlay(String mode) {
        // This is checked only when assertions are enabled. Otherwise any string is stored: one
        // without a Study, Series or Image prefix is rejected by execute, while an unknown value
        // under a Study or Series prefix falls through to toggling.
        assert (mode.equals(STUDY_WINDOW_ON) || mode.equals(STUDY_WINDOW_OFF)
                || mode.equals(STUDY_WINDOW_TOGGLE) || mode.equals(SERIES_WINDOW_ON)
                || mode.equals(SERIES_WINDOW_OFF) || mode.equals(SERIES_WINDOW_TOGGLE)
                || mode.equals(IMAGE_WINDOW_ON) || mode.equals(IMAGE_WINDOW_OFF)
                || mode.equals(IMAGE_WINDOW_TOGGLE));

        m_toggleMode = mode;
    }

    /**
     * Constructor
     * 
     * @param studyOrSeries
     *            Should be the string "study" or "series"
     * @param onORoffORtoggle
     *            Should be the string "on", "off", or "toggle"
     */
    public DICOMOverlay(String studyOrSeries, String onORoffORtoggle) {
        // sloppy constructor checks string values and sets internal mode
        if (studyOrSeries.compareToIgnoreCase("study") == 0) {
            // The scope word is matched ignoring case, but the action word is case-sensitive. So
            // "Study" with "ON" becomes StudyWindowToggle, after a warning.
            if (onORoffORtoggle.compareTo("on") == 0) {
                m_toggleMode = STUDY_WINDOW_ON;
            } else if (onORoffORtoggle.compareTo("off") == 0) {
                m_toggleMode = STUDY_WINDOW_OFF;
            } else {
                if (onORoffORtoggle.compareTo("toggle") != 0) {
                    m_logger.warn("DICOMOverlay: did not specify on/off/toggle; using "
                            + "toggle:" + onORoffORtoggle);
                }
                m_toggleMode = STUDY_WINDOW_TOGGLE;
            }
        } else {
            // Any scope other than "study" falls back to series after a warning; for example
            // "image" with "on" yields SeriesWindowOn.
            if (studyOrSeries.compareToIgnoreCase("series") != 0) {
                m_logger.warn("DICOMOverlay: did not specify series or study; using "
                        + "series:" + studyOrSeries);
            }
            if (onORoffORtoggle.compareTo("on") == 0) {
                m_toggleMode = SERIES_WINDOW_ON;
            } else if (onORoffORtoggle.compareTo("off") == 0) {
                m_toggleMode = SERIES_WINDOW_OFF;
            } else {
                if (onORoffORtoggle.compareTo("toggle") != 0) {
                    m_logger.warn("DICOMOverlay: did not specify on/off/toggle; using "
                            + "toggle:" + onORoffORtoggle);
                }
                m_toggleMode = SERIES_WINDOW_TOGGLE;
            }
        }
    }

    @Override
    public void execute(Object source) {
        // Toggle the DICOM overlay visibility for the associated study or series
        ImageWindow selectedImageWindow = findImageWindow(source);

        // Study modes act on the StudyWindow reached through the series window's owner chain.
        if (m_toggleMode.startsWith("Study")) {
            StudyWindow studyWindow = selectedImageWindow
                    .getSeriesWindow().getOwner().getOwner();
            selectedImageWindow.getSeriesWindow().getOwner();

            if (m_toggleMode.equals(STUDY_WINDOW_ON)) {
                // Show all
                studyWindow.setDICOMOverlayVisible(true);
            } else if (m_toggleMode.equals(STUDY_WINDOW_OFF)) {
                // Hide all
                studyWindow.setDICOMOverlayVisible(false);
            } else {
                // Toggle
                if (studyWindow.isAllDICOMOverlayVisible()) {
                    // The study toggle hides when isAllDICOMOverlayVisible returns true and shows
                    // otherwise, rather than inverting a single stored flag.
                    studyWindow.setDICOMOverlayVisible(false);
                } else {
                    studyWindow.setDICOMOverlayVisible(true);
                }
            }
        } else if (m_toggleMode.startsWith("Series")) {
            // The series window is cast to Series2DWindow, which supplies the overlay methods; a
            // series window of another type causes a ClassCastException.
            Series2DWindow seriesWindow = (Series2DWindow) selectedImageWindow
                    .getSeriesWindow();

            if (m_toggleMode.equals(SERIES_WINDOW_ON)) {
                // Show this one
                seriesWindow.setDICOMOverlayVisible(true);
            } else if (m_toggleMode.equals(SERIES_WINDOW_OFF)) {
                // Hide this one
                seriesWindow.setDICOMOverlayVisible(false);
            } else {
                // Toggle
                if (seriesWindow.isDICOMOverlayVisible()) {
                    // The series toggle inverts that one window's own visibility flag.
                    seriesWindow.setDICOMOverlayVisible(false);
                } else {
                    seriesWindow.setDICOMOverlayVisible(true);
                }
            }
        } else if (m_toggleMode.startsWith("Image")) {
            // Image modes pass the constructor's checks but are unsupported here, so a command
            // built with one fails only when executed.
            throw new IllegalArgumentException(
                    "DICOMOverlayHandler_execute() unsupported mode: " + m_toggleMode);
        } else {
            throw new IllegalArgumentException(
                    "DICOMOverlayHandler_execute() invalid mode: " + m_toggleMode);
        }
    }
}
