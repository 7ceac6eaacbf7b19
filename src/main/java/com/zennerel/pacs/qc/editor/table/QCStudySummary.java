/*
 * Keeps the state of one study row in a QC table: a selection flag and a list of per-series
 * thumbnail entries, each labelled "seriesCount / imageCount" for the whole study. The constructor
 * can add one entry for the first series of an online study. setThumbnail then updates the entry
 * whose series UID matches, or appends a new one. Code in the same package reads the list through
 * getSeriesThumbnails.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.viewer.app.Thumbnail;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a class that is used to maintain the selection state of each Study Summary row item in the parent table.
 */
public class QCStudySummary {
    private QCEditorStudy itsStudy;
    /**
     * Boxed Boolean that starts false; setDataSelection accepts null, so getDataSelection can
     * return null.
     */
    private Boolean itsDataSelection = false;
    private List<QCSeriesThumbnail> itsSeriesThumbnails = new ArrayList<QCSeriesThumbnail>();

    public QCStudySummary(QCEditorStudy theStudy) {
        // Delegates with thumbnail loading turned on.
        this(theStudy, true);
    }

    public QCStudySummary(QCEditorStudy aQCStudy, boolean theLoadThumbnailFlag) {
        itsStudy = aQCStudy;
        // An entry is added only when the study is non-null and online, loading is requested and
        // the study has at least one series; otherwise the list starts empty.
        if (aQCStudy != null && aQCStudy.isOnline() && theLoadThumbnailFlag) {
            if(itsStudy.getStudy().getSeriesCount()!=0) {
                QCSeriesThumbnail aQCSeriesThumbnail = new QCSeriesThumbnail(itsStudy.getStudy().getSeries(0).getSeriesInstanceUID());
                aQCSeriesThumbnail.setRenderingString(getRenderingString());
                itsSeriesThumbnails.add(aQCSeriesThumbnail);
            }
        }
    }

    private String getRenderingString() {
        // For example, 3 series and 120 images give "3 / 120"; itsStudy must be non-null.
        String aRenderingString = itsStudy.getStudy().getSeriesCount() + " / " + itsStudy.getStudy().getImageCount();
        return aRenderingString;
    }
    public Boolean getDataSelection() {
        return itsDataSelection;
    }

    public void setDataSelection(Boolean theDataSelection) {
        this.itsDataSelection = theDataSelection;
    }
    public QCEditorStudy getQCEditorStudy(){
        return itsStudy;
    }
    public void setQCEditorStudy(QCEditorStudy qcEditorStudy) {
        this.itsStudy = qcEditorStudy;
    }
    public String getStudyInstanceUID() {
        return itsStudy.getStudyInstanceUID();
    }
    List<QCSeriesThumbnail> getSeriesThumbnails() {
        return itsSeriesThumbnails;
    }
    /**
     * Throws NullPointerException if the row was built or set with a null study.
     */
    public void dispose() {
        itsStudy.dispose();
    }

    public void setThumbnail(String theSeriesInsUID, Thumbnail theThumbnail) {
        boolean found = false;
        // Matches UIDs ignoring case and stops at the first match, so an existing UID is never
        // added twice.
        for (QCSeriesThumbnail aQCSeriesThumbnail : itsSeriesThumbnails) {
            if (aQCSeriesThumbnail.getSeriesInstanceUID().equalsIgnoreCase(theSeriesInsUID)) {
                aQCSeriesThumbnail.setThumbnail(theThumbnail);
                found = true;
                break;
            }
        }
        if (!found) {
            QCSeriesThumbnail aQCSeriesThumbnail = new QCSeriesThumbnail(theSeriesInsUID);
            aQCSeriesThumbnail.setRenderingString(getRenderingString());
            aQCSeriesThumbnail.setThumbnail(theThumbnail);
            itsSeriesThumbnails.add(aQCSeriesThumbnail);
        }
    }

    public static class QCSeriesThumbnail {
        private final String itsSeriesInsUID;
        /**
         * Created eagerly so setRenderingString and setThumbnail can be called in either order.
         */
        private QCTableThumbnail itsThumbnail = new QCTableThumbnail();
        
        public QCSeriesThumbnail(String theSeriesInsUid) {
            itsSeriesInsUID = theSeriesInsUid;
        }
        
        public void setRenderingString(String theRenderingString) {
            itsThumbnail.setRenderingString(theRenderingString);
        }
        
        public QCTableThumbnail getThumbnail() {
            return itsThumbnail;
        }
        
        public void setThumbnail(Thumbnail theThumbnail) {
            itsThumbnail.setThumbnail(theThumbnail);
        }
        
        public String getSeriesInstanceUID() {
            return itsSeriesInsUID;
        }
    }

}
