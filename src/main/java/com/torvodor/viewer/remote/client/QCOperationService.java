package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Web service client interface for QC operations.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "QCOperationService")
@XmlSeeAlso({ObjectFactory.class})
public interface QCOperationService {

    /**
    * This method will split series
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "splitSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitSeries")
    @WebMethod
    @ResponseWrapper(localName = "splitSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitSeriesResponse")
    public String splitSeries(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QcStudy arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    /**
     * This method will merge one series to another series.  The result is a series under destination series, if source is a study and destination
    * is a series, then study/series instance uid will be changed accordingly.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "mergeSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeSeries")
    @WebMethod
    @ResponseWrapper(localName = "mergeSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeSeriesResponse")
    public String mergeSeries(
        @WebParam(name = "theSourceSeries", targetNamespace = "")
        QcSeries theSourceSeries,
        @WebParam(name = "theDestinationSeries", targetNamespace = "")
        QcSeries theDestinationSeries,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * This method will update series, study and patient information base on this new QcdicomTagsSummary
    * same as in mergeSeries case which will return prooperty views that need to update by handler
    * after this call.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateSeriesStudyPatientInfo", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateSeriesStudyPatientInfo")
    @WebMethod
    @ResponseWrapper(localName = "updateSeriesStudyPatientInfoResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateSeriesStudyPatientInfoResponse")
    public String updateSeriesStudyPatientInfo(
        @WebParam(name = "arg0", targetNamespace = "")
        QcdicomTagsSummary arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * returns all the non-editable tags base on the operation level
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNonEditableTags", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetNonEditableTags")
    @WebMethod
    @ResponseWrapper(localName = "getNonEditableTagsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetNonEditableTagsResponse")
    public List<Integer> getNonEditableTags(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QcOperationLevel arg1
    );

    /**
     * get current locked user for study
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCurrentLockedUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentLockedUser")
    @WebMethod
    @ResponseWrapper(localName = "getCurrentLockedUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentLockedUserResponse")
    public String getCurrentLockedUser(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
    * This method will copy images
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "copyImages", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopyImages")
    @WebMethod
    @ResponseWrapper(localName = "copyImagesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopyImagesResponse")
    public String copyImages(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QcSeries arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    /**
     * the prefix of series name list in QC Study view grid plugin
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSeriesNamePrefixList", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesNamePrefixList")
    @WebMethod
    @ResponseWrapper(localName = "getSeriesNamePrefixListResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesNamePrefixListResponse")
    public List<String> getSeriesNamePrefixList(
        @WebParam(name = "thePluginId", targetNamespace = "")
        java.lang.String thePluginId,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * Check if a study has been deleted or not
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isStudyDeleted", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsStudyDeleted")
    @WebMethod
    @ResponseWrapper(localName = "isStudyDeletedResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsStudyDeletedResponse")
    public boolean isStudyDeleted(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * provided for delete multiple studies and images
     * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteStudies", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteStudies")
    @WebMethod
    @ResponseWrapper(localName = "deleteStudiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteStudiesResponse")
    public String deleteStudies(
        @WebParam(name = "arg0", targetNamespace = "")
        QcStudyList arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * check if study has a pending QC task
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPendingQCReason", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPendingQCReason")
    @WebMethod
    @ResponseWrapper(localName = "getPendingQCReasonResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPendingQCReasonResponse")
    public String getPendingQCReason(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * provided for delete multiple studies and images
     * this is a blocking call, it will be returned immediately with an message about the status
     * the results of the operation are stored to AuditLogEvent table.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteImages", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteImages")
    @WebMethod
    @ResponseWrapper(localName = "deleteImagesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteImagesResponse")
    public String deleteImages(
        @WebParam(name = "arg0", targetNamespace = "")
        QcImageList arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * Get a study's electronic signatures.  If refreshQCStudyState = true, it perhaps won't get from grid, but
     * retrieve data from database.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getQCStudyState", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQCStudyState")
    @WebMethod
    @ResponseWrapper(localName = "getQCStudyStateResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQCStudyStateResponse")
    public QcStudyState getQCStudyState(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1
    );

    /**
     * Moves images to another series
     * @param theSOPInstanceUIDs
     *            -- QCImages selected
     * @param theDestinationQCSeries
     *            -- target series
     * @return result string
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "moveImages", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveImages")
    @WebMethod
    @ResponseWrapper(localName = "moveImagesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveImagesResponse")
    public String moveImages(
        @WebParam(name = "theSOPInstanceUIDs", targetNamespace = "")
        java.lang.String theSOPInstanceUIDs,
        @WebParam(name = "theDestinationQCSeries", targetNamespace = "")
        QcSeries theDestinationQCSeries,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * Gets the list of individual paramenters for a given plugin id.
     * If the PluginConfig table has not been configured, the plugin will not be found and the method will throw an exception.
     * New plugins should have their records added to this table.
     * @param thePluginId the plugin id
     * @return the parameters
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getParameters", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetParameters")
    @WebMethod
    @ResponseWrapper(localName = "getParametersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetParametersResponse")
    public List<KeyValue> getParameters(
        @WebParam(name = "thePluginId", targetNamespace = "")
        java.lang.String thePluginId,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * Merges studies
     * this is a blocking call,  currently it returns an empty string. 
     * @param theSourceStudy
     *            -- source
     * @param theDestinationStudy
     *            -- destination
     * @param theSessionId
     *            -- Session ID
     * @param toKeepLinkStudyWithOrder
     *            -- dropdown list selection
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "mergeStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeStudy")
    @WebMethod
    @ResponseWrapper(localName = "mergeStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeStudyResponse")
    public String mergeStudy(
        @WebParam(name = "theSourceStudy", targetNamespace = "")
        QcStudy theSourceStudy,
        @WebParam(name = "theDestinationStudy", targetNamespace = "")
        QcStudy theDestinationStudy,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId,
        @WebParam(name = "toKeepLinkStudyWithOrder", targetNamespace = "")
        java.lang.Boolean toKeepLinkStudyWithOrder
    );

    /**
     * this method will merge a list of studies to the original study uid
     * this is a blocking call,  currently it returns an empty string. 
     * @param theSourceStudy, the string of destination study instance uid
     * @param theStudyInstanceUIDs, the source will all go to the original study uid
     * @param theSessionId
     * @return the error string if any
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "mergeStudyToOriginalStudyUID", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeStudyToOriginalStudyUID")
    @WebMethod
    @ResponseWrapper(localName = "mergeStudyToOriginalStudyUIDResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergeStudyToOriginalStudyUIDResponse")
    public String mergeStudyToOriginalStudyUID(
        @WebParam(name = "theSourceStudy", targetNamespace = "")
        java.lang.String theSourceStudy,
        @WebParam(name = "theStudyInstanceUIDs", targetNamespace = "")
        java.lang.String theStudyInstanceUIDs,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * close plugin session so QC audit log events can be correctly created
     * @param thePluginId the plugin id
     * @param theSessionId the session id
     * @return boolean
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "closePluginSession", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ClosePluginSession")
    @WebMethod
    @ResponseWrapper(localName = "closePluginSessionResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ClosePluginSessionResponse")
    public boolean closePluginSession(
        @WebParam(name = "thePluginId", targetNamespace = "")
        java.lang.String thePluginId,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
    * This method will copy series
    * @return String representation of new series' SeriesInstanceUID
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "copySeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopySeries")
    @WebMethod
    @ResponseWrapper(localName = "copySeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopySeriesResponse")
    public String copySeries(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QcStudy arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    /**
     * Create RFC event when published or compared the first time
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createReasonForChangeEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateReasonForChangeEvent")
    @WebMethod
    @ResponseWrapper(localName = "createReasonForChangeEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateReasonForChangeEventResponse")
    public boolean createReasonForChangeEvent(
        @WebParam(name = "theStudyInstanceUID", targetNamespace = "")
        java.lang.String theStudyInstanceUID,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId,
        @WebParam(name = "theReasonForChange", targetNamespace = "")
        java.lang.String theReasonForChange
    );

    /**
    * This method will copy study
    * this is a blocking call, it need to know if image network/logical folder
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "copyStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopyStudy")
    @WebMethod
    @ResponseWrapper(localName = "copyStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CopyStudyResponse")
    public String copyStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2
    );

    /**
     * Given a list of study instance uids, return lock status for each study instance uid.
     * @param arg0
     *            a list of study uids
     * @return a list of {@link StudyStatus}.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getStudyLockStatusList", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyLockStatusList")
    @WebMethod
    @ResponseWrapper(localName = "getStudyLockStatusListResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyLockStatusListResponse")
    public List<StudyStatus> getStudyLockStatusList(
        @WebParam(name = "arg0", targetNamespace = "")
        List<java.lang.String> arg0
    );

    /**
    * user must confirm to continue before calling this method from plugin
    */
    @RequestWrapper(localName = "splitImagesToNewSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitImagesToNewSeries")
    @WebMethod
    @ResponseWrapper(localName = "splitImagesToNewSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitImagesToNewSeriesResponse")
    public void splitImagesToNewSeries(
        @WebParam(name = "arg0", targetNamespace = "")
        QcSeriesList arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * To move studies between patients
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "moveStudies", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveStudies")
    @WebMethod
    @ResponseWrapper(localName = "moveStudiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveStudiesResponse")
    public String moveStudies(
        @WebParam(name = "theStudyInstanceUIDs", targetNamespace = "")
        java.lang.String theStudyInstanceUIDs,
        @WebParam(name = "theNewPatientInfo", targetNamespace = "")
        QcdicomTagsSummary theNewPatientInfo,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * Returns images found inside the given volume retrieved from MpiServer
    * @param arg0
    * 				the file path to the volume.
    * @return QcImageList: images found inside the volume.
    */
    @WebResult(name = "ExternalStudyInfo", targetNamespace = "")
    @RequestWrapper(localName = "getStudyFromExternalVolume", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyFromExternalVolume")
    @WebMethod
    @ResponseWrapper(localName = "getStudyFromExternalVolumeResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyFromExternalVolumeResponse")
    public QcImageList getStudyFromExternalVolume(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * This method is used to create WorkListCustomAttribute, in the case where study is closed and there is nothing
     * else need to be worried about. Some content are static from QcStudy other than user entered information.
     * @param theClosedStudyInfo
     *            , QcdicomTagsSummary
     * @param theReasonForChange
     *            String
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createReasonForCloseStudyEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateReasonForCloseStudyEvent")
    @WebMethod
    @ResponseWrapper(localName = "createReasonForCloseStudyEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateReasonForCloseStudyEventResponse")
    public boolean createReasonForCloseStudyEvent(
        @WebParam(name = "theClosedStudyInfo", targetNamespace = "")
        QcdicomTagsSummary theClosedStudyInfo,
        @WebParam(name = "theSessionID", targetNamespace = "")
        java.lang.String theSessionID,
        @WebParam(name = "theReasonForChange", targetNamespace = "")
        java.lang.String theReasonForChange
    );

    /**
     * Get the QC study for a given study instance uid.
     * @param arg0
     *            a study instance uid
     * @return a {@link QcStudy} whose study instance uid = arg0
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getQCStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQCStudy")
    @WebMethod
    @ResponseWrapper(localName = "getQCStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQCStudyResponse")
    public QcStudy getQCStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * gets default ipid
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDefaultIPID", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultIPID")
    @WebMethod
    @ResponseWrapper(localName = "getDefaultIPIDResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultIPIDResponse")
    public String getDefaultIPID();

    /**
     * Check if a study is retrieved or Not
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isStudyTobeRetrieved", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsStudyTobeRetrieved")
    @WebMethod
    @ResponseWrapper(localName = "isStudyTobeRetrievedResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsStudyTobeRetrievedResponse")
    public boolean isStudyTobeRetrieved(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * This method is intended to be invoked by the QCViewer; it does
     * nothing more than forward the event for pick-up by the QCViewReloadPlugin.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "notifyQCChangesToPlugin", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.NotifyQCChangesToPlugin")
    @WebMethod
    @ResponseWrapper(localName = "notifyQCChangesToPluginResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.NotifyQCChangesToPluginResponse")
    public boolean notifyQCChangesToPlugin(
        @WebParam(name = "arg0", targetNamespace = "")
        QcNotifyChanges arg0
    );

    /**
     * Returns images found inside the given selected volumes retrieved from MpiServer
    * @param arg0
    * 				the file path list to the volumes.
    * @return List<QcImageList>: List of series found inside the volume.
    */
    @WebResult(name = "QCImageList", targetNamespace = "")
    @RequestWrapper(localName = "getStudiesFromExternalVolume", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudiesFromExternalVolume")
    @WebMethod
    @ResponseWrapper(localName = "getStudiesFromExternalVolumeResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudiesFromExternalVolumeResponse")
    public List<QcImageList> getStudiesFromExternalVolume(
        @WebParam(name = "arg0", targetNamespace = "")
        List<java.lang.String> arg0
    );

    /**
    * This method will Merge two patients and their studies/series into one
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "mergePatient", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergePatient")
    @WebMethod
    @ResponseWrapper(localName = "mergePatientResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MergePatientResponse")
    public String mergePatient(
        @WebParam(name = "theSourcePatient", targetNamespace = "")
        QcPatient theSourcePatient,
        @WebParam(name = "theDestinationPatient", targetNamespace = "")
        QcPatient theDestinationPatient,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId,
        @WebParam(name = "toKeepLinkStudiesWithOrder", targetNamespace = "")
        java.lang.Boolean toKeepLinkStudiesWithOrder
    );

    /**
    * This method will move series to other study in UIDs
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "moveSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveSeries")
    @WebMethod
    @ResponseWrapper(localName = "moveSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MoveSeriesResponse")
    public String moveSeries(
        @WebParam(name = "theQCSeriesListString", targetNamespace = "")
        java.lang.String theQCSeriesListString,
        @WebParam(name = "theSourceStudyInstanceUID", targetNamespace = "")
        java.lang.String theSourceStudyInstanceUID,
        @WebParam(name = "theDestinationStudyInstanceUID", targetNamespace = "")
        java.lang.String theDestinationStudyInstanceUID,
        @WebParam(name = "theNewStudyPatientInfo", targetNamespace = "")
        QcdicomTagsSummary theNewStudyPatientInfo,
        @WebParam(name = "theSessionId", targetNamespace = "")
        java.lang.String theSessionId
    );

    /**
     * Consolidate a patients studies
     * @param arg0
     *            the studies to consolidate
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "consolidateStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ConsolidateStudy")
    @WebMethod
    @ResponseWrapper(localName = "consolidateStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ConsolidateStudyResponse")
    public String consolidateStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        QcStudyList arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * Get series summary for a study
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSeriesSummary", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesSummary")
    @WebMethod
    @ResponseWrapper(localName = "getSeriesSummaryResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesSummaryResponse")
    public List<SeriesSummary> getSeriesSummary(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
    * This method will split images
    * this is a blocking call,  currently it returns an empty string. 
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "splitImages", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitImages")
    @WebMethod
    @ResponseWrapper(localName = "splitImagesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SplitImagesResponse")
    public String splitImages(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        QcSeries arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    /**
    * This method will delete series and clean up the dicom file storage.
    * And it will return immediately with message:
    * "You have now submited a request ....  An alert will show upon completion"
    * and the operation is recorded to the AuditLogEvent
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteSeries")
    @WebMethod
    @ResponseWrapper(localName = "deleteSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteSeriesResponse")
    public String deleteSeries(
        @WebParam(name = "arg0", targetNamespace = "")
        QcSeriesList arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    /**
     * This method will return a list of tags are not editable base on server settings.
    */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerDependentNonEditableTags", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerDependentNonEditableTags")
    @WebMethod
    @ResponseWrapper(localName = "getServerDependentNonEditableTagsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerDependentNonEditableTagsResponse")
    public List<Integer> getServerDependentNonEditableTags();
}
