package com.torvodor.viewer.app;

import com.torvodor.decompression.Renderable;
import com.torvodor.models.StudySynopsis;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for managing the user's set of key images: it ties
 * each key image to the correct image objects as well as to the PR and KO objects
 * if they exist.
 *
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
  private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);
  private ExecutorService itsKeyImageExportThreadPool;
  private final StudyManager itsStudyManager;
  private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);
  private Study itsPrimaryStudy;
  private StudySynopsis itsStudySynopsis;
  private final Map<String, KOManager> itsKOManagers = new HashMap<String, KOManager>();

	/**
	 * Both counters are read and written only while holding itsMonitor.
	 */
	private static class KeyImageGenerateJob {
		public int itsImagesToGenerate = 0;
		public int itsImagesGenerated = 0; 
		public final Object itsMonitor = new Object();		
	}
	
	public synchronized int getTotalKeyImages(){
		return itsEntries.size();
	}
	  
  /**
   * Add the KOManager to the internal list of KOManagers used by this class, holding
   * a reference to it.  The KOManager of the primary study is not cached.
   * @param studyInstanceUid The Study Instance UID for which the KO Manager should be cached.
   */
  private void cacheKoManager(String studyInstanceUid)
  {
    if(!studyInstanceUid.equals(itsPrimaryStudy.getStudyInstanceUID()) && !itsKOManagers.containsKey(studyInstanceUid))
    {
      KOManager koManager = itsStudyManager.getKOManager(studyInstanceUid);
      if (koManager != null)
      {
        koManager.grabInstance();
        itsKOManagers.put(studyInstanceUid, koManager);
      }    
    }
  }

  /**
   * Groups the UIDs by study: for each entry its PR, its KO, then its image. Entries from another
   * study also make sure the current study has a list, and their linked KO goes into that list. No
   * key images gives an empty map, and UIDs are not deduplicated.
   */
  synchronized Map<String, List<String>> getKeyImageSopUIDs( boolean isOrgSOPInstanceUIDForImage )
  {
    Map<String, List<String>> aKeyImageSopUIDList = new HashMap<String, List<String>>();

    if ( !itsEntries.isEmpty() )
    {
      for ( KeyImageSetElement anEntry : itsEntries )
      {
        String aStudyInstanceUID = anEntry.getStudy().getStudyInstanceUID();
        String aCurrentStudyInstanceUID = getStudy().getStudyInstanceUID();

        List<String> anInstanceList = aKeyImageSopUIDList.get( aStudyInstanceUID );
        if ( anInstanceList == null )
        {
          anInstanceList = new ArrayList<String>();
          aKeyImageSopUIDList.put( aStudyInstanceUID, anInstanceList );
        }

        if (anEntry.getPRInstance() != null)
        {
          anInstanceList.add(anEntry.getPRInstance().getServerIndependentSOPInstanceUID());
        }
        if (anEntry.getKOInstance() != null)
        {
          anInstanceList.add(anEntry.getKOInstance().getServerIndependentSOPInstanceUID());
        }
        
        // Use the server independent SOP Instance Uid for the image when requested
        if( isOrgSOPInstanceUIDForImage ) {
        	anInstanceList.add( anEntry.getImage().getServerIndependentSOPInstanceUID() );	
        } else {
        	anInstanceList.add( anEntry.getImage().getSOPInstanceUID() );
        }

        if ( !aStudyInstanceUID.equals( aCurrentStudyInstanceUID ) )
        {         
          // get the primary study list
          List<String> aPrimaryStudyInstanceList = aKeyImageSopUIDList.get( aCurrentStudyInstanceUID );
          if ( aPrimaryStudyInstanceList == null )
          {
            aPrimaryStudyInstanceList = new ArrayList<String>();
            aKeyImageSopUIDList.put( aCurrentStudyInstanceUID, aPrimaryStudyInstanceList );
          }

          // add the linked KO
          if (anEntry.getLinkedKOInstance() != null)
          {
            aPrimaryStudyInstanceList.add(anEntry.getLinkedKOInstance().getServerIndependentSOPInstanceUID());
          }
        }
      }
    }
    return aKeyImageSopUIDList;
  }

  /**
   * Inner class to contain the two pieces of data that are required when the user
   * elects to send key images to a destination: the study and the destination server.
   *
   */
  static class SendKeyImagesInfo 
  {
    private String itsStudyInstanceUID;
    private String itsDestination;
    public SendKeyImagesInfo(String theStudyInstanceUID, String theDestination) 
    {
      itsStudyInstanceUID=theStudyInstanceUID;
      itsDestination=theDestination;
    }
    public String getStudyInstanceUID()
    {
      return(itsStudyInstanceUID);
    }
    public String getDestination()
    {
      return(itsDestination);
    }
    
    /**
     * Determine if this object is equal to the supplied Object.  This class will
     * consider itself to be equal to the supplied object if that object is a SendKeyImagesInfo object
     * with equal contents to the contents of this object.  All of the contents must be
     * non-null and equal.
     */
    @Override
    public boolean equals(Object theObject)
    {
      if(theObject instanceof SendKeyImagesInfo)
      {
        SendKeyImagesInfo anSendKeyImagesInfo=(SendKeyImagesInfo)theObject;
        if(null!=itsStudyInstanceUID && null!=itsDestination && itsStudyInstanceUID.equals(anSendKeyImagesInfo.getStudyInstanceUID()) && itsDestination.equals(anSendKeyImagesInfo.getDestination()))
        {
          return(true);
        }
      }
      return(false);
    }

    /**
     * Calculate the hash code for this object.  If this class determines that
     * two objects are equal then it enables us to return the same hash code for 
     * the two objects.
     */
    @Override
    public int hashCode()
    {
      // Equal objects have equal concatenated strings, so equal objects always share a hash code.
      return((itsStudyInstanceUID+"_"+itsDestination).hashCode());
    }
  }

  /**
   * Encapsulate the event when a key image is changed.
   */
  public static class KeyImageChangeEvent
  {
    public static enum EventType{
      ADD, REMOVE, UPDATE, MOVE
    };
    private String studyInstanceUid;
    private EventType eventType;
    public KeyImageChangeEvent(String studyInstanceUid, EventType eventType)
    {
      this.studyInstanceUid = studyInstanceUid;
      this.eventType = eventType;
    }

    public EventType getEventType()
    {
      return eventType;
    }
    
    public String getStudyInstanceUid()
    {
      return studyInstanceUid;
    }
  }

  /**
   * Implement this interface if you register listeners with the key image manager to inform
   * them when the key images change.
   */
  public interface KeyImageChangeListener
  {
    void keyImageChanged(KeyImageChangeEvent keyImageChangeEvent);
  }

  private abstract class ImageLoadedHandler implements ImageRequestListener 
  {
  	private KeyImageGenerateJob itsKeyImageGenerateJob;
  	private PresentationState itsPresentationState;
    private Dimension itsSize;
    
  	public ImageLoadedHandler(KeyImageGenerateJob theKeyImageGenerateJob, PresentationState thePresentationState, Dimension theSize){
  		if(theKeyImageGenerateJob==null ||  thePresentationState==null || theSize ==null){
  			throw new IllegalArgumentException("Must specify job, gsps and roi.");
  		}
  		this.itsKeyImageGenerateJob = theKeyImageGenerateJob;  		
  		// The handler keeps and changes the clone() result, so image size, pan, zoom and colour
  		// changes land on its own copy rather than on the caller's state.
  		this.itsPresentationState = thePresentationState.clone();  
  		this.itsSize=theSize;
  	}
  	@Override
    public void loadError(String theSopInstanceUid, int theFrameNumber){
  		// A failed load still counts toward the job, so a wait for the whole job can finish.
  		itsLogger.warn("Error during key image generation job for image "+theSopInstanceUid+" : "+theFrameNumber);
  		imageGenerated();
  	}
    @Override
    public void updated(StudyEvent theEvent){
      try {
        // Only events of type 1 whose instance is an Image start a render; every other event is
        // ignored.
        if(theEvent.getType() == 1)
        {
          if (theEvent.getDICOMInstance() instanceof Image)
          {
            final Image anImage = (Image)theEvent.getDICOMInstance();
            final ImageFrame anImageFrame = theEvent.getImageFrame();
            if(itsLogger.isDebugEnabled()){
            	itsLogger.debug("Processing key image "+anImage.getSOPInstanceUID()+": frameNumber: "+anImageFrame.getFrameNumber());
            }
            // References are taken here because rendering runs later on the export pool; the task
            // releases them in its finally block.
            anImage.grabInstance();
            anImageFrame.grabInstance();
            Runnable aRunnable = new Runnable() {            
              @Override
              public void run() {
              	ViewerFileRenderer aFileRenderer = null;
                try {
                  updatePanValueFromGSPS( anImage, anImageFrame );
                  boolean isRgb = PresentationStateUtils.isPhotometricInterpretationRgb(anImage.getDICOMObject());
                  if (isRgb && ! (itsPresentationState instanceof ColorPresentationState))
                  {
                    // RGB image with a greyscale presentation state -- convert to a colour presentation state
                    ColorPresentationState colorPresentationState;
                    try
                    {
                      // The greyscale state is turned into a colour one by writing it to XML and
                      // reading that XML back into a ColorPresentationState.
                      ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
                      XMLPrintStream aPrintStream = new XMLPrintStream(aByteArrayOutputStream);
                      itsPresentationState.writeXML(aPrintStream);
                      byte[] aXml = aByteArrayOutputStream.toByteArray();
                      aByteArrayOutputStream.close();
                      ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(aXml);
                      DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
                      aFactory.setValidating(false);
                      aFactory.setNamespaceAware(true);
                      DocumentBuilder aBuilder = aFactory.newDocumentBuilder();
                      Document doc = aBuilder.parse(aByteArrayInputStream);
                      aByteArrayInputStream.close();
                      NodeList aNodeList = doc.getElementsByTagName(itsPresentationState.getNodeName());
                      // Exactly one element with the state's node name must be found; any other
                      // count is treated as a failure.
                      if (aNodeList.getLength() == 1 && aNodeList.item(0) != null) // found the xml
                      {
                        colorPresentationState = new ColorPresentationState();
                        colorPresentationState.readXML(aNodeList.item(0));
                        // The shared annotation set is carried over separately from the XML round
                        // trip.
                        colorPresentationState.setSharedAnnotationSet(itsPresentationState.getSharedAnnotationSet());
                        itsPresentationState = colorPresentationState;
                      }
                      else
                      {
                        itsLogger.warn("Couldn't convert GSPS into XML node.");
                        throw new Exception("Couldn't convert GSPS into XML node.");
                      }
                    }
                    catch (Exception anException)
                    {
                      // On any failure the render continues with the original greyscale state.
                      itsLogger.warn("Problem creating colour presentation state for RGB image.", anException);
                    }
                  }
                  aFileRenderer = new ViewerFileRenderer(anImage, anImageFrame, itsPresentationState, itsPresentationState.isUseDICOMOverlay());
                  processImage(aFileRenderer);
                } catch (Exception anException) {
                  itsLogger.warn("Problem processing image.", anException);
                } finally {
                  if (aFileRenderer != null) {
                    aFileRenderer.freeInstance();
	                  anImage.freeInstance();
	                  anImageFrame.freeInstance();
	                  ImageLoadedHandler.this.imageGenerated();
                  }
                }
              }
            };
            itsKeyImageExportThreadPool.execute(aRunnable);                
          }
        }
      } catch (Exception anException) {
        itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);
      }
    }	
    
    protected abstract void processImage( ViewerFileRenderer theFileRenderer ) throws Exception;
    
    /**
     * Every image counts exactly once, whether it rendered or failed to load; the waiter on
     * itsMonitor is notified only when the count equals itsImagesToGenerate exactly.
     */
    private void imageGenerated(){
    	synchronized(itsKeyImageGenerateJob.itsMonitor){
      	itsKeyImageGenerateJob.itsImagesGenerated++;
      	if(itsKeyImageGenerateJob.itsImagesGenerated == itsKeyImageGenerateJob.itsImagesToGenerate){
      		itsKeyImageGenerateJob.itsMonitor.notify();
      	}    		
    	}
    }
    
    /**
     * Synchronized on this handler, so two frames delivered to the same handler never adjust its
     * shared presentation state at the same time.
     */
    private synchronized void updatePanValueFromGSPS( Image theImage, ImageFrame theImageFrame )
    {
      ZoomPan aZoomPan = itsPresentationState.getZoomPan();

      Dimension aCalculatedImageWindowDimension = itsSize.getSize();

      Dimension aDisplaySize = itsPresentationState.getImageSize();

      Renderable aRenderable = theImageFrame.getRenderable();
      // If the frame's columns and rows differ from the size stored in the presentation state, the
      // frame wins and the state is rewritten to match it.
      if (( aRenderable.getColumns() != aDisplaySize.getWidth() ) ||
          ( aRenderable.getRows() != aDisplaySize.getHeight() )) {
        aDisplaySize = new Dimension( aRenderable.getColumns(), aRenderable.getRows() );
        itsPresentationState.setImageSize( aDisplaySize.width, aDisplaySize.height );
      }

      // if the image is rotated, use the swapped height and width
      int aRotation = itsPresentationState.getRotation();
      // At 90 or 270 degrees the displayed size swaps width and height, e.g. 512 columns by 256
      // rows becomes 256 by 512.
      if ( (aRotation == 90)
               || (aRotation == 270) )
      {
        aDisplaySize = new Dimension( aDisplaySize.height, aDisplaySize.width );
      }
      else
      {
        aDisplaySize = new Dimension( aDisplaySize.width, aDisplaySize.height );
      }

      Point aTopLeftHandCorner = itsPresentationState.getTopLeftHandCorner();

      // For an TORVODOR GSPS only the top left corner is used; with no corner, pan and zoom are left
      // unchanged.
      if( itsPresentationState.isTorvodorGSPS() )
      {
        if ( aTopLeftHandCorner != null )
        {
          ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getPanXYFromTLHC( aTopLeftHandCorner,
                                                                        itsPresentationState,
                                                                        aCalculatedImageWindowDimension );

          // Nothing is applied unless isValidZoomPan accepts the computed pan and zoom for this
          // window and display size.
          if ( PresentationStateUtils.isValidZoomPan( itsSize,
                                                     aZoomPanData.getPanX(),
                                                     aZoomPanData.getPanY(),
                                                     aZoomPanData.getZoom(),
                                                     aDisplaySize ) )
          {
            aZoomPan.setPan( aZoomPanData.getPanX(),
                             aZoomPanData.getPanY() );

            // The zoom is replaced only in MAGNIFY or SCALE_TO_FIT mode; in other modes only the
            // pan is moved.
            if ( ( itsPresentationState.getPresentationMode() == PresentationState.PresentationMode.MAGNIFY ) ||
                 ( itsPresentationState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT ) )
            {
              aZoomPan.setZoom( aZoomPanData.getZoom() );
            }
          }
        }
      }
      else
      {
        Point aBottomRightHandCorner = itsPresentationState.getBottomRightHandCorner();
        // Other presentation states are centred and filled from both corners, and both pan and
        // zoom are replaced.
        ZoomPanUtilities.ZoomPanData aZoomPanCenterAndFill = ZoomPanUtilities.getZoomPanCenterAndFill( aTopLeftHandCorner,
                                                                                      aBottomRightHandCorner,
                                                                                      itsPresentationState,
                                                                                      aCalculatedImageWindowDimension );
        if ( PresentationStateUtils.isValidZoomPan( itsSize,
                                                   aZoomPanCenterAndFill.getPanX(),
                                                   aZoomPanCenterAndFill.getPanY(),
                                                   aZoomPanCenterAndFill.getZoom(),
                                                   aDisplaySize ) )
        {
          aZoomPan.setPan( aZoomPanCenterAndFill.getPanX(),
                           aZoomPanCenterAndFill.getPanY() );

          aZoomPan.setZoom( aZoomPanCenterAndFill.getZoom() );
        }
      }
    }    
  }
  
  private class ImageLoadedForSaveHandler extends ImageLoadedHandler {
  	
  	private File itsKeyImageFile;
    private Rectangle itsOriginalRoi;
  	
  	public ImageLoadedForSaveHandler(KeyImageGenerateJob theKeyImageGenerateJob, File theKeyImageFile, PresentationState thePresentationState, Rectangle theOriginalRoi){
  		super(theKeyImageGenerateJob, thePresentationState, new Dimension(theOriginalRoi.width, theOriginalRoi.height));
  		itsKeyImageFile = theKeyImageFile;
      itsOriginalRoi = theOriginalRoi;

  	}
  	@Override
  	protected void processImage(ViewerFileRenderer theFileRenderer) throws Exception {
      theFileRenderer.setAnnotationVisible(true);
      try
      {
        // A copy of the ROI is passed, so the stored ROI is not altered by the save call.
        boolean aResult=theFileRenderer.saveImage(itsKeyImageFile , new Rectangle(itsOriginalRoi));
        if(!aResult)
        {
          // A false result becomes an exception so the failure is logged and propagated like other
          // save errors.
          throw new Exception("The saveImage() call failed.");
        }
      }
      catch(Exception e)
      {
        itsLogger.error("Failed to save the image.",e);
        throw e;
      }
  	}
  }
  private class ImageLoadedForReturnHandler extends ImageLoadedHandler {
  	
  	private boolean itsIncludeCollages;
		private final Map<Integer, BufferedImage> itsImageMap;
  	private Integer itsImageIndex;
    private Dimension itsSize;
    private boolean itsShowAnnotations;

    public ImageLoadedForReturnHandler(boolean theIncludeCollages, KeyImageGenerateJob theKeyImageGenerateJob, Map<Integer,
		    	BufferedImage> theImageMap, int theImageIndex, PresentationState thePresentationState, Dimension theSize,
                                       boolean theShowAnnotations)
    {
      super(theKeyImageGenerateJob, thePresentationState, theSize);
      itsIncludeCollages = theIncludeCollages;
  		itsImageMap = theImageMap;
  		itsImageIndex = theImageIndex;
      itsSize=theSize;
      itsShowAnnotations = theShowAnnotations;
    }
  	@Override
  	protected void processImage(ViewerFileRenderer theFileRenderer) throws Exception {
      // Collage key images are skipped unless collages were requested; the index is still filled,
      // with null, so the map has an entry for every image.
      if(!isCollageKeyImage(theFileRenderer.getImageModel()) || itsIncludeCollages)
      {
        theFileRenderer.setAnnotationVisible(itsShowAnnotations);
        try
        {
          // The image is rendered at the requested size with its origin at 0,0.
          BufferedImage aBufferedImage = theFileRenderer.getRenderedImageBuffer(new Rectangle(itsSize));
          if(null==aBufferedImage)
          {
            itsLogger.warn("Could not retrieve rendered image.");
          }
          // Several pool threads write into the same map, so every put holds the map's lock.
          synchronized(itsImageMap){
            itsImageMap.put(itsImageIndex, aBufferedImage);
          }
        }
        catch(Exception e)
        {
          itsLogger.error("Failed to generate the image.",e);
          throw e;
        }
      }
      else
      {
        synchronized(itsImageMap){
          itsImageMap.put(itsImageIndex, null);

        }
      }
  	}
  }

  /**
   * This thread periodically collects the secondary capture key images that are being
   * sent or imported and passes them on for processing.
   *
   */
  private class SecondaryCaptureKeyImageMonitorThread extends Thread
  {
    private volatile boolean itsQuit;
    private ImageTransferManager itsImageTransferManager;
    public SecondaryCaptureKeyImageMonitorThread()
    {
      // Requires itsStudySynopsis to be set before this thread is built; all transfers go to the
      // server of that study.
      itsImageTransferManager = new ImageTransferManager(itsStudyManager.getStudyLocator(itsStudySynopsis.getStudyInstanceUid()).getServerURL());
      setName("ThreeDKeyImageMonitorThread");
      itsQuit = false;
    }
    @Override
    public void run()
    {
      while(!itsQuit)
      {
        List<SecondaryCaptureKeyImagePresentationInfo> pendingScKeyImages = new ArrayList<SecondaryCaptureKeyImagePresentationInfo>(10);
        try
        {
          // Polls once a second; after dispose() the loop ends when the current pass finishes.
          Thread.sleep(1000);
          synchronized(itsEntries)
          {
            for(KeyImageSetElement element : itsEntries)
            {
              if(element instanceof SecondaryCaptureKeyImagePresentationInfo)
              {
                SecondaryCaptureKeyImagePresentationInfo scElement = (SecondaryCaptureKeyImagePresentationInfo)element; 
                if(scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.SENDING ||
                    scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING)
                {
                  // A reference is taken while the entries are locked, so each element stays
                  // usable after the lock is released and processing runs outside it.
                  scElement.grabInstance();
                  pendingScKeyImages.add((SecondaryCaptureKeyImagePresentationInfo)element);
                }
              }
            }
          }
          if(!pendingScKeyImages.isEmpty())
          {
            processPendingSecondaryCaptureKeyImages(itsImageTransferManager, pendingScKeyImages);
          }
        }
        catch(Exception ex)
        {
          itsLogger.error("Problem checking on status of secondary capture imports.", ex);
        }
        finally
        {
          // Every reference taken above is released on every pass, even when processing throws.
          for(SecondaryCaptureKeyImagePresentationInfo pendingScKeyImage : pendingScKeyImages)
          {
            pendingScKeyImage.freeInstance();
          }
        }
      }
    }
    public void dispose()
    {
      itsQuit = true;
    }
  }
}
