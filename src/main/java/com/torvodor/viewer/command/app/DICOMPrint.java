package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.SelectedImageManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.DICOMPrintServiceClient;
import com.torvodor.viewer.remote.client.DicomPrintJob;
import com.torvodor.viewer.remote.client.DicomPrintJobImage;
import com.torvodor.viewer.remote.client.DicomPrintJobSettingDef;
import com.torvodor.viewer.remote.client.DicomPrinter;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.DICOMPrintDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class DICOMPrint extends AppWindowCommandAdapter
{
   private static Logger	itsLogger = Logger.getLogger(DICOMPrint.class);    

   public static final String PRINT_STATUS_PRINT = "Print";
   public static final String PRINT_STATUS_CALIBRATE = "Calibrate";
   public static final String PRINT_STATUS_SUCCESS = "SUCCESS";
   public static final String PRINT_STATUS_FAILED = "FAILED";


   // Synchronized print job variables
   private String itsPrintJobStatus = PRINT_STATUS_SUCCESS;
   
   // Calibration page fields
   private static byte[] calibrationImageBuffer = null;
   private static final int calibrationImageWidth = 256;
   private static final int calibrationImageHeight = 256;

   // Print job fields
   private DicomPrintJob itsDicomPrintJob;
   private DICOMPrintServiceClient itsClient;
   private int itsTotalSelectedImages = 0;
   private int itsSubmittedImages = 0;
   private boolean itsBusySubmitJob = false;

   /**
    * To support non-bloking render, we need an event object to receive once the
    * rendering is complete.
    */
   private class RenderListener implements SelectedImageManager.RenderSelectedImageListener
   {
      /**
       * Called once per render request, possibly on another thread. It submits with the job and
       * client held in the fields at callback time, so those fields must not change until the job
       * completes.
       */
      public void selectedImagesRendered(ArrayList<SelectedImageManager.ImageData> imageDataArray)
      {
         submitImages(itsDicomPrintJob, imageDataArray, itsClient);
      }
   }

   public void execute(Object theSource)
   {
      boolean keyImageWindow = false; //KeyImageWindow window to print key images 
      DicomPrintJob printJob;
      String userName;
      
      if(theSource instanceof KeyImageWindow)
      {
    	  //If the theSource is KeyImageWindow then print keyImage.
    	  keyImageWindow = true;
      }
      
      try
      {
         ImageViewerContainer viewerApp = findAppWindow(theSource).getOwner();
         StudyLocator aStudyLocator = viewerApp.getStudyLocator();
         JFrame frame = viewerApp.getCurrentFrame();
         String aServerURL = aStudyLocator.getServerURL();
         
         List<DicomPrinter> printerDetails = getPrinterDetails(aServerURL);
         List<String> printerNames = getPrinterNames(aServerURL);
         List<DicomPrintJobSettingDef> supportedPrintJobSettings = getSupportedPrintJobSettingValues(aServerURL);
         // Null when the server cannot be asked, and the job then carries a null user name.
         userName = getCurrentUserNameFromServer(aServerURL);
         
         // get name of default printer from preferences
         String defaultPrinter = PreferenceManager.getInstance().getLocalPreference("defaultPrinter");
         
         printJob = DICOMPrintDialog.showDialog(frame, 
        		                                aServerURL, 
         							            supportedPrintJobSettings, 
                                                printerDetails, 
                                                printerNames, 
                                                defaultPrinter);
         // save current printer as default in preferences
         if(!printJob.getPrinterName().equalsIgnoreCase(defaultPrinter))
         {
            PreferenceManager.getInstance().setLocalPreference("defaultPrinter", printJob.getPrinterName());
         }
         
         // The start and last-update times are the same instant, in milliseconds.
         Timestamp now = new Timestamp(System.currentTimeMillis());
         printJob.setTimeStarted(now.getTime());
         printJob.setTimeLastUpdate(now.getTime());
         printJob.setNumRetries((short) 0);
         printJob.setUserName(userName);
         printJob.setHostName(aServerURL);
         printJob.setRank(0l);
         
         // A key image window prints its key images only for Print. Calibrate from any source goes
         // to the calibration job.
         if(keyImageWindow && printJob.getStatus().equalsIgnoreCase(PRINT_STATUS_PRINT))
         {
            submitKeyImagePrintJob(aServerURL, viewerApp, printJob, (ImageWindow)theSource);
         }
         else if(printJob.getStatus().equalsIgnoreCase(PRINT_STATUS_PRINT))
         {
            submitPrintJob(aServerURL, viewerApp, printJob);
         }
         else if(printJob.getStatus().equalsIgnoreCase(PRINT_STATUS_CALIBRATE))
         {
            submitCalibrationJob(aServerURL, printJob);
         }
      }
      catch (Exception theException)
      {
         // Every failure in this command, including the dialog returning no job, is only logged
         // here and no message is shown to the user.
         itsLogger.error(" Error while printing the image." + theException.getMessage());
      }
   }

   /**
    * Get a list of print job settings that the print service supports
    * 
    * @param aServerURL URL of server to ask
    * @return List of DicomPrintJobSettingDef objects specifying the supported values
    */
   public List<DicomPrintJobSettingDef> getSupportedPrintJobSettingValues(String aServerURL)
   {
      List<DicomPrintJobSettingDef> supportedPrintJobSettings = null;
      
      try 
      {
         DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
         supportedPrintJobSettings = client.getSupportedPrintJobSettingValues();
      }
      catch (Exception x)
      {
         itsLogger.error(" Error getting supportedPrintJobSettingValues " + x.getMessage());
      }
      
      return supportedPrintJobSettings;
   }
   
   /**
    * Get the details of the printers managed by this server
    * 
    * @param aServerURL URL of server to ask
    * @return List of DicomPrinter objects specifying the printers
    */
   public List<DicomPrinter> getPrinterDetails(String aServerURL)
   {
      List<DicomPrinter> printerDetails = null;
      
      try 
      {
         DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
         printerDetails = client.getPrinterDetails();
      }
      catch (Exception x)
      {
         itsLogger.error(" Error getting printerDetails " + x.getMessage());
      }
      
      return printerDetails;
   }
   
   /**
    * Get the names of the printers managed by this server
    * 
    * @param aServerURL URL of the server to ask
    * @return List of printer names
    */
   public List<String> getPrinterNames(String aServerURL)
   {
      List<String> printerNames = null;
      
      try 
      {
         DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
         printerNames = client.getPrinterNames();
      }
      catch (Exception x)
      {
         itsLogger.error(" Error getting printerNames " + x.getMessage());
      }
      
      return printerNames;
   }

   /**
    * Submit a non-blocking print job
    * 
    * @param aServerURL               print server url
    * @param viewerApp                active viewer window
    * @param printJob                 print job
    */
   private void submitPrintJob(String aServerURL, ImageViewerContainer viewerApp, DicomPrintJob printJob)
   {      
      // check busy print job flag
      if(itsBusySubmitJob)
      {
         LookAndFeelManager.setSynthLookAndFeel();
         JOptionPane.showMessageDialog(null, "Unable to submit print job because a job is currently being rendered, please try resubmitting your job ", "Error", JOptionPane.ERROR_MESSAGE);
         LookAndFeelManager.resetSystemLookAndFeel();
         
         itsLogger.debug("Unable to submit print job because a job is currently being rendered");
         return;
      }
      
      // check selected images 
      if(hasSelectedImages(viewerApp) == false)
      {
         LookAndFeelManager.setSynthLookAndFeel();
         JOptionPane.showMessageDialog(null, "No images have been selected for printing ", "Error", JOptionPane.ERROR_MESSAGE);
         LookAndFeelManager.resetSystemLookAndFeel();
         return;
      }
      
      // The status and counters are reset for the new job before any render request can report
      // back.
      setJobStatus(PRINT_STATUS_SUCCESS);
      
      synchronized (this)
      {
         // reset submitted image counts
         itsSubmittedImages = 0;
         itsTotalSelectedImages = 0;
      }
      
      DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
      
      try
      {
         // The job and client are stored before any render request, because RenderListener reads
         // them when rendering finishes.
         // One extra count holds completion until every render request has been made.
         increaseTotalImages(1);
         itsBusySubmitJob = true;
         itsDicomPrintJob = printJob;
         itsClient = client;
         
         StudyWindowManager studyWindowManager = viewerApp.getImageViewerContentPane().getStudyWindowManager();
         // A null manager aborts through the catch below, which marks the job FAILED. The server
         // job has not been created at that point.
         if(studyWindowManager == null)
         {
            throw new Exception("Unable to query for the StudyWindowManager, printJob aborted");
         }
         else if(studyWindowManager.getStudyManager().getPrimaryStudy() != null)
         {
            Study primaryStudy = studyWindowManager.getStudyManager().getPrimaryStudy();
            printJob.setAccessionNumber(primaryStudy.getAccessionNumber());
            printJob.setPatientName(primaryStudy.getPatientName());
         }
         
         // The job must exist on the server before any image is submitted for it.
         client.createPrintJob(printJob);
         
         // determine print mode
         boolean bWYSIWYG = false;
         // Any scale mode other than "wysiwyg", ignoring case, renders in the default mode.
         if(printJob.getScaleMode().equalsIgnoreCase("wysiwyg"))
         {
            bWYSIWYG = true;
         }
         
         StudyWindow[] studyWindowList = studyWindowManager.getWindows();
         
         for (StudyWindow studyWindow : studyWindowList)
         {
            SeriesWindowManager seriesWindowManager = studyWindow.getSeriesWindowManager();

            // get a list of all SerieseWindows
            DragAndDropWindow[] seriesWindowList = seriesWindowManager.getWindows();
            
            // ask for rendering of selected DICOM image
            for (DragAndDropWindow seriesWindow : seriesWindowList)
            {
               if(seriesWindow instanceof AbstractSeriesWindow)
               {
                  SelectedImageManager selectedImageManager = ((AbstractSeriesWindow) seriesWindow).getSelectedImageManager();
                  if(selectedImageManager.getNumSelectedImages() > 0)
                  {
                     // keep count of number of submitted images before the request can report back
                     int numSelectedImages = selectedImageManager.getNumSelectedImages();
                     increaseTotalImages(numSelectedImages);
                     // request to render the selected images
                     if (selectedImageManager.renderSelectedImages(bWYSIWYG, new RenderListener()) == false)
                     {
                        // unable to render selected images
                        setJobStatus(PRINT_STATUS_FAILED);
                        increaseTotalImages(-numSelectedImages);
                     }
                  }
               }
            }
         }
      }
      catch (Exception x)
      {
         setJobStatus(PRINT_STATUS_FAILED);
         itsLogger.error("submitPrintJob failed: ", x);
         // Completes the job directly only when no render is still pending, otherwise the
         // pending render callbacks complete it.
         completeIfNoImagesSelected();
         return;
      }
      completeIfNoImagesSelected();
   }

   /**
    * The status is guarded by the object lock because render callbacks may set it from other
    * threads.
    */
   private synchronized void setJobStatus(String status)
   {
      itsPrintJobStatus = status;
   }

   private synchronized void increaseTotalImages(int amount)
   {
      itsTotalSelectedImages += amount;
   }

   /**
    * Called once per job after all render requests have been made, or after a failure. It releases
    * the extra count that held completion. If no render is still pending, no RenderListener
    * callback will complete the job, so it is completed here. This reports the status to the
    * server and clears itsBusySubmitJob. Otherwise completion is left to the pending callbacks.
    */
   private void completeIfNoImagesSelected()
   {
      boolean complete;
      synchronized (this)
      {
         itsTotalSelectedImages -= 1;
         complete = (itsSubmittedImages >= itsTotalSelectedImages);
      }
      if (complete)
      {
         completePrintJob(itsClient, itsDicomPrintJob);
      }
   }

   /**
    * Submit a non-blocking print job of key images
    * 
    * @param aServerURL               print server url
    * @param viewerApp                active viewer window
    * @param printJob                 print job
    * @param imageWindow              active image window
    */
   private void submitKeyImagePrintJob(String aServerURL, ImageViewerContainer viewerApp, DicomPrintJob printJob, ImageWindow imageWindow){
	   
      // check busy print job flag
      if(itsBusySubmitJob)
      {
         LookAndFeelManager.setSynthLookAndFeel();
         JOptionPane.showMessageDialog(null, "Unable to submit print job because a job is currently being rendered, please try resubmitting your job ", "Error", JOptionPane.ERROR_MESSAGE);
         LookAndFeelManager.resetSystemLookAndFeel();
         
         itsLogger.debug("Unable to submit print job because a job is currently being rendered");
         return;
      }
      
      setJobStatus(PRINT_STATUS_SUCCESS);
      
      synchronized (this)
      {
         // reset submitted image counts
         itsSubmittedImages = 0;
         itsTotalSelectedImages = 0;
      }
      
      DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
      
      try
      {
         // One extra count holds completion until the render request has been made.
         increaseTotalImages(1);
         itsBusySubmitJob = true;
         itsDicomPrintJob = printJob;
         itsClient = client;
         
         StudyWindowManager studyWindowManager = viewerApp.getImageViewerContentPane().getStudyWindowManager();
         if(studyWindowManager == null)
         {
            throw new Exception("Unable to query for the StudyWindowManager, printJob aborted");
         }
         else if(studyWindowManager.getStudyManager().getPrimaryStudy() != null)
         {
            Study primaryStudy = studyWindowManager.getStudyManager().getPrimaryStudy();
            printJob.setAccessionNumber(primaryStudy.getAccessionNumber());
            printJob.setPatientName(primaryStudy.getPatientName());
         }
         
         client.createPrintJob(printJob);
         
         // determine print mode
         boolean bWYSIWYG = false;
         if(printJob.getScaleMode().equalsIgnoreCase("wysiwyg"))
         {
            bWYSIWYG = true;
         }
         
         AbstractSeriesWindow seriesWindow = imageWindow.getSeriesWindow();
         SelectedImageManager selectedImageManager = seriesWindow.getSelectedImageManager();
         ImageFrameIPS imageFrameIPS = imageWindow.getImageFrameIPS().getParent();
         
         KeyImageManager aKeyImageManager;
         
         // clear the current selection before selecting the key images
         selectedImageManager.clearSelectedImages();
         
         // Only reached from execute when the source is a KeyImageWindow, so these casts hold.
         aKeyImageManager = ((KeyImageWindow) imageWindow).getKeyImageManager();
         KeyImageWindow aKeyImageWindow = (KeyImageWindow)imageWindow;
         
         DICOMOverlay aDicomOverlay = null;
         boolean isDicomOverlayVisible = aKeyImageWindow.isDICOMOverlayVisible();
         // The overlay is fetched only when it is visible. Otherwise the printed images get a null
         // overlay with overlay use turned off.
         if(isDicomOverlayVisible)
         {
            aDicomOverlay = imageWindow.getImageFrameIPS().getDICOMOverlay(null);
         }
         
         // import all key images into the selected image set
         for (int i=0; i< aKeyImageManager.getNumKeyImages(); i++)
         {
            KeyImageSetElement keyImageSetElement = aKeyImageManager.getKeyImageSetElement(i);
            // The presentation state is cloned so the overlay settings applied for printing leave
            // the stored key image state unchanged.
            PresentationState aPS = keyImageSetElement.getPresentationState().clone();
            aPS.setDICOMOverlay(aDicomOverlay);
            aPS.setUseDICOMOverlay(isDicomOverlayVisible);
            
            // add Key Image to selection set
            selectedImageManager.selectImage(keyImageSetElement.getImage(), aPS, imageFrameIPS, keyImageSetElement.getImageFrameNumber(), imageWindow, true);
         }
         
         // request to render the selected images
         if(selectedImageManager.getNumSelectedImages() > 0)
         {
            // keep count of number of submitted images before the request can report back
            int numSelectedImages = selectedImageManager.getNumSelectedImages();
            increaseTotalImages(numSelectedImages);
            // request to render images
            if (selectedImageManager.renderSelectedImages(bWYSIWYG, new RenderListener()) == false)
            {
               // unable to render selected images
               setJobStatus(PRINT_STATUS_FAILED);
               increaseTotalImages(-numSelectedImages);
            }
         }
      }
      catch (Exception x)
      {
         setJobStatus(PRINT_STATUS_FAILED);
         itsLogger.error("submitKeyImagePrintJob failed: ", x);
         completeIfNoImagesSelected();
         return;
      }
      completeIfNoImagesSelected();
   }

   /**
    * Utility method for submitting a set of images
    * 
    * @param printJob                 print job
    * @param imageDataArray           ArrayList of image data objects
    * @param client                   print service client
    */
   private synchronized void submitImages(DicomPrintJob printJob, ArrayList<SelectedImageManager.ImageData> imageDataArray, DICOMPrintServiceClient client)
   {
      try
      {
         for (SelectedImageManager.ImageData imageData : imageDataArray)
         {
            DicomPrintJobImage printJobImage = new DicomPrintJobImage();
    
            //attempt to scale the rendered image data based on pixel spacing and user selected scaling
            double[] pixelSpacing = imageData.getPixelSpacing();
            int imageWidth;
            int imageHeight;
            if(printJob.getScaleFactor()!=null)
            {
               // With user scaling every image must carry pixel spacing. A single missing spacing
               // aborts the rest of this batch and marks the whole job FAILED.
               if(pixelSpacing==null)
               {
                  //pixel spacing is null, notify the user that all images do not have pixel spacing
                  LookAndFeelManager.setSynthLookAndFeel();
                  
                  JOptionPane.showMessageDialog(null, "Unable to submit the PrintJob with user scaling because some of the images do not have pixel spacing. ", "Error", JOptionPane.ERROR_MESSAGE);
                  
                  LookAndFeelManager.resetSystemLookAndFeel();
                  
                  setJobStatus(PRINT_STATUS_FAILED);
                  return;
               }
               
                    
               // Rendered pixel dimensions become physical size scaled by the percentage factor.
               // For example, 512 pixels at 0.5 spacing with factor 100 gives 512 * 0.5 * 100 /
               // 100 = 256. Only the short value of the factor is used.
               imageWidth = (int)Math.round(imageData.getDimensions()[0] *  pixelSpacing[0] * printJob.getScaleFactor().shortValue() / 100.0);
               imageHeight = (int)Math.round(imageData.getDimensions()[1] * pixelSpacing[1] * printJob.getScaleFactor().shortValue() / 100.0);
               
            }
            else
            {
               imageWidth = imageData.getDimensions()[0];
               imageHeight = imageData.getDimensions()[1];
            }
            
            // TODO - handle large scale images that are too large for the print box
         
            // TODO - handle images that are too small for the print box
            
            printJobImage.setImageWidth((short) imageWidth);
            printJobImage.setImageHeight((short) imageHeight);
            printJobImage.setPixelData(imageData.getPixelData());
            printJobImage.setPrintJobImageId(UUID.randomUUID().toString());
            printJobImage.setPrintJobId(printJob.getPrintJobId());
            // Rows come from dimensions[1] and columns from dimensions[0], the same order as
            // height and width above.
            printJobImage.setRows((short)(imageData.getDimensions()[1]));
            printJobImage.setColumns((short)(imageData.getDimensions()[0]));
            printJobImage.setAccessionNumber(imageData.getAccessionNumber());
            printJobImage.setPatientName(imageData.getPatientName());
            printJobImage.setPatientId(imageData.getPatientId());
            printJobImage.setPatientIdIssuer(imageData.getPatientIdIssuer());
            printJobImage.setInstanceNumber(imageData.getInstanceNumber());
            printJobImage.setSeriesNumber(imageData.getSeriesNumber());
            printJobImage.setStudyId(imageData.getStudyId());
            
            client.submitImage(printJobImage);
         }
      }
      catch (Exception x)
      {
         setJobStatus(DICOMPrint.PRINT_STATUS_FAILED);
         itsLogger.error("submitPrintJob failed: ", x);
      }
      finally
      {
         // increment number of total submitted images and if print job finishing
         boolean complete;
         synchronized (this)
         {
            // This runs even after the early return for missing pixel spacing and after a submit
            // failure, so a failed batch still counts toward completion and the busy flag is still
            // released.
            itsSubmittedImages += imageDataArray.size();
            // The job completes once the rendered batches reported so far cover every image
            // counted by increaseTotalImages and the extra count held while render requests are
            // made has been released. For example, two series windows with 3 and 2 selected
            // images give a total of 5 once all requests are made, so completion happens on the
            // callback that brings the submitted count to 5, or on the release if it comes later.
            complete = (itsSubmittedImages >= itsTotalSelectedImages);
         }
         if(complete)
         {
            completePrintJob(itsClient, itsDicomPrintJob);
         }
      }
   }

   /**
    * Reports the final status to the server, shows an error dialog on FAILED, and then lets a new
    * job be submitted. Called with the object lock held from submitImages, which works because
    * Java locks are re-entrant.
    */
   private void completePrintJob(DICOMPrintServiceClient client, DicomPrintJob printJob)
   {
      String status;
      synchronized (this)
      {
         status = itsPrintJobStatus;
      }
      
      if(status.equalsIgnoreCase(DICOMPrint.PRINT_STATUS_FAILED))
      {
         LookAndFeelManager.setSynthLookAndFeel();
         JOptionPane.showMessageDialog(null, "Unable to submit the PrintJob to the server. ", "Error", JOptionPane.ERROR_MESSAGE);
         LookAndFeelManager.resetSystemLookAndFeel();
      }
      
      client.completePrintJob(printJob.getPrintJobId(), status);
      
      itsBusySubmitJob = false;
   }
   
   /**
    * Determines number of required images for calibration print job from print job format, submits
    * a calibration image for each of them and then completes the calibration print job.
    * 
    * @param aServerURL         String - URL of DICOM Print server
    * @param printJob           DicomPrintJob object
    *    
    */
   private void submitCalibrationJob(String aServerURL, DicomPrintJob printJob)
   {
      DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(aServerURL);
      String status = PRINT_STATUS_SUCCESS;

      try
      {
         printJob.setPatientName("Calibration Job");
         printJob.setAccessionNumber("000");
         client.createPrintJob(printJob);
         
         // get print layout type
         String format = printJob.getFormat();
         
         // parse various numeric values from print job format specification
         int layoutColumns = Integer.parseInt(format.substring(format.lastIndexOf(",") + 1));
         // The layout is read from the format text. Rows are taken between the last backslash and
         // the last comma, and columns after the last comma. For example, a format ending in
         // "\2,3" gives 2 rows and 3 columns, so 6 calibration images. A format without a comma,
         // or with non-numeric parts, throws and the job is reported FAILED.
         int layoutRows = Integer.parseInt(format.substring(format.lastIndexOf("\\") + 1, format.lastIndexOf(",")));
         
         int numImages = layoutColumns * layoutRows;
         
         // submit the image data
         for (int i=0; i<numImages; i++)
         {
            DicomPrintJobImage printJobImage = new DicomPrintJobImage();
            printJobImage.setImageWidth((short)calibrationImageWidth);
            printJobImage.setImageHeight((short)calibrationImageHeight);
            printJobImage.setPixelData(getCalibrationImage());
            printJobImage.setPrintJobImageId(UUID.randomUUID().toString());
            printJobImage.setPrintJobId(printJob.getPrintJobId());
            printJobImage.setPatientName("Calibration Job");
            printJobImage.setAccessionNumber("000");
            printJobImage.setRows((short)calibrationImageHeight);
            printJobImage.setColumns((short)calibrationImageWidth);
            client.submitImage(printJobImage);
         }
      }
      catch (Exception x)
      {
         status = DICOMPrint.PRINT_STATUS_FAILED;
         LookAndFeelManager.setSynthLookAndFeel();
         
         JOptionPane.showMessageDialog(null, "Unable to submit the PrintJob to the server. " + x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
         
         LookAndFeelManager.resetSystemLookAndFeel();
         
         itsLogger.error("submitCalibrationJob failed: ", x);
      }
      finally
      {
         // The calibration job is always completed, with SUCCESS or FAILED. It does not use the
         // busy flag or the image counters.
         client.completePrintJob(printJob.getPrintJobId(), status);
      }
   }
   
   /**
    * Validates existance of selected images
    * 
    * @param viewerApp - ImageViewerContainer
    * @return - true if a selected images exist, false otherwise
    * 
    */
   private boolean hasSelectedImages(ImageViewerContainer viewerApp)
   {
      StudyWindowManager studyWindowManager = viewerApp.getImageViewerContentPane().getStudyWindowManager();
      
      // get list of available StudyWindows
      StudyWindow[] studyWindowList = studyWindowManager.getWindows();
      
      for (StudyWindow studyWindow : studyWindowList)
      {
         SeriesWindowManager seriesWindowManager = studyWindow.getSeriesWindowManager();

         DragAndDropWindow[] seriesWindowList = seriesWindowManager.getWindows();
         for (DragAndDropWindow dragAndDropWindow : seriesWindowList)
         {
            if(dragAndDropWindow instanceof AbstractSeriesWindow)
            {
               SelectedImageManager selectedImageManager = ((AbstractSeriesWindow) dragAndDropWindow).getSelectedImageManager();
               
               if(selectedImageManager.getNumSelectedImages() > 0)
               {
                  return true;
               }
            }
         }
      }
   
      return false;
   }
   
   
   /**
    * Asks the server for the login of the current user.
    * 
    * @param theServerURL URL of the server to ask
    * @return login of the current user, or null on error
    */
   private String getCurrentUserNameFromServer(String theServerURL)
   {
      AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
      
      try
      {
         User aUser = aClient.getCurrentUser();
         return aUser.getLogin();
      }
      catch(Exception theException)
      {
         itsLogger.error(" Error getting current user name " + theException.getMessage());
         return null;
      }

   }

   public JMenuItem[] getMenuItem(Object source)
   {
      // A single entry whose label depends on whether the source is a key image window. Its action
      // is bound to that source.
      JMenuItem[] menuItem = new JMenuItem[1];

      if(source instanceof KeyImageWindow)
      {
    	  menuItem[0] = new JMenuItem("DICOM Print Key Images");
      }
      else
      {
         menuItem[0] = new JMenuItem("DICOM Print");
      }

      menuItem[0].addActionListener(createActionListenerWithSource(source));
      
      return menuItem;
   }

   public boolean isAvailable()
   {
      // The command is offered only to users holding the vw.dicomPrint privilege.
      return PreferenceManager.getInstance().hasPrivilege("vw.dicomPrint");
   }

   /**
    * Creates a gray gradient byte array.
    * 
    * @return byte[] Gray gradient byte array
    */
   private static synchronized byte[] getCalibrationImage()
   {
      // Built once and cached in a static field. The same array is handed to every calibration
      // image, so it must not be modified by callers.
      if (calibrationImageBuffer == null)
      {
         // creates a gradient pattern
         int amountOfGroups = 16;
         int currentPixel = 0;
         calibrationImageBuffer = new byte[calibrationImageWidth * calibrationImageHeight];

         // 16 groups over 256 rows give blocks of 16 rows. The grey level steps by 255 / 15 = 17,
         // so levels 0, 17, ..., 255 give exactly 16 blocks, and 16 * 16 rows fill the buffer
         // exactly.
         int blockSize = calibrationImageHeight / amountOfGroups;

         for (int pixelValue = 0; pixelValue < 256; pixelValue += 255 / (amountOfGroups - 1))
         {
            for (int row = 0; row < blockSize; row++)
            {
               for (int i = 0; i < calibrationImageWidth; i++)
               {
                  // The byte cast keeps the low 8 bits, so levels above 127 are stored as negative
                  // bytes with the same bit pattern.
                  calibrationImageBuffer[currentPixel] = (byte) (pixelValue % 256);
                  currentPixel++;
               }
            }
         }
      }

      return calibrationImageBuffer;
   }


}
