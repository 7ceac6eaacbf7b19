package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;

/**
 * <P>
 * A worklist entry acuity calculator interface.
 * </P>
 */
public interface AcuityCalculatorInterface
{
	/**
	 * Calculates an acuity score.
	 * 
	 * @param theWorklistEntry -
	 *            the worklist entry.
	 * 
	 * @return the acuity score.
	 */
	int calculateAcuity(WorklistEntry theWorklistEntry);
}
