/*
 * Holds a DICOM overlay layout and converts it to and from a DICOMOverlay XML string. The layout
 * is a font name, style and size plus an array of overlay items, each placed by quadrant and line
 * and tied either to a DICOM group/element pair or to a key. getDefaultDicomOverlay builds a
 * preset layout from a modality string, toString writes the current state as one DICOMOverlay
 * element with nested item elements, and fromString parses such text back into a new object. The
 * minimal flag "Y" travels through all three paths: it is set on chosen default items, written as
 * min="Y", read back, and filtered by getMinimalOverlays. main runs a write, read, write round
 * trip over several modalities and prints any text that does not match.
 */
package com.torvodor.preferences.model;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;

import java.awt.Font;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The DicomOverlayPreference object contains all attributes related to the DICOM overlay information.
 */
public class DicomOverlayPreference {

	/** Overlay data */
	private DicomOverlayItem[] dicomOverlays;
	/**
	 * Written into the XML through escapeXMLChars; a null name is written as the text "null",
	 * because String.valueOf turns null into that text before escaping.
	 */
	private String fontName;
	/**
	 * Holds an AWT Font style constant; every default preset stores Font.PLAIN here, and toString
	 * writes it as a plain integer.
	 */
	private int fontStyle;
	/**
	 * Point size written as a plain integer attribute; every default preset uses 20, and
	 * fromString reads it back with Integer.parseInt.
	 */
	private int fontSize;
	/**
	 * Modality key that getDefaultDicomOverlay compares with equals to choose the tomosynthesis
	 * mammography preset; the other modality strings are inline literals.
	 */
	public final static String MG_TOMO = "MG_TOMO";

	/**
	 * Gets the font name.
	 * @return the font name
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * Sets the font name.
	 * @param fontName the font name
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * Gets the font size.
	 * @return the font size
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the font size.
	 * @param fontSize the font size
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Gets the font style.
	 * @return the font style
	 */
	public int getFontStyle() {
		return fontStyle;
	}

	/**
	 * Sets the font style.
	 * @param fontStyle the font style
	 */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	/**
	 * Gets the DICOM overlays.
	 * @return the DICOM overlays
	 */
	public DicomOverlayItem[] getDicomOverlays() {
		return dicomOverlays;
	}

	/**
	 * Sets the DICOM overlays.
	 * @param dicomOverlays the DICOM overlays
	 */
	public void setDicomOverlays(DicomOverlayItem[] dicomOverlays) {
		this.dicomOverlays = dicomOverlays;
	}

	/**
	 * Gets the DICOM overlays marked as minimal.
	 * @return the DICOM overlays marked as minimal
	 */
	public DicomOverlayItem[] getMinimalOverlays() {
		// The list collects matches, so the result is a new array whose length equals the number
		// of flagged items; it is never null.
		List<DicomOverlayItem> miniOverlays = new ArrayList<DicomOverlayItem>();
		// With no overlays set, the result is an empty array rather than null.
		if (dicomOverlays!=null) {
			for (DicomOverlayItem item: dicomOverlays) {
				// The comparison is exact and case-sensitive, so only the string "Y" counts; "y"
				// or "yes" leave the item out. Calling equals on the literal also means a null
				// flag simply does not match.
				if ("Y".equals(item.getIsMinimalOverlay())) {
					miniOverlays.add(item);
				}
			}
		}
		// Passing an array already sized to the list lets toArray fill it directly; for example,
		// the MG preset yields five items here.
		return miniOverlays.toArray(new DicomOverlayItem[miniOverlays.size()]);
	}


	/**
	 * Instantiates a DicomOverlayPreference object from a string.
	 * @param dicomOverlayXML the dicom overlay data in a string
	 * @return the instantiated DicomOverlayPreference object
	 * @throws Exception if an error occurs
	 */
	public static DicomOverlayPreference fromString(String dicomOverlayXML) throws Exception{
		 // Stays null when the text has no DICOMOverlay element, so callers receive null rather
		 // than an empty preference.
		 DicomOverlayPreference dicomOverLay = null;


		//get font style, name and size first
		DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
		//no DOCTYPE declarations, so no external entities are resolved
		aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Both newDocumentBuilder and parse can throw: a configuration exception if the feature is
		// unsupported, or a SAX exception for malformed text. All of these leave the method
		// through the throws clause.
		DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
		InputSource aSource = new InputSource(new StringReader(dicomOverlayXML));
		Document aDocument = aDocumentBuilder.parse(aSource);

		// getElementsByTagName searches the whole document in document order, so a DICOMOverlay
		// element need not be the root element.
		NodeList nList = aDocument.getElementsByTagName("DICOMOverlay");
		// Each match replaces the previous result, so with several DICOMOverlay elements only the
		// last one is returned.
		for (int i=0; i<nList.getLength(); i++) {
			Element eElement = (Element)nList.item(i);

			String fontName = eElement.getAttribute("fontName");
			// DOM getAttribute returns an empty string for an absent attribute, so a missing
			// fontSize or fontStyle makes parseInt throw NumberFormatException. fontName, by
			// contrast, simply becomes empty.
			int fontSize = Integer.parseInt(eElement.getAttribute("fontSize"));
			int fontStyle = Integer.parseInt(eElement.getAttribute("fontStyle"));

			//get font
			dicomOverLay = new DicomOverlayPreference();
			dicomOverLay.setFontName(fontName);
			dicomOverLay.setFontSize(fontSize);
			dicomOverLay.setFontStyle(fontStyle);


			//get overlay items
			NodeList itemList = eElement.getElementsByTagName("item");
			// The array is sized from the item count, so an overlay with no item elements gets an
			// empty array, not null. Items nested at any depth under this element are counted.
			DicomOverlayItem dicomOverlayItems[] = new DicomOverlayItem[itemList.getLength()];

			for (int j=0; j<itemList.getLength(); j++) {

				Element itemElement = (Element)itemList.item(j);
				String label = itemElement.getAttribute("label");
				// A label stored literally as the key "MRN_DISPLAY_STRING:" is resolved through
				// CustomUILabels on load. Labels that toString writes for the defaults already
				// hold the resolved text, so they pass through unchanged.
				if ("MRN_DISPLAY_STRING:".equals(label)) {
					label = CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":";
				}

				// The constructor arguments are quadrant, line, group, element, key, attribute
				// name and label, in the same order the defaults use. A missing quadrant or line
				// throws NumberFormatException, while the string attributes fall back to empty
				// strings.
				dicomOverlayItems[j] = new DicomOverlayItem(Integer.parseInt(itemElement.getAttribute("quadrant")),
														Integer.parseInt(itemElement.getAttribute("line")),
														itemElement.getAttribute("group"),
														itemElement.getAttribute("element"),
														itemElement.getAttribute("key"),
														itemElement.getAttribute("attrName"),
														label);
				// Only the exact value "Y" sets the flag. Any other value, or no min attribute,
				// leaves whatever default DicomOverlayItem gives the flag, which mirrors toString
				// writing min only for "Y".
				String isMin = itemElement.getAttribute("min");
				if ("Y".equals(isMin)) {
					dicomOverlayItems[j].setIsMinimalOverlay("Y");
				}
			}

			// Items are attached after the loop fills them, so the stored array has no null slots
			// unless a constructor fails, and that would abort the whole call.
			dicomOverLay.setDicomOverlays(dicomOverlayItems);
		}

	    // The result is always a fresh object, never a cached one; callers may change it freely.
	    return dicomOverLay;
	}


	/**
	 * Converts the DicomOverlayPreference object to a string representing the XML format.
	 * @return the string representing the XML format of the DicomOverlayPreference data
	 */
	@Override
	public String toString() {
		// The output is one element with nested self-closing item elements and no XML declaration,
		// which is exactly the shape fromString scans for.
		StringBuilder sb = new StringBuilder("<DICOMOverlay ");
		// Only fontName and the item labels go through escapeXMLChars. The group, element, key and
		// attrName values are written as they are, so they must contain no quote, ampersand or
		// angle bracket for fromString to parse the text back.
		sb.append("fontName=\""+XMLUtils.escapeXMLChars(String.valueOf(fontName))+"\" ");
		sb.append("fontStyle=\""+fontStyle+"\" ");
		sb.append("fontSize=\""+fontSize+"\">");

		// A null overlay array still yields a well-formed element with no items, which fromString
		// reads back as an empty array.
		if (dicomOverlays != null) {
			for (DicomOverlayItem overlayItem:dicomOverlays) {
				// Attributes are written in constructor order; fromString reads them by name, so
				// their order in the text does not matter.
				sb.append("<item quadrant=\""+overlayItem.getQuadrant()+"\" ");
				sb.append("line=\""+overlayItem.getLineNumber()+"\" ");
				sb.append("group=\""+overlayItem.getGroup()+"\" ");
				sb.append("element=\""+overlayItem.getElement()+"\" ");
				sb.append("key=\""+overlayItem.getKey()+"\" ");
				sb.append("attrName=\""+overlayItem.getAttributeName()+"\" ");
				// A null label becomes the text "null" before escaping, and fromString would then
				// load the label as that word.
				sb.append("label=\""+XMLUtils.escapeXMLChars(String.valueOf(overlayItem.getLabel()))+"\"");
				// min is written only for "Y", keeping the text for unflagged items identical to
				// the defaults. This is what lets the round trip in main compare strings exactly.
				if (overlayItem.getIsMinimalOverlay().equals("Y")) {
					sb.append(" min=\"Y\"/>");
				}else {
					sb.append("/>");
				}

			}
		}

		// Closing the element after the items keeps them nested, which fromString relies on when
		// it asks this element for its item descendants.
		sb.append("</DICOMOverlay>");

		return sb.toString();
	}

	/**
	 * Creates a default DicomOverlayPreference object for a given modality.
	 * @param modality the modality of the overlay
	 * @return the default DicomOverlayPreference object for the specified modality
	 */
	public static DicomOverlayPreference getDefaultDicomOverlay(String modality) {

		// The modality is matched with equals on the literal, so a null or unknown modality falls
		// through to the general preset at the end rather than throwing.
		DicomOverlayPreference dicomOverlay = new DicomOverlayPreference();

		//The toolbar quadrant number is one more than that from the title bar config enum
		final int aStudyToolBarQuadrantNumber = DICOMOverlaysPanel.ThumbnailTitleBarConfigType.THUMBNAIL_STUDY_TITLE_BAR.toInteger() + 1;
		// Placed by the same +1 rule as the study toolbar, so the two toolbars get consecutive
		// quadrant numbers derived from their enum values.
		final int aSeriesToolBarQuadrantNumber = DICOMOverlaysPanel.ThumbnailTitleBarConfigType.THUMBNAIL_SERIES_TITLE_BAR.toInteger() + 1;

		// Branches are tested in order MR, then CT or PT, then MG, then MG_TOMO; anything else
		// gets the general layout. Matching is case-sensitive, so "mr" takes the general layout.
		if ("MR".equals(modality)) {

			// Items with empty group and element but a key, such as CurrentWindowLevel or gap,
			// carry no DICOM tag and are identified by key alone. Tag-based items leave the key
			// empty.
			DicomOverlayItem aMROverlays[] = new DicomOverlayItem[]{new DicomOverlayItem(1, 0, "0x0010", "0x0010", "", "PatientName", "BOLDHILITE_"),
				     new DicomOverlayItem(1, 1, "0x0008", "0x0020", "", "StudyDate", "BOLDHILITE_"),

				     //Issuer of Patient ID (PID)
				     new DicomOverlayItem(1, 2, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),

				     new DicomOverlayItem(1, 3, "0x0010", "0x0020", "", "PatientID", CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":"),
				     new DicomOverlayItem(1, 4, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
				     new DicomOverlayItem(1, 5, "0x0010", "0x0030", "", "PatientBirthDate", "DOB:"),
				     new DicomOverlayItem(1, 6, "0x0010", "0x0040", "", "PatientSex", ClientDisplayUtils.getLabel("Management.Patient.Sex") +":"),
				     new DicomOverlayItem(2, 0, "", "", "CurrentWindowLevel", "CurrentWindowLevel", ""),
				     new DicomOverlayItem(2, 1, "0x0018", "0x0010", "", "ContrastBolusAgent", "CBA:"),
				     new DicomOverlayItem(2, 2, "", "", "gap", "gap", "blank"),
				     new DicomOverlayItem(3, 0, "0x0008", "0x0080", "", "InstitutionName", "blank"),
				     new DicomOverlayItem(3, 1, "0x0008", "0x0023", "", "ContentDate", "IMG_D:"),
				     new DicomOverlayItem(3, 2, "0x0008", "0x0033", "", "ContentTime", "IMG_T:"),
				     new DicomOverlayItem(3, 3, "0x0020", "0x0013", "", "InstanceNumber", "Image#:"),
				     new DicomOverlayItem(3, 4, "0x0020", "0x1041", "", "SliceLocation", "SL:"),
				     new DicomOverlayItem(3, 5, "0x0018", "0x0050", "", "SliceThickness", "ST:"),

				     new DicomOverlayItem(4, 0, "0x0018", "0x0086", "", "EchoNumber", "ECHO#"),
				     new DicomOverlayItem(4, 1, "0x0018", "0x0080", "", "RepetitionTime", "TR:"),
				     new DicomOverlayItem(4, 2, "0x0018", "0x0081", "", "EchoTime", "TE:"),
				     new DicomOverlayItem(4, 3, "0x0020", "0x4000", "", "ImageComments", "COMMENTS:"),

				     //The first (the default) tool bar overlays
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 0, "0x0010", "0x0010", "", "PatientName", "PatientName:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 1, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 2, "0x0010", "0x0020", "", "PatientID", "MRN:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 3, "0x0008", "0x0060", "", "Modality", "Modality:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 4, "0x0008", "0x1030", "", "StudyDescription", "StudyDesc:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 5, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 6, "0x0008", "0x0020", "", "StudyDate", "StudyDate:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 7, "0x0008", "0x0030", "", "StudyTime", "StudyTime:"),

				     //the second (series) tool bar overlays
				     new DicomOverlayItem(aSeriesToolBarQuadrantNumber, 0, "0x0008", "0x103e", "", "SeriesDescription", "SeriesDesc:")
			};

			// The array is stored as is, without a copy, so later changes to it through
			// getDicomOverlays affect this preference.
			dicomOverlay.setDicomOverlays(aMROverlays);

			//Default font.
			dicomOverlay.setFontName("MS Sans Serif");
			// All presets share the same font settings, so changing the default font means editing
			// every branch.
			dicomOverlay.setFontSize(20);
			dicomOverlay.setFontStyle(Font.PLAIN);

		}else if ("CT".equals(modality) || "PT".equals(modality)) {

			// CT and PT share one layout that matches MR in quadrants 1 to 3 and differs in
			// quadrant 4, which lists KVP, tube current and gantry tilt instead of echo values.
			DicomOverlayItem aCTOverlays[] = new DicomOverlayItem[]{new DicomOverlayItem(1, 0, "0x0010", "0x0010", "", "PatientName", "BOLDHILITE_"),
				     new DicomOverlayItem(1, 1, "0x0008", "0x0020", "", "StudyDate", "BOLDHILITE_"),
				     new DicomOverlayItem(1, 2, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
				     new DicomOverlayItem(1, 3, "0x0010", "0x0020", "", "PatientID", CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":"),
				     new DicomOverlayItem(1, 4, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
				     new DicomOverlayItem(1, 5, "0x0010", "0x0030", "", "PatientBirthDate", "DOB:"),
				     new DicomOverlayItem(1, 6, "0x0010", "0x0040", "", "PatientSex", ClientDisplayUtils.getLabel("Management.Patient.Sex") +":"),


				     new DicomOverlayItem(2, 0, "", "", "CurrentWindowLevel", "CurrentWindowLevel", ""),
				     new DicomOverlayItem(2, 1, "0x0018", "0x0010", "", "ContrastBolusAgent", "CBA:"),
				     new DicomOverlayItem(2, 2, "", "", "gap", "gap", "blank"),
				     new DicomOverlayItem(3, 0, "0x0008", "0x0080", "", "InstitutionName", "blank"),
				     new DicomOverlayItem(3, 1, "0x0008", "0x0023", "", "ContentDate", "IMG_D:"),
				     new DicomOverlayItem(3, 2, "0x0008", "0x0033", "", "ContentTime", "IMG_T:"),
				     new DicomOverlayItem(3, 3, "0x0020", "0x0013", "", "InstanceNumber", "Image#:"),
				     new DicomOverlayItem(3, 4, "0x0020", "0x1041", "", "SliceLocation", "SL:"),
				     new DicomOverlayItem(3, 5, "0x0018", "0x0050", "", "SliceThickness", "ST:"),

				     new DicomOverlayItem(4, 0, "0x0018", "0x0060", "", "KVP", "KVP:"),
				     new DicomOverlayItem(4, 1, "0x0018", "0x1151", "", "XrayTubeCurrent", "XRAYTUBE:"),
				     new DicomOverlayItem(4, 2, "0x0018", "0x1120", "", "GantryDetectorTilt", "GANTRY TILT:"),

				     //The first (the default) tool bar overlays
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 0, "0x0010", "0x0010", "", "PatientName", "PatientName:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 1, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 2, "0x0010", "0x0020", "", "PatientID", "MRN:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 3, "0x0008", "0x0060", "", "Modality", "Modality:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 4, "0x0008", "0x1030", "", "StudyDescription", "StudyDesc:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 5, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 6, "0x0008", "0x0020", "", "StudyDate", "StudyDate:"),
				     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 7, "0x0008", "0x0030", "", "StudyTime", "StudyTime:"),

				     //The second tool bar overlays
				     new DicomOverlayItem(aSeriesToolBarQuadrantNumber, 0, "0x0008", "0x103e", "", "SeriesDescription", "SeriesDesc:")
			};

			// Built fresh on every call, as in each branch, so no two returned preferences share
			// an item array.
			dicomOverlay.setDicomOverlays(aCTOverlays);

			//Default font.
			dicomOverlay.setFontName("MS Sans Serif");
			// Same font settings as the other branches.
			dicomOverlay.setFontSize(20);
			dicomOverlay.setFontStyle(Font.PLAIN);

		} else if ("MG".equals(modality)) {


			// The mammography layout packs thirteen lines into quadrant 1 and eleven into quadrant
			// 2, uses neither quadrant 3 nor 4, and defines no series toolbar item.
			DicomOverlayItem aMGOverlays[] = new DicomOverlayItem[]{new DicomOverlayItem(1, 0, "0x0010", "0x0010", "", "PatientName", "BOLDHILITE_"),
			     new DicomOverlayItem(1, 1, "0x0008", "0x0020", "", "StudyDate", "BOLDHILITE_"),

			     //Note: for group and element numbers, hex should be used instead of decimal
			     new DicomOverlayItem(1, 2, "0x0008", "0x0030", "", "StudyTime", "STUDYTIME:"),
			     new DicomOverlayItem(1, 3, "0x0008", "0x0080", "", "InstitutionName", "INST:"),
			     new DicomOverlayItem(1, 4, "0x0008", "0x0081", "", "InstitutionAddress", "INSTADDR:"),
			     new DicomOverlayItem(1, 5, "0x0008", "0x1010", "", "StationName", "STNAME:"),
			     new DicomOverlayItem(1, 6, "0x0008", "0x1070", "", "OperatorName", "OPTNAME:"),
			     new DicomOverlayItem(1, 7, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(1, 8, "0x0010", "0x0020", "", "PatientID", CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":"),
			     new DicomOverlayItem(1, 9, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(1, 10, "0x0010", "0x1010", "", "PatientAge", "PTAGE:"),
			     new DicomOverlayItem(1, 11, "0x0010", "0x0040", "", "PatientSex", ClientDisplayUtils.getLabel("Management.Patient.Sex") +":"),

			     //CAD processing overlay item
			     new DicomOverlayItem(1, 12, "", "", "CADMarkings", "CADMarkings", "BOLDWHITEREG_"),

			     new DicomOverlayItem(2, 0, "", "", "CurrentWindowLevel", "CurrentWindowLevel", ""),
			     new DicomOverlayItem(2, 1, "", "", "CurrentZoom", "CurrentZoom", ""),
			     new DicomOverlayItem(2, 2, "0x0018", "0x0060", "", "KVP", "KVP:"),
			     new DicomOverlayItem(2, 3, "0x0018", "0x1152", "", "Exposure", "EXP:"),
			     new DicomOverlayItem(2, 4, "0x0018", "0x1150", "", "ExposureTime", "EXPTIME:"),
			     new DicomOverlayItem(2, 5, "0x0018", "0x11a2", "", "CompressionForce", "COMPRFORCE:"),
			     new DicomOverlayItem(2, 6, "0x0018", "0x1402", "", "CassetteOrientation", "CASSETORIENT:"),
			     new DicomOverlayItem(2, 7, "0x0018", "0x1403", "", "CassetteSize", "CASSETSIZE:"),
			     new DicomOverlayItem(2, 8, "0x0018", "0x1114", "", "EstimatedRadiographicMagnificationFactor", "ERMF:"),
			     new DicomOverlayItem(2, 9, "0x0028", "0x0A02", "", "PixelSpacingCalibrationType", "PSCTYPE:"),
			     new DicomOverlayItem(2, 10, "0x0028", "0x0A04", "", "PixelSpacingCalibrationDescription", "PSCDESC:"),

			     //The first (the default) tool bar overlays
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 0, "0x0010", "0x0010", "", "PatientName", "PatientName:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 1, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 2, "0x0010", "0x0020", "", "PatientID", "MRN:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 3, "0x0008", "0x0060", "", "Modality", "Modality:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 4, "0x0008", "0x1030", "", "StudyDescription", "StudyDesc:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 5, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 6, "0x0008", "0x0020", "", "StudyDate", "StudyDate:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 7, "0x0008", "0x0030", "", "StudyTime", "StudyTime:")
			   };


			// The flags are set by array position, so inserting or reordering items above index 12
			// moves them onto other items. Positions 0, 1, 7, 8 and 12 are PatientName, StudyDate,
			// IssuerOfPatientID, PatientID and CADMarkings.
			aMGOverlays[0].setIsMinimalOverlay("Y");
			aMGOverlays[1].setIsMinimalOverlay("Y");
			aMGOverlays[7].setIsMinimalOverlay("Y");
			aMGOverlays[8].setIsMinimalOverlay("Y");
			aMGOverlays[12].setIsMinimalOverlay("Y");

			// With these five flags set, getMinimalOverlays on this preset returns exactly those
			// five items, in array order.
			dicomOverlay.setDicomOverlays(aMGOverlays);

			//Default font.
			dicomOverlay.setFontName("MS Sans Serif");
			// Same font settings as the other branches.
			dicomOverlay.setFontSize(20);
			dicomOverlay.setFontStyle(Font.PLAIN);

		}else if (MG_TOMO.equals(modality)) {

			DicomOverlayItem aMGOverlays[] = new DicomOverlayItem[]{new DicomOverlayItem(1, 0, "0x0010", "0x0010", "", "PatientName", "BOLDHILITE_"),
			     new DicomOverlayItem(1, 1, "0x0008", "0x0020", "", "StudyDate", "BOLDHILITE_"),

			     //Note: for group and element numbers, hex should be used instead of decimal
			     new DicomOverlayItem(1, 2, "0x0008", "0x0030", "", "StudyTime", "STUDYTIME:"),
			     new DicomOverlayItem(1, 3, "0x0008", "0x0080", "", "InstitutionName", "INST:"),
			     new DicomOverlayItem(1, 4, "0x0008", "0x0081", "", "InstitutionAddress", "INSTADDR:"),
			     new DicomOverlayItem(1, 5, "0x0008", "0x1010", "", "StationName", "STNAME:"),
			     new DicomOverlayItem(1, 6, "0x0008", "0x1070", "", "OperatorName", "OPTNAME:"),
			     new DicomOverlayItem(1, 7, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(1, 8, "0x0010", "0x0020", "", "PatientID", CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":"),
			     new DicomOverlayItem(1, 9, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(1, 10, "0x0010", "0x1010", "", "PatientAge", "PTAGE:"),
			     new DicomOverlayItem(1, 11, "0x0010", "0x0040", "", "PatientSex", ClientDisplayUtils.getLabel("Management.Patient.Sex") +":"),

			     //CAD processing overlay item
			     new DicomOverlayItem(1, 12, "", "", "CADMarkings", "CADMarkings", "BOLDWHITEREG_"),

			     new DicomOverlayItem(2, 0, "", "", "CurrentWindowLevel", "CurrentWindowLevel", ""),
			     new DicomOverlayItem(2, 1, "", "", "CurrentZoom", "CurrentZoom", ""),
			     new DicomOverlayItem(2, 2, "0x0018", "0x0060", "", "KVP", "KVP:"),
			     new DicomOverlayItem(2, 3, "0x0018", "0x9332", "", "ExposureInmAs", "EXP(mAs):"),
			     new DicomOverlayItem(2, 4, "0x0018", "0x9328", "", "ExposureTimeInms", "EXPTIME(ms):"),
			     new DicomOverlayItem(2, 5, "0x0018", "0x11a2", "", "CompressionForce", "COMPRFORCE:"),
			     new DicomOverlayItem(2, 6, "0x0018", "0x1191", "", "AnodeTargetMaterial", "ANODTARGETMAT:"),
			     new DicomOverlayItem(2, 7, "0x0018", "0x11A0", "", "BodyPartThickness", "BODYPARTTHICK:"),

			     new DicomOverlayItem(2, 8, "0x0040", "0x0316", "", "OrganDose", "ORGANDOSE:"),

			     new DicomOverlayItem(2, 9, "0x0040", "0x8302", "", "EntranceDoseInmGy", "ENTRANCEDOSE(mGy):"),

			     new DicomOverlayItem(2, 10, "0x0018", "0x7050", "", "FilterMaterial", "FILTERMAT:"),

			     //The first (the default) tool bar overlays
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 0, "0x0010", "0x0010", "", "PatientName", "PatientName:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 1, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 2, "0x0010", "0x0020", "", "PatientID", "MRN:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 3, "0x0008", "0x0060", "", "Modality", "Modality:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 4, "0x0008", "0x1030", "", "StudyDescription", "StudyDesc:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 5, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 6, "0x0008", "0x0020", "", "StudyDate", "StudyDate:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 7, "0x0008", "0x0030", "", "StudyTime", "StudyTime:")
			   };
			// Same positional flags as the MG branch, so the order of quadrant 1 here must stay
			// aligned with those indices too.
			aMGOverlays[0].setIsMinimalOverlay("Y");
			aMGOverlays[1].setIsMinimalOverlay("Y");
			aMGOverlays[7].setIsMinimalOverlay("Y");
			aMGOverlays[8].setIsMinimalOverlay("Y");
			aMGOverlays[12].setIsMinimalOverlay("Y");

			// Like the other presets, this one ends with font settings.
			dicomOverlay.setDicomOverlays(aMGOverlays);
			//Default font.
			dicomOverlay.setFontName("MS Sans Serif");
			// Same font settings as the other branches.
			dicomOverlay.setFontSize(20);
			dicomOverlay.setFontStyle(Font.PLAIN);

		} else {

			// Fallback layout for null or unmatched modalities. It mixes the patient block with
			// quadrant 2 calibration tags and a single quadrant 4 line, and it sets no minimal
			// flags, so getMinimalOverlays on it returns an empty array.
			DicomOverlayItem aGeneralOverlays[] = new DicomOverlayItem[]{new DicomOverlayItem(1, 0, "0x0010", "0x0010", "", "PatientName", "BOLDHILITE_"),
			     new DicomOverlayItem(1, 1, "0x0008", "0x0020", "", "StudyDate", "BOLDHILITE_"),
			     new DicomOverlayItem(1, 2, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(1, 3, "0x0010", "0x0020", "", "PatientID", CustomUILabels.getLabel("MRN_DISPLAY_STRING")+":"),
			     new DicomOverlayItem(1, 4, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(1, 5, "0x0010", "0x0030", "", "PatientBirthDate", "DOB:"),
			     new DicomOverlayItem(1, 6, "0x0010", "0x0040", "", "PatientSex", ClientDisplayUtils.getLabel("Management.Patient.Sex") +":"),

			     new DicomOverlayItem(2, 0, "", "", "CurrentWindowLevel", "CurrentWindowLevel", ""),
			     new DicomOverlayItem(2, 1, "0x0018", "0x0010", "", "ContrastBolusAgent", "CBA:"),
			     new DicomOverlayItem(2, 2, "", "", "gap", "gap", "blank"),
			     new DicomOverlayItem(2, 3, "0x0018", "0x1114", "", "EstimatedRadiographicMagnificationFactor", "ERMF:"),
			     new DicomOverlayItem(2, 4, "0x0028", "0x0A02", "", "PixelSpacingCalibrationType", "PSCTYPE:"),
			     new DicomOverlayItem(2, 5, "0x0028", "0x0A04", "", "PixelSpacingCalibrationDescription", "PSCDESC:"),
			     new DicomOverlayItem(3, 0, "0x0008", "0x0080", "", "InstitutionName", "blank"),
			     new DicomOverlayItem(3, 1, "0x0008", "0x0023", "", "ContentDate", "IMG_D:"),
			     new DicomOverlayItem(3, 2, "0x0008", "0x0033", "", "ContentTime", "IMG_T:"),

			     new DicomOverlayItem(4, 0, "0x0028", "0x1052", "", "RescaleIntercept", "blank"),

			     //The first (the default) tool bar overlays
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 0, "0x0010", "0x0010", "", "PatientName", "PatientName:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 1, "0x0010", "0x0021", "", "IssuerOfPatientID", "IPID:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 2, "0x0010", "0x0020", "", "PatientID", "MRN:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 3, "0x0008", "0x0060", "", "Modality", "Modality:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 4, "0x0008", "0x1030", "", "StudyDescription", "StudyDesc:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 5, "0x0008", "0x0050", "", "AccessionNumber", "ACC#:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 6, "0x0008", "0x0020", "", "StudyDate", "StudyDate:"),
			     new DicomOverlayItem(aStudyToolBarQuadrantNumber, 7, "0x0008", "0x0030", "", "StudyTime", "StudyTime:"),

			     //The second (series) tool bar overlays
			     new DicomOverlayItem(aSeriesToolBarQuadrantNumber, 0, "0x0008", "0x103e", "", "SeriesDescription", "SeriesDesc:")
			};

			// Stored without minimal flags, unlike the two mammography presets.
			dicomOverlay.setDicomOverlays(aGeneralOverlays);
			//Default font.
			dicomOverlay.setFontName("MS Sans Serif");
			// Same font settings as the other branches.
			dicomOverlay.setFontSize(20);
			dicomOverlay.setFontStyle(Font.PLAIN);

		}
		// Always non-null, since every branch, including the fallback, fills the same new object.
		return dicomOverlay;
	}

	/**
	 * Self-check that writes each preset, parses it back and writes it again; equal strings show
	 * that toString and fromString agree on every field.
	 */
	public static void main(String[] args) {
		// "DEFAULT" matches no branch and so exercises the general layout; MG_TOMO is not in the
		// list, so its preset is never checked here.
		String[] modalities = new String[]{"DEFAULT", "MR", "CT", "PT", "MG"};
		for(String modality: modalities) {
			DicomOverlayPreference pref = getDefaultDicomOverlay(modality);
			// toString is called again below for the comparison; each call rebuilds the same text
			// from the fields.
			System.out.println(modality+":" + pref.toString());
			try {
				// Each pass parses and compares independently, and a failed parse is printed by
				// the catch below.
				DicomOverlayPreference pref2 = fromString(pref.toString());
				// Text equality is required, not just equal fields, so any difference in attribute
				// order, escaping or min handling is reported.
				if (!pref2.toString().equals(pref.toString())) {
					System.out.println("Unrepeatable conversion");
					System.out.println(pref2.toString());
				}
			}
			catch(Exception e) {
				// A parse failure for one modality is printed and the loop continues with the next
				// one.
				e.printStackTrace();
			}
		}
	}

}
