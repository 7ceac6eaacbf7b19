/*
 * Wraps a remote AbpMapService proxy, created once in the constructor, and forwards body-part and
 * rule operations to it. Results come back unchanged, except that the body-part queries are copied
 * into new HashSets. A rule can be edited field by field through createRule, updateRule and the
 * add and remove methods, each returning a BpRule from the service. It can also be edited in one
 * saveRule call that carries the tags and body parts together.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client helper for using the AbpMapService.
 */

public class AbpMapServiceClient extends WebServiceProxyClient {
    /**
     * Proxy made once by the constructor through the inherited instantiateProxy and shared by
     * every method; no results are cached here.
     */
    private final AbpMapService itsAbpMapService;

    public AbpMapServiceClient(ServerContext theServerContext) {
        super(theServerContext);

        itsAbpMapService = instantiateProxy(AbpMapService.class, true);
    }
    

	/**
	 * The remote list is copied into a new HashSet, so duplicates as judged by BodyPart's equals
	 * and hashCode collapse and any order from the service is lost; a null result makes addAll
	 * throw a NullPointerException.
	 */
	public Set<BodyPart> getBodyParts(String studyInstanceUid) throws Exception{
        Set<BodyPart> res;
        res = new HashSet<BodyPart>();
        res.addAll(itsAbpMapService.getBodyParts(studyInstanceUid));
        return res;
	}
	
    /**
     * Same copying as getBodyParts, over every body part instead of one study's.
     */
    public Set<BodyPart> getAllBodyParts() throws Exception {
        Set<BodyPart> res;
        res = new HashSet<BodyPart>();
        res.addAll(itsAbpMapService.getAllBodyParts());
        return res;
    }


	public List<BpRule> getAllRules() {
		return itsAbpMapService.getAllRules();
	}


	public List<BpRule> getAppliedRules(String studyInstanceUid) throws Exception {
		return itsAbpMapService.getAppliedRules(studyInstanceUid);
	}


	public BpRule createRule(String ruleName, String ruleDescription) throws Exception {
        return itsAbpMapService.createRule(ruleName, ruleDescription);
	}

	public BpRule updateRule(Integer ruleId, String ruleName,
			String ruleDescription) throws Exception {
        return itsAbpMapService.updateRule(ruleId, ruleName, ruleDescription);
	}


    /**
     * Sends name, description, tags and body parts in a single call, unlike the per-field methods
     * below.
     */
    public BpRule saveRule(Integer ruleId, String ruleName,
                           String ruleDescription, List<BpRuleDicomTag> dicomTags, List<BodyPart> bodyParts) throws Exception {
        return itsAbpMapService.saveRule(ruleId, ruleName, ruleDescription, dicomTags, bodyParts);
    }

	public void deleteRule(Integer ruleId) throws Exception {
        itsAbpMapService.deleteRule(ruleId);
	}

	public BpRule addBodyPart(Integer ruleId, Integer bodyPartId) throws Exception {
        return itsAbpMapService.addBodyPart(ruleId, bodyPartId);
	}

	public BpRule removeBodyPart(Integer ruleId, Integer bodyPartId) throws Exception {
        return itsAbpMapService.removeBodyPart(ruleId, bodyPartId);
	}


	public BpRule addDicomTag(Integer ruleId, Integer dicomGroupId, Integer dicomElementId, String dicomDescription, String operation, String dicomValue) throws Exception {
        return itsAbpMapService.addDicomTag(ruleId, dicomGroupId, dicomElementId, dicomDescription, operation, dicomValue);
	}


	public BpRule removeDicomTag(Integer ruleId, Integer dicomTagId) throws Exception {
        return itsAbpMapService.removeDicomTag(ruleId, dicomTagId);
	}

}
