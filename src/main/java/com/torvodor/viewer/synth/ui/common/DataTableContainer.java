/*
 * Wraps a JDataTable in a scroll pane in the centre of a BorderLayout and puts a non-floating
 * toolbar of action buttons along the bottom. No table is shown until setDataTable is called.
 * addAction and removeAction go through the nested ToolBar, which builds one hand-cursor button
 * per action and reads the action's HORIZONTALTEXTPOSITION value to place the button text. The
 * orientation constructor gives the toolbar a gapless FlowLayout with that alignment; the
 * no-argument constructor keeps JToolBar's default layout.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class DataTableContainer extends JPanel {

	private static final long serialVersionUID = 1L;
	private ToolBar m_toobBarActions;
	private JDataTable m_dataTable;
	private JScrollPane m_scrollPaneForTable;
	/**
	 * These match the FlowLayout alignments for the orientation constructor; they are not
	 * SwingConstants values, so they do not fit the HORIZONTALTEXTPOSITION key.
	 */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
    public static final int RIGHT = 2;
    /**
     * Pixels moved per vertical scroll unit step.
     */
    private static final int VERTICAL_SCROLL_SPEED = 5;
    /**
     * Action value key. Only an Integer equal to SwingConstants.LEFT or SwingConstants.CENTER
     * changes the text position; anything else gives RIGHT.
     */
    public static String HORIZONTALTEXTPOSITION = "HORIZONTALTEXTPOSITION";

	public DataTableContainer() {
		super();
		initGUI();
	}
	
	public DataTableContainer(int theOrientation) {
		super();
		initGUI(theOrientation);
	}
	
	private void initGUI(int theOrientation){
		try {
			
			this.setPreferredSize(new java.awt.Dimension(400, 300));
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setBorder(null);
			{
				m_toobBarActions = new ToolBar(theOrientation);
				m_toobBarActions.setFloatable(false);								
				add(m_toobBarActions, BorderLayout.SOUTH);

			}
			{
				m_scrollPaneForTable = new JScrollPane();
				m_scrollPaneForTable.setBorder(null);
				m_scrollPaneForTable.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLL_SPEED);
				add(m_scrollPaneForTable, BorderLayout.CENTER);
				// With the panel's preferred height of 300, this leaves 18 pixels of preferred
				// height for the toolbar.
				m_scrollPaneForTable.setPreferredSize(new java.awt.Dimension(400, 282));
			}
		} catch (Exception e) {
		    // Setup errors are printed and not rethrown, so construction itself does not fail.
		    e.printStackTrace();
		}
	}

	private void initGUI(){
		try {
			
			this.setPreferredSize(new java.awt.Dimension(400, 300));
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setBorder(null);
			{
				m_toobBarActions = new ToolBar();
				m_toobBarActions.setFloatable(false);								
				add(m_toobBarActions, BorderLayout.SOUTH);

			}
			{
				m_scrollPaneForTable = new JScrollPane();
				m_scrollPaneForTable.setBorder(null);
				m_scrollPaneForTable.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLL_SPEED);
				add(m_scrollPaneForTable, BorderLayout.CENTER);
				m_scrollPaneForTable.setPreferredSize(new java.awt.Dimension(400, 282));
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * A null table throws a checked exception and leaves the current table in place.
	 */
	public void setDataTable(JDataTable theDataTable) throws Exception{
		if(theDataTable != null){
			m_dataTable = theDataTable;
			m_scrollPaneForTable.setViewportView(theDataTable);
			// Stretches the table to the viewport height, so the empty area below the last row
			// belongs to the table.
			m_dataTable.setFillsViewportHeight(true);
		}
		else{
			throw new Exception("Table must be a valid object.");
		}
	}
	
	/**
	 * Returns null until setDataTable has succeeded.
	 */
	public JDataTable getDatatTable(){
		return m_dataTable;
	}
	
	/**
	 * JToolBar.add(Action) builds the button through ToolBar.createActionComponent.
	 */
	public void addAction(AbstractAction theAction){
		m_toobBarActions.add(theAction);
	}

	/**
	 * Matching is by identity against each button's action, and only the first match is removed.
	 */
	public boolean removeAction(AbstractAction theAction){
		return m_toobBarActions.removeAction(theAction);
	}

	static class ToolBar extends JToolBar{
		private static final long serialVersionUID = 1L;

		private ToolBar(){
			super();
			setName("DataTableContainer.ToolBar");
			setOpaque(false);
		}
		
		private ToolBar(int theOrientation){
			super();
			setName("DataTableContainer.ToolBar");
			setOpaque(false);
			// FlowLayout(alignment, hgap 0, vgap 0); alignment is one of LEFT, CENTER or RIGHT
			// above.
			setLayout(new FlowLayout(theOrientation, 0, 0));
			
			setBorder(null);
		}
		
		@Override
		protected JButton createActionComponent(Action a) {
			JButton btn = new JButton();
			btn.setName("DataToolBar.ActionButton");
			btn.setAction(a);
			btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btn.setHorizontalTextPosition(getHorizontalTextPosition(a));
			
			return btn;
		}
		
		/**
		 * Example: Integer(SwingConstants.CENTER) gives CENTER; a null action, a missing value, a
		 * String, or Integer(SwingConstants.TRAILING) all give RIGHT.
		 */
		public int getHorizontalTextPosition(Action theAction){
			int alignment = SwingConstants.RIGHT;
			if(theAction != null){
				Object value = theAction.getValue(HORIZONTALTEXTPOSITION);
				if(value instanceof Integer){
					int intValue = (((Integer)value).intValue());
					if(intValue == SwingConstants.LEFT || intValue == SwingConstants.CENTER){
						alignment = intValue;
					}					
				}
			}
			return alignment;
		}
		
		/**
		 * Only direct JButton children are checked; the loop stops at the first button whose
		 * action is theAction.
		 */
		public boolean removeAction(AbstractAction theAction){
			boolean isRemoved = false;
			Component[] components = getComponents();
			for(int i = 0; i < components.length; i++){
				if(components[i] instanceof JButton){
					JButton btn = ((JButton)components[i]);
					if(btn.getAction() == theAction){
						remove(btn);
						isRemoved = true;
						break;
					}
				}
			}
			return isRemoved;
		}
	}
}
