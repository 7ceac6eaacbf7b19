package com.torvodor.client.worklist.core.data;

import com.torvodor.viewer.remote.client.User;

/**
 * This object holds information about the data that the client requires to generate and execute a request.
 */
public class ClientContext implements Cloneable
{
	/**
	 * All accessors except the loginUser pair lock this instance, so each single read or write is
	 * atomic, but changing several fields is not one step.
	 */
	private String userName;
	private String worklistId;
	private String worklistName;
	private String xpath;
	private boolean forCount;
	private boolean forceLoad;
	/**
	 * All three availability flags start false until set.
	 */
	private boolean voiceLinkAvailable, voiceClipAvailable, orthoLinkAvailable;
	private String subscriberId;
	private String rootUrl;
	/**
	 * clone() copies only the reference, so a context and its clones share one User. clone() takes
	 * no lock, so a copy made during concurrent setters may mix old and new values.
	 */
	private User loginUser;
	
	/**
	 * @return Our username
	 */
	public final synchronized String getUserName()
	{
		return userName;
	}
	
	/**
	 * @param userName The username we're using for this context
	 */
	public final synchronized void setUsername(final String userName)
	{
		this.userName = userName;
	}
	
	/**
	 * @return Our current worklist ID
	 */
	public final synchronized String getWorklistId()
	{
		return worklistId;
	}
	
	/**
	 * @param worklistId The ID of the current Worklist
	 */
	public final synchronized void setWorklistId(final String worklistId)
	{
		this.worklistId = worklistId;
	}
	
	/**
	 * @return Our current worklist Name
	 */
	public final synchronized String getWorklistName()
	{
		return worklistName;
	}
	
	/**
	 * @param worklistName The name of the current worklist
	 */
	public final synchronized void setWorklistName(final String worklistName)
	{
		this.worklistName = worklistName;
	}
	
	/**
	 * @return The current root URL for worklist requests
	 */
	public final synchronized String getRootUrl()
	{
		return rootUrl;
	}
	
	/**
	 * @param rootUrl The root URL to use for worklist requests
	 */
	public final synchronized void setRootUrl(final String rootUrl)
	{
		this.rootUrl = rootUrl;
	}
	
	/**
	 * @return the current worklist XPath for request filtering 
	 */
	public final synchronized String getXpath() { return xpath; }
	
	/**
	 * @param xpath The new XPath to use for request filtering
	 */
	public final synchronized void setXpath(final String xpath) { this.xpath = xpath; }

	/**
	 * @return The current Subscriber ID for remote client requests
	 */
	public final synchronized String getSubscriberId() { return subscriberId; }

	/**
	 * @param subscriberId The Subscriber ID to use for remote client requests
	 */
	public final synchronized void setSubscriberId(final String subscriberId) { this.subscriberId = subscriberId; }

	/**
	 * @return Flag value indicating that the request is for a count
	 */
	public final synchronized boolean getForCount() { return forCount; }
	
	/**
	 * @param forCount A flag indicating that the request is for count. 
	 */
	public final synchronized void setForCount(final boolean forCount) { this.forCount = forCount; }
	
	/**
	 * @return A flag indicating that the caller wants to force the data to be
	 * reloaded from the server.
	 */
	public final synchronized boolean getForceLoad() { return forceLoad; };
	
	/**
	 * @param forceLoad A flag indicating that the caller wants to force the server
	 * reload of the data.
	 */
	public final synchronized void setForceLoad(final boolean forceLoad) { this.forceLoad = forceLoad; }
	
	public final synchronized boolean getVoiceLinkAvailable() { return voiceLinkAvailable; }
	public final synchronized void setVoiceLinkAvailable(final boolean voiceLinkAvailable) { this.voiceLinkAvailable = voiceLinkAvailable; }
	
	public final synchronized boolean getVoiceClipAvailable() { return voiceClipAvailable; }
	public final synchronized void setVoiceClipAvailable(final boolean voiceClipAvailable) { this.voiceClipAvailable = voiceClipAvailable; }
	
	public final synchronized boolean getOrthoLinkAvailable() { return orthoLinkAvailable; }
	public final synchronized void setOrthoLinkAvailable(final boolean orthoLinkAvailable) { this.orthoLinkAvailable = orthoLinkAvailable; }
	
	/* 
	 * Overridden from java.lang.Object.
	 * @return A shallow copy of this object
	 */
	@Override
	public ClientContext clone() throws CloneNotSupportedException
	{
		// Shallow copy: the String fields are immutable and loginUser is shared.
		return (ClientContext)super.clone();
	}

	public User getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(User loginUser) {
		this.loginUser = loginUser;
	}
}
