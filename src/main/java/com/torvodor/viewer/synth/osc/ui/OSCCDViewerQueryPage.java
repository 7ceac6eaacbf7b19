/*
 * Lists the studies found on a CD and opens one automatically when it is the only one found. The
 * constructor first loads the map from study UID to report path, then starts a background thread
 * that reads the CD. That thread first tries a STUDYLIST.XML batch list, and otherwise falls back
 * to the files referenced by a DICOMDIR, if present. Both searchStudy overloads add one
 * LocalStudySummary per study to the table and append to a shared summary list handed to the study
 * manager. Separately, the page opens the CD's INDEX.HTM from a link button, shows web content in
 * an embedded browser window and opens the report dialog for report commands.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.dicomdir.DicomDir;
import com.torvodor.dicomdir.DicomDirRequest;
import com.torvodor.dicomdir.DicomDirResult;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.AUSeries;
import com.torvodor.study.model.DOCSeries;
import com.torvodor.study.model.SRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.desktop.Desktop;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.osc.model.CDViewerStudySummary;
import com.torvodor.viewer.synth.osc.model.FileSystemQueryResultTableModel;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.xstream.PacsXStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * 
 * OSCCDViewerQueryPage is the search panel that lists the studies found on a CD.
 */
public class OSCCDViewerQueryPage extends OSCFileSystemQueryPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Logger for this class
     */
    private static final Logger itsLogger = Logger.getLogger(OSCCDViewerQueryPage.class);

    /**
     * Title of the frame created by openDicomDirWebContent.
     */
    private static final String BROWSER_TITLE = "Merge PACS";

    protected static final boolean USE_JDIC = false;

    /**
     * Default per-command visibility flags, matched by index to itsDefaultCommandList.
     */
    private static boolean[] itsDefaultCommandVisibilityList =
            { true, true, true, true };

    /**
     * Default enable flags; by index, the second command (OSCOpenSecondaryViewerCommand) starts
     * disabled.
     */
    private static boolean[] itsDefaultCommandEnableList =
            { true, false, true, true };

    /**
     * Class names of the commands built for each study row, in the same index order as the two
     * flag arrays above.
     */
    private static String[] itsDefaultCommandList = { "OSCOpenPrimaryViewerCommand",
            "OSCOpenSecondaryViewerCommand", "OSCOpenReportCommand", "OSCVoiceClipCommand" };

    /**
     * The search result list with Local Study Summaries
     */
    private ArrayList<StudySummary> itsCDViewerStudySummaryList;

    /**
     * Root path of the CD; report paths from the map, and INDEX.HTM, are resolved against it.
     */
    private String itsLocalDicomDirURL;

    /**
     * Replaced on each call to openDicomDirWebContent that goes ahead, after the old one is
     * disposed.
     */
    private ChromiumBrowser itsWebBrowser;
    /**
     * Created once and reused by later calls to openDicomDirWebContent.
     */
    private JFrame itsBrowserFrame;

    /**
     * List containing Report instances and and their resoectibe study uids.
     */
    private HashMap<String, String> itsReportAndStudyMap;
    
	/**
	 * Same object as the viewer passed to the superclass; used for the study manager, the current
	 * frame and to run commands.
	 */
	private ImageViewerContainer itsImageViewerContainer;

    /**
     * Field set-up order matters: the summary list and the report map must exist before the query
     * thread starts, because that thread calls searchStudy, which reads both.
     */
    public OSCCDViewerQueryPage(ImageViewerContainer theViewerApp, String theLocalDicomDirURL) {
        super(theViewerApp, true);
        itsImageViewerContainer = theViewerApp;
        itsCDViewerStudySummaryList = new ArrayList<StudySummary>();
        itsLocalDicomDirURL = theLocalDicomDirURL;
        
        // Must run before startLoadingCDContents, since searchStudy looks up every study UID in
        // itsReportAndStudyMap.
        loadReportStudyMap(theLocalDicomDirURL);
        
        startLoadingCDContents(theLocalDicomDirURL);
    }

    /**
     * Leaves itsReportAndStudyMap non-null in every case: it is parsed from REPORTS/RERTMAP.XML
     * under the CD root when that file exists, and otherwise, or on any parse or cast error, it is
     * left empty.
     */
    private void loadReportStudyMap(String theLocalDicomDirURL) {
        BufferedReader aReader = null;
        try {
            String aStudyReportPath =
                    theLocalDicomDirURL + File.separatorChar + "REPORTS" + File.separatorChar
                            + "RERTMAP.XML";
            File aFile = new File(aStudyReportPath);
            if (aFile.isFile()) {
                aReader = new BufferedReader(new FileReader(aFile));
                PacsXStream aXStream = new PacsXStream();
                // Unchecked cast; if the XML holds something other than a HashMap, the
                // ClassCastException lands in the catch below and an empty map is used.
                itsReportAndStudyMap = (HashMap) aXStream.fromXML(aReader);
                return;
            }
    
            itsReportAndStudyMap = new HashMap<String, String>();
    
        } catch (Exception theException) {
            itsLogger.error("Exception cught while reading the Report study Map file.",
                    theException);
            itsReportAndStudyMap = new HashMap<String, String>();
        } finally {
            try {
                if (aReader != null) {
                    aReader.close();
                }
            } catch (IOException anException) {
                itsLogger.error("Exception cught while reading the Report study Map file.",
                        anException);
            }

        }

    }

    /**
     * The search runs off the calling thread. If the path does not exist, no thread starts,
     * searchStudy never runs and the message label is not updated.
     */
    private void startLoadingCDContents(String theLocalDicomDirURL) {

        File aDir = new File(theLocalDicomDirURL);
        if (aDir.exists()) {

            // the directory exists, so kick off the search in a background thread
            CDQueryRunnable aQueryThread = new CDQueryRunnable(this, aDir, true);
            Thread thread = new Thread(aQueryThread);
            thread.start();
        }

    }

    /**
     * Get a bit flag for each command to set whether this command button visible or not.
     * <p>
     * true means visible default value is {true, true, true, true}
     * 
     * @return command visibility list
     */
    @Override
    public boolean[] getOSCActionCommandVisibilityList() {
        // A preference value, when present, replaces the defaults entirely and its array length
        // follows the preference, not the four default commands.
        boolean[] aCommandVisibilityList = null;
        String[] visibleArray =
                PreferenceManager.getInstance().getPreferenceAsArray("itsCDViewerQueryPageCommandVisibilityList",
                        null);
        if (visibleArray == null) {
            itsLogger.warn("Unable to load the preference from preference manager."
                    + "Using default preference list");
            aCommandVisibilityList = itsDefaultCommandVisibilityList;
        } else {
            // These preference flags feed the table model through createTableModel, while
            // searchStudy always gives each row the static default arrays.
            aCommandVisibilityList = new boolean[visibleArray.length];
            for (int i = 0; i < visibleArray.length; i++) {
                // parseBoolean gives true only for "true" in any letter case; any other text, such
                // as "yes" or "1", becomes false.
                aCommandVisibilityList[i] = Boolean.parseBoolean(visibleArray[i]);
            }
        }
        return aCommandVisibilityList;
    }

    /**
     * Get a bit flag for each command to set whether this command button enable or not.
     * <p>
     * true means enabled default value is {true, false, true, true}
     * 
     * @return command enabled list
     */
    @Override
    public boolean[] getOSCActionCommandEnableList() {
        boolean[] aCommandEnableList = null;
        String[] enableArray =
                PreferenceManager.getInstance().getPreferenceAsArray("itsCDViewerQueryPageCommandEnableList",
                        null);
        if (enableArray == null) {
            itsLogger.warn("Unable to load the preference from preference manager. "
                    + "Using default preference list");
            aCommandEnableList = itsDefaultCommandEnableList;
        } else {
            aCommandEnableList = new boolean[enableArray.length];
            for (int i = 0; i < enableArray.length; i++) {
                aCommandEnableList[i] = Boolean.parseBoolean(enableArray[i]);
            }
        }
        return aCommandEnableList;
    }

    /**
     * The Class will create a OSCActionCommand in a text list to instantiate command Object.
     * 
     * @return action command class name list
     */
    @Override
    public String[] getOSCActionCommandList() {
        // Same fallback pattern as the two flag lists: a missing preference yields the four
        // default class names.
        String[] aCommandList = null;
        aCommandList =
                PreferenceManager.getInstance().getPreferenceAsArray("itsCDViewerQueryPageCommandList", null);
        if (aCommandList == null) {
            itsLogger.warn("Unable to load the preference from preference manager."
                    + "Using default preference list");
            aCommandList = itsDefaultCommandList;
        }
        return aCommandList;
    }

    // private class
    private static class CDQueryRunnable implements Runnable {
        private final File itsBaseDir;
        private final OSCCDViewerQueryPage itsQueryPage;

        public CDQueryRunnable(OSCCDViewerQueryPage theQueryPage, File theBaseDir,
                boolean isRercursive) {
            itsBaseDir = theBaseDir;
            itsQueryPage = theQueryPage;
        }

        /**
         * Runs on the background thread and picks the first search strategy that applies. The
         * progress indicator is disposed in the finally block, so it is also closed on the early
         * return after the XML search and when an exception is thrown.
         */
        @Override
        public void run() {
            
            //show blank progress indicatio nwhl eloading CD Conents
			BlankProgressIndicator aSpinningProgressIndicator = new BlankProgressIndicator(
					itsQueryPage, false);
            // 1. try to parse it as XML file if exists

            try {
            
            // try and get the list of entries
            ArrayList<CDViewerStudySummary> aStudySummaryFromTheList = itsQueryPage.readStudyInformationFromXML(itsBaseDir);
            // A null result means no usable STUDYLIST.XML, so the DICOMDIR path below is tried
            // instead.
            if (aStudySummaryFromTheList != null) {
               
                // now that we have the list of studyUIDs start the search with that list of studies
                itsQueryPage.searchStudy(itsBaseDir, aStudySummaryFromTheList, (Object)null);  
                
                //did an XML search success so return
                return;
            }


            if (itsBaseDir != null && itsBaseDir.exists() && itsBaseDir.isDirectory()) {

                // try to parse it as a DICOMDIR file
                ArrayList<File> aFilesList = null;
                // Without a DICOMDIR file, aFilesList stays null and the directory is still
                // searched, with a null file list passed on to getStudyInfo.
                if ((new File(itsBaseDir + "/DICOMDIR")).exists()) {
                    DicomDirRequest aRequest = new DicomDirRequest();
                    DicomDirResult aResult = new DicomDirResult();
                    DicomDir aDicomDir = new DicomDir();

                    String aDDRLocation = itsBaseDir.getPath();
                    if ((aDDRLocation != null) && (aRequest != null) && (aResult != null)
                            && (aDicomDir != null)) {
                        aRequest.setDDRLocation(aDDRLocation);
                        // Fills aResult with the referenced files and a system error code.
                        aDicomDir.getReferencedFiles(aRequest, aResult, "");
                    }

                    ArrayList<String> aReferencedFiles = null;
                    // Referenced files are used only when the error code is zero; any other code
                    // leaves aFilesList null, as when no DICOMDIR exists.
                    if ((null != aResult) && aResult.getSystemError() == 0) {
                        aReferencedFiles = aResult.getReferencedFiles();
                    }
                    
                    if (aReferencedFiles != null) {
                    	aFilesList = new ArrayList<File>();
	                	for (int anIndex = 0; anIndex < aReferencedFiles.size(); anIndex++) {
	                		// Each referenced path string is wrapped as a File for getStudyInfo.
	                		aFilesList.add(new File(aReferencedFiles.get(anIndex)));
	                	}
                    }
                }

                // search the directory, using the files referenced by the DICOMDIR if any
                itsQueryPage.searchStudy(itsBaseDir, aFilesList, null);

            }
            } catch (Exception theException) {
            	// Any failure in either search path is logged here, so the thread ends without
            	// updating the message label.
            	itsLogger.error("Exception caught while seaching CD content",theException);
            } 
            finally {
            	// 4. finallly close the progress indicator
				aSpinningProgressIndicator.dispose();
            
            }     

        }
    }

    /**
     * Returns the parsed study list from STUDYLIST.XML in the given directory. It returns null
     * when the file is missing, when it holds something other than an ArrayList, or on any read or
     * parse error, so that the caller falls back to the DICOMDIR search.
     */
    protected ArrayList<CDViewerStudySummary> readStudyInformationFromXML(File theBaseDir) {

        try {
            // (2). Look for a batch STUDYLIST.XML
            File aStudyXMLFile =
                    new File(theBaseDir.getAbsolutePath() + File.separatorChar + "STUDYLIST.XML");
            if (!aStudyXMLFile.exists()) {
                return null;
            }

            // (3) Parse the batch study list file.. and do a query
            PacsXStream aXStream = new PacsXStream();
            // PacsXStream deserializes whatever object graph the XML describes; the instanceof
            // check below guards the cast.
            Object anArrayList = aXStream.fromXML(new FileInputStream(aStudyXMLFile));
            if (!(anArrayList instanceof ArrayList)) {
                return null;
            }
            // Only the container type is checked here; the element type is assumed.
            return (ArrayList<CDViewerStudySummary>) anArrayList;

        } catch (FileNotFoundException theException) {
            itsLogger.info("Failed to read the information from the STUDYLIST.XML", theException);
            return null;
        } catch (Exception theException) {
            itsLogger.info("Failed to read the information from the STUDYLIST.XML", theException);

            // there was a problem with the studylist.xml
            // return null so that other search methods are tried
            return null;
        }

    }

    /**
     * Builds table rows from the StudyInfo list that getStudyInfo returns for the directory, and
     * uses the optional DICOMDIR file list to select the files. For each study, it attaches the
     * mapped report path and sets the voice-clip and report flags. It then adds the study to the
     * table and to the shared summary list and frees the StudyInfo. After the loop it reports the
     * total count and may launch the single study.
     */
    public void searchStudy(File theDir, ArrayList<File> theDicomDirImageFileList,
            String theStudyInstanceUID) {

        if ((theDir != null) && theDir.isDirectory()) {
            List<StudyInfo> aStudyInfoList =
                    getStudyInfo(theDir, theDicomDirImageFileList, theStudyInstanceUID, null);

            // Assumes getStudyInfo returns a non-null list; a null would throw here and be caught
            // in CDQueryRunnable.run.
            for (StudyInfo aStudyInfo : aStudyInfoList) {
                LocalStudySummary aLocalStudySummary = new LocalStudySummary(aStudyInfo, theDir);
                Study aStudy = aStudyInfo.getStudy();

                String aReportStudyMapURL =
                        itsReportAndStudyMap.get(aStudy.getStudyInstanceUID());

                if (aReportStudyMapURL != null) {

                    // Drops the first three characters of the mapped path and joins the rest to
                    // the CD root. For example, "abcREPORTS/R1.HTM" becomes "REPORTS/R1.HTM" under
                    // itsLocalDicomDirURL. A mapped value shorter than three characters makes
                    // substring throw.
                    aReportStudyMapURL =
                            aReportStudyMapURL.substring(3, aReportStudyMapURL.length());
                    String aReportStudyMap =
                            itsLocalDicomDirURL + File.separatorChar + aReportStudyMapURL;
                    aLocalStudySummary.setReportURL(aReportStudyMap);

                }

                // Must run while aStudyInfo is still live, because it reads the study's non-image
                // series and hands studyInfo to a report instance; freeInstance is called only
                // afterwards.
                setupNonImageSeriesForStudyAndStudySummary(aStudyInfo, aLocalStudySummary, theDir);
                // Uses the static defaults, not the preference-based getters, so every row gets
                // the same four commands.
                aLocalStudySummary.initOSCActionCommand(itsDefaultCommandList,
                        itsDefaultCommandVisibilityList, itsDefaultCommandEnableList);

                aLocalStudySummary.addOSCActionCommandListener(this);

                // add to the search result table
                getTableDataModel().addStudySummary(aLocalStudySummary);

                // This list grows across calls and is never cleared, so the count shown below is
                // cumulative.
                itsCDViewerStudySummaryList.add(LoadExamUtils.makeStudySummary(aStudyInfo.getStudy()));

                // free the studyInfo Instance
                aStudyInfo.freeInstance();
            }

        }

        // report the result and open the study automatically when it is the only one
        if (itsCDViewerStudySummaryList != null) {
            // The same list instance is passed to the study manager each time, so the manager sees
            // later additions.
            getMessageLabel().setText("Found " + itsCDViewerStudySummaryList.size() + " studies.");
            itsImageViewerContainer.getStudyManager().setCDViewerStudySummaryList(itsCDViewerStudySummaryList);
            Vector<OSCStudySummary> aTableData = getTableDataModel().getTableData();
            // The study opens automatically only when the table holds exactly one row; with 0 or 2
            // or more rows the user picks one.
            if (aTableData.size() == 1) {
                OSCStudySummary aOSCStudySummary = aTableData.get(0);
				launchTheStudy(aOSCStudySummary);
			}
        }

    }

    /**
     * Searches the cd content for the studies of the given list, adding a LocalStudySummary
     * to the search model for each of them. Called from the CD query thread so as not to
     * block the Event Dispatch thread.
     * 
     * @param theDir the directory to scan for study, series, and image info.
     */
    public void searchStudy(File theDir, ArrayList<CDViewerStudySummary> theList, Object theStudyInstanceUID) {

        // The StudyInfo for each listed UID is loaded through a StudyLocator built from the
        // directory URI. Each row then gets the same report path, non-image flags and command
        // set-up as the other overload. Unlike that overload, the StudyInfo is not freed here, and
        // the summary added to the shared list is built from the XML entry rather than from the
        // loaded study.
        if ((theDir != null) && theDir.isDirectory()) {
                  
            Iterator<CDViewerStudySummary> anIterator = theList.iterator();
            while (anIterator.hasNext()) {
                
                CDViewerStudySummary aCDViewerStudySummary = anIterator.next();
                
                
                // A new locator is built per entry, pointing at the CD directory as a URI string.
                StudyLocator aStudyLocator = new StudyLocator (theDir.toURI().toString(), null, null);
                StudyInfo aStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, aCDViewerStudySummary.getStudyInstanceUID(), false);
                
                LocalStudySummary aLocalStudySummary = new LocalStudySummary(aStudyInfo, theDir);
                // Keyed by the UID from the XML entry, not by the UID of the loaded study.
                String aReportStudyMapURL = itsReportAndStudyMap.get(aCDViewerStudySummary.getStudyInstanceUID());

                if (aReportStudyMapURL != null) {

                    aReportStudyMapURL =
                            aReportStudyMapURL.substring(3, aReportStudyMapURL.length());
                    String aReportStudyMap =
                            itsLocalDicomDirURL + File.separatorChar + aReportStudyMapURL;
                    aLocalStudySummary.setReportURL(aReportStudyMap);

                }

                setupNonImageSeriesForStudyAndStudySummary(aStudyInfo, aLocalStudySummary, theDir);
                aLocalStudySummary.initOSCActionCommand(itsDefaultCommandList,
                        itsDefaultCommandVisibilityList, itsDefaultCommandEnableList);

                aLocalStudySummary.addOSCActionCommandListener(this);

                // add to the search result table
                getTableDataModel().addStudySummary(aLocalStudySummary);

                // The shared list gets a summary derived from the XML entry, so it reflects
                // STUDYLIST.XML content rather than the loaded image data.
                itsCDViewerStudySummaryList.add(CDViewerStudySummary.makeStudySummary(aCDViewerStudySummary));

            }

        }

        // report the result and open the study automatically when it is the only one
        if (itsCDViewerStudySummaryList != null) {
            getMessageLabel().setText("Found " + itsCDViewerStudySummaryList.size() + " studies.");
            itsImageViewerContainer.getStudyManager().setCDViewerStudySummaryList(itsCDViewerStudySummaryList);
            Vector<OSCStudySummary> aTableData = getTableDataModel().getTableData();
            if (aTableData.size() == 1) {
                OSCStudySummary aOSCStudySummary = aTableData.get(0);
				launchTheStudy(aOSCStudySummary);
			}
        }

    }
    
    /**
     * Opens the summary in the primary viewer, as if the primary-viewer command had been chosen. A
     * failure is only logged, so the search result stays on screen.
     */
    private void launchTheStudy(OSCStudySummary theOSCStudySummary) {
		OSCOpenPrimaryViewerCommand anOpenPrimaryViewerCommand = new OSCOpenPrimaryViewerCommand (theOSCStudySummary);
		try {
			anOpenPrimaryViewerCommand.executeCommand(itsImageViewerContainer);
		} catch (Exception theException) {
			itsLogger.error("Exception cuaght while automatically opening a study", theException);
		}

	}

    /**
     * A study may have no image series, so report and voice-clip availability are found by
     * scanning its non-image series, which needs a report instance created for the study.
     */
    private void setupNonImageSeriesForStudyAndStudySummary(StudyInfo studyInfo,
            LocalStudySummary aLocalStudySummary, File theDir) {
        // NOTE: studies can exist without images. For those cases there will be no image series but
        // some non image series
        // since nonimage series are not displayed in the main info panel, in order to detect the
        // existence of a voice clip we will scan non image series
        // however, in order to get non image series information we need to instantiate a report
        // (report manager) on the fly.

        if (studyInfo != null) {
            // first free any existing report instances
            ReportInstance aReportInstance = ReportInstanceFactory.remove(studyInfo.getStudy().getStudyInstanceUID() + "_LocalStudy");
            // The report instance key is the study UID plus "_LocalStudy". Any instance already
            // cached under that key is removed and freed, so the check below starts from a fresh
            // instance.
            if (aReportInstance != null) {
                aReportInstance.freeInstance();
            }

            for (Series aSeries : studyInfo.getStudy().getNonImageSeriesList()) {

                // The first audio series sets the voice-clip flag; the flag check makes later
                // audio series skip this branch.
                if ((aSeries instanceof AUSeries) && (!aLocalStudySummary.isVoiceClipAvailable())) {
                    aLocalStudySummary.setVoiceClipAvailable(true);
                    continue;
                } else if (((aSeries instanceof SRSeries) || (aSeries instanceof DOCSeries))
                        && (!aLocalStudySummary.isReportAvailable())) {
                    // Runs only until a report is confirmed; once the report flag is true, later
                    // SR or DOC series skip this lookup.
                    ReportInstance instance =
                            ReportInstanceFactory.getInstance(studyInfo.getStudy().getStudyInstanceUID() + "_LocalStudy",
                                    false);
                    if (instance != null) {
                        instance.setFileRootPath(theDir.getAbsolutePath());
                        instance.setStudyInfo(studyInfo);
                        String aSeriesInstanceUID = aSeries.getSeriesInstanceUID();
                        // The report instance, rooted at the CD directory, decides whether this
                        // series really is a structured report or a document; only then is the
                        // flag set.
                        if (instance.isAnSRSeries(aSeriesInstanceUID)
                                || instance.isDOCSeries(aSeriesInstanceUID)) {
                            aLocalStudySummary.setReportAvailable(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live shared list that both searchStudy overloads append to, not a copy.
     */
    public ArrayList<StudySummary> getPriorStudySummaryList() {
        return itsCDViewerStudySummaryList;
    }

    /**
     * Builds the bottom bar: the message label in the centre and the web-content link on the line
     * end.
     */
    @Override
    public JPanel getSearchAndMessagePanel() {
        String aTitleHelpText = "Searching CD content...";

        JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
        aBottomPanel.setLayout(new BorderLayout());
        aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        // searchStudy later overwrites this placeholder with the study count, through
        // getMessageLabel.
        setMessageLabel(WidgetFactory.getInstance().getJLabel(aTitleHelpText));

        aBottomPanel.add(getMessageLabel(), BorderLayout.CENTER);
        aBottomPanel.add(getOpenWebContentButton(), BorderLayout.LINE_END);

        return aBottomPanel;
    }

    /**
     * Builds the link button that opens INDEX.HTM at the CD root through Desktop.open.
     */
    private JButton getOpenWebContentButton() {

        JButton aButton =
                WidgetFactory.getInstance().getHyperLinkButton("Display reports and key images", 13);
        // 185 by 20 pixels, with no filled content area and no focus.
        aButton.setPreferredSize(new Dimension(185, 20));
        aButton.setContentAreaFilled(false);
        aButton.setSelected(false);
        aButton.setFocusable(false);
        aButton.setToolTipText("Web content");
        aButton.setName("jButton_DisplayReportsAndKeyimages");

        aButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent theE) {

                try {
                    // Built with a forward slash, unlike the other paths, which use
                    // File.separatorChar.
                    File aFile = new File(itsLocalDicomDirURL + "/INDEX.HTM");
                    Desktop.open(aFile);

                } catch (Exception anException) {
                    itsLogger.error("Exception while openeing Web contenet: ", anException);

                }
            }
        });
        return aButton;
    }


    /**
     * Acts only when the browser window is already showing or the caller asks for a new window;
     * otherwise it just logs at debug level. Each call that acts disposes the old browser and
     * loads the URL into a fresh one inside the reused frame.
     */
    public void openDicomDirWebContent(boolean theCreateNewWindow, String theWebBrowserURL) {

        // For example, with theCreateNewWindow false and the frame hidden or never made, nothing
        // is opened.
        if (((itsWebBrowser != null) && (itsBrowserFrame != null) && (itsBrowserFrame.isVisible()))
                || theCreateNewWindow) {
            try {

                // The old browser is disposed before a new one is created in its place.
                if (itsWebBrowser != null) {
                    // first dispose the old web browser
                    itsWebBrowser.dispose();
                    itsWebBrowser = null;
                }

                itsWebBrowser = new ChromiumBrowser();
                itsWebBrowser.loadUrl(theWebBrowserURL);

                JPanel aPanel = new JPanel();
                aPanel.setLayout(new BorderLayout());
                aPanel.setPreferredSize(new Dimension(900, 900));
                aPanel.add(itsWebBrowser, BorderLayout.CENTER);
                // The frame is created once and reused on later calls.
                if (itsBrowserFrame == null) {
                    itsBrowserFrame = new JFrame(BROWSER_TITLE);
                }
                // The new panel is added to the frame's content pane and the frame is packed
                // around its 900 by 900 preferred size.
                itsBrowserFrame.getContentPane().add(aPanel, BorderLayout.CENTER);
                itsBrowserFrame.pack();
                itsBrowserFrame.setVisible(true);

            } catch (Exception anException) {
                itsLogger.error("Exception caught while opening html web content: ", anException);
            }

        } else {
            if (itsLogger.isDebugEnabled()) {

                itsLogger.debug("Do nothing; browser not opened");
            }
        }

    }

    /**
     * The table model receives the preference-based visibility flags.
     */
    @Override
    protected StudyQueryResultTableModel createTableModel() {
        return new FileSystemQueryResultTableModel(getOSCActionCommandVisibilityList());
    }
    
    /**
     * Report commands are handled here by opening the report viewer dialog; every other command
     * goes to the superclass.
     */
    @Override
	public void executeOSCActionCommand(OSCActionCommand theCommand) {
    	
		// Builds a StudySynopsis from the summary's patient and study fields and shows it over the
		// viewer's current frame, together with the study locator.
		if (theCommand instanceof OSCOpenReportCommand) {
			
			try {
				OSCStudySummary aStudySummary = theCommand.getStudySummary();
				JFrame jFrame = itsImageViewerContainer.getCurrentFrame();

				// The fields after the referring physician are passed as null, false or the
				// numbers shown, exactly as written.
				StudySynopsis studySynopsis = new StudySynopsis(
						aStudySummary.getStudyInstanceUID(),
						aStudySummary.getPatientName(),
						aStudySummary.getPatientID(),
						aStudySummary.getPtIDIssuer(),
						aStudySummary.getPatientBirthDateFormatted(),
						aStudySummary.getPatientSex(),
						aStudySummary.getAccessionNumber(),
						aStudySummary.getStudyDateAndTime(),
						aStudySummary.getSeriesModalitiesString(),
						aStudySummary.getStudyDescription(),
						aStudySummary.getReferPhysician(),
						null, null, null, false, false, null, null, Integer.valueOf(-1), false);
				studySynopsis.setMPIMatch(false);
				studySynopsis.setPatientAge(aStudySummary.getPatientAge());
				ReportViewerDialog.showDialog(jFrame, studySynopsis,
						aStudySummary.getStudyLocator());
			} catch (Exception anException) {
				itsLogger.error("Exception caught while opening from reports web page.", anException);
				anException.printStackTrace();
			}
            
		} else {
			// Handles the other commands, such as the viewer and voice-clip commands.
			super.executeOSCActionCommand(theCommand);
		}
	}

}
