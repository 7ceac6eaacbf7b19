/*
 * Provides one editable overlay row made of an enable checkbox, an editable font-style combo box,
 * an auto-complete text field for the DICOM field and a pair of +/− button slots. A static
 * initializer reads the DICOM dictionary file once per class load and fills a shared search list
 * for auto-completion and a code-to-type map. Each row is given QuadrantPane's click and document
 * handlers, so its button, checkbox, combo and text events flow back to that pane, which calls
 * removeBtnAdd and addBtnAdd to move the + button. Controls are disabled when the modality's
 * overlay preference is read-only in the given template settings or, if none are given, in
 * PreferenceManager.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DelimitedFileReadAndSortUtil;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class QuadrantSearchField extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Logger itsLogger = Logger.getLogger(QuadrantSearchField.class);
    /**
     * Set in the static initializer to the viewer jar path plus /config/DICOM.dct.
     */
    public static String DICOM_DICTIONARY_NAME;
    public static String DICOM_TAG_DELIMITER = ",";
    public static String DICOM_TAG_CODE_DELIMITER = " ";
    public static String DICOM_KEY_DELIMITER = ":";
    /**
     * Computed once at class initialisation as "key:", so assigning DICOM_KEY_DELIMITER later does
     * not change it.
     */
    public static String DICOM_KEY = "key" + DICOM_KEY_DELIMITER;
    /**
     * Used only as the initial capacity of the list and map; the dictionary may hold more or fewer
     * entries.
     */
    public static int DICOM_DICTIONARY_SIZE = 2300;
    /**
     * Shared by every row's auto-complete field. It stays null if opening or reading the
     * dictionary throws before it is created.
     */
    public static List<String> DICOM_OVERLAYS_SEARCH_LIST;
    /**
     * Maps each dictionary entry's element 3 to its element 2, and stays null under the same
     * failure as the search list.
     */
    public static Map<String, String> DICOM_CODE_TO_TYPE_MAP;

    private Color itsTextColor;
    private Color itsBackColor = new Color(65, 65, 65);
    private JButton itsBtnRemove = new JButton(" - ");
    private JButton itsBtnAdd = new JButton(" + ");
    private JPanel itsPanel = new JPanel(new BorderLayout());
    JPanel itsMiddlePanel = new JPanel(new BorderLayout());
    private JButton itsBtnHidden = new JButton("     ");
    private JButton itsBtnHidden2 = new JButton("     ");
    private JPanel itsSubPanel = new JPanel(new BorderLayout());

    AutoCompleteTextField itsAutoCompleteField = null;
    private JCheckBox itsCbxCheck = new JCheckBox("", true);
    private JComboBox itsFontTypeComboBox = null;

    private HashMap<String, PreferenceDto> mTemplateSettings = null;

    /**
     * Passed to the AutoCompleteTextField constructor, so changing it affects only rows built
     * afterwards.
     */
    int itsMaxFieldLength = 10;

    static {
        String aViewerPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        DICOM_DICTIONARY_NAME = aViewerPath + "/config/DICOM.dct";

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Start loading data dictionary file");
        }
        try {

            // These are the column positions handed to the reader; the capacity of 3 is only a
            // hint and the list grows to 4.
            List<Integer> aReadList = new ArrayList<Integer>(3);
            aReadList.add(0);
            aReadList.add(1);
            aReadList.add(2);
            aReadList.add(4);
            List<Character> aCharsToEscape = new ArrayList<Character>(2);
            aCharsToEscape.add('"');
            aCharsToEscape.add(';');

            DelimitedFileReadAndSortUtil aUtil =
                    new DelimitedFileReadAndSortUtil(
                                                        DICOM_DICTIONARY_NAME, ",", aReadList, aCharsToEscape);

            List<Integer> aSortIndexes = new ArrayList<Integer>(3);
            aSortIndexes.add(0);
            aSortIndexes.add(1);
            aSortIndexes.add(3);
            // The loop below reads elements 0 to 3 of each returned row, so every row must have at
            // least four elements.
            List<List<String>> aDICOMDictionary = aUtil.readFileWithSorting(aSortIndexes, 0);

            DICOM_OVERLAYS_SEARCH_LIST = new ArrayList<String>(DICOM_DICTIONARY_SIZE);
            Collections.sort(DICOM_OVERLAYS_SEARCH_LIST);

            if (itsLogger.isInfoEnabled()) {
                itsLogger.info("DICOM.dct dictionary is currently not used");
            }

            DICOM_CODE_TO_TYPE_MAP = new HashMap<String, String>(DICOM_DICTIONARY_SIZE);

            for (List<String> aList : aDICOMDictionary) {
                // Drops the first two characters of elements 0 and 1: a row "xx0010", "xx0020",
                // "T", "Name" yields "0010,0020 Name" and maps "Name" to "T".
                StringBuilder aString = new StringBuilder();
                aString.append(aList.get(0).substring(2));
                aString.append(DICOM_TAG_DELIMITER);
                aString.append(aList.get(1).substring(2));
                aString.append(DICOM_TAG_CODE_DELIMITER);
                aString.append(aList.get(3));
                DICOM_OVERLAYS_SEARCH_LIST.add(aString.toString());
                // WARNING : DUPLICATES ARE OVERWRITTEN
                DICOM_CODE_TO_TYPE_MAP.put(aList.get(3), aList.get(2));
            }
        }
        catch (FileNotFoundException anException) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("DICOM Dictionary file not found", anException);
            }
            System.out.println("DICOM Dictionary file not found");
        }
        catch (IOException anException) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Problem open DICOM Dictionary file", anException);
            }
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("End loading data dictionary file");
        }
    }

    /**
     * Leaves the combo box and auto-complete field null and adds no components, so getLabel
     * returns null for such a row.
     */
    QuadrantSearchField() {
    }

    /**
     * Builds one row: theIndex and theLast choose its button slots, theLabel selects or types the
     * font style, and theName fills the text field. theLabel must be non-null whenever any font
     * style is supported, since it is compared with each one.
     */
    public
            QuadrantSearchField(int theIndex, boolean theChecked, String theLabel,
                    String theName, boolean theLast,
                    QuadrantPane.ButtonClickHandler theBtnClickHandler,
                    QuadrantPane.DocumentHandler theDocumentHandler,
                    String theModality, HashMap<String, PreferenceDto> theTemplateSettings) {

        mTemplateSettings = theTemplateSettings;

        if (LookAndFeelManager.useLightUI()) {
            itsTextColor = new Color(65, 65, 65);
        } else {
            itsTextColor = new Color(231, 231, 231);
        }

        // Checked before any control is wired, so a missing handler fails before listeners are
        // added.
        if (theBtnClickHandler == null) {
            throw new IllegalArgumentException("The button handler is null");
        }

        // Key for the read-only check: modality "CT" gives "dicomOverLay.CT" and "DEFAULT" gives
        // "dicomOverLay", while a null or empty modality leaves the key empty.
        String prefValue = "";
        if (!StringUtils.isNullOrEmpty(theModality)) {
            if (!theModality.equals("DEFAULT")) {
                prefValue = "dicomOverLay." + theModality;
            } else {
                prefValue = "dicomOverLay";
            }
        }

        itsAutoCompleteField = new AutoCompleteTextField(itsMaxFieldLength);
        itsAutoCompleteField.setIgnoreCase(true);
        // Every row shares the static dictionary list, which is null if loading failed.
        itsAutoCompleteField.setAutoCompletionList(DICOM_OVERLAYS_SEARCH_LIST);

        /*
         * Retrieve the supported font styles
         */
        String[] aFontStyleItems = AMBufferRenderer.getSupportedFontStyles();
        itsFontTypeComboBox = new JComboBox(aFontStyleItems);
        // Editable so that a label outside the supported styles can be shown and typed; getLabel
        // reads the editor, not the selection.
        itsFontTypeComboBox.setEditable(true);

        itsCbxCheck.setBackground(itsBackColor);
        itsCbxCheck.setSelected(theChecked);
        itsAutoCompleteField.setBorder(BorderFactory.createLineBorder(Color.black));
        itsAutoCompleteField.setText(theName);
        itsFontTypeComboBox.setBorder(BorderFactory.createLineBorder(Color.black));

        // Finds theLabel's position among the styles: with styles A, B, C the label B gives 1,
        // while a label not present runs off the end and gives 3, the array length.
        int aSelectedIndex = 0;
        for (String aStyle : aFontStyleItems) {
            if (theLabel.equals(aStyle)) {
                // if there is a match, then there is no need for
                // adding a new font style
                break;
            }

            aSelectedIndex++;
        }

        // With no match, the label is shown as typed text in the editor instead of selecting an
        // item.
        if (aSelectedIndex == aFontStyleItems.length) {
            itsFontTypeComboBox.getEditor().setItem(theLabel);
        } else {
            itsFontTypeComboBox.setSelectedIndex(aSelectedIndex);
        }

        // The checkbox goes west, the combo box and text field in the centre, and the button slots
        // east.
        setLayout(new BorderLayout(4, 0));
        setBackground(new Color(56, 56, 56));
        add(itsCbxCheck, BorderLayout.WEST);

        itsMiddlePanel.add(itsFontTypeComboBox, BorderLayout.WEST);
        itsMiddlePanel.add(itsAutoCompleteField, BorderLayout.CENTER);
        itsMiddlePanel.setBackground(new Color(56, 56, 56));
        add(itsMiddlePanel, BorderLayout.CENTER);

        itsPanel.setBackground(itsBackColor);

        itsBtnAdd.setBounds(new Rectangle(5, 5, 20, 21));
        itsBtnAdd.setForeground(itsTextColor);
        itsBtnAdd.setBorder(BorderFactory.createLineBorder(Color.black));
        itsBtnAdd.setPreferredSize(new Dimension(20, 10));
        itsBtnAdd.addActionListener(theBtnClickHandler);

        // The placeholders have the same preferred size as the real buttons and are disabled and
        // coloured like the background, so rows without + or − keep the same slot widths.
        itsBtnHidden.setBounds(new Rectangle(5, 5, 20, 21));
        itsBtnHidden.setForeground(new Color(65, 65, 65));
        itsBtnHidden.setBorder(BorderFactory.createEmptyBorder());
        itsBtnHidden.setPreferredSize(new Dimension(20, 10));
        itsBtnHidden.setBackground(new Color(65, 65, 65));
        itsBtnHidden.setEnabled(false);

        itsBtnHidden2.setBounds(new Rectangle(5, 5, 20, 21));
        itsBtnHidden2.setForeground(new Color(65, 65, 65));
        itsBtnHidden2.setBorder(BorderFactory.createEmptyBorder());
        itsBtnHidden2.setPreferredSize(new Dimension(20, 10));
        itsBtnHidden2.setBackground(new Color(65, 65, 65));
        itsBtnHidden2.setEnabled(false);

        itsBtnRemove.setBounds(new Rectangle(5, 5, 20, 21));
        itsBtnRemove.setForeground(itsTextColor);
        itsBtnRemove.setBorder(BorderFactory.createLineBorder(Color.black));
        itsBtnRemove.setPreferredSize(new Dimension(20, 10));
        itsBtnRemove.addActionListener(theBtnClickHandler);

        itsSubPanel.setBackground(itsBackColor);

        // A read-only preference disables all five controls; the same key is looked up once per
        // control.
        itsAutoCompleteField.setEnabled(!isPreferenceReadOnly(prefValue));
        itsFontTypeComboBox.setEnabled(!isPreferenceReadOnly(prefValue));
        itsCbxCheck.setEnabled(!isPreferenceReadOnly(prefValue));
        itsBtnAdd.setEnabled(!isPreferenceReadOnly(prefValue));
        itsBtnRemove.setEnabled(!isPreferenceReadOnly(prefValue));

        // Fields after the first get a [-] button; only the last field gets a [+] button,
        // the other slots are filled with disabled placeholder buttons
        if (theIndex > 1) {
            if (theLast) {
                itsSubPanel.add(itsBtnRemove, BorderLayout.WEST);
                itsSubPanel.add(itsBtnAdd, BorderLayout.EAST);
            } else {
                itsSubPanel.add(itsBtnRemove, BorderLayout.WEST);
                itsSubPanel.add(itsBtnHidden, BorderLayout.EAST);
            }
        } else { // first search field
            if (theLast) {
                itsSubPanel.add(itsBtnHidden2, BorderLayout.WEST);
                itsSubPanel.add(itsBtnAdd, BorderLayout.EAST);
            } else {
                itsSubPanel.add(itsBtnHidden2, BorderLayout.WEST);
                itsSubPanel.add(itsBtnHidden, BorderLayout.EAST);
            }
        }

        itsSubPanel.add(new JLabel(" "), BorderLayout.CENTER);

        itsPanel.add(new JLabel("  "), BorderLayout.WEST);
        itsPanel.add(new JLabel(" "), BorderLayout.EAST);
        itsPanel.add(itsSubPanel, BorderLayout.CENTER);

        add(itsPanel, BorderLayout.EAST);

        // This replaces the itsBackColor set on itsPanel earlier, so the button area matches the
        // row background.
        itsPanel.setBackground(new Color(56, 56, 56));

        // Combo and checkbox events go to QuadrantPane's click handler, which matches no button
        // for them but still sets the unsaved-changes flag.
        itsFontTypeComboBox.addActionListener(theBtnClickHandler);
        itsCbxCheck.addActionListener(theBtnClickHandler);

        itsAutoCompleteField.getDocument()
                .addDocumentListener(theDocumentHandler);
    }

    public JButton getBtnAdd() {
        return itsBtnAdd;
    }

    public JButton getBtnRemove() {
        return itsBtnRemove;
    }

    public boolean getChecked() {
        return itsCbxCheck.isSelected();
    }

    public String getText() {
        return (itsAutoCompleteField.getText());
    }

    /**
     * Reads the editor rather than the selected item, so a typed custom label is returned as well.
     */
    public String getLabel() {
        String aLabel = null;
        if (itsFontTypeComboBox != null) {
            aLabel = itsFontTypeComboBox.getEditor().getItem().toString();
        }
        return aLabel;
    }

    /**
     * Called on the previous last row when QuadrantPane appends a row: the + in the east slot is
     * replaced by the itsBtnHidden placeholder.
     */
    public void removeBtnAdd() {
        itsSubPanel.remove(itsBtnAdd);
        itsSubPanel.add(itsBtnHidden, BorderLayout.EAST);
        itsSubPanel.updateUI();
    }

    /**
     * Called on the new last row after QuadrantPane removes a row. If this row already showed +,
     * the + is simply added to the east slot again.
     */
    public void addBtnAdd() {
        itsSubPanel.remove(itsBtnHidden);
        itsSubPanel.add(itsBtnAdd, BorderLayout.EAST);
        itsSubPanel.updateUI();
    }

    /**
     * With template settings present, the key's PreferenceDto decides through isFinal, and a
     * missing key counts as writable. With no settings, as for rows created by QuadrantPane's +
     * button, PreferenceManager decides.
     */
    public boolean isPreferenceReadOnly(String key) {

        if (mTemplateSettings != null) {
            // Model profile has values

            if (mTemplateSettings.get(key) != null) {
                return mTemplateSettings.get(key).isFinal();
            } else {
                /**
                 * If the model profile didn't contain the key, assume it's not
                 * read-only
                 */
                return false;
            }
        } else {
            // The model profile isn't needed, check the
            // PreferenceManager
            return PreferenceManager.getInstance()
                    .isPreferenceReadOnly(key);
        }

    }
}
