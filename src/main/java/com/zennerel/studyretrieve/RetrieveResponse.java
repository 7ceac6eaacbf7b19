package com.zennerel.studyretrieve;

import java.util.List;

/**
 * The server's answer to retrieve requests: one result per study.
 */
public class RetrieveResponse {

    private List<StudyRetrieveResult> results;

    public RetrieveResponse() {
    }

    public List<StudyRetrieveResult> getResults() {
        return results;
    }

    /**
     * Whether the retrieval of one study was queued.
     */
    public static class StudyRetrieveResult {

        private String studyUid;

        private boolean successfullyQueued;

        public StudyRetrieveResult() {
        }

        public String getStudyUid() {
            return studyUid;
        }

        public boolean isSuccessfullyQueued() {
            return successfullyQueued;
        }
    }

    /** @return the result for the study, null when there is none. */
    public StudyRetrieveResult getResultByStudyUid(final String theStudyUid) {
        if (results != null) {
            for (StudyRetrieveResult aResult : results) {
                if (aResult.getStudyUid() != null && aResult.getStudyUid().equals(theStudyUid)) {
                    return aResult;
                }
            }
        }
        return null;
    }
}
