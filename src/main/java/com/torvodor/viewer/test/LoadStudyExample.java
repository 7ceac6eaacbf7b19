package com.torvodor.viewer.test;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageLoader;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.study.query.StudyInfoQuery;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.NativeLibraryPathInitializer;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class that shows how study loading can be tested from the command line
 */

public class LoadStudyExample
{
  /*
   * Load JNI-based Libraries
   */
  // Initialize path for the dynamic loading of the native libraries
  static
  {
    // Initialize the native library path if needed
    NativeLibraryPathInitializer.initializeNativeLibraryPath();
  
    // Load the native libraries
    NativeLibraryLoader.loadLibrary("libjpeg");
    // These loads run when the class is initialized, so all five libraries are in place before the
    // constructor calls into DICOMLibProxy. Keep the listed order unless the dependencies between
    // them are known.
    NativeLibraryLoader.loadLibrary("kdu_v79R");
    NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
    NativeLibraryLoader.loadLibrary("DICOMLib");
    NativeLibraryLoader.loadLibrary("DICOMLibProxy");
  }

  /**
   * Constructor
   */
  public LoadStudyExample()
  {
    // A DICOM library initialization failure is only printed. The example carries on and fails
    // later if the library is actually unusable.
    try
    {
      DICOMLibProxy.initializeDICOMLib();
    }
    catch (DICOMProxyException ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Entry point
   * 
   * @param theArgs String[]
   */
  public static void main(String[] theArgs)
  {
    // The constructor must run before mainBody so that the DICOM library is initialized before any
    // query or load.
    LoadStudyExample example = new LoadStudyExample();
    example.mainBody();
  }

  /**
   * Queries the study in a fixed directory, prints its series and images, and loads every frame
   * through one ImageLoader. It then checks the listener's frame count against the loader's count
   * and releases every frame, request, loader and the study info.
   */
  public void mainBody()
  {
    // Set up for study that resides in local directory
    
    // Specify location of the study to process.
    File studyDir = new File("c:/Temp/TestStudy");

    // In this example, we're using a file system. We can therefore specify
    // the location of the study in the file system. 
    String studyDirURL = studyDir.toURI().toString();
    
    // Create a "query" for the study located in the above directory
    StudyInfo studyInfo = null;
    // If the query fails, the process exits here, so studyInfo is never null past this block.
    try
    {
       //  Set up seach information for the study that we wish to query
       StudyInfoQuery aQuery = new FileStudyInfoQuery(studyDir, null);

       //  Execute the query
       studyInfo = aQuery.execute();
     }
     catch(Exception e)
     {
       e.printStackTrace();
       // The exit status is 0 even though the query failed.
       System.exit(0);
     }
      
    // Output the contents of the study       
    Study study = studyInfo.getStudy();
    System.out.println("Study Description: " + study.getStudyDescription());
    // Only the first getNStudyViewSeries() series are listed.
    for (int i = 0; i < study.getNStudyViewSeries(); i++)
    {
      Series series = study.getSeries(i);
      System.out.println("Series Description: " + series.getSeriesDescription());
      for (int j = 0; j < series.getImageCount(); j++)
      {
        Image image = series.getImage(j);
        System.out.println("Image Number: " + j + "; " + image.getObjectFile());
      }
    }
    
    try
    {
      //  Create empty list of work requests
      LinkedList aFileList = new LinkedList();
  
      //  Create a list where completed requests are placed
      ArrayDeque aCompletedList = new ArrayDeque();
      
      //  Create a list of loaded ImageFrame instances
      LinkedList aReferencedImageList = new LinkedList();
      
      //  Create single ImageLoader
      ImageLoader aLoader = new ImageLoader(5, aFileList, aCompletedList);
         
      //  Instatiate a StudyEventListener
      StudyEventListener aListener = new StudyEventListener()
      {
        //  Implement the single required method from the interface
        //  Provides information about loaded Image Frames as they 
        //  are successfully loaded.
        public synchronized void updated(StudyEvent theEvent)
        {
          // Event type 1: an image frame has been loaded
          if(theEvent.getType() == 1)
          {
            ImageFrame anImageFrame = theEvent.getImageFrame();
            if(anImageFrame != null)
            {
              // Events whose DICOM instance is not an Image are ignored, as is any image without
              // an owning series and study.
              Image anImage = theEvent.getDICOMInstance() instanceof Image ?
                                (Image)theEvent.getDICOMInstance() : null;
  
              Series aSeries = anImage == null ? null : anImage.getOwner();
              Study aStudy = aSeries == null ? null : aSeries.getOwner();              
              
              if((anImage != null) && (aSeries != null) && (aStudy != null))
              {
                String aStudyID = aStudy.getStudyID();
                String aSeriesNumber = aSeries.getSeriesNumber();
                String anImageNumber = anImage.getImageNumber();
                int anImageCount = aSeries.getImageCount();
                SortableArrayList anImageList = aSeries.getImageList();
                
                // The index stays -1 when the series has no image list. It ends equal to the list
                // size when the image is not found. The match is by identity, not equals().
                int anImageIndex = -1;
                if(anImage != null && anImageList != null)
                {
                  // Note: For simplicity, this example searches for the image within the series 
                  // anImageList.
                  for(anImageIndex = 0; 
                      (anImageIndex < anImageList.size()) && (anImage != anImageList.get(anImageIndex)); 
                      ++anImageIndex);
                }

                int aFrameNumber = anImageFrame.getFrameNumber();
                Renderable aRenderable = anImageFrame.getRenderable();
                // -1 marks a frame with no Renderable. In that case X and Y print as 0 and the
                // resolution text says it is not available.
                int aResolution = aRenderable == null ? -1 : (int)aRenderable.getScaleFactor();
                int anX = aResolution == -1 ? 0 : aRenderable.getColumns();
                int aY = aResolution == -1 ? 0 : aRenderable.getRows();
                System.out.println("Loaded Image:" +
                                     " Study = " + aStudyID +
                                     " Series = " + aSeriesNumber + 
                                     " Image = " + anImageIndex + "/" + anImageCount + 
                                       " (DICOM ImageNumber = " + anImageNumber + ")" + 
                                     " Frame = " + aFrameNumber +
                                     (aResolution == -1 ? 
                                        "Resolution = Renderable not available" 
                                             : " Resolution = " + String.valueOf(aResolution)) +
                                     " (X = " + anX + " Y = " + aY + ")");
                
                //  Keep a reference to the frame; it is released once loading has finished.
                anImageFrame.grabInstance();
                // Every grabInstance here is matched by one freeInstance in the finally block
                // below. The list must keep each grabbed frame until then.
                aReferencedImageList.add(anImageFrame);
              }
            }
          }
        } // public synchronized void updated(StudyEvent theEvent)
      }; // StudyEventListener aListener
      
      //  Register the new listener
      studyInfo.addStudyEventListener(aListener);
  
      //  Total number of frames loaded
      int aTotalFrameCount = 0;
  
      // Per-request results are buffered and printed only after the loader has terminated, so they
      // are not interleaved with the listener's output.
      StringWriter aStringWriter = new StringWriter(1024);
      PrintWriter aWriter = new PrintWriter(aStringWriter);

      // The inner finally always removes the listener and releases frames and the loader, whether
      // or not loading failed.
      try
      {
        //  Start the single ImageLoader
        aLoader.start();
          
        //  Wait for ImageLoader to become inactive
        aLoader.waitForInactive();

        //  Create a single batch load request
        int aRequestCount = 0;
        
        //-----------------------------------------
        // Assemble DefaultImageLoadingRequest
        //-----------------------------------------
        DefaultImageLoadingRequest aRequest = new DefaultImageLoadingRequest(
                        studyInfo.getStudy(),  // Study
                        new ServerInfo [] { new ServerInfo(studyDirURL) }, // ServerInfo []
                        false,  // pipeLoad: use in non-gl context
                        1,      // scaleFactor
                        PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault"),
                        true,   // loadEntireSeriesFlag
                        true,   // loadDecompressedFlag
                        true,   // force24BitModeFlag
                        true,   // trackLoadProgressFlag
                        true);  // load24BitCopyFlag
         
        DefaultImageLoadingRequest aRequest1 = null;
        // The add and notifyAll are done while holding the file list's monitor, which is what
        // wakes a loader thread waiting on that list. aRequestCount records how many completions
        // to wait for.
        synchronized(aFileList)
        {
          //  Place the request in the file list
          aFileList.add(aRequest);
          ++aRequestCount;
  
          //  Notify the thread waiting on the file list
          aFileList.notifyAll();
        }
        
        // One completed request is expected for each request queued, so this loop blocks until all
        // of them come back.
        for(int i = 0; i < aRequestCount; ++i)
        {
          //  Wait for request to appear in completed list
          synchronized(aCompletedList)
          {
            // The while loop, rather than an if, re-checks after each wake-up because wait() can
            // return with the list still empty.
            while(aCompletedList.size() == 0)
              aCompletedList.wait();
        
            //  Retrieve the first request from the completed list
            aRequest1 = (DefaultImageLoadingRequest)aCompletedList.removeFirst();
          }
        
          //  Release the completed request
          aRequest1.freeInstance();
            
          //  Display outcome of the request
          aWriter.println("Request # " + i + " completed:");
          // toString() is called after freeInstance() above, so it must not rely on resources the
          // release discards.
          aWriter.println(aRequest1.toString());
      
          //  Update number of frames loaded so far
          aTotalFrameCount += aRequest1.getOKCount();
        }
      }
      catch(Exception anException)
      {
        // A failure while waiting still falls through to the finally block, so the count check and
        // cleanup always run.
        anException.printStackTrace();
      }
      finally
      {
        //  Remove listener from StudyInfo object
        studyInfo.removeStudyEventListener(aListener);
  
        //  If frame count doesn't match, show discrepancy
        if(aReferencedImageList.size() != aTotalFrameCount)
        {
          // The listener counts frames it grabbed, while getOKCount sums what the requests report.
          // A difference means some loaded frames produced no usable event, or the reverse.
          System.out.println("TotalFrameCount (" + aTotalFrameCount + ") != ReferencedImageList size (" + aReferencedImageList.size() + 
                             ")");
        }
        
        //  Release all Image Frames that were referenced during streaming events
        //  in the StudyEventListener.updated() method
        Iterator aList = aReferencedImageList.iterator();
        // Releases the references taken in updated(). Each frame appears once per event received,
        // so it is freed once per grab.
        while(aList.hasNext())
        {
          ImageFrame anImageFrame = (ImageFrame)aList.next();
          
          anImageFrame.freeInstance();
        }
        
        //  Terminate each loader
        aLoader.requestTermination();

        //  Wait for termination
        aLoader.waitForTermination();

        //  Display accumulated messages
        System.out.println(aStringWriter.toString());

        //  Notify user of termination
        System.out.println("All ImageLoaders have terminated. Exiting");
      } // finally
    }
    catch(Exception anException)
    {
      // An exception thrown in the finally block lands here. studyInfo is still freed afterwards.
      anException.printStackTrace();
    } // try
    
    //  Free the loadable study info object
    studyInfo.freeInstance();
  } // mainBody

} // public class LoadStudyExample
