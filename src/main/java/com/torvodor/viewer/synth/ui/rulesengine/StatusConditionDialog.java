/*
 * Modal Swing dialog that edits a StatusCondition. It fetches the status dimensions and each
 * dimension's allowed values from the server and offers them in combo boxes, then builds a new
 * condition from the user's choices. showDialog builds the dialog, whose panel first creates its
 * widgets and then queues initData on the event thread; initData fills the combo boxes and then
 * copies the supplied condition into them. Because the dialog is modal, showDialog returns only
 * after it closes, so the caller then reads getStatus and, on OK_OPTION, getCondition. The panel's
 * combo listeners chain together, so changing the dimension, field or operator refreshes the
 * widgets that depend on it.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.StatusCondition;
import com.zennerel.rulesengine.conditions.StatusCondition.StatusField;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Dialog that allows editing the status condition. When it is run,
 * it retrieves the list of status dimensions from the server,
 * allowing the user to check the status conditions for
 * any of the existing status dimensions. The list of values
 * available for comparison is also retrieved from the server.
 */
public class StatusConditionDialog extends SynthDialog
{
	private static final long serialVersionUID = -3210103540936438L;
	private static final Logger itsLogger = Logger.getLogger(StatusConditionDialog.class);
	
	private StatusConditionPanel itsPanel;
	private JButton itsOkButton;
	private JButton itsCancelButton;
	/**
	 * Stays CANCEL_OPTION unless onOkButtonClick passes its check, so Cancel or closing the window
	 * both report cancel.
	 */
	private int itsStatus = JOptionPane.CANCEL_OPTION;
	
	/**
	 * setVisible(true) on a modal dialog blocks until dispose is called, so the returned dialog
	 * already holds the user's result.
	 */
	public static StatusConditionDialog showDialog(final Window theOwner, final StatusCondition theCondition,
			final String theServerURL)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		StatusConditionDialog aDialog = new StatusConditionDialog(theOwner, theCondition, theServerURL);
		aDialog.setLocationRelativeTo(theOwner);
		aDialog.setVisible(true);
		return aDialog;
	}

	private StatusConditionDialog(final Window theOwner, final StatusCondition theCondition, final String theServerURL)
	{
		super(theOwner, "Status Condition", true, false);
		initGUI(theCondition, theServerURL);
	}
	
	private void initGUI(final StatusCondition theCondition, final String theServerURL) 
	{
		setResizable(false);
		setModal(true);
		
		itsPanel = new StatusConditionPanel(theCondition, theServerURL);		
		itsPanel.setBorder(BorderFactory.createEtchedBorder());
		// Both buttons share one fixed 60x25 size so they line up in the bottom row.
		final Dimension aButtonSize = new Dimension(60, 25);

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
		c.gridwidth = 3;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		aContentPane.add(itsPanel, c);
		
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 0.01;	
		c.gridwidth = 1;
		c.insets = new Insets(5, 5, 5, 10);
		c.gridx = 0;
		c.gridy = 1;
		// The 450-pixel strut fills column 0 of the button row and pushes OK and Cancel toward the
		// right edge.
		aContentPane.add(Box.createHorizontalStrut(450), c);
		c.gridx = 1;
		c.gridy = 1;
		aContentPane.add(itsOkButton, c);
		c.gridx = 2;
		c.gridy = 1;
		aContentPane.add(itsCancelButton, c);
		
		setName("StatusConditionDialog");
		// The size is fixed because the dialog is not resizable; 610 wide fits the strut plus both
		// buttons and their insets.
		setSize(610, 240);
	}
	
	public int getStatus()
	{
		return itsStatus;
	}

	/**
	 * Builds a fresh condition from the current widget state on each call; it needs a selected
	 * dimension, which onOkButtonClick ensures before reporting OK.
	 */
	public StatusCondition getCondition()
	{
		return itsPanel.getCondition();
	}
	
	private void onCancelButtonClick()
	{
		dispose();
	}

	private void onOkButtonClick()
	{
		// The dimension list is empty when the server call in initData failed or returned no
		// dimensions; refusing OK here keeps getCondition from reading a null dimension.
		if (itsPanel.itsDimensionComboBox.getSelectedItem() == null)
		{
			JOptionPane.showMessageDialog(this, "No status dimension is available.", "Status Condition",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		itsStatus = JOptionPane.OK_OPTION;
		dispose();
	}	
	
	private class StatusConditionPanel extends JPanel
	{
		private static final long serialVersionUID = 5148507987017494245L;
		
		/**
		 * Keyed by dimension id and filled only in initData; updateAllowedStatusValues reads it
		 * each time the selected dimension changes.
		 */
		private final Map<Integer, List<StatusValueInfo>> itsDimensionToValuesMap;
		private final String itsServerURL;

		// Parent condition (the condition that was supplied as one of the
		// constructor parameters):
		private StatusCondition itsInputCondition;
		
		// GUI:
		private JComboBox<StatusDimensionInfo> itsDimensionComboBox;
		private JComboBox<StatusField> itsFieldComboBox;
		private JComboBox<ComparisonOp> itsOpComboBox;
		
		/**
		 * The value combo and the text field share one grid cell; updateValueWidget keeps at most
		 * one of them visible.
		 */
		private JComboBox<StatusValueInfo> itsValueComboBox;
		private JTextField itsValueTextField;

		public StatusConditionPanel(final StatusCondition theCondition, final String theServerURL)
		{
			itsServerURL = theServerURL;
			itsInputCondition = theCondition;
			itsDimensionToValuesMap = new HashMap<Integer, List<StatusValueInfo>>();
			initGUI();
			// initData must follow initGUI because it fills the combo boxes created there, and it
			// runs later on the event thread.
			initData();
		}

		private void initGUI()
		{
			final ComboBoxModel<StatusDimensionInfo> aDimensionModel = new DefaultComboBoxModel<StatusDimensionInfo>();
			itsDimensionComboBox = new JComboBox<StatusDimensionInfo>();
			itsDimensionComboBox.setModel(aDimensionModel);
			
			// Adding the first item to an empty model selects it and fires SELECTED, so this
			// listener already runs while initData is filling the list.
			itsDimensionComboBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent theEvent)
				{
					onStatusDimensionChange(theEvent);
				}
			});
			
			final ComboBoxModel<StatusField> aFieldModel = new DefaultComboBoxModel<StatusField>();
			itsFieldComboBox = new JComboBox<StatusField>();
			itsFieldComboBox.setModel(aFieldModel);
			for (StatusField aField : StatusField.values())
			{
				itsFieldComboBox.addItem(aField);
			}
			
			// Registered after the field values are added, so the automatic first selection does
			// not call the handler during construction.
			itsFieldComboBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent theEvent)
				{
					onStatusFieldChange(theEvent);
				}
			});

			final ComboBoxModel<ComparisonOp> aComboBoxModel = new DefaultComboBoxModel<ComparisonOp>();
			itsOpComboBox = new JComboBox<ComparisonOp>();
			itsOpComboBox.setModel(aComboBoxModel);
			for (ComparisonOp anOp : ComparisonOp.values())
			{
				itsOpComboBox.addItem(anOp);
			}
			
			// Also registered after filling, so construction fires no operator events; later
			// rebuilds in updateAllowedComparisonOps do fire it.
			itsOpComboBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent theEvent)
				{
					onOperatorChange(theEvent);
				}
			});
			
			final ComboBoxModel<StatusValueInfo> aValueModel = new DefaultComboBoxModel<StatusValueInfo>();
			itsValueComboBox = new JComboBox<StatusValueInfo>();
			itsValueComboBox.setModel(aValueModel);
			itsValueTextField = new JTextField();
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();		
			c.weightx = 0.001;
			c.weighty = 0.001;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(10, 10, 0, 10);
			c.anchor = GridBagConstraints.WEST;
			add(new JLabel("Dimension"), c);
			
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(7, 10, 0, 10);
			// Fixed width of 130; the height stays at the combo's natural preferred height.
			Dimension aSize = new Dimension(130, itsDimensionComboBox.getPreferredSize().height); 
			itsDimensionComboBox.setMaximumSize(aSize);
			itsDimensionComboBox.setPreferredSize(aSize);
			itsDimensionComboBox.setSize(aSize);
			add(itsDimensionComboBox, c);
			c.gridx = 0;
			c.gridy = 2;
			add(Box.createVerticalStrut(20), c);
			
			c.gridx = 0;
			c.gridy = 3;
			c.insets = new Insets(10, 10, 0, 10);
			add(new JLabel("Field"), c);
			
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(7, 10, 10, 10);
			itsFieldComboBox.setMaximumSize(aSize);
			itsFieldComboBox.setPreferredSize(aSize);
			itsFieldComboBox.setSize(aSize);
			add(itsFieldComboBox, c);
			
			c.gridx = 1;
			c.gridy = 3;
			c.insets = new Insets(10, 10, 0, 10);
			add(new JLabel("Operator"), c);
			
			c.gridx = 1;
			c.gridy = 4;
			c.insets = new Insets(7, 10, 10, 10);
			aSize = new Dimension(190, itsOpComboBox.getPreferredSize().height);
			itsOpComboBox.setMaximumSize(aSize);
			itsOpComboBox.setPreferredSize(aSize);
			itsOpComboBox.setSize(aSize);
			add(itsOpComboBox, c);
			
			// Only the value column gets full horizontal weight, so extra width goes to the value
			// widget.
			c.weightx = 1.0;
			c.gridx = 2;
			c.gridy = 3;
			c.insets = new Insets(10, 10, 0, 10);
			add(new JLabel("Value"), c);

			c.gridx = 2;
			c.gridy = 4;
			c.insets = new Insets(7, 10, 10, 10);
			aSize = new Dimension(140, itsValueComboBox.getPreferredSize().height);
			itsValueComboBox.setMinimumSize(aSize);
			itsValueComboBox.setSize(aSize);
			add(itsValueComboBox, c);
			
			// Starts hidden and sits in the same cell as the value combo; updateValueWidget
			// decides which of the two is shown.
			itsValueTextField.setVisible(false);
			itsValueTextField.setMinimumSize(aSize);
			itsValueTextField.setSize(aSize);
			add(itsValueTextField, c);
		}
		
		/**
		 * A selection change also fires DESELECTED for the old item; only SELECTED is handled so
		 * the value list reloads once.
		 */
		protected void onStatusDimensionChange(final ItemEvent theEvent)
		{
			// Update allowed set of status values (available for comparison)
			// for the new status dimension:
			if (theEvent.getStateChange() == ItemEvent.SELECTED)
			{
				updateAllowedStatusValues();
			}
		}

		protected void onStatusFieldChange(final ItemEvent theEvent)
		{
			if (theEvent.getStateChange() == ItemEvent.SELECTED) 
			{
				// updateAllowedComparisonOps clears the operator list and re-adds it, which
				// selects its first entry and calls updateValueWidget again through the operator
				// listener, so the widget ends matching that operator.
				updateValueWidget();
				updateAllowedComparisonOps();
			}
		}
		
		protected void onOperatorChange(final ItemEvent theEvent)
		{			
			if (theEvent.getStateChange() == ItemEvent.SELECTED)
			{
				updateValueWidget();
			}
		}
		
		/**
		 * Deferred with invokeLater so the server call and the combo updates run on the event
		 * thread after construction. On any exception the error is logged and the combos stay as
		 * far as they were filled.
		 */
		private void initData()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try 
					{
						// Clearing first keeps a repeated run from duplicating dimensions or stale
						// value lists.
						itsDimensionComboBox.removeAllItems();
						itsDimensionToValuesMap.clear();
						WorkflowStatusUpdateBean aBean = PreferenceMenu.getStatusUpdateBeanForNoStudy(false, itsServerURL).getWebServiceBean();
						for (StatusDimensionUpdateForm aForm : aBean.getDimensions())
						{
							List<StatusValueInfo> aValueInfoList = new ArrayList<StatusValueInfo>();
							for (StatusUpdateOption anOption : aForm.getStatuses())
							{
								aValueInfoList.add(new StatusValueInfo(anOption.getStatusID(), anOption.getDisplayName()));
							}
							// The map entry is stored before the dimension is added, because
							// adding the first dimension selects it and the listener looks up its
							// values right away.
							itsDimensionToValuesMap.put(aForm.getDimID(), aValueInfoList);
							itsDimensionComboBox.addItem(new StatusDimensionInfo(aForm.getDimID(), aForm.getName()));
						}
						
						// With no dimensions the selected item is null and this lookup throws,
						// which the catch logs, so the sync below is skipped.
						updateAllowedStatusValues();
						// Builds the operator list for the field selected by default, the first
						// StatusField value.
						updateAllowedComparisonOps();
						// Runs last so that every list the condition's values are matched against
						// is already filled.
						syncUIWithCondition(itsInputCondition);
					} 
					catch (Exception ex)
					{
						itsLogger.error("Error while retrieving status info from the server.", ex);
					}
				}
			});
		}
		
		/**
		 * For the STATUS field the value comes from the combo: its code is the compared value and
		 * its description is kept. With nothing selected, for example after EMPTY cleared it, both
		 * become "". For other fields the typed text is used with an empty description.
		 */
		public StatusCondition getCondition()
		{
			final StatusDimensionInfo aDimensionInfo = (StatusDimensionInfo)itsDimensionComboBox.getSelectedItem();
			final StatusField aField = (StatusField)itsFieldComboBox.getSelectedItem();
			final ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
			final String aValue; 
			final String aValueDescription;
			
			if ((StatusField)itsFieldComboBox.getSelectedItem() == StatusField.STATUS)
			{
				final StatusValueInfo aValueInfo = (StatusValueInfo)itsValueComboBox.getSelectedItem();
				aValue = aValueInfo == null ? "" : aValueInfo.getCode();
				aValueDescription = aValueInfo == null ? "" : aValueInfo.getDescription();
			}
			else
			{
				aValue = itsValueTextField.getText();
				aValueDescription = "";
			}
			
			final StatusCondition aCondition = new StatusCondition(
					aDimensionInfo.getId(),
					aDimensionInfo.getName(),
					aField,
					aValue,
					aValueDescription,
					anOp);
			return aCondition;
		}
		
		/**
		 * Replaces the value choices with the list stored for the selected dimension; it needs a
		 * selected dimension whose id is in the map.
		 */
		private void updateAllowedStatusValues()
		{
			final StatusDimensionInfo aDimensionInfo = (StatusDimensionInfo)itsDimensionComboBox.getSelectedItem();
			final List<StatusValueInfo> aValueInfoList = itsDimensionToValuesMap.get(aDimensionInfo.getId());
			itsValueComboBox.removeAllItems();
			for (StatusValueInfo aValueInfo : aValueInfoList)
			{
				itsValueComboBox.addItem(aValueInfo);
			}
		}

		/**
		 * For EMPTY and NOT_EMPTY both inputs are hidden and cleared, so getCondition yields "".
		 * Otherwise STATUS shows the combo of server values and any other field shows the
		 * free-text field.
		 */
		private void updateValueWidget()
		{
			final ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
			// No input for "empty" and "not empty" operators:
			if (ComparisonOp.EMPTY == anOp || ComparisonOp.NOT_EMPTY == anOp) 
			{
				itsValueTextField.setText("");
				itsValueTextField.setVisible(false);
				itsValueComboBox.setSelectedIndex(-1);
				itsValueComboBox.setVisible(false);
			} 
			else 
			{
				if ((StatusField)itsFieldComboBox.getSelectedItem() == StatusField.STATUS)
				{
					itsValueComboBox.setVisible(true);
					itsValueTextField.setVisible(false);
				}
				else 
				{
					itsValueTextField.setVisible(true);
					itsValueComboBox.setVisible(false);
				}
			}
		}
		
		/**
		 * STATUS offers only four operators: EQUALS, NOT_EQUALS, EMPTY and NOT_EMPTY. Every other
		 * field gets all ComparisonOp values.
		 */
		private void updateAllowedComparisonOps()
		{
			itsOpComboBox.removeAllItems();
			if ((StatusField)itsFieldComboBox.getSelectedItem() == StatusField.STATUS)
			{
				itsOpComboBox.addItem(ComparisonOp.EQUALS);
				itsOpComboBox.addItem(ComparisonOp.NOT_EQUALS);
				itsOpComboBox.addItem(ComparisonOp.EMPTY);
				itsOpComboBox.addItem(ComparisonOp.NOT_EMPTY);
			}
			else 
			{
				for (ComparisonOp anOp : ComparisonOp.values())
				{
					itsOpComboBox.addItem(anOp);
				}
			}
		}
		
		/**
		 * The order matters. Selecting the dimension reloads the value list, and selecting the
		 * field rebuilds the operator list, both through listeners, so the operator and then the
		 * value must be matched afterwards. Where no entry matches, the combo keeps its current
		 * selection.
		 */
		private void syncUIWithCondition(final StatusCondition aCondition)
		{
			if (aCondition == null) return;
			
			for (int i = 0; i < itsDimensionComboBox.getModel().getSize(); i++)
			{
				if (itsDimensionComboBox.getModel().getElementAt(i).getId() == aCondition.getDimensionId())
				{
					itsDimensionComboBox.setSelectedIndex(i);
					break;
				}
			}
			
			for (int i = 0; i < itsFieldComboBox.getModel().getSize(); i++)
			{
				if (itsFieldComboBox.getModel().getElementAt(i) == aCondition.getField())
				{
					itsFieldComboBox.setSelectedIndex(i);
					break;
				}
			}
			
			for (int i = 0; i < itsOpComboBox.getModel().getSize(); i++)
			{
				if (itsOpComboBox.getModel().getElementAt(i) == aCondition.getComparisonOp())
				{
					itsOpComboBox.setSelectedIndex(i);
					break;
				}
			}
			
			// Clearing the selection first means an unmatched value code leaves the combo empty
			// rather than on the first entry.
			itsValueComboBox.setSelectedIndex(-1);
			if ((StatusField)itsFieldComboBox.getSelectedItem() == StatusField.STATUS)
			{
				for (int i = 0; i < itsValueComboBox.getModel().getSize(); i++)
				{
					if (itsValueComboBox.getModel().getElementAt(i).getCode().equals(aCondition.getValueToCompare()))
					{
						itsValueComboBox.setSelectedIndex(i);
						break;
					}
				}
			}
			else 
			{
				itsValueTextField.setText(aCondition.getValueToCompare());
			}
			
			// Reselecting the item that is already selected fires no event, so the widget is
			// refreshed here explicitly for the final field and operator.
			updateValueWidget();
		}
	}
	
	/**
	 * Holds a dimension's id and name. toString returns the name, which is what the dimension
	 * combo displays.
	 */
	private static class StatusDimensionInfo 
	{
		private final int itsId;
		private final String itsName;

		public StatusDimensionInfo(final int theId, final String theName)
		{
			itsId = theId;
			itsName = theName;
		}
		
		public int getId()
		{
			return itsId;
		}
		
		public String getName()
		{
			return itsName;
		}
		
		@Override
		public String toString()
		{
			return itsName;
		}
	}
	
	/**
	 * Pairs the status code placed in the condition with the description shown in the value combo
	 * through toString.
	 */
	private static class StatusValueInfo 
	{
		private final String itsCode;
		private final String itsDescription;
		
		public StatusValueInfo(final String theCode, final String theDescription)
		{
			itsCode = theCode;
			itsDescription = theDescription;
		}
		
		public String getCode()
		{
			return itsCode;
		}
		
		public String getDescription()
		{
			return itsDescription;
		}
		
		@Override
		public String toString() 
		{
			return itsDescription;
		}
	}
}
