package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.ui.StudyInformation;
import com.torvodor.viewer.util.StudyLocator;

import java.util.Objects;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 *	The <code>SelectableStudy</code> class encapsulates a single primary or prior study for selection.
 */
public class SelectableStudy
{
	private static final Logger itsLogger = Logger.getLogger(SelectableStudy.class);
	
	public static final String SOP = "-SOP";
	
	private boolean			itsSelectedFlag;	
	private final String	suid;
	private StudyType 		itsStudyType;
	private int				itsIndex;
	private String			itsKey;
	
	private DicomDirStudy	itsDicomDirStudy;
	private Study			itsStudy;
	private StudyManager	itsStudyManager;
	private StudyLocator	itsStudyLocator;
	
	/** Enumeration for study types */
	public enum StudyType { None, Primary, PrimaryPrior, Secondary, SecondaryPrior };

	/**
	 * Constructor
	 * @param suid - the primary study instance UID
	 * @param theDicomDirStudy - the associated dicomDir study
	 * @param theStudyManager - the study manager
	 * @param theStudySelectedFlag - whether the study is selected
	 * @param theStudyType - the type of study
	 * @param theIndex - the index
	 */
	public SelectableStudy( String suid, DicomDirStudy theDicomDirStudy, StudyManager theStudyManager, boolean theStudySelectedFlag, 
			StudyType theStudyType, int theIndex )
	{
	    this.suid = suid;
		itsSelectedFlag = theStudySelectedFlag;
		itsStudyType = theStudyType;
		itsIndex = theIndex;
		itsStudyManager = theStudyManager;
		itsDicomDirStudy = theDicomDirStudy;
		itsStudyLocator = theDicomDirStudy.getStudyLocator();
		
		if ( itsStudy != null )
			itsStudy.grabInstance();
		
		// The key reads suid and itsDicomDirStudy, so it must be built after both are assigned.
		// Passing a null suid or DicomDir study throws NullPointerException here.
		updateKey();	
	}
	
	/**
	 * Sets whether the selectable study is selected
	 * @param isSelected boolean
	 */
	public void setSelected( boolean isSelected )
	{
		itsSelectedFlag = isSelected;
	}
	
	/**
	 * Tell if this is selected
	 * @return true if this selectable study is selected, false otherwise
	 */
	public boolean isSelected()
	{
		return itsSelectedFlag;
	}
	
	/**
	 * Retrieve the type of study
	 * @return the type of study
	 */
	public StudyType getStudyType()
	{
		return itsStudyType;
	}
	
	/**
	 * Retrieve the index
	 * @return int - the index
	 */
	public int getIndex()
	{
		return itsIndex;
	}
	
	/**
	 * Update the index of the selectable study
	 * @param index - the index to update to
	 */
	public void setIndex( int index )
	{
		itsIndex = index;
	}

	/**
	 * Get the associated dicomDirStudy
	 * @return dicomDirStudy associated with this
	 */
	public DicomDirStudy getDicomDirStudy()
	{
		return itsDicomDirStudy;		
	}
	
	/**
	 * Retrieve the associated study
	 * @return study associated with this
	 */
	public Study getStudy()
	{
		return itsStudy;
	}
	
	/**
	 * Retrieve the study key
	 * @return study key
	 */
	public String getKey()
	{
		return itsKey;
	}
	
	/**
	 * Retrieve the primary study instance UID
	 * @return primary study instance UID
	 */
	public String getPrimaryStudyInstanceUid()
	{
		return suid;
	}
	
	/**
	 * Retrieve the associated study manager
	 * @return study manager
	 */
	public StudyManager getStudyManager()
	{
		return itsStudyManager;
	}
	
	/**
	 * Retrieve the associated study locator
	 * @return study locator
	 */
	public StudyLocator getStudyLocator()
	{
		return itsStudyLocator;
	}

	/**
	 * Loads the study if required.
	 */
	public synchronized void loadStudyIfRequired() throws Exception
	{
		String aStudyInstanceUID = itsDicomDirStudy.getStudyInstanceUID();
		// A reload happens when there is no manager yet, or when the current manager has no
		// synopsis for this UID.
		if ( itsStudyManager == null || itsStudyManager.getStudySynopsis( aStudyInstanceUID ) == null )
		{
			itsLogger.debug( "Reloading the study..." + aStudyInstanceUID );
			
			StudyLoader aStudyLoader = new StudyLoader( aStudyInstanceUID, itsStudyLocator );
			// invokeAndWait runs the loader on the Swing event thread and blocks until it
			// finishes. This method therefore must not be called from the event thread, where
			// invokeAndWait throws an Error.
			SwingUtilities.invokeAndWait( aStudyLoader );
			itsStudyManager = aStudyLoader.getStudyManager();
			// The manager is replaced before updateStudy runs, because updateStudy grabs the new
			// manager and asks it for the study locator.
			updateStudy( itsStudyManager.getPrimaryStudy() );

			itsLogger.debug("Study reloading completed..." + aStudyInstanceUID);
		}
	}
	
	/**
	 * Compare this study object with the study instance UID
	 * @param theStudyInstanceUID - the study instance UID
	 * @return true if matched, false otherwise
	 */
	public boolean compare( String theStudyInstanceUID )
	{
		// The match ignores case and uses the derived study when there is one. A null UID throws
		// NullPointerException.
		if (itsDicomDirStudy.getStudyOrDerivedStudy().getStudyInstanceUID().compareToIgnoreCase( theStudyInstanceUID ) == 0)
		   return true;
		
		return false;
	}
	
	/**
	 * Show the study information
	 */
	public void showStudyInformation()
	{
		// With study info the dialog gets the study object. Without it, only the UID and locator
		// are passed.
		if (itsDicomDirStudy.getStudyInfo() != null)
			StudyInformation.showDialog( itsDicomDirStudy.getStudyOrDerivedStudy(), itsDicomDirStudy.getStudyLocator().getServerURL(), true );
		else
			StudyInformation.showDialog( itsDicomDirStudy.getStudyOrDerivedStudy().getStudyInstanceUID(), itsDicomDirStudy.getStudyLocator().getServerURL(), itsDicomDirStudy.getStudyLocator(), true );
	}
	
	/**
	 * Update the study with the study object passed as parameter
	 * @param theStudy - the study to update to
	 */
	private void updateStudy( Study theStudy )
	{
		// The same study object is neither freed nor grabbed again, which keeps the grab/free
		// counts balanced. theStudy must not be null, because it is grabbed below.
		if ( Objects.equals( itsStudy, theStudy ) )
			return;
		
		// The previous study is freed before it is replaced. Each grabInstance on a study is
		// matched here or in dispose.
		if ( itsStudy != null )
			itsStudy.freeInstance();

		itsStudy = theStudy;
		itsStudyManager.grabInstance();
		itsStudy.grabInstance();
		itsStudyLocator = itsStudyManager.getStudyLocator(itsStudy.getStudyInstanceUID());
		
		updateKey();
	}
	
	/**
	 * Regenerate the key for this selectable study
	 */
	private void updateKey()
	{
		// Key is suid, plus "-SOP" unless the PCS matches or suid equals the study UID. Example:
		// suid "1.2.3" with study UID "1.2.9" and no PCS match gives "1.2.3-SOP".
		itsKey = this.suid +((itsDicomDirStudy.isPcsMatch() || this.suid.equals(itsDicomDirStudy.getStudyOrDerivedStudy().getStudyInstanceUID()))? "" : SOP);
	}
	
	/**
	 * Tells if theSelectableStudy has the same primary study instance UID
	 * @param theSelectableStudy - the selectable study to compare
	 * @return true if has the same primary study instance UID, false otherwise
	 */
	public boolean isPrior( SelectableStudy theSelectableStudy )
	{
		// Compares primary UIDs only, so this returns true for any study sharing the primary,
		// including itself.
		return this.suid.equals(theSelectableStudy.suid);
	}

	/**
	 * For primary and secondary study types, true else false
	 * @return true if the study type is primary or secondary, false otherwise
	 */
	public boolean isBold()
	{
		// None and both prior types return false.
		if ( itsStudyType == StudyType.Primary )
			return true;
		else if ( itsStudyType == StudyType.Secondary )
			return true;
		else
			return false;		
	}
	
	/**
	 * Promotes prior study types to non-prior retaining primary and secondary type:
	 * - PrimaryPrior -> Primary
	 * - SecondaryPrior -> Secondary
	 */
	public void promoteStudyType()
	{
		// None, Primary and Secondary are left unchanged.
		if ( itsStudyType == StudyType.PrimaryPrior )
			itsStudyType = StudyType.Primary;
		else if ( itsStudyType == StudyType.SecondaryPrior )
			itsStudyType = StudyType.Secondary;
	}
	
	/**
	 * Cleanup this
	 */
	public void dispose()
	{
		if ( itsStudyManager != null )
		{
			if ( itsStudy != null )
				itsStudyManager.freeInstance();
			itsStudyManager = null;
		}
		
		// Nulling after the free means a second dispose, or a later updateStudy, does not free the
		// study twice.
		if ( itsStudy != null )
		{
			itsStudy.freeInstance();
			itsStudy = null;
		}
	}
}
