package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.Condition;
import com.zennerel.rulesengine.conditions.ConditionSet;
import com.zennerel.rulesengine.conditions.ConditionTarget.OtherExamInfoTag;
import com.zennerel.rulesengine.conditions.ImageCountCondition;
import com.zennerel.rulesengine.conditions.OtherExamInfoCondition;
import com.zennerel.rulesengine.conditions.UserProfileCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A hanging protocol whose study criterion is a STUDY rule (the protocol editor's "RULE...", which sends the rule's
 * name only), as the study window asks for the protocols of its study (ExamServiceClient.getHpRp): offered for a
 * study that the rule holds for, not for another.
 */
public class HangingProtocolStudyRuleTest {

    @org.junit.Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void protocolIsOfferedForTheStudiesItsRuleHoldsFor() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        HangingProtocolServiceClient aProtocols = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(itsServer.getServerURL());
        // the CT has 240 images, the MR 180
        List<Integer> anIds = Arrays.asList(protocol(aProtocols, "Image Count = 240", ComparisonOp.EQUALS),
            protocol(aProtocols, "Image Count < 240", ComparisonOp.LESS_THAN));
        try {
            assertEquals(Arrays.asList("Image Count = 240"), offered("1.2.826.0.1.3680043.2.1143.1001"));
            assertEquals(Arrays.asList("Image Count < 240"), offered("1.2.826.0.1.3680043.2.1143.1002"));
        } finally {
            for (Integer anId : anIds) {
                aProtocols.deleteHangingProtocol(anId);
            }
        }
    }

    /**
     * The technologist's protocols on the study's facility and on his location (the rule editor's Other Exam Info and
     * User Profile conditions): each facility's for its studies only, the location's once he confirmed that location.
     */
    @Test
    public void facilityAndLocationRulesHoldForTheirStudiesAndUser() throws Exception {
        itsServer.startViewerAs("technologist", "technologist1");
        HangingProtocolServiceClient aProtocols = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(itsServer.getServerURL());
        List<Integer> anIds = Arrays.asList(protocol(aProtocols, "At Main Hospital", new OtherExamInfoCondition(OtherExamInfoTag.Facility, "Main Hospital", ComparisonOp.EQUALS)),
            protocol(aProtocols, "At North Clinic", new OtherExamInfoCondition(OtherExamInfoTag.Facility, "North Clinic", ComparisonOp.EQUALS)),
            protocol(aProtocols, "In QC room", new UserProfileCondition("Location", "QC room", ComparisonOp.EQUALS)));
        UserProfileManagementService aProfiles = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServer.getServerURL());
        try {
            aProfiles.updateReadingStatusAndAvailability(1, true, "technologist", null, false);
            assertEquals(Arrays.asList("At Main Hospital"), offered("1.2.826.0.1.3680043.2.1143.1001"));
            assertEquals(Arrays.asList("At North Clinic"), offered("1.2.826.0.1.3680043.2.1143.1002"));
            aProfiles.updateReadingStatusAndAvailability(2, true, "technologist", null, false);
            assertEquals(Arrays.asList("At North Clinic", "In QC room"), offered("1.2.826.0.1.3680043.2.1143.1002"));
        } finally {
            for (Integer anId : anIds) {
                aProtocols.deleteHangingProtocol(anId);
            }
        }
    }

    /** Saves and subscribes to a protocol named as its rule, which the rule editor saves: Image Count theOp 240. */
    private Integer protocol(HangingProtocolServiceClient theProtocols, String theName, ComparisonOp theOp) throws Exception {
        return protocol(theProtocols, theName, new ImageCountCondition("240", theOp));
    }

    /** Saves and subscribes to a protocol named as its rule, which the rule editor saves with theCondition. */
    private Integer protocol(HangingProtocolServiceClient theProtocols, String theName, Condition theCondition) throws Exception {
        assertTrue(RulesEngineServiceWrapper.addRule(theName, new ConditionSet(theName, theCondition).toXml(),
            Rule.Type.STUDY, itsServer.getServerURL()));
        MatchingCriterion aCriterion = new MatchingCriterion();
        aCriterion.setRuleName(theName);
        HangingProtocol aProtocol = new HangingProtocol();
        aProtocol.setName(theName);
        aProtocol.setMatchingCriteria(new HangingProtocolMatchingCriteria());
        aProtocol.getMatchingCriteria().getMatchingCriteria().add(aCriterion);
        Integer anId = theProtocols.saveHangingProtocol(aProtocol).getId();
        theProtocols.subscribeHangingProtocol(anId);
        return anId;
    }

    /** @return the names of the protocols offered for a study of DOE^JANE. */
    private List<String> offered(String theStudyInstanceUID) throws Exception {
        PriorBuildingRequest aRequest = new PriorBuildingRequest();
        aRequest.setStudyInstanceUID(theStudyInstanceUID);
        aRequest.setPatientId("MRN1001");
        aRequest.setPtIdIssuer("MAIN");
        List<com.torvodor.models.HangingProtocolSummary> aSummaries = new ArrayList<com.torvodor.models.HangingProtocolSummary>();
        WebServiceClientCache.getInstance().getExamServiceClient(itsServer.getServerURL()).getHpRp(aRequest, aSummaries, null, null, null, false, false);
        List<String> aNames = new ArrayList<String>();
        for (com.torvodor.models.HangingProtocolSummary aSummary : aSummaries) {
            aNames.add(aSummary.getName());
        }
        return aNames;
    }
}
