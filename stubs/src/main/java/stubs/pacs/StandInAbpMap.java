/*
 * Stand-in for the PACS server, which can't be had here: the AbpMapService operations that the
 * viewer calls, the anatomical body parts of bodyParts.properties (StandInData) that a hanging
 * protocol's criteria may name, and the ABP map rules that the viewer saves (kept while the
 * server runs). The server (StandInPacsServer) publishes the class on the project's own service
 * interface.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.remote.client.BpRuleDicomTag;
import com.torvodor.viewer.remote.client.MatchingCriterion;
import com.torvodor.viewer.remote.client.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class StandInAbpMap {
    public List<BodyPart> getAllBodyParts() throws IOException {
        return StandInData.beans(StandInData.properties("bodyParts.properties"), "bodyPart", BodyPart.class);
    }

    /** The rules saved, by id. */
    private static final TreeMap<Integer, BpRule> itsRules = new TreeMap<Integer, BpRule>();

    public List<BpRule> getAllRules() {
        synchronized (itsRules) {
            return new ArrayList<BpRule>(itsRules.values());
        }
    }

    /** Keeps a new rule (an id of -1 or none) or a changed one, with its DICOM tags and body parts. */
    public BpRule saveRule(Integer theId, String theName, String theDescription, List<BpRuleDicomTag> theTags, List<BodyPart> theBodyParts) {
        BpRule aRule = new BpRule();
        synchronized (itsRules) {
            aRule.setId(theId == null || theId < 0 ? (itsRules.isEmpty() ? 1 : itsRules.lastKey() + 1) : theId);
            aRule.setName(theName);
            aRule.setDescription(theDescription);
            for (BpRuleDicomTag aTag : theTags == null ? new ArrayList<BpRuleDicomTag>() : theTags) {
                aTag.setRuleId(aRule.getId());
                aRule.getDicomTags().add(aTag);
            }
            aRule.getBodyParts().addAll(theBodyParts == null ? new ArrayList<BodyPart>() : theBodyParts);
            itsRules.put(aRule.getId(), aRule);
        }
        return aRule;
    }

    public BpRule updateRule(Integer theId, String theName, String theDescription) {
        synchronized (itsRules) {
            BpRule aRule = itsRules.get(theId);
            if (aRule != null) {
                aRule.setName(theName);
                aRule.setDescription(theDescription);
            }
            return aRule;
        }
    }

    public void deleteRule(Integer theId) {
        synchronized (itsRules) {
            itsRules.remove(theId);
        }
    }

    /**
     * The rules whose DICOM tags the study meets (its modalities (0008,0060) and description (0008,1030); a tag
     * the stand-in doesn't know has no value to meet).
     */
    public List<BpRule> getAppliedRules(String theStudyInstanceUID) {
        Study aStudy = StandInStudyFiles.study(theStudyInstanceUID);
        List<BpRule> aRules = new ArrayList<BpRule>();
        for (BpRule aRule : getAllRules()) {
            boolean aMet = aStudy != null;
            for (BpRuleDicomTag aTag : aRule.getDicomTags()) {
                int aTagNumber = (aTag.getDicomTagGroup() << 16) | aTag.getDicomTagElement();
                MatchingCriterion aCriterion = new MatchingCriterion();
                aCriterion.setOperation(Operation.valueOf(aTag.getOperation().trim().toUpperCase().replace(' ', '_')));
                aCriterion.setValue1(aTag.getDicomTagValue());
                aMet = aMet && StandInHangingProtocol.meets(aTagNumber == 0x00080060 ? aStudy.getModalitiesInStudy()
                    : aTagNumber == 0x00081030 ? aStudy.getStudydescription() : null, aCriterion);
            }
            if (aMet) {
                aRules.add(aRule);
            }
        }
        return aRules;
    }

    /** The body parts of the study: those of the rules that it meets. */
    public List<BodyPart> getBodyParts(String theStudyInstanceUID) {
        Set<String> aNames = new LinkedHashSet<String>();
        List<BodyPart> aBodyParts = new ArrayList<BodyPart>();
        for (BpRule aRule : getAppliedRules(theStudyInstanceUID)) {
            for (BodyPart aBodyPart : aRule.getBodyParts()) {
                if (aNames.add(aBodyPart.getName())) {
                    aBodyParts.add(aBodyPart);
                }
            }
        }
        return aBodyParts;
    }
}
