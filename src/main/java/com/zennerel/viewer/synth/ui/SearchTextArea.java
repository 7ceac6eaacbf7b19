/*
 * Text area that offers suggestions while the caret sits after a "{$" marker with no brace between
 * them. After each key release other than Enter it scans backward from the caret: reaching '{' or
 * '}' first hides the popup, and reaching a '$' right after '{' shows the SearchScrollPane
 * filtered by the text between '$' and the caret. Down arrow moves focus into an open popup list,
 * and preferred-size changes also set the popup width.
 */
package com.zennerel.viewer.synth.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Set;

import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class SearchTextArea extends JTextArea implements KeyListener
{
    private static final char SEARCH_CHAR = '$';
    private static final char START_CHAR = '{';
    private static final char END_CHAR = '}';
    private static final long serialVersionUID = 1L;
    private SearchScrollPane itsSearchScrollPane;
    private static Logger itsLogger = Logger.getLogger(SearchTextArea.class);
    public SearchTextArea(Set<String> theValues,ValueChangeListener theValueChangeListener,boolean thePopUpMenuVisibilty)
    {
        // Turning off focus traversal keys lets Tab reach the key listener and the text, instead
        // of moving focus to the next component.
        setFocusTraversalKeysEnabled(false);
        setLayout(new BorderLayout());
        addKeyListener(this);
        itsSearchScrollPane = new SearchScrollPane( this,theValues,theValueChangeListener,thePopUpMenuVisibilty);
    }


    @Override
    public void keyTyped(KeyEvent e)
    {

    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Consuming Down stops the caret from moving while focus goes to the first suggestion.
        if(e.getKeyCode() == KeyEvent.VK_DOWN && itsSearchScrollPane.isSearchListVisible())
        {
            e.consume();
            itsSearchScrollPane.setRequestFocus();
        }
    }

    @Override
    public void setPreferredSize(Dimension thePreferredSize)
    {
        super.setPreferredSize(thePreferredSize);
        itsSearchScrollPane.setPopupSize(thePreferredSize);
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Enter is skipped so that committing a suggestion does not run the search again.
        if(e.getKeyCode() != KeyEvent.VK_ENTER)
            showSearchResult();
    }

    public void showSearchResult()
    {
        try
        {

            boolean isSearchVisible = false;
            // e.g. for "Hi {$pat" with the caret at the end, the scan passes t, a, p, finds '$' at
            // index 4 with '{' at index 3, and shows matches for "pat".
            for(int anIndex = getCaretPosition()-1; anIndex >=0 ; anIndex--)
            {
                // A brace met before any "{$" means the caret is outside a marker, or right after
                // a bare '{' or a closed '}'.
                if(getText().charAt(anIndex) == END_CHAR || getText().charAt(anIndex) == START_CHAR)
                {
                    itsSearchScrollPane.hidePopupMenu();
                    return;
                }
                // A '$' at index 0 cannot follow a '{', so it is never treated as a marker.
                if(getText().charAt(anIndex) == SEARCH_CHAR && anIndex != 0 && getText().charAt(anIndex-1) == START_CHAR)
                {
                    itsSearchScrollPane.show(getText().substring(anIndex+1,getCaretPosition()));
                    isSearchVisible = true;
                    grabFocus();
                    break;
                }
            }
            // Also covers an empty area or a caret at the start, where the loop never runs.
            if(!isSearchVisible)
                itsSearchScrollPane.hidePopupMenu();
        }
        catch (Exception e)
        {
            // Any error during the scan is logged and the popup state is left as it was.
            itsLogger.error("Exception While the Cursor Move between the '$' and '}'", e);
        }
    }
}
