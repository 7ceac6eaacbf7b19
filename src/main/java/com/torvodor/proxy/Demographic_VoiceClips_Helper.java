/*
 * Converts rows of the VoiceClips table to and from Demographic_VoiceClips objects, and produces
 * the XML and SQL text for them. Objects are built from a JDBC ResultSet, a DOM Element or SAX
 * attributes. The DOM and SAX2 Attributes paths look each attribute name up in a static map of
 * per-field ValueHandler objects, while the SAX1 AttributeList path uses its own chain of name
 * comparisons. In the other direction, the fields are written as XML attributes, as XML child
 * elements, as an INSERT, or as an UPDATE that covers only the fields flagged as modified. The
 * same nine column names, in the same order, appear in every method, so a new column must be added
 * to each of them, including the handler map.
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

/** <p>
	A data proxy helper class for VoiceClips
	
 */
public class Demographic_VoiceClips_Helper  {
	
	/**
	 * Base for the per-attribute setters used by both initializeProxyObject methods. Each subclass
	 * writes one field of the proxy from a string, converting through StringUtils where the field
	 * is numeric or a time. Handlers keep no state, so one instance per name is shared by every
	 * caller.
	 */
	public abstract static class ValueHandler	{
			public abstract void handleValue (Demographic_VoiceClips theProxy, String stringVal);
		}
		
		public static class StudyInstanceUIDValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.StudyInstanceUID = stringVal; 
			}
		}
	
		public static class ClipNumberValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.ClipNumber = StringUtils.stringToLong (stringVal); 
			}
		}
	
		public static class DeviceNameValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.DeviceName = stringVal; 
			}
		}
	
		public static class ObjectFileValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.ObjectFile = stringVal; 
			}
		}
	
		public static class InsertTimeValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				// For XML written by getProxyXMLAttributes to read back, this conversion has to
				// accept the toString form used there, and an empty value, which that method
				// writes for a null time.
				theProxy.InsertTime = StringUtils.stringToTimestamp (stringVal); 
			}
		}
	
		public static class LastUpdateTimeValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.LastUpdateTime = StringUtils.stringToTimestamp (stringVal); 
			}
		}
	
		public static class LengthValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.Length = StringUtils.stringToFloat (stringVal); 
			}
		}
	
		public static class LoginIDValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.LoginID = stringVal; 
			}
		}
	
		public static class ClientDeviceValueHandler extends ValueHandler 
		{
			public void handleValue (Demographic_VoiceClips theProxy, String stringVal)
			{
				theProxy.ClientDevice = stringVal; 
			}
		}
	
	/**
	 * Maps an attribute name to its handler. It is filled once in the static block when the class
	 * loads and only read afterwards. The map is raw, so each lookup needs the cast to
	 * ValueHandler. Names are matched exactly, including case.
	 */
	private static HashMap	itsValueHandlers = new HashMap (9);
	
	static {
		{
			// Keys must be spelled as in getProxyXMLAttributes so that elements produced there are
			// read back by the DOM and SAX2 paths; a name missing here is skipped without notice
			// on input.
			itsValueHandlers.put ("StudyInstanceUID", new StudyInstanceUIDValueHandler ());
			itsValueHandlers.put ("ClipNumber", new ClipNumberValueHandler ());
			itsValueHandlers.put ("DeviceName", new DeviceNameValueHandler ());
			itsValueHandlers.put ("ObjectFile", new ObjectFileValueHandler ());
			itsValueHandlers.put ("InsertTime", new InsertTimeValueHandler ());
			itsValueHandlers.put ("LastUpdateTime", new LastUpdateTimeValueHandler ());
			itsValueHandlers.put ("Length", new LengthValueHandler ());
			itsValueHandlers.put ("LoginID", new LoginIDValueHandler ());
			itsValueHandlers.put ("ClientDevice", new ClientDeviceValueHandler ());
		}
	}

	/**
	 * Returned as-is by getIndexStmts. It is null as initialized here and stays so unless other
	 * code assigns it, so callers of that method must handle null.
	 */
	protected static String[]	aCreateIndexStmts	= null;

	
	//  static construction of the proxy class
	/**
		Uses the column names of <class>VoiceClips</class> to
		create a proxy class for an individual row of <class>VoiceClips</class>
		
		@param rs The result set should be positioned by the invoking class
		@return All the data for the proxy is filled in, ready to be used
		@exception SQLException If any of the get methods fail
	 */
	public static final Demographic_VoiceClips makeProxyClass (ResultSet rs) throws SQLException {
		// Columns are read by name, so the query must select all nine, for example through
		// getQueryFragment. For SQL NULL, getLong and getFloat give 0, while the string and
		// timestamp getters give null.
		Demographic_VoiceClips proxy = new Demographic_VoiceClips ();
		
		proxy.StudyInstanceUID = rs.getString ("StudyInstanceUID");
		proxy.ClipNumber = rs.getLong ("ClipNumber");
		proxy.DeviceName = rs.getString ("DeviceName");
		proxy.ObjectFile = rs.getString ("ObjectFile");
		proxy.InsertTime = rs.getTimestamp ("InsertTime");
		proxy.LastUpdateTime = rs.getTimestamp ("LastUpdateTime");
		proxy.Length = rs.getFloat ("Length");
		proxy.LoginID = rs.getString ("LoginID");
		proxy.ClientDevice = rs.getString ("ClientDevice");
		return proxy;
		
	}
	
	
	/**
	 * Starts from a fresh proxy, so any attribute the element lacks leaves that field at the
	 * proxy's default.
	 */
	public static Demographic_VoiceClips makeProxyClass (Element el) {
		// Create a new object of the class requested.
		Demographic_VoiceClips proxy = new Demographic_VoiceClips();
		return initializeProxyObject (el, proxy);
	}
	
	/**
	 * Reads only the attributes of the element itself, not child elements, so the child-element
	 * form written by getXML is not parsed here. Fields whose attribute is absent keep their prior
	 * values in proxy, which lets a caller overlay an element onto an existing object. Unknown
	 * attribute names are ignored.
	 */
	public static Demographic_VoiceClips initializeProxyObject (Element el, Demographic_VoiceClips proxy) {			
		NamedNodeMap	map = el.getAttributes();
		Node	node = null;
		for (int index = 0; index < map.getLength(); index++)
		{
			node = map.item (index);
			String aName = node.getNodeName();
			// For an attribute ClipNumber="12", the lookup returns the ClipNumber handler, which
			// stores the converted number; an attribute such as Foo returns null and is passed
			// over.
			ValueHandler aHandler = (ValueHandler) itsValueHandlers.get (aName);
			if (aHandler != null) 
			{
				String aValue = node.getNodeValue();
				aHandler.handleValue (proxy, aValue);
			}
		}
		return proxy;
	}

	/**
	 * Same field mapping as the handler table, but written as an if-else chain for the SAX1
	 * AttributeList interface. Unmatched names fall through every branch and are ignored, and a
	 * repeated name overwrites the earlier value.
	 */
	public static final Demographic_VoiceClips makeProxyClass (AttributeList attrs)
	{
		Demographic_VoiceClips proxy = new Demographic_VoiceClips ();
		for (int index = 0; index < attrs.getLength(); index++)
		{
			// interned so the names can be compared by identity
			String name = attrs.getName (index).intern();
			String stringVal = attrs.getValue (index);
			if ("StudyInstanceUID" == name) 
			{
				proxy.StudyInstanceUID = stringVal; 
			} 
			else if ("ClipNumber" == name) 
			{
				proxy.ClipNumber = StringUtils.stringToLong (stringVal); 
			} 
			else if ("DeviceName" == name) 
			{
				proxy.DeviceName = stringVal; 
			} 
			else if ("ObjectFile" == name) 
			{
				proxy.ObjectFile = stringVal; 
			} 
			else if ("InsertTime" == name) 
			{
				proxy.InsertTime = StringUtils.stringToTimestamp (stringVal); 
			} 
			else if ("LastUpdateTime" == name) 
			{
				proxy.LastUpdateTime = StringUtils.stringToTimestamp (stringVal); 
			} 
			else if ("Length" == name) 
			{
				proxy.Length = StringUtils.stringToFloat (stringVal); 
			} 
			else if ("LoginID" == name) 
			{
				proxy.LoginID = stringVal; 
			} 
			else if ("ClientDevice" == name) 
			{
				proxy.ClientDevice = stringVal; 
			} 
		}
		return proxy;
	}
		
	/**
	 * Produces one empty element, a newline followed by <Demographic_VoiceClips
	 * StudyInstanceUID="…" ClipNumber="3" … ClientDevice="…"/>, whose shape getElementDTD
	 * declares.
	 */
	public static final String getElementXML (Demographic_VoiceClips pc)
	{
		StringBuffer buff = new StringBuffer ();
		buff.append ("\n<Demographic_VoiceClips");
		getProxyXMLAttributes (pc, buff);
		buff.append ("/>");
		return buff.toString ();				
	}
	
	/**
	 * Appends to the caller's buffer rather than returning a string, so it can be reused inside a
	 * larger start tag; every attribute starts with a space. Text fields go through escapeXMLChars
	 * and numbers are appended directly. A null time becomes an empty value; the attribute is
	 * still written.
	 */
	public static final void getProxyXMLAttributes (Demographic_VoiceClips pc, StringBuffer buff)
	{
		buff.append (" StudyInstanceUID=\"");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getStudyInstanceUID ()));
		buff.append ("\"");
		buff.append (" ClipNumber=\"");
		buff.append (pc.getClipNumber ());
		buff.append ("\"");
		buff.append (" DeviceName=\"");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getDeviceName ()));
		buff.append ("\"");
		buff.append (" ObjectFile=\"");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getObjectFile ()));
		buff.append ("\"");
		buff.append (" InsertTime=\"");
		buff.append (pc.getInsertTime () == null ? "" : pc.getInsertTime ().toString ());
		buff.append ("\"");
		buff.append (" LastUpdateTime=\"");
		buff.append (pc.getLastUpdateTime () == null ? "" : pc.getLastUpdateTime ().toString ());
		buff.append ("\"");
		buff.append (" Length=\"");
		buff.append (pc.getLength ());
		buff.append ("\"");
		buff.append (" LoginID=\"");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getLoginID ()));
		buff.append ("\"");
		buff.append (" ClientDevice=\"");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getClientDevice ()));
		buff.append ("\"");
	}
	
	/**
	 * Writes the fields as child-element text, each on its own tab-indented line, with no
	 * enclosing element, so the caller supplies the outer tags. Unlike getProxyXMLAttributes, a
	 * null time is handed straight to StringBuffer.append, which writes the four letters null.
	 */
	public static final String getXML (Demographic_VoiceClips pc)
	{
		StringBuffer buff = new StringBuffer	();
		buff.append ("\n\t <StudyInstanceUID>");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getStudyInstanceUID ()));
		buff.append ("</StudyInstanceUID>");
		buff.append ("\n\t <ClipNumber>");
		buff.append (pc.getClipNumber ());
		buff.append ("</ClipNumber>");
		buff.append ("\n\t <DeviceName>");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getDeviceName ()));
		buff.append ("</DeviceName>");
		buff.append ("\n\t <ObjectFile>");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getObjectFile ()));
		buff.append ("</ObjectFile>");
		buff.append ("\n\t <InsertTime>");
		buff.append (pc.getInsertTime ());
		buff.append ("</InsertTime>");
		buff.append ("\n\t <LastUpdateTime>");
		buff.append (pc.getLastUpdateTime ());
		buff.append ("</LastUpdateTime>");
		buff.append ("\n\t <Length>");
		buff.append (pc.getLength ());
		buff.append ("</Length>");
		buff.append ("\n\t <LoginID>");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getLoginID ()));
		buff.append ("</LoginID>");
		buff.append ("\n\t <ClientDevice>");
		buff.append (NameFormatUtilities.escapeXMLChars (pc.getClientDevice ()));
		buff.append ("</ClientDevice>");
		return buff.toString ();
	}
	
	/**
	 * Fresh-proxy counterpart for SAX2 Attributes, mirroring the Element version: absent
	 * attributes leave the new proxy's defaults.
	 */
	public static final Demographic_VoiceClips makeProxyClass (Attributes attrs)
	{
		Demographic_VoiceClips proxy = new Demographic_VoiceClips ();
		return initializeProxyObject (attrs, proxy);
	}
	
	public static final Demographic_VoiceClips initializeProxyObject (Attributes attrs, Demographic_VoiceClips proxy)
	{
		for (int index = 0; index < attrs.getLength(); index++)
		{
			// A parser that is not namespace-aware reports an empty local name, so the qualified
			// name is used instead. With a prefix, as in v:Length, the qualified name carries the
			// prefix and finds no handler.
			String aName = attrs.getLocalName (index).length () == 0 ?
						attrs.getQName (index) : 
						attrs.getLocalName (index);
			ValueHandler aHandler = (ValueHandler) itsValueHandlers.get (aName);
			if (aHandler != null) 
			{
				String aValue = attrs.getValue (index);
				aHandler.handleValue (proxy, aValue);
			}
		}
		return proxy;
	}
		
	/**
	 * Declares every attribute written by getProxyXMLAttributes as optional CDATA, so a validating
	 * parser accepts elements with any subset of them. The list here must track that method.
	 */
	public static final String getElementDTD ()
	{
		StringBuffer buff = new StringBuffer ();
		buff.append ("\n\n<!ELEMENT Demographic_VoiceClips EMPTY>");
		buff.append ("\n<!ATTLIST Demographic_VoiceClips");
		buff.append ("\n\t StudyInstanceUID CDATA #IMPLIED");
		buff.append ("\n\t ClipNumber CDATA #IMPLIED");
		buff.append ("\n\t DeviceName CDATA #IMPLIED");
		buff.append ("\n\t ObjectFile CDATA #IMPLIED");
		buff.append ("\n\t InsertTime CDATA #IMPLIED");
		buff.append ("\n\t LastUpdateTime CDATA #IMPLIED");
		buff.append ("\n\t Length CDATA #IMPLIED");
		buff.append ("\n\t LoginID CDATA #IMPLIED");
		buff.append ("\n\t ClientDevice CDATA #IMPLIED");
		buff.append (">");
		return buff.toString ();
	}
	
	/**
	 * 
	 * @return the names of all the columns 
	 */
	public static final String getQueryFragment ()
	{
		
		// Leading and trailing spaces let the list go directly between SELECT and FROM. Each
		// column is qualified with the VoiceClips name returned by getTableAlias, so the FROM
		// clause must use that name or alias.
		return " VoiceClips.StudyInstanceUID,"
				+ "VoiceClips.ClipNumber,"
				+ "VoiceClips.DeviceName,"
				+ "VoiceClips.ObjectFile,"
				+ "VoiceClips.InsertTime,"
				+ "VoiceClips.LastUpdateTime,"
				+ "VoiceClips.Length,"
				+ "VoiceClips.LoginID,"
				+ "VoiceClips.ClientDevice ";
	}
		
	/**
	 * 
	 * @return the names of all the columns 
	 * Used as part of the <code>insert</code> statement 
	 */
	public static final String getInsertFragment ()
	{
		// Column order here fixes the order of the VALUES list that getInsertStatement builds
		// after it; the two must be changed together.
		return 
			"(" 
			+ "StudyInstanceUID" + 
			"," + "ClipNumber" + 
			"," + "DeviceName" + 
			"," + "ObjectFile" + 
			"," + "InsertTime" + 
			"," + "LastUpdateTime" + 
			"," + "Length" + 
			"," + "LoginID" + 
			"," + "ClientDevice" + 
			")";
	}
	
	// Start DDL Statements
	
	public static final String getTableAlias ()
	{
		return "VoiceClips";
	}
	
	/**
	 * The primary key is the pair StudyInstanceUID and ClipNumber, which is why getSetStatement
	 * selects the row by both. Both columns are NOT NULL.
	 */
	public static final String getCreateTableStmt ()
	{
		// No indices defined yet
		return 
			"CREATE TABLE VoiceClips"
			+ " (StudyInstanceUID VARCHAR(64)  NOT NULL "
			+ ",ClipNumber  INTEGER  NOT NULL "
			+ ",DeviceName VARCHAR(254) "
			+ ",ObjectFile VARCHAR(254) "
			+ ",InsertTime  TIMESTAMP "
			+ ",LastUpdateTime  TIMESTAMP "
			+ ",Length  FLOAT "
			+ ",LoginID VARCHAR(64) "
			+ ",ClientDevice VARCHAR(64) "
			+ ", CONSTRAINT VoiceClips_2 PRIMARY KEY(StudyInstanceUID,ClipNumber)) ";
	}
	
	public static final String[] getIndexStmts ()
	{
		return aCreateIndexStmts;
	}
		
	public static final String getDropTableStmt ()
	{
		return "DROP TABLE VoiceClips";
	}
							
	/**
	 * Has no WHERE clause, so it removes every row of the table.
	 */
	public static final String getDeleteStmt ()
	{
		return "DELETE FROM  VoiceClips";
	}
								
	// End DDL Statements
	
	/**
	 * 
	 * @param tableName The name of the table to INSERT into 
	 * @return An <code>INSERT</code> SQL statement with the VALUES from the proxy
	 */
	public static final String getInsertStatement (Demographic_VoiceClips proxy, String tableName)
	{
		// The target table is a parameter, but the column list comes from getInsertFragment.
		// ClipNumber and Length are appended unquoted as numbers. Each text or time value is
		// either the literal null, or is passed to StringUtils.escape with the single quote as
		// both arguments and then wrapped in single quotes. For a proxy whose text and time fields
		// are all null, with clip 3 and Length 0.0, the values read VALUES
		// (null,3,null,null,null,null,0.0,null,null).
		StringBuffer buff = new StringBuffer ("INSERT INTO ");
		buff.append (tableName);
		buff.append (" ");
		buff.append (getInsertFragment ());
		buff.append (" VALUES (");
		Object tmpStudyInstanceUID = proxy.getStudyInstanceUID ();
		if (tmpStudyInstanceUID == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpStudyInstanceUID.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		buff.append (proxy.getClipNumber ());
		buff.append (",");
		Object tmpDeviceName = proxy.getDeviceName ();
		if (tmpDeviceName == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpDeviceName.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		Object tmpObjectFile = proxy.getObjectFile ();
		if (tmpObjectFile == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpObjectFile.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		Object tmpInsertTime = proxy.getInsertTime ();
		if (tmpInsertTime == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpInsertTime.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		Object tmpLastUpdateTime = proxy.getLastUpdateTime ();
		if (tmpLastUpdateTime == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpLastUpdateTime.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		buff.append (proxy.getLength ());
		buff.append (",");
		Object tmpLoginID = proxy.getLoginID ();
		if (tmpLoginID == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpLoginID.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (",");
		Object tmpClientDevice = proxy.getClientDevice ();
		if (tmpClientDevice == null)
		{
			buff.append ("null");
		}
		else
		{
			buff.append ("'");
			buff.append (StringUtils.escape (tmpClientDevice.toString (), '\'','\''));
			buff.append ("'");
		}
		buff.append (")");
		return buff.toString ();
	}
	
	public static final String getSetStatement (Demographic_VoiceClips proxy, String tableName)
	{
	 // Returns null rather than a statement when the proxy reports no change, so callers must
	 // check before executing.
	 if (!proxy.getModified ()) {
	 	return null;
	 }
		
		StringBuffer buff = new StringBuffer ("UPDATE ");
		buff.append (tableName);
		buff.append (" SET  ");
		// Tracks whether a comma is needed: each emitted assignment clears it, so commas appear
		// only between assignments. With only DeviceName and Length flagged, Length 2.5 and clip
		// 7, the result has the form UPDATE T SET  DeviceName='…',Length=2.5 WHERE
		// StudyInstanceUID='…' AND ClipNumber=7 .
		boolean fFirstValue = true;
		// See if there are attributes to update
		if (proxy.fModified_StudyInstanceUID_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("StudyInstanceUID");
			buff.append ("=");
			Object tmpStudyInstanceUID = proxy.getStudyInstanceUID ();
			if (tmpStudyInstanceUID == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpStudyInstanceUID.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_ClipNumber_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("ClipNumber");
			buff.append ("=");
			buff.append (proxy.getClipNumber ());
			fFirstValue = false;
		}	
		if (proxy.fModified_DeviceName_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("DeviceName");
			buff.append ("=");
			Object tmpDeviceName = proxy.getDeviceName ();
			if (tmpDeviceName == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpDeviceName.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_ObjectFile_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("ObjectFile");
			buff.append ("=");
			Object tmpObjectFile = proxy.getObjectFile ();
			if (tmpObjectFile == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpObjectFile.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_InsertTime_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("InsertTime");
			buff.append ("=");
			Object tmpInsertTime = proxy.getInsertTime ();
			if (tmpInsertTime == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpInsertTime.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_LastUpdateTime_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("LastUpdateTime");
			buff.append ("=");
			Object tmpLastUpdateTime = proxy.getLastUpdateTime ();
			if (tmpLastUpdateTime == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpLastUpdateTime.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_Length_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("Length");
			buff.append ("=");
			buff.append (proxy.getLength ());
			fFirstValue = false;
		}	
		if (proxy.fModified_LoginID_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("LoginID");
			buff.append ("=");
			Object tmpLoginID = proxy.getLoginID ();
			if (tmpLoginID == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpLoginID.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		if (proxy.fModified_ClientDevice_)
		{
			if (!fFirstValue)
			{
				buff.append (",");
			}
			buff.append ("ClientDevice");
			buff.append ("=");
			Object tmpClientDevice = proxy.getClientDevice ();
			if (tmpClientDevice == null)
			{
				buff.append ("null");
			}
			else
			{
				buff.append ("'");
				buff.append (StringUtils.escape (tmpClientDevice.toString (), '\'','\''));
				buff.append ("'");
			}
			fFirstValue = false;
		}	
		
		// The row is chosen by both primary key columns: the study UID it had before
		// setStudyInstanceUID changed it, or the current one, and the current clip number.
		buff.append (" WHERE ");
		buff.append ("StudyInstanceUID");
		buff.append ("='");
		buff.append (StringUtils.escape (proxy.fOriginal_StudyInstanceUID_ != null ? proxy.fOriginal_StudyInstanceUID_ : proxy.getStudyInstanceUID (), '\'','\''));
		buff.append ("'");
		buff.append (" AND ");
		buff.append ("ClipNumber");
		buff.append ("=");
		buff.append (proxy.getClipNumber ());
		buff.append (" ");
		
		return buff.toString ();
	}
	
}
