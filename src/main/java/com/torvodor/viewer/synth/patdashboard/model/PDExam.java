/*
 * Models one patient-dashboard exam: an optional order, a list of study synopses, reports, a
 * status and a fallback date. Most display accessors use the order when one is set, otherwise the
 * first study in the list, and return an empty string or false when there is neither.
 * addOrReplaceStudy merges incoming synopses by study instance UID and tells the single registered
 * listener when a study is replaced or a second or later study is appended. createSampleExams
 * builds fixed demo exams. dispose empties and drops the study list, so the list-based calls need
 * setStudies before they can run again.
 */
package com.torvodor.viewer.synth.patdashboard.model;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudySummaryHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.apache.log4j.Logger;

public class PDExam {

	/**
	 * Callback fired by addOrReplaceStudy when a synopsis is replaced or when an append leaves two
	 * or more studies.
	 */
	public interface StudySynopsisUpdatedListener{
		void onStudySynopsisUpdated();
	}

	private static final Logger logger = Logger.getLogger(PDExam.class);
	
	private Date itsExamDate = new Date(); // used only when the first study has no date to offer
	private PDOrder itsOrder;
	private List<StudySynopsis> itsStudies;
	private List<PDReport> itsReports;
	private String itsStatus;
	private PDPatient itsPatient = null;

	/**
	 * Only one listener is held; null means no one is told of study changes.
	 */
	private StudySynopsisUpdatedListener updateListener = null;

	/**
	 * Replaces any earlier listener rather than adding another one; passing null stops
	 * notifications.
	 */
	public void addSynopsisUpdatedListener(StudySynopsisUpdatedListener listener){
		this.updateListener = listener;
	}

	private void notifySynopsisUpdated(){
		if(updateListener != null) updateListener.onStudySynopsisUpdated();
	}

	public PDExam(PDPatient thePatient) {
		super();
		itsPatient = thePatient;
	}

	/**
	 * Stores the given lists by reference, so addOrReplaceStudy and dispose also change the
	 * caller's study list.
	 */
	public PDExam(PDPatient thePatient, List<StudySynopsis> studies, List<PDReport> reports, PDOrder order) {
		super();
		itsPatient = thePatient;
		itsStudies = studies;
		itsReports = reports;
		itsOrder = order;
	}

	public String getStatus(){
		return itsStatus;
	}
	public void setStatus(String status){
		itsStatus = status;
	}

	/**
	 * An order wins whenever it is set, even if its accession number is null. The first study is
	 * consulted only when there is no order, and "" comes back when there are neither.
	 */
	public String getAccessionNumber() {
		String aNum = "";
		if (itsOrder!=null)
			aNum = itsOrder.getAccessionNumber();
		else if ( itsStudies!=null && itsStudies.size()>0 )
			aNum = itsStudies.get(0).getAccessionNumber();
		return aNum;
	}

	/**
	 * The two sources are judged differently: with an order, its modality is checked for MG
	 * workflow support; without one, the first study's series modalities are checked for MG.
	 */
	public boolean isModalityMG() {
		boolean result = false;
		if (itsOrder!=null) {
			if (MammoUtils.isMGWorkflowSupported(itsOrder.getModality()))
				result = true;
		} else if ( itsStudies!=null && itsStudies.size()>0 )
			result = MammoUtils.isModalityMG(StudySummaryHelper.getSeriesModalities(itsStudies.get(0)));
		return result;
	}

	/**
	 * Same precedence as the accession number: the order's modality, else the first study's series
	 * modalities joined into one string, else "".
	 */
	public String getModality() {
		String aModality = "";
		if (itsOrder!=null)
			aModality = itsOrder.getModality();
		else if ( itsStudies!=null && itsStudies.size()>0 )
			aModality = StudySummaryHelper.getSeriesModalitiesString(itsStudies.get(0));
		return aModality;
	}

	public String getDescription() {
		String desc = "";
		if (itsOrder!=null)
			desc = itsOrder.getDescription();
		else if ( itsStudies!=null && itsStudies.size()>0 )
			desc = itsStudies.get(0).getStudyDescription();
		return desc;
	}

	/**
	 * A non-null first study supplies its date as is, even when that date is null. The stored date
	 * is returned only for a null or empty list or a null first entry.
	 */
	public Date getExamDate() {
		Date th = itsExamDate;
		if ( itsStudies!=null && itsStudies.size()>0 ) {
			StudySynopsis aStudy = itsStudies.get(0);
			if (aStudy != null)
				th = aStudy.getStudyDateTime();
		}
		return th;
	}

	/**
	 * Unlike getExamDate there is no fallback to the stored date, so an exam without studies, such
	 * as each sample exam, yields "".
	 */
	public String getExamDateAsString() {
		String examDateText = "" ;
		if ( itsStudies != null && itsStudies.size() > 0 ) {
			StudySynopsis study = itsStudies.get(0);
			if ( study != null ) {
				examDateText = UIUtilities.formatDate(study.getStudyDateTime());
			}
		}
		return examDateText;
	}
	/**
	* 
	* This method returns the date and time as string
	* 
	* @return
	*/
	public String getExamDateTimeAsString() {
		// Formats the first study's date and time separately and joins them with one space; the
		// result is "" when there is no first study.
		String examDateText = "" ;
		if ( itsStudies != null && itsStudies.size() > 0 ) {
			StudySynopsis aStudy = itsStudies.get(0);
			if ( aStudy != null ) {
				examDateText = UIUtilities.formatDate(aStudy.getStudyDateTime()) + " " + UIUtilities.formatTime(aStudy.getStudyDateTime());
			}
		}
		return examDateText;
	}
	/**
	 * @param examDate the examDate to set
	 */
	public void setExamDate(Date examDate) {
		itsExamDate = examDate;
	}
	/**
	 * @return the order
	 */
	public PDOrder getOrder() {
		return itsOrder;
	}
	/**
	 * @param order the order to set
	 */
	public void setOrder(PDOrder order) {
		this.itsOrder = order;
	}
	/**
	 * @return the reports
	 */
	public List<PDReport> getReports() {
		return itsReports;
	}

	/**
	 * @param PDReports the reports to set
	 */
	public void setReports(ArrayList<PDReport> PDReports) {
		this.itsReports = PDReports;
	}
	/**
	 * @return the studies
	 */
	public List<StudySynopsis> getStudies() {
		return itsStudies;
	}
	/**
	 * Return list of study uids.
	 * @return
	 */
	public List<String> getStudyInstanceUids() {
		// Expects the study list to be set. Each synopsis contributes its UID in list order, and
		// duplicates are kept.
		List<String> studyInstanceUids = new ArrayList<String>();
		for (StudySynopsis aSynopsys : itsStudies) {
			studyInstanceUids.add(aSynopsys.getStudyInstanceUid());
		}
		return studyInstanceUids;
	}

	/**
	 * Add or replace a StudySynopsys in the studies list.
	 * Compare new synopsys one to one with the current ones.
	 * If a different synopsis with the same study instance uid is found: replace it with the new one if the new one
	 * is pcs-match, or if the new one is mpi-match and the current one isn't pcs-match.
	 * If it isn't found, just add it to the list.
	 * @param studySynopsis
	 * @return whether the synopsis was replaced or not.
	 */
	public boolean addOrReplaceStudy(StudySynopsis studySynopsis) {
		// found prevents the append below; replace is the return value and also triggers the
		// notification.
		boolean found = false;
		boolean replace = false;
		for(int i=0; i<itsStudies.size(); i++){
			StudySynopsis exist = itsStudies.get(i);
			// UIDs are compared ignoring case. A synopsis equal to the existing entry skips this
			// branch and is handled by the equality check below.
			if (exist!=null && !exist.equals(studySynopsis) &&
					exist.getStudyInstanceUid().equalsIgnoreCase(studySynopsis.getStudyInstanceUid())){
				// Example: the list holds an MPI-matched synopsis for UID 1.2. An incoming
				// PCS-matched one for 1.2 replaces it and returns true, while one that matches
				// neither way leaves the list unchanged and returns false.
				if(studySynopsis.isPCSMatch()){
					//always replace if the new one is pcs-match
					replace = true;
				}
				else if (studySynopsis.isMPIMatch() && !exist.isPCSMatch()){
					//if the new one is mpi-match and the current one isn't pcs-match
					replace = true;
				}
				if(replace) {
					itsStudies.set(i, studySynopsis);
					if(logger.isDebugEnabled()) 
						logger.debug("Synopsis is replaced. " +
							"exist: "+exist.toString()+
							"  new: "+studySynopsis.toString());
				}
				// The first entry with a matching UID ends the search whether or not it was
				// replaced, so later entries with that UID are never examined.
				found = true;
				break;
			} else
			if (Objects.equals(exist, studySynopsis)) {
				found = true;
				break;
			}
		}
		if(!found){
			itsStudies.add(studySynopsis);
		}
		// Appending into an empty list is not announced. Only a replacement, or an append that
		// leaves two or more studies, notifies; for example, adding a second UID takes the size
		// from 1 to 2 and fires the listener.
		if( replace ||
			(!found && itsStudies.size() > 1) )
			notifySynopsisUpdated();
		return replace;
	}

	/**
	 * @param itsStudies the studies to set
	 */
	public void setStudies(List<StudySynopsis> itsStudies) {
		this.itsStudies = itsStudies;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Goes through getExamDate, so a study date takes precedence over the stored one; a null
		// date leaves the date part empty.
		Date examDate = getExamDate();
		sb.append( (examDate == null) ? "" : (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")).format(examDate)).append(" - ");
		// The summary shows whether an order exists and counts studies and reports, with null
		// lists shown as 0. An exam with an order, two studies and null reports ends in "O:1 S:2
		// R:0".
		sb.append("O:").append((itsOrder==null)?"0 ":"1 ");
		sb.append("S:").append((itsStudies==null)?"0":itsStudies.size()).append(" ");
		sb.append("R:").append((itsReports==null)?"0":itsReports.size());
		return sb.toString();
	}

	/**
	 * @return the patient for this exam
	 */
	public PDPatient getPatient() {
		return itsPatient;
	}

	/**
	 * @param thePatient the patient to set
	 */
	public void setPatient(PDPatient thePatient) {
		this.itsPatient = thePatient;
	}


	/**
	 * Builds seven demo exams, each with a null patient, a fixed order, a status and a date set a
	 * given number of days before now. None of them holds study synopses, so their dates come only
	 * from setExamDate.
	 */
	public static ArrayList<PDExam> createSampleExams() {
		Random random=new Random();
		final int NSERIES = 15;
		ArrayList<PDExam> resultList = new ArrayList<PDExam>();
		PDExam exam1,exam2,exam2a,exam2b,exam2c,exam3,exam4;

		exam1=new PDExam(null);
		PDOrder order1=new PDOrder();
		order1.setAccessionNumber("1234567");
		order1.setModality("CT");
		order1.setDescription("CT Head");
		exam1.setOrder(order1);
		ArrayList<PDStudy> studyList=new ArrayList<PDStudy>();
		PDStudy studyInfo=new PDStudy();
		ArrayList<PDSeries> seriesList= new ArrayList<PDSeries>();
		// nextInt(15) gives 0 to 14, so each demo study has 1 to 15 series.
		int numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries series=new PDSeries();
			series.setDescription("Series " + (i+1));
			// Only series 1 to 4 are marked as in the viewport. Of each series' 100 images, the
			// first 80 are cached and the first 40 viewed.
			series.setInViewport(i<4);
			ArrayList<PDImage> images=new ArrayList<PDImage>();
			for(int j=0;j<100;j++)
			{
				PDImage image=new PDImage();
				image.setCached(j<80);
				image.setViewed(j<40);
				images.add(image);
			}
			series.setImages(images);
			seriesList.add(series);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		// 1000L*60*60*24 is one day in milliseconds. The long literal matters because the 3650-day
		// offset used for the last exam is 315,360,000,000 ms, far beyond int range.
		exam1.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*2));
		exam1.setStatus("Unread");
		resultList.add(exam1);

		exam2=new PDExam(null);
		PDOrder order2=new PDOrder();
		order2.setAccessionNumber("1234568");
		order2.setModality("CT");
		order2.setDescription("CT ABD/Pelvis");
		exam2.setOrder(order2);
		studyList=new ArrayList<PDStudy>();
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries series=new PDSeries();
			series.setDescription("Series " + (i+1));
			seriesList.add(series);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		exam2.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*180));
		exam2.setStatus("Unread");
		resultList.add(exam2);

		exam2a=new PDExam(null);
		PDOrder order2a=new PDOrder();
		order2a.setAccessionNumber("1234568");
		order2a.setModality("CT");
		order2a.setDescription("CT Chest");
		exam2a.setOrder(order2a);
		studyList=new ArrayList<PDStudy>();
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries seriesInfo=new PDSeries();
			seriesInfo.setDescription("Series " + (i+1));
			seriesInfo.setInViewport(i<4);
			seriesList.add(seriesInfo);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		exam2a.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*222));
		exam2a.setStatus("Final");
		resultList.add(exam2a);

		exam2b=new PDExam(null);
		PDOrder order2b=new PDOrder();
		order2b.setAccessionNumber("1234569");
		order2b.setModality("MR");
		order2b.setDescription("Brain");
		exam2b.setOrder(order2b);
		studyList=new ArrayList<PDStudy>();
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries seriesInfo=new PDSeries();
			seriesInfo.setDescription("Series " + (i+1));
			seriesList.add(seriesInfo);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		exam2b.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*355));
		exam2b.setStatus("Final");
		resultList.add(exam2b);

		exam2c=new PDExam(null);
		PDOrder order2c=new PDOrder();
		order2c.setAccessionNumber("1234568");
		order2c.setModality("DX");
		order2c.setDescription("Chest");
		exam2c.setOrder(order2c);
		studyList=new ArrayList<PDStudy>();
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries seriesInfo=new PDSeries();
			seriesInfo.setDescription("Series " + (i+1));
			seriesList.add(seriesInfo);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		exam2c.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*560));
		exam2c.setStatus("Final");
		resultList.add(exam2c);

		exam3=new PDExam(null);
		PDOrder order3=new PDOrder();
		order3.setAccessionNumber("1234444");
		order3.setModality("CR");
		order3.setDescription("Chest");
		exam3.setOrder(order3);
		ArrayList<PDReport> reportList=new ArrayList<PDReport>();
		PDReport report3= new PDReport();
		reportList.add(report3);
		// This exam gets one report and no study list; exam4 below gets two reports.
		exam3.setReports(reportList);
		exam3.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*780));
		exam3.setStatus("Final");
		resultList.add(exam3);

		exam4=new PDExam(null);
		PDOrder order4=new PDOrder();
		order4.setAccessionNumber("1234444");
		order4.setModality("CR");
		order4.setDescription("Chest");
		exam4.setOrder(order4);
		studyList=new ArrayList<PDStudy>();
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries seriesInfo=new PDSeries();
			seriesInfo.setDescription("Series " + (i+1));
			seriesList.add(seriesInfo);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		studyInfo=new PDStudy();
		seriesList= new ArrayList<PDSeries>();
		numberOfSeries=random.nextInt(NSERIES)+1;
		for(int i=0;i<numberOfSeries;i++)
		{
			PDSeries seriesInfo=new PDSeries();
			seriesInfo.setDescription("Series " + (i+1));
			seriesList.add(seriesInfo);
		}
		studyInfo.setSeries(seriesList);
		studyList.add(studyInfo);
		reportList=new ArrayList<PDReport>();
		PDReport report4= new PDReport();
		reportList.add(report4);
		PDReport report5= new PDReport();
		reportList.add(report5);
		exam4.setReports(reportList);
		exam4.setExamDate(new Date(System.currentTimeMillis()-1000L*60*60*24*3650));
		exam4.setStatus("Final");
		resultList.add(exam4);

		return resultList;
	}

	/**
	 * Clearing before dropping also empties the list for any caller that holds the same list
	 * object. Afterwards getStudyInstanceUids and addOrReplaceStudy need setStudies first, and no
	 * listener is notified.
	 */
	public void dispose(){
		itsStudies.clear();
		itsStudies = null;
		updateListener = null;
	}
}
