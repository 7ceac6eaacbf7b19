/*
 * Receives error text and result batches, with the server's message, from report priors searches.
 */
package com.torvodor.viewer.query;

import com.zennerel.notifications.ReportPriorsStudyQueryResult;

public interface ReportPriorsStudyObserver 
{
	void processErrorMessage(String message);
	void processResult(ReportPriorsStudyQueryResult result,
			String messageFromServer);
}
