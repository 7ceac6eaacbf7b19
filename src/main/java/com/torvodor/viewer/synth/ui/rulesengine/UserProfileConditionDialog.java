/*
 * A modal Swing dialog for editing one user-profile rule condition, built as a field, operator and
 * value row plus OK and Cancel buttons. showDialog creates the dialog and blocks while it is open;
 * afterwards the caller reads getStatus and, on 0, getCondition. The inner panel builds its combo
 * boxes first, then defers loading on the event thread: it fetches reader location names from the
 * server as values, limits the operators to those valid for the field, and then selects whatever
 * the input condition holds. Operator changes show or hide the value widget, and getCondition
 * builds a fresh condition from the current selections.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.UserProfileCondition;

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
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class UserProfileConditionDialog extends SynthDialog {

	private static final long serialVersionUID = 3886903536270883472L;
	private static final Logger itsLogger = Logger.getLogger(UserProfileConditionDialog.class);
	
	private UserProfileConditionPanel itsPanel;
	private JButton itsOkButton;
	private JButton itsCancelButton;
	
	// 2 = cancelled, 0 = confirmed with OK
	private int itsStatus = 2;
	
	/**
	 * The look and feel is set before the constructor runs, so the dialog's components are created
	 * under it. Because the dialog is modal, setVisible returns only after OK or Cancel calls
	 * dispose, so the returned dialog is ready to query.
	 */
	public static UserProfileConditionDialog showDialog(Window theOwner, UserProfileCondition theCondition, String theServerURL)
	{
		LookAndFeelManager.setSynthLookAndFeel();

		UserProfileConditionDialog aDialog = new UserProfileConditionDialog(theOwner, theCondition, theServerURL);
		
		aDialog.setLocationRelativeTo(theOwner);
		aDialog.setVisible(true);
		
		// This method will block while the dialog is open.
		
		return aDialog;
	}
	
	private UserProfileConditionDialog(Window theOwner, UserProfileCondition theCondition, String theServerURL)
	{
		super(theOwner, "User Profile Condition", true, false);

		initGUI(theCondition, theServerURL);
	}
	
	private void initGUI(UserProfileCondition theCondition, String theServerURL)
	{
		setResizable(false);
		setModal(true);

		itsPanel = new UserProfileConditionPanel(theCondition, theServerURL);
		itsPanel.setBorder(BorderFactory.createEtchedBorder());

		// The same size is used as preferred and minimum size, so GridBagLayout keeps both buttons
		// at 60x25 instead of shrinking them.
		Dimension aButtonSize = new Dimension(60, 25);

		itsOkButton = new JButton("OK");
		itsOkButton.setPreferredSize(aButtonSize);
		itsOkButton.setMinimumSize(aButtonSize);
		itsOkButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					onOkButtonClick();
				}
			});

		itsCancelButton = new JButton("Cancel");
		itsCancelButton.setPreferredSize(aButtonSize);
		itsCancelButton.setMinimumSize(aButtonSize);
		itsCancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					onCancelButtonClick();
				}
			});

		Container aContentPane = getContentPane();

		aContentPane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The condition panel spans all three columns of row 0, sitting above the strut and the
		// two buttons.
		c.gridwidth = 3;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		aContentPane.add(itsPanel, c);

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		// With a weighty this small, the button row takes almost none of the extra height, and the
		// panel above absorbs it.
		c.weighty = .01;
		c.gridwidth = 1;
		c.insets = new Insets(5, 5, 5, 10);

		c.gridx = 0;
		c.gridy = 1;
		// The 450-pixel strut fills column 0, which pushes the two buttons to the right-hand end
		// of the row.
		aContentPane.add(Box.createHorizontalStrut(450), c);
		
		c.gridx = 1;
		c.gridy = 1;
		aContentPane.add(itsOkButton, c);
		
		c.gridx = 2;
		c.gridy = 1;
		aContentPane.add(itsCancelButton, c);

		setName("UserProfileConditionDialog");
		// The size is fixed at 610x240, and setResizable(false) above keeps the user from changing
		// it.
		setSize(610, 240);
	}
	
	public int getStatus()
	{
		return itsStatus;
	}
	
	/**
	 * Each call builds a new condition from the panel's current selections, so it still works
	 * after the dialog has been disposed.
	 */
	public UserProfileCondition getCondition()
	{
		return itsPanel.getCondition();
	}
	
	private void onCancelButtonClick()
	{
		// The status stays at its initial 2, which marks the dialog as cancelled.
		dispose();
	}
	
	private void onOkButtonClick()
	{
		// The status is set before dispose, so the caller sees 0 as soon as setVisible returns in
		// showDialog.
		itsStatus = 0;
		dispose();
	}
	
	private class UserProfileConditionPanel extends JPanel
	{
		private static final long serialVersionUID = 5148507987017494245L;
		
		private final String itsServerURL;
		/**
		 * Read only once, by initData, to preselect the widgets; getCondition never returns this
		 * object.
		 */
		private UserProfileCondition itsInputCondition;
		private JComboBox<String> itsUserProfileFieldsComboBox;
		private JComboBox<ComparisonOp> itsOpComboBox;
		private JComboBox<String> itsValueComboBox;
		/**
		 * The text field is never shown and getCondition does not read it; syncUIWithCondition
		 * only copies the value into it.
		 */
		private JTextField itsValueTextField;
		
		public UserProfileConditionPanel(UserProfileCondition theCondition, String theServerURL)
		{
			itsServerURL = theServerURL;
			itsInputCondition = theCondition;
			initGUI();
			// initGUI must run first, because initData's deferred task reads and refills the combo
			// boxes it creates.
			initData();
		}
		
		private void initGUI()
		{	
			ComboBoxModel<String> aFieldModel = new DefaultComboBoxModel<String>();
			itsUserProfileFieldsComboBox = new JComboBox<String>();
			itsUserProfileFieldsComboBox.setModel(aFieldModel);
			// Location is the only user profile field offered.
			itsUserProfileFieldsComboBox.addItem("Location");
			itsUserProfileFieldsComboBox.addItemListener(new ItemListener()
				{
		   			@Override
					public void itemStateChanged(ItemEvent theEvent)
		   			{
		   				onStatusFieldChange(theEvent);
		   			}
				});
			
			ComboBoxModel<ComparisonOp> aComboBoxModel = new DefaultComboBoxModel<ComparisonOp>();
			itsOpComboBox = new JComboBox<ComparisonOp>();
			itsOpComboBox.setModel(aComboBoxModel);
			// The list is temporarily filled with every operator; updateAllowedComparisonOps later
			// replaces it with the subset allowed for the field.
			for (ComparisonOp anOp : ComparisonOp.values())
				itsOpComboBox.addItem(anOp);
			itsOpComboBox.addItemListener(new ItemListener()
				{
	   				@Override
					public void itemStateChanged(ItemEvent theEvent)
		   			{
		   				onOperatorChange(theEvent);
		   			}
				});
			
			ComboBoxModel<String> aValueModel = new DefaultComboBoxModel<String>();
			itsValueComboBox = new JComboBox<String>();
			itsValueComboBox.setModel(aValueModel);
			
			itsValueTextField = new JTextField();

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(10, 10, 0, 10);
			c.anchor = GridBagConstraints.WEST;
			add(new JLabel("Field"), c);
			
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(7, 10, 10, 10);
			// The width is fixed at 130, while the height is taken from the combo box's own
			// preferred height, so the row follows the look and feel.
			Dimension aSize = new Dimension(130, itsUserProfileFieldsComboBox.getPreferredSize().height);
			itsUserProfileFieldsComboBox.setMaximumSize(aSize);
			itsUserProfileFieldsComboBox.setPreferredSize(aSize);
			itsUserProfileFieldsComboBox.setSize(aSize);
			add(itsUserProfileFieldsComboBox, c);

			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(10, 10, 0, 10);
			add(new JLabel("Operator"), c);
			
			c.gridx = 1;
			c.gridy = 1;
			c.insets = new Insets(7, 10, 10, 10);
			aSize = new Dimension(190, itsOpComboBox.getPreferredSize().height);
			itsOpComboBox.setMaximumSize(aSize);
			itsOpComboBox.setPreferredSize(aSize);
			itsOpComboBox.setSize(aSize);
			add(itsOpComboBox, c);
			
			// Only the value column has weightx, so it takes any extra horizontal space in the
			// panel.
			c.weightx = 1.0;
			c.gridx = 2;
			c.gridy = 0;
			c.insets = new Insets(10, 10, 0, 10);
			add(new JLabel("Value"), c);
			
			c.gridx = 2;
			c.gridy = 1;
			c.insets = new Insets(7, 10, 10, 10);
			aSize = new Dimension(140, itsValueComboBox.getPreferredSize().height);

			itsValueComboBox.setMinimumSize(aSize);
			itsValueComboBox.setSize(aSize);
			add(itsValueComboBox, c);
			// The value text field shares the value cell and is kept hidden.
			itsValueTextField.setVisible(false);
			itsValueTextField.setMinimumSize(aSize);
			itsValueTextField.setSize(aSize);
			add(itsValueTextField, c);
		}
		
		protected void onStatusFieldChange(ItemEvent theEvent)
		{
    		// A selection change fires a DESELECTED event for the old item and a SELECTED event
    		// for the new one; reacting only to SELECTED does the update once.
    		if (theEvent.getStateChange() == ItemEvent.SELECTED)
    		{
    			updateValueWidget();
    			updateAllowedComparisonOps();
    		}
		}
		
		protected void onOperatorChange(ItemEvent theEvent)
		{
			if (theEvent.getStateChange() == ItemEvent.SELECTED)
			{
				updateValueWidget();
			}
		}
		
		private void initData()
		{
			// The task runs later on the event dispatch thread, after construction has finished.
			// If the server call throws, the error is logged and the dialog stays open with
			// whatever was loaded up to that point.
			SwingUtilities.invokeLater(new Runnable()
				{
    				public void run()
		    		{
		    			try {
		    				// Values and operators are loaded before the sync, so that the
		    				// condition's value and operator can be found among the entries.
		    				updateAllowedValues();
		    				updateAllowedComparisonOps();
		    				syncUIWithCondition(itsInputCondition);
			    		}
			    		catch (Exception ex)
			    		{
			    			itsLogger.error("Error while retrieving status info from the server.", ex);
			    		}
		    		}
				});
		}
		
		public UserProfileCondition getCondition()
		{
			String aField = (String) itsUserProfileFieldsComboBox.getSelectedItem();
			ComparisonOp anOp = (ComparisonOp) itsOpComboBox.getSelectedItem();
			String aValue = (String) itsValueComboBox.getSelectedItem();
			// The selection is null when no value is chosen, for example after EMPTY or NOT_EMPTY
			// set the index to -1; an empty string is stored instead.
			aValue = (aValue == null) ? "" : aValue;
			
			UserProfileCondition aCondition = new UserProfileCondition(aField, aValue, anOp);
			
			return aCondition;
		}
		
		private void updateAllowedValues()
		{
			String aField = (String) itsUserProfileFieldsComboBox.getSelectedItem();
			if(StringUtils.equalsIgnoreCase(aField, "LOCATION")) {
				String aServerURL = itsServerURL;
				// The URL handed to the client cache always ends with one slash, whether or not
				// the configured URL had one.
				if (!aServerURL.endsWith("/"))
				{
					aServerURL += "/";
				}
				UserProfileManagementService aClient = WebServiceClientCache.getInstance().getUserProfileManagementService(aServerURL);
				List<ReaderLocation> aReaderLocationList = aClient.getAllReaderLocations();
				// The list is cleared before it is refilled, so a repeat call does not duplicate
				// names. Names are added in the order the service returns them.
				itsValueComboBox.removeAllItems();
				for(ReaderLocation aReaderLocation : aReaderLocationList) {
					itsValueComboBox.addItem(aReaderLocation.getName());
				}
			}
		}
		
		private void updateValueWidget()
		{
			ComparisonOp anOp = (ComparisonOp) itsOpComboBox.getSelectedItem();

			// EMPTY and NOT_EMPTY take no value, so both value widgets are hidden and the
			// selection is cleared, which makes getCondition return an empty value.
			if (ComparisonOp.EMPTY == anOp || ComparisonOp.NOT_EMPTY == anOp)
			{
				itsValueTextField.setText("");
				itsValueTextField.setVisible(false);
				itsValueComboBox.setSelectedIndex(-1);
				itsValueComboBox.setVisible(false);
			}
			else
			{
				itsValueComboBox.setVisible(true);
				itsValueTextField.setVisible(false);
			}
		}
		
		private void updateAllowedComparisonOps()
		{
			// Adding the first item to an empty DefaultComboBoxModel selects it, so EQUALS becomes
			// the current operator and onOperatorChange fires. Any field other than Location would
			// leave the list empty.
			itsOpComboBox.removeAllItems();
			if(((String)itsUserProfileFieldsComboBox.getSelectedItem()).equalsIgnoreCase("LOCATION")) {
				itsOpComboBox.addItem(ComparisonOp.EQUALS);
				itsOpComboBox.addItem(ComparisonOp.NOT_EQUALS);
				itsOpComboBox.addItem(ComparisonOp.EMPTY);
				itsOpComboBox.addItem(ComparisonOp.NOT_EMPTY);
			}
		}

		private void syncUIWithCondition(UserProfileCondition aCondition)
		{
			// With no input condition, the defaults remain: the only field and the first allowed
			// operator.
			if (aCondition == null) return;
			
			for (int i = 0; i < itsUserProfileFieldsComboBox.getModel().getSize(); i++)
			{
				// If no entry matches the condition's tag, the field selection is left unchanged.
				if (itsUserProfileFieldsComboBox.getModel().getElementAt(i) == aCondition.getUserProfileTag()) {
					itsUserProfileFieldsComboBox.setSelectedIndex(i);
					break;
				}
			}
			
			for (int i = 0; i < itsOpComboBox.getModel().getSize(); i++) {
				if (itsOpComboBox.getModel().getElementAt(i) == aCondition.getComparisonOp()) {
					itsOpComboBox.setSelectedIndex(i);
					break;
				}
			}

			// The selection is cleared first, so a stored value that is not among the loaded
			// location names leaves nothing selected rather than an earlier choice.
			itsValueComboBox.setSelectedIndex(-1);
			for (int i = 0; i < itsValueComboBox.getModel().getSize(); i++)
			{
				if (itsValueComboBox.getModel().getElementAt(i).equals(aCondition.getValueToCompare())) {
					itsValueComboBox.setSelectedIndex(i);
					break;
				}
			}
			itsValueTextField.setText(aCondition.getValueToCompare());
			
			// setSelectedIndex fires no event when the index does not change, so the value
			// widget's visibility is reapplied here for the synced operator.
			updateValueWidget();
		}
	}
}
