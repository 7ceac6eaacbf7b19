/*
 * Shared constants for the telmed server code: three priority levels, job type codes, two-letter
 * job status codes and two transfer mode flags. The types and statuses are compared as short
 * strings, not as enums.
 */
package com.torvodor.server.telmed;

public interface TelmedConstants {

	 /**
	  * PRIORITY_HIGH has the smallest value (1) and PRIORITY_LOW the largest (10), so an ascending
	  * numeric sort puts high priority first.
	  */
	 public static final int PRIORITY_LOW = 10;
	 public static final int PRIORITY_NORMAL = 5;
	 public static final int PRIORITY_HIGH = 1;
	 
	 public static final String JOB_TYPE_OUT = "OUT";
	 public static final String JOB_TYPE_IN = "IN";
	 public static final String JOB_TYPE_PA = "PA";
	 
	 public static final String JOB_STATUS_NEW = "NE";
	 public static final String JOB_STATUS_WAITING = "WT";
	 public static final String JOB_STATUS_SELECTED = "SE";
	 public static final String JOB_STATUS_IN_PROGRESS = "IP";
	 public static final String JOB_STATUS_ERROR = "ER";
	 public static final String JOB_STATUS_COMPLETED = "OK";
	 
	 public static final int TRANSFER_LOSSY = 0;
	 public static final int TRANSFER_LOSSLESS = 1;

	}
