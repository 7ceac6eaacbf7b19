package com.torvodor.viewer.ui;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.Color;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Colors and title bar icons of a study window.
 */
public class WindowModel implements PreferenceManager.PreferenceChangeListener
{
    private static Logger m_logger = Logger.getLogger(WindowModel.class);

    private Color m_windowColor;
    private Color m_windowSelectedColor;
    private Color m_studyDisplayControlColor;
    private ImageIcon m_smallStudyIcon;
    private ImageIcon m_warningStudyIcon;
    private String m_studyIconString;

    /**
     * Accept changes from the preference changed listener to change the icon size.
     *
     * @param key name of the setting that is being changed
     */
    @Override
    public void preferenceChanged(String key)
    {
        // Only the icon size preference is handled here.
        if (key.equals("iconSize"))
        {
            //
            // Retrieve the size of icon we are currently set to use
            // by default. Use MEDIUM as our default if need be.
            //

            EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
            try
            {
                iconSize = EnumPreferenceTypes.IconSize.valueOf(
                        PreferenceManager.getInstance().getLocalPreference("iconSize"));
            }
            catch (Exception e)
            {
                iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
            }

            // Determine a string to hole the directory determined by the size of our preference.
            String iconDir = FontIconSizeUtils.getPhysicalIconSize() > 32 ? "large" : "small";

            // Once we have decided on the size we want to use, load the image.
            m_smallStudyIcon = LoadImages.getImage("titlebar/" + iconDir + "/" + m_studyIconString);
        }
    }

    /**
     * Default constructor.
     */
    public WindowModel()
    {
        //Nothing to do.
    }

    /**
     * Creates a window model from the given settings.
     *
     * @param theWindowModelPref -- The xml properties for a WindowModel node.
     */
    public WindowModel(WindowModelSettings.WindowModel theWindowModelPref)
    {
        // Assign the component the window color, window selected color, and study display control color
        // from the settings.
        m_windowColor = theWindowModelPref.getWindowColor();
        m_windowSelectedColor = theWindowModelPref.getWindowSelectedColor();
        m_studyDisplayControlColor = theWindowModelPref.getStudyDisplayControlColor();
        m_studyIconString = theWindowModelPref.getIconName();
        assert m_studyDisplayControlColor != null;

        // Determine the icon size to use.
        EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        try
        {
            iconSize = EnumPreferenceTypes.IconSize.valueOf(
                    PreferenceManager.getInstance().getLocalPreference("iconSize"));
        }
        catch (Exception e)
        {
            iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        }

        // Determine the string of the icon location based on the icon
        // size that we want to use.
        String iconDir = iconSize.name().toLowerCase();

        // The physical icon size decides the icon directory.
        int anIconButtonSize = FontIconSizeUtils.getPhysicalIconSize();

        // Only "large" or "small" is picked here; e.g. a size of 32 gives "small", 33 gives
        // "large".
        if (anIconButtonSize > 32)
        {
            iconDir = "large";
        }
        else
        {
            iconDir = "small";
        }

        // Load the icon from the resource at the correct size that we want to use.
        m_smallStudyIcon = LoadImages.getImage("titlebar/" + iconDir + "/" + m_studyIconString);

        // The warning icon is chosen by the character just before the extension of the icon name.
        int index = m_studyIconString.indexOf(".");
        String indexStr = m_studyIconString.substring(index - 1, index);
        m_warningStudyIcon = LoadImages.getImage("titlebar/warning_" + indexStr + ".gif");
        // Assertions run only when enabled on the JVM, so this check does not stop a missing
        // warning icon otherwise.
        assert (m_warningStudyIcon != null);
    }

    /**
     * Sets the small study icon.
     *
     * @param smallStudyIconString the icon image for a unique StudyModel.
     */
    protected void setSmallStudyIcon(ImageIcon smallStudyIconString)
    {
        m_smallStudyIcon = smallStudyIconString;
    }

    /**
     * Returns the small icon image.
     *
     * @return -- Small study icon image.
     */
    public ImageIcon getSmallStudyIcon()
    {
        return m_smallStudyIcon;
    }

    public ImageIcon getWarningIcon()
    {
        return m_warningStudyIcon;
    }

    public Color getWindowColor()
    {
        return m_windowColor;
    }

    public Color getWindowSelectedColor()
    {
        return m_windowSelectedColor;
    }

    public Color getStudyDisplayControlColor()
    {
        assert m_studyDisplayControlColor != null;
        return m_studyDisplayControlColor;
    }

    public String getStudyIconString()
    {
        return m_studyIconString;
    }
}
