package com.torvodor.util;

import com.torvodor.viewer.images.LoadImages;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.HashMap;
import java.util.Map;

public class CursorManager
{
    /**
     * Cursors keyed by file name. All access is synchronized on this map.
     */
    private static final Map<String, Cursor> cursorCache = new HashMap<String, Cursor>();

    // Invisible cursor
    static final Cursor m_invisibleCursor;
    static
    {
        // An all-zero int array is a fully transparent 16 x 16 image in the default colour model,
        // so the cursor draws nothing.
        int[] pixels = new int[16 * 16];
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, pixels, 0, 16));
        m_invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "invisibleCursor");
    }

    /**
     * Returns the Invisible Cursor
     * @return an invisible cursor
     */
    public static Cursor getInvisibleCursor()
    {
        return m_invisibleCursor;
    }

    /**
     * Returns a custom Cursor for the file name, of the hot point specified.
     * The cache is consulted first for the cursor, and creates the cursor if
     * not already in the cache.
     * 
     * @param cursorFile is the partially qualified file location for the
     * custom cursor
     * @param hotX is the hot x point that defines the click point for the cursor
     * @param hotY is the hot y point that defines the click point for the cursor
     * @return a custom cursor object
     * @throws IndexOutOfBoundsException
     * @throws HeadlessException
     */
    public static Cursor getCustomCursor(String cursorFile, int hotX, int hotY)
    throws IndexOutOfBoundsException, HeadlessException
    {
        Cursor cursor = null;
        // Lookup and creation share one lock, so two threads never create the same cursor. The
        // first call for a file fixes its hot spot; later calls with other hot points get the
        // cached cursor.
        synchronized (cursorCache)
        {
            cursor = cursorCache.get(cursorFile);
            if (cursor == null)
            {
                cursor = Toolkit.getDefaultToolkit().createCustomCursor(LoadImages.getImage(cursorFile).getImage(), new Point(hotX, hotY), cursorFile);
                cursorCache.put(cursorFile, cursor);
            }
        }

        return cursor;
    }
}
