/*
 * Wraps one study for the DICOMDIR code. A wrapper is built from a local StudyInfo, a Study, or a
 * remote query StudyInfo, and each constructor records an availability status when its source is
 * not null. The first two forms take references with grabInstance, and dispose releases them;
 * finalize also calls dispose. The remote form takes no references and instead builds a detached
 * Study filled from the query fields. The study accessors prefer the StudyInfo's study, then the
 * direct study, then the derived one.
 */
package com.torvodor.dicomdir;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.util.StudyLocator;

import java.text.SimpleDateFormat;

/**
 * Intermediate entity wrapping either a study info, a study, or a remote study info
 * (from which a study is derived) for the DICOMDIR code.
 */
public class DicomDirStudy extends ReferenceCounted {
	private StudyInfo torvodorStudyInfo = null; // has a Study
	private Study torvodorStudy = null;
	private Study torvodorDerivedStudy = null; // has no Study, but a derivation from query info
	private com.torvodor.viewer.remote.client.StudyInfo studyInfo = null;
	private StudyLocator studyLocator = null;
	private int availabilityStatus = -2;
	private boolean pcsMatch;
	private boolean fromExtendedNode;

	/**
	 * Only the study and its series are grabbed here; the StudyInfo's own reference count is left
	 * as the caller set it. With a null StudyInfo, or a StudyInfo that has no study, the status
	 * stays at its initial -2.
	 */
	public DicomDirStudy(StudyInfo aStudyInfo, StudyLocator studyLocator, boolean isPCSMatch, boolean fromExtendedNode) {
		torvodorStudyInfo = aStudyInfo;
		this.studyLocator = studyLocator;
		this.pcsMatch = isPCSMatch;
		this.fromExtendedNode = fromExtendedNode;
		if (aStudyInfo != null) {
			Study study = aStudyInfo.getStudy();
			if (study != null)
			{
				availabilityStatus = AvailabilityStatusManager.getInstance().torvodorStateUpdated(study.getStudyInstanceUID(), study.getTorvodorState());
				aStudyInfo.getStudy().grabInstance();
			}
			if (study != null && aStudyInfo.getStudy().getSeriesCount() > 0) {
				for (Series aSeries : aStudyInfo.getStudy().getSeriesList()) {
					aSeries.grabInstance();
				}
			}
		}
	}

	/**
	 * Takes one reference on the study, which dispose releases once and then clears.
	 */
	public DicomDirStudy(Study aStudy, StudyLocator studyLocator, boolean isPCSMatch, boolean fromExtendedNode) {
		torvodorStudy = aStudy;
		this.studyLocator = studyLocator;
		this.pcsMatch = isPCSMatch;
		this.fromExtendedNode = fromExtendedNode;
		if (torvodorStudy != null) {
			availabilityStatus = AvailabilityStatusManager.getInstance().torvodorStateUpdated(torvodorStudy.getStudyInstanceUID(), torvodorStudy.getTorvodorState());
			torvodorStudy.grabInstance();
		}
	}

	/**
	 * No reference is taken for this form, and dispose never touches the derived study.
	 */
	public DicomDirStudy(com.torvodor.viewer.remote.client.StudyInfo aStudyInfo, StudyLocator studyLocator,
			boolean isPCSMatch, boolean fromExtendedNode) {
		this.studyInfo = aStudyInfo;
		this.studyLocator = studyLocator;
		this.pcsMatch = isPCSMatch;
		this.fromExtendedNode = fromExtendedNode;
		if (aStudyInfo != null) {
			availabilityStatus = AvailabilityStatusManager.getInstance().torvodorStateUpdated(aStudyInfo.getStudyInstanceUid(), aStudyInfo.getTorvodorState());
		}
		// Also called when aStudyInfo is null; it then returns at once and leaves the derived
		// study null.
		deriveStudyFromInfoAndSummary();
	}

	/**
	 * Never returns the derived study, so a wrapper built from remote query info gets null here.
	 * Use getStudyOrDerivedStudy for that form.
	 */
	public Study getStudy() {
		if (torvodorStudyInfo != null && torvodorStudyInfo.getStudy() != null ) return torvodorStudyInfo.getStudy();
		return torvodorStudy;
	}

	public com.torvodor.viewer.remote.client.StudyInfo getStudyInfo() {
		return studyInfo;
	}

	public Study getStudyOrDerivedStudy()
	{
		if (torvodorStudyInfo != null && torvodorStudyInfo.getStudy() != null ) return torvodorStudyInfo.getStudy();
		if (torvodorStudy != null) return torvodorStudy;
		return torvodorDerivedStudy;
	}

	public StudyLocator getStudyLocator() {
		return studyLocator;
	}

	public void setStudyLocator(StudyLocator studyLocator) {
		this.studyLocator = studyLocator;
	}

	public int getAvailabilityStatus() {
		return availabilityStatus;
	}

	public void setAvailabilityStatus(int availabilityStatus) {
		this.availabilityStatus = availabilityStatus;
	}

	/**
	 * Throws NullPointerException when all three study sources are null, for example after dispose
	 * on a wrapper that had no derived study.
	 */
	public String getStudyInstanceUID()
	{
		return getStudyOrDerivedStudy().getStudyInstanceUID();
	}

	/**
	 * Frees the StudyInfo's study and each of its series, but only those whose reference count is
	 * positive, then the StudyInfo itself. Then it frees the direct study. Each field is set to
	 * null after release, so the second dispose that finalize triggers frees nothing again.
	 */
	public void dispose()
	{
		// A StudyInfo whose own count is already zero is left in place, and its study and series
		// are not freed by this branch.
		if (torvodorStudyInfo != null && torvodorStudyInfo.getReferenceCount() > 0) {
			if (torvodorStudyInfo.getStudy() != null && torvodorStudyInfo.getStudy().getReferenceCount() > 0) {
				torvodorStudyInfo.getStudy().freeInstance();
			}
			if (torvodorStudyInfo.getStudy() != null && torvodorStudyInfo.getStudy().getSeriesCount() > 0) {
				for (Series aSeries : torvodorStudyInfo.getStudy().getSeriesList()) {
					if(aSeries.getReferenceCount()>0)
					{
						aSeries.freeInstance();
					}
				}
			}
			torvodorStudyInfo.freeInstance();
			torvodorStudyInfo = null;
		}
		if( torvodorStudy != null )
		{
			torvodorStudy.freeInstance();
			torvodorStudy = null;
		}
	}

	/**
	 * Releases the references when a caller never called dispose; dispose is idempotent, so an
	 * earlier explicit call is harmless.
	 */
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
   // transfer attributes from query results to a derived study, in the case where no study was available.
	private void deriveStudyFromInfoAndSummary()
	{
		if (studyInfo == null) return;
		torvodorDerivedStudy = new Study();
		torvodorDerivedStudy.setAccessionNumber(studyInfo.getAccession());
		torvodorDerivedStudy.setStudyInstanceUID(studyInfo.getStudyInstanceUid());
		torvodorDerivedStudy.setPatientID(studyInfo.getPatientId());
		torvodorDerivedStudy.setPatientName(studyInfo.getPatientName());
		torvodorDerivedStudy.setPtIDIssuer(studyInfo.getPtIdIssuer());
		torvodorDerivedStudy.setPatientBirthDate(studyInfo.getPatientDob());
		torvodorDerivedStudy.setPatientSex(studyInfo.getPatientSex());
		torvodorDerivedStudy.setModality(studyInfo.getModality());
		torvodorDerivedStudy.setStudyDate(studyInfo.getStudyDate());
		torvodorDerivedStudy.setStudyTime(studyInfo.getStudyTime());
		torvodorDerivedStudy.setStudyDescription(studyInfo.getStudyDescription());
		torvodorDerivedStudy.setPatientAge(studyInfo.getPatientAge());
		torvodorDerivedStudy.setReferPhysician(studyInfo.getReferPhysician());
		torvodorDerivedStudy.setStationName(studyInfo.getStationName());

		// the following values may be missing or malformed; parse failures are ignored
		// and the value is simply left unset.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
			torvodorDerivedStudy.setModifiedDate(sdf.parse(studyInfo.getModifiedDate()));
		} catch (Exception e) {
		}
		try {
			// Example: "12" sets 12; null, "" or "12.0" throws NumberFormatException, and the
			// count keeps Study's default.
			torvodorDerivedStudy.setNStudyViewImages(Integer.parseInt(studyInfo.getNViewImages()));
		} catch (Exception e) {
		}
		try {
			torvodorDerivedStudy.setNStudyViewSeries(Integer.parseInt(studyInfo.getNViewSeries()));
		} catch (Exception e) {
		}
		try {
			torvodorDerivedStudy.setNumStudyImages(Integer.parseInt(studyInfo.getNumImages()));
		} catch (Exception e) {
		}
		try {
			torvodorDerivedStudy.setNumStudySeries(Integer.parseInt(studyInfo.getNumSeries()));
		} catch (Exception e) {
		}
	}

	// true when the study is located through a file URL
	public boolean isLocalStudy() {
		// False when no locator has been set.
		return studyLocator != null && studyLocator.isFileURL();
	}

	public boolean isPcsMatch() {
		return pcsMatch;
	}

	public boolean isFromExtendedNode() {
		return fromExtendedNode;
	}

	public void setFromExtendedNode(boolean isfromExtendedNode) {
		this.fromExtendedNode = isfromExtendedNode;
	}
}
