/*
 * Stand-in for the PACS server, which can't be had here: its worklist management servlet
 * (/merge-management/WorklistsManagement), with the one action that the viewer's list of studies
 * found calls, GetDictionary: the worklist dictionary's status definitions, from the statuses of
 * workflow.properties (StandInWorkflowStatus). It keeps no worklists; other actions answer 400.
 */
package stubs.pacs;

import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.definition.WorklistsManagement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInWorklistsManagement {

    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        if (!WorklistsManagement.Action.GetDictionary.name().equals(theRequest.getParameter(WorklistsManagement.Param.ACTION.name()))) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "The stand-in PACS server holds only the worklist dictionary");
            return;
        }
        List<StatusDef> aDefinitions = new ArrayList<StatusDef>();
        for (WorkflowStatusD aStatus : StandInData.beans(StandInData.properties("workflow.properties"), "status", WorkflowStatusD.class)) {
            StatusDef aDefinition = new StatusDef();
            StandInNotifications.set(aDefinition, "id", aStatus.getStatusId());
            StandInNotifications.set(aDefinition, "statusID", aStatus.getStatusId());
            StandInNotifications.set(aDefinition, "name", aStatus.getDisplayName());
            StandInNotifications.set(aDefinition, "dimId", aStatus.getDimId().intValue());
            StandInNotifications.set(aDefinition, "displayOrder", aStatus.getDisplayOrder());
            StandInNotifications.set(aDefinition, "displayColor", aStatus.getDisplayColor());
            aDefinitions.add(aDefinition);
        }
        WorklistDictionary aDictionary = new WorklistDictionary();
        StandInNotifications.set(aDictionary, "statuses", aDefinitions.toArray(new StatusDef[0]));
        theResponse.setContentType("application/json; charset=UTF-8");
        theResponse.getOutputStream().write(MPSerializer.serialize(aDictionary).getBytes(StandardCharsets.UTF_8));
    }
}
