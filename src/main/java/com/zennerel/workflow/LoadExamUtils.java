/*
 * Builds the viewer's StudyInfo model (patient, study, series and DICOM instances) for one study
 * from three kinds of source: a study-fetch web service that returns StudyDto trees, a local
 * folder read with or without a DICOMDIR, or paired server queries run through
 * ServerStudyInfoLoader. For the web service path, loadStudyInfoFromServer fetches DTOs and
 * getStudyInfo copies them down through the fill helpers before the source ServerInfo is attached.
 * loadStudyInfo picks the file or server route from StudyLocator.isFileURL and retries failed
 * attempts. The remaining helpers convert Study and StudySynopsis objects to StudySummary, resolve
 * a study UID from series UIDs and look up order exam info. The only static state is the logger,
 * and service clients are requested from the WebServiceClientCache singleton for each server URL.
 */
package com.zennerel.workflow;

import com.torvodor.dicomdir.DicomDir;
import com.torvodor.dicomdir.DicomDirRequest;
import com.torvodor.dicomdir.DicomDirResult;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileListStudyInfoQuery;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ServerStudyInfoLoader;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.RegistrationStatus;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ImageDto;
import com.zennerel.pacs.services.SeriesDto;
import com.zennerel.pacs.services.StudyDto;
import com.zennerel.pacs.services.StudyFetchService;
import com.zennerel.util.PriorsSelection;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Every member is static and the class keeps no instance state, so callers use it only through the
 * class name.
 */
public class LoadExamUtils {
    /**
         * Logger for this class
         */
    private static final Logger itsLogger = Logger.getLogger(LoadExamUtils.class);

    /**
     * This is a quick utility method to get the study from the Server using the Web Service
     * @param theStudyLocator
     * @param theStudyInstanceUID
     * @param theSOPClassList
     * @param retryForHFS
     * @return
     *
     */
    public static StudyInfo  loadStudyInfoFromServer(StudyLocator theStudyLocator,
                                                     String theStudyInstanceUID,
                                                     List<String> theSOPClassList, boolean retryForHFS) {
         // Stays null if the service returns no DTO or any step throws, so callers must treat a
         // null return as the single failure signal.
         StudyInfo aStudyInfo = null;
         try
         {
             // The client is requested from the shared cache on every call, using the URL of the
             // given locator.
             StudyFetchService studyFetchClient = WebServiceClientCache.getInstance().getStudyFetchService(theStudyLocator.getServerURL());
             // retryForHFS and the SOP class filter list are passed to the service unchanged, and
             // this method does not interpret either one.
             StudyDto aStudyDto = studyFetchClient.fetchStudy(theStudyInstanceUID,theSOPClassList, retryForHFS);
             if(aStudyDto != null)
             {
                // getStudyInfo never returns null, so setServerInfo on the next line is always
                // safe to call once a DTO arrived.
                aStudyInfo = getStudyInfo(aStudyDto);
                aStudyInfo.setServerInfo(new ServerInfo(theStudyLocator.getServerURL()));
             }

         }
         catch(Exception anException)
         {
            // Every failure is logged and swallowed, including a NullPointerException from
            // fillPatientInfo when the DTO has no station ID, and the method then returns null.
            itsLogger.error("Exception Occured while fetching the StudyInfo from the Server : ", anException);
         }

         return aStudyInfo;
     }

     /**
      * Batch form: returns null for a null or empty UID list, a null DTO list or an early failure.
      * Otherwise it returns one StudyInfo per DTO, in the order the service returned them, so the
      * list size follows the reply and not the request.
      */
     public static List<StudyInfo> loadStudyInfoFromServer(String theServerURL, List<String> theStudyInstanceUIDs)
     {
         List<StudyInfo> aStudyInfoList = null;
         List<StudyDto> aStudyDtoList  = null;
         if(theStudyInstanceUIDs == null || theStudyInstanceUIDs.isEmpty())
         {
                 return aStudyInfoList;
         }

         try
         {
             StudyFetchService studyFetchClient = WebServiceClientCache.getInstance().getStudyFetchService(theServerURL);
             aStudyDtoList = studyFetchClient.fetchStudies(theStudyInstanceUIDs);

             if(aStudyDtoList != null && !theStudyInstanceUIDs.isEmpty())
             {
                 // The list is created before any conversion runs, so an exception inside the loop
                 // returns the studies converted so far rather than null.
                 aStudyInfoList = new ArrayList<StudyInfo>(aStudyDtoList.size());

                 for(StudyDto aStudyDto: aStudyDtoList)
                 {
                      StudyInfo aStudyInfo = getStudyInfo(aStudyDto);
                      // Each StudyInfo gets its own ServerInfo instance built from the same URL.
                      aStudyInfo.setServerInfo(new ServerInfo(theServerURL));
                      aStudyInfoList.add(aStudyInfo);
                 }
             }


         }
         catch(Exception anException)
         {
            itsLogger.error("Exception Occured while fetching the StudyInfo from the Server : ", anException);
         }

         return aStudyInfoList;

     }
    /**
     * Get the StudyInfo from the StudyDto
     * @param theStudyDto
     * @return
     */
    private static StudyInfo getStudyInfo(StudyDto theStudyDto)
    {
        // For a null DTO this returns an empty StudyInfo with no patient or study attached, never
        // null.
        StudyInfo aStudyInfo = new StudyInfo();
        if(theStudyDto != null)
        {
            //Patient
            Patient aPatient = new Patient();
            aStudyInfo.setPatient(aPatient);
            fillPatientInfo(aPatient,theStudyDto);
            //Study
            Study aStudy = new Study();
            aStudyInfo.setStudy(aStudy);
            fillStudyInfo(aStudy,theStudyDto);

            //Series
            List<SeriesDto> series = theStudyDto.getSeries();
            // A study with a null or empty series list comes back with a Study that has no series.
            if(series != null && !series.isEmpty())
            {
                for(SeriesDto seriesDto : series)
                {
                    //Fill Series here
                    String modality = seriesDto.getModality();
                    List<ImageDto> images = seriesDto.getImages();
                    // The first image's SOP class can override the series DTO's modality. If the
                    // classifier returns a non-empty modality string M for that UID, M is used,
                    // and otherwise the DTO value is kept. Only the first image is checked.
                    if(!images.isEmpty() && !StringUtils.isNullOrEmpty(DICOMInstanceClassifier.getModalityFromSopClassUID(images.get(0).getSOPClassUID())))
                    {
                         modality = DICOMInstanceClassifier.getModalityFromSopClassUID(images.get(0).getSOPClassUID());
                    }
                    // The derived modality only selects which Series object getSeries returns.
                    // fillSeriesInfo then stores the DTO's own modality on that object.
                    Series aSeries = Series.getSeries(modality);
                    fillSeriesInfo(aSeries,seriesDto);

                    if(images != null && !images.isEmpty())
                    {
                        for(ImageDto anImage : images)
                        {
                            // The concrete instance type comes from the image's SOP class UID, and
                            // fillImageInfo relies on this when it checks for Image.
                            DICOMInstance aDICOMInstance = DICOMInstanceFactory.
                            createDICOMInstance(anImage.getSOPClassUID());
                            fillImageInfo(aDICOMInstance, anImage);
                            aSeries.addDICOMInstance(aDICOMInstance);
                        }

                    }
                    // A series is added even when it has no images.
                    aStudy.addSeries(aSeries);
                }

            }

        }
        return aStudyInfo;
    }

    /**
     * Copies patient identity fields from the study-level DTO. The station ID is unboxed with
     * intValue, so a null value throws a NullPointerException here.
     */
    private static void fillPatientInfo(Patient thePatient, StudyDto aStudyFromServer) {
        //Filling all patient Fields
        thePatient.setNormPatientID(aStudyFromServer.getNormalizedPatientID());
        thePatient.setNormPatientName(aStudyFromServer.getNormalizedPatientName());
        thePatient.setPtIDIssuer(aStudyFromServer.getPtIDIssuer());
        thePatient.setStationID(aStudyFromServer.getStationID().intValue());
        // Only the display name is reformatted from the DICOM person name; the normalized ID and
        // name are copied as they arrive.
        thePatient.setDisplayName(ClientDisplayUtils.formatDICOMPersonName(aStudyFromServer.getPatientName()));
        thePatient.setID(aStudyFromServer.getId());
        
    }

    /**
     * Copies study-level DTO fields one to one into the Study. Only the error severity and the
     * modified date are transformed.
     */
    private static void fillStudyInfo(Study aStudy,StudyDto aStudyFromServer) {
        //Filling all the study fields

        aStudy.setAccessionNumber(aStudyFromServer.getAccessionNumber());
        aStudy.setAccessTime(aStudyFromServer.getAccessTime());
        aStudy.setTorvodorMachineID(aStudyFromServer.getTorvodorMachineID());
        aStudy.setTorvodorMachineID(aStudyFromServer.getTorvodorMachineID());
        aStudy.setTorvodorState(aStudyFromServer.getTorvodorState());
        aStudy.setTorvodorStudyID(aStudyFromServer.getTorvodorStudyID());
        aStudy.setTorvodorStudyUID(aStudyFromServer.getTorvodorStudyUID());
        aStudy.setArchiveLocation1(aStudyFromServer.getArchiveLocation1());
        aStudy.setArchiveLocation2(aStudyFromServer.getArchiveLocation2());
        aStudy.setArchiveState1(aStudyFromServer.getArchiveState1());
        aStudy.setArchiveState2(aStudyFromServer.getArchiveState2());
        aStudy.setArchRestoredFlag(aStudyFromServer.getArchRestoredFlag());
        aStudy.setCompressedImgFlg(aStudyFromServer.getCompressedImgFlg());
        // A null error severity from the service becomes 0, because the setter receives a
        // primitive default.
        aStudy.setErrorSeverity(aStudyFromServer.getErrorSeverity()==null?0:aStudyFromServer.getErrorSeverity());
        aStudy.setID(aStudyFromServer.getId());
        aStudy.setImageTypes(aStudyFromServer.getImageTypes());
        aStudy.setInstitution(aStudyFromServer.getInstitution());
        aStudy.setKeyImages(aStudyFromServer.getKeyImages());
        aStudy.setLosslessStatus(aStudyFromServer.getLosslessStatus());
        aStudy.setMigratedImgFlag(aStudyFromServer.getMigratedImgFlag());
        aStudy.setModality(aStudyFromServer.getModality());
        // The modified date arrives as an XMLGregorianCalendar and goes through getDate; a null
        // calendar stays null.
        aStudy.setModifiedDate(getDate(aStudyFromServer.getModifiedDate()));
        aStudy.setNStudyViewImages(aStudyFromServer.getNStudyViewImages());
        aStudy.setNStudyViewSeries(aStudyFromServer.getNStudyViewSeries());
        aStudy.setNumStudyImages(aStudyFromServer.getNumStudyImages());
        aStudy.setNumStudySeries(aStudyFromServer.getNumStudySeries());
        aStudy.setOrigStationID(aStudyFromServer.getOrigstationID());
        aStudy.setPatientAge(aStudyFromServer.getPatientAge());
        aStudy.setPatientBirthDate(aStudyFromServer.getPatientBirthDate());
        aStudy.setPatientID(aStudyFromServer.getPatientID());
        aStudy.setPatientName(aStudyFromServer.getPatientName());
        aStudy.setPatientSex(aStudyFromServer.getPatientSex());
        aStudy.setPatientSize(aStudyFromServer.getPatientSize());
        aStudy.setPatientWeight(aStudyFromServer.getPatientWeight());
        aStudy.setPtIDIssuer(aStudyFromServer.getPtIDIssuer());
        aStudy.setReadingPhysician(aStudyFromServer.getReadingPhysician());
        aStudy.setReconstImgFlg(aStudyFromServer.getReconstImgFlg());
        aStudy.setReferPhysician(aStudyFromServer.getReferPhysician());
        aStudy.setRISValidated(aStudyFromServer.getRisValidated());
        aStudy.setStationID(aStudyFromServer.getStationID());
        aStudy.setStationName(aStudyFromServer.getStationName());
        aStudy.setStoringAETitle(aStudyFromServer.getStoringAETitle());
        aStudy.setStudyDate(aStudyFromServer.getStudyDate());
        aStudy.setStudyDescription(aStudyFromServer.getStudyDescription());
        aStudy.setStudyID(aStudyFromServer.getStudyID());
        aStudy.setStudyInstanceUID(aStudyFromServer.getStudyInstanceUID());
        aStudy.setStudyLogStatus(aStudyFromServer.getStudyLogStatus());
        aStudy.setStudyReportURL(aStudyFromServer.getStudyReportURL());
        aStudy.setStudyTime(aStudyFromServer.getStudyTime());
        aStudy.setTelemedImageFlag(aStudyFromServer.getTelemedImageFlag());
        aStudy.setVirtualLocation(aStudyFromServer.getVirtualLocation());
    }

    /**
     * Plain field copy. The modality written here replaces nothing on the object except what
     * getSeries may have preset.
     */
    private static void fillSeriesInfo(Series theSeries, SeriesDto theSeriesFromServer)
    {
        //Filling Series info
        theSeries.setTorvodorSeriesUID(theSeriesFromServer.getTorvodorSeriesUID());
        theSeries.setTorvodorStudyID(theSeriesFromServer.getTorvodorStudyID());
        theSeries.setFrameOfRefUID(theSeriesFromServer.getFrameOfRefUID());
        theSeries.setID(theSeriesFromServer.getID());
        theSeries.setInstitutionName(theSeriesFromServer.getInstitutionName());
        theSeries.setManufacturer(theSeriesFromServer.getManufacturer());
        theSeries.setModality(theSeriesFromServer.getModality());
        theSeries.setOperatorName(theSeriesFromServer.getOperatorName());
        theSeries.setPatientPosition(theSeriesFromServer.getPatientPosition());
        theSeries.setPositionReference(theSeriesFromServer.getPositionReference());
        theSeries.setSeriesDate(theSeriesFromServer.getSeriesDate());
        theSeries.setSeriesDescription(theSeriesFromServer.getSeriesDescription());
        theSeries.setSeriesInstanceUID(theSeriesFromServer.getSeriesInstanceUID());
        theSeries.setSeriesNumber(theSeriesFromServer.getSeriesNumber());
        theSeries.setSeriesTime(theSeriesFromServer.getSeriesTime());
        theSeries.setStationID(theSeriesFromServer.getStationID());
        theSeries.setStationName(theSeriesFromServer.getStationName());
        theSeries.setStoringAETitle(theSeriesFromServer.getStoringAETitle());
        
    }
    /**
     * Copies instance-level identifiers, file locations and timing fields from the image DTO.
     */
    private static void fillImageInfo(DICOMInstance aDICOMInstance,
            ImageDto anImage)
    {
       //fill image Info here
        aDICOMInstance.setDeviceName(anImage.getDeviceName());
        aDICOMInstance.setImageDate(anImage.getImageDate());
        aDICOMInstance.setImageNumber(anImage.getImageNumber());
        aDICOMInstance.setImageTime(anImage.getImageTime());
        aDICOMInstance.setLLDeviceName(anImage.getLLDeviceName());
        aDICOMInstance.setLLObjectFile(anImage.getLLObjectFile());
        aDICOMInstance.setLLSOPInstanceUID(anImage.getLLSOPInstanceUID());
        aDICOMInstance.setMIMEType(anImage.getMIMEType());
        aDICOMInstance.setObjectFile(anImage.getObjectFile());
        aDICOMInstance.setOrigSOPInstanceUID(anImage.getOrigSOPInstanceUID());
        aDICOMInstance.setSOPClassUID(anImage.getSOPClassUID());
        aDICOMInstance.setSOPInstanceUID(anImage.getSOPInstanceUID());
        // Only Image instances carry a frame count, so other instance types created by the factory
        // skip this field.
        if(aDICOMInstance instanceof Image) {
            ((Image)aDICOMInstance).setNumberOfFrames(anImage.getNumberOfFrames());
        }

    }

    /**
     * Converts via GregorianCalendar to a java.util.Date; null input returns null instead of
     * throwing.
     */
    private static Date getDate(XMLGregorianCalendar theCalendar)
    {
        if(theCalendar == null)
        {
            return null;
        }
        return theCalendar.toGregorianCalendar().getTime();

    }
	/**
	 * Load StudyInfo from a local study
	 * @param theStudyLocator
	 * @param theStudyInstanceUID
	 * @return the loaded study
	 * @throws Exception if an exception occurs during the retrieval
	 */
    public static StudyInfo loadLocalStudyInfo(StudyLocator theStudyLocator,
            String theStudyInstanceUID) throws Exception
    {
        // The locator's URL must be a valid URI; new File(URI) below throws
        // IllegalArgumentException unless it is an absolute file URI.
        URI aURI = new URI(theStudyLocator.getServerURL());

        // Java asserts run only when enabled with -ea, so in normal runs a non-file locator fails
        // at new File(aURI) instead.
        assert(theStudyLocator.isFileURL());
        StudyInfo aStudyInfo = null;
        String aDDRLocation = new File(aURI).getAbsolutePath();
        // A DICOMDIR file in the folder selects the indexed route, which lists only the files
        // referenced for this study. Without it, FileStudyInfoQuery is run directly on the
        // location.
        if(aDDRLocation != null && (new File(aDDRLocation+"/DICOMDIR").exists()))
        {
            DicomDirRequest aRequest = new DicomDirRequest();
            DicomDirResult aResult = new DicomDirResult();
            DicomDir aDicomDir = new DicomDir();
            if(aDDRLocation != null && aRequest != null && aResult != null &&
                    aDicomDir != null)
            {
                aRequest.setDDRLocation(aDDRLocation);
                // getReferencedFiles writes its output and status into aResult rather than
                // returning them.
                aDicomDir.getReferencedFiles(aRequest, aResult, theStudyInstanceUID);
            }

            List<String> aReferencedFiles = null;
            // Only a system error code of 0 lets the file list be used; any other value leaves
            // aStudyInfo null.
            if(aResult != null && aResult.getSystemError() == 0)
            {
                aReferencedFiles = aResult.getReferencedFiles();
            }
            if(aReferencedFiles != null)
            {
                List<File> aFilesList = new ArrayList<File>();
                for(int anIndex=0; anIndex<aReferencedFiles.size(); anIndex++)
                {
                    // Each referenced path string becomes a File unchanged, keeping the order the
                    // DICOMDIR returned.
                    aFilesList.add(new File(aReferencedFiles.get(anIndex)));
                }

                FileListStudyInfoQuery aQuery = new FileListStudyInfoQuery(
                        aFilesList, theStudyInstanceUID, aDDRLocation, null);


                if( aQuery != null )
                {
                    aStudyInfo = aQuery.execute();
                }
            }
        }
        else // DICOMDIR file does not exist
        {
            FileStudyInfoQuery aQuery = new FileStudyInfoQuery(new File(aURI), theStudyInstanceUID);
            aStudyInfo = aQuery.execute();
        }


        // A result missing its patient or study is freed and replaced by null, so callers see one
        // failure value for both empty and incomplete loads.
        if(aStudyInfo == null || aStudyInfo.getPatient() == null || aStudyInfo.getStudy() == null)
        {
            if(aStudyInfo != null)
            {
                aStudyInfo.freeInstance();
                aStudyInfo = null;
            }
        }
        else
        {
	    if(!theStudyLocator.isFileURL()) {
                aStudyInfo.setServerInfo(new ServerInfo(theStudyLocator.getServerURL()));
            }
        }

        return aStudyInfo;
    }


	/**
	 * Convenience overload: not a primary study request, and an access-denied result is not
	 * reported back.
	 */
	public static StudyInfo loadStudyInfo(StudyLocator studyLocator, 
					       String studyInstanceUID, boolean isJailedImageMode)
	{
		return loadStudyInfo(studyLocator, studyInstanceUID, isJailedImageMode, false, null);

	}
	
	
	/**
	 * Load StudyInfo
	 * @param studyLocator
	 * @param studyInstanceUID
	 * @param isJailedImageMode
	 * @param accessDenied holds an output parameter; to be set if an access-denied condition occurs.
	 * @return the loaded study
	 */
	public static StudyInfo loadStudyInfo(StudyLocator studyLocator, 
					       String studyInstanceUID, boolean isJailedImageMode, boolean primaryStudyRequest, boolean[] accessDenied)
	{
		long totalLoadStudyInfoTime = 0;
		// The stopwatch feeds the info-level total logged at the end, and startTime feeds the
		// separate debug elapsed time.
		StopWatch aStopWatch = new StopWatch("PROFILE: loadStudyInfo for "+studyInstanceUID+":"); 
		aStopWatch.start(); 
		long startTime = System.currentTimeMillis(); 
		
		if(itsLogger.isDebugEnabled()) {
			itsLogger.debug("loadStudyInfo: Study: " + studyInstanceUID + ", Using: " + studyLocator.toString());
		}
		// Invalid inputs are only logged at debug level, and loading still goes ahead with them.
		if(!studyLocator.isFileURL() && studyInstanceUID == null){
			itsLogger.debug("loadStudyInfo: invalid study authentication (null studyInstanceUID), skipping loading of study");
		}
		if(studyLocator.getServerURL() == null){
			itsLogger.debug("loadStudyInfo: invalid study authentication (null URL), skipping loading of study");
		}
			
	    StudyInfo aStudyInfo = null;
	    
	    // At most two attempts. The loop also ends early on success, on an access-denied failure,
	    // or on any failure in jailed mode.
	    int retries = 2;
		int i;
		for (i=0; i < retries; i++)
		{
			long aTime = System.currentTimeMillis(); 
	        try
	        {
	        
	            // File locators load from disk through loadLocalStudyInfo, and every other locator
	            // goes through the two server queries.
	            if(studyLocator.isFileURL())
	            {
		            aStudyInfo = loadLocalStudyInfo(studyLocator, studyInstanceUID);
	            } // if(fileServerURL)
	            else // from server
	            {
	                assert studyInstanceUID != null;
	                // The image query's three boolean flags are derived from jailed mode: the
	                // first two are its negation and the third equals it.
	                ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(
	                        studyLocator.getServerURL(),
	                        studyLocator.getAuthorizationString(),
	                        studyInstanceUID,
	                        TorvodorApplicationDirectoryLocator
	                        	.getImageCachePathFile(),
	                        ! isJailedImageMode,
	                        ! isJailedImageMode,
	                        isJailedImageMode);
	                // The non-image query always gets both flags set to true, whatever the mode.
	                NonImageServerStudyInfoQuery aNonImageQuery = 
	                    new NonImageServerStudyInfoQuery(
	                            studyLocator.getServerURL(),
	                            studyLocator.getAuthorizationString(),
	                            studyInstanceUID,
	                            TorvodorApplicationDirectoryLocator
		                            .getImageCachePathFile(),
	                            true, true);

	                // ServerStudyInfoLoader runs both queries and produces the combined StudyInfo.
	                aStudyInfo = new ServerStudyInfoLoader(aQuery, aNonImageQuery).
	                	execute();
	            }
	            aTime = System.currentTimeMillis() - aTime; 
	            if(itsLogger.isDebugEnabled()) {
	            		itsLogger.debug("PROFILE: Read/Query/Parse study XML took "+aTime+" ms"); 
	            }
	            // Any attempt that does not throw ends the loop, even when the local loader
	            // returned null, so a null result is never retried.
	            break; //exit loop
	        } // try
	        catch(Exception anException)
	        {
	        		// Any StudyInfo still referenced here is freed before the next attempt, so a
	        		// failed attempt never leaks into the return value.
	        		if(aStudyInfo != null ) {
		        		aStudyInfo.freeInstance();
		        		aStudyInfo = null;
	        		}
	        		aTime = System.currentTimeMillis() - aTime; 
	        		// A message containing the access-denied marker stops all retries. When the
	        		// caller passed a non-null array, element 0 is set to true, so that array
	        		// needs at least one slot.
	        		if(anException.getMessage() != null && anException.getMessage().contains("ACCESS_DENIED RESPONSE")) {
	        			// SPECIAL CASE
	        			// this exception indicates an access-denied condition; therefore we will not retry
	        			if(itsLogger.isDebugEnabled()) {
		        			itsLogger.debug("loadStudyInfo() access permission denied. "+
		        					studyInstanceUID+", after "+String.valueOf(aTime)+"ms, quit study loading.");
					}
	              if(accessDenied != null) {
	            	  accessDenied[0] = true;
	              }
	              break; //exit loop
	        		}
		        // Outside jailed mode the failure is logged and retried. Example: attempt 1 fails,
		        // the thread sleeps 1000 ms and attempt 2 runs; if that also fails, the loop ends
		        // and null is returned without a further sleep.
		        if(!isJailedImageMode)
		        {
                	itsLogger.warn("loadStudyInfo() exception occurred on attempt "+
                			String.valueOf(i+1)+
                			" while loading study info for "+
                			studyInstanceUID+", after "+String.valueOf(aTime)+"ms.",
                			anException);
                    if (i < retries-1){
                		// An interrupt during the pause is swallowed, and the next attempt runs
                		// immediately.
                		try {Thread.sleep(1000);} catch (Exception e){}
                    }
		        }
                else
                {
    				if(itsLogger.isDebugEnabled()) {
                	itsLogger.debug("loadStudyInfo() exception occurred while loading study info for "+
                			studyInstanceUID+", after "+
                			String.valueOf(aTime)+
                			"ms, but ignoring because we're in jailed mode."
    							);
    				}
					// In jailed mode a failure ends loading after a single attempt and is logged
					// only at debug level.
					break;
                }
	        }
		}

		// totalLoadStudyInfoTime starts at 0, so this is simply the wall time since startTime,
		// covering all attempts and sleeps.
		totalLoadStudyInfoTime += (System.currentTimeMillis() - startTime);
		if(itsLogger.isDebugEnabled()) 
			itsLogger.debug("loadStudyInfo: exiting - elapsed time = "+totalLoadStudyInfoTime+" ms");
		
		itsLogger.info(aStopWatch.formatTime("total time"));

        return aStudyInfo;
	}

	
	/**
	 * gets the criteria for prior selection specified in the site preferences.
	 * @return the configured {@link PriorsSelection}, or MRN_AND_NAME if the
	 * preference is missing or invalid.
	 */
	public static PriorsSelection getPriorSelectionCriteria()
	{
		// Reads the site preference each call; nothing is cached between calls.
		String aPriorSelection = PreferenceManager.getInstance().
			getSitePreference("priorStudiesSelection");
		PriorsSelection aPriorSelectEnum = PriorsSelection.MRN_AND_NAME;
		if(aPriorSelection != null)
		{
			try
			{
				// Enum valueOf needs an exact, case-sensitive constant name. For example
				// "mrn_and_name" throws and falls back to MRN_AND_NAME.
				aPriorSelectEnum = PriorsSelection.valueOf(aPriorSelection);
			}
			catch(Exception anException)
			{
				if(itsLogger.isInfoEnabled())
				{
					itsLogger.info("Invalid prior preference "+aPriorSelection+
						". Setting it to the default");
				}
				aPriorSelectEnum = PriorsSelection.MRN_AND_NAME;
			}
		}
		return aPriorSelectEnum;
	}

	/**
	 * Converts a Study to a StudySummary and then to a StudySynopsis. A null study or any
	 * exception in either step returns null.
	 */
	public static StudySynopsis makeStudySynopsis(Study theStudy)
	{
		StudySynopsis aStudySynopsis = null;
		if(theStudy != null)
		{
			try
			{
				StudySummary aStudySummary= 
					LoadExamUtils.makeStudySummary(theStudy);
				if(aStudySummary != null)
				{
					aStudySynopsis = 
						WebServiceClientUtils.getStudySynopsis(aStudySummary);
				}
			}
			catch(Exception anException)
			{
				//do nothing as the null return value will indicate error
			}
		}
		return aStudySynopsis;

	}



	/**
	 * Create a {@link StudySummary} instance from a {@link StudySynopsis} one.
	 * @param theStudySynopsis
	 * @return an equivalent StudySummary for theStudySynopsis.
	 */
	public static StudySummary makeStudySummary(StudySynopsis theStudySynopsis)
	{
		// The synopsis must not be null; its getters are called without a check.
		StudySummary aResult = new StudySummary();

		aResult.setStudyInstanceUid(theStudySynopsis.getStudyInstanceUid());
		aResult.setStudyDateTime(WebServiceClientUtils.convertToXMLGregorianCalendar(
					theStudySynopsis.getStudyDateTime()));
		aResult.setStudyDescription(theStudySynopsis.getStudyDescription());
		aResult.setModality(theStudySynopsis.getModality());
		aResult.setPatientName(theStudySynopsis.getPatientName());
		aResult.setPatientId(theStudySynopsis.getPatientId());
		aResult.setPtIdIssuer(theStudySynopsis.getPtIdIssuer());
		aResult.setAccessionNumber(theStudySynopsis.getAccessionNumber());
		aResult.setReferPhysician(theStudySynopsis.getReferPhysician());
		aResult.setPatientBirthDate(theStudySynopsis.getPatientBirthDate());
		aResult.setPatientSex(theStudySynopsis.getPatientSex());
		aResult.setReportCount(theStudySynopsis.getReportCount());
		aResult.setDataSource(theStudySynopsis.getDataSource());
		aResult.setRetrieveAETitles(theStudySynopsis.getRetrieveAETitles());
		aResult.setFromExtendedNode(theStudySynopsis.isFromExtendedNode());
		// Registration status starts as UNKNOWN. Only the AVAILABLE and NOT_AVAILABLE model values
		// are mapped, so a null or any other value stays UNKNOWN.
		aResult.setRegistrationStatus(RegistrationStatus.UNKNOWN);
		if(theStudySynopsis.getRegistrationStatus() != null)
		{
			if(theStudySynopsis.getRegistrationStatus() == 
				com.torvodor.models.Study.RegistrationStatus.AVAILABLE)
			{
				aResult.setRegistrationStatus(RegistrationStatus.AVAILABLE);
			}
			else if(theStudySynopsis.getRegistrationStatus() == 
				com.torvodor.models.Study.RegistrationStatus.NOT_AVAILABLE)
			{
				aResult.setRegistrationStatus(RegistrationStatus.NOT_AVAILABLE);
			}
		}

		aResult.setNumStudyViewImages(theStudySynopsis.getNumStudyViewImages());
		aResult.setPcsMatch(theStudySynopsis.isPCSMatch());
		aResult.setMpiMatch(theStudySynopsis.isMPIMatch());;
		aResult.setJailedImagesAvailable(theStudySynopsis.getIsJailedImagesFlagAvailable());
		// A SharedComment is attached when either the content or the error flag is present; with
		// both null, no latest comment is set.
		if((theStudySynopsis.getLatestCommentContent() != null) ||
			(theStudySynopsis.getLatestCommentErrorFlag() != null))
		{
			SharedComment aComment = new SharedComment();
			aComment.setCommentContent(theStudySynopsis.getLatestCommentContent());
			aComment.setErrorFlag(theStudySynopsis.getLatestCommentErrorFlag());
			aResult.setLatestComment(aComment);
		}
		aResult.setStudyReportURL(theStudySynopsis.getStudyReportURL());
		aResult.setPatientAge(theStudySynopsis.getPatientAge());




		return aResult;
	}





	/**
	 * Create a {@link StudySummary} instance from a {@link Study} one.
	 * @param theStudy
	 * @return an equivalent StudySummary for theStudy.
	 */
	public static StudySummary makeStudySummary(Study theStudy)
	{
		// The DICOM date and time strings are joined and parsed as one date-time. If that parse
		// fails, the date string alone is tried, and if both fail aDate stays null.
		String aDICOMDate = theStudy.getStudyDate();
		String aDICOMTime = theStudy.getStudyTime();
		StringBuilder aBuilder = new StringBuilder();
		// StringBuilder appends a null string as the text "null". A study with no time therefore
		// fails the joint parse and falls back to the date-only parse.
		aBuilder.append(aDICOMDate);
		aBuilder.append(aDICOMTime);
		Date aDate = null;
		try
		{
			aDate = DICOMDateTimeFormat.parse(aBuilder.toString());
		}
		catch(Exception anException)
		{
			try
			{
				aDate = DICOMDateTimeFormat.parse(aDICOMDate);
			}
			catch(Exception e) {
				// do nothing for now.
			}
		}

		StudySummary aResult = new StudySummary();
		aResult.setId(theStudy.getID());
		aResult.setStudyInstanceUid(theStudy.getStudyInstanceUID());
		aResult.setStudyDateTime(
				WebServiceClientUtils.convertToXMLGregorianCalendar(aDate));

		aResult.setModifiedDate(WebServiceClientUtils.convertToXMLGregorianCalendar(
					theStudy.getModifiedDate()));
		aResult.setStudyDescription(theStudy.getStudyDescription());
		aResult.setModality(theStudy.getModality());
		aResult.setStationName(theStudy.getStationName());
		aResult.setNumStudyImages(theStudy.getNumStudyImages());
		aResult.setNumStudySeries(theStudy.getNumStudySeries());
		aResult.setNumStudyViewImages(theStudy.getNStudyViewImages());
		aResult.setNumStudyViewSeries(theStudy.getNStudyViewSeries());
		aResult.setStudySummary(theStudy.getStudySummary());
		aResult.setPatientName(theStudy.getPatientName());
		aResult.setPatientId(theStudy.getPatientID());
        aResult.setPtIdIssuer(theStudy.getPtIDIssuer());
		aResult.setAccessionNumber(theStudy.getAccessionNumber());
		aResult.setReferPhysician(theStudy.getReferPhysician());
		aResult.setPatientBirthDate(theStudy.getPatientBirthDate());
		aResult.setPatientSex(theStudy.getPatientSex());
		aResult.setPatientWeight(theStudy.getPatientWeight());
        aResult.setPatientAge(theStudy.getPatientAge());
		aResult.setStoringAeTitle(theStudy.getStoringAETitle());
		aResult.setInstitutionName(theStudy.getInstitution());
		aResult.setStudyReportURL(theStudy.getStudyReportURL());
		aResult.setReportCount(theStudy.getStudyReportCount());
		// Each series is reduced to a SeriesSummary with three fields. A null series list leaves
		// the summary's series collection untouched.
		SortableArrayList<Series> aSeriesList = theStudy.getSeriesList();
		if(aSeriesList != null)
		{
			List<SeriesSummary> aSeriesSummaryList = new 
				ArrayList<SeriesSummary>(
						aSeriesList.size());
			for(Series aSeries : aSeriesList)
			{
				SeriesSummary aSeriesSummary = makeSeriesSummary(aSeries);
				aSeriesSummaryList.add(aSeriesSummary);
			}
			// The summaries are added to the collection returned by getStudySeries, since this
			// summary type offers no setter for them here.
			aResult.getStudySeries().addAll(aSeriesSummaryList);
		}


		return aResult;
	}


	/**
	 * Create a {@link SeriesSummary} instance from a {@link Series} one.
	 * @param theSeries
	 * @return an equivalent SeriesSummary for theSeries.
	 */
	private static SeriesSummary makeSeriesSummary(Series theSeries)
	{
		// Only the modality, series number and description are carried over; all other series
		// fields are dropped.
		SeriesSummary aResult = new SeriesSummary();
		aResult.setModality(theSeries.getModality());
		aResult.setSeriesNumber(theSeries.getSeriesNumber());
		aResult.setSeriesDescription(theSeries.getSeriesDescription());
		return aResult;
	}
	
     /**
      * Resolves the one study that owns the given series UIDs. Duplicate UIDs are collapsed by the
      * HashSet, and a null list throws NullPointerException from its constructor. Example: three
      * series from one study return that study's UID; series from two studies throw.
      */
     public static String getStudyBySeriesInstanceUIDs(String theServerURL, List<String> theSeriesInstanceUIDs) 
	   throws Exception {
	  
	  String studyInstanceUID = null;
	  ExamServiceClient aExamServiceClient  = 
	  		WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
	  List<StudySynopsis> studies = new ArrayList<StudySynopsis>();
	  // The client fills the supplied list in place rather than returning a new one.
	  aExamServiceClient.getStudiesBySeriesInstanceUID(studies,new HashSet<String>(theSeriesInstanceUIDs));
	  
	  if(studies.size() == 0) {
		  throw new IllegalArgumentException("No study found for specifed series instance uids");		  
	  }
	  
	  if(studies.size() > 1) {
		  throw new IllegalArgumentException("System cannot load series from multiple studies in one session");
	  }
	  
	  StudySynopsis aStudySynopsis = studies.get(0);
	  // A null entry or a null UID on the single match is reported through the same "no study
	  // found" exception as an empty reply.
	  if(aStudySynopsis != null) {
		 studyInstanceUID = aStudySynopsis.getStudyInstanceUid();
	  }
	  
	  if(studyInstanceUID == null) {
		  throw new IllegalArgumentException("No study found for specifed series instance uids");		  
	  }
	  
	  return studyInstanceUID;	  
	}
     
     public static OrderExamInfo loadOrderExamInfo(StudyLocator theStudyLocator, String thePatientID, 
    		 String thePtIdIssuer, String theAccessionNumber) {
    	 // The client lookup sits outside the try, so a failure to obtain it propagates to the
    	 // caller. Only errors from the query itself are logged and turned into a null return.
    	 OrderQueryServiceClient anOrderClient = 
    		 WebServiceClientCache.getInstance().getOrderQueryServiceClient(theStudyLocator.getServerURL());
    	 OrderExamInfo anOrderExamInfo = null;
    	 try {
    		anOrderExamInfo = anOrderClient.getExamInfoForOrder(thePatientID, thePtIdIssuer, theAccessionNumber);    		 
    	 }
    	 catch(Exception anException) {
    		 itsLogger.error("Exception while getting an order exam info.", anException);
    		  
    	 }
    	 
    	 return anOrderExamInfo;
    	 
       
         
	}
}
