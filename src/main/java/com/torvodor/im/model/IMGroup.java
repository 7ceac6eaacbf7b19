/*
 * A named, lockable list of users. IMUser does not override equals, so a duplicate here means the
 * same object, not the same id.
 */
package com.torvodor.im.model;

import java.util.ArrayList;
import java.util.List;

public class IMGroup {
	private List<IMUser> imusers = new ArrayList<IMUser>();
	private String groupName;
	
	/**
	 * Returns false and adds nothing when this exact user object is already a member.
	 */
	public synchronized boolean addIMUser(IMUser theUser) {
		if(!imusers.contains(theUser)) {
			return imusers.add(theUser);
		}
		
		return false;
	}
	
	protected synchronized boolean removeIMUser(IMUser theUser) {
		return imusers.remove(theUser);
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public IMGroup(String theName) {
		this.groupName = theName;
	}

	/**
	 * Returns the live list, not a copy. IMUserListing.mergeGroup iterates it without taking this
	 * group's lock.
	 */
	public List<IMUser> getMembers() {
		return imusers;
	}
	
	public int size() {
		return imusers.size();
	}
}
