/*
 * Provides a floating text-entry pane for free-text annotations and a single static shared editor
 * instance. The constructor and getSharedTextEditor both settle any edit still open before taking
 * a new owner: they fire CANCEL_EDIT when the owner changes and COMMIT_EDIT when it is the same.
 * After setup, init registers the pane as the listener for its own field. keyReleased then resizes
 * the popup from the field's text length. disposeActiveInstance tears down the shared editor, and
 * the next getSharedTextEditor call rebuilds it.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.border.LineBorder;

public class FreeTextGlassPane extends TextGlassPane
{
  /**
   * Matched case-insensitively against the KeyEvent.getKeyText name of each released key.
   */
  private static final String BACKSPACE_KEY = "Backspace";
  private static final String DELETE_KEY = "Delete";
  private static final long serialVersionUID = 1L;
  private int itsFontSize;
  private Color itsForeGroundColor;
  /**
   * Shared by all callers of the static methods; null until the first getSharedTextEditor call and
   * again after a successful disposeActiveInstance.
   */
  private static TextGlassPane itsFreeTextEditor;

  /**
   * Creates the text edit pane for the given owner component.
   * @param theComponent Owner component.
   * @param theForeGroundColor Text color.
   * @param theFontSize font size.
   */

  public FreeTextGlassPane(Component theComponent, Color theForeGroundColor, int theFontSize)
  {
    itsForeGroundColor = theForeGroundColor;
    itsFontSize = theFontSize;
    if (getOwner() != null)
    {
      if (getOwner() != theComponent)
      {
        fireAction("CANCEL_EDIT");
      }
      else
      {
        fireAction("COMMIT_EDIT");
      }
    }
    setOwner(theComponent);
  }

  @Override
  public void focusLost(FocusEvent theE)
  {
    // Stops editing only when the shared editor exists but is hidden, so losing focus to a visible
    // shared editor does not end the edit.
    if (itsFreeTextEditor != null && !itsFreeTextEditor.isVisible())
    {
      fireAction("STOP_EDIT");
    }
  }

  @Override
  public void init(String theMouseModeName)
  {
    // The field's height follows the font size, so the default 75 gives a 250 by 75 preferred
    // size.
    m_editField = new FloatingTextField(0, itsForeGroundColor, itsFontSize);
    m_editField.setPreferredSize(new Dimension(250, itsFontSize));
    removeAll();
    setLayout(new GridLayout(1, 1));
    setSize(120, 25);
    add(m_editField);
    setBorder(new LineBorder(Color.lightGray, 2));
    // The pane listens to its own field for actions, keys and document changes, so typing reaches
    // keyReleased and the inherited handlers, which fire commands to the pane's listeners.
    m_editField.addActionListener(this);
    m_editField.addKeyListener(this);
    m_editField.getDocument().addDocumentListener(this);
    setLayout(null);
    setOpaque(true);
    setBackground(Color.black);
  }

  public int getFontSize()
  {
    return itsFontSize;
  }

  public void setFontSize(int theFontSize)
  {
    itsFontSize = theFontSize;
  }

  public Color getColor()
  {
    return itsForeGroundColor;
  }

  /**
   * Which class is built is fixed on the first call: "mouseModeText" gives a plain TextGlassPane,
   * any other mode a FreeTextGlassPane in white at size 75. Later calls reuse that instance
   * whatever mode they pass.
   */
  public static TextGlassPane getSharedTextEditor(Component theComponent, String theMouseMode)
  {
    if (itsFreeTextEditor == null)
    {
      m_logger.debug("new shared edtior...." + theMouseMode);
      if ("mouseModeText".equalsIgnoreCase(theMouseMode))
      {
        itsFreeTextEditor = new TextGlassPane();
      }
      else
      {
        itsFreeTextEditor = new FreeTextGlassPane(theComponent, Color.WHITE, 75);
      }
      itsFreeTextEditor.init(theMouseMode);
    }
    else if (itsFreeTextEditor.m_disposed)
    {
      // A disposed editor keeps its instance but is rebuilt by init before the flag is cleared.
      itsFreeTextEditor.init(theMouseMode);
      itsFreeTextEditor.m_disposed = false;
    }
    m_logger.debug("shared edtior...." + theMouseMode);

    if (itsFreeTextEditor.getOwner() != null)
    {
      if (itsFreeTextEditor.getOwner() != theComponent)
      {
        itsFreeTextEditor.fireAction("CANCEL_EDIT");
      }
      else
      {
        itsFreeTextEditor.fireAction("COMMIT_EDIT");
      }
    }
    itsFreeTextEditor.setOwner(theComponent);
    return itsFreeTextEditor;
  }

  public static boolean disposeActiveInstance(boolean commitChanges)
  {
    try
    {
      // Returns false when there is no editor. If dispose throws, it logs, returns false and keeps
      // the field set.
      if (itsFreeTextEditor == null)
      {
        return false;
      }
      itsFreeTextEditor.dispose(commitChanges);
      itsFreeTextEditor = null;
    }
    catch (Exception theException)
    {
      m_logger.warn("Failed in saving annotation" + theException);
      return false;
    }
    return true;
  }

  public static void disposeActiveInstance()
  {
    disposeActiveInstance(false);
  }

  private void handleKeyEvent(String keyCode)
  {
    if (keyCode.equalsIgnoreCase(BACKSPACE_KEY) || keyCode.equalsIgnoreCase(DELETE_KEY))
    {
      // Trimmed text of at most one character resets the popup bounds; six or more shrinks them by
      // 2 per deletion.
      if (m_editField.getText().trim().length() <= 1)
      {
        super.managePopUpBounds(254, PopupManagementOperation.RESET_TO_ORGINAL);
      }
      else if (m_editField.getText().trim().length() >= 6)
      {
        super.managePopUpBounds(2, PopupManagementOperation.DECREMENT);
      }
    }
    else if (!StringUtils.isNullOrEmpty(m_editField.getText()) && m_editField.getText().length() >= 6 && m_editField.getText().length() <= 10)
    {
      super.managePopUpBounds(40, PopupManagementOperation.INCREMENT);
    }
  }

  @Override
  public void keyReleased(KeyEvent keyEvent)
  {
    super.keyReleased(keyEvent);
    int keyCode = keyEvent.getKeyCode();
    String aKeyText = KeyEvent.getKeyText(keyCode);
    handleKeyEvent(aKeyText);
  }
}
