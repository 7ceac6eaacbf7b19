/*
 * Converts one image record among its storage and exchange forms using hand-written per-field
 * code. The attribute readers come in two styles. The DOM and SAX2 paths share a static
 * name-to-handler map filled once at class load, while the SAX1 path compares interned names in a
 * fixed if-else chain. All of them skip unknown names and leave fields that are not named holding
 * whatever the proxy already had. The writers emit attribute text, child-element text, a matching
 * DTD and SQL strings built by concatenation. The update builder relies on per-field modified
 * flags kept in the proxy.
 */
package com.torvodor.proxy;

/**
 * Static helpers that move the ten Demographic_TorvodorImage fields between a JDBC row, DOM or SAX
 * attributes, XML text and SQL text. Each path lists the same ten names, so adding or renaming a
 * field means editing every list here.
 */
public class Demographic_TorvodorImage_GSPS_Helper
{
    /**
     * The code generator's special class to instantiate a Demographic_TorvodorImage object.
     */
    public static final Demographic_TorvodorImage makeProxyClass(
    java.sql.ResultSet rs)
        throws java.sql.SQLException
    {
        // Each column is read with getString by its label, so all ten labels must be present in
        // the row or the driver raises SQLException. An SQL NULL comes back as a Java null and is
        // stored as such.
        Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
        proxy.SOPInstanceUID = rs.getString("SOPInstanceUID");
        proxy.SOPClassUID = rs.getString("SOPClassUID");
        proxy.ImageNumber = rs.getString("ImageNumber");
        proxy.ImageDate = rs.getString("ImageDate");
        proxy.ImageTime = rs.getString("ImageTime");
        proxy.DeviceName = rs.getString("DeviceName");
        proxy.ObjectFile = rs.getString("ObjectFile");
        proxy.LLDeviceName = rs.getString("LLDeviceName");
        proxy.LLObjectFile = rs.getString("LLObjectFile");
        proxy.LLSOPInstanceUID = rs.getString("LLSOPInstanceUID");
        return proxy;
    }

    /**
     * Definition of an abstract value handler.
     */
    public static abstract class ValueHandler {
            /**
     * This method must be implemented by the handlers in the HashMap.
     */
    public abstract void handleValue(Demographic_TorvodorImage theProxy, String stringVal);

    }

    /**
     * Sets the SOPInstanceUID property in the Proxy object
     */
    public static class SOPInstanceUIDValueHandler
    extends ValueHandler {
        /**
         * Each handler is stateless and one shared instance per field sits in itsValueHandlers, so
         * this assignment is the whole effect; the string reference is copied as given, including
         * a null.
         */
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.SOPInstanceUID = stringVal;
        }
    }

    /**
     * Sets the SOPClassUID property in the Proxy object
     */
    public static class SOPClassUIDValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.SOPClassUID = stringVal;
        }
    }

    /**
     * Sets the ImageNumber property in the Proxy object
     */
    public static class ImageNumberValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.ImageNumber = stringVal;
        }
    }

    /**
     * Sets the ImageDate property in the Proxy object
     */
    public static class ImageDateValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.ImageDate = stringVal;
        }
    }

    /**
     * Sets the ImageTime property in the Proxy object
     */
    public static class ImageTimeValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.ImageTime = stringVal;
        }
    }

    /**
     * Sets the DeviceName property in the Proxy object
     */
    public static class DeviceNameValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.DeviceName = stringVal;
        }
    }

    /**
     * Sets the ObjectFile property in the Proxy object
     */
    public static class ObjectFileValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.ObjectFile = stringVal;
        }
    }

    /**
     * Sets the LLDeviceName property in the Proxy object
     */
    public static class LLDeviceNameValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.LLDeviceName = stringVal;
        }
    }

    /**
     * Sets the LLObjectFile property in the Proxy object
     */
    public static class LLObjectFileValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.LLObjectFile = stringVal;
        }
    }

    /**
     * Sets the LLSOPInstanceUID property in the Proxy object
     */
    public static class LLSOPInstanceUIDValueHandler
    extends ValueHandler {
        public void handleValue(Demographic_TorvodorImage theProxy, String stringVal) {
            theProxy.LLSOPInstanceUID = stringVal;
        }
    }

    /**
     * HashMap that contains a reference to the corresponding method that will
     * handle the value.
     */
    private static java.util.HashMap itsValueHandlers = new java.util.HashMap(63);

    /**
     *Initializes the HashMap during class load.
     */
    static
    {
        // Keys must match attribute names exactly and case-sensitively, since both
        // initializeProxyObject methods use HashMap.get. A name left out here would be silently
        // skipped by those readers while still being handled by the SAX1 chain, so this list and
        // that chain must name the same ten fields.
        itsValueHandlers.put("SOPInstanceUID",new SOPInstanceUIDValueHandler());
        itsValueHandlers.put("SOPClassUID",new SOPClassUIDValueHandler());
        itsValueHandlers.put("ImageNumber",new ImageNumberValueHandler());
        itsValueHandlers.put("ImageDate",new ImageDateValueHandler());
        itsValueHandlers.put("ImageTime",new ImageTimeValueHandler());
        itsValueHandlers.put("DeviceName",new DeviceNameValueHandler());
        itsValueHandlers.put("ObjectFile",new ObjectFileValueHandler());
        itsValueHandlers.put("LLDeviceName",new LLDeviceNameValueHandler());
        itsValueHandlers.put("LLObjectFile",new LLObjectFileValueHandler());
        itsValueHandlers.put("LLSOPInstanceUID",new LLSOPInstanceUIDValueHandler());
    }  // end static

    /**
     * The code generator's special class to instantiate a Demographic_TorvodorImage object.
     */
    public static Demographic_TorvodorImage makeProxyClass(
    org.w3c.dom.Element el)
    {
        // A fresh proxy starts from the class's default field values, and only attributes present
        // on the element are then set.
        Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
        return initializeProxyObject(el,proxy);
    }  // end makeProxyClass


    /**
     * Initializes the proxy object
     */
    public static Demographic_TorvodorImage initializeProxyObject(
    org.w3c.dom.Element el,
    Demographic_TorvodorImage proxy)
    {
        // XML forbids duplicate attribute names on one element, so the order in which this map
        // yields its nodes does not change the result.
        org.w3c.dom.NamedNodeMap map = el.getAttributes();
        org.w3c.dom.Node node = null;
        for (int index=0; index < map.getLength(); index++)
        {
            node = map.item(index);
            // getNodeName gives the qualified name, so a prefixed attribute such as p:ImageDate
            // does not match the key ImageDate and is dropped.
            String aName = node.getNodeName();
            // The raw HashMap returns Object, hence the cast; an unregistered name yields null,
            // which the next test catches.
            ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
            if (aHandler !=null) // if not found just ignore
            {
                String aValue = node.getNodeValue();
                // For an attribute node getNodeValue is the parsed text, with entity references
                // already resolved by the parser, so no unescaping happens here.
                aHandler.handleValue(proxy,aValue);
            }
        } // end for
        // The proxy passed in is the one returned, which lets a caller refresh an existing object:
        // fields named on the element are overwritten and the rest keep their old values.
        return proxy;
    } // end InitializeProxyObject



    /**
     * The code generator's special class to instantiate a Demographic_TorvodorImage object.
     */
    public static final Demographic_TorvodorImage makeProxyClass(org.xml.sax.AttributeList
    attrs)
    {
        // Uses the older SAX1 AttributeList, which has no namespace split, so getName is the full
        // name as written in the document.
        Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
        for(int index=0; index < attrs.getLength(); index++)
        {
            // intern returns the canonical instance of the name's text, and Java string literals
            // are interned as well. The == tests below therefore compare references yet still
            // match equal text; for example, a parsed ImageTime is the same object as the literal
            // "ImageTime".
            String name = attrs.getName(index).intern();
            String stringVal = attrs.getValue(index);
            // Names are tested in a fixed order and the first match wins. A name that matches none
            // of the ten falls through every branch and is ignored. Should a name repeat, the
            // later value overwrites the earlier one.
            if ("SOPInstanceUID" == name)
            {
                proxy.SOPInstanceUID = stringVal;
            }
            else if ("SOPClassUID" == name)
            {
                proxy.SOPClassUID = stringVal;
            }
            else if ("ImageNumber" == name)
            {
                proxy.ImageNumber = stringVal;
            }
            else if ("ImageDate" == name)
            {
                proxy.ImageDate = stringVal;
            }
            else if ("ImageTime" == name)
            {
                proxy.ImageTime = stringVal;
            }
            else if ("DeviceName" == name)
            {
                proxy.DeviceName = stringVal;
            }
            else if ("ObjectFile" == name)
            {
                proxy.ObjectFile = stringVal;
            }
            else if ("LLDeviceName" == name)
            {
                proxy.LLDeviceName = stringVal;
            }
            else if ("LLObjectFile" == name)
            {
                proxy.LLObjectFile = stringVal;
            }
            else if ("LLSOPInstanceUID" == name)
            {
                proxy.LLSOPInstanceUID = stringVal;
            }
        } // end for
        return proxy;
    } // end makeProxyClass

    /**
     * Return string representing this object in XML
     */
    public static final String getElementXML( Demographic_TorvodorImage pc )
    {
        StringBuffer buff = new StringBuffer();
        // Produces one empty element, for example "\n<Demographic_TorvodorImage SOPInstanceUID=\"…\"
        // … LLSOPInstanceUID=\"…\"/>". All ten attributes are always written.
        buff.append("\n<Demographic_TorvodorImage");
        // The attribute text is appended straight into buff, so nothing else may be written
        // between the element name and the closing '/>'.
        getProxyXMLAttributes(pc,buff);
        buff.append("/>");
        return buff.toString();
    }


    /**
     * Helper method that actually generates XML
     */
    public static final void getProxyXMLAttributes( Demographic_TorvodorImage pc,
    StringBuffer buff )
    {

        // Every attribute begins with a space, so the output can follow the element name or an
        // earlier attribute directly. The order appended here is fixed and matches the ATTLIST
        // order in getElementDTD.
        buff.append(" SOPInstanceUID=\"");
        // Each value is read through its getter, not the field, and run through escapeXMLChars
        // before being placed between the double quotes.
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getSOPInstanceUID() ));
        buff.append("\"");
        buff.append(" SOPClassUID=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getSOPClassUID() ));
        buff.append("\"");
        buff.append(" ImageNumber=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageNumber() ));
        buff.append("\"");
        buff.append(" ImageDate=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageDate() ));
        buff.append("\"");
        buff.append(" ImageTime=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageTime() ));
        buff.append("\"");
        buff.append(" DeviceName=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getDeviceName() ));
        buff.append("\"");
        buff.append(" ObjectFile=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getObjectFile() ));
        buff.append("\"");
        buff.append(" LLDeviceName=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLDeviceName() ));
        buff.append("\"");
        buff.append(" LLObjectFile=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLObjectFile() ));
        buff.append("\"");
        buff.append(" LLSOPInstanceUID=\"");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLSOPInstanceUID() ));
        buff.append("\"");

    } // end getProxyXMLAttributes

    /**
     * Produces the ten fields as child elements rather than attributes, one per line, with no
     * enclosing element, so the caller must supply the parent tag. For example, the date becomes a
     * line break, a tab and a space followed by <ImageDate>value</ImageDate>.
     */
    public static final String getXML(Demographic_TorvodorImage pc)
    {
        StringBuffer buff = new StringBuffer();
        buff.append("\n\t <SOPInstanceUID>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getSOPInstanceUID() ));
        buff.append("</SOPInstanceUID>");

        buff.append("\n\t <SOPClassUID>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getSOPClassUID() ));
        buff.append("</SOPClassUID>");

        buff.append("\n\t <ImageNumber>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageNumber() ));
        buff.append("</ImageNumber>");

        buff.append("\n\t <ImageDate>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageDate() ));
        buff.append("</ImageDate>");

        buff.append("\n\t <ImageTime>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getImageTime() ));
        buff.append("</ImageTime>");

        buff.append("\n\t <DeviceName>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getDeviceName() ));
        buff.append("</DeviceName>");

        buff.append("\n\t <ObjectFile>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getObjectFile() ));
        buff.append("</ObjectFile>");

        buff.append("\n\t <LLDeviceName>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLDeviceName() ));
        buff.append("</LLDeviceName>");

        buff.append("\n\t <LLObjectFile>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLObjectFile() ));
        buff.append("</LLObjectFile>");

        buff.append("\n\t <LLSOPInstanceUID>");
        buff.append(com.torvodor.util.NameFormatUtilities.escapeXMLChars(pc.getLLSOPInstanceUID() ));
        buff.append("</LLSOPInstanceUID>");

        // Element order matches getProxyXMLAttributes, but getElementDTD declares only the
        // attribute form, so this child-element output is not described by that DTD.
        return buff.toString();
    }

    /**
     * Initialization from SAX attributes
     */
    public static final Demographic_TorvodorImage makeProxyClass(
    org.xml.sax.Attributes attrs)
    {
        Demographic_TorvodorImage proxy = new Demographic_TorvodorImage();
        // Shares the handler lookup with the DOM path, so both accept exactly the names registered
        // in the static block.
        return initializeProxyObject(attrs,proxy);
    }  // end makeProxyClass

    /**
     * Initialization from SAX attributes.
     * Uses another method to interpret the attribute values
     */
    public static final Demographic_TorvodorImage initializeProxyObject(
    org.xml.sax.Attributes attrs,
    Demographic_TorvodorImage proxy
    )
    {
        // Uses the SAX2 Attributes interface, where a name may be split into a namespace URI and a
        // local part.
        for (int index=0; index < attrs.getLength() ; index++)
        {
            // The fallback below covers parsers that are not namespace-aware. In that case the
            // qualified name, for example p:ImageDate, is looked up instead and misses its key
            // whenever it carries a prefix.
            String aName = attrs.getLocalName(index);
            if (aName.length() == 0)
            { // no local name given, fall back to the qualified name
                aName =attrs.getQName(index);
            } // end if
            // The lookup is exact and case-sensitive against the same keys as the DOM path, so a
            // name the map lacks leaves the proxy unchanged.
            ValueHandler aHandler = (ValueHandler) itsValueHandlers.get(aName);
            if (aHandler !=null) // if not found just ignore
            {
                String aValue = attrs.getValue(index);
                aHandler.handleValue(proxy,aValue);
            }
        } // end for
        return proxy;
    } // end InitializeProxyObject

    /**
     * Proxy class DTD
     */

    public static final String getElementDTD()
    {
        // Built fresh on each call. The text opens with two line breaks so it can be appended
        // after other declarations.
        StringBuffer buff = new StringBuffer();
        // EMPTY matches the self-closing element that getElementXML writes, where every value is
        // carried in an attribute.
        buff.append("\n\n<!ELEMENT Demographic_TorvodorImage EMPTY>");
        buff.append("\n<!ATTLIST Demographic_TorvodorImage");
        // Every attribute is CDATA and #IMPLIED, so any of them may be absent, in line with the
        // readers leaving missing fields unset.
        buff.append("\n\t SOPInstanceUID CDATA #IMPLIED");
        buff.append("\n\t SOPClassUID CDATA #IMPLIED");
        buff.append("\n\t ImageNumber CDATA #IMPLIED");
        buff.append("\n\t ImageDate CDATA #IMPLIED");
        buff.append("\n\t ImageTime CDATA #IMPLIED");
        buff.append("\n\t DeviceName CDATA #IMPLIED");
        buff.append("\n\t ObjectFile CDATA #IMPLIED");
        buff.append("\n\t LLDeviceName CDATA #IMPLIED");
        buff.append("\n\t LLObjectFile CDATA #IMPLIED");
        buff.append("\n\t LLSOPInstanceUID CDATA #IMPLIED");
        buff.append(">");
        return buff.toString();
    }

    /**
     * Helper methods used to create database statements
     */

    public static final String getQueryFragment()
    {
        // The leading and trailing spaces let this be joined directly between SELECT and FROM.
        // Columns are qualified with TorvodorImage, so the query must use that name or alias.
        // makeProxyClass(ResultSet) reads them back by their bare names.
        return " TorvodorImage.SOPInstanceUID,TorvodorImage.SOPClassUID,TorvodorImage.ImageNumber,TorvodorImage.ImageDate,TorvodorImage.ImageTime,TorvodorImage.DeviceName,TorvodorImage.ObjectFile,TorvodorImage.LLDeviceName,TorvodorImage.LLObjectFile,TorvodorImage.LLSOPInstanceUID ";
    } // end getQueryFragment

    /**
     * Gives the parenthesised column list that getInsertStatement places before VALUES. Its order
     * must match the order in which that method appends the ten values, so the two change
     * together. Other table columns are not named, so an insert through this list does not set
     * them.
     */
    public static final String getInsertFragment()
    {

        return "(SOPInstanceUID,SOPClassUID,ImageNumber,ImageDate,ImageTime,DeviceName,ObjectFile,LLDeviceName,LLObjectFile,LLSOPInstanceUID)";

    } // end getInsertFragment

    /**
     * Get tablename used by this class
     */
    public static final String getTableAlias()
    {
        // The same table name is hard-coded in getQueryFragment, getCreateTableStmt,
        // getDropTableStmt and getDeleteStmt, so renaming the table means editing each of them.
        return "TorvodorImage";
    }


    /**
     * Get create table statement used for this proxy object
     */
    public static final String getCreateTableStmt()
    {
        // The table holds many more columns than the ten this helper reads and writes, and its
        // primary key TorvodorImageUID is not one of those ten. The sizes declared here bound what
        // inserts and updates can store; for example, the UID columns are VARCHAR(64) and
        // ImageDate is VARCHAR(10).
        return "CREATE TABLE TorvodorImage (TorvodorImageUID VARCHAR(64)  NOT NULL ,SOPInstanceUID VARCHAR(64) ,ID  INTEGER ,StationID  INTEGER ,TorvodorStudyID  INTEGER ,CompressionType VARCHAR(8) ,ImageState VARCHAR(8) ,PixelOffset  INTEGER ,CompressedSize  INTEGER ,DemographicSize  INTEGER ,Part10Size  INTEGER ,MaxPixel  INTEGER ,MinPixel  INTEGER ,MIMEType VARCHAR(8) ,TorvodorImageID  INTEGER ,DisplayOrient  INTEGER ,ImageType VARCHAR(254) ,SOPClassUID VARCHAR(64) ,ContrastBolus VARCHAR(64) ,ImageNumber VARCHAR(12) ,ImageDate VARCHAR(10) ,ImageTime VARCHAR(16) ,SliceThickness VARCHAR(16) ,KVP VARCHAR(16) ,RepetitionTime VARCHAR(16) ,EchoTime VARCHAR(16) ,EchoNumbers VARCHAR(254) ,GantryDetector VARCHAR(16) ,XrayTubeCurrent VARCHAR(12) ,ImagePositionPt VARCHAR(50) ,ImageOrientPt VARCHAR(101) ,SliceLocation VARCHAR(16) ,PixelSpacing VARCHAR(33) ,NRows  SMALLINT ,NColumns  SMALLINT ,StoringAETitle VARCHAR(16) ,AccessTime  INTEGER ,DeviceName VARCHAR(254) ,ClusterStationID VARCHAR(16) ,PhotometricI VARCHAR(16) ,BitsAlloc  SMALLINT ,BitsStored  SMALLINT ,PixelRep  SMALLINT ,WindowCenter VARCHAR(254) ,WindowWidth VARCHAR(254) ,LossyCompression VARCHAR(16) ,SeriesInstanceUID VARCHAR(64) ,OrigSOPInstanceUID VARCHAR(64) ,ObjectFile VARCHAR(254) ,NumberOfFrames VARCHAR(6) ,RescaleIntercept VARCHAR(16) ,RescaleSlope VARCHAR(16) ,CompressedImgFlg  SMALLINT ,ReconstImgFlg  SMALLINT ,TelemedImageFlag  SMALLINT ,ArchRestoredFlag  SMALLINT ,MigratedImgFlag  SMALLINT ,LLDeviceName VARCHAR(254) ,LLObjectFile VARCHAR(254) ,LLSOPInstanceUID VARCHAR(64) ,PixelPadding  INTEGER ,PixelPaddingFlag  SMALLINT ,ImagerPixelSpacing VARCHAR(33) , CONSTRAINT TorvodorImage_1 PRIMARY KEY(TorvodorImageUID)) ";
    }

    /**
     * Index statements; this proxy has none.
     */
    protected static String[] aCreateIndexStmts = null;


    /**
     * Get index statements
     */
    public static final String[] getIndexStmts()
    {
        // Returns the field as it stands, which is null here, so callers get null rather than an
        // empty array and must test for it before iterating.
        return aCreateIndexStmts;
    }


    /**
     * Drop table statement used for this proxy object
     */
    public static final String getDropTableStmt()
    {
        return "DROP TABLE TorvodorImage";
    }


    /**
     * Deletes all rows from the table. Keeps table defn. intact
     */
    public static final String getDeleteStmt()
    {
        return "DELETE FROM  TorvodorImage";
    }


    /**
     * Insert Statement used for this proxy
     */
    public static final String getInsertStatement(
    Demographic_TorvodorImage proxy,
    String tableName)
    {

        // tableName is appended as given, so the target may differ from getTableAlias, while the
        // column list always comes from getInsertFragment.
        StringBuffer buff = new StringBuffer("INSERT INTO ");
        buff.append(tableName);
        buff.append(" ");
        buff.append(getInsertFragment());
        buff.append(" VALUES (");
        // Each value is read through its getter as an Object and turned into text with toString. A
        // null becomes the bare word null, giving SQL NULL, while any other value becomes a quoted
        // string literal. For example, a null ImageDate followed by a set ImageTime yields
        // ...,null,'…',... in that stretch of the VALUES list.
        Object tmpSOPInstanceUID = proxy.getSOPInstanceUID();
        if (tmpSOPInstanceUID == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            // escape receives the single quote as both of its character arguments. The quotes
            // appended around its result are what make the value a string literal.
            buff.append(com.torvodor.util.StringUtils.escape(tmpSOPInstanceUID.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        // A comma follows every value except the last, so exactly ten values line up with the ten
        // columns of the insert fragment. Adding a field means adding one block here and one name
        // in the fragment, each in the same position.
        buff.append(",");

        Object tmpSOPClassUID = proxy.getSOPClassUID();
        if (tmpSOPClassUID == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpSOPClassUID.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpImageNumber = proxy.getImageNumber();
        if (tmpImageNumber == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpImageNumber.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpImageDate = proxy.getImageDate();
        if (tmpImageDate == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpImageDate.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpImageTime = proxy.getImageTime();
        if (tmpImageTime == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpImageTime.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpDeviceName = proxy.getDeviceName();
        if (tmpDeviceName == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpDeviceName.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpObjectFile = proxy.getObjectFile();
        if (tmpObjectFile == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpObjectFile.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpLLDeviceName = proxy.getLLDeviceName();
        if (tmpLLDeviceName == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpLLDeviceName.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpLLObjectFile = proxy.getLLObjectFile();
        if (tmpLLObjectFile == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpLLObjectFile.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        buff.append(",");

        Object tmpLLSOPInstanceUID = proxy.getLLSOPInstanceUID();
        if (tmpLLSOPInstanceUID == null)
        {
            buff.append("null");
        } // end if
        else
        {
            buff.append("'");
            buff.append(com.torvodor.util.StringUtils.escape(tmpLLSOPInstanceUID.toString() ,'\'', '\''));
            buff.append("'");
        } // end else

        // Closes the VALUES list. No statement terminator is added, so callers execute or extend
        // the text as it is.
        buff.append(")");

        return buff.toString();
    } // end getInsertStatement

    /**
     * Update statement used for this proxy
     */
    public static final String getSetStatement(
    Demographic_TorvodorImage proxy,
    String tableName)
    {
        // getModified is checked first. When it is false no statement is built and null is
        // returned, so callers must treat null as nothing to update rather than run it.
        if (!proxy.getModified()) return null;
        StringBuffer buff = new StringBuffer("UPDATE ");
        buff.append(tableName);
        buff.append(" SET  ");
        // fFirstValue puts a comma before every assignment except the first, whichever flags are
        // set. For example, with only ImageDate and DeviceName flagged the text reads UPDATE t SET
        // ImageDate='…',DeviceName='…' WHERE followed by two spaces.
        boolean fFirstValue = true;

        // Only fields whose modified flag is set are written, so unflagged columns keep their
        // stored values. The flags are read directly from the proxy's fields and are not cleared
        // by this method.
        if (proxy.fModified_SOPInstanceUID_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("SOPInstanceUID=");
            Object tmpSOPInstanceUID = proxy.getSOPInstanceUID();

            // As in the insert, a null value writes SQL NULL, which clears the column rather than
            // leaving it out of the update.
            if (tmpSOPInstanceUID == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpSOPInstanceUID.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_SOPClassUID_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("SOPClassUID=");
            Object tmpSOPClassUID = proxy.getSOPClassUID();

            if (tmpSOPClassUID == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpSOPClassUID.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_ImageNumber_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("ImageNumber=");
            Object tmpImageNumber = proxy.getImageNumber();

            if (tmpImageNumber == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpImageNumber.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_ImageDate_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("ImageDate=");
            Object tmpImageDate = proxy.getImageDate();

            if (tmpImageDate == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpImageDate.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_ImageTime_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("ImageTime=");
            Object tmpImageTime = proxy.getImageTime();

            if (tmpImageTime == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpImageTime.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_DeviceName_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("DeviceName=");
            Object tmpDeviceName = proxy.getDeviceName();

            if (tmpDeviceName == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpDeviceName.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_ObjectFile_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("ObjectFile=");
            Object tmpObjectFile = proxy.getObjectFile();

            if (tmpObjectFile == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpObjectFile.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_LLDeviceName_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("LLDeviceName=");
            Object tmpLLDeviceName = proxy.getLLDeviceName();

            if (tmpLLDeviceName == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpLLDeviceName.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        if(proxy.fModified_LLObjectFile_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("LLObjectFile=");
            Object tmpLLObjectFile = proxy.getLLObjectFile();

            if (tmpLLObjectFile == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpLLObjectFile.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        // The order of these blocks fixes the order of the assignments in the output. Here it
        // matches the insert column order, but the database does not require that.
        if(proxy.fModified_LLSOPInstanceUID_)
        {
            if (!fFirstValue) buff.append(",");
            buff.append("LLSOPInstanceUID=");
            Object tmpLLSOPInstanceUID = proxy.getLLSOPInstanceUID();

            if (tmpLLSOPInstanceUID == null)
            {
                buff.append("null");
            } // end if
            else
            {
                buff.append("'");
                buff.append(com.torvodor.util.StringUtils.escape(tmpLLSOPInstanceUID.toString() ,'\'', '\''));
                buff.append("'");
            } // end else

            fFirstValue = false;
        } // end if

        // The text ends after WHERE with no condition, so a row condition has to be appended
        // before the statement is run; without one it is not valid SQL.
        buff.append(" WHERE ");
        buff.append(" ");
        return buff.toString();
    } // end getSetStatement


} // end class Demographic_TorvodorImage_GSPS_Helper
