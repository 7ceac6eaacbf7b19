/*
 * Lets the user show, hide or switch CAD markings on mammography images that reference CAD SR
 * objects. getMenuItem builds a checkbox when the image has one reference and a submenu of radio
 * items, headed by "No Markings", when it has several. Radio items report through actionPerformed,
 * which records the chosen reference and runs execute on the window saved while the menu was
 * built. execute climbs to the study window and then toggles, hides, or loads and shows markings
 * depending on the selection.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.presentation.CADmarkings.MarkingsAndFindings;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.app.CADSRVisibilityToggle;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class DisplayCADMarkings extends ImageWindowCommandAdapter {

    /**
     * Action command of the first radio item, and execute compares the selection against it to
     * hide markings and summary.
     */
    private static final String NO_MARKINGS = "No Markings";

    /**
     * Set by radio items and cleared only when a single-reference checkbox is built, so it carries
     * over between menus until then.
     */
    private String itsMenuSelection;

    /**
     * Window captured while the radio submenu is built, and actionPerformed runs execute on it
     * rather than on the event source.
     */
    private ImageWindow itsImageWindow;

    private static Logger itsLogger = Logger.getLogger(DisplayCADMarkings.class);

    public DisplayCADMarkings() {
        super();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The cast holds because this object is registered only on the JRadioButtonMenuItem
        // entries, whose action command is a reference string or NO_MARKINGS.
        itsMenuSelection = ((JRadioButtonMenuItem) actionEvent.getSource()).getActionCommand();
        execute(itsImageWindow);
    }

    public void execute(Object theSource) {
        ImageWindow anImageWindow = null;
        ImageWindowManager anImageWindowManager = null;
        AbstractSeriesWindow anAbstractSeriesWindow = null;
        SeriesWindowManager aSeriesWindowManager = null;
        StudyWindow aStudyWindow = null;
        MarkingsAndFindings aMarkingsAndFindings = null;
        String aSOPInstanceUID = null;
        Image anImage = null;
        int aReferencesCount = 0;

        // Any owner link may be null, and any break leaves aStudyWindow null, so the method does
        // nothing further.
        anImageWindow = findImageWindow(theSource);

        if (anImageWindow != null) {
            anImageWindowManager = anImageWindow.getOwner();

            if (anImageWindowManager != null) {
                anAbstractSeriesWindow = anImageWindowManager.getOwner();

                if (anAbstractSeriesWindow != null) {
                    aSeriesWindowManager = anAbstractSeriesWindow.getOwner();

                    if (aSeriesWindowManager != null) {
                        aStudyWindow = aSeriesWindowManager.getOwner();
                    }
                }
            }

            anImage = anImageWindow.getImageModel();

            if (aStudyWindow != null && anImage != null) {
                // Images with no CAD SR references are left alone whatever the selection is.
                aReferencesCount = anImage.getMGCADSRReferencesCount();

                if (aReferencesCount > 0) {
                    DICOMDataObjectProxy aCADSRObject = null;

                    if (itsMenuSelection == null) {
                        /*
                         * No reference selected from the menu. Toggle the visibility of Markings
                         */
                        ImageViewerContainer anImageViewerContainer = anImageWindow.getImageViewerContainer();

                        if (anImageViewerContainer != null) {
                            ImageViewerContentPane anImageViewerContentPane = anImageViewerContainer
                                    .getImageViewerContentPane();

                            if (anImageViewerContentPane != null) {
                                CADSRVisibilityToggle aCADSRVisibilityToggle = new CADSRVisibilityToggle();
                                aCADSRVisibilityToggle.execute(anImageViewerContentPane);
                            } else {
                                itsLogger.warn("DisplayCADMarkings: Invalid Contant Pane.");
                            }
                        } else {
                            itsLogger.warn("DisplayCADMarkings: Invalid Container.");
                        }

                    } else if (itsMenuSelection.equals(NO_MARKINGS)) {
                        aStudyWindow.setCADMarkingsVisible(false);
                        aStudyWindow.setCADMarkingsSummaryVisible(false);
                    } else {
                        /*
                         * Get the corresponding MarkingsAndFinding Object and its SOP Instance UID
                         */
                        aMarkingsAndFindings = anImage.getCADMarkingsAndFindings();

                        // A SOP Instance UID exists to compare against only when markings are
                        // already loaded.
                        if (aMarkingsAndFindings != null) {
                            aSOPInstanceUID = aMarkingsAndFindings.getSOPInstanceUID();
                        }

                        // The CAD SR is loaded only when nothing is loaded or when the loaded SOP
                        // Instance UID differs, ignoring case, from the selection. Choosing the
                        // reference already shown goes straight to the preference step.
                        if ((aSOPInstanceUID == null)
                                || (itsMenuSelection.equalsIgnoreCase(aSOPInstanceUID) == false)) {
                            /*
                             * Find the CAD SR object for the selected reference
                             */
                            aCADSRObject = CADMarkingsUtility.findCADSRReferences(anImage, itsMenuSelection);

                            /*
                             * Load the CAD information from the CAD SR object.
                             */
                            CADMarkingsUtility.getCADInformation(aCADSRObject, aStudyWindow.getStudy());

                            // Both are hidden after loading and then set from the preferences
                            // below, so the final state follows the preferences in either case.
                            aStudyWindow.setCADMarkingsVisible(false);

                            aStudyWindow.setCADMarkingsSummaryVisible(false);
                        }

                        /*
                         * Check the visibility of markings and summary from preferences
                         */
                        boolean aCADMarkingStatus = PreferenceManager.getInstance().getPreferenceAsBoolean(
                                "showCADMarking", true);
                        boolean aCADSummaryStatus = PreferenceManager.getInstance().getPreferenceAsBoolean(
                                "showCADSummary", true);

                        // Both preferences default to true, so markings and summary are shown
                        // unless they have been turned off.
                        aStudyWindow.setCADMarkingsVisible(aCADMarkingStatus);
                        aStudyWindow.setCADMarkingsSummaryVisible(aCADSummaryStatus);
                    }
                }
            }
        }
    }

    /**
     * Always returns the same two-slot array. Slot 1 is never filled here. Early returns leave
     * slot 0 null.
     */
    public JMenuItem[] getMenuItem(Object theSource) {
        ImageWindow anImageWindow = null;
        Image anImage = null;
        Series aSeries = null;
        String aModality = null;
        int aReferencesCount = 0;

        anImageWindow = findImageWindow(theSource);

        // Cleared first so that any failed check below returns no item, even if an earlier call
        // filled this slot.
        itsMenuItem[0] = null;

        if (anImageWindow == null) {
            return itsMenuItem;
        }

        anImage = anImageWindow.getImageModel();

        if (anImage == null) {
            return itsMenuItem;
        }

        aSeries = anImage.getOwner();

        if (aSeries != null) {
            aModality = aSeries.getModality();
        }

        // A null modality, from an image with no series, is passed on as is, and the menu appears
        // only if MammoUtils accepts it.
        if (MammoUtils.isMGWorkflowSupported(aModality) == false) {
            return itsMenuItem;
        }

        aReferencesCount = anImage.getMGCADSRReferencesCount();

        if (aReferencesCount <= 0) {
            return itsMenuItem;
        }

        // Several references produce a radio submenu, and exactly one produces a checkbox that
        // toggles visibility.
        if (aReferencesCount > 1) {
            int anIndex = 0;
            JRadioButtonMenuItem aCADReferenceMenuItem = null;
            String aCADSRReference = null;
            ButtonGroup aCADSRReferencesButtonGroup = null;

            // Saved for actionPerformed, which uses it in place of the event source.
            itsImageWindow = anImageWindow;
            itsMenuItem[0] = new JMenu("CAD Markings");
            // The group makes the radio items mutually exclusive, and none of them is preselected.
            aCADSRReferencesButtonGroup = new ButtonGroup();

            if (itsMenuItem[0] != null && aCADSRReferencesButtonGroup != null) {
                // Starts at -1 so that NO_MARKINGS comes first. With 3 references the loop runs
                // -1, 0, 1, 2 and yields up to four items.
                for (anIndex = -1; anIndex < aReferencesCount; anIndex++) {
                    if (anIndex >= 0) {
                        aCADSRReference = anImage.getMGCADSRReference(anIndex);
                    } else {
                        aCADSRReference = NO_MARKINGS;
                    }

                    // A null reference string is skipped instead of producing an empty item.
                    if (aCADSRReference == null) {
                        continue;
                    }

                    aCADReferenceMenuItem = new JRadioButtonMenuItem(aCADSRReference);

                    if (aCADReferenceMenuItem != null) {
                        aCADReferenceMenuItem.addActionListener(this);
                        // The action command is the reference text itself, which execute later
                        // compares with the loaded SOP Instance UID.
                        aCADReferenceMenuItem.setActionCommand(aCADSRReference);
                        itsMenuItem[0].add(aCADReferenceMenuItem);
                        aCADSRReferencesButtonGroup.add(aCADReferenceMenuItem);
                    }
                }
            }
        } else {
            // Cleared so that execute takes the visibility-toggle branch instead of acting on an
            // earlier radio choice.
            itsMenuSelection = null;
            itsMenuItem[0] = new JCheckBoxMenuItem("CAD Markings");
            if (itsMenuItem[0] != null) {
                // The checked state mirrors the window's CAD markings visibility at the moment the
                // menu is built.
                itsMenuItem[0].setSelected(anImageWindow.isCADMarkingsVisible());
                itsMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
                itsMenuItem[0].setEnabled(true);
            }
        }

        return itsMenuItem;
    }

    /**
     * Refilled in place by each getMenuItem call, so a caller that kept an earlier result sees the
     * new contents.
     */
    private JMenuItem[] itsMenuItem = new JMenuItem[2];
}
