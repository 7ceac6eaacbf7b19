package com.zennerel.viewer.synth.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Set;

import javax.swing.JTextField;

/**
 * <p>
 * SearchTextBox Class Declaration
 * </p>
 * 
 * <p>
 * <b>Purpose:</b> The SearchTextBox class extends JTextField in order to add a popup scrollpane where the application display
 * values from a set as the user types. When the user hit ENTER key the selected value in the popup (if any) will be assigned.
 * </p>
 */

public class SearchTextBox extends JTextField
{
    /**
   * Generated serial version ID
     */
    private static final long serialVersionUID = 1L;


  private SearchScrollPane itsSearchScrollPane;



  public SearchTextBox(Set<String> theValues) {
        this(theValues, null, true);
    }

    public SearchTextBox(Set<String> theValues, ValueChangeListener theValueChangeListener, boolean thePopUpMenuVisibilty) {
        super();
     // Tab and Shift+Tab reach the key listener instead of moving focus out of the field.
     this.setFocusTraversalKeysEnabled(false);
    this.setLayout(new BorderLayout());
    this.addKeyListener(new SearchTextBoxKeyListener());
    // The pane is built last and is given this field; until this line itsSearchScrollPane is null,
    // which the null checks below allow for.
    itsSearchScrollPane = new SearchScrollPane(this, theValues, theValueChangeListener, thePopUpMenuVisibilty);
  }


  public void addValues(Set<String> theValues)
  {
    itsSearchScrollPane.addValues(theValues);
  }

  @Override
  public void setPreferredSize(Dimension thePreferredSize)
  {
    super.setPreferredSize(thePreferredSize);
    if(itsSearchScrollPane != null) {
    itsSearchScrollPane.setPopupSize(thePreferredSize);
    }
  }

  /**
   * <p>
   * <b>Purpose:</b>SearchTextBoxKeyListener class is a keylistener to handle down arrow key press for focus to be set on
   * popupmenu and to show the matching values from values set.
   * </p>
   */
  private class SearchTextBoxKeyListener implements KeyListener
  {

    public void keyPressed(KeyEvent e)
    {
      // Down arrow hands focus to the popup so the user can step through the matches.
      if((e.getKeyCode() == KeyEvent.VK_DOWN) && (itsSearchScrollPane != null)) {
      itsSearchScrollPane.setRequestFocus();
      }
    }

    public void keyReleased(KeyEvent e)
    {

      // ENTER is left to the popup's selection; any other key refreshes the matches from the
      // current text and pulls focus back here.
      if(e.getKeyCode() != KeyEvent.VK_ENTER) {
        if(itsSearchScrollPane != null) {
        itsSearchScrollPane.show(getText());
        }
        grabFocus();
      }
    }

    public void keyTyped(KeyEvent e)
    {

    }

  }
}
