/*
 * Imports templates from Java properties files chosen in a file dialog and creates them through
 * the templated user management service. execute runs in one of two modes, picked by whether a new
 * name was given at construction. With none, any number of files of any template type are
 * imported. With one, a single preference template is imported, entries that already match the
 * target site or group are dropped, and the new template goes to the front of that level's
 * template list. Names are made unique by validateTemplateName against per-type name sets, each
 * created template is collected for getImportedTemplates, and the outcome is shown in a message
 * dialog.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ImportTemplates {
    /**
     * Used when a file has no Template.Name or an empty one; in the multi-file import it still
     * goes through suffixing, so a second such file in one run becomes ImportedTemplate(1).
     */
    private static final String DEFAULT_TEMPLATE_NAME = "ImportedTemplate";

    private ImageViewerContentPane itsAppWindow;
    /**
     * Every template created by execute, in creation order; it is never cleared, so it accumulates
     * across calls and keeps templates created before a later step failed.
     */
    private List<TemplateDto> itsTemplates = new ArrayList<TemplateDto>();
    private TemplatedUserManagementService itsTemplatedUserManagementService;
    /**
     * Names already in use, per template type; the multi-file import adds each new name to these
     * same set objects, and validateTemplateName also adds the super-user template names into
     * them, so the caller's sets change.
     */
    private Map<TemplateDtoType, Set<String>> itsExistingTemplateNames;
    /**
     * When null, execute imports many files of any type; when set, it imports one preference
     * template, and a non-empty value is used as its name without de-duplication.
     */
    private String itsTemplateNewName;
    /**
     * -1 means the site level; any other value is a group id, and it is only read by the single
     * preference-template import.
     */
    private int itsRelativeToGroupId = -1;
    private static final Logger itsLogger = Logger.getLogger(ExportTemplates.class);

    public ImportTemplates(ImageViewerContentPane theAppWindow,
                           TemplatedUserManagementService theTemplatedUserManagementService,
                           Map<TemplateDtoType, Set<String>> theTemplateNames) {
        itsAppWindow = theAppWindow;
        itsTemplatedUserManagementService = theTemplatedUserManagementService;
        itsExistingTemplateNames = theTemplateNames;
    }


    /**
     * Sets up the single preference-template import; passing a null name still leads to the
     * multi-file import.
     */
    public ImportTemplates(ImageViewerContentPane theAppWindow,
                           TemplatedUserManagementService theTemplatedUserManagementService,
                           Map<TemplateDtoType, Set<String>> theTemplateNames,
                           int theRelativeToGroupId,
                           String theTemplateNewName) {
        itsAppWindow = theAppWindow;
        itsTemplatedUserManagementService = theTemplatedUserManagementService;
        itsExistingTemplateNames = theTemplateNames;
        itsRelativeToGroupId = theRelativeToGroupId;
        itsTemplateNewName = theTemplateNewName;
    }


    /**
     * Shows a file chooser and imports the selection; cancelling the dialog does nothing. In both
     * modes the Template.Name, Template.Type and Template.Description keys are removed from the
     * loaded properties, so that only the template's settings remain.
     */
    public void execute() {
        if(itsTemplateNewName == null) {
            JFileChooser aFileChooser = new JFileChooser();
            aFileChooser.setDialogTitle("Select template files.");
            aFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            aFileChooser.setMultiSelectionEnabled(true);
            aFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            int aSelectedOption = aFileChooser.showOpenDialog(itsAppWindow);
            if(aSelectedOption == JFileChooser.APPROVE_OPTION) {
                String aMessage = "";
                String aMessageTitle = "Information";
                int aMessageType = JOptionPane.INFORMATION_MESSAGE;
                File[] files = aFileChooser.getSelectedFiles();
                List<String> failedImportedFiles = new ArrayList<String>();

                // Keyed by type but holding the caller's own set objects, so names added below are
                // seen by later files in this run and by the caller; a type with no set makes
                // validateTemplateName fail on null, which ends in the outer catch.
                HashMap<Object, Set<String>> existingTemplateNames = new HashMap<Object, Set<String>>();
                try {
                    existingTemplateNames.put(TemplateDtoType.CONFIGURATION, itsExistingTemplateNames.get(TemplateDtoType.CONFIGURATION));
                    existingTemplateNames.put(TemplateDtoType.PREFERENCE, itsExistingTemplateNames.get(TemplateDtoType.PREFERENCE));
                    existingTemplateNames.put(TemplateDtoType.PRIVILEGE, itsExistingTemplateNames.get(TemplateDtoType.PRIVILEGE));
                    for(File file : files) {
                        String filePath = file.getAbsolutePath();
                        if(file.exists()) {
                            Properties aTemplateProps = new Properties();
                            // try-with-resources closes the stream even if load throws; a read
                            // failure aborts the rest of the run through the outer catch, and
                            // earlier files stay imported.
                            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                                aTemplateProps.load(fileInputStream);
                            }
                            // remove returns the value and drops the key, so these metadata
                            // entries are not stored as settings below.
                            String aTemplateName = (String)aTemplateProps.remove("Template.Name");
                            String templateTypeStr = (String)aTemplateProps.remove("Template.Type");
                            String templateDescription = (String)aTemplateProps.remove("Template.Description");
                            TemplateDtoType templateType = null;
                            try {
                                // valueOf throws for a null type (no Template.Type key) or an
                                // unknown one; both are logged and leave templateType null, so the
                                // file is recorded as failed and the loop moves on to the next
                                // file.
                                templateType = TemplateDtoType.valueOf(templateTypeStr);
                            }
                            catch (Exception e) {
                                itsLogger.error("Unknown Template type: " + templateTypeStr + " in file " + filePath, e);
                            }
                            if(templateType == null) {
                                failedImportedFiles.add(filePath);
                            }
                            else {
                                if(StringUtils.isNullOrEmpty(aTemplateName)) {
                                    aTemplateName = DEFAULT_TEMPLATE_NAME;
                                }
                                Set<String> usedNames = existingTemplateNames.get(templateType);
                                // Suffixed if taken, then added to the used names, so another file
                                // with the same name in this run gets the next free suffix.
                                aTemplateName = validateTemplateName(aTemplateName, usedNames);
                                usedNames.add(aTemplateName);
                                TemplateDto templateDto = new TemplateDto();
                                templateDto.setName(aTemplateName);
                                templateDto.setType(templateType);
                                templateDto.setDescription(templateDescription);
                                // The template is created before its settings are stored, so if
                                // storing them throws, the template stays created and listed in
                                // itsTemplates.
                                int templateId = itsTemplatedUserManagementService.addTemplate(templateDto);
                                templateDto.setId(templateId);
                                itsTemplates.add(templateDto);
                                // Preference and configuration files share one layout: each key K
                                // is a setting with its value, and an optional K.final key holds
                                // its final flag. For example zoom=2 with zoom.final=true gives
                                // one entry zoom, value 2, marked final; any text other than true
                                // (ignoring case) counts as false, and a K.final without K
                                // produces nothing.
                                if(templateType == TemplateDtoType.PREFERENCE) {
                                    // Properties is a Hashtable, so the order of entries in this
                                    // list does not follow the file.
                                    List<PreferenceDto> aPrefs = new ArrayList<PreferenceDto>(aTemplateProps.size());
                                    for(Map.Entry<Object, Object> anEntry : aTemplateProps.entrySet()) {
                                        String aKey = anEntry.getKey().toString();
                                        if(!aKey.endsWith(".final")) {
                                            PreferenceDto aPref = new PreferenceDto();
                                            aPref.setId(aKey);
                                            aPref.setValue(anEntry.getValue().toString());
                                            boolean anIsValueFinalFlag = false;
                                            String aFinalString = aTemplateProps.getProperty(aKey + ".final");
                                            if(aFinalString != null) {
                                                anIsValueFinalFlag = Boolean.parseBoolean(aFinalString);
                                            }
                                            aPref.setFinal(anIsValueFinalFlag);
                                            aPrefs.add(aPref);
                                        }
                                    }
                                    // The service call is skipped when the file held no settings,
                                    // which leaves an empty template.
                                    if(aPrefs.size() > 0) {
                                        itsTemplatedUserManagementService.setTemplatePreferences(templateId, aPrefs);
                                    }
                                }
                                else if(templateType == TemplateDtoType.CONFIGURATION) {
                                    // Same key and .final handling as the preference branch,
                                    // stored as configurations.
                                    List<ConfigurationDto> configs = new ArrayList<ConfigurationDto>(aTemplateProps.size());
                                    for(Map.Entry<Object, Object> anEntry : aTemplateProps.entrySet()) {
                                        String aKey = anEntry.getKey().toString();
                                        if(!aKey.endsWith(".final")) {
                                            ConfigurationDto config = new ConfigurationDto();
                                            config.setId(aKey);
                                            config.setValue(anEntry.getValue().toString());
                                            boolean anIsValueFinalFlag = false;
                                            String aFinalString = aTemplateProps.getProperty(aKey + ".final");
                                            if(aFinalString != null) {
                                                anIsValueFinalFlag = Boolean.parseBoolean(aFinalString);
                                            }
                                            config.setFinal(anIsValueFinalFlag);
                                            configs.add(config);
                                        }
                                    }
                                    if(configs.size() > 0) {
                                        itsTemplatedUserManagementService.setTemplateConfigurations(templateId, configs);
                                    }
                                }
                                else if(templateType == TemplateDtoType.PRIVILEGE) {
                                    // Privilege files are read differently: every remaining key
                                    // becomes a privilege id with its value as the privilege name,
                                    // and keys ending in .final get no special treatment.
                                    List<PrivilegeDto> aPrivilegesDtoList = new ArrayList<PrivilegeDto>();
                                    for (Enumeration<?> e = aTemplateProps.propertyNames(); e.hasMoreElements();) {
                                        String anId = (String) e.nextElement();
                                        PrivilegeDto aPrivilegeDto = new PrivilegeDto();
                                        aPrivilegeDto.setId(anId);
                                        aPrivilegeDto.setName(aTemplateProps.getProperty(anId));
                                        aPrivilegesDtoList.add(aPrivilegeDto);
                                    }
                                    if(aPrivilegesDtoList.size() > 0) {
                                        itsTemplatedUserManagementService.setTemplatePrivileges(templateId, aPrivilegesDtoList);
                                    }
                                }
                            }
                        }
                        else {
                            // A missing file ends the loop at once: files before it stay imported,
                            // files after it are not read, and this error takes the place of any
                            // warning about failed types.
                            aMessage = "Selected file is not available " + file.getAbsolutePath();
                            aMessageTitle = "Import Error";
                            aMessageType = JOptionPane.ERROR_MESSAGE;
                            itsLogger.error(aMessage);
                            break;
                        }
                    }
                    // Lists the files rejected for an unknown type, joined with "; ", for example
                    // "a.tmpl; c.tmpl" when the first and third of three files were rejected; this
                    // warning is shown only if no missing-file error was set.
                    if((failedImportedFiles.size() > 0) && (StringUtils.isNullOrEmpty(aMessage))) {
                        StringBuilder sb = new StringBuilder("The following files were not imported because they don't " +
                                                             "contain a valid template type. ");
                        boolean first = true;
                        for(String fileName : failedImportedFiles) {
                            if(!first) {
                                sb.append("; ");
                            }
                            sb.append(fileName);
                            first = false;
                        }
                        aMessage = sb.toString();
                        aMessageTitle = "Import Warning";
                        aMessageType = JOptionPane.WARNING_MESSAGE;
                        itsLogger.error(aMessage);
                    }
                    else {
                        // Success is reported only when no file failed and no error was set.
                        if((failedImportedFiles.size() == 0) && (StringUtils.isNullOrEmpty(aMessage))) {
                            aMessage = "Successfully imported the templates";
                            aMessageTitle = "Information";
                            aMessageType = JOptionPane.INFORMATION_MESSAGE;
                        }
                    }
                }
                catch (Exception x) {
                    // Any exception, such as a failed read or a service error, replaces the
                    // message with a generic error; templates created before it are not removed.
                    aMessage = "Error while importing the templates";
                    aMessageTitle = "Import Error";
                    aMessageType = JOptionPane.ERROR_MESSAGE;
                    itsLogger.error(aMessage, x);
                }
                // Errors were already logged where they were set, so only information and warning
                // messages are logged here before the dialog is shown.
                if(!StringUtils.isNullOrEmpty(aMessage)) {
                    if(aMessageType == JOptionPane.INFORMATION_MESSAGE) {
                        itsLogger.info(aMessage);
                    }
                    else if(aMessageType != JOptionPane.ERROR_MESSAGE) {
                        itsLogger.warn(aMessage);
                    }
                    JOptionPane.showMessageDialog(itsAppWindow,
                                                  aMessage,
                                                  aMessageTitle,
                                                  aMessageType);
                }
            }
        }
        else {//=========================Preference Template=================================//
            // Single preference-template import: one file only, and its type must be PREFERENCE.
            JFileChooser aFileChooser = new JFileChooser();
            aFileChooser.setDialogTitle("Select a preference template file to import.");
            aFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            aFileChooser.setMultiSelectionEnabled(false);
            aFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            int aSelectedOption = aFileChooser.showOpenDialog(itsAppWindow);
            if(aSelectedOption == JFileChooser.APPROVE_OPTION) {
                String aMessage = "";
                String aMessageTitle = "Information";
                int aMessageType = JOptionPane.INFORMATION_MESSAGE;
                File aFile = aFileChooser.getSelectedFile();
                String aFilePath = aFile.getAbsolutePath();
                try {
                    if(aFile.exists()) {
                        Properties importedProps = new Properties();
                        try (FileInputStream fileInputStream = new FileInputStream(aFilePath)) {
                            importedProps.load(fileInputStream);
                        }

                        // An absent or unknown type leaves templateType null, which fails the
                        // PREFERENCE check below and puts the raw type text in the error.
                        String templateTypeStr = (String)importedProps.remove("Template.Type");
                        TemplateDtoType templateType = null;
                        try {
                            templateType = TemplateDtoType.valueOf(templateTypeStr);
                        }
                        catch (Exception e) {
                            itsLogger.error("Unknown Template type: " + templateTypeStr, e);
                        }

                        // Any type other than PREFERENCE, null included, stops the import before
                        // anything is created.
                        if(templateType != TemplateDtoType.PREFERENCE) {
                            aMessage = "Selected file " + aFilePath +
                                               " is not a preference template. " +
                                               "Template.Type" + " : " + templateTypeStr ;
                            aMessageTitle = "Error";
                            aMessageType = JOptionPane.ERROR_MESSAGE;
                            itsLogger.error(aMessage);
                        }
                        else {
                            String templateDescription = (String)importedProps.remove("Template.Description");
                            // A non-empty supplied name is used as is, without suffixing and
                            // without being added to the existing names; only an empty one falls
                            // back to the file's Template.Name, then to the default, and is then
                            // made unique among preference names.
                            String templateName = itsTemplateNewName;
                            if(StringUtils.isNullOrEmpty(templateName)) {
                                // Read with getProperty before the key is removed below, so the
                                // file's own name is still available here.
                                templateName = importedProps.getProperty("Template.Name");
                                if(StringUtils.isNullOrEmpty(templateName)) {
                                    templateName = DEFAULT_TEMPLATE_NAME;
                                }
                                templateName = validateTemplateName(templateName, itsExistingTemplateNames.get(TemplateDtoType.PREFERENCE));
                            }

                            importedProps.remove("Template.Name");
                            TemplateDto aNewTemplate = new TemplateDto();
                            aNewTemplate.setType(templateType);
                            aNewTemplate.setName(templateName);
                            aNewTemplate.setDescription(templateDescription);

                            // Created before its preferences and its link to the site or group, so
                            // a failure after this point leaves the template in place.
                            int templateId = itsTemplatedUserManagementService.addTemplate(aNewTemplate);
                            aNewTemplate.setId(templateId);
                            itsTemplates.add(aNewTemplate);

                            //Removing duplicates from imported preferences template and add them to new template
                            Map<String, PreferenceDto> prefsAtCurrentLevel = getPreferencesAtCurrentLevel(itsRelativeToGroupId);
                            List<PreferenceDto>  prefsOfNewTemplate = new ArrayList<PreferenceDto>();
                            for (Enumeration<?> e = importedProps.propertyNames(); e.hasMoreElements();) {
                                String key = (String)e.nextElement();
                                if(!key.endsWith(".final")) {
                                    String value = importedProps.getProperty(key);
                                    boolean isValueFinal = false;
                                    String finalString = importedProps.getProperty(key + ".final");
                                    if(finalString != null) {
                                        isValueFinal = Boolean.parseBoolean(finalString);
                                    }
                                    // A non-final entry whose value equals the one already in
                                    // effect at this level is dropped, and any other entry is
                                    // kept. For example, with the level holding a=1: imported a=1
                                    // is dropped, a=1 with a.final=true is kept, and a=2 is kept.
                                    if(!(prefsAtCurrentLevel.containsKey(key) && value.equals(prefsAtCurrentLevel.get(key).getValue()) && !isValueFinal)) {
                                        PreferenceDto pref = new PreferenceDto();
                                        pref.setId(key);
                                        pref.setValue(value);
                                        pref.setFinal(isValueFinal);
                                        prefsOfNewTemplate.add(pref);
                                    }
                                }
                            }
                            // Nothing is stored when every entry was dropped; the template is
                            // still created and linked below.
                            if(prefsOfNewTemplate.size() > 0){
                                itsTemplatedUserManagementService.setTemplatePreferences(templateId, prefsOfNewTemplate);
                            }

                            //Add new template on top of the applied templates list
                            if(itsRelativeToGroupId == -1) {
                                // At site level the list passed for site id 1 holds only the new
                                // template.
                                List<Integer> templateLists = new ArrayList<Integer>();
                                templateLists.add(Integer.valueOf(templateId));
                                itsTemplatedUserManagementService.setSitePreferenceTemplates(1, templateLists);
                            }
                            else {
                                // At group level the new id goes first and the group's current
                                // templates follow in their existing order; for new id 12, [7, 3]
                                // becomes [12, 7, 3].
                                List<Integer> templateLinkList = itsTemplatedUserManagementService.getGroupPreferenceTemplates(itsRelativeToGroupId);
                                List<Integer> templatePriorityList = new ArrayList<Integer>();
                                templatePriorityList.add(Integer.valueOf(templateId));
                                for (Integer linkDto : templateLinkList) {
                                    templatePriorityList.add(linkDto);
                                }
                                itsTemplatedUserManagementService.setGroupPreferenceTemplates(itsRelativeToGroupId, templatePriorityList);
                            }

                            aMessage = "Successfully imported the template";
                            aMessageTitle = "Information";
                            aMessageType = JOptionPane.INFORMATION_MESSAGE;
                        }
                    }
                    else {
                        // Nothing was created, so only the error dialog follows.
                        aMessage = "Selected file is not available " + aFilePath;
                        aMessageTitle = "Error";
                        aMessageType = JOptionPane.ERROR_MESSAGE;
                        itsLogger.error(aMessage);
                    }
                }
                catch (Exception theException) {
                    aMessage = "Error while importing the template";
                    aMessageTitle = "Error";
                    aMessageType = JOptionPane.ERROR_MESSAGE;
                    itsLogger.error(aMessage, theException);
                }
                if(!StringUtils.isNullOrEmpty(aMessage)) {
                    if(aMessageType == JOptionPane.INFORMATION_MESSAGE) {
                        itsLogger.info(aMessage);
                    }
                    else if(aMessageType != JOptionPane.ERROR_MESSAGE) {
                        itsLogger.warn(aMessage);
                    }
                    JOptionPane.showMessageDialog(itsAppWindow,
                                                  aMessage,
                                                  aMessageTitle,
                                                  aMessageType);
                }
            }

        }
    }

    /**
     * Returns the live list, not a copy; it holds templates from every execute call on this
     * instance, including ones whose settings failed to store.
     */
    public List<TemplateDto> getImportedTemplates() {
        return itsTemplates;
    }


    /**
     * Returns templateName unchanged if it is not in allNames; otherwise strips any trailing (n)
     * and appends the smallest positive n not used by a name with the same base. With Foo, Foo(1)
     * and Foo(3) taken, Foo becomes Foo(2), and so does Foo(3). The super-user names are first
     * added into allNames itself, so the caller's set grows, and a null set throws.
     */
    private static String validateTemplateName(String templateName, Set<String> allNames) {
        allNames.addAll(TemplatePanel.itsSuperUserTemplateNames);
        String nonDupName = templateName;
        // A non-empty base followed by (n) at the end, with n a positive integer without leading
        // zeros; a suffix too large for an int makes parseInt throw.
        String pattern = ".+\\([1-9]\\d*\\)$";
        if (allNames.contains(templateName)) {
            String originalName = templateName;
            List<Integer> indexList = new ArrayList<Integer>();
            if (templateName.matches(pattern)) {
                // lastIndexOf splits at the final "(", so A(1)(2) has base A(1) and index 2.
                originalName = templateName.substring(0, templateName.lastIndexOf("("));
                String seqNumStr = templateName.substring(templateName.lastIndexOf("(") + 1, templateName.length() - 1);
                indexList.add(Integer.parseInt(seqNumStr));
            }
            for(String name : allNames) {
                if (name.matches(pattern)) {
                    String aUsedTemplateName = name.substring(0, name.lastIndexOf("("));
                    if(aUsedTemplateName.equals(originalName)) {
                        String indexStr = name.substring(name.lastIndexOf("(") + 1, name.length() - 1);
                        indexList.add(Integer.parseInt(indexStr));
                    }
                }
            }
            int seqNum = 1;
            while (indexList.contains(seqNum)) {
                seqNum++;
            }
            nonDupName = originalName + "(" + seqNum + ")";
        }
        // Results longer than 256 characters, suffix included, are cut to their first 256.
        if(nonDupName.length() > 256) {
            nonDupName = nonDupName.substring(0, 256);
        }
        return nonDupName;
    }


    /**
     * When need to import Template At Local level, we should which preference value are duplicate with current local preferences
     * @param theID for Site Level. theId == -1; otherwise, the id of group
     * @return map the key is preference id, and the value is PreferenceDto of current preverence
     */
    private Map<String, PreferenceDto> getPreferencesAtCurrentLevel(int theID) {
        Map<String, PreferenceDto> aPrefsAtCurtentLevel = new HashMap<String, PreferenceDto>();
        List<PreferenceDto> aPreferenceDtoList = null;
        // -1 selects the site, read as its proposed preferences for site id 1 with an empty list
        // of template ids; any other value is taken as a group id.
        if (theID == -1) {
            aPreferenceDtoList = itsTemplatedUserManagementService.getProposedSitePreferences(1, new ArrayList<Integer>(0));
        }
        else {
            aPreferenceDtoList = itsTemplatedUserManagementService.getGroupPreferences(theID);
        }
        // A null list gives an empty map, so no imported entry counts as a duplicate; if two
        // entries share an id, the later one wins.
        if(aPreferenceDtoList != null) {
            for(PreferenceDto pref : aPreferenceDtoList) {
                aPrefsAtCurtentLevel.put(pref.getId(), pref);
            }
        }
        return aPrefsAtCurtentLevel;
    }



}
