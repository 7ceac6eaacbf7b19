/*
 * Holds the identification attributes of a presentation state object: SOP class and instance UIDs,
 * transfer syntax, creation date and time, creator, label, description, instance number and the
 * referenced series sequence. Native renderer calls fill these in. The private constructor means
 * the static factories create every instance: from ".dcm" files in a per-study folder under the
 * GSPS directory, from a study's non-image series through locked DICOM object handles, or from a
 * list of instances through their handles. Once an identifier is filled, isApplicable tells
 * whether it references a given series and SOP instance pair. The factories mostly log read
 * failures and skip or drop the entry instead of propagating them.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PresentationStateIdentifier {

    /**
     * One static logger is shared by all instances and by the static factory methods.
     */
    private static Logger m_logger = Logger.getLogger(PresentationStateIdentifier.class);

    /**
     * Most text fields default to "" so getters and toString give empty text until native code
     * sets them; m_creatorName and m_fileName have no default.
     */
    private String m_sopClassUID = "";
    private String m_sopInsUID = "";
    private String m_transfersysntaxUID = "";
    private String m_fileName;
    private String m_creationDate = "";
    private String m_creationTime = "";
    private String m_creatorName;
    private String m_label = "";
    private String m_description = "";
    private int m_instanceNumber;

    /**
     * Starts with capacity 5 and holds the elements that isApplicable searches.
     */
    private Vector<ReferencedSeriesSequenceElement> m_referencedSeriesSequence = new Vector<ReferencedSeriesSequenceElement>(5);

    /**
     * Handle-based factories pass "" here, so getFileName is only meaningful for identifiers read
     * from files.
     */
    private PresentationStateIdentifier(String theFileName) {
        this.m_fileName = theFileName;
    }
    
    public void setSOPClassUID(String theSOPClassUID) {
        m_sopClassUID = theSOPClassUID;
    }

    public String getSOPClassUID() {
        return m_sopClassUID;
    }

    public void setSOPInstanceUID(String theSOPInsUID) {
        m_sopInsUID = theSOPInsUID;
    }

    public String getSOPInstanceUID() {
        return m_sopInsUID;
    }

    public String getTransfersysntaxUID() {
        return m_transfersysntaxUID;
    }

    public void setTransfersysntaxUID(String theTransfersysntaxuid) {
        m_transfersysntaxUID = theTransfersysntaxuid;
    }

    public String getCreationDate() {
        return m_creationDate;
    }

    public void setCreationDate(String theDate) {
        m_creationDate = theDate;
    }

    public String getCreationTime() {
        return m_creationTime;
    }

    public void setCreationTime(String time) {
        m_creationTime = time;
    }

    public String getCreatorName() {
        return m_creatorName;
    }

    public void setCreatorName(String theName) {
        m_creatorName = theName;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String theDesc) {
        m_description = theDesc;
    }

    public String getLabel() {
        return m_label;
    }

    /**
     * This sets the same field that getLabel returns.
     */
    public void setContentLabel(String theLabel) {
        m_label = theLabel;
    }

    /**
     * Null elements are dropped, so the sequence only holds real elements added through this
     * method.
     */
    public void addReferencedSequenceElement(ReferencedSeriesSequenceElement theSequenceElement) {
        if (m_referencedSeriesSequence == null) {
            m_referencedSeriesSequence = new Vector<ReferencedSeriesSequenceElement>(5);
        }
        if (theSequenceElement != null) {
            m_referencedSeriesSequence.addElement(theSequenceElement);
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller also change what
     * isApplicable sees.
     */
    public Vector<ReferencedSeriesSequenceElement> getReferencedSeriesSequence() {
        return m_referencedSeriesSequence;
    }

    /**
     * The native call fills the new module from the file. A false result, a renderer exception or
     * any other exception all yield null, so callers must check for null.
     */
    public static PresentationStateIdentifier importInformation(String theFileName) {

        PresentationStateIdentifier module = new PresentationStateIdentifier(theFileName);

        try {
            boolean isSuccess = TorvodorNativeRenderer.getPresentationStateIODInformation(module, theFileName);

            if (isSuccess == false) {
                return null;
            }
        }
        catch (RendererFatalException anException) {
            m_logger.fatal("importInformation : Caught Renderer Fatal Exception", anException);
            // Fatal errors are passed to the renderer's fatal handler before null is returned;
            // plain renderer errors are only logged.
            TorvodorNativeRenderer.handleFatalException(anException);
            return null;

        }
        catch (RendererException anException) {
            m_logger.error("importInformation : Caught Renderer Exception", anException);
            return null;

        }
        catch (Exception anException) {
            m_logger.warn("Error in getting the presentation state IOD information ", anException);
            return null;
        }
        return module;
    }

    /**
     * Builds one identifier per ".dcm" file in the study's GSPS folder. Files that fail to import
     * are left out, so the result may be shorter than the file list or empty.
     */
    public static Vector<PresentationStateIdentifier> getPresentationStateInformation(String theStudyInstanceUID) throws FileNotFoundException {
        Vector<PresentationStateIdentifier> psInformations = new Vector<PresentationStateIdentifier>();

        // File.listFiles returns null when the path is not a directory or cannot be read, which is
        // why the result is checked before the loop.
        File[] files = PresentationStateIdentifier.listGSPSFiles(theStudyInstanceUID);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {

                    PresentationStateIdentifier identifier = PresentationStateIdentifier.importInformation(files[i].getAbsolutePath());
                    if (identifier != null) {
                        psInformations.addElement(identifier);
                    }
                }
            }
        }
        return psInformations;
    }
    
	/**
	 * Walks every non-image instance of every non-image series and keeps those the native reader
	 * accepts. One try block wraps both loops, so a renderer exception ends the whole scan. For
	 * example, if the third instance throws, the identifiers from the first two are returned and
	 * later instances are never read.
	 */
	public static Vector<PresentationStateIdentifier> getPresentationStateInfoFromStudy(Study theStudy)
	{
		SortableArrayList<Series> aSeriesList = theStudy.getNonImageSeriesList();

		Vector<PresentationStateIdentifier> aPresentationStateIdentifierList = new Vector<PresentationStateIdentifier>();
		
		try
		{
			for (Series aSeries : aSeriesList) 
			{
				SortableArrayList<DICOMInstance> aNonImageInstanceList = aSeries.getNonImageInstanceList();
				for (DICOMInstance anInstance : aNonImageInstanceList) 
				{
					PresentationStateIdentifier aPresentationStateIdentifier = new PresentationStateIdentifier("");
					// The handle stays locked while the native reader uses it; the finally block
					// below releases it even when the native call throws.
					long anInstanceDicomObjectHandle = anInstance.getDICOMObject().lockHandle();
					try 
					{
						boolean aSuccessStatus = TorvodorNativeRenderer.getPresentationStateIODInfoFromDDO(aPresentationStateIdentifier, anInstanceDicomObjectHandle);
						if(aSuccessStatus)
						{
							aPresentationStateIdentifierList.add(aPresentationStateIdentifier);
						}
					} 
					finally 
					{
						//unlock the handle for this file
						if (anInstanceDicomObjectHandle != 0) 
						{
							// The unlock runs only when the handle is non-zero, so a zero handle
							// from lockHandle gets no matching unlock call.
							anInstance.getDICOMObject().unlockHandle();
							anInstanceDicomObjectHandle = 0;
						}
					}
				}
			}
		} 
		catch (RendererException anException) 
		{
			// Only the message is logged here. Unlike importInformation, fatal renderer exceptions
			// are not passed to handleFatalException.
			m_logger.error("Error while reading the Presentation details" + anException.getMessage());
		} 
		catch (RendererFatalException anException) 
		{
			m_logger.error("Error while reading the Presentation details" + anException.getMessage());
		}
		return aPresentationStateIdentifierList;
	}
	
    /**
     * This method will get the GSPS information from the images themselves.
     * @param theNonImageInstanceList list of all the non-images
     * @return
     */
    public static Vector<PresentationStateIdentifier> getPresentationStateInfoFromImages(List<DICOMInstance> theNonImageInstanceList) {
        // Reads each instance through getHandle with no lock or unlock around the native call. As
        // in the study variant, an exception stops the loop and returns the identifiers collected
        // so far.
        Vector<PresentationStateIdentifier> aPresentationStateIdentifierList = new Vector<PresentationStateIdentifier>();
        try {
            for (DICOMInstance anInstance : theNonImageInstanceList) {

                PresentationStateIdentifier aPresentationStateIdentifier = new PresentationStateIdentifier("");
               boolean aSuccessStatus = TorvodorNativeRenderer.getPresentationStateIODInfoFromDDO(aPresentationStateIdentifier, anInstance.getDICOMObject().getHandle());
                
                if (aSuccessStatus) {
                    aPresentationStateIdentifierList.add(aPresentationStateIdentifier);
                }
            }
        } catch (RendererException anException) {
            m_logger.error("Error while reading the Presentation details" + anException.getMessage(), anException);
        } catch (RendererFatalException anException) {
            m_logger.error("Error while reading the Presentation details" + anException.getMessage(), anException);
        }
        return aPresentationStateIdentifierList;
    }



    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PresentationStateIdentificationModule[");
        buffer.append("CreationDate = ").append(m_creationDate);
        buffer.append(" CreationTime = ").append(m_creationTime);
        buffer.append("CreatorName = ").append(m_creatorName);
        buffer.append(" Description = ").append(m_description);
        buffer.append(" Label = ").append(m_label);
        buffer.append(" SopClassUID = ").append(m_sopClassUID);
        buffer.append(" SopInsUID = ").append(m_sopInsUID);
        buffer.append(" TransfersysntaxUID = ").append(m_transfersysntaxUID);
        buffer.append(" Instance Number = ").append(m_instanceNumber);
        // Appending the Vector uses its toString, which lists each element's own toString in
        // brackets.
        buffer.append(" ReferencedSeriesSequence = ").append(m_referencedSeriesSequence);
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * check if this PRSI is applicable to particular image or not, only
     * then we shall proceed
     * @param theSeriesInstanceUID
     * @param theSOPInsUID
     * @return
	 */
	public boolean isApplicable(String theSeriesInstanceUID, String theSOPInsUID) 
	{
		// The debug guard avoids building the message strings when debug logging is off.
		if (m_logger.isDebugEnabled()) 
		{
			m_logger.debug("Checking PR for SeriesInstanceUID: " + theSeriesInstanceUID + " SOPInstanceUID: " + theSOPInsUID);
		}

		// Returns true at the first non-null element that references the pair, and false for an
		// empty sequence. For example, with two elements where only the second references the
		// image, both are checked and true is returned at the second.
		if (m_referencedSeriesSequence != null) 
		{
			Iterator<ReferencedSeriesSequenceElement> it = m_referencedSeriesSequence.iterator();
			while (it.hasNext()) 
			{
				ReferencedSeriesSequenceElement seriesSeq = it.next();
				if(seriesSeq != null && seriesSeq.hasReferencedImage(theSeriesInstanceUID, theSOPInsUID)) {
					if(m_logger.isDebugEnabled()) {
						m_logger.debug("SeriesInstanceUID: " + theSeriesInstanceUID + " SOPInstanceUID: " + theSOPInsUID + " has links with PR");
					}
					return true;
				}
			}
		}
        return false;
    } 

    public int getInstanceNumber() {
        return m_instanceNumber;
    }

    public void setInstanceNumber(int number) {
        m_instanceNumber = number;
    }

	/**
	 * To list down all GSPS files for a particular study
	 * @param theStudyInstanceUID
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File[] listGSPSFiles(String theStudyInstanceUID) throws FileNotFoundException 
	{
		// The folder is the GSPS base path, the platform separator and the study UID; a base of
		// "/data/gsps" and UID "1.2.3" give "/data/gsps/1.2.3".
		String imageDirName = TorvodorApplicationDirectoryLocator.getGSPSPathFile().getAbsolutePath()+ File.separatorChar + theStudyInstanceUID;
		
		File psDir = new File(imageDirName);
		// Gives null when that folder does not exist; otherwise only regular files ending in
		// ".dcm" are returned.
		return psDir.listFiles(PresentationStateIdentifier.getPresentationStateFileFilter());
	}

    /**
     * The filter has no state, so a new one per call behaves the same as a shared one.
     */
    public static DICOMFileFilter getPresentationStateFileFilter() {
        return new DICOMFileFilter();
    }

    public static class DICOMFileFilter implements FileFilter {

        /**
         * The constructor is package-private, so code outside this package gets a filter through
         * getPresentationStateFileFilter.
         */
        DICOMFileFilter() {
        }

        public boolean accept(File theFile) {
            // Directories are rejected here even if their names end in ".dcm".
            if (theFile != null && theFile.isFile()) {
                String absolutePath = theFile.getAbsolutePath();

                // Lower-casing the path first means ".DCM" and ".Dcm" also match.
                if (absolutePath.toLowerCase().endsWith(".dcm")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the path given to importInformation, or "" for identifiers built from DICOM object
     * handles.
     */
    public String getFileName() {
        return m_fileName;
    }
}
