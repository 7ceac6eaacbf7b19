/*
 * Holds one contact's id, name, login, status, status message and group names, and builds plain
 * and HTML labels for display. getDisplayName picks the label text from those fields, and toString
 * and toHTML append the status message to it.
 */
package com.torvodor.im.model;

import com.torvodor.im.xmpp.IMUtil;
import com.torvodor.util.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * User
 */

public class IMUser {
	private String itsUserId;
	private String itsUserName;
	private String itsLogin;
	private IMUserStatus itsIMStatus;
	private List<String> itsGroupNames;
	private String itsStatusMessage;

	public IMUser(String theUserID, String theStatusMessage, IMUserStatus theStatus) {
		this.itsUserId = theUserID;
		this.itsStatusMessage = theStatusMessage;
		this.itsIMStatus = theStatus;
	}

	public IMUser(String theUserID) {
		this.itsUserId = theUserID;
	}

	/**
	 * A user whose status was never set counts as online, because only OFFLINE returns false.
	 */
	public boolean isOnline() {
		return this.itsIMStatus != IMUserStatus.OFFLINE;
	}

	public void setStatusMessage(String theStatusMessage) {
		this.itsStatusMessage = theStatusMessage;
	}

	public String getStatusMessage() {
		return this.itsStatusMessage;
	}

	public void setUserName(String theUserName) {
		this.itsUserName = theUserName;
	}

	public String getUserName() {
		return itsUserName;
	}

	@Override
	public String toString() {
		String aStatusMessage = "";
		// A blank status message is dropped, so a message of two spaces shows just the display
		// name.
		if (this.itsStatusMessage != null && itsStatusMessage.trim().length() > 0) {

			aStatusMessage = " - " + this.itsStatusMessage + "";
		}
		return getDisplayName() + aStatusMessage;
	}

	/**
	 * The name and message are escaped before wrapping, so a < in either can't open a tag. For
	 * example, name Ann with message Lunch gives <html>Ann<br> - <i>Lunch</i></html>.
	 */
	public String toHTML() {
		String aStatusMessage = "";
		if (this.itsStatusMessage != null && itsStatusMessage.trim().length() > 0) {

			aStatusMessage = " - <i>" + escapeHtml(this.itsStatusMessage) + "</i>";
		}
		return "<html>" + escapeHtml(getDisplayName()) + "<br>" + aStatusMessage + "</html>";
	}

	/**
	 * Replaces the five HTML-special characters with entities and passes every other character
	 * through. A null input comes back as null.
	 */
	private static String escapeHtml(String theText) {
		if (theText == null) {
			return null;
		}
		StringBuilder aBuilder = new StringBuilder(theText.length());
		for (int i = 0; i < theText.length(); i++) {
			char c = theText.charAt(i);
			switch (c) {
			case '&':
				aBuilder.append("&amp;");
				break;
			case '<':
				aBuilder.append("&lt;");
				break;
			case '>':
				aBuilder.append("&gt;");
				break;
			case '"':
				aBuilder.append("&quot;");
				break;
			case '\'':
				aBuilder.append("&#39;");
				break;
			default:
				aBuilder.append(c);
			}
		}
		return aBuilder.toString();
	}

	public void setStatus(IMUserStatus theStatus) {
		this.itsIMStatus = theStatus;
	}

	public IMUserStatus getStatus() {
		return itsIMStatus;
	}

	public void setUserId(String theUserId) {
		this.itsUserId = theUserId;
	}

	public String getUserId() {
		return this.itsUserId;
	}

	public String getUserIdWithOutHost() {
		return IMUtil.getUserWithOutHost(this.itsUserId);
	}

	/**
	 * Throws NumberFormatException when the id without its host is not a decimal integer.
	 */
	public Integer getCoreUserId() {
		String aNumber = IMUtil.getUserWithOutHost(this.itsUserId);
		return Integer.parseInt(aNumber);
	}

	/**
	 * Prefers the user name, then the login, then the id. The host is taken off whichever of the
	 * last two is used.
	 */
	public String getDisplayName() {
		String aDisplayName = StringUtils.EMPTY_STRING;
		if (StringUtils.isNullOrEmpty(itsUserName)) {
			if (StringUtils.isNullOrEmpty(itsLogin)) {
				aDisplayName = IMUtil.getUserWithOutHost(itsUserId);
			} else {
				aDisplayName = IMUtil.getUserWithOutHost(itsLogin);
			}
		} else {
			aDisplayName = itsUserName;
		}
		return aDisplayName;
	}

	/**
	 * Only the first non-null list is kept and later calls are ignored. The stored view still
	 * reflects changes made to the caller's list.
	 */
	public void setGroupNames(java.util.List<String> theGroupNames) {
		if (itsGroupNames == null && theGroupNames != null) {
			itsGroupNames = Collections.unmodifiableList(theGroupNames); // set the first time only
		}
	}

	public java.util.List<String> getGroupNames() {
		return itsGroupNames;
	}

	public void setLogin(String itsLogin) {
		this.itsLogin = itsLogin;
	}

	public String getLogin() {
		return this.itsLogin;
	}
}
