/*
 * Extends StudyQueryResult with the priors of an opened study split into four lists: unread
 * relevant, other relevant, unread and other. It also carries hanging protocol summaries. There
 * are only getters, so each list is null until filled from outside this class. toString summarises
 * the inherited response code and the four study lists.
 */
package com.zennerel.notifications;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.models.StudySynopsis;
import java.util.List;

/**
 * A result of the priors query made when a study is opened: the priors by category and the hanging protocols that fit.
 */
public class OpenStudyQueryResult extends StudyQueryResult {

    private List<StudySynopsis> unreadRelevantStudies;

    private List<StudySynopsis> otherRelevantStudies;

    private List<StudySynopsis> unreadStudies;

    private List<StudySynopsis> otherStudies;

    private List<HangingProtocolSummary> hpSummaries;

    public OpenStudyQueryResult() {
    }

    public List<StudySynopsis> getUnreadRelevantStudies() {
        return unreadRelevantStudies;
    }

    public List<StudySynopsis> getOtherRelevantStudies() {
        return otherRelevantStudies;
    }

    public List<StudySynopsis> getUnreadStudies() {
        return unreadStudies;
    }

    public List<StudySynopsis> getOtherStudies() {
        return otherStudies;
    }

    public List<HangingProtocolSummary> getHpSummaries() {
        return hpSummaries;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, and a null list prints as "null". The hanging
        // protocol summaries, result codes and inherited studies are left out.
        return "OpenStudyQueryResult[responseCode=" + getResponseCode() + ", unreadRelevant=" + unreadRelevantStudies
                + ", otherRelevant=" + otherRelevantStudies + ", unread=" + unreadStudies + ", other=" + otherStudies + "]";
    }
}
