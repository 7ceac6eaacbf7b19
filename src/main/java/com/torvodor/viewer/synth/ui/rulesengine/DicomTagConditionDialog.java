package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DelimitedFileReadAndSortUtil;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.DicomTag;
import com.zennerel.rulesengine.conditions.DicomTagCondition;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for entering a DICOM tag condition
 * 
 */
public class DicomTagConditionDialog extends SynthDialog {

	private static final long serialVersionUID = -3243546773544755L;
	private static final Logger itsLogger = Logger.getLogger(DicomTagConditionDialog.class);

	/** List of DICOM tags and names for the autocompletion dropdown */
	private static List<String> itsDicomTagList;
	static {
		// Reading the dictionary file
		try {
			String aDicomDictionaryFileName = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/config/DICOM.dct";			
			// Indexes into the file's columns; in each row read from the file, get(3) below is the
			// fourth column kept here.
			List<Integer> aReadList = new ArrayList<Integer>(Arrays.asList 
					(new Integer[] {0, 1, 2, 4})); // Columns to read
			List<Integer> aSortIndexes = new ArrayList<Integer>(Arrays.asList 
					(new Integer[] {0, 1, 3})); // Columns to use for sorting
			List<Character> aCharsToEscape = new ArrayList<Character>(Arrays.asList 
					(new Character[] {'"', ';'}));
			DelimitedFileReadAndSortUtil aUtil = new DelimitedFileReadAndSortUtil
					(aDicomDictionaryFileName, ",", aReadList, aCharsToEscape);
			// Sorted on the listed columns so the suggestions appear in a stable order.
			List<List<String>> aDICOMDictionary = aUtil.readFileWithSorting(aSortIndexes, 0);
			
			itsDicomTagList = new ArrayList<String>();
			for(List<String> aList : aDICOMDictionary) {
				StringBuilder aString = new StringBuilder();
				// Strip off the 0x prefix from group/element because we dont want it in the UI
				aString.append(aList.get(0).substring(2));
				aString.append(",");
				aString.append(aList.get(1).substring(2));				
				aString.append(" ");
				aString.append(aList.get(3));
				itsDicomTagList.add(aString.toString());
			}				
		}
		catch(Exception anException) {
			// On failure the list is left null, if reading failed before it was created, or holds
			// only the entries built so far; the dialog still opens and the tag fields are given
			// whatever the list holds.
			itsLogger.error("Failed to read dicom dictionary file", anException);
		}
	}
	
	/** The panel containing the UI widgets and actions */
	private DicomTagConditionPanel itsPanel;
	/** Buttons for the ok/cancel option */
	private JButton itsOkButton;
	private JButton itsCancelButton;
	/** Status of action after the dialog is closed */
	private int itsStatus = 2;

	/**
	 * Static method to create and show the dialog 
	 */
	public static DicomTagConditionDialog showDialog(Window theOwner,
													 DicomTagCondition theCondition,
													 String theServerURL) {
		LookAndFeelManager.setSynthLookAndFeel();    			
		
		DicomTagConditionDialog aDialog = new DicomTagConditionDialog(theOwner, 
														theCondition, theServerURL);
		aDialog.setLocationRelativeTo(theOwner);
		// The dialog is modal, so this call blocks until OK or Cancel disposes it; the caller then
		// reads getStatus and getCondition from the returned dialog.
		aDialog.setVisible(true);
		
		return aDialog;
	}
	
	/**
	 * Constructor
	 * 
	 * @param theOwner the window that owns this dialog
	 */
	private DicomTagConditionDialog(Window theOwner, 
									DicomTagCondition theCondition,
									String theServerURL) {
		super(theOwner, "Dicom Tag Condition", true, false);		
		
		initGUI(theCondition, theServerURL);
	}

	/**
	 * Method to create and initialize the UI widgets
	 */
	private void initGUI(DicomTagCondition theCondition, String theServerURL) {		
		setResizable(false);    	
		setModal(true);
		
    	itsPanel = new DicomTagConditionPanel(theCondition, theServerURL);
		itsPanel.setBorder(BorderFactory.createEtchedBorder());
		
    	Dimension aButtonSize = new Dimension(60, 25);
		itsOkButton = new JButton("OK");
		itsOkButton.setPreferredSize(aButtonSize);
		itsOkButton.setMinimumSize(aButtonSize);
    	itsOkButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onOkButtonClick();
			}
		});    			
    	itsCancelButton = new JButton("Cancel");
    	itsCancelButton.setPreferredSize(aButtonSize);
    	itsCancelButton.setMinimumSize(aButtonSize);
    	itsCancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onCancelButtonClick();
			}
		});
    	
        Container aContentPane = getContentPane();
        aContentPane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0,
        		GridBagConstraints.WEST, GridBagConstraints.BOTH, 
        		new Insets(10, 10, 10, 10), 0, 0);
        aContentPane.add(itsPanel, c);
    	
    	c = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.001,
    			GridBagConstraints.EAST, GridBagConstraints.NONE, 
    			new Insets(5, 5, 5, 10), 0, 0);  
    	// This wide strut takes column 0 so that the OK and Cancel buttons sit at the right.
    	aContentPane.add(Box.createHorizontalStrut(440), c);  
    	
    	c = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.001,
    			GridBagConstraints.EAST, GridBagConstraints.NONE, 
    			new Insets(5, 5, 10, 10), 0, 0);    	
        aContentPane.add(itsOkButton, c);
        
        c = new GridBagConstraints(2, 1, 1, 1, 1.0, 0.001,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, 
        		new Insets(5, 5, 10, 10), 0, 0);    	
        aContentPane.add(itsCancelButton, c);
        
        setName("DicomTagDialog");
        setSize(600, 280);         
	}
	
	/**
	 * Method to return the action performed when the dialog is closed
	 */
	public int getStatus() {
		return itsStatus;
	}
	
	/**
	 * Method to return the condition currently entered in the dialog.
	 * This is null if the entered DICOM tag is invalid. 
	 */
	public DicomTagCondition getCondition() {
		// The panel keeps its widgets after dispose, so this still reflects the last input when
		// called after the dialog has closed.
		return itsPanel.getCondition();
	}

	/**
	 * Action to perform when the cancel button is clicked
	 */
	private void onCancelButtonClick() {		
		dispose();
	}

	/**
	 * Action to perform when the ok button is clicked
	 */
	private void onOkButtonClick() {
		// Sync the rule and check if its valid
		DicomTagCondition aCondition = itsPanel.getCondition();
		// The dialog stays open so the user can correct the tag.
		if(aCondition == null) {
			LookAndFeelManager.setSynthLookAndFeel();
			String aMessage = "The entered DICOM tag is invalid. \n" +
					"Please enter a tag in the format  xxxx,yyyy  or  xxxx,yyyy,n  ";
			JOptionPane.showMessageDialog(this, aMessage, 
					"Invaild input", JOptionPane.WARNING_MESSAGE);
			return;
		}
	
		// Only a valid condition reaches here; Cancel and closing the window leave the initial
		// status of 2.
		itsStatus = 0;				
		dispose();
	}	

	/**
	 * Custom panel that hosts the condition UI widgets
	 */
	private class DicomTagConditionPanel extends JPanel {

		private static final long serialVersionUID = 5148507987017494245L;
		
		/** The input condition */
		private DicomTagCondition itsInputCondition;
		/** List of all the ojects for the DICOM tag */
		private JScrollPane itsDicomTagScrollPane;
		private List<AutoCompleteTextField> itsDicomTagTextFields;
		private List<JTextField> itsIndexTextFields;
		private JComboBox<ComparisonOp> itsOpComboBox;
		private JTextField itsValueTextField;
		private JButton itsAddSubTagButton;
		private JButton itsRemoveSubTagButton;
		
		/**
		 * Constructor 
		 * @param theCondition the input rule condition
		 */
		public DicomTagConditionPanel(DicomTagCondition theCondition, String theServerURL) {
			super();
			itsInputCondition = theCondition;					
		
			initGUI();
			syncUIWithCondition(itsInputCondition);			
		}
		
		/**
		 * Method to initialize the UI widgets
		 */
		private void initGUI() {	        
			itsDicomTagTextFields = new ArrayList<AutoCompleteTextField>();
			AutoCompleteTextField anAutoCompleteTextField = new AutoCompleteTextField();
			anAutoCompleteTextField.setIgnoreCase(true);
			anAutoCompleteTextField.setAutoCompletionList(itsDicomTagList);
			itsDicomTagTextFields.add(anAutoCompleteTextField);
			itsIndexTextFields = new ArrayList<JTextField>();
			itsIndexTextFields.add(new JTextField());
			// In case the tag list is too long, put it in a scrollable pane
			itsDicomTagScrollPane = new JScrollPane();			
			// Shows one empty tag row and one index field until a condition is loaded.
			updateDicomTagScrollPane();          
		
			// Buttons to add or remove sub elements in sequences
			itsAddSubTagButton = WidgetFactory.getInstance().getJButton("+");
			itsAddSubTagButton.setToolTipText("Add sequence element");
			itsRemoveSubTagButton = WidgetFactory.getInstance().getJButton("-");
			itsRemoveSubTagButton.setToolTipText("Remove sequence element");
			itsAddSubTagButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent theEvent) {
					onAddSubTag();
				}
			});
			itsRemoveSubTagButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent theEvent) {
					onRemoveSubTag();
				}
			});
			
				
			ComboBoxModel<ComparisonOp> aComboBoxModel = new DefaultComboBoxModel<ComparisonOp>();
			itsOpComboBox = new JComboBox<ComparisonOp>();
	        itsOpComboBox.setModel(aComboBoxModel);
			
			for(ComparisonOp anOp : ComparisonOp.values()) {	    
		        itsOpComboBox.addItem(anOp);			
			}				
			
			// Added after the items, so filling the model does not trigger updateValueWidget
			// before the value field exists.
			itsOpComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent theEvent) {
					onOperatorChange(theEvent);
				}
			});
			
			itsValueTextField = new JTextField();
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints(0, 0, 2, 1, 0.001, 0.001,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(15, 15, 10, 10), 0, 0);
			add(new JLabel(" "), c);
			
			c = new GridBagConstraints(2, 0, 1, 3, 1.0, 0.001,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
					new Insets(15, 10, 5, 0), 0, 0);
			add(itsDicomTagScrollPane, c);			
			
			c = new GridBagConstraints(0, 1, 1, 1, 0.001, 0.001,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(0, 10, 5, 2), 0, 0);
			add(itsRemoveSubTagButton, c);
			c = new GridBagConstraints(1, 1, 1, 1, 0.001, 0.001,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(0, 0, 5, 0), 0, 0);
			add(itsAddSubTagButton, c);
			
			c = new GridBagConstraints(0, 2, 1, 1, 0.001, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(0, 0, 0, 0), 0, 0);
			add(Box.createVerticalStrut(80), c);
			
			c = new GridBagConstraints(0, 3, 2, 1, 0.001, 0.001,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 
					new Insets(20, 10, 10, 10), 0, 0);
			add(new JLabel("Operator :"), c);
			
			c = new GridBagConstraints(2, 3, 1, 1, 1.0, 0.001,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(20, 10, 10, 10), 0, 0);
			add(itsOpComboBox, c);
			c = new GridBagConstraints(0, 4, 2, 1, 0.001, 0.001,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 
					new Insets(10, 10, 15, 10), 0, 0);
			add(new JLabel("Value :"), c);
			
			c = new GridBagConstraints(2, 4, 1, 1, 1.0, 0.001,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					new Insets(10, 10, 15, 10), 0, 0);
			add(itsValueTextField, c);		
		}
		
		/**
		 * Method to update the scroll pane for the DICOM tag
		 */
		private void updateDicomTagScrollPane() {
			JPanel aPanel = new JPanel();
			aPanel.setLayout(new GridBagLayout());
	        GridBagConstraints c = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
	        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
	        		new Insets(0, 0, 10, 10), 0, 0);
	        aPanel.add(new JLabel("DICOM tag :"), c);	        
	        // GridBagLayout skips columns that hold no components, so columns 40 and 41 just come
	        // after column 0.
	        c = new GridBagConstraints(40, 0, 1, 1, 0.001, 0.0,
	        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
	        		new Insets(0, 0, 10, 0), 0, 0);
	        aPanel.add(Box.createHorizontalStrut(40), c);
	        
	        c = new GridBagConstraints(41, 0, 1, 1, 0.25, 0.0,
	        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
	        		new Insets(0, 0, 10, 10), 0, 0);
	        aPanel.add(new JLabel("Index:"), c);
	        int i = 0;
	        for(i = 0; i < itsDicomTagTextFields.size(); i++) {
		        c = new GridBagConstraints(0, i + 1, 1, 1, 1.0, 0.0,
		        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
		        		new Insets(0, 0, 10, 10), 0, 0);
		        aPanel.add(itsDicomTagTextFields.get(i), c);    
		        c = new GridBagConstraints(40, i + 1, 1, 1, 0.001, 0.0,
		        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
		        		new Insets(0, 0, 10, 0), 0, 0);
		        aPanel.add(Box.createHorizontalStrut(40), c);
		        c = new GridBagConstraints(41, i + 1, 1, 1, 0.25, 0.0,
		        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
		        		new Insets(0, 0, 10, 10), 0, 0);
		        aPanel.add(itsIndexTextFields.get(i), c);        
	        }	        
	        // This strut takes all the spare height (weighty 1.0), which keeps the tag rows packed
	        // at the top of the scroll pane.
	        c = new GridBagConstraints(0, i + 1, 1, 1, 0.001, 1.0,
	        		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
	        		new Insets(0, 0, 0, 0), 0, 0);
	        aPanel.add(Box.createVerticalStrut(1), c);
	        
	        // The whole panel is rebuilt each time, but the existing text fields are reused, so
	        // text already typed is kept.
	        itsDicomTagScrollPane.getViewport().removeAll();
	        itsDicomTagScrollPane.getViewport().add(aPanel);
		}
		
		/**
		 * Method to return the current condition
		 */
		public DicomTagCondition getCondition() {			
			DicomTag aTopLevelTag = null; 
			DicomTag aParentTag = null;			
			// Row 0 becomes the top-level tag and each later row is nested as the sub tag of the
			// row above it; one invalid row makes the whole condition null.
			for(int i = 0; i < itsDicomTagTextFields.size(); i++) {
				Object[] aTagParts = getDicomTagComponentsFromUI(i);
				if(aTagParts == null) {
					return null; // invalid dicom tag
				}
				
				int aGroupId = (Integer) aTagParts[0];
				int anElementId = (Integer) aTagParts[1];
				int anIndex = (Integer) aTagParts[2];
				String aTagName = (String) aTagParts[3];
				if(aTagName != null) {
					// The helper never returns a null name, so this always runs; leading and
					// trailing parentheses are removed, e.g. "(Foo)" becomes "Foo".
					aTagName = StringUtils.strip(aTagName, "()");
				}
				DicomTag aTag = new DicomTag(aGroupId, anElementId, aTagName, anIndex);
				if(i == 0) {
					aTopLevelTag = aTag;
				}
				else {
					aParentTag.setSubTag(aTag);
				}
				
				aParentTag = aTag;
			}
			
			ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
			String aValue = itsValueTextField.getText();
			DicomTagCondition aCondition = new DicomTagCondition(aTopLevelTag, aValue, anOp);
			
			return aCondition;
		}

		/**
		 * Method to parse the DICOM tag from the UI widget + the index widget
		 * @param lineIndex the widget number whose string needs to get parsed
		 * @return null if the entered tag format is incorrect, returns an
		 * array of size 4 with prescribed elements on success. 
		 */
		private Object[] getDicomTagComponentsFromUI(int lineIndex) {
			String anEnteredString = itsDicomTagTextFields.get(lineIndex).getText();
			String anEnteredIndex = itsIndexTextFields.get(lineIndex).getText();
			if(anEnteredString == null) 
				return null;
			
			// Cleaning up the string
			Object[] aResult = new Object[4];
			// default values
			aResult[0] = 0;
			aResult[1] = 0;
			// A zero index means no index, and it is also the fallback for unparsable input.
			aResult[2] = 0; // index 0 is same as no index
			aResult[3] = ""; // Tag name
			anEnteredString = anEnteredString.trim();
			if(anEnteredString.length() < 9) 
				return null;
			// The tag must occupy exactly the first nine characters as "gggg,eeee", so "ABCD,1234
			// Foo" gives group 0xABCD = 43981, element 0x1234 = 4660 and name "Foo"; a three-digit
			// part or a missing comma returns null.
			String aTagString = anEnteredString.substring(0, 9); // Picking the first 9 chars
			String[] aTagParts = aTagString.split(",");
			if(aTagParts.length != 2)
				return null;
			if((aTagParts[0].length() != 4) || 
			   (aTagParts[1].length() != 4))
				return null;
			
			try {
				aResult[0] = Integer.parseInt(aTagParts[0], 16);
				aResult[1] = Integer.parseInt(aTagParts[1], 16);
			}
			catch(Exception anException) {
				return null;
			}
			
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(anEnteredIndex)) {
				try {
					anEnteredIndex = anEnteredIndex.trim();
					aResult[2] = Integer.parseInt(anEnteredIndex);
				}
				catch(Exception anException) {
					// A non-numeric index is not reported as an error; it quietly becomes 0, the
					// same as no index.
					aResult[2] = 0; // default to 0 in case of any error
				}
			}
			
			// When the text is exactly nine characters the name stays the default empty string.
			if(anEnteredString.length() > 9) {
				String aRemainder = anEnteredString.substring(9);
				aRemainder = aRemainder.trim();
				// The remainder must contain the tag name
				aResult[3] = aRemainder;
			}
			
			return aResult;
		}
		
		/**
		 * Method to fill in the UI widgets as per the input condition
		 */
		private void syncUIWithCondition(DicomTagCondition aCondition) {
			// With no input condition the single empty row created in initGUI is kept.
			if(aCondition == null) 
				return;
			
			// Both lists are rebuilt together; every method indexes them in parallel, so they must
			// always have the same length.
			itsDicomTagTextFields.clear();
			itsIndexTextFields.clear();
			DicomTag aTag = aCondition.getDicomTag();
			while(aTag != null) {
				AutoCompleteTextField aTextField = new AutoCompleteTextField();
				itsDicomTagTextFields.add(aTextField);
				aTextField.setIgnoreCase(true);
				aTextField.setAutoCompletionList(itsDicomTagList);				
				// Written as group/element, a space and the name, so the text can be read back by
				// getDicomTagComponentsFromUI.
				aTextField.setText(aTag.getGroupElementString() + " " + aTag.getName());
				JTextField anIndexTextField = new JTextField();
				anIndexTextField.setText(Integer.valueOf(aTag.getIndex()).toString());
				itsIndexTextFields.add(anIndexTextField);
				aTag = aTag.getSubTag();
			}
			updateDicomTagScrollPane();
			
			for(int i = 0; i < itsOpComboBox.getModel().getSize(); i++) {
				// Enum constants are unique, so comparing by identity finds the matching operator;
				// if none matches, the current selection stays.
				if(itsOpComboBox.getModel().getElementAt(i) == aCondition.getComparisonOp()) {
					itsOpComboBox.setSelectedIndex(i);
					break;
				}
			}
			// Runs after the operator is selected, since selecting an operator can fire the
			// listener, which clears the value field for EMPTY or NOT_EMPTY.
			itsValueTextField.setText(aCondition.getValueToCompare());
			// Needed after setText because the value is filled in after the operator is chosen;
			// for EMPTY or NOT_EMPTY this hides the field and clears the value again.
			updateValueWidget();
		}
		
		/**
		 * Method to update the value widget by checking for the selected operator
		 */
		private void updateValueWidget() {
			ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
			// These operators take no value, so the text is cleared and getCondition passes an
			// empty value.
			if((ComparisonOp.EMPTY == anOp) || (ComparisonOp.NOT_EMPTY == anOp)) {
				itsValueTextField.setText("");
				itsValueTextField.setVisible(false);
			}
			else {
				itsValueTextField.setVisible(true);
			}
			
			revalidate();
		}

		/**
		 * Method to invoke when the operator combo box value is changed.
		 */
		protected void onOperatorChange(ItemEvent theEvent) {
			// A selection change also fires DESELECTED for the previous item, so only the SELECTED
			// event triggers an update.
			if(theEvent.getStateChange() == ItemEvent.SELECTED) {
				updateValueWidget();
			}
		}
		
		/** Action to add new sub tag **/
		private void onAddSubTag() {
			AutoCompleteTextField aTextField = new AutoCompleteTextField();
			aTextField.setIgnoreCase(true);
			aTextField.setAutoCompletionList(itsDicomTagList);
			itsDicomTagTextFields.add(aTextField);
			itsIndexTextFields.add(new JTextField());
			updateDicomTagScrollPane();
		}
		
		/** Action to remove a sub tag **/
		private void onRemoveSubTag() {
			// only remove if theres more than top level
			if(itsDicomTagTextFields.size() > 1) {
				itsDicomTagTextFields.remove(itsDicomTagTextFields.size() - 1);
				itsIndexTextFields.remove(itsIndexTextFields.size() - 1);
				updateDicomTagScrollPane();
			}
		}
	}
}
