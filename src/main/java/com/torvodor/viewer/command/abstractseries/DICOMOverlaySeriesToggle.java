/*
 * Toggles DICOM overlay display for a series window. The checkbox item shows the current state,
 * and executing flips it.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class DICOMOverlaySeriesToggle extends AbstractSeriesWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger(DICOMOverlaySeriesToggle.class);
    /**
     * A single item is reused on every call. Its listener is replaced on every call, so it is
     * bound to the current source.
     */
    private JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem[1];

    @Override
    public JMenuItem[] getMenuItem(Object source) {

        // The checkbox is created only on the first call and then reused.
        if (m_menuItem[0] == null) {
            m_menuItem[0] = new JCheckBoxMenuItem("Series DICOM Overlay");
        }
        // Old listeners are removed before the new one is added. Otherwise one click would fire
        // execute once per earlier call and toggle the overlay several times.
        for (ActionListener listener : m_menuItem[0].getActionListeners()) {
            m_menuItem[0].removeActionListener(listener);
        }
        m_menuItem[0].addActionListener(createActionListenerWithSource(source));

        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);

        // The check mark is set from the window each time the menu is built, so it matches the
        // state of that window.
        m_menuItem[0].setState(seriesWindow.isDICOMOverlayVisible());

        return m_menuItem;
    }

    @Override
    public void execute(Object source) {

        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);

        // The new value is the inverse of the window's current state, not of the checkbox, so the
        // two cannot drift apart.
        boolean newMode = !seriesWindow.isDICOMOverlayVisible();
        seriesWindow.setDICOMOverlayVisible(newMode);
    }

    @Override
    public boolean hasToggleState() {
        // A toggle command; isToggled reports the window's current overlay visibility as the
        // toggle state.
        return true;
    }

    @Override
    public boolean isToggled(Object theSource) {
        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(theSource);
        return seriesWindow.isDICOMOverlayVisible();
    }

}
