/*
 * Forwards key image set requests to a KeyImageSetService proxy: fetching the default set for a
 * study and marking images of a set as converted, with a local shortcut when there is nothing to
 * mark.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KeyImageSetServiceClient extends WebServiceProxyClient {
    public static final String NAME_DEFAULT = "default";

    private final KeyImageSetService itsKeyImageSetService = instantiateProxy(KeyImageSetService.class, true);

    public KeyImageSetServiceClient(ServerContext theServerContext)
    {
        super(theServerContext);
    }

    /**
	 * @see KeyImageSetService#getDefaultKeyImageSet(java.lang.String)
	 */
    public RemoteKeyImageSet getDefaultKeyImageSet(String studyInstanceUid) {
        return itsKeyImageSetService.getDefaultKeyImageSet(studyInstanceUid);
    }
    
    /**
     *  @see KeyImageSetService#markKeyImageSetAsConverted(String, List, boolean)
     */
    public int markKeyImageSetAsConverted(String theStudyInsUID, Set< Integer > theConvertedKeyImageIDs, boolean isConvertedFromV5)
    {
    	// The remote call is made only when there are converted ids or the V5 flag is set;
    	// otherwise -1 is returned without contacting the service. For example, an empty set with
    	// false gives -1, while null with true sends an empty list. The ids are copied into an
    	// ArrayList because the service takes a List.
    	if((theConvertedKeyImageIDs != null && theConvertedKeyImageIDs.size() > 0) || isConvertedFromV5)
    	{
	    	List< Integer > aConvertedKeyImages = new ArrayList<Integer>();
	    	if (theConvertedKeyImageIDs != null)
	    	{
	    		aConvertedKeyImages.addAll(theConvertedKeyImageIDs);
	    	}
	    	return itsKeyImageSetService.markKeyImageSetAsConverted(theStudyInsUID, aConvertedKeyImages, isConvertedFromV5);
    	}
    	
    	return -1;
    }
    
    /**
     * Numbers the key images 1, 2, 3 and so on in list order, overwriting any earlier sequence
     * values; a null list is left alone.
     */
    private void initializeSequencesForTransfer(RemoteKeyImageSet keyImageSet) {
        if (keyImageSet.getKeyImages() != null) {
            int seq = 1;
            for(RemoteKeyImageElement e : keyImageSet.getKeyImages()) {
                e.setSequence(seq++);
            }
        }
    }

}
