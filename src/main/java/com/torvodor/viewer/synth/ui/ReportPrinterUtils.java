/*
 * Strips the document wrapper from an HTML report so it can be embedded in a larger page, then
 * tidies table attributes and escape leftovers.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;

public class ReportPrinterUtils {
	
	/**
	 * ReportPrinter reads these as MessageFormat patterns: the header is blanks, and the footer's
	 * {0} becomes the page number.
	 */
	public static String MESSAGEHEADER = "         "; 
	public static String MESSAGEFOOTER =  "Page - {0}";
	
	/*
	 * This method is used to remove the HTML and Body tag from the given report 
	 */	
	public static String formatHTMLTags(String reportString) {
		// Null or empty input yields an empty string; every other path adds a leading <br>.
		if(StringUtils.isNullOrEmpty(reportString)) {
			return "";
		}		
		String upcaseReportString = reportString.toUpperCase();
		String docTypeString = "<!DOCTYPE";
		String htmlTypeString ="<HTML";
		String bodyString ="<BODY";
		int startingIndexOfBodyTag =0; 
		int endingIndex = 0;
		int startingIndex = 0;
		StringBuilder reportStringBuilder = new StringBuilder();
		reportStringBuilder.append(reportString);
		// Tag searches run on an upper-cased copy so that matching ignores case, while edits apply
		// to the original text.
		startingIndexOfBodyTag = upcaseReportString.indexOf(bodyString);
		if(startingIndexOfBodyTag < 0) {
			reportStringBuilder.insert(0, ReportPrinter.BR);
			return reportStringBuilder.toString();
		}
		endingIndex  = upcaseReportString.indexOf(">",startingIndexOfBodyTag);
		if(endingIndex < 0) {
			reportStringBuilder.insert(0, ReportPrinter.BR);
			return reportStringBuilder.toString();
		}
		// Removal starts at <!DOCTYPE if present, else at <HTML, and ends at the body tag's
		// closing >; "<html><body bgcolor=x><p>Hi</p></body></html>" loses indices 0..21 and
		// returns "<br><p>Hi</p>".
		startingIndex = upcaseReportString.indexOf(docTypeString);
		
		if(startingIndex < 0) {
			startingIndex = upcaseReportString.indexOf(htmlTypeString); 
		}		
		// When no wrapper precedes the body tag, the text gets only the <br> prefix and none of
		// the cleanups below.
		if ((startingIndex >= 0) && (endingIndex > startingIndex)) {
			reportStringBuilder.replace(startingIndex, endingIndex+1, "");			
			reportStringBuilder.insert(0, ReportPrinter.BR);				
			reportString = reportStringBuilder.toString();						
			reportString = reportString.replaceAll("cellspacing=\".*?\"", "");				
			reportString = reportString.replaceAll("cellpadding=\".*?\"", "");				
			reportString = reportString.replaceAll("<table[^>]*?style=[^>]*>", "<table>");				
			reportString = reportString.replaceAll("<table[^>]*?width=[^>]*>", "<table>");				
			reportString = reportString.replaceAll("spanstyle", "span style");				
			reportString = reportString.replace("\\&nbsp","&nbsp");				
			// Replaces the two characters backslash and n, not a newline.
			reportString = reportString.replace("\\n","<br>");				
			reportString = reportString.replace("<>","");				
			// Only lower-case closing tags match here.
			reportString = reportString.replaceAll("</body>","");				
			reportString = reportString.replaceAll("</html>","");
			return reportString; 
		}
		else {
			reportStringBuilder.insert(0,ReportPrinter.BR);
			return reportStringBuilder.toString();			
		}		
	} 
	
	
}
