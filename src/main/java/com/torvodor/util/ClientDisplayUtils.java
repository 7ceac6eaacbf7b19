/*
 * Formats patient, study, series, image and report data as display strings, mostly through static
 * methods that read site and server settings from PreferenceManager. isUkUiEnabled is consulted by
 * the sex, label, NHS-number and address helpers to switch them to UK formatting. Field lookups
 * flow from the named getTextField overloads into getDICOMAttribute, which tries fixed DICOM tag
 * pairs and special keys before a typed read from the image's DICOM object. Report text is split
 * into sections, and each is rendered either as wrapped, escaped plain text or as embedded HTML
 * with a plain header and footer. Domain information is fetched by a daemon thread and cached in a
 * shared map persisted to user Preferences, while host name and IP are set once at class load.
 */
package com.torvodor.util;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.presentation.CADmarkings.MarkingsAndFindings;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.Address;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.synth.preferences.QuadrantSearchField;
import com.torvodor.viewer.synth.ui.LoginDialog;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.internationalization.patientdetaildisplay.InternationalizationUtils;
import com.zennerel.pacs.internationalization.patientdetaildisplay.SexName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class consists exclusively of static utility methods which are used for
 * formatting values for display.
 *
 */
public class ClientDisplayUtils {
    private static final Logger logger = Logger.getLogger(ClientDisplayUtils.class);

    /**
     * Platform line separator appended after each "<br/>" in plain report output, so the generated
     * HTML source keeps one line per displayed line.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Compiled by isHtmlReport on its first non-empty input and reused afterwards; stays null
     * until then.
     */
    private static Pattern htmlPattern = null;

    /**
     * Both host fields are set once by the static block at class load and remain null if the local
     * host lookup fails.
     */
    private static String hostName;
    private static String hostIP;

    /**
     * Feature key read through the server configuration by isUkUiEnabled; its result switches sex,
     * label, NHS-number and address formatting.
     */
    private static final String UK_UI_ENABLED_PROPERTY_FLAG="PACS.Internationalization.UK";
    
    /**
     * Boolean preference key; isDuplicateMRNNameFormattingEnabled returns its negation with true
     * as the default.
     */
    private static final String DUPLICATE_MRN_DISPLAY_ORIGINAL_PATIENT_NAME = "Pacs.Worklist.DuplicateMRNSearch.DisplayOriginalPatientName";   
    
    /**
     * Resource keys resolved by getLabel against en_GB resources in UK mode and en_US otherwise;
     * the banner variants are picked by getMasterMRNDetail when isForPatientBanner is true.
     */
    public static final String PATIENT_PREFIX_LABEL = "Viewer.Name.Prefix";
    public static final String PATIENT_FIRST_LABEL = "Viewer.Name.First";
    public static final String PATIENT_MIDDLE_LABEL = "Viewer.Name.Middle";
    public static final String PATIENT_LAST_LABEL = "Viewer.Name.Last";
    public static final String PATIENT_SUFFIX_LABEL = "Viewer.Name.Suffix";
    public static final String PATIENT_DEGREE_LABEL = "Viewer.Name.Degree";
    public static final String PATIENT_BORN_LABEL = "Patient.Banner.Born";
    public static final String PATIENT_BANNER_SEX_LABEL = "Patient.Banner.Sex";
    public static final String PATIENT_SEX_LABEL = "Management.Patient.Sex";
    public static final String PATIENT_BANNER_MASTER_MRN_LABEL = "Patient.Banner.MasterID";
    public static final String PATIENT_MASTER_MRN_LABEL = "Patient.MasterID";
    public static final String PATIENT_MASTER_IPID_LABEL = "Patient.MasterIPID";
    public static final String PATIENT_LOCAL_MRN_LABEL = "Patient.LocalID";
    public static final String PATIENT_LOCAL_IPID_LABEL = "Patient.LocalIPID";
    
    public static final String DATETIME_UNAVAILABLE = "n/a";
    
    /**
     * Property name in the XML Properties returned by the domain provider servlet; its value is a
     * comma-separated list of domain names.
     */
    public static final String DOMAIN_NAME_PROPERTY = "domain";
    /**
     * Preferences key under which the serialized domainInformationMap is stored, in the user node
     * for this class's package.
     */
    private static final String DOMAIN_INFO_PREF = "DomainInformation";
    /**
     * Cache of domain information keyed by server name, shared by every loader and its thread;
     * every access happens while holding this map's monitor. The first loader to find it empty
     * fills it from Preferences, and each successful load rewrites it there.
     */
    private static final HashMap<String, DomainInfo> domainInformationMap = new HashMap<String, DomainInfo>();

    static {
        // Runs once at class load; any exception, including UnknownHostException from the lookup,
        // is logged rather than propagated so the class still loads, leaving both host fields
        // null.
        try {
            InetAddress address = InetAddress.getLocalHost();
            if (address != null) {
                hostName = address.getHostName();
                hostIP = address.getHostAddress();
            }
        } catch (Exception exception) {
            logger.error("During static initialization block", exception);
        }
    }
    
    /**
     * Get the name of the client hostname.
     */
    public static String getClientHostName() {
        // Returns null when the static lookup failed.
        return hostName;
    }
    
    /**
     * Get the IP address of the client hostname.
     */
    public static String getClientIP() {
        // Dotted address text as given by getHostAddress; null when the static lookup failed.
        return hostIP;
    }
    
    /**
     * Returns the name of the user authenticated at the given server, or null
     * if it cannot be determined.
     */
    public static String getLoginUserName(String serverURL) {
        String userName = null;
        try {
            // Only UnknownHostException and MalformedURLException are caught and turned into a
            // null result; any other exception from the authentication helper propagates to the
            // caller.
            userName = AuthenticationUtils.getAuthenticatedUserName(serverURL);
        } catch (UnknownHostException exception) {
            logger.warn("Unable to get user login.");
            logger.debug(exception);
        } catch (MalformedURLException exception) {
            logger.warn("Unable to get user login.");
            logger.debug(exception);
        }
        return userName;
    }
    
    /**
     * Replaces the DICOM component separator '^' with spaces and trims, without reordering
     * components: "Doe^John^^^" becomes "Doe John". Null or empty input gives "".
     */
    public static String getDisplayName(String dicomPersonName) {
        if (StringUtils.isNullOrEmpty(dicomPersonName)) {
            return "";
        }
        return dicomPersonName.replace('^', ' ').trim();
    }
    
    /**
     * Returns string representation of the given object to make sure it is not
     * null and 'null' is not displayed on the UI.<p>
     * 
     * Example:<p>
     * getString(null) returns an empty string.<br>
     * getString(1) returns "1" string.<br>
     * @return string representation of the given object.
     */
    public static String getString(Object object) {
        // Strings go through getString(String) and are trimmed, while other objects use toString
        // untrimmed: " a " as a String gives "a", but a StringBuilder holding " a " gives " a ".
        if (object == null) {
            return "";
        } else if (object instanceof String) {
            return getString((String)object);
        } else {
            return object.toString();
        }
    }
    
    /**
     * @return never returns null. If string is null, it returns empty string.
     * Also, trims the string before returning.
     */
    public static String getString(String string) {
        return (string == null) ? "" : string.trim();
    }
    
    /**
     * Returns the formated data string with given date format.
     * @return if date is null returns an empty string.
     */
    public static String getDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat per call, because that class keeps mutable state and is not
        // thread-safe; an invalid pattern makes its constructor throw IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
    
    /**
     * Returns the formated date string with given date format.
     * @return if date is null returns an empty string.
     */
    public static String getTimestamp(Timestamp timestamp, String format) {
        if (timestamp == null) {
            return "";
        }
        // A Timestamp is a Date, so it is formatted exactly as in getDate, with the same per-call
        // formatter.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(timestamp);
    }
    
    /**
     * Returns at most first "length" number of chars i.e. truncated string at most of the given length.
     */
    public static String getStringUpToLength(String string, int length) {
        if (string == null) {
            return "";
        }
        
        // Length checks use the trimmed text, so surrounding spaces never count toward the limit.
        if (string.trim().length() <= length) {
            return string.trim();
        }
        // Above 4, the cut leaves room for the four-character " ..." suffix so the result is
        // exactly length characters: "Hello world" with length 8 gives "Hell ...".
        if (length > 4) {
            return string.trim().substring(0, length - 4) + " ...";
        }
        // At 4 or less the text is cut with no suffix; a negative length makes substring throw
        // StringIndexOutOfBoundsException.
        return string.trim().substring(0, length);
    }
    
    /**
     * Returns the elapsed time string from the given time (in seconds).
     * 
     * For example, given time 90061 (seconds), it returns "1' 01:01:01"
     */
    public static String getElapsedTimeString(long elapsedTimeInSeconds) {
        // 15 is only an initial capacity hint; large day counts simply grow the builder.
        StringBuilder buffer = new StringBuilder(15);
        
        // Integer division splits the total using 86400 seconds per day, 3600 per hour and 60 per
        // minute, with modulo keeping each part in its range. For 3725 seconds: days 0, hours 1,
        // minutes 2, seconds 5, giving "01:02:05".
        long days = elapsedTimeInSeconds /86400;
        long hours = (elapsedTimeInSeconds/3600) % 24;
        long minutes = (elapsedTimeInSeconds/60) % 60;
        long seconds = (elapsedTimeInSeconds) % 60;

        // The day count and its "' " marker appear only when at least one full day has elapsed;
        // hours, minutes and seconds always appear, zero-padded to two digits.
        if (days > 0) {
            buffer.append(days);
            buffer.append("' ");
        }
        
        if (hours <10) {
            buffer.append("0");
        }
        buffer.append(hours);
        buffer.append(":");

        if (minutes <10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        buffer.append(":");

        if (seconds <10) {
            buffer.append("0");
        }
        buffer.append(seconds);
        
        return buffer.toString();
    }
    
    /**
     * Formats the passed in Person Name to LastName, FirstName MiddleName.
     * Note: Middle Name is optional.
     * If given name does not comply to [lastname]^[firstname]^[middlename], then
     * it returns the name with '^' replaced by spaces.
     * @param name name which follows the pattern [lastname]^[firstname]^[middlename].
     * @return If name is null or empty, returns an empty string.
     * If name comply to [lastname]^[firstname]^[middlename] pattern, returns name in
     * [lastname], [firstname] [middlename] pattern.
     * If name does not comply, returns the name with '^' replaced by spaces. 
     */
    public static String formatPersonName(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return "";   
        }
        // The reader splits on '^' instead of a comma, so components come out in DICOM order:
        // last, first, middle. With "Doe^John^Q" the result is "Doe, John Q".
        CSVReader reader = new CSVReader(new StringReader(name), '^');
        
        try {  
            String[] components = reader.readNext();
            // With three or more components the middle name is added only when present, and
            // components past the third are ignored. A missing last name falls back to
            // getDisplayName on the raw input, so "^John^Q" becomes "John Q".
            if (components.length >= 3) {
                String lastName = components[0];
                String firstName = components[1];
                String middleName = components[2];
                
                if ((lastName.length() != 0) && (firstName.length() != 0) && (middleName.length() != 0)) {
                    return lastName + ", " + firstName + " " + middleName;
                } else if ((lastName.length() != 0) && (firstName.length() != 0)) {
                    return lastName + ", " + firstName;
                } else if ((lastName.length() != 0) && (firstName.length() == 0)) {
                    return lastName;
                } else {
                    return getDisplayName(name);
                }
            }
            
            // we should be here only when there is no middle name.
            String lastName = components[0];
            // If the reader yields a single component, reading components[1] throws
            // ArrayIndexOutOfBoundsException and the catch below returns getDisplayName output, so
            // "Doe" comes back as "Doe".
            String firstName = components[1];
            
            
            // Two components: "Doe^John" gives "Doe, John"; an empty first-name component gives
            // the last name alone.
            if ((lastName.length() != 0) && (firstName.length() != 0)) {
                return lastName + ", " + firstName;
            } else if ((lastName.length() != 0) && (firstName.length() == 0)) {
                return lastName;
            } else {
                return getDisplayName(name);
            }
            
        } catch (Exception exp) {
            // Logged only at debug level; any failure, including a null array from the reader,
            // degrades to caret replacement instead of reaching the caller.
            logger.debug("Exception occurred while formatting the person name", exp);
            return getDisplayName(name);
        }
    }
        
    /**
     * @param line line to break.
     * @param lineLength break the line at whitespace so that each line has at most lineLength of characters where possible.
     */
    public static String[] breakLine(String line, int lineLength) {
        // Checked before the null test, so a bad length throws even for null input.
        if (lineLength <= 0) {
            throw new IllegalArgumentException("Invalid parameter lineLength: " + lineLength
                    + ". Should be > 0");
        }
        
        // Null gives one empty line rather than an empty array, so callers always receive at least
        // one element.
        if (line == null) {
            return new String[] {""};
        }

        // Text that already fits is returned unchanged, tabs included; only longer lines are
        // rebuilt with tabs expanded to eight spaces.
        if (line.length() <= lineLength) {
            return new String[] {line};
        }
        
        // OUT and IN record whether the scan is between words or inside one; they drive the
        // look-ahead below.
        final int OUT = 0;
        final int IN = 1;
        char[] chars = line.toCharArray();
        // start is the index in the original line where the current output line begins. Widths are
        // differences of original indices, so a tab counts as one position even though eight
        // spaces are appended.
        int start = 0;
        int state = OUT;
        ArrayList<String> resultList = new ArrayList<String>(( line.length()/lineLength) + 1);
        StringBuilder sb = new StringBuilder(lineLength);
            
        for (int i = 0; i < chars.length; i++) {
            switch (line.charAt(i)) {
                case ' ':
                case '\t':
                {
                    // Whitespace is appended before the break decision, so each emitted line
                    // except possibly the last ends with the space or expanded tab where it was
                    // broken.
                    if (chars[i] == ' ') {
                        sb.append(' ');
                    } else {
                        sb.append("        ");
                    }
                    
                    state = OUT;
                    
                    // The look-ahead sets index to the last character of the next word: it skips
                    // spaces, enters the word at the first non-space and stops at the first space
                    // after it. If only spaces follow, index stays at i. Tabs count as word
                    // characters here.
                    int index = i;
                    for (int j = i + 1; j < chars.length; j++) {
                        if (chars[j] == ' ') {
                            if (state == IN) {
                                break;
                            }
                        } else {
                            index = j;
                            state = IN;
                        }
                    }
                    
                    // Break when the next word would reach past lineLength from start. For "aaa
                    // bbb ccc" with lineLength 5: at the first space index is 6 and 6 - 0 > 5, so
                    // "aaa " is emitted and start becomes 3; at the second space index is 10 and
                    // 10 - 3 > 5, so "bbb " is emitted; "ccc" is flushed after the loop.
                    if (((index - start) > lineLength)) {
                        start = i;
                        resultList.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    state = OUT;
                    break;
                }
                    
                default:
                    // Word characters are copied as they are; a word longer than lineLength is
                    // never split, and a line with no spaces or tabs comes back as a single
                    // element.
                    sb.append(chars[i]);
                    state = IN;
                    break;
            }
        }
        
        // Empty only when the line ended on whitespace that caused a break, so no empty trailing
        // element is added.
        if (sb.length() > 0) {
            resultList.add(sb.toString());
        }
        
        return resultList.toArray(new String[resultList.size()]);
    }

    /**
     * Joins the parts that are present as "Last, First Middle", adding a separator only after text
     * already in the buffer: ("Doe", "John", "Q") gives "Doe, John Q", (null, "John", "Q") gives
     * "John Q", and ("Doe", null, "Q") gives "Doe Q". All null or empty gives "".
     */
    public static String getDisplayName(String lastName, String firstName, String middleName) {
        StringBuilder buffer = new StringBuilder(128);
        
        if (!StringUtils.isNullOrEmpty(lastName)) {
            buffer.append(lastName);
        }
        
        if (!StringUtils.isNullOrEmpty(firstName)) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(firstName);
        }
        
        if (!StringUtils.isNullOrEmpty(middleName)) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(middleName);
        }
        
        return buffer.toString();
    }
    
    /**
     * Returns the report text with given line length and number of spaces per tab.
     * This method knows how to deal with <html></html> report.
     */
    public static String getReportTextInHtml(String reportText, int reportLineLength) {
        // Uses six spaces per tab and the same underscore-run delimiter as the overload that takes
        // a tab width.
        return getReportTextInHtml(reportText, reportLineLength, 
                6, "_______________________________________________________________________________"); 
    }
    
    /**
     * Returns the report text with given line length and number of spaces per tab. 
     * This method knows how to deal with <html></html> report.
     */
    public static String getReportTextInHtml(String reportText, int reportLineLength, String reportDelimiter) {
        // Uses six spaces per tab with the caller's delimiter.
        return getReportTextInHtml(reportText, reportLineLength, 
                6, reportDelimiter); 
    }

    /**
     * Returns the report text with given line length and number of spaces per tab.
     * This method knows how to deal with <html></html> report.
     */
    public static String getReportTextInHtml(String reportText, int reportLineLength, int numberOfSpacesPerTab) {
        // Uses the same underscore-run delimiter as the two-argument overload.
        return getReportTextInHtml(reportText, reportLineLength, 
                numberOfSpacesPerTab, "_______________________________________________________________________________"); 
    }
    
    /**
     * Returns the report text with given line length and number of spaces per tab. 
     * This method knows how to deal with <html></html> report.
     */
    public static String getReportTextInHtml(String reportText, int reportLineLength, int numberOfSpacesPerTab, String reportDelimiter) {
        // The delimiter is a regular expression for String.split, so characters like '.' or '|' in
        // it act as regex syntax, while an underscore run matches literally. reportText must be
        // non-null, and split drops trailing empty pieces.
        String[] reports = reportText.split(reportDelimiter);
        
        StringBuilder stringBuilder = new StringBuilder();
        // Pieces are rendered one at a time and joined with "<hr />", so two delimited sections
        // yield section one, a rule, then section two. The HTML-or-plain choice is made for each
        // piece, so one report can mix both.
        for (int i = 0; i < reports.length; i++) {
            String report = reports[i];
            if (i > 0) {
                stringBuilder.append("<hr />");
            }
            
            if (isHtmlReport(report)) {
                stringBuilder.append(formatHtmlFormattedReport(report, reportLineLength, numberOfSpacesPerTab));
            } else {
                stringBuilder.append(getReportTextInHtmlInternal(report, reportLineLength, numberOfSpacesPerTab));
            } 
        }
        
        return stringBuilder.toString();
    }
    
    /**
     * Plain-text path: expands tabs, splits into lines, wraps each line with breakLine,
     * HTML-escapes each piece, and ends each with "<br/>" plus the platform separator. Empty input
     * yields "".
     */
    private static String getReportTextInHtmlInternal(String reportText, int reportLineLength, int numberOfSpacesPerTab) {
        try {
            String formatedReportText = reportText;
            if (numberOfSpacesPerTab > 0) {
                // A left-justified format of "" with width n produces n spaces; "%1$-6s" gives
                // six.
                String spaces = String.format("%1$-"+String.valueOf(numberOfSpacesPerTab)+"s", "");
                // Both real tab characters and the literal escape text "\X9" are replaced. With
                // zero or negative width nothing is replaced here, and breakLine later expands
                // remaining tabs to eight spaces.
                formatedReportText = reportText.replace("\t",  spaces).replace("\\X9", spaces);
            }
            StringReader sr = new StringReader(formatedReportText);
            BufferedReader br = new BufferedReader(sr);

            String line = null;
            StringBuilder sb = new StringBuilder();
            // readLine accepts \n, \r and \r\n as terminators and strips them, so breakLine never
            // sees line-break characters.
            while ((line = br.readLine()) != null) {
                String[] brokenLines = breakLine(line, reportLineLength);

                for (int i = 0; i < brokenLines.length; i++) {
                    // Escaping happens after breaking, so widths are measured on raw characters
                    // and an entity such as "&amp;" does not count toward the line length.
                    sb.append(StringUtils.escapeHTMLCharsX(brokenLines[i]));
                    sb.append("<br/>");
                    sb.append(NEWLINE);
                }
            }

            String formattedReportText = sb.toString();
            return formattedReportText;
        } catch (IOException exp) {
            String errorMessage = "Failed to process report text.";
            logger.error(errorMessage, exp);
            return errorMessage;
        }
    }
    
    public static boolean isHtmlReport(String reportContent) {
        // Null or empty content is never treated as HTML, and the pattern is not compiled for it.
        if (StringUtils.isNullOrEmpty(reportContent)) {
            return false;
        }
                
        if (htmlPattern == null) {
            // Requires an opening html tag, an opening body tag, a closing body tag and a closing
            // html tag in that order, each allowing attributes and surrounding whitespace, matched
            // without regard to case.
            htmlPattern = Pattern.compile(
            "<\\s*?html\\s*?.*?\\s*?>\\s*?<\\s*?body\\s*?.*?\\s*?>\\s*?<\\s*?/body\\s*?>\\s*?<\\s*?/\\S*html\\s*>",
            Pattern.CASE_INSENSITIVE);
        }
        // find rather than matches, so header or footer text around the HTML block does not
        // prevent detection.
        return htmlPattern.matcher(reportContent).find();
    }
    
    /**
     * Formats a report that has <html></html> as part of the text. The header and footer
     * around the report content are formatted as plain text; the content itself is unescaped.
     */
    private static String formatHtmlFormattedReport(String reportText, int reportLineLength, int numberOfSpacesPerTab) 
    {       
        String startString = "================= Begin of Report Content =================";
        String endString = "=================  End of Report Content  =================";
        
        // When the begin marker is present, start points just past it, so the marker itself stays
        // in the plain header.
        int start = reportText.indexOf(startString);
        if (start > -1) {
            start += startString.length();
        } else {
            // Without the begin marker, the first blank line written as "\r\n\r\n" starts the HTML
            // part; with neither, the whole text from index 0 is treated as HTML.
            start = reportText.indexOf("\r\n\r\n");
            if (start == -1) {
                start = 0;
            }
        }
        
        // The end marker, when present, begins the footer and so is rendered as plain text;
        // without it the HTML runs to the end. end must not precede start, or substring throws.
        int end = reportText.indexOf(endString);
        if (end == -1) {
            end = reportText.length();
        }

        // Header and footer take the plain path, so they are escaped and wrapped like any plain
        // report.
        String header = getReportTextInHtmlInternal(reportText.substring(0, start), reportLineLength, numberOfSpacesPerTab);
        String footer = getReportTextInHtmlInternal(reportText.substring(end), reportLineLength, numberOfSpacesPerTab);
        
        // Strips backslash escapes from the HTML part. Order matters: for input "\\&" (an escaped
        // backslash, then a literal &), collapsing the double backslash first would leave "\&",
        // which the next step would turn into a bare "&", dropping the backslash.
        String html = reportText.substring(start, end)
        .replace("\\&", "&")
        .replace("\\|", "|")
        .replace("\\^", "^")
        .replace("\\~", "~")
        .replace("\\\\", "\\"); // must be performed last

        // Hex-code escapes are mapped to HTML or plain characters; "\X201c " with its trailing
        // space is replaced before bare "\X201c", so the space after an opening quote is removed
        // along with it.
        html = html
        .replace("\\Xa0", "&nbsp;")
        .replace("\\X9", "") // this is a tab character, which we do not want to insert
        .replace("\\X201c ", "\"") // opening doublequote, which we should treat as plain
        .replace("\\X201c", "\"") // opening doublequote, which we should treat as plain
        .replace("\\X201d", "\"") // closing doublequote
        .replace("\\X2018", "'") // opening singlequote, which we should treat as plain
        .replace("\\X2019", "'"); // closing singlequote, which we should treat as plain

        // The HTML part is neither wrapped nor escaped, unlike the plain path; "<br />" separates
        // it from header and footer.
        return header + "<br />" + html + "<br />" + footer;
    }
    
    /**
     * Returns true if the property is set to UK. false otherwise.
     */
    public static boolean isUkUiEnabled(){
        // Read from the server configuration on every call, so many methods below pick up a
        // configuration change on their next call.
        return PreferenceManager.getInstance().getServerConfiguration()
                .isFeatureOn(UK_UI_ENABLED_PROPERTY_FLAG);
    }
    
    public static boolean isDuplicateMRNNameFormattingEnabled(){
        // Returns true only when the preference is explicitly false; with the preference absent,
        // the default true yields false.
        return !PreferenceManager.getInstance().getServerConfiguration()
            .getBooleanPref(DUPLICATE_MRN_DISPLAY_ORIGINAL_PATIENT_NAME, true);
    }
    
    public static void main(String[] args) throws Exception {
        // Command-line check of breakLine: args[0] is the text and args[1] the width, and each
        // resulting line is printed separately. Missing arguments throw
        // ArrayIndexOutOfBoundsException, and a non-numeric width throws NumberFormatException.
        String[] lines = ClientDisplayUtils.breakLine(args[0], Integer.parseInt(args[1]));
        
        for (int i = 0; i < lines.length; i++) {
            System.out.println(lines[i]);
        }
    }
    
    public static String getFormattedSex(String patientGender)
    {
        // In UK mode the value is mapped to a SexName description; otherwise the trimmed input is
        // returned, or "" for null.
        if (isUkUiEnabled()) {
            String formattedSex = "";
            if(StringUtils.isNullOrEmpty(patientGender)){
                // Null or empty input shows the NK description; assigning to the parameter has no
                // effect beyond returning that value.
                return patientGender=SexName.NK.getSexDescription();
            }
            try{                
                // Only the first character, uppercased, is looked up as a SexName constant name,
                // so "female" and "F" resolve alike. A letter naming no constant makes valueOf
                // throw IllegalArgumentException, handled below.
                formattedSex = SexName.valueOf(patientGender.trim().substring(0,1).toUpperCase()).getSexDescription();    
            }catch (java.lang.IllegalArgumentException exc){
                // Iterating through all possibility of sex is inefficient and expensive; it is by default presumed that 
                // any sex that comes is likely to be "Male"/"Female" string or the abbreviations "M"/"F" and we will handle it in this try catch block,
                // and for all unexpected format of sex to be displayed as "Not Known".
                logger.warn("The sex that came in, "+ patientGender +"is not of the expected format. Hence, we will have it displayed as Not Known");
                formattedSex = SexName.NK.getSexDescription();
            }
            
            return formattedSex;
        } else {
            return getString(patientGender);
        }
    }
    
    public static String getSexAbbreviationFromFormattedSex(String patientGender)
    {
        if (isUkUiEnabled()) {
            // Reverse of getFormattedSex in UK mode: a case-insensitive match against each
            // description returns the constant's name, except NK, which maps to "". Input must be
            // non-null in UK mode because it is trimmed. With no match, or outside UK mode, the
            // input is returned unchanged and untrimmed.
            for (SexName sexName : SexName.values()){
                if(sexName.getSexDescription().equalsIgnoreCase(patientGender.trim())){
                    return sexName.equals(SexName.NK)?"":sexName.name();
                }
            }
        }
        
       return patientGender; 
    }
    
    
    public static String getDisplayPersonName(String dicomPersonName, boolean isNeedUkNameFormat, boolean allowSpaceCommaAsSeparator) {
        // Only null is short-circuited; empty text still goes to the formatter.
        if(dicomPersonName==null){
            return "";
        }
        // The flag, not isUkUiEnabled, picks the international formatter, which receives the
        // server properties and the separator option.
        if(isNeedUkNameFormat){           
            return InternationalizationUtils.getPersonFormatName(dicomPersonName,PreferenceManager.getInstance()
                    .getServerConfiguration().getTorvodorServerProperties(), allowSpaceCommaAsSeparator);
        }else{
            
            // When the parser returns null, an empty PersonName with a '^' separator is used.
            // Otherwise only the first parsed entry and its single-byte form are used, then
            // reformatted to the default display format.
            List <DICOMPersonName> aNameList = DICOMPersonNameFormat.getInstance().parseObject(dicomPersonName, null, allowSpaceCommaAsSeparator);
            PersonName aPersonName = null;
            if (aNameList == null){
                aPersonName = new PersonName();
                aPersonName.setComponentSeparator("^");             
            }else{
                DICOMPersonName aDICOMPersonName = aNameList.get(0);
                aPersonName = aDICOMPersonName.getSingleByte();
                aPersonName = InternationalizationUtils.getDefaultDisplayNameFormat(aPersonName);
            }
            // Both non-international cases end by converting the PersonName to text and passing it
            // through DICOMPersonNameFormat.getDisplayName.
            return DICOMPersonNameFormat.getDisplayName(aPersonName.toString());
        }
    }    
    
    public static String getLabel(String propertyName){
        // en_GB resources in UK mode, en_US otherwise; the default "" makes a missing key display
        // as empty text.
        if(isUkUiEnabled ()){
            return PreferenceManager.getInstance()
                .getServerConfiguration().getApplicationResources_En_Gb(propertyName, "");
        }
            return PreferenceManager.getInstance()
                .getServerConfiguration().getApplicationResources_En_Us(propertyName, "");
    }
    
    public static boolean isExcludeCountryCode(String countryCode){
        // The decision is delegated, passing the server properties from the current configuration.
        return InternationalizationUtils.isExcludedCountryCode(countryCode
                ,PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperties());
    }
    
    /**
     * Checks if UK prefix is turned on and formats the NHS number
     */
    public static String getFormattedNhsNumber(String nhsNumber) {
        // Null or empty gives "" in any mode; outside UK mode the text is returned unchanged.
        if(StringUtils.isNullOrEmpty(nhsNumber)){
            return "";
        }
        if (!isUkUiEnabled()) {
            return nhsNumber;
        }
        // Whitespace is removed only to test the shape. A 10-digit result is regrouped 3-3-4, so
        // "943 4765919" becomes "943 476 5919"; anything else, such as 9 digits or letters,
        // returns the caller's original text with its spacing.
        String formattedNhsNumber=nhsNumber.replaceAll("\\s", "");
        if (formattedNhsNumber.matches("\\d{10}")) {
            formattedNhsNumber = formattedNhsNumber.substring(0, 3) + " " + formattedNhsNumber.substring(3, 6) + " " + formattedNhsNumber.substring(6);
        } else {
            formattedNhsNumber = nhsNumber;
        }
        return formattedNhsNumber;
    }
    
    /**
     * Returns Master MRN of the patient
     */
    public static String getMasterMRNDetail(String masterMRN, boolean isForPatientBanner) {
            // Label, a space, then the number formatted through getFormattedNhsNumber; a null or
            // empty MRN leaves the label followed by a trailing space.
            StringBuilder masterMRNBuff = new StringBuilder();
            masterMRNBuff.append(getLabel(isForPatientBanner ? PATIENT_BANNER_MASTER_MRN_LABEL : ClientDisplayUtils.PATIENT_MASTER_MRN_LABEL));
            masterMRNBuff.append(" ");
            masterMRNBuff.append(getFormattedNhsNumber(masterMRN));
        return masterMRNBuff.toString();
    }
    
    public static boolean isPatientBannerToBeFormatted() {        
        // All three must hold: UK mode, integrated mode and the "Merge.MPI" feature.
        return isUkUiEnabled() && 
                PreferenceManager.getInstance().getServerConfiguration().isIntegratedMode()
                && PreferenceManager.getInstance().getServerConfiguration().isFeatureOn("Merge.MPI");
    }
    
    /**
     * Returns the current age if it is given; otherwise calculates the age of the
     * patient from the birth date and the study date. 
     */
    public static String getPatientAge(String studyDate, String currentAge, String birthDate) {
        // A supplied age is returned even when the privilege below would hide a computed one.
        if(!StringUtils.isNullOrEmpty(currentAge)){
            return currentAge;
        }
        String age = "";
        // Users with the "vw.hidepatientstudyseriesinfo" privilege get "" rather than a computed
        // age; both dates must also be present.
        if (!PreferenceManager.getInstance().hasPrivilege("vw.hidepatientstudyseriesinfo")
                        && !StringUtils.isNullOrEmpty(birthDate)
                        && !StringUtils.isNullOrEmpty(studyDate)) {

            try {
                // Both dates are converted from the UI display format to yyyyMMdd before
                // DICOMDateFormat.parse. A date not in UIUtilities.DATE_FORMAT makes a step throw;
                // the exception is logged and age stays "".
                birthDate = UIUtilities.formatDate(birthDate, UIUtilities.DATE_FORMAT, "yyyyMMdd");
                studyDate = UIUtilities.formatDate(studyDate, UIUtilities.DATE_FORMAT, "yyyyMMdd");
                java.util.Date parsedStudyDate = DICOMDateFormat.parse(studyDate);
                age = AgeCalculator.getAge(parsedStudyDate, DICOMDateFormat.parse(birthDate));
            } catch (Exception exc) {
                logger.error("Exception caught while calculating patient's age", exc);
            }
        }
        return age;
    }
    
    /** domain information (domain name and authentication mode) */
    public static class DomainInfo {
        /**
         * authenticationMode comes from the "Torvodor.Authentication.Mode" property and
         * domainNames from the comma-separated domain property; both fields are public and mutable
         * and are stored in the serialized cache.
         */
        public LoginDialog.AuthenticationMode authenticationMode;
        public String[] domainNames;
    }
    
    /** class to load domain information in a separate thread */
    private static class DomainInfoLoader {
        /** thread to load information */
        private final Thread loadThread;
        /** host name to retrieve information for */
        private final String serverName;
        /** whether to use HTTPS when retrieving information */
        private final boolean useHttps;
        /** domain information - null until it has been retrieved */
        private DomainInfo domainInfo = null;
        /** exception thrown when retrieving informaion - null if no exception was thrown */
        private Exception retrieveException = null;

        /**
         * The unchecked cast covers the raw HashMap from deserialization. The constructor loads
         * the persisted cache into the shared map when any loader first finds it empty, then seeds
         * domainInfo with this server's cached entry so getDomainInfo can answer before the
         * network call finishes. The background load starts even on a cache hit, so the cached
         * entry is refreshed.
         */
        @SuppressWarnings("unchecked")
        public DomainInfoLoader(String serverName, boolean useHttps) {
            this.serverName = serverName;
            this.useHttps = useHttps;
            synchronized (domainInformationMap) {
                if (domainInformationMap.isEmpty()) {
                    Preferences preferences = Preferences.userNodeForPackage(ClientDisplayUtils.class);
                    String savedData = preferences.get(DOMAIN_INFO_PREF, null);
                    if (!StringUtils.isNullOrEmpty(savedData)) {
                        HashMap<String, DomainInfo> savedProps = (HashMap)MPDeserializer.deserialize(savedData, HashMap.class);
                        domainInformationMap.putAll(savedProps);
                    }
                }
                DomainInfo savedDomainInfo = domainInformationMap.get(serverName);
                if (savedDomainInfo != null) {
                    domainInfo = savedDomainInfo;
                }
            }
            // A daemon thread, so a load still waiting on the network does not keep the JVM alive;
            // it starts last, after the fields it reads are set.
            loadThread = new Thread(this::doLoad, "DomainInfoLoader");
            loadThread.setDaemon(true);
            loadThread.start();
        }
        
        /**
         * get domain information retrieved asynchronously from server - this method will
         * wait for up to a minute to allow the slow connection to the server to complete,
         * if the server still isn't responding a runtime exception will be thrown.
         * If an exception occurs during the connection shortly after this method has
         * been called that exception will be thrown by this method.
         */
        public DomainInfo getDomainInfo(int timeoutMillis) throws Exception {
            // Rechecks about every timeoutMillis until SimpleTimer reports 60 seconds. A recorded
            // exception takes precedence over any value, and a cached value seeded by the
            // constructor is returned after the first wait if the thread is still running. Once
            // the thread has ended, join returns at once.
            SimpleTimer timer = new SimpleTimer();
            while (timer.getElapsedSeconds() < 60) {
                try {
                    // An interrupt is swallowed and the wait resumes; throwing
                    // InterruptedException clears the thread's interrupt status.
                    loadThread.join(timeoutMillis);
                } catch (InterruptedException ignored) {
                    // just try again
                }
                // Both results are read under this object's monitor, the same lock doLoad holds
                // when writing them.
                synchronized (this) {
                    if (retrieveException != null) {
                        throw retrieveException;
                    } else if (domainInfo != null) {
                        return domainInfo;
                    }
                }
            }
            // Reached after about 60 seconds with neither result nor exception; the load thread is
            // not stopped and may still finish and update the cache.
            throw new RuntimeException("Timed out retrieving domain information for " + serverName);
        }
        
        /**
         * perform domain information retrieval - this method is run in the load thread,
         * and is what this class really does
         */
        private void doLoad() {
            try {
                // The server URL comes from LoginDialog; only its protocol, host and port are
                // kept, and the path becomes the domain provider servlet with
                // anonymousAction=true.
                String stringURL = LoginDialog.LoginData.getServerUrl(serverName, useHttps);
                URL serverURL = new URL(stringURL);
                URL domainURL = AuthenticationAwareUrlStreamHandlerFactory.createNativeUrl(
                        serverURL.getProtocol(),
                        serverURL.getHost(),
                        serverURL.getPort(),
                        "/servlet/domainProvider?anonymousAction=true");
                // A null from the factory becomes an exception, so it is reported through
                // retrieveException like any other failure.
                if (domainURL == null) {
                    throw new MalformedURLException("Failed to create URL to retrieve domain information");
                }
                HttpURLConnection connection = (HttpURLConnection)domainURL.openConnection();
                // Redirect responses are not followed, and no user interaction such as an
                // authentication prompt is allowed.
                connection.setInstanceFollowRedirects(false);
                connection.setAllowUserInteraction(false);
                // Connect timeout in milliseconds from the DOMAIN_INFO_RETRIEVE_TIMEOUT system
                // property, default 10000; a non-numeric value throws NumberFormatException, which
                // is recorded as the load failure.
                int timeout = Integer.parseInt(System.getProperty(
                        "DOMAIN_INFO_RETRIEVE_TIMEOUT", "10000"));
                connection.setConnectTimeout(timeout);
                connection.connect();
                Properties props = new Properties();
                // The response body must be a java.util.Properties XML document, or loadFromXML
                // throws.
                props.loadFromXML(connection.getInputStream());

                String aDomainNames = props.getProperty(DOMAIN_NAME_PROPERTY);

                // StringTokenizer skips empty tokens and does not trim, so "A,,B" yields A and B,
                // while "A, B" yields "A" and " B". A missing domain property passes null, the
                // tokenizer throws, and the failure is recorded.
                StringTokenizer aTokenizer = new StringTokenizer(aDomainNames, ",");
                ArrayList<String> domainList = new ArrayList<String>();

                while (aTokenizer.hasMoreTokens()) {
                    domainList.add(aTokenizer.nextToken());
                }
                LoginDialog.AuthenticationMode mode = LoginDialog.getAuthenticationMode(
                        props.getProperty("Torvodor.Authentication.Mode"));
                
                // Publishes the new result under this monitor so getDomainInfo sees a complete
                // object; it replaces any cached entry seeded by the constructor.
                synchronized (this) {
                    domainInfo = new DomainInfo();
                    domainInfo.domainNames = domainList.toArray(new String[0]);
                    domainInfo.authenticationMode = mode;
                }
                String serializedData;
                // The shared map is updated and serialized under its own lock after this monitor
                // is released, so the two locks are never held together. The Preferences write
                // happens outside both locks.
                synchronized (domainInformationMap) {
                    domainInformationMap.put(serverName, domainInfo);
                    serializedData = MPSerializer.serialize(domainInformationMap);
                }
                Preferences preferences = Preferences.userNodeForPackage(ClientDisplayUtils.class);
                preferences.put(DOMAIN_INFO_PREF, serializedData);
            } catch (Exception ex) {
                synchronized(this) {
                    retrieveException = ex;
                }
            }
        }
    }
    
    /**
     * retrieve domain information from server - this method blocks.
     * @param name host name to store system information for
     * @param useHttps true to use https
     * @return systemInfo associated with this host name
     * @throws Exception any exception thrown by load thread.
     */
    public static DomainInfo loadDomainInfo(String name, boolean useHttps) throws Exception {
        // Each call creates its own loader, thread and network request, and waits in one-second
        // rounds.
        DomainInfoLoader loader = new DomainInfoLoader(name, useHttps);
        return loader.getDomainInfo(1000);
    }
    
    public static String formatAddress(Address address) {
        if (address == null) {
            return "";
        }
        String country = address.getCountry();
        // In UK mode the country is dropped when it equals the UK's display name in the JVM's
        // default locale, so UK addresses omit their own country.
        if (isUkUiEnabled() && Locale.UK.getDisplayCountry().equals(country)) {
            country = "";
        }
        return InternationalizationUtils.formatAddress(
            address.getLine1(), address.getLine2(), address.getLine3(),
            address.getCity(), address.getState(), country, address.getZip());
    }
    
    /**
     * Returns the display value of the named field of the study.
     */
    public static String getTextField(Study theStudy, 
    String theTextField) 
    {
        // Passes no image set, no image and frame 0, so image- and series-specific fields give ""
        // here.
        return getTextField(theStudy,null,theTextField,null,0);
    }

    public static String formatDICOMTextString(String theTextString) {
        // Replaces '^' with spaces and trims: "ACME^CT" gives "ACME CT".
        if (theTextString == null) {
            return "";
        } else {
            return theTextString.replace('^',' ').trim();
        }
    }

    public static String formatDICOMPersonName(String theDICOMName) {
        // Passes true, which sends the name down the international formatter path in
        // getDisplayPersonName.
        return formatDICOMPersonName(theDICOMName, true);
    }
    
    public static String formatDICOMPersonName(String theDICOMName,
        boolean isNeedUKNameFormat) {
        if (StringUtils.isNullOrEmpty(theDICOMName)) {
            return "";
        }
        
        try {
            // The site preference allowSpaceOrCommaAsSeparator, default false, lets spaces or
            // commas separate name components. Any exception from preferences or formatting falls
            // back to plain caret replacement.
            boolean allowSpaceCommaAsSeparator = PreferenceManager.getInstance().getSitePreferenceAsBoolean(
                    "allowSpaceOrCommaAsSeparator",
                    false);
            return getDisplayPersonName(theDICOMName, isNeedUKNameFormat, allowSpaceCommaAsSeparator);
        } catch (Exception anException) {
            return formatDICOMTextString(theDICOMName);
        }
    }

    public static String getDICOMAttribute(Study theStudy, 
        ReadOnlyImageSet theImageSet, 
        int theGroup, 
        int theElement,
        String theKey,
        String theAttributeName,
        Image theImage,
        int theImageFrameNumber) 
    {
        // Null key and attribute name become "", so the equalsIgnoreCase calls below cannot throw.
        if (theKey == null) {
            theKey = "";
        }
        
        if (theAttributeName == null) {
            theAttributeName = "";
        }
        
        // theType stays -1 unless the attribute name maps to a DICOM type and that type maps to a
        // data type; it selects the typed read at the end.
        int theType = -1;
        String aDicomType = QuadrantSearchField.DICOM_CODE_TO_TYPE_MAP.get(theAttributeName);
        if ((aDicomType != null)
        && DicomOverlayItem.DICOM_TYPE_TO_DATATYPE_MAP.containsKey(aDicomType)) {
            theType = DicomOverlayItem.DICOM_TYPE_TO_DATATYPE_MAP.get(aDicomType);
        }
        
        // The series comes from the image, else from the image set's first element; a non-null
        // image set must have an image at element 0.
        Series theSeries;
        if (theImage != null) {
            theSeries = theImage.getOwner();
        } else if (theImageSet != null) {
            theSeries = theImageSet.getImageSetElement(0).getImage().getOwner();
        } else {
            theSeries = null;
        }

        if (theAttributeName.equalsIgnoreCase("StudyIcon")) {
            return "";
        }
        
        // Fixed group/element pairs are tested in order and the first match returns. Pairs needing
        // an image or series also require it non-null and otherwise fall through to later checks,
        // ending at the generic read. Study-based pairs dereference theStudy, so it must be
        // non-null when they match.
        if ((theGroup==0x0010)&&(theElement==0x0010)) {
            return formatDICOMPersonName(theStudy.getPatientName());
        }
        
        if ((theGroup==0x0010)&&(theElement==0x0020)) {
            return theStudy.getPatientID();
        }
        
        if ((theGroup==0x0010)&&(theElement==0x0021)) {
            String aPtIDIssuer = theStudy.getPtIDIssuer();
            return ((aPtIDIssuer != null) ? aPtIDIssuer : "");
        }
        
        // Model dates and times are formatted through UIUtilities; a null value gives "" instead
        // of reaching the formatter.
        if ((theGroup==0x0010)&&(theElement==0x0030)) {
            if (theStudy.getPatientBirthDate() != null) {
                return UIUtilities.formatDate(theStudy.getPatientBirthDate());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0050)) {
            return theStudy.getAccessionNumber();
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0080)&&(theSeries != null)) {
            return formatDICOMTextString(theSeries.getInstitutionName());
        }
        
        // Name and key checks such as "Lossless", "CADMarkings", "MammoViewCode" and "Gap" are
        // interleaved with the tag checks, so their place in this chain decides precedence.
        if (theAttributeName.equalsIgnoreCase("Lossless")) {
            return theStudy.getLosslessStatus();
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0060)) {
            return theStudy.getSeriesModalitiesString();
        }
        
        if ((theGroup==0x0008)&&(theElement==0x1050)&&(theImage != null)) {
            return formatDICOMPersonName(theImage.getPerformingPhysicianName(), false);
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0090)) {
            return formatDICOMPersonName(theStudy.getReferPhysician(), false);
        }
        
        if ((theGroup==0x0010)&&(theElement==0x1010)) {
            return formatDICOMTextString(theStudy.getPatientAge());
        }
        
        if ((theGroup==0x0010)&&(theElement==0x0040)) {
            return getFormattedSex(theStudy.getPatientSex());
        }
        
        if ((theGroup==0x0010)&&(theElement==0x1020)) {
            return theStudy.getPatientSize();
        }
        
        if ((theGroup==0x0010)&&(theElement==0x1030)) {
            return theStudy.getPatientWeight();
        }
        
        if ((theGroup==0x0020)&&(theElement==0x000D)) {
            return theStudy.getStudyInstanceUID();
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0020)) {
            if (theStudy.getStudyDate() != null) {
                return UIUtilities.formatDate(theStudy.getStudyDate());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0030)) {
            if (theStudy.getStudyTime() != null) {
                return UIUtilities.formatTime(theStudy.getStudyTime());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0023)&&(theImage != null)) {
            if (theImage.getImageDate() != null) {
                return UIUtilities.formatDate(theImage.getImageDate());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0033)&&(theImage != null)) {
            if (theImage.getImageTime() != null) {
                return UIUtilities.formatTime(theImage.getImageTime());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0020)&&(theElement==0x0013)&&(theImage != null)) {
            return theImage.getImageNumber();
        }
        // Gives "NO CAD AVAILABLE" when the image has no markings object, "NONE" when the count is
        // zero or less, and otherwise the count, so 3 gives "3".
        if (theKey.equalsIgnoreCase("CADMarkings")&&(theImage != null)) {
            String aCount = "NO CAD AVAILABLE";
            MarkingsAndFindings markingsAndFindings = theImage.getCADMarkingsAndFindings();
            if (markingsAndFindings != null) {
                int findingCount = markingsAndFindings.getCADMarkingsCount();
                if (findingCount > 0) {
                    aCount = Integer.toString(findingCount);
                } else {
                    aCount = "NONE";
                }
            }
            return aCount;
        }
        if (theKey.equalsIgnoreCase("MammoViewCode")&&(theImage != null)) {
            // Laterality and view code for the given frame come from MammoUtils.
            return MammoUtils.getMammoLateralityAndViewCodeACRBI_RADSEquivalents(theImage, theImageFrameNumber);
        }
        if ((theGroup==0x0008)&&(theElement==0x1030)) {
            return formatDICOMTextString(theStudy.getStudyDescription());
        }
        // "Gap" yields the visual separator " | " rather than data.
        if (theKey.equalsIgnoreCase("Gap")) {
            return " | ";
        }
        if (theAttributeName.equalsIgnoreCase("StudyIcon")) {
            return "";
        }
        // "S" plus the image set number with '^' replaced and trimmed, plus "." and the subset
        // when it is positive: number "3" with subset 2 gives "S3.2", and subset 0 gives "S3".
        if ((theGroup==0x0020)&&(theElement==0x0011)&&(theImageSet != null)) {
            if (theImageSet.getImageSetNumber() != null) {
                int aSubsetNumber = theImageSet.getImageSubsetNumber();
                if (aSubsetNumber > 0) {
                    return "S"+theImageSet.getImageSetNumber().replace('^',' ').trim()+"."+ theImageSet.getImageSubsetNumber();
                } else {
                    return "S"+theImageSet.getImageSetNumber().replace('^',' ').trim();
                }
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x103E)&&(theSeries != null)) {
            return theSeries.getSeriesDescription();
        }
        
        if ((theGroup==0x0008)&&(theElement==0x1010)&&(theSeries != null)) {
            if (theSeries.getStationName() != null) {
                return formatDICOMTextString(theSeries.getStationName());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x1070)&&(theSeries != null)) {
            if (theSeries.getOperatorName() != null) {
                return formatDICOMPersonName(theSeries.getOperatorName(), false);
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0070)&&(theSeries != null)) {
            if (theSeries.getManufacturer() != null) {
                return formatDICOMTextString(theSeries.getManufacturer());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0018)&&(theElement==0x5100)&&(theSeries != null)) {
            if (theSeries.getPatientPosition() != null) {
                return formatDICOMTextString(theSeries.getPatientPosition());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0031)&&(theSeries != null)) {
            if (theSeries.getSeriesTime() != null) {
                return UIUtilities.formatTime(theSeries.getSeriesTime());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0008)&&(theElement==0x0021)&&(theSeries != null)) {
            if (theSeries.getSeriesDate() != null) {
                return UIUtilities.formatDate(theSeries.getSeriesDate());
            } else {
                return "";
            }
        }
        
        if ((theGroup==0x0018)&&(theElement==0x1114)&&(theImage != null)) {
            String anERMFString = "";
            // Shown only when positive and not exactly 1.0: 1.15f gives "1.15", while 0, negatives
            // and 1.0 give "".
            float anERMF = theImage.getEstimatedRadiographicMagnificationFactor();
            if ((anERMF > 0.0) && (anERMF != 1.0)) {
                anERMFString = Float.toString(anERMF);
            }
            return anERMFString;
        }
        
        if ((theGroup==0x0028)&&(theElement==0x0A02)&&(theImage != null)) {
            return theImage.getPixelSpacingCalibrationType();
        }
        
        if ((theGroup==0x0028)&&(theElement==0x0A04)&&(theImage != null)) {
            return theImage.getPixelSpacingCalibrationDescription();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x0060)&&(theImage != null)) {
            return theImage.getKVP();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x9332)&&(theImage != null)) {
            return theImage.getExposureInmAs();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x9328)&&(theImage != null)) {
            return theImage.getExposureTimeInms();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x11A2)&&(theImage != null)) {
            return theImage.getCompressionForce();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x1191)&&(theImage != null)) {
            return theImage.getAnodeTargetMaterial();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x11A0)&&(theImage != null)) {
            return theImage.getBodyPartThickness();
        }
        
        if ((theGroup==0x0040)&&(theElement==0x0316)&&(theImage != null)) {
            return theImage.getOrganDose();
        }
        
        if ((theGroup==0x0040)&&(theElement==0x8302)&&(theImage != null)) {
            return theImage.getEntranceDoseInmGy();
        }
        
        if ((theGroup==0x0018)&&(theElement==0x7050)&&(theImage != null)) {
            return theImage.getFilterMaterial();
        }
        
        // The generic read runs only when an image and its DICOM object exist; otherwise "" is
        // returned. Reads by tag happen only when both group and element are positive; otherwise
        // the attribute name is used.
        try {
            String aString = "";
            DICOMDataObjectProxy aDDObjectProxy = null;
            if (theImage != null) {
                aDDObjectProxy = theImage.getDICOMObject();
                if (aDDObjectProxy != null) {
                    // Type 0 returns the raw string; type 8 passes it through formatDate and type
                    // 7 through formatTime.
                    if (theType==0) {
                        if (theGroup>0 &&
                                theElement>0) {
                            aString = aDDObjectProxy.getString(theGroup, theElement);
                        } else {
                            aString = aDDObjectProxy.getString(theAttributeName);
                        }
                    } else if (theType==8) {
                        if (theGroup>0 &&
                                theElement>0) {
                            aString = aDDObjectProxy.getString(theGroup, theElement);
                        } else {
                            aString = aDDObjectProxy.getString(theAttributeName);
                        }
                        aString = UIUtilities.formatDate(aString);
                    } else if (theType==7) {
                        if (theGroup>0 &&
                                theElement>0) {
                            aString = aDDObjectProxy.getString(theGroup, theElement);
                        } else {
                            aString = aDDObjectProxy.getString(theAttributeName);
                        }
                        aString = UIUtilities.formatTime(aString);
                    } else if (theType==1) {
                        // Numeric types 1, 2, 5, 6, 3 and 4 read double, float, unsigned 16-bit,
                        // unsigned 32-bit, signed 16-bit and signed 32-bit arrays. Multiple values
                        // are joined with a backslash, so {0.5, 0.5} gives "0.5\0.5"; a null or
                        // empty array leaves "".
                        double[] anAttributesValues;
                        anAttributesValues = aDDObjectProxy.getDOUBLEArray(theAttributeName);
                        if (anAttributesValues != null) {
                            int anAttributesValuesLength = anAttributesValues.length;
                            if (anAttributesValuesLength >= 1) {
                                aString = String.valueOf(anAttributesValues[0]);
                                for (int i=1;i<anAttributesValuesLength;i++) {
                                    aString += "\\"+String.valueOf(anAttributesValues[i]);
                                }
                            }
                        }
                    } else if (theType==2) {
                        float[] anAttributesValues = aDDObjectProxy.getFLOATArray(theAttributeName);
                        if (anAttributesValues != null) {
                            int anAttributesValuesLength = anAttributesValues.length;
                            if (anAttributesValuesLength >= 1) {
                                aString = String.valueOf(anAttributesValues[0]);
                                for (int i=1;i<anAttributesValuesLength;i++) {
                                    aString += "\\"+String.valueOf(anAttributesValues[i]);
                                }
                            }
                        }
                    } else if (theType==5) {
                        // Type 5 is the only numeric type that can read by tag as well as by name.
                        if (theGroup>0 &&
                                theElement>0) {
                            int[] anAttributesValues;
                            anAttributesValues = aDDObjectProxy.getUINT16Array(theGroup,theElement);
                            if (anAttributesValues != null) {
                                int anAttributesValuesLength = anAttributesValues.length;
                                if (anAttributesValuesLength >= 1) {
                                    aString = String.valueOf(anAttributesValues[0]);
                                    for (int i=1;i<anAttributesValuesLength;i++) {
                                        aString += "\\"+String.valueOf(anAttributesValues[i]);
                                    }
                                }
                            }
                        } else {
                            int[] anAttributesValues;
                            anAttributesValues = aDDObjectProxy.getUINT16Array(theAttributeName);
                            if (anAttributesValues != null) {
                                int anAttributesValuesLength = anAttributesValues.length;
                                if (anAttributesValuesLength >= 1) {
                                    aString = String.valueOf(anAttributesValues[0]);
                                    for (int i=1;i<anAttributesValuesLength;i++) {
                                        aString += "\\"+String.valueOf(anAttributesValues[i]);
                                    }
                                }
                            }
                        }
                    } else if (theType==6) {
                        long[] anAttributesValues;
                        anAttributesValues = aDDObjectProxy.getUINT32Array(theAttributeName);
                        if (anAttributesValues != null) {
                            int anAttributesValuesLength = anAttributesValues.length;
                            if (anAttributesValuesLength >= 1) {
                                aString = String.valueOf(anAttributesValues[0]);
                                for (int i=1;i<anAttributesValuesLength;i++) {
                                    aString += "\\"+String.valueOf(anAttributesValues[i]);
                                }
                            }
                        }
                    } else if (theType==3) {
                        int[] anAttributesValues;
                        anAttributesValues = aDDObjectProxy.getINT16Array(theAttributeName);
                        if (anAttributesValues != null) {
                            int anAttributesValuesLength = anAttributesValues.length;
                            if (anAttributesValuesLength >= 1) {
                                aString = String.valueOf(anAttributesValues[0]);
                                for (int i=1;i<anAttributesValuesLength;i++) {
                                    aString += "\\"+String.valueOf(anAttributesValues[i]);
                                }
                            }
                        }
                    } else if (theType==4) {
                        long[] anAttributesValues;
                        anAttributesValues = aDDObjectProxy.getINT32Array(theAttributeName);
                        if (anAttributesValues != null) {
                            int anAttributesValuesLength = anAttributesValues.length;
                            if (anAttributesValuesLength >= 1) {
                                aString = String.valueOf(anAttributesValues[0]);
                                for (int i=1;i<anAttributesValuesLength;i++) {
                                    aString += "\\"+String.valueOf(anAttributesValues[i]);
                                }
                            }
                        }
                    } else {
                        // Any other type, including -1 for unmapped names, reads the value as a
                        // string by name.
                        aString = aDDObjectProxy.getString(theAttributeName);
                    }
                }
            }
            // A null read is shown as "".
            return ((aString != null) ? aString : "");
        } catch (Exception anException) {
            // A failed read returns the attribute name itself, so an unknown field shows its own
            // name; it is logged at info level.
            logger.info("getTextField: field not found: "+theAttributeName);
            return theAttributeName;
        }
    }
    
    /**
     * Returns the display value of the named field of a study synopsis.
     */
    public static String getTextField(StudySynopsis theStudy,
    String theTextField) {
        // Matching ignores case; theTextField and theStudy must be non-null.
        if (theTextField.equalsIgnoreCase("PatientName")) {
            return formatDICOMPersonName(theStudy.getDicomPatientName());
        }
        
        if (theTextField.equalsIgnoreCase("PatientMRN") ||
                theTextField.equalsIgnoreCase("PatientID")) {
            return theStudy.getPatientId();
        }
        
        if (theTextField.equalsIgnoreCase("IPID") ||
                theTextField.equalsIgnoreCase("PtIDIssuer")) {
            return ((theStudy.getPtIdIssuer() != null) ? theStudy.getPtIdIssuer() : "");
        }
        
        if (theTextField.equalsIgnoreCase("PatientBirthdate")) {
            if (theStudy.getPatientBirthDate() != null) {
                return UIUtilities.formatDate(theStudy.getPatientBirthDate());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("AccessionNumber")) {
            return theStudy.getAccessionNumber();
        }
        
        
        if (theTextField.equalsIgnoreCase("Modality")) {
            return StudySummaryHelper.getSeriesModalitiesString(theStudy);
        }
        
        if (theTextField.equalsIgnoreCase("ReferPhysician")) {
            return formatDICOMPersonName(theStudy.getReferPhysician(), false);
        }
        
        if (theTextField.equalsIgnoreCase("PatientSex")) {
            return getFormattedSex(theStudy.getPatientSex());
        }
        
        if (theTextField.equalsIgnoreCase("StudyUID") ||
                theTextField.equalsIgnoreCase("StudyInstanceUID")) {
            return theStudy.getStudyInstanceUid();
        }
        
        if (theTextField.equalsIgnoreCase("StudyDate")) {
            // Date and time both come from the single StudyDateTime value, formatted differently.
            if (theStudy.getStudyDateTime() != null) {
                return UIUtilities.formatDate(theStudy.getStudyDateTime());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("StudyTime")) {
            if (theStudy.getStudyDateTime() != null) {
                return UIUtilities.formatTime(theStudy.getStudyDateTime());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("StudyDescription")) {
            return formatDICOMTextString(theStudy.getStudyDescription());
        }
        
        // Unrecognized names are returned as given, so the display shows the field name.
        return theTextField;
    }
    
    /**
     * Returns the display value of the named field for the study, image set or image.
     */
    public static String getTextField(Study theStudy, 
        ReadOnlyImageSet theImageSet, 
        String theTextField,
        Image theImage,
        int theImageFrameNumber) 
    {
        // Same series derivation as getDICOMAttribute; a non-null image set must have an image at
        // element 0.
        Series theSeries;
        if (theImage != null) {
            theSeries = theImage.getOwner();
        } else if (theImageSet != null) {
            theSeries = theImageSet.getImageSetElement(0).getImage().getOwner();
        } else {
            theSeries = null;
        }
        
        // Names are checked in order, ignoring case, and the first match returns; several are
        // aliases, such as "IPID", "PtIDIssuer" and "IssuerOfPatientID". theTextField and theStudy
        // must be non-null.
        if (theTextField.equalsIgnoreCase("StudyIcon")) {
            return "";
        }
        
        if (theTextField.equalsIgnoreCase("PatientName")) {
            return formatDICOMPersonName(theStudy.getPatientName());
        }
        
        if (theTextField.equalsIgnoreCase("PatientMRN") ||
        theTextField.equalsIgnoreCase("PatientID")) {
            return theStudy.getPatientID();
        }
        
        if (theTextField.equalsIgnoreCase("IPID") ||
        theTextField.equalsIgnoreCase("PtIDIssuer") ||
        theTextField.equalsIgnoreCase("IssuerOfPatientID")) {
            String aPtIDIssuer = theStudy.getPtIDIssuer();
            return ((aPtIDIssuer != null) ? aPtIDIssuer : "");
        }
        
        if (theTextField.equalsIgnoreCase("PatientBirthdate")) {
            if (theStudy.getPatientBirthDate() != null) {
                return UIUtilities.formatDate(theStudy.getPatientBirthDate());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("AccessionNumber")) {
            return theStudy.getAccessionNumber();
        }
        
        // Institution comes from the study here, while getDICOMAttribute's institution tag reads
        // it from the series.
        if (theTextField.equalsIgnoreCase("Institution") ||
            "InstitutionName".equalsIgnoreCase(theTextField)) {
            return formatDICOMTextString(theStudy.getInstitution());
        }
        
        if (theTextField.equalsIgnoreCase("Lossless")) {
            return theStudy.getLosslessStatus();
        }
        
        if (theTextField.equalsIgnoreCase("Modality")) {
            return theStudy.getSeriesModalitiesString();
        }
        
        if (theTextField.equalsIgnoreCase("ReadingPhysician")) {
            return formatDICOMPersonName(theStudy.getReadingPhysician(), false);
        }
        
        if (theTextField.equalsIgnoreCase("ReferPhysician") ||
            "ReferringPhysicianName".equalsIgnoreCase(theTextField)) {
            return formatDICOMPersonName(theStudy.getReferPhysician(), false);
        }
        
        if (theTextField.equalsIgnoreCase("PatientAge")) {
            return formatDICOMTextString(theStudy.getPatientAge());
        }
        
        if (theTextField.equalsIgnoreCase("PatientSex")) {
            return getFormattedSex(theStudy.getPatientSex());
        }
        
        if (theTextField.equalsIgnoreCase("PatientWeight")) {
            return theStudy.getPatientWeight();
        }
        
        if (theTextField.equalsIgnoreCase("PatientSize")) {
            return theStudy.getPatientSize();
        }
        
        if (theTextField.equalsIgnoreCase("StudyUID") ||
        theTextField.equalsIgnoreCase("StudyInstanceUID")) {
            return theStudy.getStudyInstanceUID();
        }
        
        if (theTextField.equalsIgnoreCase("StudyDate")) {
            if (theStudy.getStudyDate() != null) {
                return UIUtilities.formatDate(theStudy.getStudyDate());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("StudyTime")) {
            if (theStudy.getStudyTime() != null) {
                return UIUtilities.formatTime(theStudy.getStudyTime());
            } else {
                return "";
            }
        }
        
        // Image fields need a non-null image; otherwise they fall through to the generic lookup at
        // the end, which gives "" without an image.
        if (theTextField.equalsIgnoreCase("ImageDate") && (theImage != null)) {
            if (theImage.getImageDate() != null) {
                return UIUtilities.formatDate(theImage.getImageDate());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("ImageTime") && (theImage != null)) {
            if (theImage.getImageTime() != null) {
                return UIUtilities.formatTime(theImage.getImageTime());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("ImageNumber") && (theImage != null)) {
            return theImage.getImageNumber();
        }
        if (theTextField.equalsIgnoreCase("CADMarkings") && (theImage != null)) {
            String aCount = "NO CAD AVAILABLE";
            MarkingsAndFindings markingsAndFindings = theImage.getCADMarkingsAndFindings();
            if (markingsAndFindings != null) {
                int findingCount = markingsAndFindings.getCADMarkingsCount();
                if (findingCount > 0) {
                    aCount = Integer.toString(findingCount);
                } else {
                    aCount = "NONE";
                }
            }
            return aCount;
        }
        
        if (theTextField.equalsIgnoreCase("StudyDescription")) {
            return formatDICOMTextString(theStudy.getStudyDescription());
        }
        if (theTextField.equalsIgnoreCase("Gap")) {
            return " | ";
        }
        if (theTextField.equalsIgnoreCase("StudyIcon")) {
            return "";
        }
        if (theTextField.equalsIgnoreCase("SeriesNumber") && (theImageSet != null)) {
            if (theImageSet.getImageSetNumber() != null) {
                int aSubsetNumber = theImageSet.getImageSubsetNumber();
                if (aSubsetNumber > 0) {
                    return "S"+theImageSet.getImageSetNumber().replace('^',' ').trim()+"."+ theImageSet.getImageSubsetNumber();
                } else {
                    return "S"+theImageSet.getImageSetNumber().replace('^',' ').trim();
                }
            } else {
                return "";
            }
        }
        // The image set description is used here, while getDICOMAttribute's series description tag
        // reads the series.
        if (theTextField.equalsIgnoreCase("SeriesDescription") && (theImageSet != null)) {
            return formatDICOMTextString(theImageSet.getImageSetDescription());
        }
        
        // Series date and time give "" when no series can be derived.
        if (theTextField.equalsIgnoreCase("SeriesTime")) {
            if ((theSeries != null) && 
            (theSeries.getSeriesTime() != null)) {
                return UIUtilities.formatTime(theSeries.getSeriesTime());
            } else {
                return "";
            }
        }
        
        if (theTextField.equalsIgnoreCase("SeriesDate")) {
            if ((theSeries != null) && 
            (theSeries.getSeriesDate() != null)) {
                return UIUtilities.formatDate(theSeries.getSeriesDate());
            } else {
                return "";
            }
        }
        
        try {
            String aString = "";
            int aGroup = -1;
            int anElement = -1;
            // Group and element -1 never match getDICOMAttribute's tag pairs, so only its name and
            // key checks, such as "MammoViewCode", and the name-based typed read can apply. The
            // field name serves as both key and attribute name.
            aString = ClientDisplayUtils.getDICOMAttribute(theStudy,
                theImageSet, 
                aGroup, 
                anElement,
                theTextField, // Pass the key to see if special processing needs to happen
                theTextField, //  Use the field name
                theImage,
                theImageFrameNumber);
            return ((aString != null) ? aString : "");
        } catch (Exception anException) {
            // On failure the field name is returned, as in getDICOMAttribute.
            logger.info("getTextField: field not found: "+theTextField);
            return theTextField;
        }
    }
    
    /**
     * Returns the display name of the given status code.
     */
    public static String getStatusName(String theStatusID) 
    {
        String aStatusString = "";
        
        // Comparison is case-sensitive, so "fi" is not "Final". Unknown codes are wrapped in
        // dashes: "XX" gives "-XX-", and null gives "-null-".
        if ("DI".equals(theStatusID)) {
            aStatusString = "Read";
        } else if ("PR".equals(theStatusID)) {
            aStatusString = "Preliminary";
        } else if ("FI".equals(theStatusID)) {
            aStatusString = "Final";
        } else if ("UR".equals(theStatusID)) {
            aStatusString = "Unread";
        } else if ("UV".equals(theStatusID)) {
            aStatusString = "Unverified";
        } else if ("SC".equals(theStatusID)) {
            aStatusString = "Scheduled";
        } else if ("OR".equals(theStatusID)) {
            aStatusString = "Ordered";
        } else {
            aStatusString = "-"+theStatusID+"-";
        }
        return aStatusString;
    }
    
    /**
     * Returns the login of the current user as reported by the server, or null.
     */
    public static String getCurrentUserNameFromServer(String theServerURL)
    {
        // The client is obtained from the shared cache outside the try, so exceptions there
        // propagate; failures from getCurrentUser are logged and give null.
        AccessControlServiceClient aClient = 
            WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
        try {
            User aUser = aClient.getCurrentUser();
            if (aUser == null)
            {
                return null;
            }
            return aUser.getLogin();
        } catch (Exception theException) {
            logger.error("Exception caught while getting the User List", theException);
            return null;
        }
    }
    
    /**
     * getCurrentUserNameFromList (authenticatedUserNamePattern, userNameList)
     */
    public static String getCurrentUserNameFromList(
    String theAuthenticatedUserNamesPattern,
    Vector<String> theUserNameList)
    {
        // do
        // - match current user name 
        // - to the user name pattern
        // - if single match is found
        // return match (username) otherwise return null
       
        for (Enumeration<String> elements = theUserNameList.elements(); elements.hasMoreElements();)
        {
            // Returns the first matching entry in list order, even when later entries also match;
            // no match or an empty list gives null. The list must be non-null.
            String anAuthenticatorName = elements.nextElement();
            if (isUserMatchingAuthenticatedUser(anAuthenticatorName,
                theAuthenticatedUserNamesPattern))
            {
                return anAuthenticatorName;
            }
        }
        
        // No match
        return null;
    }
    
    /**
     * Returns true if the item equals the authenticated user name, ignoring case.
     */
    public static boolean isUserMatchingAuthenticatedUser(
        String theCurrentItemString,
        String theAuthenticatedUserNamesPattern)
    {
        // Case-insensitive equality, not a regular-expression match: "jdoe" matches "JDoe" but not
        // "jd.*". A null pattern gives false; a null item throws NullPointerException.
        return theCurrentItemString.equalsIgnoreCase(theAuthenticatedUserNamesPattern);
    }
}
