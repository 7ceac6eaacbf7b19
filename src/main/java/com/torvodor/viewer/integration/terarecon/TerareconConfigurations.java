/*
 * Holds the TeraRecon integration settings, read once from the authentication data's
 * application-other string, and tracks the external viewer processes launched per study. The
 * constructor parses that string into a key-to-value map, and the getters read it with the keys of
 * the Configurations enum. The two XML getters turn bare file names into paths under the folder
 * above the executable's bin folder. getTerareconModules reads the workflow settings XML to list
 * workflow names for a modality. addProcesss, closeInstance and closeAllInstances share one
 * process map guarded by its own lock.
 */
package com.torvodor.viewer.integration.terarecon;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.presentation.hangingprotocol.model.TerareconStudySettings;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.service.ViewerApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TerareconConfigurations
{
    private static final Logger logger = Logger.getLogger(TerareconConfigurations.class);

    /**
     * Filled only by the constructor; keys are the Configurations strings, for example "ExePath",
     * and a later duplicate key overwrites an earlier one.
     */
    private Map<String, String> configurationMap = new HashMap<String, String>();

    /**
     * Replaceable through setTerareconAuthData; the user name and password getters read whatever
     * is current and return null if it was set to null.
     */
    private AuthData authData;

    /**
     * Maps study instance UID to launched process; every access locks on this map, and adding a
     * process for a UID replaces any earlier entry for it.
     */
    private final Map<String, Process> processMap = new HashMap<String, Process>();

    /**
     * Holds the singleton instance of the Terarecon configurations. Lazily loaded.
     */
    private static class TerareconSingletonHolder
    {
        /**
         * Built on the first call to getInstance through the JVM's class initialisation; if the
         * constructor throws, that call fails with ExceptionInInitializerError and later calls
         * with NoClassDefFoundError.
         */
        private static final TerareconConfigurations terareconConfigurations = new TerareconConfigurations();
    }

    /**
     * Constructor for the singleton class
     */
    private TerareconConfigurations()
    {
        authData = AuthManager.getAuthData(ViewerApplication.getServerRootURL(), "TeraRecon", "TeraRecon");

        if (authData == null)
        {
            // Fails construction, and so the singleton, when no TeraRecon credentials are found
            // for the server root URL.
            throw new NullPointerException("Authentication data is null");
        }

        String applicationOther = authData.getApplicationOther();

        if (!StringUtils.isNullOrEmpty(applicationOther))
        {
            String[] terareconInformation = applicationOther.split(";");

            String[] terareconConfig;

            for (String string : terareconInformation)
            {
                terareconConfig = string.split("=");

                if (terareconConfig.length > 1)
                {
                    configurationMap.put(terareconConfig[0], terareconConfig[1]);
                }
            }
        }
    }

    public static TerareconConfigurations getInstance()
    {
        return TerareconSingletonHolder.terareconConfigurations;
    }

    public String getTerareconServerIP()
    {
        return configurationMap.get(Configurations.SERVER.getString());
    }

    public String getSourceAe()
    {
        return configurationMap.get(Configurations.SOURCEAE.getString());
    }

    public String getSourceHost()
    {
        return configurationMap.get(Configurations.SOURCEHOST.getString());
    }

    public String getSourceIp()
    {
        return configurationMap.get(Configurations.SOURCEIP.getString());
    }

    public String getSourcePort()
    {
        return configurationMap.get(Configurations.SOURCEPORT.getString());
    }

    public String getExePath()
    {
        return configurationMap.get(Configurations.EXEPATH.getString());
    }

    public String getWorkflowsettingXML()
    {
        String workflowSettingPath = configurationMap.get(Configurations.WORKFLOWSETTINGXML.getString());

        if (!StringUtils.isNullOrEmpty(workflowSettingPath))
        {
            // A value containing a backslash is taken as a full path; otherwise it is treated as a
            // file name in the Workflow folder, and getPath may then return null.
            return workflowSettingPath.contains("\\") ? workflowSettingPath : getPath("Workflow", workflowSettingPath);
        }

        return workflowSettingPath;
    }

    public String getCustomColorXML()
    {
        String customColorPath = configurationMap.get(Configurations.CUSTOMCOLORXML.getString());

        if (!StringUtils.isNullOrEmpty(customColorPath))
        {
            return customColorPath.contains("\\") ? customColorPath : getPath("ColorScheme", customColorPath);
        }

        return customColorPath;
    }

    /**
     * Uses the text before the first "bin" of the lowercased executable path, so
     * "C:\AQi\bin\AQi.exe" with "ColorScheme" and "x.xml" gives "c:\aqi\ColorScheme\x.xml"; only
     * the executable part is lowercased.
     */
    private String getPath(String parentFolder, String fileName)
    {
        String exepath = configurationMap.get(Configurations.EXEPATH.getString());

        if (!StringUtils.isNullOrEmpty(exepath))
        {
            String aQiPath = exepath.toLowerCase().split("bin")[0];
            return aQiPath + parentFolder + "\\" + fileName;
        }

        logger.warn("terarecon viewer path is null or not defined in external app for color scheme xml");

        return null;
    }

    /**
     * Checks every Configurations key in declaration order and throws on the first whose value is
     * missing or empty, so each call reports only one missing key.
     */
    public void validateTerareconConfiguration()
    {
        Configurations[] config = Configurations.values();

        for (Configurations configurations : config)
        {
            if (StringUtils.isNullOrEmpty(configurationMap.get(configurations.getString())))
            {
                throw new IllegalArgumentException("Terarecon configuration missing - " + configurations.getString());
            }
        }
    }

    /**
     * Each constant's string is the exact key expected in the application-other string, matched
     * case-sensitively by the HashMap.
     */
    public enum Configurations
    {
        SERVER("Server"), SOURCEAE("SourceAe"), SOURCEHOST("SourceHost"), SOURCEIP("SourceIp"), SOURCEPORT("SourcePort"),
        EXEPATH("ExePath"), WORKFLOWSETTINGXML("WorkflowsettingXML"), CUSTOMCOLORXML("CustomColorXML");

        String configuration;

        private Configurations(String configuration)
        {
            this.configuration = configuration;
        }

        public String getString()
        {
            return configuration;
        }
    }

    public AuthData getTerareconAuthData()
    {
        return authData;
    }

    public void setTerareconAuthData(AuthData authData)
    {
        this.authData = authData;
    }

    public String getUserName()
    {
        return authData != null ? authData.getUserName() : null;
    }

    public String getPassword()
    {
        return authData != null ? authData.getPassword() : null;
    }

    /**
     * Modules set on the study settings take precedence; otherwise the workflow settings XML is
     * searched for Modality elements whose Name matches the study modality ignoring case, and the
     * Name of every Workflow under them is collected. The result is sorted, and falls back to the
     * single module "VolBrowse" when nothing is found or any step throws.
     */
    public String[] getTerareconModules(TerareconStudySettings terareconStudySettings)
    {
        String[] modules = null;

        List<String> moduleList = new ArrayList<String>();

        if (terareconStudySettings.getModules() != null && !terareconStudySettings.getModules().isEmpty())
        {
            moduleList.addAll(terareconStudySettings.getModules());
        }
        else
        {
            try
            {
                String workflowsettingXML = getWorkflowsettingXML();

                if (StringUtils.isNullOrEmpty(workflowsettingXML))
                {
                    // Thrown only to reach the catch below, which logs it and uses the "VolBrowse"
                    // default.
                    throw new NullPointerException("workflow setting xml path has not been specified in external app");
                }

                String xml = new String(Files.readAllBytes(Paths.get(workflowsettingXML)), StandardCharsets.UTF_8);

                Document document = XMLUtils.getDocument(xml);

                Element rootElement = document.getDocumentElement();

                Element[] modalityElements = XMLUtils.getAllChildElementNamed(rootElement, "Modality", true);

                for (Element modalityElement : modalityElements)
                {
                    // A null modality from the settings throws here and is handled by the same
                    // fallback.
                    if (terareconStudySettings.getModality().equalsIgnoreCase(modalityElement.getAttribute("Name")))
                    {
                        Element[] workflowElements = XMLUtils.getAllChildElementNamed(modalityElement, "Workflow", true);

                        for (Element workflowElement : workflowElements)
                        {
                            String wname = workflowElement.getAttribute("Name");

                            if (!StringUtils.isNullOrEmpty(wname))
                            {
                                moduleList.add(wname);
                            }
                        }
                    }
                }

                if (moduleList.isEmpty())
                {
                    logger.warn("the expected workflow attribute 'name' are defined in xml");
                    moduleList.add("VolBrowse");
                }

            }
            catch (Exception exception)
            {
                logger.error("Error occurred while getting the workflow name: ", exception);
                moduleList.add("VolBrowse");
            }
        }

        Collections.sort(moduleList);

        modules = moduleList.toArray(new String[0]);

        return modules;
    }

    /**
     * Copies the study's identifying fields into a new event; a null study yields a new event with
     * nothing copied.
     */
    public TorvodorEventData getTorvodorEventData(Study study)
    {
        TorvodorEventData anEventData = new TorvodorEventData();

        if (study != null)
        {
            anEventData.setAccessionNumber(study.getAccessionNumber());
            anEventData.setPatientID(study.getPatientID());
            anEventData.setPatientName(study.getPatientName());
            anEventData.setPtIDIssuer(study.getPtIDIssuer());
            anEventData.setStudyInstanceUID(study.getStudyInstanceUID());
        }

        return anEventData;
    }

    public void addProcesss(String studyInstanceUID, Process aqiProcess)
    {
        synchronized (processMap)
        {
            processMap.put(studyInstanceUID, aqiProcess);
        }
    }

    /**
     * Removes the entry before destroying it, so the UID is forgotten even if destroy throws; an
     * unknown UID does nothing.
     */
    public void closeInstance(String studyInstanceUID)
    {
        try
        {
            synchronized (processMap)
            {
                Process process = processMap.remove(studyInstanceUID);

                if (process != null)
                {
                    process.destroy();
                }
            }
        }
        catch (Exception exception)
        {
            logger.error("Error occurred while destroying AQi.exe process", exception);
        }
    }

    /**
     * Holds the map lock for the whole pass and removes each entry on both the normal and the
     * exception path, so the map is empty afterwards even if some destroy calls fail.
     */
    public void closeAllInstances()
    {
        synchronized (processMap)
        {
            Iterator<Map.Entry<String, Process>> processIterator = processMap.entrySet().iterator();

            while (processIterator.hasNext())
            {
                Map.Entry<String, Process> entry = processIterator.next();

                Process process = entry.getValue();

                try
                {
                    if (process != null)
                    {
                        process.destroy();
                    }

                    processIterator.remove();
                }
                catch (Exception exception)
                {
                    processIterator.remove();

                    logger.error("Error occurred while destroying AQi.exe process", exception);
                }
            }

        }
    }
}
