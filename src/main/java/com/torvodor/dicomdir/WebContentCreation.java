/*
 * Builds a browsable HTML copy of the selected studies next to a DICOMDIR. The output is a root
 * index page, patient, study and series list pages, per-series image pages with JPEG thumbnails,
 * shared stylesheet and image assets, and XML summary files. createWebContent walks each patient
 * group, then each study, then each series, and the nested calls append rows into the study-wide
 * and series-wide list buffers held in fields and raise the study and series counters. Image rows
 * are cut into pages of at most IMAGES_PER_PAGE, and each frame's target JPEG path goes into a
 * table shared with the study's image request handler, which is waited on and shut down once all
 * of that study's series are queued. Only after every patient is done are the three top-level
 * lists, the assets, the report map and the study summary written.
 */
package com.torvodor.dicomdir;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.osc.model.CDViewerStudySummary;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.FileUtils;
import com.zennerel.xstream.PacsXStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 *Creates web content for the selected studies.The folder structure is
 * INDEX.HTM
 * IHE_PDI(folder)
 *  |-PatList.htm, StuList.htm, SerList.htm
 *  |-AMPT0001(folder, per patient)
 *  |  |
 *  |  |---AMST0001(folder, per study)
 *  |	|
 *  |	|-----AMST0001.htm(series list)
 *  |	|-----AMSE0001(folder, per series)
 *  |		|
 *  |		|-----AMSE0001-N.htm(image pages)
 *  |		|-----IMFFIIII.JPG
 *  |
 *  |
 * TORVODOR (folder) (css files & jpegs for templates)
 * 
 */
 public class WebContentCreation {
	/* Limit the number of images per page to 100. */
	final private static  int IMAGES_PER_PAGE = 100 ;

	/**
	 * private variables 
	 *================================================*/
	private DicomDirRequest itsDicomDirRequest ;
	/**
	 * Supplies the burn temp path when the target is a burner; after updateImageCount it also
	 * carries the current study's image and frame counts, which createStudyWebContent reads.
	 */
	private DicomDirResult itsDicomDirResult ;
	/**
	 * Maps a frame key, made of the SOP instance UID plus "-F" plus the frame index, to that
	 * frame's JPEG path in its series folder. A new table is made per study, and the same object
	 * is handed to that study's image request handler, so puts made in createSeriesWebContent land
	 * in the handler's table.
	 */
	private Hashtable<String,String> itsHtJPEGImagePath ;
	/**
	 * Read from the request in the constructor and again before each study's handler is built, so
	 * the handler always gets the request's current value.
	 */
	private boolean itsIncludeAnnoation ;
	
	private static Logger itsLogger = Logger.getLogger(WebContentCreation.class);
	/**
	 * Receives progress events and is passed to createFile and to the report and key image
	 * builders; dispose sets it to null.
	 */
	private DicomDir itsDicomDir ;
	
	/**
	 * Shared across all studies and handed to each study's report builder when reports are
	 * requested, then written as XML to REPORTS/RERTMAP.XML at the end of createWebContent.
	 */
	private HashMap<String,String> itsReportStudyMapper ;
	
	/**
	 * Both counters are reset in createWebContent and raised by the nested study and series
	 * methods; they become the "Total N" footers of StuList.htm and SerList.htm.
	 */
	private int itsTotalStudyCount ;
	private int itsTotalSeriesCount ;
	
	/**
	 * The study-wide and series-wide list pages are built in these buffers across all patients,
	 * because rows are appended deep in the per-study and per-series methods. They must be started
	 * in createWebContent before the patient loop, and they are written to disk only after it.
	 */
	private StringBuffer itsTotalStudyHTMLText ;
	private StringBuffer itsTotalSeriesHTMLText ;

	/*******************************************************************************
	 * 						constructor
	 *******************************************************************************/
	WebContentCreation (DicomDirRequest theRequest,DicomDirResult theResult,DicomDir theDicomDir) 
	{
	// Only keeps references here; no folder or file is touched until createWebContent runs.
	itsDicomDir = theDicomDir ;
	itsDicomDirRequest = theRequest;
	itsDicomDirResult = theResult ;
	itsIncludeAnnoation = theRequest.isAnnotationIncluded() ;
	// Starts empty and only gains entries through the report step of each study.
	itsReportStudyMapper = new HashMap<String, String>();
	} 
	

	/*******************************************************************************
	 * 						Public Methods
	 *******************************************************************************/

	public void createWebContent() throws Exception 
	{
		// The location is the burn temp folder or the requested DICOMDIR folder. Everything,
		// including INDEX.HTM and the asset folder, goes below it, and the list pages go below its
		// IHE_PDI subfolder.
		String aLocation = getDICOMDIRLocation();
		// The root ends with a separator, so file and folder names can be appended to it directly.
		String aWebContentRoot =aLocation + File.separatorChar + "IHE_PDI" + File.separatorChar ;
		// The study and series list names are relative to IHE_PDI, so each patient row links
		// straight to the total study list in the same folder.
		String aStudyListHTML = "StuList.htm";
		StringBuilder totalPatientHTMLText = new StringBuilder();
		totalPatientHTMLText.append(getBeginPatientListHTML());
		// These buffers must exist before the loop, because createStudyWebContent and
		// createSeriesWebContent append rows to them for every study and series.
		itsTotalStudyHTMLText = new StringBuffer();
		itsTotalStudyHTMLText.append(getBeginTotalStudyListHTML())	;
		itsTotalSeriesHTMLText = new StringBuffer();
		itsTotalSeriesHTMLText.append(getBeginTotalSeriesListHTML())	;
		String aSeriesListHTML = "SerList.htm";

		SelectableStudyGroupList aStudyGroupList = itsDicomDirRequest.getStudyGroupList();
		// The iteration order of these values sets the patient numbering and so the AMPT folder
		// each patient gets.
		Collection<SelectableStudyGroup> aSelectableStudyGroupCollection = aStudyGroupList.values();
		itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , "Creating Web Content...", 1);
		// Patient numbers start at 1 and become the AMPT%04d folder names; for example, 1 gives
		// AMPT0001.
		int aPatientNumber = 1;
		int aPercentCompleted = 0;
		itsTotalStudyCount = 0 ;
		itsTotalSeriesCount = 0 ;
		int aTotalPatientCount = aSelectableStudyGroupCollection.size();
		String aMsg ="";
		for (SelectableStudyGroup aSelectableStudyGroup : aSelectableStudyGroupCollection) 
		{
			
			aMsg = "Creating Web Content: Patient "+aPatientNumber + " of "+ aTotalPatientCount;
			// Integer percent of patients begun: patient 2 of 3 gives 2*100/3 = 66, and the last
			// patient always gives 100. With no groups the loop body never runs, so the zero count
			// is never divided by.
			aPercentCompleted = aPatientNumber*100/aTotalPatientCount;
			itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , aMsg, aPercentCompleted);
			// An exception from any study propagates out of this loop, so later patients and all
			// the top-level files are then left unwritten.
			createPatientWebContent(aWebContentRoot,aStudyListHTML,aPatientNumber,aSelectableStudyGroup);
			// The patient row takes name, ID, birth date and sex from the study the group returns
			// from getStudy, and it shows the group's size as the study count.
			totalPatientHTMLText.append(updatePatientListHTML(aSelectableStudyGroup.getStudy(),aStudyListHTML,aSelectableStudyGroup.size()));
			aPatientNumber++;
		}
		// aPatientNumber ends one past the last patient, so subtracting 1 gives the number of
		// patients listed.
		totalPatientHTMLText.append(getEndHTML(aPatientNumber-1,"Patient"));
		
		// The folder normally exists already from the study folders' mkdirs calls. This step
		// covers a run with no study groups, so the list files can still be written.
		if (!(new File(aWebContentRoot).exists()))
			(new File(aWebContentRoot)).mkdirs();
		
		// The top-level lists are written only now, once every row and both counters are final.
		createFile(aWebContentRoot + "PatList.htm",totalPatientHTMLText.toString(), itsDicomDir);
		itsTotalStudyHTMLText.append(getEndHTML(itsTotalStudyCount,"Studies"));
		createFile(aWebContentRoot + aStudyListHTML,itsTotalStudyHTMLText.toString(), itsDicomDir);
		itsTotalSeriesHTMLText.append(getEndHTML(itsTotalSeriesCount,"Series"));
		createFile(aWebContentRoot + aSeriesListHTML,itsTotalSeriesHTMLText.toString(), itsDicomDir);
		// Asset copy failures are logged inside this call and do not stop the report map and study
		// summary below.
		copyWebContentImagesAndCSS(aLocation);
		
		if (itsDicomDirRequest.isReportsIncluded())
		{
			// Written only when reports were requested; the map is the one every study's report
			// builder received.
			String aReportsAndStudyMapFilePath = aLocation + File.separatorChar + "REPORTS" + File.separatorChar + "RERTMAP.XML";
			createStudyReportMappingFile(aReportsAndStudyMapFilePath, itsReportStudyMapper);
		}
		
		// write a summary of every selected study to STUDYLIST.XML in the root folder
		
		ArrayList<CDViewerStudySummary> aCDViewerStudySummaryList = new ArrayList<CDViewerStudySummary>();
		// A second pass over the same groups builds one summary per selected study, in the same
		// group and study order as the pages.
		for (SelectableStudyGroup aSelectableStudyGroup : aSelectableStudyGroupCollection) 
		{
			SortableArrayList<SelectableStudy> aSelectableStudyList = aSelectableStudyGroup.getSelectableStudyList();
			for (SelectableStudy aSelectableStudy : aSelectableStudyList) {
				CDViewerStudySummary aCDViewerStudySummary = new CDViewerStudySummary(aSelectableStudy.getDicomDirStudy().getStudy());
				aCDViewerStudySummaryList.add(aCDViewerStudySummary);
			}
		}
		
		String aStudySummaryPath = aLocation + File.separatorChar + "STUDYLIST.XML";
		createStudySummaryFile(aStudySummaryPath, aCDViewerStudySummaryList);
		
	}


	private void createPatientWebContent(String aWebContentRoot, String theStudyListHTML, int thePatientNumber, SelectableStudyGroup aSelectableStudyGroup) throws Exception 
	{
		// Study numbers restart at 1 for each patient and become the AMST%04d folder and page
		// names inside that patient's folder.
		int aStudyNumber = 1;
		int aPercentCompleted = 0;
		SortableArrayList<SelectableStudy> aSelectableStudyList = aSelectableStudyGroup.getSelectableStudyList();
		int aTotalStudyCount = aSelectableStudyList.size();
		String aMsg = "";

		for (SelectableStudy aSelectableStudy:aSelectableStudyList)
		{
			aMsg = "Creating Web Content: Patient "+ thePatientNumber + " Study " + aStudyNumber +" of " + aTotalStudyCount;
			// Percent of this patient's studies begun; for example, study 1 of 4 gives 25. An
			// empty study list skips the loop, so the zero count is never divided by.
			aPercentCompleted = aStudyNumber*100/aTotalStudyCount;
			itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , aMsg, aPercentCompleted);

			createStudyWebContent(aWebContentRoot,theStudyListHTML, thePatientNumber,aStudyNumber, aSelectableStudy);
			aStudyNumber++;
			// The counter rises only after createStudyWebContent returns normally, so it counts
			// studies whose pages were built.
			itsTotalStudyCount++ ;
		}
	}
	
	private void createStudySummaryFile(String thePath, ArrayList<CDViewerStudySummary> theList) throws IOException
	{
		// The list is turned into XML by toXML and written through createFile, which replaces any
		// file already at the path.
		PacsXStream aXStream = new PacsXStream();
		String studySummaryXML = aXStream.toXML(theList);
		createFile(thePath, studySummaryXML, itsDicomDir);
	}

	private void createStudyReportMappingFile(String theReportsAndStudyMapFilePath, HashMap<String,String> theReportStudyMapper ) throws IOException 
	{
		
		PacsXStream aXStream = new PacsXStream();
		// The whole map is serialized; an empty map still produces a file, since createFile writes
		// whatever string it gets.
		String aStudyReportMapXml = aXStream.toXML(theReportStudyMapper);
		createFile(theReportsAndStudyMapFilePath,aStudyReportMapXml, itsDicomDir);

	}

	private String getDICOMDIRLocation() {
		String aLocation ;

		// A burner target gets its files in the burn temp path first; otherwise output goes
		// straight to the requested location.
		if (itsDicomDirResult.isLocationBurner())
		{
			aLocation = itsDicomDirResult.getBurnTempPath();
		}
		else
		{
			aLocation = itsDicomDirRequest.getDDRLocation();
		}
		return aLocation;
	}

	
	private void createStudyWebContent(String theWebContentRoot,String theStudyListHTML,
			int thePatientNumber, int aStudyNumber,
			SelectableStudy aSelectableStudy) throws Exception 
	{
		
	
		String aLocation = getDICOMDIRLocation() ;
		String aStudyListHTMLPath = theWebContentRoot + "StuList.htm" ;

		// A missing study or a study with no series aborts the whole run, since no caller in this
		// class catches the exception.
		Study aStudy = aSelectableStudy.getDicomDirStudy().getStudy();
		if (aStudy == null)
			throw new Exception("Study wasn't retrieved.");
		String aTempString="";
		int aSeriesCount = aStudy.getSeriesCount();
		if(aSeriesCount<=0)
			throw new Exception("Series Count is zero");
		// Paths take the form IHE_PDI/AMPTnnnn/AMSTnnnn/; for example, patient 2, study 3 gives
		// AMPT0002/AMST0003/. mkdirs also creates the patient folder when needed.
		String aPatientFolderPath = theWebContentRoot+String.format("AMPT%04d", thePatientNumber) +File.separatorChar;
		String aStudyFolderPath = aPatientFolderPath + String.format("AMST%04d",aStudyNumber)  + File.separatorChar;
		boolean aDirCreated = false;
		
		// aDirCreated is true only when mkdirs made the folder in this call. A folder that already
		// existed, or a failed mkdirs, leads to the exception at the end of the method.
		if (!(new File(aStudyFolderPath).exists()))
			aDirCreated = (new File(aStudyFolderPath)).mkdirs();
		else
			aDirCreated = false;
		if (aDirCreated)
		{
			// updateImageCount refreshes the result's counts for this study. They are read right
			// after to size the handler, and getFramesCount is read again later for the study list
			// row.
			itsDicomDir.updateImageCount(itsDicomDirRequest, itsDicomDirResult, aStudy);
			int aStudyImagesCount = itsDicomDirResult.getImagesCount();
			int aStudyFramesCount = itsDicomDirResult.getFramesCount();
			DicomDirImageRequestHandler imageRequestListener = null;
			StringBuffer asbSeriesList = new StringBuffer(256);
			String aIndexHTML = "INDEX.HTM";
			String aPatientListHTML = "PatList.htm";
			String aSeriesListHTMLPath = aStudyFolderPath + String.format("AMST%04d.htm",aStudyNumber) ;
			// The back steps use the platform separator, so the relative links in these pages
			// follow it.
			String aFolderBack = ".."+File.separatorChar;
			
			StudyManager aStudyManager = aSelectableStudy.getStudyManager();
			
			StudyIPS aStudyIPS = null;
			// A study without a manager leaves aStudyIPS null and ends in the exception below. The
			// rest of this method can therefore rely on a non-null manager, which
			// updateTotalStudyListHTML uses.
			if (aStudyManager != null)
			{
				aStudyManager.waitForDemoFileLoadingCompleted(aStudy.getStudyInstanceUID());
				aStudyIPS = aStudyManager.getStudyIPS(aStudy.getStudyInstanceUID());
			}
			
			if (aStudyIPS == null)
			{
				throw new Exception("Failed to get the StudyIPS");
			}
			
			// A fresh table for each study. The handler built below keeps this object, and
			// createSeriesWebContent fills it as frames are queued.
			itsHtJPEGImagePath = new Hashtable<String, String>();
			
			// Two steps up from the study folder reach IHE_PDI, where PatList.htm and the total
			// study list live.
			asbSeriesList.append(getBeginSeriesListHTML(aStudy,aFolderBack+aFolderBack+aPatientListHTML,aFolderBack+aFolderBack+theStudyListHTML));
			StringBuffer asbTemp = new StringBuffer(256);
			// INDEX.HTM at the location root is rewritten for every study. Its content does not
			// depend on the study, so every write leaves the same page.
			asbTemp.append(createIndexHTMLFile());
			createFile(aLocation + File.separatorChar + aIndexHTML,asbTemp.toString(), itsDicomDir);
			
			itsIncludeAnnoation = itsDicomDirRequest.isAnnotationIncluded() ;
			
			// The handler gets this study's image and frame totals, its IPS, the annotation flag
			// and the shared path table. It is passed to every loadImage call for this study's
			// series.
			imageRequestListener = new DicomDirImageRequestHandler(null,aStudyImagesCount,aStudyFramesCount, aStudyIPS,false,itsIncludeAnnoation, 
										itsHtJPEGImagePath, itsDicomDir);

			// Series are visited by index from 0, and the index plus 1 names the AMSE folder, so
			// folder numbers follow series position, not the series number.
			for (int aSeriesIndex = 0; aSeriesIndex < aSeriesCount; aSeriesIndex++) 
			{		
				createSeriesWebContent(theWebContentRoot,aStudyListHTMLPath,aSelectableStudy,aStudyFolderPath,
									   imageRequestListener,asbSeriesList,aPatientListHTML,aSeriesIndex,aStudyNumber);
				// Counted for each series index, including indexes that createSeriesWebContent
				// passes over.
				itsTotalSeriesCount++ ;

				String aMsg = "Creating Web Content: Patient "+ thePatientNumber+ " Study "+ aStudyNumber + " Series "+ (aSeriesIndex+1)+ " of " + aSeriesCount;
				// Percent of series done; for example, series 3 of 4 gives 75.
				int aPercentCompleted = (aSeriesIndex+1)*100 /aSeriesCount;
				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , aMsg, aPercentCompleted);
			}
			// All series are queued before the wait, and the handler's threads are stopped only
			// after every requested image has loaded.
			imageRequestListener.waitForAllImagesToLoad();
			imageRequestListener.shoutdownThreads();
		
			ReportsWebContentCreation aReportsWebContent = null;
			KeyImagesWebContentCreation aKeyImagesWebContent = null;
			String aKeyImagesPath = null;
			String aReportsPath = null;
			// Progress is reported as 0 and then 100 around each optional step. The report and key
			// image paths are looked up by study UID in the maps the builders keep, and they stay
			// null when the step is off.
			if(itsDicomDirRequest.isReportsIncluded())
			{
				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , "Copying reports...", 0);

				aReportsWebContent = new ReportsWebContentCreation(itsDicomDirRequest, itsDicomDirResult,itsDicomDir);
				// The report builder receives the shared report map that createWebContent writes
				// out at the end, plus the same patient and study numbers used for the page
				// folders.
				aReportsWebContent.createReportsWebContent(aSelectableStudy,aLocation,aPatientListHTML,aFolderBack,aStudyNumber,itsReportStudyMapper,thePatientNumber);
				aReportsPath = aReportsWebContent.getReportsPath().get(aStudy.getStudyInstanceUID());


				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , "Copying reports...", 100);

			}
			
			if(itsDicomDirRequest.isKeyImagesIncluded())
			{
				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , "Creating key Images...",0);

				aKeyImagesWebContent = new KeyImagesWebContentCreation(itsDicomDirRequest, itsDicomDir);
				aKeyImagesWebContent.createKeyImagesWebContent(aSelectableStudy,aLocation,aPatientListHTML,aFolderBack,aStudyNumber,thePatientNumber);
				aKeyImagesPath = aKeyImagesWebContent.getKeyImagesPath().get(aStudy.getStudyInstanceUID());
				itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS , "Creating key Images...",100);
			}
			// Removing the web root turns the absolute page path into one relative to IHE_PDI,
			// such as AMPT0001/AMST0002/AMST0002.htm, which resolves from StuList.htm.
			aTempString = aSeriesListHTMLPath.replace(theWebContentRoot, "");
			itsTotalStudyHTMLText.append(updateTotalStudyListHTML(aSelectableStudy,aPatientListHTML,aTempString,itsDicomDirResult.getFramesCount(),itsDicomDirRequest,aKeyImagesPath,aReportsPath));
			// The footer is added and the page written only after createSeriesWebContent has
			// appended a row for every series.
			asbSeriesList.append(getEndHTML(aSeriesCount,"Series"));
			createFile(aSeriesListHTMLPath,asbSeriesList.toString(), itsDicomDir);
		}
		else
		{
			throw new Exception("Failed to create the study web content folder " + aStudyFolderPath );
		}

	}

	/**
	 * Builds one series folder of image pages and adds its rows to the study's series page and to
	 * the total series list. A null series and a key-image secondary capture series produce no
	 * output. A series with no images writes nothing and only sends an event to the handler.
	 * Otherwise, every frame of every non-null image becomes one row, its JPEG path is recorded
	 * and its load is requested, and the rows are then cut into pages.
	 */
	private void createSeriesWebContent(String theWebContentRoot,
			String theStudyListHTMLPath,
			SelectableStudy theSelectableStudy, String theStudyFolderPath,
			DicomDirImageRequestHandler theImageRequestListener,
			StringBuffer theSeriesList, String thePatientListHTML,
			int theSeriesIndex, int studyNumber)
			throws IOException {
		Study aStudy = theSelectableStudy.getDicomDirStudy().getStudy();
		StudyManager aStudyManager = theSelectableStudy.getStudyManager();
		String aSeriesPath;
		String theFolderBack = ".."+File.separatorChar;
		Series aSeries = aStudy.getSeries(theSeriesIndex);
		int anImagesCount;
		boolean isDirCreated = false;
		if (aSeries != null && !StudyManager.isSecondaryCaptureKeyImageSeries(aSeries))
		{
			anImagesCount = aSeries.getImageCount();
			String anImagesHTMLFile = "";
			if (anImagesCount > 0)
			{
				// The series folder AMSEnnnn takes the series index plus 1; for example, index 0
				// gives AMSE0001 under the study folder.
				aSeriesPath = (String.format("%sAMSE%04d%s",theStudyFolderPath,theSeriesIndex+1,File.separatorChar));
				StringBuffer asbImagesList = new StringBuffer(256);
				// The frame total for the whole series. It is the N in every "Image k of N"
				// caption and in both list rows.
				int aTotalFramesCount = DicomDir.getSeriesImageFramesCount(aSeries);
				int anImageNumber = 1 ;
				String studyHTMLIndexLeadZero = "";

				// Pads the study number to four digits to match the AMST%04d page name: 7 gives
				// AMST0007.htm, 42 gives AMST0042.htm, and 1000 or more is used as it is.
				if (studyNumber < 10)
				{
					studyHTMLIndexLeadZero = "000";						
				}
				else if (studyNumber < 100)
				{
					studyHTMLIndexLeadZero = "00";
				}
				else if (studyNumber < 1000)
				{
					studyHTMLIndexLeadZero = "0";
				} 
				else if (studyNumber >= 1000)
				{
					studyHTMLIndexLeadZero = "";
				}

				// Three steps up from the series folder reach IHE_PDI, where PatList.htm lives.
				String aTempString = theFolderBack+theFolderBack+theFolderBack+thePatientListHTML;
				String aTempString2 = theFolderBack+theFolderBack+"AMPT0001.htm";
				ArrayList<String> anImageListHtmlArray = new ArrayList<String>();
				int aFramesCount;
				Image anImage;
				String aTempString3;
				String aTempString4;
				int anImageListHtmlArrayIndex;
				int anImageIndex;
				int aFrameIndex;
				// mkdir makes only this last folder, so it relies on the study folder existing. If
				// the series folder exists already, no pages are written for it.
				if (!(new File(aSeriesPath).exists()))
					isDirCreated = (new File(aSeriesPath)).mkdir();
				else
					isDirCreated = false;	
					
				if (isDirCreated)
				{
					// Page count is set again below from the number of rows, rounded up: 250 rows
					// give 3 and 100 give 1. It decides whether page links are drawn and how many.
					int aSeriesPageCount = (int) Math.ceil(anImagesCount/(IMAGES_PER_PAGE*1.0));
					// Every frame of every image yields one row, numbered from 1 upward across the
					// whole series, so the numbering continues across page breaks.
					for (anImageIndex = 0; anImageIndex < anImagesCount; anImageIndex++)
					{
						anImage = aSeries.getImage(anImageIndex);
						if (anImage != null)
						{
							aFramesCount = anImage.getNumberOfFrames();
							if (aFramesCount > 0)
							{
								for (aFrameIndex = 0; aFrameIndex < aFramesCount; aFrameIndex++)
								{
									// The key is the SOP UID plus "-F" plus the frame index. The
									// file name puts the frame index in at least two digits and
									// the image position in four, so frame 1 of the third image
									// gives IM010003.JPG.
									aTempString3 = anImage.getServerIndependentSOPInstanceUID() + "-F" + aFrameIndex;
									aTempString4 = String.format("%sIM%02d%04d.JPG",aSeriesPath,aFrameIndex,anImageIndex+1);

									if (itsHtJPEGImagePath != null)
									{
										// The path is stored in the shared table before the load
										// for this frame is requested below.
										itsHtJPEGImagePath.put(aTempString3,aTempString4);
									}
									
									if (aStudyManager != null)
									{
										// Without a manager no load is requested, but the table
										// entry and the row are still made.
										aStudyManager.loadImage(anImage,aFrameIndex,theImageRequestListener);
									}
									// Because numbers run across the series, each cell opens a
									// table row on odd numbers and closes it on even ones.
									anImageListHtmlArray.add(updateImagesListHTML(String.format("IM%02d%04d.JPG",aFrameIndex,anImageIndex+1),anImageNumber++,aTotalFramesCount));
								}
							}
						}						
					}
				
					/*
					 *We have an array of individual IMAGE html's 
					 *Read an individual HTML and insert into the TEMP IMAGES LISt HTML BUFFER,
					 *till we get to "IMAGES_PER_PAGE" threshold count
					 *then, make this the end page  append BEGIN, footer, TOP & BOTTOM links and writeit out as single
					 *HTML and create the series list links
					 *then move on the next that is increents by IMAGES_PER_PAGE
					 * 
					 */
					aSeriesPageCount = (int) Math.ceil(anImageListHtmlArray.size()/(IMAGES_PER_PAGE*1.0));
					String anImageListHtmlRow = "";
					int aTempCounter =0;
					// Pages are numbered from 1. A page is written when the 101st row of the
					// current page arrives, and whatever remains after the loop is written as the
					// last page.
					int aCurrentPageCount = 1 ;
					String anImagesHTMLFileName = "";
					StringBuffer asbTempImagesList = new StringBuffer(256);
					
					// With 250 rows, the else branch runs at rows 101 and 201 and writes pages 1
					// and 2, and the last 50 rows become page 3 after the loop. With exactly 100
					// rows the branch never runs, and the final write alone makes page 1.
					for (anImageListHtmlArrayIndex=0; anImageListHtmlArrayIndex < anImageListHtmlArray.size() ; anImageListHtmlArrayIndex++) 
					{
						anImageListHtmlRow = anImageListHtmlArray.get(anImageListHtmlArrayIndex);
						
						if (aTempCounter < IMAGES_PER_PAGE)
						{
							asbTempImagesList.append(anImageListHtmlRow);
							aTempCounter++ ;
						}
						else		//boundary condition... you reached the IMAGES_PER_PAGE count
						{
							// The prefix for page links; for example, series index 0 gives
							// AMSE0001-, to which getLinksHTML adds the page number and .htm.
							anImagesHTMLFileName = String.format("AMSE%04d-", theSeriesIndex+1);
							anImagesHTMLFile =(String.format("%sAMSE%04d-%d.htm",aSeriesPath,theSeriesIndex+1,aCurrentPageCount));
							
							asbImagesList.append(beginImagesListHTML(aStudy,aSeries,aTempString,theFolderBack+theFolderBack+theFolderBack+"StuList.htm",theFolderBack+"AMST"+studyHTMLIndexLeadZero+studyNumber+".htm",aTotalFramesCount));
							// Page links appear only when there is more than one page.
							if (aSeriesPageCount > 1)
								asbImagesList.append(getLinksHTML(anImagesHTMLFileName,aSeriesPageCount,aCurrentPageCount,"top"));
							
							asbImagesList.append(asbTempImagesList.toString());
							
							if (aSeriesPageCount > 1)
								asbImagesList.append(getLinksHTML(anImagesHTMLFileName,aSeriesPageCount,aCurrentPageCount,"bottom"));
							
							// The footer total is the series image count, not the number of rows
							// on this page.
							asbImagesList.append(getEndHTML(anImagesCount,"Images"));
							
							createFile(anImagesHTMLFile,asbImagesList.toString(), itsDicomDir);
							// Total series rows link relative to IHE_PDI, while the study's own
							// series page links relative to the study folder, such as
							// AMSE0001/AMSE0001-2.htm.
							aTempString = theStudyListHTMLPath.replace(theWebContentRoot, "");
							aTempString2 = anImagesHTMLFile.replace(theWebContentRoot, "");
							
							itsTotalSeriesHTMLText.append(updateTotalSeriesListHTML(aStudy,aSeries,thePatientListHTML,aTempString,aTempString2,aTotalFramesCount,aCurrentPageCount));
							
							aTempString2 = anImagesHTMLFile.replace(theStudyFolderPath, "");
							
							// Here aTempCounter is the number of rows on the page just written,
							// shown as "k of N".
							theSeriesList.append(updateSeriesListHTML(aSeries,aTempString2,aTotalFramesCount,aCurrentPageCount,aTempCounter,aSeriesPageCount));
							
							// clear all buffers  before the next iteration
							aTempCounter = 1 ;
							// The counter is set to 1, not 0, because the row that triggered the
							// break is carried over as the first row of the next page.
							asbTempImagesList.delete(0, asbTempImagesList.length());
							asbImagesList.delete(0, asbImagesList.length());
							//set the appropriate dat in buffers before the next iteration
							asbTempImagesList.append(anImageListHtmlRow);
							aCurrentPageCount ++;
						}
					}
					
					//Do the following once again. This is when you get out of the loop show there are left overs of the
					//string buffers anImageListHtmlRow & anImageListHtmlArrayIndex
					
					anImagesHTMLFile =(String.format("%sAMSE%04d-%d.htm",aSeriesPath,theSeriesIndex+1,aCurrentPageCount));
					
					// The final page reuses the link prefix set by the last break. Links are drawn
					// only with two or more pages, and in that case a break has set the prefix.
					asbImagesList.append(beginImagesListHTML(aStudy,aSeries,aTempString,theFolderBack+theFolderBack+theFolderBack+"StuList.htm",theFolderBack+"AMST"+studyHTMLIndexLeadZero+studyNumber+".htm",aTotalFramesCount));
					if (aSeriesPageCount > 1)
						asbImagesList.append(getLinksHTML(anImagesHTMLFileName,aSeriesPageCount,aCurrentPageCount,"top"));
					
					asbImagesList.append(asbTempImagesList.toString());
					
					if (aSeriesPageCount > 1)
						asbImagesList.append(getLinksHTML(anImagesHTMLFileName,aSeriesPageCount,aCurrentPageCount,"bottom"));
					
					asbImagesList.append(getEndHTML(anImagesCount,"Images"));
					
					// When no rows were made, for example when every image is null or has no
					// frames, this still writes a page with only header and footer.
					createFile(anImagesHTMLFile,asbImagesList.toString(), itsDicomDir);
					aTempString = theStudyListHTMLPath.replace(theWebContentRoot, "");
					aTempString2 = anImagesHTMLFile.replace(theWebContentRoot, "");
					
					itsTotalSeriesHTMLText.append(updateTotalSeriesListHTML(aStudy,aSeries,thePatientListHTML,aTempString,aTempString2,aTotalFramesCount,aCurrentPageCount));
					
					aTempString2 = anImagesHTMLFile.replace(theStudyFolderPath, "");
					theSeriesList.append(updateSeriesListHTML(aSeries,aTempString2,aTotalFramesCount,aCurrentPageCount,aTempCounter,aSeriesPageCount));

				}
			}
			else 
			{
				// series without images: notify the listener anyway
				theImageRequestListener.updated(new StudyEvent(this,4));
			}
		}
	}


	/**
	 * Copies the logo, the frame images and the stylesheet from the viewer's config folder into
	 * the asset folder at the location root, and README.TXT to the root. Depending on preferences
	 * and the request, it also copies AutoRun.exe and autorun.inf to the root. Without a viewer
	 * jar path nothing is copied. Any IOException stops the remaining copies and is logged, not
	 * thrown.
	 */
	private void copyWebContentImagesAndCSS(String theLocation) 
	{
		String aViewerJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
		if (StringUtils.isNullOrEmpty(aViewerJarPath))
			return ;
		// The same logo choice is made in createIndexHTMLFile and getHtmlHeader, so the copied
		// file has the name the pages refer to.
		String aMergeLogoFile = "amicaslogo.png";
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled())
			aMergeLogoFile =  "mergeorthologo.png";
		
		String aLogoFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+aMergeLogoFile;
		String aTopRightRoundedFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"top-right-rounded.jpg";
		String aTopLeftRoundedFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"top-left-rounded.jpg";
		String aTopFillerFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"top-filler.jpg";
		String aRightFillerFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"right-filler.jpg";
		String aRightFillerGradFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"right-filler-grad.jpg";
		String aLeftFillerFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"left-filler.jpg";
		String aLeftFillerGradFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"left-filler-grad.jpg";
		String aGradientFillerFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"gradient-filler.jpg";
		String aBottomRightRoundedFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"bottom-right-rounded.jpg";
		String aBottomLeftRoundedFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"bottom-left-rounded.jpg";
		String aBottomFillerFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"bottom-filler.jpg";
		String aGlobalCssPath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"global.css";
		String aReadMeFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"README.TXT";
		
		String anAutoRunExeFilePath ;
		String anAutoRunInfFilePath ;
		
		try 
		{
			FileUtils.copy(aLogoFilePath, theLocation + File.separatorChar + "TORVODOR"+ File.separatorChar+aMergeLogoFile);
			

			FileUtils.copy(aTopRightRoundedFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "top-right-rounded.jpg");
			FileUtils.copy(aTopLeftRoundedFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "top-left-rounded.jpg");
			FileUtils.copy(aTopFillerFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "top-filler.jpg");
			FileUtils.copy(aRightFillerFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "right-filler.jpg");
			FileUtils.copy(aRightFillerGradFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "right-filler-grad.jpg");
			FileUtils.copy(aLeftFillerFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "left-filler.jpg");
			FileUtils.copy(aLeftFillerGradFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "left-filler-grad.jpg");
			FileUtils.copy(aGradientFillerFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "gradient-filler.jpg");
			FileUtils.copy(aBottomRightRoundedFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "bottom-right-rounded.jpg");
			FileUtils.copy(aBottomLeftRoundedFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "bottom-left-rounded.jpg");
			FileUtils.copy(aBottomFillerFilePath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "bottom-filler.jpg");
			FileUtils.copy(aGlobalCssPath,theLocation + File.separatorChar + "TORVODOR" + File.separatorChar + "global.css");
			FileUtils.copy(aReadMeFilePath,theLocation + File.separatorChar + "README.TXT");
			
			// When the site preference is not set, the PACS viewer value is used, so AutoRun.exe
			// is copied by default.
			String aDefaultCDViewer = PreferenceManager.getInstance().getSitePreference("cdBurnViewer",EnumPreferenceTypes.ViewerForCDBurn.PACS_VIEWER.toString());
			
			
			if (EnumPreferenceTypes.ViewerForCDBurn.PACS_VIEWER.toString().equalsIgnoreCase(aDefaultCDViewer)){
				anAutoRunExeFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"AutoRun.exe";
				FileUtils.copy(anAutoRunExeFilePath, theLocation + File.separatorChar + "AutoRun.exe");
			}
			// autorun.inf is copied only when the request asks for auto launch. Its source is the
			// other viewer's cache folder when that viewer is the chosen one, and the config
			// folder otherwise.
			if (itsDicomDirRequest.isAutoLaunchIncluded()){
				if (EnumPreferenceTypes.ViewerForCDBurn.EFILM_LITE_VIEWER.toString().equalsIgnoreCase(aDefaultCDViewer)){
					anAutoRunInfFilePath = TorvodorApplicationDirectoryLocator.getEFilmViewerCachePathFile().getAbsolutePath()+File.separatorChar + "autorun.inf";   
				}
				else{
					anAutoRunInfFilePath = aViewerJarPath +File.separatorChar+"config"+File.separatorChar+"autorun.inf";
				}
				FileUtils.copy(anAutoRunInfFilePath, theLocation + File.separatorChar + "autorun.inf");
			}
					
		} catch (IOException anException) {

			// Because copy failures are logged and swallowed, createWebContent carries on to the
			// report map and the study summary.
			itsLogger.error("Caught exception while creating web content ",anException);

		}
	}

	


	/*******************************************************************************
	 * 						Private Methods
	 *******************************************************************************/

	private String createIndexHTMLFile() 
	{
		// Builds the root INDEX.HTM. Asset paths here are relative to the location root, and the
		// only links lead to IHE_PDI/PatList.htm and README.TXT.
		String aMergeLogoFile = "amicaslogo.png";
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled())
			aMergeLogoFile =  "mergeorthologo.png";
		
		StringBuffer sb = new StringBuffer(256);

		sb.append("<HTML>");
		sb.append("<head><LINK REL=StyleSheet HREF=\"TORVODOR/global.css\" TYPE=\"text/css\" MEDIA=screen></head>");
		sb.append("<BODY>");
		sb.append("         <div align=\"center\"><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
		sb.append("             <tr>\r\n");
		sb.append("                 <td valign=\"top\" align=\"center\">\r\n");
		sb.append("                 <table cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n");
		sb.append("                                 <tr><td valign=\"top\" width=\"27\" height=\"22\"><img src=TORVODOR/top-left-rounded.jpg width=\"27\" height=\"22\"/></td><td valign=\"top\" width=\"513\" height=\"22\" background=\"TORVODOR/top-filler.jpg\">&nbsp;</td><td valign=\"top\" width=\"27\" height=\"22\"><img src=TORVODOR/top-right-rounded.jpg width=\"27\" height=\"22\"/></td></tr>\r\n");
		sb.append("                                 <tr>                    \r\n");
		sb.append("                                     <td valign=\"top\" width=\"27\" background=\"TORVODOR/left-filler.jpg\">&nbsp;</td>\r\n");
		sb.append("                                     <td valign=\"top\" width=\"513\" align=\"center\">\r\n");
		sb.append("                                         <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		sb.append("                                             <tr>\r\n");
		sb.append("                                                 <td valign=\"top\" width=\"500\" align=\"left\">\r\n");
		sb.append("                                                     <!--CONTENT HERE-->\r\n");
		sb.append(String.format("<center><IMG align=center SRC=\"TORVODOR/%s\"></center>",aMergeLogoFile));
		sb.append("Example Imaging Systems is a leader in radiology and medical image and information management solutions. Example Imaging Systems products provide a complete, end-to-end solution for imaging centers, ambulatory care facilities, and radiology practices. Acute care and hospital clients are provided a fully-integrated, HIS/RIS-independent PACS, featuring advanced enterprise workflow support and scalable design. ");
		sb.append("<hr size=1 noshahde><p><ul><li><A href='IHE_PDI/PatList.htm'>Web Content: Patients, Studies, Series</A>");
		sb.append(String.format("<li><a href='%s'>Read Me Text File</a>", "README.TXT", "README.TXT"));
		sb.append("</ul>");
		sb.append("<hr size=1 noshade><p align='left'/><b>Note:</b><br>DICOM data on the CD/DVD is located in the root folder DICOM and can be imported by any Portable Media Importer.");
		sb.append("<br>The JPEG images for WEB viewer are not importable by a Portable Media Importer.</P>");
		sb.append("<p align='left'/><B>Example Imaging Systems</B>");
		sb.append("<br/>100 Sample Avenue, Suite 200");
		sb.append("<br/>Springfield, ST 00000");
		sb.append("<br/>United States");
		sb.append("<br/>WEB: <a HREF=\"http://www.imaging.example\">www.imaging.example</a>");

		sb.append("<br/>");

		sb.append("                                             <!--END CONTENT-->\r\n");
		sb.append("                                         </td>\r\n");
		sb.append("                                     </tr>\r\n");
		sb.append("                                 </table>\r\n");
		sb.append("                             </td>\r\n");
		sb.append("                             <td valign=\"top\" width=\"27\" background=\"TORVODOR/right-filler.jpg\">&nbsp;</td>\r\n");
		sb.append("                         </tr>               \r\n");
		sb.append("                         <tr>                    \r\n");
		sb.append("                             <td valign=\"top\" width=\"27\"><img src=TORVODOR/bottom-left-rounded.jpg /></td><td valign=\"top\" width=\"513\" background=TORVODOR/bottom-filler.jpg>&nbsp;</td><td valign=\"top\" width=\"27\"><img src=TORVODOR/bottom-right-rounded.jpg /></td>\r\n");
		sb.append("                         </tr>               \r\n");
		sb.append("                     </table>\r\n");
		sb.append("                     </td>\r\n");
		sb.append("             </tr>\r\n");
		sb.append("         </table></div>\r\n");
		sb.append("</BODY>");
		sb.append("</HTML>");

		return sb.toString();
	}

	
	/**
	 * Header of StuList.htm at depth 1 in IHE_PDI. The Key Images and Reports columns are added
	 * only when requested, matching the optional cells that updateTotalStudyListHTML appends under
	 * the same conditions.
	 */
	private String getBeginTotalStudyListHTML() 
	{                StringBuilder sb = new StringBuilder(256);

                sb.append(getBeginHTML(1));
                sb.append("<font size=4 color=white>Study List</font>");
                sb.append("<HR size=1 noshade>");

                sb.append("<br><Br><TABLE id=results width=\"100%\" BORDER=\"0\" CELLPADDING=\"3\" CELLSPACING=\"0\">");

                sb.append("<TR>");

                sb.append("<TH valign=top align=left></TH><TH valign=top align=left>Patient</TH><TH valign=top align=left>Patient ID</TH><TH valign=top align=left>Study Description</TH><TH valign=top align=left>Study Date</TH><TH valign=top align=left>Study Time</TH><TH valign=top align=left>Accession Number</TH><TH valign=top align=left>Total Series</T><TH valign=top align=CENTER>Total Images</TH><TH valign=top align=left>Referring Physician Name</TH>");
                if (itsDicomDirRequest.isKeyImagesIncluded())
                   sb.append("<TH valign=top align=left>Key Images</TH>");
                if(itsDicomDirRequest.isReportsIncluded())
                	sb.append("<TH valign=top align=left>Reports</TH>");
                sb.append("</TR>");

                return sb.toString();
	}
	
	/**
	 * One row of the total study list; the View link points at the study's series page relative to
	 * IHE_PDI. The bold tag is added when this study's UID matches the manager's primary study
	 * UID, ignoring case. The manager must be non-null here, and createStudyWebContent throws
	 * before this call when it is null.
	 */
	private String updateTotalStudyListHTML( SelectableStudy theSelectableStudy, String thePatientHTML, String theSeriesHTMLFile,int theImagesCount, DicomDirRequest theDicomDirRequest, String theKeyImagesPath, String theReportsPath) 
	{
        Study aStudy = theSelectableStudy.getDicomDirStudy().getStudy();
		StudyManager aStudyManager = theSelectableStudy.getStudyManager();
        StringBuilder sb = new StringBuilder(256);
        sb.append("<TR>");
        String aBoldTag="";
        if (aStudyManager.getPrimaryStudyUID().equalsIgnoreCase(aStudy.getStudyInstanceUID()))
                aBoldTag="<B>";
        sb.append(String.format("<TD valign=top align=left>%s<a href=\"%s\">View&nbsp;</a></TD>",aBoldTag, theSeriesHTMLFile));
        sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s&nbsp;</A></TD>",thePatientHTML ,patientNameHtml(aStudy)));
        sb.append(String.format("<TD valign=top align=left>%s%s</TD>",aBoldTag,escapeHtml(aStudy.getPatientID())));
        sb.append(String.format("<TD valign=top align=left>%s%s</TD>",aBoldTag,escapeHtml(aStudy.getStudyDescription())));
        sb.append(String.format("<TD valign=top align=left>%s%s&nbsp;</TD>",aBoldTag, escapeHtml(formatDate(aStudy.getStudyDate()))));
        sb.append(String.format("<TD valign=top align=left>%s%s&nbsp;</TD>",aBoldTag,escapeHtml(formatTime(aStudy.getStudyTime()))));
        sb.append(String.format("<TD valign=top align=left>%s%s&nbsp;</TD>",aBoldTag,escapeHtml(aStudy.getAccessionNumber())));
        sb.append(String.format("<TD valign=top align=left>%s%d&nbsp;</TD>",aBoldTag,aStudy.getSeriesCount()));
        sb.append(String.format("<TD valign=top align=CENTER>%s%d&nbsp;</TD>",aBoldTag,theImagesCount));
        // The "^" separators of the name become spaces before escaping; the referring physician
        // value must be non-null for replace.
        sb.append(String.format("<TD valign=top align=left>%s%s&nbsp;</TD>",aBoldTag,escapeHtml(aStudy.getReferPhysician().replace("^", " "))));  
        if (theDicomDirRequest.isKeyImagesIncluded())
        	sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s%s&nbsp;</A></TD>",theKeyImagesPath,aBoldTag,"key Images"));
                
        if (theDicomDirRequest.isReportsIncluded())
        	sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s%s&nbsp;</A></TD>",theReportsPath,aBoldTag,"Reports"));
        
        sb.append("</TR>");
        return sb.toString();
	}
	
	
	/**
	 * Header of SerList.htm, which lives in IHE_PDI, so the depth is 1.
	 */
	private String getBeginTotalSeriesListHTML() 
	{
        StringBuilder sb = new StringBuilder(256);

        sb.append(getBeginHTML());
        sb.append("<font size=4 color=white>Series List</font>");
        sb.append("<HR size=1 noshade>");
        sb.append("<TABLE id=results width=\"100%\" BORDER=\"0\" CELLPADDING=\"3\" CELLSPACING=\"0\">");

        sb.append("<TR>");

        sb.append("<TH valign=top align=left>Series Number</TH><TH valign=top align=left>Patient</TH><TH valign=top align=left>Patient ID</TH><TH valign=top align=left>Series Description</TH><TH valign=top align=left>Accession</TH><TH valign=top align=left>Modality</TH><TH valign=top align=left>Series Date</TH><TH valign=top align=left>Series Time</TH><TH valign=top align=CENTER>Total Images</TH>");
        sb.append("</TR>");
        return sb.toString();
	}
	
	/**
	 * One row of the total series list, where the series number links to the given image page
	 * relative to IHE_PDI. For pages after the first, the page number follows the frame total in
	 * brackets; for example, page 3 of a 250-frame series shows 250(3).
	 */
	private String updateTotalSeriesListHTML(Study theStudy,Series theSeries, String thePatientHTMLFile, String theStudyHTMLFile, String theImagesHTMLFile, int theImagesCount, int aCurrentPageCount)
	{
        String aSeriesDate = escapeHtml(formatDate(theSeries.getSeriesDate()));
        String aSeriesTime = escapeHtml(formatTime(theSeries.getSeriesTime()));  
        StringBuilder sb = new StringBuilder(256);
        sb.append("<TR>");
        sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s&nbsp;</A></TD>",theImagesHTMLFile,escapeHtml(String.valueOf(theSeries.getSeriesNumber()))));
        sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s&nbsp;</A></TD>",thePatientHTMLFile,patientNameHtml(theStudy)));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(theSeries.getSeriesDescription())));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(theStudy.getAccessionNumber())));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(theSeries.getModality())));
        // escapeHtml and formatDate pass null through, so a missing date or time prints as an
        // empty cell rather than "null".
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",(aSeriesDate==null?aSeriesDate="":aSeriesDate))) ;
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",(aSeriesTime==null?aSeriesTime="":aSeriesTime))) ;
        if (aCurrentPageCount > 1)
            sb.append(String.format("<TD valign=top align=CENTER>%d(%d)&nbsp;</TD>", theImagesCount,aCurrentPageCount));
        else
            sb.append(String.format("<TD valign=top align=CENTER>%d&nbsp;</TD>", theImagesCount));
        
        sb.append("</TR>");
        return sb.toString();
	}
	
	
	/**
	 * Study list page header at depth 2, with a breadcrumb back to the patient list and the
	 * patient's name and ID.
	 */
	private String getBeginStudyListHTML(Study theStudy, String thePatListHTML) 
	{
                StringBuilder sb = new StringBuilder(256);

                sb.append(getBeginHTML(2));
                sb.append("<font size=4 color=white>Study List</font><br>");
                sb.append(String.format("<a HREF=\"%s\">%s</a>&nbsp;&nbsp;>&nbsp;&nbsp;",thePatListHTML,patientNameHtml(theStudy)));
                sb.append("Study List");
                sb.append(" <p><br> ");
                
                sb.append("<TABLE BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");

                sb.append("<TR>");
                sb.append("<TD align=right><b>Patient Name:</b></TD>") ;
                sb.append(String.format("<TD>%s&nbsp;</TD>",patientNameHtml(theStudy)));
                sb.append("</TR>");
                
                sb.append("<TR>");
                sb.append("<TD align=right><b>Patient ID:</b></TD>");
                sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
                sb.append("</TR>");
                
                sb.append("</TABLE>");
				

                
                sb.append("<br><Br><TABLE id=results width=\"100%\" BORDER=\"0\" CELLPADDING=\"3\" CELLSPACING=\"0\">");

                sb.append("<TR>");

                sb.append("<TH valign=top align=left></TH><TH valign=top align=left>Study Description</TH><TH valign=top align=left>Study Date</TH><TH valign=top align=left>Study Time</TH><TH valign=top align=left>Accession Number</TH><TH valign=top align=left>Total Series</T><TH valign=top align=CENTER>Total Images</TH><TH valign=top align=left>Referring Phsician Name</TH><TH valign=top align=left>Key Images</TH><TH valign=top align=left>Reports</TH>");
                sb.append("</TR>");
                return sb.toString();
	}

	/**
	 * Header of a study's series page at depth 3 (IHE_PDI/AMPT/AMST), with breadcrumb links to the
	 * patient list and the study list.
	 */
	private String getBeginSeriesListHTML(Study theStudy, String thePatListHTML, String theStudyHTML) 
	{
         StringBuilder sb = new StringBuilder(256);

         sb.append(getBeginHTML(3));
         sb.append("<font size=4 color=white>Series List</font><br>");
         sb.append(String.format("<a HREF=\"%s\">%s</a>&nbsp;&nbsp;>&nbsp;&nbsp;",thePatListHTML,patientNameHtml(theStudy)));
         sb.append(String.format("<a HREF=\"%s\">Study List</a>&nbsp;&nbsp;>&nbsp;&nbsp;Series List",theStudyHTML));
         sb.append("<p><br>");
         sb.append("<TABLE BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");

         sb.append("<TR>");
         sb.append("<TD align=right><b>Patient Name:</b></TD>") ;
         sb.append(String.format("<TD>%s</TD>",patientNameHtml(theStudy)));
         sb.append("</TR>");
         sb.append("<TR>");
         sb.append("<TD align=right><b>Patient ID:</b></TD>");
         sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
                                
         sb.append("</TR>");
         sb.append("<TR>");
         sb.append("<TD align=right><b>Study Description:</b></TD>") ;
         sb.append(String.format("<TD>%s</TD>",escapeHtml(theStudy.getStudyDescription())));                                
         sb.append("</TR>");
                
         sb.append("</TABLE>");
         sb.append("<p><TABLE id=results BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");
         sb.append("<TR>");
          
         sb.append("<TH valign=top align=left>Series Number</TH><TH valign=top align=left>Series Description</TH><TH valign=top align=left>Modality</TH><TH valign=top align=left>Series Date</TH><TH valign=top align=left>Series Time</TH><TH valign=top align=left>Total Images</TH>");
         sb.append("</TR>");
         return sb.toString();
	}
	
	
	/**
	 * One row in a study's series page. With several pages, the link text adds "(page n)", and the
	 * last cell shows the rows on that page against the series frame total, for example "100 of
	 * 250".
	 */
	private String updateSeriesListHTML(Series theSeries, String theImagesHTMLFile, int theImagesCount, int theCurrentPage, int theTempCounter, int theSeriesPageCount)
	{
      StringBuffer sb = new StringBuffer(256);        
      sb.append("<TR>");
      if (theSeriesPageCount > 1)
          sb.append(String.format("<TD valign=top align=left nowrap><a href=\"%s\">%s&nbsp;(page %d)</A></TD>",theImagesHTMLFile,escapeHtml(String.valueOf(theSeries.getSeriesNumber())),theCurrentPage));
      else
          sb.append(String.format("<TD valign=top align=left nowrap><a href=\"%s\">%s&nbsp;</A></TD>",theImagesHTMLFile,escapeHtml(String.valueOf(theSeries.getSeriesNumber()))));
      
      sb.append(String.format("<TD valign=top align=left nowrap>%s&nbsp;</TD>",escapeHtml(theSeries.getSeriesDescription())));
      sb.append(String.format("<TD valign=top align=left nowrap>%s&nbsp;</TD>",escapeHtml(theSeries.getModality())));
      sb.append(String.format("<TD valign=top align=left nowrap>%s&nbsp;</TD>",escapeHtml(formatDate(theSeries.getSeriesDate()))));
      sb.append(String.format("<TD valign=top align=left nowrap>%s&nbsp;</TD>",escapeHtml(formatTime(theSeries.getSeriesTime())))) ;
      sb.append(String.format("<TD valign=top align=left nowrap>%d of %d&nbsp;</TD>",theTempCounter,theImagesCount));
      sb.append("</TR>");
      return sb.toString();
	}
	
	
	/**
	 * Header of an image page at depth 4. It opens the table that the image rows fill and that
	 * getEndHTML closes.
	 */
	private String beginImagesListHTML(Study theStudy, Series theSeries, String thePatListHTML, String theStudyHTML, String theSeriesHTML,int theTotalImages)
	{
      StringBuffer sb = new StringBuffer(256);    
      sb.append(getBeginHTML(4));
      sb.append("<font size=4 color=white>Series List</font><br>");
      sb.append(String.format("<a HREF=\"%s\">%s</a>&nbsp;&nbsp;>&nbsp;&nbsp;",thePatListHTML,patientNameHtml(theStudy)));
      sb.append(String.format("<a HREF=\"%s\">Study List</a>&nbsp;&nbsp;>&nbsp;&nbsp;",theStudyHTML));
      sb.append(String.format("<a HREF=\"%s\">Series List</a>",theSeriesHTML));
      sb.append("<p><br>");
      sb.append("<TABLE  BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");
      sb.append("<TR>");
      sb.append("<TD align=right><b>Patient Name:</b></TD>");
      sb.append(String.format("<TD>%s&nbsp;</TD>",patientNameHtml(theStudy)));
      sb.append("<TD WIDTH=\"30\">&nbsp;</TD>");
      sb.append("<TD>&nbsp;</TD>");
      sb.append("<TD>&nbsp;</TD>");
      sb.append("<TD>&nbsp;</TD>");
      sb.append("<TD>&nbsp;</TD>");                        
      sb.append("</TR>");
      sb.append("<TR>");
      sb.append("<TD align=right><b>Patient ID:</b></TD>");
      sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
      sb.append("<TD WIDTH=\"30\">&nbsp;</TD>");
                        sb.append("<TD align=right><b>Series Description:</b></TD>");
                        sb.append(String.format("<TD>%s&nbsp;</TD>",escapeHtml(theSeries.getSeriesDescription())));
                        sb.append("</TR>");
                        
                        sb.append("<TR>");
                        sb.append("<TD align=right><b>Study Description:</b></TD>");
                        sb.append(String.format("<TD>%s</TD>",escapeHtml(theStudy.getStudyDescription())));
                        sb.append("<TD WIDTH=\"30\">&nbsp;</TD>");                        
                        sb.append("<TD align=right><b>Series Number:</b></TD>");
                        sb.append(String.format("<TD>%s&nbsp;</TD>",escapeHtml(String.valueOf(theSeries.getSeriesNumber()))));
                        sb.append("</TR>");
                        
                        sb.append("<TR>");
                        sb.append("<TD align=right><b>Modality:</b></TD>");
                        sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>", escapeHtml(theSeries.getModality())));
                        sb.append("<TD WIDTH=\"30\">&nbsp;</TD>");
                        sb.append("<TD align=right><b>Total Images:</b></TD>");
                            sb.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>",theTotalImages));
                        sb.append("</TR>");
                        
                        
                        sb.append("</TABLE><br><Br>");


                        sb.append("<TABLE BORDER=\"0\" WIDTH=\"90%\">");
                        return sb.toString();
	}
	
	
	
	/**
	 * One half-width image cell. Odd numbers open a table row and even numbers close it, so two
	 * images sit per row. Because a page holds 100 rows, an even count, every page starts on an
	 * odd number.
	 */
	private String updateImagesListHTML(String theImageJPEG, int theImageNumber,int theImagesCount)
	{
      StringBuffer sb = new StringBuffer(256);           
      if (theImageNumber%2 ==1)
          sb.append("<TR>");
      sb.append("<TD WIDTH=\"50%\" VALIGN=TOP>");
      sb.append(String.format("<P ALIGN=\"center\"><a href=\"%s\"><IMG BORDER=\"0\" SRC=\"%s\" ALT=\"I%d\" width=\"256\" ></A></P>",theImageJPEG,theImageJPEG,theImageNumber));
      sb.append(String.format("<P ALIGN=\"center\">Image %d of %d",theImageNumber,theImagesCount));
      sb.append("</TD>");
      if (theImageNumber%2 ==0)
          sb.append("</TR>");
      return sb.toString();
	}	

	/**
	 * Only eight-character values (yyyyMMdd) are parsed. Anything else, a null, or a parse that
	 * gives null returns the input unchanged.
	 */
	private String formatDate(String theDateString) 
	{
		DateFormat dfOut = UIUtilities.getDefaultDateFormat();
		Date date = null;
		if (theDateString != null && theDateString.length() == 8)//yyyyMMdd
			date = DICOMDateFormat.parse(theDateString);
		if (date == null)
			return theDateString;
		return dfOut.format(date);
	}
	
	private String formatTime(String theTimeString) 
	{
		Date date = null;
		// Accepts HHmmss or any value containing a ".", such as 143015.25; other values are
		// returned as they are. The output is formatted from the original string, and the parsed
		// Date only decides whether to format.
		if (theTimeString != null && (theTimeString.length() == 6 || theTimeString.indexOf(".") != -1) )//HHmmss or with fractional seconds
			date = DICOMTimeFormat.parse(theTimeString);
		if (date == null)
			return theTimeString;
		return DICOMTimeFormat.format(theTimeString,UIUtilities.getDefaultLongTimeFormat());
	}

	/**
	 * Maps the single letters M, F and O; any other value, including longer text, is returned
	 * unchanged. The input must be non-null for the length check.
	 */
	private String formatSexString(String theSexString) {
		if (theSexString.length() == 1)
		{
			if (theSexString.compareTo("M") == 0)
				return "Male";
			else if (theSexString.compareTo("F") == 0)
				return "Female";
			else if (theSexString.compareTo("O") == 0)
				return "Others";
		}
		return theSexString;
	}

	/**
	 * The study's patient name for a page: the "^" separators of the DICOM person name become
	 * spaces before escaping. A missing name gives null, which String.format prints as "null".
	 */
	static String patientNameHtml(Study theStudy) {
		String aPatientName = theStudy.getPatientName();
		return escapeHtml(aPatientName == null ? null : aPatientName.replace("^", " "));
	}

	/**
	 * Escapes the five HTML special characters and keeps all others, so O'Neil & <Co> becomes
	 * O&#39;Neil &amp; &lt;Co&gt;. Null gives null, which the callers' String.format prints as
	 * "null".
	 */
	private static String escapeHtml(String theText) {
		if (theText == null)
			return null;
		StringBuilder aBuilder = new StringBuilder(theText.length());
		for (int anIndex = 0; anIndex < theText.length(); anIndex++)
		{
			char aChar = theText.charAt(anIndex);
			switch (aChar)
			{
				case '&': aBuilder.append("&amp;"); break;
				case '<': aBuilder.append("&lt;"); break;
				case '>': aBuilder.append("&gt;"); break;
				case '"': aBuilder.append("&quot;"); break;
				case '\'': aBuilder.append("&#39;"); break;
				default: aBuilder.append(aChar);
			}
		}
		return aBuilder.toString();
	}
	
	
	/**
	 * Depth 1 is the IHE_PDI folder itself.
	 */
	private String getBeginHTML() 
	{
                return getBeginHTML(1);
	}

	/**
	 * Adds the header and the Patient nav link, then closes the nav table. The link climbs one
	 * step less than the header, since PatList.htm sits in IHE_PDI and not at the root: depth 1
	 * gives PatList.htm and depth 4 gives ../../../PatList.htm.
	 */
	private String getBeginHTML(int theFolderDepth) 
	{
	    StringBuffer sb = new StringBuffer(256);     
        sb = getHtmlHeader(theFolderDepth, sb);
        
    	String aFoldersBack="";
        for (int anIndex=1;anIndex < theFolderDepth;anIndex++)
            aFoldersBack += (".."+File.separatorChar);        

    	sb.append(String.format("<A class=topnav HREF=\"%sPatList.htm\">Patient</A>\n",aFoldersBack));

        sb.append("</td></TR></TABLE></td></tr></table><hr size=1 noshade /></CENTER>");
                
        return sb.toString();
	}
	
	/**
	 * Like getBeginHTML, but for pages outside IHE_PDI. It climbs theFolderDepth steps to the root
	 * and then enters IHE_PDI, so depth 2 gives ../../IHE_PDI/PatList.htm. The nav table is left
	 * open for more links.
	 */
	protected static String getBeginReportAndKeyImageHTML(int theFolderDepth) 
	{
	    StringBuffer sb = new StringBuffer(256);     
        sb = getHtmlHeader(theFolderDepth, sb);
        
    	String aFoldersBack="";
        for (int anIndex=1;anIndex < theFolderDepth;anIndex++)
            aFoldersBack += (".."+File.separatorChar);    
        aFoldersBack = aFoldersBack +".."+File.separatorChar+ "IHE_PDI"+File.separatorChar;

    	sb.append(String.format("<A class=topnav HREF=\"%sPatList.htm\">Patient</A>&nbsp;&nbsp;\n",aFoldersBack));
        return sb.toString();
	}
	
	/**
	 * Climbs one level more than getBeginHTML, up to the disc root where INDEX.HTM and the TORVODOR
	 * folder are. Depth 1 gives one "..". The stylesheet link always uses '/', while the logo and
	 * home links use the platform separator.
	 */
	protected static StringBuffer getHtmlHeader(int theFolderDepth,StringBuffer sb) 
	{
		String aFoldersBack=".."+File.separatorChar;
		String aFoldersBack2="../";
		for (int anIndex=1;anIndex < theFolderDepth;anIndex++)
		{
		    aFoldersBack += (".."+File.separatorChar);
		    aFoldersBack2 += ("../");
		}
		
		 String aMergeLogoFile = "amicaslogo.png";
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled())
			aMergeLogoFile =  "mergeorthologo.png";
		
		// Two stylesheet references are written: the first climbs to the root asset folder, and
		// the second names global.css in the page's own folder.
		sb.append(String.format("<HTML><link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" HREF=%sTORVODOR/global.css>",aFoldersBack2));
        sb.append("<BODY>");
        sb.append("<HTML>");
        sb.append("<head><LINK REL=StyleSheet HREF=\"global.css\" TYPE=\"text/css\" MEDIA=screen></head>");
        sb.append("<BODY>");
        sb.append("         <div align=\"center\"><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
        sb.append("             <tr>\r\n");
        sb.append("                 <td valign=\"top\" align=\"center\">\r\n");
        sb.append("                 <table cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n");
        sb.append("                                 <tr><td valign=\"top\" width=\"27\" height=\"22\"></td><td valign=\"top\" width=\"513\" height=\"22\">&nbsp;</td><td valign=\"top\" width=\"27\" height=\"22\"></td></tr>\r\n");
        sb.append("                                 <tr>                    \r\n");
        sb.append("                                     <td valign=\"top\" width=\"27\">&nbsp;</td>\r\n");
        sb.append("                                     <td valign=\"top\" width=\"513\" align=\"center\">\r\n");
        sb.append("                                         <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        sb.append("                                             <tr>\r\n");
        sb.append("                                                 <td valign=\"top\" width=\"100%\" align=\"left\">\r\n");
        sb.append("                                                     <!--CONTENT HERE-->\r\n");
		// The header ends inside the nav cell after the Home link, so callers append their own
		// links and close the tables.
		sb.append(String.format("<table><TR><td valign=top width=200><IMG src=%sTORVODOR/%s>",aFoldersBack,aMergeLogoFile));
		sb.append("</td><td valign=bottom width=\"100%\"><TABLE WIDTH=\"100%\"><TR class=topnav><td width=100% align=right nowrap>");
		sb.append(String.format("<A class=topnav HREF=\"%sINDEX.HTM\">Home</A>&nbsp;&nbsp;|&nbsp;&nbsp;\n",aFoldersBack));
		return sb;
	}
	
	
	/**
	 * Closes the content table of a page, then adds the total line and the shared footer; for
	 * example, getEndHTML(3, "Series") gives "Total 3 Series".
	 */
	protected static String getEndHTML(int theCount, String theListType) 
	{
                StringBuffer sb = new StringBuffer(256);

                sb.append("</td></tr></TABLE>");
                sb.append(String.format("<p align=\"left\">Total %d %s</p>",theCount,theListType));
                sb.append("<HR size=1 noshade>");
                sb.append(getFooterHtml());

                return sb.toString();
	}
	
	
	/**
	 * Writes the page-number row. The current page is plain text, other pages link to the prefix
	 * plus the number plus .htm, and "|" separates entries but never follows the last. For
	 * example, prefix AMSE0001-, 3 pages, current page 2 gives links to AMSE0001-1.htm and
	 * AMSE0001-3.htm around a plain "Page 2". The bottom variant first closes the last image row.
	 */
	protected static String getLinksHTML(String theImagesHTMLFileName,int theSeriesPageCount,int theCurrentPageCount,String theTopOrBottom)
	{
        StringBuffer sb = new StringBuffer(256);
        
        if (theTopOrBottom.equals("top"))
                sb.append("<tr><td colspan=2 align=center>");        
        else
                sb.append("</td></tr><tr><td colspan=2 align=center>");
        
        for (int linksCount=0;linksCount<theSeriesPageCount;linksCount++)
        {
        	if (theCurrentPageCount == linksCount+1)
        	    sb.append(String.format("&nbsp;&nbsp;Page %d&nbsp;&nbsp;",linksCount+1));
        	else
        	    sb.append(String.format("&nbsp;&nbsp;<a href=\"%s%d.htm\">Page %d</a>&nbsp;&nbsp;",theImagesHTMLFileName,linksCount+1,linksCount+1));                
    
        	if (theSeriesPageCount != linksCount+1)
        	    sb.append ("|");
        }
        if (theTopOrBottom.equals("top"))
                sb.append("<br/><Br/></td></tr>");        
        else
                sb.append("</p>");        
		return sb.toString();
	}

	/**
	 * Header of PatList.htm in IHE_PDI, at depth 1.
	 */
	private String getBeginPatientListHTML() 
	{
        StringBuffer sb = new StringBuffer(256);

        sb.append(getBeginHTML());
        sb.append("<font size=4 color=white>Patient</font>");
        sb.append("<p><br>");
        sb.append("<TABLE id=results width=\"100%\" BORDER=\"0\" CELLPADDING=\"3\" CELLSPACING=\"0\">");

        sb.append("<TR>");
        sb.append("<TH valign=top align=left>Patient</TH><TH valign=top align=left>Patient ID</TH><TH valign=top align=left>DOB</TH><TH valign=top align=left>Sex</TH><TH valign=top align=left>Total Studies</TH>");
        sb.append("</TR>");
        return sb.toString();
	}
	
	
	/**
	 * One patient row linking to the study list; the study count is whatever the caller passes,
	 * which createWebContent takes from the group size.
	 */
	private String updatePatientListHTML(Study theStudy, String theStudyHTMLFile,int theStudyCount) 
	{
        StringBuffer sb = new StringBuffer(256);
        sb.append("<TR>");
        sb.append(String.format("<TD valign=top align=left><a href=\"%s\">%s&nbsp;</A></TD>",theStudyHTMLFile,patientNameHtml(theStudy)));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(theStudy.getPatientID())));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(formatDate(theStudy.getPatientBirthDate()))));
        sb.append(String.format("<TD valign=top align=left>%s&nbsp;</TD>",escapeHtml(formatSexString(theStudy.getPatientSex()))));
        sb.append(String.format("<TD valign=top align=left>%d&nbsp;</TD>",theStudyCount));        
        sb.append("</TR>");
        return sb.toString();
	}

	/***************************************************************************************
 	 * 							Static Methods
	 ****************************************************************************************/
	

	
	protected static boolean createFile(String theFilePath,String theContent, DicomDir theDicomDir) throws IOException 
	{
		// FileWriter replaces any existing file and writes in the platform's default charset. On
		// IOException the error is logged and the same exception is rethrown, so callers see the
		// failure; true is returned only on success.
		try 
		{
			// Create file
			FileWriter aFileWriter = new FileWriter(theFilePath);
	
			BufferedWriter aBuffWriter = new BufferedWriter(aFileWriter);
			aBuffWriter.write(theContent);
			
		    // Close the output stream
			aBuffWriter.flush();
			aBuffWriter.close();
		    return true;

		}
		catch (IOException anException)
		{
			itsLogger.error("Failed to create file"+anException);
			
			throw anException ;
		}
		
	}	


	/**
	 * Closes the layout tables opened by getHtmlHeader and ends the page; every getEndHTML call
	 * appends it.
	 */
	protected static  String getFooterHtml() {
		StringBuffer aStringBuffer = new StringBuffer();
		
		aStringBuffer.append("<br/>");
		aStringBuffer.append("                                             <!--END CONTENT-->\r\n");
		aStringBuffer.append("                                         </td>\r\n");
		aStringBuffer.append("                                     </tr>\r\n");
		aStringBuffer.append("                                 </table>\r\n");
		aStringBuffer.append("                             </td>\r\n");
		aStringBuffer.append("                             <td valign=\"top\" width=\"27\">&nbsp;</td>\r\n");
		aStringBuffer.append("                         </tr>               \r\n");
		aStringBuffer.append("                         <tr>                    \r\n");
		aStringBuffer.append("                             <td valign=\"top\" width=\"27\"></td><td valign=\"top\" width=\"513\">&nbsp;</td><td valign=\"top\" width=\"27\"></td>\r\n");
		aStringBuffer.append("                         </tr>               \r\n");
		aStringBuffer.append("                     </table>\r\n");
		aStringBuffer.append("                     </td>\r\n");
		aStringBuffer.append("             </tr>\r\n");
		aStringBuffer.append("         </table></div>\r\n");
		aStringBuffer.append("</BODY>");
		aStringBuffer.append("</HTML>");
		return aStringBuffer.toString();
	}


	/**
	 * Clears the path table and drops the references to the request, result and DicomDir, so this
	 * object cannot build content again afterwards.
	 */
	protected void dispose() {
		if (itsHtJPEGImagePath != null)
		{
			itsHtJPEGImagePath.clear();
		}
		itsHtJPEGImagePath = null ;
		itsDicomDirRequest = null ;
		itsDicomDirResult = null ;
		itsDicomDir = null ;
		
	}
}
