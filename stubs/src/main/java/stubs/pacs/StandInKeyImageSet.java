/*
 * Stand-in for the PACS server, which can't be had here: the KeyImageSetService operations that the
 * viewer calls. The key-image sets of the server's database (the older, V5 form of key images) are
 * kept while the server runs; the stand-in starts with none, the viewer's own key images being the
 * key-object documents stored with the study (StandInInsertFile). The server (StandInPacsServer)
 * publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.RemoteKeyImageSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** KeyImageSetService: the key-image set of each study, and the sets marked as converted. */
public class StandInKeyImageSet {

    /** The key-image set of each study, by StudyInstanceUID. */
    private final Map<String, RemoteKeyImageSet> itsKeyImageSets = new ConcurrentHashMap<String, RemoteKeyImageSet>();

    /** The ids of the key-image sets marked as converted, by StudyInstanceUID. */
    private final Map<String, Set<Integer>> itsConvertedSets = new ConcurrentHashMap<String, Set<Integer>>();

    /** @return the key-image set of the study, or null when it has none. */
    public RemoteKeyImageSet getDefaultKeyImageSet(String theStudyInstanceUID) {
        return itsKeyImageSets.get(theStudyInstanceUID);
    }

    /**
     * Marks the key-image sets of the study as converted to key-object documents.
     * @return the number of sets marked
     */
    public int markKeyImageSetAsConverted(String theStudyInstanceUID, List<Integer> theKeyImageSetIDs, boolean isConvertedFromV5) {
        Set<Integer> aConverted = itsConvertedSets.computeIfAbsent(theStudyInstanceUID, aUid -> ConcurrentHashMap.newKeySet());
        int aCount = 0;
        for (Integer anID : theKeyImageSetIDs) {
            aCount += aConverted.add(anID) ? 1 : 0;
        }
        RemoteKeyImageSet aSet = itsKeyImageSets.get(theStudyInstanceUID);
        if (aSet != null && (isConvertedFromV5 || aConverted.contains(aSet.getId()))) {
            // a converted set is no longer the study's default one: its key images are key-object documents now
            itsKeyImageSets.remove(theStudyInstanceUID);
        }
        return aCount;
    }
}
