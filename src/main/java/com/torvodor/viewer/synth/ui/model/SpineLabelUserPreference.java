/*
 * Holds one spine-labelling choice: the starting vertebra, labelling mode, direction, a
 * description and an optional relative label position. Whether L6 is used is kept in one static
 * volatile flag shared by every instance rather than per object. Each constructor writes that
 * flag, and the shorter constructors pass its current value back in to leave it unchanged. clone
 * and toString build on the same fields, so the shared flag shows up in every instance's text.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.preferences.model.SpineLabelPreferences;

import java.awt.geom.Point2D;

public class SpineLabelUserPreference
{
    /**
     * Shared by all instances and read from any thread; volatile makes each write visible to later
     * reads.
     */
    public static volatile boolean m_isUseL6 = false;
    
    private SpineLabelPreferences.VertebraeLabel m_startAt;
    
    private SpineLabelPreferences.Direction m_direction;
    
    private SpineLabelPreferences.SpineLabelingMode m_mode;
    
    private String m_description;

    private Point2D.Float m_relativeLocationOfLabel;
    
    /**
     * Writes the static L6 flag, so constructing any instance with a different value changes it
     * for every other instance. The label location is stored as the given reference, not a copy.
     */
    public SpineLabelUserPreference(SpineLabelPreferences.VertebraeLabel theStartIndex, SpineLabelPreferences.SpineLabelingMode theMode, SpineLabelPreferences.Direction theDirection, String theDescription, boolean isUseL6, Point2D.Float theLabelLocation) 
    {
        setUseL6(isUseL6);
        m_startAt = theStartIndex;
        m_direction = theDirection;
        m_mode = theMode;
        m_description = theDescription;
        m_relativeLocationOfLabel = theLabelLocation;
    }
    
    public SpineLabelUserPreference(SpineLabelPreferences.VertebraeLabel theStartIndex, SpineLabelPreferences.SpineLabelingMode theMode, SpineLabelPreferences.Direction theDirection, String theDescription) 
    {
        // Passing the current static flag keeps the L6 setting as it is.
        this(theStartIndex, theMode, theDirection, theDescription, m_isUseL6, null);
    }
    
    /**
     * Builds the same defaults as the no-argument constructor: C2, automatic, ascending,
     * "Default", with no label location.
     */
    public static SpineLabelUserPreference getDefaultSpineLabelPreference()
    {
        return new SpineLabelUserPreference(SpineLabelPreferences.VertebraeLabel.C2, SpineLabelPreferences.SpineLabelingMode.AUTOMATIC, 
                SpineLabelPreferences.Direction.ASCENDING, "Default", m_isUseL6, null);
    }

    public SpineLabelUserPreference() 
    {
        this(SpineLabelPreferences.VertebraeLabel.C2, SpineLabelPreferences.SpineLabelingMode.AUTOMATIC, 
                SpineLabelPreferences.Direction.ASCENDING, "Default");
    }

    public SpineLabelPreferences.SpineLabelingMode getMode()
    {
        return m_mode;
    }

    public void setMode(SpineLabelPreferences.SpineLabelingMode theMode)
    {
        m_mode = theMode;
    }
    
    public SpineLabelPreferences.VertebraeLabel getStart()
    {
        return m_startAt;
    }

    public void setStart(SpineLabelPreferences.VertebraeLabel theStart)
    {
        m_startAt = theStart;
    }

    public SpineLabelPreferences.Direction getDirection()
    {
        return m_direction;
    }

    public void setDirection(SpineLabelPreferences.Direction theDirection)
    {
        m_direction = theDirection;
    }
    
    public static void setUseL6(boolean isUseL6)
    {
        m_isUseL6 = isUseL6;
    }
    
    public static boolean isUseL6()
    {
        return m_isUseL6;
    }

    public void setDescription(String theDescription)
    {
        m_description = theDescription;
    }
    
    public String getDescription()
    {
        return m_description;
    }
    
    /**
     * Returns null when no description is set, instead of throwing.
     */
    public String getUppercaseDescription()
    {
        if (m_description != null)
        {
            return m_description.toUpperCase();
        }
        return null;
    }
    
    /**
     * Goes through the four-argument constructor, so the L6 flag is untouched. The location is
     * copied by setRelativeLocationOfLabel, so the clone does not share the original's point.
     */
    public SpineLabelUserPreference clone()
    {
        SpineLabelUserPreference spineLabelUserPreference = new SpineLabelUserPreference(m_startAt, m_mode, m_direction, m_description);
        spineLabelUserPreference.setRelativeLocationOfLabel(m_relativeLocationOfLabel);
        return spineLabelUserPreference;
    }

    public boolean isAscending()
    {
        return m_direction == SpineLabelPreferences.Direction.ASCENDING;
    }
    
    public boolean isAutomatic()
    {
        return m_mode == SpineLabelPreferences.SpineLabelingMode.AUTOMATIC;
    }
    
    public void setRelativeLocationOfLabel(Point2D.Float thePoint)
    {
        // Stores a fresh point, so later changes to the caller's point do not alter this
        // preference.
        if (thePoint != null)
        {
            m_relativeLocationOfLabel = new Point2D.Float(thePoint.x, thePoint.y);
        }
        else
        {
            m_relativeLocationOfLabel = null;
        }
    }
    
    public Point2D.Float getRelativeLocationOfLabel()
    {
        // Returns the stored point itself, so changing it changes this preference.
        return m_relativeLocationOfLabel;
    }
    
    public String toString()
    {
        // The description must be non-null here. Example: "Default", automatic, C2, ascending,
        // flag off gives "\"Default\" create Automatic labels starting at C2 and Ascending". An
        // empty description prints "By Default" instead of a quoted name.
        return "" + (m_description.length() > 0 ? "\"" + m_description + "\"" : "By Default") + " create " + 
                (SpineLabelPreferences.SpineLabelingMode.AUTOMATIC == m_mode ? "Automatic" : "Manual") +  
                " labels starting at " + m_startAt + " and " + (SpineLabelPreferences.Direction.ASCENDING == m_direction ? "Ascending" : "Descending" ) +
                (m_isUseL6 ? " using L6" : "");
    }
}
