package stubs.pacs;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.service.ViewerApplication;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

/**
 * The stand-in PACS server of a test: started on a free port of localhost before it, with the
 * cookie handler that keeps a log-in as the viewer's does, and stopped after it.
 */
public class StandInServerRule extends ExternalResource {

    private StandInPacsServer itsServer;

    private String itsServerURL;

    @Override
    protected void before() throws Throwable {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        itsServer = new StandInPacsServer(aPort);
        itsServer.start();
        itsServerURL = "http://localhost:" + aPort + "/";
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @Override
    protected void after() {
        itsServer.stop();
    }

    /**
     * @return the server's root URL, "http://localhost:<port>/".
     */
    public String getServerURL() {
        return itsServerURL;
    }

    /**
     * @return the folder of the study's DICOM files in the server's store.
     */
    public File studyFolder(String theStudyInstanceUID) {
        return StandInStudyFiles.current().studyFolder(theStudyInstanceUID);
    }

    /**
     * Logs theUser in as the viewer's start does: the log-in, the server's root URL and the user's preferences.
     */
    public void startViewerAs(String theUser, String thePassword) throws Exception {
        if (!AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, theUser, thePassword)) {
            throw new AssertionError("log-in of " + theUser);
        }
        ViewerApplication.setServerRootURL(itsServerURL);
        PreferenceManager.getInstance().loadPreferences(itsServerURL, theUser);
    }
}
