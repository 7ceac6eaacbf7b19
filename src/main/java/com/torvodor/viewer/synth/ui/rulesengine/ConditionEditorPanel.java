package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;
import com.zennerel.rulesengine.conditions.CompositeCondition;
import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ConditionSet;
import com.zennerel.rulesengine.conditions.DicomTagCondition;
import com.zennerel.rulesengine.conditions.ImageCountCondition;
import com.zennerel.rulesengine.conditions.OtherExamInfoCondition;
import com.zennerel.rulesengine.conditions.RuleCondition;
import com.zennerel.rulesengine.conditions.StatusCondition;
import com.zennerel.rulesengine.conditions.UserProfileCondition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ConditionEditorPanel extends JPanel 
{
	//--------------------------------------------------------------------------
	// 
	//    Inner Classes
	// 
	//--------------------------------------------------------------------------
		
	/** A display cell renderer for the instance field {@link #itsJList}. */
	private class ConditionListCellRenderer extends JLabel implements ListCellRenderer<Condition>
	{
		private static final long serialVersionUID = 1L;
		
		/** Sole constructor. */
		public ConditionListCellRenderer()
		{
			// A JLabel paints its background only when opaque; without this the selection colors
			// would not show.
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}
	
		/*
		 *  Returns this label, set up to display the indented text of the condition.
		 */
		@Override
		public Component getListCellRendererComponent(JList <? extends Condition> theList, Condition theCondition, int theIndex, 
		                                              boolean theCellIsSelected, boolean theCellHasFocus) 
		{
			//Set the background and foreground colors depending on whether it's selected.
			if (theCellIsSelected) 
			{
				setBackground(theList.getSelectionBackground());
				setForeground(theList.getSelectionForeground());
			} 
			else 
			{
				setBackground(theList.getBackground());
				setForeground(theList.getForeground());
			}
			
			//Set the text.
			String aText = "";
			if (theCondition != null)
			{
				//Determine how deeply nested the condition is.
				int aNestingDepth = 0;
				// The root has no parent and gets depth 0. Each ancestor above the condition adds
				// one level.
				Condition aParent = theCondition.getParent();
				while (aParent != null)
				{
					++aNestingDepth;
					aParent = aParent.getParent();
				}
				StringBuilder aBuilder = new StringBuilder();
				int aNumSpaces = 10 * aNestingDepth;
				// CharBuffer.allocate fills the buffer with '\0' characters, which replace turns
				// into spaces, so each level indents by ten spaces. A condition two levels deep
				// gets 20 spaces and then "- ".
				aBuilder.append(CharBuffer.allocate(aNumSpaces).toString().replace('\0', ' '));
				if (aNestingDepth > 0)
				{
					aBuilder.append("- ");
				}
				if (theCondition instanceof ConditionSet)
				{
					aBuilder.append("CONDITION SET: ");
				}
				else if (theCondition instanceof RuleCondition)
				{
					// This set is filled only when the background check in updateMissingRules
					// finishes, so until then every rule reference is shown as "RULE: ".
					if (itsMissingRules.contains(theCondition))
					{
						aBuilder.append("(MISSING RULE): ");
					}
					else
					{
						aBuilder.append("RULE: ");
					}
				}
				aBuilder.append(theCondition.toString());
				aText = aBuilder.toString();
			}
			setText(aText);
			setFont(theList.getFont());
			
			return this;
		}
	}

	//------------------------------------------------------------------------------------------------
	// 
	//    Subtypes
	// 
	//------------------------------------------------------------------------------------------------
	
	/** Indicates what mode the editor is being used in. */
	public enum Mode
	{
		ADD_RULE("Add Rule"),
		EDIT_RULE("Edit Rule"),
		ADD_CONDITION_SET("Add Condition Set"),
		EDIT_CONDITION_SET("Edit Condition Set");
		
		/** The associated text that can be used for labels. */
		private String itsText;
		
		/** Sole constructor. */
		private Mode(String theText)
		{
			itsText = theText;
		}
		
		/** Return the text corresponding to this item. */
		public String toString()
		{
			// The label text is returned so a Mode can be shown directly in labels.
			return itsText;
		}
	}

	//------------------------------------------------------------------------------------------------
	// 
	//    Static Data
	// 
	//------------------------------------------------------------------------------------------------
	
	/** The serial version UID for use in serialization. */
	private static final long serialVersionUID = 6195195093746886L;
	
	/** Logger for this class. */
	private static final Logger itsLogger = Logger.getLogger(ConditionEditorPanel.class);
	
	//------------------------------------------------------------------------------------------------
	// 
	//    Data
	// 
	//------------------------------------------------------------------------------------------------

	/** The owner window used for the dialogs opened by this panel. If null the owner is unknown. */
	private final Window itsOwner;
	
	/** The URL of the rules engine server. */
	private final String itsServerURL;

	/** The mode in which the panel is being used. This is set on construction and not modifiable. */
	private final Mode itsMode;
	
	/** The rule/set name. May be unused depending on mode. */
	private final String itsInputName;

	/** The rule type. */
	private final Rule.Type itsRuleType;

	/** The condition for the current rule or condition set being edited. */
	private Condition itsCondition;
	
	/** The label for the rule name text field. */
	private JLabel itsNameLabel;
	
	/** The rule/set name text field. */
	private JTextField itsNameTextField;

	/** The list that displays the conditions in the rule. Non-null and read only. */
	private JList <Condition> itsJList;  
	
	/** The rules referenced by the editor that are missing from the database. */
	private Set <RuleCondition> itsMissingRules;
	
	/** The menu for adding items to a rule. */
	private JPopupMenu itsAddMenu;
	
	/** The button for adding a condition. Displays the add menu when pressed. Non-null and read only. */
	private JButton itsAddButton;
	
	/** The button for deleting a condition. Non-null and read only. */
	private JButton itsDeleteButton;
	
	/** The button for editing a condition. Non-null and read only. */
	private JButton itsEditButton;
	
	/** The button for moving conditions left. Non-null and read only. */
	private JButton itsMoveLeftButton;
	
	/** The button for moving conditions right. Non-null and read only. */
	private JButton itsMoveRightButton;
	
	/** The button for moving conditions up. Non-null and read only. */
	private JButton itsMoveUpButton;
	
	/** The button for moving conditions down. Non-null and read only. */
	private JButton itsMoveDownButton;
	
	//------------------------------------------------------------------------------------------------
	// 
	//    Constructors
	// 
	//------------------------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 *
	 * @param theOwner The other window that owns the dialogs opened by this panel. May be null.
	 * @param theCondition The condition for the rule or condition set being edited. Null indicates no input condition.
	 * @param theConditionName The name of the rule or condition. Not used for some modes (may be null).
	 * @param theRuleType The rule type. Only relevant for some modes (may be null). 
	 * @param theNameLabel The text to use for the rule/set name label.
	 * @param theMode The edit mode.
	 * @param theShowName Whether to show the name fields.
	 * @param theAllowNameEdits Whether to allow edits to the name fields.
	 * @param theServerURL The URL of the server.
	 */
	public ConditionEditorPanel(Window theOwner, Condition theCondition, String theConditionName, Rule.Type theRuleType,
	                            String theNameLabel, Mode theMode, boolean theShowName, boolean theAllowNameEdits, 
	                            String theServerURL)
	{
		//Save the inputs.
		itsOwner       = theOwner;
		itsMode        = theMode;
		itsServerURL   = theServerURL;
		// The panel edits the object returned by deepCopy rather than theCondition. A null input
		// starts the panel with no condition and an empty list.
		itsCondition   = (theCondition == null) ? null : theCondition.deepCopy();
		itsInputName   = theConditionName;
		itsRuleType    = theRuleType;
		// The set must exist before updateMissingRules starts and before the renderer first
		// paints. initGUI must also run before updateJList and the initial selection, since it
		// creates the list and the buttons they use.
		itsMissingRules = new HashSet <RuleCondition> ();

		//Initialize the GUI.
		initGUI(theNameLabel, theShowName, theAllowNameEdits);
		
		//Determine the missing rules in the background.
		updateMissingRules();
		
		//Update the conditions shown in the list.
		updateJList();
		
		//Set the selection to the root condition.
		itsJList.setSelectedIndex(0);
	}

	//------------------------------------------------------------------------------------------------
	// 
	//    Methods
	// 
	//------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Initialize the GUI.
	 *
	 * @param theNameLabel The text to use for the rule/set name label.
	 * @param theShowName Whether to show the name fields.
	 * @param theAllowNameEdits Whether to allow edits to the name fields.
	 */
	private void initGUI(String theNameLabel, boolean theShowName, boolean theAllowNameEdits)
	{
		//Create components.
		createHeaderComponents(theNameLabel);
		createRuleDisplayArea();
		createActionButtons();
		
		//Set layout and add components.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		int aWidgetRow = 0;
		
		//Add the rule name label at top left. 
		c.weightx   = 1.0;
		c.weighty   = 1.0;
		c.gridx     = 0;
		c.gridy     = aWidgetRow;
		c.gridheight = 1;
		c.gridwidth  = 2;
		c.fill       = GridBagConstraints.HORIZONTAL;
		c.insets     = new Insets(5, 10, 5, 5);
	
		add(itsNameLabel, c);
		
		//Add the rule name text field adjacent to the rule name label.
		c.gridx      = 1;
		// The post-increment keeps the text field on row 0 and moves the list to row 1.
		c.gridy      = aWidgetRow++;
		c.gridheight = 1;
		c.gridwidth  = 3;
		c.insets     = new Insets(5, 5, 5, 5);
	
		add(itsNameTextField, c);

		//Add the JList to be under the rule name display.
		c.gridx      = 0;
		c.gridy      = aWidgetRow;
		// The list spans rows 1 to 4 and columns 0 to 3. The arrow buttons go on row 5 below it.
		c.gridheight = 4;
		c.gridwidth  = 4;
		c.fill       = GridBagConstraints.BOTH;
		c.insets     = new Insets(5, 10, 5, 5);
		
		JScrollPane aScrollPane = new JScrollPane();
		aScrollPane.getViewport().add(itsJList);
		aScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
	
		add(aScrollPane, c);

		//Add the arrow buttons under the list but first setting insets to the generic defaults.
		aWidgetRow += 4;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.fill       = GridBagConstraints.NONE;
		c.insets     = new Insets(5, 5, 5, 5);

		c.gridx = 0;
		c.gridy = aWidgetRow;
		add(itsMoveLeftButton, c);
		
		c.gridx = 1;
		c.gridy = aWidgetRow;
		add(itsMoveRightButton, c);
		
		c.gridx = 2;
		c.gridy = aWidgetRow;
		add(itsMoveUpButton, c);
		
		c.gridx = 3;
		c.gridy = aWidgetRow;
		add(itsMoveDownButton, c);
		
		//Add the action buttons down the right side under the rule name label.
		c.weightx    = .01;
		// Column 4 has a far smaller weightx than the list columns, so extra width goes mostly to
		// the list side.
		c.insets     = new Insets(5, 10, 5, 12);
		// Reset to row 1 so Add, Edit, Delete and the strut fill rows 1 to 4 in column 4, beside
		// the list.
		aWidgetRow   = 1;
		
		c.gridx = 4;
		c.gridy = aWidgetRow++;
		add(itsAddButton, c);

		c.gridx = 4;
		c.gridy = aWidgetRow++;
		add(itsEditButton, c);

		c.gridx = 4;
		c.gridy = aWidgetRow++;
		add(itsDeleteButton, c);

		c.gridx = 4;
		c.gridy = aWidgetRow++;
		// The strut keeps at least 120 pixels of height in the last button row.
		add(Box.createVerticalStrut(120), c);
		
		// Hidden name fields still hold itsInputName, so getEditedName and getCondition read it as
		// if it were shown.
		if (!theShowName)
		{
			itsNameLabel.setVisible(false);
			itsNameTextField.setVisible(false);
		}
		else if (!theAllowNameEdits)
		{
			// The field is disabled but still filled. In the set modes getCondition still wraps
			// the condition with the shown name.
			itsNameTextField.setEditable(false);
			itsNameTextField.setEnabled(false);
		}
		
		//Set the initial enabled state of the buttons.
		itsEditButton.setEnabled(false);
		// Only Add starts enabled; the others follow the selection. The constructor's selection of
		// index 0 has no effect on an empty list, so these buttons stay disabled then.
		itsDeleteButton.setEnabled(false);
		itsMoveUpButton.setEnabled(false);
		itsMoveDownButton.setEnabled(false);
		itsMoveRightButton.setEnabled(false);
		itsMoveLeftButton.setEnabled(false);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Create components at the header. */
	private void createHeaderComponents(String theNameLabel)
	{
		//Create the rule name text field.
		itsNameTextField = new JTextField();
		itsNameTextField.setText(itsInputName);
		
		//Create the rule name label.
		itsNameLabel = new JLabel(theNameLabel);
	}

	//------------------------------------------------------------------------------------------------------------------------
	/** Create the display area. */
	private void createRuleDisplayArea()
	{
		//Create the list for the rule (a JList).
		itsJList = new JList<Condition>();
		itsJList.setCellRenderer(new ConditionListCellRenderer());
		itsJList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent theEvent)
			{
				onListSelectionChange(theEvent);	
			}
		});
	}

	//------------------------------------------------------------------------------------------------------------------------
	/** Create the action buttons for the panel. */
	private void createActionButtons()
	{
		//Create the add button.
		Dimension aSize = new Dimension(70, 25);
		itsAddButton = new JButton();
		itsAddButton.setText("Add");
		itsAddButton.setPreferredSize(aSize);
		itsAddButton.setMinimumSize(aSize);
		itsAddButton.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) 
			{
				// The menu opens on mouse press, placed just below the button at a y equal to its
				// height.
				itsAddMenu.show(itsAddButton, 0, itsAddButton.getBounds().height);
			}
		});
		
		//Create the edit button.
		itsEditButton = new JButton();
		itsEditButton.setText("Edit");
		itsEditButton.setPreferredSize(aSize);
		itsEditButton.setMinimumSize(aSize);
		itsEditButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onEdit(evt);
			}	
		});
		
		//Create the delete button.
		itsDeleteButton = new JButton();
		itsDeleteButton.setText("Delete");
		itsDeleteButton.setPreferredSize(aSize);
		itsDeleteButton.setMinimumSize(aSize);
		itsDeleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onDelete(evt);
			}	
		});
		
		//Create the popup menu to use for the add button.
		itsAddMenu = new JPopupMenu();
		
		itsAddMenu.add(new JMenuItem(new AbstractAction("Dicom Condition ...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddDicomCondition();
			}
		}));
		
		itsAddMenu.add(new JMenuItem(new AbstractAction("Status Condition ...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddStatusCondition();
			}
		}));

		itsAddMenu.add(new JMenuItem(new AbstractAction("Other Exam Info Condition...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddOtherExamInfoCondition();
			}
		}));

		itsAddMenu.add(new JMenuItem(new AbstractAction("User Profile Condition...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddUserProfileCondition();
			}
		}));

		itsAddMenu.add(new JMenuItem(new AbstractAction("Condition Set...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddConditionSet();
			}
		}));

		itsAddMenu.add(new JMenuItem(new AbstractAction("Image Count ...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddImageCountCondition();
			}
		}));

		itsAddMenu.add(new JMenuItem(new AbstractAction("Rule ...")
		{
			public void actionPerformed(ActionEvent e) 
			{
				onAddRule();
			}
		}));
		itsMoveLeftButton = createArrowButton(ArrowIcon.Orientation.LEFT, aSize);
		itsMoveLeftButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onMoveLeft(evt);
			}	
		});
		
		itsMoveRightButton = createArrowButton(ArrowIcon.Orientation.RIGHT, aSize);
		itsMoveRightButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onMoveRight(evt);
			}	
		});

		itsMoveUpButton = createArrowButton(ArrowIcon.Orientation.UP, aSize);
		itsMoveUpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onMoveUp(evt);
			}	
		});
		
		itsMoveDownButton = createArrowButton(ArrowIcon.Orientation.DOWN, aSize);
		itsMoveDownButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onMoveDown(evt);
			}	
		});
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** 
	 * Create and return a button for an arrow in the provided direction.
	 *
	 * @param theOrientation The orientation of the arrow.
	 * @param theSize The button dimensions.
	 * @return The desired button (non-null).
	 */
	private JButton createArrowButton(ArrowIcon.Orientation theOrientation, Dimension theSize)
	{
		JButton aButton = new JButton();
		aButton.setOpaque(true);
		aButton.setMargin(new Insets(6, 8, 6, 8));
		aButton.setPreferredSize(theSize);
		aButton.setMinimumSize(theSize);
		ArrowIcon anArrowIcon = new ArrowIcon(theOrientation, 10);
		// In the light UI the arrow is drawn black and the button is not opaque.
		if (LookAndFeelManager.useLightUI())
		{
			anArrowIcon.setFillColor(Color.black);
			aButton.setOpaque(false);
		}
		aButton.setIcon(anArrowIcon);
		return aButton;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the rule the user entered or modified.
	 *
	 * @return The condition or, in the condition set modes with a non-empty name, a condition set wrapping it. May be null.
	 */
	public Condition getCondition()
	{
		// In the set modes a blank or whitespace-only name returns the condition unwrapped. Any
		// other name wraps it, even when itsCondition is null.
		if ((itsMode == Mode.ADD_CONDITION_SET) || (itsMode == Mode.EDIT_CONDITION_SET))
		{
			String aName = itsNameTextField.getText().trim();
			return (StringUtils.isNullOrEmpty(aName)) ? itsCondition : new ConditionSet(aName, itsCondition);
		}
		else
		{
			return itsCondition;
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the XML representing the condition the user edited. This may differ from XML for the condition returned by
	 * {@link #getCondition} because it is never wrapped in a condition set.
	 *
	 * @return The XML for the condition the user entered or modified. Never null. Empty indicates no condition.
	 */
	public String getConditionXml()
	{
		// An empty string stands for no condition, so callers need not handle null.
		return (itsCondition == null) ? "" : itsCondition.toXml();
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the edited name.
	 */
	public String getEditedName()
	{
		return itsNameTextField.getText().trim();
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the name that was passed in on construction.
	 */
	public String getInputName()
	{
		return itsInputName;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the mode this panel is being used in.
	 *
	 * @return The mode.
	 */
	public Mode getMode()
	{
		return itsMode;
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the rule type of the rule or condition set.
	 *
	 * @return The type passed in on construction.
	 */
	public Rule.Type getRuleType()
	{
		return itsRuleType;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a dicom condition at the currently selected node of the rule. */
	private void onAddDicomCondition()
	{
		DicomTagConditionDialog aDialog = DicomTagConditionDialog.showDialog(itsOwner, null, itsServerURL);
		// Only a dialog status of 0 with a non-null condition changes the tree. Any other result
		// leaves it as it was.
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a status condition at the currently selected node of the rule. */
	private void onAddStatusCondition()
	{
		StatusConditionDialog aDialog = StatusConditionDialog.showDialog(itsOwner, null, itsServerURL);
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a other exam info condition at the currently selected node of the rule. */
	private void onAddOtherExamInfoCondition()
	{
		OtherExamInfoConditionDialog aDialog = OtherExamInfoConditionDialog.showDialog(itsOwner, null, itsServerURL);
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a user profile condition at the currently selected node of the rule. */
	private void onAddUserProfileCondition()
	{
		UserProfileConditionDialog aDialog = UserProfileConditionDialog.showDialog(itsOwner, null, itsServerURL);
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a condition set at the currently selected node of the rule. */
	private void onAddConditionSet()
	{
		ConditionEditorDialog aDialog = ConditionEditorDialog.showDialog(itsOwner, null, "", itsRuleType, "Condition Set Name :", 
		                                                                 true, Mode.ADD_CONDITION_SET, itsServerURL);
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert an image count condition at the currently selected node of the rule. */
	private void onAddImageCountCondition()
	{
		ImageCountConditionDialog aDialog = ImageCountConditionDialog.showDialog(itsOwner, null, "");
		if (aDialog.getStatus() == 0)
		{
			Condition aNewCondition = aDialog.getCondition();
			if (aNewCondition != null)
			{
				insertConditionAtSelectionIndex(aNewCondition);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Insert a rule at the currently selected node of the rule. */
	private void onAddRule()
	{
		RuleSelectorDialog aDialog = RuleSelectorDialog.showDialog(itsOwner, Rule.Type.BASIC, false, itsServerURL);
		if (aDialog.getStatus() == 0)
		{
			String aRuleName = aDialog.getSelectedRule();
			if (!StringUtils.isNullOrEmpty(aRuleName))
			{
				// The reference always uses the BASIC type, matching the type the selector was
				// opened with.
				RuleCondition aNewRuleCondition = new RuleCondition(aRuleName, Rule.Type.BASIC);
				insertConditionAtSelectionIndex(aNewRuleCondition);
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Callback for the edit button.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onEdit(ActionEvent theEvent)
	{
		// The edit button is enabled only for a single selection. With more rows selected, JList
		// returns the first of them.
		if (itsJList.getSelectedValue() == null)
			return;
		
		Condition aConditionToEdit = itsJList.getSelectedValue();
		// ConditionSet must be tested before CompositeCondition so that a set always reaches the
		// nested set editor.
		if (aConditionToEdit instanceof DicomTagCondition)
		{
			DicomTagConditionDialog aDialog = DicomTagConditionDialog.showDialog(itsOwner, (DicomTagCondition)aConditionToEdit, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof ImageCountCondition)
		{
			ImageCountConditionDialog aDialog = ImageCountConditionDialog.showDialog(itsOwner, (ImageCountCondition)aConditionToEdit, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof StatusCondition)
		{
			StatusConditionDialog aDialog = StatusConditionDialog.showDialog(itsOwner, (StatusCondition)aConditionToEdit, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof OtherExamInfoCondition)
		{
			OtherExamInfoConditionDialog aDialog = OtherExamInfoConditionDialog.showDialog(itsOwner, (OtherExamInfoCondition)aConditionToEdit, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof UserProfileCondition)
		{
			UserProfileConditionDialog aDialog = UserProfileConditionDialog.showDialog(itsOwner, (UserProfileCondition)aConditionToEdit, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof ConditionSet)
		{
			// The nested editor gets the set's internal condition and its name. Its result
			// replaces the whole set in this tree.
			String aConditionName = ((ConditionSet)aConditionToEdit).getName();
			Condition anInternalCondition = ((ConditionSet)aConditionToEdit).getInternalCondition();
			ConditionEditorDialog aDialog = ConditionEditorDialog.showDialog(itsOwner, anInternalCondition, aConditionName, itsRuleType, 
					                                                         "Condition Set Name :", true, 
																			 Mode.EDIT_CONDITION_SET, itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof CompositeCondition)
		{
			//It is a composite condition.
			CompositionOpDialog aDialog = CompositionOpDialog.showDialog(itsOwner, (CompositeCondition)aConditionToEdit);
			if (aDialog.getStatus() == 0)
			{
				replaceSelectedConditionWith(aDialog.getCondition());
			}
		}
		else if (aConditionToEdit instanceof RuleCondition)
		{
			String aSelectedRuleName = ((RuleCondition)aConditionToEdit).getRuleName();
			//Retrieve Rule with Conditions from database and populate dialog fields.
			Rule aRule = RulesEngineServiceWrapper.getRule(aSelectedRuleName, Rule.Type.BASIC, itsServerURL);
			if (aRule == null)
			{
				itsLogger.error("getRule failed for Rule name " + aSelectedRuleName + " " + Rule.Type.BASIC.toString());
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "Failed to get Rule.", "Failed to get Rule.",
											  JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			ConditionEditorDialog aDialog = ConditionEditorDialog.showDialog(itsOwner, aRule.getCondition(), aSelectedRuleName, 
					                                                         Rule.Type.BASIC, "Rule Name :", true, Mode.EDIT_RULE,
																			 itsServerURL);
			if (aDialog.getStatus() == 0)
			{
				String aRuleName = aDialog.getEditedName();
				String anOriginalRuleName = aDialog.getOriginalName();
				String aConditionXml = aDialog.getConditionXml();
				// A failed update only reports the error and leaves the tree as it was.
				if (!RulesEngineServiceWrapper.updateRule(aRuleName, anOriginalRuleName, aConditionXml, Rule.Type.BASIC, itsServerURL))
				{
					RulesEngineServiceWrapper.showDatabaseErrorDialog(this);
					return;
				}
				// The tree changes only when the rule was renamed, so the reference keeps pointing
				// at the stored rule. The new reference is not in itsMissingRules.
				if (!aRuleName.equals(anOriginalRuleName))
				{
					//Replace Rule Condition for selected condition with new Rule Condition
					replaceSelectedConditionWith(new RuleCondition(aRuleName, Rule.Type.BASIC));
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Handler for the delete button press.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onDelete(ActionEvent theEvent)
	{
		//Delete the selected items from the composite conditions to which they are a part.
		int aFirstSelectedIndex = itsJList.getSelectedIndex();
		// When the root is among the selection, the whole tree is dropped and the loop stops
		// there.
		for (Condition aCondition : itsJList.getSelectedValuesList())
		{
			CompositeCondition aParent = aCondition.getParent();
			if (aParent == null)
			{
				//The top level condition is deleted so there are no more conditions.
				itsCondition = null;
				break;
			}
			// Removing the last child can cascade up through empty composites and may set
			// itsCondition to null.
			aParent.removeSubCondition(aCondition);
			
			//If the parent is now empty, remove it as well.
			removeIfEmpty(aParent);
		}
		
		//Update the display.
		updateJList();

		//Select the item at the first previously selected index, or the last item if the list got shorter.
		int anIndexToSelect = Math.min(aFirstSelectedIndex, itsJList.getModel().getSize() - 1);
		if (anIndexToSelect >= 0)
			itsJList.setSelectedIndex(anIndexToSelect);
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Callback for the move left button. The selected conditions must have the same parent.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onMoveLeft(ActionEvent theEvent)
	{
		//Determine what items are selected and verify they can be moved.
		List <Condition> aSelectedItems = itsJList.getSelectedValuesList();
		if (aSelectedItems.isEmpty() || !haveSameParent(aSelectedItems))
			return;
		
		//The selected items have the same parent (if any). 
		CompositeCondition aParent      = aSelectedItems.get(0).getParent();
		CompositeCondition aGrandParent = (aParent == null) ? null : aParent.getParent();
		
		// Items at the root cannot move left. Children of the root composite can move left only
		// when they are its only child.
		if ((aParent == null) || ((aGrandParent == null) && (aParent.getNumberOfImmediateSubConditions() > 1)))
			return;
		
		// The root AND holding only X is replaced by X itself.
		if ((aGrandParent == null) && (aParent.getNumberOfImmediateSubConditions() == 1))
		{
			//The only child of the top level composite becomes the top level condition.
			itsCondition = aParent.getSubConditionAt(0);
			// Clearing the parent makes X count as the root everywhere getParent is checked.
			itsCondition.setParent(null);
		}
		else
		{
			//Remove the selected conditions from the old parent and insert them into the grandparent after the old parent.
			int anInsertionPoint = aGrandParent.indexOf(aParent);
			// The insertion point moves on for each item, so their order is kept. With the old
			// parent at index 2 of the grandparent, A and B land at 3 and 4, right after the old
			// parent.
			for (Condition aCondition : aSelectedItems)
			{
				aParent.removeSubCondition(aCondition);
				++anInsertionPoint;
				aGrandParent.insertSubCondition(aCondition, anInsertionPoint);
			}

			//If the parent is now empty, remove it as well.
			removeIfEmpty(aParent);
		}
		
		//Update the display.
		updateJList();

		//Restore the previous selection.
		setSelection(aSelectedItems);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Handler for the move right button.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onMoveRight(ActionEvent theEvent)
	{
		//Determine what items are selected and verify they can be moved.
		List <Condition> aSelectedItems = itsJList.getSelectedValuesList();
		if (aSelectedItems.isEmpty() || !haveSameParent(aSelectedItems))
			return;
		
		//Determine if there is a parent and, if not, create a new one.
		Condition aFirstSelectedCondition = aSelectedItems.get(0);
		// Only the root has no parent, so here the root itself is wrapped in a new AND composite
		// that becomes the new root.
		if (aFirstSelectedCondition.getParent() == null)
		{
			//There is no parent so create the new parent. It becomes the top level condition. Preserve the selection.
			itsCondition = new CompositeCondition(CompositeCondition.CompositionOp.AND);
			((CompositeCondition)itsCondition).appendSubCondition(aFirstSelectedCondition);
			updateJList();
			setSelection(aSelectedItems);
		}
		else if (!moveConditionsToPrecedingSibling(aSelectedItems))
		{
			// Indenting first tries to join a preceding composite sibling. Only when there is none
			// is a new AND composite made around the items.
			moveConditionsToNewComposite(aSelectedItems);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Attempt to move the provided items to be appended as subconditions to the preceding sibling of them if it is a composite.
	 *
	 * @param theItemsToMove The items to move (all must have the same parent).
	 * @return True if successful. False if no action was taken.
	 */
	private boolean moveConditionsToPrecedingSibling(List <Condition> theItemsToMove)
	{
		//Verify the arguments are valid.
		if (theItemsToMove.isEmpty() || !haveSameParent(theItemsToMove))
			return false;

		//Determine the preceding sibling.
		Condition aFirstConditionToMove = theItemsToMove.get(0);
		// Items at the root have no parent and cannot be regrouped.
		CompositeCondition aParentCondition = aFirstConditionToMove.getParent();
		if (aParentCondition == null)
			return false;
		int aFirstIndex = aParentCondition.indexOf(aFirstConditionToMove);
		// Only the sibling directly before the first moved item is considered, and it takes the
		// items only if it is a composite.
		Condition aPreviousSibling = aParentCondition.getSubConditionAt(aFirstIndex - 1);
		if (aPreviousSibling instanceof CompositeCondition)
		{
			CompositeCondition aPreviousSiblingAsComposite = (CompositeCondition)aPreviousSibling;
			//Add the items at the end of the sibling.
			for (Condition aCondition : theItemsToMove)
			{
				aParentCondition.removeSubCondition(aCondition);
				// Items are appended after the sibling's existing children, in selection order.
				aPreviousSiblingAsComposite.appendSubCondition(aCondition);
			}
			updateJList();
			setSelection(theItemsToMove);
			return true;
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Make the provided items subconditions of a new composite condition and insert the new composite in place where the 
	 * items were.
	 *
	 * @param theItemsToMove The items to move (all must have the same parent).
	 * @return True if successful. False if no action was taken because the items do not have the same non-null parent.
	 */
	private boolean moveConditionsToNewComposite(List <Condition> theItemsToMove)
	{
		//Verify the arguments are valid.
		if (theItemsToMove.isEmpty() || !haveSameParent(theItemsToMove))
			return false;
		
		//Determine the parent condition. Verify it exists.
		Condition aFirstConditionToMove = theItemsToMove.get(0);
		CompositeCondition aParentCondition = aFirstConditionToMove.getParent();
		if (aParentCondition == null)
			return false;
		
		//Remember where the first insertion point was.
		int anInsertionPoint = aParentCondition.indexOf(aFirstConditionToMove);
		
		//Create a new composite and add all the items to it.
		CompositeCondition aNewComposite = new CompositeCondition(CompositeCondition.CompositionOp.AND);
		// The insertion index stays valid because only items at or after it are removed. Parent
		// [A, B, C, D] with B and C moved gives [A, AND(B, C), D]; moving B and D gives [A, AND(B,
		// D), C].
		for (Condition aCondition : theItemsToMove)
		{
			aParentCondition.removeSubCondition(aCondition);
			aNewComposite.appendSubCondition(aCondition);
		}
		
		//Add the new composite at the original location.  aParentCondition and anInsertionPoint are set above.
		aParentCondition.insertSubCondition(aNewComposite, anInsertionPoint);
		
		//Update the display.
		updateJList();
		
		//Restore the previous selection.
		setSelection(theItemsToMove);
		
		return true;
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Callback for the move up button. Exactly one condition must be selected.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onMoveUp(ActionEvent theEvent)
	{
		//Verify there is a selected condition.
		if (itsJList.getSelectedValuesList().size() != 1)
			return;
		Condition aSelectedCondition = itsJList.getSelectedValue();
		// The root has no siblings and cannot move up or down.
		CompositeCondition aParentCondition = aSelectedCondition.getParent();
		if (aParentCondition == null)
			return;
		
		//Move the item by removing it and reinserting it one position earlier.
		int anOrigIndex = aParentCondition.removeSubCondition(aSelectedCondition);
		// removeSubCondition returns the old position. A negative value means the item was not in
		// the parent, and nothing is reinserted.
		if (anOrigIndex >= 0)
			aParentCondition.insertSubCondition(aSelectedCondition, anOrigIndex - 1);
		
		//Update the display.
		updateJList();
		
		//Restore the selection.
		setSelection(Arrays.asList(aSelectedCondition));
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Callback for the move down button. Exactly one condition must be selected.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onMoveDown(ActionEvent theEvent)
	{
		//Verify there is a selected condition.
		if (itsJList.getSelectedValuesList().size() != 1)
			return;
		Condition aSelectedCondition = itsJList.getSelectedValue();
		CompositeCondition aParentCondition = aSelectedCondition.getParent();
		if (aParentCondition == null)
			return;
		
		//Move the item by removing it and reinserting it one position later.
		int anOrigIndex = aParentCondition.removeSubCondition(aSelectedCondition);
		// The item is reinserted one place after its old position. A negative result from the
		// removal skips the reinsertion.
		if (anOrigIndex >= 0)
			aParentCondition.insertSubCondition(aSelectedCondition, anOrigIndex + 1);
		
		//Update the display.
		updateJList();
		
		//Restore the selection.
		setSelection(Arrays.asList(aSelectedCondition));
	}

	//------------------------------------------------------------------------------------------------------------------------
	/** 
	 * Callback when the selected indices of the JList changes.
	 *
	 * @param theEvent The event (not used).
	 */
	private void onListSelectionChange(ListSelectionEvent theEvent)
	{
		// Intermediate events fired while the user drags a selection are skipped. The buttons are
		// updated once the selection settles.
		if (!itsJList.getSelectionModel().getValueIsAdjusting())
			updateWidgetAvailabilities();
	}

	//------------------------------------------------------------------------------------------------------------------------
	/** Update the JList to show the items in the current rule. */
	private void updateJList()
	{
		Condition[] aConditionArray = new Condition[0];
		if (itsCondition != null)
		{
			// List rows follow the order of getAllSubConditions. The renderer derives indentation
			// from the parent chain, not from row position.
			List <Condition> aConditionList = itsCondition.getAllSubConditions();
			aConditionArray = aConditionList.toArray(new Condition[aConditionList.size()]);
		}
		// setListData installs a new model, which clears the selection. Every caller that changes
		// the tree re-selects afterwards through setSelection or setSelectedIndex.
		itsJList.setListData(aConditionArray);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Update the missing rules. This runs in a background thread. */
	private void updateMissingRules()
	{
		new SwingWorker <Set <RuleCondition>, Void>()
		{
			// The worker checks a snapshot of the root taken when it starts. References the user
			// adds later are never checked and are never shown as missing.
			final Condition aCondition = itsCondition;
					
			@Override
			public Set <RuleCondition> doInBackground()
			{
				//Determine which rules are missing.
				Set <RuleCondition> aMissingRules = new HashSet <RuleCondition> ();
				if (aCondition != null)
				{
					// Every RuleCondition anywhere in the tree is checked, including nested ones.
					for (Condition aSubCondition : aCondition.getAllSubConditions())
					{
						if (aSubCondition instanceof RuleCondition)
						{
							RuleCondition aRuleCondition = (RuleCondition)aSubCondition;
							// Each rule reference costs one server call, made off the event thread
							// so the panel stays responsive.
							if (!RulesEngineServiceWrapper.ruleExists(aRuleCondition.getRuleName(), aRuleCondition.getRuleType(),
							                                          itsServerURL))
							{
								aMissingRules.add(aRuleCondition);
							}
						}
					}
				}
				return aMissingRules;
			}
			
			@Override
			public void done()
			{
				//Get the missing rules.
				Set <RuleCondition> aMissingRules = null;
				try
				{
					// get runs on the event thread inside done. Any failure leaves the missing set
					// empty rather than holding results from an earlier check.
					aMissingRules = get();
				}
				catch (Exception e)
				{
					//The background task failed or was cancelled; no missing rules are shown.
				}
				
				//Update the missing rules, if they are valid, and repaint.
				itsMissingRules.clear();
				if (aMissingRules != null)
					itsMissingRules.addAll(aMissingRules);
				// A repaint is needed because the renderer reads itsMissingRules directly while
				// the list data itself has not changed.
				repaint();  //In case the missing rule labels change.
			}
		}.execute();
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Insert the specified condition at the currently selected index. If the selected condition is a composite, add the
	 * condition as its first child. Otherwise, insert the condition after the selected condition as a peer with a common
	 * parent.
	 *
	 * @param theCondition The condition to insert.
	 */
	private void insertConditionAtSelectionIndex(Condition theCondition)
	{
		// With no condition the new one becomes the root. With a non-composite root, both go under
		// a new AND root regardless of the selection.
		if (itsCondition == null)
		{
			//There is no condition yet so the inserted condition becomes the first condition.
			itsCondition = theCondition;
		}
		else if (!(itsCondition instanceof CompositeCondition))
		{
			//If the top level is not already a composite, wrap it and the new condition in a default AND composite.
			CompositeCondition aNewTopLevelCondition = new CompositeCondition(CompositeCondition.CompositionOp.AND);
			// The old root is appended first, so the new condition ends up after it.
			aNewTopLevelCondition.appendSubCondition(itsCondition);
			aNewTopLevelCondition.appendSubCondition(theCondition);
			
			//Set the wrapped condition as the top level condition.
			itsCondition = aNewTopLevelCondition;
		}
		else
		{
			// Under a composite root the selection decides the position. With no selection, or a
			// selected item with no parent, nothing is inserted.
			Condition aSelectedCondition = itsJList.getSelectedValue();
			if (aSelectedCondition instanceof CompositeCondition)
			{
				//Add the condition as the first subcondition of the selected subcondition.
				((CompositeCondition)aSelectedCondition).insertSubCondition(theCondition, 0);
			}
			else if (aSelectedCondition != null)
			{
				//The selected condition is not composite.
				CompositeCondition aParent = aSelectedCondition.getParent();
				if (aParent != null)
				{
					//Determine where the selected item is in its parent and add the condition right after it.
					int anIndex = aParent.indexOf(aSelectedCondition);
					// A selected item at index 1 puts the new condition at index 2, right after
					// it.
					aParent.insertSubCondition(theCondition, anIndex + 1);
				}
			}
		}
		
		//Update the display.
		updateJList();
		
		//Set the selection to the inserted condition.
		setSelection(Arrays.asList(theCondition));
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Replace the currently selected condition with the condition. At this point only one selection is supported.
	 *
	 * @param theCondition The condition with which to replace the current condition.
	 */
	private void replaceSelectedConditionWith(Condition theCondition)
	{
		//Get the selected item.  If it is a top level condition set the top level condition to the new condition.
		Condition aSelectedCondition = itsJList.getSelectedValue();
		if (aSelectedCondition != null)
		{
			//Find the parent of the selected condition.
			CompositeCondition aParent = aSelectedCondition.getParent();
			if (aParent == null)
			{
				//The selected condition is the top level so we need to set it as the top level replacement condition.
				itsCondition = theCondition;
			}
			else
			{
				//Replace the selected condition with the new condition.
				int anIndex = aParent.removeSubCondition(aSelectedCondition);
				// Reinserting at the removed index keeps the replacement in the same place among
				// its siblings.
				aParent.insertSubCondition(theCondition, anIndex);
			}
			
			//Update the display.
			updateJList();
			
			//Select the replacement condition.
			setSelection(Arrays.asList(theCondition));
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Update the enabled state of the buttons based on the current selection. */
	private void updateWidgetAvailabilities()
	{
		//Only enable the delete button if one or more rows is selected.
		ListSelectionModel aSelectionModel = itsJList.getSelectionModel();
		int aMinIndex = aSelectionModel.getMinSelectionIndex();
		int aMaxIndex = aSelectionModel.getMaxSelectionIndex();
		boolean anAtLeastOneRowIsSelected = (aMinIndex >= 0);
		itsDeleteButton.setEnabled(anAtLeastOneRowIsSelected);
	
		//Only enable the edit/up/down button if a single row is selected.
		boolean anExactlyOneRowIsSelected = (aMinIndex >= 0) && (aMaxIndex == aMinIndex);
		// A valid minimum equal to the maximum means exactly one index is selected.
		itsEditButton.setEnabled(anExactlyOneRowIsSelected);
		itsMoveUpButton.setEnabled(anExactlyOneRowIsSelected);
		itsMoveDownButton.setEnabled(anExactlyOneRowIsSelected);
	
		//Enable the left/right arrow button only if there is a selection and all the selected items have the same parent.
		boolean anEnableLeftRight = false;
		// A lone selection always passes haveSameParent, so both arrows are enabled even for the
		// root. onMoveLeft then does nothing for it.
		if (itsJList.getSelectedIndices().length > 0)
			anEnableLeftRight = haveSameParent(itsJList.getSelectedValuesList());
		itsMoveLeftButton.setEnabled(anEnableLeftRight);
		itsMoveRightButton.setEnabled(anEnableLeftRight);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/** Set the selected items from the JList to the specified conditions. */
	private void setSelection(List <Condition> theItemsToSelect)
	{
		//Construct a set of the conditions to select.
		Set <Condition> aConditionsToSelect = new HashSet <Condition> (theItemsToSelect);
		
		//Determine which items occur in the list.
		ListModel <Condition> aListModel = itsJList.getModel();
		int aNumListItems = aListModel.getSize();
		// Sized for the case where every row matches, then trimmed after the loop to the number of
		// matches.
		int[] anIndexArray = new int[aNumListItems];
		int aNumMatches = 0;
		for (int i = 0; i < aNumListItems; ++i)
		{
			Condition aCondition = aListModel.getElementAt(i);
			// Matching relies on the conditions' equals and hashCode through the HashSet. Items no
			// longer in the list are left out of the selection.
			if (aConditionsToSelect.contains(aCondition))
				anIndexArray[aNumMatches++] = i;
		}
		
		//Resize the index array so its size matches the number of matches.
		anIndexArray = Arrays.copyOf(anIndexArray, aNumMatches);
		
		//Update the selected indices.
		itsJList.setSelectedIndices(anIndexArray);
		
		// Called directly so the buttons are refreshed even when the selected indices did not
		// change and no selection event fires.
		updateWidgetAvailabilities();
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Get whether all the provided conditions have the same parent condition.
	 *
	 * @param theConditions The conditions to check.
	 * @return True if all the condition have the same parent.
	 */
	private boolean haveSameParent(List <Condition> theConditions)
	{
		//If there is only 0/1 item it must be true.
		if (theConditions.size() <= 1)
			return true; 
		
		//Verify that all the conditions have the same parent.
		CompositeCondition aParentCondition = theConditions.get(0).getParent();
		for (Condition aCondition : theConditions)
		{
			// Parents are compared by identity.
			if (aCondition.getParent() != aParentCondition)
				return false;
		}
		return true;
	}

	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * Remove the composite condition, and all of its composite ancestral conditions, if they are or become empty.
	 *
	 * @param theCondition The condition to check.
	 */
	private void removeIfEmpty(CompositeCondition theCondition)
	{
		//Continue to remove parents if the child is still empty.
		CompositeCondition aCondition = theCondition;
		// Walks up while the current composite is empty. When C's only child was removed and C's
		// parent B holds only C, C is removed from B and then B from its own parent.
		while ((aCondition != null) && (aCondition.getNumberOfImmediateSubConditions() == 0))
		{
			CompositeCondition aParent = aCondition.getParent();
			if (aParent != null)
			{
				//Remove the condition from its parent.  Go to the next iteration.
				aParent.removeSubCondition(aCondition);
			}
			// At the root aParent is null and the loop ends; an emptied root is handled below.
			aCondition = aParent;
		}
		
		//  There's a possibility that the top level condition was emptied out.
		if ((itsCondition instanceof CompositeCondition) && ((CompositeCondition)itsCondition).getNumberOfImmediateSubConditions() == 0)
		{
			// An emptied root composite means no condition at all, the same as deleting the root.
			itsCondition = null;
		}
	}
}
