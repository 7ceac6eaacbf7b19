/*
 * A group's tree node, whose user object is the group name string.
 */
package com.torvodor.im.model;

import javax.swing.tree.DefaultMutableTreeNode;

public class IMGroupNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public IMGroupNode(String groupName) {
		super(groupName);
	}
}
