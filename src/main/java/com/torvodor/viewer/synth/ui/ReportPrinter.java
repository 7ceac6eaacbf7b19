/*
 * Builds one HTML page from five stored fragments and prints it with a page-number footer. The
 * setters only store their strings and printReport reads them all at once, so each should be set
 * first; an unset fragment is appended as the text "null".
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.documentviewer.ReportPrintPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * This class is responsible for printing the communication report panel using a ReportPrintPane
 */
public class ReportPrinter {
	/**
	 * Each field holds an HTML fragment that is inserted into the printed body unchanged, without
	 * escaping.
	 */
	private String patientExamInfo;
	private String physicianInfo;
	private String communicationLog;
	private String communicationLogReport;
	private String commentHistory;
	public static final String BR = "<br>";
	public static final String LINE = "<hr>";

	private static Logger itsLogger = Logger.getLogger(ReportPrinter.class);

	public void setCommunicationLogReport(String communicationLogReport) {
		this.communicationLogReport = communicationLogReport;
	}

	public void setCommunicationLog(String communicationLog) {
		this.communicationLog = communicationLog;
	}

	public void setCommentHistory(String commentHistory) {
		this.commentHistory = commentHistory;
	}

	public void setPatientExamInfo(String patientExamInfo) {
		this.patientExamInfo = patientExamInfo;
	}

	public void setPhysicianInfo(String physicianInfo) {
		this.physicianInfo = physicianInfo;
	}

	public void printReport() {

		// The patterns come from ReportPrinterUtils: a blank header, and a footer whose {0} takes
		// the page number.
		MessageFormat headerFormat = new MessageFormat(
				ReportPrinterUtils.MESSAGEHEADER);
		MessageFormat footerFormat = new MessageFormat(
					ReportPrinterUtils.MESSAGEFOOTER);
	
		ReportPrintPane aReportPrintPane = new ReportPrintPane();
		aReportPrintPane.setEditable(false);
		aReportPrintPane.setEditorKit(new HTMLEditorKit());
		// Makes the HTML kit ignore charset meta tags inside the fragments, so such a tag does not
		// stop the text from being read.
		aReportPrintPane.getDocument().putProperty("IgnoreCharsetDirective",Boolean.valueOf(true));
		aReportPrintPane.setFont(new Font("Times New Roman", Font.PLAIN, 12));
		aReportPrintPane.setBackground(Color.WHITE);
		aReportPrintPane.setForeground(Color.BLACK);
		StringBuilder communicationPanelReport = new StringBuilder();
		
		// Page order: exam info, a rule, physician info in a one-cell table, the log report, the
		// log, another rule, the comment history and a closing rule.
		communicationPanelReport.append("<html><body>");
		communicationPanelReport.append(patientExamInfo);
		communicationPanelReport.append(BR).append(LINE).append(BR);
		communicationPanelReport.append("<table><tr><td>");
		communicationPanelReport.append(physicianInfo).append("</td></tr></table> ");
		communicationPanelReport.append(communicationLogReport);
		communicationPanelReport.append(communicationLog);
		communicationPanelReport.append(BR).append(LINE).append(BR);
		communicationPanelReport.append(commentHistory);
		communicationPanelReport.append("<hr>");
		communicationPanelReport.append("</body></html>");
		aReportPrintPane.setText(communicationPanelReport.toString());
		try {
			aReportPrintPane.print(headerFormat, footerFormat);
		} catch (PrinterException theException) {
			itsLogger.error("Exception while printing the Report From Communication Panel:",
							theException);
		}

	}

}
