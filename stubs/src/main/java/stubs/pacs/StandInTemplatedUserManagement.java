/*
 * Stand-in for the PACS server, which can't be had here: the TemplatedUserManagementService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.GroupWS;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** TemplatedUserManagementService: privileges (of the user's groups and the user) and preferences. */
public class StandInTemplatedUserManagement {
    public List<PrivilegeDto> getUserPrivileges(String theLogin) throws IOException {
        Properties aPrivileges = StandInData.properties("privileges.properties");
        Set<String> aSources = new LinkedHashSet<String>();
        for (GroupWS aGroup : StandInServices.groupsOf(theLogin)) {
            aSources.add(aGroup.getName());
        }
        aSources.add(theLogin);
        List<PrivilegeDto> aList = new ArrayList<PrivilegeDto>();
        for (String aSource : aSources) {
            for (String anId : StandInData.values(aPrivileges, aSource)) {
                PrivilegeDto aPrivilege = new PrivilegeDto();
                aPrivilege.setId(anId);
                aPrivilege.setName(anId);
                aPrivilege.setSource(aSource);
                aList.add(aPrivilege);
            }
        }
        return aList;
    }

    public List<ConfigurationDto> getSiteConfigurations(int theSiteId) throws Exception {
        return StandInServices.settings("site." + theSiteId, ConfigurationDto.class, "site");
    }

    /** The default preferences ("default.<key>"), each replaced by the user's own where the user has one. */
    public List<PreferenceDto> getUserPreferences(String theLogin) throws Exception {
        Map<String, PreferenceDto> aPreferences = new LinkedHashMap<String, PreferenceDto>();
        for (PreferenceDto aPreference : StandInServices.settings("user." + theLogin, PreferenceDto.class, theLogin)) {
            aPreferences.put(aPreference.getId(), aPreference);
        }
        for (PreferenceDto aPreference : getDefaultPreferences()) {
            aPreferences.putIfAbsent(aPreference.getId(), aPreference);
        }
        return new ArrayList<PreferenceDto>(aPreferences.values());
    }

    public List<PreferenceDto> getDefaultPreferences() throws Exception {
        return StandInServices.settings("default", PreferenceDto.class, "default");
    }

    /** Keeps the user's modified preferences; they come back from getUserPreferences. */
    public void setUserPreferences(String theLogin, List<PreferenceDto> thePreferences) {
        StandInServices.saveSettings("user." + theLogin, thePreferences);
    }

    /** The user's preferences named (all for resetAllPreferencesForUser) go back to the defaults. */
    public void resetPreferencesForUser(String theLogin, List<String> theIds) throws IOException {
        StandInServices.resetSettings("user." + theLogin, theIds == null ? new ArrayList<String>() : theIds);
    }

    public void resetAllPreferencesForUser(String theLogin) throws IOException {
        StandInServices.resetSettings("user." + theLogin, null);
    }

    /** The site's configurations or preferences named (all for resetAllConfigurationsForSite) go back to those of its templates. */
    public void resetConfigurationsForSite(int theSiteId, List<String> theIds) throws IOException {
        StandInServices.resetSettings("site." + theSiteId, theIds == null ? new ArrayList<String>() : theIds);
    }

    public void resetPreferencesForSite(int theSiteId, List<String> theIds) throws IOException {
        resetConfigurationsForSite(theSiteId, theIds);
    }

    public void resetAllConfigurationsForSite(int theSiteId) throws IOException {
        StandInServices.resetSettings("site." + theSiteId, null);
    }

    /** Keeps the site's modified configurations; they come back from getSiteConfigurations. */
    public void setSiteConfigurations(int theSiteId, List<ConfigurationDto> theConfigurations) {
        StandInServices.saveSettings("site." + theSiteId, theConfigurations);
    }

    /** The templates by id: those of templates.properties, then as the management screen keeps them. */
    private static final TreeMap<Integer, TemplateDto> itsTemplates = new TreeMap<Integer, TemplateDto>();

    /** The privileges of the templates, and the templates of the groups and sites ("group.<id>.PREFERENCE"...). */
    private static final Map<Integer, List<PrivilegeDto>> itsTemplatePrivileges = new ConcurrentHashMap<Integer, List<PrivilegeDto>>();
    private static final Map<String, List<Integer>> itsAppliedTemplates = new ConcurrentHashMap<String, List<Integer>>();

    /** The templates of templates.properties ("template.N.name", "template.N.description", "template.N.type"), when none are kept. */
    public StandInTemplatedUserManagement() throws IOException {
        Properties aData = StandInData.properties("templates.properties");
        synchronized (itsTemplates) {
            for (TemplateDto aTemplate : StandInData.beans(aData, "template", TemplateDto.class)) {
                aTemplate.setType(TemplateDtoType.valueOf(aData.getProperty("template." + aTemplate.getId() + ".type").trim()));
                itsTemplates.putIfAbsent(aTemplate.getId(), aTemplate);
            }
        }
    }

    public List<TemplateDto> getTemplates() {
        synchronized (itsTemplates) {
            return new ArrayList<TemplateDto>(itsTemplates.values());
        }
    }

    public int addTemplate(TemplateDto theTemplate) {
        synchronized (itsTemplates) {
            theTemplate.setId(itsTemplates.isEmpty() ? 1 : itsTemplates.lastKey() + 1);
            itsTemplates.put(theTemplate.getId(), theTemplate);
            return theTemplate.getId();
        }
    }

    public void updateTemplate(TemplateDto theTemplate) {
        synchronized (itsTemplates) {
            itsTemplates.put(theTemplate.getId(), theTemplate);
        }
    }

    public void deleteTemplate(int theTemplateId) {
        synchronized (itsTemplates) {
            itsTemplates.remove(theTemplateId);
        }
    }

    public List<PrivilegeDto> getTemplatePrivileges(int theTemplateId) {
        return itsTemplatePrivileges.getOrDefault(theTemplateId, new ArrayList<PrivilegeDto>());
    }

    /** Keeps the privileges that the viewer sends (ids only), each with its name: the id, as getUserPrivileges names them. */
    public void setTemplatePrivileges(int theTemplateId, List<PrivilegeDto> thePrivileges) {
        List<PrivilegeDto> aPrivileges = thePrivileges == null ? new ArrayList<PrivilegeDto>() : thePrivileges;
        aPrivileges.forEach(aPrivilege -> aPrivilege.setName(aPrivilege.getName() == null ? aPrivilege.getId() : aPrivilege.getName()));
        itsTemplatePrivileges.put(theTemplateId, aPrivileges);
    }

    /** A template's settings are kept under "template.<id>" (StandInServices). */
    public List<PreferenceDto> getTemplatePreferences(int theTemplateId) throws Exception {
        return StandInServices.settings("template." + theTemplateId, PreferenceDto.class, "template");
    }

    public void setTemplatePreferences(int theTemplateId, List<PreferenceDto> thePreferences) {
        StandInServices.saveSettings("template." + theTemplateId, thePreferences);
    }

    public List<ConfigurationDto> getTemplateConfigurations(int theTemplateId) throws Exception {
        return StandInServices.settings("template." + theTemplateId, ConfigurationDto.class, "template");
    }

    public void setTemplateConfigurations(int theTemplateId, List<ConfigurationDto> theConfigurations) {
        StandInServices.saveSettings("template." + theTemplateId, theConfigurations);
    }

    /** The templates applied to a group or site: those kept, else those of templates.properties ("group.<id>.PREFERENCE=1,2"). */
    private static List<Integer> appliedTemplates(String theKey) throws IOException {
        List<Integer> aTemplateIds = new ArrayList<Integer>();
        StandInData.values(StandInData.properties("templates.properties"), theKey).forEach(anId -> aTemplateIds.add(Integer.valueOf(anId)));
        return itsAppliedTemplates.getOrDefault(theKey, aTemplateIds);
    }

    /** Keeps the templates applied under theKey (none for null), which appliedTemplates then answers. */
    private static void applyTemplates(String theKey, List<Integer> theTemplateIds) {
        itsAppliedTemplates.put(theKey, theTemplateIds == null ? new ArrayList<Integer>() : theTemplateIds);
    }

    public List<Integer> getGroupPreferenceTemplates(int theGroupId) throws IOException {
        return appliedTemplates("group." + theGroupId + ".PREFERENCE");
    }

    public List<Integer> getGroupPrivilegeTemplates(int theGroupId) throws IOException {
        return appliedTemplates("group." + theGroupId + ".PRIVILEGE");
    }

    public void setGroupPrivilegeTemplates(int theGroupId, List<Integer> theTemplateIds) {
        applyTemplates("group." + theGroupId + ".PRIVILEGE", theTemplateIds);
    }

    public void setGroupPreferenceTemplates(int theGroupId, List<Integer> theTemplateIds) {
        applyTemplates("group." + theGroupId + ".PREFERENCE", theTemplateIds);
    }

    public List<Integer> getSiteConfigurationTemplates(int theSiteId) throws IOException {
        return appliedTemplates("site." + theSiteId + ".CONFIGURATION");
    }

    public void setSiteConfigurationTemplates(int theSiteId, List<Integer> theTemplateIds) {
        applyTemplates("site." + theSiteId + ".CONFIGURATION", theTemplateIds);
    }

    public List<Integer> getSitePreferenceTemplates(int theSiteId) throws IOException {
        return appliedTemplates("site." + theSiteId + ".PREFERENCE");
    }

    public void setSitePreferenceTemplates(int theSiteId, List<Integer> theTemplateIds) {
        applyTemplates("site." + theSiteId + ".PREFERENCE", theTemplateIds);
    }

    public List<Integer> getSitePrivilegeTemplates(int theSiteId) throws IOException {
        return appliedTemplates("site." + theSiteId + ".PRIVILEGE");
    }

    public void setSitePrivilegeTemplates(int theSiteId, List<Integer> theTemplateIds) {
        applyTemplates("site." + theSiteId + ".PRIVILEGE", theTemplateIds);
    }

    /** The configurations of theTemplateIds, in their order (a later template's value wins), then the site's own. */
    public List<ConfigurationDto> getProposedSiteConfigurations(int theSiteId, List<Integer> theTemplateIds) throws Exception {
        Map<String, ConfigurationDto> aProposed = new TreeMap<String, ConfigurationDto>();
        for (Integer aTemplateId : theTemplateIds == null ? new ArrayList<Integer>() : theTemplateIds) {
            for (ConfigurationDto aConfiguration : getTemplateConfigurations(aTemplateId)) {
                aProposed.put(aConfiguration.getId(), aConfiguration);
            }
        }
        for (ConfigurationDto aConfiguration : getSiteConfigurations(theSiteId)) {
            aProposed.put(aConfiguration.getId(), aConfiguration);
        }
        return new ArrayList<ConfigurationDto>(aProposed.values());
    }

    /** The privileges of theTemplateIds, each once. */
    public List<PrivilegeDto> getProposedGroupPrivileges(Integer theGroupId, List<Integer> theTemplateIds) {
        Map<String, PrivilegeDto> aProposed = new TreeMap<String, PrivilegeDto>();
        for (Integer aTemplateId : theTemplateIds == null ? new ArrayList<Integer>() : theTemplateIds) {
            for (PrivilegeDto aPrivilege : getTemplatePrivileges(aTemplateId)) {
                aProposed.putIfAbsent(aPrivilege.getId(), aPrivilege);
            }
        }
        return new ArrayList<PrivilegeDto>(aProposed.values());
    }

    /** The privileges of a site's templates, as a group's (getProposedGroupPrivileges). */
    public List<PrivilegeDto> getProposedSitePrivileges(int theSiteId, List<Integer> theTemplateIds) {
        return getProposedGroupPrivileges(theSiteId, theTemplateIds);
    }

    /** The preferences of a site's templates, as a group's (getProposedGroupPreferences). */
    public List<PreferenceDto> getProposedSitePreferences(int theSiteId, List<Integer> theTemplateIds) throws Exception {
        return getProposedGroupPreferences(theSiteId, theTemplateIds);
    }

    /** A group's preferences: those of the templates applied to it. */
    public List<PreferenceDto> getGroupPreferences(int theGroupId) throws Exception {
        return getProposedGroupPreferences(theGroupId, getGroupPreferenceTemplates(theGroupId));
    }

    /** The preferences of theTemplateIds, in their order (a later template's value wins). */
    public List<PreferenceDto> getProposedGroupPreferences(Integer theGroupId, List<Integer> theTemplateIds) throws Exception {
        Map<String, PreferenceDto> aProposed = new TreeMap<String, PreferenceDto>();
        for (Integer aTemplateId : theTemplateIds == null ? new ArrayList<Integer>() : theTemplateIds) {
            for (PreferenceDto aPreference : getTemplatePreferences(aTemplateId)) {
                aProposed.put(aPreference.getId(), aPreference);
            }
        }
        return new ArrayList<PreferenceDto>(aProposed.values());
    }
}
