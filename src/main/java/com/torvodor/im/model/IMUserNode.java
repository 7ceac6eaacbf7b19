/*
 * A user's tree node whose status getters read the wrapped IMUser. Its package-private constructor
 * leaves creation to code in this package, such as IMUserListing.
 */
package com.torvodor.im.model;

import javax.swing.tree.DefaultMutableTreeNode;

public class IMUserNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	IMUserNode(IMUser theUser) {
		super(theUser);
	}

	public boolean isOnline() {
		return ((IMUser)this.getUserObject()).isOnline();
	}
	
	public IMUserStatus getStatus() {
		return ((IMUser)this.getUserObject()).getStatus();
	}
}
