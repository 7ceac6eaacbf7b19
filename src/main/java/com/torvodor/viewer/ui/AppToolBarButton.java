/*
 * Toggle buttons for a toolbar that paint their own rounded background and outline instead of the
 * look-and-feel content area. Each constructor turns off content-area fill, focus and the default
 * border and attaches a MouseTracker, whose hover flag paintBorder reads to pick the outline
 * colour, while isSelected picks the fill colour in paintComponent. A description comes from the
 * action command or from the action's short description, and a CommandAdapter can be attached and
 * read back.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.command.CommandAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Class that provides for a consistent look and feel for toolbar buttons in the application
 * The buttons are standard to starts with and then implement a rollover effect 
 * around the button instead
 */
public class AppToolBarButton extends JToggleButton
{
  private static final long serialVersionUID = -1731708033325346623L;

  /**
   * Fill colours are chosen by selection state in paintComponent, and outline colours by hover
   * state in paintBorder.
   */
  private static final Color SELECTEDBUTTONCOLOR      = Color.DARK_GRAY;
  private static final Color NORMALBUTTONCOLOR        = Color.GRAY;
  private static final Color MOUSEOVERBORDERCOLOR     = Color.LIGHT_GRAY;
  private static final Color NORMALBUTTONBORDERCOLOR  = Color.DARK_GRAY;
  
  private CommandAdapter itsCommandAdapter;
  
  /**
   * Package-visible hover flag written only by MouseTracker; setting it does not repaint the
   * button, so the new outline colour shows on the next paint of the border.
   */
  boolean isMouseOver = false;
  
  private String itsDescription;
  
  /**
   * getDescription
   *
   * @return String
   */
  public String getDescription()
  {
    return this.itsDescription;
  }
  
  /**
   * Constructor
   */
  public AppToolBarButton(Icon theIcon, String theActionCommad)
  {
    // Passes a null tooltip, so no tooltip is shown for buttons built this way.
    this(theIcon, theActionCommad, null);
  }
  
  /**
   * Constructor
   */
  public AppToolBarButton(Icon theIcon, String theActionCommand, String theToolTipText)
  {
    super(theIcon);
    this.setActionCommand(theActionCommand);
    this.addMouseListener(new MouseTracker());
    this.setRolloverEnabled(true);
    this.setToolTipText(theToolTipText);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Content fill is turned off so the rounded rectangle painted in paintComponent is not covered
    // by the look-and-feel background; the 3-pixel empty border leaves room between the icon and
    // the drawn outline.
    setContentAreaFilled(false);
    setFocusable(false);
    setBorder(new EmptyBorder(3, 3, 3, 3));
    this.itsDescription = theActionCommand;
  }

  public AppToolBarButton(AbstractAction theAction)
  {
    super(theAction);
    this.addMouseListener(new MouseTracker());
    this.setRolloverEnabled(true);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setContentAreaFilled(false);
    setFocusable(false);
    setBorder(new EmptyBorder(3, 3, 3, 3));
    // A null action leaves the description null, and an action without a short description also
    // yields null.
    if(theAction != null)
    {
      Object aDescription = theAction.getValue(Action.SHORT_DESCRIPTION);
      this.itsDescription = aDescription != null ? aDescription.toString() : null;
    }
  }

  
  class MouseTracker extends MouseAdapter
  {
    /**
     * mouseEntered
     *
     * @param theEvent MouseEvent
     */
    public void mouseEntered(MouseEvent theEvent)
    {
      AppToolBarButton.this.isMouseOver = true;
    }
    
    public void mouseExited(MouseEvent e)
    {
      AppToolBarButton.this.isMouseOver = false;
    }
  }
  /**
   * setCommandAdapter
   *
   * @param theCommandInterface CommandAdapter
   */
  public void setCommandAdapter(CommandAdapter theCommandInterface)
  {
    this.itsCommandAdapter = theCommandInterface;
  }
  
  /**
   * getCommandAdapter
   *
   * @return CommandAdapter
   */
  public CommandAdapter getCommandAdapter()
  {
    return this.itsCommandAdapter;
  }

  /**
   * paintComponent
   *
   * @param g Graphics
   */
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2D = (Graphics2D)g;
    
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    Color normalColor = SELECTEDBUTTONCOLOR;
    if(this.isSelected())
      normalColor = NORMALBUTTONCOLOR;
      
    g2D.setColor(normalColor);
    // The rounded rectangle is filled first so that super.paintComponent paints the icon and text
    // on top of it.
    g2D.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 10, 10);
    super.paintComponent(g);
  }

  /**
   * paintBorder
   *
   * @param g Graphics
   */
  protected void paintBorder(Graphics g)
  {
    Graphics2D g2D = (Graphics2D)g;
    
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    Color normalColor = NORMALBUTTONBORDERCOLOR;
    if(this.isMouseOver)
      normalColor = MOUSEOVERBORDERCOLOR;
      
    g2D.setColor(normalColor);
    // Width and height are reduced by one so the one-pixel outline lies inside the component
    // bounds rather than being clipped at the right and bottom edges.
    g2D.drawRoundRect(0, 0, this.getWidth()-1, this.getHeight()-1, 8, 8);
  }

}
