/*
 * Stand-in for the PACS server, which can't be had here: its embedded-viewer servlets, the ones
 * the viewer launch service (com.zennerel.pacs.viewer.launch.service) sends its requests to.
 * EmbeddedViewerServletJCE, asked by a logged-in user to launch the viewer with the parameters of
 * its query, encrypts them (with viewerVersionOnServer, the version of standin.properties, and the
 * user's LoginID) with the server's key (made at its first launch and kept, as the launch service
 * keeps the key it fetched for each server) and redirects to the launch service on this
 * machine (the port of its ViewerLaunchService.properties, else 12001) with redirectedByServer,
 * serverURL, auth, iv and, as the launch's original auth, auth2 and iv2; asked with fetchKey=true
 * and the auth of a launch it made, it answers "key=...&algorithm=..." (the serialized key in
 * Base64, URL encoded), which the launch service decrypts auth with. ViewerLaunchServiceServlet
 * answers a plain page with the message the launch service sends back to the server.
 */
package stubs.pacs;

import com.torvodor.util.Base64;
import com.torvodor.util.SymmetricKeyProcesses;
import com.zennerel.pacs.viewer.launch.service.ViewerLaunchServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInEmbeddedViewer {

    static final String JCE_PATH = "/servlet/com.torvodor.security.EmbeddedViewerServletJCE";

    static final String MESSAGE_PATH = "/servlet/com.torvodor.servlet.integration.ViewerLaunchServiceServlet";

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    /** The keys of the launches made: the launch's auth to its key. */
    private static final Map<String, Key> itsKeys = new ConcurrentHashMap<String, Key>();

    /** The server's key, made at its first launch. */
    private static Key itsKey;

    private static synchronized Key key() throws GeneralSecurityException {
        if (itsKey == null) {
            itsKey = KeyGenerator.getInstance("AES").generateKey();
        }
        return itsKey;
    }

    static boolean answers(String theTarget) {
        return JCE_PATH.equals(theTarget) || MESSAGE_PATH.equals(theTarget);
    }

    static void answer(String theTarget, HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        theResponse.setContentType("text/plain; charset=UTF-8");
        if (MESSAGE_PATH.equals(theTarget)) {
            theResponse.setContentType("text/html; charset=UTF-8");
            theResponse.getWriter().print("<html><body><h3>Viewer Launch Service</h3><p>"
                + String.valueOf(theRequest.getParameter("message")).replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
        } else if ("true".equals(theRequest.getParameter("fetchKey"))) {
            Key aKey = theRequest.getParameter("auth") == null ? null : itsKeys.get(theRequest.getParameter("auth"));
            if (aKey == null) {
                theResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
                theResponse.getWriter().print("No launch of this server has that auth.");
                return;
            }
            ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
            try (ObjectOutputStream anOutput = new ObjectOutputStream(aBytes)) {
                anOutput.writeObject(aKey);
            }
            theResponse.getWriter().print("key=" + SymmetricKeyProcesses.encode(Base64.encode(aBytes.toByteArray()))
                + "&algorithm=" + SymmetricKeyProcesses.encode(ALGORITHM));
        } else {
            launch(theRequest, theResponse);
        }
    }

    private static void launch(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aLogin = StandInPacsServer.authenticatedUser(theRequest);
        if (aLogin == null) {
            theResponse.setHeader("WWW-Authenticate", "Basic realm=\"PACS\"");
            theResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String aParameters = (theRequest.getQueryString() == null ? "" : theRequest.getQueryString() + "&")
            + "viewerVersionOnServer=" + SymmetricKeyProcesses.encode(StandInData.properties("standin.properties").getProperty("viewerVersion"))
            + "&LoginID=" + SymmetricKeyProcesses.encode(aLogin);
        String anAuth;
        String anIV;
        try {
            Key aKey = key();
            byte[] anIVBytes = new byte[16];
            new SecureRandom().nextBytes(anIVBytes);
            Cipher aCipher = Cipher.getInstance(ALGORITHM);
            aCipher.init(Cipher.ENCRYPT_MODE, aKey, new IvParameterSpec(anIVBytes));
            anAuth = Base64.encode(aCipher.doFinal(aParameters.getBytes(StandardCharsets.UTF_8)));
            anIV = Base64.encode(anIVBytes);
            itsKeys.put(anAuth, aKey);
        } catch (GeneralSecurityException anException) {
            throw new IOException(anException);
        }
        String aServerURL = theRequest.getScheme() + "://" + theRequest.getServerName() + ":" + theRequest.getServerPort();
        theResponse.sendRedirect("http://localhost:" + ViewerLaunchServiceUtils.getServicePort() + JCE_PATH
            + "?redirectedByServer=true&serverURL=" + SymmetricKeyProcesses.encode(aServerURL)
            + "&auth=" + SymmetricKeyProcesses.encode(anAuth) + "&iv=" + SymmetricKeyProcesses.encode(anIV)
            + "&auth2=" + SymmetricKeyProcesses.encode(anAuth) + "&iv2=" + SymmetricKeyProcesses.encode(anIV));
    }
}
