/*
 * Shows every DICOM attribute of one image in a filterable four-column table inside its own
 * window, with a header above it that summarises the patient, study and series. The constructor
 * builds the table, its row sorter, the search field and the header. initAndShow then shows the
 * window and starts a daemon loader thread that walks the image's DICOM element tree. The loader
 * collects patient, study and series values from the study model into itsPDEFields and inserts two
 * placeholder elements if they are absent. It then emits one row per element, using the collected
 * value for tags that QCModelOperationsUtil reports as PDE tags. Rows reach the model through
 * SwingUtilities.invokeLater, so the table fills on the event thread while loading goes on.
 */
package com.torvodor.dicom;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMElement;
import com.torvodor.dicomproxy.DICOMObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.GradientInfoPanel;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;
import com.zennerel.pacs.services.StudyComments;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Window that has to be built and then shown through initAndShow, which starts the loading;
 * constructing it alone leaves the table empty.
 */
public class DicomAttributeWindow extends JFrame {

    /**
     * Shared window icon, loaded once when the class is initialised.
     */
    private static final Image HEADER_ICON_IMAGE = LoadImages
            .getImage("v6appicon.png").getImage();
    private static final long serialVersionUID = -6485322637884489377L;
    /**
     * Placeholder text of the search field; the filter listener compares the field's text against
     * it to tell the placeholder from a real query.
     */
    private static final String ENTER_VALUE_TO_SEARCH = "Enter value to search";
    /**
     * Values keyed by "0xGGGG,0xEEEE" with lowercase hex group and element. emitDataToJTable fills
     * it on the loader thread, and emitTableDataRow reads it back on the same thread for PDE tags.
     */
    private Hashtable<String, String> itsPDEFields = new Hashtable<String, String>();
    /**
     * Image whose attributes are listed; the constructor reaches its series and study through
     * getOwner.
     */
    private final com.torvodor.study.model.Image itsImage;
    /**
     * Viewer-supplied label shown in the header and passed to the loader; it may be null, blank or
     * the text "null", and each consumer normalises it itself.
     */
    private final String itsSeriesNumber;
    private final String itsImageNumber;
    private DicomTagViewerDataModel itsDicomTagViewerDataModel;
    private JDataTable itsTable;
    private RoundedTextField itsSearchTextField;
    private static final Logger itsLogger = Logger
            .getLogger(DicomAttributeWindow.class);

    public DicomAttributeWindow(final com.torvodor.study.model.Image theImage,
            final String theSeriesNumber, final String theImageNumber) {
        itsImage = theImage;
        itsSeriesNumber = theSeriesNumber;
        itsImageNumber = theImageNumber;
        // The model has to exist before the table and before initColumns, which reads each
        // column's width from it by index.
        itsDicomTagViewerDataModel = new DicomTagViewerDataModel();
        itsTable = new JDataTable(itsDicomTagViewerDataModel);
        initColumns();
        itsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Font size comes from the user's preference and is clamped to 8..26 points.
        itsTable.setFont(getDicomAttributeViewerFontBasedOnPreference());
        this.setIconImage(HEADER_ICON_IMAGE);
        final DataPanel aDataPanel = new DataPanel();
        aDataPanel.setLayout(new BorderLayout());
        final JScrollPane aJScrollPane = new JScrollPane(itsTable);
        aDataPanel.add(aJScrollPane, BorderLayout.CENTER);
        getContentPane().add(aDataPanel, BorderLayout.CENTER);
        aJScrollPane.setPreferredSize(new Dimension(1024, 800));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // This sorter is used only for filtering. isSortable returns false for every column, so
        // clicking a header never reorders rows, and rows keep element-tree order while the search
        // filter hides or shows them.
        final TableRowSorter<DicomTagViewerDataModel> aSorter = new TableRowSorter<DicomAttributeWindow.DicomTagViewerDataModel>(
                itsDicomTagViewerDataModel) {
            @Override
            public boolean isSortable(final int theColumn) {
                return false;
            }
        };
        itsTable.setRowSorter(aSorter);
        itsSearchTextField = new RoundedTextField(ENTER_VALUE_TO_SEARCH);
        // Selecting all text on focus means the first keystroke replaces the placeholder or the
        // previous query instead of appending to it.
        itsSearchTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(final FocusEvent theE) {
            }

            @Override
            public void focusGained(final FocusEvent theE) {
                itsSearchTextField.selectAll();
            }
        });
        // Each time the window regains focus, the search field takes the focus with its text
        // selected, so a new query can be typed at once.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(final WindowEvent theE) {
                itsSearchTextField.requestFocusInWindow();
                itsSearchTextField.selectAll();
            }
        });
        itsSearchTextField.setPreferredSize(new Dimension(30, 25));
        // Every edit of the field's document rebuilds the sorter's row filter.
        itsSearchTextField.getDocument().addDocumentListener(
                new SearchFieldDocumentListener(itsSearchTextField, aSorter));
        // Header data comes from the image's series and that series' study; the header's title
        // line also becomes the window title.
        final Series aSeries = itsImage.getOwner();
        final DICOMDataViewHeader aGradientInfoPanel = new DICOMDataViewHeader(
                aSeries.getOwner(), aSeries.getSeriesDescription(),
                itsSeriesNumber, itsImageNumber);
        aGradientInfoPanel.setPreferredSize(new Dimension(50, 150));
        aDataPanel.add(aGradientInfoPanel, BorderLayout.NORTH);
        // The search field sits at the bottom of the header, directly above the table.
        aGradientInfoPanel.add(itsSearchTextField, BorderLayout.SOUTH);
        this.setTitle(aGradientInfoPanel.getTitleString());
    }

    /**
     * Reads the font size preference with a default of 15 and falls back to 15 if the lookup
     * throws, then clamps the result to 8..26. For example, a stored 30 gives 26 and a stored 5
     * gives 8.
     */
    private Font getDicomAttributeViewerFontBasedOnPreference() {
        int dicomAttributeFontSize = 0;
        try {
            dicomAttributeFontSize = PreferenceManager.getInstance()
                    .getPreferenceAsInt("dicomAttributeFontSize", 15);
        } catch (final Exception anEx) {
            dicomAttributeFontSize = 15;
        }
        if (dicomAttributeFontSize < 8) {
            dicomAttributeFontSize = 8;
        }
        if (dicomAttributeFontSize > 26) {
            dicomAttributeFontSize = 26;
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, dicomAttributeFontSize);
    }

    /**
     * Header panel with a title line across the top and a bordered grid of patient and study
     * labels below it. All text is black when the ortho splash screen is enabled in the server
     * configuration and white otherwise.
     */
    private static class DICOMDataViewHeader extends GradientInfoPanel {

        private static final long serialVersionUID = 2586144851966967006L;
        private JTextField itsTitleTextFieldForString;
        private Color itsTextFieldColor;
        private boolean isOrthoEnabled;

        /**
         * Every label made through this override gets an 11-point plain default font; the title
         * line calls the superclass version directly and so keeps the superclass font.
         */
        @Override
        protected JTextField getTextFieldForString(final String thePatientInfo) {
            final JTextField aTextFieldForString = super
                    .getTextFieldForString(thePatientInfo);
            aTextFieldForString.setFont(WidgetFactory.getInstance()
                    .getDefaultFont(Font.PLAIN, 11));
            return aTextFieldForString;
        }

        /**
         * Returns the composed title line; the window reuses it as its frame title.
         */
        public String getTitleString() {
            return itsTitleTextFieldForString.getText();
        }

        public DICOMDataViewHeader(final Study theStudy,
                final String theSeriesDescription,
                String theViewerSeriesNumber, String theViewerImageNum) {
            setBorder(new EmptyBorder(5, 5, 5, 5));
            setLayout(new BorderLayout(0, 0));
            isOrthoEnabled = PreferenceManager.getInstance()
                    .getServerConfiguration().isOrthoSplashScreenEnabled();
            itsTextFieldColor = isOrthoEnabled ? Color.BLACK : Color.WHITE;
            // A blank value or the literal text "null" becomes an empty string, so the title reads
            // "Image " rather than "Image null" for such input; a null argument is left as it is.
            if (theViewerImageNum != null) {
                theViewerImageNum = theViewerImageNum.trim();
                if ((theViewerImageNum.length() == 0)
                        || "null".equals(theViewerImageNum)) {
                    theViewerImageNum = "";
                }
            }
            if (theViewerSeriesNumber != null) {
                theViewerSeriesNumber = theViewerSeriesNumber.trim();
                if ((theViewerSeriesNumber.length() == 0)
                        || "null".equals(theViewerSeriesNumber)) {
                    theViewerSeriesNumber = "";
                }
            }
            // Title format is "DICOM Attributes for <name>; <series description>; Series <n>,
            // Image <m>". For example, name "LAST^FIRST", series "AX T1", series 3 and image 12
            // give "DICOM Attributes for LAST FIRST; AX T1; Series 3, Image 12".
            final StringBuilder aString = new StringBuilder(128);
            aString.append("DICOM Attributes for ");
            aString.append(getPatientName(theStudy));
            aString.append("; ");
            aString.append(theSeriesDescription);
            aString.append("; Series ");
            aString.append(theViewerSeriesNumber);
            aString.append(", Image ");
            aString.append(theViewerImageNum);
            // Built through the superclass factory, so the title skips the 11-point font set by
            // the override.
            itsTitleTextFieldForString = super.getTextFieldForString(aString
                    .toString());
            itsTitleTextFieldForString.setForeground(itsTextFieldColor);
            add(itsTitleTextFieldForString, BorderLayout.NORTH);

            final JPanel aPanel = new JPanel();
            add(aPanel, BorderLayout.CENTER);
            // Grid of four columns with minimum widths of 220, 200, 200 and 100 pixels and four
            // 30-pixel rows. Labels are placed by gridx/gridy: row 0 holds name, IPID, MRN and
            // accession number (column 3); row 1 holds study date and description; row 2 holds
            // image and series description.
            final GridBagLayout aGbl_panel = new GridBagLayout();
            aGbl_panel.columnWidths = new int[] { 220, 200, 200, 100 };
            aGbl_panel.rowHeights = new int[] { 30, 30, 30, 30 };
            aGbl_panel.columnWeights = new double[] { 0.0, 0.0, 0.0,
                    Double.MIN_VALUE };
            aGbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0,
                    Double.MIN_VALUE };
            aPanel.setLayout(aGbl_panel);
            aPanel.setBorder(new EtchedBorder());
            // Patient name with "^" component separators replaced by spaces and outer whitespace
            // trimmed, the same conversion getPatientName applies for the title.
            final JTextField lblName = getTextFieldForString("Name : "
                    + com.torvodor.util.StringUtils.replace(theStudy.getPatientName(), "^", " ")
                            .trim());
            lblName.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_lblName = new GridBagConstraints();
            aGbc_lblName.insets = new Insets(5, 5, 5, 5);
            aGbc_lblName.anchor = GridBagConstraints.WEST;
            aGbc_lblName.gridx = 0;
            aGbc_lblName.gridy = 0;
            aPanel.add(lblName, aGbc_lblName);
            // The IPID label shows the study's getPtIDIssuer value as it is, including the text
            // "null" if the getter returns null.
            final JTextField aLablel_Ipid = getTextFieldForString("IPID : "
                    + theStudy.getPtIDIssuer());
            aLablel_Ipid.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_Labelpid = new GridBagConstraints();
            aGbc_Labelpid.anchor = GridBagConstraints.WEST;
            aGbc_Labelpid.insets = new Insets(5, 5, 5, 5);
            aGbc_Labelpid.gridx = 1;
            aGbc_Labelpid.gridy = 0;
            aPanel.add(aLablel_Ipid, aGbc_Labelpid);
            final JTextField aLabelMrn = getTextFieldForString("MRN : "
                    + theStudy.getPatientID());
            aLabelMrn.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelMrn = new GridBagConstraints();
            aGbc_LabelMrn.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelMrn.anchor = GridBagConstraints.WEST;
            aGbc_LabelMrn.gridx = 2;
            aGbc_LabelMrn.gridy = 0;
            aPanel.add(aLabelMrn, aGbc_LabelMrn);
            // Study date and time are formatted separately, with the viewer's default date format
            // and short time format, and joined with one space.
            final String aDateTimeString = DICOMDateFormat.format(
                    theStudy.getStudyDate(),
                    UIUtilities.getDefaultDateFormat())
                    + " "
                    + DICOMTimeFormat.format(theStudy.getStudyTime(),
                            UIUtilities.getDefaultShortTimeFormat());
            final JTextField aLabelStudyDate = getTextFieldForString("Study Date & Time : "
                    + aDateTimeString);
            aLabelStudyDate.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelStudyDate = new GridBagConstraints();
            aGbc_LabelStudyDate.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelStudyDate.anchor = GridBagConstraints.WEST;
            aGbc_LabelStudyDate.gridx = 0;
            aGbc_LabelStudyDate.gridy = 1;
            aPanel.add(aLabelStudyDate, aGbc_LabelStudyDate);
            final JTextField aLabelNewLabel_1 = getTextFieldForString("Study Description : "
                    + theStudy.getStudyDescription());
            aLabelNewLabel_1.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelNewLabel_1 = new GridBagConstraints();
            aGbc_LabelNewLabel_1.anchor = GridBagConstraints.WEST;
            aGbc_LabelNewLabel_1.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelNewLabel_1.gridx = 1;
            aGbc_LabelNewLabel_1.gridy = 1;
            aPanel.add(aLabelNewLabel_1, aGbc_LabelNewLabel_1);
            final JTextField aLabelAccessionNumber = getTextFieldForString("Accession Number : "
                    + theStudy.getAccessionNumber());
            aLabelAccessionNumber.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelAccessionNumber = new GridBagConstraints();
            aGbc_LabelAccessionNumber.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelAccessionNumber.anchor = GridBagConstraints.WEST;
            aGbc_LabelAccessionNumber.gridx = 3;
            aGbc_LabelAccessionNumber.gridy = 0;
            aPanel.add(aLabelAccessionNumber, aGbc_LabelAccessionNumber);
            // Same series and image numbers as the title, but joined with "," and no space, e.g.
            // "Series 3,Image 12".
            final StringBuilder anImageDescription = new StringBuilder(32);
            anImageDescription.append("Series ");
            anImageDescription.append(theViewerSeriesNumber);
            anImageDescription.append(",Image ");
            anImageDescription.append(theViewerImageNum);
            final JTextField aLabelNewLabel = getTextFieldForString("Image Description: "
                    + anImageDescription);
            aLabelNewLabel.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelNewLabel = new GridBagConstraints();
            aGbc_LabelNewLabel.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelNewLabel.anchor = GridBagConstraints.WEST;
            aGbc_LabelNewLabel.gridx = 0;
            aGbc_LabelNewLabel.gridy = 2;
            aPanel.add(aLabelNewLabel, aGbc_LabelNewLabel);
            final JTextField aLabelSeriesDescription = getTextFieldForString("Series Description : "
                    + theSeriesDescription);
            aLabelSeriesDescription.setForeground(itsTextFieldColor);
            final GridBagConstraints aGbc_LabelSeriesDescription = new GridBagConstraints();
            aGbc_LabelSeriesDescription.insets = new Insets(5, 5, 5, 5);
            aGbc_LabelSeriesDescription.anchor = GridBagConstraints.WEST;
            aGbc_LabelSeriesDescription.gridx = 1;
            aGbc_LabelSeriesDescription.gridy = 2;
            aPanel.add(aLabelSeriesDescription, aGbc_LabelSeriesDescription);
        }

        /**
         * Converts the stored name for display: "^" separators become spaces and the result is
         * trimmed, so "LAST^FIRST^" becomes "LAST FIRST".
         */
        private String getPatientName(final Study theStudy) {
            return com.torvodor.util.StringUtils.replace(theStudy.getPatientName(), "^", " ")
                    .trim();
        }
    }

    /**
     * Keeps the table filter in step with the search field. Each insert, removal or attribute
     * change in the field's document builds a fresh filter and installs it on the shared sorter.
     */
    private static class SearchFieldDocumentListener implements
            DocumentListener {

        private JTextField itsTextField;
        private TableRowSorter<DicomTagViewerDataModel> itsTableSorter;

        SearchFieldDocumentListener(final JTextField theSearchTextFiled,
                final TableRowSorter<DicomTagViewerDataModel> theTableRowSorter) {
            itsTextField = theSearchTextFiled;
            itsTableSorter = theTableRowSorter;
        }

        @Override
        public void insertUpdate(final DocumentEvent theE) {
            setNewDataFilter();

        }

        @Override
        public void removeUpdate(final DocumentEvent theE) {
            setNewDataFilter();
        }

        @Override
        public void changedUpdate(final DocumentEvent theE) {
            setNewDataFilter();
        }

        /**
         * While the field shows exactly the placeholder text, the current filter is kept.
         * Otherwise the text, prefixed with "^", is compiled as a case-insensitive regular
         * expression, so each query is a prefix match on some cell. An empty field gives "^",
         * which matches every row.
         */
        private void setNewDataFilter() {
            RowFilter<Object, Object> aRowFilter = null;
            // If current expression doesn't parse, don't update.
            try {
                final String aText = itsTextField.getText();
                if (ENTER_VALUE_TO_SEARCH.equals(aText)) {
                    // placeholder text shown, so the rows are left as they are
                }

                else {
                    // Example: typing "0x0028" keeps rows whose group, element, description or
                    // value begins with that text. Nested rows show their group as ">0x0028", so
                    // their group cell does not match, while typing ">" selects nested rows by
                    // group.
                    aRowFilter = new DICOMAttibuteFilter("^" + aText, true);
                    itsTableSorter.setRowFilter(aRowFilter);
                }
            } catch (final PatternSyntaxException theE) {
            }

        }
    }

    /**
     * Row filter that accepts a row when the compiled pattern is found in the string value of any
     * of columns 0 to 3.
     */
    private static class DICOMAttibuteFilter extends RowFilter<Object, Object> {

        /**
         * Columns tested by include, read from last to first; an index at or beyond the entry's
         * value count is skipped.
         */
        private static int[] itsColumns = new int[] { 0, 1, 2, 3 };

        /**
         * A single matcher is reset for each cell instead of building a new one per test.
         */
        private Matcher itsMatcher;

        DICOMAttibuteFilter(final String theRegex,
                final boolean theCaseInSensitiveFlag) {
            if (theCaseInSensitiveFlag) {
                itsMatcher = Pattern.compile(theRegex,
                        Pattern.CASE_INSENSITIVE).matcher("");
            } else {
                itsMatcher = Pattern.compile(theRegex)
                        .matcher("");
            }
        }

        /**
         * Tests one cell with find rather than matches, so together with the leading "^" this is a
         * prefix test; for example, "^pat" finds "Patient's Name" under CASE_INSENSITIVE.
         */
        protected boolean include(
                final Entry<? extends Object, ? extends Object> theValue,
                final int theIndex) {
            itsMatcher.reset(theValue.getStringValue(theIndex));
            return itsMatcher.find();
        }

        /**
         * Returns true at the first matching column, checked in the order Value, Description,
         * Element, Group; a row with no matching cell is hidden.
         */
        @Override
        public boolean include(
                final Entry<? extends Object, ? extends Object> theValue) {
            int aCount = theValue.getValueCount();
            if (itsColumns.length > 0) {
                for (int i = itsColumns.length - 1; i >= 0; i--) {
                    final int anIndex = itsColumns[i];
                    if (anIndex < aCount) {
                        if (include(theValue, anIndex)) {
                            return true;
                        }
                    }
                }
            } else {
                while (--aCount >= 0) {
                    if (include(theValue, aCount)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Shows the window first and then fills it from a background thread, so rows appear as they
     * are emitted. When there is no image, it shows a single message label instead.
     */
    public void initAndShow() {
        // One-element array so that the anonymous loader thread can write the flag the calling
        // thread waits on; both threads touch it only while holding the itsImage monitor.
        final boolean[] aLoaderStarted = new boolean[1]; // Set by the loader
                                                         // thread once started
        if (itsImage != null) {
            pack();
            setVisible(true);
            setAlwaysOnTop(true);
            // The caller takes a hold on the image before starting the loader and keeps it until
            // the loader has taken its own, so at least one hold exists during the handover.
            itsImage.grabInstance();
            final Thread aLoader = new Thread("DICOM Attribute Loader") {
                @Override
                public void run() {
                    try {
                        synchronized (itsImage) {
                            // The loader's own hold, released in the finally block after all rows
                            // are emitted or loading fails.
                            itsImage.grabInstance();
                            aLoaderStarted[0] = true; // Release it to continue
                            // with data population!
                            DicomAttributeWindow.this.itsImage.notify();
                        }
                        // Reading the DICOM object and emitting rows happen outside the lock, so
                        // the caller waiting above is released before the load itself runs.
                        final Series aSeries = itsImage.getOwner();
                        final Study aStudy = aSeries.getOwner();
                        emitDataToJTable(itsImage.getDICOMObject(), aStudy,
                                aSeries.getSeriesDescription(), itsSeriesNumber,
                                itsImageNumber, itsDicomTagViewerDataModel);
                    } catch (final IOException anException) {
                        itsLogger.error(
                                "Unable to format DICOM attributes for display",
                                anException);
                    } finally {
                        itsImage.freeInstance();
                    }
                }
            };
            // Daemon thread, so an unfinished load does not keep the JVM alive once the non-daemon
            // threads have ended.
            aLoader.setDaemon(true);
            // Holding the monitor while the thread starts means the loader's synchronized block
            // cannot run until the caller is inside wait, so the loader's notify cannot be missed.
            synchronized (itsImage) {
                aLoaderStarted[0] = false; // Will get set to true when the
                                           // loader runs
                aLoader.start(); // Start it up but the parent synch prevents it
                                 // from running yet
                while (!aLoaderStarted[0]) {
                    try {
                        itsImage.wait();
                    } catch (final InterruptedException anException) {
                        itsLogger.warn("Unexpected interrupt", anException);
                    }
                }
                // Once here, this means that the above wait notification
                // happened and its safe to free the grabbed instance early
                // because the
                // image loader normally frees the instance after it reads.
                itsImage.freeInstance();

            }
        } else {
            // Fallback content shown when there is no image to read.
            getContentPane().add(
                    new JLabel(
                            "The DICOM attributes for this image are not available."),
                    BorderLayout.CENTER);
            pack();
            setVisible(true);
            setAlwaysOnTop(true);
        }
    }

    /**
     * Collects the PDE attribute values of the study and series and fills
     * the table model with the DICOM elements.
     */
    private void emitDataToJTable(DICOMDataObjectProxy theDICOMObject,
            final Study theStudy, final String theSeriesDescription,
            String theViewerSeriesNum, String theViewerImageNum,
            final DicomTagViewerDataModel theDicomTagViewerDataModel)
            throws IOException {
        // Records whether the empty proxy below was made here, so the finally block frees only an
        // object this method owns and never the image's own DICOM object.
        boolean ddoObjectCreatedLocally = false;
        try {
            // With no DICOM object, a new empty proxy takes its place, so only the placeholder
            // elements added later produce rows. If creating it throws, the error is logged and
            // the object stays null.
            if (theDICOMObject == null) {
                try {
                    theDICOMObject = new ReadWritableDICOMDataObjectProxy();
                    ddoObjectCreatedLocally = true;
                } catch (DICOMProxyException anException) {
                    itsLogger.error(anException);
                    anException.printStackTrace();
                }
            }
            // Unlike the header, this method turns a blank or "null" series or image number into
            // null.
            if (theViewerImageNum != null) {
                theViewerImageNum = theViewerImageNum.trim();
                if ((theViewerImageNum.length() == 0)
                        || "null".equals(theViewerImageNum)) {
                    theViewerImageNum = null;
                }
            }
            if (theViewerSeriesNum != null) {
                theViewerSeriesNum = theViewerSeriesNum.trim();
                if ((theViewerSeriesNum.length() == 0)
                        || "null".equals(theViewerSeriesNum)) {
                    theViewerSeriesNum = null;
                }
            }

            // Patient-level values from the study model, keyed by tag. StringUtils.defaultString
            // turns a null getter result into "", so each of these keys is present with a non-null
            // value.
            itsPDEFields.put("0x0010,0x0010",
                    StringUtils.defaultString(theStudy.getPatientName()));
            itsPDEFields.put("0x0010,0x0020",
                    StringUtils.defaultString(theStudy.getPatientID()));
            itsPDEFields.put("0x0010,0x0021",
                    StringUtils.defaultString(theStudy.getPtIDIssuer()));
            itsPDEFields.put("0x0010,0x0030",
                    StringUtils.defaultString(theStudy.getPatientBirthDate()));
            itsPDEFields.put("0x0010,0x0040",
                    StringUtils.defaultString(theStudy.getPatientSex()));
            itsPDEFields
                    .put("0x0010,0x1010",
                            StringUtils.defaultString(theStudy.getPatientAge()));
            itsPDEFields.put("0x0010,0x1020",
                    StringUtils.defaultString(theStudy.getPatientSize()));
            itsPDEFields.put("0x0010,0x1030",
                    StringUtils.defaultString(theStudy.getPatientWeight()));
            itsPDEFields.put("0x0010,0x21c0",
                    StringUtils.defaultString(theStudy.getPregnancyStatus()));

            // Study-level values. The station name stored below under 0x0008,0x1010 may later be
            // replaced by the series' station name.
            itsPDEFields.put("0x0008,0x0050",
                    StringUtils.defaultString(theStudy.getAccessionNumber()));
            itsPDEFields
                    .put("0x0008,0x1030",
                            StringUtils.defaultString(theStudy
                                    .getStudyDescription()));
            itsPDEFields
                    .put("0x0008,0x0090",
                            StringUtils.defaultString(theStudy
                                    .getReferPhysician()));
            itsPDEFields.put("0x0020,0x0010",
                    StringUtils.defaultString(theStudy.getStudyID()));
            itsPDEFields.put("0x0008,0x0030",
                    StringUtils.defaultString(theStudy.getStudyTime()));
            itsPDEFields
                    .put("0x0008,0x1060",
                            StringUtils.defaultString(theStudy
                                    .getReadingPhysician()));
            itsPDEFields.put("0x0008,0x0020",
                    StringUtils.defaultString(theStudy.getStudyDate()));
            itsPDEFields.put("0x0008,0x0080",
                    StringUtils.defaultString(theStudy.getInstitution()));
            itsPDEFields
                    .put("0x0008,0x1010",
                            StringUtils.defaultString(theStudy.getStationName()));

            // Additional patient history is fetched only when the preferences report online mode.
            // A null result leaves that key absent, and any exception from the fetch is logged so
            // that the rest of the table still loads.
            if (PreferenceManager.getInstance().isOnline()) {
                try {
                    final StudyComments aStudyComments = AddStudyComments
                            .getStudyComments(theStudy.getStudyInstanceUID());
                    if (aStudyComments != null) {
                        itsPDEFields
                                .put("0x0010,0x21b0",
                                        StringUtils.defaultString(aStudyComments
                                                .getAdditionalPatientHistory()));
                    }
                } catch (final Exception ex) {
                    itsLogger.error("AddStudyComments.getStudyComments exception", ex);
                }
            }

            // Series-level values come from the image's own series, not from the parameters.
            final Series aSeries = itsImage.getOwner();
            itsPDEFields.put("0x0020,0x000e",
                    StringUtils.defaultString(aSeries.getSeriesInstanceUID()));
            itsPDEFields.put("0x0008,0x0021",
                    StringUtils.defaultString(aSeries.getSeriesDate()));
            itsPDEFields.put("0x0008,0x0031",
                    StringUtils.defaultString(aSeries.getSeriesTime()));
            itsPDEFields.put("0x0008,0x0060",
                    StringUtils.defaultString(aSeries.getModality()));
            itsPDEFields.put("0x0008,0x0070",
                    StringUtils.defaultString(aSeries.getManufacturer()));
            itsPDEFields.put("0x0008,0x1070",
                    StringUtils.defaultString(aSeries.getOperatorName()));
            itsPDEFields.put("0x0008,0x103e",
                    StringUtils.defaultString(aSeries.getSeriesDescription()));
            itsPDEFields.put("0x0018,0x5100",
                    StringUtils.defaultString(aSeries.getPatientPosition()));
            itsPDEFields.put("0x0020,0x0011",
                    StringUtils.defaultString(aSeries.getSeriesNumber()));
            itsPDEFields.put("0x0020,0x1040",
                    StringUtils.defaultString(aSeries.getPositionReference()));
            // The series station name replaces the study one only when it is neither null nor
            // empty.
            final String aStationName = aSeries.getStationName();
            if (!com.torvodor.util.StringUtils.isNullOrEmpty(aStationName)) {
                itsPDEFields.put("0x0008,0x1010",
                        StringUtils.defaultString(aStationName));
            }

            // Frame of reference UID is stored only when present and without defaultString,
            // because Hashtable.put rejects a null value.
            if (aSeries.getFrameOfRefUID() != null) {
                itsPDEFields.put("0x0020,0x0052", aSeries.getFrameOfRefUID());
            }

            itsPDEFields.put("0x0020,0x000d",
                    StringUtils.defaultString(theStudy.getStudyInstanceUID()));
            // Runs only after every key is stored, because emitTableDataRow reads itsPDEFields
            // while it emits the rows.
            emitTableModel(theDICOMObject, theStudy, theSeriesDescription,
                    theViewerSeriesNum, theViewerImageNum, itsPDEFields,
                    theDicomTagViewerDataModel);
        } finally {
            if (ddoObjectCreatedLocally && (theDICOMObject != null)) {
                theDICOMObject.freeInstance();
            }
        }
    }

    /**
     * Gets the element tree from the DICOM object and makes sure the two placeholders exist, then
     * emits all rows starting at depth 0. Any exception is logged here and not passed on, so a
     * failed read keeps whatever rows were already emitted.
     */
    private void emitTableModel(final DICOMDataObjectProxy theDICOMObject,
            final Study theStudy, final String theSeriesDescription,
            final String theViewerSeriesNum, final String theViewerImageNum,
            final Hashtable<String, String> theItspdefields,
            final DicomTagViewerDataModel theDicomTagViewerDataModel) {
        try {
            final List<DICOMElement> aDicomObjectList = theDICOMObject
                    .getAllDICOMElements();

            /*
             * Adding "0x0010,0x1020",
             * "Patient's Size" and 
             * "0x0010,0x21b0" "Additional Patient History" fields so that they
             * get added for any study which doesn't have it yet.
             */
            addDicomElementToList("Patient's Size", 0x0010, 0x1020,
                    aDicomObjectList);
            addDicomElementToList("Additional Patient History", 0x0010, 0x21b0,
                    aDicomObjectList);

            // Top-level call: depth 0 with the flag true, so the first nested level counts as one
            // level deeper.
            emitTableDataRows(theDICOMObject, aDicomObjectList, 0, true,
                    theDicomTagViewerDataModel);
        } catch (final Exception anException) {
            itsLogger.error(anException);
        }
    }

    /**
     * Inserts an empty element for the given tag, keeping ascending group/element order, unless
     * that tag is already in the list. The counter is advanced before each comparison and stepped
     * back at the first element that must come after the new one, so it ends up as that element's
     * position. If no such element exists, the counter equals the list size and the element is
     * appended. Non-DICOMElement entries such as nested lists count toward the position but are
     * never compared.
     */
    private void addDicomElementToList(String theAttributeName,
            int theGroupNumber, int theElementNumber,
            List<DICOMElement> theDicomObjectList) {
        int aDICOMElementIndex = 0;
        DICOMElement aDICOMElement = null;
        // Placeholder with an empty value; when the tag is a PDE tag, the row shows the value
        // collected in itsPDEFields instead.
        final DICOMElement aDICOMElementToAdd = new DICOMElement(
                theAttributeName, "", null, 0, theGroupNumber,
                theElementNumber);

        // Example: for (0x0010,0x1020) in [(0008,0020), (0010,0010), (0010,0030), (0018,0050)],
        // the counter reaches 4 at (0018,0050), drops back to 3, and the element is inserted
        // before it.
        for (final Object aObject : theDicomObjectList) {
            aDICOMElementIndex += 1;
            if (aObject instanceof DICOMElement) {
                aDICOMElement = (DICOMElement) aObject;
                if (theGroupNumber <= aDICOMElement.getGroup()) {
                    if (theGroupNumber == aDICOMElement.getGroup()) {
                        if (theElementNumber <= aDICOMElement.getElement()) {
                            if (theElementNumber == aDICOMElement.getElement()) {
                                return;
                            } else {
                                aDICOMElementIndex -= 1;
                                break;
                            }
                        }
                    } else {
                        aDICOMElementIndex -= 1;
                        break;
                    }
                }
            }
        }
        theDicomObjectList.add(aDICOMElementIndex, aDICOMElementToAdd);
    }

    /**
     * Walks the element tree: each element becomes a row and each nested list is walked
     * recursively. The flag alternates at every nesting step, and depth grows only when a list is
     * entered from a level where the flag is true. From depth 0 and true, a top-level sequence is
     * walked at depth 1 with false, each of its items at depth 1 with true, and a sequence inside
     * such an item at depth 2. So a row inside an item of a top-level sequence shows one ">".
     */
    private void emitTableDataRows(final DICOMObjectProxy theDICOMObject,
            final List<DICOMElement> theDataList, final int theSequenceDepth,
            final boolean theListIsSequenceItem,
            final DicomTagViewerDataModel theDicomTagViewerDataModel)
            throws IOException {
        int anItemIndex = 0;
        for (final Object anObject : theDataList) {
            if (anObject instanceof DICOMElement) {
                emitTableDataRow((DICOMElement) anObject, theSequenceDepth,
                        theDicomTagViewerDataModel);
            } else if (anObject instanceof List) {
                if (theListIsSequenceItem) {
                    itsLogger
                            .debug("*** Start of embedded DICOM object list (Sequence) ***");
                } else {
                    itsLogger
                            .debug("*** Start of embedded DICOM object list (Sequence) ***");
                }
                emitTableDataRows(theDICOMObject, (List<DICOMElement>) anObject,
                        theListIsSequenceItem ? theSequenceDepth + 1
                                : theSequenceDepth, !theListIsSequenceItem,
                        theDicomTagViewerDataModel);
                if (theListIsSequenceItem) {
                    itsLogger
                            .debug("*** End of embedded DICOM object list (Sequence) ***");
                } else {
                    itsLogger
                            .debug("*** End of embedded DICOM object (Sequence Item at index "
                                    + anItemIndex + ") ***");
                }
            }
        }
    }

    /**
     * Adds a table row for the element; the value of a PDE tag is taken from
     * the collected PDE fields.
     * 
     * @param theDICOMElement
     * @param theSequenceDepth
     * @param theDicomTagViewerDataModel
     * @throws IOException
     */
    private void emitTableDataRow(final DICOMElement theDICOMElement,
            final int theSequenceDepth,
            final DicomTagViewerDataModel theDicomTagViewerDataModel)
            throws IOException {
        // The printable group serves both as part of the PDE lookup key and as the Group cell,
        // which may gain a ">" prefix below.
        String aGroup = theDICOMElement.getPrintableGroup();
        final String anElement = theDICOMElement.getPrintableElement();
        final String aDescription = theDICOMElement.getName();
        String aValue = theDICOMElement.getPrintableValue();
        // For tags that QCModelOperationsUtil reports as PDE tags, given as four-digit uppercase
        // hex such as "0010" and "1020", the element's own value is replaced by the collected one.
        // The key joins the printable group and element, each lowercased and trimmed, with a
        // comma; a tag with no entry gets a null value.
        if (QCModelOperationsUtil.isPDETag(
                String.format("%04X", theDICOMElement.getGroup()),
                String.format("%04X", theDICOMElement.getElement()))) {
            aValue = itsPDEFields.get(aGroup.toLowerCase().trim() + ","
                    + anElement.toLowerCase().trim());
        }
        // The ">" prefix is added after the lookup so the key uses the bare group. At depth 2, a
        // group G is shown as ">>G", and the builder's capacity is exactly prefix length plus
        // group length.
        if (theSequenceDepth > 0) {
            // Now we need to add the embedded data identifier double arrow
            // symbols (Ok, they are only single arrows!)
            final StringBuilder aString = new StringBuilder(theSequenceDepth
                    + aGroup.length());
            for (int anIndex = 0; anIndex < theSequenceDepth; anIndex++) {
                aString.append(">");
            }
            aString.append(aGroup);
            aGroup = aString.toString();
        }
        theDicomTagViewerDataModel.addData(aGroup, anElement, aDescription,
                aValue);
    }

    /**
     * Applies the column widths of the data model to the table columns.
     */
    private void initColumns() {
        final TableColumnModel aColumnModel = itsTable.getColumnModel();
        for (int aColumnIndex = 0; aColumnIndex < itsTable.getColumnCount(); aColumnIndex++) {
            final TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
            final int aWidth = itsDicomTagViewerDataModel
                    .getWidth(aColumnIndex);
            // A width of -1 from the model means no width is configured, so the table's default
            // width is kept.
            if (aWidth != -1) {
                aColumn.setWidth(aWidth);
                aColumn.setPreferredWidth(aWidth);
            }
        }
    }

    /**
     * Append-only table model of DicomDataElement rows with four String columns described by
     * itsColumnMetaData, indexed 0 group, 1 element, 2 description and 3 value.
     */
    private static class DicomTagViewerDataModel extends AbstractTableModel {

        private static final long serialVersionUID = -8529948089773492901L;
        private final static int VALUECOLUMNINDEX = 3;
        private final static int DESCRIPTIONCOLUMNINDEX = 2;
        private final static int ELEMENTCOLUMNINDEX = 1;
        private final static int GROUPCOLUMNINDEX = 0;
        /**
         * Row storage; addData appends to it only from tasks run on the event thread.
         */
        private Vector<DicomDataElement> itsData = new Vector<DicomDataElement>();
        private Vector<TableColumnMetaData> itsColumnMetaData = new Vector<TableColumnMetaData>();

        private DicomTagViewerDataModel() {
            TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData(
                    "Group", JLabel.CENTER, String.class);
            aTableColumnMetaData.setWidth(130);
            aTableColumnMetaData.setHidable(false);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData("Element",
                    JLabel.CENTER, String.class);
            aTableColumnMetaData.setWidth(130);
            aTableColumnMetaData.setHidable(false);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData("Description",
                    JLabel.LEFT, String.class);
            aTableColumnMetaData.setWidth(350);
            aTableColumnMetaData.setHidable(false);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData("Value",
                    JLabel.LEFT, String.class);
            aTableColumnMetaData.setWidth(450);
            aTableColumnMetaData.setHidable(false);
            itsColumnMetaData.add(aTableColumnMetaData);
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(final int theColumnIndex) {
            // Indices outside 0..3 fall back to AbstractTableModel's default column class, Object.
            Class<?> aColumnClass = super.getColumnClass(theColumnIndex);
            if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
                aColumnClass = itsColumnMetaData.get(theColumnIndex)
                        .getColumnClass();
            }

            return aColumnClass;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(final int theColumnIndex) {
            // Indices outside 0..3 fall back to AbstractTableModel's spreadsheet-style name (A, B,
            // ...).
            String aColumnName = super.getColumnName(theColumnIndex);
            if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
                final TableColumnMetaData aTableColumnMetaData = itsColumnMetaData
                        .get(theColumnIndex);
                aColumnName = aTableColumnMetaData.getColumnName();
            }

            return aColumnName;
        }

        /**
         * Returns the configured width from the column metadata with no bounds check, so callers
         * pass indices below getColumnCount, as initColumns does.
         */
        public int getWidth(final int theColumnIndex) {
            final TableColumnMetaData aTableColumnMetaData = itsColumnMetaData
                    .get(theColumnIndex);
            return aTableColumnMetaData.getWidth();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            return itsData.size();
        }

        /**
         * Builds the row on the calling thread, but the row is not counted by getRowCount until
         * the queued task runs. Each row fires a full data-changed event, so the table and the
         * current filter refresh after every added row.
         */
        public void addData(String theGroup, final String theElement,
                final String theDescription, final String theValue) {
            final DicomDataElement aDicomData = new DicomDataElement(theGroup, theElement, theDescription, theValue);
            // The loader thread calls this; the row is added and announced on the event thread,
            // where the table and its sorter read the model.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    itsData.add(aDicomData);
                    fireTableDataChanged();
                }
            });
        }

        @Override
        public int getColumnCount() {
            return itsColumnMetaData.size();
        }

        @Override
        public Object getValueAt(final int theRowIndex, final int theColumnIndex) {
            // Vector.get throws for an out-of-range row, so only indices below getRowCount are
            // valid; an unknown column yields "".
            final DicomDataElement aDicomData = itsData.get(theRowIndex);
            if (aDicomData != null) {
                if (theColumnIndex == GROUPCOLUMNINDEX) {
                    return aDicomData.getGroup();
                } else if (theColumnIndex == ELEMENTCOLUMNINDEX) {
                    return aDicomData.getElement();
                } else if (theColumnIndex == DESCRIPTIONCOLUMNINDEX) {
                    return aDicomData.getDescription();
                } else if (theColumnIndex == VALUECOLUMNINDEX) {
                    return aDicomData.getValue();
                }
            }
            return "";
        }

    }

    /**
     * Holder for the four display strings of one table row, never changed after construction; the
     * group may carry ">" prefixes for nested elements.
     */
    private static class DicomDataElement {

        private String itsGroup;
        private String itsElement;
        private String itsDescription;
        private String itsValue;

        public DicomDataElement(final String theGroup,
                final String theElement, final String theDescription,
                final String theValue) {
            itsGroup = theGroup;
            itsElement = theElement;
            itsDescription = theDescription;
            itsValue = theValue;
        }

        public String getGroup() {
            return itsGroup;
        }

        public String getElement() {
            return itsElement;
        }

        public String getDescription() {
            return itsDescription;
        }

        public String getValue() {
            return itsValue;
        }
    }
}
