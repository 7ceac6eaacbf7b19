/*
 * Offers a "Structured Reports" submenu for mammography studies and controls CAD markings on the
 * study window. The submenu lists "No Markings" plus one radio item per SR non-image series.
 * getMenuItem records the window and fills a label-to-series map, and actionPerformed sets the
 * chosen label, runs execute on that window, then clears it. With no label, as from a tool button,
 * execute flips the markings and summary flags; "No Markings" hides both; a series label loads
 * that series' CAD information into the study and shows both.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class StructuredReports extends StudyWindowCommandAdapter {

    private static final String NO_MARKINGS = "No Markings";
    /**
     * Holds the chosen menu item's label only while that choice runs; it is null otherwise, so tool
     * button runs toggle.
     */
    private String itsMenuSelection;
    /**
     * Set by the latest getMenuItem call for a mammo study; actionPerformed runs against this
     * window, so the menu must be built first.
     */
    private StudyWindow itsStudyWindow;
    /**
     * Maps each menu label to its series; created lazily in constructMenuItemName and never
     * cleared here, so a repeated label replaces the earlier entry.
     */
    private HashMap<String, Series> itsNonImageSereiesMenuList;

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The source must be a radio menu item; its action command is its label, which is the map
        // key.
        itsMenuSelection = ((JRadioButtonMenuItem) actionEvent.getSource()).getActionCommand();
        execute(itsStudyWindow);
        // Reset so later execute calls not made from the menu take the toggle branch.
        itsMenuSelection = null;
    }

    @Override
    public void execute(Object theSource) {
        StudyWindow aStudyWindow = null;
        boolean aIsCADMarkingsVisible = false;
        boolean aIsCADMarkingsSummaryVisible = false;
        Series aNonImageSeries = null;


        aStudyWindow = findStudyWindow(theSource);
        if (aStudyWindow != null) {
            // Current states are read first so the branches below can invert them.
            aIsCADMarkingsVisible = aStudyWindow.isCADMarkingsVisible();
            aIsCADMarkingsSummaryVisible = aStudyWindow.isCADMarkingsSummaryVisible();
            // If the menu selection is null, it means that this menu is being invoked from a tool button.
            // In this case, simply toggle the markings.
            if (itsMenuSelection == null) {
                // Should toggle the markings as well as CAD sumamry information flag.
                if (aIsCADMarkingsVisible) {
                    aStudyWindow.setCADMarkingsVisible(false);
                } else {
                    aStudyWindow.setCADMarkingsVisible(true);
                }
                // The two flags flip independently, so markings on with summary off becomes
                // markings off with summary on.
                if (aIsCADMarkingsSummaryVisible) {
                    aStudyWindow.setCADMarkingsSummaryVisible(false);
                } else {
                    aStudyWindow.setCADMarkingsSummaryVisible(true);
                }
            } else if (itsMenuSelection.equals(NO_MARKINGS)) {
                aStudyWindow.setCADMarkingsVisible(false);
                aStudyWindow.setCADMarkingsSummaryVisible(false);
            } else {
                // Get the non-image series object associated with this menu selection.
                aNonImageSeries = itsNonImageSereiesMenuList.get(itsMenuSelection);
                if (aNonImageSeries != null) {
                    CADMarkingsUtility.getCADInformation(aNonImageSeries.getDICOMObject(), aStudyWindow.getStudy());
                    // Turning both flags off then on makes each change state even when already
                    // shown, after the chosen series' CAD information is loaded into the study.
                    aStudyWindow.setCADMarkingsVisible(false);
                    aStudyWindow.setCADMarkingsSummaryVisible(false);

                    aStudyWindow.setCADMarkingsVisible(true);
                    aStudyWindow.setCADMarkingsSummaryVisible(true);
                }
            }
        }
    }

    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        StudyWindow aStudyWindow = null;
        Study aStudy = null;
        int aSeriesIndex = 0;
        Series aNonImageSeries = null;
        String aModality = null;

        aStudyWindow = findStudyWindow(theSource);
        if (aStudyWindow != null) {
            aStudy = aStudyWindow.getStudy();
            // Non-MG studies leave the array untouched, so it returns whatever the last build left
            // in it.
            if ((aStudy != null) && (MammoUtils.isModalityMG(aStudy.getSeriesModalities()))) {
                // This menu will be displayed only for mammo studies.
                itsStudyWindow = aStudyWindow;
                JRadioButtonMenuItem aCADReferenceMenuItem = null;
                String aCADSRReference = null;
                ButtonGroup aCADSRReferencesButtonGroup = null;
                // The two-slot field array is reused across calls; only slot 0 is filled here, so
                // slot 1 is returned as null.
                m_menuItem[0] = new JMenu("Structured Reports");
                aCADSRReferencesButtonGroup = new ButtonGroup();
                if ((m_menuItem[0] != null) && (aCADSRReferencesButtonGroup != null)) {
                    // Add a "No Markings" option to the top of the list so that the user can turn off
                    // all markings.
                    // In aSeriesIndex, a "-1" indicates the "No Markings" option is being processed.
                    for (aSeriesIndex = -1; aSeriesIndex < aStudy.getNonImageSeriesCount(); aSeriesIndex++) {
                        if (aSeriesIndex >= 0) {
                            aNonImageSeries = aStudy.getNonImageSeries(aSeriesIndex);
                            if (aNonImageSeries != null) {
                                aModality = aNonImageSeries.getModality();
                                // Only SR series get a label; any other series leaves the
                                // reference null and adds no item.
                                if ((aModality != null) && ("SR".equals(aModality))) {
                                    // Create the menu string from a series object.
                                    aCADSRReference = constructMenuItemName(aNonImageSeries);
                                }
                            }
                        } else {
                            // Process the "No Markings" option.
                            aCADSRReference = NO_MARKINGS;
                        }
                        if (aCADSRReference != null) {
                            aCADReferenceMenuItem = new JRadioButtonMenuItem(aCADSRReference);
                            if (aCADReferenceMenuItem != null) {
                                aCADReferenceMenuItem.addActionListener(this);
                                // The action command is the label, matched later against
                                // NO_MARKINGS and the map keys.
                                aCADReferenceMenuItem.setActionCommand(aCADSRReference);
                                m_menuItem[0].add(aCADReferenceMenuItem);
                                // The button group makes the radio choices mutually exclusive.
                                aCADSRReferencesButtonGroup.add(aCADReferenceMenuItem);
                            }
                            // Cleanup after the processing of every menu item.
                            aCADSRReference = null;
                        }
                    }
                }
            }
        }
        return m_menuItem;
    }

    /**
     * Joins the description, or the series instance UID when the description is empty, with
     * modality, date and time, using underscores, such as "CAD_SR_<date>_<time>"; it also records
     * the label in the map.
     */
    private String constructMenuItemName(final Series theNonImageSeries) {
        String aMenuString = null;

        if (theNonImageSeries != null) {
            String aSeriesDescription = theNonImageSeries.getSeriesDescription();

            if ((aSeriesDescription != null) && (aSeriesDescription.length() > 0)) {
                aMenuString = aSeriesDescription + "_" + theNonImageSeries.getModality() + "_" + theNonImageSeries.getSeriesDate() + "_" + theNonImageSeries.getSeriesTime();
            } else {
                aMenuString = theNonImageSeries.getSeriesInstanceUID() + "_" + theNonImageSeries.getModality() + "_" + theNonImageSeries.getSeriesDate() + "_" + theNonImageSeries.getSeriesTime();
            }
            if (itsNonImageSereiesMenuList == null) {
                itsNonImageSereiesMenuList = new HashMap<String, Series>();
            }
            if ((itsNonImageSereiesMenuList != null) && (aMenuString != null)) {
                itsNonImageSereiesMenuList.put(aMenuString, theNonImageSeries);
            }
        }
        return aMenuString;
    }
    /**
     * Two-slot array shared by every getMenuItem call on this instance.
     */
    private JMenuItem[] m_menuItem = new JMenuItem[2];
}
