package com.torvodor.study.model;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Instances of this class represent the information corresponding to a patient
 * in a database.  This class represents the basic information common to patients
 * in the DICOM meta-model.  Thus we can take the common elements and structure
 * the classes so they can be extended and specialised.
 */
public class Patient extends ReferenceCounted implements Serializable
{
    /**
     * Creates a new <tt>Patient</tt> instance with no attribute values
     * set.  Specified values will need to be subsequently set.
     */
    public Patient()
    {
    }

    /**
     * Creates a new <tt>Patient</tt> instance with the specified attribute
     * values.
     *
     * @param theAttributes the <tt>Attributes</tt> instance representing
     * the attributes obtained from a XML source.
     */
    public Patient(Attributes theAttributes)
    {
        // setAttributes is final, so calling it from a constructor cannot reach a subclass
        // override that runs before the subclass fields are set.
        setAttributes(theAttributes);
    }

    /**
     * Creates a new Patient instance with the specified owner object.
     *
     * @param theOwner the {@link StudyInfo} instance representing the
     * owner object.
     */
    public Patient(StudyInfo theOwner)
    {
        itsOwner = theOwner;
    }

    /**
     * Returns the {@link StudyInfo} that owns this <tt>Patient</tt>
     * instance.
     *
     * @return the {@link StudyInfo} that owns this <tt>Patient</tt>
     * instance.
     */
    public synchronized StudyInfo getOwner()
    {
        return itsOwner;
    }

    /**
     * Sets the {@link StudyInfo} that owns this <tt>Patient</tt>
     * instance.
     *
     * @param theOwner the {@link StudyInfo} that owns this
     * <tt>Patient</tt> instance.
     */
    public synchronized void setOwner(StudyInfo theOwner)
    {
        itsOwner = theOwner;
    }

    /**
     * This is the attribute setter - a bulk setter for the attributes.  The
     * attributes are in the form of an {@link Attributes} instance.
     *
     * @param theAttributes a <tt>Attributes</tt> instance holding the
     * attributes as key, value pairs.
     */
    public final synchronized void setAttributes(Attributes theAttributes)
    {
        // Names not in the handler map are skipped without error. If a name appears twice, the
        // later value wins.
        for(int anIndex = 0; anIndex < theAttributes.getLength(); ++anIndex)
        {
            // The local name is empty when the parser does not process namespaces, so the
            // qualified name is used instead.
            String aName = (theAttributes.getLocalName(anIndex).length() == 0) ?
                    theAttributes.getQName(anIndex) : theAttributes.getLocalName(anIndex);
            ValueHandler aHandler = itsValueHandlers.get(aName);
            if(aHandler != null)
            {
                String aValue = theAttributes.getValue(anIndex);
                // Handlers write the fields directly rather than through the setters. The lock is
                // already held by this method.
                aHandler.handleValue(this, aValue);
            }
        }
    }

    /**
     * This returns the live shared map, so any change to it affects every Patient loaded
     * afterwards.
     */
    public static final synchronized HashMap<String, ValueHandler> getItsValueHandlers()
    {
        return itsValueHandlers;
    }

    /**
     * The replacement map is used by every later setAttributes call on every Patient.
     */
    public static final synchronized void setItsValueHandlers(HashMap<String, ValueHandler> theItsValueHandlers)
    {
        itsValueHandlers = theItsValueHandlers;
    }

    /**
     * Returns the date on which this <tt>Patient</tt> instance was accessed.
     *
     * @return the date on which this <tt>Patient</tt> instance was accessed.
     */
    public final synchronized Date getAccessDate()
    {
        return itsAccessDate;
    }

    /**
     * Sets the date on which this <tt>Patient</tt> instance was accessed.
     *
     * @param theAccessDate the date on which this <tt>Patient</tt> instance
     * was accessed.
     */
    public final synchronized void setAccessDate(Date theAccessDate)
    {
        itsAccessDate = theAccessDate;
    }

    /**
     * Returns the date on which this <tt>Patient</tt> instance was
     * created.
     *
     * @return the date on which this <tt>Patient</tt> instance was
     * created.
     */
    public final synchronized Date getCreationDate()
    {
        return itsCreationDate;
    }

    /**
     * Sets the date on which this <tt>Patient</tt> instance was
     * created.
     *
     * @param theCreationDate the date on which this <tt>Patient</tt>
     * instance was created.
     */
    public final synchronized void setCreationDate(Date theCreationDate)
    {
        itsCreationDate = theCreationDate;
    }

    /**
     * Returns the display name for this <tt>Patient</tt> instance
     * which is formed from the full name.
     *
     * @return the display name for this <tt>Patient</tt> instance
     * which is formed from the full name.
     */
    public final synchronized String getDisplayName()
    {
        return itsDisplayName;
    }

    /**
     * Sets the display name for this <tt>Patient</tt> instance
     * which is formed from the full name.
     *
     * @param theDisplayName the display name for this <tt>Patient</tt>
     * instance which is formed from the full name.
     */
    public final synchronized void setDisplayName(String theDisplayName)
    {
        itsDisplayName = theDisplayName;
    }

    /**
     * Returns the ID assigned to this <tt>Patient</tt> instance.
     *
     * @return the ID assigned to this <tt>Patient</tt> instance.
     */
    public final synchronized int getID()
    {
        return itsID;
    }

    /**
     * Sets the ID assigned to this <tt>Patient</tt> instance.
     *
     * @param theId the ID assigned to this <tt>Patient</tt> instance.
     */
    public final synchronized void setID(int theId)
    {
        itsID = theId;
    }

    /**
     * Returns the date on which this <tt>Patient</tt> instance was
     * modified.
     *
     * @return the date on which this <tt>Patient</tt> instance was
     * modified.
     */
    public final synchronized Date getModifiedDate()
    {
        return itsModifiedDate;
    }

    /**
     * Sets the date on which this <tt>Patient</tt> instance was
     * modified.
     *
     * @param theModifiedDate the date on which this <tt>Patient</tt>
     * instance was modified.
     */
    public final synchronized void setModifiedDate(Date theModifiedDate)
    {
        itsModifiedDate = theModifiedDate;
    }

    /**
     * Returns the normalised ID assigned to this
     * <tt>Patient</tt> instance.
     *
     * @return the normalised ID assigned to this
     * <tt>Patient</tt> instance.
     */
    public final synchronized String getNormPatientID()
    {
        return itsNormPatientID;
    }

    /**
     * Sets the normalised ID assigned to this
     * <tt>Patient</tt> instance.
     *
     * @param theNormPatientID the ID assigned to this <tt>Patient</tt> instance.
     */
    public final synchronized void setNormPatientID(String theNormPatientID)
    {
        itsNormPatientID = theNormPatientID;
    }

    /**
     * Returns the issuer of the ID for this <tt>Patient</tt> instance.
     *
     * @return the issuer of the ID for this <tt>Patient</tt> instance.
     */
    public final synchronized String getPtIDIssuer()
    {
        return itsPtIDIssuer;
    }

    /**
     * Sets the issuer of the ID for this <tt>Patient</tt> instance to
     * the string value.
     *
     * @param thePtIDIssuer the new issuer of the ID for this <tt>
     * Patient</tt> instance.
     */
    public final synchronized void setPtIDIssuer(String thePtIDIssuer) 
    {
        itsPtIDIssuer = thePtIDIssuer;
    }

    /**
     * Returns the normalised patient name.
     *
     * @return the normalised patient name.
     */
    public final synchronized String getNormPatientName()
    {
        return itsNormPatientName;
    }

    /**
     * Sets the normalised patient name.
     *
     * @param theNormPatientName the normalised patient name.
     */
    public final synchronized void setNormPatientName(String theNormPatientName)
    {
        itsNormPatientName = theNormPatientName;
    }

    /**
     * Gets the file root to use for file system access for this patient.
     *
     * @return the 'root' directory block to use for file system access
     * for this patient.
     */
    public final synchronized String getPatientFileRoot()
    {
        return itsPatientFileRoot;
    }

    /**
     * Sets the patient file root.
     *
     * @param thePatientFileRoot the new 'root' directory block to use for
     * file system access for this patient.
     */
    public final synchronized void setPatientFileRoot(String thePatientFileRoot)
    {
        itsPatientFileRoot = thePatientFileRoot;
    }

    /**
     * Returns the station ID.  This is used to scope ID information across
     * institutions.
     *
     * @return the ID of the station (institution) at which this
     * <tt>Patient</tt> instances details are stored.
     */
    public final synchronized long getStationID()
    {
        return itsStationID;
    }

    /**
     * Sets the station ID at which this
     * <tt>Patient</tt> instance's details are stored.  This is used to scope
     * ID information across institutions.
     *
     * @param theStationID the station ID of this institution.
     */
    public final synchronized void setStationID(long theStationID)
    {
        itsStationID = theStationID;
    }

    /**
     * Returns the consolidated patient information for this patient or
     * <tt>null</tt> if none has been set.
     *
     * @see ConsolidatedPatientInfo
     *
     * @return the consolidated patient information for this patient or
     * <tt>null</tt> if not set.
     */
    public final synchronized ConsolidatedPatientInfo getConsolidatedPatientInfo()
    {
        return itsConsolidatedPatientInfo;
    }

    /**
     * Sets the consolidated patient information for this patient.  This should
     * be a {@link com.torvodor.study.query.patient.ConsolidatedPatientInfo ConsolidatedPatientInfo} instance
     * that describes the patients consolidated in this <tt>Patient</tt>.
     *
     * @param theConsolidatedPatientInfo the consolidated patient information for
     * this patient or null if not consolidated.
     */
    public final synchronized void setConsolidatedPatientInfo(
            ConsolidatedPatientInfo theConsolidatedPatientInfo)
    {
        itsConsolidatedPatientInfo = theConsolidatedPatientInfo;
    }

    //  These are the attribute value handlers for this class.
    public static abstract class ValueHandler
    {
        public abstract void handleValue(Patient thePatient, String theValue);
    }

    private static class IDValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            // Numeric and date values go through StringUtils conversions, while text values are
            // stored exactly as given.
            thePatient.itsID = StringUtils.stringToInt(theValue);
        }
    }

    private static class NormPatientIDValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsNormPatientID = theValue;
        }
    }

    private static class PtIDIssuerValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsPtIDIssuer = theValue;
        }
    }

    private static class StationIDValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsStationID = StringUtils.stringToLong(theValue);
        }
    }

    private static class NormPatientNameValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsNormPatientName = theValue;
        }
    }

    private static class CreationDateValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsCreationDate = StringUtils.timestampStringToDate(theValue);
        }
    }

    private static class ModifiedDateValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsModifiedDate = StringUtils.timestampStringToDate(theValue);
        }
    }

    private static class AccessDateValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsAccessDate = StringUtils.timestampStringToDate(theValue);
        }
    }

    private static class PatientFileRootValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsPatientFileRoot = theValue;
        }
    }

    private static class DisplayNameValueHandler extends ValueHandler
    {
        public void handleValue(Patient thePatient, String theValue)
        {
            thePatient.itsDisplayName = theValue;
        }
    }

    //  This routine sets up the patient data from a DICOMDataObject
    //
    public void setAttributes(DICOMDataObjectProxy theDDO)
    {
        // Each setter takes the lock on its own, so another thread can see a patient that is only
        // partly updated by this method.
        String aValue = null;
        try
        {
            aValue = theDDO.getString("PatientName");
            String aDisplayName = aValue;

            // A missing name leaves both the normalised name and the display name null.
            if(aValue != null)
            {
                // '^' separates DICOM person name components, so "DOE^JANE" is displayed as "DOE
                // JANE". The normalised form is computed from the raw value, not from the display
                // name.
                aDisplayName = aDisplayName.replace('^', ' ').trim();
                aValue = NameFormatUtilities.normalize(aValue);
            }

            setNormPatientName(aValue);
            setDisplayName(aDisplayName);
        }
        catch(DICOMProxyException anException)
        {
            // On failure both names are cleared, so no name from an earlier load survives.
            setNormPatientName(null);
            setDisplayName(null);
        }

        // The ID related values are reset to defaults here
        setID(0);
        setNormPatientID(null);
        setPtIDIssuer(null);
        setStationID(0);

        // All three dates share one Date instance, so mutating one of them in place changes all
        // three.
        Date aDate = new Date();
        setCreationDate(aDate);
        setModifiedDate(aDate);
        setAccessDate(aDate);

        setPatientFileRoot(null);
    }

    /**
     * Outputs this <tt>Patient</tt> instance in XML format with this objects
     * attributes as DICOM dataset name value pairs.
     *
     * @param theBuffer the StringBuffer to write the information into
     * @return in theBuffer, the dataset in XML format with this objects
     * attributes as DICOM dataset name value pairs
     */
    public StringBuffer toXML(StringBuffer theBuffer)
    {
        // By default, null or empty text attributes are left out.
        return toXML(theBuffer, true);
    }

    /**
     * Outputs this <tt>Patient</tt> instance in XML format with this objects
     * attributes as DICOM dataset name value pairs.  Optionally, attributes
     * with no useful information (that is its value is either NULL, or an empty
     * string) are elided, as is the case when the elide flag is <code>true</code>.
     *
     * @param theBuffer the StringBuffer to write the information into
     * @param theElideNullAttributes <code>true</code> if null valued attributes
     * (including empty string valued attributes) are to be elided.
     *
     * @return in theBuffer, the dataset in XML format with this objects
     * attributes as DICOM dataset name value pairs
     */
    public synchronized StringBuffer toXML(StringBuffer theBuffer, boolean theElideNullAttributes)
    {
        // When no buffer is passed, a new one is created, and callers must use the returned
        // buffer.
        if(theBuffer == null)
        {
            theBuffer = new StringBuffer(512);
        }

        theBuffer.append("<Patient");

        if(!theElideNullAttributes || itsID != 0)
        {
            theBuffer.append(" ID=\"");
            theBuffer.append(itsID);
            theBuffer.append("\"");
        }

        if(!theElideNullAttributes || (itsNormPatientID != null && itsNormPatientID.length() != 0))
        {
            theBuffer.append(" NormPatientID=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsNormPatientID));
            theBuffer.append("\"");
        }

        if(!theElideNullAttributes || (itsPtIDIssuer != null && itsPtIDIssuer.length() != 0))
        {
            theBuffer.append(" PtIDIssuer=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsPtIDIssuer));
            theBuffer.append("\"");
        }

        if(!theElideNullAttributes || itsStationID != 0)
        {
            theBuffer.append(" StationID=\"");
            theBuffer.append(itsStationID);
            theBuffer.append("\"");
        }

        if(!theElideNullAttributes || (itsNormPatientName != null && itsNormPatientName.length() != 0))
        {
            theBuffer.append(" NormPatientName=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsNormPatientName));
            theBuffer.append("\"");
        }

        // The dates are always written, even with elision on. A date that does not format becomes
        // an empty string.
        String aFormattedDate = StringUtils.dateToTimestampString(itsCreationDate);
        theBuffer.append(" CreationDate=\"");
        theBuffer.append((aFormattedDate == null ? "" : XMLUtils.escapeXMLChars(aFormattedDate)));
        theBuffer.append("\"");

        aFormattedDate = StringUtils.dateToTimestampString(itsModifiedDate);
        theBuffer.append(" ModifiedDate=\"");
        theBuffer.append((aFormattedDate == null ? "" : XMLUtils.escapeXMLChars(aFormattedDate)));
        theBuffer.append("\"");

        aFormattedDate = StringUtils.dateToTimestampString(itsAccessDate);
        theBuffer.append(" AccessDate=\"");
        theBuffer.append((aFormattedDate == null ? "" : XMLUtils.escapeXMLChars(aFormattedDate)));
        theBuffer.append("\"");

        if(!theElideNullAttributes || (itsPatientFileRoot != null && itsPatientFileRoot.length() != 0))
        {
            theBuffer.append(" PatientFileRoot=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsPatientFileRoot));
            theBuffer.append("\"");
        }

        if(!theElideNullAttributes || (itsDisplayName != null && itsDisplayName.length() != 0))
        {
            theBuffer.append(" DisplayName=\"");
            theBuffer.append(XMLUtils.escapeXMLChars(itsDisplayName));
            theBuffer.append("\"");
        }

        // Emits a single self-closing element followed by a newline.
        theBuffer.append("/>\n");

        return theBuffer;
    }

    // Maps XML attribute names to the handlers that store their values
    private static HashMap<String, ValueHandler> itsValueHandlers = new HashMap<String, ValueHandler>(16);

    /**
     * The keys must match the XML attribute names exactly, including case.
     */
    static
    {
        itsValueHandlers.put("ID", new IDValueHandler());
        itsValueHandlers.put("NormPatientID", new NormPatientIDValueHandler());
        itsValueHandlers.put("PtIDIssuer", new PtIDIssuerValueHandler());
        itsValueHandlers.put("StationID", new StationIDValueHandler());
        itsValueHandlers.put("NormPatientName", new NormPatientNameValueHandler());
        itsValueHandlers.put("CreationDate", new CreationDateValueHandler());
        itsValueHandlers.put("ModifiedDate", new ModifiedDateValueHandler());
        itsValueHandlers.put("AccessDate", new AccessDateValueHandler());
        itsValueHandlers.put("PatientFileRoot", new PatientFileRootValueHandler());
        itsValueHandlers.put("DisplayName", new DisplayNameValueHandler());
    }

    private int itsID;
    private String itsNormPatientID;
    private String itsPtIDIssuer;
    private long itsStationID;
    private String itsNormPatientName;
    private Date itsCreationDate;
    private Date itsModifiedDate;
    private Date itsAccessDate;
    private String itsPatientFileRoot;
    private String itsDisplayName;
    private StudyInfo itsOwner;
    private ConsolidatedPatientInfo itsConsolidatedPatientInfo;

    private static final long serialVersionUID = 624855688460079341L;

    /**
     * Transient fields are not serialised, so both are null after deserialisation.
     */
    private transient String itsMasterIPID;
    private transient String itsMasterPID;
    
    public String getMasterIPID() {
        return itsMasterIPID;
    }

    public void setMasterIPID(String itsMasterIPID) {
        this.itsMasterIPID = itsMasterIPID;
    }

    public String getMasterPID() {
        return itsMasterPID;
    }

    public void setMasterPID(String itsMasterPID) {
        this.itsMasterPID = itsMasterPID;
    }

    // Reference counting is disabled for patients: these calls do nothing
    @Override
    public synchronized void freeInstance()
    {
    }

    @Override
    public synchronized void grabInstance()
    {
    }

    /**
     * There is nothing to release, because reference counting is off for patients.
     */
    protected void dispose()
    {
    }

    // Releases any references still held through the base class mechanism
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            synchronized(this)
            {
                // The base freeInstance is called directly because the override in this class does
                // nothing. The loop ends once the count reaches 0.
                while(getReferenceCount() > 0)
                {
                    super.freeInstance();
                }
            }
        }
        catch(Exception anException)
        {
        }

        // Any exception above is swallowed, so this is always reached.
        super.finalize();
    }
}
