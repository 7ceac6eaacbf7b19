/*
 * A JTable that maps local actions to third-party actions and statuses, editing columns 1 and 2
 * through combo boxes. Column 1 offers THIRD_PARTY_ACTION_ITEMS, and column 2 offers the site's
 * diagnostic status names followed by NO_CHANGE. If the "dictationResponseEventList" preference is
 * read-only, taken from the template map when one is given and otherwise from PreferenceManager,
 * both combos and cell selection are disabled.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstance;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Table to display the mapping between local actions and third party actions/reasons
 * 
 * 
 */
public class ThirdPartyTable extends JDataTable {

	private static final long serialVersionUID = -971984059671958335L;

	protected ThirdPartyTableModel itsTableModel;

    /**
     * Alternating backgrounds for even and odd rows, chosen by rowIndex % 2 in the renderer.
     */
    private static final Color EVENROWCOLOR = new Color(211, 211, 211);
    private static final Color ODDROWCOLOR = new Color(231, 231, 231);
    
    /**
     * Only the template map is kept; it decides read-only state.
     */
    private HashMap<String, PreferenceDto> mTemplateSettings = null;

    
    /**
     * Constructor.
     */
    public ThirdPartyTable() {
    }

    /**
     * Constructor.
     * 
     * @param theTableModel The table model
     */
    public ThirdPartyTable(ThirdPartyTableModel theTableModel,HashMap<String, PreferenceDto> modifiedSettings,HashMap<String, PreferenceDto> templateSettings) {
        // The model must have at least three columns, because columns 1 and 2 are configured
        // below.
        super(theTableModel);

        mTemplateSettings=templateSettings;

        setRowHeight(25);
        setSize(200, 50);
        setShowGrid(false);
        setFillsViewportHeight(true);
        setCellSelectionEnabled(true);
        // Leaves 5 pixels between columns and 7 pixels between rows inside the 25-pixel row
        // height.
        setIntercellSpacing(new Dimension(5, 7));

        JTableHeader aHeader = getTableHeader();
        ((DefaultTableCellRenderer) aHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

        //Set ComboBox editor and renderer for the Viewer Action item column
        JComboBox aViewerActionCombo = new JComboBox(ThirdPartyResponseConfigurationInstance.THIRD_PARTY_ACTION_ITEMS);
        JComboBox aWorkflowDiagnosticStatusCombo = new JComboBox(getWorkflowDiagnosticStatus());
        this.getColumnModel().getColumn(1).setCellEditor(new CustomEditor(aViewerActionCombo));
        this.getColumnModel().getColumn(2).setCellEditor(new CustomEditor(aWorkflowDiagnosticStatusCombo));
        this.getColumnModel().getColumn(1).setCellRenderer(new CustomCellRenderer(aViewerActionCombo));
        this.getColumnModel().getColumn(2).setCellRenderer(new CustomCellRenderer(aWorkflowDiagnosticStatusCombo));
        
        // Each combo is shared by its column's editor and renderer, so disabling it affects both
        // editing and display of that column.
        aViewerActionCombo.setEnabled(!(isPreferenceReadOnly("dictationResponseEventList")));
        aWorkflowDiagnosticStatusCombo.setEnabled(!(isPreferenceReadOnly("dictationResponseEventList")));

        // Check if third party preference is readonly, if so disable it
		setCellSelectionEnabled(!(isPreferenceReadOnly("dictationResponseEventList")));
		
    }

    
   /**
    * Returns the display names of the status preference with dimension 0, followed by NO_CHANGE;
    * for example, items A and B give [A, B, NO_CHANGE]. When there is no dimension 0 or it has no
    * items, the result is just [NO_CHANGE]. Site preferences are used if present, otherwise the
    * default status preferences.
    */
   public String[] getWorkflowDiagnosticStatus() {
	   String[] aStringArray = new String[1];
	   aStringArray[0] = EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus();
       StatusPreferences aStatusPref = PreferenceManager.getInstance().getSiteStatusPreferences();
       if (aStatusPref == null) {
    	   aStatusPref = StatusPreferences.getDefaultStatusPreferences();
       }
        
       // the diagnostic status is dimension 0
       StatusPreference aDimension = null;
       for (StatusPreference dim : aStatusPref.getStatuses()) {
               if (dim.getDimension() == 0) {
                       aDimension = dim;
                       break;
               }
       }
       if (aDimension == null || aDimension.getStatusItems()==null) {
    	    return aStringArray;
       }
       // One extra slot is reserved so that NO_CHANGE can be appended last.
       aStringArray = new String[aDimension.getStatusItems().length + 1];

       for (int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++) {
               StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
               aStringArray[anInt] = anItem.getDisplayName();
       }
       
       aStringArray[aDimension.getStatusItems().length] = EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus();
                                				   
       return aStringArray;
    }


    /**
     * Class to override Table cell renderer functionalities.
     */
    private class CustomCellRenderer extends JComboBox implements TableCellRenderer {

        /**
         * Shared with the column's editor; it is returned only for the focused cell.
         */
        private JComboBox itsComboBox;

		private static final long serialVersionUID = 1L;

        public CustomCellRenderer(JComboBox theComboBox) {
            itsComboBox = theComboBox;
            itsComboBox.setBorder(null);
        }

        /**
         * Returns the Combobox
         * 
         * @param theTable The table
         * @param theValue The cell value
         * @return The combobox component
         */
        public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected, boolean hasFocus,
                int rowIndex, int vColIndex) {

            // The focused cell gets the shared combo with its value selected.
            // setRowSelectionAllowed resolves to the enclosing table, since JComboBox has no such
            // method, so each render turns off row selection on the table.
            if (hasFocus) {
                setRowSelectionAllowed(false);

                if (rowIndex % 2 == 0) {
                    setBackground(EVENROWCOLOR);
                } else {
                    setBackground(ODDROWCOLOR);
                }

                itsComboBox.setSelectedItem(theValue);
                return itsComboBox;
            } else {
                // Other cells get a fresh one-item combo that shows only the value, so cell values
                // in these columns must be non-null or toString throws.
                JComboBox aComboBox = new JComboBox(new String[] { theValue.toString() });
                setRowSelectionAllowed(false);

                if (rowIndex % 2 == 0) {
                    setBackground(EVENROWCOLOR);
                } else {
                    setBackground(ODDROWCOLOR);
                }
                aComboBox.setBorder(null);
                return aComboBox;
            }
        }
    }
    
    /** 
     * Custom editor.
     */
    static class CustomEditor extends DefaultCellEditor {

    	private static final long serialVersionUID = -8807575287289359541L;
        private JComboBox itsComboBox;

        /**
         * Making the combo non-focusable keeps it from taking keyboard focus when it is used as
         * the cell editor.
         */
        public CustomEditor(JComboBox theComboBox) {
            super(theComboBox);
            itsComboBox = theComboBox;
            itsComboBox.setFocusable(false);
        }
    }

	/**
	 * Check if this preference key is read only or not.  If not found, assume its read/write
	 * @param key The preference key
	 * @return true if the preference is read only
	 */
	public boolean isPreferenceReadOnly(String key) {
		// Same rule as the dialog: with a template map, the final flag decides and a missing key
		// counts as writable; without one, PreferenceManager decides.
		if (mTemplateSettings != null) {
			if (mTemplateSettings.get(key) != null) {
				return mTemplateSettings.get(key).isFinal();
			} else {
				return false;
			}
		} else {
			return PreferenceManager.getInstance().isPreferenceReadOnly(key);
		}
	}

    
}
