package com.torvodor.viewer.integration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/** Generic class for the background tasks used to run on a dedicated thread with a progress dialog.
 */
public abstract class BackgroundTaskWithProgress extends SwingWorker<Boolean,Void> {
	private static Logger itsLogger=Logger.getLogger(BackgroundTaskWithProgress.class);	

	private ProgressDialog pd;
	
	
	public BackgroundTaskWithProgress(ProgressDialog pd) {
		super();
		this.pd = pd;
	}
	

	/**Called once the task is done and the progress dialog has been closed. */
	public abstract void doOnDoneEvent();

	/**
	 * Call before execute(); a listener added after the task has finished never sees the DONE
	 * state change.
	 */
	public void setCompletionListener(){
		TaskWithProgressPropertyChangeListener tl = new TaskWithProgressPropertyChangeListener();
		addPropertyChangeListener(tl);
	}
    /*
     * Task's property change listener.
     */
    public class TaskWithProgressPropertyChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
        	itsLogger.info("TaskWithProgressPropertyChangeListener.propertyChange "+evt.getPropertyName()+
        			" value "+evt.getNewValue().toString());
            // SwingWorker reports its state as a StateValue whose toString() of DONE is "DONE".
            // Other properties such as "progress" are only logged.
            if ("state".equals(evt.getPropertyName()) && "DONE".equals(evt.getNewValue().toString())) {
            	// The dialog is hidden and disposed before doOnDoneEvent(), so the callback always
            	// runs with the dialog already closed.
            	if(pd!=null){
                	pd.setVisible(false);
                	pd.dispose();
            	}
            	doOnDoneEvent();
            }
        }
    }

}
