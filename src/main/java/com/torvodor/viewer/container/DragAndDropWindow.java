/*
 * Abstract base for windows that subclasses fill in with XML save and restore, data purging and
 * DICOM overlay visibility. The private-tag and study lookups return null unless overridden.
 * getCurrentScreenHeight finds the index of the screen the window is on and caches that screen's
 * height, looking it up again when the screen changes or ten seconds have passed.
 */
package com.torvodor.viewer.container;

import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.WindowUtils;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class DragAndDropWindow extends SelectedPanel
{
    /**
     * Stripped from the graphics device's id string to leave its numeric index, so "\Display2"
     * yields 2.
     */
    private static final String DISPLAY_ID = "\\Display";
    private static final long serialVersionUID = 3738766367959279283L;
    private int screenID = -1;
    private int screenHeight = -1;
    /**
     * Time of the last height lookup; 0 means none has been made yet.
     */
    private long resetCachedInfo = 0;

    public abstract OutputStream writeXML();

    public abstract void replaceWindow(InputStream theInputStream);

    public abstract void purgeData();

    public void dispose()
    {
        super.dispose();
    }

    public void clearWindow()
    {
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public abstract void setDICOMOverlayVisible(boolean theFlag);

    public abstract boolean isDICOMOverlayVisible();

    public String findPrivateTag(String theName)
    {
        return null;
    }

    public Study getStudy()
    {
        return null;
    }

    protected int getCurrentScreenHeight()
    {
        // Stays 0 when there is no graphics configuration or device, or when the stripped id is
        // empty or not a number.
        int id = 0;
        if (getGraphicsConfiguration() != null && getGraphicsConfiguration().getDevice() != null)
        {
            final String screenId = getGraphicsConfiguration().getDevice().getIDstring();
            final String idStr = screenId.replace(DISPLAY_ID, "");
            try
            {
                if (!StringUtils.isNullOrEmpty(idStr))
                {
                    id = Integer.parseInt(idStr);
                }
            }
            catch (final NumberFormatException ignored)
            {
            }
        }

        // Force a reset after 10 seconds
        if (resetCachedInfo > 0 && screenID >= 0 && (System.currentTimeMillis() - resetCachedInfo > 10000))
        {
            // Clearing the cached id makes the comparison below miss for any index of 0 or more,
            // forcing a fresh lookup.
            screenID = -1;
        }

        if (screenID == id && screenHeight != -1)
        {
            return screenHeight;
        }

        // Stores the index, the height and the lookup time together so the next call within ten
        // seconds on the same screen is served from the cache.
        screenID = id;
        screenHeight = WindowUtils.getScreenHeight(id);
        resetCachedInfo = System.currentTimeMillis();
        return screenHeight;
    }
}
