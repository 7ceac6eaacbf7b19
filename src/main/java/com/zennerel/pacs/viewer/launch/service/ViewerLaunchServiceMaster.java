/*
 * Acts as the master launch service on the default port, routing the embedded-viewer servlet paths
 * to a dispatch handler and the Register path to the registration handler. serviceTable maps
 * session IDs to the ports of per-session services. Register and unregister update it under its
 * own lock and notify waiters, while getServicePort waits on that lock until a port appears or its
 * time runs out.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.SimpleTimer;
import com.sun.net.httpserver.HttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceMaster extends ViewerLaunchService {

	private final static Logger itsLogger = Logger.getLogger(ViewerLaunchServiceMaster.class);
	private final Map<Long,Integer> serviceTable = new HashMap<Long,Integer>();

	public static void main(String[] args) {

		if (!ViewerLaunchServiceMain.initializeLaunchService()) {
			return;
		}

		ViewerLaunchServiceMaster masterService = new ViewerLaunchServiceMaster();
		if (masterService.start()) {
			itsLogger.info("ViewerLaunchServiceMonitor: Master service is started successfully.");
		} else {
			itsLogger.info("ViewerLaunchServiceMonitor: Master service is already running.");
		}
	}

	ViewerLaunchServiceMaster() {
		super(getDefaultPort());
	}

	@Override
	protected Map<String, HttpHandler> createServerContextMap() {
		Map<String, HttpHandler> serverContextMap = new HashMap<String, HttpHandler>();
		ViewerLaunchServiceDispatchHandler dispatchHandler = new ViewerLaunchServiceDispatchHandler(this);

		serverContextMap.put("/servlet/com.torvodor.security.EmbeddedViewerServletJCE", dispatchHandler);
		serverContextMap.put("/servlet/com.torvodor.security.EmbeddedViewerServlet", dispatchHandler);
		serverContextMap.put("/servlet/com.torvodor.servlet.integration.EmbeddedGateway", dispatchHandler);
		serverContextMap.put("/servlet/com.torvodor.servlet.integration.ViewerLaunchServiceServlet", dispatchHandler);
		serverContextMap.put("/servlet/com.torvodor.embeddedviewer.localhost", dispatchHandler);

		serverContextMap.put("/servlet/com.zennerel.ViewerLaunchService.Register", new ViewerLaunchServiceRegistrationHandler(this));
		return serverContextMap;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Cleared after the server stops, so lookups wait and return -1 until services register
		// again.
		synchronized (serviceTable) {
			serviceTable.clear();
		}
	}

	public void registerService(long sessionId, int port) {
		Integer oldPort = null;
		synchronized (serviceTable) {
			oldPort = serviceTable.put(sessionId, port);
			serviceTable.notifyAll();
		}

		// oldPort != port unboxes oldPort, so the comparison is numeric; re-registering the same
		// port, as each monitor ping does, logs nothing.
		if (oldPort == null) {
			itsLogger.info("Register new service: " + sessionId + ", "+ port);
		} else if (oldPort != port) {
			itsLogger.info("Replacing service: " + sessionId + ", " + port);
		}
	}

	public void unRegisterService(long sessionId) {
		itsLogger.info("Unregister service: " + sessionId);
		synchronized (serviceTable) {
			serviceTable.remove(sessionId);
			serviceTable.notifyAll();
		}
	}

	public int getServicePort(long sessionId, int waitSeconds) {
		SimpleTimer timer = new SimpleTimer();
		synchronized (serviceTable) {
			// wait(100) releases the lock so registerService can insert, and notifyAll wakes the
			// loop early; waitSeconds of 0 or less returns -1 without a lookup. Example:
			// waitSeconds 5 and no registration gives -1 after about five seconds.
			while (timer.getElapsedSeconds() < waitSeconds) {
				Integer port = serviceTable.get(sessionId);
				if (port != null) {
					return port;
				} else {
					try {
						serviceTable.wait(100);
					} catch (InterruptedException e) {
						//do nothing
					}
				}
			}
		}
		return -1;
	}
}
