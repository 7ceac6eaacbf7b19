/*
 * Keeps window/level presets grouped by modality and converts them to and from XML. fromString
 * turns each WindowLevelPresets element into an array of the nested WindowLevelPreset type and
 * stores it under its modality attribute; toString writes the map back in the same element and
 * attribute shape. A built-in default holds CT presets plus empty MR and PT entries, and main
 * writes that default to a file and checks the round trip.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WindowLevelPresetPreferences {
	
	/**
	 * Keyed by modality; a value may be null, as the defaults show for MR and PT. HashMap keeps no
	 * fixed key order, so the order of modalities in the XML is not guaranteed.
	 */
	private Map<String, WindowLevelPreset[]> windowLevelPresetMap;
	private static Logger itsLogger = Logger.getLogger(WindowLevelPresetPreferences.class);
	
	public WindowLevelPresetPreferences() {
		windowLevelPresetMap = new HashMap<String, WindowLevelPreset[]>();
	}
	
	/**
	 * Returns null both for an unknown modality and for one stored with a null array;
	 * getModalities tells the two apart.
	 */
	public WindowLevelPreset[] getWindowLevelPresets(String modality){
		return windowLevelPresetMap.get(modality);
	}
	
	/**
	 * Replaces any array already stored for the modality and keeps the given array itself, not a
	 * copy.
	 */
	public void setWindowLevelPresets(String modality, WindowLevelPreset[] value){
		windowLevelPresetMap.put(modality, value);
	}
	
	public void removeWindowLevelPresets(String modality) {
		windowLevelPresetMap.remove(modality);
	}
	
	public String[] getModalities(){
		return windowLevelPresetMap.keySet().toArray(new String[windowLevelPresetMap.keySet().size()]);
	}
	
	/**
	 * Parses the XML into a new object, or returns null if anything fails, such as a malformed
	 * document or a non-integer window or level; the input is logged with the error.
	 */
	public static WindowLevelPresetPreferences fromString(String formattedString) {
		WindowLevelPresetPreferences preferences = new WindowLevelPresetPreferences();
		DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
		try{
			// A document that carries a DOCTYPE fails to parse, so the method returns null for it.
			aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
			InputSource aSource = new InputSource(new StringReader(formattedString));
			Document aDocument = aDocumentBuilder.parse(aSource);
			// Searches the whole document, so groups are found at any depth; a document with none
			// gives an empty, non-null object.
			NodeList nList = aDocument.getElementsByTagName("WindowLevelPresets");
	        for (int i = 0; i < nList.getLength(); i++) {
	            Element eElement = (Element) nList.item(i);
	            String modality = eElement.getAttribute("modality");
	            // Missing booleans, or any value other than true (case ignored), parse as false; a
	            // missing window or level makes parseInt throw.
	            NodeList itemList = eElement.getElementsByTagName("WindowLevelPreset");
	            WindowLevelPreset[] windowLevelPresets = new WindowLevelPreset[itemList.getLength()];
	            for (int j = 0; j < itemList.getLength(); j++) {
	            	 Element itemElement = (Element) itemList.item(j);
	            	 windowLevelPresets[j] = new WindowLevelPreset(
	            			 						itemElement.getAttribute("name"), 
	            			 						Integer.parseInt(itemElement.getAttribute("window")),  
	            			 						Integer.parseInt(itemElement.getAttribute("level")),
	            			 						itemElement.getAttribute("units"),
	            			 						Boolean.parseBoolean(itemElement.getAttribute("predefined")), 
	            			 						Boolean.parseBoolean(itemElement.getAttribute("show")),
	            			 						Boolean.parseBoolean(itemElement.getAttribute("defaultItem")));
	            }
	            // A later group with the same modality overwrites the earlier one.
	            preferences.setWindowLevelPresets(modality, windowLevelPresets);
	        }
		}catch(Exception e){
			preferences = null;
			itsLogger.warn("Error parsing WindowLevelPresetPreferences: " + formattedString,e);
		}
		return preferences;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An empty map produces an empty string, not an empty root element.
		if (windowLevelPresetMap.size() > 0){
			sb.append("<WindowLevelPresetPreference>");
			for (String modality : windowLevelPresetMap.keySet()){
				sb.append("<WindowLevelPresets modality=\"" + XMLUtils.escapeXMLChars(String.valueOf(modality)) + "\">");
				WindowLevelPreset[] items = windowLevelPresetMap.get(modality);
				// A null array produces an empty WindowLevelPresets element, which fromString
				// reads back as a zero-length array rather than null.
				if (items != null) {
					for (WindowLevelPreset item : items){
						// String.valueOf writes a null name or units as the text null; the three
						// Boolean fields must be non-null for booleanValue().
						sb.append("<WindowLevelPreset name=\"" + XMLUtils.escapeXMLChars(String.valueOf(item.getName())) + "\" ");
						sb.append("window=\"" + item.getWindow() + "\" ");
						sb.append("level=\"" + item.getLevel() + "\" ");
						sb.append("units=\"" + XMLUtils.escapeXMLChars(String.valueOf(item.getUnits())) + "\" ");
						sb.append("predefined=\"" + item.getPredefined().booleanValue() + "\" ");
						sb.append("show=\"" + item.getShow().booleanValue() + "\" ");
						sb.append("defaultItem=\"" + item.getDefaultItem().booleanValue() + "\"/>");
					}
				}
				sb.append("</WindowLevelPresets>");
			}
			sb.append("</WindowLevelPresetPreference>");
		}
		return sb.toString();
	}
	
	/**
	 * Builds a new object on each call; only CT gets presets, each predefined and shown with none
	 * marked as default, e.g. Lung with window 1500 and level -500.
	 */
	public static WindowLevelPresetPreferences getDefaultWindowlevelPresetPreferences() {
		WindowLevelPresetPreferences windowLevelPresetPrefs = new WindowLevelPresetPreferences();
		WindowLevelPreset[] presets = {new WindowLevelPreset("Lung", 1500, -500, "", true, true, false),
									   new WindowLevelPreset("Abdomen", 400, 40, "", true, true, false),
									   new WindowLevelPreset("Liver", 130, 80, "", true, true, false),
									   new WindowLevelPreset("Bone", 2000, 500, "", true, true, false),
									   new WindowLevelPreset("Posterior Fossa", 150, 40, "", true, true, false),
									   new WindowLevelPreset("Brain", 80, 40, "", true, true, false),
									   new WindowLevelPreset("Subdural", 250, 40, "", true, true, false),
									   new WindowLevelPreset("Vertebrae", 2000, 350, "", true, true, false),
									   new WindowLevelPreset("Head", 320, 35, "", true, true, false),
									   new WindowLevelPreset("Spine", 300, 3, "", true, true, false)};
		
		windowLevelPresetPrefs.setWindowLevelPresets("CT", presets);
		windowLevelPresetPrefs.setWindowLevelPresets("MR", null);
		windowLevelPresetPrefs.setWindowLevelPresets("PT", null);
		return windowLevelPresetPrefs;
	}
	
	public static class WindowLevelPreset {
		private String name;
		private Integer window;
		private Integer level;
		private String units;
		private Boolean predefined;
		private Boolean show;
		private Boolean defaultItem;
		
		public WindowLevelPreset(String name, Integer window, Integer level, String units,
				Boolean predefined, Boolean show, Boolean defaultItem) {
			super();
			this.name = name;
			this.window = window;
			this.level = level;
			this.units = units;
			this.predefined = predefined;
			this.show = show;
			this.defaultItem = defaultItem;
		}

		public Boolean getDefaultItem() {
			return defaultItem;
		}

		public void setDefaultItem(Boolean defaultItem) {
			this.defaultItem = defaultItem;
		}

		public Integer getLevel() {
			return level;
		}

		public void setLevel(Integer level) {
			this.level = level;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Boolean getPredefined() {
			return predefined;
		}

		public void setPredefined(Boolean predefined) {
			this.predefined = predefined;
		}

		public Boolean getShow() {
			return show;
		}

		public void setShow(Boolean show) {
			this.show = show;
		}

		public String getUnits() {
			return units;
		}

		public void setUnits(String units) {
			this.units = units;
		}

		public Integer getWindow() {
			return window;
		}

		public void setWindow(Integer window) {
			this.window = window;
		}
		
	}
	
	/**
	 * Writes the default preferences to a fixed path, then parses that XML again and compares the
	 * two texts; a mismatch is printed, and any exception is printed as a stack trace.
	 */
	public static void main(String[] args) {
		WindowLevelPresetPreferences pref = WindowLevelPresetPreferences.getDefaultWindowlevelPresetPreferences();
		
		String outFilepath = "D:\\Privilege-Setting-Category" + File.separator + "WindowlevelDefaults.xml";
		try {
			// Create file 
			FileWriter fw = new FileWriter(outFilepath);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(pref.toString());
			bw.close();
			WindowLevelPresetPreferences pref2 = WindowLevelPresetPreferences.fromString(pref.toString());
			if (!pref2.toString().equals(pref.toString())){
				System.out.println("Error: Unrepeatable serialization and deserialization");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
}
