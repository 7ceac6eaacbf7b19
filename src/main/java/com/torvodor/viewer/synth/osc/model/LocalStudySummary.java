/*
 * Describes a study whose files sit in a local directory, adding that directory's path and details
 * of unsupported instances to the shared OSCStudySummary fields. The constructors copy study data
 * from a Study, StudyInfo, another LocalStudySummary or a CDViewerStudySummary, and three of them
 * require an existing directory. merge folds the series of a further Study into this summary,
 * widening the stored path to the nearest directory holding both studies' paths and adding the new
 * images to the counts. getStudyLocator turns the stored path into a file URL that locates the
 * study.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalStudySummary extends OSCStudySummary {

	private String itsFilePath; // the location of the local files for this study
    // details of the unsupported dicom instances of this study
    private final Map<String, UnSupportedInstanceDetails> unSupportedInstancesDetails = new HashMap<String, UnSupportedInstanceDetails>();
    private boolean areAllUnsupportedInstances;

    /**
     * Throws IllegalArgumentException when the directory is null, missing or a plain file; the
     * path stored is absolute.
     */
    public LocalStudySummary(Study theStudy, File theStudyDir) {
        super(theStudy);

        if (theStudyDir == null || !theStudyDir.exists() || (!theStudyDir.isDirectory())) {
            throw new IllegalArgumentException("Invalid study directory. ");
        }

        itsFilePath= theStudyDir.getAbsolutePath();
    }

    /**
     * Same directory rule as the Study constructor: null, missing or non-directory input throws
     * IllegalArgumentException.
     */
    public LocalStudySummary(StudyInfo theStudyInfo, File theStudyDir) {
        super(theStudyInfo);
        if (theStudyDir == null || !theStudyDir.exists() || (!theStudyDir.isDirectory())) {
            throw new IllegalArgumentException("Invalid study directory. ");
        }

        itsFilePath= theStudyDir.getAbsolutePath();
    }

    public LocalStudySummary(OSCStudySummary theStudySummary) {
    	super(theStudySummary);

        // The argument must be a LocalStudySummary, or the cast throws ClassCastException; the
        // path is taken over as is, with no check that it still exists.
        itsFilePath= ((LocalStudySummary) theStudySummary).getFilePath();
    }

	public LocalStudySummary(CDViewerStudySummary theStudySummary, File theDir) {
    	// Fields are copied before the directory is checked, so a null summary is reported first
    	// even when the directory is also invalid.
    	setStudy(theStudySummary);
    	if (theDir == null || !theDir.exists() || (!theDir.isDirectory())) {
            throw new IllegalArgumentException("Invalid study directory. ");
        }

    	itsFilePath= theDir.getAbsolutePath();
	}

	private void setStudy(CDViewerStudySummary theStudy) {
		if (theStudy == null) {
    		throw new IllegalArgumentException("Study object cannot be null.");
    	}
    	
    	setPatientName(theStudy.getPatientName());
    	setPatientID(theStudy.getPatientID());
    	setPtIDIssuer(theStudy.getPtIDIssuer());
    	setPatientBirthDate(theStudy.getPatientBirthDate());
    	setPatientSex(theStudy.getPatientSex());
    	setStudyInstanceUID(theStudy.getStudyInstanceUID());
    	setStudyDateAndTime(theStudy.getStudyDateAndTime());
    	setStudyDescription(theStudy.getStudyDescription());
    	setSeriesModalitiesString(theStudy.getSeriesModalitiesString());
    	setAccessionNumber(theStudy.getAccessionNumber());
    	// The status is reset to an empty string instead of being copied.
    	setStudyStatus("");
    	setStationName(theStudy.getStationName());
    	setInstitutionName(theStudy.getInstitution());
    	setReadingPhysician(theStudy.getReadingPhysician());
    	setReferPhysician(theStudy.getReferPhysician());
    	setModifiedDate(theStudy.getModifiedDate());
    	setPatientAge(theStudy.getPatientAge());
    	
		// A fresh command list is built, and each non-null series entry becomes one open-series
		// command; null entries are skipped.
		itsOpenSeriesCommandList= new OSCActionCommandList();
		SeriesSummary.SeriesSummaryInformation aSeries;
		SeriesSummary aSummary;
		for (int aSeriesIndex=0; aSeriesIndex < theStudy.getSeriesCount(); ++aSeriesIndex) {
			aSeries= theStudy.getSeriesSummaryInformation(aSeriesIndex);
			if (aSeries != null) {
				aSummary= new SeriesSummary(this, aSeries.getSeriesInstanceUID(), aSeries.getImageCount());
				aSummary.setSeriesDescription(aSeries.getSeriesDescription());
				aSummary.setSeriesNumber(aSeries.getSeriesNumber());
				addOpenSeriesCommand(aSummary);
			}
		}
		// Images count as available only when the source reports at least one study-view image.
		setImagesAvailable(theStudy.getNStudyViewImages() > 0);
		
		itsOpenPatientNameRenderer= new OSCPatientNameRenderer(this);
	}


	/**
     * Returns the location of the study in the local hard disk.
     * @return the location of the study in the local hard disk.
     */
	public String getFilePath() {
		return itsFilePath;
	}

	/**
	 * Sets the location of the files of local study.
	 * @param path the path of the dicom image files of the local study.
	 */
	public void setFilePath(String path) {
		this.itsFilePath = path;
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.synth.osc.model.OSCStudySummary#getStudyLocator()
	 */
	public StudyLocator getStudyLocator()  throws Exception {
		String aFilePath= getFilePath();
		File aDir= new File(aFilePath);
		// Only existence is checked, not that the path is a directory; the locator carries the
		// path as a file URL, e.g. directory /data/study1 gives "file:/data/study1/", and null for
		// its other two arguments.
		if (aDir.exists()) {
			return new StudyLocator(aDir.toURI().toURL().toExternalForm(), null, null);
		} else {
			throw new Exception("Study directory does not exists ");
		}
	}

	public void merge(Study theStudy, LocalStudySummary theLocalStudySummary) {
		// The path becomes the deepest directory containing both paths, e.g. /data/a/s1 and
		// /data/a/s2 give /data/a; theLocalStudySummary contributes nothing else.
		itsFilePath= getCommonParent(new String[]{itsFilePath, theLocalStudySummary.getFilePath()});

		int aNumStudyImages=0;

		Series aSeries;
		SeriesSummary aSummary;
		for (int aSeriesIndex=0; aSeriesIndex < theStudy.getSeriesCount(); ++aSeriesIndex) {
			aSeries= theStudy.getSeries(aSeriesIndex);
			if (aSeries != null) {
				aSummary= new SeriesSummary(this, aSeries.getSeriesInstanceUID(), aSeries.getImageCount());
				aSummary.setSeriesDescription(aSeries.getSeriesDescription());
				aSummary.setSeriesNumber(aSeries.getSeriesNumber());
				addOpenSeriesCommand(aSummary);
				// New images are totalled separately so both counts below can be raised by the
				// same amount.
				aNumStudyImages+=aSummary.getImageCount();
			}
		}

		// Example: 40 existing images plus two new series of 10 and 5 images give 55.
		setImageCount(aNumStudyImages+getImageCount());

		try {
			// The DICOM object count is held as a string, so it is parsed, raised and written
			// back; e.g. "40" with 15 new images becomes "55".
			setDicomObjects(String.valueOf(aNumStudyImages+Integer.parseInt(getDicomObjects())));
		} catch (NumberFormatException theExc) {
			// leave the dicom object count unchanged when it is not a number
		}
	}

	private static String getCommonParent(String[] thePaths) {
		String aTempPath=null;
		for (String aPath : thePaths) {
			// The shortest path is the first candidate, since a common parent can be no longer
			// than it; on equal length the earlier path wins.
			if (aTempPath==null || aTempPath.length() > aPath.length()) {
				aTempPath=aPath;
			}
		}
		return recursivelyGetCommonParent(thePaths, aTempPath);
	}

	/**
	 * The candidate is trimmed at its last separator until every path equals it or lies under it.
	 * For example, "C:\a\b\c" and "C:\a\d" give "C:\a". If no separator remains, lastIndexOf
	 * returns -1 and substring throws.
	 */
	private static String recursivelyGetCommonParent(String[] thePaths, String theCommonPath) {
		String aCommonParent=theCommonPath;

		for (String aPath : thePaths) {
			// When a path is not under the candidate, the result comes from the recursion on the
			// trimmed candidate.
			if (!isUnder(aPath, theCommonPath)) {
				int aCut= theCommonPath.lastIndexOf(File.separatorChar);
				// A separator at index 0 keeps the root, so "/a" trims to "/" rather than an empty
				// string.
				aCommonParent= recursivelyGetCommonParent(thePaths, theCommonPath.substring(0, aCut == 0 ? 1 : aCut));
			}
		}
		return aCommonParent;
	}

	private static boolean isUnder(String thePath, String theDir) {
		// A candidate ending in a separator, such as the root "/", is matched by plain prefix;
		// otherwise the separator is appended so "/data/ab" does not count as under "/data/a".
		if (thePath.equals(theDir) || theDir.endsWith(File.separator)) {
			return thePath.startsWith(theDir);
		}
		return thePath.startsWith(theDir + File.separator);
	}

    public Map<String, UnSupportedInstanceDetails> getUnSupportedInstancesDetails() {
        // Callers get a read-only view that still reflects later additions.
        return Collections.unmodifiableMap(unSupportedInstancesDetails);
    }

    public void setUnSupportedInstanceDetails(Map<String, UnSupportedInstanceDetails> unSupportedInstances) {
        if (unSupportedInstances != null) {
            // Entries are added to those already held, replacing any with the same key; null
            // leaves the map unchanged.
            this.unSupportedInstancesDetails.putAll(unSupportedInstances);
        }
    }
    
    public boolean areAllUnsupportedInstances() {
    	return areAllUnsupportedInstances;
    }
    /**
     * @param areAllUnsupportedInstances the areAllUnsupportedInstances to set
     */
    public void setAreAllUnsupportedInstances(boolean areAllUnsupportedInstances) {
    	this.areAllUnsupportedInstances = areAllUnsupportedInstances;
    }
}
