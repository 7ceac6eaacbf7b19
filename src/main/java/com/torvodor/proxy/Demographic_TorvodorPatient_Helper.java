/*
 * Converts a patient record object between JDBC result set rows, XML (attribute-style elements,
 * child-element text, DOM and SAX input), a DTD, and SQL statement text for the TorvodorPatient
 * table. Reading from DOM or SAX2 input goes through a static map from attribute name to a small
 * handler object that parses the string and assigns one field. The SAX1 path instead compares
 * interned names directly. Writing produces strings by appending every field in a fixed order, and
 * the column lists, VALUES order and attribute names must stay in step so output can be read back.
 * The UPDATE builder depends on per-field modification flags kept on the proxy itself.
 */
package com.torvodor.proxy;

import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.StringUtils;

import java.sql.ResultSet;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * These are static helpers that move Demographic_TorvodorPatient values between JDBC result sets,
 * XML attributes or elements, a DTD, and SQL text for the TorvodorPatient table.
 */
public class Demographic_TorvodorPatient_Helper extends Object {
	/**
	 * Strategy for one attribute: given the raw XML string, it converts the text to the field's
	 * type and stores it straight into the proxy's field. Subclasses hold no state, so the single
	 * instance registered for each name serves every call.
	 */
	public abstract static class ValueHandler {
		public abstract void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal);
	}

	/**
	 * Parses the text as an int through StringUtils before assigning; how malformed or null text
	 * is treated is decided by that helper, not here.
	 */
	public static class IDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ID = StringUtils.stringToInt(
					stringVal);
		}

	}

	/**
	 * Text fields such as this one are stored exactly as given, with no trimming. DOM and SAX
	 * parsers resolve entity references before handing over attribute values, so the value is
	 * already unescaped.
	 */
	public static class NormPatientIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.NormPatientID = stringVal;
		}

	}

	public static class StationIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			// StationID is held as a long, so the long parser is used rather than the int parser
			// that ID uses.
			theProxy.StationID = StringUtils.stringToLong(
					stringVal);
		}

	}

	public static class NormPatientNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.NormPatientName = stringVal;
		}

	}

	public static class CreationDateValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			// Dates arrive as text and are turned into a Timestamp by StringUtils; getElementXML
			// writes them with Timestamp.toString, so that is the form this parser receives on a
			// round trip.
			theProxy.CreationDate = StringUtils.stringToTimestamp(
					stringVal);
		}

	}

	public static class ModifiedDateValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ModifiedDate = StringUtils.stringToTimestamp(
					stringVal);
		}

	}

	public static class AccessDateValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.AccessDate = StringUtils.stringToTimestamp(
					stringVal);
		}

	}

	public static class PatientFileRootValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.PatientFileRoot = stringVal;
		}

	}

	public static class ErrorStatusValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ErrorStatus = stringVal;
		}

	}

	public static class LockStatusValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.LockStatus = stringVal;
		}

	}

	public static class ExternalRefValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ExternalRef = stringVal;
		}

	}

	public static class ExternalURLValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ExternalURL = stringVal;
		}

	}

	public static class InstitutionNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.InstitutionName = stringVal;
		}

	}

	public static class TorvodorMachineIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			// Like StationID and ClusterID, this is a long field, so the same long parser applies.
			theProxy.TorvodorMachineID = StringUtils.stringToLong(
					stringVal);
		}

	}

	public static class DisplayNameValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.DisplayName = stringVal;
		}

	}

	public static class ClusterIDValueHandler extends ValueHandler {
		public void handleValue(Demographic_TorvodorPatient theProxy,
				String stringVal) {
			theProxy.ClusterID = StringUtils.stringToLong(
					stringVal);
		}

	}

    
	/**
	 * Lookup table keyed by the exact, case-sensitive attribute name. Its keys are the same
	 * sixteen names that getElementXML writes and getElementDTD declares, so an attribute written
	 * by one is found here. Any name absent from the map is skipped by both initializeProxyObject
	 * overloads. The map is a raw HashMap, so every lookup needs a cast to ValueHandler.
	 */
	private static HashMap itsValueHandlers = new HashMap(16);

	static {
		// Filled once when the class loads and not changed afterwards by any method here; adding a
		// field means adding a handler subclass and a put here, or DOM and SAX2 input will never
		// set it.
		itsValueHandlers.put("ID", new IDValueHandler());
		itsValueHandlers.put("NormPatientID", new NormPatientIDValueHandler());
		itsValueHandlers.put("StationID", new StationIDValueHandler());
		itsValueHandlers.put("NormPatientName", new NormPatientNameValueHandler());
		itsValueHandlers.put("CreationDate", new CreationDateValueHandler());
		itsValueHandlers.put("ModifiedDate", new ModifiedDateValueHandler());
		itsValueHandlers.put("AccessDate", new AccessDateValueHandler());
		itsValueHandlers.put("PatientFileRoot", new PatientFileRootValueHandler());
		itsValueHandlers.put("ErrorStatus", new ErrorStatusValueHandler());
		itsValueHandlers.put("LockStatus", new LockStatusValueHandler());
		itsValueHandlers.put("ExternalRef", new ExternalRefValueHandler());
		itsValueHandlers.put("ExternalURL", new ExternalURLValueHandler());
		itsValueHandlers.put("InstitutionName", new InstitutionNameValueHandler());
		itsValueHandlers.put("TorvodorMachineID", new TorvodorMachineIDValueHandler());
		itsValueHandlers.put("DisplayName", new DisplayNameValueHandler());
		itsValueHandlers.put("ClusterID", new ClusterIDValueHandler());
	}
	

	/**
	 * Stays null unless code with access to this protected field assigns an array, so
	 * getIndexStmts returns null rather than an empty array by default.
	 */
	protected static String[] aCreateIndexStmts = null;

	

	/**
	 * Reads each column by name, so the SELECT may list columns in any order, but all sixteen
	 * names must be present or the driver throws SQLException. For SQL NULL, getInt and getLong
	 * yield 0 while getString and getTimestamp yield null. So a null StationID comes back as 0,
	 * the same as a stored zero.
	 */
	public final static Demographic_TorvodorPatient makeProxyClass(ResultSet rs) throws java.sql.SQLException {
		Demographic_TorvodorPatient proxy = new Demographic_TorvodorPatient();
		proxy.ID = rs.getInt("ID");
		proxy.NormPatientID = rs.getString("NormPatientID");
		proxy.StationID = rs.getLong("StationID");
		proxy.NormPatientName = rs.getString("NormPatientName");
		proxy.CreationDate = rs.getTimestamp("CreationDate");
		proxy.ModifiedDate = rs.getTimestamp("ModifiedDate");
		proxy.AccessDate = rs.getTimestamp("AccessDate");
		proxy.PatientFileRoot = rs.getString("PatientFileRoot");
		proxy.ErrorStatus = rs.getString("ErrorStatus");
		proxy.LockStatus = rs.getString("LockStatus");
		proxy.ExternalRef = rs.getString("ExternalRef");
		proxy.ExternalURL = rs.getString("ExternalURL");
		proxy.InstitutionName = rs.getString("InstitutionName");
		proxy.TorvodorMachineID = rs.getLong("TorvodorMachineID");
		proxy.DisplayName = rs.getString("DisplayName");
		proxy.ClusterID = rs.getLong("ClusterID");
		return proxy;
	}

	   /**
	    * Builds a fresh proxy and fills it from the element's attributes only; child elements and
	    * text, such as the output of getXML, are not read.
	    */
	   public static Demographic_TorvodorPatient makeProxyClass( Element el) {
	    	Demographic_TorvodorPatient proxy = new Demographic_TorvodorPatient();
	    	return initializeProxyObject( el, proxy);
	   }
	 
	    /**
	     * Hands each attribute value to the handler registered under its name; unknown attributes
	     * are ignored. Fields with no matching attribute keep whatever the passed proxy already
	     * held, so calling this on an existing proxy overlays only the attributes present. For
	     * example, an element with StationID="12" and Foo="x" changes only StationID, to 12. The
	     * same proxy object is returned.
	     */
	    public static Demographic_TorvodorPatient initializeProxyObject(Element el, Demographic_TorvodorPatient proxy) {
	    	NamedNodeMap map = el.getAttributes();
	    	String aName = null;
	    	String aValue = null;
	    	Node node = null;
	    	for (int index = 0; index < map.getLength(); index++) {
	    		node = map.item(index);
	    		// getNodeName gives the qualified name, so a prefixed attribute such as p:ID finds
	    		// no handler here, unlike the SAX2 path, which tries the local name first.
	    		aName = node.getNodeName();
	    		ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
	    		if (aHandler != null) {
		    		// The value is fetched only after a handler is found, so unknown attributes
		    		// cost just the map lookup.
		    		aValue = node.getNodeValue();
	    			aHandler.handleValue(proxy, aValue);
	    		}
	    	}
	    	return proxy;
	    }
    
	/**
	 * Handles the SAX1 AttributeList, which has no local names, by matching names in an if-else
	 * chain instead of the handler map. The conversions mirror those in the handler classes, so a
	 * change to one field's parsing has to be made in both places.
	 */
	public final static Demographic_TorvodorPatient makeProxyClass(org.xml.sax.AttributeList attrs) {
		Demographic_TorvodorPatient proxy = new Demographic_TorvodorPatient();
		for (int index = 0; index < attrs.getLength(); index++) {
			// intern() returns the canonical String instance, the same one the equal literal below
			// refers to, which is what makes the == comparisons work. Without it, names built by
			// the parser would not be identical objects, and every attribute would be skipped.
			String name = attrs.getName(index).intern();
			String stringVal = attrs.getValue(index);
			// Only the first matching branch runs; a name matching none of the sixteen tests falls
			// through and is ignored.
			if ("ID" == name)
				proxy.ID = StringUtils.stringToInt(stringVal);
			else if ("NormPatientID" == name)
				proxy.NormPatientID = stringVal;
			else if ("StationID" == name)
				proxy.StationID = StringUtils.stringToLong(stringVal);
			else if ("NormPatientName" == name)
				proxy.NormPatientName = stringVal;
			else if ("CreationDate" == name)
				proxy.CreationDate = StringUtils.stringToTimestamp(stringVal);
			else if ("ModifiedDate" == name)
				proxy.ModifiedDate = StringUtils.stringToTimestamp(stringVal);
			else if ("AccessDate" == name)
				proxy.AccessDate = StringUtils.stringToTimestamp(stringVal);
			else if ("PatientFileRoot" == name)
				proxy.PatientFileRoot = stringVal;
			else if ("ErrorStatus" == name)
				proxy.ErrorStatus = stringVal;
			else if ("LockStatus" == name)
				proxy.LockStatus = stringVal;
			else if ("ExternalRef" == name)
				proxy.ExternalRef = stringVal;
			else if ("ExternalURL" == name)
				proxy.ExternalURL = stringVal;
			else if ("InstitutionName" == name)
				proxy.InstitutionName = stringVal;
			else if ("TorvodorMachineID" == name)
				proxy.TorvodorMachineID = StringUtils.stringToLong(stringVal);
			else if ("DisplayName" == name)
				proxy.DisplayName = stringVal;
			else if ("ClusterID" == name)
				proxy.ClusterID = StringUtils.stringToLong(stringVal);
		}
		return proxy;
	}

	/**
	 * Wraps the attributes in a self-closing element whose name matches the one declared in
	 * getElementDTD. The leading newline starts consecutive records on separate lines. Example: a
	 * proxy with ID 7 gives text starting with a newline, then <Demographic_TorvodorPatient ID="7"
	 * NormPatientID=", and ending in />.
	 */
	public final static String getElementXML(Demographic_TorvodorPatient pc) {
		StringBuffer buff = new StringBuffer();
		buff.append("\n<Demographic_TorvodorPatient");
		getProxyXMLAttributes(pc, buff);
		buff.append("/>");
		return buff.toString();
	}

	/**
	 * Appends every field as name="value" with a leading space, in the same order as
	 * getElementDTD, so callers can pass a buffer that already holds an open start tag. Numbers
	 * are written by StringBuffer.append and wrapped in quotes here. Strings go through
	 * escapeXMLChars before being placed between the quotes.
	 */
	public final static void getProxyXMLAttributes(Demographic_TorvodorPatient pc, StringBuffer buff) {
		buff.append(" ID=\"");
		buff.append(pc.getID());
		buff.append("\"");
		buff.append(" NormPatientID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNormPatientID()));
		buff.append("\"");
		buff.append(" StationID=\"");
		buff.append(pc.getStationID());
		buff.append("\"");
		buff.append(" NormPatientName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNormPatientName()));
		buff.append("\"");
		buff.append(" CreationDate=\"");
		// A null date becomes an empty attribute, and reading it back hands the empty string to
		// stringToTimestamp.
		buff.append((pc.getCreationDate() == null ? "" : pc.getCreationDate().toString()));
		buff.append("\"");
		buff.append(" ModifiedDate=\"");
		buff.append((pc.getModifiedDate() == null ? "" : pc.getModifiedDate().toString()));
		buff.append("\"");
		buff.append(" AccessDate=\"");
		buff.append((pc.getAccessDate() == null ? "" : pc.getAccessDate().toString()));
		buff.append("\"");
		buff.append(" PatientFileRoot=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientFileRoot()));
		buff.append("\"");
		buff.append(" ErrorStatus=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getErrorStatus()));
		buff.append("\"");
		buff.append(" LockStatus=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLockStatus()));
		buff.append("\"");
		buff.append(" ExternalRef=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getExternalRef()));
		buff.append("\"");
		buff.append(" ExternalURL=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getExternalURL()));
		buff.append("\"");
		buff.append(" InstitutionName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitutionName()));
		buff.append("\"");
		buff.append(" TorvodorMachineID=\"");
		buff.append(pc.getTorvodorMachineID());
		buff.append("\"");
		buff.append(" DisplayName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getDisplayName()));
		buff.append("\"");
		buff.append(" ClusterID=\"");
		buff.append(pc.getClusterID());
		buff.append("\"");
	}

	/**
	 * Writes each field as a child element on its own tab-indented line, with no enclosing
	 * element; the caller supplies the parent tags. Unlike getProxyXMLAttributes, dates are
	 * appended as objects. A null date therefore goes through StringBuffer.append(Object), which
	 * writes the text null rather than an empty string.
	 */
	public final static String getXML(Demographic_TorvodorPatient pc) {
		StringBuffer buff = new StringBuffer();
		buff.append("\n\t <ID>");
		buff.append(pc.getID());
		buff.append("</ID>");
		buff.append("\n\t <NormPatientID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNormPatientID()));
		buff.append("</NormPatientID>");
		buff.append("\n\t <StationID>");
		buff.append(pc.getStationID());
		buff.append("</StationID>");
		buff.append("\n\t <NormPatientName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNormPatientName()));
		buff.append("</NormPatientName>");
		buff.append("\n\t <CreationDate>");
		buff.append(pc.getCreationDate());
		buff.append("</CreationDate>");
		buff.append("\n\t <ModifiedDate>");
		buff.append(pc.getModifiedDate());
		buff.append("</ModifiedDate>");
		buff.append("\n\t <AccessDate>");
		buff.append(pc.getAccessDate());
		buff.append("</AccessDate>");
		buff.append("\n\t <PatientFileRoot>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientFileRoot()));
		buff.append("</PatientFileRoot>");
		buff.append("\n\t <ErrorStatus>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getErrorStatus()));
		buff.append("</ErrorStatus>");
		buff.append("\n\t <LockStatus>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLockStatus()));
		buff.append("</LockStatus>");
		buff.append("\n\t <ExternalRef>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getExternalRef()));
		buff.append("</ExternalRef>");
		buff.append("\n\t <ExternalURL>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getExternalURL()));
		buff.append("</ExternalURL>");
		buff.append("\n\t <InstitutionName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitutionName()));
		buff.append("</InstitutionName>");
		buff.append("\n\t <TorvodorMachineID>");
		buff.append(pc.getTorvodorMachineID());
		buff.append("</TorvodorMachineID>");
		buff.append("\n\t <DisplayName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getDisplayName()));
		buff.append("</DisplayName>");
		buff.append("\n\t <ClusterID>");
		buff.append(pc.getClusterID());
		buff.append("</ClusterID>");
		return buff.toString();
	}

	/**
	 * Builds a new proxy from SAX2 Attributes by delegating to the overlaying
	 * initializeProxyObject below.
	 */
	public final static Demographic_TorvodorPatient makeProxyClass( Attributes attrs) {
		Demographic_TorvodorPatient proxy = new Demographic_TorvodorPatient();
		return initializeProxyObject( attrs, proxy);
    }
    
	public final static Demographic_TorvodorPatient initializeProxyObject( Attributes attrs, Demographic_TorvodorPatient proxy) {
		String aName = null;
		String aValue = null;
		// Same overlay rule as the DOM version: only attributes with a registered handler change
		// the proxy, and every other field keeps its prior value.
		for (int index = 0; index < attrs.getLength(); index++) {
			// A SAX2 parser that is not doing namespace processing reports an empty local name, so
			// the qualified name is used instead. With namespaces on, the local name drops any
			// prefix, so p:ID still reaches the ID handler.
			aName = (attrs.getLocalName(index).length() == 0 ? attrs.getQName(index) : attrs.getLocalName(index));
			ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
			if (aHandler != null) {
				aValue = attrs.getValue(index);
				aHandler.handleValue(proxy, aValue);
			}
		}
		return proxy;
	}

	/**
	 * Declares the element as EMPTY with every attribute optional CDATA, matching what
	 * getElementXML emits. To a validating parser, all values, numeric ones included, are plain
	 * character data.
	 */
	public final static String getElementDTD() {
		StringBuffer buff = new StringBuffer();
		buff.append("\n\n<!ELEMENT " + "Demographic_TorvodorPatient" + " EMPTY>");
		buff.append("\n<!ATTLIST " + "Demographic_TorvodorPatient");
		buff.append("\n\t ID CDATA #IMPLIED");
		buff.append("\n\t NormPatientID CDATA #IMPLIED");
		buff.append("\n\t StationID CDATA #IMPLIED");
		buff.append("\n\t NormPatientName CDATA #IMPLIED");
		buff.append("\n\t CreationDate CDATA #IMPLIED");
		buff.append("\n\t ModifiedDate CDATA #IMPLIED");
		buff.append("\n\t AccessDate CDATA #IMPLIED");
		buff.append("\n\t PatientFileRoot CDATA #IMPLIED");
		buff.append("\n\t ErrorStatus CDATA #IMPLIED");
		buff.append("\n\t LockStatus CDATA #IMPLIED");
		buff.append("\n\t ExternalRef CDATA #IMPLIED");
		buff.append("\n\t ExternalURL CDATA #IMPLIED");
		buff.append("\n\t InstitutionName CDATA #IMPLIED");
		buff.append("\n\t TorvodorMachineID CDATA #IMPLIED");
		buff.append("\n\t DisplayName CDATA #IMPLIED");
		buff.append("\n\t ClusterID CDATA #IMPLIED");
		buff.append(">");
		return buff.toString();
	}

	/**
	 * Each column is qualified by getTableAlias(), so a query using this fragment must name the
	 * table or alias TorvodorPatient. The leading and trailing spaces let the fragment be spliced
	 * between SQL keywords without further padding.
	 */
	public final static String getQueryFragment() {
		// Example: the result starts with " TorvodorPatient.ID,TorvodorPatient.NormPatientID," and
		// ends with "TorvodorPatient.ClusterID ". The order here need not match
		// makeProxyClass(ResultSet), which reads columns by name.
		return " " 
		 + getTableAlias() 
			+ ".ID," + getTableAlias() 
			+ ".NormPatientID," + getTableAlias() 
			+ ".StationID," + getTableAlias() 
			+ ".NormPatientName," + getTableAlias() 
			+ ".CreationDate," + getTableAlias() 
			+ ".ModifiedDate," + getTableAlias() 
			+ ".AccessDate," + getTableAlias() 
			+ ".PatientFileRoot," + getTableAlias() 
			+ ".ErrorStatus," + getTableAlias() 
			+ ".LockStatus," + getTableAlias() 
			+ ".ExternalRef," + getTableAlias() 
			+ ".ExternalURL," + getTableAlias() 
			+ ".InstitutionName," + getTableAlias() 
			+ ".TorvodorMachineID," + getTableAlias() 
			+ ".DisplayName," + getTableAlias() 
			+ ".ClusterID" + " ";
	}

	/**
	 * The column order here is the order in which getInsertStatement appends its values. Moving a
	 * name here without moving its value there would put data into the wrong column.
	 */
	public final static String getInsertFragment() {
		return "(ID,NormPatientID,StationID,NormPatientName,CreationDate,ModifiedDate,AccessDate,PatientFileRoot,ErrorStatus,LockStatus,ExternalRef,ExternalURL,InstitutionName,TorvodorMachineID,DisplayName,ClusterID)";
	}

	/**
	 * Used as the column qualifier in getQueryFragment and equal to the table name in the CREATE,
	 * DROP and DELETE statements, so the qualifier works on the bare table without an alias.
	 */
	public final static String getTableAlias() {
		return "TorvodorPatient";
	}

	/**
	 * ID is the only NOT NULL column and is the primary key through the constraint
	 * TorvodorPatient_1; every other column accepts null. String columns are limited to 64
	 * characters by this definition.
	 */
	public final static String getCreateTableStmt() {
		return "CREATE TABLE TorvodorPatient (ID  INTEGER  NOT NULL ,NormPatientID VARCHAR(64) ,StationID  INTEGER ,NormPatientName VARCHAR(64) ,CreationDate  TIMESTAMP ,ModifiedDate  TIMESTAMP ,AccessDate  TIMESTAMP ,PatientFileRoot VARCHAR(64) ,ErrorStatus VARCHAR(64) ,LockStatus VARCHAR(64) ,ExternalRef VARCHAR(64) ,ExternalURL VARCHAR(64) ,InstitutionName VARCHAR(64) ,TorvodorMachineID  INTEGER ,DisplayName VARCHAR(64) ,ClusterID  INTEGER , CONSTRAINT TorvodorPatient_1 PRIMARY KEY(ID)) "
		 ;
	}

	/**
	 * Returns the shared array itself, not a copy, so a caller that changes its elements changes
	 * what later callers see. It is null by default.
	 */
	public final static String[] getIndexStmts() {
		return aCreateIndexStmts;
	}

	/**
	 * Uses the fixed table name, unlike the INSERT and UPDATE builders, which take a tableName
	 * argument.
	 */
	public final static String getDropTableStmt() {
		return "DROP TABLE TorvodorPatient";
	}

	/**
	 * Has no WHERE clause, so running it removes every row of the table.
	 */
	public final static String getDeleteStmt() {
		return "DELETE FROM  TorvodorPatient";
	}

	/**
	 * Returns an INSERT statement into the given table holding all of the
	 * proxy's current values. String and date values are quoted with single
	 * quotes escaped; null values are written as null.
	 */
	public final static String getInsertStatement(Demographic_TorvodorPatient proxy, String tableName) {
		// Example: with getters returning ID 7, NormPatientID "P1", StationID 3, zero for the
		// other numbers and null for the other objects, the text ends with VALUES
		// (7,'P1',3,null,null,null,null,null,null,null,null,null,null,0,null,0).
		StringBuffer buff = new StringBuffer("INSERT INTO ");
		buff.append(tableName);
		buff.append(" ");
		buff.append(getInsertFragment());
		buff.append(" VALUES (");
		// ID
		buff.append(proxy.getID());
		// Numeric fields are appended without quotes; as primitives they cannot be null, so they
		// never need the null branch that string and date fields take.
		buff.append(",");
		// NormPatientID
		Object tmpNormPatientID = proxy.getNormPatientID();
		// Null is written as the bare SQL keyword. Non-null text goes between single quotes after
		// StringUtils.escape, which is given the apostrophe as both the character to escape and
		// the escape character.
		if (tmpNormPatientID == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpNormPatientID.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// StationID
		buff.append(proxy.getStationID());
		buff.append(",");
		// NormPatientName
		Object tmpNormPatientName = proxy.getNormPatientName();
		if (tmpNormPatientName == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpNormPatientName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// CreationDate
		Object tmpCreationDate = proxy.getCreationDate();
		if (tmpCreationDate == null) {
			buff.append("null");
		} else {
			// Dates are quoted Timestamp.toString text, so the statement relies on the database
			// accepting that literal for a TIMESTAMP column.
			buff.append("'");
			buff.append(StringUtils.escape(tmpCreationDate.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// ModifiedDate
		Object tmpModifiedDate = proxy.getModifiedDate();
		if (tmpModifiedDate == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpModifiedDate.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// AccessDate
		Object tmpAccessDate = proxy.getAccessDate();
		if (tmpAccessDate == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpAccessDate.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// PatientFileRoot
		Object tmpPatientFileRoot = proxy.getPatientFileRoot();
		if (tmpPatientFileRoot == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpPatientFileRoot.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// ErrorStatus
		Object tmpErrorStatus = proxy.getErrorStatus();
		if (tmpErrorStatus == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpErrorStatus.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// LockStatus
		Object tmpLockStatus = proxy.getLockStatus();
		if (tmpLockStatus == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpLockStatus.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// ExternalRef
		Object tmpExternalRef = proxy.getExternalRef();
		if (tmpExternalRef == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpExternalRef.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// ExternalURL
		Object tmpExternalURL = proxy.getExternalURL();
		if (tmpExternalURL == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpExternalURL.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// InstitutionName
		Object tmpInstitutionName = proxy.getInstitutionName();
		if (tmpInstitutionName == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpInstitutionName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// TorvodorMachineID
		buff.append(proxy.getTorvodorMachineID());
		buff.append(",");
		// DisplayName
		Object tmpDisplayName = proxy.getDisplayName();
		if (tmpDisplayName == null) {
			buff.append("null");
		} else {
			buff.append("'");
			buff.append(StringUtils.escape(tmpDisplayName.toString(), '\'', '\''));
			buff.append("'");
		}
		buff.append(",");
		// ClusterID
		buff.append(proxy.getClusterID());
		// Closes the VALUES list with no trailing semicolon, leaving statement termination to the
		// caller.
		buff.append(")");
		return buff.toString();
	}

	/*
	 * Returns an UPDATE statement for the given table that sets only the
	 * fields flagged as modified, or null if the proxy is unmodified. The
	 * primary key value is always in the WHERE clause.
	 */
	public final static String getSetStatement(Demographic_TorvodorPatient proxy, String tableName) {
		// Returning null for an unmodified proxy means a caller must test the result before
		// executing it.
		if (!proxy.getModified())
			return null;
		StringBuffer buff = new StringBuffer("UPDATE ");
		buff.append(tableName);
		buff.append(" SET  ");
		// fFirstValue puts a comma before every assignment but the first. Example: with only
		// StationID (5) and DisplayName ("x") flagged on a proxy with ID 7, the result is UPDATE T
		// SET  StationID=5,DisplayName='x' WHERE ID=7 followed by a space.
		boolean fFirstValue = true;
		if (proxy.fModified_ID_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ID=");
			buff.append(proxy.getID());
			fFirstValue = false;
		}
		if (proxy.fModified_NormPatientID_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("NormPatientID=");
			// String and date values follow the same null and quoting rules as getInsertStatement.
			Object tmpNormPatientID = proxy.getNormPatientID();
			if (tmpNormPatientID == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpNormPatientID.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_StationID_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("StationID=");
			buff.append(proxy.getStationID());
			fFirstValue = false;
		}
		if (proxy.fModified_NormPatientName_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("NormPatientName=");
			Object tmpNormPatientName = proxy.getNormPatientName();
			if (tmpNormPatientName == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpNormPatientName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_CreationDate_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("CreationDate=");
			Object tmpCreationDate = proxy.getCreationDate();
			if (tmpCreationDate == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpCreationDate.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ModifiedDate_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ModifiedDate=");
			Object tmpModifiedDate = proxy.getModifiedDate();
			if (tmpModifiedDate == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpModifiedDate.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_AccessDate_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("AccessDate=");
			Object tmpAccessDate = proxy.getAccessDate();
			if (tmpAccessDate == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpAccessDate.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_PatientFileRoot_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("PatientFileRoot=");
			Object tmpPatientFileRoot = proxy.getPatientFileRoot();
			if (tmpPatientFileRoot == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpPatientFileRoot.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ErrorStatus_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ErrorStatus=");
			Object tmpErrorStatus = proxy.getErrorStatus();
			if (tmpErrorStatus == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpErrorStatus.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_LockStatus_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("LockStatus=");
			Object tmpLockStatus = proxy.getLockStatus();
			if (tmpLockStatus == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpLockStatus.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ExternalRef_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ExternalRef=");
			Object tmpExternalRef = proxy.getExternalRef();
			if (tmpExternalRef == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpExternalRef.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ExternalURL_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ExternalURL=");
			Object tmpExternalURL = proxy.getExternalURL();
			if (tmpExternalURL == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpExternalURL.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_InstitutionName_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("InstitutionName=");
			Object tmpInstitutionName = proxy.getInstitutionName();
			if (tmpInstitutionName == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpInstitutionName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TorvodorMachineID_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("TorvodorMachineID=");
			buff.append(proxy.getTorvodorMachineID());
			fFirstValue = false;
		}
		if (proxy.fModified_DisplayName_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("DisplayName=");
			Object tmpDisplayName = proxy.getDisplayName();
			if (tmpDisplayName == null) {
				buff.append("null");
			} else {
				buff.append("'");
				buff.append(StringUtils.escape(tmpDisplayName.toString(), '\'', '\''));
				buff.append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ClusterID_) {
			if (!fFirstValue)
				buff.append(",");
			buff.append("ClusterID=");
			buff.append(proxy.getClusterID());
			fFirstValue = false;
		}
		// Every UPDATE is keyed on the primary-key column ID, so it affects at most one row of a
		// table built by getCreateTableStmt. This method reads the fModified flags without
		// clearing them.
		buff.append(" WHERE ");
		buff.append("ID=");
		buff.append(proxy.getID());
		buff.append(" ");
		return buff.toString();
	}

}
