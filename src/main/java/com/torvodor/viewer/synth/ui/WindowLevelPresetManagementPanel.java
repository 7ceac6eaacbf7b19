/*
 * Shows the window/level presets of one modality in an editable table and lets the user add,
 * delete, reorder, mark a default and reset them. The constructor stores the modality and then
 * builds the table, its editors and renderers, and the toolbar actions held by a
 * DataTableContainer. Edits flow from focus, key and item listeners on the editor components into
 * WindowLevelPresetTableDataModel update methods, keyed by row and modality. The static
 * itsSelectedRow is shared state: a focus-gained or item event writes it and focusLost reads it,
 * so the row must be recorded before the commit. A default choice is written both to the table
 * model and to the WindowLevelPresetManager singleton.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.FixedLengthTextField;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetTableDataModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class WindowLevelPresetManagementPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Character limit passed to the FixedLengthTextField that edits columns 0, 2 and 3.
     */
    private static final int WINDOW_LEVEL_MAXIMUM_LENGTH = 9;
    private static Logger itsLogger = Logger.getLogger(WindowLevelPresetManagementPanel.class);
    private JDataTable itsWindowLevelPresetDataTable ;
    /**
     * Static, so one value is shared by every panel instance; the editor listeners write it and
     * read it back when committing an edit.
     */
    public static int itsSelectedRow;
    private String itsModality;
    private JPanel itsFunctionPanel;
    /**
     * Set by any key press in the name editor and cleared once focusLost has committed that row
     * through updatePreset.
     */
    boolean isValueEdited ;
    private DataTableContainer itsDataTableContainer;

	WindowLevelPresetTableDataModel itsTableModel;

    /**
     * The modality must be assigned before initGUI, because the table model and the default-preset
     * lookup both use it.
     */
    public WindowLevelPresetManagementPanel(String theModality)
    {
        itsModality = theModality;
        initGUI();
    }

    /**
     * Builds a two-row grid: row 0 holds the table container and row 1 the function panel; any
     * exception stops set-up at that step.
     */
    private void initGUI()
    {
        try
        {
            GridBagLayout thisLayout = new GridBagLayout();
           
            // Only row 0 has weight, so extra height goes to the table and the function panel row
            // keeps its minimum.
            thisLayout.rowWeights = new double[] {0.1, 0.0};
            thisLayout.rowHeights = new int[] {7, 7};
            thisLayout.columnWeights = new double[] {0.1};
            thisLayout.columnWidths = new int[] {7};
            setLayout(thisLayout);
            setPreferredSize(new java.awt.Dimension(400, 300));
            
            itsDataTableContainer = new DataTableContainer();
         
            add(itsDataTableContainer,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10,0,10), 10, 10));
          
            //instantiating the table
            itsWindowLevelPresetDataTable = new WLTable();
            
            // These editor components are final because the anonymous listeners below capture
            // them.
            final JTextField presetName = new JTextField();
            final JTextField widthValue = new FixedLengthTextField(WINDOW_LEVEL_MAXIMUM_LENGTH);
         
            final JCheckBox aShowWindowLevelCheckBox = new JCheckBox();
           
            //setting up the table model

            itsTableModel = new WindowLevelPresetTableDataModel(itsModality, this);
           
            // The listener acts only on UPDATE events and moves the selection to the cell after
            // the one that changed.
            itsTableModel.addTableModelListener(new PresetTableModelListener());
          
            // Typing in a cell starts editing and moves focus to the editor component, so the
            // focus listeners on the editor text fields get their events.
            itsWindowLevelPresetDataTable.setSurrendersFocusOnKeystroke(true);
            // An empty row is added only when the model reports none, so a second one is not
            // created.
            if(!itsTableModel.hasEmptyRow())
                itsTableModel.addEmptyRow();
             
            //setting the model
            itsWindowLevelPresetDataTable.setModel(itsTableModel);
            itsWindowLevelPresetDataTable.setRowHeight(23);
            // Columns used here: 0 default marker and shortcut, 1 preset name, 2 and 3
            // window/level values, 4 show-preset check box.
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(1).setPreferredWidth(135);
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(1).setCellEditor(new PresetNameEditor(presetName));
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(aShowWindowLevelCheckBox));
            
            presetName.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                	char c = e.getKeyChar();
                		//Only letters and spaces are accepted.
                	 	if ((Character.getNumericValue(c) < 10 || Character.getNumericValue(c) > 35) && !Character.isSpaceChar(c)){
                	 		getToolkit().beep();
		                    e.consume();
                	 	}
                }
                // keyPressed fires for every key, arrows included, so any press marks the row as
                // edited even if the text is unchanged.
                public void keyPressed(KeyEvent e){
                	//To know if the value is edited.
                	setValueEdited(true);
                }
				public void keyReleased(KeyEvent e) {
				}
             });
            
            /** 
             * FocusListener added to the presetName text field. 
             * Commits the edited Preset Name to the table model when the text field loses focus.
             */
            presetName.addFocusListener(new FocusListener() {                
                public void focusGained(FocusEvent e) {
                	// Remembers the row being edited so focusLost commits that row even if the
                	// selection changes first.
                	itsSelectedRow = itsWindowLevelPresetDataTable.getSelectedRow();
                }
                
                public void focusLost(FocusEvent e) {
                	// Stopping the editor first writes the typed text into the model, so
                	// updatePreset reads the new name; the selection is then put back on the
                	// edited row.
                	if (itsWindowLevelPresetDataTable.getCellEditor() != null)
                		itsWindowLevelPresetDataTable.getCellEditor().stopCellEditing();
                	if(isValueEdited){
                		itsTableModel.updatePreset(itsSelectedRow, itsModality);
                		setValueEdited(false);
                		itsWindowLevelPresetDataTable.setRowSelectionInterval(itsSelectedRow, itsSelectedRow);
                	}                
                }
            });

              /*
             * Listener for Show window level Check box.
             * This checks for the change in state of the check boxes and sets the visibility of the image preset. 
             */
            ItemListener itemListener = new ItemListener() {                
                public void itemStateChanged(ItemEvent itemEvent) 
                {
                   int state = itemEvent.getStateChange();
                   // The editor sets the cell value before editing starts; only changes made while editing count.
                   if (!itsWindowLevelPresetDataTable.isEditing())
                       return;
                   // The editing row is used because clicking the check box starts editing on its
                   // own row, which can differ from the selected row.
                   itsSelectedRow = itsWindowLevelPresetDataTable.getEditingRow();
                   itsTableModel.updatePresetVisibility(itsSelectedRow, itsModality, (state == ItemEvent.SELECTED));
                }
            };
             aShowWindowLevelCheckBox.addItemListener(itemListener);
             itsDataTableContainer.setDataTable(itsWindowLevelPresetDataTable);

			// Each action keeps a reference to this panel and forwards its click to one of the
			// panel's methods.
			itsDataTableContainer.addAction(new AddNewAction(this));
		    itsDataTableContainer.addAction(new DeleteAction(this));
            itsDataTableContainer.addAction(new SetAsDefaultAction(this)); 
            itsDataTableContainer.addAction(new MoveUpAction(this));
            itsDataTableContainer.addAction(new MoveDownAction(this));
            itsDataTableContainer.addAction(new ResetAction(this));

			// One editor instance serves columns 0, 2 and 3; a JTable edits one cell at a time, so
			// they all go through widthValue and its focus listener.
			DefaultCellEditor windowLevelEditor = new DefaultCellEditor(widthValue); 

            //Setting Editors for Window level Cell.
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(2).setCellEditor(windowLevelEditor);
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(3).setCellEditor(windowLevelEditor);

            //Setting Editors Default PresetwindowLevel Cell.
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(0).setCellEditor(windowLevelEditor);
            
            //Setting Renderers for Default table Column
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(0).setCellRenderer(new SetAsDefaultRenderer());
            
            //table value renderer for window/leve and width/value columns.
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(2).setCellRenderer(new PresetValueRenderer());
            itsWindowLevelPresetDataTable.getColumnModel().getColumn(3).setCellRenderer(new PresetValueRenderer());
            widthValue.addFocusListener(new FocusListener() {                
                public void focusGained(FocusEvent e) {
                	itsSelectedRow = itsWindowLevelPresetDataTable.getSelectedRow();
                }
                
                // Also runs after an edit in column 0, since that column shares this editor; the
                // value is committed before the row is reselected.
                public void focusLost(FocusEvent e) {
                	if (itsWindowLevelPresetDataTable.getCellEditor() != null)
                		itsWindowLevelPresetDataTable.getCellEditor().stopCellEditing();
                	itsTableModel.updateWindowLevelValues(itsSelectedRow, itsModality);
                	// Reselection is skipped when no row was selected (-1).
                	if (itsSelectedRow > -1 && itsSelectedRow < itsWindowLevelPresetDataTable.getRowCount()+1)
                		itsWindowLevelPresetDataTable.setRowSelectionInterval(itsSelectedRow, itsSelectedRow); 
	            }
            });
            
            JTableHeader header = itsWindowLevelPresetDataTable.getTableHeader();
            header.setBackground(new java.awt.Color(111, 111, 111));
            ((DefaultTableCellRenderer)( header.getDefaultRenderer())).setHorizontalAlignment(SwingConstants.CENTER);
            //Header property values
            header.setUpdateTableInRealTime(true);
			header.setReorderingAllowed(true);

			// getColumn looks columns up by identifier, which for columns created from the model
			// is the column name.
			TableColumn setAsDefaultIndication = itsWindowLevelPresetDataTable.getColumn(itsWindowLevelPresetDataTable.getColumnName(0));
			setAsDefaultIndication.setPreferredWidth(95);
			setAsDefaultIndication.setMaxWidth(105);

            WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
            // A value of -1 means no default is stored for this modality, and the model is then
            // left as it is.
            int selectedRow = windowLevelPresetManager.getDefaultPreset(itsModality);
            if (selectedRow > -1)
            {
                itsTableModel.setDefaultPresetsForModality(itsModality, selectedRow);
            }
            itsFunctionPanel = new JPanel();
            add(itsFunctionPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10,0,10), 0, 0));
            GridBagLayout functionPanelLayout = new GridBagLayout();
            functionPanelLayout.rowWeights = new double[] {0.1};
            functionPanelLayout.rowHeights = new int[] {7};
            // Six columns, and only column 3 stretches, so items in columns 0 to 2 sit on the left
            // and items in 4 and 5 on the right.
            functionPanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.1, 0.0, 0.0};
            functionPanelLayout.columnWidths = new int[] {7, 7, 7, 20, 7, 7};
            itsFunctionPanel.setLayout(functionPanelLayout);
            itsFunctionPanel.setBounds(2, 255, 455, 21);
            itsFunctionPanel.setBackground(new java.awt.Color(255,255,255));
        }
		catch(Exception theException)
        {
            // Only the message is logged; the constructor still returns a panel, partly built.
            itsLogger.error(theException.getMessage());
        }
    }
   
    /**
     * After a cell update it selects the next column on the changed row; for example, an edit in
     * column 1 selects column 2. fireTableDataChanged sends UPDATE with column ALL_COLUMNS (-1)
     * and first row 0, which selects column 0 on row 0.
     */
    class PresetTableModelListener implements TableModelListener
	{
		public void tableChanged(TableModelEvent theEvent)
		{
			if (theEvent.getType() == TableModelEvent.UPDATE)
			{
				int column = theEvent.getColumn();
				int row = theEvent.getFirstRow();
				itsWindowLevelPresetDataTable.setColumnSelectionInterval(column + 1, column + 1);
				itsWindowLevelPresetDataTable.setRowSelectionInterval(row, row);
			}
		}
	}
     
    /**
      * Returns whether the table value has been edited.
      * @return The isValueEdited status.
      */
     public boolean isValueEdited() {
         return isValueEdited;
     }
    
     /**
      * Table is modified. Hence changing the value edited status.
      * @param isValueEdited The isValueEdited to set.
      */
       public void setValueEdited(boolean isValueEdited) {
         this.isValueEdited = isValueEdited;
     }
 
	/**
	 * Table look without grid lines or cell spacing; the row height of 30 set here is replaced by
	 * 23 in initGUI, which runs after this constructor.
	 */
	static class WLTable extends JDataTable {
		private static final long serialVersionUID = 1L;

		public WLTable() {
            setRowHeight(30);
            setBackground(Color.white);
            setShowGrid(false);
            setForeground(Color.BLACK);
            setOpaque(true);
            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setIntercellSpacing(new Dimension(0, 0));
        }
    }

    /**
     * Draws the default tick and the shortcut label for each row in column 0. super is never
     * called, so the label keeps whatever text and icon earlier calls gave it, and non-Boolean
     * values get it back unchanged.
     */
    static class SetAsDefaultRenderer extends DefaultTableCellRenderer 
    {
         private static final long serialVersionUID = 1L;
         
         /**
          * Six spaces of left padding placed before each digit shortcut.
          */
         private static final String STRING = "      ";
         private static final ImageIcon image = ImageLoader.getImageIcon("setasdefaulttick.png");
         
         public SetAsDefaultRenderer()
         {
             super();
         }
         
         @Override
    	public Component getTableCellRendererComponent(JTable table,
                                                          Object value,
                                                          boolean isSelected,
                                                          boolean hasFocus,
                                                          int row,
                                                          int column) {
           if (value instanceof Boolean) {
               String aShortCut = "";               
               // Rows 0 and 1 are read on every call, so the model needs at least two rows while
               // this column is drawn.
               WindowLevelPresetData aDataAtRowOne = ((WindowLevelPresetTableDataModel)table.getModel()).getDataAtRow(0);
               WindowLevelPresetData aDataAtRowTwo = ((WindowLevelPresetTableDataModel)table.getModel()).getDataAtRow(1);
               // With System Generated first and Auto second, row 0 shows 0, row 1 shows 9, rows 2
               // to 9 show row-1 (row 5 shows 4), and rows 10 to 19 show Shift-0 to Shift-9.
               if(aDataAtRowOne.getPresetName().equalsIgnoreCase("System Generated") && aDataAtRowTwo.getPresetName().equalsIgnoreCase("Auto"))
               {
	               if ( row == 0 )
	            	   aShortCut = STRING+row;
	               else if( row == 1)
	            	   aShortCut = STRING+9;
	               else if( row <= 9 && row != 0){
	            	   aShortCut = STRING+(row-1);
	               }
	               else if ( row > 9 && row < 20 ){
	            	   aShortCut = "Shift-" + (row-10);
	               }
	               else 
	            	   aShortCut = "";
               	}
               else
               {
            	   // Otherwise rows 0 to 9 show their own index and rows 10 to 19 show Shift- and
            	   // row-10, so row 12 shows Shift-2; rows from 20 on show nothing.
            	   if ( row <= 9 )               
	                      aShortCut = STRING+row;
	               else if ( row > 9 && row < 20 ){
	               aShortCut = "Shift-" + (row-10);
	               }
	               else 
	                      aShortCut = "";
                          
               }
               WindowLevelPresetData aDataAtRow = ((WindowLevelPresetTableDataModel)table.getModel()).getDataAtRow(row);
               // The New... placeholder row never shows a shortcut.
               if (aDataAtRow.getPresetName().equalsIgnoreCase("New..."))
                   aShortCut = "";
               // The default row shows the tick icon with short padding; other rows show no icon
               // and use longer padding in its place.
               if ((Boolean)value) 
               {
            	   setText( "  "+aShortCut );
            	   setIcon( image );
               }
               else {
            	   setText("       " + aShortCut);
                   setIcon( null );
               }
               if ( row == table.getSelectedRow() ) {
                   setBackground( table.getSelectionBackground() );                    
               }
               setHorizontalAlignment(SwingConstants.CENTER);
               setIconTextGap( 2 );
          }
           return this;
         }
    }
    /**
     * Renders the window/level value columns right-aligned and blanks them on the System Generated
     * and Auto rows.
     */
    static class PresetValueRenderer extends DefaultTableCellRenderer
    {
    	private static final long serialVersionUID = 1L;

		public PresetValueRenderer()
        {
            super();
        }

        /**
         * Width/Height values for the System Generated and Auto presets need to be set as empty strings.
         * @param theTable The table for which the renderer is invoked.
         * @param theValue Cell Value.
         * @param theIsSelected is this cell in an selected row. 
         * @param theHasFocus row has focus.
         * @param theRow Row index.
         * @param theColumn Column index.
        */
        public Component getTableCellRendererComponent(final JTable theTable, final Object theValue,
                                                       final boolean theIsSelected, final boolean theHasFocus,
                                                       final int theRow, final int theColumn)
        {
            // super sets the value text and the selection colours first; setText then overrides
            // the text for the two special presets.
            Component aTableCellRendererComponent = super.getTableCellRendererComponent(theTable, theValue, theIsSelected, theHasFocus, theRow, theColumn);
                       
            WindowLevelPresetData aDataAtRow = ((WindowLevelPresetTableDataModel)theTable.getModel()).getDataAtRow(theRow);
            if (aDataAtRow.getPresetName().equalsIgnoreCase("System Generated") || aDataAtRow.getPresetName().equalsIgnoreCase("Auto"))
            {
                setText("");
            }
            setHorizontalAlignment(SwingConstants.RIGHT);
            return aTableCellRendererComponent;
        }
    }

    public String getModality() {
		return itsModality;
	}
   
    public ArrayList<WindowLevelPresetData> getWindowLevelPresets() 
    {
    	return itsTableModel.getWindowLevelPresets();
        
    }
    /**
     * Commits any pending cell edit and updates the window level values of the edited row.
     * @param thePreset - the Window Level Preset Manager (not used).
     */
    public void updatePresetManager(final WindowLevelPresetManager thePreset)
    {
    	int selectedRow = itsWindowLevelPresetDataTable.getEditingRow();
      	int selectedColumn = itsWindowLevelPresetDataTable.getEditingColumn();
    	
      	if (selectedRow == -1 || selectedColumn == -1)
      		return;
      	
      	itsWindowLevelPresetDataTable.getCellEditor(selectedRow, selectedColumn).stopCellEditing();

    	itsTableModel.updateWindowLevelValues(selectedRow, itsModality);
    }

    /**
     * Commits any cell still being edited, then adds the empty row only if the model has none.
     */
    private void addNewRow()
    {
        // A non-null editor component means a cell is being edited, so the editing row and column
        // are both valid.
        if (itsWindowLevelPresetDataTable.getEditorComponent() !=null)
        	itsWindowLevelPresetDataTable.getCellEditor(itsWindowLevelPresetDataTable.getEditingRow(), itsWindowLevelPresetDataTable.getEditingColumn()).stopCellEditing();
        if (!itsTableModel.hasEmptyRow())
        {
        	itsTableModel.addEmptyRow();
        }
    }   
 
    
    /**
     * Toolbar action with the plus icon that calls addNewRow.
     */
    static class AddNewAction extends AbstractAction 
	{
		private static final long serialVersionUID = 1L;
		
		private WindowLevelPresetManagementPanel itsWLManagementPanel;
        
        public AddNewAction(WindowLevelPresetManagementPanel thePanel)
	    {      
			itsWLManagementPanel = thePanel;     
			
			ImageIcon image = ImageLoader.getImageIcon("plus.png");
		    putValue(AbstractAction.SMALL_ICON, image);
            putValue(AbstractAction.NAME, "Add New");
		 }
        public void actionPerformed(ActionEvent theEvent)
        {
        	itsWLManagementPanel.addNewRow();     
        }
    }
    
    /**
     * Toolbar action with the minus icon that calls deleteSelectedRow.
     */
    static class DeleteAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private WindowLevelPresetManagementPanel itsWLManagementPanel;
       
        public DeleteAction(WindowLevelPresetManagementPanel thePanel)
        {
        	itsWLManagementPanel = thePanel;     
        	
        	ImageIcon image = ImageLoader.getImageIcon("minus.png");
    	    putValue(AbstractAction.SMALL_ICON, image); 
            putValue(AbstractAction.NAME, "Delete");            
        }
     
        public void actionPerformed(ActionEvent theEvent)
        {
        	System.out.println("Deleting");
        	itsWLManagementPanel.deleteSelectedRow();
        }
   }

	/**
	 * Toolbar action without an icon that calls moveRow(-1).
	 */
	static class MoveUpAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private WindowLevelPresetManagementPanel itsWLManagementPanel;	       
	   
		public MoveUpAction(WindowLevelPresetManagementPanel thePanel) 
		{
			itsWLManagementPanel = thePanel;        
	           
			putValue(AbstractAction.NAME, "Move Up");
	    }
		
	    public void actionPerformed(ActionEvent theEvent)
	    {
	    	itsWLManagementPanel.moveRow(-1);
	    }
	}
	
	/**
	 * Toolbar action without an icon that calls moveRow(1).
	 */
	static class MoveDownAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private WindowLevelPresetManagementPanel itsWLManagementPanel;	       
	   
		public MoveDownAction(WindowLevelPresetManagementPanel thePanel) 
		{
	    	itsWLManagementPanel = thePanel;      
	           
	    	putValue(AbstractAction.NAME, "Move Down");
	    }

		public void actionPerformed(ActionEvent e) 
		{
			itsWLManagementPanel.moveRow(1);			
		}		
	}
	
	/**
	 * Toolbar action that calls reset.
	 */
	static class ResetAction extends AbstractAction
	{		
		private static final long serialVersionUID = 1L;
		private WindowLevelPresetManagementPanel itsWLManagementPanel;	       
	   
		public ResetAction(WindowLevelPresetManagementPanel thePanel) 
		{
	    	itsWLManagementPanel = thePanel;      
	           
	    	putValue(AbstractAction.NAME, "Reset");
	    }

		public void actionPerformed(ActionEvent e) 
		{
			itsWLManagementPanel.reset();			
		}		
	}

	/**
	 * Toolbar action with the tick icon that calls setAsDefault.
	 */
	static class SetAsDefaultAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private WindowLevelPresetManagementPanel itsWLManagementPanel;	       
	   
		public SetAsDefaultAction(WindowLevelPresetManagementPanel thePanel) 
		{
	    	   itsWLManagementPanel = thePanel;     
           ImageIcon image = ImageLoader.getImageIcon("tick.png");
		    putValue(AbstractAction.SMALL_ICON, image);
	           
           putValue(AbstractAction.NAME, "Set As Default");
	    }

			public void actionPerformed(ActionEvent theEvent)
	        {
	        	itsWLManagementPanel.setAsDefault();          
	        }    
	 }
	 
	/**
	 * Acts only when the panel's parent is a JTabbedPane; in any other parent nothing happens.
	 */
	public void deleteSelectedRow()
	{
		int selectedRow = itsWindowLevelPresetDataTable.getSelectedRow();
		Component parent = getParent();
		if(parent != null && parent instanceof JTabbedPane)
		{
			JTabbedPane selectedTabbedPane = (JTabbedPane)parent;
			int selectedIndex = selectedTabbedPane.getSelectedIndex();
	   	    // The title of the selected tab, not itsModality, is passed to deleteRow.
	   	    itsTableModel.deleteRow(selectedRow, selectedTabbedPane.getTitleAt(selectedIndex));
	   	    // updateUI reinstalls the look-and-feel delegate, which repaints the table after the
	   	    // row is removed.
	   	    itsWindowLevelPresetDataTable.updateUI();
		}
	}
	
	/**
	 * Marks the selected row as default in the model and stores its name in the manager; with no
	 * selection (-1) it does nothing.
	 */
	public void setAsDefault()
	{
		 int selectedRow = itsWindowLevelPresetDataTable.getSelectedRow();	   
   	     if (selectedRow != -1)
   	   	 {
   	    	itsTableModel.setDefaultPresetsForModality(itsModality, selectedRow);
   	    	// This event makes PresetTableModelListener select row 0, so the user's row is
   	    	// reselected at the end.
   	    	itsTableModel.fireTableDataChanged();
   	    	
   	    	WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
   	     	windowLevelPresetManager.setDefaultPresetsForModality(itsModality, (itsTableModel.getDataAtRow(selectedRow)).getPresetName());
   	     	itsWindowLevelPresetDataTable.setRowSelectionInterval(selectedRow, selectedRow); 
   	   	 }
	}
	
	/**
	 * Makes the first row named System Generated (case ignored) the default; for rows Auto, System
	 * Generated, Brain, index stops at 1. If no row has that name, nothing changes.
	 */
	public void reset()
	{
		 int index = 0;
		 int aSystemGeneratedPresetRow = -1;
   	     ArrayList<WindowLevelPresetData> aWindowLevelPresets = itsTableModel.getWindowLevelPresets();
   	     Iterator<WindowLevelPresetData> anIterator = aWindowLevelPresets.iterator();
   	   	 while (anIterator.hasNext())
   	   	 {
   	   		WindowLevelPresetData aWindowLevelPresetData = anIterator.next();
   	   		if (aWindowLevelPresetData.getPresetName().equalsIgnoreCase("System Generated"))
   	   		{
   	   			aSystemGeneratedPresetRow = index;
   	   			break;
   	   		}
   	   		index++;
   	   	 }
   	     if (aSystemGeneratedPresetRow > -1)
   	     {
   	    	 itsTableModel.setDefaultPresetsForModality(itsModality, aSystemGeneratedPresetRow);
   	    	 itsTableModel.fireTableDataChanged();
   	    	 WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
   	    	 windowLevelPresetManager.setDefaultPresetsForModality(itsModality, itsTableModel.getDataAtRow(aSystemGeneratedPresetRow).getPresetName());
   	     }  
	}

	/**
	 * -1 moves the selected row up and any other value moves it down; the edit in progress is
	 * committed first so its value moves with its row.
	 */
	public void moveRow(int theCount)
	{		
		if (itsWindowLevelPresetDataTable.getCellEditor() != null)
			itsWindowLevelPresetDataTable.getCellEditor().stopCellEditing();
			
		int selectedRow = itsWindowLevelPresetDataTable.getSelectedRow();
		if(theCount == -1)
		{
			itsTableModel.moveRowUp(selectedRow, itsModality);
			// The row count is read after the move. With 5 rows, a selection on row 2 moves to row
			// 1, while row 0 and the last row (4) are not reselected.
			if(selectedRow > 0 && itsTableModel.getRowCount() != (selectedRow + 1))
			{
				itsWindowLevelPresetDataTable.setRowSelectionInterval(selectedRow-1, selectedRow-1);
			}
		}
		else
		{
			itsTableModel.moveRowDown(selectedRow, itsModality);
			// The selection follows only when at least two rows remain below the old position:
			// with 5 rows, row 2 moves the selection to 3, but row 3 (5 > 5 is false) does not.
			if(itsTableModel.getRowCount() > (selectedRow + 2))
			{
				itsWindowLevelPresetDataTable.setRowSelectionInterval(selectedRow+1, selectedRow+1);
			}
		}
	}
	
	/**
	 * Name editor that starts the New... placeholder with empty text and starts any other name
	 * with its current value; a non-String value leaves the previous text in the field.
	 */
	private static class PresetNameEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -1600018928009002496L;

		private JTextField itsTextField;
		
		public PresetNameEditor(JTextField theTextField) {
			super(theTextField);
			itsTextField = theTextField;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
		
			if (value instanceof String) {
				if ( ( (String) value).equalsIgnoreCase("New...")) {
					itsLogger.info("Table cell editor componenet: " + (String) value );
					itsTextField.setText("");
				}
			else {
				itsLogger.info("Table cell editor componenet: old value"
								+ (String) value );
				String aPresetName = (String) value;
				itsTextField.setText( aPresetName);
			}
		}
				return itsTextField;
	}
  }						
}
