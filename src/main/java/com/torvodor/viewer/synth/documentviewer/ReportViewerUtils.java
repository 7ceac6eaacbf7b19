package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.query.ReportService;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Provides utility methods to hover over the report text.
 */
public class ReportViewerUtils {

	/**
	 * The start and end keys each hold a comma-separated list of tags, paired by position.
	 */
	private static final String CONFIG_REPORT_HOVER_FINDINGS_START = "Merge.Report.HoverFindings.Start";
	private static final String CONFIG_REPORT_HOVER_FINDINGS_END = "Merge.Report.HoverFindings.End";
	private static final String CONFIG_REPORT_HOVER_FINDINGS_ADDENDUM = "Merge.Report.HoverFindings.Addendum.Text";
	private static final String CONFIG_REPORT_HOVER_FINDINGS_CASE_SENSITIVE = "Merge.Report.HoverFindings.CaseSensitiveMatch";

	private static final String itsDelimiter = ",";

	/**
	 * Checks for hover over report text properties.
	 * @return boolean value.
	 */
	public static boolean isHoverFindingsConfigured() {

		// Both tag lists must be set; the addendum and case-sensitivity keys are optional.
		String aStartText = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_START, null);
		String anEndText = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_END, null);

		if(StringUtils.isNullOrEmpty(aStartText) || StringUtils.isNullOrEmpty(anEndText)) {
			return false;
		}
		return true;
	}

	/** 
	 * Sort reports based on observation date.
	 * @param theReports List of reports
	 * @return The sorted reports
	 */   
	public static List<NonImageModel> getSortedReports(List<NonImageModel> theReports) {
		//Sort desending order
		final ReportSorter<NonImageModel> aReportSorter = new ReportSorter<NonImageModel>(false);		
		// Sorts the caller's list in place and returns that same list, newest first; reports
		// without a date go last.
		Collections.sort(theReports, aReportSorter);		
		return theReports;
	}


	/** 
	 * Parse the report text for the hover start and end tags.
	 * @param reportData SRModel containing the reports
	 * @return The parsed text if the tags exist in the report
	 */
	public static StringBuilder parseReportImpressionandFindings(SRModel reportData) {
		String aStartText = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_START, null);
		String anEndText = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_END, null);
		String matchCSString = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_CASE_SENSITIVE, "off");
		// Only ON, YES or TRUE, in any case, turn on case-sensitive matching; a missing key gives
		// "off".
		boolean matchCS = "ON".equalsIgnoreCase(matchCSString) || "YES".equalsIgnoreCase(matchCSString) ||  "TRUE".equalsIgnoreCase(matchCSString) ? true : false ;
		StringBuilder reportFindings = new StringBuilder("");
		int indexStart = -1;
		int indexEnd = -1;
		String startTag = null;
		String startTagsArr [] = null;
		String endTagsArr [] = null;
		int tagCount = -1;
		String endTag = "";

		String matchText = "";
		
		if(StringUtils.isNullOrEmpty(aStartText) || StringUtils.isNullOrEmpty(anEndText)) {
			return null;
		}


		if(aStartText.contains(itsDelimiter))
			startTagsArr = aStartText.split(itsDelimiter);
		else
			startTagsArr = new String[] { aStartText };	

		if(anEndText.contains(itsDelimiter))
			endTagsArr = anEndText.split(itsDelimiter);
		else
			endTagsArr = new String[] { anEndText };

		// A report containing the addendum text makes the whole result the fixed "View Report"
		// text, so no extract is built.
		if (reportHasAddendumString(reportData, matchCS))
			return new StringBuilder("View Report");

		for(String reportText : reportData.getReports()) {
			// tagCount is the position of the current start tag and picks the end tag at the same
			// position. It goes up before the empty-tag skip so the pairs stay aligned.
			tagCount = -1;
			if(StringUtils.isNullOrEmpty(reportText))
				continue;
			for(String tag : startTagsArr) {
				indexStart = -1;
				indexEnd = -1;
				tagCount++;
				startTag = tag;

				if(StringUtils.isNullOrEmpty(startTag))
					continue; 

				//Sets to true if the case of the tags should match case of text in the report i.e. "FINDINGS" and not "findings"
				if(!matchCS) {
					//Does a case-insensitive match.
					indexStart = reportText.toLowerCase().indexOf(startTag.toLowerCase());	
				} else {
					indexStart = reportText.indexOf(startTag);	
				}	

				//If start tag is found proceed to look for the end tag
				if(indexStart != -1 && endTagsArr.length > tagCount) {
					endTag = endTagsArr[tagCount];
					if(StringUtils.isNullOrEmpty(endTag))
						continue;
					//Does an case-insensitive match.
					if(!matchCS) {
						indexEnd = reportText.toLowerCase().indexOf(endTag.toLowerCase());	
					} else {
						indexEnd = reportText.indexOf(endTag);	
					}

					// Only the first match of each tag counts, and the end must come after the
					// start. The extract keeps the start tag and drops the end tag. For example,
					// "FINDINGS: clear IMPRESSION: none" with tags FINDINGS and IMPRESSION gives
					// "FINDINGS: clear ".
					if(indexEnd != -1 && indexEnd > indexStart) {
						matchText = "";
						matchText = reportText.substring(indexStart, indexEnd);
						matchText = matchText.replaceAll("<[^>]*>","<br>"); // Replaces any HTML tag with a line break.
						// Each HTML tag becomes a break, then empty pieces are dropped, so a run
						// of tags leaves a single break.
						String startAndEndTagsArr[] = matchText.split("<br>");
						StringBuilder matchTextBuilder = new StringBuilder();
						for(String string : startAndEndTagsArr) {
							if(!StringUtils.isNullOrEmpty(string)) {
								matchTextBuilder.append(string+ "<br>");
							}
						}
						// The regex "\\\\" matches one literal backslash.
						matchText = matchTextBuilder.toString().replaceAll("\\\\",""); // Remove "\" if there any in the text.
						reportFindings.append(matchText + "<br>");
					}
				}	
			}
		}
		// Empty when no pair matched, unlike the null returned when the tags are not set.
		return reportFindings;
	}


	/**
	 * Check for the existence of addendum string in the reports.
	 * @param reportData SRModel containing the reports
	 * @param theMatchCS true for a case-sensitive match
	 * @return true if any report contains the addendum text
	 */
	private static boolean reportHasAddendumString(SRModel reportData, boolean theMatchCS) {
		boolean hasAddendum = false;
		String addendumText = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_HOVER_FINDINGS_ADDENDUM, null);
		if(StringUtils.isNullOrEmpty(addendumText))
			return hasAddendum;
		for(String reportText : reportData.getReports()) {
			if(StringUtils.isNullOrEmpty(reportText))
				continue;
			if(!theMatchCS) {
				if(reportText.toLowerCase().contains(addendumText.toLowerCase()))
					return true;
			} else if(reportText.contains(addendumText)) {
				return true;
			}
		}
		return hasAddendum;
	}

	/**
	 * Custom comparator to sort reports by observation date.
	 */
	public static class ReportSorter<T> implements Comparator<T> {

		private boolean itsAscending;

		/**
		 * 
		 * @param theAscending The value which determines in what order data reports will be sorted.
		 */
		public ReportSorter(boolean theAscending) {
			this.itsAscending = theAscending;
		}

		@Override
		public int compare(T obj1, T obj2) {
			Date anObservationDateOfData1 = null;
			Date anObservationDateOfData2 = null;

			if((obj1 instanceof NonImageModel) && (obj2 instanceof NonImageModel)) {
				anObservationDateOfData1  = ((NonImageModel) obj1).getDateTime();
				anObservationDateOfData2  = ((NonImageModel) obj2).getDateTime();
			}

			if(anObservationDateOfData1 == null)
				anObservationDateOfData1 = new GregorianCalendar(0,0,0).getTime();
			if(anObservationDateOfData2 == null)
				anObservationDateOfData2 = new GregorianCalendar(0,0,0).getTime();
			if(itsAscending)
				return anObservationDateOfData1.compareTo(anObservationDateOfData2);
			else {
				int aCompareTo = anObservationDateOfData2.compareTo(anObservationDateOfData1);
				return aCompareTo;
			}

		}
	}

	public static boolean isHtmlReport(NonImageModel theSRModel) {
		boolean isHtmlReport = false;
		
		
		if(theSRModel instanceof SRModel) {
			List<String> aReports = ((SRModel) theSRModel).getReports();
			
			 for(String aReportString :  aReports) {
				 // A report counts as HTML if it names the text/html type, or if some trimmed line
				 // matches both tag patterns. Non-SR models are never HTML.
				 if(aReportString.contains("text/html")) {
					 isHtmlReport =  true;
					 break;
				 }
				 String[] splitByLine = aReportString.split("\\n");
				 for(String line : splitByLine ) {
					 boolean aHtmlOpenTagFound = line.trim().matches(".*\\<[^html].*");
					 boolean aHtmlCloseTagFound = line.trim().matches(".*\\<[^/html>]+>.*");
					 if(aHtmlOpenTagFound && aHtmlCloseTagFound ) {
						 isHtmlReport =  true;
						 break;
					 }
				 }
			 }
		}
		return isHtmlReport;
	}

		/**
		 * Returns the report status as per pref value Merge.Report.EncapsulatedPDF.Status.RespectVerificationFlag 
		 * @param docmodel the document model
		 * @return the report status
		 */
		public static String getDocReportStatus(DOCModel docmodel){
			String aReportStatus = "-";
			// A status code on the model wins over every preference.
			if(!StringUtils.isNullOrEmpty(docmodel.getStatusCode())){
				aReportStatus = ReportService.getStatusFromCode(docmodel.getStatusCode());
			}
			else {
			String value = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Merge.Report.EncapsulatedPDF.Status.RespectVerificationFlag", "false");
			// With the flag on, the model's own status is shown. Otherwise the configured status
			// ID is used, trimmed, or PARTIAL when none is set.
			if("ON".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value))
				aReportStatus = docmodel.getStatus().getValue();
			else {
				String status = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Merge.Report.EncapsulatedPDF.Status", "");
				if(!StringUtils.isNullOrEmpty(status)){
					aReportStatus = WorklistUtils.getStatusNameForStatusID(status.trim());
				}
				else
					aReportStatus = SRModel.ReportStatus.PARTIAL.getValue();
			}
			}
			return aReportStatus;
		}
	}
