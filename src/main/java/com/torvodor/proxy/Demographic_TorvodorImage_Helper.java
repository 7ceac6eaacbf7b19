/*
 * Moves one TorvodorImage row between three forms: a JDBC row, XML, and SQL text. Each of the 63
 * columns is handled by its own code, and 39 of them are text, 12 are parsed with stringToInt and
 * 12 with stringToLong. Rows come in through makeProxyClass(ResultSet). XML comes in through a DOM
 * Element or a SAX2 Attributes list, both of which look up each attribute name in the shared
 * itsValueHandlers map, or through a SAX1 AttributeList, which uses its own if-chain instead.
 * Proxies go out as attribute-form or child-element XML, and as INSERT and UPDATE text built by
 * string concatenation. The only static state is the handler map, filled once by the static
 * initializer before any method can run, and aCreateIndexStmts. getSetStatement also reads the
 * proxy's own per-field modification flags and its remembered original key.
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
 * Static mapping between the Demographic_TorvodorImage proxy and its 63 columns in three forms: JDBC
 * rows, XML attributes or child elements, and SQL text. Every column appears in each list in this
 * class. These are its handler class, itsValueHandlers, the ResultSet and AttributeList readers,
 * both XML writers, the DTD, the query and insert fragments, the create statement, and the insert
 * and update builders. Adding, renaming or retyping a column therefore means changing all of them
 * together. Where position matters, as between the insert fragment and the insert values, the
 * order must stay the same.
 */
public class Demographic_TorvodorImage_Helper 
{
	/**
	 * One subclass per field converts an attribute's text to that field's type and stores it on
	 * the proxy. The subclasses hold no state, so the single instance registered per name in
	 * itsValueHandlers serves every call.
	 */
	public static abstract class ValueHandler
	{
		/**
		 * stringVal is the raw attribute text. String fields take it unchanged, so an empty
		 * attribute yields an empty string, not null.
		 */
		public abstract void handleValue(Demographic_TorvodorImage theProxy, String stringVal);
	}

	/**
	 * Handler for the primary key column. An attribute written as TorvodorImageUID="" stores an
	 * empty string, which is not null, so getInsertStatement takes its quoted branch for this key
	 * rather than writing the bare null keyword.
	 */
	public static class TorvodorImageUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.TorvodorImageUID = stringVal;
	}
}

	/**
	 * SOPInstanceUID has a VARCHAR(64) column, the same width as the key, as do SOPClassUID,
	 * ContrastBolus, SeriesInstanceUID, OrigSOPInstanceUID and LLSOPInstanceUID. The handler
	 * stores longer text unchanged, and only the database sees the limit.
	 */
	public static class SOPInstanceUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.SOPInstanceUID = stringVal;
	}
}

	/**
	 * ID is the only field parsed with stringToInt whose column in getCreateTableStmt is INTEGER.
	 * The other eleven stringToInt fields sit on SMALLINT columns.
	 */
	public static class IDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	// Integer fields are parsed with StringUtils.stringToInt, and no check is made here on the
	// text. The int or long parse call for each handler must match its field's type, mirroring the
	// getInt or getLong used for the same column in makeProxyClass(ResultSet).
	theProxy.ID = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * One of the twelve fields parsed with stringToLong: StationID, TorvodorStudyID, PixelOffset,
	 * CompressedSize, DemographicSize, Part10Size, MaxPixel, MinPixel, TorvodorImageID,
	 * DisplayOrient, AccessTime and PixelPadding. The same twelve are read with getLong in
	 * makeProxyClass(ResultSet) and parsed with stringToLong in the SAX1 chain, and the sets must
	 * stay identical across all three places.
	 */
	public static class StationIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	// StationID is a long field while ID is an int field, so their handlers use different parse
	// calls. Swapping them would not match the field types.
	theProxy.StationID = StringUtils.stringToLong(stringVal);
	}
}

	public static class TorvodorStudyIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.TorvodorStudyID = StringUtils.stringToLong(stringVal);
	}
}

	/**
	 * CompressionType has a VARCHAR(8) column, the narrowest text width used here, which it shares
	 * with ImageState and MIMEType. A nine-character value is accepted by this handler and written
	 * to XML unchanged, but it exceeds the column.
	 */
	public static class CompressionTypeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.CompressionType = stringVal;
	}
}

	public static class ImageStateValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageState = stringVal;
	}
}

	/**
	 * PixelOffset, CompressedSize, DemographicSize and Part10Size are parsed as longs but stored
	 * in INTEGER columns. Where INTEGER is 32 bits, a value such as 3000000000 fits the proxy and
	 * the XML but is above the column's maximum of 2147483647.
	 */
	public static class PixelOffsetValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.PixelOffset = StringUtils.stringToLong(stringVal);
	}
}

	public static class CompressedSizeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.CompressedSize = StringUtils.stringToLong(stringVal);
	}
}

	public static class DemographicSizeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.DemographicSize = StringUtils.stringToLong(stringVal);
	}
}

	public static class Part10SizeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.Part10Size = StringUtils.stringToLong(stringVal);
	}
}

	/**
	 * MaxPixel and MinPixel are set independently. No path in this class compares them or checks
	 * that MinPixel is not greater than MaxPixel.
	 */
	public static class MaxPixelValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.MaxPixel = StringUtils.stringToLong(stringVal);
	}
}

	public static class MinPixelValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.MinPixel = StringUtils.stringToLong(stringVal);
	}
}

	public static class MIMETypeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.MIMEType = stringVal;
	}
}

	/**
	 * TorvodorImageID is a numeric field and separate from the TorvodorImageUID key.
	 * getSetStatement chooses rows by the UID only, so changing this number rewrites a column and
	 * never picks which row is updated.
	 */
	public static class TorvodorImageIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.TorvodorImageID = StringUtils.stringToLong(stringVal);
	}
}

	public static class DisplayOrientValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.DisplayOrient = StringUtils.stringToLong(stringVal);
	}
}

	public static class ImageTypeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageType = stringVal;
	}
}

	public static class SOPClassUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.SOPClassUID = stringVal;
	}
}

	public static class ContrastBolusValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ContrastBolus = stringVal;
	}
}

	/**
	 * ImageNumber is text with a VARCHAR(12) column. In SQL it therefore orders as text, so '10'
	 * sorts before '9', unlike a numeric column.
	 */
	public static class ImageNumberValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageNumber = stringVal;
	}
}

	/**
	 * ImageDate and ImageTime stay as unparsed text on every path through this class, with
	 * VARCHAR(10) and VARCHAR(16) columns. No date or time format is checked when they are read
	 * from XML or rows or written to SQL.
	 */
	public static class ImageDateValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageDate = stringVal;
	}
}

	public static class ImageTimeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageTime = stringVal;
	}
}

	/**
	 * SliceThickness, KVP, RepetitionTime, EchoTime, EchoNumbers, GantryDetector and
	 * XrayTubeCurrent are all held as text even where the value looks numeric. A value such as
	 * 2.50 is therefore quoted as '2.50' in SQL and keeps its exact spelling, trailing zero
	 * included.
	 */
	public static class SliceThicknessValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.SliceThickness = stringVal;
	}
}

	public static class KVPValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.KVP = stringVal;
	}
}

	public static class RepetitionTimeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.RepetitionTime = stringVal;
	}
}

	public static class EchoTimeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.EchoTime = stringVal;
	}
}

	public static class EchoNumbersValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.EchoNumbers = stringVal;
	}
}

	public static class GantryDetectorValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.GantryDetector = stringVal;
	}
}

	public static class XrayTubeCurrentValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.XrayTubeCurrent = stringVal;
	}
}

	public static class ImagePositionPtValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImagePositionPt = stringVal;
	}
}

	public static class ImageOrientPtValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImageOrientPt = stringVal;
	}
}

	public static class SliceLocationValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.SliceLocation = stringVal;
	}
}

	/**
	 * PixelSpacing and ImagerPixelSpacing both have VARCHAR(33) columns. Any separators inside the
	 * text are kept as written, and nothing here splits the value into parts.
	 */
	public static class PixelSpacingValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.PixelSpacing = stringVal;
	}
}

	public static class NRowsValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	// NRows is parsed as an int here, but getCreateTableStmt gives it a SMALLINT column. A value
	// that fits the proxy may still not fit the table.
	theProxy.NRows = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * Uses the same int parse and the same SMALLINT column as NRows, so the two fields share one
	 * range limit in the table while the proxy holds a full int.
	 */
	public static class NColumnsValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.NColumns = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * StoringAETitle is text with a VARCHAR(16) column. It is stored, escaped and quoted exactly
	 * like the other string fields, with no length check.
	 */
	public static class StoringAETitleValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.StoringAETitle = stringVal;
	}
}

	public static class AccessTimeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.AccessTime = StringUtils.stringToLong(stringVal);
	}
}

	public static class DeviceNameValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.DeviceName = stringVal;
	}
}

	/**
	 * ClusterStationID is text while StationID is parsed as a long. Despite the similar names, the
	 * two are read with getString and getLong respectively, and only ClusterStationID is quoted in
	 * SQL.
	 */
	public static class ClusterStationIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ClusterStationID = stringVal;
	}
}

	public static class PhotometricIValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.PhotometricI = stringVal;
	}
}

	/**
	 * BitsAlloc, BitsStored and PixelRep are int fields on SMALLINT columns, like NRows. Where
	 * SMALLINT is 16 bits, a value above 32767 parses into the field here but cannot be stored.
	 */
	public static class BitsAllocValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.BitsAlloc = StringUtils.stringToInt(stringVal);
	}
}

	public static class BitsStoredValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.BitsStored = StringUtils.stringToInt(stringVal);
	}
}

	public static class PixelRepValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.PixelRep = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * WindowCenter and WindowWidth are text with VARCHAR(254) columns, the widest size used in
	 * getCreateTableStmt. Whatever separators appear in the text are kept as written.
	 */
	public static class WindowCenterValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.WindowCenter = stringVal;
	}
}

	public static class WindowWidthValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.WindowWidth = stringVal;
	}
}

	public static class LossyCompressionValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.LossyCompression = stringVal;
	}
}

	public static class SeriesInstanceUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.SeriesInstanceUID = stringVal;
	}
}

	public static class OrigSOPInstanceUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.OrigSOPInstanceUID = stringVal;
	}
}

	/**
	 * ObjectFile is stored as given, with a VARCHAR(254) column. This class performs no conversion
	 * or check of any kind on its content.
	 */
	public static class ObjectFileValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ObjectFile = stringVal;
	}
}

	public static class NumberOfFramesValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	// NumberOfFrames is held as text, not as a number. It is therefore quoted in SQL and passed
	// through escapeXMLChars like the other string fields.
	theProxy.NumberOfFrames = stringVal;
	}
}

	/**
	 * RescaleIntercept and RescaleSlope are held as text, not numbers. No arithmetic or numeric
	 * parsing of them happens in this class, so callers that need numbers must parse them
	 * themselves.
	 */
	public static class RescaleInterceptValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.RescaleIntercept = stringVal;
	}
}

	public static class RescaleSlopeValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.RescaleSlope = stringVal;
	}
}

	/**
	 * CompressedImgFlg, ReconstImgFlg, TelemedImageFlag, ArchRestoredFlag, MigratedImgFlag and
	 * PixelPaddingFlag are ints, not booleans. Any integer text is accepted here and their
	 * SMALLINT columns store the number itself, so nothing in this class limits them to 0 and 1.
	 */
	public static class CompressedImgFlgValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.CompressedImgFlg = StringUtils.stringToInt(stringVal);
	}
}

	public static class ReconstImgFlgValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.ReconstImgFlg = StringUtils.stringToInt(stringVal);
	}
}

	public static class TelemedImageFlagValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.TelemedImageFlag = StringUtils.stringToInt(stringVal);
	}
}

	public static class ArchRestoredFlagValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.ArchRestoredFlag = StringUtils.stringToInt(stringVal);
	}
}

	public static class MigratedImgFlagValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.MigratedImgFlag = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * LLDeviceName, LLObjectFile and LLSOPInstanceUID have the same column widths as DeviceName,
	 * ObjectFile and SOPInstanceUID, namely 254, 254 and 64. All six are plain text with no
	 * cross-checking between them.
	 */
	public static class LLDeviceNameValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.LLDeviceName = stringVal;
	}
}

	public static class LLObjectFileValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.LLObjectFile = stringVal;
	}
}

	public static class LLSOPInstanceUIDValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.LLSOPInstanceUID = stringVal;
	}
}

	/**
	 * PixelPadding is parsed with stringToLong and sits on an INTEGER column. PixelPaddingFlag,
	 * next, is parsed with stringToInt and sits on SMALLINT, so despite the shared prefix the two
	 * need different parse calls.
	 */
	public static class PixelPaddingValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.PixelPadding = StringUtils.stringToLong(stringVal);
	}
}

	public static class PixelPaddingFlagValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{




	theProxy.PixelPaddingFlag = StringUtils.stringToInt(stringVal);
	}
}

	/**
	 * ImagerPixelSpacing is the last column in every list of this class. In getQueryFragment and
	 * getInsertFragment it carries the closing text instead of a comma, so a column added after it
	 * must take over that closing text.
	 */
	public static class ImagerPixelSpacingValueHandler extends ValueHandler
{
	public void handleValue(Demographic_TorvodorImage theProxy, String stringVal)
	{



	theProxy.ImagerPixelSpacing = stringVal;
	}
}
	/**
	 * Filled once in the static initializer and only read afterwards. Keys are the exact attribute
	 * names written by getProxyXMLAttributes and declared in getElementDTD.
	 */
	private static HashMap itsValueHandlers;
	
	/**
	 * Runs once, when the class is initialized, and the JVM completes it before any static method
	 * of this class can run. Both map-based readers therefore always see all 63 entries. The map
	 * uses raw types, which is why every lookup in the readers casts its result to ValueHandler.
	 */
	static	
	{
		// initialize the map of value handlers.
		itsValueHandlers =  new HashMap(63);
		// The 63 passed to HashMap is only a starting capacity, not a limit. Each key here must be
		// spelled exactly as in getProxyXMLAttributes and getElementDTD. A misspelt key leaves the
		// correctly written attribute without a handler, and that field quietly keeps its initial
		// value on read back.
		itsValueHandlers.put("TorvodorImageUID", new TorvodorImageUIDValueHandler());
		itsValueHandlers.put("SOPInstanceUID", new SOPInstanceUIDValueHandler());
		// HashMap.get matches whole strings only, so the key "ID" never catches longer names that
		// end in ID, such as StationID or TorvodorStudyID.
		itsValueHandlers.put("ID", new IDValueHandler());
		itsValueHandlers.put("StationID", new StationIDValueHandler());
		itsValueHandlers.put("TorvodorStudyID", new TorvodorStudyIDValueHandler());
		itsValueHandlers.put("CompressionType", new CompressionTypeValueHandler());
		itsValueHandlers.put("ImageState", new ImageStateValueHandler());
		itsValueHandlers.put("PixelOffset", new PixelOffsetValueHandler());
		itsValueHandlers.put("CompressedSize", new CompressedSizeValueHandler());
		itsValueHandlers.put("DemographicSize", new DemographicSizeValueHandler());
		itsValueHandlers.put("Part10Size", new Part10SizeValueHandler());
		itsValueHandlers.put("MaxPixel", new MaxPixelValueHandler());
		itsValueHandlers.put("MinPixel", new MinPixelValueHandler());
		itsValueHandlers.put("MIMEType", new MIMETypeValueHandler());
		itsValueHandlers.put("TorvodorImageID", new TorvodorImageIDValueHandler());
		itsValueHandlers.put("DisplayOrient", new DisplayOrientValueHandler());
		itsValueHandlers.put("ImageType", new ImageTypeValueHandler());
		itsValueHandlers.put("SOPClassUID", new SOPClassUIDValueHandler());
		itsValueHandlers.put("ContrastBolus", new ContrastBolusValueHandler());
		itsValueHandlers.put("ImageNumber", new ImageNumberValueHandler());
		itsValueHandlers.put("ImageDate", new ImageDateValueHandler());
		itsValueHandlers.put("ImageTime", new ImageTimeValueHandler());
		itsValueHandlers.put("SliceThickness", new SliceThicknessValueHandler());
		itsValueHandlers.put("KVP", new KVPValueHandler());
		itsValueHandlers.put("RepetitionTime", new RepetitionTimeValueHandler());
		itsValueHandlers.put("EchoTime", new EchoTimeValueHandler());
		itsValueHandlers.put("EchoNumbers", new EchoNumbersValueHandler());
		itsValueHandlers.put("GantryDetector", new GantryDetectorValueHandler());
		itsValueHandlers.put("XrayTubeCurrent", new XrayTubeCurrentValueHandler());
		itsValueHandlers.put("ImagePositionPt", new ImagePositionPtValueHandler());
		itsValueHandlers.put("ImageOrientPt", new ImageOrientPtValueHandler());
		itsValueHandlers.put("SliceLocation", new SliceLocationValueHandler());
		itsValueHandlers.put("PixelSpacing", new PixelSpacingValueHandler());
		itsValueHandlers.put("NRows", new NRowsValueHandler());
		itsValueHandlers.put("NColumns", new NColumnsValueHandler());
		itsValueHandlers.put("StoringAETitle", new StoringAETitleValueHandler());
		itsValueHandlers.put("AccessTime", new AccessTimeValueHandler());
		itsValueHandlers.put("DeviceName", new DeviceNameValueHandler());
		itsValueHandlers.put("ClusterStationID", new ClusterStationIDValueHandler());
		itsValueHandlers.put("PhotometricI", new PhotometricIValueHandler());
		itsValueHandlers.put("BitsAlloc", new BitsAllocValueHandler());
		itsValueHandlers.put("BitsStored", new BitsStoredValueHandler());
		itsValueHandlers.put("PixelRep", new PixelRepValueHandler());
		itsValueHandlers.put("WindowCenter", new WindowCenterValueHandler());
		itsValueHandlers.put("WindowWidth", new WindowWidthValueHandler());
		itsValueHandlers.put("LossyCompression", new LossyCompressionValueHandler());
		itsValueHandlers.put("SeriesInstanceUID", new SeriesInstanceUIDValueHandler());
		itsValueHandlers.put("OrigSOPInstanceUID", new OrigSOPInstanceUIDValueHandler());
		itsValueHandlers.put("ObjectFile", new ObjectFileValueHandler());
		itsValueHandlers.put("NumberOfFrames", new NumberOfFramesValueHandler());
		itsValueHandlers.put("RescaleIntercept", new RescaleInterceptValueHandler());
		itsValueHandlers.put("RescaleSlope", new RescaleSlopeValueHandler());
		itsValueHandlers.put("CompressedImgFlg", new CompressedImgFlgValueHandler());
		itsValueHandlers.put("ReconstImgFlg", new ReconstImgFlgValueHandler());
		itsValueHandlers.put("TelemedImageFlag", new TelemedImageFlagValueHandler());
		itsValueHandlers.put("ArchRestoredFlag", new ArchRestoredFlagValueHandler());
		itsValueHandlers.put("MigratedImgFlag", new MigratedImgFlagValueHandler());
		itsValueHandlers.put("LLDeviceName", new LLDeviceNameValueHandler());
		itsValueHandlers.put("LLObjectFile", new LLObjectFileValueHandler());
		itsValueHandlers.put("LLSOPInstanceUID", new LLSOPInstanceUIDValueHandler());
		itsValueHandlers.put("PixelPadding", new PixelPaddingValueHandler());
		itsValueHandlers.put("PixelPaddingFlag", new PixelPaddingFlagValueHandler());
		// Each name is put exactly once. A repeated key would replace the earlier handler, and the
		// map would then hold fewer than 63 entries with one field unreachable.
		itsValueHandlers.put("ImagerPixelSpacing", new ImagerPixelSpacingValueHandler());
	}
	
	/**
	 * Starts as null and is only read by getIndexStmts.
	 */
	protected static String [] aCreateIndexStmts = null;
	
	/**
	 * Reads every column by name, so the column order of the query does not matter. A column
	 * missing from the result set raises SQLException. For SQL NULL, JDBC getInt and getLong
	 * return 0 and getString returns null, so a NULL numeric column reads the same as a stored 0.
	 * Fields are assigned directly, not through setters. Only the current row is read, and the
	 * caller positions the cursor.
	 */
	public static final Demographic_TorvodorImage makeProxyClass (ResultSet rs) throws SQLException
	{
		// A new proxy is created for every call, so calling this once per row while the caller
		// advances rs yields independent objects that share no field values.
		Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();

		// TorvodorImageUID is the NOT NULL primary key in getCreateTableStmt, so for rows of that
		// table this read is never null. The other 38 string columns may legitimately come back
		// null.
		proxy.TorvodorImageUID = rs.getString("TorvodorImageUID");
		proxy.SOPInstanceUID = rs.getString("SOPInstanceUID");
		proxy.ID = rs.getInt("ID");
		// getLong on an INTEGER column widens without loss. Range only becomes a concern in the
		// other direction, when a long written by getInsertStatement or getSetStatement must fit
		// that column.
		proxy.StationID = rs.getLong("StationID");
		proxy.TorvodorStudyID = rs.getLong("TorvodorStudyID");
		proxy.CompressionType = rs.getString("CompressionType");
		proxy.ImageState = rs.getString("ImageState");
		proxy.PixelOffset = rs.getLong("PixelOffset");
		proxy.CompressedSize = rs.getLong("CompressedSize");
		proxy.DemographicSize = rs.getLong("DemographicSize");
		proxy.Part10Size = rs.getLong("Part10Size");
		proxy.MaxPixel = rs.getLong("MaxPixel");
		proxy.MinPixel = rs.getLong("MinPixel");
		proxy.MIMEType = rs.getString("MIMEType");
		proxy.TorvodorImageID = rs.getLong("TorvodorImageID");
		proxy.DisplayOrient = rs.getLong("DisplayOrient");
		proxy.ImageType = rs.getString("ImageType");
		proxy.SOPClassUID = rs.getString("SOPClassUID");
		proxy.ContrastBolus = rs.getString("ContrastBolus");
		proxy.ImageNumber = rs.getString("ImageNumber");
		proxy.ImageDate = rs.getString("ImageDate");
		proxy.ImageTime = rs.getString("ImageTime");
		proxy.SliceThickness = rs.getString("SliceThickness");
		proxy.KVP = rs.getString("KVP");
		proxy.RepetitionTime = rs.getString("RepetitionTime");
		proxy.EchoTime = rs.getString("EchoTime");
		proxy.EchoNumbers = rs.getString("EchoNumbers");
		proxy.GantryDetector = rs.getString("GantryDetector");
		proxy.XrayTubeCurrent = rs.getString("XrayTubeCurrent");
		proxy.ImagePositionPt = rs.getString("ImagePositionPt");
		proxy.ImageOrientPt = rs.getString("ImageOrientPt");
		proxy.SliceLocation = rs.getString("SliceLocation");
		proxy.PixelSpacing = rs.getString("PixelSpacing");
		// NRows and NColumns are SMALLINT columns read with getInt. Every SMALLINT value fits an
		// int, so reading never loses range.
		proxy.NRows = rs.getInt("NRows");
		proxy.NColumns = rs.getInt("NColumns");
		proxy.StoringAETitle = rs.getString("StoringAETitle");
		proxy.AccessTime = rs.getLong("AccessTime");
		proxy.DeviceName = rs.getString("DeviceName");
		proxy.ClusterStationID = rs.getString("ClusterStationID");
		proxy.PhotometricI = rs.getString("PhotometricI");
		proxy.BitsAlloc = rs.getInt("BitsAlloc");
		proxy.BitsStored = rs.getInt("BitsStored");
		proxy.PixelRep = rs.getInt("PixelRep");
		proxy.WindowCenter = rs.getString("WindowCenter");
		proxy.WindowWidth = rs.getString("WindowWidth");
		proxy.LossyCompression = rs.getString("LossyCompression");
		proxy.SeriesInstanceUID = rs.getString("SeriesInstanceUID");
		proxy.OrigSOPInstanceUID = rs.getString("OrigSOPInstanceUID");
		proxy.ObjectFile = rs.getString("ObjectFile");
		// Read with getString to match its text handler and its VARCHAR(6) column. Switching this
		// field to a number would mean changing this line, its handler, its SAX1 branch and its
		// quoting in both SQL builders together.
		proxy.NumberOfFrames = rs.getString("NumberOfFrames");
		proxy.RescaleIntercept = rs.getString("RescaleIntercept");
		proxy.RescaleSlope = rs.getString("RescaleSlope");
		proxy.CompressedImgFlg = rs.getInt("CompressedImgFlg");
		proxy.ReconstImgFlg = rs.getInt("ReconstImgFlg");
		proxy.TelemedImageFlag = rs.getInt("TelemedImageFlag");
		proxy.ArchRestoredFlag = rs.getInt("ArchRestoredFlag");
		proxy.MigratedImgFlag = rs.getInt("MigratedImgFlag");
		proxy.LLDeviceName = rs.getString("LLDeviceName");
		proxy.LLObjectFile = rs.getString("LLObjectFile");
		proxy.LLSOPInstanceUID = rs.getString("LLSOPInstanceUID");
		proxy.PixelPadding = rs.getLong("PixelPadding");
		proxy.PixelPaddingFlag = rs.getInt("PixelPaddingFlag");
		// A column added to the class needs both a read here and an entry in getQueryFragment,
		// because this method only sees the columns that fragment selects.
		proxy.ImagerPixelSpacing = rs.getString("ImagerPixelSpacing");
		return proxy;
	}

	/**
	 * To lay attributes over an existing proxy instead of a fresh one, call initializeProxyObject
	 * directly.
	 */
	public static Demographic_TorvodorImage makeProxyClass( Element el )
	{
		Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
		// Starts from a fresh proxy, so every field without an attribute keeps the proxy's initial
		// value.
		return initializeProxyObject(el, proxy);
	}

	/**
	 * Applies only the attributes present on el, so fields without an attribute keep their current
	 * values, and passing a populated proxy merges rather than replaces. Child elements are not
	 * read. Output of getXML, which writes child elements, therefore cannot be read back here,
	 * while getElementXML output can.
	 */
	public static Demographic_TorvodorImage initializeProxyObject( Element el, Demographic_TorvodorImage proxy )
	{
		// Element.getAttributes never returns null for an element node. An element with no
		// attributes gives an empty map, the loop runs zero times, and the proxy comes back
		// unchanged.
		NamedNodeMap map = el.getAttributes();
		Node node=null;
		// Attribute order in a NamedNodeMap carries no meaning, and each name sets its own field.
		// The result does not depend on iteration order.
		for (int index=0; index<map.getLength(); index++) 
		{
			node = map.item(index);
			// getNodeName returns the qualified name. A prefixed attribute such as x:ID, or a
			// namespace declaration such as xmlns, therefore finds no handler and is ignored.
			String aName = node.getNodeName();
			// Lookup is exact and case-sensitive. Attribute names with no handler are skipped.
			ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
			if (aHandler!=null) 
			{
				// The parser has already resolved entity and character references and normalized
				// the value. A literal tab or newline inside an attribute arrives as a space, so
				// string fields containing them do not survive an attribute round trip unless they
				// were written as character references.
				String aValue = node.getNodeValue();
				aHandler.handleValue(proxy, aValue);
			}
		}
		// Returns the same object that was passed in, now mutated. This lets
		// makeProxyClass(Element) return this call's result directly.
		return proxy;
	}

	/**
	 * Builds a proxy from SAX1 attributes. Unlike the Attributes overload, it does not use
	 * itsValueHandlers and always starts from a new proxy. With zero attributes the new proxy is
	 * returned unchanged.
	 */
	public static final Demographic_TorvodorImage makeProxyClass( AttributeList attrs )
	{
		Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
		// The loop runs over attrs.getLength() entries. Each index yields one name and its value.
		for (int index=0; index < attrs.getLength(); index++)
		{
			// AttributeList.getName is interned so the chain below can compare it with == against
			// string literals, which the JVM always interns. Without intern() a name built by the
			// parser is a separate object, no branch would ever match, and every field would keep
			// the value the new proxy started with.
			String name = attrs.getName(index).intern();
			// The value is taken raw, with entity references already resolved by the parser.
			// Numeric branches hand it to the same stringToInt or stringToLong call as the
			// matching ValueHandler.
			String stringVal = attrs.getValue(index);


			// Names must match exactly, case included, and a name that matches no branch is
			// skipped without notice. This chain repeats the mapping held in itsValueHandlers. A
			// field added there needs a branch here too, using the same parse call (stringToInt or
			// stringToLong) as its handler.
			if ("TorvodorImageUID" == name )
			{
				proxy.TorvodorImageUID = stringVal;
			}
			else if ("SOPInstanceUID" == name )
			{
				proxy.SOPInstanceUID = stringVal;
			}
			else if ("ID" == name )
			{

				// An attribute named ID reaches this branch on the third comparison. Its text goes
				// through stringToInt exactly as in IDValueHandler, so both readers give the same
				// field for the same text.
				proxy.ID = StringUtils.stringToInt(stringVal);
			}
			else if ("StationID" == name )
			{

				proxy.StationID = StringUtils.stringToLong(stringVal);
			}
			else if ("TorvodorStudyID" == name )
			{

				proxy.TorvodorStudyID = StringUtils.stringToLong(stringVal);
			}
			else if ("CompressionType" == name )
			{
				proxy.CompressionType = stringVal;
			}
			else if ("ImageState" == name )
			{
				proxy.ImageState = stringVal;
			}
			else if ("PixelOffset" == name )
			{

				proxy.PixelOffset = StringUtils.stringToLong(stringVal);
			}
			else if ("CompressedSize" == name )
			{

				proxy.CompressedSize = StringUtils.stringToLong(stringVal);
			}
			else if ("DemographicSize" == name )
			{

				proxy.DemographicSize = StringUtils.stringToLong(stringVal);
			}
			else if ("Part10Size" == name )
			{

				proxy.Part10Size = StringUtils.stringToLong(stringVal);
			}
			else if ("MaxPixel" == name )
			{

				proxy.MaxPixel = StringUtils.stringToLong(stringVal);
			}
			else if ("MinPixel" == name )
			{

				proxy.MinPixel = StringUtils.stringToLong(stringVal);
			}
			else if ("MIMEType" == name )
			{
				proxy.MIMEType = stringVal;
			}
			else if ("TorvodorImageID" == name )
			{

				proxy.TorvodorImageID = StringUtils.stringToLong(stringVal);
			}
			else if ("DisplayOrient" == name )
			{

				proxy.DisplayOrient = StringUtils.stringToLong(stringVal);
			}
			else if ("ImageType" == name )
			{
				proxy.ImageType = stringVal;
			}
			else if ("SOPClassUID" == name )
			{
				proxy.SOPClassUID = stringVal;
			}
			else if ("ContrastBolus" == name )
			{
				proxy.ContrastBolus = stringVal;
			}
			else if ("ImageNumber" == name )
			{
				proxy.ImageNumber = stringVal;
			}
			else if ("ImageDate" == name )
			{
				proxy.ImageDate = stringVal;
			}
			else if ("ImageTime" == name )
			{
				proxy.ImageTime = stringVal;
			}
			else if ("SliceThickness" == name )
			{
				proxy.SliceThickness = stringVal;
			}
			else if ("KVP" == name )
			{
				proxy.KVP = stringVal;
			}
			else if ("RepetitionTime" == name )
			{
				proxy.RepetitionTime = stringVal;
			}
			else if ("EchoTime" == name )
			{
				proxy.EchoTime = stringVal;
			}
			else if ("EchoNumbers" == name )
			{
				proxy.EchoNumbers = stringVal;
			}
			else if ("GantryDetector" == name )
			{
				proxy.GantryDetector = stringVal;
			}
			else if ("XrayTubeCurrent" == name )
			{
				proxy.XrayTubeCurrent = stringVal;
			}
			else if ("ImagePositionPt" == name )
			{
				proxy.ImagePositionPt = stringVal;
			}
			else if ("ImageOrientPt" == name )
			{
				proxy.ImageOrientPt = stringVal;
			}
			else if ("SliceLocation" == name )
			{
				proxy.SliceLocation = stringVal;
			}
			else if ("PixelSpacing" == name )
			{
				proxy.PixelSpacing = stringVal;
			}
			else if ("NRows" == name )
			{

				// Parsed with stringToInt exactly as NRowsValueHandler does. The SAX1 and
				// map-based paths must produce the same field value for the same attribute text.
				proxy.NRows = StringUtils.stringToInt(stringVal);
			}
			else if ("NColumns" == name )
			{

				proxy.NColumns = StringUtils.stringToInt(stringVal);
			}
			else if ("StoringAETitle" == name )
			{
				proxy.StoringAETitle = stringVal;
			}
			else if ("AccessTime" == name )
			{

				proxy.AccessTime = StringUtils.stringToLong(stringVal);
			}
			else if ("DeviceName" == name )
			{
				proxy.DeviceName = stringVal;
			}
			else if ("ClusterStationID" == name )
			{
				proxy.ClusterStationID = stringVal;
			}
			else if ("PhotometricI" == name )
			{
				proxy.PhotometricI = stringVal;
			}
			else if ("BitsAlloc" == name )
			{

				proxy.BitsAlloc = StringUtils.stringToInt(stringVal);
			}
			else if ("BitsStored" == name )
			{

				proxy.BitsStored = StringUtils.stringToInt(stringVal);
			}
			else if ("PixelRep" == name )
			{

				proxy.PixelRep = StringUtils.stringToInt(stringVal);
			}
			else if ("WindowCenter" == name )
			{
				proxy.WindowCenter = stringVal;
			}
			else if ("WindowWidth" == name )
			{
				proxy.WindowWidth = stringVal;
			}
			else if ("LossyCompression" == name )
			{
				proxy.LossyCompression = stringVal;
			}
			else if ("SeriesInstanceUID" == name )
			{
				proxy.SeriesInstanceUID = stringVal;
			}
			else if ("OrigSOPInstanceUID" == name )
			{
				proxy.OrigSOPInstanceUID = stringVal;
			}
			else if ("ObjectFile" == name )
			{
				proxy.ObjectFile = stringVal;
			}
			else if ("NumberOfFrames" == name )
			{
				proxy.NumberOfFrames = stringVal;
			}
			else if ("RescaleIntercept" == name )
			{
				proxy.RescaleIntercept = stringVal;
			}
			else if ("RescaleSlope" == name )
			{
				proxy.RescaleSlope = stringVal;
			}
			else if ("CompressedImgFlg" == name )
			{

				proxy.CompressedImgFlg = StringUtils.stringToInt(stringVal);
			}
			else if ("ReconstImgFlg" == name )
			{

				proxy.ReconstImgFlg = StringUtils.stringToInt(stringVal);
			}
			else if ("TelemedImageFlag" == name )
			{

				proxy.TelemedImageFlag = StringUtils.stringToInt(stringVal);
			}
			else if ("ArchRestoredFlag" == name )
			{

				proxy.ArchRestoredFlag = StringUtils.stringToInt(stringVal);
			}
			else if ("MigratedImgFlag" == name )
			{

				proxy.MigratedImgFlag = StringUtils.stringToInt(stringVal);
			}
			else if ("LLDeviceName" == name )
			{
				proxy.LLDeviceName = stringVal;
			}
			else if ("LLObjectFile" == name )
			{
				proxy.LLObjectFile = stringVal;
			}
			else if ("LLSOPInstanceUID" == name )
			{
				proxy.LLSOPInstanceUID = stringVal;
			}
			else if ("PixelPadding" == name )
			{

				proxy.PixelPadding = StringUtils.stringToLong(stringVal);
			}
			else if ("PixelPaddingFlag" == name )
			{

				proxy.PixelPaddingFlag = StringUtils.stringToInt(stringVal);
			}
			else if ("ImagerPixelSpacing" == name )
			{
				// A name reaching this last branch has been compared against all 63 literals. An
				// unknown name is tested 63 times before being dropped, each test a reference
				// comparison, and the cost grows by one with every added column.
				proxy.ImagerPixelSpacing = stringVal;
			}
		}
		return proxy;
	}

	/**
	 * The element name is fixed here to match getElementDTD. The DOM and SAX readers never check
	 * the element name, only its attributes, so they would also accept the same attributes on an
	 * element with another name.
	 */
	public static final String getElementXML(Demographic_TorvodorImage pc)
	{
		StringBuffer buff = new StringBuffer();
		// Each element starts on a new line so several can be concatenated into one document. A
		// result looks like `\n<Demographic_TorvodorImage TorvodorImageUID="1.2" ...
		// ImagerPixelSpacing=""/>`.
		buff.append("\n<Demographic_TorvodorImage"); 
		// Appends straight into this buffer after the element name, so the attributes land inside
		// the start tag before the self-closing slash.
		getProxyXMLAttributes(pc, buff);
		// Self-closing, matching the EMPTY declaration in getElementDTD.
		buff.append("/>");
		return buff.toString();
	}

	/**
	 * Appends one attribute per field into the caller's buffer, each with a leading space, so the
	 * attributes can go inside any start tag. String values go through escapeXMLChars because they
	 * sit inside double quotes. Numbers are written as they are, since their decimal text holds no
	 * markup characters. The attribute names are the keys of itsValueHandlers, so this output
	 * reads back through makeProxyClass(Element) and makeProxyClass(Attributes).
	 */
	public static final void getProxyXMLAttributes(Demographic_TorvodorImage pc, StringBuffer buff)
	{
		// Attributes are written in column order. XML gives no meaning to attribute order, so no
		// reader in this class depends on it.
		buff.append(" TorvodorImageUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorImageUID()));
		buff.append("\"");
		buff.append(" SOPInstanceUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSOPInstanceUID()));
		buff.append("\"");
		buff.append(" ID=\"");
		// StringBuffer.append(int) writes plain decimal with a leading minus for negatives, for
		// example 512 or -1, with no grouping or exponent. That is the form the numeric handlers
		// parse back.
		buff.append(pc.getID());
		buff.append("\"");
		buff.append(" StationID=\"");
		// append(long) behaves the same way, so a value such as 3000000000 is written out in full
		// as 3000000000.
		buff.append(pc.getStationID());
		buff.append("\"");
		buff.append(" TorvodorStudyID=\"");
		buff.append(pc.getTorvodorStudyID());
		buff.append("\"");
		buff.append(" CompressionType=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getCompressionType()));
		buff.append("\"");
		buff.append(" ImageState=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageState()));
		buff.append("\"");
		buff.append(" PixelOffset=\"");
		buff.append(pc.getPixelOffset());
		buff.append("\"");
		buff.append(" CompressedSize=\"");
		buff.append(pc.getCompressedSize());
		buff.append("\"");
		buff.append(" DemographicSize=\"");
		buff.append(pc.getDemographicSize());
		buff.append("\"");
		buff.append(" Part10Size=\"");
		buff.append(pc.getPart10Size());
		buff.append("\"");
		buff.append(" MaxPixel=\"");
		buff.append(pc.getMaxPixel());
		buff.append("\"");
		buff.append(" MinPixel=\"");
		buff.append(pc.getMinPixel());
		buff.append("\"");
		buff.append(" MIMEType=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getMIMEType()));
		buff.append("\"");
		buff.append(" TorvodorImageID=\"");
		buff.append(pc.getTorvodorImageID());
		buff.append("\"");
		buff.append(" DisplayOrient=\"");
		buff.append(pc.getDisplayOrient());
		buff.append("\"");
		buff.append(" ImageType=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageType()));
		buff.append("\"");
		buff.append(" SOPClassUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSOPClassUID()));
		buff.append("\"");
		buff.append(" ContrastBolus=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getContrastBolus()));
		buff.append("\"");
		buff.append(" ImageNumber=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageNumber()));
		buff.append("\"");
		buff.append(" ImageDate=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageDate()));
		buff.append("\"");
		buff.append(" ImageTime=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageTime()));
		buff.append("\"");
		buff.append(" SliceThickness=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSliceThickness()));
		buff.append("\"");
		buff.append(" KVP=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getKVP()));
		buff.append("\"");
		buff.append(" RepetitionTime=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRepetitionTime()));
		buff.append("\"");
		buff.append(" EchoTime=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getEchoTime()));
		buff.append("\"");
		buff.append(" EchoNumbers=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getEchoNumbers()));
		buff.append("\"");
		buff.append(" GantryDetector=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getGantryDetector()));
		buff.append("\"");
		buff.append(" XrayTubeCurrent=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getXrayTubeCurrent()));
		buff.append("\"");
		buff.append(" ImagePositionPt=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImagePositionPt()));
		buff.append("\"");
		buff.append(" ImageOrientPt=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageOrientPt()));
		buff.append("\"");
		buff.append(" SliceLocation=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSliceLocation()));
		buff.append("\"");
		buff.append(" PixelSpacing=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPixelSpacing()));
		buff.append("\"");
		buff.append(" NRows=\"");
		buff.append(pc.getNRows());
		buff.append("\"");
		buff.append(" NColumns=\"");
		buff.append(pc.getNColumns());
		buff.append("\"");
		buff.append(" StoringAETitle=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle()));
		buff.append("\"");
		buff.append(" AccessTime=\"");
		buff.append(pc.getAccessTime());
		buff.append("\"");
		buff.append(" DeviceName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getDeviceName()));
		buff.append("\"");
		buff.append(" ClusterStationID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getClusterStationID()));
		buff.append("\"");
		buff.append(" PhotometricI=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPhotometricI()));
		buff.append("\"");
		buff.append(" BitsAlloc=\"");
		buff.append(pc.getBitsAlloc());
		buff.append("\"");
		buff.append(" BitsStored=\"");
		buff.append(pc.getBitsStored());
		buff.append("\"");
		buff.append(" PixelRep=\"");
		buff.append(pc.getPixelRep());
		buff.append("\"");
		buff.append(" WindowCenter=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getWindowCenter()));
		buff.append("\"");
		buff.append(" WindowWidth=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getWindowWidth()));
		buff.append("\"");
		buff.append(" LossyCompression=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLossyCompression()));
		buff.append("\"");
		buff.append(" SeriesInstanceUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesInstanceUID()));
		buff.append("\"");
		buff.append(" OrigSOPInstanceUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getOrigSOPInstanceUID()));
		buff.append("\"");
		buff.append(" ObjectFile=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getObjectFile()));
		buff.append("\"");
		buff.append(" NumberOfFrames=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNumberOfFrames()));
		buff.append("\"");
		buff.append(" RescaleIntercept=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRescaleIntercept()));
		buff.append("\"");
		buff.append(" RescaleSlope=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRescaleSlope()));
		buff.append("\"");
		buff.append(" CompressedImgFlg=\"");
		buff.append(pc.getCompressedImgFlg());
		buff.append("\"");
		buff.append(" ReconstImgFlg=\"");
		buff.append(pc.getReconstImgFlg());
		buff.append("\"");
		buff.append(" TelemedImageFlag=\"");
		buff.append(pc.getTelemedImageFlag());
		buff.append("\"");
		buff.append(" ArchRestoredFlag=\"");
		buff.append(pc.getArchRestoredFlag());
		buff.append("\"");
		buff.append(" MigratedImgFlag=\"");
		buff.append(pc.getMigratedImgFlag());
		buff.append("\"");
		buff.append(" LLDeviceName=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLDeviceName()));
		buff.append("\"");
		buff.append(" LLObjectFile=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLObjectFile()));
		buff.append("\"");
		buff.append(" LLSOPInstanceUID=\"");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLSOPInstanceUID()));
		buff.append("\"");
		buff.append(" PixelPadding=\"");
		buff.append(pc.getPixelPadding());
		buff.append("\"");
		buff.append(" PixelPaddingFlag=\"");
		buff.append(pc.getPixelPaddingFlag());
		buff.append("\"");
		buff.append(" ImagerPixelSpacing=\"");
		// Nothing follows the last closing quote. The caller supplies the end of the tag, which is
		// "/>" in getElementXML.
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImagerPixelSpacing()));
		buff.append("\"");
	}

	/**
	 * Same field set and order as getProxyXMLAttributes, but each value becomes element content
	 * instead of an attribute, so a column added to one method must also be added to the other. No
	 * field is skipped because of its value, so all 63 child elements are always written.
	 */
	public static final String getXML(Demographic_TorvodorImage pc)
	{
		StringBuffer buff = new StringBuffer();

		// Returns only child elements, each on its own line prefixed by newline, tab and space,
		// with no enclosing element, so the caller supplies the wrapper. For example: "\n\t
		// <TorvodorImageUID>1.2</TorvodorImageUID>\n\t <SOPInstanceUID>...". The readers in this class
		// take attributes only, so this form is never read back here.
		buff.append("\n\t <TorvodorImageUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorImageUID()));
		buff.append("</TorvodorImageUID>");

		buff.append("\n\t <SOPInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSOPInstanceUID()));
		buff.append("</SOPInstanceUID>");

		buff.append("\n\t <ID>");
		// Numeric content is written bare, as in the attribute form. A value of 0 gives
		// <ID>0</ID>, not an empty element.
		buff.append(pc.getID());
		buff.append("</ID>");

		buff.append("\n\t <StationID>");
		buff.append(pc.getStationID());
		buff.append("</StationID>");

		buff.append("\n\t <TorvodorStudyID>");
		buff.append(pc.getTorvodorStudyID());
		buff.append("</TorvodorStudyID>");

		buff.append("\n\t <CompressionType>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getCompressionType()));
		buff.append("</CompressionType>");

		buff.append("\n\t <ImageState>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageState()));
		buff.append("</ImageState>");

		buff.append("\n\t <PixelOffset>");
		buff.append(pc.getPixelOffset());
		buff.append("</PixelOffset>");

		buff.append("\n\t <CompressedSize>");
		buff.append(pc.getCompressedSize());
		buff.append("</CompressedSize>");

		buff.append("\n\t <DemographicSize>");
		buff.append(pc.getDemographicSize());
		buff.append("</DemographicSize>");

		buff.append("\n\t <Part10Size>");
		buff.append(pc.getPart10Size());
		buff.append("</Part10Size>");

		buff.append("\n\t <MaxPixel>");
		buff.append(pc.getMaxPixel());
		buff.append("</MaxPixel>");

		buff.append("\n\t <MinPixel>");
		buff.append(pc.getMinPixel());
		buff.append("</MinPixel>");

		buff.append("\n\t <MIMEType>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getMIMEType()));
		buff.append("</MIMEType>");

		buff.append("\n\t <TorvodorImageID>");
		buff.append(pc.getTorvodorImageID());
		buff.append("</TorvodorImageID>");

		buff.append("\n\t <DisplayOrient>");
		buff.append(pc.getDisplayOrient());
		buff.append("</DisplayOrient>");

		buff.append("\n\t <ImageType>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageType()));
		buff.append("</ImageType>");

		buff.append("\n\t <SOPClassUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSOPClassUID()));
		buff.append("</SOPClassUID>");

		buff.append("\n\t <ContrastBolus>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getContrastBolus()));
		buff.append("</ContrastBolus>");

		buff.append("\n\t <ImageNumber>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageNumber()));
		buff.append("</ImageNumber>");

		buff.append("\n\t <ImageDate>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageDate()));
		buff.append("</ImageDate>");

		buff.append("\n\t <ImageTime>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageTime()));
		buff.append("</ImageTime>");

		buff.append("\n\t <SliceThickness>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSliceThickness()));
		buff.append("</SliceThickness>");

		buff.append("\n\t <KVP>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getKVP()));
		buff.append("</KVP>");

		buff.append("\n\t <RepetitionTime>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRepetitionTime()));
		buff.append("</RepetitionTime>");

		buff.append("\n\t <EchoTime>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getEchoTime()));
		buff.append("</EchoTime>");

		buff.append("\n\t <EchoNumbers>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getEchoNumbers()));
		buff.append("</EchoNumbers>");

		buff.append("\n\t <GantryDetector>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getGantryDetector()));
		buff.append("</GantryDetector>");

		buff.append("\n\t <XrayTubeCurrent>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getXrayTubeCurrent()));
		buff.append("</XrayTubeCurrent>");

		buff.append("\n\t <ImagePositionPt>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImagePositionPt()));
		buff.append("</ImagePositionPt>");

		buff.append("\n\t <ImageOrientPt>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageOrientPt()));
		buff.append("</ImageOrientPt>");

		buff.append("\n\t <SliceLocation>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSliceLocation()));
		buff.append("</SliceLocation>");

		buff.append("\n\t <PixelSpacing>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPixelSpacing()));
		buff.append("</PixelSpacing>");

		buff.append("\n\t <NRows>");
		buff.append(pc.getNRows());
		buff.append("</NRows>");

		buff.append("\n\t <NColumns>");
		buff.append(pc.getNColumns());
		buff.append("</NColumns>");

		buff.append("\n\t <StoringAETitle>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle()));
		buff.append("</StoringAETitle>");

		buff.append("\n\t <AccessTime>");
		buff.append(pc.getAccessTime());
		buff.append("</AccessTime>");

		buff.append("\n\t <DeviceName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getDeviceName()));
		buff.append("</DeviceName>");

		buff.append("\n\t <ClusterStationID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getClusterStationID()));
		buff.append("</ClusterStationID>");

		buff.append("\n\t <PhotometricI>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getPhotometricI()));
		buff.append("</PhotometricI>");

		buff.append("\n\t <BitsAlloc>");
		buff.append(pc.getBitsAlloc());
		buff.append("</BitsAlloc>");

		buff.append("\n\t <BitsStored>");
		buff.append(pc.getBitsStored());
		buff.append("</BitsStored>");

		buff.append("\n\t <PixelRep>");
		buff.append(pc.getPixelRep());
		buff.append("</PixelRep>");

		buff.append("\n\t <WindowCenter>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getWindowCenter()));
		buff.append("</WindowCenter>");

		buff.append("\n\t <WindowWidth>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getWindowWidth()));
		buff.append("</WindowWidth>");

		buff.append("\n\t <LossyCompression>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLossyCompression()));
		buff.append("</LossyCompression>");

		buff.append("\n\t <SeriesInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getSeriesInstanceUID()));
		buff.append("</SeriesInstanceUID>");

		buff.append("\n\t <OrigSOPInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getOrigSOPInstanceUID()));
		buff.append("</OrigSOPInstanceUID>");

		buff.append("\n\t <ObjectFile>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getObjectFile()));
		buff.append("</ObjectFile>");

		buff.append("\n\t <NumberOfFrames>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getNumberOfFrames()));
		buff.append("</NumberOfFrames>");

		buff.append("\n\t <RescaleIntercept>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRescaleIntercept()));
		buff.append("</RescaleIntercept>");

		buff.append("\n\t <RescaleSlope>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getRescaleSlope()));
		buff.append("</RescaleSlope>");

		buff.append("\n\t <CompressedImgFlg>");
		buff.append(pc.getCompressedImgFlg());
		buff.append("</CompressedImgFlg>");

		buff.append("\n\t <ReconstImgFlg>");
		buff.append(pc.getReconstImgFlg());
		buff.append("</ReconstImgFlg>");

		buff.append("\n\t <TelemedImageFlag>");
		buff.append(pc.getTelemedImageFlag());
		buff.append("</TelemedImageFlag>");

		buff.append("\n\t <ArchRestoredFlag>");
		buff.append(pc.getArchRestoredFlag());
		buff.append("</ArchRestoredFlag>");

		buff.append("\n\t <MigratedImgFlag>");
		buff.append(pc.getMigratedImgFlag());
		buff.append("</MigratedImgFlag>");

		buff.append("\n\t <LLDeviceName>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLDeviceName()));
		buff.append("</LLDeviceName>");

		buff.append("\n\t <LLObjectFile>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLObjectFile()));
		buff.append("</LLObjectFile>");

		buff.append("\n\t <LLSOPInstanceUID>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getLLSOPInstanceUID()));
		buff.append("</LLSOPInstanceUID>");

		buff.append("\n\t <PixelPadding>");
		buff.append(pc.getPixelPadding());
		buff.append("</PixelPadding>");

		buff.append("\n\t <PixelPaddingFlag>");
		buff.append(pc.getPixelPaddingFlag());
		buff.append("</PixelPaddingFlag>");

		buff.append("\n\t <ImagerPixelSpacing>");
		buff.append(NameFormatUtilities.escapeXMLChars(pc.getImagerPixelSpacing()));
		buff.append("</ImagerPixelSpacing>");

		// The result has no root element of its own. Placed inside a wrapper, the 63 children form
		// one record.
		return buff.toString();
	}

	/**
	 * Fits a SAX2 startElement callback, whose Attributes object is only valid during that call.
	 * The proxy holds the value strings themselves, and Java strings are immutable, so the proxy
	 * stays valid afterwards.
	 */
	public static final Demographic_TorvodorImage makeProxyClass(Attributes attrs)
	{
		Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
		// Starts from a fresh proxy. Fields missing from attrs keep the proxy's initial values.
		return initializeProxyObject(attrs, proxy);
	}

	/**
	 * Same overlay rule as the DOM overload: only attributes present are applied, and every other
	 * field of proxy keeps its current value.
	 */
	public static final Demographic_TorvodorImage initializeProxyObject(Attributes attrs, Demographic_TorvodorImage proxy)
	{
		// Iterates by index up to getLength(). With no attributes the loop runs zero times and the
		// proxy is returned as it came in.
		for (int index=0; index < attrs.getLength(); index++)
		{
			String aName = attrs.getLocalName(index);
			// SAX2 parsers return an empty local name when namespace processing is off. Falling
			// back to the qualified name lets both parser setups find the handler. A prefixed
			// qualified name such as "p:ID" matches no handler and is ignored.
			if (aName.length()==0) 
			{
				aName = attrs.getQName(index);
			}
			// The map holds one handler per attribute name. A name missing from it leaves the
			// proxy untouched for that attribute.
			ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
			if (aHandler!=null) 
			{
				// The value is taken by the same index as the name, so it always belongs to the
				// attribute just matched.
				String aValue = attrs.getValue(index);
				aHandler.handleValue(proxy, aValue);
			}
		}
		// Returns the caller's proxy, the same object passed in, not a copy.
		return proxy;
	}

	public static final String getElementDTD()
	{
		StringBuffer buff = new StringBuffer();
	
		// Every attribute is CDATA and #IMPLIED, so a document may omit any of them, and the
		// readers leave omitted fields unchanged. The DTD does not check that numeric attributes
		// hold numbers.
		buff.append("\n\n<!ELEMENT Demographic_TorvodorImage EMPTY>");
		// ATTLIST names must match the itsValueHandlers keys and the names written by
		// getProxyXMLAttributes. A validating parser rejects any written attribute that is not
		// declared here.
		buff.append("\n<!ATTLIST Demographic_TorvodorImage");
		buff.append("\n\t TorvodorImageUID CDATA #IMPLIED");
		buff.append("\n\t SOPInstanceUID CDATA #IMPLIED");
		buff.append("\n\t ID CDATA #IMPLIED");
		buff.append("\n\t StationID CDATA #IMPLIED");
		buff.append("\n\t TorvodorStudyID CDATA #IMPLIED");
		buff.append("\n\t CompressionType CDATA #IMPLIED");
		buff.append("\n\t ImageState CDATA #IMPLIED");
		buff.append("\n\t PixelOffset CDATA #IMPLIED");
		buff.append("\n\t CompressedSize CDATA #IMPLIED");
		buff.append("\n\t DemographicSize CDATA #IMPLIED");
		buff.append("\n\t Part10Size CDATA #IMPLIED");
		buff.append("\n\t MaxPixel CDATA #IMPLIED");
		buff.append("\n\t MinPixel CDATA #IMPLIED");
		buff.append("\n\t MIMEType CDATA #IMPLIED");
		buff.append("\n\t TorvodorImageID CDATA #IMPLIED");
		buff.append("\n\t DisplayOrient CDATA #IMPLIED");
		buff.append("\n\t ImageType CDATA #IMPLIED");
		buff.append("\n\t SOPClassUID CDATA #IMPLIED");
		buff.append("\n\t ContrastBolus CDATA #IMPLIED");
		buff.append("\n\t ImageNumber CDATA #IMPLIED");
		buff.append("\n\t ImageDate CDATA #IMPLIED");
		buff.append("\n\t ImageTime CDATA #IMPLIED");
		buff.append("\n\t SliceThickness CDATA #IMPLIED");
		buff.append("\n\t KVP CDATA #IMPLIED");
		buff.append("\n\t RepetitionTime CDATA #IMPLIED");
		buff.append("\n\t EchoTime CDATA #IMPLIED");
		buff.append("\n\t EchoNumbers CDATA #IMPLIED");
		buff.append("\n\t GantryDetector CDATA #IMPLIED");
		buff.append("\n\t XrayTubeCurrent CDATA #IMPLIED");
		buff.append("\n\t ImagePositionPt CDATA #IMPLIED");
		buff.append("\n\t ImageOrientPt CDATA #IMPLIED");
		buff.append("\n\t SliceLocation CDATA #IMPLIED");
		buff.append("\n\t PixelSpacing CDATA #IMPLIED");
		buff.append("\n\t NRows CDATA #IMPLIED");
		buff.append("\n\t NColumns CDATA #IMPLIED");
		buff.append("\n\t StoringAETitle CDATA #IMPLIED");
		buff.append("\n\t AccessTime CDATA #IMPLIED");
		buff.append("\n\t DeviceName CDATA #IMPLIED");
		buff.append("\n\t ClusterStationID CDATA #IMPLIED");
		buff.append("\n\t PhotometricI CDATA #IMPLIED");
		buff.append("\n\t BitsAlloc CDATA #IMPLIED");
		buff.append("\n\t BitsStored CDATA #IMPLIED");
		buff.append("\n\t PixelRep CDATA #IMPLIED");
		buff.append("\n\t WindowCenter CDATA #IMPLIED");
		buff.append("\n\t WindowWidth CDATA #IMPLIED");
		buff.append("\n\t LossyCompression CDATA #IMPLIED");
		buff.append("\n\t SeriesInstanceUID CDATA #IMPLIED");
		buff.append("\n\t OrigSOPInstanceUID CDATA #IMPLIED");
		buff.append("\n\t ObjectFile CDATA #IMPLIED");
		buff.append("\n\t NumberOfFrames CDATA #IMPLIED");
		buff.append("\n\t RescaleIntercept CDATA #IMPLIED");
		buff.append("\n\t RescaleSlope CDATA #IMPLIED");
		buff.append("\n\t CompressedImgFlg CDATA #IMPLIED");
		buff.append("\n\t ReconstImgFlg CDATA #IMPLIED");
		buff.append("\n\t TelemedImageFlag CDATA #IMPLIED");
		buff.append("\n\t ArchRestoredFlag CDATA #IMPLIED");
		buff.append("\n\t MigratedImgFlag CDATA #IMPLIED");
		buff.append("\n\t LLDeviceName CDATA #IMPLIED");
		buff.append("\n\t LLObjectFile CDATA #IMPLIED");
		buff.append("\n\t LLSOPInstanceUID CDATA #IMPLIED");
		buff.append("\n\t PixelPadding CDATA #IMPLIED");
		buff.append("\n\t PixelPaddingFlag CDATA #IMPLIED");
		buff.append("\n\t ImagerPixelSpacing CDATA #IMPLIED");
		// Closes the ATTLIST. The string starts with two newlines, so it can be appended after
		// other declarations without running into them.
		buff.append(">");
		return buff.toString();
	}



	/**
	 * return a comma delimited list of fully qualified names.
	 */
	public static final String getQueryFragment()
	{
		StringBuffer buff = new StringBuffer();
		
		// The leading space and the trailing space after the last column let this fragment sit
		// directly between "SELECT" and "FROM". Every column except the last is followed by a
		// comma. Columns are qualified with the name returned by getTableAlias, so the FROM clause
		// must name that table or alias. Every column that makeProxyClass(ResultSet) reads must be
		// listed here.
		buff.append(" TorvodorImage.TorvodorImageUID,");
		// makeProxyClass(ResultSet) reads these columns by bare name. That works because the
		// result label of a qualified column such as TorvodorImage.SOPInstanceUID is just
		// SOPInstanceUID.
		buff.append("TorvodorImage.SOPInstanceUID,");
		buff.append("TorvodorImage.ID,");
		buff.append("TorvodorImage.StationID,");
		buff.append("TorvodorImage.TorvodorStudyID,");
		buff.append("TorvodorImage.CompressionType,");
		buff.append("TorvodorImage.ImageState,");
		buff.append("TorvodorImage.PixelOffset,");
		buff.append("TorvodorImage.CompressedSize,");
		buff.append("TorvodorImage.DemographicSize,");
		buff.append("TorvodorImage.Part10Size,");
		buff.append("TorvodorImage.MaxPixel,");
		buff.append("TorvodorImage.MinPixel,");
		buff.append("TorvodorImage.MIMEType,");
		buff.append("TorvodorImage.TorvodorImageID,");
		buff.append("TorvodorImage.DisplayOrient,");
		buff.append("TorvodorImage.ImageType,");
		buff.append("TorvodorImage.SOPClassUID,");
		buff.append("TorvodorImage.ContrastBolus,");
		buff.append("TorvodorImage.ImageNumber,");
		buff.append("TorvodorImage.ImageDate,");
		buff.append("TorvodorImage.ImageTime,");
		buff.append("TorvodorImage.SliceThickness,");
		buff.append("TorvodorImage.KVP,");
		buff.append("TorvodorImage.RepetitionTime,");
		buff.append("TorvodorImage.EchoTime,");
		buff.append("TorvodorImage.EchoNumbers,");
		buff.append("TorvodorImage.GantryDetector,");
		buff.append("TorvodorImage.XrayTubeCurrent,");
		buff.append("TorvodorImage.ImagePositionPt,");
		buff.append("TorvodorImage.ImageOrientPt,");
		buff.append("TorvodorImage.SliceLocation,");
		buff.append("TorvodorImage.PixelSpacing,");
		buff.append("TorvodorImage.NRows,");
		buff.append("TorvodorImage.NColumns,");
		buff.append("TorvodorImage.StoringAETitle,");
		buff.append("TorvodorImage.AccessTime,");
		buff.append("TorvodorImage.DeviceName,");
		buff.append("TorvodorImage.ClusterStationID,");
		buff.append("TorvodorImage.PhotometricI,");
		buff.append("TorvodorImage.BitsAlloc,");
		buff.append("TorvodorImage.BitsStored,");
		buff.append("TorvodorImage.PixelRep,");
		buff.append("TorvodorImage.WindowCenter,");
		buff.append("TorvodorImage.WindowWidth,");
		buff.append("TorvodorImage.LossyCompression,");
		buff.append("TorvodorImage.SeriesInstanceUID,");
		buff.append("TorvodorImage.OrigSOPInstanceUID,");
		buff.append("TorvodorImage.ObjectFile,");
		buff.append("TorvodorImage.NumberOfFrames,");
		buff.append("TorvodorImage.RescaleIntercept,");
		buff.append("TorvodorImage.RescaleSlope,");
		buff.append("TorvodorImage.CompressedImgFlg,");
		buff.append("TorvodorImage.ReconstImgFlg,");
		buff.append("TorvodorImage.TelemedImageFlag,");
		buff.append("TorvodorImage.ArchRestoredFlag,");
		buff.append("TorvodorImage.MigratedImgFlag,");
		buff.append("TorvodorImage.LLDeviceName,");
		buff.append("TorvodorImage.LLObjectFile,");
		buff.append("TorvodorImage.LLSOPInstanceUID,");
		buff.append("TorvodorImage.PixelPadding,");
		buff.append("TorvodorImage.PixelPaddingFlag,");
		// The last column has no comma, and the trailing space keeps the following keyword apart.
		buff.append("TorvodorImage.ImagerPixelSpacing ");
		// Worked use: "SELECT" + this + "FROM TorvodorImage" gives "SELECT
		// TorvodorImage.TorvodorImageUID,...,TorvodorImage.ImagerPixelSpacing FROM TorvodorImage",
		// with 63 columns and 62 commas.
		return buff.toString();
	}

	/**
	 * return a parenthesized, comma delimited list of column names.
	 */
	public static final String getInsertFragment()
	{
		StringBuffer buff = new StringBuffer();

		// The column order here fixes the order in which getInsertStatement must write its values.
		buff.append("(");
		// Names here are unqualified, unlike getQueryFragment, because an INSERT column list takes
		// plain column names of the target table.
		buff.append("TorvodorImageUID,");
		buff.append("SOPInstanceUID,");
		buff.append("ID,");
		buff.append("StationID,");
		buff.append("TorvodorStudyID,");
		buff.append("CompressionType,");
		buff.append("ImageState,");
		buff.append("PixelOffset,");
		buff.append("CompressedSize,");
		buff.append("DemographicSize,");
		buff.append("Part10Size,");
		buff.append("MaxPixel,");
		buff.append("MinPixel,");
		buff.append("MIMEType,");
		buff.append("TorvodorImageID,");
		buff.append("DisplayOrient,");
		buff.append("ImageType,");
		buff.append("SOPClassUID,");
		buff.append("ContrastBolus,");
		buff.append("ImageNumber,");
		buff.append("ImageDate,");
		buff.append("ImageTime,");
		buff.append("SliceThickness,");
		buff.append("KVP,");
		buff.append("RepetitionTime,");
		buff.append("EchoTime,");
		buff.append("EchoNumbers,");
		buff.append("GantryDetector,");
		buff.append("XrayTubeCurrent,");
		buff.append("ImagePositionPt,");
		buff.append("ImageOrientPt,");
		buff.append("SliceLocation,");
		buff.append("PixelSpacing,");
		buff.append("NRows,");
		buff.append("NColumns,");
		buff.append("StoringAETitle,");
		buff.append("AccessTime,");
		buff.append("DeviceName,");
		buff.append("ClusterStationID,");
		buff.append("PhotometricI,");
		buff.append("BitsAlloc,");
		buff.append("BitsStored,");
		buff.append("PixelRep,");
		buff.append("WindowCenter,");
		buff.append("WindowWidth,");
		buff.append("LossyCompression,");
		buff.append("SeriesInstanceUID,");
		buff.append("OrigSOPInstanceUID,");
		buff.append("ObjectFile,");
		buff.append("NumberOfFrames,");
		buff.append("RescaleIntercept,");
		buff.append("RescaleSlope,");
		buff.append("CompressedImgFlg,");
		buff.append("ReconstImgFlg,");
		buff.append("TelemedImageFlag,");
		buff.append("ArchRestoredFlag,");
		buff.append("MigratedImgFlag,");
		buff.append("LLDeviceName,");
		buff.append("LLObjectFile,");
		buff.append("LLSOPInstanceUID,");
		buff.append("PixelPadding,");
		buff.append("PixelPaddingFlag,");
		// This closing parenthesis ends the column list. getInsertStatement appends " VALUES ("
		// right after it.
		buff.append("ImagerPixelSpacing)");
		// The result starts "(TorvodorImageUID,SOPInstanceUID,ID," and holds 63 names separated by
		// 62 commas.
		return buff.toString();
	}

	/**
	 * The same literal is written out again in getQueryFragment, getCreateTableStmt,
	 * getDropTableStmt and getDeleteStmt rather than taken from this method, so renaming the table
	 * means editing every one of them.
	 */
	public static final String getTableAlias()
	{
		// Same name as the qualifier in getQueryFragment and the table built by getCreateTableStmt
		// and dropped by getDropTableStmt.
		return "TorvodorImage";
	}

	/**
	 * return a string that contains a create table statement.
	 */
	public static final String getCreateTableStmt()
	{
		// Java long fields map to INTEGER columns and several int fields map to SMALLINT, so the
		// table's ranges are narrower than the proxy's. Values that do not fit are rejected by the
		// database and are not checked in this class. VARCHAR sizes are not enforced by
		// getInsertStatement or getSetStatement either.
		StringBuffer buff = new StringBuffer("CREATE TABLE ");
		// Produces "CREATE TABLE TorvodorImage (". Every column after the first begins with its
		// own comma, so adding or removing a column never leaves a trailing comma.
		buff.append("TorvodorImage").append(" (");
		// Only this column is NOT NULL. The remaining 62 accept NULL.
		buff.append("TorvodorImageUID VARCHAR(64)  NOT NULL ");
		buff.append(",SOPInstanceUID VARCHAR(64) ");
		buff.append(",ID  INTEGER ");
		buff.append(",StationID  INTEGER ");
		buff.append(",TorvodorStudyID  INTEGER ");
		buff.append(",CompressionType VARCHAR(8) ");
		buff.append(",ImageState VARCHAR(8) ");
		buff.append(",PixelOffset  INTEGER ");
		buff.append(",CompressedSize  INTEGER ");
		buff.append(",DemographicSize  INTEGER ");
		buff.append(",Part10Size  INTEGER ");
		buff.append(",MaxPixel  INTEGER ");
		buff.append(",MinPixel  INTEGER ");
		buff.append(",MIMEType VARCHAR(8) ");
		buff.append(",TorvodorImageID  INTEGER ");
		buff.append(",DisplayOrient  INTEGER ");
		// VARCHAR(254) is the widest size used here. It is shared by ImageType, EchoNumbers,
		// DeviceName, WindowCenter, WindowWidth, ObjectFile, LLDeviceName and LLObjectFile.
		buff.append(",ImageType VARCHAR(254) ");
		buff.append(",SOPClassUID VARCHAR(64) ");
		buff.append(",ContrastBolus VARCHAR(64) ");
		buff.append(",ImageNumber VARCHAR(12) ");
		// ImageDate has room for ten characters. An eight-character value fits, while a
		// twelve-character one exceeds the column.
		buff.append(",ImageDate VARCHAR(10) ");
		buff.append(",ImageTime VARCHAR(16) ");
		buff.append(",SliceThickness VARCHAR(16) ");
		buff.append(",KVP VARCHAR(16) ");
		buff.append(",RepetitionTime VARCHAR(16) ");
		buff.append(",EchoTime VARCHAR(16) ");
		buff.append(",EchoNumbers VARCHAR(254) ");
		buff.append(",GantryDetector VARCHAR(16) ");
		buff.append(",XrayTubeCurrent VARCHAR(12) ");
		buff.append(",ImagePositionPt VARCHAR(50) ");
		buff.append(",ImageOrientPt VARCHAR(101) ");
		buff.append(",SliceLocation VARCHAR(16) ");
		buff.append(",PixelSpacing VARCHAR(33) ");
		// SMALLINT columns hold NRows, NColumns, BitsAlloc, BitsStored, PixelRep, the five image
		// flags and PixelPaddingFlag. These are exactly the eleven stringToInt fields other than
		// ID.
		buff.append(",NRows  SMALLINT ");
		buff.append(",NColumns  SMALLINT ");
		buff.append(",StoringAETitle VARCHAR(16) ");
		buff.append(",AccessTime  INTEGER ");
		buff.append(",DeviceName VARCHAR(254) ");
		buff.append(",ClusterStationID VARCHAR(16) ");
		buff.append(",PhotometricI VARCHAR(16) ");
		buff.append(",BitsAlloc  SMALLINT ");
		buff.append(",BitsStored  SMALLINT ");
		buff.append(",PixelRep  SMALLINT ");
		buff.append(",WindowCenter VARCHAR(254) ");
		buff.append(",WindowWidth VARCHAR(254) ");
		buff.append(",LossyCompression VARCHAR(16) ");
		buff.append(",SeriesInstanceUID VARCHAR(64) ");
		buff.append(",OrigSOPInstanceUID VARCHAR(64) ");
		buff.append(",ObjectFile VARCHAR(254) ");
		// NumberOfFrames allows six characters, so text up to 999999 fits while 1000000 does not.
		buff.append(",NumberOfFrames VARCHAR(6) ");
		buff.append(",RescaleIntercept VARCHAR(16) ");
		buff.append(",RescaleSlope VARCHAR(16) ");
		buff.append(",CompressedImgFlg  SMALLINT ");
		buff.append(",ReconstImgFlg  SMALLINT ");
		buff.append(",TelemedImageFlag  SMALLINT ");
		buff.append(",ArchRestoredFlag  SMALLINT ");
		buff.append(",MigratedImgFlag  SMALLINT ");
		buff.append(",LLDeviceName VARCHAR(254) ");
		buff.append(",LLObjectFile VARCHAR(254) ");
		buff.append(",LLSOPInstanceUID VARCHAR(64) ");
		buff.append(",PixelPadding  INTEGER ");
		buff.append(",PixelPaddingFlag  SMALLINT ");
		// The last column still starts with a comma, and the constraint clause that follows starts
		// with its own.
		buff.append(",ImagerPixelSpacing VARCHAR(33) ");
		// TorvodorImageUID is both NOT NULL and the primary key. getSetStatement locates rows by it,
		// and an insert with a null or duplicate key fails.
		buff.append(", CONSTRAINT TorvodorImage_1 PRIMARY KEY(TorvodorImageUID)) ");
		// The text ends in ") " with no terminating semicolon, so it is a single statement.
		return buff.toString();
	}

	/**
	 * Returns the static array itself, not a copy. A caller that writes into it changes what every
	 * later caller receives.
	 */
	public static final String[] getIndexStmts()
	{
		// Nothing in this class assigns aCreateIndexStmts, so this returns null unless it is set
		// elsewhere. Callers must allow for null.
		return aCreateIndexStmts;
	}

	public static final String getDropTableStmt()
	{
		// Uses a fixed table name, while getInsertStatement and getSetStatement take tableName.
		// They act on the same table only when callers pass "TorvodorImage".
		StringBuffer buff = new StringBuffer("DROP TABLE ");
		// DROP TABLE fails in the database if the table is missing. Nothing here checks whether it
		// exists first.
		buff.append("TorvodorImage");
		return buff.toString();
	}
	
	public static final String getDeleteStmt()
	{
		// There is no WHERE clause, so the statement removes every row of the table.
		StringBuffer buff = new StringBuffer("DELETE FROM  ");
		// The two spaces after FROM are only whitespace, so the result is "DELETE FROM
		// TorvodorImage".
		buff.append("TorvodorImage");
		return buff.toString();
	}

	/**
	 * return an insert statement for the specified persistent class.
	 */
	public static final String getInsertStatement(Demographic_TorvodorImage proxy, String tableName)
	{
		// Values are appended in exactly the order of the column list from getInsertFragment.
		// VALUES carries no names, so reordering either side puts data in the wrong columns, or
		// makes the database reject the statement on a type mismatch. tableName is appended
		// verbatim and unquoted, so it must be a plain table name.
		StringBuffer buff = new StringBuffer("INSERT INTO ");
		// The column list comes from getInsertFragment, so names and their order live in one
		// place. Only the values below must be kept in step with it.
		buff.append(tableName).append(" ").append(getInsertFragment()).append(" VALUES (");
		// null string columns are written as the SQL literal null.
		Object tmpTorvodorImageUID = proxy.getTorvodorImageUID();
		if (tmpTorvodorImageUID == null)
		{
			// A null string becomes the bare SQL keyword, so the column stores NULL rather than
			// the text 'null'. For TorvodorImageUID this meets the NOT NULL primary key from
			// getCreateTableStmt, and the database rejects the insert.
			buff.append("null");
		}
		else 
		{
			// A non-null string is wrapped in single quotes and passed through StringUtils.escape
			// with the single quote given as both arguments. Nothing here checks length, so a
			// value longer than its VARCHAR size in getCreateTableStmt is left to the database.
			buff.append("'").append(StringUtils.escape(tmpTorvodorImageUID.toString(), '\'', '\'')).append("'");
		}
		// Every value except the last is followed by exactly one comma, and there must be 63
		// values. One missing or extra append shifts every later value into the next column.
		buff.append(",");
		
		// The getter is called once into a local, so the null test and the escaping act on the
		// same reference.
		Object tmpSOPInstanceUID = proxy.getSOPInstanceUID();
		// Same null-or-quoted pattern as the key above. Only the column changes from block to
		// block.
		if (tmpSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		// Numeric columns have no null branch and no quotes. Their decimal text is the SQL
		// literal.
		buff.append(proxy.getID());
		// With ID 42 this block contributes "42," as the third value, right after the two string
		// columns.
		buff.append(",");
		
		buff.append(proxy.getStationID());
		buff.append(",");
		
		buff.append(proxy.getTorvodorStudyID());
		buff.append(",");
		
		Object tmpCompressionType = proxy.getCompressionType();
		if (tmpCompressionType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpCompressionType.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImageState = proxy.getImageState();
		if (tmpImageState == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageState.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		buff.append(proxy.getPixelOffset());
		buff.append(",");
		
		buff.append(proxy.getCompressedSize());
		buff.append(",");
		
		buff.append(proxy.getDemographicSize());
		buff.append(",");
		
		buff.append(proxy.getPart10Size());
		buff.append(",");
		
		buff.append(proxy.getMaxPixel());
		buff.append(",");
		
		buff.append(proxy.getMinPixel());
		buff.append(",");
		
		Object tmpMIMEType = proxy.getMIMEType();
		if (tmpMIMEType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpMIMEType.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		buff.append(proxy.getTorvodorImageID());
		buff.append(",");
		
		buff.append(proxy.getDisplayOrient());
		buff.append(",");
		
		Object tmpImageType = proxy.getImageType();
		if (tmpImageType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageType.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpSOPClassUID = proxy.getSOPClassUID();
		if (tmpSOPClassUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSOPClassUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpContrastBolus = proxy.getContrastBolus();
		if (tmpContrastBolus == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpContrastBolus.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImageNumber = proxy.getImageNumber();
		if (tmpImageNumber == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageNumber.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImageDate = proxy.getImageDate();
		if (tmpImageDate == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageDate.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImageTime = proxy.getImageTime();
		if (tmpImageTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageTime.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpSliceThickness = proxy.getSliceThickness();
		if (tmpSliceThickness == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSliceThickness.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpKVP = proxy.getKVP();
		if (tmpKVP == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpKVP.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpRepetitionTime = proxy.getRepetitionTime();
		if (tmpRepetitionTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRepetitionTime.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpEchoTime = proxy.getEchoTime();
		if (tmpEchoTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpEchoTime.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpEchoNumbers = proxy.getEchoNumbers();
		if (tmpEchoNumbers == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpEchoNumbers.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpGantryDetector = proxy.getGantryDetector();
		if (tmpGantryDetector == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpGantryDetector.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpXrayTubeCurrent = proxy.getXrayTubeCurrent();
		if (tmpXrayTubeCurrent == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpXrayTubeCurrent.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImagePositionPt = proxy.getImagePositionPt();
		if (tmpImagePositionPt == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImagePositionPt.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpImageOrientPt = proxy.getImageOrientPt();
		if (tmpImageOrientPt == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageOrientPt.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpSliceLocation = proxy.getSliceLocation();
		if (tmpSliceLocation == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSliceLocation.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpPixelSpacing = proxy.getPixelSpacing();
		if (tmpPixelSpacing == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpPixelSpacing.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		// NRows and NColumns are the 34th and 35th values. With 512 and 256 the VALUES list
		// contains "...,512,256,..." at those positions.
		buff.append(proxy.getNRows());
		buff.append(",");
		
		buff.append(proxy.getNColumns());
		buff.append(",");
		
		Object tmpStoringAETitle = proxy.getStoringAETitle();
		if (tmpStoringAETitle == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpStoringAETitle.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		buff.append(proxy.getAccessTime());
		buff.append(",");
		
		Object tmpDeviceName = proxy.getDeviceName();
		if (tmpDeviceName == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpDeviceName.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpClusterStationID = proxy.getClusterStationID();
		if (tmpClusterStationID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpClusterStationID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpPhotometricI = proxy.getPhotometricI();
		if (tmpPhotometricI == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpPhotometricI.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		// BitsAlloc goes in bare onto a SMALLINT column. Where that type is 16 bits, a value above
		// 32767 built here is refused by the database, not by this method.
		buff.append(proxy.getBitsAlloc());
		buff.append(",");
		
		buff.append(proxy.getBitsStored());
		buff.append(",");
		
		buff.append(proxy.getPixelRep());
		buff.append(",");
		
		Object tmpWindowCenter = proxy.getWindowCenter();
		if (tmpWindowCenter == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpWindowCenter.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpWindowWidth = proxy.getWindowWidth();
		if (tmpWindowWidth == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpWindowWidth.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpLossyCompression = proxy.getLossyCompression();
		if (tmpLossyCompression == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLossyCompression.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpSeriesInstanceUID = proxy.getSeriesInstanceUID();
		if (tmpSeriesInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSeriesInstanceUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpOrigSOPInstanceUID = proxy.getOrigSOPInstanceUID();
		if (tmpOrigSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpOrigSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpObjectFile = proxy.getObjectFile();
		if (tmpObjectFile == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpObjectFile.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		// NumberOfFrames takes the quoted string branch, so a value of 3 is written as '3', not 3,
		// matching its VARCHAR(6) column.
		Object tmpNumberOfFrames = proxy.getNumberOfFrames();
		if (tmpNumberOfFrames == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpNumberOfFrames.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpRescaleIntercept = proxy.getRescaleIntercept();
		if (tmpRescaleIntercept == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRescaleIntercept.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpRescaleSlope = proxy.getRescaleSlope();
		if (tmpRescaleSlope == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRescaleSlope.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		// Flag fields are primitive ints, so they cannot be null. An inserted row therefore always
		// has a number in these columns, 0 if the proxy never received a value.
		buff.append(proxy.getCompressedImgFlg());
		buff.append(",");
		
		buff.append(proxy.getReconstImgFlg());
		buff.append(",");
		
		buff.append(proxy.getTelemedImageFlag());
		buff.append(",");
		
		buff.append(proxy.getArchRestoredFlag());
		buff.append(",");
		
		buff.append(proxy.getMigratedImgFlag());
		buff.append(",");
		
		Object tmpLLDeviceName = proxy.getLLDeviceName();
		if (tmpLLDeviceName == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLDeviceName.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpLLObjectFile = proxy.getLLObjectFile();
		if (tmpLLObjectFile == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLObjectFile.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		Object tmpLLSOPInstanceUID = proxy.getLLSOPInstanceUID();
		if (tmpLLSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
		buff.append(",");
		
		buff.append(proxy.getPixelPadding());
		buff.append(",");
		
		buff.append(proxy.getPixelPaddingFlag());
		buff.append(",");
		
		Object tmpImagerPixelSpacing = proxy.getImagerPixelSpacing();
		if (tmpImagerPixelSpacing == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImagerPixelSpacing.toString(), '\'', '\'')).append("'");
		}
		// The last value has no trailing comma. This closing parenthesis pairs with the one
		// getInsertFragment puts after ImagerPixelSpacing. A full result looks like "INSERT INTO
		// TorvodorImage (TorvodorImageUID,...,ImagerPixelSpacing) VALUES ('1.2',null,0,...,null)".
		buff.append(")");
		// The statement has no terminating semicolon, and tableName appears only once, right after
		// INSERT INTO.
		return buff.toString();
	}

	/**
	 * return an update statement for the specified persistent class.
	 * only modified columns are set; null string columns are written as the SQL literal null.
	 */
	public static final String getSetStatement(Demographic_TorvodorImage proxy, String tableName)
	{
		// Returns null, not an empty string, when nothing has changed. Callers must check before
		// executing the result.
		if (!proxy.getModified())
		{
			return null;
		}
		// tableName is placed unquoted after UPDATE, as in getInsertStatement. The WHERE clause
		// below always uses the column name TorvodorImageUID, whatever tableName is.
		StringBuffer buff = new StringBuffer("UPDATE ");
		// The padding after SET only adds whitespace before the first assignment.
		buff.append(tableName).append(" SET  ");
		// Records whether an assignment has been written yet, so every assignment after the first
		// is preceded by a comma.
		boolean fFirstValue = true;

		// Each block adds its column only when its fModified_ flag is set. String columns get the
		// same null-or-quoted rendering as in getInsertStatement, and numeric columns are written
		// bare. For example, with only ImageState ("DONE") and NRows (512) modified and key "1.2",
		// the result is "UPDATE t SET  ImageState='DONE',NRows=512 WHERE TorvodorImageUID='1.2' ".
		if (proxy.fModified_TorvodorImageUID_)
		{
			// This comma check repeats in every block. Commas are written before an assignment,
			// never after, so n modified columns give n minus 1 commas and none trails the last.
			if (!fFirstValue)
			{
				buff.append(",");
			}
			// Renaming the key: with an original key of 1.2 and a new key of 1.3, the output
			// contains "TorvodorImageUID='1.3'" in the SET list and "WHERE TorvodorImageUID='1.2'"
			// at the end.
			buff.append("TorvodorImageUID=");
		// The value is rendered exactly as in getInsertStatement, so a column reads the same
		// whether it was inserted or updated.
		Object tmpTorvodorImageUID = proxy.getTorvodorImageUID();
		if (tmpTorvodorImageUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpTorvodorImageUID.toString(), '\'', '\'')).append("'");
		}
			// Cleared only after a column has been written, so blocks whose flags are false never
			// cause a comma.
			fFirstValue=false;
		}

		if (proxy.fModified_SOPInstanceUID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("SOPInstanceUID=");
		Object tmpSOPInstanceUID = proxy.getSOPInstanceUID();
		if (tmpSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		// Numeric blocks append the getter's decimal text without quotes, for example ID=42. A
		// modified field is written even when its value is 0.
		if (proxy.fModified_ID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ID=");
		buff.append(proxy.getID());
			fFirstValue=false;
		}

		if (proxy.fModified_StationID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("StationID=");
		buff.append(proxy.getStationID());
			fFirstValue=false;
		}

		if (proxy.fModified_TorvodorStudyID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("TorvodorStudyID=");
		buff.append(proxy.getTorvodorStudyID());
			fFirstValue=false;
		}

		if (proxy.fModified_CompressionType_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("CompressionType=");
		Object tmpCompressionType = proxy.getCompressionType();
		if (tmpCompressionType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpCompressionType.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImageState_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageState=");
		Object tmpImageState = proxy.getImageState();
		if (tmpImageState == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageState.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_PixelOffset_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PixelOffset=");
		buff.append(proxy.getPixelOffset());
			fFirstValue=false;
		}

		if (proxy.fModified_CompressedSize_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("CompressedSize=");
		buff.append(proxy.getCompressedSize());
			fFirstValue=false;
		}

		if (proxy.fModified_DemographicSize_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("DemographicSize=");
		buff.append(proxy.getDemographicSize());
			fFirstValue=false;
		}

		if (proxy.fModified_Part10Size_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("Part10Size=");
		buff.append(proxy.getPart10Size());
			fFirstValue=false;
		}

		if (proxy.fModified_MaxPixel_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("MaxPixel=");
		buff.append(proxy.getMaxPixel());
			fFirstValue=false;
		}

		if (proxy.fModified_MinPixel_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("MinPixel=");
		buff.append(proxy.getMinPixel());
			fFirstValue=false;
		}

		if (proxy.fModified_MIMEType_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("MIMEType=");
		Object tmpMIMEType = proxy.getMIMEType();
		if (tmpMIMEType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpMIMEType.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_TorvodorImageID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("TorvodorImageID=");
		buff.append(proxy.getTorvodorImageID());
			fFirstValue=false;
		}

		if (proxy.fModified_DisplayOrient_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("DisplayOrient=");
		buff.append(proxy.getDisplayOrient());
			fFirstValue=false;
		}

		if (proxy.fModified_ImageType_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageType=");
		Object tmpImageType = proxy.getImageType();
		if (tmpImageType == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageType.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_SOPClassUID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("SOPClassUID=");
		Object tmpSOPClassUID = proxy.getSOPClassUID();
		if (tmpSOPClassUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSOPClassUID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ContrastBolus_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ContrastBolus=");
		Object tmpContrastBolus = proxy.getContrastBolus();
		if (tmpContrastBolus == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpContrastBolus.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImageNumber_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageNumber=");
		Object tmpImageNumber = proxy.getImageNumber();
		if (tmpImageNumber == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageNumber.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImageDate_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageDate=");
		Object tmpImageDate = proxy.getImageDate();
		if (tmpImageDate == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageDate.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImageTime_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageTime=");
		Object tmpImageTime = proxy.getImageTime();
		if (tmpImageTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageTime.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_SliceThickness_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("SliceThickness=");
		Object tmpSliceThickness = proxy.getSliceThickness();
		if (tmpSliceThickness == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSliceThickness.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_KVP_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("KVP=");
		Object tmpKVP = proxy.getKVP();
		if (tmpKVP == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpKVP.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_RepetitionTime_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("RepetitionTime=");
		Object tmpRepetitionTime = proxy.getRepetitionTime();
		if (tmpRepetitionTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRepetitionTime.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_EchoTime_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("EchoTime=");
		Object tmpEchoTime = proxy.getEchoTime();
		if (tmpEchoTime == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpEchoTime.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_EchoNumbers_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("EchoNumbers=");
		Object tmpEchoNumbers = proxy.getEchoNumbers();
		if (tmpEchoNumbers == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpEchoNumbers.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_GantryDetector_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("GantryDetector=");
		Object tmpGantryDetector = proxy.getGantryDetector();
		if (tmpGantryDetector == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpGantryDetector.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_XrayTubeCurrent_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("XrayTubeCurrent=");
		Object tmpXrayTubeCurrent = proxy.getXrayTubeCurrent();
		if (tmpXrayTubeCurrent == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpXrayTubeCurrent.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImagePositionPt_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImagePositionPt=");
		Object tmpImagePositionPt = proxy.getImagePositionPt();
		if (tmpImagePositionPt == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImagePositionPt.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ImageOrientPt_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImageOrientPt=");
		Object tmpImageOrientPt = proxy.getImageOrientPt();
		if (tmpImageOrientPt == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImageOrientPt.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_SliceLocation_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("SliceLocation=");
		Object tmpSliceLocation = proxy.getSliceLocation();
		if (tmpSliceLocation == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSliceLocation.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_PixelSpacing_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PixelSpacing=");
		Object tmpPixelSpacing = proxy.getPixelSpacing();
		if (tmpPixelSpacing == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpPixelSpacing.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_NRows_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("NRows=");
		buff.append(proxy.getNRows());
			fFirstValue=false;
		}

		if (proxy.fModified_NColumns_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("NColumns=");
		buff.append(proxy.getNColumns());
			fFirstValue=false;
		}

		if (proxy.fModified_StoringAETitle_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("StoringAETitle=");
		Object tmpStoringAETitle = proxy.getStoringAETitle();
		if (tmpStoringAETitle == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpStoringAETitle.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_AccessTime_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("AccessTime=");
		buff.append(proxy.getAccessTime());
			fFirstValue=false;
		}

		if (proxy.fModified_DeviceName_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("DeviceName=");
		Object tmpDeviceName = proxy.getDeviceName();
		if (tmpDeviceName == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpDeviceName.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ClusterStationID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ClusterStationID=");
		Object tmpClusterStationID = proxy.getClusterStationID();
		if (tmpClusterStationID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpClusterStationID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_PhotometricI_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PhotometricI=");
		Object tmpPhotometricI = proxy.getPhotometricI();
		if (tmpPhotometricI == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpPhotometricI.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_BitsAlloc_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("BitsAlloc=");
		buff.append(proxy.getBitsAlloc());
			fFirstValue=false;
		}

		if (proxy.fModified_BitsStored_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("BitsStored=");
		buff.append(proxy.getBitsStored());
			fFirstValue=false;
		}

		if (proxy.fModified_PixelRep_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PixelRep=");
		buff.append(proxy.getPixelRep());
			fFirstValue=false;
		}

		if (proxy.fModified_WindowCenter_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("WindowCenter=");
		Object tmpWindowCenter = proxy.getWindowCenter();
		if (tmpWindowCenter == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpWindowCenter.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_WindowWidth_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("WindowWidth=");
		Object tmpWindowWidth = proxy.getWindowWidth();
		if (tmpWindowWidth == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpWindowWidth.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_LossyCompression_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("LossyCompression=");
		Object tmpLossyCompression = proxy.getLossyCompression();
		if (tmpLossyCompression == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLossyCompression.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_SeriesInstanceUID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("SeriesInstanceUID=");
		Object tmpSeriesInstanceUID = proxy.getSeriesInstanceUID();
		if (tmpSeriesInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpSeriesInstanceUID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_OrigSOPInstanceUID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("OrigSOPInstanceUID=");
		Object tmpOrigSOPInstanceUID = proxy.getOrigSOPInstanceUID();
		if (tmpOrigSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpOrigSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_ObjectFile_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ObjectFile=");
		Object tmpObjectFile = proxy.getObjectFile();
		if (tmpObjectFile == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpObjectFile.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_NumberOfFrames_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("NumberOfFrames=");
		Object tmpNumberOfFrames = proxy.getNumberOfFrames();
		if (tmpNumberOfFrames == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpNumberOfFrames.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_RescaleIntercept_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("RescaleIntercept=");
		Object tmpRescaleIntercept = proxy.getRescaleIntercept();
		if (tmpRescaleIntercept == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRescaleIntercept.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_RescaleSlope_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("RescaleSlope=");
		Object tmpRescaleSlope = proxy.getRescaleSlope();
		if (tmpRescaleSlope == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpRescaleSlope.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		// Each block tests only its own fModified_ field, so which columns appear depends entirely
		// on which of those flags are true, not on the values themselves.
		if (proxy.fModified_CompressedImgFlg_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("CompressedImgFlg=");
		buff.append(proxy.getCompressedImgFlg());
			fFirstValue=false;
		}

		if (proxy.fModified_ReconstImgFlg_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ReconstImgFlg=");
		buff.append(proxy.getReconstImgFlg());
			fFirstValue=false;
		}

		if (proxy.fModified_TelemedImageFlag_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("TelemedImageFlag=");
		buff.append(proxy.getTelemedImageFlag());
			fFirstValue=false;
		}

		if (proxy.fModified_ArchRestoredFlag_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ArchRestoredFlag=");
		buff.append(proxy.getArchRestoredFlag());
			fFirstValue=false;
		}

		if (proxy.fModified_MigratedImgFlag_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("MigratedImgFlag=");
		buff.append(proxy.getMigratedImgFlag());
			fFirstValue=false;
		}

		if (proxy.fModified_LLDeviceName_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("LLDeviceName=");
		Object tmpLLDeviceName = proxy.getLLDeviceName();
		if (tmpLLDeviceName == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLDeviceName.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_LLObjectFile_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("LLObjectFile=");
		Object tmpLLObjectFile = proxy.getLLObjectFile();
		if (tmpLLObjectFile == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLObjectFile.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_LLSOPInstanceUID_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("LLSOPInstanceUID=");
		Object tmpLLSOPInstanceUID = proxy.getLLSOPInstanceUID();
		if (tmpLLSOPInstanceUID == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpLLSOPInstanceUID.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		if (proxy.fModified_PixelPadding_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PixelPadding=");
		buff.append(proxy.getPixelPadding());
			fFirstValue=false;
		}

		if (proxy.fModified_PixelPaddingFlag_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("PixelPaddingFlag=");
		buff.append(proxy.getPixelPaddingFlag());
			fFirstValue=false;
		}

		// The last assignment block. Because commas go before assignments, no comma is left
		// between the final assignment and the WHERE clause.
		if (proxy.fModified_ImagerPixelSpacing_)
		{
			if (!fFirstValue)
			{
				buff.append(",");
			}
			buff.append("ImagerPixelSpacing=");
		Object tmpImagerPixelSpacing = proxy.getImagerPixelSpacing();
		if (tmpImagerPixelSpacing == null)
		{
			buff.append("null");
		}
		else 
		{
			buff.append("'").append(StringUtils.escape(tmpImagerPixelSpacing.toString(), '\'', '\'')).append("'");
		}
			fFirstValue=false;
		}

		// The row is chosen by the key it had before TorvodorImageUID was changed, or by the key
		// the proxy holds when it was not, so a changed key updates the row the proxy was read from.
		buff.append(" WHERE ").append("TorvodorImageUID").append("=");
		// The key is quoted and escaped the same way as the string values in the SET list.
		buff.append("'").append(StringUtils.escape(proxy.fOriginal_TorvodorImageUID_ != null ? proxy.fOriginal_TorvodorImageUID_ : proxy.getTorvodorImageUID(), '\'', '\'')).append("'");
		// A trailing space follows the key, matching the example given for this method, and
		// nothing else is appended.
		buff.append(" ");
		// The only condition is the primary key, so with the primary key from getCreateTableStmt
		// the statement touches at most one row.
		return buff.toString();
	}

}
