/*
 * Callbacks: update reports an invalid date field, reset a valid range.
 */
package com.torvodor.viewer.synth.osc.ui;

public interface DateRangeValidationListeners {

	public void update();
	public void reset();
}
