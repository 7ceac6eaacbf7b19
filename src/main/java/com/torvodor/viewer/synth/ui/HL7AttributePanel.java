/*
 * Builds a Swing panel that shows the HL7 attributes of one order (order status, specialty, order
 * priority, patient class) as a table with a drop-down in column 2, and writes changed choices
 * back through the workflow status web service. The constructor stores the identifiers and calls
 * initGUI, which fetches the current values (getHL7AttributeHolder), wraps them in the table
 * model, installs the combo renderer and editor, and sets the edit flag (canAllowEdit).
 * performHL7AttributeUpdate later reads the model (getHL7TableData), keeps only rows whose chosen
 * value differs from the current one, converts display names to codes and sends them.
 * getWarningLabel reads the edit flag, so it gives a meaningful result only after initGUI has run.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.Hl7AttributeValue;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.model.HL7AttributeHolder;
import com.torvodor.viewer.synth.ui.model.HL7AttributeTableModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 *
 * HL7AttributePanel
 * This class is responsible for making webservice calls to get and set HL7 attributes of HL7 orders
 *
 */
public class HL7AttributePanel extends JPanel
{

    private static final long serialVersionUID = 1L;
    // Logger
    private static final Logger itsLogger = Logger.getLogger(HL7AttributePanel.class);
    /**
     * Identifiers for the service calls, all fixed at construction; a null issuer is sent as an
     * empty string in both the fetch and the update.
     */
    private String itsServerUrl = null;
    private String itsPatientId = null;
    private String itsPtIdIssuer = null;
    private String itsAccession = null;
    private String itsUserName = null;
    private String itsPatientName = null;
    private JTable itsHL7StatusTable = null;
    /**
     * Shared by the table, the renderer and the editor, and read again by getHL7TableData when
     * changes are sent.
     */
    private HL7AttributeTableModel itsHL7AttributeTableModel = null;
    private String itsStudyInstanceUID ;
    /**
     * NONE and UNKNOWN are removed from every choice list; UNKNOWN and SELECT_STRING are also
     * never treated as a real change by isNeedUpdate.
     */
    private static final String UNKNOWN = "Unknown";
    private static final String NONE = "None";
    private static final String SELECT_STRING = "- SELECT -";
    /**
     * Holds the list built by the last call to performHL7AttributeUpdate, whether or not it was
     * sent.
     */
    List<Hl7AttributeValue> itsHL7AttributeUpdateList ;
    /**
     * Attribute names as the service returns them; the fetch matches them exactly, but
     * getHL7TableData matches them ignoring case.
     */
    private static final String ORDER_STATUS = "Order Status";
    private static final String SPECIALTY = "Specialty";
    private static final String ORDER_PRIORITITY = "Order Priority";
    private static final String PATIENT_CLASS = "Patient Class";
    /**
     * Set once in initGUI; it enables or disables the editor combo and hides or shows the warning
     * label.
     */
    private boolean itsHL7EditFlag;

    /**
     * Ctor
     */
    public HL7AttributePanel(String theServerUrl,String theUserName,String theStudyInstanceUID,String thePatientName, String thePatientId,String thePtIdIssuer,String theAccession)
    {
        // The fields must be assigned before initGUI, because initGUI passes them to the service
        // calls.
        itsServerUrl = theServerUrl;
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        itsStudyInstanceUID = theStudyInstanceUID;
        itsAccession = theAccession;
        itsUserName = theUserName;
        itsPatientName = thePatientName;
        initGUI();
    }

    private void initGUI()
    {
        // Any failure is only logged, which leaves the panel holding whatever components were
        // added before the exception.
        try
        {
            JPanel anHL7AttributePanel = new JPanel();
            anHL7AttributePanel.setLayout(new BorderLayout());
            this.setLayout(new GridLayout(1,1));
            // The service is called synchronously, on whatever thread constructs the panel.
            itsHL7AttributeTableModel= new HL7AttributeTableModel(getHL7AttributeHolder(itsStudyInstanceUID,itsPatientId,itsPtIdIssuer,itsAccession,itsServerUrl));
            itsHL7StatusTable = new HL7StatusTable();
            itsHL7StatusTable.setModel(itsHL7AttributeTableModel);
            // Column 2 is the value column; the renderer and the editor both draw a combo filled
            // with that row's choices from getClearList.
            itsHL7StatusTable.getColumnModel().getColumn(2).setCellRenderer(new HL7AttributeTableRenderer(itsHL7AttributeTableModel, itsHL7StatusTable));
            // canAllowEdit queries the server again for patient orders, separately from the
            // attribute fetch above.
            itsHL7EditFlag = canAllowEdit();
            HL7StatusTableCustomEditor aHL7StatusTableCustomEditor = new HL7StatusTableCustomEditor(itsHL7AttributeTableModel);
            itsHL7StatusTable.getColumnModel().getColumn(2).setCellEditor(aHL7StatusTableCustomEditor);
            // Only the editor's combo is disabled; the renderer draws a separate combo, so cells
            // still look the same while edits are blocked.
            aHL7StatusTableCustomEditor.getComboBox().setEnabled(itsHL7EditFlag);
            // The header is added by hand because the table is not placed in a scroll pane, which
            // would otherwise show it.
            anHL7AttributePanel.add(itsHL7StatusTable.getTableHeader(), BorderLayout.NORTH);
            anHL7AttributePanel.add(itsHL7StatusTable, BorderLayout.CENTER);
            this.add(anHL7AttributePanel);
        }
        catch (Exception anException)
        {
            itsLogger.error("Exception in initGUI() ", anException);
        }
    }

    /**
     * Table with fixed 30-pixel rows, no grid and a 5-pixel vertical gap between cells.
     */
    private class HL7StatusTable extends JDataTable
    {
        private static final long serialVersionUID = 1L;

        public HL7StatusTable()
        {
            this.setRowHeight(30);
            this.setShowGrid(false);
            this.setForeground (Color.BLACK);
            setFillsViewportHeight(true);
            this.setIntercellSpacing(new Dimension(0,5));
            // With this Swing client property, an edit in progress is ended when the table loses
            // focus, so a half-made choice is not left open.
            this.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
        }

        @Override
        public Component prepareRenderer(TableCellRenderer theRenderer, int theRow,
                                         int theColumn) {
            // Every rendered cell is made opaque and given a 5-pixel padding; the cast relies on
            // the renderer returning a JComponent, which the combo renderer does.
            Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
            this.setForeground(Color.BLACK);
            ((JComponent)component).setOpaque(true);
            ((JComponent)component).setBorder(new EmptyBorder(5, 5, 5, 5));
            if (component.isLightweight()) {
                ((JComponent)component).setOpaque( true );
            }
            return component;
        }

        @Override
        public Component prepareEditor(
            TableCellEditor theEditor, int theRow, int theColumn)
        {
            // When the edited row is the selected row, the editor takes the selection background
            // so it does not stand out from the rendered selection.
            Component component = super.prepareEditor (theEditor, theRow, theColumn);
            int selectedRow = this.getSelectedRow();
            if (selectedRow!=-1)
            {
                if (theRow == selectedRow)
                {
                    component.setBackground(this.getSelectionBackground());
                }
            }
            return component;
        }
    }

    /**
     *
     * Custom renderer for the Order Status table on HL7 Order tab
     *
     **/
    private static class HL7AttributeTableRenderer extends DefaultTableCellRenderer
    {

        /**
         * One combo is reused to paint every cell; itsRendering marks the time while it is being
         * filled for painting.
         */
        private static final long serialVersionUID = -6052622817243280619L;
        private HL7AttributeTableModel itsTableModel;
        private JTable itsHL7AttributeTable;
        private JComboBox itsComboBox;
        private boolean itsRendering;

        public HL7AttributeTableRenderer(HL7AttributeTableModel theTableModel, JTable theHL7AttributeTable)
        {
            itsHL7AttributeTable = theHL7AttributeTable;
            itsTableModel = theTableModel;
            itsComboBox = new JComboBox();
            // A selection change on the shared combo outside rendering fires a whole-table change
            // event, so the table revalidates and repaints.
            itsComboBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent theE)
                {
                    if (!itsRendering)
                    {
                        itsHL7AttributeTable.tableChanged(new TableModelEvent(itsTableModel));
                    }
                }
            });
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // setSelectedItem fires the item listener; without this flag each paint would send a
            // table-changed event, which would repaint and fire again in a loop.
            itsRendering = true;
            // The model is taken from the table at each call, not from the constructor argument.
            itsTableModel = (HL7AttributeTableModel) table.getModel();
            itsComboBox.setModel(new DefaultComboBoxModel(itsTableModel.getClearList(row)));
            // An empty cell value means nothing has been chosen yet, so the model's initial
            // selection for that row is shown instead; a value such as "High" is selected as
            // given.
            if(itsTableModel != null && !"".equals(value))
            {
                itsComboBox.setSelectedItem(value);
            }
            else
            {
                String anInitialStatusSelection = itsTableModel.initialSelectionForStatusComboBox(row);
                itsComboBox.setSelectedItem(anInitialStatusSelection);
            }
            itsRendering = false;
            // The same combo instance is returned for every cell, after its model and selection
            // have been reset for that row.
            return itsComboBox;
        }
    }

    /**
     * Custom editor for the order status table on the HL7 Order tab.
     *
     */
    private static class HL7StatusTableCustomEditor extends DefaultCellEditor
    {

        /**
         * Wraps a single combo; DefaultCellEditor takes the edited value from the combo's
         * selection.
         */
        private static final long serialVersionUID = -8807575287289359541L;
        private JComboBox itsComboBox;
        private HL7AttributeTableModel itsTableModel;

        public HL7StatusTableCustomEditor(HL7AttributeTableModel theTableModel)
        {
            this(new JComboBox(), theTableModel);
        }

        public HL7StatusTableCustomEditor(JComboBox theComboBox,HL7AttributeTableModel theTableModel)
        {
            super(theComboBox);
            itsComboBox = theComboBox;
            itsTableModel = theTableModel;
            // A non-focusable combo does not take keyboard focus away from the table when it
            // opens.
            itsComboBox.setFocusable(false);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected,int row, int column)
        {
            // A new combo model is built on each edit, so each row offers its own choice list
            // rather than that of the row edited before it.
            itsTableModel = (HL7AttributeTableModel) table.getModel();
            if(itsTableModel != null)
            {
                itsComboBox.setModel(new DefaultComboBoxModel(itsTableModel.getClearList(row)));
                itsComboBox.setSelectedItem(value);
            }
            return itsComboBox;
        }

        /**
         * Exposed so initGUI can enable or disable editing after the editor is built.
         */
        public JComboBox getComboBox()
        {
            return itsComboBox;
        }

    }


    /**
     * @return true if an accession number is set and at least one patient order exists for it
     */
    public boolean canAllowEdit()
    {
        // With no accession number the order lookup is skipped and editing is refused.
        if (StringUtils.isNullOrEmpty(itsAccession))
        {
            return false;
        }
        // Editing is allowed only when the server returns at least one order for this patient,
        // issuer and accession.
        int aOrderSize =  StudyManager.getPatientOrders(itsPatientId,itsPtIdIssuer,itsAccession,itsServerUrl).size();
        if (aOrderSize>0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Sends only the rows that changed. Nothing is sent when there are none. Failures are printed
     * and not rethrown.
     *
     * @return false if the changes could not be sent
     */
    public boolean performHL7AttributeUpdate()
    {
        // Any exception from reading the table or sending is printed and turned into false; true
        // means either success or nothing to send.
        try
        {
            itsHL7AttributeUpdateList = getHL7TableData();
            if ((itsHL7AttributeUpdateList != null) && (itsHL7AttributeUpdateList.size()>0))
            {
                // The client is looked up in a cache keyed by the server URL.
                WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServerUrl);
                // Unlike the issuer, the accession is sent as is, even when null.
                aWkFlStClient.updateHL7AttributeValues(itsUserName,itsPatientName,itsPatientId,
                                                       itsPtIdIssuer == null ? "" : itsPtIdIssuer,
                                                       itsAccession,itsHL7AttributeUpdateList);
            }
        }
        catch (Exception anException)
        {
            anException.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Get data from HL7 table and populate it in java object
     *
     * @return the changed attribute values
     */
    private List<Hl7AttributeValue> getHL7TableData()
    {
        // Each holder carries both the value loaded from the server and the value chosen in the
        // table.
        List<HL7AttributeHolder> aHL7AttributeHolderList = itsHL7AttributeTableModel.getWorkflowTableData();
        List<Hl7AttributeValue> aAttributeValueList = new ArrayList<Hl7AttributeValue>();
        String aNewValue;
        for (HL7AttributeHolder aHL7AttributeHolder:aHL7AttributeHolderList)
        {
            // Each branch maps the chosen display name to the code the service expects; any name
            // that matches none of the first three falls into the patient-class branch.
            if (ORDER_STATUS.equalsIgnoreCase(aHL7AttributeHolder.getAttributeName()))
            {
                if (isNeedUpdate(aHL7AttributeHolder.getChangedValue(),aHL7AttributeHolder.getCurrentValue()))
                {
                    // Order status goes through two steps: the display name becomes an HL7 code,
                    // then getRISOrderStatusCode keeps only its numeric part, for example "X-12"
                    // becomes "12".
                    aNewValue = RISIntegrationManager.getInstance().getHL7OrderStatusCodeFromDisplayName(aHL7AttributeHolder.getChangedValue());
                    aNewValue = getRISOrderStatusCode(aNewValue);
                    aAttributeValueList.add(addAttributes(aHL7AttributeHolder, aNewValue));
                }
            }
            else if (SPECIALTY.equalsIgnoreCase(aHL7AttributeHolder.getAttributeName()))
            {
                if (isNeedUpdate(aHL7AttributeHolder.getChangedValue(),aHL7AttributeHolder.getCurrentValue()))
                {
                    aNewValue = RISIntegrationManager.getInstance().getSpecialtyCodeFromDisplayName(aHL7AttributeHolder.getChangedValue());
                    aAttributeValueList.add(addAttributes(aHL7AttributeHolder, aNewValue));
                }
            }
            else if (ORDER_PRIORITITY.equalsIgnoreCase(aHL7AttributeHolder.getAttributeName()))
            {
                if (isNeedUpdate(aHL7AttributeHolder.getChangedValue(),aHL7AttributeHolder.getCurrentValue()))
                {
                    aNewValue = RISIntegrationManager.getInstance().getOrderPriorityIDFromName(aHL7AttributeHolder.getChangedValue());
                    aAttributeValueList.add(addAttributes(aHL7AttributeHolder, aNewValue));
                }
            }
            else
            {
                // This branch also takes any attribute name the checks above do not recognise.
                if (isNeedUpdate(aHL7AttributeHolder.getChangedValue(),aHL7AttributeHolder.getCurrentValue()))
                {
                    aNewValue = RISIntegrationManager.getInstance().getPatientClassCodeFromName(aHL7AttributeHolder.getChangedValue());
                    aAttributeValueList.add(addAttributes(aHL7AttributeHolder, aNewValue));
                }
            }
        }
        return aAttributeValueList;
    }

    /**
     * @param theStudyInstanceUID
     * @param thePatientID
     * @param thePtIDIssuer
     * @param theAccessionNumber
     * @param theServerURL
     * @return the attribute holders, or null if the values could not be fetched
     */
    @SuppressWarnings("unchecked")
    private List<HL7AttributeHolder> getHL7AttributeHolder(String theStudyInstanceUID, String thePatientID,String thePtIDIssuer,String theAccessionNumber,String theServerURL)
    {
        // The fetch builds one holder per value returned by the service, each paired with its
        // attribute's choice list.
        WorkflowStatusServiceClient aWkFlStClient;
        // Stays null if the client or the fetch fails before the list is made; a failure later
        // returns the rows built so far.
        List<HL7AttributeHolder> aHL7AttributeHolderList = null;
        try
        {
            aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);
            List<Hl7AttributeValue> Hl7AttributeValueList = aWkFlStClient.getHL7AttributeValues(thePatientID,
                                                                                                thePtIDIssuer == null ? "" : thePtIDIssuer,
                                                                                                theAccessionNumber == null ? "" : theAccessionNumber);
            aHL7AttributeHolderList  = new ArrayList<HL7AttributeHolder>();
            // Each choice list is fetched once and shared by every row of its kind; excludeValues
            // removes entries from the returned vector in place.
            Vector<String> aHL7OrderStatusVector = excludeValues(RISIntegrationManager.getInstance().getAllHL7OrderStatusDisplayName());
            Vector<String> aSpecialtyVector = excludeValues(RISIntegrationManager.getInstance().getAllSpecialtyDisplayName());
            Vector<String> aOrderPriorityVector = excludeValues(RISIntegrationManager.getInstance().getOrderPriorityDisplayname());
            Vector<String> aPatientClassVector = excludeValues(RISIntegrationManager.getInstance().getPatientClassValues());
            for (Hl7AttributeValue hl7AttributeValue:Hl7AttributeValueList)
            {
                // Names are matched case-sensitively here; an unmatched name becomes a row
                // labelled PATIENT_CLASS, not a row with the service's own name.
                if (ORDER_STATUS.equals(hl7AttributeValue.getAttributeName()))
                {
                    // Stored codes are turned into display names so the combo can show and select
                    // them.
                    String aRISOrderStatus = RISIntegrationManager.getInstance().getHL7OrderStatusDisplayNameFromCode(hl7AttributeValue.getExistingValue());
                    aHL7AttributeHolderList.add(new HL7AttributeHolder(ORDER_STATUS,aRISOrderStatus,aHL7OrderStatusVector));
                }
                else if (SPECIALTY.equals(hl7AttributeValue.getAttributeName()))
                {
                    String aSpecialty = RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(hl7AttributeValue.getExistingValue());
                    aHL7AttributeHolderList.add(new HL7AttributeHolder(SPECIALTY,aSpecialty,aSpecialtyVector));
                }
                else if (ORDER_PRIORITITY.equals(hl7AttributeValue.getAttributeName()))
                {
                    String aOrderPriority = RISIntegrationManager.getInstance().getOrderPriorityDisplayNameFromID(hl7AttributeValue.getExistingValue());
                    aHL7AttributeHolderList.add(new HL7AttributeHolder(ORDER_PRIORITITY,aOrderPriority,aOrderPriorityVector));
                }
                else
                {
                    String aPatientClassName = RISIntegrationManager.getInstance().getPatientClassNameFromCode(hl7AttributeValue.getExistingValue());
                    aHL7AttributeHolderList.add(new HL7AttributeHolder(PATIENT_CLASS,aPatientClassName,aPatientClassVector));
                }
            }
        }
        catch (Exception anException)
        {
            itsLogger.error("Fail to get  HL7 Attribute values", anException);
        }
        return aHL7AttributeHolderList;
    }

    /**
     * Builds the value to send: the code as the replacement and the chosen display name alongside
     * it.
     */
    private Hl7AttributeValue addAttributes(HL7AttributeHolder theHL7AttributeHolder, String theNewValue)
    {
        Hl7AttributeValue aHl7AttributeValue = new Hl7AttributeValue();
        aHl7AttributeValue.setAttributeName(theHL7AttributeHolder.getAttributeName());
        aHl7AttributeValue.setReplacementValue(theNewValue);
        aHl7AttributeValue.setDisplayName(theHL7AttributeHolder.getChangedValue());
        return aHl7AttributeValue;
    }
    /**
     * Removes the "None" and "Unknown" entries from the given vector.
     *
     * @param theAttributeValueVector
     * @return the same vector without those entries
     */
    private Vector<String>excludeValues(Vector<String>theAttributeValueVector)
    {
        // Vector.remove(Object) drops only the first matching entry, so a second "None" would
        // stay.
        theAttributeValueVector.remove(NONE);
        theAttributeValueVector.remove(UNKNOWN);
        return theAttributeValueVector;
    }

    /**
     * A change counts only if the new value is not empty, not "Unknown" and not "- SELECT -", and
     * differs from the current one ignoring case; for example "stat" against "STAT" is false,
     * while any real value against a null current value is true.
     */
    private boolean isNeedUpdate(String theNewValue, String theCurrentValue)
    {
        if (StringUtils.isNullOrEmpty(theNewValue))
        {
            return false;
        }
        if (theNewValue.equalsIgnoreCase(UNKNOWN))
        {
            return false;
        }
        if (theNewValue.equalsIgnoreCase(SELECT_STRING))
        {
            return false;
        }
        if (theNewValue.equalsIgnoreCase(theCurrentValue))
        {
            return false;
        }
        return true;
    }

    /**
     * @param theSplitString
     * @return the numeric part after the dash, the whole value if it has no dash, or an empty string
     */
    private String getRISOrderStatusCode(String theSplitString)
    {
        // Examples: "ABC-12" gives "12", "ABC" gives "ABC", "ABC-x1" gives "", and "A-B-1" (three
        // parts), "-12", "12-" and null all give "".
        if ((theSplitString != null)
            && (!theSplitString.startsWith("-"))
            && (!theSplitString.endsWith("-")))
        {
            String[] aSplit = theSplitString.split("-");
            if (aSplit.length == 2)
            {
                String aRISOrderStatusCode = aSplit[1];
                // Only digits are accepted after the dash; the empty check makes the digit
                // pattern, which also accepts an empty string, require at least one digit.
                if ((!StringUtils.isNullOrEmpty(aRISOrderStatusCode)) && (Pattern.matches("^\\d*$", aRISOrderStatusCode)))
                {
                    return aRISOrderStatusCode;
                }
            }
            else if (aSplit.length == 1)
            {
                return aSplit[0];
            }
        }
        return "";
    }
    
    /**
     * A new label is built on every call; it is visible only when editing was refused in initGUI.
     */
    public JLabel getWarningLabel()
    {
    
       String aWarningMessage = "No order or accession number available. HL7 attribute values cannot be set.";
    
       JLabel aWarningLabel = WidgetFactory.getInstance().getJLabel();
       aWarningLabel.setText(aWarningMessage);
       aWarningLabel.setFont(new Font("MS Sans Serif",Font.BOLD,13));
       aWarningLabel.setForeground(Color.YELLOW);
       aWarningLabel.setToolTipText(aWarningMessage);
       aWarningLabel.setVisible(!itsHL7EditFlag);
       return aWarningLabel;
    }

}
