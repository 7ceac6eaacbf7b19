/*
 * Holds namespace URIs and web-context path segments for two web service sets, one per namespace.
 */
package com.torvodor.viewer.remote.client;

public class WebServiceClientConstants {

	public static String NAMESPACE_URI = "http://torvodor.com/viewer/remote/client";
    public static String WEB_CONTEXT = "torvodor-viewer-ws/";
	
	public static String MERGE_NAMESPACE_URI = "http://zennerel.com/pacs/services";
	public static String MERGE_WEB_CONTEXT = "cxf/";
}
