/*
 * Swing panel for creating, editing and deleting links between an orderer and a practice, each
 * link carrying a Preferred or Disliked priority. The owning OrdererPracticePanel supplies the
 * service, receives saves, deletes and the cancel request, and drives this panel through
 * setCurrentItem. currentSelectedItem decides the mode. When it is null (add mode), the orderers
 * loaded once at construction are listed, and picking one loads in the background the practices
 * not yet linked to it. When it is set (edit mode), the existing link is shown alone, with only
 * its priority editable or its practice deselected to delete it. Server calls run in SwingWorkers,
 * and their results reach the tables in done() on the event thread.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Orderer;
import com.zennerel.pacs.services.OrdererPractice;
import com.zennerel.pacs.services.OrdererPracticeId;
import com.zennerel.pacs.services.Practice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Right panel at ordererPractice area of user management page, which contains
 * the respective save, cancel buttons and the JTables of orderers and practices
 *
 */
public class OrdererPracticeSummaryPanel extends ManagementPanel.SummaryPanel<OrdererPractice> {    
	
	private static final long serialVersionUID = 5736428340323172634L;

	private static final Logger logger = Logger.getLogger(OrdererSummaryPanel.class);
    
	private final TitledBorder titleBorder;        
    private JButton cancelButton;
    private JButton saveButton;   
    private PickTable<Orderer> ordererTable;
    private PickTable<Practice> practiceTable;
    private JComboBox<String> relationType;
    private OrdererPracticePanel parent;
    /**
     * Orderer table callbacks: column 0 shows the orderer's name and column 1 its provider codes,
     * or an empty string when the orderer has no provider code.
     */
    private final PickTable.ColumnEvent<Orderer> ordererEvent = new PickTable.ColumnEvent<Orderer>(){
		public Object getValue(PickTable<Orderer> source, Orderer item, int col){	
			Object value = null;
			switch(col){
				case 0: value = OrdererPanel.getName(item); break; 
				case 1: value = (!StringUtils.isNullOrEmpty(item.getProviderCode()) ? OrdererSummaryPanel.getOrdererProviderCodes(item) : ""); break;
			}
			return value;
		}
		// Reloads practices only on selection, not deselection, and only in add mode, where
		// currentSelectedItem is null; in edit mode the practice table keeps the one practice of
		// the existing link. Clearing first removes the previous orderer's practices and selection
		// while the new list loads.
		public void itemSelected(PickTable<Orderer> source, Orderer item, boolean selected) {
			if (selected && OrdererPracticeSummaryPanel.this.currentSelectedItem == null) {
				clearPractices();
				populatePractices(item.getId().intValue());
			}
		}
	};
    
	/**
	 * The practice table has a single column, so every column asks for the practice name.
	 */
	private final PickTable.ColumnEvent<Practice> practiceEvent = new PickTable.ColumnEvent<Practice>(){
		public Object getValue(PickTable<Practice> source, Practice item, int col){	
			return item.getName();
		}
	};
    
    /**
     * Full orderer list from the last successful background load; it stays null until then and
     * reaches the table only when the panel is reset to add mode.
     */
    private List<Orderer> cachedOrderers;
	/**
	 * Link being edited; null means add mode. Both saveButtonPressed and ordererEvent branch on
	 * it.
	 */
	private OrdererPractice currentSelectedItem;
    
    /**
     * Column order must match the col cases in ordererEvent.getValue: name first, code second.
     */
    private final static PickTable.ColumnDef [] ordererColumn = 
    {
    	new PickTable.ColumnDef("Orderer Name", 50, 200, 250,true),	
    	new PickTable.ColumnDef("Code", 100, 400, 2000,true)
    };		
 
    private final static PickTable.ColumnDef [] practiceColumns = 
    {
        new PickTable.ColumnDef("Practice Name", 370, 400, 800,true),
    };
    
    public OrdererPracticeSummaryPanel(OrdererPracticePanel theParent) {
        parent = theParent;
        
        logger.debug("OrdererPracticeSummaryPanel constructor called.");            
        setMinimumSize(new Dimension(250, 250));        
        setLayout(new BorderLayout(10, 10));    
        titleBorder = BorderFactory.createTitledBorder(
        		BorderFactory.createLineBorder(new Color(0xa8, 0xbf, 0xaf)), 
        		"Orderer / Practice Association ", 
        		TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION,
        		new Font("Dialog", Font.BOLD, 12)
        		);
        setBorder(titleBorder); 
               
        JPanel centerPanel = new JPanel(new GridLayout(2, 1, 10, 10));        
        
        JPanel ordererContainter = new JPanel(new BorderLayout());
        ordererContainter.add(new JLabel("Orderers"), BorderLayout.NORTH);
        ordererTable = createPickTable(ordererColumn, ordererEvent, false);
        // Sorts the orderer rows by the code column, index 1 of ordererColumn.
        ordererTable.getTable().getRowSorter().toggleSortOrder(1);
        ordererContainter.add(ordererTable, BorderLayout.CENTER);        
        centerPanel.add(ordererContainter);
        // Null resolves to the List overload, which ignores null, so nothing is cached until the
        // background load started at the end of the constructor finishes.
        populateOrderer(null);
        
        JPanel practiceContainter = new JPanel(new BorderLayout());
        practiceContainter.add(new JLabel("Practices"), BorderLayout.NORTH);
        practiceTable = createPickTable(practiceColumns, practiceEvent, true);
        practiceTable.getTable().getRowSorter().toggleSortOrder(1);
        practiceContainter.add(practiceTable, BorderLayout.CENTER);
        // Null resolves to the List overload, which fills the table with the disabled placeholder
        // row until an orderer is picked.
        populatePractices(null);
        centerPanel.add(practiceContainter);
                
        add(centerPanel, BorderLayout.CENTER);
        
        saveButton = WidgetFactory.getInstance().getJButton("Save");
        cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
        
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);              
       
        JPanel buttonContainerPanel = new JPanel(new BorderLayout(5,5));
        buttonContainerPanel.add(buttonPanel, BorderLayout.EAST);
        
        JPanel relationPanel = new JPanel(new FlowLayout());
        relationPanel.add(new JLabel("Association Type"));        
        // Index 0 is Preferred and index 1 is Disliked; getSelectedPriority and
        // setOrdererPractices both depend on this order and on the exact Preferred text.
        Vector<String> vector=new Vector<String>();
        vector.add("Preferred");
        vector.add("Disliked");
        relationType=new JComboBox<String>(vector);
        buttonContainerPanel.add(relationType, BorderLayout.CENTER);
        
        add(buttonContainerPanel, BorderLayout.SOUTH);
            
        saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				saveButtonPressed();
			}
        });
        
        cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				cancelButtonPressed();
			}
        });
		
        logger.debug("PracticeSummaryPanel constructor completed."); 
		// Starts the single background load of all orderers; it comes after the tables are built
		// because done() touches ordererTable.
		populateOrderer();
    }
    

    /**
     * Gets all of the orderers and caches them for the orderer table.
     */
    private void populateOrderer() {
        logger.debug("populateOrderer() called.");              
        SwingWorker<List<Orderer>, Void> worker = 
        	new SwingWorker<List<Orderer>, Void>() {        	
        		// Runs off the event thread. A failure is reported to the user through the event
        		// thread and rethrown, so done() sees it through get() and leaves cachedOrderers
        		// unchanged.
        		public List<Orderer> doInBackground() throws Exception {
        			logger.debug("populateOrderer().doInBackground() called.");
        			StopWatch stopWatch = new StopWatch("PROFILE:  OrdererPracticeSummaryPanel: populateOrderer() :");
                    stopWatch.start();
        			List<Orderer> orderers = null;
        			
        			try{
        				orderers = parent.getService().getAllOrderers();
        			}catch(Exception e){
        				logger.error("populateOrderer().doInBackground() encountered an error.", e);
        				SynthDialog.showMessageDialogInEventThread(
        						"An issue was encountered while retrieving list of practices.", 
        						"Practice Retrieval Failed", JOptionPane.ERROR_MESSAGE);
        				throw e;
        			}
        			if (logger.isDebugEnabled()) {
        				logger.debug(stopWatch.formatLapTime("Total time taken for to get the list of orderer practice from server side"));  
        				logger.debug("populateOrderer().doInBackground() obtained list of " + 
							(orderers == null ? "0" : String.valueOf(orderers.size())) + 
							" practices.");        				
        			}
        			return orderers;
        		}

				// get() returns the loaded list or throws the wrapped failure, which is only
				// logged here.
				public void done() {
					logger.debug("populateOrderer().done() called.");		    		
		    		
					try{
		    			populateOrderer(get());
		    		} catch (Exception e) {
		    			logger.error("populateOrderer().done() encountered an error.", e);		    			
		    		}
					logger.debug("populateOrderer().done() completed.");
				}
        	};       	
        worker.execute();		    		
        logger.debug("populateOrderer() completed.");
     }
    
    /**
     * Caches a loaded list and drops any orderer selection; a null list leaves the old cache in
     * place. The table itself is filled only by setOrdererPractices in add mode, so a list that
     * arrives after the panel is shown appears on the next reset.
     */
    private void populateOrderer(List<Orderer> orderers) {
	   if (orderers != null){
		   ordererTable.clearSelectionCache();
		   cachedOrderers = orderers;
	   }
    }
    
	/**
	 * Gets the practices not yet associated with the given orderer and populates the practice table.
	 */
    private void populatePractices(int theOrdererId) {
        logger.debug("populatePractices() called.");
        // The spinner covers the practice table while the query runs and is disposed in done()
        // whether or not the query succeeded.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(practiceTable, "Loading...");        
        SwingWorker<List<Practice>, Void> worker = new 
			SwingWorker<List<Practice>, Void>() {            
				public List<Practice> doInBackground() throws Exception {
					logger.debug("populatePractices().doInBackground() called.");
					List<Practice> practices = null;            
					
					try{
						// Asks only for practices with no link yet to this orderer, so practices
						// already linked are not offered again.
						practices = parent.getService().getPracticesNotAssociatedWithOrderer(theOrdererId);
					} catch (Exception e) {
						logger.error("populatePractices().doInBackground() encountered an error.", e);
						SynthDialog.showMessageDialogInEventThread(
								"An issue was encountered while retrieving list of practices.", "Practice Retrieval Failed", JOptionPane.ERROR_MESSAGE);                
						populatePractices(null);
						throw e;
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug("populatePractices().doInBackground() obtained list of " + (practices == null ? "0" : String.valueOf(practices.size())) + " practices.");
					}
					return practices;
				}
				
				// On failure, get() rethrows the background error, and the placeholder row set in
				// the catch block stays in the table.
				public void done() {
					logger.debug("populatePractices().done() called.");
					try{
						populatePractices(get());
					} catch (Exception e) {
						logger.error("populatePractices().done() encountered an error.", e);
					} finally {
						spinningProgressIndicator.dispose();
					}
					logger.debug("populatePractices().done() completed.");
				}
			};
			
		worker.execute();
		logger.debug("populatePractices() completed.");
    }
    
    /**
     * A null or empty result shows one unsaved Practice named No Practice Found and disables the
     * table. For example, an orderer already linked to every practice yields an empty list and
     * this single row.
     */
    private void populatePractices(List<Practice> practices) {
    	if (practices != null && practices.size() > 0) {
    		practiceTable.clearSelectionCache();
    		practiceTable.setItemsWithoutToggleSort(practices);
    		
    		practiceTable.setEnabled(true);
    	} else {
    		Practice noPractice = new Practice();
    		noPractice.setName("No Practice Found");
    		
    		practiceTable.setItemsWithoutToggleSort(new ArrayList<Practice>(Arrays.asList(noPractice)));
    		practiceTable.setEnabled(false);    		
    	}
    }
    
    /**
     * Deselects the first selected practice before emptying the list; any failure is printed, and
     * the table stays as far as it got.
     */
    private void clearPractices(){
    	try{
    		if(practiceTable.getSelectedItems().size()>0) //Do not delete first unless something is selected. else exception
    		{
	    		practiceTable.deselectItem(practiceTable.getSelectedItems().get(0));
    		}
    		practiceTable.clearSelectionCache();
    		practiceTable.setItemsWithoutToggleSort(new ArrayList<Practice>(0));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Every pick table starts disabled until makeEditable turns it on; multi is false for orderers
     * and true for practices.
     */
    private <T> PickTable<T> createPickTable(PickTable.ColumnDef[] columnDefs, PickTable.ColumnEvent<T> columnEvent, boolean multi){
    	PickTable<T> pickTable = new PickTable<T>(columnDefs, columnEvent, multi);
    	pickTable.setPreferredSize(new Dimension(300, 130)); //Same height for both pick panels 
    	pickTable.setEnabled(false);
    	return pickTable;
    }
    
    /**
     * Leaves the entered values in place, makes the panel read-only and lets the parent decide
     * whether to hide it.
     */
    protected void cancelButtonPressed(){ 
    	makeEditable(false);   	
    	parent.hidePanelIfNoSelection();  
    }
    
    /**
     * With a primary key (edit mode), each table holds just that link's orderer or practice,
     * already selected. Otherwise (add mode), the orderer table gets the cached list and the
     * practice table is emptied until an orderer is picked. When called from setCurrentItem,
     * makeEditable afterwards overwrites the enabled states set here.
     */
    private void setOrdererPractices(OrdererPractice orderer) {    	
    	ArrayList<Orderer> ordererList=new ArrayList<Orderer>();
    	OrdererPracticeId primaryKey = orderer != null ? orderer.getPrimaryKey() : null;
    	ordererTable.clearSelectionCache();
    	
    	boolean editMode = primaryKey != null;
    	
    	// Set before the tables are filled, so ordererEvent sees the right mode for any selection
    	// made below.
    	currentSelectedItem = null;
    	if (editMode) {
    		currentSelectedItem = orderer;
    		ordererList.add(primaryKey.getOrderer());
    		ordererTable.setItemsWithoutToggleSort(ordererList);
    		ordererTable.selectItem(primaryKey.getOrderer());
    		
    		ArrayList<Practice> practiceList = new ArrayList<Practice>();
    		practiceList.add(primaryKey.getPractice());
    		practiceTable.clearSelectionCache();
    		practiceTable.setItemsWithoutToggleSort(practiceList);
    		practiceTable.selectItem(primaryKey.getPractice());
    	} else {
    		if (cachedOrderers != null) {
	    		ordererTable.setItemsWithoutToggleSort(cachedOrderers);
	    		ordererTable.setEnabled(true);
    		}    	
    		
    		ArrayList<Practice> practiceList=new ArrayList<Practice>();
    		practiceTable.clearSelectionCache();
    		practiceTable.setItemsWithoutToggleSort(practiceList);    		
    	}
    	
    	if (orderer != null) {
    		// Maps the stored priority to the combo box: 1 picks index 0 (Preferred), while 0 or
    		// null picks index 1 (Disliked). This is the inverse of getSelectedPriority, so an
    		// unchanged save keeps 1 as 1 and 0 as 0.
    		relationType.setSelectedIndex(orderer.getPriority() == null || orderer.getPriority().intValue() != 1 ? 1 : 0);            
        }
    	else {
            relationType.setSelectedIndex(0);//When user selects add new option , this selection should be default.            
        }
	}

	protected void makeEditable(boolean makeEditable) {  
		saveButton.setVisible(makeEditable);
		cancelButton.setVisible(makeEditable);
		practiceTable.setEnabled(makeEditable);
		ordererTable.setEnabled(makeEditable);
		relationType.setEnabled(makeEditable);        
	}
	
	/**
	 * In add mode, saves one new link per selected practice, each with the first selected orderer
	 * and the same priority; three selected practices mean three saveOrdererPractice calls. In
	 * edit mode, an empty practice selection means delete; otherwise the link is saved only if its
	 * priority changed.
	 */
	protected void saveButtonPressed(){
		if(currentSelectedItem==null)
        {           	
			if(isValidData())
			{
				Orderer orderer= ordererTable.getSelectedItems().get(0);			
		    	Integer priority=getSelectedPriority();
		    	List<Practice> selectedItems= practiceTable.getSelectedItems();
		        for(Practice practice: selectedItems){	        	
		        	OrdererPractice ordererPractice = new OrdererPractice();        	
		        	OrdererPracticeId ordererPracticeKey = new OrdererPracticeId();
		        	ordererPracticeKey.setOrderer(orderer); 		        	
		        	ordererPracticeKey.setPractice(practice); 		        	
		        	ordererPractice.setPrimaryKey(ordererPracticeKey);
		        	ordererPractice.setPriority(priority);
		        	parent.saveOrdererPractice(ordererPractice); 
		        }		        
		        makeEditable(false);
			}	            
        }
        else
        {
        	List<Practice> selectedItems= practiceTable.getSelectedItems();
			if(selectedItems.isEmpty())
	    	{	    		
	    		// The return runs whatever the confirmation result, so after a declined or failed
	    		// deletion the panel stays editable and nothing is saved.
	    		if(!deleteByShowingConfirmation());
	    		return;
	    	}
			Integer priority=getSelectedPriority();
			// equals is false when the stored priority is null, so such a link is saved on its
			// first edit even if Disliked is kept.
			if(!priority.equals(currentSelectedItem.getPriority()))
			{                    		
				currentSelectedItem.setPriority(priority);
				parent.saveOrdererPractice(currentSelectedItem); 
			}       
			makeEditable(false);  
		}
   }
	
	/**
	 * Returns true only when the user chose Yes and parent.onDeleteItem returned without throwing;
	 * any exception is logged and gives false.
	 */
	private boolean deleteByShowingConfirmation(){
		try{						
			int choice = JOptionPane.showConfirmDialog(
					this, 
					"Are you sure you want to delete selected orderer practice association ?", 
					"Confirm Deletion", 
					JOptionPane.YES_NO_OPTION);
	    	
			if (choice != JOptionPane.YES_OPTION)
				return false;
			
			parent.onDeleteItem(currentSelectedItem);//calling the respective parent delete method	  
			return true;//Means deleted.
		}catch(Exception exception){
			logger.error("Exception while deleting the selected item", exception);
			return false;
		}
	}
	
	/**
	 * Preferred gives 1, and any other choice, here only Disliked, gives 0.
	 */
	private Integer getSelectedPriority(){
		Integer priority;
		if(relationType.getSelectedItem().toString().equals("Preferred"))
    	{
			priority=new Integer(1);
    	}
    	else
    	{
    		priority=new Integer(0);
    	} 
		return priority;
	}
	
	/**
	 * Checks the orderer before the practice, so each failed save attempt shows one error dialog.
	 */
	private boolean isValidData(){
    	if(ordererTable.getSelectedItems().isEmpty())
    	{
			SynthDialog.showMessageDialogInEventThread(this, "Please select the orderer.", 
					"Orderer/Practice Management Error", JOptionPane.ERROR_MESSAGE, true);            
			return false;
		}
    	if(practiceTable.getSelectedItems().isEmpty())
		{
			SynthDialog.showMessageDialogInEventThread(this, "Please select the practice.", 
					"Orderer/Practice Management Error", JOptionPane.ERROR_MESSAGE, true);            
			return false;
		}
    	return true;
    }
	
	/**
	 * Shows the item read-only.
	 */
	public void setCurrentItem(OrdererPractice item) {    	
    	setCurrentItem(item, false);
    }
	
	/**
	 * Order matters: the tables are filled first, then makeEditable sets every control's enabled
	 * state and the buttons' visibility, and the panel is hidden when item is null. A null item
	 * still resets the tables to add-mode contents, while an item without a primary key gives a
	 * visible add form.
	 */
	public void setCurrentItem(OrdererPractice item, boolean makeEditable) {
		if(logger.isDebugEnabled()) {
			logger.debug("setCurrentItem() called for practice " + (item == null ? "null" : item.getPrimaryKey()) + ".");
		}
		setOrdererPractices(item);
		makeEditable(makeEditable);
		setVisible(item != null);
    	
    	logger.debug("setCurrentItem() completed.");
	}

	/**
	 * Sends focus to the orderer table rather than to the panel itself.
	 */
	public void requestFocus() {
		ordererTable.requestFocus();
	}   
    
}
