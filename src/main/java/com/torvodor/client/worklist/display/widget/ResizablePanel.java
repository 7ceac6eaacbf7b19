/*
 * Builds a column-header widget and turns mouse input on it into column resize, column
 * drag-and-drop and button actions. The header shows either an icon or the name in the header
 * font, on a gradient panel that also holds an indicator area and the Apply, Delete and Add
 * buttons. The panel never sets its own cursor: it passes the cursor it wants to the action
 * listener's updateCursor, and later handlers compare getCursor() against the shared cursors to
 * tell resize mode from drag mode. A press must come before a drag, because dragging reads the
 * size and point that the press stored. Each listener kind has one slot, which the add method
 * replaces and the remove method clears.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.CustomGradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Widget class having different functionality like column re-sizing,drag and drop columns.
 */
public class ResizablePanel extends JPanel {
  private static final long serialVersionUID = 4051779749155156734L;

  //The private Fields
  private Point itsPoint;

  /**
   * Size of the panel captured on mouse press; a resize drag computes the new width from it, not
   * from the current size.
   */
  private Dimension itsPanelDimension;

  public enum Action {
    ADDCOLUMN, APPLYCHANGES, ADD, DELETECOLUMN
  };

  private JButton itsAddButton = null;

  private JButton itsDeleteButton = null;

  private JButton itsApply = null;

  private static Cursor itsDefaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  private static Cursor itsResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

  /**
   * Drag mode is detected by comparing getCursor() with this exact instance, so the same static
   * cursor must be the one handed out and the one compared.
   */
  private static Cursor itsDragDropCursor = DragSource.DefaultCopyDrop;

  private ButtonActionListener itsButtonActionListener = new ButtonActionListener();

  private static final String ACTION_COLUMN_HEADER = "Actions";

  /**
   * Serves as the button edge length and as the width a resize must exceed before it is applied.
   */
  private static final int MINIMUM_WIDTH = 12;

  private static String DEFAULT_ADD_BUTTON_ICON = "columnheaderplus.png";

  private static String DEFAULT_REMOVE_BUTTON_ICON = "columnheaderminus.png";

  private static String DEFAULT_APPLY_BUTTON_ICON = "columnheaderapply.png";

  private static String DEFAULT_INDICATOR_BUTTON_ICON = "columnheaderindicator.png";

  private static Icon ADD_BUTTON_ICON = ImageLoader.getImageIcon(DEFAULT_ADD_BUTTON_ICON);

  private static Icon ADD_REMOVE_ICON = ImageLoader.getImageIcon(DEFAULT_REMOVE_BUTTON_ICON);

  private static Icon ADD_APPLY_ICON = ImageLoader.getImageIcon(DEFAULT_APPLY_BUTTON_ICON);

  private static Icon itsDefault_Indicator_Button_icon = ImageLoader
      .getImageIcon(DEFAULT_INDICATOR_BUTTON_ICON);

  private JLabel itsColumnLabel = WidgetFactory.getInstance().getJLabel();

  private JPanel itsIndicatorPanel = WidgetFactory.getInstance().getJPanel();

  /**
   * Static drop indicator shared by every header. A Swing component has only one parent, so adding
   * it to one header's indicator panel takes it out of any other.
   */
  private static JLabel itsLabel = WidgetFactory.getInstance().getJLabel();

  private String itsName;

  private Icon itsIcon;

  private PanelActionListener itsPanelActionListener;

  private PanelResizeListener itsPanelResizeListener;

  private PanelDragListener itsPanelDragListener;

  private PanelScrollEventListener itsPanelScrollEventListener;

  private boolean itsActiveState;

  /**
   * Last screen x seen while drag-scrolling. Zero means there is no earlier sample, so the first
   * drag event sends no scroll; a release in drag mode resets it.
   */
  private int itsPreviousMouseX;

  private ActionButtonMouseListener itsActionButtonMouseListener = new ActionButtonMouseListener();

  public ResizablePanel() {
    this("", null);
  }

  public ResizablePanel(String theName) {
    this(theName, null);
  }

  public ResizablePanel(Icon theIcon) {
    this("", theIcon);
  }

  /**
   * The name becomes the component name, and every notification sends that name. The Actions check
   * also reads it, so it must be set before initUI builds the buttons.
   */
  public ResizablePanel(String theName, Icon theIcon) {
    itsName = theName;
    itsIcon = theIcon;
    initUI();

    addMouseMotionListener(new ResizablePanelMouseMotionListener());
    addMouseListener(new ResizablePanelMouseListener());
    // Hides only the Apply button; setButtonsVisible does not touch Delete or Add.
    setButtonsVisible(false);
  }

  private void initUI() {

    Border aSCTitle = new EmptyBorder(0, 0, 0, 1);
    setBorder(aSCTitle);
    setLayout(new BorderLayout());

    if (!StringUtils.isNullOrEmpty(itsName)) {
      setName(itsName);
      setToolTipText(itsName);
    }
    itsLabel.setIcon(itsDefault_Indicator_Button_icon);
    CustomGradientPanel aCustomGradientPanel = new CustomGradientPanel(new BorderLayout());

    // Default : Show Icon, if there is no icon tied to the Column header, then show Black
    // text in the column header font
    if (itsIcon != null) {
      itsColumnLabel.setIcon(itsIcon);
    }
    else {
      itsColumnLabel.setText(itsName);
      String aColumnHeaderFont = "WD.font.columnheader";
      // If the key has no value the string is null, and Font.decode(null) falls back to a plain
      // 12-point Dialog font.
      aColumnHeaderFont = UIManager.getDefaults().getString(aColumnHeaderFont);
      itsColumnLabel.setFont(Font.decode(aColumnHeaderFont));
      itsColumnLabel.setForeground(Color.black);

    }

    String aForeGroundColor = "WD.font..color.columnheader";
    aForeGroundColor = UIManager.getDefaults().getString(aForeGroundColor);
    // This override runs whether or not an icon is set, and it replaces the black set in the
    // text-only branch.
    if (aForeGroundColor != null) {
      itsColumnLabel.setForeground(Color.decode(aForeGroundColor));
    }

    JPanel anActionButtonPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout());

    itsApply = new ColumnHeaderButton(ADD_APPLY_ICON, "Apply");
    itsDeleteButton = new ColumnHeaderButton(ADD_REMOVE_ICON, "Delete");
    itsAddButton = new ColumnHeaderButton(ADD_BUTTON_ICON, "Add Column");

    itsApply.addActionListener(itsButtonActionListener);
    itsDeleteButton.addActionListener(itsButtonActionListener);
    itsAddButton.addActionListener(itsButtonActionListener);

    itsApply.setName("Button_ColumnApplyButton");
    itsAddButton.setName("Button_ColumnAddButton");
    itsDeleteButton.setName("Button_ColumnRemoveButton");

    itsApply.addMouseListener(itsActionButtonMouseListener);
    itsDeleteButton.addMouseListener(itsActionButtonMouseListener);
    itsAddButton.addMouseListener(itsActionButtonMouseListener);

    anActionButtonPanel.add(itsApply);
    // A header named Actions, in any letter case, gets no Delete button, so it offers only Apply
    // and Add.
    if (!isActionColumnHeaderName()) {
      anActionButtonPanel.add(itsDeleteButton);
    }
    anActionButtonPanel.add(itsAddButton);

    itsIndicatorPanel.setLayout(new BorderLayout());
    aCustomGradientPanel.add(itsColumnLabel, BorderLayout.CENTER);
    aCustomGradientPanel.add(anActionButtonPanel, BorderLayout.EAST);
    aCustomGradientPanel.add(itsIndicatorPanel, BorderLayout.WEST);
    add(aCustomGradientPanel, BorderLayout.CENTER);

  }

  /**
   * Null is ignored rather than clearing the slot; use removePanelResizeListener to clear it.
   */
  public void addPanelResizeListener(PanelResizeListener theListener) {
    if (theListener != null) {
      itsPanelResizeListener = theListener;
    }
  }

  public void addPanelDragListener(PanelDragListener theListener) {
    if (theListener != null) {
      itsPanelDragListener = theListener;
    }
  }

  public void addPanelScrollEventListener(PanelScrollEventListener theListener) {
    if (theListener != null) {
      itsPanelScrollEventListener = theListener;
    }
  }

  public void addPanelActionListener(PanelActionListener theListener) {
    if (theListener != null) {
      itsPanelActionListener = theListener;
    }
  }

  public void removePanelResizeListener() {
    itsPanelResizeListener = null;
  }

  public void removePanelDragListener() {
    itsPanelDragListener = null;
  }

  public void removePanelScrollEventListener() {
    itsPanelScrollEventListener = null;
  }

  public void removePanelActionListener() {
    itsPanelActionListener = null;
  }

  /**
   * Forwards clicks on the header buttons to the panel action listener.
   */
  private class ButtonActionListener implements ActionListener {
    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent theEvent) {

      Object aSource = theEvent.getSource();
      // Routes by comparing the source with the three button fields; an event from any other
      // source does nothing.
      if (aSource.equals(itsAddButton)) {
        addNewPanel();
      }
      else if (aSource.equals(itsDeleteButton)) {
        deletePanel();
      }
      else if (aSource.equals(itsApply)) {
        applyChanges();
      }
    }

    private void applyChanges() {

      if (itsPanelActionListener != null) {
        // getName() here is the enclosing header's name, so the listener learns which column the
        // button belongs to.
        itsPanelActionListener.notify(Action.APPLYCHANGES, getName());
      }

    }

    private void deletePanel() {

      if (itsPanelActionListener != null) {
        itsPanelActionListener.notify(Action.DELETECOLUMN, getName());
      }

    }

    private void addNewPanel() {

      if (itsPanelActionListener != null) {
        itsPanelActionListener.notify(Action.ADD, getName());
      }

    }

  }

  /**
   * Entering a child button fires mouseExited on the header, which hides Apply; this listener
   * shows it again while the pointer is over any of the buttons.
   */
  private class ActionButtonMouseListener extends MouseAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent theMouseEvent) {
      setButtonsVisible(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent theMouseEvent) {
      setButtonsVisible(false);
    }
  }

  public static class ColumnHeaderButton extends JButton {
	private static final long serialVersionUID = 6545470448786327804L;
    private int itsWidth = MINIMUM_WIDTH;

    private int itsHeight = MINIMUM_WIDTH;

    /**
     * The preferred size is fixed at 12 by 12 through MINIMUM_WIDTH, and the hand cursor is set
     * here; setButtonCursor replaces it with the drag cursor once a drag enters the header.
     */
    ColumnHeaderButton(Icon theIcon, String theToolTip) {
      super(theIcon);
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);
      setOpaque(false);
      setButtonSize(new Dimension(itsWidth, itsHeight));
      setToolTip(theToolTip);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void setToolTip(String theToolTip) {
      setToolTipText(theToolTip);
    }

    private void setButtonSize(Dimension theDimension) {
      setPreferredSize(theDimension);
    }

  }

  /**
   * @param theVisible
   */
  protected void setButtonsVisible(boolean theVisible) {
    itsApply.setVisible(theVisible);
  }

  /**
   * Indicator which tracks the current panel(column).
   * 
   * @param theState
   */
  private void setActive(boolean theState) {
    itsActiveState = theState;
  }

  /**
   * @return isActive
   */
  public boolean isActive() {
    return itsActiveState;
  }

  //MouseListener implementation class

  private class ResizablePanelMouseListener implements MouseListener {

    /**
     * A click on the header body, outside the buttons, sends ADDCOLUMN, which is a different
     * action from the Add button's ADD.
     */
    public void mouseClicked(MouseEvent theMouseEvent) {
      if (itsPanelActionListener != null) {
        itsPanelActionListener.notify(Action.ADDCOLUMN, getName());
      }
    }

    public void mousePressed(MouseEvent theMouseEvent) {

      // Records the size and point at the press; mouseDragged uses both as the base for resizing.
      if (theMouseEvent.getSource() instanceof JPanel) {
        itsPanelDimension = ((JPanel) theMouseEvent.getSource()).getSize();
      }
      setPoint(theMouseEvent.getPoint());

    }

    public void mouseReleased(MouseEvent theMouseEvent) {
      // The drop happens only when a drag listener is set and the cursor is the drag-drop cursor.
      // It then restores the default cursor, removes the indicator, sets the label back to black
      // and resets the scroll sample.
      if (itsPanelDragListener != null && getCursor() == itsDragDropCursor) {
        if (itsPanelDragListener != null) {
          itsPanelDragListener.notifyDragTargetAndInitiateDragAction(getName());
        }
        if (itsPanelActionListener != null) {
          itsPanelActionListener.updateCursor(itsDefaultCursor);
        }
        itsIndicatorPanel.remove(itsLabel);
        itsColumnLabel.setForeground(Color.black);
        itsPreviousMouseX = 0;
      }
      // The one-pixel right border is put back after every release, in drag mode or not.
      Border aSCTitle = new EmptyBorder(0, 0, 0, 1);
      setBorder(aSCTitle);
    }

    public void mouseEntered(MouseEvent theMouseEvent) {
      setActive(true);
      // When a drag enters a header other than Actions, the indicator appears at the bottom of the
      // west area and the buttons take the drag cursor, so hovering them does not show the hand.
      if (getCursor() == itsDragDropCursor && !isActionColumnHeaderName()) {
        itsIndicatorPanel.add(itsLabel, BorderLayout.SOUTH);
        setButtonCursor(itsDragDropCursor);
      }
      setButtonsVisible(true);
    }

    public void mouseExited(MouseEvent theMouseEvent) {

      PointerInfo aMousePointer = MouseInfo.getPointerInfo();
      Point aMouseLocation = aMousePointer.getLocation();
      // mouseExited also fires when the pointer moves onto a child button. Checking the screen
      // bounds keeps the indicator while the pointer is still inside the header.
      if (!getRectangle().contains(aMouseLocation)) {
        itsIndicatorPanel.remove(itsLabel);
      }
      setButtonsVisible(false);
      setActive(false);
    }

  }

  //MouseMotionListener implementation class

  private class ResizablePanelMouseMotionListener implements MouseMotionListener {

    public void mouseDragged(MouseEvent theMouseEvent) {
      // The Actions column can be neither resized nor dragged.
      if (isActionColumnHeaderName()) {
        return;
      }

      if (theMouseEvent.getSource() instanceof JPanel) {
        Cursor aCursor = itsDefaultCursor;
        PointerInfo aMousePointer = MouseInfo.getPointerInfo();
        Point aMouseLocationOnScreen = aMousePointer.getLocation();
        if (getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
          aCursor = itsResizeCursor;
          Point aPoint = theMouseEvent.getPoint();

          // The width grows by how far the pointer moved right since the press. With width 100 and
          // press x 95, dragging to x 120 gives 100 - (95 - 120) = 125. Dragging to x 5 gives 10,
          // which is not above 12, so it is ignored.
          int aWidth = itsPanelDimension.width - (getPoint().x - aPoint.x);
          if (aWidth > MINIMUM_WIDTH) {
            Dimension aDimension = new Dimension(aWidth, itsPanelDimension.height);
            setPreferredSize(aDimension);
            if (itsPanelResizeListener != null) {
              itsPanelResizeListener.notifyResizeAction(getName(), aWidth);
            }
          }
          // Revalidates even when the width was rejected; the preferred size stays at the last
          // accepted value.
          revalidate();
        }
        else {
          //Drag & Drop activate 
          aCursor = itsDragDropCursor;
          // White label text marks the column being dragged; a release in drag mode turns it back
          // to black.
          itsColumnLabel.setForeground(Color.white);
          if (itsPanelScrollEventListener != null) {
            // Sends the screen-x change since the last drag event. With a previous x of 500 and a
            // current x of 512, the listener gets 12.
            if (itsPreviousMouseX != 0) {
              int aMouseMovement = aMouseLocationOnScreen.x - itsPreviousMouseX;
              itsPanelScrollEventListener.notifyScrollEvent(aMouseMovement);
            }
            itsPreviousMouseX = aMouseLocationOnScreen.x;
          }
        }
        if (itsPanelActionListener != null) {
          itsPanelActionListener.updateCursor(aCursor);
        }
      }
    }

    public void mouseMoved(MouseEvent theMouseEvent) {
      Cursor aCursor = itsDefaultCursor;
      if (theMouseEvent.getSource() instanceof JPanel) {
        // Once in drag mode, moving keeps the drag cursor, so the resize strip is not checked.
        if (getCursor() == itsDragDropCursor) {
          aCursor = itsDragDropCursor;
        }
        else {
          Point aLocationOnScreen = getLocationOnScreen();
          // The resize hotspot is the rightmost 7 pixels, in screen coordinates. A 100-wide header
          // at screen x 200 gives x 293 to 299, since Rectangle.contains excludes the right edge.
          Rectangle aResizableRectangle = new Rectangle(aLocationOnScreen.x + (getWidth() - 7),
              aLocationOnScreen.y, 7, getHeight());
          PointerInfo aMousePointer = MouseInfo.getPointerInfo();
          Point aMouseLocationOnScreen = aMousePointer.getLocation();

          if (aResizableRectangle.contains(aMouseLocationOnScreen)) {
            aCursor = itsResizeCursor;
          }
        }
      }
      // Sends a cursor on every move; it is the default unless the pointer is in the strip or a
      // drag is running, which ends resize mode once the pointer leaves the strip.
      if (itsPanelActionListener != null) {
        itsPanelActionListener.updateCursor(aCursor);
      }
    }

  }

  /**
   * Screen bounds of the header, compared with MouseInfo screen coordinates in mouseExited.
   */
  private Rectangle getRectangle() {
    Point aPoint = getLocationOnScreen();
    Rectangle aRectangle = new Rectangle(aPoint.x, aPoint.y, getWidth(), getHeight());
    return aRectangle;
  }

  private void setButtonCursor(Cursor theCursor) {

    itsApply.setCursor(theCursor);
    itsDeleteButton.setCursor(theCursor);
    itsAddButton.setCursor(theCursor);

  }

  public interface PanelActionListener {
    void notify(Action theAction, String theName);

    void updateCursor(Cursor theCursor);
  }

  public interface PanelResizeListener {
    void notifyResizeAction(String theName, int theWidth);
  }

  public interface PanelScrollEventListener {
    void notifyScrollEvent(int theMovement);
  }

  public interface PanelDragListener {
    void notifyDragTargetAndInitiateDragAction(String theName);
  }

  private void setPoint(Point thePoint) {
    itsPoint = thePoint;
  }

  private Point getPoint() {
    return itsPoint;
  }

  private boolean isActionColumnHeaderName() {
    // A null name compares as false, so an unnamed header keeps Delete and can be dragged.
    return ACTION_COLUMN_HEADER.equalsIgnoreCase(getName());
  }
}
/**
 * 
 * <p/>
 * DEPENDENCIES: <br/>
 * com.torvodor.viewer.synth.images.ImageLoader <br/>
 * 
 */
