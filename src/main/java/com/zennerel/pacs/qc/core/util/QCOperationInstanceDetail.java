/*
 * Records one instance's part in a QC operation. The source and destination UIDs and the job queue
 * id are fixed at construction. The status, with its queued and completion timestamps, can change
 * afterwards. QCOperationDetails stores these records per source instance and embeds their toXML
 * output.
 */
package com.zennerel.pacs.qc.core.util;

import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationStatus;

import java.util.Date;

public final class QCOperationInstanceDetail {
	private Date queuedTimeStamp;
	private Date completedTimeStamp;
	private final String sopInstanceUID;
	private final String sourceSOPInstanceUID;
	private final String destinationSeriesUID;
	private final String sourceSeriesUID;
	private final String jobQID;
	private QCOperationStatus status;
	
	/*
	 * newSOPInstanceUID :- New instance UID generated for applying the operation. sourceSOPInstanceUID :- Source Instance UID on which
	 * the operation performed. destinationSeriesUID :- Series UID to which the instance is copied/moved. sourceSeriesUID :- Source series to
	 * which instance initially belongs. jobQID :- job queue id in which the instance is added.
	 */

	public QCOperationInstanceDetail(String newSOPInstanceUID,String sourceSOPInstanceUID,String destinationSeriesUID,String sourceSeriesUID,String jobQID,QCOperationStatus currentStatus){
		sopInstanceUID =newSOPInstanceUID;
		this.sourceSOPInstanceUID=sourceSOPInstanceUID;
		this.destinationSeriesUID=destinationSeriesUID;
		this.sourceSeriesUID=sourceSeriesUID;
		this.jobQID=jobQID;
		// The queued time is taken at construction, so it marks when this detail was built, not
		// when the status last changed.
		queuedTimeStamp=new Date();
		status=currentStatus;
	}
	
	
	public String getNewInstanceUID() {
		return sopInstanceUID;
	}


	public String getSourceInstanceUID() {
		return sourceSOPInstanceUID;
	}


	public String getDestinationSeriesUID() {
		return destinationSeriesUID;
	}


	public String getSourceSeriesUID() {
		return sourceSeriesUID;
	}


	public String getJobQID() {
		return jobQID;
	}


	public QCOperationStatus getStatus() {
		return status;
	}
	
	/**
	 * COMPLETED and FAILED both stamp the completion time, and each repeated call overwrites it.
	 */
	public void setStatus(QCOperationStatus currentStatus){
		if(currentStatus==QCOperationStatus.COMPLETED || currentStatus==QCOperationStatus.FAILED)
			setCompleted();
		status=currentStatus;
	}

	public void setCompleted() {
		completedTimeStamp = new Date();
		
	}
	
	public String toXML () {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<Image ") ;
		stringBuilder.append("oldSOPInstanceUID=\"").append(sourceSOPInstanceUID).append("\" ");		
		stringBuilder.append("newSOPInstanceUID=\"").append(sopInstanceUID).append("\" ");
		stringBuilder.append("oldSeriesUID=\"").append(sourceSeriesUID).append("\" ");
		stringBuilder.append("newSeriesUID=\"").append(destinationSeriesUID).append("\" ");
		stringBuilder.append("queuedTimeStamp=\"").append(queuedTimeStamp).append("\" ");
		// Before a COMPLETED or FAILED status the completion time is null, and StringBuilder
		// writes the text null.
		stringBuilder.append("completedTimeStamp=\"").append(completedTimeStamp).append("\" ");
		stringBuilder.append("jobID=\"").append(jobQID).append("\" ");
		stringBuilder.append("status=\"").append(status).append("\" ");
		stringBuilder.append("/>");
		return stringBuilder.toString();
	}

}
