/*
 * Sends plain HTTP GET requests to the RouteStudy servlet through HttpMessage, so no web-service
 * proxy is involved. The destination list comes back as XML and is parsed into RouteDestination
 * objects. getTargetList keys those objects by "type:aeTitle" with spaces replaced by underscores.
 * Route and queue-status requests pass the target through massageString so spaces become %20,
 * while the study UID is appended as given. Whenever HttpMessage returns null, the method throws
 * an IOException.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.ui.RouteDestination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StudyRouteServiceClient {

	private final String itsServerURL;

    public StudyRouteServiceClient(ServerContext theServerContext) {
        itsServerURL = theServerContext.getServerUrl();
    }

    public String getDestinationListAsXmlString() throws IOException {
    	// itsServerURL is joined directly to the servlet path, so it must already end with a
    	// slash.
    	String aUrlString = itsServerURL + "servlet/com.torvodor.servlet.telmed.RouteStudy?actionType=getDestinationList";

		String xmlResponse = null;
		HttpMessage.HTTPReturn aHTTPReturn;
		// A null return from HttpMessage is treated as failure. Otherwise the response body is
		// returned as is, and an empty body is not treated as an error.
		aHTTPReturn = HttpMessage.sendGETMessage(aUrlString);
		if (aHTTPReturn != null) {
			xmlResponse = aHTTPReturn.getData();
		}
		else {
	        throw new IOException("Unable to retrieve Destination list");
		}
    	return xmlResponse;
	}

    public HashMap<String, RouteDestination> getTargetList() throws IOException{
    	HashMap<String, RouteDestination> targetsMap = new HashMap<String, RouteDestination>();
    	String destinationListAsXmlString = getDestinationListAsXmlString();
    	// No recent-destination list is passed here, so every destination in this map has
    	// isRecentlyUsed set to false.
    	List<RouteDestination> destinations = parseDestinations(destinationListAsXmlString, null);
    	for (RouteDestination destination : destinations){
    		// For example, type "DICOM" with AE title "MAIN AE" gives the key "DICOM:MAIN_AE". If
    		// two destinations map to the same key, the later one replaces the earlier.
    		String destName = destination.getType() + ":" + destination.getAeTitle();
    		if (destName != null && !destName.equals("")){//$NON-NLS-1$
        		targetsMap.put(destName.replace(" ", "_"), destination);
        	}
    	}
    	return targetsMap;
    }

    /**
     * Only direct children of the root element named "destination" are read, and other nodes are
     * ignored. Null or empty XML yields an empty list.
     */
    public List<RouteDestination> parseDestinations( String theXmlString, List<String> theRecentDestinations ) {
        List<RouteDestination> destinationList = new ArrayList<RouteDestination>();

        // parse document with XMLUtils
        if( !StringUtils.isNullOrEmpty(theXmlString) ){
            Document document = XMLUtils.getDocument(theXmlString);
            Element element = document.getDocumentElement();
            NodeList nodeList = element.getChildNodes();
            for( int i=0; i< nodeList.getLength(); i++ ){
                Node node = nodeList.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE && "destination".equals(node.getNodeName()) ){
                	String type = null;
                	String aeTitle = null;
                	String stationName = null;
                	String deviceDescription = null;
                	boolean isRecentlyUsed = false;

                	NodeList aChildNodeList =  node.getChildNodes();
                	for (int aNodeIndex = 0; aNodeIndex < aChildNodeList.getLength(); aNodeIndex++) {
                		Node aNode = aChildNodeList.item(aNodeIndex);
                		if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                			Element anElement = (Element)aNode;
                			String anElementName = anElement.getNodeName();
                			String aTextValue = null;
                			NodeList valueElements = anElement.getChildNodes();
                			// The text of the last text child is used. For example,
                			// <aetitle>ARCH1</aetitle> gives "ARCH1", and an element with no text
                			// child leaves the value null.
                			for (int anInnerIndex = 0; anInnerIndex < valueElements.getLength(); anInnerIndex++) {
                				Node aTextNode = valueElements.item(anInnerIndex);
                				if (aTextNode.getNodeType() == Node.TEXT_NODE) {
                					aTextValue = aTextNode.getNodeValue();
                				}
							}
                			// Child elements with other names are ignored. A field whose element
                			// is missing stays null in the resulting RouteDestination.
                			if ("type".equals(anElementName)) { //$NON-NLS-1$
                				type = aTextValue;
                			}
                			else if ("aetitle".equals(anElementName)) { //$NON-NLS-1$
								aeTitle = aTextValue;
							}
                			else if ("stationname".equals(anElementName)) { //$NON-NLS-1$
								stationName = aTextValue;
							}
                			else if ("devicedescription".equals(anElementName)) { //$NON-NLS-1$
								deviceDescription = aTextValue;
							}
                		}
					}

                	if (theRecentDestinations != null) {
                		// A destination counts as recently used only if its AE title exactly
                		// matches an entry in the list, because the check uses List.contains.
                		isRecentlyUsed = theRecentDestinations != null && theRecentDestinations.contains(aeTitle);
                	}

                	RouteDestination routeDestination = new RouteDestination(type, aeTitle, stationName, deviceDescription, isRecentlyUsed);
                	destinationList.add(routeDestination);
                }
            }
        }

        return destinationList;
    }

    public String route(String target, String studyInstanceUid) throws IOException{
    	// The target is passed through massageString to encode its spaces, while studyInstanceUid
    	// is appended without any encoding.
    	String aUrlString = itsServerURL + "servlet/com.torvodor.servlet.telmed.RouteStudy?actionType=queueStudy&target=" + massageString(target) + "&studyinstanceuid=" + studyInstanceUid;

		HttpMessage.HTTPReturn aHTTPReturn;
		aHTTPReturn = HttpMessage.sendGETMessage(aUrlString);
		if (aHTTPReturn != null) {
			return aHTTPReturn.getData();
		}
		else {
	        throw new IOException("Unable to route Study " + studyInstanceUid + " to "+target);
		}
    }

    public String showQueueStatus(String target) throws IOException{
    	// This uses the same request pattern and null-return handling as route, but without a
    	// study UID.
    	String aUrlString = itsServerURL + "servlet/com.torvodor.servlet.telmed.RouteStudy?actionType=showQueueStatus&target=" + massageString(target);

		HttpMessage.HTTPReturn aHTTPReturn;
		aHTTPReturn = HttpMessage.sendGETMessage(aUrlString);
		if (aHTTPReturn != null) {
			return aHTTPReturn.getData();
		}
		else {
	        throw new IOException("Unable to show queue status " + target);
		}
    }


    // joins the space-separated tokens of the target with %20
    private String massageString(String target){
    	String[] tokenized = null;
		ArrayList<String> tokens = new ArrayList<String>();

		// Splitting on single spaces skips runs of spaces, so "CT  ROOM" gives two tokens. The
		// target must be non-null and contain at least one non-space character, otherwise
		// tokenized[0] below throws.
		StringTokenizer tokenizer = new StringTokenizer(target, " ", false);
		while (tokenizer.hasMoreTokens()) {
			// trim also strips tabs and other whitespace at the ends of each token, which the
			// space delimiter alone would leave in place.
			tokens.add(tokenizer.nextToken().trim());
		}

		tokenized = tokens.toArray(new String[tokens.size()]);


		// For example, "CT ROOM 1" tokenizes to CT, ROOM and 1, and becomes "CT%20ROOM%201".
		String massagedTarget  = tokenized[0];

		for (int i=1; i<(tokenized.length); i++){
			massagedTarget += "%20"+tokenized[i];
		}
    	return massagedTarget;
    }
}
