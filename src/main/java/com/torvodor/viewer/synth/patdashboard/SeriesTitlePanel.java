package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.ITorvodorAfterDropHandler;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SelectableImageSet;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class draws the rectangle bar that represents the state of the series cache and read items.
 * Creates the instances of ImageCacheIndicatorPanel and ImageReadIndicatorPanel and registers itself
 * as image state listener with the study manager of the parent study panel.
 */
public class SeriesTitlePanel extends JPanel implements StudyManager.ImageStateChangedListener
{
	private static final long serialVersionUID = -5168529441031374237L;
	private static final float IMAGE_CACHE_PANEL_HEIGHT_RATIO = 0.1875f;
	private static final float IMAGE_READ_PANEL_HEIGHT_RATIO = 6.25e-2f; 
    
    private static final Logger itsLogger = Logger.getLogger(SeriesTitlePanel.class);
    
    private ReadOnlyImageSet itsImageSet;
    private SelectableImageSet itsDragAndDropImageSet;
    private TorvodorDragSource itsImageDragSource;
	SeriesThumbnailControl itsParent;
	private ImageReadIndicatorPanel  itsPanelRead;
	private ImageCacheIndicatorPanel itsPanelCache;
	private JLayeredPane             itsPanelCacheLayered;
	private int itsTotalWidth = 0;
	private int itsTotalItems = 0;
	private int itsCachePanelHeight;
	private int itsReadPanelHeight;
	public int itsTotalHeight;
    private ArrayList<PositionAndState> itsFilledSlots = new ArrayList<>();            

	private Bucket[] itsStateBuckets;
	// initially assumes that thumbnails bars are simple buckets
	// i.e. width of current thumb bar > number of images on this series
	boolean itsSimpleBuckets = true; // false if number of images on this series > width of current thumb bar
	
	private JLabel itsPointer = new JLabel();
	Font itsDescriptionFont = new Font("Arial", Font.PLAIN, 10);
	String itsFullDescription = ""; // full description with image subset number if present
	String itsShortDescription = null;
	
	private int itsViewedImageCount;
	
	// Flag to indicate whether the title bar is for Key images
	private boolean itsIsKeyImageTitlePanel = false;
	
	private boolean isAllImagesCachedEventNotified = false;
	private boolean isAllImagesViewedEventNotified = false;

	private boolean updateCacheCount =false;

   /**
    * Constructor    
    * @param theImageSet
    * @param theParent
    */    
	public SeriesTitlePanel(ReadOnlyImageSet theImageSet, SeriesThumbnailControl theParent, boolean theRoundCorner)
	{
		itsImageSet = theImageSet;
            if( itsImageSet != null )
                itsDragAndDropImageSet = new DragAndDropImageSet(itsImageSet);
		itsParent = theParent;
		// A null image set gives zero items and no drag set.
		itsTotalItems = itsImageSet == null ? 0 : itsImageSet.getImageFrameCount();
		itsTotalWidth = itsParent.getThumbnailSize();
		setDescriptionFont();
		setPanelHeights();
		setOpaque(false);
		setLayout(new BorderLayout());
		setBorder(null);       
		setHeaderText();
		// Key image panels are built even with no items or no width. Otherwise nothing below is
		// created and itsPanelCache stays null.
		if( itsTotalItems>0 && itsTotalWidth>0 || itsParent instanceof KeyImageThumbnailControl )
		{ 			
			createBuckets(itsTotalItems,itsTotalWidth);
			// The buckets are filled before itsPanelCache exists, so populateBuckets only raises
			// updateCacheCount here instead of counting.
			populateBuckets(itsParent.itsParentStudyPanel.getStudyManager().getInitialStatesForSet(theImageSet), false);
			itsPanelCacheLayered = new JLayeredPane();
			itsPanelCacheLayered.setPreferredSize( new Dimension(itsTotalWidth,itsCachePanelHeight ));
			itsPanelCache = new ImageCacheIndicatorPanel(theRoundCorner);
			itsPanelCache.setToolTipText(itsFullDescription);
			itsPanelCache.setOpaque(false);
			itsPanelCache.setBounds(0,0,itsTotalWidth,itsCachePanelHeight); 
			itsPanelCacheLayered.add(itsPanelCache,JLayeredPane.DEFAULT_LAYER);
			// Cache counts gathered by populateBuckets before itsPanelCache existed are added now
			// that it does.
			if(updateCacheCount){
				updateCacheCount();
			}                  
			add( itsPanelCacheLayered, BorderLayout.CENTER);
            setPreferredSize( new Dimension(itsTotalWidth,itsTotalHeight) );
			// mouse adapter that implements listeners for both mouse moved and mouse dragged
			ImageSelectionMouseAdapter aMouseAdapter = new ImageSelectionMouseAdapter();
			itsPanelCache.addMouseListener(aMouseAdapter);
			itsPanelCache.addMouseMotionListener(aMouseAdapter);
            // The drag carries itsDragAndDropImageSet, whose selected index the mouse adapter sets
            // when a drag starts.
            itsImageDragSource = new TorvodorDragSource(new SeriesTransferable(itsDragAndDropImageSet), itsPanelCache, aMouseAdapter);
			itsPanelRead = new ImageReadIndicatorPanel();
			itsPanelRead.setOpaque(false);
			itsPanelRead.setPreferredSize( new Dimension(itsTotalWidth,itsReadPanelHeight) );
			add( itsPanelRead, BorderLayout.PAGE_END);
		}
		else
		{
			itsLogger.warn("Series title panel has totalItems:" + itsTotalItems + " width=" + itsTotalWidth + " .Cannot create." );
		}
		// The listener is registered whether or not the bars were created.
		itsParent.itsParentStudyPanel.getStudyManager().addImageStateChangedListener(this);		
	
	}

	/**
	 * This is false when the bars were never created.
	 */
	public boolean allImagesCached(){
		return itsPanelCache!=null? itsPanelCache.areAllImagesCached() : false;
	}
	
	private void setHeaderText(){
		if( itsParent instanceof KeyImageThumbnailControl ){
			itsIsKeyImageTitlePanel = true;
			itsFullDescription = "Key Images";
		}else if(itsImageSet != null){
			boolean isMGModality = false;
			Study aStudy = itsImageSet.getStudy();
			if(aStudy != null){
				isMGModality = MammoUtils.isModalityMG(aStudy.getSeriesModalities());
			}
			if(!isMGModality) {
				itsFullDescription = getTitle(aStudy);
			} else {
				 itsFullDescription = getTitleForMG(aStudy);
			}
			if(itsFullDescription.trim().length() < 1){
                // With an empty title, the set number is shown with the subset as a suffix, for
                // example "5.2".
                itsFullDescription = itsImageSet.getImageSetNumber();
                if( itsImageSet.getImageSubsetNumber()>0){
                	itsFullDescription += "." + itsImageSet.getImageSubsetNumber();
                }
			}else{ // shows image subset in front of the image description if present
				if(itsImageSet.getImageSubsetNumber()>0)
                {
					// A non-empty title gets the subset as a prefix, for example "[2]" before the
					// title.
					itsFullDescription = "["+ itsImageSet.getImageSubsetNumber()+ "]" + itsFullDescription;
                }
			}
		}
		// This is cleared so the next paint clips the new text again.
		itsShortDescription = null;
	}
	
	protected void updateHeaderText(){
		setHeaderText();
		// This requires the bars to have been created, since itsPanelCache is null otherwise.
		itsPanelCache.setToolTipText(itsFullDescription);
		itsPanelCache.paintComponent(itsPanelCache.getGraphics());
	}
	
	/**
	 * Frees allocated attributes before GC
	 */
	public synchronized void dispose()
	{
		assert itsParent != null;
		assert itsParent.itsParentStudyPanel != null;
		assert itsParent.itsParentStudyPanel.getStudyManager() != null;
		
		// This must run before itsParent is cleared, since itsParent is the only route to the
		// study manager. The listener methods treat a null itsParent as disposed.
		itsParent.itsParentStudyPanel.getStudyManager().removeImageStateChangedListener(this);
        
        itsParent = null;
        
        // free resources of drag and drop source
        if( this.itsImageDragSource != null )
        {
            this.itsImageDragSource.freeInstance();
            this.itsImageDragSource = null;
        }
        
        itsStateBuckets = null;
        itsFilledSlots = null;
	}

   // Collects the changed items of this series and processes them on the AWT event thread;
   // when called from another thread it posts the request and returns without waiting
   @Override
   public synchronized void imageStateChanged( StudyManager.ImageWithState[] theImageStates )
   {
      if( itsParent == null )
      {
         itsLogger.debug( "imageStateChanged: attempted after object disposed" );
         return;
      }
     
	   // prepare buckets to be updated		 
	   final ArrayList<PositionAndState> anItemsToUpdate = new ArrayList<PositionAndState>();
	   // findImageInSet updates itsFilledSlots, so positions are resolved here, under this
	   // object's lock on the calling thread. With the preference off, an empty list is still
	   // processed.
	   if( PreferenceManager.getInstance().getPreferenceAsBoolean("showViewedImagesIndicator", true) ){
		   for( int i=0; i<theImageStates.length; i++)  {
               PositionAndState aPositionAndState = findImageInSet( theImageStates[i].getImage(), theImageStates[i].getImageFrameNumber(), theImageStates[i].getState() );
			   
			   if( aPositionAndState != null ) {
				   anItemsToUpdate.add( aPositionAndState );
			   }
		   }         
        }
	   
        Runnable aRunnable = new Runnable() {
         public void run() { 
                            processImageStateChanged( anItemsToUpdate); }
         };
         
        // Perform the image state change on the AWT Event Thread; otherwise there can be
        // synchronization problems with the repaints
                					
         try
         {
            if( SwingUtilities.isEventDispatchThread() )
               aRunnable.run();
            else
               SwingUtilities.invokeLater( aRunnable );
         }
         catch( Exception anException )
         {
            itsLogger.error( "Caught exception", anException );
         }
	}
	
	@Override
	public synchronized void resetImageSet( ReadOnlyImageSet theImageSet ) 
	{
		if( PreferenceManager.getInstance().getPreferenceAsBoolean("showViewedImagesIndicator", true) ){
						
	        Runnable aRunnable = new Runnable() {
	         public void run() 
	         { 
	        	 resetCacheStateIndicator(); 
	         }
	         };
	         
	        // Perform the image state change on the AWT Event Thread; 
	         //otherwise there can be synchronization problems with the repaints
	         try
	         {
	            if( SwingUtilities.isEventDispatchThread() )
	               aRunnable.run();
	            else
	               SwingUtilities.invokeLater( aRunnable );
	         }
	         catch( Exception anException )
	         {
	            itsLogger.error( "Caught exception", anException );
	         }
		}
		}	
	
	
   // This is called when the status of one of the thumbnails changes.  This method will update the appropriate
   // bucket, and will repaint the bucket(s) as needed.
   private synchronized void processImageStateChanged( ArrayList<PositionAndState> theItemsToUpdate)
   {
      // This is checked again because a posted runnable can run after dispose has cleared
      // itsParent.
      if( itsParent == null )
      {
         itsLogger.debug( "processImageStateChanged: attempted after object disposed" );
         return;
      }
      
      // Update cache bar for all the items.
      for (PositionAndState anItem : theItemsToUpdate )
      {
         int anImageIndex = anItem.getPosition();
         ImageState aNewImageState = anItem.getState();
         
         if( anImageIndex >= itsTotalItems )
         {
            itsLogger.debug( "Cache indicator imageIndex:" + anImageIndex + " out of range+ (0-" + itsTotalItems + "). Unable to update the indicator bar" );
            // This returns instead of skipping, so the remaining items of this batch are not
            // applied.
            return;
         }
         
         if( aNewImageState.getPreCacheState() != null )
         {
             itsPanelCache.updateBar(anImageIndex, aNewImageState);
         	// The study manager is notified once per panel; the flag stops later updates from
         	// repeating it.
         	if( !isAllImagesCachedEventNotified && itsPanelCache.areAllImagesCached() 
         			&& itsParent != null && itsParent.itsParentStudyPanel != null 
         			&& itsParent.itsParentStudyPanel.getStudyManager() != null 
         	)
         	{
			   itsParent.itsParentStudyPanel.getStudyManager().setImageSetCached(itsImageSet);
         	   isAllImagesCachedEventNotified = true;
         	}
         }
         
         if( aNewImageState.isViewed() )
         {
            // Once the whole series is viewed the buckets are no longer updated, but the
            // notification check below still runs.
            if( !itsPanelRead.isAllSeriesViewed() )
               itsPanelRead.updateBar(anImageIndex, aNewImageState);
            
         	if( !isAllImagesViewedEventNotified && itsPanelRead.isAllSeriesViewed() )
         	{
         		try
         		{
         			if( itsLogger.isDebugEnabled() )
         			{
                  assert itsParent != null;
            			assert itsParent.itsParentStudyPanel != null;
            			assert itsParent.itsParentStudyPanel.getStudyManager() != null;
         			}
         			
         			if( itsParent != null && itsParent.itsParentStudyPanel !=null
                  && itsParent.itsParentStudyPanel.getStudyManager()!= null )
         			{
					  itsParent.itsParentStudyPanel.getStudyManager().setImageSetViewed(itsImageSet);
					  isAllImagesViewedEventNotified = true;
         			}
					} 
         		catch (Exception anException) 
					{
						itsLogger.error( "Caught exception", anException );
					}
         	}
         }
      }
   }
	
	
	
	public void resetCacheStateIndicator()
	{
		// Populates the state bar. Repaint.
		populateBuckets(itsParent.itsParentStudyPanel.getStudyManager().getInitialStatesForSet(itsImageSet), true);
		repaint();
	}
	
	// Synchronized no-op.
	public synchronized void resetReadStateIndicator(){}
	
	/**
	 * Remaps image statuses on the cache and read bars
	 * Called when thumbnail size change
	 * @param theNewThumbnailWidth
	 */
	public void changeThumbnailSize( int theNewThumbnailWidth )
	{		
		// Re-creates new buckets
		itsTotalWidth = theNewThumbnailWidth;
		setDescriptionFont();
		setPanelHeights();
		itsShortDescription  = null; // force recalculate description clip
		
		if( itsStateBuckets != null && itsStateBuckets.length > 0 )
		{
			Bucket[] anOldBuckets = itsStateBuckets;
	
			// Reset buckets 
			createBuckets(itsTotalItems, itsTotalWidth);
			populateBuckets(anOldBuckets);
	
			anOldBuckets = null;
		}
		if(itsPanelCache != null)
		{
			itsPanelCache.setBounds(0,0,itsTotalWidth,itsCachePanelHeight);
			itsPanelCacheLayered.setPreferredSize( new Dimension(itsTotalWidth,itsCachePanelHeight ));
			itsPanelRead.setPreferredSize( new Dimension(itsTotalWidth,itsReadPanelHeight) );
			setPreferredSize( new Dimension(itsTotalWidth,itsTotalHeight) );
		}
		revalidate();
	}
	
	/**
	 * Clips the description to fit the bar width, ending it with "..." when clipped.
	 * @param theDescription
	 * @param theG2D
	 * @return the clipped description, or the description unchanged if it fits
	 */
	private String cutDescription(String theDescription, Graphics2D theG2D)
    {
		String aShortDescription = theDescription;
		
		try
		{
			if( theDescription != null
	            && theDescription.length() > 0
	            && theG2D != null
		      )
			{			
	            int aWidth = theG2D.getFontMetrics(itsDescriptionFont).stringWidth(theDescription);
	            int anAvgCharWidth = aWidth / theDescription.length();
	            
	            // This guards the division below when the text is narrower in pixels than it is
	            // long in characters.
	            if( anAvgCharWidth <= 0 )
	            {
	            	return aShortDescription;
	            }
	            
	            // The number of characters that fit is estimated from the average glyph width. A
	            // 40-character text 200 pixels wide averages 5, so a 64-pixel bar takes 12
	            // characters and the text becomes its first 8 plus "...".
	            int aNumberOfChars = itsTotalWidth / anAvgCharWidth;
	        
	            if( aNumberOfChars > (theDescription.length()-4) )
	            {
	            	return aShortDescription;
	            }
	            else
	            {
	               // When fewer than 4 characters fit, substring throws; the catch below logs it
	               // and the full description is returned.
	               aShortDescription = aShortDescription.substring(0, aNumberOfChars - 4) + "...";
	            }
			}
        }
		catch (Exception anException)
		{
			itsLogger.error("Error occurred while clipping series description ", anException);
		}
		
		return aShortDescription;
	}
	/**
	 * Read bar color
	 * @param theImageState
	 * @return
	 */
	private Color getReadBarColor( ImageState theImageState )
	{
		if( theImageState != null && theImageState.isViewed() )
		{
			return PDPreferences.IMG_STATE_COLOR_VIEWED;
		}		
			
		return PDPreferences.IMG_STATE_COLOR_NO_VIEWED;		
	}
	
	/**
	 * Image cache state color
	 * @param theImageState
	 * @return
	 */
	private Color getCacheBarColor( ImageState theImageState )
	{
		if( theImageState != null && theImageState.getPreCacheState()==ImageState.PreCacheState.inMemoryDecompressed )
		{
			return PreferenceManager.getInstance().getSitePreferenceAsColor("imageStateColorInMemory", new Color(32, 121, 183));
		}
		else if( theImageState !=null && theImageState.getPreCacheState()==ImageState.PreCacheState.onDiskDecompressed )
		{
			return PreferenceManager.getInstance().getSitePreferenceAsColor("imageStateColorOnDisk", new Color(32, 121, 183));
		}
		return PreferenceManager.getInstance().getSitePreferenceAsColor("imageStateColorOnServer", new Color(179, 224, 255));
	}
	
	/**
	 * Creates buckets. Bucket is a graphical element that represents one or many images.
	 * @param theTotal - items that must be contains in the bar
	 * @param theWidth - bar width
	 */
	private void createBuckets( int theTotal, int theWidth )
	{
		// Zero items leave an empty bucket array, so getBucket must not be called; the paint loops
		// over itsTotalItems then draw nothing.
		if( theTotal == 0 )
		{
			itsStateBuckets = new Bucket[0];
			return;
		}
		
		int anAvgWidth = theWidth / theTotal;
		
		// Width of the bar is divided in 'width' number of buckets
		// Bucket width is calculated to fill the bar
		int aWidthDiff = 0;
		
		// Assume each bucket presents one item. If the number of items is too big, the contained in bucket items will be distributed evenly.
		int aCapacityDiff = 0;
		int anAvgCapacity = 0;
		int aTotalBuckets = 0;
		
		if( anAvgWidth >= 1 )
		{
			anAvgCapacity = 1;
			// With fewer items than pixels, each bucket holds one item and the leftover pixels
			// widen the first buckets by one. For 10 items on 64 pixels the average width is 6 and
			// aWidthDiff is 4, so buckets 0-3 are 7 wide and 4-9 are 6 wide: 28 + 36 = 64.
			aWidthDiff = theWidth - (theTotal * anAvgWidth);
			aTotalBuckets = theTotal;
		}
		else  
		{	
			anAvgWidth = 1;
			aWidthDiff = 0; 
			aTotalBuckets = theWidth;
			// With more items than pixels, each pixel gets one bucket one pixel wide, and the
			// leftover items add one to each of the first buckets. For 200 items on 64 pixels the
			// capacity is 3 and the first 8 buckets take 4, so the capacities add up to 200.
			anAvgCapacity = theTotal / theWidth;
			aCapacityDiff = theTotal - (anAvgCapacity * theWidth);
			// getBucket reads this flag to choose between the direct mapping and the grouped
			// mapping.
			itsSimpleBuckets = false;
		}
		
		// create buckets
		itsStateBuckets = new Bucket[aTotalBuckets];
		int aPosX = 0;
		for( int anIndex = 0; anIndex < aTotalBuckets; anIndex++ )
		{
			Bucket aBucket = new Bucket();
			int aBucketWidth = anAvgWidth;
			int aBucketCapacity = anAvgCapacity;
			
			// Resize buckets to compensate delta
			if( aWidthDiff > 0 )
			{
				aBucketWidth++;
				aWidthDiff--;			
			}
			if( aCapacityDiff > 0 )
			{
				aBucketCapacity++;
				aCapacityDiff--;
			}
			
			aBucket.width = aBucketWidth;
			aBucket.x = aPosX; // calculate X position
			aBucket.capacity = aBucketCapacity;
			itsStateBuckets[anIndex] = aBucket;
			
			// Buckets are laid out left to right with no gaps; each x is the sum of the widths
			// before it.
			aPosX += aBucket.width; 
		}	
	}
	
	/**
	 * Copies the colors of the old buckets to the new buckets, image by image
	 * @param theOldBuckets
	 */
	private void populateBuckets(Bucket[] theOldBuckets)
	{	
		int theImageId = 0;
		// This walks the old buckets image by image, since their capacities add up to
		// itsTotalItems. Each old bucket's colors are copied onto the new bucket that holds that
		// image; when several old buckets feed one new bucket, the last one wins. Only colors
		// carry over, and the new buckets' cache and read counts start at zero.
		for (int anIndex = 0; anIndex < theOldBuckets.length; anIndex++)
		{
			Bucket anOldBucket = theOldBuckets[anIndex];
			for (int aCapacityIndex = 0; aCapacityIndex < anOldBucket.capacity; aCapacityIndex++)
			{
				Bucket aNewBucket = getBucket(theImageId);
				aNewBucket.cacheColor = anOldBucket.cacheColor;
				aNewBucket.readColor = anOldBucket.readColor;
				theImageId++;
			}
		}
	}
 
	/**
	 * Add cache status to buckets, optionally resetting their cache counts first
	 * @param theStates - image statuses from cache
	 */
	private void populateBuckets( ImageState[] theStates, boolean reset)
	{
		//Reset the bucket cache counts
		if(reset)
		{
			for( int anIndex = 0; anIndex < itsTotalItems; anIndex++ )
			{
				Bucket aBucket = getBucket(anIndex);
				aBucket.itemCntCache=0;
			}
			if(itsPanelCache != null)
			{
				itsPanelCache.resetCacheCount();
			}
		}
		for( int anIndex = 0; anIndex < itsTotalItems; anIndex++ )
		{
			Bucket aBucket = getBucket(anIndex);
			// theStates must hold at least itsTotalItems entries, one per image index.
			Color color = getCacheBarColor(theStates[anIndex]);
			aBucket.cacheColor = color;
			// Every image not on the server adds one to its bucket's count and one to the panel's
			// cache count. The reset above clears both the bucket counts and the panel's
			// cacheCount.
			if(theStates[anIndex].getPreCacheState() != ImageState.PreCacheState.onServer) {
				aBucket.itemCntCache++;
				if(itsPanelCache != null){
					itsPanelCache.addCacheCount(1);
				}else{
					updateCacheCount = true;
				}
			}
		}
	}
	
	private void updateCacheCount(){
		List<Bucket> buckets = new ArrayList<Bucket>();
		for( int anIndex = 0; anIndex < itsTotalItems; anIndex++ )
		{
			Bucket aBucket = getBucket(anIndex);
			if(!buckets.contains(aBucket)){
				// Each bucket is counted once, by identity, adding its itemCntCache. Several
				// images share one bucket when buckets are grouped.
				buckets.add(aBucket);
				itsPanelCache.addCacheCount(aBucket.itemCntCache);
			}
		}
	}

	/**
	 * Map image index to bucket index.
	 * @param theIndex
	 * @return
	 */
	private Bucket getBucket(int theIndex)
	{
		int anIndex = -1;
		if( itsSimpleBuckets )
		{
			// buckets were created so width of a bucket >=1
			anIndex = theIndex;
		}
		else
		{
			// width of a bucket < 1. The case when very large number of images ( more then bar width ) in one series
			// New bucket will contain more than one item. Number of items per bucket can vary by one.
			// Recalculates index from item index to bucket index where buckets capacities differ from 1
			int aDiv = itsTotalItems / itsTotalWidth; // each bucket has capacity equal to aDiv or aDiv+1
			// This must match how createBuckets spreads the items. With 200 items on a 64-pixel
			// bar, aDiv is 3 and aRem is 8, so items 0-31 go four to a bucket into buckets 0-7,
			// and items 32-199 go three to a bucket into buckets 8-63. Item 32 maps to (0 / 3) + 8
			// = 8 and item 199 to (167 / 3) + 8 = 63. itsTotalItems and itsTotalWidth must still
			// hold the values the buckets were created with.
			int aRem = itsTotalItems % itsTotalWidth;
			
			// the first aRem buckets hold aDiv+1 items each
			if(  theIndex < aRem * (aDiv + 1) )
			{
				// aRem - number of buckets with capacity aDiv+1; aDiv - capacity.
				anIndex = theIndex / (aDiv + 1);
			}
			else
			{
			
				// skip the items of the larger buckets and count the buckets with capacity aDiv
				int anN = theIndex - ( aRem * (aDiv + 1));				
				anIndex = (anN / aDiv) + aRem;
			}		
		}
		return itsStateBuckets[anIndex];
	}

	/**
	 * Maps pixel position to image index
	 * @param theX
	 */
	private int getImageIndexByX(int theX)
	{
		itsTotalItems = itsImageSet.getImageFrameCount();
		// This returns a 1-based index for the pointer label: x 32 on a 64-pixel bar with 200
		// frames gives 101. It also refreshes itsTotalItems from the image set.
		int anIndex = ((theX * itsTotalItems)/itsTotalWidth) + 1;
		return anIndex;
	}
	
	/**
	 * Set cache and read bar height
	 */
	private void setPanelHeights()
	{
		// Heights scale with the bar width. A 64-pixel bar gives a 12-pixel cache bar and a
		// 4-pixel read bar, 16 in total.
		itsCachePanelHeight = (int) ( IMAGE_CACHE_PANEL_HEIGHT_RATIO * itsTotalWidth );
		itsReadPanelHeight = (int) ( IMAGE_READ_PANEL_HEIGHT_RATIO * itsTotalWidth );
		itsTotalHeight = itsCachePanelHeight + itsReadPanelHeight;
	}
	
	/**
	 * Set series description font size
	 */
	private void setDescriptionFont()
	{
		// Only these four widths change the font; any other width keeps the current one.
		if( itsTotalWidth == 64 ) 
		{
			itsDescriptionFont = new Font("Arial", Font.PLAIN, 10);
		}
		else if( itsTotalWidth == 96 ) 
		{
			itsDescriptionFont = new Font("Arial", Font.PLAIN, 12);
		}
		else if( itsTotalWidth == 128 ) 
		{
			itsDescriptionFont = new Font("Arial", Font.PLAIN, 14);
		}
		else if( itsTotalWidth == 192 ) 
		{
			itsDescriptionFont = new Font("Arial", Font.PLAIN, 22);
		}
	}
	
    /**
     * Find image in the image set and return its not yet filled position with the state if present.
     * @param theImage - the image to find.
     * @param theFrameNumber - the frame of the image to find.
     * @param theState - state
     *
     * @return position and state, or null if not found
     */
    private PositionAndState findImageInSet(Image theImage, int theFrameNumber, ImageState theState)
    {
        // Ensure that the image is part of the series. Mammogram images are not checked by
        // series instance UID, as some of them have none in the DICOM header.
        if(theImage.getOwner()==null){
        	return null;
        }
        // A set with no first image also passes this check; getImageFrameIndex then decides.
        if( ("MG".equals(theImage.getOwner().getModality()) || (null == itsImageSet.getFirstImage()) || 
        		itsImageSet.getFirstImage().getOwner().getSeriesInstanceUID().equals( theImage.getOwner().getSeriesInstanceUID()) ))
        {
        	
        	int anImageFrameIndex = itsImageSet.getImageFrameIndex(theImage, theFrameNumber);
            if( anImageFrameIndex < 0 )
             return null;
           
            // check for duplicates
            PositionAndState aPositionAndState = null;
            while( true )
            {
               aPositionAndState = new PositionAndState( anImageFrameIndex, theState );
               // PositionAndState equality covers position, viewed flag and pre-cache state, so
               // the same state for the same slot is accepted only once. The loop then tries the
               // next slot holding the same image and frame, and returns null when every such slot
               // already has this state. Nothing here removes entries from itsFilledSlots.
               if( !itsFilledSlots.contains( aPositionAndState) )
               {
                  itsFilledSlots.add( aPositionAndState );
                  return aPositionAndState;                
               }
               boolean aFoundMore = false;
               for( int k=anImageFrameIndex+1; k<itsImageSet.getImageFrameCount(); k++ )
               {
                  ImageSetElement aSetElement = itsImageSet.getImageSetElement(k);
                  if( aSetElement.getImage() != null && aSetElement.getImage().equals(theImage) && aSetElement.getImageFrameNumber() == theFrameNumber )
                  {
                     anImageFrameIndex = k;
                     aFoundMore = true;
                     break;
                  }
               }
               if( !aFoundMore )
                  break;
            }
      }
      else 
      {
    	  // Incase an image has a different series instance UID, return null.
    	  return null;
      }
      
      return null;
    }    
	
	private void printBuckets()
	{
		for( int anIndex = 0; anIndex < itsStateBuckets.length; anIndex++ )
		{
			Bucket b = itsStateBuckets[anIndex];
			System.out.println("Bucket" + anIndex + ":" + b.x + "-" + b.width);
		}
	}
	
	/**
	 * This class draws image cache state and series description on the panel
	 */
	public class ImageCacheIndicatorPanel extends JPanel
	{
		private static final long serialVersionUID = 2270857088405720506L;
		private Color itsColor;
		private Rectangle itsRepaintRect = null;
		private boolean itsRoundCorner = false;
		private int cacheCount;
		
		public ImageCacheIndicatorPanel(boolean theRoundCorner)
		{
			itsRoundCorner = theRoundCorner;
		}
		@Override
		protected void paintComponent(Graphics theGraphics)
		{
			super.paintComponent(theGraphics);
			int aWidth = getWidth();
			Graphics2D aG2D = (Graphics2D) theGraphics.create();
			aG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        aG2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			int anArchSize = 0;
			if( itsRoundCorner )
			{
				anArchSize = 8;
				// The clip is taller than the panel, so only the top two corners appear rounded.
				Shape aClipShape = new RoundRectangle2D.Float(0f,0f,itsTotalWidth, itsCachePanelHeight+10, anArchSize, anArchSize);
				aG2D.clip(aClipShape);
			}
			
			if( itsIsKeyImageTitlePanel )
			{
				// Add background color and cache states for all the key images.
				aG2D.setColor( PreferenceManager.getInstance().getSitePreferenceAsColor("imageStateColorInMemory", new Color(32, 121, 183)) );
				// The fill also runs past the bottom edge, so the bottom corners stay square.
				aG2D.fillRoundRect(0, 0, itsTotalWidth, itsCachePanelHeight+14, anArchSize, anArchSize );
				
				// Draw the description text.
				if( itsFullDescription != null )
				{
					if( itsShortDescription == null )
					{
						itsShortDescription = cutDescription(itsFullDescription, aG2D);	
					}

					Font anOldFont = aG2D.getFont();
					aG2D.setFont(itsDescriptionFont);
					aG2D.setColor( Color.BLACK );
					aG2D.drawString(itsShortDescription, 1, itsCachePanelHeight - 2);
		            aG2D.setFont(anOldFont);
				}
			}
			else
			{
				// Draw separator
				aG2D.setColor( PDPreferences.IMG_STATE_COLOR_SEPARATOR);
				aG2D.drawLine( 0, itsCachePanelHeight - 1, aWidth, itsCachePanelHeight - 1 );			
				// A clip equal to itsRepaintRect means this paint comes from the single-bucket
				// repaint in updateBar. Any other clip, including a merged region, repaints the
				// whole bar.
				Rectangle aClipRect = theGraphics.getClipBounds();
				
				// update cache bar
				if(aClipRect!=null && aClipRect.equals(itsRepaintRect) )
				{
					// Don't draw whole bar, only updated rect
					aG2D.setColor( itsColor );
					aG2D.fillRect( aClipRect.x, aClipRect.y, aClipRect.width, aClipRect.height );
					itsRepaintRect = null; // one time only
				}
				else
				{
					// repaint whole bar. Loop through and draw the cache states of all the images.
					for( int anIndex = 0; anIndex < itsTotalItems; anIndex++ )
					{
						Bucket aBucket = getBucket(anIndex);
						int aBarWidth = aBucket.width;
						aG2D.setColor( aBucket.cacheColor );
						aG2D.fillRect( aBucket.x, 0, aBarWidth, itsCachePanelHeight );
					}
				}
								
				// Draw the description text.
				if( itsFullDescription != null )
				{
					if( itsShortDescription == null )
					{
						itsShortDescription = cutDescription(itsFullDescription, aG2D);
					}
					
					Font anOldFont = aG2D.getFont();
					aG2D.setFont(itsDescriptionFont);
					aG2D.setColor( Color.BLACK );
					aG2D.drawString(itsShortDescription, 1, itsCachePanelHeight - 2);
		            aG2D.setFont(anOldFont);
				}
				
			}
			aG2D.dispose();
			// itsColor is good for one paint only.
			itsColor = null;
		}

	  /**
	   * Changes the state of the specified image when the state of that image has changed
	   *
	   * @param theImageIndex the index of the specified image
	   */
	  private void updateBar(int theImageIndex, ImageState imageState)
	  {
		 Bucket b = getBucket(theImageIndex);

		  if( !b.isFullCache() )
		  {
			  b.addCacheItem();
			  
			  // A bucket becomes full only once and then adds its whole capacity, so the count
			  // reaches itsTotalItems when every bucket is full.
			  if( b.isFullCache() )
			  {
				  addCacheCount(b.capacity);
				  itsColor = getCacheBarColor(imageState);
				  if(b.cacheColor == null || ( !b.cacheColor.equals(itsColor))) 
				  {
				  b.cacheColor = itsColor;
				  // This records the one bucket to repaint, so paintComponent fills only that
				  // rectangle with itsColor.
				  itsRepaintRect = new Rectangle( b.x, 0, b.width, itsCachePanelHeight );
				  //only repaint the specified area
				  repaint(itsRepaintRect);
				  }
			  }
		  }
	  }
	  
	  private boolean areAllImagesCached(){
		  return getCacheCount()==itsTotalItems;
	  }
	  
	  private synchronized void addCacheCount(int capacity){
			cacheCount += capacity;
		}
		
		private synchronized void resetCacheCount(){
			cacheCount = 0;
		}
		
		private synchronized int getCacheCount() {
			return cacheCount;
		}

    	} // end class ImageCacheIndicatorPanel

	private class ImageSelectionMouseAdapter extends MouseAdapter
	  	implements MouseMotionListener, ITorvodorAfterDropHandler
   {
      private boolean itsDragged = false;
      private boolean itsAdded = false;
      private String itsPointerText = "";
      private int itsTextWidth = 26; 
      private int itsTextHeight=9;   
      private int itsTextStartY = 1;      
      
      @Override
      public void mouseEntered(MouseEvent e)
      {
          if( !itsAdded )
          {
          	Font aFont = itsPointer.getFont();
          	Font aFontSmall = aFont.deriveFont(10f);
				// Font size and label height follow the bar width; other widths keep 10 and 9.
				if(itsTotalWidth==64) {
					aFontSmall = aFont.deriveFont(10f);
					itsTextHeight = 9;
				} else if(itsTotalWidth==96) {
					aFontSmall = aFont.deriveFont(12f);
					itsTextHeight = 11;
				} else if(itsTotalWidth==128) {
					aFontSmall = aFont.deriveFont(14f);
					itsTextHeight = 13;
				} else if(itsTotalWidth==192) {
					aFontSmall = aFont.deriveFont(16f);
					itsTextHeight = 15;
				}

				itsPointer.setBounds(e.getX(), itsTextStartY, itsTextWidth, itsTextHeight);
				itsPointer.setForeground(Color.BLACK);
              itsPointer.setFont(aFontSmall);
              
            // pointer will add itself on top of the cache panel
              itsPanelCacheLayered.add(itsPointer,JLayeredPane.PALETTE_LAYER);
              // The pointer label is added only once, on PALETTE_LAYER above the cache panel on
              // DEFAULT_LAYER.
              itsAdded  = true;
           }
          setPointerText( getImageIndexByX( e.getX() ) + "");
      }
      @Override
      public void mouseExited(MouseEvent e)
      {
          itsPointer.setText("");
          itsPointerText = "";
      }      
      @Override
      public void mouseMoved(MouseEvent e)
      {          
    	 String aTxt  = getImageIndexByX( e.getX() ) + "";		 
    	 itsPointer.setBounds( getTextStartX( e.getX(), aTxt), itsTextStartY, getTextWidth(aTxt, itsPointer.getFont()), itsTextHeight);
		 setPointerText(aTxt);
	  }

      @Override
      public void mouseDragged(MouseEvent mouseEvent) 
      {   	      	 
    	 if(!itsDragged)
    	 {
    		 int imageToGrab;
    		 try {
    			 // An empty pointer text means no drag selection, and itsDragged stays false.
    			 imageToGrab = Integer.parseInt(itsPointerText);
    		 }catch(Exception e) {
    			 return;
				}
    		 
    		 // The pointer shows a 1-based index; the selection is 0-based.
    		 itsDragAndDropImageSet.setSelectedImageIndex(imageToGrab-1); 
    	 }
    	 itsDragged = true;
      }
      
      @Override
      public void mouseReleased(MouseEvent mouseEvent) 
      {   
    	 if(itsDragged) 
    	 {
             // drop can happen anywhere - we have to force the pointer away later
    		 itsPointer.setText("");
    		 itsPointerText = "";
    	 }
    	 itsDragged = false; 
      }
      
      @Override
      public void doAfterDrop()
      {
    	 itsPointer.setText("");
    	 itsPointerText = "";
         itsDragged = false;
      }
      
	  private int getTextStartX(int theMouseX, String aTxt) 
	  {
		  // This assumes about 6 pixels per digit for up to 4 digits, and shifts the label left in
		  // proportion to the mouse position so it stays on the bar. For the text "12" the width
		  // is 14, so at x 32 on a 64-pixel bar the label starts at 25, and at x 64 it starts at
		  // 50.
		  int aCorrectedWidth = itsTextWidth - ((4-aTxt.length())*6);
		  int shift = (aCorrectedWidth*theMouseX) / itsTotalWidth; 
		  int aX =  theMouseX - shift;
		  return aX;
	  }
	  
	  private void setPointerText(String theText) 
	  {
		 itsPointerText = theText;
		 itsPointer.setText(itsPointerText);
	  }
   }	
	
	private int getTextWidth(String theText, Font theFont)
	{
		// used to position the index number displayed on the indicator bar
		FontMetrics aFontMetrics =  getFontMetrics(theFont);
		int aWidth = aFontMetrics.stringWidth(theText);
		return aWidth;
	}

	/**
	 * This class is responsible for reflecting the image view state on the the indicator
	 */
	private class ImageReadIndicatorPanel extends JPanel
	{		
		private Color theColor;
		private Rectangle repRectangle = null;
		private int readCount;

		public ImageReadIndicatorPanel()
		{
			super.setBackground(new Color(0xf0, 0xf0, 0xf0));
		}

		@Override
        protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			int width = getWidth();
			Graphics2D g2d = (Graphics2D) g.create();

			if( itsIsKeyImageTitlePanel )
			{
				// Draw a background for key image read status indicator.
				g2d.setColor( Color.BLACK );
				g2d.fillRect(0, 0, width, itsReadPanelHeight-2 );
			}
			else
			{
                // repaint the whole image or update rectangle?
                if( isAllSeriesViewed() )
                {
                    // repaint whole bar with the ALL_VIEW color
                    g2d.setColor( PDPreferences.IMG_STATE_COLOR_ALL_VIEWED );
                    g2d.fillRect(0, 0, width, itsReadPanelHeight);
                }
                else
                {
                    Rectangle clipRect = g.getClipBounds();
                    // This uses the same single-bucket repaint scheme as the cache bar, with
                    // repRectangle and theColor.
                    if( clipRect!=null && clipRect.equals(repRectangle) )
                    {
                        // Don't draw whole bar, only updated rect
                        g2d.setColor( theColor );
                        g2d.fillRect( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
                        repRectangle = null;
                    }
                    else
                    {
                        // repaint whole bar
                        for( int i=0; i<itsTotalItems; i++ )
                        {
                            Bucket b = getBucket(i);
                            int barWidth = b.width;
                            g2d.setColor( b.readColor );
                            g2d.fillRect( b.x, 0, barWidth, itsReadPanelHeight );
                        }
                    }
                }
                // Draw separator
                g2d.setColor(PDPreferences.IMG_STATE_COLOR_SEPARATOR);
                g2d.drawLine( 0, itsReadPanelHeight - 1, width, itsReadPanelHeight - 1 );
				
			}
			g2d.dispose();
		}

        private void updateBar(int imageIndex, ImageState imageState)
        // changes the state of the specified token
        {
            // Increment number of viewed items in the bucket
            Bucket b = getBucket(imageIndex);

            // now we will force each viewed image to increment the counter
            b.addReadItem();                
            // This counts every viewed notification that reaches the bar, including repeats
            // already capped in the bucket.
            itsViewedImageCount++;
           
            if( b.isFullRead())
            {  
            	theColor = getReadBarColor(imageState);
            	// A bucket that already shows the viewed color adds nothing to readCount.
            	if(b.readColor != null && b.readColor.equals(theColor)) {
            		return;
            	} else {
            	// readCount grows by whole bucket capacities, so it equals itsTotalItems only when
            	// every bucket is full.
            	addReadCount(b.capacity);
            	b.readColor = theColor;
                // The whole bar is repainted because the all-viewed color replaces the per-bucket
                // colors.
                if( isAllSeriesViewed() ) // whole bar gets the all viewed color
                {
                    repaint();
                }                    
                else
                {
                    repRectangle = new Rectangle(b.x, 0, b.width, itsReadPanelHeight);
                    repaint(repRectangle);
                }
            	}
             }
        }
        
        private boolean isAllSeriesViewed()
        {
            return getReadCount()==itsTotalItems;
        }
        private synchronized void addReadCount(int capacity){
			readCount += capacity;
		}
		
		private synchronized int getReadCount() {
			return readCount;
		}
	}
	
	
   /**
    * This wraps the read-only set so that a drag can carry a selected image index with it.
    */
   private class DragAndDropImageSet extends ImageSet implements SelectableImageSet
   {
        private ReadOnlyImageSet itsImageSet;
        private int itsSelectedImageIndex;
        
	private DragAndDropImageSet(ReadOnlyImageSet theImageSet)
	{
	    super(theImageSet.getStudy());
	    itsImageSet = theImageSet;
	}

	public ReadOnlyImageSet getReadOnlyImageSet()
	{
	    return itsImageSet;
	}

        public void setSelectedImageIndex(int theImageId)
        {
            itsSelectedImageIndex = theImageId;
        }
        
        public int getSelectedImageIndex()
        {
            return itsSelectedImageIndex;
        }
    }

    /**
	 * Bar segment representing one or more images
	 */
	private class Bucket
	{
		private int width; //width of the bucket in pixels
		private int capacity; //count of items to fit in one bucket
		private int x;
		private int itemCntCache = 0; //items in the cache
		private int itemCntRead = 0; //items in the read
		private Color cacheColor = PreferenceManager.getInstance().getSitePreferenceAsColor("imageStateColorOnServer", new Color(179, 224, 255));
		private Color readColor = PDPreferences.IMG_STATE_COLOR_NO_VIEWED;
		
		private void addCacheItem()
		{
			// Counts are capped at capacity, so repeated notifications cannot push a bucket past
			// full.
			if( itemCntCache < capacity )
			{
				itemCntCache++;
			}			
		}

		private void addReadItem()
		{
			if( itemCntRead < capacity )
			{
				itemCntRead++;
			}			
		}
		
		private boolean isFullCache()
		{
			return itemCntCache >= capacity;
		}
		
		private boolean isFullRead()
		{
			return itemCntRead >= capacity;
		}
	}
   
   private class PositionAndState
   {
      private int itsPosition = -1;
      private ImageState itsState;
      
      public PositionAndState( int thePosition, ImageState theState )
      {
         itsPosition = thePosition;
         itsState = theState;
      }
      
      public int getPosition() { return itsPosition; }
      public void setPosition(int thePosition) { itsPosition = thePosition; }
      public ImageState getState() { return itsState; }
      public void setState( ImageState theState ) { itsState = theState; }
      
      @Override
      public boolean equals( Object theObject ) 
      {
         if( this == theObject )
            return true;
         
         if( !(theObject instanceof PositionAndState ) ) 
            return false;
         
         PositionAndState aPositionAndState = (PositionAndState)theObject;
         // Pre-cache states are compared by their string form, so both states and their pre-cache
         // states must be non-null. The lookup in findImageInSet is on an ArrayList and uses
         // equals only.
         if( aPositionAndState.itsPosition == this.itsPosition ) 
         {
            if( aPositionAndState.itsState.isViewed() != this.itsState.isViewed() )
               return false;
            
            if( !aPositionAndState.itsState.getPreCacheState().toString()
                .equals( this.itsState.getPreCacheState().toString()) )
            {
               return false;
            }
            
            return true;
         }
         
         return false;
      }
      
      @Override
      public int hashCode()
      {
         return (itsPosition) + (itsState==null? 0 : itsState.hashCode() );
      }
   }
   
   public int getViewedImageCount()
   {
      return itsViewedImageCount;
   }

	private String getTitle(Study theStudy) 
	{
		StringBuilder aHeaderText = new StringBuilder();
		try 
		{
			String aPrefKey = "dicomOverLay." + theStudy.getModality();
			String aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey);
			if(StringUtils.isNullOrEmpty(aPrefValue)) 
			{
				aPrefKey = "dicomOverLay";
				String aDefaultPrefValue = DicomOverlayPreference.getDefaultDicomOverlay(theStudy.getModality()).toString();
				aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey, aDefaultPrefValue);
			}			
			DicomOverlayPreference aDicomOverlayPreference= DicomOverlayPreference.fromString(aPrefValue);
			
			DicomOverlayItem[] aQuadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(6, aDicomOverlayPreference.getDicomOverlays());
			if(aQuadrantOverlays.length==0){ //using default when no selection
				DicomOverlayItem[] aDicomOverlays = DicomOverlayPreference.getDefaultDicomOverlay("DEFAULT").getDicomOverlays();
				aQuadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(6, aDicomOverlays);		
			}
			
			Image anImage = itsImageSet.getFirstImage();
			for(DicomOverlayItem aDICOMOverlayItem: aQuadrantOverlays) 
			{
				String aGroup = aDICOMOverlayItem.getGroup();
				String anElement =aDICOMOverlayItem.getElement();
				int aDICOMTag =-1;
					if(anElement.startsWith("0x")){
						String anElementWithoutPrefix = anElement.substring(2);
						// The tag is built from the prefixed group and the element without its
						// prefix: "0x0010" and "0x0020" give "00100020", parsed as hex. An element
						// without "0x" leaves the tag at -1.
						aDICOMTag = Integer.parseInt((aGroup+anElementWithoutPrefix).substring(2),16);
						
					}
				String aField = aDICOMOverlayItem.getAttributeName();
				// Group and element always lose their first two characters, whether prefixed or
				// not.
				int aGroupInt = Integer.parseInt(aGroup.substring(2),16);
				int anElementInt = Integer.parseInt(anElement.substring(2),16);				
			
				String aTitleText = ClientDisplayUtils.getDICOMAttribute(theStudy, itsImageSet, aGroupInt,anElementInt, aField, aField,anImage,0);
				aTitleText = BlindReaderUIUtilities.applyBlindReader(aTitleText,aDICOMTag);
				
				if ( !StringUtils.isNullOrEmpty( aTitleText ) )
				{
					if ( aHeaderText.length() != 0 ) 
					{
						aHeaderText.append(" | ");
					}
						aHeaderText.append(aTitleText);
				}
			}
		}
		catch(Exception theException)
		{
			// Any failure ends the loop and the parts built so far are returned. An empty result
			// makes setHeaderText fall back to the set number.
			itsLogger.error("Error while building the series header.", theException);
		}
		return aHeaderText.toString();
	}
	
	private String getTitleForMG(Study theStudy)
 	{
		StringBuilder aHeaderText = new StringBuilder();
		// The title always starts with the image set description, before the overlay fields.
		aHeaderText.append(BlindReaderUIUtilities.applyBlindReader(itsImageSet.getImageSetDescription(),528446));
		try 
		{
			// BTO image sets use the "MG_TOMO" preference key.
			String aModality = (StudyUtils.isBTOImageSet(itsImageSet) ? "MG_TOMO" : "MG");
			String aPrefKey = "dicomOverLay." + aModality;
			String aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey);
			if(StringUtils.isNullOrEmpty(aPrefValue)) 
			{
				aPrefKey = "dicomOverLay";
				String aDefaultPrefValue = DicomOverlayPreference.getDefaultDicomOverlay(aModality).toString();
				aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey, aDefaultPrefValue);
			}			
			DicomOverlayPreference aDicomOverlayPreference= DicomOverlayPreference.fromString(aPrefValue);
			DicomOverlayItem[] aQuadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(6, aDicomOverlayPreference.getDicomOverlays());
			if(aQuadrantOverlays.length==0){ //using default when no selection
				// Unlike getTitle, which falls back to the "DEFAULT" overlays, this falls back to
				// the overlays of its own modality.
				DicomOverlayItem[] aDicomOverlays = DicomOverlayPreference.getDefaultDicomOverlay(aModality).getDicomOverlays();
				aQuadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(6, aDicomOverlays);		
			}
			
			Image anImage = itsImageSet.getFirstImage();
			for(DicomOverlayItem aDICOMOverlayItem: aQuadrantOverlays) 
			{
				String aGroup = aDICOMOverlayItem.getGroup();
				String anElement =aDICOMOverlayItem.getElement();
				int aDICOMTag =-1;
				if(anElement.startsWith("0x")){
					String anElementWithoutPrefix = anElement.substring(2);
					aDICOMTag = Integer.parseInt((aGroup+anElementWithoutPrefix).substring(2),16);					
				}
				String aField = aDICOMOverlayItem.getAttributeName();
				int aGroupInt = Integer.parseInt(aGroup.substring(2),16);
				int anElementInt = Integer.parseInt(anElement.substring(2),16);				
				String aTitleText = ClientDisplayUtils.getDICOMAttribute(theStudy, itsImageSet, aGroupInt,anElementInt, aField, aField,anImage,0);
				aTitleText = BlindReaderUIUtilities.applyBlindReader(aTitleText,aDICOMTag);

				if ( !StringUtils.isNullOrEmpty( aTitleText ) )
				{
					if ( aHeaderText.length() != 0 ) 
					{
						aHeaderText.append(" | ");
					}
					aHeaderText.append(aTitleText);
				}
			}
		}
		catch(Exception theException)
		{
			itsLogger.error("Error while building the series header.", theException);
		}
		return aHeaderText.toString();
	}

} // end class SeriesTitlePanel
