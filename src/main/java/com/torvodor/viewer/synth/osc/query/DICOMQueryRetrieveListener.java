package com.torvodor.viewer.synth.osc.query;

import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveStudySummary;

/**
 * The <code>DICOMQueryRetrieveListener</code> is used to communicate between the view, which contains the handler and the
 * DICOMQueryRetrieve that sends the message back to the handler when a study is found on the remote device,
 * and when the query completes.
 */
public interface DICOMQueryRetrieveListener {

	/**
	 * Sets the query status (either PROGRESS or FINISHED).
	 */
	void updateQueryStatus(String status, QueryStatus queryStatus);

	/**
	 * Sends the <code>studySummary</code> to the view.
	 *
	 * @param studySummary The StudySummary that has been found on the remote device.
	 */
	void studyRetrieved(DICOMQueryRetrieveStudySummary studySummary);

	/**
	 * Calls arrive on the worker thread. PROGRESS carries raw reply lines, and FINISHED is sent
	 * once per run, including after a stop or a failure.
	 */
	static public enum QueryStatus{
		PROGRESS,  // Indicates query is still in progress.
		FINISHED   // Indicates query has finished.
	}
}
