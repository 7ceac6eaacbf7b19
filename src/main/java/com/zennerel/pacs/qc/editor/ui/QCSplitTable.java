/*
 * Provides a Swing table for editing a model of DICOM data elements. In that model, column 1 holds
 * the value representation, column 2 the element name, column 3 the original value and column 4
 * the new value. Edits go through editors that limit input length by value representation,
 * validate on key release and on commit, and send the outcome to registered
 * TableValidationListener objects as TableValidationEvent objects. tableChanged records per row
 * whether the edit differs from the original. prepareRenderer then highlights those cells and
 * alerts patient-model listeners for patient-level tags. Institution and station name edits are
 * kept for callers to read back.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.dicom.validations.ValidationReason;
import com.zennerel.dicom.validations.ValidationResult;
import com.zennerel.dicom.validations.ValidationStatus;
import com.zennerel.pacs.internationalization.patientdetaildisplay.SexName;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.dicom.editor.AbstractQCDICOMEditorTableModel;
import com.zennerel.pacs.qc.dicom.editor.DICOMEditorPatientModelModificationEvent;
import com.zennerel.pacs.qc.dicom.editor.DICOMEditorPatientModelModificationListener;
import com.zennerel.pacs.qc.dicom.editor.DICOMEditorStudyModel;
import com.zennerel.pacs.qc.dicom.editor.DICOMVRValidator;
import com.zennerel.pacs.qc.dicom.editor.DicomDataElement;
import com.zennerel.pacs.qc.dicom.editor.FilterComboBox;
import com.zennerel.pacs.qc.dicom.editor.PersonNameEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class QCSplitTable extends JDataTable {

    private static final long serialVersionUID = 1L;

    /**
     * Column index taken from the most recent UPDATE event that tableChanged handled. It starts at
     * -1, and an event covering all columns also sets it to -1. prepareRenderer highlights cells
     * only in this one column.
     */
    private int itsLastColumnChanged = -1;

    /**
     * Maps a row index to whether that row's edited value differs from its original value. Each
     * row's entry is overwritten on every later update and never removed here. This lets a row
     * that is reverted to its original value lose its highlight.
     */
    private Map<Integer, Boolean> itsLastChangedRowsMap = new TreeMap<Integer, Boolean>();

    /**
     * Created as a synchronized list in init. Each constructor calls init, so it is non-null once
     * construction finishes.
     */
    private List<TableValidationListener> itsTableValidationListener;

    private List<DICOMEditorPatientModelModificationListener> itsDICOMEditorPatientModelModificationListener;

    /**
     * Only set by the constructor that takes a server URL. With the other constructors it stays
     * null, and that null is what getSeriesNamePrefixList passes to QCRequestManager.
     */
    private String itsServerURL;

    /**
     * One text field shared by the QCDicomTableCellEditor and by every editor that
     * getPersonNameEditor builds. The length-limiting document and the validating key listener are
     * installed on this field itself.
     */
    private final JTextField itsJTextField = new JTextField();

    /**
     * Latched to true by disableFields. Nothing in this class clears it, so an edit that is later
     * undone still leaves it true.
     */
    private boolean institutionChanged = false;

    private boolean stationChanged = false;

    /**
     * The last non-original value entered for a row labelled Institution Name. It stays null until
     * such an edit happens.
     */
    private String itsUpdatedInstitutionName = null;

    private String itsUpdatedStationName = null;

    /**
     * Compared case-insensitively with the column 2 label of the edited row, to recognise an
     * institution name edit.
     */
    private final String INSTITUTION_NAME = "Institution Name";

    private final String STATION_NAME = "Station Name";

    /**
     * Default constructor.
     */
    public QCSplitTable()
    {
        super();
        // Builds the listener lists. Until it runs, notifyTableValidationListener finds a null
        // list and notifies no one.
        init();
    }

    /**
     * Constructor that sets up the table using any settings from the UI
     * manager.
     * 
     * @param theDataModel
     *        data model for this table
     * @param theColumnModel
     *        column model for this table
     */
    public QCSplitTable(TableModel theDataModel, TableColumnModel theColumnModel)
    {
        super(theDataModel, theColumnModel);
        init();
    }

    /**
     * Constructor that sets up the table using any settings from the UI
     * manager.
     * 
     * @param theDataModel
     *        data model for this table
     * @param theServerURL
     *        URL of the QC server
     */
    public QCSplitTable(TableModel theDataModel, String theServerURL)
    {
        // The model must supply at least five columns, because the steps below fetch columns 0 to
        // 4 directly from the column model.
        super(theDataModel);

        itsServerURL = theServerURL;
        TableColumnModel aTableColumnModel = getColumnModel();

        // Columns 0 and 1 have equal min and max widths and cannot be resized. Under
        // AUTO_RESIZE_ALL_COLUMNS they therefore keep 85 and 32 pixels, and only columns 2 to 4
        // absorb width changes.
        TableColumn aDicomTagColumn = aTableColumnModel.getColumn(0);
        aDicomTagColumn.setMinWidth(85);
        aDicomTagColumn.setMaxWidth(85);
        aDicomTagColumn.setResizable(false);

        TableColumn aDicomTagVMColumn = aTableColumnModel.getColumn(1);
        aDicomTagVMColumn.setMaxWidth(32);
        aDicomTagVMColumn.setMinWidth(32);
        aDicomTagVMColumn.setResizable(false);

        TableColumn aDicomTagNameColumn = aTableColumnModel.getColumn(2);
        aDicomTagNameColumn.setPreferredWidth(90);

        TableColumn aDicomTagValueColumn = aTableColumnModel.getColumn(3);
        aDicomTagValueColumn.setPreferredWidth(200);

        TableColumn aDicomTagNewValueColumn = aTableColumnModel.getColumn(4);
        aDicomTagNewValueColumn.setPreferredWidth(200);

        ((DefaultTableCellRenderer) getTableHeader().getDefaultRenderer())
                .setHorizontalAlignment(SwingConstants.CENTER);

        // A single editor instance is set on every column. getCellEditor still swaps in other
        // editors for two tags in column 4.
        QCDicomTableCellEditor aQcDicomTableCellEditor = new QCDicomTableCellEditor();
        for (int j = 0; j < aTableColumnModel.getColumnCount(); j++)
        {
            TableColumn aTableColumn = aTableColumnModel.getColumn(j);
            aTableColumn.setCellEditor(aQcDicomTableCellEditor);
        }

        // Runs after the column setup, so fonts, colours and the listener lists are applied to the
        // fully configured table.
        init();
    }

    /**
     * Initialize the table.
     */
    private void init() {
        itsTableValidationListener = Collections
                .synchronizedList(new ArrayList<TableValidationListener>());
        itsDICOMEditorPatientModelModificationListener = Collections
                .synchronizedList(new ArrayList<DICOMEditorPatientModelModificationListener>());
        setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // The dark grid, text and selection colours apply only when the light UI is off. The white
        // selection text is set in both cases.
        if (!LookAndFeelManager.useLightUI())
        {
            setGridColor(new Color(56, 56, 56));
            setForeground(Color.white);
            setSelectionBackground(new Color(79, 79, 79));
        }
        setSelectionForeground(Color.white);

        getTableHeader().setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
        getTableHeader().setForeground(new Color(204, 204, 204));

        // UIManager.put changes a global default. Every table created after this point gets the
        // same focus border, not only this one.
        UIManager.put("Table.focusSelectedCellHighlightBorder", new EmptyBorder(5, 5, 5, 5));
        // Makes JTable try to stop the edit when focus leaves the table. That runs the editors'
        // stopCellEditing checks on focus loss as well as on Enter.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableCellEditor  getCellEditor(int theRow, int theColumn)
    {
        // Converts the view indices to model indices before looking up the data element, so
        // sorting or column reordering does not select the wrong element.
        TableModel aModel = getModel();
        int aConvertRowIndexToModel = convertRowIndexToModel(theRow);
        int aModelColumn = convertColumnIndexToModel(theColumn);

        if (aModel instanceof AbstractQCDICOMEditorTableModel)
        {
            DicomDataElement aObjectAt = ((AbstractQCDICOMEditorTableModel) aModel).getObjectAt(aConvertRowIndexToModel);
            // Only model column 4 gets special editors. Every other column, and every other tag,
            // falls through to the editor set on the column.
            if (aObjectAt != null && aModelColumn == 4)
            {
                // For tag 528446 a new combo editor is built on every call, which can mean a new
                // server query each time editing starts.
                if (aObjectAt.getTag() == 528446)
                {
                    return getDefaultCellEditor();
                }
                else if (aObjectAt.getTag() == 1048592)
                {
                    // For tag 1048592 a person-name editor is built with the element's
                    // description.
                    return getPersonNameEditor(aObjectAt.getDescription());
                }
            }
        }

        return super.getCellEditor(theRow, theColumn);
    }

    /**
     * getDefaultCellEditor - retrieves the default cell editor to show series description information.
     *
     * @return the default cell editor to show series description information.
     */
    private DefaultCellEditor getDefaultCellEditor()
    {
        // Each call creates a new list, FilterComboBox and ComboCellEditor; nothing is cached
        // between edits.
        List<String> aSeriesDescriptionList = getSeriesDescriptions();
        FilterComboBox aComboBox = new FilterComboBox(aSeriesDescriptionList);
        DefaultCellEditor aDefaultCellEditor = new ComboCellEditor(aComboBox);
        return aDefaultCellEditor;
    }

    /*
     * Method getSeriesDescriptions gets the list of series descriptions.
     * @return List<String> list of series descriptions.
     */
    private List<String> getSeriesDescriptions()
    {
        // Copies the server results into a fresh list. A null or empty result gives an empty list
        // rather than null, so the combo always receives a list.
        List<String> aSeriesDescriptionList = new ArrayList<String>();
        List<String> aConfiguredSeriesDescriptionList = getSeriesNamePrefixList();
        if (aConfiguredSeriesDescriptionList != null && aConfiguredSeriesDescriptionList.size() > 0)
        {
            aSeriesDescriptionList.addAll(aConfiguredSeriesDescriptionList);
        }
        return aSeriesDescriptionList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void tableChanged(TableModelEvent theTableModelEvent)
    {
        // Only UPDATE events are processed. Insert and delete events return without reaching
        // JTable.tableChanged at all.
        if (theTableModelEvent.getType() == TableModelEvent.UPDATE)
        {
            super.tableChanged(theTableModelEvent);
            int itsLastRowChanged = theTableModelEvent.getFirstRow();
            // fireTableDataChanged sends column ALL_COLUMNS (-1), and a structure change sends row
            // -1. The check below skips both, so only single-cell or single-column updates are
            // recorded.
            itsLastColumnChanged = theTableModelEvent.getColumn();
            if (itsLastColumnChanged != -1 && itsLastRowChanged >= 0)
            {
                boolean isValueChanged;
                String anEditingValue = null;
                // The edited value is read through the view, while the original is read from model
                // column 3.
                if (getValueAt(itsLastRowChanged, itsLastColumnChanged) != null)
                {
                    anEditingValue = getValueAt(itsLastRowChanged, itsLastColumnChanged).toString();
                }
                String anOriginalValue = (String) this.getModel().getValueAt(itsLastRowChanged, 3);
                // When both values are empty, the row counts as unchanged. Otherwise the trimmed
                // edit is compared with the original: original "ABC" and edit "ABC  " give "ABC"
                // equals "ABC", so the row is not highlighted.
                if (StringUtils.isNullOrEmpty(anOriginalValue) && StringUtils.isNullOrEmpty(anEditingValue))
                {
                    isValueChanged = false;
                }
                else
                {
                    isValueChanged = !anEditingValue.trim().equals(anOriginalValue);
                    // The column 2 label decides whether disableFields treats the edit as an
                    // institution or station name change.
                    String value = getValueAt(itsLastRowChanged,2).toString();
                    disableFields(theTableModelEvent, value, !StringUtils.equals(anOriginalValue, anEditingValue), anEditingValue);
                }

                // Stored even when false, so a value edited back to the original overwrites an
                // earlier true entry.
                itsLastChangedRowsMap.put(itsLastRowChanged, isValueChanged);
            }
        }
    }

    /*
     * Method disableFields records whether the institution name or the station name has been changed.
     * @param theTableModelEvent TableModelEvent whose source is checked for the study model
     * @param theValue String used for validating tag name
     * @param theIsModifiedFlag Boolean used for checking if current table is modified 
     * @param theEditedValue String used for setting the updated name
     */    
    private void disableFields(TableModelEvent theTableModelEvent, String theValue, boolean theIsModifiedFlag, String theEditedValue) {
        // An institution name change is recorded for edits from any model. The station check
        // further requires the event source to be a DICOMEditorStudyModel. An unmodified edit
        // leaves both the flags and the stored names untouched.
        if(theIsModifiedFlag && INSTITUTION_NAME.equalsIgnoreCase(theValue)) {
            institutionChanged = true;
            itsUpdatedInstitutionName = theEditedValue;
        }

        if (theTableModelEvent.getSource() instanceof DICOMEditorStudyModel && theIsModifiedFlag && STATION_NAME.equalsIgnoreCase(theValue)) {
            stationChanged = true;
            itsUpdatedStationName = theEditedValue;
        }
    }
    
    /**
     * Reads the flag latched by disableFields. It is never reset by this class.
     */
    public boolean isInstitutionChanged() {
        return institutionChanged;
    }
    
    public boolean isStationChanged()
    {
        return stationChanged;
    }
    
    public String getUpdatedInstitutionName() {
        return itsUpdatedInstitutionName;
    }
    
    public String getUpdatedStationName()
    {
        return itsUpdatedStationName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEditor()
    {
        // JTable calls removeEditor after both a committed and a cancelled edit. This sends the
        // no-argument event, the same one this class sends on every successful validation path.
        super.removeEditor();
        notifyTableValidationListener(new TableValidationEvent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editingCanceled(ChangeEvent theChangeEvent)
    {
        // Cancelling discards the edit, so listeners receive the same no-argument event as after a
        // successful edit.
        super.editingCanceled(theChangeEvent);
        notifyTableValidationListener(new TableValidationEvent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component prepareRenderer(TableCellRenderer theRenderer,
            int theRow, int theColumn)
    {
        Component aComponent = super.prepareRenderer(theRenderer,
                                                    theRow,
                                                    theColumn);
        // Only cells in the last changed column are candidates. Every recorded row is scanned for
        // each such cell that is painted.
        if (itsLastChangedRowsMap.size() != 0
                && theColumn == itsLastColumnChanged)
        {
            for (Map.Entry<Integer, Boolean> anEntry : itsLastChangedRowsMap
                    .entrySet())
            {
                if (theRow == anEntry.getKey().intValue()
                        && anEntry.getValue().booleanValue())
                {
                    // Paints a yellow background with black text on rows whose value was recorded
                    // as changed.
                    aComponent.setBackground(Color.YELLOW);
                    aComponent.setForeground(Color.BLACK);
                    // Assumes the model is an AbstractQCDICOMEditorTableModel; the cast fails
                    // otherwise.
                    int aTag = ((AbstractQCDICOMEditorTableModel)getModel()).getObjectAt(theRow).getTag();
                    boolean aPatientTagsModified = isPatientTagsModified(aTag);

                    // The patient-model listeners are called each time a flagged patient-level
                    // cell is painted, so one edit can notify them many times.
                    if(aPatientTagsModified) {
                        notifyDICOMEditorPatientModelModificationListener(aPatientTagsModified);
                    }
                }
            }
        }
        return aComponent;
    }

    /**
     * Editor for the series description combo. It is static, so it reaches the table through the
     * combo's parent component, which is the table only while the combo is installed as the
     * editor.
     */
    private static class ComboCellEditor extends DefaultCellEditor
    {
        private static final long serialVersionUID = -3243746764990357082L;

        private FilterComboBox itsFilteredCombo;

        public ComboCellEditor(FilterComboBox theComboBox)
        {
            super(theComboBox);
            itsFilteredCombo = theComboBox;

            // Assumes the combo is editable and its editor component is a JTextField. Typed text
            // is read from this field.
            final JTextField aTextField = (JTextField) itsFilteredCombo.getEditor().getEditorComponent();

            itsFilteredCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent theE)
                {
                    FilterComboBox aFilterComboBox = (FilterComboBox) theE.getSource();
                    // Any non-empty selection sends the no-argument validation event. The null
                    // check on the table covers the combo not being inside a table.
                    String aString = aFilterComboBox.getSelectedItem().toString();
                    QCSplitTable aTable = (QCSplitTable) getComponent().getParent();
                    if (!StringUtils.isNullOrEmpty(aString) && aTable != null)
                    {
                        aTable.notifyTableValidationListener(new TableValidationEvent());
                    }
                }
            });

            aTextField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent theKeyEvent)
                {
                    int aKey = theKeyEvent.getKeyCode();

                    // Up and Down move through the combo's list, so they skip validation. Any
                    // other key re-checks the typed text: empty text sends an invalid event with
                    // the message "undefined", and anything else sends the no-argument event.
                    if (aKey != KeyEvent.VK_UP && aKey != KeyEvent.VK_DOWN)
                    {
                        QCSplitTable aTable = (QCSplitTable) getComponent().getParent();
                        if (StringUtils.isNullOrEmpty((String) getCellEditorValue()) && aTable != null)
                        {
                            aTable.notifyTableValidationListener(new TableValidationEvent(false, "undefined"));
                        }
                        else if (aTable != null)
                        {
                            aTable.notifyTableValidationListener(new TableValidationEvent());
                        }
                    }
                }
            });
        }

        @Override
        public Object getCellEditorValue()
        {
            // The value is the typed text, not the selected item. Text that matches no list entry
            // is still what gets committed.
            JTextField aTextField = (JTextField) itsFilteredCombo.getEditor().getEditorComponent();
            return aTextField.getText();
        }

        @Override
        public boolean stopCellEditing()
        {
            // The emptiness check applies only when QCParams reports a valid plugin. If the
            // selected item or the typed text is empty, an error dialog is shown and false keeps
            // the editor open.
            if (QCParams.getInstance().isValidPlugin())
            {
                String anEditedValue = (String) getCellEditorValue();
                String aSelectedItem = itsFilteredCombo != null && itsFilteredCombo.getSelectedItem() != null
                    ? itsFilteredCombo.getSelectedItem().toString() : null;
                if (StringUtils.isNullOrEmpty(aSelectedItem) || StringUtils.isNullOrEmpty(anEditedValue))
                {
                    SingleTonErrorMessageDialog.showErrorMessage("Series Description Can't be null or empty.", "Error!",
                                                                 JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            return super.stopCellEditing();
        }

    }

    /**
     * A cell editor for JTable cell values.
     */
    private class QCDicomTableCellEditor extends DefaultCellEditor {

        private static final long serialVersionUID = 1L;

        /**
         * Cell editor constructor.
         */
        public QCDicomTableCellEditor() {
            super(itsJTextField);
            // Both steps install behaviour on the shared field itself: a key listener and a
            // replacement document.
            validateInput();
            restrictInputBasedOnVRType();
            final Component anEditorComponent = getComponent();
            if (anEditorComponent instanceof JTextField) {
                anEditorComponent.addMouseListener(new MouseAdapter()
                {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // On a single click, all text is selected unless the whole text is already
                        // selected. A click inside a partial selection therefore widens it to the
                        // full value.
                        if(e.getClickCount() == 1) {
                            String aSelectedText = ((JTextField) anEditorComponent).getSelectedText();
                            //If text selection is not done, then select the all text in the text field by default.
                            if(StringUtils.isNullOrEmpty(aSelectedText) || !aSelectedText.equals(((JTextField) anEditorComponent).getText())) {
                                ((JTextField) anEditorComponent).selectAll();
                            }
                        }
                    }
                });
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cancelCellEditing()
        {
            // Cancelling resets listeners with the no-argument event, so an error shown while
            // typing does not outlive the cancelled edit.
            super.cancelCellEditing();
            notifyTableValidationListener(new TableValidationEvent());
        }

        private void restrictInputBasedOnVRType()
        {
            // An insertion is rejected whole, not truncated, when the current length plus the
            // inserted length exceeds the maximum for the value representation in model column 1
            // of the selected row. Example: with a maximum of 16 and 14 characters present,
            // pasting 3 characters gives 17 > 16, so nothing is inserted.
            itsJTextField.setDocument(new PlainDocument()
            {
                private static final long serialVersionUID = -8153840789378982085L;

                @Override
                public void insertString(int theOffset, String theEnteredString, AttributeSet theAttributeSet) throws BadLocationException
                {
                    TableModel aModel = getModel();
                    int aSelectedRow = getSelectedRow();
                    String aVRType = (String) aModel.getValueAt(aSelectedRow, 1);
                    if((getLength() + theEnteredString.length()) <= DICOMVRValidator.getMaximumLength(aVRType))
                    {
                        super.insertString(theOffset, theEnteredString, theAttributeSet);
                    }
                }
            });
        }

        private void validateInput() {
            itsJTextField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent theKeyEvent) {
                    int aKey = theKeyEvent.getKeyCode();
                    // Navigation, Enter, Escape and Backspace skip validation, so deleting
                    // characters does not re-validate until another key is released.
                    if (aKey != KeyEvent.VK_UP && aKey != KeyEvent.VK_LEFT && aKey != KeyEvent.VK_RIGHT
                            && aKey != KeyEvent.VK_DOWN && aKey != KeyEvent.VK_ESCAPE
                            && aKey != KeyEvent.VK_ENTER && aKey != KeyEvent.VK_BACK_SPACE)
                    {

                        String anEditingValue = itsJTextField.getText();
                        TableModel aModel = getModel();
                        int aSelectedRow = getSelectedRow();
                        String aVRType = (String) aModel.getValueAt(aSelectedRow, 1);

                        // A null result or an empty reason array counts as valid and sends the
                        // no-argument event.
                        ValidationResult aValidationResult = DICOMVRValidator.validate(aVRType, anEditingValue);
                        ValidationReason[] aValidateReasons = aValidationResult == null ? null : aValidationResult.getReasons();
                        int aValidationResonsLength = aValidateReasons != null ? aValidateReasons.length : 0;

                        String aErrorString = "";
                        if (aValidationResonsLength > 0)
                        {
                            for (ValidationReason aValidationReason : aValidateReasons)
                            {
                                if (aErrorString != null)
                                {
                                    aErrorString = aErrorString + aValidationReason.getReason() + "\n";
                                }
                            }

                            int aMaximumLength = DICOMVRValidator.getMaximumLength(aVRType);
                            // Value representations other than DA, TM and AS report errors as soon
                            // as any reason appears. For DA, TM and AS the error is held back
                            // until the text reaches the maximum length. With a maximum of 8, a
                            // five-character partial value raises no error, but an invalid
                            // eight-character value does.
                            if (!"DA".equalsIgnoreCase(aVRType) && !"TM".equalsIgnoreCase(aVRType) && !"AS".equalsIgnoreCase(aVRType))
                            {
                                notifyTableValidationListener(new TableValidationEvent(false, aErrorString));
                            }
                            else if (anEditingValue.length() == aMaximumLength)
                            {
                                notifyTableValidationListener(new TableValidationEvent(false, aErrorString));
                            }

                        }
                        else
                        {
                            notifyTableValidationListener(new TableValidationEvent());
                        }
                    } else if (aKey == KeyEvent.VK_ESCAPE) {
                        notifyTableValidationListener(new TableValidationEvent());
                    }
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellEditorComponent(JTable theTable,
                Object theValue, boolean isSelected, int theRow, int theColumn)
        {
            // Sets a black border each time editing starts. This also replaces the red border that
            // a failed stopCellEditing left on the shared field.
            Component aComponent = super.getTableCellEditorComponent(theTable,
                                                                    theValue,
                                                                    isSelected,
                                                                    theRow,
                                                                    theColumn);
            ((JComponent) aComponent).setBorder(new LineBorder(Color.black));
            ((JComponent) aComponent).setForeground(Color.BLACK);
            ((JComponent) aComponent).setOpaque(false);

            return aComponent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean stopCellEditing()
        {
            // While editing, the editor component's parent is the table. The value representation,
            // first-image SOP class UID and tag all come from the selected row.
            JTable aTable = (JTable) getComponent().getParent();
            int aTag = 0;
            String aSOP_CLASS_UID = null;
            TableModel aModel = aTable.getModel();
            int aSelectedRow = aTable.getSelectedRow();
            String aVRType = (String) aModel.getValueAt(aSelectedRow, 1);
            if (aModel instanceof AbstractQCDICOMEditorTableModel)
            {
                aSOP_CLASS_UID = ((AbstractQCDICOMEditorTableModel) aModel).getFirstImageSOPClassUID();
                aTag = ((AbstractQCDICOMEditorTableModel) aModel).getObjectAt(aSelectedRow).getTag();
            }

            String anEditingValue = (String) getCellEditorValue();

            StringBuilder aErrorString = new StringBuilder();
            StringBuilder aWarning = new StringBuilder();
            StringBuilder anInformation = new StringBuilder();
            int aMessageType = JOptionPane.ERROR_MESSAGE;

            // An empty value is judged by tag alone, and at most one message builder is filled per
            // tag. For PET images only the two series tags are checked. For other images the
            // checks are, by tag: Modality, Series Number, Study ID, Study Date, Study Time,
            // Patient's ID and Patient's Name, each an error; Issuer of Patient's ID, information;
            // Accession Number, a warning.
            if (StringUtils.isNullOrEmpty(anEditingValue))
            {
                StringBuilder aErrorMsgForSeries = new StringBuilder();
                StringBuilder aErrorMsgForStudy = new StringBuilder();
                StringBuilder aErrorMsgForPatient = new StringBuilder();
                if (PresentationStateUtils.isPetImage(aSOP_CLASS_UID))
                {
                    if (aTag == 524321)
                    {
                        aErrorMsgForSeries.append("Series Date");
                    }
                    if (aTag == 524337)
                    {
                        aErrorMsgForSeries.append("Series Time");
                    }
                }
                else
                {
                    if (aTag == 524384)
                    {
                        aErrorMsgForSeries.append("Modality");
                    }
                    else if (aTag == 2097169)
                    {
                        aErrorMsgForSeries.append("Series Number");
                    }
                    else if (aTag == 2097168)
                    {
                        aErrorMsgForStudy.append("Study ID");
                    }
                    else if (aTag == 524320)
                    {
                        aErrorMsgForStudy.append("Study Date");
                    }
                    else if (aTag == 524336)
                    {
                        aErrorMsgForStudy.append("Study Time");
                    }
                    else if (aTag == 1048608)
                    {
                        aErrorMsgForPatient.append("Patient's ID");
                    }
                    else if (aTag == 1048592)
                    {
                        aErrorMsgForPatient.append("Patient's Name");
                    }
                    else if (aTag == 1048609)
                    {
                        anInformation.append("Issuer of Patient's ID");
                    }
                    else if (aTag == 524368)
                    {
                        aWarning.append("Accession Number");
                    }
                }

                // Turns the filled builder into the final message. For example, an empty Patient's
                // Name on a non-PET image gives "Patient's Name should not be empty for Patient."
                // and keeps the error type.
                if (!StringUtils.isNullOrEmpty(aErrorMsgForSeries.toString()))
                {
                    aErrorMsgForSeries.append(" should not be empty for this Series.\nPlease enter a valid value.");
                    aErrorString.append(aErrorMsgForSeries);
                }
                else if (!StringUtils.isNullOrEmpty(aErrorMsgForStudy.toString()))
                {
                    aErrorMsgForStudy.append(" should not be empty for Study.\nPlease enter a valid value.");
                    aErrorString.append(aErrorMsgForStudy);
                }
                else if (!StringUtils.isNullOrEmpty(aErrorMsgForPatient.toString()))
                {
                    aErrorMsgForPatient.append(" should not be empty for Patient.\nPlease enter a valid value.");
                    aErrorString.append(aErrorMsgForPatient);
                }
                else if (!StringUtils.isNullOrEmpty(anInformation.toString()))
                {
                    // Information and warning messages change aMessageType, which later lets the
                    // edit commit despite the non-empty message.
                    aErrorString.append("Default value will be assigned for ").append(anInformation)
                        .append("\nsince no value is specified for it.");
                    aMessageType = JOptionPane.INFORMATION_MESSAGE;
                }
                else if (!StringUtils.isNullOrEmpty(aWarning.toString()))
                {
                    aErrorString.append("No ").append(aWarning).append(" has been specified.");
                    aMessageType = JOptionPane.WARNING_MESSAGE;
                }
            }
            else
            {
                ValidationResult aValidationResult = new ValidationResult(this);
                // Patient's sex must match one of the values of the SexName enum
                if(aTag == 1048640) {
                    for(SexName sexName: SexName.values()) {
                        if(sexName.name().equals(anEditingValue.toUpperCase().trim())) {
                            aValidationResult = null;
                            break;
                        }
                    }
                    if(aValidationResult != null) {
                        aValidationResult.addReason(new ValidationReason(ValidationStatus.ERROR, "Patient's sex should be of the values 'M' , 'F' , 'O' or '' "));
                    }
                } else {
                    // Every other tag is validated by its value representation through
                    // DICOMVRValidator.
                    aValidationResult = DICOMVRValidator.validate(aVRType, anEditingValue);
                }
                ValidationReason[] aValidateReasons = aValidationResult == null ? null : aValidationResult.getReasons();
                int aValidationResonsLength = aValidateReasons != null ? aValidateReasons.length : 0;

                if (aValidationResonsLength > 0)
                {
                    // On failure the shared field gets a red border, its text is selected and it
                    // requests focus, so the user can retype over the rejected value.
                    JTextField aTextField = (JTextField) getComponent();
                    aTextField.setBorder(new LineBorder(Color.red));
                    aTextField.selectAll();
                    aTextField.requestFocusInWindow();
                    for (ValidationReason validationReason : aValidateReasons)
                    {
                        aErrorString.append(validationReason.getReason() + "\n");
                    }
                }
                else
                {
                    notifyTableValidationListener(new TableValidationEvent());
                }
            }

            // Information and warning messages are sent with true and then the edit commits.
            // Errors are sent with false, and returning false keeps the editor open with the
            // invalid value.
            if (!StringUtils.isNullOrEmpty(aErrorString.toString()))
            {
                if (aMessageType == JOptionPane.WARNING_MESSAGE || aMessageType == JOptionPane.INFORMATION_MESSAGE)
                {
                    notifyTableValidationListener(new TableValidationEvent(true, aErrorString.toString(), aMessageType));
                }
                else
                {
                   notifyTableValidationListener(new TableValidationEvent(false, aErrorString.toString(), aMessageType));
                   return false;
                }
            }

            // Commits the value through DefaultCellEditor. JTable then stores it in the model and
            // calls removeEditor, which sends one more no-argument event.
            return super.stopCellEditing();
        }

    }

    /**
     * notifyTableValidationListener - notifies all table validation listeners
     * of a table validation event.
     * 
     * @param theEvent
     *        the table validation event
     */
    public void notifyTableValidationListener(TableValidationEvent theEvent) {
        // make sure we have listeners
        if (itsTableValidationListener != null) {
            // Listeners run in the order they were added. Unlike the patient notification, an
            // exception from one listener is not caught here and stops the rest.
            for (TableValidationListener aListener : itsTableValidationListener) {
                aListener.tableValidated(theEvent);
            }
        }
    }

    /**
     * add a new table validation listener.
     * 
     * @param theListner
     *        the table validation listener to add
     */
    public void addTableValidationListener(TableValidationListener theListner) {
        // Duplicates are not checked. A listener added twice is called twice per event, and one
        // remove call drops only one occurrence.
        itsTableValidationListener.add(theListner);
    }

    /**
     * remove a table validation listener.
     * 
     * @param theListner
     *        the table validation listener to remove
     */
    public void removeTableValidationListener(TableValidationListener theListner) {
        itsTableValidationListener.remove(theListner);
    }

    /**
     * notify all DICOMEditorPatientModelModification listeners.
     * 
     * @param isPatientTagsModified
     *        whether patient level tags have been modified
     */
    private void notifyDICOMEditorPatientModelModificationListener(boolean isPatientTagsModified) {
        // make sure we have listeners
        if (itsDICOMEditorPatientModelModificationListener != null) {
            // One event object is shared by all listeners. Each listener's exception is swallowed,
            // so the remaining listeners still run.
            DICOMEditorPatientModelModificationEvent aEvent = new DICOMEditorPatientModelModificationEvent(isPatientTagsModified);
            for (DICOMEditorPatientModelModificationListener aListner : itsDICOMEditorPatientModelModificationListener) {
                try {
                    aListner.patientLevelTagsModified(aEvent);
                } catch(Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * add a new DICOMEditorPatientModelModification listener.
     * 
     * @param theListner
     *        the DICOMEditorPatientModelModificationListener listener to add
     */
    public void addDICOMEditorPatientModelModificationListener(DICOMEditorPatientModelModificationListener theListner) {
        // Duplicates are not checked, so a listener added twice is called twice per notification.
        itsDICOMEditorPatientModelModificationListener.add(theListner);
    }

    /**
     * remove a DICOMEditorPatientModelModificationListener listener.
     * 
     * @param theListner
     *        the DICOMEditorPatientModelModificationListener listener to
     *        remove
     */
    public void removeDICOMEditorPatientModelModificationListener(DICOMEditorPatientModelModificationListener theListner) {
        itsDICOMEditorPatientModelModificationListener.remove(theListner);
    }

    /*
     * isPatientTagsModified is used find out whethere the tags being changed
     * are of the patients hierarchy level alone.
     */
    private boolean isPatientTagsModified(int theTag) {
        boolean isPatientTagsModified = false;
        // True only for these fifteen tag values. They include the values that stopCellEditing
        // names as Patient's Name, Patient's ID, Issuer of Patient's ID and, through its sex
        // check, tag 1048640.
        if (theTag == 1048592 ||
                theTag == 1048608 ||
                theTag == 1048609 ||
                theTag == 1048624 ||
                theTag == 1048640 ||
                theTag == 1052672 ||
                theTag == 1052720 ||
                theTag == 1052736 ||
                theTag == 1056768 ||
                theTag == 1057040 ||
                theTag == 1057108 ||
                theTag == 1057216 ||
                theTag == 3670096 ||
                theTag == 3671296 ||
                theTag == 4206593) {
            isPatientTagsModified = true;
        }
        return isPatientTagsModified;
    }

    /*
     * Method getSeriesNamePrefixList gets the list of series description prefix list from QC Server
     * @return List<String> list of series description prefix list
     */
    private List<String> getSeriesNamePrefixList() {
        // The client is fetched even when it will not be used. The server is queried only in the
        // QC editor, with the plugin ID and the "sessionId" string value.
        QCOperationClient aQCRequestClient = QCRequestManager.getRequestClient(itsServerURL);
        List<String> aResultList = new ArrayList<String>();
        // Only query the QC server when running in the QC editor.
        if (QCParams.getInstance().isQCEditor()) {
            aResultList = aQCRequestClient.getSeriesNamePrefixList(QCParams.getInstance()
                .getPlugInID(), QCParams.getInstance().getStringValue("sessionId"));
        }
        return aResultList;
    }
    
    /**
     * 
     * @return Map which contains modification elements, where key is the
     * index. from the model and the value is the modified value.
     */
    public Map<Integer, String> getModifications() {
        // Returns null when the model is not an AbstractQCDICOMEditorTableModel, so callers must
        // handle null.
        TableModel aModel = getModel();
        if (aModel instanceof AbstractQCDICOMEditorTableModel) {
            return ((AbstractQCDICOMEditorTableModel) getModel()).getModifications();
        }
        return null;
    }
    
    
    /**
     * Update the modification level of the DICOM editor model.
     */
    
    public void updateModificationLevel() {
        // Does nothing for any other model type.
        TableModel aModel = getModel();
        if (aModel instanceof AbstractQCDICOMEditorTableModel) {
                 ((AbstractQCDICOMEditorTableModel) getModel()).updateModificationLevel();
        }
    }

    /*
     * Ensures that only one error message dialog is shown at a time.
     * The dialog is modal and always on top.
     */
    static class SingleTonErrorMessageDialog
    {

        /**
         * Serves only as the lock object for showErrorMessage.
         */
        private static final SingleTonErrorMessageDialog itsExitDialog = new SingleTonErrorMessageDialog();

        /**
         * Non-null only while a dialog created by showErrorMessage is open. It is set back to null
         * when that dialog closes.
         */
        private static JDialog itsMessageDialog = null;

        /*
         * Lock on itsExitDialog so that only one dialog is shown at a time.
         * The runnable creates and shows the dialog if none exists; otherwise it
         * releases the reference to the existing one.
         */
        public static void showErrorMessage(final Object theMessage, final String theTitle, final int theMessageType)
        {
            // The lock covers only creating and scheduling the runnable. When called off the event
            // dispatch thread, the runnable runs later on that thread, outside the lock.
            synchronized (itsExitDialog)
            {
                Runnable aRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // setVisible on a modal dialog returns only after the dialog closes, and
                        // events keep being dispatched meanwhile. A call that arrives while a
                        // dialog is open shows nothing and clears the reference, so the call after
                        // that can open another dialog.
                        if (itsMessageDialog == null)
                        {
                            // The synth look and feel is active only while the dialog is created
                            // and shown. The system look and feel is restored after it closes.
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane anOptionPane = new JOptionPane(theMessage, theMessageType);

                            itsMessageDialog = anOptionPane.createDialog(null, theTitle);
                            itsMessageDialog.setModal(true);
                            itsMessageDialog.setAlwaysOnTop(true);
                            itsMessageDialog.setVisible(true);
                            itsMessageDialog = null;
                            LookAndFeelManager.resetSystemLookAndFeel();
                        }
                        else
                        {
                            itsMessageDialog.setFocusableWindowState(true);
                            itsMessageDialog = null;
                        }
                    }
                };

                if (SwingUtilities.isEventDispatchThread())
                {
                    aRunnable.run();
                }
                else
                {
                    SwingUtilities.invokeLater(aRunnable);
                }
            }
        }
    }

    /**
     * Builds a new editor on every call, each sharing itsJTextField and receiving the element's
     * description.
     */
    private TableCellEditor getPersonNameEditor(String aTagDescription) {
        PersonNameEditor aPersonNameEditor = new PersonNameEditor(itsJTextField,aTagDescription);
        return aPersonNameEditor;
    }
}
