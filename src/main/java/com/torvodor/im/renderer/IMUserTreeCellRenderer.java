/*
 * Renders each row of the IM contact tree by first letting the default Swing tree renderer set up
 * its label, then changing the font, icon and text according to the kind of node. IMUserNode rows
 * get a presence icon and grey text when offline. IMGroupNode rows get a bold font and an expanded
 * or collapsed arrow. Other DefaultMutableTreeNode rows get a generic user icon when they are
 * leaves; when they hold an ImUser, they also get a name, an optional status message and a
 * presence icon.
 */
package com.torvodor.im.renderer;

import com.torvodor.im.model.IMGroupNode;
import com.torvodor.im.model.IMUserNode;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.ImUser;
import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class IMUserTreeCellRenderer extends DefaultTreeCellRenderer {

	private ImageIcon COLLAPSED_ICON = ImageLoader.getImageIcon("im/collapsed.png");
	private ImageIcon EXPANDED_ICON = ImageLoader.getImageIcon("im/expanded.png");

	/**
	 * These fonts are static, so every renderer instance shares them. The bold font marks group
	 * rows, and the plain font is the default applied to every row.
	 */
	private static Font genericGroupFont = new Font("Verdana", Font.BOLD, 12);
	private static Font onlineGroupFont = new Font("Verdana", Font.PLAIN, 12);
	private static final long serialVersionUID = 1L;
	private ImageIcon itsUserIcon;

	public IMUserTreeCellRenderer() {
		super();
		setBackgroundSelectionColor(Color.BLUE.darker().darker());
		// Selected and unselected text are both white. Only offline IMUserNode rows are drawn
		// grey.
		setTextSelectionColor(Color.white);
		setTextNonSelectionColor(Color.white);
		setBorderSelectionColor(Color.blue.darker());
		setBorder(new EmptyBorder(1, 1, 1, 1));
		setFont(onlineGroupFont);
		setName("IM.TreeCellRenderer");
		setVerticalAlignment(SwingConstants.TOP);
		
		itsUserIcon = LoadImages.getImage("im/icon_User.svg", 16);

	}

	public Component getTreeCellRendererComponent(JTree tree,
			Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		final JLabel aLabel = (JLabel) super.getTreeCellRendererComponent(
				tree, value, selected, expanded, leaf, row, hasFocus);
		// The font is reset on every call because DefaultTreeCellRenderer hands back the same
		// label for every row. Without this, the bold font from a group row would carry over to
		// the next row painted.
		aLabel.setFont(onlineGroupFont);
		if (value instanceof IMUserNode) {
			setIcon(IMUserStatus.getStatusIcon(((IMUserNode) value).getStatus()));
			if (!((IMUserNode) value).isOnline()) {
				// The superclass call sets the foreground again on each row, so the grey applies
				// only to this offline user and does not leak to other rows.
				aLabel.setForeground(Color.gray);
			}
		} else if (value instanceof IMGroupNode) {
			aLabel.setFont(genericGroupFont);
			// The arrow icon follows the expanded flag that the tree passes in, not the state
			// stored on the node.
			if (expanded) {
				setIcon(EXPANDED_ICON);
			} else {
				setIcon(COLLAPSED_ICON);
			}
		} else if (value instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode defaultMutableTreeNode= (DefaultMutableTreeNode)value;
			
			// A leaf first gets the generic user icon. For ImUser nodes, a non-null presence icon
			// set further down replaces it.
			if(defaultMutableTreeNode.isLeaf()) {
				setIcon(itsUserIcon);
			}
			
			if(defaultMutableTreeNode.getUserObject() instanceof ImUser) {
				final ImUser aUser = (ImUser) defaultMutableTreeNode.getUserObject();
				
				String presenceStatus = aUser.getPresenceStatus(); 
				
				String userNameForDisplay = aUser.getUserNameForDisplay();
				// The login is used when the display name is null or only whitespace. For example,
				// a display name of "  " shows the login instead.
				userNameForDisplay = (userNameForDisplay != null && userNameForDisplay.trim().length() >= 1)? userNameForDisplay: aUser.getLogin();
				
				String statusMessage = aUser.getStatusMessage();
				// With display name "user1" and status message "Busy", the row reads "user1 -
				// Busy". With an empty or null message, it reads just "user1".
				if(!StringUtils.isNullOrEmpty(statusMessage)) {
					aLabel.setText(userNameForDisplay+" - "+statusMessage);
				} else
					aLabel.setText(userNameForDisplay);
				
				
				final ImageIcon statusIcon = IMUserStatus.getStatusIcon(presenceStatus);
				if(statusIcon != null) {
					aLabel.setIcon(statusIcon);
				}
			}
		}

		return aLabel;
	}
}
