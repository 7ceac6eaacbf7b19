/*
 * Stand-in for the PACS server, which can't be had here: the KeyImageSetService operations that the
 * viewer calls. The key-image sets of the server's database (the older, V5 form of key images) are
 * kept while the server runs; the stand-in starts with none. A study without one answers the set of
 * its key-object documents in the study store (those the viewer stored, StandInInsertFile): their
 * layout, and no elements, since the viewer reads their images itself. The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.viewer.remote.client.RemoteKeyImageSet;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.renderer.RendererDICOMObjects;

/** KeyImageSetService: the key-image set of each study, and the sets marked as converted. */
public class StandInKeyImageSet {

    /** The key-image set of each study, by StudyInstanceUID. */
    private final Map<String, RemoteKeyImageSet> itsKeyImageSets = new ConcurrentHashMap<String, RemoteKeyImageSet>();

    /** The ids of the key-image sets marked as converted, by StudyInstanceUID. */
    private final Map<String, Set<Integer>> itsConvertedSets = new ConcurrentHashMap<String, Set<Integer>>();

    /**
     * @return the key-image set of the study kept, else the one of its key-object documents in the
     *         store, or null when it has neither.
     */
    public RemoteKeyImageSet getDefaultKeyImageSet(String theStudyInstanceUID) throws Exception {
        RemoteKeyImageSet aSet = itsKeyImageSets.get(theStudyInstanceUID);
        File aFolder = StandInStudyFiles.current().studyFolder(theStudyInstanceUID);
        return aSet != null || aFolder == null ? aSet : keyObjectSet(theStudyInstanceUID, aFolder);
    }

    /**
     * @return the set of the key-object documents among the files of the study's folder: the layout
     *         the latest of them (by time) was saved with ("<rows>x<columns>"; 0 and 0, no layout,
     *         where it has none), and no elements, since the viewer reads the documents' images
     *         itself (KeyImageManager.loadDICOMKOs); null when the study has none.
     */
    private static RemoteKeyImageSet keyObjectSet(String theStudyInstanceUID, File theFolder) throws Exception {
        File[] aFiles = theFolder.listFiles();
        Arrays.sort(aFiles, Comparator.comparingLong(File::lastModified));
        // the latest first: only its layout is answered
        for (int anIndex = aFiles.length - 1; anIndex >= 0; anIndex--) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            try {
                anObject.loadFromFile(aFiles[anIndex].getPath(), 0x7FE0, 0x0010, true);
                KeyImageObjectSelectionDocumentIOD aDocument = new KeyImageObjectSelectionDocumentIOD(anObject.getString(0x00080018));
                // false for any other object of the folder
                if (!RendererDICOMObjects.readKeyObject(aDocument, anObject.getHandle())) {
                    continue;
                }
                RemoteKeyImageSet aSet = new RemoteKeyImageSet();
                aSet.setStudyInstanceUid(theStudyInstanceUID);
                aSet.setName(theStudyInstanceUID);
                String aLayout = aDocument.getLayoutModel();
                String[] aRowsColumns = aLayout == null || aLayout.isEmpty() ? new String[] {"0", "0"} : aLayout.split("x");
                aSet.setLayoutRows(Integer.valueOf(aRowsColumns[0]));
                aSet.setLayoutCols(Integer.valueOf(aRowsColumns[1]));
                return aSet;
            } finally {
                anObject.freeInstance();
            }
        }
        return null;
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
