/*
 * Callback that receives the header select-all box's new state.
 */
package com.torvodor.viewer.synth.management;

public interface CustomSortableTableObserver
{
	public void notifySelectAll(boolean status);
}
