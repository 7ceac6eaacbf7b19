package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

/**
 * Web Service interface used for communicating with 
 * RISIntegration Service.
 * Provides methods for all those operations
 * used in panes related to RISIntegration management.
 *
 */
public class RISIntegrationServiceClient extends WebServiceProxyClient 
{
	
	/** Instance of proxy key to the remote interface, tied to this client. */
	private final RISIntegrationService itsRISIntegrationService;
	
	/**
	 * Constructor.
	 * @param theServerContext ServerContext specifying the web services to contact.
	 */
	
	public RISIntegrationServiceClient(ServerContext theServerContext) 
	{
		super(theServerContext);
		// The proxy is built once per client and reused for every call.
		itsRISIntegrationService = instantiateProxy(RISIntegrationService.class, true);
	}
	
	/**
	 * None of these methods catch anything. Service exceptions and null results reach the caller
	 * unchanged.
	 */
	public List<RadiantStatus> getAllHL7OrderStatus()
	{
		return itsRISIntegrationService.getAllHL7OrderStatus();
	}
	
	public String getHL7RadiantStatusDisplayName(String theInputString)
	{
		// The client's name differs from the service operation it calls. The input is passed
		// through unchanged.
		return itsRISIntegrationService.getHL7OrderStatusDisplayName(theInputString);
	}
	
	public List<Specialty> getAllHL7ReadingPool()
	{
		return itsRISIntegrationService.getAllHL7ReadingPool();
	}
	
	public List<PatientClassD> getPatientClasses()
	{
		return itsRISIntegrationService.getPatientClasses();
	}
	
	public List<Location> getLocation()
	{
		return itsRISIntegrationService.getLocation();
	}
	
	public List<PtIDIssuer> getPtIDIssuers()
	{
		return itsRISIntegrationService.getPtIDIssuers();
	}
	
	public List<WfPriorityD> getAllHL7OrderPriority()
    {
        return itsRISIntegrationService.getAllHL7OrderPriority();
    }
	
}
