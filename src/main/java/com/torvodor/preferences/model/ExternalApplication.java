/*
 * Holds the settings of one external application: a login user name and password, a server name,
 * and the load and unload command strings. The constructor sets all five together, and each can be
 * replaced through its setter without any checking.
 */
package com.torvodor.preferences.model;

/**
 * This class is used for model purpose for the ExternalApplication Preferences setting
 *
 */
public class ExternalApplication {
	/**
	 * Fixed name string; no member of this class reads it.
	 */
	public static final String VITREA = "vitrea";
	
	private String userName;
	/**
	 * Kept as the plain string passed in and returned unchanged by getPassword.
	 */
	private String password;
	private String serverName;
	
	private String loadCommand;
	private String unloadCommand;
	
	public ExternalApplication(String userName, String password, String serverName,
			String loadCommand, String unloadCommand) {
		this.userName = userName;
		this.password = password;
		this.serverName = serverName;
		this.loadCommand = loadCommand;
		this.unloadCommand = unloadCommand;
	}

	public String getLoadCommand() {
		return loadCommand;
	}

	public void setLoadCommand(String loadCommand) {
		this.loadCommand = loadCommand;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUnloadCommand() {
		return unloadCommand;
	}

	public void setUnloadCommand(String unloadCommand) {
		this.unloadCommand = unloadCommand;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
