/*
 * Forwards order and patient queries to one OrderQueryService proxy and unwraps the array wrappers
 * the service returns into plain lists. Lookups take a patient id with its issuer and, for detail
 * queries, an accession number. The search methods also take date filters, page size and page
 * number as strings that pass through unparsed. doManualLink, sendHL7Message and hasAccessToOrder
 * return the service's boolean directly, and methods declared to throw Exception let any proxy
 * failure reach the caller as it is.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class OrderQueryServiceClient extends WebServiceProxyClient
{
    /**
     * Created by a field initializer after the superclass constructor has run, so every method
     * below can use it.
     */
    private final OrderQueryService itsOrderQueryService = instantiateProxy(OrderQueryService.class, true);

    public OrderQueryServiceClient(ServerContext theServerContext)
    {
        super(theServerContext);
    }

    /**
     * @see OrderQueryService#getOrders(java.lang.String, java.lang.String)
     */
    public List< SrvReq > getOrders(String thePatientId, String thePtIdIssuer)
    {
        // Returns the item list of the SrvReqArray reply; unlike getRelatedOrderDetails, the reply
        // is not checked for null before getItem is called.
        return itsOrderQueryService.getOrders(thePatientId, thePtIdIssuer).getItem();
    }

    /**
     * @see OrderQueryService#getPatient(java.lang.String, java.lang.String)
     */
    public Patient getPatient(String thePatientId, String thePtIdIssuer)
    {
        return itsOrderQueryService.getPatient(thePatientId, thePtIdIssuer);
    }

    /**
     * @see OrderQueryService#getOrderDetails(java.lang.String, java.lang.String, java.lang.String)
     */
    public List< SrvReq > getOrderDetails(String thePatientId, String thePtIdIssuer, String theAccession)
    {
        // Same unwrapping as getOrders, with the accession number sent as a third key.
        return itsOrderQueryService.getOrderDetails(thePatientId, thePtIdIssuer, theAccession).getItem();
    }

    /**
     * @see OrderQueryService#getPatientByOrder(java.lang.String, java.lang.String, java.lang.String)
     */
    public PatientInfo getPatientByOrder(String thePatientId, String thePtIdIssuer, String theAccession) throws Exception
    {
        // Returns the service's PatientInfo as is; the broad throws clause lets any exception from
        // the proxy propagate.
        return itsOrderQueryService.getPatientByOrder(thePatientId, thePtIdIssuer, theAccession);
    }

    /**
     * @see OrderQueryService#getExamInfoForOrder(java.lang.String, java.lang.String, java.lang.String)
     */
    public OrderExamInfo getExamInfoForOrder(String thePatientId, String thePtIdIssuer, String theAccession) throws Exception
    {
        return itsOrderQueryService.getExamInfoForOrder(thePatientId, thePtIdIssuer, theAccession);
    }
    
    /**
     * @see OrderQueryService#getRelatedOrderDetails(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public List< SrvReq > getRelatedOrderDetails(String thePatientId, String thePtIdIssuer, String theAccession, String theStudyInstanceUid)
    {
        SrvReqArray aSrvArray = itsOrderQueryService.getRelatedOrderDetails(thePatientId, thePtIdIssuer, theAccession, theStudyInstanceUid);
        // A null reply becomes a null return instead of an exception, so callers must handle null
        // here as well as an empty list.
        if(aSrvArray == null)
            return null;
        
        return aSrvArray.getItem();
    }
    
    /**
	 * @see OrderQueryService#getOrdersByPatientName(String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getOrdersByPatientName(String thePatientName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	// The seven string arguments, including date filters and paging, go to the service
    	// unparsed; the ReqProc list is taken from the wrapper with getItem.
    	return itsOrderQueryService.getOrdersByPatientName(thePatientName, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }
    
    /**
	 * @see OrderQueryService#getUnlinkedOrdersByPatientName(String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getUnlinkedOrdersByPatientName(String thePatientName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	// Takes the same arguments as getOrdersByPatientName but calls the separate
    	// unlinked-orders operation.
    	return itsOrderQueryService.getUnlinkedOrdersByPatientName(thePatientName, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }

    /**
	 * @see OrderQueryService#getOrdersByPatientIDOrAccession(String, String, String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getOrdersByPatientIDOrAccession(String thePatientID, String thePtIDIssuer, String theAccessionNumber, String theCannedDate, String theStartDate, String theEndDate, 
    		String thePageSize, String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	// The nine string arguments are forwarded in declaration order; no argument is checked
    	// here, so nulls reach the service as they are.
    	return itsOrderQueryService.getOrdersByPatientIDOrAccession(thePatientID, thePtIDIssuer, theAccessionNumber, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }
    
    /**
	 * @see OrderQueryService#getUnlinkedOrdersByPatientIDOrAccession(String, String, String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getUnlinkedOrdersByPatientIDOrAccession(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theCannedDate, String theStartDate, String theEndDate, String thePageSize,
    		String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	// Counterpart of getOrdersByPatientIDOrAccession against the unlinked-orders operation,
    	// with the arguments in the same order.
    	return itsOrderQueryService.getUnlinkedOrdersByPatientIDOrAccession(thePatientId, thePtIdIssuer, theAccessionNumber, theCannedDate, theStartDate,theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }
    
    /**
	 * @see OrderQueryService#getOrdersByStationName(String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getOrdersByStationName(String theStationName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	// Station-name search with the same date and paging arguments as the patient-name search.
    	return itsOrderQueryService.getOrdersByStationName(theStationName, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }
    
    /**
	 * @see OrderQueryService#getUnlinkedOrdersByStationName(String, String, String, String, String, String, String)
	 */
    public List<ReqProc> getUnlinkedOrdersByStationName(String theStationName, String theCannedDate, String theStartDate, String theEndDate, String thePageSize, String thePageNum, String theStudyInstanceUID) throws Exception
    {
    	return itsOrderQueryService.getUnlinkedOrdersByStationName(theStationName, theCannedDate, theStartDate, theEndDate, thePageSize, thePageNum, theStudyInstanceUID).getItem();
    }
    
    /**
	 * @see OrderQueryService#getOrdersByStationAETitle(String, String, String)
	 */
    public List<ReqProc> getOrdersByStationAETitle(String theStudyInstanceUID, String thePageSize, String thePageNum) throws Exception
    {
    	// Takes only the study instance UID and paging values; no station title is passed from
    	// this side.
    	return itsOrderQueryService.getOrdersByStationAETitle(theStudyInstanceUID, thePageSize, thePageNum).getItem();
    }
    
    /**
     *  @see OrderQueryService#doManualLink(String, String)
     */
    public boolean doManualLink(String theReqprocID, String theStudyInstanceUID) throws Exception
    {
    	// Returns the service's boolean unchanged; neither argument is checked before the call.
    	return itsOrderQueryService.doManualLink(theReqprocID, theStudyInstanceUID);
    }
    
    /**
	 * @see OrderQueryService#sendHL7Message(String, String)
	 */
    public boolean sendHL7Message(String theReqprocID, String theStudyInstanceUID) throws Exception
    {
    	return itsOrderQueryService.sendHL7Message(theReqprocID, theStudyInstanceUID);
    }
    
    /**
	 * @see OrderQueryService#hasAccessToOrder(String, String, String)
	 */
	public boolean hasAccessToOrder(String thePatientId, String thePtIdIssuer, String theAccessionNumber)
			throws Exception {
		// No argument is checked and the service's answer is returned unchanged, so a null id
		// reaches the service.
		return itsOrderQueryService.hasAccessToOrder(thePatientId, thePtIdIssuer, theAccessionNumber);
	}
}
