/*
 * Event raised from a series window when a cut line is chosen; it carries the chosen annotation
 * and the cut-line set it belongs to, so listeners can reach the image set that set references.
 */
package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.CutLineAnnotation;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.viewer.model.ReadOnlyImageSet;

public class CutLineSelectionEvent extends SeriesWindowEvent
{
    private static final long serialVersionUID = 1L;

    // the CutLines object for which cutlines that were selected
    private CutLines itsCutLines;

    // the cutline which was selected within itsCutLines
    private CutLineAnnotation itsCutline;

    public CutLineSelectionEvent(AbstractSeriesWindow theSource,
        CutLineAnnotation theCutline, CutLines theCutLines)
    {
        super(theSource);
        itsCutLines = theCutLines;
        itsCutline = theCutline;
    }

    protected SeriesWindowEventType getEventType()
    {
        return SeriesWindowEventType.ImageChangedEvent;
    }

    /**
     * Reads through the stored cut-line set on each call, so a null set given to the constructor
     * fails here, not at construction.
     */
    public ReadOnlyImageSet getReferenceImageSet()
    {
        return itsCutLines.getReferencedImageSet();
    }

    public CutLineAnnotation getCutline()
    {
        return itsCutline;
    }
}
