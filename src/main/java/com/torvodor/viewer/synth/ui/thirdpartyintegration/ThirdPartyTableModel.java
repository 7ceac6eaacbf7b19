/*
 * Builds a three-column Swing table model that has one row for each event configured on a
 * third-party application. Each row starts with the "no action" study action and the "no change"
 * study status. These defaults are then overwritten from saved response entries that match the
 * application name and response name, ignoring case. A saved status is accepted only if it appears
 * in the workflow diagnostic status list of a ThirdPartyTable. Edits to the action and status
 * columns change the same row objects that getData returns.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.xml.ViewerResponseEvent;
import com.torvodor.viewer.remote.client.ThirdPartyAppEvent;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

//S:noDuplicate
public class ThirdPartyTableModel extends AbstractTableModel
{
    private static final long          serialVersionUID            = 1L;
    /**
     * Matches the three index constants below and the three names added to itsColumnNames in the
     * constructor.
     */
    private static final int           COLUMN_COUNT                = 3;
    private ArrayList<String>          itsColumnNames;
    private ArrayList<ViewerResponseEventData> itsData;
    /**
     * Created here only so populateDataTable can read its list of accepted workflow diagnostic
     * statuses.
     */
    private ThirdPartyTable            itsThirdPartyTable          = new ThirdPartyTable();

    /**
     * Column indexes used by getValueAt, setValueAt and isCellEditable.
     */
    private static final int           OPERATION_PERFORMED         = 0;
    private static final int           STUDY_ACTION                = 1;
    private static final int           WORKLIST_STATUS             = 2;

    //S:noDuplicate
    public static final String         HEADER_OPERATION_PERFORMED_IN    = "Operation Performed in ";
    public static final String         HEADER_VIEWER_ACTION        = "Viewer Action";
    public static final String         HEADER_WORKFLOW_DIAGNOSTIC_STATUS = "Workflow Diagnostic Status";

    public ThirdPartyTableModel(ThirdPartyApplication theThirdPartyApplication, List<ViewerResponseEvent> theViewerResponseEventList)
    {
        itsData = new ArrayList<ViewerResponseEventData>();
        itsColumnNames = new ArrayList<String>();
        // The first header includes the application name, so headers are fixed when the model is
        // built.
        itsColumnNames.add(HEADER_OPERATION_PERFORMED_IN + theThirdPartyApplication.getApplicationName());
        itsColumnNames.add(HEADER_VIEWER_ACTION);
        itsColumnNames.add(HEADER_WORKFLOW_DIAGNOSTIC_STATUS);

        populateDataTable(theThirdPartyApplication, theViewerResponseEventList);
    }

    /**
     * Example: an application configures events A and B, and the list has an entry for that
     * application mapping A to action X and a listed status S. Row A then holds X and S, and row B
     * keeps both defaults. Rows follow the order of the application's configured events.
     */
    private void populateDataTable(ThirdPartyApplication theThirdPartyApplication, List<ViewerResponseEvent> theViewerResponseEventList)
    {
        String anApplicationName = theThirdPartyApplication.getApplicationName();

        List<ThirdPartyAppEvent> aThirdPartyEventConfiguations = theThirdPartyApplication.getThirdPartyAppEvent();

        for (ThirdPartyAppEvent aThirdPartyEventConfiguration : aThirdPartyEventConfiguations)
        {

            ViewerResponseEventData aThirdPartyData = new ViewerResponseEventData();

            String aResponseName = aThirdPartyEventConfiguration.getResponseName();
            aThirdPartyData.setResponseEvent(aResponseName);

            // Defaults are set first so a row keeps a value even when nothing in the response list
            // matches it.
            aThirdPartyData.setStudyAction(EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction());
            aThirdPartyData.setStudyStatus(EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus());

            // A null or empty response list leaves every row at its defaults.
            if (theViewerResponseEventList != null && !theViewerResponseEventList.isEmpty())
            {

                for (ViewerResponseEvent aViewerResponseEventList : theViewerResponseEventList)
                {

                    if (aViewerResponseEventList.getApplication().equalsIgnoreCase(anApplicationName))
                    {

                        List<ViewerResponseEventData> aResponseEventsList = aViewerResponseEventList.getResponseEventsList();

                        if (aResponseEventsList != null && !aResponseEventsList.isEmpty())
                        {

                            // The loop does not stop at the first match, so when several entries
                            // match, the last one's action wins.
                            for (ViewerResponseEventData aViewerResponseEventData : aResponseEventsList)
                            {
                                if (aViewerResponseEventData != null && aViewerResponseEventData.getResponseEvent().equalsIgnoreCase(aResponseName))
                                {

                                    aThirdPartyData.setStudyAction(aViewerResponseEventData.getStudyAction());

                                    String[] aWorkflowDiagnosticStatus = itsThirdPartyTable.getWorkflowDiagnosticStatus();

                                    for (String aWorkflowStatus : aWorkflowDiagnosticStatus)
                                    {
                                        // The status is copied only if it is in the accepted list.
                                        // An unlisted status leaves the default, or a status set
                                        // by an earlier match.
                                        if (!StringUtils.isNullOrEmpty(aWorkflowStatus)
                                                && aWorkflowStatus.equalsIgnoreCase(aViewerResponseEventData.getStudyStatus()))
                                        {

                                            aThirdPartyData.setStudyStatus(aViewerResponseEventData.getStudyStatus());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            itsData.add(aThirdPartyData);
        }
    }

    public List<ViewerResponseEventData> getData()
    {
        return itsData;
    }

    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    public int getRowCount()
    {
        return itsData.size();
    }

    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        // Only the event-name column is read-only, and every row follows the same rule.
        if (theColumnIndex == OPERATION_PERFORMED)
            return false;

        return true;
    }

    public Object getValueAt(int theRowIndex, int theColumnIndex)
    {
        ViewerResponseEventData aData = itsData.get(theRowIndex);
        switch (theColumnIndex)
        {
        case OPERATION_PERFORMED:
            return aData.getResponseEvent();
        case STUDY_ACTION:
            return aData.getStudyAction();
        case WORKLIST_STATUS:
            return aData.getStudyStatus();
        }
        // Any column index other than 0 to 2 yields null.
        return null;
    }

    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex)
    {
        ViewerResponseEventData aData = itsData.get(theRowIndex);

        // Each case checks the column index again, so only the matching setter runs even though
        // control passes on into the later cases. A value that is not a String throws
        // ClassCastException.
        switch (theColumnIndex)
        {
        case OPERATION_PERFORMED:
            if (theColumnIndex == OPERATION_PERFORMED)
                aData.setResponseEvent((String) theValue);

        case STUDY_ACTION:
            if (theColumnIndex == STUDY_ACTION)
                aData.setStudyAction((String) theValue);

        case WORKLIST_STATUS:
            if (theColumnIndex == WORKLIST_STATUS)
                aData.setStudyStatus((String) theValue);
        }
    }

    public String getColumnName(int theColumnIndex)
    {
        if (theColumnIndex < itsColumnNames.size() && theColumnIndex > -1)
        {
            String aColumnName = itsColumnNames.get(theColumnIndex);
            return aColumnName;
        }
        // Indexes outside 0 to 2 reach this call and throw IndexOutOfBoundsException.
        return itsColumnNames.get(theColumnIndex);
    }
}
