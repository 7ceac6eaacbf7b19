package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class WorklistServiceClient extends WebServiceProxyClient {

    private final WorklistService itsWorklistService;

    public WorklistServiceClient(final ServerContext theServerContext) {
      super(theServerContext);
      itsWorklistService = instantiateProxy(WorklistService.class, true);
    }

    /**
     * Gets the latest worklist assign/remove events for a given patient
     *
     * @param patientid     Patient ID
     * @param ptidissuer    Issuer of the patient ID
     * @param orderKey      Order key to find events for
     * @param orderKeyType  Order key type
     * @return the matching worklist link history entries
     */
    public List<WorklistLinkHistory> getLatestAssignRemoveEvents(final String patientid, final String ptidissuer, final String orderKey, final String orderKeyType) {
        return itsWorklistService.getLatestAssignRemoveEvents(patientid, ptidissuer, orderKey, orderKeyType).getItem();
    }

    /**
     * Any failure, Errors included, is swallowed and yields null, so callers must treat null as
     * "unavailable".
     */
    public String getActionInfo() {
        String res = null;
        try {
            res = itsWorklistService.getActionInfo();
        } catch (Throwable e) {
            ;
        }
        return res;
    }

    /**
     * Same as getActionInfo: null on any Throwable.
     */
    public String getPrivilegeInfo() {
        String res = null;
        try {
            res = itsWorklistService.getPrivilegeInfo();
        } catch (Throwable e) {
            ;
        }
        return res;
    }

    /**
     * Unlike the info getters, failures here propagate to the caller.
     */
    public String encryptURLForICAViewer(String theURL) throws Exception {
        return itsWorklistService.encryptURLForICAViewer(theURL);
    }
}
