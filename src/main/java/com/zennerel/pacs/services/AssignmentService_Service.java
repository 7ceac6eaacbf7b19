/*
 * Builds AssignmentService proxies on top of javax.xml.ws.Service. The WSDL location is parsed
 * once in the static block, and the constructors that take no URL hand it, with the fixed service
 * QName, to the superclass. The other constructors skip that value and use a caller-supplied WSDL
 * and, in two cases, a caller-supplied service name. Ports are fetched by the fixed
 * AssignmentServicePort name.
 */
package com.zennerel.pacs.services;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "AssignmentService",
wsdlLocation = "http://pacs-server.example/Assignment.wsdl",
targetNamespace = "http://zennerel.com/pacs/services")
public class AssignmentService_Service
extends Service
{

/**
 * After the static block exactly one of these two fields is non-null: the parsed URL, or the
 * wrapped parse error.
 */
private final static URL ASSIGNMENTSERVICE_WSDL_LOCATION;
private final static WebServiceException ASSIGNMENTSERVICE_EXCEPTION;
private final static QName ASSIGNMENTSERVICE_QNAME = new QName("http://zennerel.com/pacs/services", "AssignmentService");

static {
	URL url = null;
	WebServiceException e = null;
	try {
		// A malformed URL is stored instead of thrown, so class loading still succeeds and the
		// error surfaces only when a default-WSDL constructor runs.
		url = new URL("http://pacs-server.example/Assignment.wsdl");
	} catch (MalformedURLException ex) {
		e = new WebServiceException(ex);
	}
	ASSIGNMENTSERVICE_WSDL_LOCATION = url;
	ASSIGNMENTSERVICE_EXCEPTION = e;
}

public AssignmentService_Service() {
	super(__getWsdlLocation(), ASSIGNMENTSERVICE_QNAME);
}

public AssignmentService_Service(WebServiceFeature... features) {
	super(__getWsdlLocation(), ASSIGNMENTSERVICE_QNAME, features);
}

public AssignmentService_Service(URL wsdlLocation) {
	super(wsdlLocation, ASSIGNMENTSERVICE_QNAME);
}

public AssignmentService_Service(URL wsdlLocation, WebServiceFeature... features) {
	super(wsdlLocation, ASSIGNMENTSERVICE_QNAME, features);
}

public AssignmentService_Service(URL wsdlLocation, QName serviceName) {
	super(wsdlLocation, serviceName);
}

public AssignmentService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
	super(wsdlLocation, serviceName, features);
}

/**
 *
 * @return
 *     returns AssignmentService
 */
@WebEndpoint(name = "AssignmentServicePort")
public AssignmentService getAssignmentServicePort() {
	// Looks up the port by its QName within this service and returns a proxy typed as
	// AssignmentService.
	return super.getPort(new QName("http://zennerel.com/pacs/services", "AssignmentServicePort"), AssignmentService.class);
}

/**
 *
 * @param features
 *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
 * @return
 *     returns AssignmentService
 */
@WebEndpoint(name = "AssignmentServicePort")
public AssignmentService getAssignmentServicePort(WebServiceFeature... features) {
	return super.getPort(new QName("http://zennerel.com/pacs/services", "AssignmentServicePort"), AssignmentService.class, features);
}

private static URL __getWsdlLocation() {
	// Rethrows the stored parse error, so the two default constructors fail with a
	// WebServiceException instead of passing a null URL on.
	if (ASSIGNMENTSERVICE_EXCEPTION!= null) {
		throw ASSIGNMENTSERVICE_EXCEPTION;
	}
	return ASSIGNMENTSERVICE_WSDL_LOCATION;
}

}
