/*
 * Builds the HTML report pages of a DICOMDIR web export, one study at a time.
 * createReportsWebContent fixes the study's REPORTS\AMPTnnnn\AMSTnnnn folder and records a
 * relative link to it in itsReportsPath. It copies reports when the study qualifies. Then it lists
 * whatever files that folder holds into Reports.htm. The copy path runs through copyReports to
 * createReportHtmlFiles, which fetches the study's reports from the server and writes one
 * REPORTn.htm page or REPORTn.pdf copy per matching report. Progress goes to the shared DicomDir
 * listeners.
 */
package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.documentviewer.ReportPanel;
import com.torvodor.viewer.util.DocumentViewerUtils;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportsWebContentCreation {
	
	 /**
	  * itsReportsPath below is created on first use, so it stays null until
	  * createReportsWebContent has run once.
	  */
	 private static Logger itsLogger = Logger.getLogger(ReportsWebContentCreation.class);

	 //Contains the rel path of each report
	private HashMap<String, String> itsReportsPath;
	//DICOMDir request
	private DicomDirRequest itsDicomDirRequest;
    //DICOMDir result
    private DicomDirResult itsDicomDirResult;
    private DicomDir itsDicomDir;
    
	/**
	 * Number of folder levels between a report folder and the export location (REPORTS, AMPTnnnn,
	 * AMSTnnnn). It is used to build the back path and the page header.
	 */
	int itsFolderDepth = 3;

	public ReportsWebContentCreation(DicomDirRequest theRequest,

            DicomDirResult theResult,

            DicomDir theDicomDir) {
		itsDicomDir = theDicomDir;
		itsDicomDirRequest = theRequest;
        itsDicomDirResult = theResult;
		
	}

	/**
	 * Creates reports html for all studies
	 *   
	 */
	public void createReportsWebContent(SelectableStudy theSelectableStudy,

			String theLocation, String thePatientListHTML,
			String theFolderBack, int theStudyNumber, HashMap<String, String> theReportStudyMapper, int thePatientNumber) throws IOException {
		Study aStudy 				= theSelectableStudy.getDicomDirStudy().getStudy();
		StudyManager aStudyManager = theSelectableStudy.getStudyManager();
        StringBuffer aReportsList = new StringBuffer(256);
        // With location E:\Export, patient 7 and study 2 this is
        // E:\Export\REPORTS\AMPT0007\AMST0002; %04d pads to four digits.
        String aReportPath = theLocation + File.separatorChar + "REPORTS"
        + File.separatorChar + 
        String.format("AMPT%04d", thePatientNumber) + File.separatorChar + 
        String.format("AMST%04d", theStudyNumber);
        
		if (itsReportsPath == null) 
		{
			itsReportsPath = new HashMap<String, String>();
		}

		// Same folder given relative to a page one level below the export location, ending in that
		// folder's Reports.htm; it is stored per study UID.
		String aReportsPath = ".." + File.separatorChar + "REPORTS" + File.separatorChar + 
		String.format("AMPT%04d", thePatientNumber)
		                 + File.separatorChar + String.format("AMST%04d", theStudyNumber) + File.separatorChar + "Reports.htm";
		itsReportsPath.put(aStudy.getStudyInstanceUID(), aReportsPath);
		String aFoldersBack = ""; 
		// With depth 3 the loop adds two ..\ steps. The line after adds a third and IHE_PDI,
		// giving ..\..\..\IHE_PDI\, a sibling of REPORTS.
		for(int anIndex = 1; anIndex < itsFolderDepth; anIndex++)
		{
			aFoldersBack += ".." + File.separatorChar;
		}

        aFoldersBack += ".." + File.separatorChar+  "IHE_PDI" + File.separatorChar;
		String aStudyListHtml = aFoldersBack + "StuList.htm";

		String aPatientListHtml = aFoldersBack + thePatientListHTML;

		// A fixed 30 percent is reported before any copying.
		itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, "Copying Reports...", 30);

		boolean isLocalStudy = false;
		//the local study doesn't contain reports url, so getting study locator will help us evalute if it is local study 
		if(aStudyManager != null) {
			StudyLocator aStudyLocator =  aStudyManager.getStudyLocator(aStudy.getStudyInstanceUID());
			// A study counts as local only when its locator exists and points to a file URL;
			// without a study manager it is never local.
			isLocalStudy =  (aStudyLocator != null && aStudyLocator.isFileURL() );
		}
		
			// Reports are copied for a non-local study that has a report URL, or for any study
			// whose report count shows a report.
			if ( (isLocalStudy == false && !StringUtils.isNullOrEmpty(aStudy.getStudyReportURL())) || (StudyUtils.hasReport(aStudy.getStudyReportCount())==true))
			{
				copyReports(itsDicomDirRequest, itsDicomDirResult, theSelectableStudy, aReportPath);
				// The value put is the path stored at step 576, so the mapper gains entries only
				// for studies whose reports were copied.
				theReportStudyMapper.put(aStudy.getStudyInstanceUID(), getReportsPath().get(aStudy.getStudyInstanceUID()));
			} else
			{
				itsLogger.info("Skipping reports for local study");
			}
		
		// Start HTML output for the study

		aReportsList.append(WebContentCreation.getBeginReportAndKeyImageHTML(itsFolderDepth));
		aReportsList.append("</TR></TABLE></td></tr></table><hr size=1 noshade /></CENTER>");
		aReportsList.append("<font size=4 color=white>Reports List</font><br>");
		aReportsList.append(String.format("<a HREF=\"%s\">%s</a>&nbsp;&nbsp;>&nbsp;&nbsp;", aPatientListHtml, WebContentCreation.patientNameHtml(aStudy)));
		aReportsList.append(String.format("<a HREF=\"%s\">Study List</a>&nbsp;&nbsp;>&nbsp;&nbsp;", aStudyListHtml));
		aReportsList.append("Reports List");
			
		aReportsList.append("<p><br>");

		aReportsList.append("<TABLE  BORDER=\"0\" CELLPADDING=\"2\" CELLSPACING=\"0\">");	

		aReportsList.append("<TR>");
		aReportsList.append("<TD align=right><b>Patient Name:</b></TD>");
		aReportsList.append(String.format("<TD><a HREF=\"%s\">%s&nbsp;</a></TD>", aFoldersBack + thePatientListHTML, WebContentCreation.patientNameHtml(aStudy)));
		aReportsList.append("</TR>");

		aReportsList.append("<TR>");
		aReportsList.append("<TD align=right><b>Patient ID:</b></TD>");
		// Patient ID and description are escaped so characters such as & or < do not break the
		// markup; a null value is printed as the text null by String.format.
		aReportsList.append(String.format("<TD>%s&nbsp;&nbsp;&nbsp;</TD>", escapeHtml(aStudy.getPatientID())));
		aReportsList.append("</TR>");

		aReportsList.append("<TR>");
		aReportsList.append("<TD align=right><b>Study Description:</b></TD>");
		aReportsList.append(String.format("<TD><a HREF=\"%s\">%s</a></TD>", aStudyListHtml, escapeHtml(aStudy.getStudyDescription())));
		aReportsList.append("</TR>");

		aReportsList.append("</TABLE><br><Br>");
		aReportsList.append("</CENTER>");

		aReportsList.append("<TABLE BORDER=\"0\" WIDTH=\"90%\">");	

		// add rows for each report file
		File aReportFilePath = new File(aReportPath);

		// If the folder cannot be made, the method logs and returns without writing Reports.htm.
		if (! aReportFilePath.exists()) 
			if(! aReportFilePath.mkdirs())
			{
				itsLogger.error("Failed to create the report folder " + aReportFilePath);				
				return;
			}

		// Every file already in the folder is listed, including PDFs copied by
		// createReportHtmlFiles.
		File aListFiles[] = aReportFilePath.listFiles();
		int aLength = aListFiles.length;

		for(int index=0; index<aLength; index++)
		{
			if(aLength>0){

				File aReport = aListFiles[index];	
				// The link text drops the last four characters, so REPORT0.htm shows as REPORT0;
				// the href is the bare name because Reports.htm sits in the same folder.
				aReportsList.append(String.format("<TR><TD valign=top align=left><a href=\"%s\">%s&nbsp;</A></TD></TR>", aReport.getName(), aReport.getName().substring(0, aReport.getName().length()-4)));
			}
		}	

		// The total shown is the number of files found in the folder.
		aReportsList.append(WebContentCreation.getEndHTML(aLength, "REPORTS"));

		WebContentCreation.createFile(aReportPath + File.separatorChar + "Reports.htm", aReportsList.toString(), itsDicomDir);
	}

	/** Copies Reports to export location **/

	private void copyReports(DicomDirRequest theRequest, DicomDirResult theResult,  SelectableStudy theSelectableStudy, String theReportPath) throws IOException
	{
		String aDestinationPath = "";

		// Nothing is copied when the request is missing or does not ask for reports.
		if (theRequest == null || !theRequest.isReportsIncluded()) return;
		// A burner target takes the result's temporary burn path; otherwise the request's DDR
		// location is used.
		if (theResult.isLocationBurner())
		{
			aDestinationPath = theResult.getBurnTempPath() + File.separatorChar + "REPORTS"
			+ File.separatorChar;

		}
		else
		{
			aDestinationPath = theRequest.getDDRLocation() + File.separatorChar + "REPORTS"
			+ File.separatorChar;
		}

		if (theSelectableStudy != null )
		{
			createReportHtmlFiles(theRequest, theSelectableStudy, aDestinationPath, theReportPath);
		}
	}

	/**
	 * Creates Report Html Files
	 * 
	 */ 
	public void createReportHtmlFiles( DicomDirRequest theRequest, 
			SelectableStudy theSelectableStudy,  String theDestinationPath,


			String theReportPath ) throws IOException {

		Study theStudy =  theSelectableStudy.getDicomDirStudy().getStudy();
		StudyManager aStudyManager = theSelectableStudy.getStudyManager();
		
		List<NonImageModel> aPrimaryStudyReportList = new ArrayList<NonImageModel>();	
		// Reports are fetched only when the study, its manager and a study locator all exist;
		// otherwise no files are written.
		if(theStudy != null && aStudyManager != null){

			StudyLocator aStudyLocator =  aStudyManager.getStudyLocator(theStudy.getStudyInstanceUID());
			if (aStudyLocator !=null) {

				List<NonImageModel> aReports = DocumentViewerUtils.getReportsFromServer(theStudy.getStudyInstanceUID(), theStudy.getPatientID(), theStudy.getPtIDIssuer(), theStudy.getAccessionNumber());


				if (aReports != null && !aReports.isEmpty()) {
					for(NonImageModel aReport : aReports )	{

						// Reports lacking a patient ID, accession number or issuer are skipped
						// before matching.
						if(aReport != null && aReport.getPatientID() != null && aReport.getAccessionNumber() != null && aReport.getPtIDIssuer() != null)
						{

							// All three keys must match the study, ignoring case, so reports for
							// other patients or accessions returned by the server are dropped.
							if(aReport.getPatientID().equalsIgnoreCase(theStudy.getPatientID()) && aReport.getAccessionNumber().equalsIgnoreCase(theStudy.getAccessionNumber()) &&
									aReport.getPtIDIssuer().equalsIgnoreCase(theStudy.getPtIDIssuer()) )
							{

								aPrimaryStudyReportList.add(aReport);

							}

						}

					}
				}

				int aSize = aPrimaryStudyReportList.size();
				if(aSize >0)
				{

					// One panel is built from the first report and reused to render every report
					// in the list.
					ReportPanel aReportPanel = new ReportPanel(aPrimaryStudyReportList.get(0));

					if (! new File(theReportPath).exists()) 
						if(! new File(theReportPath).mkdirs())
						{
							itsLogger.error("Failed to create the report folder " + theReportPath);				
							return;
						}

					for(int index=0; index<aSize; index++ )	{
                        String aHeaderString = aReportPanel.getReportHeader(theStudy);
						String aReportString = aReportPanel.getReportString ( aPrimaryStudyReportList.get(index), true);
						String aReportHtmlString ="";

						// A null report string leaves the body empty, so the page still holds the
						// header.
						if(aReportString!=null)
						{
							// Removes a stray backslash written before "&nbsp" entities.
							aReportHtmlString = aReportString.replace( "\\&nbsp" ,"&nbsp" );
						}

						String aReport = WebContentCreation.getBeginReportAndKeyImageHTML(itsFolderDepth) + "</TR></TABLE></td></tr></table>" +

						"</td></tr></TABLE>" + "<hr size=1 noshade/>" +

						"<p align=left><font size=4 color=white>Report</font></p>" +

						"<hr size=1 noshade/>"  +

						"<Table><tr><td>";
						
						aReport+=aHeaderString;
						aReport+= aReportHtmlString;
						
						
						aReport += "</td></tr></Table>" + 
								
						reportsEndHTML(1, "Reports");						

							// Files are numbered from zero in list order, so three reports give
							// REPORT0 to REPORT2.
							String aReportHtmlFilePath = theReportPath + File.separatorChar + "REPORT" + index + ".htm";

							// A DOCModel report is copied as its cached PDF, named by SOP instance
							// UID, to REPORTn.pdf; its HTML page is not written.
							if(aPrimaryStudyReportList.get(index) instanceof DOCModel){
								DOCModel docReport = (DOCModel)aPrimaryStudyReportList.get(index);
								File aSourceFile = new File(docReport.getStudyCacheFolderPath()+ File.separator + docReport.getSOPInstanceUID() + ".pdf");
								File adestinationFile = new File(theReportPath + File.separatorChar + "REPORT" + index + ".pdf");

								FileUtils.copy(aSourceFile, adestinationFile);		
							}
							else
							{
								WebContentCreation.createFile(aReportHtmlFilePath, aReport, itsDicomDir);
							}			


							// Integer division: with three reports this sends 0, 33 and 66,
							// computed before each report's file counts as done.
							int aPercentCompleted = (index * 100/ aSize);

							itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, "Copying reports...", aPercentCompleted);

						}

					}
				}

			}

	}
	
	
	/**
	 * Null passes through unchanged. Five characters are replaced, so "O'Neil & Co" becomes
	 * "O&#39;Neil &amp; Co".
	 */
	private static String escapeHtml(String theText) {
		if (theText == null) {
			return null;
		}
		StringBuilder aBuilder = new StringBuilder(theText.length());
		for (int anIndex = 0; anIndex < theText.length(); anIndex++) {
			char aChar = theText.charAt(anIndex);
			switch (aChar) {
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
	 * Called with a count of 1 because each report page holds a single report. It closes the outer
	 * table before the shared footer.
	 */
	private String reportsEndHTML(int theCount, String theListType) {

		StringBuffer sb = new StringBuffer(256);

		sb.append(String.format("<p align=\"left\">Total %d %s</p>", theCount, theListType));

		sb.append("<HR size=1 noshade>");

		sb.append("</td></tr></TABLE>");

		sb.append(WebContentCreation.getFooterHtml());

		return sb.toString();
	}
	
	/**
	 * Get the reports page paths. Returns a HashMap with the study instance uid
	 * as key and the relative path to the study's reports page as value.
	 * @return HashMap
	 */
	public HashMap<String, String> getReportsPath() {
		// Returns the live map, or null if no study has been processed yet.
		return itsReportsPath;

	}
}
