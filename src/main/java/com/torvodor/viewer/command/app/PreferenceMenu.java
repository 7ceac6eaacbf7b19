/*
 * Supplies the "Preferences" menu command and a set of static helpers that fetch workflow status
 * dimensions from a server and flatten them into strings. getStatusUpdateBeanForNoStudy caches one
 * status bean per server URL in a static map. getAllStatusDimensionsNoStudy unwraps that bean's
 * dimensions, and getStatusesForNoStudyAllDimensionsInStrings turns them into "dimID_name" keys
 * mapped to "statusID_displayName" strings, remembering the key of dimension 0.
 * getAllDiagnosticStatuses and getAllDimensionStatuses fill a static map once from that output,
 * then split the strings back into ID-to-name maps. All caches are static, so they are shared by
 * every instance and every caller.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutMode;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.preferences.PreferencesDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Command that opens the preferences dialog.
 */
public class PreferenceMenu extends AppWindowCommandAdapter
{
    /** The logger. */
    static private Logger m_logger = Logger.getLogger(PreferenceMenu.class);

    /**
     * Cache of status beans keyed by server URL. A failed first fetch stores null, so the next
     * non-forced call sees null and tries the server again.
     */
    private static HashMap<String, UIWorkflowStatusUpdateBean> itsStudyStatuses =
            new HashMap<String, UIWorkflowStatusUpdateBean>();

    /**
     * Filled lazily by getAllDiagnosticStatuses or getAllDimensionStatuses. It stays null until a
     * fetch yields data, so later calls retry. Once set, its contents no longer depend on the
     * server URL passed in.
     */
    private static Map<String,List<String>> mAllDimensionStatusMap = null;
    /**
     * Handed unchanged to PreferencesDialog as its last argument in execute.
     */
    private String itsSource = null;
    /**
     * Key ("dimID_name") of the dimension whose ID is 0, set as a side effect of
     * getStatusesForNoStudyAllDimensionsInStrings. For example, ID 0 named "X" gives "0_X". It
     * keeps its previous value, or null, if no dimension has ID 0.
     */
    private static String diagnosticDimensionName = null;
    /** Default clear string for viewer commands **/
    public static final String DEFAULT_CLEAR_STRING = "CLEAR";

    public PreferenceMenu()
    {
    }

    /**
     * The given source is stored and later passed to the preferences dialog.
     */
    public PreferenceMenu(String theSource)
    {
        itsSource = theSource;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.DynamicMenuItemCommand#getMenuItem(java.lang.Object)
     */
    @Override
    public JMenuItem[] getMenuItem(Object source)
    {
        // The array always has one slot. When the viewer was launched from CD, the slot stays
        // null, so callers get a one-element array holding null.
        JMenuItem[] menuItems = new JMenuItem[1];
        if (!ViewerApplication.isViewerLaunchedFromCD())
        {
            menuItems[0] = new JMenuItem("Preferences");
            menuItems[0].addActionListener(createActionListenerWithSource(source));
        }
        return menuItems;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    @Override
    public void execute(Object theSource)
    {
        // The dialog's owner window is found from the runtime source, while the constructor's
        // source goes in as the final argument.
        PreferencesDialog.showDialog(findAppWindow(theSource), null, null, null, null, itsSource);
    }

    /**
     * Checks the same privilege string as isManageUserPrefAvailable.
     */
    @Override
    public boolean isAvailable()
    {
        // Availability depends on the privilege to manage preferences.
        return PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref");
    }
    

    /**
     * @param theForceReload : boolean to indicate whether to force reload UIWorkflowStatusUpdateBean from the server.
     * @param theServerURL : server URL
     * @return the UIWorkflowStatusUpdateBean
     */
    public static UIWorkflowStatusUpdateBean getStatusUpdateBeanForNoStudy(boolean theForceReload, String theServerURL)
    {
        m_logger.debug("getStatusUpdateBean: entered");

        if (m_logger.isDebugEnabled())
        {
            m_logger.debug("getStatusUpdateBean(): For No study theForceReload = " + theForceReload + " ServerURL; " + theServerURL);
        }

        // A null result means the URL was never fetched or its last fetch failed.
        UIWorkflowStatusUpdateBean aStatusUpdateBean = itsStudyStatuses.get(theServerURL);

        if (m_logger.isDebugEnabled())
        {
            m_logger.debug("aStatusUpdateBean from cache = " + aStatusUpdateBean);
        }

        // not in our cache of statuses
        if ((aStatusUpdateBean == null) || theForceReload)
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("aStatusUpdateBean is null or theForceReload = true");
            }

            //get the client and callGetAllStatusDimensions webservice no-arg method
            WorkflowStatusServiceClient aWkFlStClient =
                    WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);

            // nanoTime deltas are scaled by 1e-6 to milliseconds; for example, 2,500,000 ns is
            // logged as 2.5ms.
            try
            {
                final long wsStartTime = System.nanoTime(); //time stamp before WS call.
                aStatusUpdateBean =
                        new UIWorkflowStatusUpdateBean(aWkFlStClient.getAllStatusDimensionsNoStudy());
                m_logger.debug("WS Profile: Time taken to get the AllStatusDimensionsForStudy  "
                        + ((System.nanoTime() - wsStartTime) * 1e-6) + "ms");

                if (m_logger.isDebugEnabled())
                {
                    m_logger.debug("aStatusUpdateBean fetched from the server = " + aStatusUpdateBean);
                }
            }
            catch (Exception e)
            {
                // The exception is logged and swallowed. On a forced reload the previously cached
                // bean is still held and is stored again below. Without a cached bean, null is
                // stored.
                m_logger.error("Failure in getStatusUpdateBean : " + e.getMessage());
            }

            //store for future use
            itsStudyStatuses.put(theServerURL, aStatusUpdateBean);
        }

        m_logger.debug("getStatusUpdateBean: returning, aStatusUpdateBean = " + aStatusUpdateBean);

        return aStatusUpdateBean;
    }


    /**
     * @return a list of RIS status dimensions and their appropriate values
     */
    public static synchronized List<UIStatusDimensionUpdateForm>
    getAllStatusDimensionsNoStudy(String theServerURL)
    {
        // The non-forced call reuses the cached bean, so the server is hit only when nothing is
        // cached for this URL.
        UIWorkflowStatusUpdateBean aStatusBean = getStatusUpdateBeanForNoStudy(false, theServerURL);

        if ((aStatusBean == null) || (aStatusBean.getDimensions() == null))
        {
            m_logger.error("getAllStatusesDimensionsNoStudy: unable to retrieve : ");
            // Returns null rather than an empty list; callers test for null.
            return null;
        }

        return aStatusBean.getDimensions();
    }


    /**
     * @return a Map of RIS status dimensions and their appropriate values
     */
    public static synchronized Map<String, List<String>> getStatusesForNoStudyAllDimensionsInStrings(String theServerURL)
    {
        // A null or empty dimension list makes this method return null, not an empty map.
        final List<UIStatusDimensionUpdateForm> aDimList = getAllStatusDimensionsNoStudy(theServerURL);

        if ((aDimList == null) || aDimList.isEmpty())
        {
            if (m_logger.isInfoEnabled())
            {
                m_logger.info("Unable to retrieve statuses for all dimensions");
            }

            return null;
        }

        // Sized to the number of dimensions, one entry each.
        final Map<String, List<String>> aMap = new HashMap<String, List<String>>(aDimList.size());

        for (final UIStatusDimensionUpdateForm aDim : aDimList)
        {
            final List<UIStatusUpdateOption> aStatusOptionList = aDim.getStatuses();
            final List<String> aStatusList = new ArrayList<String>(aStatusOptionList.size());

            for (final UIStatusUpdateOption anOption : aStatusOptionList)
            {
                // Status ID 12 with display name "Final" becomes "12_Final". Underscores inside
                // the display name survive, because the later split uses a limit of 2.
                aStatusList.add(anOption.getStatusID() + "_" + anOption.getDisplayName());
            }
            // Key by dimension ID and name so dimensions with equal names stay distinct.
            aMap.put(aDim.getDimID() + "_" + aDim.getName(), aStatusList);
            // If several dimensions have ID 0, the last one in list order sets the key.
            if(aDim.getDimID()==0){
                diagnosticDimensionName = aDim.getDimID() + "_" + aDim.getName();
            }
        }

        return aMap;
    }

    /**
     * Same privilege check as isAvailable, usable without an instance.
     */
    public static boolean isManageUserPrefAvailable()
    {
        return PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.managepref");
    }
    /**
     * @param theSource
     *            theSource
     * @return the specific UserContext
     */
    public static KeyboardShortcutMode.UserContext getUserContext(Object theSource)
    {
        // IMAGE_REVIEW is the default, including for null or any other source type. Only a
        // StudyWindowManager or an ImageViewerContainer source switches to NON_IMAGE_REVIEW.
        KeyboardShortcutMode.UserContext aUserContext = KeyboardShortcutMode.UserContext.IMAGE_REVIEW;

        if ((theSource instanceof StudyWindowManager) || (theSource instanceof ImageViewerContainer))
        {
            aUserContext = KeyboardShortcutMode.UserContext.NON_IMAGE_REVIEW;
        }

        return aUserContext;
    }

    public static Map<String,String> getAllDiagnosticStatuses(String serverURL){
        
        // Fetched only while the map is null; after the first non-null result, later URLs are
        // ignored here.
        if(mAllDimensionStatusMap==null){
            mAllDimensionStatusMap = getStatusesForNoStudyAllDimensionsInStrings(serverURL);
        }
        return getStatusIdNameMap();
    }
    
    private static Map<String,String> getStatusIdNameMap(){
        Map<String,String> statusIdNameMap = new HashMap<String, String>();
        // An empty map comes back when there is no data, or when no ID-0 dimension key was
        // recorded.
        if (mAllDimensionStatusMap == null || mAllDimensionStatusMap.get(diagnosticDimensionName) == null)
        {
            return statusIdNameMap;
        }
        for(String statusIdName : mAllDimensionStatusMap.get(diagnosticDimensionName))
        {//Skip adding workflow status for macro and keyboard shortcut if it's null or empty.
            if (!StringUtils.isNullOrEmpty(statusIdName))
            {
                // With a limit of 2, "12_Final_A" splits into "12" and "Final_A". A string without
                // an underscore gives one element and is skipped. Repeated status IDs overwrite
                // earlier entries.
                final String[] statusIDNameArray = statusIdName.split("_", 2);
                if (statusIDNameArray.length >= 2)
                {
                    statusIdNameMap.put(statusIDNameArray[0], statusIDNameArray[1]);
                }
                else
                {
                    // log debug message when there is invalid value for status.
                    if (m_logger.isDebugEnabled())
                    {
                        m_logger.debug("Invaid number of elements where found while splitting the workflow status ' "
                                + statusIdName + "'" + "We will skip adding this workflow status as a viewer command"
                                + " in Macro and Keyboard shortcuts.");
                    }
                }
            }
        }
        return statusIdNameMap;
    }
    
    /**
     * This API iterates to get all dimension and its list of statuses from AllDimensionStatusMap and return the 
     * complete Status-ID-Name pair  
     * 
     * @return the map of status ID to status name
     */
    public static Map<String,String> getAllDimensionStatuses(String serverURL){
        
        // Same lazy, one-time fill as in getAllDiagnosticStatuses.
        if(mAllDimensionStatusMap==null){
            mAllDimensionStatusMap = getStatusesForNoStudyAllDimensionsInStrings(serverURL);
        }
        return getAllStatusIdNameMap(serverURL);
    }
    
    /**
     * This API iterates to get all dimension and its list of statuses from AllDimensionStatusMap and return the 
     * complete Status-ID-Name pair  
     * 
     * @return the map of status ID to status name
     */
    private static Map<String,String> getAllStatusIdNameMap(String serverURL){
    
        Map<String,String> statusIdNameMap = new HashMap<String, String>();
        String dimensionName="";
        
        // The dimension list comes from the cached bean and is used to rebuild each "dimID_name"
        // key. Dimensions whose key is absent from the string map are skipped.
        List<UIStatusDimensionUpdateForm> aDimList = getAllStatusDimensionsNoStudy(serverURL);
        if (aDimList == null || mAllDimensionStatusMap == null)
        {
            return statusIdNameMap;
        }
        for (final UIStatusDimensionUpdateForm aDim : aDimList)
        {
            dimensionName = aDim.getDimID() + "_" + aDim.getName();
            if (mAllDimensionStatusMap.get(dimensionName) == null)
            {
                continue;
            }
            for(String statusIdName : mAllDimensionStatusMap.get(dimensionName))
            {//Skip adding workflow status for macro and keyboard shortcut if it's null or empty.
                if (!StringUtils.isNullOrEmpty(statusIdName))
                {
                    final String[] statusIDNameArray = statusIdName.split("_", 2);
                    if (statusIDNameArray.length >= 2)
                    {
                        // All dimensions share one result map, so a status ID present in two
                        // dimensions keeps the name from the later dimension.
                        statusIdNameMap.put(statusIDNameArray[0], statusIDNameArray[1]);
                    }
                    else
                    {
                        // log debug message when there is invalid value for status.
                        if (m_logger.isDebugEnabled())
                        {
                            m_logger.debug("Invaid number of elements where found while splitting the workflow status ' "
                                    + statusIdName + "'" + "We will skip adding this workflow status as a viewer command"
                                    + " in Macro and Keyboard shortcuts.");
                        }
                    }
                }
            }
        }
        return statusIdNameMap;
    }
}
