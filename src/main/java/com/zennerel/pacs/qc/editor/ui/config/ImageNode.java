package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.images.ImageLoader;

import javax.swing.Icon;

/**
 * Tree user object for an image-level node. The modality is the key used to save this level's
 * column preferences when the node is deselected.
 */
public class ImageNode {
	/**
	 * The image name displayed in the tree.
	 */
	private String itsNodeName;

	private String itsModality;

	/**
	 * The icon shown for every image node.
	 */
	private static final Icon IMAGE_ICON = ImageLoader
			.getImageIcon("image.png");

	/**
	 * Constructor.
	 * @param theName
	 */
	public ImageNode(String theName, String theModality) {
		super();
		itsNodeName = theName;
		itsModality = theModality;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return itsNodeName;
	}

	/**
	 * @param theName the name to set
	 */
	public void setName(String theName) {
		this.itsNodeName = theName;
	}

	/**
	 * @param theExpanded the flag of expanded or not.
	 * @return the icon
	 */
	public Icon getIcon(boolean theExpanded) {
		// The expanded flag is ignored, so an image node always shows the same icon.
		return IMAGE_ICON;
	}
	
	/**
	 * @return the Modality
	 */
	public String getModality() {
		return itsModality;
	}
	
	/**
	 * @param theModality
	 */
	public void setModality(String theModality) {
		this.itsModality = theModality;
	}
}
