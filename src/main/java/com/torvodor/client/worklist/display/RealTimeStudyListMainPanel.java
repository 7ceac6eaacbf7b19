/*
 * Lays out a real-time study list panel beneath a top bar. The bar holds the study-list button and
 * the worklist panel at its leading edge. When the user has the quick-filter privilege, it also
 * holds a quick-filter button in its center. The wrapped panel is supplied at construction, but
 * nothing is built until initGUI runs, and each call to initGUI rebuilds the whole layout. close
 * drops the reference and empties the panel, so getRTSLPanel returns null afterwards.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class RealTimeStudyListMainPanel extends JPanel
{

    private static final long serialVersionUID = -6874135540670824726L;

    private RealTimeStudyListPanel itsRTSLPanel;

    /**
     * The light-UI flag is read once when the class loads, so the bar color picked from it stays
     * fixed for the life of the class.
     */
    private static boolean isOrtho = LookAndFeelManager.useLightUI();

    private static Color itsTopPanelBackgroundColor = isOrtho ? new Color(32, 61, 93) : new Color(56, 56, 56);

    public RealTimeStudyListMainPanel(RealTimeStudyListPanel theRtslPanel)
    {
        itsRTSLPanel = theRtslPanel;
    }

    public void initGUI()
    {
        // Clearing first lets initGUI run again without stacking a second top bar or adding the
        // center component twice.
        removeAll();
        setLayout(new BorderLayout());

        JPanel aComponents = WidgetFactory.getInstance().getJPanel();

        JPanel aTopRTSLPanel = new JPanel(new BorderLayout());
        // The bar must be opaque for the background color set next to be painted.
        aTopRTSLPanel.setOpaque(true);
        aTopRTSLPanel.setBackground(itsTopPanelBackgroundColor);

        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters"))
        {
            JPanel aRTSLQucikFilters = WidgetFactory.getInstance().getJPanel(new FlowLayout());
            aRTSLQucikFilters.add(itsRTSLPanel.getQuickFilterButton());
            aTopRTSLPanel.add(aRTSLQucikFilters, BorderLayout.CENTER);             
        }

        aComponents.add(itsRTSLPanel.getRealTimeStudyListButton());
        aComponents.add(itsRTSLPanel.getWorklistPanel());
        aTopRTSLPanel.add(aComponents, BorderLayout.LINE_START);

        add(aTopRTSLPanel, BorderLayout.NORTH);
        add(itsRTSLPanel, BorderLayout.CENTER);        
    }

    public RealTimeStudyListPanel getRTSLPanel()
    {
        return itsRTSLPanel;
    }

    public void close()
    {
        itsRTSLPanel = null;
        removeAll();
    }
}
