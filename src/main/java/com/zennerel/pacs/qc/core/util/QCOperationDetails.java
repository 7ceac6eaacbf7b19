/*
 * Tracks the progress of one QC operation on a study, one entry per source instance. Callers first
 * register instances with addtrackInstance, then call freez to lock the set, and only after that
 * report per-instance results through updateTrackInstance and setStatus. queueIDMap links each job
 * queue id back to its source instance, so a job event can find the instance it belongs to.
 * Counters and the overall status change as results arrive, and toXML renders the whole state
 * grouped by source series.
 */
package com.zennerel.pacs.qc.core.util;

import com.torvodor.renderer.viewer.ViewPortAnnotationMaskException;
import com.torvodor.study.model.Study;
import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationStatus;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel.QCOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class QCOperationDetails {
	private Study study;
	private QCOperation qcOperation;
	private QCOperationStatus qcOperationStatus;
	private Date requestedTimeStamp;
	private int completedInstancesCount;
    private int failedInstancesCount;
    private int queuedToServerCount;
    /**
     * Once true, addtrackInstance does nothing and updateTrackInstance starts accepting results.
     */
    private boolean freezed=false;
    
    /**
     * Keyed by source SOP instance UID; a null value means the instance is registered but no
     * detail has been reported for it yet.
     */
    private HashMap < String, QCOperationInstanceDetail > instanceDetails;
    /**
     * Maps job queue id to source SOP instance UID; an entry is added when an instance is reported
     * as queued.
     */
    private HashMap < String, String > queueIDMap;
	Date completedTimeStamp;
	private String userComments;
	
	private static final Logger logger = Logger.getLogger(QCOperationDetails.class);
	public QCOperationDetails(Study study,
			QCOperation qcOperation) {
		super();
		this.study = study;
		this.qcOperation = qcOperation;
		qcOperationStatus=QCOperationStatus.REQUESTED;
		instanceDetails=new HashMap < String, QCOperationInstanceDetail >();
		queueIDMap = new HashMap < String, String >();
		requestedTimeStamp=new Date();
		userComments="";
	}
	
	/**
	 * Duplicate UIDs are ignored, so a detail already stored is never reset to null; after freez
	 * the call has no effect.
	 */
	public void addtrackInstance(String sourceInstanceUID){
		// Ignore adding an instance if the tracking is already represented
		if(!freezed && !instanceDetails.containsKey(sourceInstanceUID))
				instanceDetails.put(sourceInstanceUID, null);
	}
	
	/**
	 * Only FAILED, IN_PROGRESS and REQUESTED reports change state; any other status passes without
	 * effect. Throws if freez has not been called or if the source UID was never registered.
	 */
	public void updateTrackInstance(QCOperationInstanceDetail trackInstance) throws ViewPortAnnotationMaskException{
		if(freezed){
			if(instanceDetails.containsKey(trackInstance.getSourceInstanceUID())){
				if(trackInstance.getStatus() == QCOperationStatus.FAILED){
					// The detail is not stored here, so the map entry stays null and toXML lists
					// this instance with status REQUESTED.
					failedInstancesCount++;
					setQCOperationStatus(QCOperationStatus.FAILED);
				} else if (trackInstance.getStatus()==QCOperationStatus.IN_PROGRESS ||
						trackInstance.getStatus()==QCOperationStatus.REQUESTED) {
					instanceDetails.put(trackInstance.getSourceInstanceUID(), trackInstance);
					queueIDMap.put(trackInstance.getJobQID(), trackInstance.getSourceInstanceUID());
					queuedToServerCount++;
					// FAILED is sticky: a later queued instance does not move the operation back
					// to IN_PROGRESS.
					if (this.getQcOperationStatus()!=QCOperationStatus.FAILED)
						setQCOperationStatus(QCOperationStatus.IN_PROGRESS);
				}
			}else{
				String logMsg="Tracking instance is not present in the instanceDetails map :"+trackInstance.getSourceInstanceUID()+"\n"+trackInstance.toXML();
				logger.error(logMsg);
				throw new ViewPortAnnotationMaskException(logMsg);
			}
		} else{
			String logMsg="The Method freez() is not invoked before calling this method. Tracking failed for :"+trackInstance.getSourceInstanceUID()+"\n"+trackInstance.toXML();
			logger.error(logMsg);
			throw new ViewPortAnnotationMaskException(logMsg);
		}
	}
	
	public boolean isFreezed() {
		return freezed;
	}
	
	public void freez(){
		this.freezed=true;
	}
	

	public String getStudyInstaceUID() {
		return study.getStudyInstanceUID();
	}



	public Study getStudy() {
		return study;
	}

	public QCOperation getQcOperation() {
		return qcOperation;
	}

	public QCOperationStatus getQcOperationStatus() {
		return qcOperationStatus;
	}

	public Date getRequestedTimeStamp() {
		return requestedTimeStamp;
	}

	public int getTotalInstanceCount() {
		return instanceDetails.size();
	}

	public int getCompletedCount() {
		return completedInstancesCount;
	}

	public int getPendingCount() {
		// Example: 5 registered, 3 queued and 1 failed gives 5 - (3 + 1) = 1 pending.
		return getTotalInstanceCount()-(getQueuedToServerCount() + getFailedInstancesCount());
	}

	public int getCancelledCount() {
		return getTotalInstanceCount()-(getQueuedToServerCount() + getFailedInstancesCount());
	}

	public int getFailedInstancesCount() {
		return failedInstancesCount;
	}

	public int getQueuedToServerCount() {
		return queuedToServerCount;
	}

	public void setOperationCompletedTimeStamp(){
		completedTimeStamp = new Date();
	}
	public String getUserComments() {
		return userComments;
	}

	public void setUserComments(String userComments) {
		this.userComments = userComments;
	}

	/**
	 * The instance must already hold a detail from updateTrackInstance; for an unregistered UID or
	 * a null entry the lookup yields null and the call throws NullPointerException. Repeated
	 * COMPLETED reports for the same UID are each counted.
	 */
	public void setStatus(String sopID,QCOperationStatus status){
		QCOperationInstanceDetail qcOperationInstanceDetail = instanceDetails.get(sopID);		
		qcOperationInstanceDetail.setStatus(status);
		
		if(QCOperationStatus.COMPLETED == status) {
			completedInstancesCount++;
		} else if (QCOperationStatus.FAILED == status) {
			failedInstancesCount++;
			if (QCOperationStatus.FAILED != this.getQcOperationStatus()){
				this.setQCOperationStatus(QCOperationStatus.FAILED);
			}
		}
	}
	
	public void setQCOperationStatus(QCOperationStatus status){
		qcOperationStatus=status;
	}
	
	public QCOperationInstanceDetail getOperationInstance(String instanceID){
		return instanceDetails.get(instanceID);
	}
	
	public Set<String> getJobs(){
		Set<String> jobs=null;
		if (queueIDMap.keySet()!=null)
			jobs=Collections.unmodifiableSet(new HashSet<String>(queueIDMap.keySet()));
		return jobs;
	}
	
	public String getOperationInstanceID(String jobID){
		return queueIDMap.get(jobID); 
	}
	
	/**
	 * Drops only the job mapping; the instance detail and all counters stay as they are.
	 */
	public void removeJob(String jobID){
		queueIDMap.remove(jobID); 
	}
	/**
	 * Instances with null details are written as image elements directly inside study, ahead of
	 * every series block; tracked ones are grouped by source series. Example: three instances, one
	 * untracked and two tracked in series S1, give one image element followed by one series
	 * element holding two Image elements. The order of instances and series follows HashMap
	 * iteration and is not fixed.
	 */
	public String toXML(){
		StringBuilder stringBuilder = new StringBuilder();
		// Start the xml with qc operation tag
		stringBuilder.append("<qcOp ");
		stringBuilder.append("name=\"").append(qcOperation.getType()).append("\" ");
		stringBuilder.append("level=\"").append(qcOperation.getLevel()).append("\" ");
		// Dates are written with Date.toString, not a fixed XML date format.
		stringBuilder.append("ts=\"").append(requestedTimeStamp).append("\" ");
		if(completedTimeStamp!=null)
			stringBuilder.append("completedTimeStamp=\"").append(completedTimeStamp).append("\" ");
		stringBuilder.append(">");
		// appending study info	
		stringBuilder.append("<study ");
		stringBuilder.append("studyUID=\"").append(study.getStudyInstanceUID()).append("\" ");
		stringBuilder.append("imageCount=\"").append(getTotalInstanceCount()).append("\" ");
		stringBuilder.append("completedImages=\"").append(getCompletedCount()).append("\">");	
		// Grouping the instance detail based on series UID
		Map<String, List<QCOperationInstanceDetail>> seriesImageMap = new HashMap<String, List<QCOperationInstanceDetail>>();
		for(String instanceKey : instanceDetails.keySet()){
			QCOperationInstanceDetail instanceDetail = instanceDetails.get(instanceKey);
			
			if(instanceDetail != null){
				if(!seriesImageMap.containsKey(instanceDetail.getSourceSeriesUID())) { 
					List<QCOperationInstanceDetail> seriesImages = new ArrayList<QCOperationInstanceDetail>();
					seriesImages.add(instanceDetail);
					seriesImageMap.put(instanceDetail.getSourceSeriesUID(), seriesImages);
				
				} else {
					List<QCOperationInstanceDetail> seriesImages = seriesImageMap.get(instanceDetail.getSourceSeriesUID());
					seriesImages.add(instanceDetail);
				}
				
			}else{
				stringBuilder.append("<image ");
				stringBuilder.append("oldSOPInstanceUID=\"").append(instanceKey).append("\" ");
				stringBuilder.append("status=\"").append(QCOperationStatus.REQUESTED).append("\" ");
				stringBuilder.append("/>");
			}
		}
		
		if(seriesImageMap.size() > 0){
			Set<String> serises = seriesImageMap.keySet();
			for(String series : serises){
				stringBuilder.append("<series ");
				stringBuilder.append("seriesUID=\"").append(series).append("\" >");
				List<QCOperationInstanceDetail> images = seriesImageMap.get(series);
				for(QCOperationInstanceDetail image : images){
					stringBuilder.append(image.toXML());
				}
				stringBuilder.append("</series>");
			}
		}
		
		stringBuilder.append("</study>");
		stringBuilder.append("</qcOp>");
		return stringBuilder.toString();
	}
}
