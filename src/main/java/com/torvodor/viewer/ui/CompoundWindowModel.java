/*
 * Presents one window model whose colours, icons and icon string come from one of four inner
 * WindowModels, picked by the window colour theme preference. The colour and greyscale inner
 * models are built from the settings entry at the stored index, and the two-tone pair from entry
 * 2, or entry 1 when the index is 1. The theme is read from preferences, forced to MultiGray when
 * the system reports a grayscale monitor, and re-read with the inner models rebuilt whenever that
 * preference changes. Every getter dispatches on the theme string the same way, so a new theme has
 * to be added to each of them.
 */
package com.torvodor.viewer.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.Color;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class CompoundWindowModel extends WindowModel
	implements PreferenceManager.PreferenceChangeListener
{
	private static Logger m_logger = Logger.getLogger(CompoundWindowModel.class);

    /**
     * Evaluated when the object is created, before the constructor body runs, so the grayscale
     * check in the constructor can still override it.
     */
    private String m_currentColorMode =
		PreferenceManager.getInstance().getPreference( "windowColorTheme", "MultiColor" );

    private WindowModel m_colorWindowModel;
    private WindowModel m_grayWindowModel;
    private WindowModel m_twoColorWindowModel;
    private WindowModel m_twoGrayWindowModel;

    /**
     * Settings index of the colour and grey models, kept so a theme change can rebuild models for
     * the same entry.
     */
    private int m_modelIndex;

    /**
     * Only the window colour theme key triggers work; other keys are ignored. The
     * grayscale-monitor override is applied again after the re-read, so a preference change cannot
     * move such a system onto another theme.
     */
    public void preferenceChanged(String key)
	{

        if (key.equals( "windowColorTheme" ))
        {
            m_currentColorMode =
                PreferenceManager.getInstance().getPreference( "windowColorTheme", "MultiColor" );
            if (ViewerApplication.systemHasGrayscaleMonitor()) {
                m_currentColorMode = "MultiGray";
                m_logger.info( "CompoundWindowModel: forcing grayscale due to Barco monitor" );
            }

            initWindowModel(m_modelIndex);
        }

    }

    public CompoundWindowModel(int whichModel)
    {

        if (ViewerApplication.systemHasGrayscaleMonitor()) {
            m_currentColorMode = "MultiGray";
            m_logger.info( "CompoundWindowModel: forcing grayscale due to Barco monitor" );
        }

        // Shifts the caller's number up by one and wraps past 9 to 0: 0 becomes 1, 4 becomes 5,
        // and 9 becomes 10 and then 0.
        if (++whichModel > 9) whichModel = 0;
        initWindowModel(whichModel);

        // Registered only after initWindowModel has filled all four inner models, so any change
        // callback finds them built.
        PreferenceManager.getInstance().addPreferenceChangeListener(this);
    }


    private void initWindowModel(int theIndex)
    {
        m_modelIndex = theIndex;

        WindowModelSettings.WindowModel[] colorPrefs =
            WindowModelSettings.getColorWindowModel();
        WindowModelSettings.WindowModel[] greyscalePrefs =
            WindowModelSettings.getGreyscaleWindowModel();

        // Both lists are read at the same index, so the colour and grey variants come from
        // matching positions in their settings.
        m_colorWindowModel = getWindowModel (colorPrefs, m_modelIndex);
        m_grayWindowModel = getWindowModel (greyscalePrefs, m_modelIndex);

        // Index 1 takes its two-tone models from entry 1; every other index uses entry 2 and
        // copies the small study icon from the grey model built just above, so m_grayWindowModel
        // must be assigned before this branch.
        if (m_modelIndex == 1)
        {
            m_twoColorWindowModel = getWindowModel( colorPrefs ,1 );
            m_twoGrayWindowModel = getWindowModel( greyscalePrefs, 1 );
        }
        else
        {
            m_twoColorWindowModel = getWindowModel( colorPrefs, 2 );
            m_twoGrayWindowModel = getWindowModel( greyscalePrefs, 2 );

            m_twoColorWindowModel.setSmallStudyIcon(m_grayWindowModel.getSmallStudyIcon());
            m_twoGrayWindowModel.setSmallStudyIcon(m_grayWindowModel.getSmallStudyIcon());
        }
    }

    private WindowModel getWindowModel(
        WindowModelSettings.WindowModel thePrefModels [],
        int theIndex)
    {
        // Each call builds a fresh WindowModel from the settings entry, so a rebuild on a theme
        // change replaces the inner models instead of editing them.
        WindowModelSettings.WindowModel aPrefModel =
            WindowModelSettings.getByIndex(thePrefModels,theIndex);
        return new WindowModel (aPrefModel);
    }

    /* Methods below delegate to the appropriate internal model.
     * If the public API is changed, must edit here
    */
    public ImageIcon getSmallStudyIcon(){
        // Theme names are matched ignoring case. GrayPattern shares the two-tone grey model with
        // TwoToneGray, and an unknown theme falls back to the colour model; the other getters
        // below follow this same mapping.
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getSmallStudyIcon();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getSmallStudyIcon();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getSmallStudyIcon();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getSmallStudyIcon();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getSmallStudyIcon();
        else return m_colorWindowModel.getSmallStudyIcon();
    }

        public ImageIcon getWarningIcon(){
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getWarningIcon();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getWarningIcon();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getWarningIcon();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getWarningIcon();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getWarningIcon();
        else return m_colorWindowModel.getWarningIcon();
    }

        /** Gets windowColor. */
    public Color getWindowColor() {
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getWindowColor();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getWindowColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getWindowColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getWindowColor();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getWindowColor();
        else return m_colorWindowModel.getWindowColor();
    }

    /** Gets windowSelectedColor. */
    public Color getWindowSelectedColor() {
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getWindowSelectedColor();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getWindowSelectedColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getWindowSelectedColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getWindowSelectedColor();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getWindowSelectedColor();
        else return m_colorWindowModel.getWindowSelectedColor();
    }

    /** Gets studyDisplayControlColor. */
    public Color getStudyDisplayControlColor() {
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getStudyDisplayControlColor();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getStudyDisplayControlColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getStudyDisplayControlColor();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getStudyDisplayControlColor();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getStudyDisplayControlColor();
        else return m_colorWindowModel.getStudyDisplayControlColor();
    }

    /** Gets studyIconString. */
    public String getStudyIconString() {
        if (m_currentColorMode.equalsIgnoreCase("MultiColor"))
            return m_colorWindowModel.getStudyIconString();
        else if (m_currentColorMode.equalsIgnoreCase("MultiGray"))
            return m_grayWindowModel.getStudyIconString();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneColor"))
            return m_twoColorWindowModel.getStudyIconString();
        else if (m_currentColorMode.equalsIgnoreCase("TwoToneGray"))
            return m_twoGrayWindowModel.getStudyIconString();
        else if (m_currentColorMode.equalsIgnoreCase("GrayPattern"))
            return m_twoGrayWindowModel.getStudyIconString();
        else return m_colorWindowModel.getStudyIconString();
    }

}
