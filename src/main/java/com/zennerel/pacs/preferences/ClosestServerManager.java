/*
 * Keeps an in-memory list of server URLs built from the serialized "closestServerConfiguration"
 * local preference, and registers NTLM credentials for each enabled server. getInstance creates
 * the singleton and loads the list once. After that, a preference listener registered in the
 * constructor reloads the list and notifies ClosestServerListeners whenever that key changes. The
 * two list readers synchronize on the manager, while listener registration locks the listener list
 * and notification runs on a copy taken outside that lock.
 */
package com.zennerel.pacs.preferences;

import com.torvodor.client.utilities.PasswordEncryption;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.ClosestServerInfo;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ClosestServerManager {
    private static final long serialVersionUID = -4853331219899719382L;
    private static final Logger logger = Logger.getLogger(ClosestServerManager.class);
    /**
     * Null while no configuration is stored; otherwise holds URLs of enabled servers only.
     */
    List<ServerInfo> closestServerInfoList = null;
    
	private final ArrayList<ClosestServerListener> closestServerListeners = new ArrayList<ClosestServerListener>();
	
	public static interface ClosestServerListener {
		public void closestServerChanged();
	}

	static private ClosestServerManager instance = null;

	/**
	 * The first call both constructs and loads; calling the constructor directly registers a
	 * listener but skips the initial load.
	 */
	public synchronized static ClosestServerManager getInstance() {
		if (instance == null) {
			instance = new ClosestServerManager();
			instance.updateServerList();
		}
		return instance;
	}
	
    public ClosestServerManager() {
    	PreferenceManager.getInstance().addPreferenceChangeListener(new ClosestServerPreferenceChangeListener());
    }
    
    public synchronized List<ServerInfo> getClosestServerInfo() {
    	if( closestServerInfoList != null ) {
    		// An unmodifiable view, not a copy: a later reload clears and refills this same list,
    		// so the view shows the new contents unless the list was reset to null.
    		return Collections.unmodifiableList(closestServerInfoList);
    	} else {
    		return null;
    	}
    }
    
    public List<ClosestServerInfo> getPreference() {
    	ClosestServerInfo[] closestServers = null;
    	List<ClosestServerInfo> closestServerList = null;
		// A missing or empty preference yields null rather than an empty list.
		if (!StringUtils.isNullOrEmpty(PreferenceManager.getInstance().getLocalPreference(
            "closestServerConfiguration", ""))) {
    		closestServers = (ClosestServerInfo[]) MPDeserializer.deserialize(PreferenceManager.getInstance().getLocalPreference(
                "closestServerConfiguration", ""), ClosestServerInfo[].class);
    		closestServerList = Arrays.asList(closestServers);
		}
		return closestServerList;
    }
    
    public void setPreference(List <ClosestServerInfo> closestServerList ) {
    	// Stored as an array so getPreference can read it back with ClosestServerInfo[].class.
    	String serializedList = MPSerializer.serialize(closestServerList.toArray(new ClosestServerInfo[closestServerList.size()])); 
		PreferenceManager.getInstance().setLocalPreference("closestServerConfiguration",
            serializedList);
    }

    /**
     * Closest servers come first and the primary last; for a local study only the primary is used.
     * With two closest servers and a remote study, the result has three entries, with the primary
     * at index 2. A malformed primary URL is logged and left out, so a local study with a bad URL
     * gets an empty list.
     */
    public synchronized List<ServerInfo> getClosestServerWithPrimaryInfo(String primaryServerURL, boolean isLocalStudy) {
        List<ServerInfo> serverInfoList;
        if( closestServerInfoList != null && !isLocalStudy ) {
            serverInfoList = new ArrayList<ServerInfo>(closestServerInfoList.size() + 1);
            serverInfoList.addAll(closestServerInfoList);
        }
        else {
            serverInfoList = new ArrayList<ServerInfo>(1);
        }

        try {
            serverInfoList.add(new ServerInfo(primaryServerURL));
        }
        catch (MalformedURLException e) {
            logger.error("Bad URL format for primaryServerURL.");
        }

        return serverInfoList;
    }
    
    private class ClosestServerPreferenceChangeListener implements PreferenceManager.PreferenceChangeListener {
		@Override
		public void preferenceChanged(String theKey) {
			if ("closestServerConfiguration".equals(theKey)) {
				updateServerList();
				notifyClosestServerChangeListeners();
			}
		}
	}

    /**
     * Reuses the existing list object when there is one, which keeps earlier views from
     * getClosestServerInfo current.
     */
    private void updateServerList() {
    	List<ClosestServerInfo> closestServers = getPreference();
    	if( closestServers == null ) {
    		closestServerInfoList = null;
    		return;
    	}
    	
    	if( closestServerInfoList == null ) {
    		closestServerInfoList = new ArrayList<ServerInfo>(closestServers.size());
    	} else {
    		closestServerInfoList.clear();
    	}

            ServerInfo serverInfo = null;
            String hostnameOrIPforServerURL = "";
    		for(ClosestServerInfo closestServer : closestServers) {
            hostnameOrIPforServerURL = closestServer.getIPAddress();
            if (StringUtils.isNullOrEmpty(hostnameOrIPforServerURL)) {
                hostnameOrIPforServerURL = closestServer.getHostname();
            }
            try {
                // Disabled servers are skipped entirely, with no URL and no credentials.
                if (closestServer.getEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    // serverURL is formatted using either IP or hostName.
                    if (closestServer.getUseHTTPS()) {
                        sb.append("https://");
                    } else {
                        sb.append("http://");
                    }
                    sb.append(hostnameOrIPforServerURL).append("/");
                    serverInfo = new ServerInfo(sb.toString());
                    closestServerInfoList.add(serverInfo);
                    // The URL is already added, so if decryption or host lookup fails below, the
                    // server stays in the list without registered credentials.
                    String username = closestServer.getUsername();
                    char[] password = PasswordEncryption.decrypt(closestServer.getPassword()).toCharArray();
                    // Register NTLM credentials for all addresses of the closest server's host.
                    MultisiteAuthenticator.getInstance().addPasswordAuthentication(InetAddress.getAllByName(
                            StringUtils.isNullOrEmpty(closestServer.getHostname()) ? hostnameOrIPforServerURL : closestServer.getHostname()),
                            -1, null, "ntlm", new PasswordAuthentication(username, password));
                }
            } catch (MalformedURLException mue) {
                logger.error("Bad URL format for ServerInfo object");
            } catch (UnknownHostException uhe) {
                // Raised by getAllByName when the host cannot be resolved.
                logger.error("Bad IP Address configured for Closest Server: " + closestServer.getHostname());
            } catch (Exception e) {
                // Any other failure, including one from decryption, lands here and skips only this
                // server.
                logger.error("Error decrypting password for Closest Server: " + closestServer.getHostname());
            }
        }
    }
    
	public void addClosestServerListener(final ClosestServerListener theListener) {
		synchronized (closestServerListeners) {
			// A listener equal to one already registered is not added twice.
			if( !closestServerListeners.contains(theListener) ) {
				closestServerListeners.add(theListener);
			}
		}
	}

	public void removeClosestServerListener(final ClosestServerListener theListener) {
		synchronized (closestServerListeners) {
			if( closestServerListeners.contains(theListener) ) {
				closestServerListeners.remove(theListener);
			}
		}
	}

   private void notifyClosestServerChangeListeners() {
        Object[] listeners = null;

        synchronized (closestServerListeners) {
            // Calling listeners on a snapshot lets them add or remove listeners during
            // notification without holding the lock.
            listeners = closestServerListeners.toArray();
        }

        for (Object listener : listeners) {
        	// A listener that throws is logged, and the remaining listeners are still notified.
        	try{
        	((ClosestServerListener) listener).closestServerChanged();
        	}catch(Exception exception){
        		logger.warn("Failed to notify ClosestServerListener", exception);
        	}
        }
    }
}
