/*
 * Builds the statuses shown for a worklist, each one pairing a StatusDef with an icon fetched from
 * the server and a checked display color. createStatusInfo wraps every StatusDef, loads its icon
 * through loadIcon and sorts the result by display order before wrapping it in a StatusInfo.
 * StatusInfo keeps the array it is given and returns that same array from getStatus.
 */
package com.torvodor.client.worklist.core.data;

import com.torvodor.util.StringUtils;
import com.zennerel.worklist.definition.StatusDef;

import java.awt.Color;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;

/**
 * This class represents the state of all statuses for this worklist.  The status
 * is used for assignment of studies and it is possible that for a given worklist
 * only a subset are allowed.  This can be further tweaked by a parent block in
 * a compound worklist.
 */
public class StatusInfo
{

    /**
     * Represetion of a given status.
     */
    public static class Status
    {
        private final StatusDef statusDef;
        private final String color;
        private final ImageIcon icon;

        public Status(StatusDef wfs, ImageIcon anIcon)
        {
            statusDef = wfs;
            this.icon = anIcon;
            // The color is kept only if Color.decode accepts it: "#FF0000" is kept, while "red"
            // makes decode throw, so it becomes null, as an empty value does. getColor therefore
            // returns either a decodable string or null.
            String colorVal = wfs.getDisplayColor();
            if (StringUtils.isNullOrEmpty(colorVal))
            {
                colorVal = null;
            }
            else {
                try
                {
                    Color.decode(colorVal);
                }
                catch (Exception anIgnoredException)
                {
                    colorVal = null;
                }
            }
            color = colorVal;
        }

        public String getID()
        {
            return statusDef.getStatusID();
        }

        public ImageIcon getIcon()
        {
            return icon;
        }

        public String getName()
        {
            return statusDef.getName();
        }

        public int getDisplayOrder()
        {
            return statusDef.getDisplayOrder();
        }

        public boolean isLocked()
        {
            // This checks getId(), not the getStatusID() that getID() returns, and the match is
            // exact and case sensitive.
            return "LO".equals(statusDef.getId());
        }

        public final String getColor()
        {
            return color;
        }

        public final String[] getActions()
        {
            return statusDef.getDefaultActions();
        }
    }

    private final Status[] statuses;

    public StatusInfo()
    {
        // An empty array, so getStatus on a default StatusInfo returns no statuses rather than
        // null.
        statuses = new Status[]{};
    }

    public StatusInfo(Status[] aStatuses)
    {
        statuses = aStatuses;
    }

    public Status[] getStatus()
    {
        return statuses;
    }

    public static StatusInfo createStatusInfo(StatusDef[] statuses, String serverURL) {
        StatusInfo.Status[] stats = new StatusInfo.Status[statuses.length];
        for (int i = 0; i < stats.length; ++i)
        {
            StatusDef sd = statuses[i];
            ImageIcon statIcon = loadIcon(sd.getDisplayIcon(), sd.getStatusID(), serverURL);
            stats[i]= new StatusInfo.Status(sd, statIcon);
        }

        // Always sort the statuses based on the configured display order
        Arrays.sort(stats, new Comparator<StatusInfo.Status>(){
            // Arrays.sort on objects is stable, so statuses with equal display order keep their
            // input order: orders 3, 1, 1 sort to the two 1s in their original order, then the 3.
            public int compare(StatusInfo.Status s1, StatusInfo.Status s2){
                if (s1.getDisplayOrder() < s2.getDisplayOrder())
                    return -1;
                if (s1.getDisplayOrder() > s2.getDisplayOrder())
                    return 1;
                return 0;
            }
        });
        return new StatusInfo(stats);
    }
    private static ImageIcon loadIcon(String displayIcon, String statusID, String theRootServerURL){
        ImageIcon icon = null;
        // With a null or blank root URL no load is tried and the status gets a null icon.
        if (theRootServerURL != null && theRootServerURL.trim().length() != 0)
        {
            // Try the configured icon first, then fall back to the default icon for the status.
            try {
                URL url = new URL(theRootServerURL + "/images/rtwl/statusIcons/" + displayIcon);
                icon = new ImageIcon(url);
            } catch (Exception ex)
            {
                System.err.println("StatusInfo.getIcon(): Could not load status icon from remote site url=" + theRootServerURL + "/images/rtwl/statusIcons/" + displayIcon);
                icon = null;
            }

            // The ImageIcon constructor itself does not return null, so icon is null here only
            // when building the URL threw. A blank displayIcon also falls back: for status ID "AB"
            // the path becomes the root plus "/images/rtwl/statusIcons/ABStatusIcon.gif".
            if (icon == null || displayIcon==null  || displayIcon.trim().length() == 0 ){
                try{
                    URL url = new URL(theRootServerURL + "/images/rtwl/statusIcons/" + statusID + "StatusIcon.gif");
                    icon = new ImageIcon(url);
                } catch (Exception e2) {
                    System.err.println("Could not load status icon from remote site url=" + theRootServerURL + "/images/rtwl/statusIcons/" + statusID + "StatusIcon.gif");
                }
            }
        }
        return icon;
    }
}
