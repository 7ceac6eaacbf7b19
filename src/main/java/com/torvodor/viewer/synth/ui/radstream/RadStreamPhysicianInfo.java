/*
 * Builds the physician list for one exam. It reads the referring, attending and ordering doctors
 * from the XML message of each requested procedure in the patient's orders. The constructor reads
 * three server switches that choose which of these types to include, and it takes the
 * AccessControlServiceClient for the server URL. getPhysicians fetches the orders and, once per
 * call, the providers with access to the exam. It then parses each message. Each doctor whose ID
 * equals a provider code takes that provider's name, phone, fax and address; other doctors keep
 * the name from the message and get "Not Matched" contact fields.
 */
package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.Address;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.ui.WSUtilities;
import com.torvodor.viewer.synth.ui.WSUtilities.PhoneType;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class is intended to provide Physician information associated to an exam
 */
public class RadStreamPhysicianInfo {

	private static final Logger itsLogger = Logger.getLogger(RadStreamPhysicianInfo.class);
	
	private static final String TYPE_REFERRING = "Referring";
	private static final String TYPE_ATTENDING = "Attending";
	private static final String TYPE_ORDERING = "Ordering";
	
	/**
	 * Child element names read inside each doctor entry: the family name supplies the displayed
	 * name when no provider matches, and the ID number is compared with provider codes.
	 */
	private static final String NAME_TAG = "FamilyName";
	private static final String ID_TAG = "IDNumber";
	
	private static final String CONFIG_SHOWORDERING = "Torvodor.Radstream.ShowOrderingPhysicianInfo";
	private static final String CONFIG_SHOWREFERRING = "Torvodor.Radstream.ShowReferringPhysicianInfo";
	private static final String CONFIG_SHOWATTENDING = "Torvodor.Radstream.ShowAttendingPhysicianInfo";
	
	/**
	 * Maps each physician type to the message element that lists doctors of that type;
	 * retrievePhysiciansFromXml looks the tag up by type.
	 */
	private static final Map<String,String> itsTypeToTag = new HashMap<String,String>(3);
	static{
		itsTypeToTag.put(TYPE_REFERRING, "PV1.ReferringDoctor_L");
		itsTypeToTag.put(TYPE_ATTENDING, "PV1.AttendingDoctor_L");
		itsTypeToTag.put(TYPE_ORDERING, "OBR.OrderingProvider_L");
	}
	
	
	private boolean itsShowOrdering;
	private boolean itsShowReferring;
	private boolean itsShowAttending;
	
	private String itsServerUrl;
	private String itsPatientId;
	private String itsPtIdIssuer;
	private String itsAccessionNumber;
	private String itsStudyInstanceUID;
	
	private AccessControlServiceClient itsClient;
	
	public RadStreamPhysicianInfo(String theServerUrl, String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUID) {
		
		// If the preference manager or its server configuration is absent, all three flags stay
		// false and getPhysicians adds no physicians; an absent property counts as "true".
		if (PreferenceManager.getInstance()!=null){
			if (PreferenceManager.getInstance().getServerConfiguration()!=null){
				ServerConfiguration aServerConfiguration = PreferenceManager.getInstance().getServerConfiguration();
				itsShowOrdering = isTrue(aServerConfiguration.getTorvodorServerProperty(CONFIG_SHOWORDERING, "true"));
				itsShowReferring = isTrue(aServerConfiguration.getTorvodorServerProperty(CONFIG_SHOWREFERRING, "true"));
				itsShowAttending = isTrue(aServerConfiguration.getTorvodorServerProperty(CONFIG_SHOWATTENDING, "true"));
			}
		}
		
		itsServerUrl = theServerUrl;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsStudyInstanceUID = theStudyInstanceUID;
		
		itsClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerUrl);
	}
	
	
	/**
	 * Collects the physicians listed in the order messages of the exam.
	 * 
	 * @return the physicians of the enabled types, never null
	 */
	public List<Physician> getPhysicians(){
		
		List<Physician> aPhysicians = new ArrayList<Physician>();
		List<SrvReq> aSrvReqs = StudyManager.getPatientOrders(itsPatientId, itsPtIdIssuer, itsAccessionNumber, itsServerUrl);
		
		// With no orders, the provider lookup is skipped and an empty list is returned.
		if (aSrvReqs != null && !aSrvReqs.isEmpty()){
			
			List<ProviderWS> aProviders = getPhysiciansWithAccess();
			
			for (SrvReq aSrvReq:aSrvReqs){
				if (aSrvReq != null){
					//there might be more than one req proc associated to a server request
					List<ReqProc> aReqProcs = aSrvReq.getReqProcs();
					if (aReqProcs != null && !aReqProcs.isEmpty()){
						for (ReqProc aReqProc:aReqProcs){
							if (aReqProc != null){
								// Types are added in a fixed order per procedure: referring,
								// attending, then ordering. Nothing removes duplicates, so a
								// doctor named in several procedures or roles appears once per
								// occurrence.
								if (!StringUtils.isNullOrEmpty(aReqProc.getMessageXml())){
									// get message xml to generate xml document
									Document aMessageXMLDoc = XMLUtils.getDocument(aReqProc.getMessageXml());
									
									if (itsShowReferring)
										aPhysicians.addAll(retrievePhysiciansFromXml(aMessageXMLDoc, TYPE_REFERRING, aProviders));
									if (itsShowAttending)
										aPhysicians.addAll(retrievePhysiciansFromXml(aMessageXMLDoc, TYPE_ATTENDING, aProviders));
									if (itsShowOrdering)
										aPhysicians.addAll(retrievePhysiciansFromXml(aMessageXMLDoc, TYPE_ORDERING, aProviders));
									
								}
							}
						}
					}
				}
			}
		}
		
		return aPhysicians;
	}
	
	private List<ProviderWS> getPhysiciansWithAccess(){
		
		//fetch the providers with access to the exam
		List<ProviderWS> physiciansWithAccess = null;
		
		try {
		// On any exception the error is logged and null is returned; retrievePhysiciansFromXml
		// then treats every doctor as unmatched.
		physiciansWithAccess = itsClient.getProvidersWithAccessToExam(itsPatientId, itsPtIdIssuer, itsAccessionNumber, itsStudyInstanceUID);
		}
		catch (Exception e){
			itsLogger.error("Exception in Loading PhyscianInfo from the server for PtIdIssuer: " + itsPtIdIssuer + " and PatiendId: " + itsPatientId
					 + " and Accession Number: " + itsAccessionNumber + ".", e);
		}
		
		return physiciansWithAccess;
	}
	
	
	private List<Physician> retrievePhysiciansFromXml(Document theXmlDoc, String theType, List<ProviderWS> theProviders){
		
		List<Physician> aPhysicians = new ArrayList<Physician>();
		
		// get node list for the tag of the given physician type
		NodeList aNodeList = theXmlDoc.getElementsByTagName(itsTypeToTag.get(theType));
		// pick the first node of Element node type.
		Node aPhysicianNode = filterNode(aNodeList, Node.ELEMENT_NODE);
		// Only the first element carrying the type's tag is used. Each of its element children is
		// one doctor, and each becomes one Physician.
		if (aPhysicianNode != null){
			NodeList anItemNodeList = aPhysicianNode.getChildNodes();
		    for (int i=0; i < anItemNodeList.getLength(); i++){
		    	Node anItemNode  = anItemNodeList.item(i);
		    	
		    	if (anItemNode.getNodeType() == Node.ELEMENT_NODE) {
		    		
		    		String aPhysicianName = "";
		    		String aPhysicianId = "";
		    		
		    		NodeList aValueNodeList = anItemNode.getChildNodes();
		    		
		    		// iterate throug nested node to get the family name and the id number
		    		for (int v=0; v < aValueNodeList.getLength();v++){
		    			
		    			Node aValueNode = aValueNodeList.item(v);
		    			
		    			if (aValueNode.getNodeType() == Node.ELEMENT_NODE){
		    				
		    				// If a doctor entry has several FamilyName or IDNumber elements, the
		    				// last one wins; a missing or null text leaves the empty string.
		    				if (NAME_TAG.equals(aValueNode.getNodeName())){
		    					aPhysicianName = XMLUtils.getTextForNode(aValueNode);
		    					if (aPhysicianName == null)
		    						aPhysicianName = "";
		    				}
		    				
		    				if (ID_TAG.equals(aValueNode.getNodeName())){
		    					aPhysicianId = XMLUtils.getTextForNode(aValueNode);
		    					if (aPhysicianId == null)
		    						aPhysicianId = "";
		    				}
		    			}
		    		}
		    		//create physician and copy the information
		    		ProviderWS aProvider = null;
		    		//verify if there is a matching provider
		    		if (theProviders != null){
		    			// The first provider whose code equals the ID exactly is used; null
		    			// entries and entries without a code are skipped.
		    			for (ProviderWS aProviderInfo:theProviders){
		    				if (aProviderInfo != null && aProviderInfo.getProviderCode() != null){
		    					if (aProviderInfo.getProviderCode().equals(aPhysicianId)){
		    						aProvider = aProviderInfo;
		    						break;
		    					}
		    				}
		    			}
		    		}
		    		
		    		Physician aPhysician = new Physician();
		    		aPhysician.setType(theType);
		    		aPhysician.setName(aProvider == null?aPhysicianName:getName(aProvider));
		    		aPhysician.setPhone(aProvider == null?"Not Matched":getPhone(aProvider));
		    		aPhysician.setFax(aProvider == null?"Not Matched":getFax(aProvider));
		    		aPhysician.setAddress(aProvider == null?"Not Matched":getAddress(aProvider));
		    		aPhysician.setMatched(aProvider != null);
		    		
		    		aPhysicians.add(aPhysician);
		    	}
		    }
		}
		return aPhysicians;
	}
	
	private String getName(ProviderWS aProvider){
		
		String aFirstName = StringUtils.isNullOrEmpty(aProvider.getFirstName())?"":aProvider.getFirstName(); 
		String aLastName = StringUtils.isNullOrEmpty(aProvider.getLastName())?"":aProvider.getLastName();
		
		// Last name first, separated by one space: last name "Smith" and first name "Ann" give
		// "Smith Ann"; a missing part becomes the empty string.
		return aLastName + " " + aFirstName;
	}
	
	private String getPhone(ProviderWS aProvider){
		String aPhone = "";
		if (WSUtilities.getPhones(aProvider) != null){
			String countryCode = WSUtilities.getPhones(aProvider).get(PhoneType.CountryCode.toString());
			// A country code is prefixed with a trailing space unless it is empty or
			// ClientDisplayUtils excludes it: code "1" and phone "5551234" give "1 5551234".
			if (!StringUtils.isNullOrEmpty(countryCode) && !ClientDisplayUtils.isExcludeCountryCode(countryCode))
				aPhone = countryCode + " ";
			
			if (!StringUtils.isNullOrEmpty(WSUtilities.getPhones(aProvider).get(PhoneType.Phone.toString())))
				aPhone = aPhone + WSUtilities.getPhones(aProvider).get(PhoneType.Phone.toString());
			
			aPhone = StringUtils.isNullOrEmpty(aPhone)?"":aPhone;
		}
			
		return aPhone; 
	}
	
	private String getFax(ProviderWS aProvider){
		String aFax = "";
		// The fax comes from the same phone map under the Fax key; a null map or empty value gives
		// the empty string.
		if (WSUtilities.getPhones(aProvider) != null){
			aFax = WSUtilities.getPhones(aProvider).get(PhoneType.Fax.toString());
			aFax = StringUtils.isNullOrEmpty(aFax)?"":aFax;
		}
		return aFax; 
	}
	
	private String getAddress(ProviderWS aProvider){
		
		StringBuilder aFullAddress = new StringBuilder();
		
		if (aProvider.getAddressValues() != null){
			for (Address anAddress:aProvider.getAddressValues()){
				aFullAddress.append(anAddress.getLine1()==null?"":anAddress.getLine1());
				aFullAddress.append(anAddress.getLine2()==null?"":", " + anAddress.getLine2());
				aFullAddress.append(anAddress.getCity()==null?"":", " + anAddress.getCity());
				aFullAddress.append(anAddress.getState()==null?"":", " + anAddress.getState());
				aFullAddress.append(anAddress.getCountry()==null?"":", " + anAddress.getCountry());
				aFullAddress.append(anAddress.getZip()==null?"":", " + anAddress.getZip());
			}
		}
		
		return aFullAddress.toString();
	}
	

	/**
	 * Returns the first node of the given type, or null if there is none.
	 * @param theNodeList the nodes to search
	 * @param theNodeType the node type to look for
	 */
	private Node filterNode(NodeList theNodeList, short theNodeType) {
		Node aNode = null;
		if (theNodeList != null) {
			for (int i = 0; i < theNodeList.getLength(); i++) {
	 
				Node aCandidate = theNodeList.item(i);
				if (aCandidate.getNodeType() == theNodeType) {
					aNode = aCandidate;
					break;
				}
			}
		}
		return aNode;
	}
	
	/**
	 * Accepts "true", "on" or "yes" in any letter case; anything else, including null, is false.
	 */
	private boolean isTrue(String aBoolean){
		return "true".equalsIgnoreCase(aBoolean) || "on".equalsIgnoreCase(aBoolean) || "yes".equalsIgnoreCase(aBoolean);
	}
}
