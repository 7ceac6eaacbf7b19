/*
 * Converts one row of the TorvodorSeries table between a Demographic_TorvodorSeries proxy and
 * several outside forms: JDBC result sets, DOM elements, SAX1 and SAX2 attribute lists, XML text,
 * a DTD, and SQL statement strings. The DOM and SAX2 readers share one static map from attribute
 * name to a small handler object, and each handler writes one proxy field. The SAX1 reader matches
 * the same nineteen names with an interned-string comparison chain instead. The writers read
 * values through the proxy's getters. The UPDATE builder also depends on the proxy's per-field
 * modified flags and its saved original key. All methods are static, and the handler map is the
 * only shared state, filled once when the class loads.
 */
package com.torvodor.proxy;

import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

/**
* Helper to build, serialize and store the objects holding the results of database table TorvodorSeries.
*/
public class Demographic_TorvodorSeries_Helper {
	/**
	 * Strategy type used by the attribute readers: a reader looks up one subclass instance per
	 * attribute name and passes it the raw attribute text, so a new column needs a new subclass
	 * and a new map entry.
	 */
	public static abstract class ValueHandler {
		/**
		 * Stores stringVal into exactly one field of theProxy, converting it first when the field
		 * is numeric; it writes the field directly rather than through a setter.
		 */
		public abstract void handleValue(Demographic_TorvodorSeries theProxy, String stringVal);
	}

	/**
	 * One of the three numeric handlers. Like the others, the numeric handlers leave parsing to
	 * StringUtils, so how non-numeric text such as "abc" ends up in the field depends on that
	 * utility.
	 */
	public static class StationIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			// StationID is a long on the proxy, so the text goes through stringToLong; an
			// attribute StationID="42" sets the field to 42.
			theProxy.StationID = StringUtils.stringToLong(stringVal);
		}
	}

	public static class TorvodorStudyIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.TorvodorStudyID = StringUtils.stringToLong(stringVal);
		}
	}

	/**
	 * The string handlers store the attribute text exactly as given, with no trimming or
	 * conversion.
	 */
	public static class SeriesInstanceUIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.SeriesInstanceUID = stringVal;
		}
	}

	public static class SeriesNumberValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.SeriesNumber = stringVal;
		}
	}

	public static class IDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			// ID is held as an int, so it uses stringToInt rather than the long conversion used
			// for the two other numeric columns.
			theProxy.ID = StringUtils.stringToInt(stringVal);
		}
	}

	public static class SeriesDateValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.SeriesDate = stringVal;
		}
	}

	public static class SeriesTimeValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.SeriesTime = stringVal;
		}
	}

	public static class ModalityValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.Modality = stringVal;
		}
	}

	public static class ManufacturerValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.Manufacturer = stringVal;
		}
	}

	public static class InstitutionNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.InstitutionName = stringVal;
		}
	}

	public static class StationNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.StationName = stringVal;
		}
	}

	public static class OperatorNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.OperatorName = stringVal;
		}
	}

	public static class SeriesDescriptionValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.SeriesDescription = stringVal;
		}
	}

	public static class PatientPositionValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.PatientPosition = stringVal;
		}
	}

	public static class PositionReferenceValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.PositionReference = stringVal;
		}
	}

	public static class FrameOfRefUIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.FrameOfRefUID = stringVal;
		}
	}

	public static class StoringAETitleValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.StoringAETitle = stringVal;
		}
	}

	public static class StudyInstanceUIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			theProxy.StudyInstanceUID = stringVal;
		}
	}

	public static class TorvodorSeriesUIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorSeries theProxy, String stringVal) {
			// This sets only the current key value; getSetStatement reads the separate
			// original-key field, which this handler does not touch.
			theProxy.TorvodorSeriesUID = stringVal;
		}
	}

	/**
	 * Maps each attribute name (String) to its ValueHandler; it is filled in the static block
	 * below and only read afterwards, by both initializeProxyObject overloads.
	 */
	private static HashMap itsValueHandlers;
	static {
		// Initial capacity 19 matches the nineteen handlers registered below, one per table
		// column.
		itsValueHandlers = new HashMap(19);
		// Keys are matched case-sensitively and must equal the attribute names written by
		// getProxyXMLAttributes, so that XML this class writes can be read back; an attribute
		// named "stationid" would be ignored.
		itsValueHandlers.put("StationID", new StationIDValueHandler());
		itsValueHandlers.put("TorvodorStudyID", new TorvodorStudyIDValueHandler());
		itsValueHandlers.put("SeriesInstanceUID", new SeriesInstanceUIDValueHandler());
		itsValueHandlers.put("SeriesNumber", new SeriesNumberValueHandler());
		itsValueHandlers.put("ID", new IDValueHandler());
		itsValueHandlers.put("SeriesDate", new SeriesDateValueHandler());
		itsValueHandlers.put("SeriesTime", new SeriesTimeValueHandler());
		itsValueHandlers.put("Modality", new ModalityValueHandler());
		itsValueHandlers.put("Manufacturer", new ManufacturerValueHandler());
		itsValueHandlers.put("InstitutionName", new InstitutionNameValueHandler());
		itsValueHandlers.put("StationName", new StationNameValueHandler());
		itsValueHandlers.put("OperatorName", new OperatorNameValueHandler());
		itsValueHandlers.put("SeriesDescription", new SeriesDescriptionValueHandler());
		itsValueHandlers.put("PatientPosition", new PatientPositionValueHandler());
		itsValueHandlers.put("PositionReference", new PositionReferenceValueHandler());
		itsValueHandlers.put("FrameOfRefUID", new FrameOfRefUIDValueHandler());
		itsValueHandlers.put("StoringAETitle", new StoringAETitleValueHandler());
		itsValueHandlers.put("StudyInstanceUID", new StudyInstanceUIDValueHandler());
		itsValueHandlers.put("TorvodorSeriesUID", new TorvodorSeriesUIDValueHandler());
	}

	/**
	 * Builds a proxy from the row the ResultSet cursor currently points at, so the caller must
	 * already have advanced it with next(). Columns are read by label, so the order of the SELECT
	 * list does not matter, but every label must be present or the driver throws SQLException.
	 */
	public static final Demographic_TorvodorSeries makeProxyClass(ResultSet rs) throws SQLException {
		Demographic_TorvodorSeries proxy = new Demographic_TorvodorSeries();
		// By JDBC rules, getLong and getInt return 0 for SQL NULL, so a NULL StationID,
		// TorvodorStudyID or ID becomes 0 and cannot be told apart from a stored zero; string
		// columns stay null.
		proxy.StationID = rs.getLong("StationID");
		proxy.TorvodorStudyID = rs.getLong("TorvodorStudyID");
		proxy.SeriesInstanceUID = rs.getString("SeriesInstanceUID");
		proxy.SeriesNumber = rs.getString("SeriesNumber");
		proxy.ID = rs.getInt("ID");
		proxy.SeriesDate = rs.getString("SeriesDate");
		proxy.SeriesTime = rs.getString("SeriesTime");
		proxy.Modality = rs.getString("Modality");
		proxy.Manufacturer = rs.getString("Manufacturer");
		proxy.InstitutionName = rs.getString("InstitutionName");
		proxy.StationName = rs.getString("StationName");
		proxy.OperatorName = rs.getString("OperatorName");
		proxy.SeriesDescription = rs.getString("SeriesDescription");
		proxy.PatientPosition = rs.getString("PatientPosition");
		proxy.PositionReference = rs.getString("PositionReference");
		proxy.FrameOfRefUID = rs.getString("FrameOfRefUID");
		proxy.StoringAETitle = rs.getString("StoringAETitle");
		proxy.StudyInstanceUID = rs.getString("StudyInstanceUID");
		proxy.TorvodorSeriesUID = rs.getString("TorvodorSeriesUID");
		// Fields are assigned directly, so a proxy built here has none of its modified flags set
		// by this method.
		return proxy;
	}

	/**
	 * Creates a fresh proxy and fills it from the element's attributes; any field without a
	 * matching attribute keeps the default value of the new proxy.
	 */
	public static Demographic_TorvodorSeries makeProxyClass(Element el) {
		Demographic_TorvodorSeries proxy = new Demographic_TorvodorSeries();
		return initializeProxyObject(el, proxy);
	}

	/**
	 * Fills a caller-supplied proxy in place and returns the same instance. Fields whose attribute
	 * is absent keep whatever value the proxy already held, so this can overlay an element onto an
	 * existing object.
	 */
	public static Demographic_TorvodorSeries initializeProxyObject(Element el, Demographic_TorvodorSeries proxy) {
		NamedNodeMap map = el.getAttributes();
		Node node = null;
		// DOM does not order a NamedNodeMap, but well-formed XML cannot repeat an attribute name,
		// so each field is written at most once per element.
		for (int i = 0; i < map.getLength(); i++) {
			node = map.item(i);
			String aName = node.getNodeName();
			// getNodeName returns the qualified name, so a prefixed attribute such as "x:ID" finds
			// no handler and is skipped, as is any attribute not in the map.
			ValueHandler aHandler = (ValueHandler)itsValueHandlers.get(aName);
			if (aHandler != null) {
				String aValue = node.getNodeValue();
				aHandler.handleValue(proxy, aValue);
			}
		}
		return proxy;
	}

	/**
	 * Reader for the older SAX1 AttributeList interface. It does not use the handler map and
	 * repeats the same nineteen name-to-field assignments as an if/else chain.
	 */
	public static final Demographic_TorvodorSeries makeProxyClass(AttributeList attrs) {
		Demographic_TorvodorSeries proxy = new Demographic_TorvodorSeries();
		for (int i = 0; i < attrs.getLength(); i++) {
			// intern() returns the pooled copy of the name, and string literals are pooled too, so
			// the == tests below compare identity correctly; for example, a parser-built "ID"
			// interns to the same object as the literal "ID".
			String name = attrs.getName(i).intern();
			String stringVal = attrs.getValue(i);
// Names that match none of the branches fall through without effect, just as unmapped names do in
// the map-based readers.
if ("StationID" == name) {
				proxy.StationID = StringUtils.stringToLong(stringVal);
			} else if ("TorvodorStudyID" == name) {
				proxy.TorvodorStudyID = StringUtils.stringToLong(stringVal);
			} else if ("SeriesInstanceUID" == name) {
				proxy.SeriesInstanceUID = stringVal;
			} else if ("SeriesNumber" == name) {
				proxy.SeriesNumber = stringVal;
			} else if ("ID" == name) {
				// ID again uses the int conversion, mirroring IDValueHandler.
				proxy.ID = StringUtils.stringToInt(stringVal);
			} else if ("SeriesDate" == name) {
				proxy.SeriesDate = stringVal;
			} else if ("SeriesTime" == name) {
				proxy.SeriesTime = stringVal;
			} else if ("Modality" == name) {
				proxy.Modality = stringVal;
			} else if ("Manufacturer" == name) {
				proxy.Manufacturer = stringVal;
			} else if ("InstitutionName" == name) {
				proxy.InstitutionName = stringVal;
			} else if ("StationName" == name) {
				proxy.StationName = stringVal;
			} else if ("OperatorName" == name) {
				proxy.OperatorName = stringVal;
			} else if ("SeriesDescription" == name) {
				proxy.SeriesDescription = stringVal;
			} else if ("PatientPosition" == name) {
				proxy.PatientPosition = stringVal;
			} else if ("PositionReference" == name) {
				proxy.PositionReference = stringVal;
			} else if ("FrameOfRefUID" == name) {
				proxy.FrameOfRefUID = stringVal;
			} else if ("StoringAETitle" == name) {
				proxy.StoringAETitle = stringVal;
			} else if ("StudyInstanceUID" == name) {
				proxy.StudyInstanceUID = stringVal;
			} else if ("TorvodorSeriesUID" == name) {
				proxy.TorvodorSeriesUID = stringVal;
			}
		}
		return proxy;
	}

	/**
	 * Make the xml for the object's entire element.
	 */
	public static final String getElementXML(Demographic_TorvodorSeries pc) {
		StringBuffer buff = new StringBuffer();
		buff.append("\n<Demographic_TorvodorSeries");
		// Attributes are appended between the element name and the closing "/>", so each one must
		// start with its own leading space, which getProxyXMLAttributes supplies.
		getProxyXMLAttributes(pc, buff);
		buff.append("/>");
		return buff.toString();
	}

	/**
	 * Make the xml for the object's attributes.
	 */
	public static final void getProxyXMLAttributes(Demographic_TorvodorSeries pc, StringBuffer buff) {
		buff.append(" StationID=\"");
		// Numeric values are appended as decimal text without escaping, so StationID 42 becomes
		// StationID="42".
		buff.append(pc.getStationID());
		buff.append("\"");
		buff.append(" TorvodorStudyID=\"");
		buff.append(pc.getTorvodorStudyID());
		buff.append("\"");
		buff.append(" SeriesInstanceUID=\"");
		// String values go through NameFormatUtilities.escapeXMLChars before being placed inside
		// the double quotes.
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesInstanceUID()));
		buff.append("\"");
		buff.append(" SeriesNumber=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesNumber()));
		buff.append("\"");
		buff.append(" ID=\"");
		buff.append(pc.getID());
		buff.append("\"");
		buff.append(" SeriesDate=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesDate()));
		buff.append("\"");
		buff.append(" SeriesTime=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesTime()));
		buff.append("\"");
		buff.append(" Modality=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getModality()));
		buff.append("\"");
		buff.append(" Manufacturer=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getManufacturer()));
		buff.append("\"");
		buff.append(" InstitutionName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitutionName()));
		buff.append("\"");
		buff.append(" StationName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStationName()));
		buff.append("\"");
		buff.append(" OperatorName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getOperatorName()));
		buff.append("\"");
		buff.append(" SeriesDescription=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesDescription()));
		buff.append("\"");
		buff.append(" PatientPosition=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientPosition()));
		buff.append("\"");
		buff.append(" PositionReference=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPositionReference()));
		buff.append("\"");
		buff.append(" FrameOfRefUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getFrameOfRefUID()));
		buff.append("\"");
		buff.append(" StoringAETitle=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle()));
		buff.append("\"");
		buff.append(" StudyInstanceUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID()));
		buff.append("\"");
		buff.append(" TorvodorSeriesUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorSeriesUID()));
		buff.append("\"");
	}

	/**
	 * Make the xml for the object's data elements.
	 */
	public static final String getXML(Demographic_TorvodorSeries pc) {
		StringBuffer buff = new StringBuffer();
		buff.append("\n\t <StationID>");
		buff.append(pc.getStationID());
		buff.append("</StationID>");
		buff.append("\n\t <TorvodorStudyID>");
		buff.append(pc.getTorvodorStudyID());
		buff.append("</TorvodorStudyID>");
		buff.append("\n\t <SeriesInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesInstanceUID()));
		buff.append("</SeriesInstanceUID>");
		buff.append("\n\t <SeriesNumber>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesNumber()));
		buff.append("</SeriesNumber>");
		buff.append("\n\t <ID>");
		buff.append(pc.getID());
		buff.append("</ID>");
		buff.append("\n\t <SeriesDate>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesDate()));
		buff.append("</SeriesDate>");
		buff.append("\n\t <SeriesTime>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesTime()));
		buff.append("</SeriesTime>");
		buff.append("\n\t <Modality>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getModality()));
		buff.append("</Modality>");
		buff.append("\n\t <Manufacturer>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getManufacturer()));
		buff.append("</Manufacturer>");
		buff.append("\n\t <InstitutionName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitutionName()));
		buff.append("</InstitutionName>");
		buff.append("\n\t <StationName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStationName()));
		buff.append("</StationName>");
		buff.append("\n\t <OperatorName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getOperatorName()));
		buff.append("</OperatorName>");
		buff.append("\n\t <SeriesDescription>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesDescription()));
		buff.append("</SeriesDescription>");
		buff.append("\n\t <PatientPosition>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientPosition()));
		buff.append("</PatientPosition>");
		buff.append("\n\t <PositionReference>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPositionReference()));
		buff.append("</PositionReference>");
		buff.append("\n\t <FrameOfRefUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getFrameOfRefUID()));
		buff.append("</FrameOfRefUID>");
		buff.append("\n\t <StoringAETitle>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle()));
		buff.append("</StoringAETitle>");
		buff.append("\n\t <StudyInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID()));
		buff.append("</StudyInstanceUID>");
		buff.append("\n\t <TorvodorSeriesUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorSeriesUID()));
		buff.append("</TorvodorSeriesUID>");
		return buff.toString();
	}

	/**
	 * SAX2 counterpart of the DOM factory: it creates a new proxy and fills it through the shared
	 * handler map.
	 */
	public static final Demographic_TorvodorSeries makeProxyClass(Attributes attrs) {
		Demographic_TorvodorSeries proxy = new Demographic_TorvodorSeries();
		return initializeProxyObject(attrs, proxy);
	}

	/**
	 * Fills an existing proxy in place, like the DOM overload. Absent attributes leave fields
	 * unchanged and unknown names are ignored.
	 */
	public static final Demographic_TorvodorSeries initializeProxyObject(Attributes attrs, Demographic_TorvodorSeries proxy) {
		String aName, aValue;
		for (int i = 0; i < attrs.getLength(); i++) {
			// The SAX2 Attributes contract gives an empty local name when the parser is not doing
			// namespace processing, so the check below falls back to the qualified name in that
			// case.
			aName = attrs.getLocalName(i);
			// if there is no local name, use the qName.
			if (aName.length() == 0)
				aName = attrs.getQName(i);
			// Using the same map as the DOM reader means both readers accept exactly the same
			// attribute names.
			ValueHandler aHandler = (ValueHandler)itsValueHandlers.get(aName);
			if (aHandler != null) {
				aValue = attrs.getValue(i);
				aHandler.handleValue(proxy, aValue);
			}
		}
		return proxy;
	}

	/**
	 * Declares the element as EMPTY, with all nineteen attributes as optional CDATA. This
	 * describes the form written by getElementXML; the child-element form from getXML is not
	 * covered by this declaration.
	 */
	public static final String getElementDTD() {
		StringBuffer buff = new StringBuffer();
		buff.append("\n\n<!ELEMENT Demographic_TorvodorSeries EMPTY>");
		buff.append("\n<!ATTLIST Demographic_TorvodorSeries");
		buff.append("\n\t StationID CDATA #IMPLIED");
		buff.append("\n\t TorvodorStudyID CDATA #IMPLIED");
		buff.append("\n\t SeriesInstanceUID CDATA #IMPLIED");
		buff.append("\n\t SeriesNumber CDATA #IMPLIED");
		buff.append("\n\t ID CDATA #IMPLIED");
		buff.append("\n\t SeriesDate CDATA #IMPLIED");
		buff.append("\n\t SeriesTime CDATA #IMPLIED");
		buff.append("\n\t Modality CDATA #IMPLIED");
		buff.append("\n\t Manufacturer CDATA #IMPLIED");
		buff.append("\n\t InstitutionName CDATA #IMPLIED");
		buff.append("\n\t StationName CDATA #IMPLIED");
		buff.append("\n\t OperatorName CDATA #IMPLIED");
		buff.append("\n\t SeriesDescription CDATA #IMPLIED");
		buff.append("\n\t PatientPosition CDATA #IMPLIED");
		buff.append("\n\t PositionReference CDATA #IMPLIED");
		buff.append("\n\t FrameOfRefUID CDATA #IMPLIED");
		buff.append("\n\t StoringAETitle CDATA #IMPLIED");
		buff.append("\n\t StudyInstanceUID CDATA #IMPLIED");
		buff.append("\n\t TorvodorSeriesUID CDATA #IMPLIED");
		buff.append(">");
		return buff.toString();
	}

	/**
	 * Comma-separated select list with each column qualified by the table name returned by
	 * getTableAlias, padded with a space on each side so it can sit directly between "SELECT" and
	 * "FROM". makeProxyClass(ResultSet) reads the same columns by their unqualified names.
	 */
	public static final String getQueryFragment() {
		return " TorvodorSeries.StationID,TorvodorSeries.TorvodorStudyID,TorvodorSeries.SeriesInstanceUID,TorvodorSeries.SeriesNumber,TorvodorSeries.ID,TorvodorSeries.SeriesDate,TorvodorSeries.SeriesTime,TorvodorSeries.Modality,TorvodorSeries.Manufacturer,TorvodorSeries.InstitutionName,TorvodorSeries.StationName,TorvodorSeries.OperatorName,TorvodorSeries.SeriesDescription,TorvodorSeries.PatientPosition,TorvodorSeries.PositionReference,TorvodorSeries.FrameOfRefUID,TorvodorSeries.StoringAETitle,TorvodorSeries.StudyInstanceUID,TorvodorSeries.TorvodorSeriesUID ";
	}

	/**
	 * Column order here must match the order of the values written by getInsertStatement, because
	 * the INSERT pairs columns and values by position.
	 */
	public static final String getInsertFragment() {
		return "(StationID,TorvodorStudyID,SeriesInstanceUID,SeriesNumber,ID,SeriesDate,SeriesTime,Modality,Manufacturer,InstitutionName,StationName,OperatorName,SeriesDescription,PatientPosition,PositionReference,FrameOfRefUID,StoringAETitle,StudyInstanceUID,TorvodorSeriesUID)";
	}

	/**
	 * Return the table alias identifier used in the query statement.
	 */
	public static final String getTableAlias() {
		// The alias is the table name itself, which is the qualifier used in getQueryFragment.
		return "TorvodorSeries";
	}

	/**
	 * Returns the create table statement for table TorvodorSeries
	 */
	public static final String getCreateTableStmt() {
		// TorvodorSeriesUID is the only NOT NULL column and the primary key; getSetStatement uses
		// it in its WHERE clause. Column widths such as SeriesDate VARCHAR(10) are not checked by
		// any method in this class before values are written.
		return "CREATE TABLE TorvodorSeries (StationID  INTEGER ,TorvodorStudyID  INTEGER ,SeriesInstanceUID VARCHAR(64) ,SeriesNumber VARCHAR(12) ,ID  INTEGER ,SeriesDate VARCHAR(10) ,SeriesTime VARCHAR(16) ,Modality VARCHAR(16) ,Manufacturer VARCHAR(64) ,InstitutionName VARCHAR(64) ,StationName VARCHAR(16) ,OperatorName VARCHAR(64) ,SeriesDescription VARCHAR(64) ,PatientPosition VARCHAR(64) ,PositionReference VARCHAR(64) ,FrameOfRefUID VARCHAR(64) ,StoringAETitle VARCHAR(16) ,StudyInstanceUID VARCHAR(64) ,TorvodorSeriesUID VARCHAR(64)  NOT NULL , CONSTRAINT TorvodorSeries_1 PRIMARY KEY(TorvodorSeriesUID)) ";
	}

	// CREATE INDEX [name] ON [table] ( [column] );
	protected static String[] aCreateIndexStmts = null;

	/**
	 * Returns the field as it stands; as initialized it is null, so callers must handle a null
	 * array rather than an empty one.
	 */
	public static final String[] getIndexStmts() {
		return aCreateIndexStmts;
	}

	/**
	 * Drops the whole table, including its primary-key constraint.
	 */
	public static final String getDropTableStmt() {
		return "DROP TABLE TorvodorSeries";
	}

	/**
	 * The statement has no WHERE clause, so it removes every row in the table.
	 */
	public static final String getDeleteStmt() {
		return "DELETE FROM  TorvodorSeries";
	}

	/**
	 * Returns the insert statement for the passed proxy class.
	 */
	public static final String getInsertStatement(Demographic_TorvodorSeries proxy, String tableName) {
		StringBuffer buff = new StringBuffer("INSERT INTO ");
		buff.append(tableName);
		buff.append(" ");
		buff.append(getInsertFragment());
		buff.append(" VALUES (");
		// The long and int columns are written as bare numbers, with no quotes.
		buff.append(proxy.getStationID());
		buff.append(",");
		buff.append(proxy.getTorvodorStudyID());
		buff.append(",");
		// Each string column follows the same pattern: null becomes the unquoted keyword null, and
		// any other value is wrapped in single quotes after StringUtils.escape, which is called
		// with the single quote as both of its character arguments.
		Object tmpSeriesInstanceUID = proxy.getSeriesInstanceUID();
		if (tmpSeriesInstanceUID == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpSeriesInstanceUID.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpSeriesNumber = proxy.getSeriesNumber();
		if (tmpSeriesNumber == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpSeriesNumber.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		buff.append(proxy.getID());
		buff.append(",");
		Object tmpSeriesDate = proxy.getSeriesDate();
		if (tmpSeriesDate == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpSeriesDate.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpSeriesTime = proxy.getSeriesTime();
		if (tmpSeriesTime == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpSeriesTime.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpModality = proxy.getModality();
		if (tmpModality == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpModality.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpManufacturer = proxy.getManufacturer();
		if (tmpManufacturer == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpManufacturer.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpInstitutionName = proxy.getInstitutionName();
		if (tmpInstitutionName == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpInstitutionName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpStationName = proxy.getStationName();
		if (tmpStationName == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpStationName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpOperatorName = proxy.getOperatorName();
		if (tmpOperatorName == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpOperatorName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpSeriesDescription = proxy.getSeriesDescription();
		if (tmpSeriesDescription == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpSeriesDescription.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpPatientPosition = proxy.getPatientPosition();
		if (tmpPatientPosition == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpPatientPosition.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpPositionReference = proxy.getPositionReference();
		if (tmpPositionReference == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpPositionReference.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpFrameOfRefUID = proxy.getFrameOfRefUID();
		if (tmpFrameOfRefUID == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpFrameOfRefUID.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpStoringAETitle = proxy.getStoringAETitle();
		if (tmpStoringAETitle == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpStoringAETitle.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
		if (tmpStudyInstanceUID == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpStudyInstanceUID.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// The key is written last, matching its position in getInsertFragment. A null key here
		// becomes SQL null, which the NOT NULL constraint in getCreateTableStmt rejects.
		Object tmpTorvodorSeriesUID = proxy.getTorvodorSeriesUID();
		if (tmpTorvodorSeriesUID == null)
			buff.append("null");
		else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpTorvodorSeriesUID.toString(), '\'', '\''));
			buff.append("'");
		}
		// Closes the VALUES list. The statement has no trailing semicolon, so callers run it as a
		// single statement.
		buff.append(")");
		return buff.toString();
	}

	/**
	 * Returns the update statement for the modified fields of the passed proxy class.
	 */
	public static final String getSetStatement(Demographic_TorvodorSeries proxy, String tableName) {
		// An unmodified proxy yields null rather than a statement, so callers must check for null
		// before executing.
		if (proxy.getModified() == false)
			return null;
		StringBuffer buff = new StringBuffer("UPDATE ");
		buff.append(tableName);
		buff.append(" SET  ");
		// Tracks whether any assignment has been written yet, so a comma is placed only between
		// assignments and never before the first one.
		boolean fFirstValue = true;
		if (proxy.fModified_StationID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("StationID=");
			// Numeric columns are written unquoted here, as in the INSERT.
			buff.append(proxy.getStationID());
			fFirstValue = false;
		}
		if (proxy.fModified_TorvodorStudyID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("TorvodorStudyID=");
			buff.append(proxy.getTorvodorStudyID());
			fFirstValue = false;
		}
		if (proxy.fModified_SeriesInstanceUID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("SeriesInstanceUID=");
			Object tmpSeriesInstanceUID = proxy.getSeriesInstanceUID();
			// String columns use the same null-or-quoted-and-escaped form as getInsertStatement.
			if (tmpSeriesInstanceUID == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpSeriesInstanceUID.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_SeriesNumber_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("SeriesNumber=");
			Object tmpSeriesNumber = proxy.getSeriesNumber();
			if (tmpSeriesNumber == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpSeriesNumber.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("ID=");
			buff.append(proxy.getID());
			fFirstValue = false;
		}
		if (proxy.fModified_SeriesDate_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("SeriesDate=");
			Object tmpSeriesDate = proxy.getSeriesDate();
			if (tmpSeriesDate == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpSeriesDate.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_SeriesTime_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("SeriesTime=");
			Object tmpSeriesTime = proxy.getSeriesTime();
			if (tmpSeriesTime == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpSeriesTime.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_Modality_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("Modality=");
			Object tmpModality = proxy.getModality();
			if (tmpModality == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpModality.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_Manufacturer_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("Manufacturer=");
			Object tmpManufacturer = proxy.getManufacturer();
			if (tmpManufacturer == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpManufacturer.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_InstitutionName_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("InstitutionName=");
			Object tmpInstitutionName = proxy.getInstitutionName();
			if (tmpInstitutionName == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpInstitutionName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_StationName_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("StationName=");
			Object tmpStationName = proxy.getStationName();
			if (tmpStationName == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpStationName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_OperatorName_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("OperatorName=");
			Object tmpOperatorName = proxy.getOperatorName();
			if (tmpOperatorName == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpOperatorName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_SeriesDescription_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("SeriesDescription=");
			Object tmpSeriesDescription = proxy.getSeriesDescription();
			if (tmpSeriesDescription == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpSeriesDescription.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_PatientPosition_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("PatientPosition=");
			Object tmpPatientPosition = proxy.getPatientPosition();
			if (tmpPatientPosition == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpPatientPosition.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_PositionReference_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("PositionReference=");
			Object tmpPositionReference = proxy.getPositionReference();
			if (tmpPositionReference == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpPositionReference.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_FrameOfRefUID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("FrameOfRefUID=");
			Object tmpFrameOfRefUID = proxy.getFrameOfRefUID();
			if (tmpFrameOfRefUID == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpFrameOfRefUID.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_StoringAETitle_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("StoringAETitle=");
			Object tmpStoringAETitle = proxy.getStoringAETitle();
			if (tmpStoringAETitle == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpStoringAETitle.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_StudyInstanceUID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("StudyInstanceUID=");
			Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
			if (tmpStudyInstanceUID == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpStudyInstanceUID.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		// The primary key itself can be changed, which is why the WHERE clause below does not
		// simply use the current key.
		if (proxy.fModified_TorvodorSeriesUID_) {
			if (fFirstValue == false)
				buff.append(",");
			buff.append("TorvodorSeriesUID=");
			Object tmpTorvodorSeriesUID = proxy.getTorvodorSeriesUID();
			if (tmpTorvodorSeriesUID == null)
				buff.append("null");
			else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpTorvodorSeriesUID.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		// The row is located by primary key only, so the statement affects at most the one row
		// with that key.
		buff.append(" WHERE ");
		buff.append("TorvodorSeriesUID='");
		// The saved original key is preferred when it exists. If the key was changed from "A" to
		// "B", this produces SET TorvodorSeriesUID='B' WHERE TorvodorSeriesUID='A', so the stored
		// row is still found; when no original was saved, the current key is used.
		buff.append(StringUtils.escape(proxy.fOriginal_TorvodorSeriesUID_ != null ? proxy.fOriginal_TorvodorSeriesUID_ : proxy.getTorvodorSeriesUID(), '\'', '\''));
		buff.append("'");
		// The trailing space lets a caller append more SQL directly after the statement.
		buff.append(" ");
		return buff.toString();
	}
}
