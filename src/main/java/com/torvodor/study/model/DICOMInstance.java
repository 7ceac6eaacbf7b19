/*
 * Holds the identifying metadata of one DICOM object (UIDs, file locations, numbering, date and
 * time) that belongs to a Series. It is filled either from XML SAX attributes, through a static
 * table that maps attribute names to handlers, or from a DICOM data object proxy, and it writes
 * itself back as an XML element whose attribute names match that table. As a reference-counted
 * object it holds a grab on a DICOMDataObjectProxy, which it releases when the proxy is replaced
 * or when the instance is disposed. Proxy changes are pushed to the owning Series and announced
 * with a study event. Loading the class also registers the handlers and initializes the DICOM
 * library.
 */
package com.torvodor.study.model;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.XMLUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Every field is a string stored as given, except OrigSOPInstanceUID, where an empty string is
 * turned into null on every path that sets it. Accessors synchronize on the instance.
 */
public abstract class DICOMInstance extends ReferenceCounted implements Serializable
{
    /**
     * One handler exists per XML attribute name. Handlers keep no state, so the static map shares
     * a single instance per name. Each handler writes straight into a private field of the
     * instance it is given, bypassing the setters, and relies on the caller, setAttributes,
     * holding that instance's lock.
     */
    public abstract static class ValueHandler
    {
        public abstract void handleValue(DICOMInstance theImage, String theStringValue);
    }

    /**
     * The owner starts out null and can be attached later through the package-private setOwner.
     */
    public DICOMInstance()
    {
        this((Series)null);
    }

    /**
     * The owner stays null here. Attribute names that have no registered handler are ignored.
     */
    public DICOMInstance(Attributes theAttributes)
    {
        setAttributes(theAttributes);
    }

    public DICOMInstance(Series theOwner)
    {
        itsOwner = theOwner;
    }

    public synchronized final Series getOwner()
    {
        return itsOwner;
    }

    /**
     * This is package-private, so only classes in this model package, such as Series, can reassign
     * ownership.
     */
    synchronized final void setOwner(Series theOwner)
    {
        itsOwner = theOwner;
    }

    /**
     * A null argument does nothing. When an attribute name appears twice, the later value
     * overwrites the earlier one.
     */
    public synchronized void setAttributes(Attributes theAttributes)
    {
        if (theAttributes != null) {
            for (int anIndex = 0; anIndex < theAttributes.getLength(); anIndex++) {
                // SAX returns an empty local name when namespace processing is off, so the
                // qualified name is used instead. For example, an attribute ImageNumber="12"
                // resolves to the key "ImageNumber" and sets the image number to "12", while an
                // attribute named Foo is skipped.
                String aName = (theAttributes.getLocalName(anIndex).length() == 0) ? theAttributes.getQName(anIndex) : theAttributes.getLocalName(anIndex); // per JAXP doc if local is missing, use q
                ValueHandler aHandler = itsValueHandlers.get(aName);
                // Only bother to convert the value string if there is a defined handler
                if (aHandler != null) {
                    String aValue = theAttributes.getValue(anIndex);
                    aHandler.handleValue(this, aValue);
                }
            }
        }
    }

    public synchronized final String getMIMEType()
    {
        // A null type reads as "dcm". An empty string is returned unchanged. The field itself
        // stays null, so toXML still leaves the attribute out.
        return (itsMIMEType == null) ? "dcm" : itsMIMEType;
    }

    public synchronized final void setMIMEType(String theMIMEType)
    {
        itsMIMEType = theMIMEType;
    }

    public synchronized final String getObjectFile()
    {
        return itsObjectFile;
    }

    public synchronized final void setObjectFile(String theObjectFile)
    {
        itsObjectFile = theObjectFile;
    }

    public synchronized final String getSOPClassUID()
    {
        return itsSOPClassUID;
    }

    public synchronized final void setSOPClassUID(String theInstanceUID)
    {
        itsSOPClassUID = theInstanceUID;
    }

    public synchronized final String getOrigSOPInstanceUID()
    {
        return itsOrigSOPInstanceUID;
    }

    public synchronized final void setOrigSOPInstanceUID(String theOrigSOPInstanceUID)
    {
        // Storing empty as null keeps getServerIndependentSOPInstanceUID falling back to the
        // server's UID instead of returning "".
        if (theOrigSOPInstanceUID != null && theOrigSOPInstanceUID.length() == 0) {
            itsOrigSOPInstanceUID = null;
        } else {
            itsOrigSOPInstanceUID = theOrigSOPInstanceUID;
        }
    }

    public synchronized final String getSOPInstanceUID()
    {
        return itsSOPInstanceUID;
    }

    /**
     * This prefers the original UID when one exists. For example, with orig null and SOP "1.2.3"
     * it returns "1.2.3", and with orig "4.5" it returns "4.5".
     */
    public synchronized final String getServerIndependentSOPInstanceUID()
    {
        return (itsOrigSOPInstanceUID == null) ? itsSOPInstanceUID : itsOrigSOPInstanceUID;
    }

    public synchronized final void setSOPInstanceUID(String theInstanceUID)
    {
        itsSOPInstanceUID = theInstanceUID;
    }

    public synchronized final String getDeviceName()
    {
        return itsDeviceName;
    }

    public synchronized final void setDeviceName(String theDeviceName)
    {
        itsDeviceName = theDeviceName;
    }

    public synchronized final String getImageNumber()
    {
        return itsImageNumber;
    }

    /**
     * No setter exists for the image state. It is filled only from an XML attribute named
     * ImageState, and toXML never writes it back.
     */
    public synchronized final String getImageState()
    {
        return itsImageState;
    }


    public synchronized final void setImageNumber(String theImageNumber)
    {
        itsImageNumber = theImageNumber;
    }

    public synchronized final String getImageTime()
    {
        return itsImageTime;
    }

    public synchronized final void setImageTime(String theImageTime)
    {
        itsImageTime = theImageTime;
    }

    public synchronized final String getImageDate()
    {
        return itsImageDate;
    }

    public synchronized final void setImageDate(String theImageDate)
    {
        itsImageDate = theImageDate;
    }

    public synchronized final String getLLDeviceName()
    {
        return itsLLDeviceName;
    }

    public synchronized final void setLLDeviceName(String theDeviceName)
    {
        itsLLDeviceName = theDeviceName;
    }

    public synchronized final String getLLObjectFile()
    {
        return itsLLObjectFile;
    }

    public synchronized final void setLLObjectFile(String theObjectFile)
    {
        itsLLObjectFile = theObjectFile;
    }

    public synchronized final String getLLSOPInstanceUID()
    {
        return itsLLSOPInstanceUID;
    }

    public synchronized final void setLLSOPInstanceUID(String theInstanceUID)
    {
        itsLLSOPInstanceUID = theInstanceUID;
    }

    private static class SOPInstanceUIDValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsSOPInstanceUID = theStringValue;
        }
    }

    private static class SOPClassUIDValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsSOPClassUID = theStringValue;
        }
    }

    private static class ImageNumberValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsImageNumber = theStringValue;
        }
    }

    private static class ImageDateValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsImageDate = theStringValue;
        }
    }

    private static class ImageTimeValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsImageTime = theStringValue;
        }
    }

    private static class DeviceNameValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsDeviceName = theStringValue;
        }
    }

    private static class OrigSOPInstanceUIDValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            // This applies the same empty-to-null rule as setOrigSOPInstanceUID, so the XML path
            // and the setter path agree.
            if (theStringValue != null && theStringValue.length() == 0) {
                theImage.itsOrigSOPInstanceUID = null;
            } else {
                theImage.itsOrigSOPInstanceUID = theStringValue;
            }
        }
    }

    private static class ObjectFileValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsObjectFile = theStringValue;
        }
    }

    private static class MIMETypeValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsMIMEType = theStringValue;
        }
    }

    private static class LLDeviceNameValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsLLDeviceName = theStringValue;
        }
    }

    private static class LLObjectFileValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsLLObjectFile = theStringValue;
        }
    }

    private static class LLSOPInstanceUIDValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsLLSOPInstanceUID = theStringValue;
        }
    }

    private static class ImageStateValueHandler extends ValueHandler
    {
        @Override
        public void handleValue(DICOMInstance theImage, String theStringValue)
        {
            theImage.itsImageState = theStringValue;
        }
    }

    /**
     * The method is not synchronized as a whole, but each setter it calls is. Each tag is read on
     * its own, so a failure on one tag sets only that field to null and the rest are still read.
     * The LL fields and the image state are left untouched.
     */
    public void setAttributes(DICOMDataObjectProxy theDDO)
    {
        try {
            String aValue = theDDO.getString("SOPClassUID");
            setSOPClassUID(aValue);
        } catch(DICOMProxyException anException) {
            // A missing SOP class or instance UID prints a stack trace, whereas the tags read
            // below fail silently.
            anException.printStackTrace();
            setSOPClassUID(null);
        }
        try {
            String aValue = theDDO.getString("SOPInstanceUID");
            setSOPInstanceUID(aValue);
        } catch (DICOMProxyException anException) {
            anException.printStackTrace();
            setSOPInstanceUID(null);
        }
        try {
            // The original UID comes from a private tag under the creator "TORVODOR0". When the
            // tag is absent, the field is null and the server UID is used.
            String aValue = theDDO.getPrivateString("TORVODOR0", "OrigSOPInstUID");
            setOrigSOPInstanceUID(aValue);
        } catch (DICOMProxyException anException) {
            // Ignore since this indicates the SOP Instance UID should be used
            setOrigSOPInstanceUID(null);
        }
        try {
            String aValue = theDDO.getString("InstanceNumber");
            setImageNumber(aValue);
        } catch (DICOMProxyException anException) {
            setImageNumber(null);
        }
        try {
            String aValue = theDDO.getString("ContentDate");
            setImageDate(aValue);
        } catch (DICOMProxyException anException) {
            setImageDate(null);
        }
        try {
            String aValue = theDDO.getString("ContentTime");
            setImageTime(aValue);
        } catch (DICOMProxyException anException) {
            setImageTime(null);
        }
        // TODO: need to add handling the remaining instance level attributes that matter.
        // TODO: need to look at where the ObjectFile tag goes (private tag?  etc.) and the DeviceName
        setObjectFile(null);
        // ObjectFile, DeviceName and MIMEType are cleared on every call, so after a load from a
        // data object, getMIMEType reads "dcm" and toXML with elision leaves these three out.
        setDeviceName(null);
        setMIMEType(null);
    }

    public synchronized final DICOMDataObjectProxy getDICOMObject()
    {
        return itsDICOMObject;
    }

    /**
     * The reference count changes only when the new object differs from the held one, compared
     * null-safely with equals. In that case the new object is grabbed and the old one freed, so
     * this instance holds exactly one grab on whatever it references. The owner is read under the
     * lock, but the Series is called after the lock is released.
     */
    public void setDICOMObject(DICOMDataObjectProxy theObject)
    {
        Series anOwner;
        synchronized (this) {
            if (!Objects.equals(theObject, itsDICOMObject)) {
                if (theObject != null) {
                    theObject.grabInstance();
                }
                if (itsDICOMObject != null) {
                    itsDICOMObject.freeInstance();
                }
                itsDICOMObject = theObject;
            }
            anOwner = itsOwner;
        }
        if (anOwner != null) {
            if (theObject != null) {
                // The Series receives only non-null objects. Clearing to null does not reach the
                // Series through this call.
                anOwner.setDICOMObject(theObject);
            }
            // The event is sent whenever an owner exists, even when the object was unchanged or
            // was cleared to null.
            anOwner.fireStudyEventNotification(new StudyEvent(this, 2, this, null));
        }
    }

    /**
     * Forwards the event to the owning Series, if one has been set.
     */
    protected void fireStudyEventNotification(StudyEvent theEvent)
    {
        // The owner is copied under the lock and used outside it, so the Series call does not run
        // under this instance's monitor.
        Series anOwner;
        synchronized(this) {
            anOwner = itsOwner;
        }
        if (anOwner != null) {
            anOwner.fireStudyEventNotification(theEvent);
        }
    }

    public synchronized StringBuffer toXML(StringBuffer theBuffer)
    {
        // Elision is on here, so null and empty fields produce no attribute.
        return toXML(theBuffer, true);
    }

    /**
     * Attribute names match the keys in itsValueHandlers, so this output can be parsed back
     * through setAttributes(Attributes). ImageState is never written, so it
     * doesn't survive that round trip. With elision on, a null or empty field is left out entirely.
     */
    public synchronized StringBuffer toXML(StringBuffer theBuffer, boolean theElideNullAttributes)
    {
        // A null buffer is replaced by a new one. The buffer is returned, so a caller that passed
        // null gets the result and callers can chain.
        if (theBuffer == null) {
            theBuffer = new StringBuffer(800);
        }

        theBuffer.append("<DICOMInstance");
        // Each attribute follows the same rule: written when elision is off, otherwise only when
        // non-null and non-empty. For example, with SOPInstanceUID "1.2" and every other field
        // null, elision gives <DICOMInstance SOPInstanceUID="1.2"/> followed by a newline.
        if (!theElideNullAttributes || (itsSOPInstanceUID != null && itsSOPInstanceUID.length() != 0)) {
            theBuffer.append(" SOPInstanceUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsSOPInstanceUID));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsSOPClassUID != null && itsSOPClassUID.length() != 0)) {
            theBuffer.append(" SOPClassUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsSOPClassUID));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsOrigSOPInstanceUID != null && itsOrigSOPInstanceUID.length() != 0)) {
            theBuffer.append(" OrigSOPInstanceUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsOrigSOPInstanceUID));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsObjectFile != null && itsObjectFile.length() != 0)) {
            theBuffer.append(" ObjectFile=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsObjectFile));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsDeviceName != null && itsDeviceName.length() != 0)) {
            theBuffer.append(" DeviceName=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsDeviceName));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsImageNumber != null && itsImageNumber.length() != 0)) {
            theBuffer.append(" ImageNumber=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsImageNumber));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsImageDate != null && itsImageDate.length() != 0)) {
            theBuffer.append(" ImageDate=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsImageDate));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsImageTime != null && itsImageTime.length() != 0)) {
            theBuffer.append(" ImageTime=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsImageTime));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsMIMEType != null && itsMIMEType.length() != 0)) {
            theBuffer.append(" MIMEType=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsMIMEType));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsLLSOPInstanceUID != null && itsLLSOPInstanceUID.length() != 0)) {
            theBuffer.append(" LLSOPInstanceUID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsLLSOPInstanceUID));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsLLDeviceName != null && itsLLDeviceName.length() != 0)) {
            theBuffer.append(" LLDeviceName=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsLLDeviceName));
            theBuffer.append("\"");
        }
        if (!theElideNullAttributes || (itsLLObjectFile != null && itsLLObjectFile.length() != 0)) {
            theBuffer.append(" LLObjectFile=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsLLObjectFile));
            theBuffer.append("\"");
        }
        // The element is self-closing and newline-terminated, so successive instances can be
        // appended to one buffer.
        theBuffer.append("/>\n");

        return theBuffer;
    }

    protected synchronized void dispose()
    {
        // The call-chain check runs only when tracing is enabled. A failure is only logged, and
        // disposal still goes ahead.
        if (ReferenceCounted.itsReferenceCountTracing) {
            try {
                checkDisposeCallChainOK();
            } catch (RuntimeException anException) {
                itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. Likely an error to call dispose() directly", anException);
            }
        }
        // Clearing the object frees this instance's grab. Because dispose is synchronized, the
        // owner notification inside setDICOMObject runs with this instance's lock still held.
        setDICOMObject(null);
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder aBuffer = new StringBuilder(512);
        aBuffer.append("DICOMInstance=");
        // The base class text is added first, before the instance's own fields.
        aBuffer.append(super.toString());  // add in base class information
        aBuffer.append("\n[InstanceNumber     = "); aBuffer.append(getImageNumber());
        aBuffer.append("\nObject File      = "); aBuffer.append(getObjectFile());
        aBuffer.append("\nLL Object File   = "); aBuffer.append(getLLObjectFile());
        aBuffer.append("\nSOPInstanceUID   = "); aBuffer.append(getSOPInstanceUID());
        aBuffer.append("\nOrigSOPInstanceUID   = "); aBuffer.append(getOrigSOPInstanceUID());
        aBuffer.append("\nLLSOPInstanceUID   = "); aBuffer.append(getLLSOPInstanceUID());
        aBuffer.append("\n]");
        return aBuffer.toString();
    }

    public synchronized String toDisplayString()
    {
        StringBuilder aBuffer = new StringBuilder(512);
        Series aSeries = getOwner();
        // A missing owner yields an empty series number instead of a null-pointer failure.
        // getOwner re-enters the lock already held.
        aBuffer.append("\nSeriesNumber       = "); aBuffer.append((aSeries == null) ? "" : aSeries.getSeriesNumber());
        aBuffer.append("\nImageNumber        = "); aBuffer.append(getImageNumber());
        aBuffer.append("\nObject File        = "); aBuffer.append(getObjectFile());
        aBuffer.append("\nSOPInstanceUID     = "); aBuffer.append(getSOPInstanceUID());
        return aBuffer.toString();
    }

    /**
     * The map is filled once in the static initializer below and only read afterwards. Keys are
     * exact, case-sensitive attribute names, and they match the names toXML writes, except
     * ImageState, which is read but never written.
     */
    private static HashMap<String, ValueHandler> itsValueHandlers = new HashMap<String, ValueHandler>(32);
    static {
        itsValueHandlers.put("SOPInstanceUID", new SOPInstanceUIDValueHandler());
        itsValueHandlers.put("SOPClassUID", new SOPClassUIDValueHandler());
        itsValueHandlers.put("OrigSOPInstanceUID", new OrigSOPInstanceUIDValueHandler());
        itsValueHandlers.put("ObjectFile", new ObjectFileValueHandler());
        itsValueHandlers.put("DeviceName", new DeviceNameValueHandler());
        itsValueHandlers.put("ImageNumber", new ImageNumberValueHandler());
        itsValueHandlers.put("ImageDate", new ImageDateValueHandler());
        itsValueHandlers.put("ImageTime", new ImageTimeValueHandler());
        itsValueHandlers.put("MIMEType", new MIMETypeValueHandler());
        itsValueHandlers.put("LLSOPInstanceUID", new LLSOPInstanceUIDValueHandler());
        itsValueHandlers.put("LLObjectFile", new LLObjectFileValueHandler());
        itsValueHandlers.put("LLDeviceName", new LLDeviceNameValueHandler());
        itsValueHandlers.put("ImageState", new ImageStateValueHandler());
        // Initialize the DICOM library from the viewer jar path
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        if (aJarPath != null) {
            try {
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            } catch (DICOMProxyException anException) {
                anException.printStackTrace();
            }
        } else {
            System.out.println("StudyInfo static initializer: unable to perform DICOMLibProxy.initializeDICOMLib(String) due to null viewer jar path");
        }
    }

    private String itsSOPInstanceUID; // Server's SOP Instance UID
    private String itsSOPClassUID;
    /**
     * Every setter path maps an empty string here to null, so null means either absent or empty.
     */
    private String itsOrigSOPInstanceUID; // Null when absent or empty
    private String itsLLSOPInstanceUID;
    private String itsLLDeviceName;
    private String itsLLObjectFile;
    private String itsObjectFile;
    private String itsDeviceName;
    private String itsImageNumber;
    private String itsImageDate;
    private String itsImageTime;
    private String itsMIMEType;
    /**
     * Not transient, so default serialization writes the owning Series along with the instance.
     */
    protected Series itsOwner; // Reference to the Series that contains this instance
    /**
     * Transient, so default serialization leaves the proxy and its grab out; after reading, the
     * field is null unless a subclass restores it.
     */
    protected transient DICOMDataObjectProxy itsDICOMObject; // Reference to the actual DICOM data object
    private String itsImageState;
    /**
     * Kept fixed so that serialized forms stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = 3265513027545430277L;
    private static final Logger itsLogger = Logger.getLogger(DICOMInstance.class);
}
