/*
 * Builds two titled Swing panels of radio buttons and appends both to a caller-supplied component
 * list: one panel chooses a worklist base color, the other chooses whether columns show their own
 * color. The constructor runs initGUI, which creates the buttons, stacks each panel's buttons in a
 * single column and groups them so one button per panel is selected. Stored preference strings are
 * pushed into the buttons through the setSelect methods and read back as action commands through
 * the getSelected methods. The static getters map the same strings to the two enums, ignoring
 * case, with unknown values falling back to PRIMARY or Y.
 */
package com.torvodor.viewer.synth.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WorklistBaseColor
{
	private  JRadioButton itsGreyAsBaseColor;
	private  JRadioButton itsPrimaryDimensionAsBaseColor;
	private  JRadioButton itsOrderPriorityAsBaseColor;
	private  JRadioButton itsDueInAsBaseColor;
	private  JRadioButton itsYesColumnCanShowTheirOwnColor;
	private  JRadioButton itsNoColumnCanShowTheirOwnColor;
	/**
	 * Receives both finished panels, base color panel first; the constructor stores the caller's
	 * list itself, so the caller sees these additions.
	 */
	ArrayList<Component> itsComponentList = null;
	/**
	 * Holds the four base color buttons; getSelectedComponent reads its selection.
	 */
	ButtonGroup colorButtonGroup;
	/**
	 * Holds the Yes/No own-color buttons; getSelectedComponentForOwnColor reads its selection.
	 */
	ButtonGroup columnColorGroupButton;
	
	/**
	 * initGUI runs here and adds to theComponentList, so a null list fails with a
	 * NullPointerException at the first add.
	 */
	WorklistBaseColor(ArrayList<Component> theComponentList)
	{
		itsComponentList = theComponentList;
		initGUI();
	}

	
	/**
	 * Calling this again builds fresh buttons and groups and appends two more panels to the list.
	 */
	public void initGUI()
	{
		JPanel baseColorPanel = new JPanel(new GridBagLayout());
		baseColorPanel.setBorder(BorderFactory.createTitledBorder("Base Color"));
		ArrayList<Component> baseColorCompnentList = new ArrayList<Component>();
		itsGreyAsBaseColor = new JRadioButton(WorklistColorProperty.GREY.getBaseColorString());
		// The action command is the lowercased enum name, so ORDERPRIORITY gives "orderpriority";
		// getSelectedComponent returns this string, and setSelectComponent and getColorProperty
		// match it back ignoring case.
		itsGreyAsBaseColor.setActionCommand(WorklistColorProperty.GREY.toString().toLowerCase());
		baseColorCompnentList.add(itsGreyAsBaseColor);
		itsGreyAsBaseColor.setName("jRadioButton_GreyColor");
		
		itsPrimaryDimensionAsBaseColor = new JRadioButton(WorklistColorProperty.PRIMARY.getBaseColorString());
		itsPrimaryDimensionAsBaseColor.setActionCommand(WorklistColorProperty.PRIMARY.toString().toLowerCase());
		baseColorCompnentList.add(itsPrimaryDimensionAsBaseColor);
		itsPrimaryDimensionAsBaseColor.setName("jRadioButton_PrimaryDimension");
		
		itsOrderPriorityAsBaseColor = new JRadioButton(WorklistColorProperty.ORDERPRIORITY.getBaseColorString());
		itsOrderPriorityAsBaseColor.setActionCommand(WorklistColorProperty.ORDERPRIORITY.toString().toLowerCase());
		baseColorCompnentList.add(itsOrderPriorityAsBaseColor);
		itsOrderPriorityAsBaseColor.setName("jRadioButton_OrderPriority");
		
		itsDueInAsBaseColor = new JRadioButton(WorklistColorProperty.DUEIN.getBaseColorString());
		itsDueInAsBaseColor.setActionCommand(WorklistColorProperty.DUEIN.toString().toLowerCase());
		baseColorCompnentList.add(itsDueInAsBaseColor);
		itsDueInAsBaseColor.setName("jRadioButton_DueIn");
		
		// The panel shows the buttons top to bottom in list order: grey, primary dimension, order
		// priority, due in.
		addComponentsToPanel(baseColorPanel,baseColorCompnentList);		
		itsComponentList.add(baseColorPanel);
		
		
		/**own color**/
		JPanel ownColorPanel = new JPanel(new GridBagLayout());
		ownColorPanel.setBorder(BorderFactory.createTitledBorder("Columns Show Their Own Color"));
		ArrayList<Component> ownColorComponentList = new ArrayList<Component>();
		
		itsYesColumnCanShowTheirOwnColor =  new JRadioButton(WorklistOwnColorProperty.Y.getOwnColorStringValue());
		// Unlike the base color buttons, these action commands are the enum names unchanged, "Y"
		// or "N".
		itsYesColumnCanShowTheirOwnColor.setActionCommand(WorklistOwnColorProperty.Y.toString());
		ownColorComponentList.add(itsYesColumnCanShowTheirOwnColor);
		itsYesColumnCanShowTheirOwnColor.setName("jRadioButton_ShowOwnColor_Yes");
		
		itsNoColumnCanShowTheirOwnColor =  new JRadioButton(WorklistOwnColorProperty.N.getOwnColorStringValue());
		itsNoColumnCanShowTheirOwnColor.setActionCommand(WorklistOwnColorProperty.N.toString());
		ownColorComponentList.add(itsNoColumnCanShowTheirOwnColor);
		itsNoColumnCanShowTheirOwnColor.setName("jRadioButton_ShowOwnColor_No");
		
		// The width copies the base color panel's preferred width so the two panels line up, and
		// the height is fixed at 60 pixels. The base panel is filled before this line, so its
		// preferred width already includes the buttons.
		ownColorPanel.setPreferredSize(new Dimension(baseColorPanel.getPreferredSize().width,60));
		addComponentsToPanel(ownColorPanel,ownColorComponentList);
		itsComponentList.add(ownColorPanel);
			
		// A ButtonGroup keeps at most one of its buttons selected, so selecting one clears the
		// others in the same group.
		colorButtonGroup = new  ButtonGroup();
		colorButtonGroup.add(itsGreyAsBaseColor);
		colorButtonGroup.add(itsPrimaryDimensionAsBaseColor);
		colorButtonGroup.add(itsOrderPriorityAsBaseColor);
		colorButtonGroup.add(itsDueInAsBaseColor);
		
		columnColorGroupButton    = new ButtonGroup();
		columnColorGroupButton.add(itsYesColumnCanShowTheirOwnColor);
		columnColorGroupButton.add(itsNoColumnCanShowTheirOwnColor);
		// These defaults apply until setSelectComponent or setSelectOwnColorComponent is called.
		// They also give each group a selection, which the getSelected methods depend on.
		itsPrimaryDimensionAsBaseColor.setSelected(true);
		itsNoColumnCanShowTheirOwnColor.setSelected(true);
		
	}
	
	/**
	 * Stacks the components in one column, one row per list index, aligned top-left; weightx 0.5
	 * lets the column take spare width.
	 */
	private void addComponentsToPanel(JPanel panel, ArrayList<Component> componentList)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0.5;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(2, 5, 3, 5);
		c.gridx = 0;
		c.gridy = 0;
		
		for(int i=0; i<componentList.size(); i++){
			// Row index equals list index, so element 0 sits at the top.
			c.gridy = i;
			panel.add(componentList.get(i),c);
		}
	}
	
	/**
	 * Any unmatched value, including null or "primary", selects the primary dimension button; the
	 * group clears the previous choice.
	 */
	public void setSelectComponent(String thePreferenceValue)
	{		
		if (WorklistColorProperty.GREY.toString().equalsIgnoreCase(thePreferenceValue))
		{
			itsGreyAsBaseColor.setSelected(true);
		}
		else if (WorklistColorProperty.ORDERPRIORITY.toString().equalsIgnoreCase(thePreferenceValue))
		{
			itsOrderPriorityAsBaseColor.setSelected(true);
		}
		else if (WorklistColorProperty.DUEIN.toString().equalsIgnoreCase(thePreferenceValue))
		{
			itsDueInAsBaseColor.setSelected(true);
		}
		else
		{
			itsPrimaryDimensionAsBaseColor.setSelected(true);
		}
	}
	
	/**
	 * Only "N", in any case, selects No; anything else, null included, selects Yes, which differs
	 * from initGUI's default of No.
	 */
	public void setSelectOwnColorComponent(String theOwnColorPreferenceValue)
	{
		if(WorklistOwnColorProperty.N.toString().equalsIgnoreCase(theOwnColorPreferenceValue))
		{
			itsNoColumnCanShowTheirOwnColor.setSelected(true);
		}
		 else
		{
			 itsYesColumnCanShowTheirOwnColor.setSelected(true);
		 }
	}
	
	/**
	 * The flag is inverted: true disables the four base color buttons and false enables them. The
	 * selection is left unchanged.
	 */
	public void setEnableComponent(boolean thePreferenceValueStatus)
	{
		itsGreyAsBaseColor.setEnabled(!thePreferenceValueStatus);
		itsPrimaryDimensionAsBaseColor.setEnabled(!thePreferenceValueStatus);
		itsOrderPriorityAsBaseColor.setEnabled(!thePreferenceValueStatus);
		itsDueInAsBaseColor.setEnabled(!thePreferenceValueStatus);
	}
	
	/**
	 * The flag is inverted here too: true disables both Yes and No, and false enables them.
	 */
	public void setOwnColorEnableComponent(boolean thePreferenceValueStatus)
	{
		itsYesColumnCanShowTheirOwnColor.setEnabled(!thePreferenceValueStatus);
		itsNoColumnCanShowTheirOwnColor.setEnabled(!thePreferenceValueStatus);
	}
	
	public final String getSelectedComponent()
	{
		// getSelection is non-null because initGUI selects a default button, so this returns one
		// of the four lowercased enum names.
		return colorButtonGroup.getSelection().getActionCommand();
	}
	
	public final String getSelectedComponentForOwnColor()
	{
		// Returns "Y" or "N", since these action commands were not lowercased.
		return columnColorGroupButton.getSelection().getActionCommand();
	}
	
	/**
	 * Uses the same matching as setSelectComponent, so a string from getSelectedComponent maps
	 * back to its constant; e.g. "dueIn" gives DUEIN and null gives PRIMARY.
	 */
	public static WorklistColorProperty getColorProperty(String theValue)
	{
		WorklistColorProperty aWorklistColorProperty;
		if (WorklistColorProperty.GREY.toString().equalsIgnoreCase(theValue))
		{
			aWorklistColorProperty = WorklistColorProperty.GREY;
		}
		else if (WorklistColorProperty.DUEIN.toString().equalsIgnoreCase(theValue))
		{
			aWorklistColorProperty = WorklistColorProperty.DUEIN;
		}
		else if (WorklistColorProperty.ORDERPRIORITY.toString().equalsIgnoreCase(theValue))
		{
			aWorklistColorProperty = WorklistColorProperty.ORDERPRIORITY;
		}
		else
		{
			aWorklistColorProperty = WorklistColorProperty.PRIMARY;
		}
		return aWorklistColorProperty;
	}
	
	/**
	 * Only "N", ignoring case, yields N; e.g. "n" gives N, while "no" or null gives Y.
	 */
	public static WorklistOwnColorProperty getOwnColorProperty(String theOwnColorValue)
	{
		WorklistOwnColorProperty aWorklistOwnColorProperty;
		if(WorklistOwnColorProperty.N.toString().equalsIgnoreCase(theOwnColorValue))
		{
			aWorklistOwnColorProperty = WorklistOwnColorProperty.N;
		}
		else
		{
			aWorklistOwnColorProperty = WorklistOwnColorProperty.Y;
		}
		return aWorklistOwnColorProperty;
	}
	
	/**
	 * Each constant's text is its radio button label, and its lowercased name is the stored
	 * preference value.
	 */
	public enum WorklistColorProperty
	{
		GREY("Grey"),
		PRIMARY("Determined by primary dimension status"),
		ORDERPRIORITY("Determined by Order Priority"),
		DUEIN("Determined by Due In");	
			
		private String itsBaseStringValue;
		
		WorklistColorProperty(String theBaseStringValue)
		{
			itsBaseStringValue = theBaseStringValue;
		}
		public String getBaseColorString(){return itsBaseStringValue;}
	}
	
	/**
	 * The constant names Y and N are the stored values, and the text is the button label.
	 */
	public enum WorklistOwnColorProperty
	{
		Y("Yes"),
		N("No");
		
		private String ownColorStringValue;
		
		WorklistOwnColorProperty(String ownColorStringValue)
		{
			this.ownColorStringValue = ownColorStringValue;
		}
		
		public String getOwnColorStringValue()
		{
			return ownColorStringValue;
		}
		
	}
	
}
