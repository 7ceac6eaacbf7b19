/*
 * Lists the comparison studies of the current study in a table inside a collapsible panel whose
 * title shows how many there are. The constructor resolves the study locator and server URL for
 * the given study UID before init builds the table, so both are ready for the mouse listeners.
 * Hovering over the details column shows a hand cursor for studies that are not offline. Clicking
 * a cell in that column opens the study information dialog for the row's study. Panel actions go
 * to the expand panel first, and then the owning patient view re-lays out its detail panel.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.model.ComparisonStudyTableModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

/**
 * Expandable panel listing the comparison studies for the current study.
 */
public class ComparisonStudyTablePanel extends ExpandPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JTable itsComparisonStudyTable;

	private StudyManager itsStudyManager;
    
    private static final Logger itsLogger = Logger.getLogger(PrimaryStudyTablePanel.class);
    
    private ComparisonStudyTableModel itsComparisonStudiesTableModel;
    
    private PatientInformation itsOwner;
    
    private String itsStudyInstanceUID;
    
    private StudyLocator itsStudyLocator;
    
    private String itsServerURL;
    
    private MouseAdapter itsMouseListener;
    
    public ComparisonStudyTablePanel (StudyManager theStudyManager, 
    		int theNumberOfComparisonStudies,
    		PatientInformation theOwner,
    		String theStudyInstanceUID) {
    	super ("Comparison Studies ("+theNumberOfComparisonStudies+")",true,true,
    			Color.WHITE, Color.BLACK , new Color(56, 56, 56),new Color(56, 56, 56),
    			new Color(56, 56, 56), 0.1F, 0.3F,Color.white );
    	itsOwner = theOwner;
    	itsStudyManager = theStudyManager;
    	itsStudyInstanceUID = theStudyInstanceUID;
    	// The locator is looked up once, for this panel's own study UID. Its server URL is cached
    	// and reused for every details click, whichever row is clicked.
    	itsStudyLocator = itsStudyManager.getStudyLocator(itsStudyInstanceUID);
    	itsServerURL = itsStudyLocator.getServerURL();
    	init ();
    }
    
    private void init () {
        try{
        	// A 1x1 grid lets the single scroll pane fill the content pane, with a preferred size
        	// of 600x200.
        	getContentPane().setLayout (new GridLayout(1,1));
        	getContentPane().setPreferredSize(new Dimension(600,200));
        	itsComparisonStudyTable = new ComparisonStudyTable ();
        	JScrollPane aStudyScrollPane = new JScrollPane (itsComparisonStudyTable);
        	itsComparisonStudiesTableModel = new ComparisonStudyTableModel (itsStudyManager);
        	itsComparisonStudyTable.setModel (itsComparisonStudiesTableModel);
        	JTableHeader aStudyTableHeader = itsComparisonStudyTable.getTableHeader();
        	((DefaultTableCellRenderer) aStudyTableHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);  
        	itsComparisonStudyTable.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					int aDetailsColumn = itsComparisonStudyTable.columnAtPoint(e.getPoint());
	                String aColumnName = itsComparisonStudyTable.getColumnName(aDetailsColumn);
	                // Only the details column changes the cursor. The offline status is queried
	                // again on every mouse move over it, so the cursor tracks status changes
	                // without a refresh.
	                if (itsComparisonStudiesTableModel.detailsColumnName().equals(aColumnName) ) { 
	                	int aRow = itsComparisonStudyTable.rowAtPoint(e.getPoint());
	                	String aStudyInstanceUID = itsComparisonStudiesTableModel.getStudyInstanceUID(aRow);
	                	boolean isOffline = AvailabilityStatusManager.isOfflineStudy(aStudyInstanceUID);
	                	if (isOffline) {
	                		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                	}else {
	                		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));	
	                	}
	                }
	                else {		                	
	                	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                }
				}
			});
        	// The click listener is kept in a field, while the motion listener above is anonymous
        	// and not stored.
        	itsMouseListener = new MouseAdapter() {
 	            public void mouseClicked(MouseEvent theMouseEvent) {
 	                int aDetailsColumn = itsComparisonStudyTable.columnAtPoint(theMouseEvent.getPoint());
 	                String aColumnName = itsComparisonStudyTable.getColumnName(aDetailsColumn);
 	                int aRow = itsComparisonStudyTable.rowAtPoint(theMouseEvent.getPoint());
 	                String aStudyInstanceUID = itsComparisonStudiesTableModel.getStudyInstanceUID(aRow);
 	                boolean isOffline = AvailabilityStatusManager.isOfflineStudy(aStudyInstanceUID);
 	                // The click applies the same column and offline tests as the hover cursor,
 	                // plus a null UID check. A hand cursor therefore marks the cells that open
 	                // details.
 	                if (itsComparisonStudiesTableModel.detailsColumnName().equals(aColumnName) && 
 	                		aStudyInstanceUID != null && isOffline == false) {
 	                	// The dialog gets the clicked row's UID but the server URL and locator
 	                	// that were resolved for this panel's own study.
 	                	StudyInformation.showDialog(aStudyInstanceUID, itsServerURL, itsStudyLocator);
 	                }
 	            }
        	};
        	itsComparisonStudyTable.addMouseListener(itsMouseListener);
        	getContentPane().add (aStudyScrollPane);
        }catch (Exception theException) {
            itsLogger.error(theException.getMessage());
        }      
    }
    
    /**
     * The table has 25-pixel rows, no grid lines and no spacing between cells. It also fills the
     * viewport height, so the empty area below the last row still belongs to the table.
     */
    class ComparisonStudyTable extends JDataTable {
		private static final long serialVersionUID = 1L;

		public ComparisonStudyTable () {
            super ();
            setRowHeight(25);
            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setShowGrid(false);
            setFillsViewportHeight(true);
            setIntercellSpacing(new Dimension(0, 0));
        }
                
    }

	/**
	 * The expand panel handles the action first; the owner then resizes its study detail panel so
	 * that its layout follows this panel.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		itsOwner.resizeStudyDetailPanel();
	}
	
	
}
