package com.zennerel.worklist.definition;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the URLs of the server's worklist management servlet: one action, and its parameters,
 * per request.
 */
public class WorklistsManagement {

    /** The servlet's path under the server root. */
    public static final String SERVLET_PATH = "merge-management/WorklistsManagement";

    /**
     * The requests the servlet answers, each with the parameters its values are sent under, in order.
     */
    public enum Action {
        GetDictionary,
        GetBlockList(Param.FULL, Param.WORKLIST_BLOCK_ONLY),
        GetBlock(Param.ID),
        SaveBlock,
        DeleteBlock(Param.ID),
        GetWorklistSummaries(Param.TYPE, Param.USERS_ONLY, Param.ENABLED_ONLY),
        GetWorklist(Param.ID, Param.FULL),
        GetListOfWorklists,
        GetListOfBlocks,
        SaveWorklist,
        DeleteWorklist(Param.ID, Param.TYPE),
        AssociateGroups,
        GetAssociatedGroups(Param.ID),
        WorklistRequest;

        private final Param[] itsParams;

        private Action(final Param... theParams) {
            itsParams = theParams;
        }

        public Param[] getParams() {
            return itsParams;
        }
    }

    /**
     * The names of the request parameters.
     */
    public enum Param {
        ACTION, ID, FULL, WORKLIST_BLOCK_ONLY, TYPE, USERS_ONLY, ENABLED_ONLY
    }

    /**
     * @return the URL of the action, the values sent under the action's parameters in order; a null
     *         value is left out.
     */
    public static URL getURL(final String theServerURL, final Action theAction, final Object... theValues)
            throws MalformedURLException {
        StringBuilder aBuilder = new StringBuilder(theServerURL);
        if (!theServerURL.endsWith("/")) {
            aBuilder.append('/');
        }
        aBuilder.append(SERVLET_PATH).append('?').append(Param.ACTION).append('=').append(theAction.name());
        Param[] aParams = theAction.getParams();
        for (int i = 0; i < theValues.length && i < aParams.length; i++) {
            if (theValues[i] != null) {
                aBuilder.append('&').append(aParams[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(theValues[i]), StandardCharsets.UTF_8));
            }
        }
        return new URL(aBuilder.toString());
    }

    public static URL getBlockListURL(final String theServerURL, final boolean isFull, final boolean isWorklistBlockOnly)
            throws MalformedURLException {
        return getURL(theServerURL, Action.GetBlockList, isFull, isWorklistBlockOnly);
    }

    public static URL getBlockURL(final String theServerURL, final int theBlockID) throws MalformedURLException {
        return getURL(theServerURL, Action.GetBlock, theBlockID);
    }

    /**
     * @param theType the worklist type, null for all types
     */
    public static URL getWorklistSummaryURL(final String theServerURL, final String theType, final boolean isUsersOnly,
            final boolean isEnabledOnly) throws MalformedURLException {
        return getURL(theServerURL, Action.GetWorklistSummaries, theType, isUsersOnly, isEnabledOnly);
    }
}
