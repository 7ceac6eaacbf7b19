/*
 * An abstract Swing panel that tracks its own selected state, turns mouse events on itself into
 * selection requests for one registered SelectionListener, and can pin its minimum size and paint
 * a yellow drop-target border. Study, full-screen and mouse-mode queries all go through the
 * subclass's getImageViewerContainer(). The constructor installs the panel's mouse listener, and
 * dispose() removes it again. One static field, shared by every instance, remembers the panel the
 * mouse entered while a button was held. A button release is routed to that panel, so a drag that
 * crosses panels selects the panel where it ended.
 */
package com.torvodor.viewer.container;

import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.ImageViewerContainerState;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.SwingInvoker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class SelectedPanel 
extends ReferenceCountedJPanel
implements ImageViewerContainerState
{
  private static final long serialVersionUID = 2386783768310772211L;
  final private static Logger m_logger    = Logger.getLogger(SelectedPanel.class);
  
  /**
   * Copy of the minimum size taken before lockSize(true) pins the minimum, so that lockSize(false)
   * can restore it.
   */
  private Dimension m_minimumSize;
  private boolean   m_sizeIsLocked = false;
  private boolean   m_dropHighlight = false;
  /**
   * Read back through getShowFusionTarget(); unlike the drop border, setting it does not trigger a
   * repaint.
   */
  protected boolean m_renderFusionDropTarget = false;
  
  /**
   * Created and added by the constructor and removed by dispose(); finalize() logs a leak warning
   * if it is still set.
   */
  private                MouseListener m_topLevelSelectedPanelmouseListener = null;

  @Override
  abstract public ImageViewerContainer getImageViewerContainer();
  @Override
  public StudyManager getStudyManager()
  {
    return getImageViewerContainer().getStudyManager();
  }
  @Override
  public boolean isFullScreenMode()
  {
    return getImageViewerContainer().isFullScreenMode();
  }
  @Override
  public MouseModeManager getMouseModeManager()
  {
    return getImageViewerContainer().getMouseModeManager();
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    // finalize() only warns and clears state left over when removeSelectionListener() or dispose()
    // was never called.
    if (m_selectionListener != null) {
      m_logger.warn(
          "finailize() has detected that m_selectionListener was not properly released:" +  
              this.getClass().getSimpleName());
      m_selectionListener = null;
    }
    
    if (m_topLevelSelectedPanelmouseListener != null) {
      m_logger.warn("finalize: possible resource leaks");
      removeMouseListener(m_topLevelSelectedPanelmouseListener);
      m_topLevelSelectedPanelmouseListener = null;
    }
    
    super.finalize();
  }
  
  @Override
  protected void dispose()
  {
    if (m_topLevelSelectedPanelmouseListener != null) {
      // A call off the event dispatch thread logs a warning and a stack trace, but the listener is
      // still removed.
      if (!SwingInvoker.isEventDispatchThread()) {
        m_logger.warn("dispose() called from non AWT Event Thread");
        Thread.dumpStack();
      }
      removeMouseListener(m_topLevelSelectedPanelmouseListener);
      m_topLevelSelectedPanelmouseListener = null;
    }
    // dispose() sets the window number to -1; a fresh panel starts at 0.
    m_windowID  = -1;
  }
  
  //constructor
  public SelectedPanel() 
  {
    setLayout(new BorderLayout());
    
    m_topLevelSelectedPanelmouseListener = new SelectedPanelMouseListener(this);
    addMouseListener(m_topLevelSelectedPanelmouseListener);
    
    setMinimumSize(new Dimension(275,275));
    // Keeps a separate copy of the 275x275 minimum, which lockSize(false) restores.
    m_minimumSize = new Dimension( getMinimumSize() );
    m_sizeIsLocked = false;
  }
  
  /**
   * Returns null once dispose() has run.
   */
  protected MouseListener getSuperClassMouseListener()
  {
    return m_topLevelSelectedPanelmouseListener;
  }
  
  /**
   * Sets the selection state of this instance, true if selected and false if not
   * @param theState boolean representing the selected state of this instance
   */
  abstract protected void setSelectedState(boolean theState);

  /**
   * Sets the selection state of this instance, true if selected and false if not
   * @param theState boolean representing the selected state of this instance
   */
  public void setSelected(boolean theState) {
    // Any change is ignored unless this panel's container is the globally selected one.
    if (getImageViewerContainer() != ImageViewerContainer.getSelectedImageViewerContainer()) {
      m_logger.debug("setSelected: ImageViewerContainer is not currently active / selected");
      return;
    }
    if (this instanceof ImageWindow) {
      ImageWindow aImagewindow = (ImageWindow) this;      
      aImagewindow.requestFocusInWindow();
      // An image window whose study window is not floatable is not selected while the container's
      // current frame lacks focus. Focus is still requested above before this check.
      if(aImagewindow.getOwner().getOwner().getOwner().getOwner().isFloatableStudyWindow() == false) {
          if (getImageViewerContainer().getCurrentFrame().isFocused() == false) {
            m_logger.debug("setSelected: top level frame is not focused.. skipping");
            return;
          }
      }
    }
    // The subclass hook runs only when the state actually changes. m_selected is updated after the
    // hook, so during the hook isSelected() still reports the old state.
    if (m_selected != theState) { // state changed
        setSelectedState(theState); // setSelectedState of derived classes  
        m_selected = theState;   
    }

    // Focus is grabbed on every call with true, even when the panel was already selected.
    if (theState && (this instanceof ImageWindow || this instanceof TitleButtonBar))
    {
        grabFocus();
        requestFocusInWindow();
    }
  }
  
  private boolean m_selected;
  public  boolean isSelected() {
    return m_selected;
  }
  
  // -- implements selection listener --

  private SelectionListener m_selectionListener = null;

  public synchronized void addSelectionListener(SelectionListener l) {
      // Holds a single listener; adding a second one trips the assertion when assertions are
      // enabled.
      assert m_selectionListener == null;
      m_selectionListener = l;
  }
 
  public synchronized void removeSelectionListener(SelectionListener l) {
      // The listener is cleared even when the argument does not match it; a mismatch is only
      // logged.
      if (Objects.equals(l, m_selectionListener) == false) {
        m_logger.warn("removeSelectionListener: assertion error");
        m_logger.warn(l.toString());
      }
      m_selectionListener = null;
  }
  
  // -- provide same selection features  as Window--
   
  private int  m_windowID = 0; //default
  public void  setWindowNumber(int i) { m_windowID = i; }
  public int   getWindowNumber()        { return m_windowID; }
  
  // -- SelectionListener event interface --
  
  public static enum EventType {
    MOUSE_PRESSED,
    MOUSE_RELEASED, 
    MOUSE_ENTERED,
    MOUSE_EXITED
  };
  
  public interface SelectionListener {
    void panelSelected(SelectedPanel selectedPanel, EventType eventType);
  }
  
  public void requestSelection(SelectedPanel selectedPanel, EventType theEventType) {
      // Does nothing while no listener is registered; the one-argument overload passes a null
      // event type.
      if (m_selectionListener != null) m_selectionListener.panelSelected(selectedPanel, theEventType);
  }
  
  public void requestSelection(SelectedPanel selectedPanel) {
      requestSelection(selectedPanel, null); 
  }
  
  /**
   * Static, so it is shared by all panels. It is set when the mouse enters a panel with a button
   * held and cleared when it enters one with no button held.
   */
  private static SelectedPanel m_lastMouseEnteredWindow = null;
  
  class SelectedPanelMouseListener extends MouseAdapter {
    SelectedPanel m_parent;
    SelectedPanelMouseListener(SelectedPanel parent) {
      m_parent = parent;
    }
      
    public void mousePressed(MouseEvent mouseEvent) {
        requestSelection(m_parent, EventType.MOUSE_PRESSED);
    }  
    public void mouseReleased(MouseEvent mouseEvent) {
      // The release is reported for the panel last entered during a drag, not for m_parent; with
      // no remembered panel nothing is reported.
      if (m_lastMouseEnteredWindow != null) 
        m_lastMouseEnteredWindow.requestSelection(m_lastMouseEnteredWindow, EventType.MOUSE_RELEASED);
    }  
    public void mouseEntered(MouseEvent mouseEvent) {
      final int mouseDownMask = MouseEvent.BUTTON1_DOWN_MASK | 
                                MouseEvent.BUTTON2_DOWN_MASK | 
                                MouseEvent.BUTTON3_DOWN_MASK;
      // Only a plain hover requests selection. Entering with button 1, 2 or 3 down just remembers
      // the panel for the later release.
      if ((mouseEvent.getModifiersEx() & mouseDownMask) == 0) {
        requestSelection(m_parent, EventType.MOUSE_ENTERED);
        m_lastMouseEnteredWindow=null;
      }
      else
        m_lastMouseEnteredWindow = m_parent;
    }  
    public void mouseExited(MouseEvent mouseEvent) {
       // Exit requests carry a null panel, so the listener gets only the event type.
       requestSelection(null, EventType.MOUSE_EXITED);
    }  
  }
  
  // --- Set Locked Modes ----
  
  public void lockSize(boolean lockIt) {
    if (lockIt) {
      if (m_sizeIsLocked) {
        m_logger.warn("lockSize: Component already locked");
      }        
      // Saves the current minimum, then pins the minimum to the current size so layouts cannot
      // shrink the panel below it.
      m_minimumSize = new Dimension(getMinimumSize());
      setMinimumSize(getSize());
    }
    else {
      setMinimumSize(m_minimumSize);
    }
    m_sizeIsLocked = lockIt;
  }
  
  public void setDropTargetBorder(boolean highlightState)  {
    m_dropHighlight = highlightState;
    repaint();
  }
  
  public void setFusionDropTarget(boolean bRenderFusionDropTarget)
  {
    m_renderFusionDropTarget = bRenderFusionDropTarget;
  }
  
  public boolean getShowFusionTarget()
  {
    return m_renderFusionDropTarget;
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    // Four nested one-pixel rectangles, drawn after the children, form a 4-pixel yellow frame; for
    // a 100x80 panel the innermost one is drawn at (3,3) with width 94 and height 74.
    if (m_dropHighlight) {
      Dimension size = getSize();
      g.setColor(Color.YELLOW);
      g.drawRect(0, 0, size.width,   size.height);
      g.drawRect(1, 1, size.width-2, size.height-2);
      g.drawRect(2, 2, size.width-4, size.height-4);      
      g.drawRect(3, 3, size.width-6, size.height-6);      
    }
    // The handlePaintRequest() hook runs after every paint, but only when the application was
    // started with the automationMode argument.
    if (ViewerApplication.isArgumentPresent("automationMode"))
      handlePaintRequest();
  }
  
  //virtual function
  protected void handlePaintRequest() {
    
  }
  
  @Override
  abstract public String toString();
}
