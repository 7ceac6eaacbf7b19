/*
 * Shows, in an expandable panel, a read-only table of patient demographics change history for one
 * study. The constructor first fetches the history as XML from the PDE service client for the
 * given server and parses it into a DOM document. It then builds the GUI, which turns that
 * document into a table model through PatientDemographicsChangeHistoryDataModel. That order is
 * required: the table is filled only when the scroll pane is built, so a document set later is not
 * shown. Fetch or parse failures are logged and leave the document null, which gives an empty
 * table and a false data-available result.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.synth.ui.model.PatientDemographicsChangeHistoryDataModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Expandable panel showing the patient demographics change history
 * of a study in a table.
 */

public class PatientDemographicsChangeHistoryPanel extends ExpandPanel {
	
	private static final long serialVersionUID = 1L;
	private JTable itsPatientDemographyChangeHistoryTable;
	/**
	 * Null until a fetch and parse succeed; the table model is derived from it.
	 */
	private DocumentImpl itsDocument;
	private JScrollPane itsScrollPane;
	/**
	 * Built only when a document exists and stays null otherwise, which
	 * isPatientDemographicsChangehistoryDataAvailable reads as no data.
	 */
	private DefaultTableModel model;
	private static Logger itsLogger = Logger.getLogger(PatientDemographicsChangeHistoryPanel.class);

	

	public PatientDemographicsChangeHistoryPanel(String theStudyInstanceID, String theServerName) {
		super("Patient Demographics Change History", true, 
				true,
				Color.WHITE,
				Color.BLACK,
				new Color(56,56,56),
				new Color(56,56,56),
				new Color(56,56,56),
				0.1f,
				0.3f,
				Color.white);
		getExistingChanges(theStudyInstanceID, theServerName);
		initGUI();		
		
	}


	private void getExistingChanges(String theStudyInstanceUID, String theServerURL)
	{
		
        try 
        {
        	
			// Obtained from WebServiceClientCache for the given server URL rather than built here.
			PDEServiceClient aSeviceClient = WebServiceClientCache.getInstance().getPDEServiceClient(theServerURL);

			DOMParser parser = new DOMParser();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			String aPdeHistory = aSeviceClient.getPdeHistory(theStudyInstanceUID);
			
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug(aPdeHistory);
			}
			
			// The history is passed to the parser as the characters the client decoded, so the
			// XML declaration's encoding plays no part.
			parser.parse(new InputSource(new StringReader(aPdeHistory)));
			// A ClassCastException from this cast would reach the generic handler below and only
			// be logged.
			setDocument((DocumentImpl)parser.getDocument());
			
 		}
        catch (SAXException theException)
        {
        	// Only the message is logged; the document stays null and construction continues.
        	itsLogger.error(theException.getMessage());
		}
        catch (IOException theException)
        {
        	itsLogger.error(theException.getMessage());
		}
        catch (Exception theException)
        {
        	// Also catches runtime exceptions from the service call, so the panel still opens,
        	// with an empty table.
        	itsLogger.error(theException.getMessage());
		}
	}
	
	   //Initialize and define patient demographics information table
	private JTable getPatientDemographyChangeHistoryTable() throws SAXException, IOException {
		
		// The table object is created once and reused; each call rebuilds only its model.
		if(itsPatientDemographyChangeHistoryTable == null) {
		  itsPatientDemographyChangeHistoryTable = new PatientDemographicsTable();	
		} 
		
		if (getDocument() == null) {
			itsLogger.info("There is no recent Demographics changes for this patient");
		}else {
			
		    PatientDemographicsChangeHistoryDataModel
		    		dataModel = new PatientDemographicsChangeHistoryDataModel();
		    // The data model reads rows and column names from the document, and they are wrapped
		    // in a new DefaultTableModel on each call.
		    dataModel.demographicsDataModel(getDocument());
			model = new DefaultTableModel
					(dataModel.getRows(),dataModel.getColumnNames());
			
			//Set model to table
			itsPatientDemographyChangeHistoryTable.setModel(model);
			itsPatientDemographyChangeHistoryTable.setBorder(new EmptyBorder(15, 15, 15, 15)); 
			itsPatientDemographyChangeHistoryTable.setBackground(Color.white);
			// Overrides the AUTO_RESIZE_ALL_COLUMNS set in the table's constructor, so dragging a
			// column edge adjusts only the columns after it.
			itsPatientDemographyChangeHistoryTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			
			// A disabled JTable ignores user input, so the table is display-only.
			itsPatientDemographyChangeHistoryTable.setEnabled(false);
		}
			
		return itsPatientDemographyChangeHistoryTable;
	}
	
	
	public boolean isPatientDemographicsChangehistoryDataAvailable(){  
											
		// True only when a model was built and holds at least one row; a failed fetch leaves model
		// null, which gives false.
		if (model != null) {
			if(model.getRowCount() == 0) {
				return false;
			}else {
				return true;
			}
		}else {
			return false;
		}
	}

	   //Table showing the change history rows
	   class PatientDemographicsTable extends JDataTable {
	      
		private static final long serialVersionUID = 1L;

		/**
		 * Sets 25-pixel rows, no grid lines, columns stretched to the width and the table filling
		 * the viewport height, then centers the header text. The cast assumes the header's default
		 * renderer is a DefaultTableCellRenderer.
		 */
		public PatientDemographicsTable() {
		   //Set the Row Height
		   setRowHeight(25);
		  
		   //disable the table grid lines
		   setShowGrid(false);
		   
		   setRowMargin(1);
		        
		   // adjust size of column to take up whole screen
		   setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		   setFillsViewportHeight(true);
		   // center header titles
		   JTableHeader aHeader = getTableHeader();
		   ((DefaultTableCellRenderer)aHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
	   }
	}

	/**
	 * @return the document
	 */
	public DocumentImpl getDocument() {
		return itsDocument;
	}


	/**
	 * @param document the document to set
	 */
	public void setDocument(DocumentImpl document) {
		// Only stores the document; the table is not rebuilt from it.
		this.itsDocument = document;
	}

	
	   private void initGUI() {
		    // Any exception while building the scroll pane is logged, and the panel is left
		    // without its table rather than failing construction.
		    try {				
				getContentPane().add(getItsScrollPane(), BorderLayout.NORTH);				
			} catch(Exception e) {
				itsLogger.error("Error occured while initializing the PatientDemographicsChangeHistoryPanel", e);
			}

		}
	   
	   private JScrollPane   getItsScrollPane() {
		   
		   if(itsScrollPane == null) {
			   
			   itsScrollPane = new JScrollPane();
			   // Preferred size is 710 by 94 pixels; rows beyond that height are reached by
			   // scrolling.
			   itsScrollPane.setPreferredSize(new Dimension(710, 94));
		   }
		   
		    try {				
				// Sets the viewport to the table on each call, which also rebuilds the table model
				// from the current document.
				itsScrollPane.setViewportView(getPatientDemographyChangeHistoryTable());
			} catch (SAXException e) {
				itsLogger.error(e);
			} catch (IOException e) {
				itsLogger.error(e);
			}		   
		   
		   return itsScrollPane;
	   }
	   
	   @Override
	   public ShadedLabel getTitleLabel(){
		    
		   // Restyles the label from the superclass each time it is requested: a 100 by 20
		   // preferred size, light grey text, a bold 13-point default font and vertical centering.
		   ShadedLabel titleLabel = super.getTitleLabel();
		   titleLabel.setPreferredSize(new Dimension(100,20));
		   titleLabel.setForeground(new Color(240,240,240));
		   titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD,13));
		   titleLabel.setAlignmentY(.5f);					   	   
		   
		   return titleLabel;
	   
	   }
}
