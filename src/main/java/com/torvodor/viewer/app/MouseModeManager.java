/*
 * Keeps a registry of MouseModeSet objects and a list of mode-change listeners, and pushes mode
 * changes out to them. Each broadcast method copies the registry and walks the copy, so each set's
 * callback runs outside the lock. Listener notification likewise walks a copy of the listener
 * list. Of the three broadcast methods, only mouseModeUpdate notifies listeners, and it does so
 * once per registered set.
 */
package com.torvodor.viewer.app;

import com.torvodor.viewer.container.MouseModeSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MouseModeManager
{
    private static Logger m_logger=Logger.getLogger(MouseModeManager.class);
    /**
     * Registered sets in insertion order; GetMouseModeSet indexes into this order.
     */
    ArrayList<MouseModeSet> m_mouseModeSets=new ArrayList<MouseModeSet>(10);
    
    private ArrayList<MouseModeChangeListener> itsListeners = new ArrayList<MouseModeChangeListener>();
    /**
     * Guards itsListeners only; the set list is locked separately.
     */
    private Object itsMouseModeChangeLock=new Object();
    
	/**
	 * Interface to allow subcomponents to listen for Change mouse modes
	 */
	public static interface MouseModeChangeListener {
		String UPDATE="UPDATED";
		String RESTORE="RESTORED";
		public void mouseModeChanged(String theCurrentMouseMode, String mouseModeChangeType);
	}
    
    public void addMouseModeSet(MouseModeSet mouseModeSet)
    {
        synchronized(m_mouseModeSets)
        {
            for (int i=0; i<m_mouseModeSets.size(); i++)
            {
                // With assertions enabled, adding the same instance twice fails here; with them
                // off, the duplicate is added and receives every broadcast twice.
                assert(mouseModeSet!=m_mouseModeSets.get(i));
            }
            m_mouseModeSets.add(mouseModeSet);
        }
    }
    public void removeMouseModeSet(MouseModeSet mouseModeSet)
    {
        synchronized(m_mouseModeSets)
        {
            boolean wasRemoved=m_mouseModeSets.remove(mouseModeSet);
            // Removes the first equal entry only; with assertions on, removing a set that is not
            // registered fails.
            assert(wasRemoved);
        }
    }
    public void mouseModeUpdate(String mouseModeName)
    {
        ArrayList<MouseModeSet> copyOfChildren = null;
        synchronized(this)
        {
        	copyOfChildren = new ArrayList<MouseModeSet>(m_mouseModeSets.size());
        	copyOfChildren.addAll(m_mouseModeSets);
        }
		for (int i = 0; i<copyOfChildren.size(); i++)
        {
		    MouseModeSet mouseModeSet = copyOfChildren.get(i);
	        mouseModeSet.setInternalMouseMode(mouseModeName, false);
		    // Runs inside the loop, so listeners get one UPDATE call per registered set: three
		    // sets give three calls, and an empty registry gives none.
		    notifyListener(mouseModeName,MouseModeChangeListener.UPDATE);
		}
    }
    
    public void resetAllToCurrentInternalMouseMode(MouseModeSet currentMouseModeSet)
    {
        ArrayList<MouseModeSet> copyOfChildren = null;
        synchronized(this)
        {
        	copyOfChildren = new ArrayList<MouseModeSet>(m_mouseModeSets.size());
        	copyOfChildren.addAll(m_mouseModeSets);
        }
        Class<? extends MouseModeSet> currentClass = currentMouseModeSet.getClass();
		for (int i = 0; i<copyOfChildren.size(); i++)
        {
		    MouseModeSet mouseModeSet = copyOfChildren.get(i);
		    // Only reset mouse mode sets of the same class as the current one.
		    if (mouseModeSet.getClass().equals(currentClass))
			    mouseModeSet.resetToCurrentInternalMouseMode(false);
		}

    }    
    
    public void mouseModeUpdateByGroup(String mouseModeGroupName)
    {
        ArrayList<MouseModeSet> copyOfChildren = null;
        synchronized(this)
        {
        	copyOfChildren = new ArrayList<MouseModeSet>(m_mouseModeSets.size());
        	copyOfChildren.addAll(m_mouseModeSets);
        }
		for (int i = 0; i<copyOfChildren.size(); i++)
        {
		    MouseModeSet mouseModeSet = copyOfChildren.get(i);
	        // Unlike mouseModeUpdate, this sends no listener notification.
	        mouseModeSet.setInternalMouseModeByGroupName(mouseModeGroupName);
		}
    } 
    
    public MouseModeSet GetMouseModeSet(int theIndex)
    {
        MouseModeSet aMouseModeSet=null;
        // Out-of-range indices, including any index on an empty registry, return null instead of
        // throwing.
        if((theIndex>=0)&&(theIndex<m_mouseModeSets.size()))
        {
            aMouseModeSet=m_mouseModeSets.get(theIndex);
        }
        return(aMouseModeSet);
    }
    
	/**
	 * addMouseModeChangeListener: Add listener to MouseModeChange event.
	 * 
	 * @param theListener -
	 *            the MouseModeChangeListener.
	 */
	public void addMouseModeChangeListener(MouseModeChangeListener theListener)
	{
		synchronized(itsMouseModeChangeLock)
		{
		    // Null listeners are ignored, but duplicates are kept, so a listener added twice is
		    // called twice per notification and needs two removals.
		    if (theListener != null) {
		        itsListeners.add(theListener);
		    }
		    else
		    {
		        m_logger.debug("MouseMode Change listener is null.");
		    }
		}
	}

	/**
	 * removeMouseModeChangeListener: remove listener to MouseModeChange event.
	 * 
	 * @param theListener -
	 *            the MouseModeChangeListener.
	 */
	public void removeMouseModeChangeListener(MouseModeChangeListener theListener)
	{
		synchronized(itsMouseModeChangeLock)
		{
		    if (itsListeners != null)
			    itsListeners.remove(theListener);
		}
	}

	/**
	 * notifyListener: Send MouseModeChange event to the MouseModeChange listeners.
	 * 
	 */
	public void notifyListener(String theCurrentMouseMode, String mouseModeChangeType)
	{
	    ArrayList<MouseModeChangeListener> aList = new ArrayList<MouseModeChangeListener>();
	    synchronized(itsMouseModeChangeLock)
	    {
	        // Listeners are called outside the lock on this snapshot, so a listener may add or
	        // remove listeners during its callback without affecting this round.
	        aList.addAll(itsListeners);
	    }
		for (MouseModeChangeListener aMouseModeChangeListener : aList) {
		    aMouseModeChangeListener.mouseModeChanged(theCurrentMouseMode, mouseModeChangeType);
		}
	}


    
}
