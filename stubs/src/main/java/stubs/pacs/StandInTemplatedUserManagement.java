/*
 * Stand-in for the PACS server, which can't be had here: the TemplatedUserManagementService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.GroupWS;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** TemplatedUserManagementService: privileges (of the user's groups and the user) and preferences. */
public class StandInTemplatedUserManagement {
    public List<PrivilegeDto> getUserPrivileges(String theLogin) throws IOException {
        Properties aPrivileges = StandInData.properties("privileges.properties");
        Set<String> aSources = new LinkedHashSet<String>();
        for (GroupWS aGroup : StandInServices.groupsOf(theLogin)) {
            aSources.add(aGroup.getName());
        }
        aSources.add(theLogin);
        List<PrivilegeDto> aList = new ArrayList<PrivilegeDto>();
        for (String aSource : aSources) {
            for (String anId : StandInData.values(aPrivileges, aSource)) {
                PrivilegeDto aPrivilege = new PrivilegeDto();
                aPrivilege.setId(anId);
                aPrivilege.setName(anId);
                aPrivilege.setSource(aSource);
                aList.add(aPrivilege);
            }
        }
        return aList;
    }

    public List<ConfigurationDto> getSiteConfigurations(int theSiteId) throws Exception {
        return StandInServices.settings("site." + theSiteId, ConfigurationDto.class, "site");
    }

    public List<PreferenceDto> getUserPreferences(String theLogin) throws Exception {
        return StandInServices.settings("user." + theLogin, PreferenceDto.class, theLogin);
    }

    /** Keeps the user's modified preferences; they come back from getUserPreferences. */
    public void setUserPreferences(String theLogin, List<PreferenceDto> thePreferences) {
        StandInServices.saveSettings("user." + theLogin, thePreferences);
    }

    /** Keeps the site's modified configurations; they come back from getSiteConfigurations. */
    public void setSiteConfigurations(int theSiteId, List<ConfigurationDto> theConfigurations) {
        StandInServices.saveSettings("site." + theSiteId, theConfigurations);
    }
}
