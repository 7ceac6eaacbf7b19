/*
 * Works out where application windows go on a multi-monitor desktop. getAppBounds picks bounds in
 * one of three ways: in automation mode for the main window it unions the usable areas of the
 * highest-resolution monitors; otherwise it takes bounds saved in preferences and checks them with
 * getValidBounds; failing that it uses the first monitor minus its bottom inset and saves the
 * result. getValidBounds keeps a rectangle whose top-left corner sits on a monitor and otherwise
 * substitutes one chosen by DisplayDevices, with getUsableBounds and isPrimaryMonitor shared by
 * both paths.
 */
package com.torvodor.viewer.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class for retrieving saved window properties from preferences and configuration
 *
 */
public class WindowUtils {
    private static final Logger logger = Logger.getLogger(WindowUtils.class);

    /**
     * Get window bounds.
     *
     * @param theWindowName
     *            name of window
     *
     * @return bounds Rectangle
     */
    public static Rectangle getAppBounds(String theWindowName) {

        //
        // Override for automated testing: always use the maximum
        // available space on the workstation, regardless of preferences.
        // We are using the union of all the screens to get the maximum available space on a hi-res-dual-monitor station.

        if ((ViewerApplication.isArgumentPresent("automationMode")) && ("appWindow".equals(theWindowName))) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            // Every device in this list shares the display mode of its first entry and the top
            // edge of that entry's first configuration.
            List<GraphicsDevice> hiResGD = new ArrayList<GraphicsDevice>();
            //build list of GraphicsDevices with hi-resolution
            for (int i = 0; i < gs.length; i++) {
                GraphicsDevice gd = gs[i];
                int height = gd.getDisplayMode().getHeight();
                int width = gd.getDisplayMode().getWidth();
                logger.debug("gd height:" + height + ",width:" + width);
                GraphicsConfiguration[] crtGcs = gd.getConfigurations();
                // The first device seeds the list so later devices have something to be compared
                // with.
                if (hiResGD.isEmpty()) {
                    hiResGD.add(gd);
                    logger.debug("gd added to hiResGD list");
                } else {
                    GraphicsConfiguration[] gcs = hiResGD.get(0).getConfigurations();
                    // A device joins when width, height and top y all match the list head; two
                    // 1920x1080 monitors side by side at y 0 both join.
                    if (height == hiResGD.get(0).getDisplayMode().getHeight() && width == hiResGD.get(0).getDisplayMode().getWidth()
                            && crtGcs[0].getBounds().y == gcs[0].getBounds().y) {
                        hiResGD.add(gd);
                        logger.debug("gd added to hiResGD list");
                    } else if (height > hiResGD.get(0).getDisplayMode().getHeight()) {
                        hiResGD.clear();
                        hiResGD.add(gd);
                        logger.debug("hiResGD list cleared");
                        logger.debug("gd added to hiResGD list");
                    }
                }
            }
            //if two or more monitors all share the same resolution, leave out the primary monitor
            if (gs.length == hiResGD.size() && gs.length > 1) {
                logger.info("all monitors have the same resolution");
                for (int j = 0; j < hiResGD.size(); j++) {
                    GraphicsDevice gd = hiResGD.get(j);
                    GraphicsConfiguration[] gcs = gd.getConfigurations();
                    for (int i = 0; i < gcs.length; i++) {
                        if (isPrimaryMonitor(gcs[i])) {
                            hiResGD.remove(gd);

                            break;
                        }
                    }
                }
            }

            // Starts empty so the first monitor's area is taken as is below; a union with this
            // zero-size rectangle at 0,0 would stretch the result to the origin.
            Rectangle hiResBounds = new Rectangle();
            //get bounds with no taskbars or menus
            for (int j = 0; j < hiResGD.size(); j++) {
                GraphicsDevice gd = hiResGD.get(j);
                GraphicsConfiguration aLocalGraphicsConfiguration = gd.getDefaultConfiguration();
                Insets aLocalInsets = Toolkit.getDefaultToolkit().getScreenInsets(aLocalGraphicsConfiguration);
                Rectangle aLocalRectangle = aLocalGraphicsConfiguration.getBounds();
                // Apply insets
                aLocalRectangle.x += aLocalInsets.left;
                aLocalRectangle.y += aLocalInsets.top;
                aLocalRectangle.width -= (aLocalInsets.left + aLocalInsets.right);
                aLocalRectangle.height -= (aLocalInsets.top + aLocalInsets.bottom);
                if (hiResBounds.isEmpty()) {
                    hiResBounds = aLocalRectangle;
                } else {
                    hiResBounds = hiResBounds.union(aLocalRectangle);
                }
            }
            logger.info("hiResBounds X:" + hiResBounds.getX() + ",Y:" + hiResBounds.getY() + ",height:" + hiResBounds.getHeight() + ",width:"
                    + hiResBounds.getWidth());
            // With a single monitor, that monitor is kept above, so this is its usable area.
            return hiResBounds;
        }

        //
        // Get bounds from preferences. This generally means that a user has changed
        // the window at some point and the persisted info is used.
        //
        PreferenceManager aPrefs = PreferenceManager.getInstance();
        // Null means no bounds were stored under this window name.
        Rectangle appBounds = aPrefs.getLocalPreferencesAsRectangle(theWindowName, null);

        if (appBounds != null) {
            // Passing false means bounds that fail the check are swapped for the full bounds of
            // the biggest monitor.
            return getValidBounds(appBounds, false);
        }

        //
        // We have not persisted bounds for the window, so just use
        // the GraphicsConfiguration on monitor #1 and go from there.
        //

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // Device order comes from the graphics environment; index 0 is taken without checking
        // which monitor it is.
        GraphicsDevice gd = gs [0];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        appBounds = gc[0].getBounds();
        Insets aScnMax = Toolkit.getDefaultToolkit().getScreenInsets(gc[0]);
        // Only the bottom inset is removed, so x, y and width stay at the full screen bounds; a
        // 1080-high screen with a 40-pixel bar gives 1040.
        int aTaskBarSize = aScnMax.bottom;

        appBounds.height -= aTaskBarSize;

        System.out.println("getAppBounds: no preferences found, using GC of first monitor:" + appBounds);

        //persist them now so we can find them later
        aPrefs.setLocalPreference(theWindowName, appBounds);

        return appBounds;
    }

    /**
     * Cached union bounds of all monitors.
     */
    private static Rectangle itsVirtualBounds = null;

    public static Rectangle getUnionBoundsForMultiScreen() {
        // Filled on the first call and reused afterwards, so monitors added or moved later are not
        // reflected; every configuration of every device is included.
        if (itsVirtualBounds == null) {
            itsVirtualBounds = new Rectangle();

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            for (int j = 0; j < gs.length; j++) {
                GraphicsDevice gd = gs [j];
                GraphicsConfiguration[] gc = gd.getConfigurations();
                for (int i = 0; i < gc.length; i++)
                    itsVirtualBounds = itsVirtualBounds.union(gc [i].getBounds());
            }
        }
        return itsVirtualBounds;
    }

    public static int getScreenHeight(int screenId) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        GraphicsDevice gd;
        // An id of zero, below zero or past the last device falls back to device 0; with two
        // screens, id 5 reads the first screen's height.
        if (screenId > 0 && screenId < gs.length) {
            gd = gs [screenId];
        } else {
            gd = gs [0];
        }
        return gd.getDisplayMode().getHeight();
    }

    public static boolean isPrimaryMonitor(GraphicsConfiguration theGraphicsConfiguration) {
        // Only a monitor whose bounds start at 0,0 counts as primary; a layout with no monitor at
        // the origin has none.
        return theGraphicsConfiguration.getBounds().x == 0 && theGraphicsConfiguration.getBounds().y == 0;
    }

    /**
     * Scans the monitor configurations once, on construction, and keeps the earliest smallest and
     * earliest biggest by bounds; ties keep the earlier entry.
     */
    private static class DisplayDevices {
        private GraphicsConfiguration itsFirstSmallestMonitor;

        private GraphicsConfiguration itsFirstBiggestMonitor;

        public DisplayDevices() {
            // Get monitor with and height information.
            GraphicsConfiguration[] aMonitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();

            // Get the smallest and the biggest monitor rectangle.
            for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
                GraphicsConfiguration aGraphicsConfiguration = aMonitorGCs[anIndex];
                Rectangle aBounds = aGraphicsConfiguration.getBounds();

                if (itsFirstSmallestMonitor == null) {
                    itsFirstSmallestMonitor = aGraphicsConfiguration;
                } else {
                    Rectangle aSmallestBounds = itsFirstSmallestMonitor.getBounds();

                    // Replacement needs both dimensions strictly smaller, so 1280x1024 beats
                    // 1920x1080, while 2560x1080 and 1920x1200 never displace each other; with no
                    // monitors both fields stay null.
                    if (aBounds.height < aSmallestBounds.height && aBounds.width < aSmallestBounds.width) {
                        itsFirstSmallestMonitor = aGraphicsConfiguration;
                    }
                }

                if (itsFirstBiggestMonitor == null) {
                    itsFirstBiggestMonitor = aGraphicsConfiguration;
                } else {
                    Rectangle aBiggestBounds = itsFirstBiggestMonitor.getBounds();

                    if (aBounds.height > aBiggestBounds.height && aBounds.width > aBiggestBounds.width) {
                        itsFirstBiggestMonitor = aGraphicsConfiguration;
                    }
                }
            }
        }

        protected GraphicsConfiguration getFirstSmallestMonitor() {
            return itsFirstSmallestMonitor;
        }

        protected GraphicsConfiguration getFirstBiggestMonitor() {
            return itsFirstBiggestMonitor;
        }
    }

    /**
     * Bounds that pass the check are returned as the same object passed in; isTorvodorBrowser only
     * decides which monitor is used when they fail.
     */
    public static Rectangle getValidBounds(Rectangle theFrameRect, boolean isTorvodorBrowser) {
        try {
            GraphicsConfiguration[] aMonitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();

            // Check to see if the top left corner of the rectangle lies inside
            // the monitor's
            // rectangle.
            for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) {
                Point aLocation = theFrameRect.getLocation();
                // A 50-pixel square at the frame's top-left must fit entirely inside one monitor;
                // a frame at 1900,100 on a 1920-wide monitor fails because the square reaches
                // 1950.
                Rectangle aRectangle = new Rectangle(aLocation.x, aLocation.y, 50, 50);

                if (aMonitorGCs[anIndex].getBounds().contains(aRectangle)) {
                    // Supplied bounds are ok
                    return theFrameRect;
                }
            }

            // Unknown situation - assume bad data and return what seems
            // reasonable.
            DisplayDevices aMonitorCollection = new DisplayDevices();

            // The browser case gets the usable area of the smallest monitor; any other window gets
            // the full bounds, insets included, of the biggest.
            if (isTorvodorBrowser) {
                Rectangle aBounds = getUsableBounds(aMonitorCollection.getFirstSmallestMonitor().getDevice());

                return new Rectangle(aBounds.x, aBounds.y, aBounds.width, aBounds.height);
            } else {
                return aMonitorCollection.getFirstBiggestMonitor().getBounds();
            }
        } catch (Exception theException) {
            // Any exception in the checks above ends here: the primary monitor's usable area is
            // used, or the first monitor's bounds if none sits at the origin.
            GraphicsConfiguration[] aMonitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();

            for (GraphicsConfiguration aGraphicsConfiguration : aMonitorGCs) {
                if (isPrimaryMonitor(aGraphicsConfiguration)) {
                    Rectangle aBounds = getUsableBounds(aGraphicsConfiguration.getDevice());
                    return new Rectangle(aBounds.x, aBounds.y, aBounds.width, aBounds.height);
                }
            }

            return new Rectangle(aMonitorGCs[0].getBounds());
        }
    }

    public static Rectangle getUsableBounds(GraphicsDevice theDevice) {
        // The default configuration's bounds are cut by the insets on all four sides, unlike the
        // bottom-only cut in the preference-less path of getAppBounds.
        GraphicsConfiguration aLocalGraphicsConfiguration = theDevice.getDefaultConfiguration();
        Insets aLocalInsets = Toolkit.getDefaultToolkit().getScreenInsets(aLocalGraphicsConfiguration);
        Rectangle aLocalRectangle = aLocalGraphicsConfiguration.getBounds();
        // Apply insets
        aLocalRectangle.x += aLocalInsets.left;
        aLocalRectangle.y += aLocalInsets.top;
        aLocalRectangle.width -= (aLocalInsets.left + aLocalInsets.right);
        aLocalRectangle.height -= (aLocalInsets.top + aLocalInsets.bottom);

        return aLocalRectangle;
    }
}
