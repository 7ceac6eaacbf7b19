/*
 * Shows a dialog with the patient, study, demographics change history and series details of one
 * study. The data comes either from a server query by Study Instance UID or from a Study object
 * that is already loaded and marked archived. Each showDialog switches to the synth look and feel,
 * builds the dialog, shows it and then restores the system look and feel. Both constructors copy
 * the study values into fields before calling initGUI, which reads only those fields to build its
 * panels. Closing goes through dispose, which tries to save pending demographics edits and keeps
 * the dialog open if saving fails.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AllStudyDataPanel;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.PatientDemographicsChangeHistoryPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.SeriesInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyDemographicsPanel;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The dialog is registered as the Close button's action listener, so its own actionPerformed
 * handles the click.
 */
public class StudyInformation extends SynthDialog {

    private static final long serialVersionUID = 1L;
    private JPanel itsPatientInfoPanel;
    private JButton itsCloseButton;
    /**
     * Typed as JPanel but holds a StudyDemographicsPanel once initGUI has run; dispose uses
     * instanceof to tell whether that happened, since instanceof is false while the field is still
     * null.
     */
    private JPanel itsStudyDemographicsPanel;
    private JPanel itsStudydetailsPanel;
    private AllStudyDataPanel itsAllStudyData;
    private JSeparator itsSeparator2;
    private JSeparator itsSeparator1;
    /**
     * Stays null for archived studies, because initGUI builds the series panel only when
     * archivedStudy is false.
     */
    private SeriesInformationPanel itsSeriesImagesPanel;
    private PatientDemographicsChangeHistoryPanel itsPatientDemographicsChangeHistoryPanel;
    private JPanel itsBottomPanel;
    private JScrollPane itsScrollPane;

    /**
     * Values copied in by a constructor so that initGUI can build every panel from fields rather
     * than from the Study object.
     */
    private String itsPatientName;
    private String itsPatientBirthDate;
    private String itsPatientSex;
    private String itsPatientID;
    private String itsPtIDIssuer;
    private String itsStudyInstanceUID;
    /**
     * Total images across all series: summed by findIMageCount for queried studies, or read
     * directly from the Study for archived ones.
     */
    private int itsImageCount;
    private int itsSeriesCount;
    /**
     * Error severity from the queried study; the archived constructor does not set it, so it stays
     * 0 there.
     */
    private int itsErrors;
    private String itsStationName;
    private String itsReferPhysician;
    private String itsPatientAge;
    private String itsModality;
    private String itsStudyDescription;
    private String itsStudyTime;
    private String itsStudyDate;
    private String itsAccessionNumber;
    private String itsOperator;
    private String itsInstitution;
    private String itsServerUrl;
    private SortableArrayList<Series> itsSeriesList;
    private String itsUserName;
    /**
     * Authorization string sent with the server query; it stays null for archived studies.
     */
    private String itsAuthenticate;
    /**
     * True only when the dialog is built from a Study object; initGUI then leaves out the
     * separator and the series panel.
     */
    private boolean archivedStudy = false;
    private static Logger itsLogger = Logger.getLogger(StudyInformation.class);

    /**
     * Static factory method for dialog.
     *
     * @param theStudyInstanceUID -
     *            Study Instance UID
     * @param theServerUrl -
     *            Server URL
     * @param theStudyLocator
     *            StudyLocator to locate study.
     */
    public static void showDialog(String theStudyInstanceUID, String theServerUrl, StudyLocator theStudyLocator) {
        // Delegates with editing left enabled.
        showDialog(theStudyInstanceUID, theServerUrl, theStudyLocator, false);
    }

    public static void showDialog(String theStudyInstanceUID, String theServerUrl, StudyLocator theStudyLocator,
            boolean disableEditing) {
        // Switch to the synth look and feel while the dialog is shown.
        LookAndFeelManager.setSynthLookAndFeel();
        StudyInformation aDialog = new StudyInformation(theStudyInstanceUID, theServerUrl, theStudyLocator,
                disableEditing);
        // The Close button is null only when the query constructor caught an exception before
        // initGUI ran, so a failed lookup shows no dialog.
        if (aDialog.itsCloseButton != null) {
            aDialog.setVisible(true);
        }
        // Runs after setVisible returns; initGUI made the dialog always on top, and this clears
        // that flag again.
        aDialog.setAlwaysOnTop(false);
        // Runs whether or not the dialog was shown, so the look and feel is always restored.
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    /**
     * This version of the showDialog method takes in a Study object as an argument.
     *
     * @param study the study to show.
     * @param theServerUrl the server url.
     * @param disableEditing disables editing if true.
     */
    public static void showDialog(Study study, String theServerUrl, boolean disableEditing) {
        // Switch to the synth look and feel while the dialog is shown.
        LookAndFeelManager.setSynthLookAndFeel();
        // No null check is needed, because this constructor calls initGUI unconditionally and so
        // always creates the Close button.
        StudyInformation aDialog = new StudyInformation(study, theServerUrl, disableEditing);
        aDialog.setVisible(true);
        aDialog.setAlwaysOnTop(false);
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    /**
     * Constructor: sets up the dialog.
     *
     * @param theStudyInstanceUID -
     *            study's Study Instance UID
     * @param theServerUrl -
     *            server's URL
     * @param theStudyLocator
     *            Used to get the authentication string.
     * @param disableEditing - disables editing if true
     */
    private StudyInformation(String theStudyInstanceUID, String theServerUrl, StudyLocator theStudyLocator,
            boolean disableEditing) {
        super();
        this.setMinimumSize(new Dimension(750, 760));
        // An IOException or SAXException is only logged. initGUI is then skipped, so the dialog
        // has no panels and no Close button, and showDialog does not make it visible.
        try {
            // The same locator also supplies the user name later, which is passed on to the
            // demographics panel.
            itsAuthenticate = theStudyLocator.getAuthorizationString();
            ServerStudyInfoQuery aServerStudyInfo = new ServerStudyInfoQuery(theServerUrl, itsAuthenticate,
                    theStudyInstanceUID, null, false, false);
            // Either exception from the query jumps to the catch blocks below, skipping all field
            // copies and initGUI.
            StudyInfo aStudyInfo = aServerStudyInfo.execute();
            Study aStudy = aStudyInfo.getStudy();
            itsStudyInstanceUID = theStudyInstanceUID;
            itsPatientName = aStudy.getPatientName();
            itsPatientBirthDate = aStudy.getPatientBirthDate();
            itsPatientSex = aStudy.getPatientSex();
            itsPatientID = aStudy.getPatientID();
            itsPtIDIssuer = aStudy.getPtIDIssuer();
            itsAccessionNumber = aStudy.getAccessionNumber();
            itsStudyDate = aStudy.getStudyDate();
            itsStudyTime = aStudy.getStudyTime();
            itsStudyDescription = aStudy.getStudyDescription();
            // For queried studies the modality text is built from the series modalities rather
            // than read from a single study field.
            itsModality = aStudy.getSeriesModalitiesString();
            itsPatientAge = aStudy.getPatientAge();
            itsReferPhysician = aStudy.getReferPhysician();
            itsStationName = aStudy.getStationName();
            itsErrors = aStudy.getErrorSeverity();
            itsSeriesCount = aStudy.getSeriesCount();
            itsSeriesList = aStudy.getSeriesList();
            itsInstitution = aStudy.getInstitution();
            // Reset before summing, because findIMageCount adds to the field instead of assigning
            // it.
            itsImageCount = 0;
            findIMageCount();
            // Set before initGUI, which passes the server URL and user name to the change-history
            // and demographics panels.
            itsServerUrl = theServerUrl;
            itsUserName = theStudyLocator.getUsername();
            initGUI(disableEditing);
            // Reached only after initGUI returns; by then every value the panels need has already
            // been copied into fields.
            aStudyInfo.freeInstance();
            aStudy = null;
        }
        catch (IOException theException) {
            itsLogger.error(theException.getMessage(), theException);
        }
        catch (SAXException theException) {
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * @param theStudy the archived study to show.
     * @param theServerUrl the server url.
     * @param disableEditing disables editing if true.
     */
    public StudyInformation(Study theStudy, String theServerUrl, boolean disableEditing) {
        super();
        this.setMinimumSize(new Dimension(750, 760));
        // Archived path: no query and no authorization. Series and image counts come straight from
        // the Study, and the user name is empty.
        itsStudyInstanceUID = theStudy.getStudyInstanceUID();
        itsPatientName = theStudy.getPatientName();
        itsPatientBirthDate = theStudy.getPatientBirthDate();
        itsPatientSex = theStudy.getPatientSex();
        itsPatientID = theStudy.getPatientID();
        itsPtIDIssuer = theStudy.getPtIDIssuer();
        itsAccessionNumber = theStudy.getAccessionNumber();
        itsStudyDate = theStudy.getStudyDate();
        itsStudyTime = theStudy.getStudyTime();
        itsStudyDescription = theStudy.getStudyDescription();
        itsModality = theStudy.getModality();
        itsPatientAge = theStudy.getPatientAge();
        itsReferPhysician = theStudy.getReferPhysician();
        itsStationName = theStudy.getStationName();
        itsSeriesCount = theStudy.getNumStudySeries();
        itsSeriesList = theStudy.getSeriesList();
        itsInstitution = theStudy.getInstitution();
        itsImageCount = theStudy.getNumStudyImages();
        itsServerUrl = theServerUrl;
        itsUserName = "";
        archivedStudy = true;
        initGUI(disableEditing);
    }

    /**
     * Adds the image count of the first itsSeriesCount entries of itsSeriesList to itsImageCount;
     * for example, series with 10, 20 and 5 images give 35. It expects the list to hold at least
     * itsSeriesCount entries.
     */
    private void findIMageCount() {
        for (int aIndex = 0; aIndex < itsSeriesCount; aIndex++) {
            itsImageCount += itsSeriesList.get(aIndex).getImageCount();
        }
    }

    /**
     * INIT THE GUI for our dialog.
     *
     * @param disableEditing - disables editing if true
     */
    private void initGUI(boolean disableEditing) {
        {
            this.setTitle("Study Details");
            GridBagLayout thisLayout = new GridBagLayout();
            // Four rows: patient header (58), the scroll pane spread over rows 1 and 2 (457 and
            // 296), and the Close button row (45). Only row 1 has weight, so any extra height goes
            // to the details area.
            thisLayout.rowWeights = new double[] { 0.0, 0.1, 0.0, 0.0 };
            thisLayout.rowHeights = new int[] { 58, 457, 296, 45 };
            // The first two columns share extra width; the third is 222 wide and, together with
            // the fourth, holds the Close button.
            thisLayout.columnWeights = new double[] { 0.1, 0.1, 0.0, 0.0 };
            thisLayout.columnWidths = new int[] { 7, 7, 222, 7 };
            getContentPane().setLayout(thisLayout); // Init the patient portion of the dialog.
            itsPatientInfoPanel = new PatientInformationPanel(itsPatientName, itsPatientID, itsPtIDIssuer,
                    itsPatientBirthDate, itsPatientSex, itsPatientAge, itsStudyDate);
            // The patient header spans all four columns of row 0 and fills its cell.
            this.getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
            {
                itsScrollPane = new JScrollPane();
                itsStudydetailsPanel = new DataPanel();
                itsScrollPane.setViewportView(itsStudydetailsPanel);
                {
                    BorderLayout itsStudydetailsPanelLayout = new BorderLayout();
                    // The scroll pane spans all four columns and rows 1 and 2, so the details
                    // panel scrolls when its content is taller than that area.
                    this.getContentPane().add(itsScrollPane, new GridBagConstraints(0, 1, 4, 2, 0.0, 0.0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
                    itsStudydetailsPanel.setLayout(itsStudydetailsPanelLayout);
                    {
                        // Init the change history and series/image information panels.
                        itsBottomPanel = new JPanel(new VerticalLayoutManager(2, 10));
                        itsStudydetailsPanel.add(itsBottomPanel, BorderLayout.CENTER);
                        itsPatientDemographicsChangeHistoryPanel = new PatientDemographicsChangeHistoryPanel(
                                itsStudyInstanceUID, itsServerUrl);
                        itsLogger.info("initGUI: after PatientDemographicsChangeHistoryPanel");
                        // Collapsed when the server has no change-history data, so an empty
                        // section does not take up space.
                        if (!itsPatientDemographicsChangeHistoryPanel.isPatientDemographicsChangehistoryDataAvailable()) {
                            itsPatientDemographicsChangeHistoryPanel.setExpanded(false);
                        }
                        itsBottomPanel.add(itsPatientDemographicsChangeHistoryPanel);
                        // Archived studies skip the separator and the series panel, leaving
                        // itsSeriesImagesPanel null.
                        if (!archivedStudy) {
                            itsSeparator1 = new JSeparator();
                            itsBottomPanel.add(itsSeparator1);
                            itsLogger.info("initGUI: before SeriesInformationPanel");
                            itsSeriesImagesPanel = new SeriesInformationPanel(itsSeriesCount, itsImageCount,
                                    itsSeriesList);
                            itsLogger.info("initGUI: after SeriesInformationPanel");
                            // Collapsed when there is no series information, in the same way as
                            // the history panel.
                            if (!itsSeriesImagesPanel.isSeriesInformationAvailable()) {
                                itsSeriesImagesPanel.setExpanded(false);
                            }
                            itsBottomPanel.add(itsSeriesImagesPanel);
                        }
                        // Display at top of itsStudydetailsPanel.
                        itsLogger.info("initGUI: before StudyDemographicsPanel");
                        // Receives every copied field together with disableEditing. Its NORTH
                        // position puts it above the history and series stack.
                        itsStudyDemographicsPanel = new StudyDemographicsPanel(itsStudyInstanceUID, itsPatientName,
                                itsPatientID, itsPatientBirthDate, itsPatientSex, itsAccessionNumber, itsStudyDate,
                                itsStudyTime, itsStudyDescription, itsModality, itsPatientAge, itsReferPhysician,
                                itsStationName, itsErrors, itsSeriesCount, itsImageCount, itsOperator, itsServerUrl,
                                itsUserName, disableEditing, itsPtIDIssuer, itsInstitution);
                        itsStudydetailsPanel.add(itsStudyDemographicsPanel, BorderLayout.NORTH);
                    }
                }
                {
                    // Set while the dialog is being built; showDialog clears it once setVisible
                    // returns.
                    setAlwaysOnTop(true);
                    itsLogger.info("initGUI: after StudyDemographicsPanel");
                }
            }
            {
                itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
                // Sits in row 3, spans columns 2 and 3 and is anchored east without stretching, so
                // it stays at the bottom right.
                this.getContentPane().add(itsCloseButton, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 110, 10, 10), 0, 0));
                itsCloseButton.addActionListener(this);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent theEvent) {
        Object aSource = theEvent.getSource();
        // Only the Close button triggers dispose; any other source is ignored.
        if (aSource.equals(itsCloseButton)) {
            dispose();
        }
    }

    /**
     * Saves pending patient and study changes first; the dialog is only closed if saving succeeds.
     */
    @Override
    public void dispose() {
        // The check is false when initGUI never ran, and the else branch then closes without
        // attempting a save.
        if (itsStudyDemographicsPanel instanceof StudyDemographicsPanel) {
            StudyDemographicsPanel aStudyDemographicsPanel = (StudyDemographicsPanel) itsStudyDemographicsPanel;
            // If saving fails, nothing is released and the listener stays attached, so the dialog
            // remains open and the user can try closing again.
            if (aStudyDemographicsPanel.savePatientAndStudyInformation()) {
                aStudyDemographicsPanel.doDispose();
                aStudyDemographicsPanel = null;
                itsSeriesImagesPanel = null;
                itsPatientDemographicsChangeHistoryPanel = null;
                itsCloseButton.removeActionListener(this);
                super.dispose();
            }
        } else {
            // Closes without saving, because no demographics panel exists to save from.
            itsStudyDemographicsPanel = null;
            itsSeriesImagesPanel = null;
            itsPatientDemographicsChangeHistoryPanel = null;
            itsCloseButton.removeActionListener(this);
            super.dispose();
        }
    }

}
