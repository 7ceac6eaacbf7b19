package com.zennerel.notifications;

import com.torvodor.models.StudySynopsis;
import java.util.Set;

/**
 * A result of a query for the priors of a report.
 */
public class ReportPriorsStudyQueryResult extends StudyQueryResult {

    private Set<StudySynopsis> priorsStudySynopsisList;

    public ReportPriorsStudyQueryResult() {
    }

    public Set<StudySynopsis> getPriorsStudySynopsisList() {
        return priorsStudySynopsisList;
    }
}
