/*
 * Paints one thumbnail image for its SeriesThumbnailControl parent, optionally clipped to rounded
 * bottom corners and overlaid with a viewing border, a selection dot and border, and a quadrant
 * rectangle. setImage stores the image, rebuilds the clip from the parent's thumbnail size and
 * repaints, while paint draws the image or fills black when there is none. The show and set
 * methods only change overlay state and repaint. With the "automationMode" argument, construction
 * records a thumbnail count and each paint of a loaded main-viewer thumbnail queues timing records
 * through PerformanceMetrics. After dispose, setImage only logs and returns.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ImageDisplayControl extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final Color VIEWING_INDICATOR_COLOR = new Color(255, 255, 0);
    private static final Color SELECTED_INDICATOR_COLOR = new Color(255, 255, 0);
    private static final Color QUADRANT_REGION_COLOR = new Color(0, 255, 0);

    /**
     * Corner arc as a fraction of the thumbnail size; a 64-pixel thumbnail gets a 16-pixel arc.
     */
    private static final float ROUND_CORNER_FACTOR = .25f;
    private BufferedImage itsThumbnailImage = null;
    private Shape itsThumbnailClipCache;
    private SeriesThumbnailControl itsParent;
    private boolean itsIsRoundedEdge;
    private boolean itsViewingIndicatorRequired;
    private boolean itsSelected;
    private Rectangle itsQuadrantRegion;

    private static final Logger itsLogger = Logger.getLogger(ImageDisplayControl.class);

    private final boolean isInMainViewer;
    /**
     * Written by a task queued from paint; volatile so isThumbnailPainted sees the latest value
     * from any thread.
     */
    private volatile boolean isThumbnailPainted=false;

    public ImageDisplayControl(SeriesThumbnailControl theParent, boolean theRoundedEdge) {
        itsParent = theParent;
        itsIsRoundedEdge = theRoundedEdge;
        setOpaque(false);
        // The clip starts one arc above the top and is one arc taller, so its rounded top corners
        // lie outside the panel and only the bottom corners show as rounded; for size 64 this is y
        // -16, height 80, arc 16.
        itsThumbnailClipCache = new RoundRectangle2D.Float(0,
                                                           0 - itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize - 0,
                                                           itsParent.itsThumbnailSize + itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR);
        setPreferredSize(new Dimension(itsParent.itsThumbnailSize, itsParent.itsThumbnailSize));
        // Key image thumbnails never count as main viewer, so they skip every automation metric in
        // this class.
        isInMainViewer=itsParent!=null && !(itsParent instanceof KeyImageThumbnailControl)?
                itsParent.isInMainViewer(): false;        
        if(ViewerApplication.isArgumentPresent("automationMode")) {
            // Counts are recorded only when the study panel is not reloading thumbnails for a
            // study.
            if(isInMainViewer && itsParent.itsParentStudyPanel.getStudyForReloadingThumbnails()==null) {
                int relevantPriors=0;
                // Priors are the sum of both arrays, with a null array counting as zero, so 2
                // unread plus 3 other gives 5; the sum stays 0 when comparison thumbnails are off.
                if(itsParent.itsParentStudyPanel.getStudyManager().isShowThumbnailsForComparisonStudies()){
                    String[] unreadRelevant = itsParent.itsParentStudyPanel.getStudyManager().getUnreadRelevantPriors();
                    relevantPriors=unreadRelevant!=null?unreadRelevant.length:0;
                    String[] otherRelevant = itsParent.itsParentStudyPanel.getStudyManager().getOtherRelevantPriors();
                    relevantPriors+=otherRelevant!=null?otherRelevant.length:0;
                }
                // the count is recorded even when there are no relevant priors (zero)
                PerformanceMetrics.getInstance().addThumbnailCount(
                    itsParent.itsParentStudyPanel.getStudyManager().getPrimaryStudyUID(), 
                    itsParent.itsImageSet.getStudy().getStudyInstanceUID(),
                    itsParent.itsImageSet, relevantPriors);
            }
        }
    }

    public synchronized void setImage(BufferedImage theThumbnailImage) {
        // dispose nulls the parent, so a late image delivery after disposal is dropped here.
        if (itsParent == null) {
            itsLogger.info("setImage: skipping updating of image; thumbnail no longer exists");
            return;
        }
        itsThumbnailImage = theThumbnailImage;
        // Opacity follows whether an image is present.
        if (itsThumbnailImage == null) {
            setOpaque(false);
        } else {
            setOpaque(true);
        }
        // Rebuilt from the parent's current size, so the clip follows any size change since
        // construction.
        itsThumbnailClipCache = new RoundRectangle2D.Float(0,
                                                           0 - itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize - 0,
                                                           itsParent.itsThumbnailSize + itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR,
                                                           itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR);
        setPreferredSize(new Dimension(itsParent.itsThumbnailSize, itsParent.itsThumbnailSize));
        
        // In automation mode, a real image in the main viewer marks this series as the study
        // panel's selected thumbnail.
        if(ViewerApplication.isArgumentPresent("automationMode") && 
                    itsThumbnailImage!=null && itsParent.isInMainViewer()){
            itsParent.itsParentStudyPanel.updateSelectedThumbnail(itsParent.itsImageSet);
        }
        repaint();
    }

    public synchronized void clearImage() {
        setImage(null);
    }

    @Override
    public void paint(Graphics theGraphics) {
        Graphics2D aG2D = (Graphics2D)theGraphics;
        if (itsThumbnailImage != null) {
            aG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Saved so the rounded clip and overlays do not restrict later painting with the same
            // Graphics.
            Shape anOriginalClip = aG2D.getClip();
            if (itsIsRoundedEdge) {
                aG2D.clip(itsThumbnailClipCache);
            }
            // Drawn at native size from the origin; the overlays follow so they sit on top and
            // inside the clip.
            aG2D.drawImage(itsThumbnailImage, 0, 0, null);
            
            if (itsViewingIndicatorRequired) {
                renderViewingIndicator(aG2D);
            }
            if (itsSelected) {
                renderSelectedIndicator(aG2D);
            }
            if (itsQuadrantRegion != null) {
            	renderQuadrantRegion(aG2D);
            }

            aG2D.setClip(anOriginalClip);
            
            if(ViewerApplication.isArgumentPresent("automationMode")
            		&& isInMainViewer){
                // timings are recorded on the event queue after this paint has finished
                Thumbnail thumbnail = itsParent.itsParentStudyPanel.getStudyManager().getThumbnailManager().getThumbnail(itsParent.itsImageSet);
                // Only a thumbnail the manager reports as LOADED queues timings, and every such
                // paint queues a new task.
                if(Thumbnail.ThumbnailStatus.LOADED==thumbnail.getStatus()){
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            isThumbnailPainted=true;
                            // First-thumbnail timing is recorded only for the primary study, while
                            // the per-thumbnail timing below runs for every study.
                            if(itsParent.itsParentStudyPanel!=null && itsParent.itsImageSet.getStudy().getStudyInstanceUID().equals(itsParent.itsParentStudyPanel.getStudyManager().getPrimaryStudyUID())) 
                                autoVPUpdateTFT();
                            autoVPUpdateTAT();
                        } //end run
                    });    
                }
               
                
            }
        }
        else {
            // With no image, the whole panel is filled black, including after dispose.
            aG2D.setColor(Color.black);
            aG2D.fillRect(0, 0, getWidth(), getHeight());
        }
        
    }

    public boolean isThumbnailPainted() {
        return isThumbnailPainted;
    }

    private void renderSelectedIndicator(Graphics2D theG2D) {
        theG2D.setColor(SELECTED_INDICATOR_COLOR);
        // Integer truncation: size 64 or 100 gives 1, a dot at (7,7) of diameter 7; size 128 gives
        // 2, a dot at (14,14) of diameter 14; below 64 the dot has size 0 and vanishes.
        int aScaleFactor = (int)(itsParent.itsThumbnailSize * 1.0/64.0);
        Ellipse2D.Double circle = new Ellipse2D.Double(7 * aScaleFactor, 7 * aScaleFactor, 7 * aScaleFactor, 7 * aScaleFactor);
        theG2D.fill(circle);
        theG2D.setStroke(new BasicStroke(6));
        float anArcSize = itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR;
        if (!itsIsRoundedEdge) {
            anArcSize = 0;
        }
        // Same geometry as the clip: the rounded top sits above the panel, and the 6-pixel stroke
        // straddles the edge, so the separate line supplies the visible top border.
        theG2D.drawRoundRect(0, -(int)anArcSize, getWidth() - 1, getHeight() - 1 + (int)anArcSize, (int)anArcSize, (int)anArcSize);
        theG2D.drawLine(0, 0, getWidth() - 2, 0);
    }

    private void renderViewingIndicator(Graphics2D theG2D) {
        theG2D.setColor(VIEWING_INDICATOR_COLOR);
        theG2D.setStroke(new BasicStroke(6));
        // Without rounded edges the arc is 0 and the border is a plain rectangle.
        float anArcSize = itsParent.itsThumbnailSize * ROUND_CORNER_FACTOR;
        if (!itsIsRoundedEdge) {
            anArcSize = 0;
        }
        theG2D.drawRoundRect(0, -(int)anArcSize, getWidth() - 1, getHeight() - 1 + (int)anArcSize, (int)anArcSize, (int)anArcSize);
        theG2D.drawLine(0, 0, getWidth() - 1, 0);
    }
    
    private void renderQuadrantRegion(Graphics2D theG2D) {
    	theG2D.setColor(QUADRANT_REGION_COLOR);
    	theG2D.setStroke(new BasicStroke(1));
    	// Coordinates are in the panel's own pixels, drawn with a 1-pixel stroke.
    	theG2D.drawRect(itsQuadrantRegion.x, itsQuadrantRegion.y, itsQuadrantRegion.width, itsQuadrantRegion.height);
    }

    protected void dispose() {
        itsThumbnailImage = null;
        itsThumbnailClipCache = null;
        itsParent = null;
    }

    public void showViewingIndicator(boolean isViewingIndicatorRequired) {
        itsViewingIndicatorRequired = isViewingIndicatorRequired;
        repaint();
    }
    
    /**
     * Passing null removes the quadrant rectangle from later paints.
     */
    public void setQuarantRegion(Rectangle theQuadrantRegion) {
    	itsQuadrantRegion = theQuadrantRegion;
    	repaint();
    }

    public void showSelectionIndicator(boolean theSelected) {
        itsSelected = theSelected;
        repaint();
    }
    private void autoVPUpdateTFT(){
        PerformanceMetrics.getInstance().tftTiming(itsParent.itsImageSet.getStudy().getStudyInstanceUID(), System.currentTimeMillis());
    }
    private void autoVPUpdateTAT(){
        // When addThumbnailTiming returns false the study panel is forced to handle a paint;
        // notifyIfAllCached runs in either case.
        if(!PerformanceMetrics.getInstance().addThumbnailTiming(itsParent.itsParentStudyPanel.getStudyManager().getPrimaryStudyUID(), itsParent.itsImageSet, System.currentTimeMillis()))
            itsParent.itsParentStudyPanel.forceHandlePaint();
        itsParent.notifyIfAllCached();
    }
}
