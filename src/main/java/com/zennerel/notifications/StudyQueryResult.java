package com.zennerel.notifications;

import com.torvodor.models.Study;

/**
 * A result of an asynchronous study query, sent as a notification: the response code (0 failed, 1 complete, 2 more results to come), the codes of each source queried and the studies found.
 */
public class StudyQueryResult {

    private int responseCode;

    private Integer[] queryResultCodes;

    private Study[] studies;

    public StudyQueryResult() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Integer[] getQueryResultCodes() {
        return queryResultCodes;
    }

    public Study[] getStudies() {
        return studies;
    }
}
