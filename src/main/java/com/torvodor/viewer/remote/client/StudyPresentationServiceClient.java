/*
 * Forwards study presentation reads, saves and deletes to a web-service proxy created once in the
 * constructor, using an integer presentation id or a study instance UID. Every method passes its
 * argument through and returns the proxy's result unchanged, without catching or converting
 * exceptions.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class StudyPresentationServiceClient extends WebServiceProxyClient {

    /**
     * Assigned once in the constructor and shared by all four methods.
     */
    private final StudyPresentationService itsStudyPresentationService;

    public StudyPresentationServiceClient(ServerContext theServerContext) {
        super(theServerContext);

        itsStudyPresentationService = instantiateProxy(StudyPresentationService.class, true);
    }

    @SuppressWarnings("deprecation")
	public StudyPresentation getStudyPresentation(int studyPresentationId) {
        return itsStudyPresentationService.getStudyPresentation(studyPresentationId);
    }

    @SuppressWarnings("deprecation")
	public List<StudyPresentation> getStudyPresentations(String studyInstanceUid) {
        return itsStudyPresentationService.getStudyPresentations(studyInstanceUid);
    }

    @SuppressWarnings("deprecation")
	public void saveStudyPresentation(StudyPresentation studyPresentation) {
        itsStudyPresentationService.saveStudyPresentation(studyPresentation);
    }

    @SuppressWarnings("deprecation")
	public void deleteStudyPresentation(int studyPresentationId) {
        itsStudyPresentationService.deleteStudyPresentation(studyPresentationId);
    }
}
