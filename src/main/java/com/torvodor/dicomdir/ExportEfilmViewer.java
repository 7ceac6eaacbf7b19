package com.torvodor.dicomdir;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ZipUtils;
import com.torvodor.viewer.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * The class is responsible for Copying the Torvodor eFilm Viewer into the CD Burn Directory
 */

public class ExportEfilmViewer extends ExportViewer
{
   /** The SERVER URL for the eFilm Viewer Version file path. */
   private String SERVER_URL_EFILM_VERSION_PATH;
   /** The SERVER URL for the eFilm autorun.inf file path. */
   private String SERVER_URL_EFILM_AUTORUN_PATH;
   /** The SERVER URL for the eFilm Viewer ZIP file path. */   
   private String SERVER_URL_EFILM_ZIP_FILE_PATH;
   /** The path of the local eFilm Viewer Cache. */      
   private String EFILM_VIEWER_CACHE_PATH;
   
   private static final Logger itsLogger = Logger.getLogger( ExportEfilmViewer.class );
	
   
	/**
	 * Creates the eFilm viewer exporter.
	 * 
	 * @param theRequest		Data Request
	 * @param theResult		Data Result
	 * @param theDicomDir		Dicom Directory
	 */
	public ExportEfilmViewer( DicomDirRequest theRequest, DicomDirResult theResult, DicomDir theDicomDir )
	{
		super( theRequest, theResult, theDicomDir );
		
      SERVER_URL_EFILM_VERSION_PATH  = theRequest.getServerRootURL() + "eFilm\\eFilmVersion.txt";
      SERVER_URL_EFILM_AUTORUN_PATH  = theRequest.getServerRootURL() + "eFilm\\autorun.inf";
      SERVER_URL_EFILM_ZIP_FILE_PATH = theRequest.getServerRootURL() + "eFilm\\eFilmLite.zip";
      
      try{
         // If the cache path cannot be found, the error is logged, the field stays null and
         // construction still completes. The cache paths built later then start with "null".
         EFILM_VIEWER_CACHE_PATH            = TorvodorApplicationDirectoryLocator.getEFilmViewerCachePathFile().getAbsolutePath(); 
      }
      catch( FileNotFoundException theException ){
         itsLogger.error( "Exception while getting the eFilm Viewer Cache Path", theException );
      }	

		PROGRESS_MSG = "Creating eFilm Viewer Content...";
	}
	
	/**
	 * Reads the eFilm Version from the Local File stored in the viewer cache
	 * 
	 * @param theFilePath - File path to the local eFilm Version file
	 * @return eFilm Cached Version, or an empty string on failure
	 */
	private String readEFilmLocalVersionFile(String theFilePath)
	{
	   String aEFilmVersionName = "";
      try( BufferedReader aReader = new BufferedReader(new FileReader( theFilePath )) )
      {
         aEFilmVersionName = getVersionNameFromReader(aReader);
      }
      catch( Exception theException )
      {
         itsLogger.error( "Exception While Reading the eFilm Version File from DICOM Dir Cache Location", theException );
      }     
	   
	   return aEFilmVersionName;
	}
	
   /**
    * Reads the eFilm version name and return it.
    * @param theReader {@link BufferedReader}
    * 
    * @return String eFilm Version
    * @throws IOException 
    */
   private static String getVersionNameFromReader(BufferedReader theReader) throws IOException
   {
      String aEFilmVersionName = "";

      if( theReader != null )
      {
         aEFilmVersionName = theReader.readLine();
         if( !StringUtils.isNullOrEmpty( aEFilmVersionName ) )
         {
            // Only the first line is read. For "version=5.1" the result is "5.1". A line without
            // "=" is returned whole. For "a=b=c" the result is "b". An empty stream makes readLine
            // return null, and null is returned as is.
            String[] aEfilmVersion = aEFilmVersionName.split( "=" );
            if( aEfilmVersion.length > 1 ){
               aEFilmVersionName = aEfilmVersion[1];
            }
         }
      }

      return aEFilmVersionName;
   }
	
	/**
	 * Reads the eFilm Version Name from the eFilm Version file from the given server location.
	 * @param theFileURL - eFilm Version file path
	 * @return eFilm Server Version
	 */
	public static String readEFilmVersionFromServer( String theFileURL )
	{
	   String aEFilmVersionName = "";
	   
	   try
	   {
	      URL aUrl = new URL( theFileURL );
	      try( InputStream anURLStream = aUrl.openStream() )
	      {
	         try( BufferedReader aReader = new BufferedReader( new InputStreamReader( anURLStream )) )
	         {
	            aEFilmVersionName = getVersionNameFromReader(aReader);
	         }
	      }
	   }
	   catch( FileNotFoundException theFNFExp )
	   {
         // A missing server file is logged at info level. Other read failures are logged as
         // errors. In both cases the method returns an empty string.
         itsLogger.info( "eFilm version file or eFilm viewer may not be available in the server." );
         itsLogger.debug( "Exception stack: ", theFNFExp );
	   }
	   catch( Exception theException )
	   {
	      itsLogger.error( "Exception while reading the eFilm Version File from the server.", theException );
	   }
	   
	   return aEFilmVersionName;
	}

  
   /**
    * Checks the eFilm Cache Version with the eFilm Version in the Server
    * @return - True if eFilm Cached Version and eFilm Server Version matches
    */
   @Override
   public boolean isLatestViewerCached(){
      
      boolean aResult = false;
      
      try{      
         String anEfilmVersionFilePath = EFILM_VIEWER_CACHE_PATH + File.separator + "eFilmVersion.txt";
         
         File aFile = new File( anEfilmVersionFilePath );
         // When there is no local version file, the cache counts as out of date and the server is
         // not contacted.
         if( aFile.exists() ){
            String aLocalCacheEFilmVersion = readEFilmLocalVersionFile(anEfilmVersionFilePath);
            String aServerEFilmVersion  = readEFilmVersionFromServer(SERVER_URL_EFILM_VERSION_PATH);
            // The server value is on the left. If the server file's first line is empty or
            // missing, the value is null, the call throws, and the catch below gives false.
            if( aServerEFilmVersion.equalsIgnoreCase(aLocalCacheEFilmVersion) )
            {
               aResult = true;
            }
         }         
      }
      catch(Exception theException){
         itsLogger.error( "Exception while validating the eFilm Server Version with Viewer Cached eFilm Version" ,theException );
      }
      
      return aResult;
   }


   /** 
    * Initiates data copy process on a new thread
    */
	@Override
	public void startCopyViewerThread( final boolean isEFilmCacheUpdateRequired )
	{
      // A fresh latch is made for each copy. It is counted down in the finally block, so waiters
      // are released on success, failure or stop.
      itsFileCopyWatcher = new CountDownLatch( 1 );
		
		Thread aCopyEFilmViewerContentThread = new Thread( "Creating eFilm Viewer Content" )
		   {			
				@Override
				public void run()
				{
			      try
			      {
			         if ( isEFilmCacheUpdateRequired )
			         {
			            itsLogger.info( "ExportEFilmViewer: Caching the eFilm Viewer by downloading it from the server" );			            
			            downloadAndCacheEFilm();
			         }
			         else
			         {
			            itsLogger.info( "ExportEFilmViewer: using cached eFilm Viewer" );
			         }

			         itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Copying eFilm Package to CD Burn Location", 30 );

			         // The stop flag is checked only here, after any download and before the copy.
			         // A stop is reported as a stored exception.
			         if ( itsStopCopy )
			         {
			            throw new InterruptedException( "Stop copying the eFilm Lite viewer" );
			         }
			         
			         // The copy always reads from the cache. A download on this run has to finish
			         // before this point.
			         FileUtils.copy( EFILM_VIEWER_CACHE_PATH + File.separator + "eFilmLite", 
			   		   	         getDICOMDIRLocation() + File.separator + "eFilmLite" );
			         
                  itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Copied eFilm Package to CD Burn Location", 100 );
			      }
			      catch( Exception theException )
			      {
			      	String anErrorMsg = "Exception While copying the eFilm Viewer to the CD Burn Location";
			         itsLogger.error( anErrorMsg, theException );
			         // The failure is stored for the waiting thread before the latch is counted
			         // down in the finally block. A thread that returns from await therefore sees
			         // it.
			         itsFileCopyException = new Exception( anErrorMsg, theException );
			      }
			      finally
			      {
			          if ( itsFileCopyWatcher != null ) itsFileCopyWatcher.countDown();
			      }
				}
			};
			
		aCopyEFilmViewerContentThread.start();		
	}
	
	/**
	 * Downloads the eFilm Lite Version from the Server to the local viewer cache. 
	 * @return false if the eFilm package could not be downloaded
	 * @throws Exception 
	 */
	private boolean downloadAndCacheEFilm() throws Exception
	{
        String aCacheEFilmPath = EFILM_VIEWER_CACHE_PATH + File.separator + "eFilmLite.zip";
        String aEFilmFileURL = SERVER_URL_EFILM_ZIP_FILE_PATH;
        
		File anEFilmFile = new File ( aCacheEFilmPath );

        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloading eFilm Package", 20); 		

        // If the zip download fails, this returns before the unzip and before the version file is
        // fetched, so the cached version file is not replaced. The results of the later two
        // downloads are not checked.
        if ( !downloadFileFromServer( aEFilmFileURL, anEFilmFile ) ) return false;

        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloaded eFilm Package", 50);
        			     
        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Unzipping eFilm Package", 55);

        ZipUtils.unzipFile( anEFilmFile, EFILM_VIEWER_CACHE_PATH ); 
      
        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Unzipped eFilm Package", 70);
        
        String aEfilmPathAutoRunLocation = EFILM_VIEWER_CACHE_PATH + File.separator + "autorun.inf";
        
        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloading AutoRun.inf file", 75);
                
        downloadFileFromServer( SERVER_URL_EFILM_AUTORUN_PATH, new File(aEfilmPathAutoRunLocation ) );
        
        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloaded AutoRun.inf file", 85);
                
        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloading eFilm Version file", 90);
        
	   	// The version file is fetched last, after the package has been unzipped into the cache.
	   	downloadFileFromServer( SERVER_URL_EFILM_VERSION_PATH, new File( EFILM_VIEWER_CACHE_PATH + File.separator + "eFilmVersion.txt" ) );

        itsDicomDir.notifyListeners( DicomDir.DICOMDirEventTag.PROGRESS, "Downloaded eFilm Version file" , 100 );

        return true;
	}	
}
