/*
 * Builds a scrollable grid with one row for each order that has requested procedures. Each row
 * shows a checkbox, the earliest scheduled start date and time, the accession number, the distinct
 * modalities, the joined procedure descriptions and a status display name. The constructor stores
 * its inputs, builds the rows in initialize(), then seeds the checked list from the given
 * accession numbers. After that, itemStateChanged keeps the checked list in step with the
 * checkboxes, and getUpdatedList hands that same list to the caller. Checkboxes and their orders
 * sit in two parallel lists so a checkbox event can be mapped back to its order by index.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.remote.client.OrderStatus;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SchedProcStep;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Displays orders with a
 * checkbox next to each for selection.
 *
 */
public class OrderCheckBoxPanel extends JPanel implements MouseListener, ItemListener
{
	
	private static final long serialVersionUID = -7481247020702277382L;
	
	private static Logger itsLogger = Logger.getLogger(OrderCheckBoxPanel.class);

	/**
	 * Holds every order passed in, including those that get no row because they have no requested
	 * procedures.
	 */
	private List<SrvReq> itsOrderList;
	
	//made global to hold onto the updated checked records
	private List<SrvReq> itsCheckedOrderList;
	
    private JPanel itsOrderInfoPanel = null;
    /**
     * Checkboxes in row order; index i here must match index i in itsCheckBoxOrderList, which
     * itemStateChanged relies on.
     */
    private ArrayList<JCheckBox> itsCheckBoxList;
    // order shown in the row of the checkbox at the same index
    private List<SrvReq> itsCheckBoxOrderList;
    
    /**
     * Accession numbers to pre-check; null or empty means no box starts selected.
     */
    private List<String> itsInitialCheckedAccessionsList;
    /**
     * Must be set before initialize() runs, because it supplies the base URL for the status
     * lookup; null leaves the status column blank.
     */
    private StudyManager itsStudyManger;

	public OrderCheckBoxPanel(StudyManager theStudyManager, List<SrvReq> theOrderList,
			List<String> theCheckedOrderList) 
	{
		itsOrderList = theOrderList;
		
		itsCheckedOrderList = new ArrayList<SrvReq>();
		itsCheckBoxList = new ArrayList<JCheckBox>(1);
		itsCheckBoxOrderList = new ArrayList<SrvReq>(1);
		itsInitialCheckedAccessionsList = theCheckedOrderList;
		itsStudyManger = theStudyManager;
		// Runs after itsStudyManger and itsInitialCheckedAccessionsList are assigned, since
		// building the rows reads both.
		initialize();
		
		//check the initial list of checked accessions and place the corresponding
		//orders in the itsCheckedOrderList, which will later be returned as part
		//of the appropriate getUpdatedList method
		if(itsInitialCheckedAccessionsList!=null && itsInitialCheckedAccessionsList.size()>0){
			for(SrvReq anOrder: itsOrderList){
				String anAcc = anOrder.getAccessionnumber();
				// The contains check matters: initialize() already selected these boxes after
				// registering the listener, so itemStateChanged added each such order once, and
				// without the check it would appear twice. Orders skipped for lacking procedures
				// have no checkbox but are still added here if their accession matches.
				if(itsInitialCheckedAccessionsList.contains(anAcc)&& !itsCheckedOrderList.contains(anOrder))
					itsCheckedOrderList.add(anOrder);
			}
			
		}
	}
	
	public List<SrvReq> getUpdatedList(){
		// Returns the live list rather than a copy, so it reflects any later checkbox changes.
		return itsCheckedOrderList;
	}

    private void initialize()
    {
        // GridLayout(1, 1) ignores the GridBagConstraints passed to add() below, so the scroll pane
        // fills this whole panel.
        this.setLayout(new GridLayout(1, 1));

        itsOrderInfoPanel = new JPanel();
        GridBagLayout aStudyInfoLayout = new GridBagLayout();
        // Seven columns: checkbox, service date, service time, accession, modalities, description,
        // status; only the status column has a non-zero weight, so it takes any extra width.
        aStudyInfoLayout.rowWeights = new double[] {0.0, 0.0};
        aStudyInfoLayout.rowHeights = new int[] {-1, 1};
        aStudyInfoLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
        aStudyInfoLayout.columnWidths = new int[] {24, 64, 65, 82, 86, 175, 7};
        itsOrderInfoPanel.setLayout(aStudyInfoLayout);

        JScrollPane aScrollPane = new JScrollPane();
        
        aScrollPane.setViewportView(itsOrderInfoPanel);
        add(aScrollPane, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));

        UIWorkflowStatusUpdateBean aStatusUpdateBean = null;
        
        if (itsStudyManger != null) {
		    try{
		    	// Fetched once for all rows; the bean maps each order's status code to a display
		    	// name.
		    	aStatusUpdateBean = PreferenceMenu.getStatusUpdateBeanForNoStudy(false, itsStudyManger.getBaseUrl());
	        }catch  ( Exception e ) {
	            //without a status update bean the status column stays empty
	        }
        }
         
        // Incremented before the skip check, so each row's gridy is its order's 1-based position
        // in itsOrderList, and skipped orders leave unused row numbers.
        int aIndex = 0;

        for (SrvReq anOrder : itsOrderList) {
        	
            aIndex++;

            // Orders with no requested procedures get no row and no checkbox.
            if(anOrder.getReqProcs() == null || anOrder.getReqProcs().isEmpty())
            {
                continue;
            }
            
        	String aServiceDate = "";
        	String aServiceTime = "";
        	String aModality = "";
        	String aDescription = "";
        	ArrayList<String> aModalities = new ArrayList<String>();
        	// Tracks the earliest scheduled start across all steps of all procedures; steps
        	// starting at 10:00, at 08:30 and with no timestamp give 08:30 for the date and time
        	// columns.
        	XMLGregorianCalendar aMinDate = null;
        	if(anOrder.getReqProcs()!=null && anOrder.getReqProcs().size()>0){
        		for(ReqProc anReqProc: anOrder.getReqProcs()){
        			// Descriptions of every requested procedure are comma-separated in list order,
        			// duplicates included.
        			if(!aDescription.isEmpty())
        				aDescription += ", ";
        			aDescription += anReqProc.getReqprocdescrip();
        			for(SchedProcStep aSchedProcStep: anReqProc.getSchedProcSteps()){
        				XMLGregorianCalendar aStartDate = aSchedProcStep.getSchstarttimestamp();
        					
        					if(aStartDate!=null){
        						// compare returns GREATER when the current minimum is later than
        						// the new start, so the new one replaces it; LESSER, EQUAL and
        						// INDETERMINATE keep the current value.
        						if(aMinDate==null || (aMinDate.compare(aStartDate) ==DatatypeConstants.GREATER))
        							aMinDate = aStartDate; 
        					}
        					
        				String aMod = aSchedProcStep.getModality();
        				// Skips null or empty codes and repeats, keeping first-seen order.
        				if(!StringUtils.isNullOrEmpty(aMod) && !aModalities.contains(aMod)){
        					aModalities.add(aMod);
        				}
        			}
        		}
        		// Joins the distinct modalities; steps with CT, MR and CT again yield "CT, MR".
        		for(String anElem: aModalities){
        			if(!aModality.isEmpty())
        				aModality+= ", ";
        			aModality +=  anElem;
        		}
        		// If no step has a start timestamp, both the date and the time columns stay blank.
        		if(aMinDate!=null){
        			aServiceDate = UIUtilities.formatDate(aMinDate);
        			aServiceTime = UIUtilities.formatTime(aMinDate);
        		}
        	}
        	
        	
            // Check CheckBox
            final String anAcc = anOrder.getAccessionnumber();
            JCheckBox aCheckBox = new JCheckBox();
            itsOrderInfoPanel.add(aCheckBox, new GridBagConstraints(0, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 10), 0, 0));
            // The listener is added before setSelected so that pre-selecting fires
            // itemStateChanged, which puts the order into itsCheckedOrderList at once.
            aCheckBox.addItemListener(this);
            
            // Both parallel lists are appended in the same step to keep their indices aligned.
            itsCheckBoxList.add(aCheckBox);
            itsCheckBoxOrderList.add(anOrder);
            if(itsInitialCheckedAccessionsList != null && itsInitialCheckedAccessionsList.contains(anAcc))
            	aCheckBox.setSelected(true);
            
            // Serv.Date
            JLabel aLabel = new JLabel();
            itsOrderInfoPanel.add(aLabel, new GridBagConstraints(1, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
            aLabel.setText(aServiceDate);
            // Serv.Time
            JLabel aLabel1 = new JLabel();
            itsOrderInfoPanel.add(aLabel1, new GridBagConstraints(2, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
             aLabel1.setText(aServiceTime);
            
            // Accession number
            JLabel aLabel2 = new JLabel();
            String aField = anOrder.getAccessionnumber();
            itsOrderInfoPanel.add(aLabel2, new GridBagConstraints(3, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
             aLabel2.setText(aField);
             
             // Modalities
             JLabel aLabel3 = new JLabel();
             itsOrderInfoPanel.add(aLabel3, new GridBagConstraints(4, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
             aLabel3.setText(aModality);
            
             // Description
             JLabel aLabel4 = new JLabel();
             itsOrderInfoPanel.add(aLabel4, new GridBagConstraints(5, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
             aLabel4.setText(aDescription);
             
             
             // Status
             JLabel aLabel5 = new JLabel();
             itsOrderInfoPanel.add(aLabel5, new GridBagConstraints(6, aIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
             String aDispName = "";
             // Status stays blank without a status bean or without a status on the order; only the
             // first OrderStatus entry is used, and its code is looked up in the bean's diagnostic
             // dimension.
             if ( aStatusUpdateBean != null ) {
	             String aField1 = "";
	             if (anOrder.getOrderStatus() != null && !anOrder.getOrderStatus().isEmpty() && anOrder.getOrderStatus().get(0)!=null)
	            	 aField1 = anOrder.getOrderStatus().get(0).getStatus();
	             
	             if(!aField1.isEmpty())
	             	aDispName = aStatusUpdateBean.getDiagnosticDimension().getStatusUpdateOption(aField1).getDisplayName();
	         }
             aLabel5.setText(aDispName);         
        }
    }
    
    /**
     * Finds the source checkbox by identity in itsCheckBoxList, then adds or removes the order at
     * the same index in itsCheckBoxOrderList; events from any other component end with the index
     * at size() and are ignored.
     */
    public void itemStateChanged(ItemEvent e) {
		Object aSource = e.getItemSelectable();
		
		int anIndex;
		// Empty-body loop: stops at the first matching checkbox, or at size() when none matches.
		for (anIndex = 0; anIndex < itsCheckBoxList.size() && aSource != itsCheckBoxList.get(anIndex); anIndex++);
		if (anIndex < itsCheckBoxList.size()) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				itsCheckedOrderList.add(itsCheckBoxOrderList.get(anIndex));
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				// remove uses equals and takes out only the first matching entry.
				itsCheckedOrderList.remove(itsCheckBoxOrderList.get(anIndex));
			}
		}
	}

	/**
	 * The mouse callbacks do nothing; only item events change state in this class.
	 */
	public void mouseClicked(MouseEvent e) {
		
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
		
	}
}
