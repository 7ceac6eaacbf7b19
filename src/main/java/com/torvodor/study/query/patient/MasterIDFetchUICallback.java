package com.torvodor.study.query.patient;

import com.torvodor.util.ClientDisplayUtils;
import com.zennerel.util.PatientIDPair;

import javax.swing.SwingUtilities;

/**
 * This class is a generic callback that can be registered with the MasterIDManager
 * so that UI actions can be performed when the requisite MasterID data is received 
 * (or an error is experienced.)
 * 
 */
public class MasterIDFetchUICallback implements MasterIDManager.MasterIDFetchCallback {
	
	private MasterIDFetchUIAction uiAction;
	/**
	 * Volatile so that a cancel() from another thread is seen by the thread delivering the result.
	 */
	private volatile boolean cancelled = false;
	
	public MasterIDFetchUICallback(MasterIDFetchUIAction uiAction) {
		this.uiAction = uiAction;
	}
	
	@Override
	public void cancel() {
		cancelled=true;
	}
	
	@Override
	public void requestComplete(PatientIDPair pair) {
		// Cancellation is checked only before queuing. A cancel() that arrives after queuing still
		// lets the UI action run.
		if(this.cancelled) {
			return;
		}
		
		// The action always runs on the Swing event thread and never sees a null field: missing
		// values become "", and the pid is passed through getFormattedNhsNumber.
		SwingUtilities.invokeLater(() -> {
			PatientIDPair masterID = new PatientIDPair();
			if(pair==null) {
				masterID.ipid = "";
				masterID.pid = "";
			}
			else {
				masterID.ipid = (pair.getIpid() == null ? "" : pair.getIpid());
				masterID.pid = (pair.getPid() == null ? "" : ClientDisplayUtils.getFormattedNhsNumber(pair.getPid()));
			}
			uiAction.doUIAction(masterID);
		});
	}
	
	@Override
	public void requestError() {
		if(this.cancelled) {
			return;
		}
		
		SwingUtilities.invokeLater(() -> {
			PatientIDPair masterID = new PatientIDPair();
			// "ERR" in both fields is what tells the action that the fetch failed.
			masterID.pid="ERR";
			masterID.ipid="ERR";
			uiAction.doUIAction(masterID);
		});
	}
	
	
	public interface MasterIDFetchUIAction {
		void doUIAction(PatientIDPair masterID);
	}
	
}
