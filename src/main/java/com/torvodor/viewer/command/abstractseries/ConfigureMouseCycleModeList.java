/*
 * Menu command that opens the dialog for configuring a series window's mouse cycle mode list.
 * execute walks up the ownership chain from the series window to the top-level owner, which
 * becomes the dialog's parent. A null at any step is logged and the dialog is not opened.
 * getMenuItem builds a menu item whose text is held by an embedded label. The item's width comes
 * from the local icon-size preference, mapped through the LabelWidth enum.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.MenuCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.MouseCycleModeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This is the series window command which pops up the dialog used to configure
 * the mouse cycle mode list of a series window.
 */
public class ConfigureMouseCycleModeList extends AbstractSeriesWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(ConfigureMouseCycleModeList.class);

    /**
     * Constant names must match EnumPreferenceTypes.IconSize names, because getPreferredWidth
     * looks them up by name. Each value is the menu item's preferred width in pixels.
     */
    public enum LabelWidth {
        SMALLEST(70), SMALL(80), MEDIUM(90), LARGE(100), LARGEST(110);
        private int width;

        LabelWidth(int width) {
            this.width = width;
        }

        public int getwidth() {
            return width;
        }
    }

    /**
     * This method is notified when the user selects this menu item. It
     * instantiates the dialog window.
     */
    @Override
    public void execute(Object theSource) {
        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(theSource);
        if (seriesWindow != null) {
            SeriesWindowManager aSeriesWinowManager = seriesWindow.getOwner();
            if (aSeriesWinowManager != null) {
                StudyWindow aStudyWindow = aSeriesWinowManager.getOwner();
                if (aStudyWindow != null) {
                    StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
                    if (aStudyWindowManager != null) {
                        // The top-level owner of the study window manager is passed as the
                        // dialog's parent, and the series window is the one being configured.
                        MouseCycleModeDialog.showDialog(aStudyWindowManager.getOwner(), seriesWindow);
                    } else {
                        itsLogger.error("Failed to open mouse cycle dialog. Study window manager is null");
                    }
                } else {
                    itsLogger.error("Failed to open mouse cycle dialog. Study window  is null");
                }
            } else {
                itsLogger.error("Failed to open mouse cycle dialog. series window manager is null");
            }
        } else {
            itsLogger.error("Failed to open mouse cycle dialog. Series window is null");
        }
    }

    /**
     * This method defines the menu item that is displayed to the user.
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {

        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(theSource);

        JMenuItem[] items = new JMenuItem[1];

        JLabel aJLabel = new JLabel("Configure...");

        // setText is a no-op on this item, so the visible text comes only from the label added
        // below. Any later setText call cannot add a second copy of the text.
        items[0] = new JMenuItem() {
            @Override
            public void setText(String theText) {
            }
        };
        // BorderLayout lets the label fill the item, replacing the item's own text rendering.
        items[0].setLayout(new BorderLayout());

        Font aMenuFont = MenuCommandAdapter.getMenuFont();
        aJLabel.setFont(aMenuFont);

        // Height is the menu font size plus 10. For example, a 12-point font gives a height of 22.
        items[0].setPreferredSize(new Dimension(getPreferredWidth(), aMenuFont.getSize() + 10));
        items[0].add(aJLabel);

        // The listener is bound to the resolved series window rather than the raw source.
        items[0].addActionListener(new CommandAdapter.ActionListenerWithSource(this, seriesWindow));

        return items;

    }

    /**
     * This method is used to populate the Preferred width of the menu item
     * label
     * 
     * @return the preferred width for the current icon size
     */
    private int getPreferredWidth() {

        // 80 is the fallback used when the preference is missing or does not name a LabelWidth.
        int preferredWidth = 80;

        try {
            // A null preference or an unknown name makes valueOf throw. The broad catch logs it
            // and keeps the default, so building the menu never fails here.
            EnumPreferenceTypes.IconSize anIconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager
                    .getInstance().getLocalPreference("iconSize"));
            // The icon size is converted to a LabelWidth by name. For example, an icon size of
            // "LARGE" maps to a width of 100.
            preferredWidth = LabelWidth.valueOf(anIconSize.toString()).getwidth();
        } catch (Throwable t) {
            itsLogger.warn("Exception while getting Preferred Width:", t);
        }
        return preferredWidth;
    }

}
