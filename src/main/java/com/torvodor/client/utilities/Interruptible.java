package com.torvodor.client.utilities;

/** An interface for something that provides interruption feel of long-running processes in a UI without using Thread.interrupt
 * Particularly, an API might have:
 * void load(Interruptor) -- then a status or wait dialog can appear
 * void waitFor(Interruptor)
 */

public interface Interruptible {
	/** Excplicitly stop this.  Many processes always run to "completion" even if the
	 * intent is to have the result discarded
	 */
	void interrupt();
	/** returns true if interrupt() was called */
	boolean isInterrupted();

}
