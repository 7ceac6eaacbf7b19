/*
 * Pairs an optional Thumbnail with a text string and produces scaled images from it, stamping the
 * string on the result when asked.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.Thumbnail;

import java.awt.image.BufferedImage;

public class QCTableThumbnail {

    private String itsRenderingString;
    private Thumbnail itsThumbnail = null;

    public BufferedImage getScaledInstance(int theTargetWidth,
            int theTargetHeight, boolean theQCImageCountRequired) {
        // Without a thumbnail the result is null, so callers must handle a missing image.
        if (itsThumbnail == null) {
            return null;
        }
        BufferedImage aImage = itsThumbnail.getScaledInstance(theTargetWidth,
                theTargetHeight);
        // The text is drawn only when requested and when the string is neither null nor empty.
        if (theQCImageCountRequired && !StringUtils.isNullOrEmpty(itsRenderingString)) {
            Thumbnail.renderString(aImage, itsRenderingString);
        }
        return aImage;
    }

    /**
     * @return Returns the thumbnail.
     */
    public Thumbnail getThumbnail() {
        return itsThumbnail;
    }

    /**
     * @param theThumbnail
     *            The thumbnail to set.
     */
    public void setThumbnail(Thumbnail theThumbnail) {
        this.itsThumbnail = theThumbnail;
    }

    public void setRenderingString(String theString) {
        this.itsRenderingString = theString;
    }

}
