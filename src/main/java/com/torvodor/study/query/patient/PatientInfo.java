/*
 * Holds one patient's string fields, an ordered list of TorvodorStudy objects and a
 * ConsolidatedPatientInfo, and can be serialized. The query result content handler in this package
 * fills it while parsing. It adds studies through the package-private addTorvodorStudy, which also
 * takes the patient name from the first study when none is set yet. getTorvodorStudies hands out a
 * new array copy of the list. Removal and the consolidated info accessors lock this instance,
 * while the other accessors and addTorvodorStudy do not.
 */
package com.torvodor.study.query.patient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatientInfo implements Serializable
{
    public PatientInfo()
        {
            super();
        }

    /**
     * Serialized instances can be read back only while this value stays the same; changing it
     * makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -2817911350180708679L;
    private String fID = null;
    private String fNormPatientID;
    private String fPtIDIssuer = null;
    private String fDisplayName = null;
    private String fPatientName;
    private String fCreationDate;
    private String fNormPatientName;
    private String fModifiedDate;
    private String fAccessDate;
    private String fPatientFileRoot;
    /**
     * Holds TorvodorStudy objects in the order they were added. Duplicates are allowed.
     */
    private ArrayList fTorvodorStudy = new ArrayList();
    private ConsolidatedPatientInfo fConsolidatedPatientInfo;
    /**
     * Transient, like the next field, so it is not written during serialization and is null after
     * an instance is deserialized.
     */
    private transient String itsMasterIPID;
    private transient String itsMasterPID;

    public String getID()
        {
            return fID;
        }

    public void setID(String id)
        {
            fID = id;
        }

    public String getPtIDIssuer()
        {
            return fPtIDIssuer;
        }

    public void setPtIDIssuer(String thePtIDIssuer)
        {
            fPtIDIssuer = thePtIDIssuer;
        }

    public String getDisplayName()
        {
            return fDisplayName;
        }

    public String getPatientName()
        {
            return fPatientName;
        }

    public void setPatientName(String patientName)
        {
            fPatientName = patientName;
        }
        
    public void setCreationDate(String creationDate)
    {
        fCreationDate = creationDate;
    }

    public String getCreationDate()
    {
        return fCreationDate;
    }

    public void setNormPatientName(String theName)
    {
        fNormPatientName = theName;
    }

    public String getNormPatientName()
    {
        return fNormPatientName;
    }

    public void setDisplayName(String displayName)
        {
            fDisplayName = displayName;
        }

    public TorvodorStudy[] getTorvodorStudies()
        {
            // Copies the list into a new array sized to it, so changing the returned array does
            // not change this patient's studies; an empty list gives a zero-length array.
            List list = fTorvodorStudy;
            TorvodorStudy[] arr = new TorvodorStudy[list.size()];
            arr = (TorvodorStudy[]) list.toArray(arr);
            return arr;
        }

    /**
     * Only code in this package can add studies. While fPatientName is null, the added study
     * supplies the name; later studies never overwrite it. For example, adding studies named A
     * then B leaves A. A null study throws NullPointerException at getPatientName when no name is
     * set yet.
     */
    void addTorvodorStudy(TorvodorStudy o)
        {
            if (fPatientName == null)
            {
                setPatientName(o.getPatientName());
            }
            fTorvodorStudy.add(o);
        }

    public String toString()
        {
            // Prints the ID, the display name and each study numbered from one over the total, so
            // the second of three studies is headed "Study 2/3:" and followed by that study's own
            // toString.
            StringBuffer aBuffer = new StringBuffer(128);
            aBuffer.append(super.toString());
            aBuffer.append("[");
            aBuffer.append("\nID = ");
            aBuffer.append(fID);
            aBuffer.append("\nDisplayName = ");
            aBuffer.append(fDisplayName);
            for (int anIndex = 0; anIndex < fTorvodorStudy.size(); anIndex++)
                {
                    aBuffer.append("\nStudy " + (anIndex + 1) + "/"
                                   + fTorvodorStudy.size() + ":\n");
                    aBuffer.append(fTorvodorStudy.get(anIndex));
                }
            aBuffer.append("\n]");
            return aBuffer.toString();
        }

    public String getAccessDate()
    {
        return fAccessDate;
    }

    public void setAccessDate(String accessDate)
    {
        fAccessDate = accessDate;
    }
    
    public String getModifiedDate()
    {
        return fModifiedDate;
    }

    public void setModifiedDate(String modifiedDate)
    {
        fModifiedDate = modifiedDate;
    }

    public String getNormPatientID()
    {
        return fNormPatientID;
    }

    public void setNormPatientID(String normPatientID)
    {
        fNormPatientID = normPatientID;
    }

    public String getPatientFileRoot()
    {
        return fPatientFileRoot;
    }

    public void setPatientFileRoot(String patientFileRoot)
    {
        fPatientFileRoot = patientFileRoot;
    }

    public synchronized ConsolidatedPatientInfo getConsolidatedPatientInfo()
    {
        return fConsolidatedPatientInfo;
    }

    public synchronized void setConsolidatedPatientInfo(ConsolidatedPatientInfo fConsolidatedPatientInfo)
    {
        this.fConsolidatedPatientInfo = fConsolidatedPatientInfo;
    }

    /**
     * Removes the first element equal to the given study; a study not in the list leaves it
     * unchanged. Locks this instance, like the consolidated info accessors.
     */
    public synchronized void removeTorvodorStudy(TorvodorStudy theStudyToRemove)
    {
        if( this.fTorvodorStudy != null && !this.fTorvodorStudy.isEmpty() )
        {
            this.fTorvodorStudy.remove(theStudyToRemove);
        }
    }

    public String getMasterIPID()
    {
        return itsMasterIPID;
    }

    public void setMasterIPID(String itsMasterIPID)
    {
        this.itsMasterIPID = itsMasterIPID;
    }

    public String getMasterPID()
    {
        return itsMasterPID;
    }

    public void setMasterPID(String itsMasterPID)
    {
        this.itsMasterPID = itsMasterPID;
    }

}
