/*
 * Stand-in for the PACS server, which can't be had here: the authentication data servlets of the
 * outside applications (servlet/com.torvodor.servlet.authentication.GetAuthData and SetAuthData).
 * GetAuthData answers an application type's settings of authData.properties as response headers,
 * with the token of the user's credentials that SetAuthData saved (kept while the server runs);
 * an unknown type is answered with an error header. The server (StandInPacsServer) dispatches
 * the servlets' paths here.
 */
package stubs.pacs;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInAuthData {

    public static final String GET_PATH = "/servlet/com.torvodor.servlet.authentication.GetAuthData";
    public static final String SET_PATH = "/servlet/com.torvodor.servlet.authentication.SetAuthData";

    private static final String[] HEADERS = {"application-name", "application-server", "application-savepasswd", "application-other"};

    /** The saved tokens by user and application type ("login type"). */
    private static final Map<String, String> itsTokens = new ConcurrentHashMap<String, String>();

    public static void answer(String theTarget, HttpServletRequest theRequest, HttpServletResponse theResponse, String theUser) throws IOException {
        String aType = theRequest.getParameter("applicationType");
        theResponse.setContentType("text/plain");
        if (SET_PATH.equals(theTarget)) {
            String aToken = theRequest.getParameter("auth");
            if (aType != null && aToken != null) {
                itsTokens.put(theUser + " " + aType, URLEncoder.encode(aToken, "UTF-8"));
            }
            return;
        }
        Properties aData = StandInData.properties("authData.properties");
        if (aType == null || aData.getProperty(aType + ".application-name") == null) {
            theResponse.setHeader("error", "No authentication data for application type " + aType);
            return;
        }
        for (String aHeader : HEADERS) {
            String aValue = aData.getProperty(aType + "." + aHeader);
            if (aValue != null && !aValue.isEmpty()) {
                // {standInServer}: this server's address, where its stand-ins of outside web applications answer
                theResponse.setHeader(aHeader, aValue.replace("{standInServer}", theRequest.getScheme() + "://" + theRequest.getServerName() + ":" + theRequest.getServerPort()));
            }
        }
        String aToken = itsTokens.get(theUser + " " + aType);
        if (aToken != null) {
            theResponse.setHeader("token", aToken);
        }
    }
}
