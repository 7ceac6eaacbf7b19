/*
 * Converts TelmedJob rows between Queue_TelmedJob objects, JDBC ResultSet rows, XML (DOM Element
 * attributes, SAX Attributes, the older SAX AttributeList, attribute and child-element text) and
 * generated SQL text for CREATE, DROP, DELETE, INSERT and UPDATE. The per-field ValueHandler
 * classes are stored by attribute name in one static map, and both initializeProxyObject overloads
 * look names up in it. The ResultSet reader and the AttributeList reader name each field inline
 * instead. Every helper method is static, and the map is filled once when the class loads, so no
 * state is kept between calls. The 26 column names are spelled out separately in each reader,
 * writer and statement builder, and the INSERT column list and value list must stay in the same
 * order, so adding or renaming a field means editing every one of them.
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
 * Helper for the proxy object of the TelmedJob table
 */

public class Queue_TelmedJob_Helper {

	/**
	 * Class to handle setting the field values from a string
	 */
	public static abstract class ValueHandler {
		/**
		 * Each subclass writes one field of the proxy directly from the raw attribute text. The
		 * implementations hold no state, so itsValueHandlers stores a single instance per field
		 * and reuses it for every element or attribute set that is parsed.
		 */
		public abstract void handleValue(Queue_TelmedJob theProxy, String stringVal);
	}

//	Class definitions for all of the value handlers
	public static class IDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			// String fields take the attribute text unchanged. Nothing is trimmed or checked
			// against the VARCHAR sizes in getCreateTableStmt, so an ID longer than the declared
			// 24 characters is accepted here as is.
			theProxy.ID = stringVal;
		}
	}

	public static class JobTypeValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.JobType = stringVal;
		}
	}

	public static class RequesterValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.Requester = stringVal;
		}
	}

	public static class StudyInstanceUIDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.StudyInstanceUID = stringVal;
		}
	}

	public static class SourceNameValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.SourceName = stringVal;
		}
	}

	public static class SourceStationIDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			// Numeric fields are parsed with StringUtils.stringToLong, the same conversion the
			// AttributeList reader uses, so both XML paths produce the same long for the same
			// attribute text.
			theProxy.SourceStationID = StringUtils.stringToLong(stringVal);
		}
	}

	public static class TargetNameValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TargetName = stringVal;
		}
	}

	public static class TargetStationIDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TargetStationID = StringUtils.stringToLong(stringVal);
		}
	}

	public static class AccessionNumberValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.AccessionNumber = stringVal;
		}
	}

	public static class PatientIDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.PatientID = stringVal;
		}
	}

	public static class PatientNameValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.PatientName = stringVal;
		}
	}

	public static class ParametersValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.Parameters = stringVal;
		}
	}

	public static class NImagesToTransferValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.NImagesToTransfer = StringUtils.stringToLong(stringVal);
		}
	}

	public static class NImagesTransferredValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.NImagesTransferred = StringUtils.stringToLong(stringVal);
		}
	}

	public static class PriorityValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.Priority = StringUtils.stringToLong(stringVal);
		}
	}

	public static class TimeQueuedValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			// Timestamp fields go through StringUtils.stringToTimestamp. getElementXML writes
			// these fields with Timestamp.toString, and writes an empty string for null, so a
			// round trip of that output depends on this conversion accepting both forms.
			theProxy.TimeQueued = StringUtils.stringToTimestamp(stringVal);
		}
	}

	public static class TimeStartedValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TimeStarted = StringUtils.stringToTimestamp(stringVal);
		}
	}

	public static class TimeCompletedValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TimeCompleted = StringUtils.stringToTimestamp(stringVal);
		}
	}

	public static class TimeUpdatedValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TimeUpdated = StringUtils.stringToTimestamp(stringVal);
		}
	}

	public static class NRetriesValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.NRetries = StringUtils.stringToLong(stringVal);
		}
	}

	public static class NRetriedValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.NRetried = StringUtils.stringToLong(stringVal);
		}
	}

	public static class LastStatusValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.LastStatus = stringVal;
		}
	}

	public static class CurrentStatusValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.CurrentStatus = stringVal;
		}
	}

	public static class TransferContextValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.TransferContext = stringVal;
		}
	}

	public static class ErrorMessageValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.ErrorMessage = stringVal;
		}
	}

	public static class DispositionIDValueHandler extends ValueHandler {
		public void handleValue(Queue_TelmedJob theProxy, String stringVal) {
			theProxy.DispositionID = StringUtils.stringToLong(stringVal);
		}
	}

	/**
	 * HashMap to store name,valueHander pairs
	 */
	private static HashMap itsValueHandlers = new HashMap(26);
	// load up the HashMap with names and ValueHandlers
	static {
		// Keys are the exact, case-sensitive attribute names written by getElementXML and declared
		// in getElementDTD. An attribute whose name matches no key is skipped by both
		// initializeProxyObject overloads rather than raising an error. The map is written only in
		// this static initializer, and class initialization completes before any other thread can
		// use the class, so later lookups see all 26 entries. With HashMap's default load factor,
		// a capacity of 26 gives a threshold of 24, so the table resizes once while these 26
		// entries are added.
		itsValueHandlers.put("ID",new IDValueHandler());
		itsValueHandlers.put("JobType",new JobTypeValueHandler());
		itsValueHandlers.put("Requester",new RequesterValueHandler());
		itsValueHandlers.put("StudyInstanceUID",new StudyInstanceUIDValueHandler());
		itsValueHandlers.put("SourceName",new SourceNameValueHandler());
		itsValueHandlers.put("SourceStationID",new SourceStationIDValueHandler());
		itsValueHandlers.put("TargetName",new TargetNameValueHandler());
		itsValueHandlers.put("TargetStationID",new TargetStationIDValueHandler());
		itsValueHandlers.put("AccessionNumber",new AccessionNumberValueHandler());
		itsValueHandlers.put("PatientID",new PatientIDValueHandler());
		itsValueHandlers.put("PatientName",new PatientNameValueHandler());
		itsValueHandlers.put("Parameters",new ParametersValueHandler());
		itsValueHandlers.put("NImagesToTransfer",new NImagesToTransferValueHandler());
		itsValueHandlers.put("NImagesTransferred",new NImagesTransferredValueHandler());
		itsValueHandlers.put("Priority",new PriorityValueHandler());
		itsValueHandlers.put("TimeQueued",new TimeQueuedValueHandler());
		itsValueHandlers.put("TimeStarted",new TimeStartedValueHandler());
		itsValueHandlers.put("TimeCompleted",new TimeCompletedValueHandler());
		itsValueHandlers.put("TimeUpdated",new TimeUpdatedValueHandler());
		itsValueHandlers.put("NRetries",new NRetriesValueHandler());
		itsValueHandlers.put("NRetried",new NRetriedValueHandler());
		itsValueHandlers.put("LastStatus",new LastStatusValueHandler());
		itsValueHandlers.put("CurrentStatus",new CurrentStatusValueHandler());
		itsValueHandlers.put("TransferContext",new TransferContextValueHandler());
		itsValueHandlers.put("ErrorMessage",new ErrorMessageValueHandler());
		itsValueHandlers.put("DispositionID",new DispositionIDValueHandler());
	}

	/**
	 * Individual Index creation statements if required.
	 */
	protected static String[] aCreateIndexStmts = null;

	/**
	 * Create a new object from the given ResultSet.
	 * @see java.sql.ResultSet
	 * @return Queue_TelmedJob
	 */
	public final static Queue_TelmedJob makeProxyClass(ResultSet rs) throws SQLException {
		// Fields are assigned directly rather than through setters, and each is read by column
		// label. The column order of the query therefore does not matter, but every label below
		// must be present, as getQueryFragment provides. A label the result set lacks makes the
		// driver throw SQLException.
		Queue_TelmedJob proxy = new Queue_TelmedJob();
		proxy.ID = rs.getString("ID");
		proxy.JobType = rs.getString("JobType");
		proxy.Requester = rs.getString("Requester");
		proxy.StudyInstanceUID = rs.getString("StudyInstanceUID");
		proxy.SourceName = rs.getString("SourceName");
		// For numeric columns, ResultSet.getLong returns 0 when the value is SQL NULL. A NULL and
		// a stored 0 therefore look the same in the proxy, and getInsertStatement writes such a
		// field back as 0.
		proxy.SourceStationID = rs.getLong("SourceStationID");
		proxy.TargetName = rs.getString("TargetName");
		proxy.TargetStationID = rs.getLong("TargetStationID");
		proxy.AccessionNumber = rs.getString("AccessionNumber");
		proxy.PatientID = rs.getString("PatientID");
		proxy.PatientName = rs.getString("PatientName");
		proxy.Parameters = rs.getString("Parameters");
		proxy.NImagesToTransfer = rs.getLong("NImagesToTransfer");
		proxy.NImagesTransferred = rs.getLong("NImagesTransferred");
		proxy.Priority = rs.getLong("Priority");
		// Unlike getLong, getTimestamp returns null for SQL NULL, and the SQL builders below turn
		// that null back into the keyword null.
		proxy.TimeQueued = rs.getTimestamp("TimeQueued");
		proxy.TimeStarted = rs.getTimestamp("TimeStarted");
		proxy.TimeCompleted = rs.getTimestamp("TimeCompleted");
		proxy.TimeUpdated = rs.getTimestamp("TimeUpdated");
		proxy.NRetries = rs.getLong("NRetries");
		proxy.NRetried = rs.getLong("NRetried");
		proxy.LastStatus = rs.getString("LastStatus");
		proxy.CurrentStatus = rs.getString("CurrentStatus");
		proxy.TransferContext = rs.getString("TransferContext");
		proxy.ErrorMessage = rs.getString("ErrorMessage");
		proxy.DispositionID = rs.getLong("DispositionID");
		return proxy;
	}

	/**
	 * Create a new object from the given Element containing attributes.
	 * @return Queue_TelmedJob
	 */
	public static Queue_TelmedJob makeProxyClass(Element el) {
		// Starts from a newly constructed proxy. Fields with no matching attribute keep whatever
		// value the Queue_TelmedJob constructor gives them.
		Queue_TelmedJob proxy = new Queue_TelmedJob();
		return initializeProxyObject(el,proxy);
	}
	
	/**
	 * Initialize the given object from the given Element containing attributes.
	 * @return the initialized object
	 */
	public static Queue_TelmedJob initializeProxyObject(Element el, Queue_TelmedJob proxy) {
		// Only attributes actually present are applied. Calling this on an already populated proxy
		// overlays the given values and leaves the other fields unchanged, which is the difference
		// from makeProxyClass(Element), which always starts from a new object.
		NamedNodeMap map = el.getAttributes();
		Node node = null;
		for (int index = 0; index < map.getLength(); index++) {
			node = map.item(index);
			// getNodeName returns the qualified name, so a prefixed attribute such as t:ID does
			// not match the ID key and is ignored.
			String aName = node.getNodeName();
			ValueHandler aHandler = (ValueHandler)itsValueHandlers.get(aName);
			// The lookup is one hash probe per attribute, however many fields exist, unlike the
			// chain of up to 26 reference comparisons in the AttributeList overload.
			if (aHandler != null) {
				String aValue = node.getNodeValue();
				aHandler.handleValue(proxy,aValue);
			}
		}
		// The same instance that was passed in is returned, so the call can be chained.
		return proxy;
	}

	/**
	 * Create a new object from the given AttributeList.
	 * @see org.xml.sax.AttributeList
	 * @return Queue_TelmedJob
	 */
	public final static Queue_TelmedJob makeProxyClass(AttributeList attrs) {
		// AttributeList carries no namespace information, so each name is matched exactly as
		// given. This overload uses an if-else chain instead of itsValueHandlers. A field added to
		// the handler map must also be added here, or it is silently skipped when this overload is
		// used.
		Queue_TelmedJob proxy = new Queue_TelmedJob();
		for (int index = 0; index < attrs.getLength(); index++) {
			String name = attrs.getName(index);
			// Java string literals are interned, so after intern() each == test below compares
			// references and is true exactly when the text is equal. Without this call, the tests
			// could fail for names the parser has not interned, and those fields would stay unset.
			name = name.intern();	// Use pointer equality for better performance
			String stringVal = attrs.getValue(index);
			// At most one branch runs per attribute. A name matching none of them falls through
			// the whole chain and changes nothing.
			if ("ID"==name) {
				proxy.ID = stringVal;
			}
			else
			if ("JobType"==name) {
				proxy.JobType = stringVal;
			}
			else
			if ("Requester"==name) {
				proxy.Requester = stringVal;
			}
			else
			if ("StudyInstanceUID"==name) {
				proxy.StudyInstanceUID = stringVal;
			}
			else
			if ("SourceName"==name) {
				proxy.SourceName = stringVal;
			}
			else
			if ("SourceStationID"==name) {
				proxy.SourceStationID = StringUtils.stringToLong(stringVal);
			}
			else
			if ("TargetName"==name) {
				proxy.TargetName = stringVal;
			}
			else
			if ("TargetStationID"==name) {
				proxy.TargetStationID = StringUtils.stringToLong(stringVal);
			}
			else
			if ("AccessionNumber"==name) {
				proxy.AccessionNumber = stringVal;
			}
			else
			if ("PatientID"==name) {
				proxy.PatientID = stringVal;
			}
			else
			if ("PatientName"==name) {
				proxy.PatientName = stringVal;
			}
			else
			if ("Parameters"==name) {
				proxy.Parameters = stringVal;
			}
			else
			if ("NImagesToTransfer"==name) {
				proxy.NImagesToTransfer = StringUtils.stringToLong(stringVal);
			}
			else
			if ("NImagesTransferred"==name) {
				proxy.NImagesTransferred = StringUtils.stringToLong(stringVal);
			}
			else
			if ("Priority"==name) {
				proxy.Priority = StringUtils.stringToLong(stringVal);
			}
			else
			if ("TimeQueued"==name) {
				proxy.TimeQueued = StringUtils.stringToTimestamp(stringVal);
			}
			else
			if ("TimeStarted"==name) {
				proxy.TimeStarted = StringUtils.stringToTimestamp(stringVal);
			}
			else
			if ("TimeCompleted"==name) {
				proxy.TimeCompleted = StringUtils.stringToTimestamp(stringVal);
			}
			else
			if ("TimeUpdated"==name) {
				proxy.TimeUpdated = StringUtils.stringToTimestamp(stringVal);
			}
			else
			if ("NRetries"==name) {
				proxy.NRetries = StringUtils.stringToLong(stringVal);
			}
			else
			if ("NRetried"==name) {
				proxy.NRetried = StringUtils.stringToLong(stringVal);
			}
			else
			if ("LastStatus"==name) {
				proxy.LastStatus = stringVal;
			}
			else
			if ("CurrentStatus"==name) {
				proxy.CurrentStatus = stringVal;
			}
			else
			if ("TransferContext"==name) {
				proxy.TransferContext = stringVal;
			}
			else
			if ("ErrorMessage"==name) {
				proxy.ErrorMessage = stringVal;
			}
			else
			if ("DispositionID"==name) {
				proxy.DispositionID = StringUtils.stringToLong(stringVal);
			}
		}
		// A new proxy is returned even when attrs is empty; in that case every field keeps its
		// constructor value.
		return proxy;
	}

	/**
	 * Return the XML representation of the object.
	 * @return the XML representation
	 */
	public final static String getElementXML(Queue_TelmedJob pc) {
		// The result is a newline, then <Queue_TelmedJob, then one name="value" pair per field
		// from getProxyXMLAttributes, and finally />. This empty element can be read back by
		// makeProxyClass(Element) or makeProxyClass(Attributes).
		StringBuffer buff = new StringBuffer();
		buff.append("\n<Queue_TelmedJob");
		getProxyXMLAttributes(pc,buff);
		buff.append("/>");
		return buff.toString();
	}

	/**
	 * Append the XML attributes for a proxy object to a StringBuffer.
	 */
	public final static void getProxyXMLAttributes(Queue_TelmedJob pc,StringBuffer buff) {
		// Each pair begins with a space, so the output can follow an open tag name directly, as
		// getElementXML uses it. String values pass through NameFormatUtilities.escapeXMLChars
		// before being wrapped in double quotes.
		buff.append(" ID").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getID())).append("\"");
		buff.append(" JobType").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getJobType())).append("\"");
		buff.append(" Requester").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getRequester())).append("\"");
		buff.append(" StudyInstanceUID").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID())).append("\"");
		buff.append(" SourceName").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getSourceName())).append("\"");
		// Long fields are appended as plain decimal text without escaping. For example,
		// SourceStationID 12 gives SourceStationID="12", and a value that came from an SQL NULL
		// appears as "0".
		buff.append(" SourceStationID").append("=\"").append(pc.getSourceStationID()).append("\"");
		buff.append(" TargetName").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getTargetName())).append("\"");
		buff.append(" TargetStationID").append("=\"").append(pc.getTargetStationID()).append("\"");
		buff.append(" AccessionNumber").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getAccessionNumber())).append("\"");
		buff.append(" PatientID").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getPatientID())).append("\"");
		buff.append(" PatientName").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getPatientName())).append("\"");
		buff.append(" Parameters").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getParameters())).append("\"");
		buff.append(" NImagesToTransfer").append("=\"").append(pc.getNImagesToTransfer()).append("\"");
		buff.append(" NImagesTransferred").append("=\"").append(pc.getNImagesTransferred()).append("\"");
		buff.append(" Priority").append("=\"").append(pc.getPriority()).append("\"");
		// A null timestamp is written as an empty attribute value; getXML treats the same case
		// differently.
		buff.append(" TimeQueued").append("=\"").append((pc.getTimeQueued()==null)?"":pc.getTimeQueued().toString()).append("\"");
		buff.append(" TimeStarted").append("=\"").append((pc.getTimeStarted()==null)?"":pc.getTimeStarted().toString()).append("\"");
		buff.append(" TimeCompleted").append("=\"").append((pc.getTimeCompleted()==null)?"":pc.getTimeCompleted().toString()).append("\"");
		buff.append(" TimeUpdated").append("=\"").append((pc.getTimeUpdated()==null)?"":pc.getTimeUpdated().toString()).append("\"");
		buff.append(" NRetries").append("=\"").append(pc.getNRetries()).append("\"");
		buff.append(" NRetried").append("=\"").append(pc.getNRetried()).append("\"");
		buff.append(" LastStatus").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getLastStatus())).append("\"");
		buff.append(" CurrentStatus").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getCurrentStatus())).append("\"");
		buff.append(" TransferContext").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getTransferContext())).append("\"");
		buff.append(" ErrorMessage").append("=\"").append(NameFormatUtilities.escapeXMLChars(pc.getErrorMessage())).append("\"");
		// No closing characters are written here; the caller appends them after this method
		// returns, as getElementXML does with />.
		buff.append(" DispositionID").append("=\"").append(pc.getDispositionID()).append("\"");
	}

	/**
	 * Return the XML representation of the object.
	 * @return the XML representation
	 */
	public final static String getXML(Queue_TelmedJob pc) {
		StringBuffer buff = new StringBuffer();
		// Produces a run of child elements with no enclosing element, each preceded by a newline,
		// a tab and a space. The caller wraps them in its own tags. Field order matches
		// getProxyXMLAttributes.
		buff.append("\n\t").append(" <ID>").append(NameFormatUtilities.escapeXMLChars(pc.getID())).append("</ID>");
		buff.append("\n\t").append(" <JobType>").append(NameFormatUtilities.escapeXMLChars(pc.getJobType())).append("</JobType>");
		buff.append("\n\t").append(" <Requester>").append(NameFormatUtilities.escapeXMLChars(pc.getRequester())).append("</Requester>");
		buff.append("\n\t").append(" <StudyInstanceUID>").append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID())).append("</StudyInstanceUID>");
		buff.append("\n\t").append(" <SourceName>").append(NameFormatUtilities.escapeXMLChars(pc.getSourceName())).append("</SourceName>");
		buff.append("\n\t").append(" <SourceStationID>").append(pc.getSourceStationID()).append("</SourceStationID>");
		buff.append("\n\t").append(" <TargetName>").append(NameFormatUtilities.escapeXMLChars(pc.getTargetName())).append("</TargetName>");
		buff.append("\n\t").append(" <TargetStationID>").append(pc.getTargetStationID()).append("</TargetStationID>");
		buff.append("\n\t").append(" <AccessionNumber>").append(NameFormatUtilities.escapeXMLChars(pc.getAccessionNumber())).append("</AccessionNumber>");
		buff.append("\n\t").append(" <PatientID>").append(NameFormatUtilities.escapeXMLChars(pc.getPatientID())).append("</PatientID>");
		buff.append("\n\t").append(" <PatientName>").append(NameFormatUtilities.escapeXMLChars(pc.getPatientName())).append("</PatientName>");
		buff.append("\n\t").append(" <Parameters>").append(NameFormatUtilities.escapeXMLChars(pc.getParameters())).append("</Parameters>");
		buff.append("\n\t").append(" <NImagesToTransfer>").append(pc.getNImagesToTransfer()).append("</NImagesToTransfer>");
		buff.append("\n\t").append(" <NImagesTransferred>").append(pc.getNImagesTransferred()).append("</NImagesTransferred>");
		buff.append("\n\t").append(" <Priority>").append(pc.getPriority()).append("</Priority>");
		// Timestamps are appended as Objects, so StringBuffer writes the text null for a missing
		// value, whereas getElementXML writes an empty string in that case.
		buff.append("\n\t").append(" <TimeQueued>").append(pc.getTimeQueued()).append("</TimeQueued>");
		buff.append("\n\t").append(" <TimeStarted>").append(pc.getTimeStarted()).append("</TimeStarted>");
		buff.append("\n\t").append(" <TimeCompleted>").append(pc.getTimeCompleted()).append("</TimeCompleted>");
		buff.append("\n\t").append(" <TimeUpdated>").append(pc.getTimeUpdated()).append("</TimeUpdated>");
		buff.append("\n\t").append(" <NRetries>").append(pc.getNRetries()).append("</NRetries>");
		buff.append("\n\t").append(" <NRetried>").append(pc.getNRetried()).append("</NRetried>");
		buff.append("\n\t").append(" <LastStatus>").append(NameFormatUtilities.escapeXMLChars(pc.getLastStatus())).append("</LastStatus>");
		buff.append("\n\t").append(" <CurrentStatus>").append(NameFormatUtilities.escapeXMLChars(pc.getCurrentStatus())).append("</CurrentStatus>");
		buff.append("\n\t").append(" <TransferContext>").append(NameFormatUtilities.escapeXMLChars(pc.getTransferContext())).append("</TransferContext>");
		buff.append("\n\t").append(" <ErrorMessage>").append(NameFormatUtilities.escapeXMLChars(pc.getErrorMessage())).append("</ErrorMessage>");
		buff.append("\n\t").append(" <DispositionID>").append(pc.getDispositionID()).append("</DispositionID>");
		// Numeric fields are written as decimal text, and string fields go through escapeXMLChars
		// exactly as in getProxyXMLAttributes.
		return buff.toString();
	}


	/**
	 * Create a new object from the given SAX Attributes.
	 * @see org.xml.sax.Attributes
	 * @return the populated object
	 */
	public final static Queue_TelmedJob makeProxyClass(Attributes attrs) {
		// Builds a new proxy and delegates, so both SAX Attributes paths share the same name
		// matching and handler lookup.
		Queue_TelmedJob proxy = new Queue_TelmedJob();
		return initializeProxyObject(attrs, proxy);
	}

	/**
	 * Initialize the given object from the given SAX Attributes.
	 * @see org.xml.sax.Attributes
	 * @return the populated object
	 */
	public final static Queue_TelmedJob initializeProxyObject(Attributes attrs, Queue_TelmedJob proxy) {
		for (int index = 0; index < attrs.getLength(); index++) {
			// A parser without namespace processing reports an empty local name, so the qualified
			// name is used instead. With namespace processing on, a prefixed attribute such as
			// t:ID is matched by its local name ID, unlike in the DOM Element overload.
			String aName = (attrs.getLocalName(index).length()==0?attrs.getQName(index):attrs.getLocalName(index));
			ValueHandler aHandler = (ValueHandler)itsValueHandlers.get(aName);
			// Unknown attributes are skipped, and fields without an attribute keep their current
			// values, as in the Element overload.
			if (aHandler!=null) {
				String aValue = attrs.getValue(index);
				aHandler.handleValue(proxy,aValue);
			}
		}
		return proxy;
	}

	/**
	 * Return the element DTD for the object.
	 * @return DTD format
	 */
	public final static String getElementDTD() {
		// Declares Queue_TelmedJob as an empty element whose 26 attributes are all optional CDATA,
		// matching what getElementXML writes. A field added elsewhere needs a line here too, or a
		// validating parser reports the new attribute as undeclared.
		StringBuffer buff = new StringBuffer();
		buff.append("\n\n<!ELEMENT Queue_TelmedJob EMPTY>");
		buff.append("\n<!ATTLIST Queue_TelmedJob");
		buff.append("\n\t ID CDATA #IMPLIED");
		buff.append("\n\t JobType CDATA #IMPLIED");
		buff.append("\n\t Requester CDATA #IMPLIED");
		buff.append("\n\t StudyInstanceUID CDATA #IMPLIED");
		buff.append("\n\t SourceName CDATA #IMPLIED");
		buff.append("\n\t SourceStationID CDATA #IMPLIED");
		buff.append("\n\t TargetName CDATA #IMPLIED");
		buff.append("\n\t TargetStationID CDATA #IMPLIED");
		buff.append("\n\t AccessionNumber CDATA #IMPLIED");
		buff.append("\n\t PatientID CDATA #IMPLIED");
		buff.append("\n\t PatientName CDATA #IMPLIED");
		buff.append("\n\t Parameters CDATA #IMPLIED");
		buff.append("\n\t NImagesToTransfer CDATA #IMPLIED");
		buff.append("\n\t NImagesTransferred CDATA #IMPLIED");
		buff.append("\n\t Priority CDATA #IMPLIED");
		buff.append("\n\t TimeQueued CDATA #IMPLIED");
		buff.append("\n\t TimeStarted CDATA #IMPLIED");
		buff.append("\n\t TimeCompleted CDATA #IMPLIED");
		buff.append("\n\t TimeUpdated CDATA #IMPLIED");
		buff.append("\n\t NRetries CDATA #IMPLIED");
		buff.append("\n\t NRetried CDATA #IMPLIED");
		buff.append("\n\t LastStatus CDATA #IMPLIED");
		buff.append("\n\t CurrentStatus CDATA #IMPLIED");
		buff.append("\n\t TransferContext CDATA #IMPLIED");
		buff.append("\n\t ErrorMessage CDATA #IMPLIED");
		buff.append("\n\t DispositionID CDATA #IMPLIED");
		buff.append(">");
		// The closing bracket ends the ATTLIST declaration. The leading blank line lets several
		// such fragments be concatenated into one DTD.
		return buff.toString();
	}

	/**
	 * Return the query fragment used in a SELECT statement
	 * @return query fragment string
	 */
	public final static String getQueryFragment() {
		// Each column is qualified with TelmedJob, the name getTableAlias returns, so the FROM
		// clause of the query must name the table by that name. The list has a space on both sides
		// so it can sit directly between SELECT and FROM. Column order matches getInsertFragment
		// and getCreateTableStmt, although makeProxyClass(ResultSet) reads by label and does not
		// depend on it.
		return
		" TelmedJob.ID,TelmedJob.JobType,TelmedJob.Requester,TelmedJob.StudyInstanceUID,TelmedJob.SourceName,TelmedJob.SourceStationID,TelmedJob.TargetName,TelmedJob.TargetStationID,TelmedJob.AccessionNumber,TelmedJob.PatientID,TelmedJob.PatientName,TelmedJob.Parameters,TelmedJob.NImagesToTransfer,TelmedJob.NImagesTransferred,TelmedJob.Priority,TelmedJob.TimeQueued,TelmedJob.TimeStarted,TelmedJob.TimeCompleted,TelmedJob.TimeUpdated,TelmedJob.NRetries,TelmedJob.NRetried,TelmedJob.LastStatus,TelmedJob.CurrentStatus,TelmedJob.TransferContext,TelmedJob.ErrorMessage,TelmedJob.DispositionID ";
	}
	/**
	 * Return the fragment used in an INSERT statement
	 * @return insert fragment string
	 */
	public final static String getInsertFragment() {
		// This column order fixes the order in which getInsertStatement appends its values, so the
		// two lists have to change together.
		return
		"(ID,JobType,Requester,StudyInstanceUID,SourceName,SourceStationID,TargetName,TargetStationID,AccessionNumber,PatientID,PatientName,Parameters,NImagesToTransfer,NImagesTransferred,Priority,TimeQueued,TimeStarted,TimeCompleted,TimeUpdated,NRetries,NRetried,LastStatus,CurrentStatus,TransferContext,ErrorMessage,DispositionID)";
	}
	/**
	 * Returns the same name that qualifies each column in getQueryFragment, so a query built with
	 * that fragment must use this name for the table.
	 */
	public final static String getTableAlias() {
		return "TelmedJob";
	}

	/**
	 * Create statement for the table.
	*/
	public final static String getCreateTableStmt() {
		// ID is the only NOT NULL column and the primary key, which getSetStatement uses to find
		// the row in its WHERE clause. The proxy's long fields map to INTEGER columns, and its
		// timestamp fields to TIMESTAMP columns.
		StringBuffer buff = new StringBuffer();
		buff.append("CREATE TABLE TelmedJob (");
		buff.append("ID VARCHAR(24)  NOT NULL ,");
		buff.append("JobType VARCHAR(4) ,");
		buff.append("Requester VARCHAR(32) ,");
		buff.append("StudyInstanceUID VARCHAR(64) ,");
		buff.append("SourceName VARCHAR(32) ,");
		buff.append("SourceStationID  INTEGER ,");
		buff.append("TargetName VARCHAR(32) ,");
		buff.append("TargetStationID  INTEGER ,");
		buff.append("AccessionNumber VARCHAR(16) ,");
		buff.append("PatientID VARCHAR(64) ,");
		buff.append("PatientName VARCHAR(64) ,");
		buff.append("Parameters VARCHAR(254) ,");
		buff.append("NImagesToTransfer  INTEGER ,");
		buff.append("NImagesTransferred  INTEGER ,");
		buff.append("Priority  INTEGER ,");
		buff.append("TimeQueued  TIMESTAMP ,");
		buff.append("TimeStarted  TIMESTAMP ,");
		buff.append("TimeCompleted  TIMESTAMP ,");
		buff.append("TimeUpdated  TIMESTAMP ,");
		buff.append("NRetries  INTEGER ,");
		buff.append("NRetried  INTEGER ,");
		buff.append("LastStatus VARCHAR(2) ,");
		buff.append("CurrentStatus VARCHAR(2) ,");
		buff.append("TransferContext VARCHAR(32) ,");
		buff.append("ErrorMessage VARCHAR(254) ,");
		// A comma follows the last column because the primary key constraint comes next as another
		// item of the same list.
		buff.append("DispositionID  INTEGER , ");
		buff.append("CONSTRAINT TelmedJob_1 PRIMARY KEY(ID)");
		buff.append(") ");
		return buff.toString();
	}

	/**
	 * Create additional table indexes used in the table.
	 * @return the statements as a String[]
	*/
	public final static String[] getIndexStmts() {
		// Returns null unless aCreateIndexStmts has been assigned elsewhere, because it starts as
		// null and nothing in this class sets it. Callers must treat null as meaning there are no
		// extra indexes.
		return aCreateIndexStmts;
	}

	/**
	 * Drop statement for the table.
	*/
	public final static String getDropTableStmt() {
		// Uses the fixed table name TelmedJob, whereas getInsertStatement and getSetStatement take
		// the table name as a parameter.
		return "DROP TABLE TelmedJob";
	}

	/**
	 * Delete all rows from table.
	 * @return the DELETE SQL statement
	*/
	public final static String getDeleteStmt() {
		// There is no WHERE clause, so every row of TelmedJob is removed while the table itself
		// remains.
		return "DELETE FROM  TelmedJob";
	}

	/**
	 * Create an INSERT statement string from the object.
	 * @param tableName Name of table to insert the object into
	 * @return the populated INSERT statement
	 */
	public final static String getInsertStatement(Queue_TelmedJob proxy, String tableName) {
		// Generate INSERT statement with values
		StringBuffer buff = new StringBuffer("INSERT INTO ");
		// tableName is appended exactly as given, so the statement can target any table with the
		// same columns as TelmedJob.
		buff.append(tableName).append(" ").append(getInsertFragment());
		buff.append(" VALUES (");
		// Get values of object
		Object tmpID = proxy.getID();
		if (tmpID==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		// The same null check and quoting repeat for every string field, in getInsertFragment
		// order.
		Object tmpJobType = proxy.getJobType();
		if (tmpJobType==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpJobType.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpRequester = proxy.getRequester();
		if (tmpRequester==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpRequester.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
		if (tmpStudyInstanceUID==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpStudyInstanceUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpSourceName = proxy.getSourceName();
		if (tmpSourceName==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpSourceName.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		// Long fields are written unquoted and are never null here. For example, SourceStationID 7
		// contributes ,7, to the VALUES list.
		buff.append(proxy.getSourceStationID());
		buff.append(",");
		Object tmpTargetName = proxy.getTargetName();
		if (tmpTargetName==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTargetName.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		buff.append(proxy.getTargetStationID());
		buff.append(",");
		Object tmpAccessionNumber = proxy.getAccessionNumber();
		if (tmpAccessionNumber==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpAccessionNumber.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpPatientID = proxy.getPatientID();
		if (tmpPatientID==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpPatientID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpPatientName = proxy.getPatientName();
		if (tmpPatientName==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpPatientName.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpParameters = proxy.getParameters();
		if (tmpParameters==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpParameters.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		buff.append(proxy.getNImagesToTransfer());
		buff.append(",");
		buff.append(proxy.getNImagesTransferred());
		buff.append(",");
		buff.append(proxy.getPriority());
		buff.append(",");
		// Timestamps are quoted in the yyyy-mm-dd hh:mm:ss.fffffffff form produced by
		// Timestamp.toString, which the database must accept as a timestamp literal.
		Object tmpTimeQueued = proxy.getTimeQueued();
		if (tmpTimeQueued==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTimeQueued.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpTimeStarted = proxy.getTimeStarted();
		if (tmpTimeStarted==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTimeStarted.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpTimeCompleted = proxy.getTimeCompleted();
		if (tmpTimeCompleted==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTimeCompleted.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpTimeUpdated = proxy.getTimeUpdated();
		if (tmpTimeUpdated==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTimeUpdated.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		buff.append(proxy.getNRetries());
		buff.append(",");
		buff.append(proxy.getNRetried());
		buff.append(",");
		Object tmpLastStatus = proxy.getLastStatus();
		if (tmpLastStatus==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpLastStatus.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpCurrentStatus = proxy.getCurrentStatus();
		if (tmpCurrentStatus==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpCurrentStatus.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpTransferContext = proxy.getTransferContext();
		if (tmpTransferContext==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpTransferContext.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		Object tmpErrorMessage = proxy.getErrorMessage();
		if (tmpErrorMessage==null) {
			buff.append("null");
		}
		else {
			buff.append("'").append(StringUtils.escape(tmpErrorMessage.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		buff.append(proxy.getDispositionID());
		// The value count must stay equal to the 26 columns of getInsertFragment, in the same
		// order. Otherwise the database rejects the statement or stores values in the wrong
		// columns.
		buff.append(")");
		return buff.toString();
	}

	/**
	 * Return an UPDATE statement for the modified fields of the object.
	 * @return the update statement, or null if nothing was modified
	 */
	public final static String getSetStatement(Queue_TelmedJob proxy, String tableName) {
		// getModified is checked first, so an unchanged proxy yields null instead of an UPDATE,
		// and callers must check for null before executing the result.
		if (!proxy.getModified()) {
			return null;
		}

		// Generate SQLUpdate statement with values that have changed
		StringBuffer buff = new StringBuffer("UPDATE ");
		buff.append(tableName).append(" SET  ");
		// fFirstValue puts a comma before every assignment except the first one written, so the
		// SET list has no stray commas whatever subset of flags is set. For example, with only
		// Priority 3 and CurrentStatus OK modified, the result is UPDATE TelmedJob SET
		// Priority=3,CurrentStatus='OK' WHERE ID= followed by the quoted key and a trailing space.
		boolean fFirstValue = true;
		// ID itself can appear in the SET list when it has changed. The WHERE clause must still
		// find the row by its earlier key, which is why fOriginal_ID_ is preferred there.
		if (proxy.fModified_ID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("ID").append("=");
			Object tmpID = proxy.getID();
			if (tmpID==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpID.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_JobType_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("JobType").append("=");
			Object tmpJobType = proxy.getJobType();
			if (tmpJobType==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpJobType.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_Requester_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("Requester").append("=");
			Object tmpRequester = proxy.getRequester();
			if (tmpRequester==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpRequester.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_StudyInstanceUID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("StudyInstanceUID").append("=");
			Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
			if (tmpStudyInstanceUID==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpStudyInstanceUID.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_SourceName_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("SourceName").append("=");
			Object tmpSourceName = proxy.getSourceName();
			if (tmpSourceName==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpSourceName.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		// Numeric columns are written unquoted, as in getInsertStatement, and only when their own
		// modified flag is set.
		if (proxy.fModified_SourceStationID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("SourceStationID").append("=");
			buff.append(proxy.getSourceStationID());
			fFirstValue = false;
		}
		if (proxy.fModified_TargetName_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TargetName").append("=");
			Object tmpTargetName = proxy.getTargetName();
			if (tmpTargetName==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTargetName.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TargetStationID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TargetStationID").append("=");
			buff.append(proxy.getTargetStationID());
			fFirstValue = false;
		}
		if (proxy.fModified_AccessionNumber_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("AccessionNumber").append("=");
			Object tmpAccessionNumber = proxy.getAccessionNumber();
			if (tmpAccessionNumber==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpAccessionNumber.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_PatientID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("PatientID").append("=");
			Object tmpPatientID = proxy.getPatientID();
			if (tmpPatientID==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpPatientID.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_PatientName_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("PatientName").append("=");
			Object tmpPatientName = proxy.getPatientName();
			if (tmpPatientName==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpPatientName.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_Parameters_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("Parameters").append("=");
			Object tmpParameters = proxy.getParameters();
			if (tmpParameters==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpParameters.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_NImagesToTransfer_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("NImagesToTransfer").append("=");
			buff.append(proxy.getNImagesToTransfer());
			fFirstValue = false;
		}
		if (proxy.fModified_NImagesTransferred_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("NImagesTransferred").append("=");
			buff.append(proxy.getNImagesTransferred());
			fFirstValue = false;
		}
		if (proxy.fModified_Priority_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("Priority").append("=");
			buff.append(proxy.getPriority());
			fFirstValue = false;
		}
		// Timestamp assignments follow the same null-or-quoted rule as the string columns, using
		// Timestamp.toString for the quoted text.
		if (proxy.fModified_TimeQueued_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TimeQueued").append("=");
			Object tmpTimeQueued = proxy.getTimeQueued();
			if (tmpTimeQueued==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTimeQueued.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TimeStarted_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TimeStarted").append("=");
			Object tmpTimeStarted = proxy.getTimeStarted();
			if (tmpTimeStarted==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTimeStarted.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TimeCompleted_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TimeCompleted").append("=");
			Object tmpTimeCompleted = proxy.getTimeCompleted();
			if (tmpTimeCompleted==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTimeCompleted.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TimeUpdated_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TimeUpdated").append("=");
			Object tmpTimeUpdated = proxy.getTimeUpdated();
			if (tmpTimeUpdated==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTimeUpdated.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_NRetries_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("NRetries").append("=");
			buff.append(proxy.getNRetries());
			fFirstValue = false;
		}
		if (proxy.fModified_NRetried_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("NRetried").append("=");
			buff.append(proxy.getNRetried());
			fFirstValue = false;
		}
		if (proxy.fModified_LastStatus_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("LastStatus").append("=");
			Object tmpLastStatus = proxy.getLastStatus();
			if (tmpLastStatus==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpLastStatus.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_CurrentStatus_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("CurrentStatus").append("=");
			Object tmpCurrentStatus = proxy.getCurrentStatus();
			if (tmpCurrentStatus==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpCurrentStatus.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_TransferContext_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("TransferContext").append("=");
			Object tmpTransferContext = proxy.getTransferContext();
			if (tmpTransferContext==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpTransferContext.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		if (proxy.fModified_ErrorMessage_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("ErrorMessage").append("=");
			Object tmpErrorMessage = proxy.getErrorMessage();
			if (tmpErrorMessage==null) {
				buff.append("null");
			}
			else {
				buff.append("'").append(StringUtils.escape(tmpErrorMessage.toString(), '\'', '\'')).append("'");
			}
			fFirstValue = false;
		}
		// The order of these checks, not the order in which fields were modified, decides the
		// order of assignments in the SET list.
		if (proxy.fModified_DispositionID_) {
			if (!fFirstValue) {
				buff.append(",");
			}
			buff.append("DispositionID").append("=");
			buff.append(proxy.getDispositionID());
			fFirstValue = false;
		}
		// Add PK values to the WHERE clause
		buff.append(" WHERE ");
		// The row is matched on ID, the primary key declared in getCreateTableStmt, using the
		// value it had before setID changed it, or the value the proxy holds when it was not.
		buff.append("ID").append("='");
		buff.append(StringUtils.escape(proxy.fOriginal_ID_ != null ? proxy.fOriginal_ID_ : proxy.getID(), '\'', '\''));
		buff.append("'");
		buff.append(" ");
		return buff.toString();
	}
}
