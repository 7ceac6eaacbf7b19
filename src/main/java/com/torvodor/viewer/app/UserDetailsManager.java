package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.model.UserBriefcase;
import com.torvodor.viewer.remote.client.Name;
import com.torvodor.viewer.remote.client.UserDetails;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Maintains formatted user display name for all the torvodor application screens.
 */
public class UserDetailsManager {

    /**
     * The format string is split on commas. The first non-empty token holds the %-patterns, and
     * each later token names a getter suffix on Name.
     */
    private static final String DELIM_VALUE        = ",";
    private static final String FORMT_SPLITTER     = "%";
    private static final Logger itsLogger          = Logger.getLogger(UserDetailsManager.class);

    /**
     * Created eagerly, so the same instance is shared by every caller of getInstance().
     */
    private static UserDetailsManager itsUserDetailsManager = new UserDetailsManager();
    private Map<String, String> itsUserDetailsMap;
    private Map<String, String> itsUserDetailsBriefCaseMap;

    private static final String SEPARATOR_STRING = " ";
    private static final String DICOM = "dicom";

    /**
     * Loads the user details from the server and builds the display name caches.
     * @param theServerUrl - Server URL string is passed as part of the argument to get formatted
     * username from the Rest server.
     */
    private void init(String theServerUrl) {
        URLInfo aServerURLInfo = null;
        String aServerURL      = theServerUrl;
        try {
            aServerURLInfo              = new URLInfo(theServerUrl);
            aServerURL                  = aServerURLInfo.toString();

            if (!aServerURL.endsWith("/")) {
                aServerURL = aServerURL + "/";
            }

            WorkflowStatusServiceClient theWorkflowStatusServiceClient =
                                WebServiceClientCache.getInstance().
                                        getWorkflowStatusServiceClient(aServerURL);

            List<UserDetails> aUserDetails = theWorkflowStatusServiceClient.getUserDetails();

            // Keys are lower-cased login names, and every lookup below lower-cases before reading.
            itsUserDetailsMap = getUserDetails(getUserNameFormat(), aUserDetails);

            verifyLoginCase(aUserDetails);

            itsUserDetailsBriefCaseMap = getUserDetails(getUserNameFormatforBriefCase(),
                                                                        aUserDetails);

            // "dicom" gets the briefcase name of the configured super user (default "superuser").
            // If that login is not in the map, the stored value is null.
            itsUserDetailsBriefCaseMap.put(DICOM, itsUserDetailsBriefCaseMap.get(
                                  PreferenceManager.getInstance().getServerConfiguration()
                                  .getTorvodorServerProperty(
                                      "Pacs.Super_User_Name",
                                      "superuser").trim())
                    );

        } catch (Exception anException) {
            // If any step fails, both maps are set back to null so the next
            // loadUserDetailsFromServer call tries again.
            itsUserDetailsMap = null;
            itsUserDetailsBriefCaseMap = null;
            itsLogger.error("WorkflowStatusManager Failed to Initialize.", anException);
        }
    }

    /**
     * Used to compare user-name during login, as the login user name can be in
     * different case representation. If the current user name matches a server login
     * name only when ignoring case, the authentication is updated to the server's login name.
     * @param userList - List of UserDetails object to compare login names.
     */
    private void verifyLoginCase(List<UserDetails> userList) {
        String currentUserName = ViewerApplication.getUserName();
        for (UserDetails aUserDetail : userList) {
            String userName = aUserDetail.getLoginName();

            // Only a login that differs from the current user name in case alone triggers the
            // update, and only the first such match is used.
            if (currentUserName.equalsIgnoreCase(userName) && (!currentUserName.equals(userName))) {

                MultisiteAuthenticator.getInstance().updatePasswordAuthentication(userName);
                break;
            }

        }

    }

    /**
     *  Loads the userDetails from the server if they have not been loaded yet.
     *
     * @param theServerUrl - server URL String to load userDetails if needed.
     */
    public void loadUserDetailsFromServer(String theServerUrl) {
        // Loads only while both maps are null. destroy() sets them back to null, so the next call
        // reloads.
        if (itsUserDetailsMap == null && itsUserDetailsBriefCaseMap == null) {
            init(theServerUrl);
        }
    }

    /**
     * Returns the user display format for the application.
     *
     * @return - return the user display format for the application.
     */
    private String getUserNameFormat() {
        return PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Torvodor.Viewer.DisplayUserNameFormat", "");
    }

    /**
     * Returns the user display name format for Briefcase.
     * @return the user display name format for Briefcase.
     */
    private String getUserNameFormatforBriefCase() {
        return PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Torvodor.Viewer.DisplayUserNameBriefcaseFormat", "");
    }

    /**
     * Method getInstance.
     * @return UserDetailsManager
     */
    public static UserDetailsManager getInstance() {
        return itsUserDetailsManager;
    }

    /**
     * Method getUserLoginNameList.
     * @return List<String>
     */
    public List<String> getUserLoginNameList() {

        List<String> theUserDetailList = new ArrayList<String> ();
        // Requires a prior successful load, because the map is dereferenced without a null check.
        // The names come back lower-cased and are sorted ignoring case.
        theUserDetailList.addAll(itsUserDetailsMap.keySet());

        Collections.sort(theUserDetailList, String.CASE_INSENSITIVE_ORDER);

        return theUserDetailList;
    }

    /**
     * method to formatted display name of the user.
     * @param loginName
     * @return the formatted display name, or the login name if none is known.
     */
    public String getFormattedDisplayName(String loginName) {
      if ((itsUserDetailsMap == null) || itsUserDetailsMap.isEmpty() || StringUtils.isNullOrEmpty(loginName)) {

         return loginName;
      }

      // A miss causes one server lookup. If the login is still unknown, a null placeholder is
      // stored so later calls for that login skip the server.
      if (!itsUserDetailsMap.containsKey(loginName.toLowerCase())) {
         recacheUserDetails(loginName);
         if (!itsUserDetailsMap.containsKey(loginName.toLowerCase())) {
            itsUserDetailsMap.put(loginName.toLowerCase(), null);
         }
      }
   
      String userName = itsUserDetailsMap.get(loginName.toLowerCase());
      // A null placeholder or an empty formatted name falls back to the login name as given, not
      // lower-cased.
      if (StringUtils.isNullOrEmpty(userName)) {
        userName = loginName;
      }
   
      return userName;
     
    }

    /**
     * Lazy load user details
     * @param loginName
     */
    private void recacheUserDetails(String loginName) {
      // Uses the application root URL, not the URL that was passed to init.
      WorkflowStatusServiceClient workflowStatusServiceClient = WebServiceClientCache.getInstance()
            .getWorkflowStatusServiceClient(ViewerApplication.getServerRootURL());
      UserDetails userDetail = workflowStatusServiceClient.getUserDetailsByLoginName(loginName);
      if (userDetail != null) {
         String formattedUserName = formatUserName(getUserNameFormat(), userDetail);
         // Both maps are filled together so the display name and the briefcase name stay in step.
         itsUserDetailsMap.put(loginName.toLowerCase(), formattedUserName.trim());
         formattedUserName = formatUserName(getUserNameFormatforBriefCase(), userDetail);
         itsUserDetailsBriefCaseMap.put(loginName.toLowerCase(), formattedUserName.trim());

      }
      
   }

    /**
     * Method to get loginName based on the display Name passed in.
     * @param theDisplayName
     * @return LoginName(String)
     */
    public String getLoginNameBasedonDisplayName(String theDisplayName) {
        // Linear scan with a case-insensitive match. If two users share a display name, HashMap
        // order decides which login wins. Returns the input unchanged when nothing matches.
        for (Map.Entry<String, String> aEntrySet : itsUserDetailsMap.entrySet()) {
            if (aEntrySet.getValue() != null) {
                if (aEntrySet.getValue().equalsIgnoreCase(theDisplayName)) {

                    return aEntrySet.getKey();
                }
            }
        }

        return theDisplayName;
    }

    /**
     * method to formatted briefcase display name of the user.
     * @param theLoginName
     * @return the formatted briefcase display name.
     */
    public String getFormattedBriefCaseDisplayName(String theLoginName) {

        if (itsUserDetailsBriefCaseMap == null
                 || itsUserDetailsBriefCaseMap.isEmpty()) {
            
            // The suffix is added only when no map is loaded. Otherwise the stored briefcase name
            // is returned as is, and it may be null.
            return theLoginName + UserBriefcase.getBriefcaseSuffix() ;
        }
        
        if (theLoginName != null && !itsUserDetailsBriefCaseMap.containsKey(theLoginName.toLowerCase())) {
            recacheUserDetails(theLoginName);
            if (!itsUserDetailsBriefCaseMap.containsKey(theLoginName.toLowerCase())) {
               itsUserDetailsBriefCaseMap.put(theLoginName.toLowerCase(), null);
            }
         }
        
        if (StringUtils.isNullOrEmpty(theLoginName)) {

            // A null or empty login yields null here, unlike getFormattedDisplayName, which
            // returns it unchanged.
            return null;
        } else {
            String aUserNameInLowerCase = theLoginName.toLowerCase();
            return itsUserDetailsBriefCaseMap.get(aUserNameInLowerCase);
        }
    }
  

    /**
     * Method to get all users and its associated display names.
     * @param theUserNameFormat
     * @param theUserDetails
     * @return Map<String,String>
     */
    public Map<String, String> getUserDetails(String theUserNameFormat,
                                        List<UserDetails> theUserDetails) {
        Map<String, String> aUserDetailsMap = new HashMap<String, String>();
        for (UserDetails aUserDetail : theUserDetails) {
            String formattedUserName = formatUserName(theUserNameFormat, aUserDetail);
            // Users with an empty login are skipped. Logins that differ only in case collapse to
            // one key, and the later one wins.
            if (!StringUtils.isNullOrEmpty(aUserDetail.getLoginName())) {
                String aUserNameInLowerCase = aUserDetail.getLoginName().toLowerCase();
                aUserDetailsMap.put(aUserNameInLowerCase, formattedUserName.trim());
            }
        }

        return aUserDetailsMap;
    }

    /**
 * Format username.
 * 
 * @param theUserNameFormat
 *            the user name format
 * @param aUserDetail
 *            the a user detail
 * @return the string
 */
    private String formatUserName(String theUserNameFormat, UserDetails aUserDetail) {
        ArrayList<String> aFormatArrayList  = new ArrayList<String>();
        ArrayList<String> aFormattedNameList = new ArrayList<String>();

        Name aName                  = aUserDetail.getName();
         StringBuilder aFormattedUserName = new StringBuilder();
    
         // Example: "%s %s,LastName,FirstName" gives the patterns "%s " and "%s". It then calls
         // getLastName() and getFirstName(), giving "Doe  John " for Doe/John. Callers trim the
         // result.
         StringTokenizer aStringTokenizer = new StringTokenizer(theUserNameFormat,
                DELIM_VALUE);

        while (aStringTokenizer.hasMoreElements()) {
            String aPropertyValue = (String) aStringTokenizer.nextElement();

            if (!StringUtils.isNullOrEmpty(aPropertyValue)) {
                String aString        = aPropertyValue.trim();

                if (aFormatArrayList.isEmpty()) {
                    // A first token without "%" leaves the pattern list empty, so the next token
                    // is tried as the pattern token instead.
                    if (aString.contains(FORMT_SPLITTER)) {
                        StringTokenizer aFormatTokenizer = new StringTokenizer(aString,
                                FORMT_SPLITTER);
                        while (aFormatTokenizer.hasMoreElements()) {
                            aFormatArrayList.add(FORMT_SPLITTER + (String) aFormatTokenizer.nextElement());
                        }
                    }
                } else {
                    if (aName != null) {
                         // Getters are found by reflection. An unknown name, or a non-String
                         // result, yields "", and that field is dropped, which shifts later names
                         // onto earlier patterns.
                         String aFormattedName = getFormattedName(aName, "get" + aString);
                        if (!StringUtils.isNullOrEmpty(aFormattedName)) {
                            aFormattedNameList.add(aFormattedName);
                        }
                    }
                }

            }
        }
        
         String aFormatString;
         String aNameString;
        
         int anIndex         = 0;
        if (!aFormattedNameList.isEmpty()) {
            for (Iterator<String> iterator = aFormatArrayList.iterator(); iterator.hasNext();) {
                aFormatString = iterator.next();
                if (anIndex < aFormattedNameList.size()) {
                    aNameString =  aFormattedNameList.get(anIndex++);
                    aFormattedUserName.append(
                            String.format(aFormatString, aNameString)).append(SEPARATOR_STRING);
                } else {
                    // Patterns left over after the names run out are formatted with "" and no
                    // separator. Names beyond the pattern count are ignored.
                    aFormattedUserName.append(
                            String.format(aFormatString, ""));
                }
            }
            
        } else {
            // When no name was resolved, only the last pattern is applied to the login name. With
            // no pattern at all, the login name is used as it is.
            anIndex             = aFormatArrayList.size();
            aNameString         = aUserDetail.getLoginName();
            aFormatString       = (anIndex == 0) ? "%s" : aFormatArrayList.get(anIndex - 1);
            aFormattedUserName.append(String.format(aFormatString, aNameString)).
                    append(SEPARATOR_STRING);
        }

        return aFormattedUserName.toString();

    }

    /**
     * Method getFormattedName.
     * @param aName 
     * @param theMethodName - name of the getter method
     * @return String
     */
    private String getFormattedName(Name aName, String theMethodName) {
        String anOutput = "";
        try {
            Class<? extends Name> aClass = aName.getClass();
            if (aClass == null) {
                return anOutput;
            }
    
            Method aGetterMethod = aClass.getMethod(theMethodName);
            Object aResult       = aGetterMethod.invoke(aName);
            if (!(aResult instanceof String)) {
                return anOutput;
            }
    
            return (String) aResult;
        } catch (Exception anException) {

            itsLogger.error("Error while getting UserDetails" + anException);
        }
    
        return anOutput;
    }

    /**
     * Method called on destroy
     */
    public void destroy() {
        
        if (null != itsUserDetailsMap) {
            itsUserDetailsMap.clear();
        }

        if (null != itsUserDetailsBriefCaseMap) {
            itsUserDetailsBriefCaseMap.clear();
        }

        // Nulling the maps, not just clearing them, is what lets loadUserDetailsFromServer reload
        // them.
        itsUserDetailsMap = null;
        itsUserDetailsBriefCaseMap = null;
        
    }
   
}
