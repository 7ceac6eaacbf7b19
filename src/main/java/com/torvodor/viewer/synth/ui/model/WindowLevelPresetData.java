/*
 * Holds one named window/level preset. It adds a name, units, a propagate string and predefined,
 * visible and default flags to the width and center kept by WindowLevelUIData. writeXML writes
 * these values as attributes of a Preset element, and readXML loads them back from that element's
 * attribute map. In both directions the window attribute carries the center and the level
 * attribute carries the width.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WindowLevelPresetData extends WindowLevelUIData {
	private static final String NAME_XML_TAG = "name";
	private static final String WINDOW_XML_TAG = "window";
	private static final String LEVEL_XML_TAG = "level";
	/**
	 * The visibility flag is stored under the attribute named show.
	 */
	private static final String HIDE_XML_TAG = "show";
	private static final String UNITS_XML_TAG = "units";
	private static final String PREDEFINED_XML_TAG = "predefined";
	public static final String WINDOW_LEVEL_PRESETS_XML_TAG =
		"WindowLevelPresets";
	private static final String DEFAULT_XML_TAG = "default";
	private boolean m_isPredefined = true;
	private boolean m_isVisible = true;	
	private String itsPresetName = "";
	private String itsUnits = "";	
	private boolean isDefault = false;
	/**
	 * The constructors, readXML and writeXML never touch this value; only setItsPropagate changes
	 * it.
	 */
	private String itsPropagate = "";
	
	public WindowLevelPresetData(
			String thePresetName,
			int theWindowWidth,
			int theWindowCenter,
			boolean isPredefined,
			boolean isVisible,
			String theUnits)
		{
			super(theWindowWidth, theWindowCenter);
			m_isPredefined = isPredefined;
			m_isVisible = isVisible;
			itsPresetName = thePresetName;
			itsUnits = theUnits;		
		}
	
	/**
	 * Copies the name, width, center, both flags, units and the default flag; itsPropagate is not
	 * copied and stays empty.
	 */
	public WindowLevelPresetData(WindowLevelPresetData wlData) {
		this(wlData.getPresetName(),wlData.getWindowWidth(),wlData.getWindowCenter(),wlData.isPredefined(), wlData.isVisible(), wlData.getItsUnits());
		this.isDefault =wlData.isDefault();
	}
	public void setWindowCenter(int theWindowCenter) {
		super.setWindowCenter(theWindowCenter);
	}

	public void setWindowWidth(int theWindowWidth) {
		super.setWindowWidth(theWindowWidth);
	}
	
	public boolean isPredefined() {
		return m_isPredefined;
	}

	public void setPredefined(boolean predefined) {
		m_isPredefined = predefined;
	}

	public boolean isVisible() {
		return m_isVisible;
	}

	public void setVisible(boolean visible) {
		m_isVisible = visible;
	}		
	
	
	public String getPresetName() {
		return itsPresetName;
	}
	public void setPresetName(String theName) {
		itsPresetName = theName;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public void setItsDefault(boolean itsDefault) {
		this.isDefault = itsDefault;
	}
	public String getItsPropagate() {
		return itsPropagate;
	}
	public void setItsPropagate(String itsPropagate) {
		this.itsPropagate = itsPropagate;
	}
	
	public String getItsUnits() {
		return itsUnits;
	}
	public void setItsUnits(String itsUnits) {
		this.itsUnits = itsUnits;
	}
	
	public void writeXML(XMLPrintStream thePrintStream) {
		// A null stream throws IllegalArgumentException instead of silently writing nothing.
		if (thePrintStream != null) {
			
			// Name and units pass through escapeAttribute so quotes or ampersands in them cannot
			// end the attribute early; numbers and booleans print as plain text, e.g. a center of
			// 40 gives window="40". The end tag follows on its own line, so the element is written
			// empty.
			thePrintStream.println(
				"<Preset " 
				 + NAME_XML_TAG + "=\"" + escapeAttribute(itsPresetName) + "\" "
				 + WINDOW_XML_TAG + "=\"" + getWindowCenter() + "\" "
				 + LEVEL_XML_TAG + "=\"" + getWindowWidth() + "\" "
				 + UNITS_XML_TAG + "=\"" + escapeAttribute(itsUnits) + "\" "
				 + PREDEFINED_XML_TAG + "=\"" + isPredefined() + "\" "				 
				 + DEFAULT_XML_TAG + "=\"" + isDefault() + "\" "
				 + HIDE_XML_TAG + "=\"" + isVisible() + "\">");		
			thePrintStream.println(
				XMLUtility.endTag("Preset"));
		}
		else {
			throw new IllegalArgumentException("Problem while writing the xml file.");
		}
	}
	
	// Escapes characters that would otherwise break out of an XML attribute value.
	private static String escapeAttribute(String theValue) {
		if (theValue == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again: "<" becomes "&lt;", not "&amp;lt;".
		return theValue.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}
	
	/**
	 * Absent name, window, level, units or default attributes leave those fields unchanged. The
	 * predefined and show attributes must be present, because their nodes are dereferenced without
	 * a null check and an absent one throws NullPointerException.
	 */
	public void readXML(NamedNodeMap presetAttrs) {
		
		Node nameNode = presetAttrs.getNamedItem(NAME_XML_TAG);
		
		if (nameNode != null) {
			this.itsPresetName = nameNode.getNodeValue();
		}
		Node windowNode = presetAttrs.getNamedItem(WINDOW_XML_TAG);
		
		if (windowNode != null) {
			// Integer.valueOf throws NumberFormatException for text that is not an integer, such
			// as "40.5", so the rest of the attributes are not read.
			this.setWindowCenter(
				(Integer.valueOf(windowNode.getNodeValue())).intValue());
		}		
		
		Node levelNode = presetAttrs.getNamedItem(LEVEL_XML_TAG);
		
		if (levelNode != null) {
			this.setWindowWidth(
				(Integer.valueOf(levelNode.getNodeValue())).intValue());
		}		
		
		Node unitsNode = presetAttrs.getNamedItem(UNITS_XML_TAG);
		
		if (unitsNode != null) {
			this.setItsUnits(
				unitsNode.getNodeValue());
		}			
		
		Node predefinedNode = presetAttrs.getNamedItem(PREDEFINED_XML_TAG);
		
		String predefined = predefinedNode.getNodeValue();
				
		// Only a case-insensitive "true" sets the flag; any other text, such as "yes" or "1",
		// clears it.
		if (predefined.equalsIgnoreCase("true")) 
			m_isPredefined = true;
		else
			m_isPredefined = false;
		
		Node showNode = presetAttrs.getNamedItem(HIDE_XML_TAG);

		String show = showNode.getNodeValue();	
		
		if (show.equalsIgnoreCase("true")) 
			m_isVisible = true;
		else
			m_isVisible = false;
		
		// Unlike predefined and show, this attribute is optional and isDefault keeps its prior
		// value when it is missing.
		Node defultPresetNode = presetAttrs.getNamedItem(DEFAULT_XML_TAG);
		if (defultPresetNode != null) {
			String defultPreset = defultPresetNode.getNodeValue();
			
			if (defultPreset.equalsIgnoreCase("true")) 
				this.isDefault = true;
			else
				this.isDefault = false;
		}
	}	
}
