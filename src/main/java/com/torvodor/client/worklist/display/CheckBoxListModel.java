/*
 * A Swing list model whose elements are JCheckBox items built from strings. Callers add labels in
 * bulk, optionally pre-ticking those found in a second list, or insert single boxes at an index.
 * They then tick boxes by index or all at once, look a box up by its text, or remove one by index.
 * The selection and lookup methods test each element with instanceof, so elements that are not
 * checkboxes, added through the inherited DefaultListModel methods, are skipped rather than cast.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.util.StringUtils;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;

public class CheckBoxListModel extends DefaultListModel
{
    private static final long serialVersionUID = -9199388689296135049L;

    /**
     * @param theIndex
     */
    public void selectElement(int theIndex, boolean isComponentSelected)
    {
        // Only the upper bound is checked, so callers must pass a non-negative index; an index at
        // or past the size is silently ignored.
        if (getSize() > theIndex)
        {
            Object aCheckBoxItems = getElementAt(theIndex);
            if (aCheckBoxItems instanceof JCheckBox)
            {
                JCheckBox aCheckBox = (JCheckBox) aCheckBoxItems;
                if (aCheckBox != null)
                {
                    aCheckBox.setSelected(isComponentSelected);
                }
            }
        }
    }

    /**
     * Scans from the front and returns the first checkbox whose label matches ignoring case, so
     * "urgent" finds a box labelled "Urgent". It returns null when nothing matches, when the list
     * is empty, or when the argument is null, since equalsIgnoreCase(null) is false.
     */
    public JCheckBox getElement(String theCheckBoxItem)
    {
        JCheckBox anItem = null;
        for (int aIndex = 0; aIndex < getSize(); aIndex++)
        {
            Object aCheckBoxItems = getElementAt(aIndex);
            if (aCheckBoxItems instanceof JCheckBox)
            {
                anItem = (JCheckBox) aCheckBoxItems;
                if (anItem.getText().equalsIgnoreCase(theCheckBoxItem))
                {
                    return anItem;
                }
            }
        }
        return null;
    }

    /**
     * Selects/Deselects the all the items from the jList.
     * 
     * @param isComponentSelected
     */
    public void selectAllElements(boolean isComponentSelected)
    {
        for (int aCount = 0; aCount < getSize(); aCount++)
        {
            if (getElementAt(aCount) instanceof JCheckBox)
            {
                JCheckBox aCheckBox = (JCheckBox) getElementAt(aCount);
                if (aCheckBox != null)
                {
                    aCheckBox.setSelected(isComponentSelected);
                }
            }
        }
    }

    /**
     * Adds the values in the vector each with the checkbox item to the jList.
     * 
     * @param theListValues
     */
    public void add(Vector<String> theListValues)
    {
        // A null vector adds nothing. Each string becomes a new unticked box appended in vector
        // order, and duplicate labels produce duplicate boxes.
        if (theListValues != null)
        {
            for (String aCheckBoxValue : theListValues)
            {
                addElement(new JCheckBox(aCheckBoxValue));
            }
        }
    }

    /**
     * Adds the values in the vector each with the checkbox item to the jList,
     * selecting those contained in the selected list.
     * 
     * @param theListValues
     * @param theSelectedList
     */
    public void add(Vector<String> theListValues, Vector<String> theSelectedList)
    {
        if (theListValues != null)
        {
            for (String aCheckBoxValue : theListValues)
            {
                JCheckBox aCheckBox = new JCheckBox(aCheckBoxValue);
                // Membership uses equals, so unlike getElement this match is case-sensitive. The
                // selected list is dereferenced for every value, so it must be non-null whenever
                // theListValues has entries.
                if (theSelectedList.contains(aCheckBoxValue))
                {
                    aCheckBox.setSelected(true);
                }
                addElement(aCheckBox);
            }
        }
    }

    public void add(String theValue, int theIndex)
    {
        // Negative indexes and labels rejected by StringUtils.isNullOrEmpty are ignored. An index
        // above getSize() is still passed to DefaultListModel.add, which throws.
        if(theIndex >= 0 && !StringUtils.isNullOrEmpty(theValue))
        {
            add(theIndex, new JCheckBox(theValue));
        }
    }
    
    /**
     * @param theCheckBox
     * @param theIndex
     */
    public void addElementAt(JCheckBox theCheckBox, int theIndex)
    {
        // A null box is ignored; the index is passed unchecked to DefaultListModel.add.
        if (theCheckBox != null)
        {
            add(theIndex, theCheckBox);
        }
    }

    /**
     * @param theIndex
     */
    public void removeElement(int theIndex)
    {
        // Indexes at or beyond the size are ignored. A negative index still reaches remove, which
        // throws.
        if (getSize() > theIndex)
        {
            remove(theIndex);
        }

    }
}
