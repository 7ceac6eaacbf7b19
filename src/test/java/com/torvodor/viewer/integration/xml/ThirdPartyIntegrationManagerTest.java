package com.torvodor.viewer.integration.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * The user's XML integration as the study context publisher reads it from the server, and the
 * log-in context published to its dictation application as the external apps log-in manager does;
 * the status files that the dictation response handler takes from an application's input folder.
 */
public class ThirdPartyIntegrationManagerTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void loginContextIsWrittenForTheUsersApplication() throws Exception
    {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        StudyLocator aLocator = new StudyLocator(aServerURL, "radiologist", "radiologist1");
        StudyContextPublisher aPublisher = StudyContextPublisher.getInstance();
        assertTrue(aPublisher.isViewerXMLConfigured(aLocator, "radiologist"));
        ThirdPartyIntegrationManager aManager = aPublisher.getThirdPartyConfiguration(aLocator, "radiologist");
        assertEquals("[RIS]", aManager.getApplications().keySet().toString());
        // the application's output path as the server's configuration names it
        File anOutput = new File("/tmp/standin-xml-integration/RIS/context.xml");
        anOutput.delete();

        aManager.publishContext("Login", aServerURL, false, null);

        String aContext = new String(Files.readAllBytes(anOutput.toPath()), StandardCharsets.UTF_8);
        assertTrue(aContext, aContext.contains("action=\"Login\"") && aContext.contains("user=\"radiologist\""));
    }

    @Test
    public void statusFolderScanTakesOnlyTheApplicationsFiles() throws Exception
    {
        for (String aName : new String[] { "RPT1.xml", "old_RPT2.xml", "RPT3.xml.bak" })
        {
            itsFolder.newFile(aName);
        }

        String[] aNames = itsFolder.getRoot().list(new DictationResponseHandler.InputXMLFilter("RPT*.xml"));

        assertEquals("[RPT1.xml]", Arrays.toString(aNames));
    }
}
