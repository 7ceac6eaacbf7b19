package com.torvodor.study.loader;

/**
 * Enumerated values for indicating the status of a WorkRequest.
 * <p>
 *
 * @see WorkRequest
 */
public class RequestStatus
{
	/*== Class Property Fields ======================================================================*/

	/** Status value for new requests waiting for work */
	public final static byte NEW = 0;

	/** Status value for requests whose work is in progress */
	public final static byte IN_PROGRESS = 1;

	/** Status value for completed requests for which all work was completed successfully */
	public final static byte COMPLETED_OK = 2;

	/** Status value for completed requests whose work was interrupted */
	public final static byte COMPLETED_INTERRUPT = 3;

	/** Status value for completed requests whose work was terminated */
	public final static byte COMPLETED_TERMINATED = 4;

	/** Status value for completed requests which resulted in errors*/
	public final static byte COMPLETED_ERROR = 5;

	/** Status value for completed requests which resulted in partial errors*/
	public final static byte COMPLETED_PARTIAL_ERROR = 6;

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/

	/*== Constructors ===============================================================================*/

	/*== Class Methods ==============================================================================*/

	/**
	 * Method which converts the status value into a readable string. This method will never return null.
	 * Values which don't match any of the defined constants will be returned as "InvalidStatus (%d)"
	 *	where the decimal value of their value (as a byte) is placed in place of %d.
	 *
	 * @param theStatus - the selected status.
	 * @return a readable string representing theStatus.
	 */
	public static String statusToString(byte theStatus)
	{
		// Every branch assigns aReturn, so the result is never null.
		String aReturn = null;
		switch(theStatus)
		{
			// The labels match the constant names. A new status constant without a case here
			// prints as InvalidStatus.
			case RequestStatus.NEW:
				aReturn = "NEW";
				break;
			case RequestStatus.IN_PROGRESS:
				aReturn = "IN_PROGRESS";
				break;
			case RequestStatus.COMPLETED_OK:
				aReturn = "COMPLETED_OK";
				break;
			case RequestStatus.COMPLETED_INTERRUPT:
				aReturn = "COMPLETED_INTERRUPT";
				break;
			case RequestStatus.COMPLETED_TERMINATED:
				aReturn = "COMPLETED_TERMINATED";
				break;
			case RequestStatus.COMPLETED_ERROR:
				aReturn = "COMPLETED_ERROR";
				break;
			case RequestStatus.COMPLETED_PARTIAL_ERROR:
				aReturn = "COMPLETED_PARTIAL_ERROR";
				break;
			default:
				// For example, (byte)9 gives "InvalidStatus (9)" and (byte)-1 gives "InvalidStatus
				// (-1)".
				aReturn = "InvalidStatus (" + String.valueOf(theStatus) + ")";
				break;
		}
		return aReturn;
	} // statusToString

	/*== Instance Methods ===========================================================================*/
} // RequestStatus
