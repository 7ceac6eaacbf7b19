/*
 * Stand-in for the PACS server, which can't be had here: the TeachingTaggingService operations that
 * the viewer's Study Tagging calls, answering from the data file teachingTags.properties (StandInData)
 * and the stand-in's state: the tags saved on each study and the tag values added, kept while the
 * server runs. The server (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** TeachingTaggingService: the tags of teachingTags.properties with their values. */
public class StandInTeachingTagging {

    /** The tags saved on the studies, by StudyInstanceUID. */
    private static final Map<String, List<TeachingTagMetadata>> itsStudyTags = new ConcurrentHashMap<String, List<TeachingTagMetadata>>();

    /** The values added to the tags, by tag name. */
    private static final Map<String, Set<String>> itsAddedValues = new ConcurrentHashMap<String, Set<String>>();

    /** The tags of teachingTags.properties, each with its values there and those added since. */
    public List<TeachingTag> getAvailableTagsAndMetadata() throws IOException {
        List<TeachingTag> aTags = StandInData.beans(StandInData.properties("teachingTags.properties"), "tag", TeachingTag.class);
        for (TeachingTag aTag : aTags) {
            for (String aValue : itsAddedValues.getOrDefault(aTag.getTagName(), Set.of())) {
                if (!aTag.getValues().contains(aValue)) {
                    aTag.getValues().add(aValue);
                }
            }
        }
        return aTags;
    }

    public List<TeachingTagMetadata> getTagsForStudy(String theStudyInstanceUID) {
        return itsStudyTags.getOrDefault(theStudyInstanceUID, new ArrayList<TeachingTagMetadata>());
    }

    /** Keeps the tags of the study in place of those it had. */
    public boolean tagStudy(String theStudyInstanceUID, List<TeachingTagMetadata> theTags) {
        itsStudyTags.put(theStudyInstanceUID, new ArrayList<TeachingTagMetadata>(theTags));
        return true;
    }

    /** Adds each value to the values of its tag. */
    public boolean addMetadata(List<TeachingTagMetadata> theValues) {
        for (TeachingTagMetadata aValue : theValues) {
            itsAddedValues.computeIfAbsent(aValue.getTagName(), aName -> ConcurrentHashMap.newKeySet()).add(aValue.getValue());
        }
        return true;
    }
}
