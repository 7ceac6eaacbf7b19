/*
 * Forwards quality-control requests for studies, series, images and patients, plus plugin session
 * and lookup calls, to a remote QCOperationService proxy that the constructor builds once. Most
 * methods pass their arguments straight through and let remote failures reach the caller. Some
 * check arguments first and throw IllegalArgumentException. Some rebuild slim copies that carry
 * only identifiers. The plugin calls catch remote failures, log them and return a default value.
 * The server-dependent non-editable tag list is fetched once and cached in static fields that all
 * instances share.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.server.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Web Service interface used for performing the QC operation.
 * This interface/class handles Qc Operation Specifically.
 *  
 *
 */
public class QCOperationClient extends WebServiceProxyClient 
{
    /** Instance of proxy key to the remote interface, tied to this client. */
    private QCOperationService itsQCOperation;
    
    /**
     * Set once the server-dependent tag fetch has returned without throwing; while it is true no
     * further remote call is made. Because it is static, the first successful fetch applies to
     * every instance, whatever server context each was built with.
     */
    private static boolean itsServerDependentNonEditableTagsRetrieved = false;
    /**
     * Tags from the first successful fetch are added here, and the same list object is handed to
     * callers, so any change a caller makes to it is seen by later callers.
     */
    private static List<Integer> itsServerDependentNonEditableTags = new ArrayList<Integer>();
    
    private final static Logger itsLogger = Logger.getLogger(QCOperationClient.class);
   
    /** Constructor */
    public QCOperationClient(ServerContext theServerContext)     
    {
        super(theServerContext);
        // Every method below reaches the server only through this proxy, so it must be set before
        // any of them runs.
        itsQCOperation = instantiateProxy(QCOperationService.class, true);
    }


   
    /**
     * The delete calls return the server's reply string unchanged; they do no local checks, and
     * remote exceptions propagate to the caller.
     */
    public String deleteStudies(QcStudyList theStudyQCList,String theSessionId)
    {
        return itsQCOperation.deleteStudies(theStudyQCList,theSessionId);
    }


    public String deleteSeries(QcSeriesList theQCSeriesList,String theSessionId)
    {
        return itsQCOperation.deleteSeries(theQCSeriesList,theSessionId);
    }

    public String deleteImages(QcImageList theQCImageList,String theSessionId)
    {
        return itsQCOperation.deleteImages(theQCImageList, theSessionId);
    }

    public String moveImages(String theSOPInstanceUIDs, QcSeries theDestinationQCSeries,String theSessionId)
    {
    	// isNullOrEmpty rejects an empty string as well as null, so "" also ends in the
    	// IllegalArgumentException, after the error is logged, and nothing reaches the server.
    	if(StringUtils.isNullOrEmpty(theSOPInstanceUIDs) )
    	{
    		itsLogger.error("QCOperationClient.moveImages: SOPInstanceUIDs list is null");
    		throw new IllegalArgumentException("SOPInstanceUIDs list can't be null for move series operation.");
    	}
        return itsQCOperation.moveImages(theSOPInstanceUIDs, theDestinationQCSeries,theSessionId);
    }

    public String moveSeries(String theQCSeriesListString, String theSourceStudyInstanceUID, 
    		String theDestinationStudyInstanceUID,
    		QcdicomTagsSummary theNewStudyPatientInfo, String theSessionId)
    {
        // Same guard as moveImages: a null or empty series UID string is logged and rejected
        // before the remote call.
        if(StringUtils.isNullOrEmpty(theQCSeriesListString) )
        {
            itsLogger.error("QCOperationClient.moveSeries: SeriesInstanceUID list is null");
            throw new IllegalArgumentException("SeriesInstanceUID list can't be null for move series operation.");
        }
    	return itsQCOperation.moveSeries(theQCSeriesListString, theSourceStudyInstanceUID,
    			theDestinationStudyInstanceUID, theNewStudyPatientInfo,theSessionId);
    }
    
    public String moveStudies(String theStudyInstanceUIDs, QcdicomTagsSummary theNewPatientInfo, String theSessionId)
    {
    	// A null or empty study UID string is logged and rejected; the patient info is sent
    	// unchecked.
    	if(StringUtils.isNullOrEmpty(theStudyInstanceUIDs) )
    	{
    		itsLogger.error("QCOperationClient.moveStudies: StudyInstanceUIDs list is null");
    		throw new IllegalArgumentException("StudyInstanceUIDs list can't be null for move Study operation.");
    	}
    	return itsQCOperation.moveStudies(theStudyInstanceUIDs, theNewPatientInfo, theSessionId);
    }
    
   
	/**
	 * Only each series UID and its owner's study UID are copied into fresh objects, so no other
	 * field of the given series is sent. Both series must have a non-null owner, or
	 * getOwner().getStudyInstanceUID() throws NullPointerException before the remote call.
	 */
	public String mergeSeries(QcSeries theSourceSeries, QcSeries theDestinationSeries, String theSessionId )
	{
		QcStudy aSourceStudy = new QcStudy();
		aSourceStudy.setStudyInstanceUID(theSourceSeries.getOwner().getStudyInstanceUID());
		QcSeries aSourceSeries = new QcSeries();
		aSourceSeries.setSeriesInstanceUID(theSourceSeries.getSeriesInstanceUID());
		aSourceSeries.setOwner(aSourceStudy);
		
		QcStudy aDestinationStudy = new QcStudy();
		aDestinationStudy.setStudyInstanceUID(theDestinationSeries.getOwner().getStudyInstanceUID());
		QcSeries aDestinationSeries = new QcSeries();
		aDestinationSeries.setSeriesInstanceUID(theDestinationSeries.getSeriesInstanceUID());
		aDestinationSeries.setOwner(aDestinationStudy);
		
		return itsQCOperation.mergeSeries(aSourceSeries, aDestinationSeries, theSessionId);
	}
	
	public String mergeStudy(QcStudy theSourceStudy, QcStudy theDestinationStudy, String theSessionId )
	{
		// Read from preferences on every call, defaulting to false when the preference is not set,
		// and passed as the last argument of the remote merge.
		boolean toKeepLinkStudywithOrders = PreferenceManager.getInstance().getPreferenceAsBoolean("updateOrderReport", false);
		// As in mergeSeries, only the study UIDs are carried over into new QcStudy objects.
		QcStudy aSourceStudy = new QcStudy();
		aSourceStudy.setStudyInstanceUID(theSourceStudy.getStudyInstanceUID());
		
		QcStudy aDestinationStudy = new QcStudy();
		aDestinationStudy.setStudyInstanceUID(theDestinationStudy.getStudyInstanceUID());
		
		return itsQCOperation.mergeStudy(aSourceStudy, aDestinationStudy, theSessionId, toKeepLinkStudywithOrders);
	}
	
	/**
	 * Merges the given studies into the original study UID.
	 */
	public String mergeQCExceptionStudy(String theSourceStudyUID, String theStudyUIDs, String theSessionId)
	{
		return itsQCOperation.mergeStudyToOriginalStudyUID(theSourceStudyUID, theStudyUIDs, theSessionId);
	}

    
	public String mergePatient(QcPatient theSourcePatient, QcPatient theDestinationPatient, String theSessionId )
	{
		boolean toKeepLinkStudywithOrders = PreferenceManager.getInstance().getPreferenceAsBoolean("updateOrderReport", false);
		// Unlike the study and series merges, the patient objects are sent as given, with no slim
		// copies.
		return itsQCOperation.mergePatient(theSourcePatient, theDestinationPatient, theSessionId, toKeepLinkStudywithOrders);
	}
    
	public String getPendingQCReason(String theStudyInstanceUID) 
	{
		return itsQCOperation.getPendingQCReason(theStudyInstanceUID);
	}
	
    //Start of Plugin Services
	public QcStudyState getQCStudyState(String theStudyInstanceUID, boolean checkForPatientModification) 
	{
		return itsQCOperation.getQCStudyState(theStudyInstanceUID,checkForPatientModification);
	}
    
	public String updateSeriesStudyPatientInfo(QcdicomTagsSummary theModifiedDicomTags,
			String theSessionId) 
	{
		// Only null is rejected; the contents of the summary are not checked here.
		if (theModifiedDicomTags == null)
            throw new IllegalArgumentException("QCDICOMTagsSummary Object cannot be null!");
		return itsQCOperation.updateSeriesStudyPatientInfo(theModifiedDicomTags, theSessionId);
	}
    
	public boolean notifyQCChangesToPlugin(QcNotifyChanges theQcNotifyChanges)
	{
		boolean aResponse = false;
        // These checks throw before the try block, so invalid input reaches the caller as
        // IllegalArgumentException instead of being swallowed as a false result.
        if (theQcNotifyChanges == null)
            throw new IllegalArgumentException("QcNotifyChanges Object cannot be null!");
        
        // Only null is tested for the plugin, session and trial ids, so empty strings pass and go
        // to the server.
        if (theQcNotifyChanges.getPluginId() == null || theQcNotifyChanges.getSessionId() == null || theQcNotifyChanges.getTrialId() == null)
            throw new IllegalArgumentException("PluginId, SessionId and PluginURL cannot be null!");

        try
        {
            aResponse = itsQCOperation.notifyQCChangesToPlugin(theQcNotifyChanges);
        }
        catch (Exception theException)
        {
            // Any remote failure is logged and swallowed, so the caller gets false and cannot tell
            // it from a false reply from the server.
            itsLogger.error("Failed to post QC Modifications", theException);           
        }
        
        return aResponse;
	}
    
	public boolean isStudyDeleted(String theStudyInstanceUID) 
	{
		return itsQCOperation.isStudyDeleted(theStudyInstanceUID);
	}

    public java.util.Properties getParameters(String thePluginId, String theSessionId)
    {
        // Created before the call so that a failure still yields an empty Properties object rather
        // than null.
        java.util.Properties aProperties = new java.util.Properties();
        
        if(StringUtils.isNullOrEmpty(thePluginId) || StringUtils.isNullOrEmpty(theSessionId))
            throw new IllegalArgumentException("PluginId and SessionId should not be null!");
        
        try
        {   
            List<KeyValue> aKeyValues = itsQCOperation.getParameters(thePluginId, theSessionId);
            // If the server returns a null list, the loop throws NullPointerException, which the
            // catch turns into an empty result. A null key or value makes Properties.put throw;
            // entries added before that point are kept, so the result can be partial.
            for (KeyValue aKeyValue : aKeyValues)
            {   
                aProperties.put(aKeyValue.getKey(), aKeyValue.getValue());
            }
        }
        catch (Exception theException)
        {
        	itsLogger.error("Failed to get QC parameters from the server", theException);           
        }
        
        return aProperties;
    }
	
    public boolean closePluginSession(String thePluginId, String theSessionId)
    {
    	boolean aResponse = false;
    	
        if(StringUtils.isNullOrEmpty(thePluginId) || StringUtils.isNullOrEmpty(theSessionId))
            throw new IllegalArgumentException("PluginId and SessionId should not be null!");
        
        try
        {
            // Same pattern as notifyQCChangesToPlugin: blank ids throw, and remote failures are
            // logged and reported as false.
            aResponse = itsQCOperation.closePluginSession(thePluginId, theSessionId);
        }
        catch (Exception theException)
        {
            itsLogger.error("Failed to process the close session request", theException);           
        }
        
        return aResponse;
    }
    
	public void splitImagesToNewSeries(QcSeriesList theQCSeriesList, String theSessionId)
	{
		try
		{
			// Failures, including a null list or a series without an owner, are logged and thrown
			// to the caller. Every copy is built before the remote call, so a bad entry stops the
			// whole request before anything is sent.
			QcSeriesList aNewQCSeriesList = new QcSeriesList();
			List<QcSeries> aQcSeriesList = theQCSeriesList.getQCSeriesList();
			for (QcSeries aQcSeries : aQcSeriesList)
			{
				QcStudy aOwner = aQcSeries.getOwner();
				
				QcStudy aNewQCStudy = new QcStudy();
				aNewQCStudy.setStudyInstanceUID(aOwner.getStudyInstanceUID());
				
                QcSeries aNewQCSeries = new QcSeries();
                aNewQCSeries.setSeriesInstanceUID(aQcSeries.getSeriesInstanceUID());
                aNewQCSeries.setOwner(aNewQCStudy);
                // The split request carries the descriptive series attributes as well as the
                // identifiers, unlike mergeSeries, which sends identifiers only.
                aNewQCSeries.setSeriesDate(aQcSeries.getSeriesDate());
                aNewQCSeries.setSeriesTime(aQcSeries.getSeriesTime());
                aNewQCSeries.setModality(aQcSeries.getModality());
                aNewQCSeries.setManufacturer(aQcSeries.getManufacturer());
                aNewQCSeries.setSeriesNumber(aQcSeries.getSeriesNumber());
                aNewQCSeries.setSeriesDescription(aQcSeries.getSeriesDescription());
                aNewQCSeries.setStationName(aQcSeries.getStationName());
                aNewQCSeries.setOperatorName(aQcSeries.getOperatorName());
                aNewQCSeries.setPatientPosition(aQcSeries.getPatientPosition());
                aNewQCSeries.setPositionReference(aQcSeries.getPositionReference());
                aNewQCSeries.setFrameOFReferenceUID(aQcSeries.getFrameOFReferenceUID());
                aNewQCSeries.setInstutionalName(aQcSeries.getInstutionalName());
                aNewQCSeries.setSopInstanceUID(aQcSeries.getSopInstanceUID());
                
                aNewQCSeriesList.getQCSeriesList().add(aNewQCSeries);
			}
			itsQCOperation.splitImagesToNewSeries(aNewQCSeriesList, theSessionId);
		}
		catch (Exception anExp)
		{
			itsLogger.error("Failed to process split images request", anExp);
			// Every exception in the try block, including NullPointerException from bad input, is
			// wrapped into one RuntimeException with the original as its cause.
			throw new RuntimeException("Failed to process split images request", anExp);
		}
	}
	
	public List<String> getSeriesNamePrefixList(String thePluginId, String theSessionId)
	{
		// Starts empty so a failed remote call returns an empty list; a null reply from the server
		// replaces it and is returned as null.
		List<String> aSeriesNamePrefixList = new ArrayList<String>();
		
		if(StringUtils.isNullOrEmpty(thePluginId) || StringUtils.isNullOrEmpty(theSessionId))
            throw new IllegalArgumentException("PluginId and SessionId should not be null!");
		
		try
		{
			aSeriesNamePrefixList = itsQCOperation.getSeriesNamePrefixList(thePluginId, theSessionId);
		}
		catch (Exception theException)
		{
			itsLogger.error("Failed to get Series name list", theException);
		}
		
		return aSeriesNamePrefixList;
	}

	public List<SeriesSummary> getSeriesSummary(String theStudyInstanceUID)
	{
		// Validation sits outside the try, so a blank UID throws, while remote failures are logged
		// and give an empty list.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
		{
			throw new IllegalArgumentException("Study Instance UID is Null!");
		}
		
		try
		{
			List<SeriesSummary> anSeriesSummaryList = itsQCOperation.getSeriesSummary(theStudyInstanceUID);
			return anSeriesSummaryList;
		}
		catch (Exception theException)
		{
			itsLogger.error("Failed to get series summary", theException);
			return new ArrayList<SeriesSummary>();
		}
	}
    //End of Plugin Services  
	
	public boolean createReasonForChangeEvent(String theStudyInstanceUID, String theSessionId, String theReasonForChange)
	{
		return itsQCOperation.createReasonForChangeEvent(theStudyInstanceUID, theSessionId, theReasonForChange);
	}

	public String getDefaultIPID()
	{
		return itsQCOperation.getDefaultIPID();
	}

	public boolean createReasonForCloseStudyEvent(QcdicomTagsSummary theClosedStudyInfo,
			String theSessionId, String theReasonForChange)
	{
		return itsQCOperation.createReasonForCloseStudyEvent(theClosedStudyInfo, theSessionId, theReasonForChange);
	}

	/**
	 * Consolidate Study.
	 */
	public String consolidateStudies(QcStudyList theStudyQCList,String theSessionId)
	{
	    // The whole study list goes to the remote consolidateStudy in one request, and its reply
	    // string is returned as is.
	    return itsQCOperation.consolidateStudy(theStudyQCList, theSessionId);
	}

	/**
	 * Get the Locked User Detail.
	 */
	public String getCurrentLockedUser(String theStudyInstanceUID)
	{
		return itsQCOperation.getCurrentLockedUser(theStudyInstanceUID);
	}

	public QcImageList getStudyFromExternalVolume( String theStudyInstanceUID ) {
		QcImageList anImageList = itsQCOperation.getStudyFromExternalVolume(theStudyInstanceUID);
		return anImageList;
	}   
	
	public List<QcImageList> getStudiesFromExternalVolume( List<String> theStudyInstanceUIDs ) {
		List<QcImageList> returnedList = itsQCOperation.getStudiesFromExternalVolume(theStudyInstanceUIDs);
		return returnedList;
	}  
	
	public List<Integer> getNonEditableTags( String theStudyInstanceUID, com.torvodor.viewer.remote.client.QcOperationLevel theQCLevel ) {
		// Per-study and per-level tags are fetched on each call and not cached, unlike the
		// server-dependent tags below.
		return itsQCOperation.getNonEditableTags(theStudyInstanceUID,theQCLevel);
	}
	
	public List<Integer> getServerDependentNonEditableTags() 
	{
		// On the first call the server is asked. A null reply leaves the cache empty but still
		// sets the flag, so it is never asked again. If the call throws, the flag stays false and
		// the next call retries.
		if(!itsServerDependentNonEditableTagsRetrieved)
		{
			List<Integer> aTags = itsQCOperation.getServerDependentNonEditableTags();
			if (aTags != null)
			{
				itsServerDependentNonEditableTags.addAll(aTags);
			}
			itsServerDependentNonEditableTagsRetrieved = true;
		}
		return itsServerDependentNonEditableTags;
	}

	public List<StudyStatus> getStudyLockStatusList(
			List<String> theStudyUIDList) {
		// The study UID list is passed through unchecked, and the server's status list is returned
		// as is.
		List<StudyStatus> aStudyLockList = itsQCOperation.getStudyLockStatusList(theStudyUIDList);
		return aStudyLockList;
	}

	
	public QcStudy getQCStudy( String theStudyInstanceUID ) {
		// Returns the server's study object directly; no local copy or null check is made.
		return itsQCOperation.getQCStudy(theStudyInstanceUID);
	}

	public boolean isStudyTobeRetrieved(String theStudyInstanceUID) {
		return itsQCOperation.isStudyTobeRetrieved(theStudyInstanceUID);
	}



}
