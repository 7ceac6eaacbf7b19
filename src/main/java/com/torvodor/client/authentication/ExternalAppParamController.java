/*
 * Builds the query string that launches an external application for one study, filling configured
 * placeholders with study, user, server and machine values. A controller is made either from a
 * host URL and a study UID, which triggers a study lookup to fill patient ID, issuer and accession
 * number, or from an already loaded Study. getUrlData walks the semicolon-separated key=value
 * configuration held in the AuthData, resolves each {$name} or {$name:translation} value through
 * parseArgument and URL-encodes it. While doing so it records the query host, scheme and server
 * host for the getters and may set a configuration error message that callers read afterwards.
 */
package com.torvodor.client.authentication;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.IntegrationActionPlaceholderTranslation;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.workflow.LoadExamUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Controller for URL for ICA and other external applications.
 */
public class ExternalAppParamController
{
    /**
     * Placeholder names below are matched case-insensitively against the text inside {$...};
     * QUERY_HOST is instead a case-sensitive prefix of a whole configuration entry, which is kept
     * out of the query string.
     */
    private static final String QUERY_HOST           = "QueryHost";
    private static final String STUDY_HOLDER         = "studyInstanceUID";
    private static final String PID_HOLDER           = "patientID";
    private static final String PTIDISSUER_HOLDER    = "ptIdIssuer";
    private static final String ACC_HOLDER           = "accessionNumber";
    private static final String USER_HOLDER          = "user";
    private static final String SERVER_HOLDER        = "server";
    private static final String CLOSEST_SERVER_HOLDER = "ClosestServer";
    private static final String USER_NO_DOMAIN_HOLDER= "userNoDomain";
    private static final String IP_HOLDER            = "ip";
    private static final String DOMAIN_HOLDER        = "domain";
    private static final String USER_FIRST_GROUP_HOLDER = "userFirstGroup";
    private static final String SECURITY_ID_HOLDER   = "securityId";
    private static final String CURRENT_TIME_STAMP_HOLDER= "currentTimeStamp";

    private String studyInstanceUID;
    private String patientID;
    private String ptIdIssuer;
    private String accessionNumber;
    /**
     * Server root used for the user, group, security id and translation lookups made while
     * resolving placeholders.
     */
    private String hostURL;
    // scheme like http/https.
    private String iCAScheme;
    // ICA server host.
    private String iCAServerHost;
    // query host / ICA
    private String queryHost;
    /**
     * Set by getUrlData when an entry has no '='; getUrlData never resets it, so once set it stays
     * set for later calls on the same controller.
     */
    private String   configError;

    private static Logger logger = Logger.getLogger(ExternalAppParamController.class);

    /**
     * Fields start empty, with an http scheme, so a failed study lookup leaves empty strings
     * rather than nulls.
     */
    public ExternalAppParamController(String theHostURL, String theStudyInstanceUID)
    {
    	studyInstanceUID = "";
    	patientID = "";
    	ptIdIssuer = "";
    	accessionNumber = "";
    	hostURL = "";
    	iCAScheme = "http";
    	iCAServerHost = "";
    	queryHost = "";
    	configError = "";
        studyInstanceUID = theStudyInstanceUID;
        // The lookup runs before hostURL is assigned, so it is given the argument rather than the
        // still-empty field.
        getStudy(theHostURL, theStudyInstanceUID);
        hostURL = theHostURL;
    }

    /**
     * Takes the identifiers straight from the given study without any server lookup and uses the
     * application's server root as the host URL.
     */
    public ExternalAppParamController(Study theStudy)
    {
    	studyInstanceUID = "";
    	patientID = "";
    	ptIdIssuer = "";
    	accessionNumber = "";
    	hostURL = "";
    	iCAScheme = "http";
    	iCAServerHost = "";
    	queryHost = "";
    	configError = "";
        this.patientID = theStudy.getPatientID();
        this.ptIdIssuer = theStudy.getPtIDIssuer();
        this.accessionNumber = theStudy.getAccessionNumber();
        this.studyInstanceUID = theStudy.getStudyInstanceUID();
        this.hostURL = ViewerApplication.getServerRootURL();
    }

    /**
     * Example: "QueryHost=h1;pid={$patientID};scheme=https" sets queryHost to "h1", sets iCAScheme
     * to "https" and returns "?pid=" plus the encoded patient ID, then "&scheme=https". An entry
     * lacking '=' clears everything built so far, stops the loop and returns an empty string with
     * configError set; any QueryHost value read before it is kept.
     */
    public String getUrlData(AuthData theAuthData) throws UnknownHostException, MalformedURLException, UnsupportedEncodingException
    {
        StringBuilder queryData  = new StringBuilder();
        String appOther = theAuthData.getApplicationOther();
        // An empty configuration splits into one empty entry, which has no '=' and so produces the
        // configuration error; doubled semicolons do the same, while a trailing one is dropped by
        // split.
        String[] otherDatas = appOther.split(";");
        boolean isFirst = true;

        for(String eachOtherData : otherDatas)
        {
            int index = eachOtherData.indexOf("=");
            if ( index == -1 )
            {
                configError = "Invalid configuration\n";
                queryData.setLength(0);
                break;
            }

            // Any entry that merely begins with QueryHost counts here; its value is used raw,
            // without placeholder parsing or encoding.
            if ( eachOtherData.startsWith(QUERY_HOST) )
            {
                queryHost = eachOtherData.substring(index+1);
            }
            else
            {
                // isFirst flips on the first entry actually appended, so a leading QueryHost entry
                // still lets the next entry start with '?'.
                if ( isFirst )
                {
                    queryData.append("?");
                    isFirst = false;
                }
                else
                {
                    queryData.append("&");
                }

                // The key keeps its '=' and is appended unencoded; only the value is URL-encoded.
                String key = eachOtherData.substring(0, index+1);
                queryData.append( key );
                // The value is everything after the first '=', so any further '=' characters stay
                // in it.
                String value = eachOtherData.substring(index+1);
                // If placeholder in configuration.
                if ( value.startsWith("{$") && value.endsWith("}") )
                {
                    // Strips the "{$" and "}", so "{$user}" passes "user" to parseArgument; a
                    // value that starts with "{$" but does not end with "}" is kept literally.
                    value = parseArgument(value.substring(2, value.length()-1), theAuthData);
                }

                // Both are captured after placeholder resolution but before encoding, so the
                // getters return raw values while the query carries encoded ones.
                if ( "serverHost=".equalsIgnoreCase(key) )
                {
                	iCAServerHost = value;
                }
                else if ( "scheme=".equalsIgnoreCase(key) )
                {
                	iCAScheme = value;
                }

                // URLEncoder uses form encoding, so spaces become '+'.
                queryData.append( URLEncoder.encode(value, "UTF-8") );
            }
        }

        return queryData.toString();
    }

    /**
     * Copies patient ID, issuer and accession number from the study loaded for the authenticated
     * user. An empty UID, a missing study or any exception is only logged, leaving those fields
     * empty. The finally block frees the StudyInfo whenever one was obtained, including after a
     * failure while copying.
     */
    private void getStudy(String theUrl,
                          String theStudyInstanceUID)
    {
        StudyInfo aStudyInfo = null;
        try
        {
            StudyLocator aStudyLocator = new StudyLocator(theUrl, AuthenticationUtils.getAuthenticatedUserName(theUrl), "");
            if (!StringUtils.isNullOrEmpty(theStudyInstanceUID))
            {
                aStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
            }
            if (aStudyInfo != null && aStudyInfo.getStudy() != null)
            {
                Study aStudy =  aStudyInfo.getStudy();
                this.patientID = aStudy.getPatientID();
                this.ptIdIssuer = aStudy.getPtIDIssuer();
                this.accessionNumber = aStudy.getAccessionNumber();
            }
            else
            {
                logger.error("Unable to get study data");
            }
        } catch (Exception ex) {
            logger.error("Error while getting study data: " + ex.getMessage(), ex);
        } finally {
            if(aStudyInfo!=null)
                aStudyInfo.freeInstance();
        }
    }

    /**
     * Resolves one placeholder name, optionally followed by ':' and a translation name; an unknown
     * name gives an empty string. Exceptions from the local address lookup and from the
     * integration service calls propagate to getUrlData, while errors from the group query are
     * swallowed.
     */
    private String parseArgument(String theStr, AuthData theAuthData) throws UnknownHostException, MalformedURLException
    {
        String aValue = "";

    	String aTrimmedArg = theStr;
    	String aTranslation = null;
    	// "placeholder:translation" form.
    	if(theStr.indexOf(':')>=0)
    	{
    		String[] aTokens = theStr.split(":");
    		if(aTokens!=null && aTokens.length>1)
			{
				aTrimmedArg = aTokens[0];
				aTranslation = aTokens[1];
			}
    	}
        if ( SERVER_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            // Falls back to the preference server name when the AuthData server is null or empty.
            aValue = theAuthData.getServer();
            if(StringUtils.isNullOrEmpty(aValue))
            {
            	aValue = PreferenceManager.getInstance().getServerName();
            }
        }
        else if ( CLOSEST_SERVER_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
        	// Uses the host of the first closest server's URL; with no usable first entry it falls
        	// back exactly like the server placeholder.
        	List<ServerInfo> aClosestServer = ClosestServerManager.getInstance().getClosestServerInfo();
        	if(aClosestServer!=null && !aClosestServer.isEmpty() && aClosestServer.get(0)!=null && aClosestServer.get(0).getURL()!=null)
        	{
        		aValue = aClosestServer.get(0).getURL().getHost();
        	}
        	else // fall back to server
        	{
        	 aValue = theAuthData.getServer();
	            if(StringUtils.isNullOrEmpty(aValue))
	            {
	            	aValue = PreferenceManager.getInstance().getServerName();
	            }
        	}
        }
        else if ( STUDY_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = studyInstanceUID;
        }
        else if ( PTIDISSUER_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = ptIdIssuer;
        }
        else if ( PID_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = patientID;
        }
        else if ( ACC_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = accessionNumber;
        }
        else if ( USER_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = AuthenticationUtils.getAuthenticatedUserName(hostURL);
        }
        else if ( USER_NO_DOMAIN_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            // Keeps the text before the first '@', so "abc@dom" gives "abc"; a name without '@' is
            // returned whole.
            aValue = AuthenticationUtils.getAuthenticatedUserName(hostURL);
            if(aValue.indexOf('@') >= 0)
    		{
    			String[] aSplit = aValue.split("@");
    			if(aSplit != null && aSplit.length > 0)
    				aValue = aSplit[0]; // get the part before '@'
    		}
        }
        else if ( IP_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            InetAddress anAddress;
            // A failure to resolve the local host throws UnknownHostException out of getUrlData.
            anAddress = InetAddress.getLocalHost();
            aValue    = anAddress.getHostAddress();
        }
        else if ( DOMAIN_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            // Takes the second '@'-separated part, so "abc@dom" gives "dom"; a name without '@',
            // or with nothing after it, leaves the value empty.
            String aUserName = AuthenticationUtils.getAuthenticatedUserName(hostURL);
            if ( aUserName.indexOf('@') >= 0 )
            {
                String[] aSplit = aUserName.split("@");
                if ( aSplit != null && aSplit.length > 1 )
                {
                    aValue = aSplit[1];
                }
            }
        }
        else if ( USER_FIRST_GROUP_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            // Name of the first group returned for the current user; errors from the group query
            // leave the value empty.
            AccessControlServiceClient anAccessControlService = WebServiceClientCache.getInstance().getAccessControlServiceClient(hostURL);

            try
            {
                List<GroupWS> aGroupList = anAccessControlService.getGroupsForCurrentUser();
                if ( aGroupList != null && aGroupList.size() > 0 )
                {
                    aValue = aGroupList.get(0).getName();
                }
            }
            catch (Exception theEx)
            {
                // Do nothing.
            }
        }
        else if ( SECURITY_ID_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            // Each securityId placeholder makes its own service call.
            IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient(hostURL);
            aValue = anIntegrationService.createIntegrationSecurityId();
        }
        else if ( CURRENT_TIME_STAMP_HOLDER.equalsIgnoreCase(aTrimmedArg) )
        {
            aValue = getCurrentTimestamp();
        }

        // A row whose from-value equals the resolved value, compared case-sensitively, wins and
        // ends the scan; a "*" row supplies the default, and with neither the value becomes empty.
        // A to-value of "*" keeps the resolved value. Example: rows "*"→"*" and "F"→"Female" turn
        // "F" into "Female" and leave "X" as "X".
        if(aTranslation!=null)
		{
			IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient(hostURL);
			List<IntegrationActionPlaceholderTranslation> aTranslationList = anIntegrationService.getIntegrationActionPlaceholderTranslations(
					aTrimmedArg,aTranslation);

			String aTempValue = "";
			String aToValue = null;
			for(IntegrationActionPlaceholderTranslation aTrans : aTranslationList)
			{
				// A "*" entry is the default translation.
				if(aTrans.getFromValue().equals("*"))
				{
					aTempValue = aTrans.getToValue();
				}
				else if(aTrans.getFromValue().equals(aValue))
				{
					aToValue = aTrans.getToValue();
					break;
				}
			}

			if(aToValue==null) aToValue = aTempValue;	// take default.

			if(aToValue.equals("*"))
			{
				aToValue = aValue; // no translation, continue this way.
			}

			//replace user value and go on.
			aValue = aToValue;
		}

        return aValue;
    }

    /**
     * http unless a scheme entry read by getUrlData replaced it.
     */
    public String getiCAScheme()
    {
        return iCAScheme;
    }

    /**
     * Empty until getUrlData reads a serverHost entry.
     */
    public String getiCAServerHost()
    {
        return iCAServerHost;
    }

    /**
     * Empty until getUrlData reads an entry starting with QueryHost.
     */
    public String getQueryHost()
    {
    	return queryHost;
    }

    /**
     * Milliseconds since the Unix epoch from the system clock, as a plain decimal string.
     */
    private String getCurrentTimestamp()
    {
        long currentTime = System.currentTimeMillis();
        String timeStr = String.valueOf(currentTime);
        return timeStr;
    }

    public String getConfigError()
    {
        return configError;
    }
}
