/*
 * Detects that the user has been idle and switches the logged-in IM user to Away, then restores
 * the earlier status when the user returns. startMonitoring reads an idle timeout in minutes from
 * preferences. Only when the IM client is supported and authenticated and the timeout is positive
 * does it register a focus property listener and a key dispatcher with the keyboard focus manager,
 * then start a task that ticks every 5 seconds. Key events, focus changes, and mouse moves while
 * the app holds focus all reset the task's tick counter. Once the counter passes twelve ticks per
 * timeout minute, the task saves the current status, sets Away and stops its scheduler; a later
 * focus event restores the saved status and restarts the timer.
 */
package com.torvodor.im.ui;

import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.actions.UserStatusChangeAction;
import com.torvodor.preferences.PreferenceManager;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JRootPane;

import org.apache.log4j.Logger;

public class AutoStatusAwayTimer { 

	/**
	 * Idle timeout in minutes. A value of zero turns the listener, the dispatcher and the task
	 * into no-ops.
	 */
	private Integer itsUserAwayTimeOut = Integer.valueOf(0);
	private ChangeIMUserStatus itsAutoAwayStatusTask = null;
	/**
	 * True while a component of this application owns keyboard focus. Mouse movement counts as
	 * activity only while this is true.
	 */
	private boolean isAppInFocus = false;
	private boolean isUserStatusChangedToAway = false;
	private Object itsAutoStatusAwayLock = new Object();
	/**
	 * The status saved just before switching to Away, which restoreUserStatus sets back later.
	 */
	private IMUserStatus itsCurrentIMUserStatus;
	private PropertyChangeListener itsPropertyChangeListener;
	private KeyEventDispatcher itsKeyEventDispatcher;
	/**
	 * Wall-clock time in milliseconds before which focus events are ignored. pauseMonitoring sets
	 * it, and it is cleared to zero once that time has passed.
	 */
	private long itsResumeRestoreStatusTimeInMs;
	private ScheduledExecutorService scheduler;

	
	private final static Logger itsLogger = Logger
			.getLogger(AutoStatusAwayTimer.class);

	
	/**
	 * Removes the previously registered listener and dispatcher before startMonitoring registers
	 * new ones, so repeated calls do not stack handlers. It also re-reads the timeout preference.
	 */
	public void restartMonitoring() {
		final KeyboardFocusManager aFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		if(itsPropertyChangeListener != null) {
			aFocusManager.removePropertyChangeListener(itsPropertyChangeListener);
		} 
		
		if(itsKeyEventDispatcher != null) {
			aFocusManager.removeKeyEventDispatcher(itsKeyEventDispatcher);
		}
		
		startMonitoring();
	}

	/**
	 * Starts the monitoring of the applications to detect if
	 * user has been away from application. 
	 * 
	 */
	public void startMonitoring() {
		
		itsUserAwayTimeOut = PreferenceManager.getInstance().getPreferenceAsInt("iMIdleTimeOut", 0);

		if (IMClient.isSupported()
				&& IMClient.getIMClient().isAuthenticated()
				&& itsUserAwayTimeOut != null
				&& itsUserAwayTimeOut.intValue() > 0) {

			final KeyboardFocusManager aFocusManager = KeyboardFocusManager
					.getCurrentKeyboardFocusManager();

			itsPropertyChangeListener = new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent thePropertyChangeEvent) {
					if(itsUserAwayTimeOut.intValue() == 0) {
						return;
					}

					// The task is null after it has switched the user to Away and stopped itself.
					// This restarts the scheduler on the first focus event after that.
					if(itsAutoAwayStatusTask == null) {
						startTimer();
					}
					
					final Object newValue = thePropertyChangeEvent.getNewValue();
					final String propertyName = thePropertyChangeEvent.getPropertyName();

					if ((isUserStatusChangedToAway())) {
						// Inside a pause window, the listener returns before restoring status and
						// before resetting the counter.
						if(System.currentTimeMillis() < itsResumeRestoreStatusTimeInMs) {
							return;
						}
						itsResumeRestoreStatusTimeInMs = 0L;

						boolean isStatusChangeRequired = true;

						// When focus moves into a ChatWindow or its root pane, these six window
						// and focus properties do not count as the user returning. Any other
						// property, or any other component, does restore the status.
						if(newValue instanceof ChatWindow ||
								((newValue instanceof JRootPane) 
										&& ((JRootPane)newValue).getTopLevelAncestor() instanceof ChatWindow)) {

							isStatusChangeRequired = !("activeWindow".equals(propertyName)
									|| "focusWindow".equals(propertyName)
									|| "focusedWindow"
											.equals(propertyName)
									|| "currentFocusCycleRoot"
											.equals(propertyName)
									|| "permanentFocusOwner"
											.equalsIgnoreCase(propertyName) 
									|| "focusOwner"
											.equalsIgnoreCase(propertyName));
						} 

						if (isStatusChangeRequired) {
							itsLogger.debug( " Event "
									+ thePropertyChangeEvent.getPropertyName()
									+ " New Value "
									+ thePropertyChangeEvent.getNewValue()
									+ " Old Value "
									+ thePropertyChangeEvent.getOldValue());

							// The status is restored first. startTimer then builds a fresh task
							// whose counter starts at zero, and finally the Away flag is cleared.
							restoreUserStatus();
							startTimer();
							setUserStatusChangedToAway(false);
						}
					}
					resetCounter();

					// A focusOwner of null means focus has left the application. This stops the
					// mouse-position check in the task from counting movement as activity.
					if ("focusOwner".equals(propertyName) && newValue == null) {
						synchronized (itsAutoStatusAwayLock) {
							isAppInFocus = false;
						}
					} else if ("focusOwner".equals(propertyName)
							&& newValue != null) {
						synchronized (itsAutoStatusAwayLock) {
							isAppInFocus = true;
						}
					}
				}
			};
			aFocusManager
					.addPropertyChangeListener(itsPropertyChangeListener);

			// The dispatcher returns false so every keystroke still reaches its target; its only
			// effect is to reset the counter.
			itsKeyEventDispatcher = new KeyEventDispatcher() {
				public boolean dispatchKeyEvent(KeyEvent e) {
					if(itsUserAwayTimeOut.intValue() == 0) {
						return false;
					}

					resetCounter();
					return false;
				}
			};
			aFocusManager.addKeyEventDispatcher(itsKeyEventDispatcher);

			startTimer();
		}
	}

	/**
	 * Stops any running scheduler before starting a new one, so only one task ticks at a time. The
	 * new single-thread scheduler first runs the fresh task after 5 seconds, then every 5 seconds.
	 */
	private void startTimer() {
		
		if (scheduler != null) {
			stopTimer();
		}

		itsAutoAwayStatusTask = new ChangeIMUserStatus();
		itsAutoAwayStatusTask.setTimeout();

		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(itsAutoAwayStatusTask, 5, 5, TimeUnit.SECONDS);
	}
	
	private void restoreUserStatus() {
		if (itsCurrentIMUserStatus != null) {
			new UserStatusChangeAction(itsCurrentIMUserStatus)
					.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_PERFORMED, itsCurrentIMUserStatus.getStatusName()));
		}
	}

	/**
	 * Also called from inside the task's run on the scheduler's own thread, where shutdownNow
	 * cancels any further ticks.
	 */
	public void stopTimer() {
		scheduler.shutdownNow();
		itsAutoAwayStatusTask = null;
		scheduler = null;
	}

	/**
	 * Does nothing while no task exists, for example after the switch to Away, until the next
	 * focus event starts a new timer.
	 */
	private void resetCounter() {
		if (itsAutoAwayStatusTask != null) {
			itsAutoAwayStatusTask.restartTask();
		}
	}

	/**
	 * Counts 5-second ticks since the last activity. All of its counter access happens under
	 * itsAutoStatusAwayLock, which the focus listener also uses for isAppInFocus.
	 */
	private class ChangeIMUserStatus implements Runnable {

		private int itsIterationCounter = 0;
		private Point itsPrevPoint = null;

		public void restartTask() {
			synchronized (itsAutoStatusAwayLock) {
				itsIterationCounter = 0;
			}
		}


		/**
		 * Zeroes the counter just like restartTask. startTimer calls it once on each newly created
		 * task.
		 */
		public void setTimeout() {
			synchronized (itsAutoStatusAwayLock) {
				itsIterationCounter = 0;
			}
		}

		public void run() {
			try {
				synchronized (itsAutoStatusAwayLock) {
					if(itsUserAwayTimeOut.intValue() == 0) {
						stopTimer();
						return;
					}
					
					itsIterationCounter++;

					// The pointer position is compared with the one seen on the previous tick. On
					// the first tick itsPrevPoint is null, so the counter is always reset then.
					if (isAppInFocus) {
						final PointerInfo aPointerInfo = MouseInfo
								.getPointerInfo();
						if (aPointerInfo != null) {
							final Point aPoint = aPointerInfo.getLocation();
							if (aPoint != null) {
								if ((!aPoint.equals(itsPrevPoint))) {
									itsPrevPoint = aPoint;
									itsIterationCounter = 0;
								}
							}
						}
					}

					// With a timeout of 5, the limit is 60 ticks. Away is set on the 61st idle
					// tick, about 305 seconds after the last activity.
					if (itsIterationCounter > (itsUserAwayTimeOut
							.intValue() * 12)) {// 1 min is approx 12 times
												// iteration for 5 sec delay.
						final IMUser loggedInIMUser = IMClient.getIMClient()
								.getLoggedInIMUser();

						// Offline users and users already switched are skipped. In that case the
						// timer keeps running and repeats this check on every later tick.
						if (loggedInIMUser.getStatus() != IMUserStatus.OFFLINE
								&& !isUserStatusChangedToAway()) {
							itsCurrentIMUserStatus = loggedInIMUser.getStatus();

							new UserStatusChangeAction(IMUserStatus.AWAY)
									.actionPerformed(new ActionEvent(this,
											ActionEvent.ACTION_PERFORMED, "Away"));
							setUserStatusChangedToAway(true);
							// The scheduler is stopped from inside its own task. The next focus
							// event starts it again through startTimer.
							stopTimer();
						}
					}
				}
			} catch (Exception ex) {
				// Catching every exception here keeps the periodic schedule alive. A task that
				// throws out of scheduleAtFixedRate is never run again.
				ex.printStackTrace();
			}
		}

	}

	private void setUserStatusChangedToAway(boolean isUserStatusChangedToAway) {
		this.isUserStatusChangedToAway = isUserStatusChangedToAway;
	}

	public boolean isUserStatusChangedToAway() {
		return isUserStatusChangedToAway;
	}

	/**
	 * Blocks status restoration for timeInMS milliseconds from now. For example,
	 * pauseMonitoring(2000) ignores focus events for the next two seconds.
	 */
	public void pauseMonitoring(int timeInMS) {
		itsResumeRestoreStatusTimeInMs =  System.currentTimeMillis() + timeInMS;
	}

}
