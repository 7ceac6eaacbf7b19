/*
 * Asks an archive servlet for the availability of studies and turns each reply into an
 * AvailabilityStatusContainer. Study UIDs are serialized and posted to the servlet, and the
 * response is deserialized into ExamAvailability objects. Each one is copied into a container
 * whose constructor derives an integer availability status from its state string, instance counts,
 * availability flag and job-queue status. The instance method uses the base URL normalized in the
 * constructor, while the static lookup normalizes the URL it is given. Network or parsing failures
 * are logged and come back as null rather than as an exception.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;
import com.zennerel.notifications.ExamAvailability;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class AvailabilityStatusClient 
{
	private static final Logger itsLogger = Logger.getLogger(AvailabilityStatusClient.class);
	
	public static final String EXAM_AVAILABLE = "EXAM_AVAILABLE";
	public static final String EXAM_NOT_AVAILABLE = "EXAM_NOT_AVAILABLE";
	public static final String EXAM_UNKNOWN_AVAILABILITY = "EXAM_UNKNOWN_AVAILABILITY";

	private final String serverURL;
	
	public AvailabilityStatusClient(String serverURL)
	{
		// Makes sure the base URL ends with a slash so retrieveAvailabilities can append the
		// servlet path directly; null becomes an empty string.
		if(serverURL != null && serverURL.endsWith("/"))
		{
			this.serverURL = serverURL;
		}
		else
		{
			this.serverURL = serverURL == null ? "" : serverURL + "/";
		}
	}
	
	/**
	 * Shared request path for both lookups: any exception from building the URL, serializing,
	 * posting or deserializing is logged and yields null, so callers must check for null instead
	 * of catching.
	 */
	private static ExamAvailability[] retrieveAvailabilities(String[] studyInstanceUIDs, String theServerURL)
	{
		ExamAvailability[] availabilities = null;
		
		try
		{
			URL url = new URL(theServerURL  + "servlet/" + "com.zennerel.archive.AvailabilityStatusServlet");
			String requestBody = MPSerializer.serialize(studyInstanceUIDs);
			HttpMessage.HTTPReturn result = HttpMessage.sendPost(url, requestBody);
			availabilities = (ExamAvailability[]) MPDeserializer.deserialize(result.getData(), ExamAvailability[].class);
		}
		catch (Exception ex)
	    {
			itsLogger.error("An Exception occurred while retrieving availability status from server.", ex);
	    }
		
		return availabilities;
	}
	
	/**
	 * Retrieves Availability status from the server for the given studyInstanceUID.
	 * @param studyUID
	 * @return null on error or when {@code studyUID} is null or empty, otherwise returns the ExamAvailability.
	 */
	public static ExamAvailability getAvailability(String studyUID, String serverURL)
	{
		// A null or empty UID returns before any request is made.
		if (studyUID == null || studyUID.length() == 0)
		{
			return null;
		}
		
		ExamAvailability[] availabilities = retrieveAvailabilities(new String[]{studyUID},
				serverURL == null || serverURL.endsWith("/") ? serverURL : serverURL + "/");
		
		ExamAvailability availability = null;
		
		// Only a reply with exactly one entry counts; an empty or longer array gives null, the
		// same as a failed request.
		if (availabilities != null && availabilities.length == 1)
		{
			availability = availabilities[0];
		}
		
		return availability;
	}
	
	/**
	 * Gets the Availability Status for the given Study Instance UIDs.
	 * @return a list of AvailabilityStatusContainer, or null if no UIDs were given
	 * or the response from the server was bad
	 */
	public ArrayList<AvailabilityStatusContainer> getAvailabilityStatuses(Collection<String> studyInstanceUIDs)
	{
		// No UIDs give null rather than an empty list, matching the result of a failed request.
		if(studyInstanceUIDs == null || studyInstanceUIDs.isEmpty())
		{
			return null;
		}
		ArrayList<AvailabilityStatusContainer> avs = null;
		ExamAvailability[] availabilities = retrieveAvailabilities(studyInstanceUIDs.toArray(new String[studyInstanceUIDs.size()]), serverURL);
		
		if(availabilities != null)
		{
			avs = new ArrayList<AvailabilityStatusContainer>(availabilities.length);
			for (ExamAvailability av : availabilities)
			{
				// Null entries in the reply are skipped, so the list can be shorter than the
				// request or even empty.
				if(av != null)
				{
					avs.add(new AvailabilityStatusContainer(av.getStudyInstanceUID(), 
							av.getJobQueueStatus(), av.getTorvodorState(), av.getIsAvailable(),
							av.getAvailableInstances(), av.getTotalInstances(), av.getAvailableViewableInstances()));
				}
			}
		}
		
		return avs;
    }
	
	public static class AvailabilityStatusContainer
	{		
		/**
		 * Negative codes are states. ONLINE (101) sits just above the 1 to 100 range that
		 * availabilityStatus uses to hold an import percentage, and -100 marks a status not yet
		 * decided during construction.
		 */
		public static final int UNINITIALIZED = -100;
		public static final int OFFLINE = -5;
		public static final int INSTANCESMISSING = -4;
		public static final int INSTANCESIMPORTING = -3;
		public static final int UNKNOWN = -2;
		public static final int QUEUED = -1;
		public static final int ONLINE = 101;
		public static final String JOB_QUEUE_STATUS_NONE = "None";
		public static final String JOB_QUEUE_STATUS_QUEUED = "InQueue";
		public static final String JOB_QUEUE_STATUS_UNKNOWN = "Error";
		
		/**
		 * Only the two codes are counted, so a percentage status returns false here.
		 */
		public static boolean isInProgress(int status)
		{
			return status == QUEUED || status == INSTANCESIMPORTING;
		}
		
		private final long timeStamp;
		private final String studyInstanceUID;
		private final String jobQueueStatus;
		private final String torvodorState;
		private final String isAvailable;
		private final int availableInstances;
		private final int totalInstances;
		private final int availableViewableInstances;
		private int availabilityStatus = UNINITIALIZED;
		
		/**
		 * Fallback mapping from state string to status, used by the constructor when no more
		 * specific rule applied; for example IMPORTED gives ONLINE, while null, empty or unlisted
		 * values give UNKNOWN and are logged at debug level.
		 */
		public static int convertTorvodorStateToAvailabilityStatus(String torvodorState)
		{
			int status = AvailabilityStatusContainer.UNKNOWN;
			
			if(!StringUtils.isNullOrEmpty(torvodorState))
			{
				switch(torvodorState)
				{
					case("DELETED_C"):
					case("OFFLINE"):
						status = OFFLINE;
						break;
					case("IMPORTING"):
					case("NEW"):
					case("RESTORING"):
						status = INSTANCESIMPORTING;
						break;
					case("IMPORTED"):
					case("DELETED_U"):
						status = ONLINE;
						break;
					default:
						break;
				}
			}
			
			if(status == UNKNOWN)
			{
				itsLogger.debug("AvailabilityStatusClient: TorvodorState " + torvodorState + " provided, unable to convert to availability status."
					+ "  Returning availability status UNKNOWN.");
			}
			
			return status;
		}
		
		public AvailabilityStatusContainer(String studyInstanceUID, String jobQueueStatus, String torvodorState,
				int availableInstances, int totalInstances, int availableViewableInstances) 
		{
			// EXAM_UNKNOWN_AVAILABILITY is not EXAM_NOT_AVAILABLE, so a fully imported study built
			// this way can still become ONLINE.
			this(studyInstanceUID, jobQueueStatus, torvodorState, EXAM_UNKNOWN_AVAILABILITY, availableInstances, totalInstances, availableViewableInstances);
		}
		
		public AvailabilityStatusContainer(String studyInstanceUID, String jobQueueStatus, String torvodorState, String isAvailable,
				int availableInstances, int totalInstances, int availableViewableInstances) 
		{
			timeStamp = System.currentTimeMillis();	
			this.studyInstanceUID = studyInstanceUID;
			// Only InQueue or None, compared ignoring case and kept in the given casing, are
			// stored; anything else, null included, becomes Error, so this field is never null
			// below.
			if(JOB_QUEUE_STATUS_QUEUED.equalsIgnoreCase(jobQueueStatus) || JOB_QUEUE_STATUS_NONE.equalsIgnoreCase(jobQueueStatus))
			{
				this.jobQueueStatus = jobQueueStatus;
			}
			else
			{
				this.jobQueueStatus = JOB_QUEUE_STATUS_UNKNOWN;
			}
			this.torvodorState = torvodorState;
			this.isAvailable = isAvailable;
			this.availableInstances = availableInstances;
			this.totalInstances = totalInstances;
			this.availableViewableInstances = availableViewableInstances;
			// The percentage rule always applies to RESTORING, and applies to IMPORTING or NEW
			// only when there are instances and no more are available than the total.
			if ( ("RESTORING".equals(torvodorState)) || ((totalInstances > 0) && (
							(totalInstances >= availableInstances) && 
							(("IMPORTING".equals(torvodorState)) || ("NEW".equals(torvodorState))))))
			{
				// The result truncates toward zero: 3 of 7 available gives 42, and a RESTORING
				// study with no total gives 0.
				int availabilityPercentage = totalInstances > 0 ? (int)( (float)availableInstances / (float)totalInstances * 100f) : 0;
				
					// With 5 of 5 available and isAvailable EXAM_AVAILABLE this gives ONLINE
					// (101); if the flag is EXAM_NOT_AVAILABLE the status stays at 100.
					if ((availabilityPercentage == 100) && (!AvailabilityStatusClient.EXAM_NOT_AVAILABLE.equalsIgnoreCase(isAvailable)))
					{
					availabilityStatus = ONLINE;
					}
					else if (availabilityPercentage > 0)
					{
						availabilityStatus = availabilityPercentage;
					}
				
				// No instances available yet, as with 0 of 10, counts as queued.
				if(availabilityStatus == UNINITIALIZED)
				{
					availabilityStatus = QUEUED;
				}
			}
			else if(("PARTIALR".equals(torvodorState)) || ("FAILEDI".equals(torvodorState)))
			{
				availabilityStatus = INSTANCESMISSING;
			}
			// Anything still undecided, such as IMPORTING with more available than total, falls
			// back first to the job queue and then to the state mapping.
			if(availabilityStatus == UNINITIALIZED)
			{
				if(this.jobQueueStatus.equalsIgnoreCase("InQueue"))
				{
					availabilityStatus = QUEUED;
				}
				else
				{
					availabilityStatus = convertTorvodorStateToAvailabilityStatus(torvodorState);
				}
			}
			if(itsLogger.isDebugEnabled())
			{
				itsLogger.debug(toString());
			}
		};
		
		@Override
		public String toString()
		{
			return "AvailabilityStatusContainer-SUID: " + studyInstanceUID + ","
					+ "Status: " + availabilityStatus + ","
					+ "TorvodorState: " + torvodorState + ","
					+ "isAvailable: " + isAvailable + ","
					+ "AvailableInstances: " + availableInstances + ","
					+ "TotalInstances: " + totalInstances + ","
					+ "AvailableViewableInstances: " + availableViewableInstances + ","
					+ "JobQueueStatus: " + jobQueueStatus + ","
					+ "Timestamp: " + timeStamp;
		}
		
		public long getTimeStamp()
		{
			return timeStamp;
		}
		
		public String getStudyInstanceUID()
		{
			return studyInstanceUID;
		}
		
		public String getJobQueueStatus()
		{
			return jobQueueStatus;
		}
		
		public String getTorvodorState()
		{
			return torvodorState;
		}
		
		public String getIsAvailable()
		{
			return isAvailable;
		}
		
		public int getAvailableInstances()
		{
			return availableInstances;
		}

		public int getTotalInstances()
		{
			return totalInstances;
		}

		/**
		 * Holds a negative state code, ONLINE, or a percentage from 1 to 100 for a study that is
		 * still importing.
		 */
		public int getAvailabilityStatus()
		{
			return availabilityStatus;
		}

		public int getAvailableViewableInstances() {
			return availableViewableInstances;
		}
	}
}
