/*
 * Builds the HTML for the information dialog from a list of label/value entries and an optional
 * free-text paragraph. Callers add entries with addProperty and setFreeText; toHTML then emits a
 * header table with the product title and UDI line, the regulatory block from
 * getRegulatoryLabeling, one table row per entry and finally the free text. The header branch
 * picks the ortho or non-ortho title and UDI and may set txtColor. getRegulatoryLabeling later
 * reads txtColor for the support link, so the header must be built first. Image tags point at PNG
 * files in the viewer's config folder.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.client.utilities.UDIVersion;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Model used for the information dialog box.
 */
public class InformationDataModel {
	private static final Logger logger = Logger.getLogger(InformationDataModel.class);

	private static final String CANADIAN_DEVICE_IDENTIFIER = "Canadian Device Identifier<br>Northwind PACS";

	/**
	 * Holds the entries in insertion order and stays null until the first addProperty call creates
	 * it.
	 */
	private LinkedList<BasicInformationEntry> m_hashMapInfo;

	private static String AUSTRALIAN_SPONSOR = "Australian Sponsor<br>"
			+ "Example Sponsor Pty Ltd<br>" + "Level 1, Example House<br>"
			+ "1 Sample Street<br>" + " Sampletown, NSW, 2000 Australia<br>"
			+ "ABN 00 000 000 000<br>" + "Phone: 0000 000 000";

	private static String EMERGO_EUROPE = "Example EU Representative<br>"
			+ "Samplestraat 1<br>1000 AA Sampledam<br>" + " The Netherlands";

	private static String MERGE_HEALTH_CARE = "Northwind Healthcare Inc.<br>"
			+ "1 Example Drive<br>" + "Sampleton, WI, USA, 00000";

	private static String TECHNICAL_SUPPORT_URL = "https://support.example/usercommunity/login";

	/**
	 * Resolved once when the class loads, with backslash separators, and used as the base of every
	 * file: image source in the HTML.
	 */
	private static String VIEWER_INSTALLATION_CONFIG_PATH = TorvodorApplicationDirectoryLocator
			.getViewerJarPath() + "\\config\\";

	/**
	 * Colour of the support link text. toHTML switches it to black in the ortho branch before the
	 * regulatory block reads it.
	 */
	private String txtColor = "white";

	private String m_freeText;

	/**
	 * Version label placed between the batch-number and manufacturing-date delimiters of the UDI
	 * line.
	 */
	private String m_version = UDIVersion.LABEL;

	/**
	 * Convert the entries in the data model to a HTML representation
	 * 
	 * @return HTML representation
	 */
	public String toHTML() {
		StringBuilder buffer = new StringBuilder();

		try {
			// append header information. Will use a simple table
			buffer.append("<html><body>");
			buffer.append("<div style=overflow-x:auto;text-align:center;><table width=290 style=\" border: 0px solid\">");

			buffer.append("<tr style=text-align:center>");

			// check whether the Ortho profile is active

			if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled() ||
                    (ViewerApplication.isViewerLaunchedFromCD() && ViewerApplication.isCDInOrthoProfile(ViewerApplication
                    																	.getArgument("localStudyDirectory")))) {
                
				// Ortho splash screen
				txtColor = "black";
                // This branch runs when the server enables the ortho splash screen, or when the
                // viewer runs from CD and the local study directory is in the ortho profile.
                buffer.append("<td colspan=2>");
                buffer.append("<h3> Northwind OrthoPACS Workstation</h3> ");
                buffer.append("</td>");
                buffer.append("</tr>");
                buffer.append("<tr>");
                buffer.append("<td colspan=2>");
                // substring(2) drops the first two digits of the fixed yyyyMMdd string, leaving a
                // six-digit yyMMdd date after the delimiter.
                buffer.append("UDI: " + UDIVersion.DI_DELIMITER + UDIVersion.UDI_VERSION_ORTHO
                        + UDIVersion.BATCH_NUMBER_DELIMITER + this.m_version + UDIVersion.MANUFACTURING_DATE_DELIMITER
                        + "20201110".substring(2));
                buffer.append("</td>");
            // Not Ortho
			} else {
				// Non-ortho header with the same layout but the non-ortho title and UDI version;
				// txtColor keeps its current value.
				buffer.append("<td colspan=2>");
				buffer.append("<h3 > Northwind PACS Workstation</h3> ");
				buffer.append("</td>");
				buffer.append("</tr>");
				buffer.append("<tr>");
				buffer.append("<td colspan=2>");
				buffer.append("UDI: " + UDIVersion.DI_DELIMITER + UDIVersion.UDI_VERSION_NON_ORTHO
						+ UDIVersion.BATCH_NUMBER_DELIMITER + this.m_version + UDIVersion.MANUFACTURING_DATE_DELIMITER
						+ "20201110".substring(2));
				buffer.append("</td>");
			}
			buffer.append("</tr>");
			buffer.append("<tr>");
			buffer.append("<td width=70>");
			buffer.append("<img src=\"file:" + VIEWER_INSTALLATION_CONFIG_PATH + "REF.png\" width=45 height=25 />");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append(UDIVersion.UDI_PART_NUMBER);
			buffer.append(" &emsp; &emsp;&emsp; &emsp; &emsp; &emsp;&emsp; &emsp;&emsp;");
			buffer.append("</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</div>");

			// The regulatory block is built after the header so that it sees the txtColor chosen
			// there.
			buffer.append(getRegulatoryLabeling());

			buffer.append("<table>");

           
			buffer.append("<tr>");
			// Requires at least one prior addProperty call. With a null list this throws, and the
			// catch returns the HTML built so far without closing tags.
			for (Iterator<BasicInformationEntry> its = m_hashMapInfo.iterator(); its
					.hasNext();) {
				BasicInformationEntry values = its.next();
				String label = values.getLabel();
				String value = values.getValue();
				// Only the product and viewer version entries are reformatted; all other values
				// are inserted as given.
				if ((BasicInformationEntry.PRODUCT_VERSION_LABLE.equals(label))
						|| (BasicInformationEntry.VIEWER_VERSION_LABLE
								.equals(label))) {
					value = getFormattedString(value);
				}

				buffer.append("<tr>");
				buffer.append("<td><b>" + label + "</b></td><td> : </td><td>"
						+ value + "</td>");
				buffer.append("</tr>");
			}
			buffer.append("</table>");
			// The free-text paragraph is added only when it is neither null nor empty.
			if (!StringUtils.isNullOrEmpty(m_freeText)) {
				buffer.append("<P>" + m_freeText);
			}

			buffer.append("</body></html>");
		} catch (Exception exception) {
			// Any exception is logged and the partial buffer is still returned, so no exception
			// reaches the dialog from here.
			logger.error("Error occured while displaying information", exception);
		}
		return buffer.toString();
	}

	private String getFormattedString(String value) {
		StringBuilder builder = new StringBuilder();
		String[] values = value.split("\\.");

		if (values.length > 2) {
			builder.append(values[0]);
			builder.append(".");
			builder.append(values[1]);
			builder.append(".");
			builder.append(values[2]);
			// the build part is only present in four-part versions
			if (values.length > 3) {
				builder.append(" (Build: ");
				builder.append(values[3]);
				builder.append(")");
			}
		}
		return builder.toString();
	}

	/**
	 * Add an entry to the data model
	 * 
	 * @param theLabel
	 *            Label for the entry
	 * @param theValue
	 *            String representation of the value associated with the label.
	 */
	public void addProperty(String theLabel, String theValue) {
		// Creates the list lazily so entries keep the order they were added in; duplicate labels
		// become separate rows.
		if (m_hashMapInfo == null) {
			m_hashMapInfo = new LinkedList<BasicInformationEntry>();
		}
		m_hashMapInfo.add(new BasicInformationEntry(theLabel, theValue));
	}

	/**
	 * Add a paragraph of free text to the dialog.
	 * 
	 * @param theFreeText
	 *            Free text paragraph.
	 */
	public void setFreeText(String theFreeText) {
		m_freeText = theFreeText;
	}

	/**
	 * Basic Entry.
	 * 
	 */
	class BasicInformationEntry {
		private String m_label;
		private String m_value;

		/**
		 * toHTML compares each label against these two constants to decide which values get
		 * version formatting.
		 */
		public final static String PRODUCT_VERSION_LABLE = "Product Version";

		public final static String VIEWER_VERSION_LABLE = "Viewer Version";

		public BasicInformationEntry(String theLabel, String theValue) {
			m_label = theLabel;
			m_value = theValue;
		}

		public String getLabel() {
			return m_label;
		}

		public String getValue() {
			return m_value;
		}
	}

	/**
	 * Append the regulatory labeling
	 */
  private String getRegulatoryLabeling() {
    // Lays out a three-column table. The EC image sits in the top row. The middle row holds the
    // manufacture date, manufacturer and labelling icons, the EU representative with the CE mark,
    // and the Australian sponsor. The bottom row holds the support link and the Canadian device
    // identifier.
    StringBuilder builder = new StringBuilder();

    builder.append("<div>");
    builder.append("<table width=600>");

    builder.append("<tr>");

    builder.append("<td width=200>");

    builder.append("</td>");

    builder.append("<td width=170>");
    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH + "EC.png\" width=70 height=25 />");
    builder.append("</td>");

    builder.append("<td width=200>");

    builder.append("</td>");

    builder.append("</tr>");

    builder.append("<tr>");

    builder.append("<td>");

    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH
        + "Date_of_Manufacture.png\" width=20 height=10 />");
    builder.append("&nbsp;");
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      // Parses the fixed yyyyMMdd literal and renders it with the shared date formatter. A
      // ParseException only leaves out the date text, while the icon stays.
      Date date = dateFormat.parse("20201110");
      builder.append(DateFormatUtilities.formattedDate(date));
    }catch(ParseException pe) {

      // a parse failure leaves the date out
    }

    builder.append("<br>");

    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH + "Manufacturer.png\" width=20 height=10 />");
    builder.append("&nbsp;");
    builder.append(MERGE_HEALTH_CARE);
    builder.append("<br>");
    builder.append("<br>");
    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH + "RX_Only.png\" width=50 height=25 />");
    builder.append(" &emsp; &emsp;");
    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH + "consult_manual.png\" width=45 height=25 />");
    builder.append("</td>");

    builder.append("<td>");
    builder.append(EMERGO_EUROPE);
    builder.append("<br>");
    builder.append("<br>");

    // The preference defaults to true when absent and selects which of the two CE mark images is
    // shown.
    boolean isComplete = PreferenceManager.getInstance()
        .getServerConfiguration()
        .getBooleanPref("PACS.AboutDialog.GA.Complete", true);

    builder.append("<img src=\"file:"
        + VIEWER_INSTALLATION_CONFIG_PATH + (isComplete ? "CE_1639" : "CE_0120")
        + ".png\" width=80  height=35 />");
    builder.append("</td>");

    builder.append("<td>");
    builder.append(AUSTRALIAN_SPONSOR);
    builder.append("<br>");
    builder.append("</td>");

    builder.append("</tr>");

    builder.append("<tr>");

    builder.append("<td>");
    // The href strips any <br> tags from the URL constant, while the visible text uses the
    // constant unchanged, coloured by txtColor.
    builder.append("<a href="
        + TECHNICAL_SUPPORT_URL.replace("<br>", "") + " style=\"text-decoration:none\"><font size=\"3\" "
        + "color=\"" + txtColor + "\">" + TECHNICAL_SUPPORT_URL + "</font></a>");
    builder.append("</td>");
    builder.append("<td>");
    builder.append(CANADIAN_DEVICE_IDENTIFIER);
    builder.append("</td>");
    builder.append("<td>");
    builder.append("</td>");

    builder.append("</tr>");

    builder.append("</table>");
    builder.append("</div>");
    return builder.toString();
  }
}
