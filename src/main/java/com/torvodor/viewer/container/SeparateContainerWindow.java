/*
 * Shows a StudyWindow as the content pane of its own JDialog, owned by the container's current
 * frame. init() builds the dialog, replaces any earlier dialog kept for the same
 * StudyWindowManager, applies saved bounds, and registers for primary-study, screen-mode and
 * presentation changes. A primary-study or presentation change disposes the dialog along with its
 * study window. A screen-mode change instead builds a replacement dialog on the new frame, tells
 * the reinitialized listeners about it, and then disposes this one while keeping the study window.
 * While position saving is on, every move or resize writes the dialog's bounds to local
 * preferences.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Dialog container used to display a separate study view window.
 * 
 */

public class SeparateContainerWindow implements ImageViewerContainer.FullScreenListener, StudyManager.PrimaryStudyChangedListener,
														StudyWindowManager.StudyPresentationChangeListener {
	/**
	 * Listeners are told when a screen-mode change replaces this wrapper with a new instance, so
	 * that they can switch to it.
	 */
	private ArrayList<SeparateContainerWindowReinitializedListener> itsSeparateContainerWindowReinitializedList = 
      new ArrayList<SeparateContainerWindowReinitializedListener>();
	
  public void addSeparateContainerWindowReinitialized(SeparateContainerWindowReinitializedListener listener) {
    synchronized (itsSeparateContainerWindowReinitializedList) {
      // Duplicate registrations are caught only when assertions are enabled.
      assert itsSeparateContainerWindowReinitializedList.contains(listener) != true;
      itsSeparateContainerWindowReinitializedList.add(listener);
    }
  }
  
  public void removeSeparateContainerWindowReinitialized(SeparateContainerWindowReinitializedListener listener) {
    synchronized (itsSeparateContainerWindowReinitializedList) {
      assert itsSeparateContainerWindowReinitializedList.contains(listener) == true;
      itsSeparateContainerWindowReinitializedList.remove(listener);
    }
  }
	
	private void notifySeparateContainerWindowReinitialized(SeparateContainerWindow newSeparateContainerWindow) {
    // The list is copied under the lock and the listeners are called outside it, so a listener may
    // add or remove listeners during notification. An exception from one listener is printed, and
    // the rest are still called.
    ArrayList<SeparateContainerWindowReinitializedListener> copyOfChildren = null;
    synchronized (itsSeparateContainerWindowReinitializedList) {
      copyOfChildren = new ArrayList<SeparateContainerWindowReinitializedListener>(itsSeparateContainerWindowReinitializedList.size());
      copyOfChildren.addAll(itsSeparateContainerWindowReinitializedList);
    }
    for (int i = 0; i < copyOfChildren.size(); ++i) {
      SeparateContainerWindowReinitializedListener listener = copyOfChildren.get(i);
      try {
        listener.newSeparateContainerWindow(newSeparateContainerWindow);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
	}

	
	// -- Static member --------------------------
	private static final Dimension MINIMUM_WINDOW_SIZE = new Dimension(400, 200);
	final private static Logger m_logger = Logger.getLogger(SeparateContainerWindow.class);
	
	// -- Instance members ------------------------
	private StudyWindow m_parentStudyWindow;
	/**
	 * Static map shared by all instances, holding at most one reusable dialog per
	 * StudyWindowManager. Entries are added in init() when reuse is requested and removed by
	 * disposeWindow() or by a later reuse.
	 */
	private static HashMap<StudyWindowManager,JDialog> m_reuseComponentReference = 
			 new HashMap<StudyWindowManager,JDialog>(4);
	private JDialog m_dialogContainer;
	private MyWindowListener m_myWindowListener;
	/**
	 * When true, saved preference bounds are applied in init(), and moves and resizes are written
	 * back under m_dialogRectPref.
	 */
	private boolean m_SavePosition = false;
  /**
   * Chooses whether closing the dialog disposes everything or only hides the dialog and the study
   * window.
   */
  private boolean m_disposeOnClose = true;
	private MyComponentListener m_mydialogComponentListener;
	private String m_dialogRectPref;

	@Override
	public void primaryStudyChanged(Study newPrimaryStudy) {
		disposeWindow();
	}
	
	@Override
	public void disposeCurrentPresentation() {
		disposeWindow();
	}
	
	/**
	 * The work runs at once on the event dispatch thread, or is queued there otherwise. It drops
	 * the reuse entry for the owning manager and then disposes with the study window destroyed.
	 */
	private void disposeWindow() {
	  m_logger.debug("disposeWindow: enter (outside run)");
	  Runnable aRunnable = new Runnable() {
      public void run() {
        m_logger.debug("disposeWindow: enter");
        if (m_parentStudyWindow == null) {
          m_logger.warn("disposeWindow: null parent StudyWindow pointer");
        }
        else {
          m_reuseComponentReference.remove(m_parentStudyWindow.getOwner());
        }
        dispose(true);
        m_logger.debug("disposeWindow: exit");
      }
    };
    if (SwingUtilities.isEventDispatchThread())
      aRunnable.run();
    else
      SwingUtilities.invokeLater(aRunnable);
	  m_logger.debug("disposeWindow: exit (outside run)");
	}
	
	@Override
	public void screenViewingModeChanged(boolean fullScreenMode) {
		// The replacement keeps this dialog's size, location, title, preference key, close
		// behaviour and visibility, but is neither reused, position-saving nor modal. It is
		// announced before this instance is disposed with false, so the shared study window
		// survives.
		JFrame newParentFrame = m_parentStudyWindow.getOwner().getOwner().getOwner().getCurrentFrame();
		SeparateContainerWindow theNewSeparateContainerWindow = new SeparateContainerWindow(m_parentStudyWindow, 
		    newParentFrame, m_dialogContainer.getSize(), m_dialogContainer.getLocation(), m_dialogContainer.getTitle(), 
		    getDialogRectPref(), m_disposeOnClose, m_dialogContainer.isVisible());
		notifySeparateContainerWindowReinitialized(theNewSeparateContainerWindow);
		dispose(false);
	}
	
	public SeparateContainerWindow(StudyWindow selectedPanel, Dimension size, Point initialPoint, boolean reuse, String windowTitle) 
	{    
    // Uses reuse for both the reuse and save-position flags, the "separateSeriesWindow" preference
    // key, dispose on close, and a visible, non-modal dialog.
    init(selectedPanel, selectedPanel.getOwner().getOwner().getOwner().getCurrentFrame(), size, initialPoint, 
         reuse, reuse, windowTitle, "separateSeriesWindow", true, true, false);
	}
	
  //User Must pass the size property name
  public SeparateContainerWindow(StudyWindow selectedPanel, Dimension size, Point initialPoint, boolean reuse, 
                                 boolean savePosition, String windowTitle, String dialogRectPref) 
  {    
    init(selectedPanel, selectedPanel.getOwner().getOwner().getOwner().getCurrentFrame(), size, initialPoint, 
         reuse, savePosition, windowTitle, dialogRectPref, true, true, false);
  }
  
  //User Must pass the size property name
  public SeparateContainerWindow(StudyWindow selectedPanel, Dimension size, Point initialPoint, boolean reuse, 
                                 boolean savePosition, String windowTitle, String dialogRectPref, boolean disposeOnClose) 
  {    
    init(selectedPanel, selectedPanel.getOwner().getOwner().getOwner().getCurrentFrame(), size, initialPoint, 
        reuse, savePosition, windowTitle, dialogRectPref, disposeOnClose, true, false);
  }
  
  public SeparateContainerWindow(StudyWindow selectedPanel, Dimension size, Point initialPoint, boolean reuse, 
      boolean savePosition, String windowTitle, String dialogRectPref, boolean disposeOnClose, boolean isModal) 
	{    
	  init(selectedPanel, selectedPanel.getOwner().getOwner().getOwner().getCurrentFrame(), size, initialPoint, 
			  reuse, savePosition, windowTitle, dialogRectPref, disposeOnClose, true, isModal);
	}
  
  /**
   * Used only by screenViewingModeChanged() to rebuild the dialog on a different frame.
   */
  private SeparateContainerWindow(StudyWindow selectedPanel, JFrame parentFrame, Dimension size, Point location, 
                                  String title, String dialogRectPref, boolean disposeOnClose, boolean isVisible) 
  {    
    init(selectedPanel, parentFrame, size, location, false, false, title, dialogRectPref, disposeOnClose, isVisible, false);
  }
  
  private String getDialogRectPref(){
	  return m_dialogRectPref;
  }
	
	public boolean isVisible() {
		return m_dialogContainer.isVisible();
	}
	
	public StudyWindow getStudyWindow()
	{ 
	  return m_parentStudyWindow;
	}
	
	protected JDialog getDialogWindow() {
		return m_dialogContainer;
	}
	
	  public void setVisible(boolean isVisible)
	  {
	    // Shows or hides the dialog and the wrapped study window together.
	    m_dialogContainer.setVisible(isVisible);
	    m_parentStudyWindow.setVisible(isVisible);
	  }
	  
	private void init(StudyWindow selectedPanel, JFrame parentFrame, Dimension size, Point location, 
		boolean reuse, boolean savePosition, String title, String dialogRectPref, boolean disposeOnClose, boolean isVisible, boolean isModal) {
	    assert selectedPanel != null;
	    
	    m_parentStudyWindow = selectedPanel;
	    m_dialogRectPref = dialogRectPref;
	    m_disposeOnClose = disposeOnClose;
	    m_parentStudyWindow.setFloatingParentContainer(this);

	    Rectangle rect = null;
	    // Saved bounds are looked up only when a preference key is given, and they are applied
	    // below only if savePosition is set.
	    if (m_dialogRectPref != null) {
	      rect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle(m_dialogRectPref, null);
	    }
	    
	    m_SavePosition = savePosition;
	    // only one instance allowed
	    if (reuse)
	    {
	    	// A dialog left over for the same manager is hidden and disposed. Its bounds replace
	    	// the preference bounds, so with savePosition set the new dialog takes the old one's
	    	// place.
	    	JDialog componentToReuse = m_reuseComponentReference.get(m_parentStudyWindow.getOwner());
	    	if (componentToReuse != null)
	    	{
	    		rect = componentToReuse.getBounds();
	    	    m_reuseComponentReference.remove(m_parentStudyWindow.getOwner());
				componentToReuse.setVisible(false);
	    		componentToReuse.dispose();
	    	}
	    }
	    m_dialogContainer = new JDialog(parentFrame);
		if (isModal) {
		  m_dialogContainer.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		}
	    m_dialogContainer.setMinimumSize(MINIMUM_WINDOW_SIZE);
	    
	    if (reuse)
	    	m_reuseComponentReference.put(m_parentStudyWindow.getOwner(),m_dialogContainer);
	    
	    m_dialogContainer.setContentPane(m_parentStudyWindow);
	    m_dialogContainer.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Saved bounds such as (100,50,800,600) replace the given location and size; without them,
		// location and size come straight from the caller.
		if (rect != null && m_SavePosition)
		{
			m_dialogContainer.setBounds(rect);
		} else
		{
			m_dialogContainer.setLocation(location);
			m_dialogContainer.setSize(size);
		}

	    // dispose() undoes these three registrations; once it has run, the wrapper no longer
	    // reacts to study or screen changes.
	    m_parentStudyWindow.getStudyManager().addPrimaryStudyChangeListener(this);
	    m_parentStudyWindow.getImageViewerContainer().addScreenViewChangeListener(this);
	    m_parentStudyWindow.getOwner().addStudyPresentationChangeListener(this);
	    
	    m_logger.debug("init: " + m_parentStudyWindow.toString() + ":" + title);
	    m_myWindowListener = new MyWindowListener();
	    m_mydialogComponentListener = new MyComponentListener(m_dialogRectPref);
	    m_dialogContainer.addWindowListener(m_myWindowListener);
	    m_dialogContainer.addComponentListener(m_mydialogComponentListener);
	    m_dialogContainer.setTitle(title);
		// The dialog is shown only after its listeners are attached, so windowOpened is handled by
		// MyWindowListener.
		m_dialogContainer.setVisible(isVisible);
	}
	
  public synchronized void dispose(boolean theDestroyParentStudyWindow)
  {
	// Once the dialog has been disposed, m_dialogContainer is null, so later calls do nothing.
	if (m_dialogContainer != null) {
		m_dialogContainer.setVisible(false);
		m_dialogContainer.removeWindowListener(m_myWindowListener);
		m_dialogContainer.removeComponentListener(m_mydialogComponentListener);
		m_parentStudyWindow.getImageViewerContainer().removeScreenViewChangeListener(this);
		m_parentStudyWindow.getStudyManager().removePrimaryStudyChangeListener(this);
		m_parentStudyWindow.getOwner().removeStudyPresentationChangeListener(this);
		
		if (theDestroyParentStudyWindow)
		    m_parentStudyWindow.getOwner().destroyFloatbleStudyWindow(m_parentStudyWindow);
		m_dialogContainer.removeAll();
		m_dialogContainer.dispose();
		m_dialogContainer=null;
		m_mydialogComponentListener=null;
		m_myWindowListener=null;
		m_parentStudyWindow = null;
	}
  }
	
  public synchronized void setTitle(String title) {
	  if (m_dialogContainer != null) 
		  m_dialogContainer.setTitle(title);
  }
  
  class MyWindowListener extends WindowAdapter {
    public void windowOpened(WindowEvent e) {
    	// Calls this wrapper's setVisible(true), which also shows the study window, and then
    	// focuses and selects the first image window of the manager's first study window. That
    	// selection itself is skipped unless this container is the selected one.
    	setVisible(true);
    	
        StudyWindowManager itsStudyWindowManager = 
                m_parentStudyWindow.getOwner();
        if (itsStudyWindowManager != null && itsStudyWindowManager.getFirstStudyWindow() != null
                 && itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow() != null)
        {
              itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow().grabFocus();
              itsStudyWindowManager.getFirstStudyWindow().getFirstImageWindow().setSelected(true);        
        }

    }
  
    public void windowClosing(WindowEvent e) {
      // With dispose-on-close off, the dialog and the study window are only hidden and can be
      // shown again through setVisible(true).
      if (m_disposeOnClose) {
        dispose(true);
      }
      else {
        m_dialogContainer.setVisible(false);
        m_parentStudyWindow.setVisible(false);
      }
    }
  }
  class MyComponentListener extends ComponentAdapter {
	  private String m_preferenceName;
	  MyComponentListener(String preferenceName) {
		  m_preferenceName = preferenceName;
	  }
    @Override
    public void componentResized(ComponentEvent e)
    {
      // The full bounds are stored on every resize and move, so the preference always holds the
      // latest position and size.
      if (m_SavePosition)
		PreferenceManager.getInstance().setLocalPreference(m_preferenceName, m_dialogContainer.getBounds());
    }    
    @Override
    public void componentMoved(ComponentEvent e)
    {
      if (m_SavePosition)
        PreferenceManager.getInstance().setLocalPreference(m_preferenceName, m_dialogContainer.getBounds());
    }
  }
  
  public interface SeparateContainerWindowReinitializedListener
  {
	  void newSeparateContainerWindow(SeparateContainerWindow newWindow);
  }
}
