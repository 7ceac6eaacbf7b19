package com.zennerel.pacs.services;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Interface used for managing templates & user configurations
 */
@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "TemplatedUserManagementService")
@XmlSeeAlso(ObjectFactory.class)
public interface TemplatedUserManagementService {
    // PRIVILGE TEMPLATES

    /**
     * Returns the list of all privilege templates defined in the system
     */
    @WebMethod
    @ResponseWrapper(localName = "getTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplatesResponse")
    @RequestWrapper(localName = "getTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.TemplateDto> getTemplates();

    /**
     * Add a new privilege template
     */
    @WebMethod
    @ResponseWrapper(localName = "addTemplateResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddTemplateResponse")
    @RequestWrapper(localName = "addTemplate", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddTemplate")
    @WebResult(name = "return", targetNamespace = "")
    public int addTemplate(
            @WebParam(name = "arg0", targetNamespace = "") com.zennerel.pacs.services.TemplateDto arg0
    );

    /**
     * Update an existing privilege template
     */
    @WebMethod
    @ResponseWrapper(localName = "updateTemplateResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateTemplateResponse")
    @RequestWrapper(localName = "updateTemplate", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateTemplate")
    public void updateTemplate(
            @WebParam(name = "arg0", targetNamespace = "") com.zennerel.pacs.services.TemplateDto arg0
    );

    /**
     * Deletes an existing privilege template
     */
    @WebMethod
    @ResponseWrapper(localName = "deleteTemplateResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteTemplateResponse")
    @RequestWrapper(localName = "deleteTemplate", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteTemplate")
    public void deleteTemplate(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of privileges assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "setTemplatePrivilegesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplatePrivilegesResponse")
    @RequestWrapper(localName = "setTemplatePrivileges", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplatePrivileges")
    public void setTemplatePrivileges(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<PrivilegeDto> privileges
    );

    /**
     * Returns the list of privileges assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "getTemplatePrivilegesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplatePrivilegesResponse")
    @RequestWrapper(localName = "getTemplatePrivileges", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplatePrivileges")
    @WebResult(name = "return", targetNamespace = "")
    public List<PrivilegeDto> getTemplatePrivileges(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    // USER/GROUP PRIVILEGES (COMBINED)
    /**
     * Returns the list of privileges assigned to the user
     */
    @WebMethod
    @ResponseWrapper(localName = "getUserPrivilegesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserPrivilegesResponse")
    @RequestWrapper(localName = "getUserPrivileges", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserPrivileges")
    @WebResult(name = "return", targetNamespace = "")
    public List<PrivilegeDto> getUserPrivileges(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.String arg0
    );

    // GROUP PRIVILEGE TEMPLATES
    /**
     * Returns the list of privilege templates assigned to the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "getGroupPrivilegeTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPrivilegeTemplatesResponse")
    @RequestWrapper(localName = "getGroupPrivilegeTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPrivilegeTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public List<Integer> getGroupPrivilegeTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of privilege templates to be applied to the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "setGroupPrivilegeTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetGroupPrivilegeTemplatesResponse")
    @RequestWrapper(localName = "setGroupPrivilegeTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetGroupPrivilegeTemplates")
    public void setGroupPrivilegeTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Returns the list of privileges to be assigned to the specified group, calculated using the given list of
     * templates.
     */
    @WebMethod
    @ResponseWrapper(localName = "getProposedGroupPrivilegesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedGroupPrivilegesResponse")
    @RequestWrapper(localName = "getProposedGroupPrivileges", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedGroupPrivileges")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PrivilegeDto> getProposedGroupPrivileges(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    // SITE PRIVILEGE TEMPLATES
    /**
     * Returns the list of privilege templates assigned to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "getSitePrivilegeTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSitePrivilegeTemplatesResponse")
    @RequestWrapper(localName = "getSitePrivilegeTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSitePrivilegeTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public List<Integer> getSitePrivilegeTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of privilege templates to be applied to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "setSitePrivilegeTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSitePrivilegeTemplatesResponse")
    @RequestWrapper(localName = "setSitePrivilegeTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSitePrivilegeTemplates")
    public void setSitePrivilegeTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Returns the list of privileges to be assigned to the specified site, calculated using the given list of
     * templates.
     */
    @WebMethod
    @ResponseWrapper(localName = "getProposedSitePrivilegesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSitePrivilegesResponse")
    @RequestWrapper(localName = "getProposedSitePrivileges", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSitePrivileges")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PrivilegeDto> getProposedSitePrivileges(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    // PREFERENCE TEMPLATES

    /**
     * Returns the list of preferences assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "getTemplatePreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplatePreferencesResponse")
    @RequestWrapper(localName = "getTemplatePreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplatePreferences")
    @WebResult(name = "return", targetNamespace = "")
    public List<PreferenceDto> getTemplatePreferences(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of preferences assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "setTemplatePreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplatePreferencesResponse")
    @RequestWrapper(localName = "setTemplatePreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplatePreferences")
    public void setTemplatePreferences(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<PreferenceDto> preferences
    );

    // USER/GROUP/DEFAULT PREFERENCES (COMBINED)
    /**
     * Returns the list of preferences assigned to the user
     */
    @WebMethod
    @ResponseWrapper(localName = "getUserPreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserPreferencesResponse")
    @RequestWrapper(localName = "getUserPreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserPreferences")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PreferenceDto> getUserPreferences(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.String arg0
    );

    // USER PREFERENCES
    /**
     * Updates the list of non-default preferences assigned to the specified user (i.e. each preference in the given
     * list will have
     * a custom value)
     */
    @WebMethod
    @ResponseWrapper(localName = "setUserPreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetUserPreferencesResponse")
    @RequestWrapper(localName = "setUserPreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetUserPreferences")
    public void setUserPreferences(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.String arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<PreferenceDto> preferences
    );

    /**
     * Resets all custom preferences for the specified user
     */
    @WebMethod
    @ResponseWrapper(localName = "resetAllPreferencesForUserResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetAllPreferencesForUserResponse")
    @RequestWrapper(localName = "resetAllPreferencesForUser", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetAllPreferencesForUser")
    public void resetAllPreferencesForUser(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.String arg0
    );

    /**
     * Resets the custom values for specific preferences for the specified user
     */
    @WebMethod
    @ResponseWrapper(localName = "resetPreferencesForUserResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForUserResponse")
    @RequestWrapper(localName = "resetPreferencesForUser", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForUser")
    public void resetPreferencesForUser(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.String arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<String> preferenceNames
    );

    // GROUP PREFERENCE TEMPLATES
    /**
     * Returns the list of preference templates assigned to the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "getGroupPreferenceTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPreferenceTemplatesResponse")
    @RequestWrapper(localName = "getGroupPreferenceTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPreferenceTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public List<Integer> getGroupPreferenceTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of preference templates to be applied to the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "setGroupPreferenceTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetGroupPreferenceTemplatesResponse")
    @RequestWrapper(localName = "setGroupPreferenceTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetGroupPreferenceTemplates")
    public void setGroupPreferenceTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Returns the list of preferences to be assigned to the specified group, calculated using the given list of
     * templates.
     */
    @WebMethod
    @ResponseWrapper(localName = "getProposedGroupPreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedGroupPreferencesResponse")
    @RequestWrapper(localName = "getProposedGroupPreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedGroupPreferences")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PreferenceDto> getProposedGroupPreferences(
            @WebParam(name = "arg0", targetNamespace = "") java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    // GROUP PREFERENCES  
    /**
     * Returns the list of preferences assigned to the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "getGroupPreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPreferencesResponse")
    @RequestWrapper(localName = "getGroupPreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetGroupPreferences")
    @WebResult(name = "return", targetNamespace = "")
    public List<PreferenceDto> getGroupPreferences(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Resets the custom values for specific preferences for the specified group
     */
    @WebMethod
    @ResponseWrapper(localName = "resetPreferencesForGroupResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForGroupResponse")
    @RequestWrapper(localName = "resetPreferencesForGroup", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForGroup")
    public void resetPreferencesForGroup(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<String> preferenceNames
    );

    // SITE PREFERENCE TEMPLATES
    /**
     * Returns the list of preference templates assigned to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "getSitePreferenceTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSitePreferenceTemplatesResponse")
    @RequestWrapper(localName = "getSitePreferenceTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSitePreferenceTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public List<Integer> getSitePreferenceTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of preference templates to be applied to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "setSitePreferenceTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSitePreferenceTemplatesResponse")
    @RequestWrapper(localName = "setSitePreferenceTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSitePreferenceTemplates")
    public void setSitePreferenceTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Returns the list of preferences to be assigned to the specified site, calculated using the given list of
     * templates.
     */
    @WebMethod
    @ResponseWrapper(localName = "getProposedSitePreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSitePreferencesResponse")
    @RequestWrapper(localName = "getProposedSitePreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSitePreferences")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PreferenceDto> getProposedSitePreferences(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Resets the custom values for specific preferences for the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "resetPreferencesForSiteResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForSiteResponse")
    @RequestWrapper(localName = "resetPreferencesForSite", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetPreferencesForSite")
    public void resetPreferencesForSite(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<String> preferenceNames
    );

    /**
     * Returns the list of default preferences
     */
    @WebMethod
    @ResponseWrapper(localName = "getDefaultPreferencesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDefaultPreferencesResponse")
    @RequestWrapper(localName = "getDefaultPreferences", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDefaultPreferences")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.PreferenceDto> getDefaultPreferences();

    // CONFIGURATION TEMPLATES
    /**
     * Returns the list of default configurations
     */
    @WebMethod
    @ResponseWrapper(localName = "getDefaultConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDefaultConfigurationsResponse")
    @RequestWrapper(localName = "getDefaultConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDefaultConfigurations")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.ConfigurationDto> getDefaultConfigurations();

    /**
     * Sets the list of configuration settings assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "setTemplateConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplateConfigurationsResponse")
    @RequestWrapper(localName = "setTemplateConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetTemplateConfigurations")
    public void setTemplateConfigurations(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<com.zennerel.pacs.services.ConfigurationDto> arg1
    );

    /**
     * Returns the list of configuration settings assigned to the specified template
     */
    @WebMethod
    @ResponseWrapper(localName = "getTemplateConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplateConfigurationsResponse")
    @RequestWrapper(localName = "getTemplateConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTemplateConfigurations")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.ConfigurationDto> getTemplateConfigurations(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    // SITE CONFIGURATION TEMPLATES
    /**
     * Returns the list of configuration templates assigned to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "getSiteConfigurationTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSiteConfigurationTemplatesResponse")
    @RequestWrapper(localName = "getSiteConfigurationTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSiteConfigurationTemplates")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<java.lang.Integer> getSiteConfigurationTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Sets the list of configuration templates to be applied to the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "setSiteConfigurationTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSiteConfigurationTemplatesResponse")
    @RequestWrapper(localName = "setSiteConfigurationTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSiteConfigurationTemplates")
    public void setSiteConfigurationTemplates(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

    /**
     * Returns the list of custom configuration settings for a specific site
     */
    @WebMethod
    @ResponseWrapper(localName = "getSiteConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSiteConfigurationsResponse")
    @RequestWrapper(localName = "getSiteConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSiteConfigurations")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.ConfigurationDto> getSiteConfigurations(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Updates the list of non-default configurations assigned to the specified site (i.e. each configuration setting
     * in the given
     * list will have a custom value)
     */
    @WebMethod
    @ResponseWrapper(localName = "setSiteConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSiteConfigurationsResponse")
    @RequestWrapper(localName = "setSiteConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SetSiteConfigurations")
    public void setSiteConfigurations(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<com.zennerel.pacs.services.ConfigurationDto> arg1
    );

    /**
     * Resets all custom configuration settings for the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "resetAllConfigurationsForSiteResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetAllConfigurationsForSiteResponse")
    @RequestWrapper(localName = "resetAllConfigurationsForSite", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetAllConfigurationsForSite")
    public void resetAllConfigurationsForSite(
            @WebParam(name = "arg0", targetNamespace = "") int arg0
    );

    /**
     * Resets the custom values for specific configuration settings for the specified site
     */
    @WebMethod
    @ResponseWrapper(localName = "resetConfigurationsForSiteResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetConfigurationsForSiteResponse")
    @RequestWrapper(localName = "resetConfigurationsForSite", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.ResetConfigurationsForSite")
    public void resetConfigurationsForSite(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<String> configurationNames
    );

    /**
     * Returns the list of configuration settings to be assigned to the specified site, calculated using the given list
     * of templates.
     */
    @WebMethod
    @ResponseWrapper(localName = "getProposedSiteConfigurationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSiteConfigurationsResponse")
    @RequestWrapper(localName = "getProposedSiteConfigurations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProposedSiteConfigurations")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<com.zennerel.pacs.services.ConfigurationDto> getProposedSiteConfigurations(
            @WebParam(name = "arg0", targetNamespace = "") int arg0,
            @WebParam(name = "arg1", targetNamespace = "") java.util.List<Integer> templateIds
    );

}
