/*
 * Drives a popup list of suggestions for a text component: a sorted set of values is filtered by
 * the caller's search text, and the chosen entry either goes to a ValueChangeListener or replaces
 * the field's text. The owner calls show with the current search text, setRequestFocus to move
 * into the list, and hidePopupMenu to close it. The list is kept unfocusable while the popup
 * opens, so typing stays in the text field, and it becomes focusable once a key is pressed in the
 * field. Swapping in new values and reading them both synchronize on the popup list.
 */
package com.zennerel.viewer.synth.ui;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class SearchScrollPane
{
    private final JPopupMenu itsPopupMenu = new JPopupMenu();
    private final JList<String> itsPopupList = new JList<String>();
    /**
     * Kept sorted; addValues replaces the whole vector under the itsPopupList lock instead of
     * changing it in place.
     */
    private Vector<String> itsDefaultData;
    private JTextComponent itsTextField;
    private ValueChangeListener itsValueChangeListener;
    /**
     * When true, a single click in the text field opens the popup with every value.
     */
    private boolean itsPopUpMenuVisibilty;

    public SearchScrollPane(JTextComponent theTextField, Collection<String> theDefaultData,ValueChangeListener theValueChangeListener, boolean thePopUpMenuVisibilty)
    {
        itsPopUpMenuVisibilty = thePopUpMenuVisibilty;
        itsTextField = theTextField;
        itsValueChangeListener = theValueChangeListener;
        // Natural String order is case-sensitive, so e.g. "b", "A", "a" sort to "A", "a", "b".
        itsDefaultData = new Vector<String>(asSortedList(theDefaultData));
        itsPopupList.setVisibleRowCount(10);
        itsPopupList.setBorder(BorderFactory.createEmptyBorder(0,1,0,1));
        // Starts unfocusable so opening the popup does not pull focus away from the text field.
        itsPopupList.setFocusable(false);
        addListeners();
        JScrollPane aScrollPane = new JScrollPane(itsPopupList);
        itsPopupMenu.add(aScrollPane);
    }
    /**
     * Merges new values with the existing ones through a HashSet, so duplicates appear once, then
     * sorts again.
     */
    public void addValues(Set<String> theDefaultData)
    {
        synchronized(itsPopupList)
        {
            Set<String> allValues = new HashSet<String>();
            allValues.addAll(itsDefaultData);
            allValues.addAll(theDefaultData);
            itsDefaultData = new Vector<String>(asSortedList(allValues));
        }

    }

    private void addListeners()
    {
        // Enter in the list commits the highlighted entry, the same as a mouse click.
        itsPopupList.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent theKeyEvent)
            {
                if(theKeyEvent.getKeyChar() == '\n')
                {
                    setSelectionResult();
                }
            }
        });
        if(itsPopUpMenuVisibilty)
        {
            itsTextField.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent theMouseEvent)
                {
                    if (theMouseEvent.getClickCount() == 1)
                    {
                        synchronized (itsPopupList)
                        {
                            // Shows the full list only when there is data and the field can be
                            // edited.
                            if(itsDefaultData != null && !itsDefaultData.isEmpty() && itsTextField.isEditable() && itsTextField.isEnabled())
                            {
                                itsPopupList.setListData(itsDefaultData);
                                itsPopupMenu.show(itsTextField,0,itsTextField.getHeight());
                                itsPopupList.setFocusable(false);
                                itsTextField.grabFocus();
                            }
                        }
                    }
                }
            });
        }
        // Any key pressed in the field makes the list focusable again so setRequestFocus can move
        // focus into it.
        itsTextField.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent theKeyEvent)
            {
                itsPopupList.setFocusable(true);
            }
        });
        itsPopupList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent theMouseEvent)
            {
                if(itsTextField.isEditable() && itsTextField.isEnabled())   // Validate the Editable Property of the Text Field.
                {
                    setSelectionResult();
                }
            }
        });
    }

    /**
     * A listener, when present, takes the value instead of the text field; either way the popup
     * closes.
     */
    private void setSelectionResult()
    {
        if(itsValueChangeListener != null)
        {
            itsValueChangeListener.valueChangeNotification(itsPopupList.getSelectedValue());
            itsPopupMenu.setVisible(false);
        }
        else
        {
            itsTextField.setText(itsPopupList.getSelectedValue());
            itsPopupMenu.setVisible(false);
        }
    }

    /**
     * Empty text shows every value; otherwise keeps values containing the text case-insensitively,
     * e.g. "ab" matches "xAbY", and hides the popup when nothing matches.
     */
    public void show(String theSearchText)
    {
        if(theSearchText.isEmpty())
        {
            synchronized (itsPopupList)
            {
                itsPopupList.setListData(itsDefaultData);
            }
            itsPopupMenu.show(itsTextField,0,itsTextField.getHeight());
        }
        else
        {
            Vector<String> aSearchVector = new Vector<String>();
            String aText = theSearchText.toUpperCase();
            synchronized (itsPopupList)
            {
                for (String aString : itsDefaultData)
                {
                    if (aString.equalsIgnoreCase(aText) || (aString.toUpperCase().contains(aText)))
                    {
                        aSearchVector.add(aString);
                    }
                }
            }

            itsPopupList.setListData(aSearchVector);
            if(!aSearchVector.isEmpty())
            {
                itsPopupMenu.show(itsTextField,0,itsTextField.getHeight());
            }
            else
            {
                itsPopupMenu.setVisible(false);
            }
        }
    }

    /**
     * Selects the first entry and focuses the list, only when the popup is open and has entries.
     */
    public void setRequestFocus()
    {
        if(itsPopupMenu.isVisible() && itsPopupList.getModel().getSize() != 0)
        {
            itsPopupList.setSelectedIndex(0);
            itsPopupList.requestFocus();
        }
    }

    private static <SortTypeClass extends Comparable<? super SortTypeClass>> List<SortTypeClass> asSortedList(
            Collection<SortTypeClass> theCollection) {
        List<SortTypeClass>  list = new ArrayList<SortTypeClass>(theCollection);
        Collections.sort(list);
        return list;
    }

    public void hidePopupMenu()
    {
        itsPopupMenu.setVisible(false);
    }

    /**
     * Width follows the given size; height is always 200 pixels.
     */
    public void setPopupSize(Dimension thePreferredSize)
    {
        itsPopupMenu.setPreferredSize(new Dimension((int)thePreferredSize.getWidth(),200)); 
    }

    public boolean isSearchListVisible()
    {
        return itsPopupMenu.isVisible();
    }
}
