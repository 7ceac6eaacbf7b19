/*
 * Pairs a window width and center with a list of VOI lookup tables that is created on the first
 * add. The window getters return 0 when no WindowLevel is held, and the VOI function is always
 * reported as linear.
 */
package com.torvodor.renderer.presentation;

import java.util.Vector;

public class VOILUTSequence
{

    private WindowLevel m_windowLevel;

    // VOI LUT Sequence.
    private Vector<VOILookupTable> m_VOILutTables;

    public VOILUTSequence(WindowLevel theWindowLevel)
    {
        m_windowLevel = theWindowLevel;
    }
    public VOILUTSequence(double theWindowWidth, double theWindowCenter)
    {
        m_windowLevel = new WindowLevel(theWindowWidth, theWindowCenter);
    }
    /**
     * Check whether this window level has been initialized
     * @return true if initialized.
     */
    public boolean isWindowLevelInitialized()
    {
        // Unlike the getters below, this has no null guard, so it needs a non-null WindowLevel
        // from the constructor.
        return m_windowLevel.isInitialized(); 
    }
    
    public double getWindowCenter()
    {
        if (m_windowLevel != null)
        {
            return m_windowLevel.getWindowCenter();
        }
        return 0;
    }

    public double getWindowWidth()
    {
        if (m_windowLevel != null)
        {
            return m_windowLevel.getWindowWidth();
        }
        return 0;
    }

    public String getWindowCenterAndWidthExplanation()
    {
        return "";
    }

    public PresentationState.VOILUTFunction getVOILUTFunction()
    {
        return PresentationState.VOILUTFunction.LINEAR;
    }
    
    public void addVOILookupTable(VOILookupTable theLut)
    {
        if (null == m_VOILutTables)
        {
            m_VOILutTables = new Vector<VOILookupTable>();
        }
        m_VOILutTables.addElement(theLut);
    }
    
    public void removeVOILookupTable(VOILookupTable theLUT)
    {
        if (null != m_VOILutTables)
        {
            // Removes only the first equal entry; with no list yet, removal does nothing.
            m_VOILutTables.removeElement(theLUT);
        }
    }
}
