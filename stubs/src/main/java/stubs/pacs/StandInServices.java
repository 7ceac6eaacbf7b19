/*
 * Stand-in for the PACS server, which can't be had here: what its services share, the users,
 * groups and settings of the data files (StandInData). Each service is a class of its own
 * (StandIn<Service>), which the server (StandInPacsServer) publishes on the project's own
 * service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.GroupWS;
import com.zennerel.pacs.services.SettingDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServices {

    /** The settings that the viewer saved, by key "<prefix>.<id>", over those of preferences.properties. */
    private static final Map<String, String> itsSavedSettings = new ConcurrentHashMap<String, String>();

    /** users.properties: "<login>.password", "<login>.groups", "<login>.firstName" ... */
    static Properties users() throws IOException {
        return StandInData.properties("users.properties");
    }

    static List<String> logins() throws IOException {
        List<String> aLogins = new ArrayList<String>();
        for (String aKey : users().stringPropertyNames()) {
            if (aKey.endsWith(".password")) {
                aLogins.add(aKey.substring(0, aKey.length() - ".password".length()));
            }
        }
        return aLogins;
    }

    static List<GroupWS> groupsOf(String theLogin) throws IOException {
        List<String> aNames = StandInData.values(users(), theLogin + ".groups");
        List<GroupWS> aGroups = new ArrayList<GroupWS>();
        for (GroupWS aGroup : StandInData.beans(StandInData.properties("groups.properties"), "group", GroupWS.class)) {
            if (aNames.contains(aGroup.getName())) {
                aGroups.add(aGroup);
            }
        }
        return aGroups;
    }

    /** The settings of the keys "thePrefix.<id>" of preferences.properties; final ones are listed under "final.thePrefix". */
    static <T extends SettingDto> List<T> settings(String thePrefix, Class<T> theType, String theSource) throws Exception {
        Properties aPreferences = StandInData.properties("preferences.properties");
        aPreferences.putAll(itsSavedSettings);
        aPreferences.keySet().removeAll(itsResetSettings);
        List<String> aFinalIds = StandInData.values(aPreferences, "final." + thePrefix);
        List<T> aSettings = new ArrayList<T>();
        for (String aKey : new TreeSet<String>(aPreferences.stringPropertyNames())) {
            if (aKey.startsWith(thePrefix + ".")) {
                T aSetting = theType.getDeclaredConstructor().newInstance();
                aSetting.setId(aKey.substring(thePrefix.length() + 1));
                aSetting.setName(aSetting.getId());
                aSetting.setValue(aPreferences.getProperty(aKey));
                aSetting.setSource(theSource);
                aSetting.setFinal(aFinalIds.contains(aSetting.getId()));
                aSettings.add(aSetting);
            }
        }
        return aSettings;
    }

    /** The keys "<prefix>.<id>" of preferences.properties that a reset took back to the default, until saved again. */
    private static final Set<String> itsResetSettings = ConcurrentHashMap.newKeySet();

    /** Takes the settings theIds (all for null) under "thePrefix." back to the defaults: the saved and the data file's value go. */
    static void resetSettings(String thePrefix, List<String> theIds) throws IOException {
        List<String> aKeys = new ArrayList<String>();
        for (String aKey : StandInData.properties("preferences.properties").stringPropertyNames()) {
            aKeys.add(aKey);
        }
        aKeys.addAll(itsSavedSettings.keySet());
        for (String aKey : aKeys) {
            if (aKey.startsWith(thePrefix + ".") && (theIds == null || theIds.contains(aKey.substring(thePrefix.length() + 1)))) {
                itsSavedSettings.remove(aKey);
                itsResetSettings.add(aKey);
            }
        }
    }

    /** Keeps theSettings under "thePrefix.<id>"; a null value removes the setting. */
    static void saveSettings(String thePrefix, List<? extends SettingDto> theSettings) {
        for (SettingDto aSetting : theSettings) {
            itsResetSettings.remove(thePrefix + "." + aSetting.getId());
            if (aSetting.getValue() == null) {
                itsSavedSettings.remove(thePrefix + "." + aSetting.getId());
            } else {
                itsSavedSettings.put(thePrefix + "." + aSetting.getId(), aSetting.getValue());
            }
        }
    }
}
