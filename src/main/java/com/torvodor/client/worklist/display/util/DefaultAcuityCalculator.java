package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.worklist.data.AcuityAnswer;

import java.util.Calendar;
import java.util.Date;

import javax.swing.UIManager;

/**
 * This is the DefaultAcuityCalculator class.
 * This is used to calculate the Acuity Scores for all the displayed entries.
 * The acuity calculation is invoked only if the entry has status Un-Verified or Un-Read else it defaults to 0.
 * 
 */
public class DefaultAcuityCalculator implements AcuityCalculatorInterface{

	
	/**
	 * This method calculates the Acuity for the worklist entry passed to it.
	 */
	public int calculateAcuity(WorklistEntry theWorklistEntry)
	{
		// debugging to be turned on only for specific mrns or accession numbers.
		boolean debug = false;
		// Debug flags are reread from the UI defaults on every call, so they can be switched
		// without a restart. Any one of the three settings turns tracing on.
		String debugProp = "Torvodor.RTWLClient.DefaultAcuityCalculator.debug.all";
		debugProp = UIManager.getDefaults().getString(debugProp); 
		if ("ON".equalsIgnoreCase(debugProp))
			debug = true;
		
		debugProp = "Torvodor.RTWLClient.DefaultAcuityCalculator.debug.mrn";
		debugProp = UIManager.getDefaults().getString(debugProp);
		// MRN and accession matches ignore case and any spaces around the configured value.
		if (debugProp != null && debugProp.trim().equalsIgnoreCase(theWorklistEntry.getPatientID()))
			debug=true;
		
		debugProp = "Torvodor.RTWLClient.DefaultAcuityCalculator.debug.accessionnumber";
		debugProp = UIManager.getDefaults().getString(debugProp);
		if (debugProp != null && debugProp.trim().equalsIgnoreCase(theWorklistEntry.getAccessionNumber()))
			debug=true;
		
		if (debug ) {
			System.out.println("DefaultAcuityCalculator.calculateAcuity() called for MRN:" +theWorklistEntry.getPatientID() +
				", AccNum:"+theWorklistEntry.getAccessionNumber() + ", SUID:"+theWorklistEntry.getStudyInstanceUID());
		}
		
		long aTime = System.currentTimeMillis();

		// Only the status in dimension 0 decides whether a score is computed. A null status also
		// yields 0.
		String statusId = theWorklistEntry.getStatusByDimId(0);
		if (!("UR".equalsIgnoreCase(statusId)) && !("UV".equalsIgnoreCase(statusId))) {
			if (debug) {
				System.out.println("Acuity score is only calculated for status=UNVERIFIED or UNREAD");
				System.out.println("Current Status is not UNVERIFIED or UNREAD hence setting Acuity Score to 0");
				System.out.println("Current Status is "+ statusId);
				System.out.println("DefaultAcuityCalculator.calculateAcuity() ran in "+ (System.currentTimeMillis() - aTime) + " ms.");
			}
			return 0;
		}
		
		/*Requested Acuity score is either STAT or CALL BACK.
		 * ReqProc.HL7Priority value is "S" for STAT and "C" for CALL BACK 
		 * If ReqProc.HL7Priority is STAT then
		 * statValue =1.
		 * If ReqProc.HL7Priority is CALL BACK then 
		 * callBack =1.
		 * Both statValue and callBack are mutually exclusive 
		 */
		double statValue = 0.0;
		double callBack =0.0;
		
		// Only an exact "S" or "C" after trimming counts. Any other alert leaves both flags at 0.
		String priority = theWorklistEntry.getAlert();
		if (priority == null){
			statValue = 0.0;
			callBack = 0.0;
		}
		else if ("S".equals(priority.trim())){
			statValue = 1.0;
		}
		else if ("C".equals(priority.trim())){
			callBack = 1.0; 
		}
		if (debug) {
			System.out.println("ReqProc.HL7Priority value is " + priority);
			System.out.println("statValue=" + statValue);
			System.out.println("callBack=" + callBack);
		}
		
		double acuity = 0.0;
		if (debug)
			System.out.println("Acuity =" +acuity);
		
		AcuityAnswer [] acuityAnswers = theWorklistEntry.getAcuityAnswer();
		AcuityAnswer acuityAnswer = null;
		double answer = 0.0;
		double factor = 0.0;
		String name = null;
		String factorString = null;
		String answerString = null;
		
		/* Apply the following rules for each question in acuityAnswers
		 * 
		 * Convert factor and answer String to double primitives.
		 * Note that factor and answer should be numbers not text values.
		 * Answer which is 1 is "Yes" for any ScoreQuestion and Answer which is 0 is "No".
		 * 
		 * If 'Super-Stat' is the name of the question and answer=1 -->
		 * 		set the acuity to 560 immediately.
		 * 
		 * If 'Requested Acuity' is the name of the question -->
		 * 		set statValue= answer
		 * 
		 * If name = 'Subjective Acuity' or 'Patient Waiting' or 'Requesting MD Anxiety' or 'Patient/Parent Anxiety' ->
		 * 		acuity = acuity + (factor * answer)
		 *
		 *Initially acuity=0 before the start of the following acuity calculation.
		 */
		for (int i=0; acuityAnswers!=null && i < acuityAnswers.length;i++){
			acuityAnswer = acuityAnswers[i];
			name = acuityAnswer.getName();
			factorString = acuityAnswer.getFactor();
			answerString = acuityAnswer.getAnswer();
			if (debug)
				System.out.println(acuityAnswer);
			
			try 
			{
				// An answer that is not a number skips the whole question, including the
				// Super-Stat check below.
				answer = Double.parseDouble(answerString);
			} 
			catch (NumberFormatException e) 
			{
				System.out.println("Could not parse 'answer' string to double ("+answerString + ")");
				continue;
			}
			factor = 0.0;
			
			// Super-Stat with answer 1 returns 560 at once, so no time, age or procedure terms are
			// added.
			if ("Super-Stat".equalsIgnoreCase(name) && answer == 1.0) {
				if (debug){
					System.out.println("Acuity = 560 because Super-Stat is set.");
					System.out.println("DefaultAcuityCalculator.calculateAcuity() ran in "+ (System.currentTimeMillis() - aTime) + " ms.");
				}
				return 560;
			}
			if ("Requested Acuity".equalsIgnoreCase(name)){
				// A Requested Acuity answer replaces the flag taken from the alert, and a later
				// question of that name replaces an earlier one. Its factor is never read.
				statValue = answer;
			}
			else{
				try 
				{
					// A factor that fails to parse stays 0, so the question adds nothing.
					factor = Double.parseDouble(factorString);
				} 
				catch (NumberFormatException e) 
				{
					System.out.println("Could not parse factor string to double ("+factorString + ")");
				}
				// Names match ignoring case. Any other question name contributes nothing.
				if ("Subjective Acuity".equalsIgnoreCase(name) ||
						"Patient Waiting".equalsIgnoreCase(name) ||
						"Requesting MD Anxiety".equalsIgnoreCase(name) ||
						"Patient/Parent Anxiety".equalsIgnoreCase(name)){
					
					acuity += factor * answer;
					if (debug){
						System.out.println("Applied forumula: acuity = acuity + (factor * answer)");
						System.out.print("Acuity="+acuity);
					}
				}
			}
		}
		

		/* STATTIMEFACTOR is the factor applied to statValue (and to callBack) while calculating acuity.
		 * STATTIMEFACTOR is calculated in minutes.
		 * If current time minus studydate is less than 0 then STATTIMEFACTOR is set to 0.
		 * Otherwise
		 * STATTIMEFACTOR = MAXADDSTAT * exp(-0.693*((60.0/(currentTime-studyDate))^2))
		 * where 
		 * a) MaxAddStat=250
		 * b) currentTime is current time in minutes.
		 * c) studyDate is Requested Procedure Date in minutes.
		 * 
		 * NOTE : currentDate-studyDate = Total number of minutes between currentDate and
		 * 									studyDate
		 */
		
		double MAXADDSTAT = 250.0;
		double STATTIMEFACTOR = 0.0;
		Date worklistEntryDateTime = null;

		Long dateLong = theWorklistEntry.getDateLong();
		if (dateLong != null)
			worklistEntryDateTime = new Date(dateLong.longValue());
		if (worklistEntryDateTime != null) {
			Date currentDate = new Date();
			// The division is done on longs, so minutes are whole minutes, truncated before
			// widening to double.
			double minutes = (currentDate.getTime() - worklistEntryDateTime.getTime())/(60*1000);
			if (debug)
				System.out.println("Minutes:"+ minutes);
			if (minutes < 0.0){
				STATTIMEFACTOR = 0.0;
			}
			else {
				// Example: 60 minutes gives 250 * exp(-0.693), about 125, and the factor rises
				// toward 250 as the wait grows. At 0 minutes 60/0 is infinite and the factor comes
				// out exactly 0.
				STATTIMEFACTOR = MAXADDSTAT * Math.exp(-0.693*Math.pow((60.0/(minutes)),2));
			}
		}
		acuity = acuity + (statValue * STATTIMEFACTOR);
		if (debug) {
			System.out.println("STATTIMEFACTOR=" + STATTIMEFACTOR);
			System.out.println("statValue=" + statValue);
			System.out.println("Applied formula: acuity = acuity + (statValue * STATTIMEFACTOR)");
			System.out.println("Acuity =" +acuity);
		}
				
		/*NONSTATTIMEFACTOR is the alpha variable. It is a factor applied to (1 - statValue)
		 * while calculating acuity.
		 * NONSTATTIMEFACTOR is calculated in hours.
		 * If (currentTime minus studyDate) is less than 0 then NONSTATTIMEFACTOR is set to 0.
		 * Otherwise
		 * NONSTATTIMEFACTOR = MAXADDNONSTAT * exp(-0.1*((60.0/(currentTime-studyDate))^2))
		 * where 
		 * a) MAXADDNONSTAT=200
		 * b) currentTime is current time in hours.
		 * c) studyDate is Requested Procedure Date in hours.
		 * 
		 * NOTE : currentDate-studyDate = Total number of hours between currentDate and
		 * 									studyDate
		 */
		double MAXADDNONSTAT = 200.0;
		double NONSTATTIMEFACTOR = 0.0;
		
		if (worklistEntryDateTime != null) {
			Date currentDate = new Date();
			// Whole hours, truncated as minutes are above. Example: 60 hours gives 200 *
			// exp(-0.1), about 181. At 1 hour the factor is about 0, and at 0 hours it is 0.
			double hours = (currentDate.getTime() - worklistEntryDateTime.getTime())/(60*60*1000);
			if (debug)
				System.out.println("Hours:"+hours);
			if (hours < 0.0){
				NONSTATTIMEFACTOR = 0.0;
			}
			else{
				NONSTATTIMEFACTOR = MAXADDNONSTAT * Math.exp(-0.1*Math.pow((60.0/(hours)),2));
			}
		}

		
		// With statValue 1 this term vanishes, so a STAT entry gets only the minute-based curve
		// and other entries the hour-based one.
		acuity = acuity + ( (1.0 - statValue) * NONSTATTIMEFACTOR);
		if(debug) {
			System.out.println("NONSTATTIMEFACTOR=" +NONSTATTIMEFACTOR);
			System.out.println("statValue=" +statValue);
			System.out.println("Applied formula: acuity = acuity + ((1- statValue) * NONSTATTIMEFACTOR)");
			System.out.println("Acuity =" +acuity);
		}
		
		if (callBack == 1.0) {
			// A call-back adds half the STAT time factor on top of the non-STAT term.
			acuity = acuity + callBack * 0.5 * STATTIMEFACTOR;
			if (debug){
				System.out.println("STATTIMEFACTOR=" +STATTIMEFACTOR);
				System.out.println("callback=" +callBack);
				System.out.println("Applied formula: acuity = acuity + (callBack * 0.5 * STATTIMEFACTOR)");
				System.out.println("Acuity =" +acuity);
			}
		}
		
		String patientBirthDateString = theWorklistEntry.getBirthdate();
		double ageAcuityWeight = 9.70;
		int ageAcuity = 0;
		
		if(patientBirthDateString != null) {
			Date patientBirthDate = null;
			try {
				patientBirthDate = DICOMDateFormat.parse(patientBirthDateString);
				if (worklistEntryDateTime != null && patientBirthDate != null) {
					// Age is measured at the entry date, not today. Under 730 days adds 9.70.
					int ageInDays = getAgeInDays(worklistEntryDateTime, patientBirthDate);
					if(ageInDays < (365 * 2)) { 
						// 2years => 2 * 365	
						ageAcuity = 1; 
					}
					if (debug){
						System.out.println("WorklistEntryDateTime="+worklistEntryDateTime);
						System.out.println("PatientBirthDate="+patientBirthDateString);
						System.out.println("AgeInDay="+ageInDays);
						System.out.println("Applied formula: If AgeInDays < (365*2) i.e. 2 years then ageAcuity=1 else ageAcuity=0");
						System.out.println("ageAcuity=" +ageAcuity);
					}
				}
				else
				{
					if (debug){
						System.out.println("WorklistEntryDateTime="+worklistEntryDateTime);
						System.out.println("patientBirthDate="+patientBirthDate);
						System.out.println("Because one of WorklistEntryDateTime or PatientBirthDate is null, ageAcuity is set to 0");
					}
				}
			} 
			catch (Exception e) { 
				// Any parse failure leaves ageAcuity at 0.
				System.err.println("Could not parse Patient BirthDate=" + patientBirthDateString);
			}
		}
		acuity = acuity + ageAcuityWeight * ageAcuity;
		if (debug) {
			System.out.println("Applied formula: acuity = acuity + (ageAcuityWeight(i.e. 9.70) * ageAcuity)");
			System.out.println("Acuity=" + acuity);
		}
		// CSpine and Airway included in their own rule section...
		if (theWorklistEntry.getCspine() || theWorklistEntry.getAirway()) {
			acuity = acuity + 28.45;
			if (debug) {
				System.out.println("Is procedure Airway:"+theWorklistEntry.getAirway());
				System.out.println("Is procedure CSpine:"+theWorklistEntry.getCspine());
				System.out.println("Applied formula: Acuity = Acuity + 28.45");
				System.out.println("Acuity = "+acuity);
			}
		}
		
		if (debug) 
			System.out.println("DefaultAcuityCalculator.calculateAcuity() ran in "+ (System.currentTimeMillis() - aTime) + " ms.");
		
		// The cast truncates toward zero, so 137.9 becomes 137.
		return (int)acuity;
	}

	/**
	 * This method calculates the difference between the Date given and the Birthdate of the patient
	 * @param theReferenceDate Date compare length of time with.
	 * @param theBirthdate Birthdate to compare to.
	 * @return Length of time between Birthdate and Reference date in days.  A negative value will be retured if the reference date occurs before the birthdate.
	 */
	public static final int getAgeInDays(Date theReferenceDate, Date theBirthdate) {
		int aResult = 0; //days
		boolean aNegativeResult = false;
		Calendar aReferenceCalendar = Calendar.getInstance();
		aReferenceCalendar.setTime(theReferenceDate);
		Calendar aBirthCalendar = Calendar.getInstance();
		aBirthCalendar.setTime(theBirthdate);
		
		// Adding the zone and daylight offsets moves both instants to local time, so day
		// boundaries fall at local midnight.
		long aReferenceMillis = theReferenceDate.getTime() + aReferenceCalendar.get(Calendar.ZONE_OFFSET) + aReferenceCalendar.get(Calendar.DST_OFFSET);;
		long aBirthMillis = theBirthdate.getTime() + aBirthCalendar.get(Calendar.ZONE_OFFSET) + aBirthCalendar.get(Calendar.DST_OFFSET);

		// The difference is taken on the ordered pair and the sign is restored at the end, so the
		// size is the same either way round.
		if (aReferenceMillis < aBirthMillis) {
			//swap dates so that makes the diff easier and will flag to reverse the results
			//before returning them.
			long aTempMillis = aReferenceMillis;
			aReferenceMillis = aBirthMillis;
			aBirthMillis = aTempMillis;
			aNegativeResult = true;
		}
		
		// This counts local midnights crossed, not full 24-hour spans. For example, 23:30 one day
		// to 00:30 the next is 1 day.
		aResult  = (int)((aReferenceMillis / MILLISECONDS_PER_DAY) - (aBirthMillis/MILLISECONDS_PER_DAY));
		return (aNegativeResult ? -aResult : aResult);
	}
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, computed in long.
	 */
	public static long MILLISECONDS_PER_DAY = 24L * 3600L * 1000;

}
