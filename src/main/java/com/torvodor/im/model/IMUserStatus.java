/*
 * Four user statuses with display names, plus static icon lookups and a parser from presence mode
 * strings. All icons are loaded in the static block when the enum class is first initialised. If a
 * LoadImages call throws there, the first use of any status fails. Three maps are filled in that
 * block: plain status icons at 20 pixels, and user-style icons at 32 and at 20 pixels.
 */
package com.torvodor.im.model;

import com.torvodor.viewer.images.LoadImages;

import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * All IM User Status
 */

public enum IMUserStatus {
	/**
	 * toString returns these names, so a status prints as Online rather than ONLINE.
	 */
	ONLINE("Online"), OFFLINE("Offline"), BUSY("Busy"), AWAY("Away");

	private final static String IM_ICON_USER_AWAY_SVG = "im/icon_UserAway.svg";
	private final static String IM_ICON_USER_BUSY_SVG = "im/icon_UserBusy.svg";
	private final static String IM_ICON_USER_OFFLINE_SVG = "im/icon_UserOffline.svg";
	private final static String IM_ICON_USER_ONLINE_SVG = "im/icon_UserOnline.svg";

	private final String statusName;

	private final static ImageIcon onlineIcon;
	private final static ImageIcon offLineIcon;
	private final static ImageIcon busyIcon;
	private final static ImageIcon awayIcon;
	/**
	 * Each map has an entry for every constant, so a lookup returns null only for a null status.
	 */
	private final static HashMap<IMUserStatus, ImageIcon> statusIconMap = new HashMap<IMUserStatus, ImageIcon>(5);
	private final static HashMap<IMUserStatus, ImageIcon> userStatusToolButtonIconMap32X32 = new HashMap<IMUserStatus, ImageIcon>(5);
	private final static HashMap<IMUserStatus, ImageIcon> userStatusToolButtonIconMap20X20 = new HashMap<IMUserStatus, ImageIcon>(5);

	static {
		onlineIcon = LoadImages.getImage("im/icon_Online.svg", 20);
		offLineIcon = LoadImages.getImage("im/icon_Offline.svg", 20);
		busyIcon = LoadImages.getImage("im/icon_Busy.svg", 20);
		awayIcon = LoadImages.getImage("im/icon_Away.svg", 20);

		statusIconMap.put(IMUserStatus.ONLINE, onlineIcon);
		statusIconMap.put(IMUserStatus.OFFLINE, offLineIcon);
		statusIconMap.put(IMUserStatus.BUSY, busyIcon);
		statusIconMap.put(IMUserStatus.AWAY, awayIcon);

		userStatusToolButtonIconMap32X32.put(IMUserStatus.ONLINE, LoadImages.getImage("im/icon_UserOnline.svg", 32));
		userStatusToolButtonIconMap32X32.put(IMUserStatus.OFFLINE, LoadImages.getImage("im/icon_UserOffline.svg", 32));
		userStatusToolButtonIconMap32X32.put(IMUserStatus.BUSY, LoadImages.getImage("im/icon_UserBusy.svg", 32));
		userStatusToolButtonIconMap32X32.put(IMUserStatus.AWAY, LoadImages.getImage("im/icon_UserAway.svg", 32));

		userStatusToolButtonIconMap20X20.put(IMUserStatus.ONLINE, LoadImages.getImage("im/icon_UserOnline.svg", 20));
		userStatusToolButtonIconMap20X20.put(IMUserStatus.OFFLINE, LoadImages.getImage("im/icon_UserOffline.svg", 20));
		userStatusToolButtonIconMap20X20.put(IMUserStatus.BUSY, LoadImages.getImage("im/icon_UserBusy.svg", 20));
		userStatusToolButtonIconMap20X20.put(IMUserStatus.AWAY, LoadImages.getImage("im/icon_UserAway.svg", 20));

	}

	IMUserStatus(String name) {
		statusName = name;
	}

	public String getStatusName() {
		return statusName;
	}

	public String toString() {
		return statusName;
	}

	/**
	 * Returns the 20-pixel user-style icon, while getStatusIcon(IMUserStatus) returns the plain
	 * status icon.
	 */
	public static javax.swing.ImageIcon getUserStatusIcon(IMUserStatus status) {
		return userStatusToolButtonIconMap20X20.get(status);
	}

	/**
	 * Returns the resource path of the user-style icon, which has the same stem as the icons the
	 * maps load. A null status returns null.
	 */
	public static String getUserStatusIconName(IMUserStatus status) {

		if (status == ONLINE) {
			return IM_ICON_USER_ONLINE_SVG;
		}
		if (status == AWAY) {
			return IM_ICON_USER_AWAY_SVG;
		}
		if (status == OFFLINE) {
			return IM_ICON_USER_OFFLINE_SVG;
		}
		if (status == BUSY) {
			return IM_ICON_USER_BUSY_SVG;
		}
		return null;
	}

	/**
	 * getIMUserStatus never returns null. So this always looks up an icon, and any string other
	 * than away, xa or dnd, null included, gets the ONLINE one.
	 */
	public static ImageIcon getStatusIcon(String status) {
		IMUserStatus aStatus = getIMUserStatus(status);
		if (aStatus != null) {
			return getStatusIcon(aStatus);
		}
		return null;
	}

	/**
	 * Matching ignores case. Away and xa give AWAY, dnd gives BUSY, and chat, null or any other
	 * string gives ONLINE, so this never yields OFFLINE. For example, XA gives AWAY.
	 */
	public static IMUserStatus getIMUserStatus(String status) {
		IMUserStatus aStatus = IMUserStatus.ONLINE;
		if ("away".equalsIgnoreCase(status) || "xa".equalsIgnoreCase(status)) {
			aStatus = IMUserStatus.AWAY;
		} else if ("dnd".equalsIgnoreCase(status)) {
			aStatus = IMUserStatus.BUSY;
		} else if ("chat".equalsIgnoreCase(status)) {
			aStatus = IMUserStatus.ONLINE;
		}
		return aStatus;
	}

	public static ImageIcon getUserStatusToolButtonIcon(IMUserStatus status) {
		return userStatusToolButtonIconMap32X32.get(status);
	}

	public static ImageIcon getStatusIcon(IMUserStatus status) {
		return statusIconMap.get(status);
	}

	/**
	 * Every status except OFFLINE is available, and null is not.
	 */
	public static boolean isAvilableStatus(IMUserStatus status) {
		return (status == ONLINE || status == BUSY || status == AWAY);
	}
}
