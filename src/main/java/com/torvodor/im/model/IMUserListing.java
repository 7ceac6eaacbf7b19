/*
 * A Swing tree model of the contact list, where a user node sits either directly under the root or
 * under a group node. One user id can have several nodes, at most one per parent. userListing maps
 * each id to its nodes and groupListing maps each group name to its node. Every change goes
 * through DefaultTreeModel's insert, remove and nodeChanged calls, so attached trees are told.
 * Going offline removes all of a user's nodes and any group left empty.
 */
package com.torvodor.im.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class IMUserListing extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;
	private static final Logger itsLogger = Logger.getLogger(IMUserListing.class);
	
	private DefaultMutableTreeNode rootNode;
	/**
	 * Nodes are kept per id in insertion order. getIMUser returns the user object of the first
	 * node.
	 */
	private Map<String/* UserID */, List<IMUserNode>> userListing = new LinkedHashMap<String, List<IMUserNode>>();
	private Map<String/* GroupName */, IMGroupNode> groupListing = new LinkedHashMap<String, IMGroupNode>();
	public IMUserListing() {
		super(new DefaultMutableTreeNode());
		rootNode = (DefaultMutableTreeNode) this.root;
	}
	
	/**
	 * Returns null and adds nothing when the id already has a node directly under the root. Nodes
	 * the same id has under groups don't count.
	 */
	public IMUserNode addUser(IMUser theUser) {
		List<IMUserNode> nodeList = userListing.get(theUser.getUserId());
		boolean anExists = false;
		
		if(nodeList !=null) {
			for (IMUserNode imUserNode : nodeList) {
				if(imUserNode.getParent() == rootNode) {
					anExists=true;
					break;
				} 
			}
		} else {
			nodeList = new ArrayList<IMUserNode>();
			userListing.put(theUser.getUserId(), nodeList);
		}
		
		
		if(!anExists) {
			IMUserNode aNewNode = new IMUserNode(theUser);
			nodeList.add(aNewNode);
			this.insertNodeInto(aNewNode, rootNode, rootNode.getChildCount());
			return aNewNode;
		}
		return null;
	}
	
	/**
	 * The group node is created the first time its name is seen. Then a node is added for each
	 * member not yet under that group, so merging the same group twice adds nothing. A null group
	 * returns null.
	 */
	public IMGroupNode mergeGroup(IMGroup theGroup) {
		if (theGroup != null) {
			String itsGroupName = theGroup.getGroupName();
			IMGroupNode itsIMGroupNode = groupListing.get(itsGroupName);
			if (itsIMGroupNode == null) {
				itsIMGroupNode = new IMGroupNode(itsGroupName);
				groupListing.put(itsGroupName, itsIMGroupNode);
				itsLogger.debug("Creating the group node for the group " + itsGroupName);
				this.insertNodeInto(itsIMGroupNode, rootNode, rootNode.getChildCount());
				// The whole model is reloaded only when this new group is the root's sole child,
				// for example the first group added to an empty root.
				if(rootNode.getChildCount() == 1) {
					reload(rootNode);
				}
			}
			List<IMUser> aUsers = theGroup.getMembers();
			for (IMUser eachIMUser : aUsers) {
				
				String aUserId = eachIMUser.getUserId();
				List<IMUserNode> nodeList = userListing.get(aUserId);
				
				boolean isUserExists = false;
				if (nodeList != null) {
					for (IMUserNode imUserNode : nodeList) {
						if (imUserNode.getParent() == itsIMGroupNode) {
							isUserExists = true;
							break;
						}
					}
				}
				if (!isUserExists) {
					// Each node wraps the member object it was given, so one id under two groups
					// may hold two different IMUser objects.
					IMUserNode imUserNode = new IMUserNode(eachIMUser);
					if (nodeList == null) {
						nodeList = new ArrayList<IMUserNode>();
						userListing.put(aUserId, nodeList);
					}
					nodeList.add(imUserNode);
					
					this.insertNodeInto(imUserNode, itsIMGroupNode, itsIMGroupNode.getChildCount());
					itsLogger.debug("Creating the user node for the user " + aUserId);
				}
			}
			return itsIMGroupNode;
		}
		return null;
	}
	
	public IMUser getIMUser(String theUserId) {
		List<IMUserNode> anIMNodes = userListing.get(theUserId);
		if (anIMNodes != null && anIMNodes.size() > 0 ) {
			return (IMUser) anIMNodes.get(0).getUserObject();
		}
		return null;
	}
	
	/**
	 * Returns null for an unknown id, and also for OFFLINE, because the nodes are then removed
	 * rather than updated.
	 */
	public IMUser updatePresence(final String theUserId, final IMUserStatus theStatus, final String theStatusMessage) {
		
		List<IMUserNode> nodeList = userListing.get(theUserId);
		IMUser aUserObject = null;
		if(nodeList == null) {
			return null;
		}
		
		if (theStatus == IMUserStatus.OFFLINE) {
			List<IMUserNode> aRemoveedList = userListing.remove(theUserId);
			for (IMUserNode anOfflineUserNode : aRemoveedList) {
				TreeNode aParent = anOfflineUserNode.getParent();
				this.removeNodeFromParent(anOfflineUserNode);
				// A group node whose last user has just been removed is dropped from both the map
				// and the tree. The root is never removed this way, since it is not an
				// IMGroupNode.
				if (aParent.getChildCount() < 1 && aParent instanceof IMGroupNode) {
					this.groupListing.remove(((IMGroupNode)aParent).getUserObject());
					this.removeNodeFromParent((IMGroupNode) aParent);
				}
			}
		} else {
			// Every node of the id gets the new status and message, since their IMUser objects may
			// differ. The last node's user object is returned.
			for (final IMUserNode imUserNode : nodeList) {
				((IMUser) imUserNode.getUserObject()).setStatus(theStatus);
				((IMUser) imUserNode.getUserObject()).setStatusMessage(theStatusMessage);
				aUserObject = (IMUser) imUserNode.getUserObject();
				this.nodeChanged(imUserNode);
			}
		}
		return aUserObject;
	}
}
