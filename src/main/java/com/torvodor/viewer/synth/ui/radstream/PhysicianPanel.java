/*
 * Builds a panel that shows an exam's physicians and fills it asynchronously. The constructor
 * stores five exam identifiers, and initGUI adds a results subpanel and starts a SwingWorker. The
 * worker's background step asks RadStreamPhysicianInfo for the list, and its done step sets the
 * subpanel's expanded state, title and list on the event thread. dispose releases the subpanel and
 * nulls its field, which done checks, so a load that finishes later changes nothing.
 */
package com.torvodor.viewer.synth.ui.radstream;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Shows the physicians for one exam. The lookup runs on a SwingWorker so the server calls do not
 * block the event thread.
 */
public class PhysicianPanel extends JPanel {

	private static final long serialVersionUID = -3568914798041676331L;

	private static final Logger itsLogger = Logger.getLogger(PhysicianPanel.class);

	/**
	 * Set only in the constructor and read on the worker thread, where they are passed unchanged
	 * to RadStreamPhysicianInfo.
	 */
	private String itsServerUrl;
	private String itsPatientId;
	private String itsPtIdIssuer;
	private String itsAccessionNumber;
	private String itsStudyInstanceUID;
	
	private PhysicianResultsPanel itsPhysicianSearchResultsPanel;


	public PhysicianPanel(String theServerUrl, String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUID) {
		itsServerUrl = theServerUrl;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsStudyInstanceUID = theStudyInstanceUID;
		
		initGUI();
	}

	private void initGUI() {
		try {
			itsPhysicianSearchResultsPanel = new PhysicianResultsPanel();
 			add(itsPhysicianSearchResultsPanel, new GridBagConstraints(0, 8, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			// Only starts the background load. The table stays empty until done() runs.
			populatePhysicianSearchResultsPanel();
		} catch (Exception e) {
			itsLogger.error(" Exception in ManualValidationPanel: initGUI() ", e);
		}
	}
	
	private void populatePhysicianSearchResultsPanel() {		
		SwingWorker<List<Physician>, Void> aPhysicianWorker = new SwingWorker<List<Physician>, Void>() {
			@Override
			public List<Physician> doInBackground() {
				// Stays null if the lookup throws, and done treats null like an empty result.
				List<Physician> aPhysicians = null;
				try {
					RadStreamPhysicianInfo aRadStreamPhysicianInfo = new RadStreamPhysicianInfo(itsServerUrl, itsPatientId, itsPtIdIssuer, itsAccessionNumber, itsStudyInstanceUID);
					aPhysicians = aRadStreamPhysicianInfo.getPhysicians();
				} catch (Exception e) {
					itsLogger.warn("Could not retrieve physicians associated with exam.", e);
				}
				return aPhysicians;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void done() {
				// The field is null once dispose has run, so a load that finishes after disposal
				// is dropped.
				if (itsPhysicianSearchResultsPanel == null) {
					return;
				}
				List<Physician> aPhysicians = null;
				try {
					// get() rethrows anything thrown in the background step wrapped in an
					// ExecutionException, and also throws if the worker was cancelled or
					// interrupted.
					aPhysicians = get();

				} catch (Exception e) {
					itsLogger.warn("Could not obtain physicians from background thread.", e);
					aPhysicians = null;
				}

				// Both failure paths end here, so a failed lookup shows the same "No Physicians"
				// title as an empty one.
				if (aPhysicians == null) {
					aPhysicians = new ArrayList<Physician>();
				}

				if (aPhysicians.isEmpty()) {
					itsPhysicianSearchResultsPanel.setExpanded(false);
					itsPhysicianSearchResultsPanel.setTitle("No Physicians found for this exam. ");
				} else {
					itsPhysicianSearchResultsPanel.setExpanded(true);
					itsPhysicianSearchResultsPanel.setTitle("The following Physician(s) are associated with this exam. ");
				}
				
				// Always called, even with an empty list. The model then reports zero rows instead
				// of its no-list row count.
				itsPhysicianSearchResultsPanel.setPhysicians(aPhysicians);
			}
		};

		// A SwingWorker runs only once, so reloading would need a new worker.
		aPhysicianWorker.execute();
	}

	/**
	 * Call at most once, since the results field is null afterwards.
	 */
	public void dispose() {
		itsPhysicianSearchResultsPanel.dispose();
		itsPhysicianSearchResultsPanel = null;
		
		removeAll();
	}

}
