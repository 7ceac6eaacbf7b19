package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Class responsible for managing user profiles for the application. 
 *
 */
public class UserProfileManager {

   private static final Logger logger = Logger.getLogger(UserProfileManager.class);

   /**
    * Keyed by server URL. Every access synchronizes on this map.
    */
   private static final Map<String, UserProfileWrapper> userProfiles = new HashMap<String, UserProfileWrapper>();

   //Make sure that all user profiles are refreshed every minute.
   static {
      // Runs every 10 s after a 10 s delay on one thread. A profile is refreshed once it is older
      // than 60 s (60 * 1000 ms), so it can be up to about 70 s old.
      ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
      scheduler.scheduleAtFixedRate(new Runnable() {
         public void run() {
            //The synchronized block is necessary to ensure thread safety.
            List<String> serverUrlsToUpdate = null;
            synchronized (userProfiles) {
               serverUrlsToUpdate = new ArrayList<String>(userProfiles.size());
               for (Map.Entry<String, UserProfileWrapper> userProfileEntry : userProfiles.entrySet()) {
                  if (userProfileEntry.getValue().lastUpdated + 60 * 1000 < System.currentTimeMillis()) {
                     serverUrlsToUpdate.add(userProfileEntry.getKey());
                  }
               }
            }
      
            //Update the user profiles outside synchronized block to avoid long blocks and
            //possible deadlocks.
            for (String serverUrlToUpdate : serverUrlsToUpdate) {
               // If a refresh fails, the old entry keeps its old timestamp and is retried on the
               // next tick.
               updateUserProfile(serverUrlToUpdate);
            }
         }
      }, 10, 10, TimeUnit.SECONDS);
   }

   /**
    * Get the current user's profile based on the server URL. In the rare case where
    * the user profile has not been obtained, then it is acquired at this point, as well.
    * @param serverUrl server URL
    * @return server user profile
    */
   public static UserProfile getUserProfile(String serverUrl) {
      UserProfile userProfile = null;
      String userLogin = null;
      try {
         userLogin = AuthenticationUtils.getAuthenticatedUserName(serverUrl);
      } catch (Exception ex) {
         logger.error("getUserProfile() could not find authenticated user.", ex);
      }
      if (userLogin != null) {
         synchronized (userProfiles) {
            UserProfileWrapper userProfileWrapper = userProfiles.get(serverUrl);
            if (userProfileWrapper != null) {
               userProfile = userProfileWrapper.userProfile;
            }
         }
         if (userProfile != null && !loginsMatch(userLogin, userProfile.getLogin())) {
            //The cached profile was obtained for a different login than the current
            //one, so discard the cached value and get a fresh one.
            synchronized (userProfiles) {
               // Another thread may repopulate the entry before updateUserProfile runs. Both write
               // the same key, and the last write wins.
               userProfiles.remove(serverUrl);
               userProfile = null;
            }
         }
         if (userProfile == null) {
            // May return null when the server call fails. Nothing is cached in that case.
            userProfile = updateUserProfile(serverUrl);
         }
      }

      return userProfile;
   }

   /**
    * Discard the cached user profile for the given server so that it is obtained again.
    * @param serverUrl URL for server on which user profile needs to be refreshed
    */
   public static void refreshUserProfile(String serverUrl) {
      synchronized (userProfiles) {
         // Until the next getUserProfile call fetches again, the scheduler has no entry to refresh
         // for this URL.
         userProfiles.remove(serverUrl);
      }
   }

   //Compare the given logins and determine if they represent the same user.
   //The "dicom" and super user logins are treated as the same user.
   private static boolean loginsMatch(String login1, String login2) {
      boolean match = false;
      if (login1.equals(login2)) {
         //This is the simple case, the logins match as given.
         match = true;
      } else {
         //The user name could be given in different forms but still refer to the
         //same user (e.g., "dicom" vs "superuser"). In this case, we need to
         //determine what the super user is named in order to determine if the
         //two user names actually represent the same user.
         ServerConfiguration serverConfiguration = PreferenceManager.getInstance()
            .getServerConfiguration();
         String superUserLogin = serverConfiguration.getTorvodorServerProperty
            ("Pacs.Super_User_Name", "superuser").trim();
         // The comparison is case-sensitive. With the default name, "dicom" and "superuser" match
         // in either order.
         if ((login1.equals("dicom") && login2.equals(superUserLogin)) ||
             (login2.equals("dicom") && login1.equals(superUserLogin))) {
            match = true;
         }
      }
      return match;
   }

   /**
    * Obtain the current user's profile from the server and cache it.
    * @param serverUrl server URL
    * @return server user profile
    */
   private static UserProfile updateUserProfile(String serverUrl) {
      UserProfile userProfile = null;
      String userLogin = null;
      try {
         userLogin = AuthenticationUtils.getAuthenticatedUserName(serverUrl);
      } catch (Exception ex) {
         logger.error("updateUserProfile() could not find authenticated user.", ex);
      }
      if (userLogin != null) {
         try {
            UserProfileManagementService service =
               WebServiceClientCache.getInstance().getUserProfileManagementService(serverUrl);
            userProfile = service.getUserProfile(userLogin);
         } catch (Exception ex) {
            logger.error("updateUserProfile() could not obtain user profile for user " + userLogin + ".", ex);
            userProfile = null;
         }
         if (userProfile != null) {
            synchronized (userProfiles) {
               UserProfileWrapper userProfileWrapper = new UserProfileWrapper();
               userProfileWrapper.userProfile = userProfile;
               userProfileWrapper.lastUpdated = System.currentTimeMillis();
               // Replacing the wrapper restarts its 60 s age.
               userProfiles.put(serverUrl, userProfileWrapper);
            }
         }
      }

      return userProfile;
   }

   //A class to wrap a user profile and add additional information.
   private static class UserProfileWrapper {
      UserProfile userProfile;
      long lastUpdated;
   }

}
