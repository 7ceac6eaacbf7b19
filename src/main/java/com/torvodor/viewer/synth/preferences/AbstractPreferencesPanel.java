package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A Generic Preferences Panel
 * containing a list of items and a preference panel on the right hand side.
 * user of this class needs to subclass to provide the
 * individual panel details.
 *
 */
public abstract class AbstractPreferencesPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	/**
	 * list of items.
	 */
	protected List<ItemNameField> itsItemList = new ArrayList<ItemNameField>(5);
	/**
	 * button for adding a new item.
	 */
	protected JButton itsBtnAdd = WidgetFactory.getInstance().getJButton("+");
	/**
	 * button for removing an existing item.
	 */
	protected JButton itsBtnRemove = WidgetFactory.getInstance().getJButton("-");
	
	/**
	 * button for restoring defaults.
	 */
	protected JButton itsBtnRestore = WidgetFactory.getInstance().getJButton("Restore Defaults");    
	
	/**
	 * This Panel contains the preference Panel 
	 * on the Right Hand Side.
	 */
	protected JPanel itsPanRight = new JPanel(new BorderLayout());

	
	/**
	 * Marks the specified item as the current one.
	 */
	protected abstract void changeItem(int aItemIndex);


	/**
	 * Determine if the name is Duplicated in the list
	 */    
	public boolean duplicateName(String theName)
	{
		// A null name is rejected up front rather than matched as an empty entry.
		if(theName == null)
			throw new IllegalArgumentException("The name is null");
		
		// The count includes the field that already holds the name, so a single other match brings
		// it to 2.
		int aCount = 0;
		
		for(ItemNameField aField:itsItemList)
			if ( aField.getText().equals(theName))
				aCount++;

		
		// True only when exactly two fields hold the name; any other count returns false.
		if ( aCount==2)
			return true;
		else
			return false;
	}


	/**
	 * Obtains the maximum text length of the items, at least 6.
	 */
	public int getMaxColumnWidth()
	{
		// 6 is the floor, so an empty list or short names still return 6.
		int aMax = 6;
		
		for ( int anIndex=0; anIndex < itsItemList.size(); anIndex++)
		{
			// Each length counts two fewer characters, so a 10-character name gives 8 and a
			// 7-character name gives 5, which leaves 6.
			if ( aMax < (itsItemList.get(anIndex).getText().length() - 2 ))
				aMax = (itsItemList.get(anIndex).getText().length() - 2 );
		}
		
		return aMax;
	}

	

}
