/*
 * Describes a PRESENTATION directory record item whose attributes come from one presentation state
 * identifier plus a file ID fixed at construction. Every getter except getReferencedFileID
 * delegates straight to the identifier, so each result reflects the identifier's values at the
 * time of the call.
 */
package com.torvodor.dicomdir;

import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.renderer.presentation.ReferencedSeriesSequenceElement;

import java.util.Vector;

/**
 * Class to get attributes of presentation type directory items.
 *
 */
public class PresentationDirectoryRecordItem
extends DirectoryRecordSequenceItem
{

    //File path of the presentation file relative to the DICOMDIR file
    private String                   itsReferencedFileID;
    /**
     * Source of every attribute except the file ID; the constructor guarantees it is not null.
     */
    private PresentationStateIdentifier itsPresentationStateIdentifier;


    /**
     * Contructor to get the presentation state attributes
     *
     * @param thePresentationStateIdentifier
     * @param theReferencedFileID
     *
     * @throws NullPointerException
     */
    public PresentationDirectoryRecordItem(PresentationStateIdentifier thePresentationStateIdentifier,
                                           String                      theReferencedFileID)
    throws NullPointerException
    {
        super("PRESENTATION");

        if(thePresentationStateIdentifier == null)
        {
            throw new NullPointerException("Presentation State Identifier is empty");
        }
        itsPresentationStateIdentifier = thePresentationStateIdentifier;

        // The identifier is checked first, so when both arguments are bad the identifier message
        // is thrown. A null file ID throws NullPointerException from length() rather than the
        // message below.
        if(theReferencedFileID.length() == 0)
        {
            throw new NullPointerException("Referenced file ID is empty");
        }
        // Stored as given, with no location prefix stripped, so the value is used exactly as the
        // caller passed it.
        itsReferencedFileID = theReferencedFileID;
    }

    public String getReferencedFileID()
    {
        return itsReferencedFileID;
    }

    public String getReferencedSOPInstanceUIDInFile()
    {
        return itsPresentationStateIdentifier.getSOPInstanceUID();
    }

    public String getReferencedSOPClassUIDInFile()
    {
        return itsPresentationStateIdentifier.getSOPClassUID();
    }

    public String getReferencedTransferSyntaxUIDInFile()
    {
        return itsPresentationStateIdentifier.getTransfersysntaxUID();
    }

    public int getInstanceNumber()
    {
        return itsPresentationStateIdentifier.getInstanceNumber();
    }

    public String getContentLabel()
    {
        return itsPresentationStateIdentifier.getLabel();
    }

    public String getContentDescription()
    {
        return itsPresentationStateIdentifier.getDescription();
    }

    public String getPresentationCreationDate()
    {
        return itsPresentationStateIdentifier.getCreationDate();
    }

    public String getPresentationCreationTime()
    {
        return itsPresentationStateIdentifier.getCreationTime();
    }

    public String getContentCreatorName()
    {
        return itsPresentationStateIdentifier.getCreatorName();
    }

    /**
     * Returns the identifier's Vector exactly as the identifier gives it; no copy is made here.
     */
    public Vector<ReferencedSeriesSequenceElement> getReferencedSeriesSequence()
    {
        return itsPresentationStateIdentifier.getReferencedSeriesSequence();
    }


}
