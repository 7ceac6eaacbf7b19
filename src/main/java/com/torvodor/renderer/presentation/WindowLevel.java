package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;

/**
 * Window width and centre, a clamp flag and a VOI LUT selection, with listeners notified on
 * change.
 */
public class WindowLevel extends IPSAttribute
{

    private double itsWindowWidth;

    private double itsWindowCenter;

    private boolean itsClampWindowLevel = false;

    /**
     * -1 marks that no VOI LUT is selected, which is the default.
     */
    private final int NO_VOI_LUT = -1;

    private int itsVOILUTSelection = NO_VOI_LUT;

    public WindowLevel()
    {
    }

    /**
     * Constructor for the WindowLevel class 
     */
    public WindowLevel(double theWindow, double theLevel)
    {
        setWindowLevel(theWindow, theLevel);
    }

    /**
     * Constructor that creates a copy of the specified window level
     * @param theAttributeToCopy WindowLevel to copy (NULL is allowed)
     */
    public WindowLevel(WindowLevel theAttributeToCopy)
    {
        if (theAttributeToCopy != null)
        {
            // An uninitialized or null source leaves every field at its default.
            if (theAttributeToCopy.isInitialized()) {
                setWindowLevel(theAttributeToCopy.getWindowWidth(), theAttributeToCopy
                        .getWindowCenter(), theAttributeToCopy.isClampWindowLevel());
            }
        }
    }

    /**
     * Update the window and level and notify listeners if they changed
     * @param theWindowWidth
     * @param theWindowCenter
     * @param isClampWindowLevel
     */
    public void setWindowLevel(double theWindowWidth, double theWindowCenter,
            boolean isClampWindowLevel)
    {
        boolean isValueChanged = false;
        synchronized (this)
        {
            // The comparison is exact. The clamp flag is stored only when width or centre changes,
            // so a call with the same values and a different clamp leaves it unchanged.
            if (itsWindowWidth != theWindowWidth || itsWindowCenter != theWindowCenter)
            {
                itsWindowWidth = theWindowWidth;
                itsWindowCenter = theWindowCenter;
                itsClampWindowLevel = isClampWindowLevel;
                isValueChanged = true;
            }
        }
        // Listeners are called after the monitor is released, so their callbacks run without
        // holding this lock.
        if (isValueChanged)
        {
            notifyListeners();
        }
    }
    /***
     * Set the window level, clamp off
     */
    public void setWindowLevel(double theWindowWidth, double theWindowCenter)
    {
        this.setWindowLevel(theWindowWidth, theWindowCenter, false);
    }

    /**
     * @return the window width
     */
    public synchronized double getWindowWidth()
    {
        return itsWindowWidth;
    }

    /**
     * @return the window center
     */
    public synchronized double getWindowCenter()
    {
        return itsWindowCenter;
    }

    public void setVOILUTSelection(int theVOILUTSelection)
    {
        boolean isSelectionChanged = false;
        synchronized (this)
        {
            // Setting the current selection again sends no notification.
            if (theVOILUTSelection != itsVOILUTSelection)
            {
                itsVOILUTSelection = theVOILUTSelection;
                isSelectionChanged = true;
            }
        }
        if (isSelectionChanged)
        {
            notifyListeners();
        }
    }

    public synchronized int getVOILUTSelection()
    {
        return itsVOILUTSelection;
    }
    
    /**
     * Write the window width and center as XML elements
     */
    public synchronized void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.printElement("WindowWdith", itsWindowWidth);
        thePrintStream.printElement("WindowCenter", itsWindowCenter);
    }

    /**
     * @return the XML element tag to be used for event creation and saving the session
     */
    @Override
    public String getEventTag()
    {
        return "WindowLevel";
    }

	/**
	 * @return the if window value is clamped
	 */
	public boolean isClampWindowLevel() 
	{
		return itsClampWindowLevel;
	}

	/**
	 * @param isClampWindowLevel
	 */
	public void setClampWindowLevel(boolean isClampWindowLevel) 
	{
		// This changes the flag without notifying listeners.
		this.itsClampWindowLevel = isClampWindowLevel;
	}
    
}
