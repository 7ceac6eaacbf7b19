/*
 * Wraps a teaching-tag web service proxy, passing study tags, tag metadata and the request for
 * available tags straight through to it with no extra handling.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class TeachingTaggingServiceClient extends WebServiceProxyClient {

    /**
     * Field initializers run after the superclass constructor, so this proxy is built once the
     * base class has received the server context.
     */
    private final TeachingTaggingService itsTeachingTaggingService = instantiateProxy(TeachingTaggingService.class,  true);
	
	public TeachingTaggingServiceClient(ServerContext theServerContext) {
        super(theServerContext);
    }

    public boolean tagStudy (String theStudyInstanceUID, List<TeachingTagMetadata> theList) {
        return (itsTeachingTaggingService.tagStudy(theStudyInstanceUID, theList));
    }

    public List<TeachingTagMetadata> getTagsForStudy (String theStudyInstanceUID) {
        return (itsTeachingTaggingService.getTagsForStudy(theStudyInstanceUID));
    }

    public boolean addMetadata(List<TeachingTagMetadata> theList) {
        return(itsTeachingTaggingService.addMetadata(theList));
    }

    public List<TeachingTag> getAvailableTags() {
        return(itsTeachingTaggingService.getAvailableTagsAndMetadata());
    }
}
