package com.torvodor.viewer.synth.preferences;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JTextField;

/**
 * {@code ItemNameField} instances are used as item names in the {@code AbstractPreferencesPanel} to
 * identify the items that are displayed.  This class is a field or label that displays the item
 * text.   The {@code Color} of the background distinguishes between the selected and unselected
 * items.
 */
public class ItemNameField extends JTextField
{
	/** Required unique serial version id of the class. */
	private static final long serialVersionUID = 1;
	/** The color indicating that this text field is not selected.*/
	private final Color itsUnSelectedColor = new Color(0x41, 0x41, 0x41);

	/** The color indicating that this text field is selected.*/
	private final Color itsSelectedColor = new Color(0xC8, 0xDD, 0xF2);

	/**
	 * Constructor creates the non-editable text field and initializes the value "not selected" state.
	 */
	public ItemNameField(AbstractPreferencesPanel theOwner, String theText)
	{
		super();
		setText(theText);
		setBackground(itsUnSelectedColor);
		setForeground(new Color(0xAA, 0xAA, 0xAA));
		setCursor(Cursor.getDefaultCursor());
		// The field only becomes editable through setEdit.
		setEditable(false);
		setHorizontalAlignment(JTextField.CENTER);
		// Columns are the larger of the owner's maximum width and the text length less 2. For a
		// 12-character name, a maximum of 8 gives 10 columns and a maximum of 15 gives 15.
		setColumns( theOwner.getMaxColumnWidth() < theText.length()-2 ? theText.length()-2 : theOwner.getMaxColumnWidth());
	}

	/**
	 * Sets the {@code ItemNameField} value to the "selected" state, which is the light blue
	 * selected background with {@code Color.black} text.
	 * @see {@link #setUnSelected()}
	 */
	public void setSelected()
	{
		setBackground(itsSelectedColor);
		setForeground(Color.black);
	}

	/**
	 * Sets the {@code ItemNameField} value to the "not selected" state, which is the dark gray
	 * unselected background with light gray text.
	 * @see {@link #setSelected()}
	 */
	public void setUnSelected()
	{
		setBackground(itsUnSelectedColor);
		setForeground(new Color(0xAA, 0xAA, 0xAA));
	}

	/**
	 * Determines if the state of this {@code ItemNameField} is {@code selected}.
	 * @return {@code true} if the state of this {@code ItemNameField} is {@code selected}
	 * otherwise {@code false}.
	 */
	public boolean isSelected()
	{
		// Selection is read back from the background colour, so any other call to setBackground
		// changes what this reports.
		if (getBackground().equals(itsSelectedColor))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Makes the field editable and selects its whole text.
	 */
	public void setEdit()
	{
		setEditable(true);
		setSelectionColor(new Color(0x31, 0x6A, 0xC5));
		setSelectedTextColor(Color.white);
		selectAll();
	}

}
