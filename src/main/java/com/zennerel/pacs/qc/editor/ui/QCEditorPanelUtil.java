package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.remote.client.PatientIdentity;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Utility methods for usage in QC editor panels and other classes involved.
 * 
 */
public class QCEditorPanelUtil {
	private static final Logger itsLogger = Logger.getLogger(QCEditorPanelUtil.class);

	/**
	 * Device name used for the copied masks and images cache.
	 * 
	 */
	public static String QC_MASK_CACHE_DEVICE_NAME = "Copied Images";

	private final static Font itsFont = new Font("Tahoma", Font.BOLD, 12);

	/**
	 * Add an etched border to the given panel.
	 * 
	 * @param thePanel
	 *            the panel
	 */
	public static void setEtchedBorder(JPanel thePanel) {
		final Border aLowerEtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		thePanel.setBorder(aLowerEtchedBorder);
	}

	/**
	 * 
	 * Add a titled etched border to the given panel.
	 * 
	 * @param thePanel
	 *            the panel
	 */
	public static void setEtchedTitledBorder(JPanel thePanel, String thePanelTitle) {
		final Border aLowerEtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		final TitledBorder aSCTitle = BorderFactory.createTitledBorder(aLowerEtchedBorder,
		        thePanelTitle);
		aSCTitle.setTitleColor(Color.GRAY);
		thePanel.setFont(itsFont);
		thePanel.setBorder(aSCTitle);
	}

	/**
	 * A callback used to get the identity status between source and target objects.
	 * 
	 * 
	 */
	public interface IdentityStatusCheckCallback {
		void done(IdentityStatus theStatus);
	}

	/**
	 * Get identity status between source and target objects, display a spinning progress dialog
	 * while doing checking. source and target objects, can be Series or Studies or Patients.
	 * 
	 * @param parent
	 *            parent component of the progress indicator
	 * @param theCallback
	 *            callback to be invoked when done
	 * @param theSourceObject
	 *            the source objects to check
	 * @param theTargetObject
	 *            the source targetobjects to be check
	 */
	public static void isSameIdentityWithSpinningProgressAndCallback(final JComponent parent,
	        final IdentityStatusCheckCallback theCallback, final Object theSourceObject,
	        final Object theTargetObject, final QCEditorWindowPanel qcEditorWindowPanel) {

		final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
		        parent, "Please wait... checking identity status.");
		// The identity check runs off the event dispatch thread. done() runs back on it, so the
		// spinner is removed and the callback is invoked on the UI thread.
		final class IdentityStatusWorker extends SwingWorker<IdentityStatus, Object> {
			@Override
			protected IdentityStatus doInBackground() throws Exception {
				return QCEditorPanelUtil.isSameIdentity(theSourceObject, theTargetObject,
				        qcEditorWindowPanel);
			}

			@Override
			protected void done() {
				// The spinner is disposed even when no callback was given.
				aSpinningProgressIndicator.dispose();

				if (theCallback != null) {
					// The callback always receives a status: interruption or a failed check
					// becomes UNKNOWN.
					IdentityStatus result = IdentityStatus.UNKNOWN;
					try {
						result = get();
					} catch (InterruptedException e) {
						itsLogger.error("Error happened when compared identities:", e);
						result = IdentityStatus.UNKNOWN;
					} catch (ExecutionException e) {
						itsLogger.error("Error happened when compared identities:", e);
						result = IdentityStatus.UNKNOWN;
					}
					theCallback.done(result);
				}

			}
		}

		final IdentityStatusWorker aIdentityStatusWorker = new IdentityStatusWorker();
		aIdentityStatusWorker.execute();
	}

	/**
	 * Check if two objects belong to the same identity. (Study, Series and Patient)
	 * 
	 * @param theSourceObject
	 *            the object to check against
	 * @param theTargetObject
	 *            the object to check
	 * @param qcEditorWindowPanel
	 *            the QCEditorWindowPanel to get associated SUIDs
	 * @return if two objects belong to the same identity
	 */
	public static IdentityStatus isSameIdentity(final Object theSourceObject,
	        final Object theTargetObject, final QCEditorWindowPanel qcEditorWindowPanel) {
		// Blocks the calling thread for up to 10 seconds, so call it off the event dispatch
		// thread, as the worker above does.
		final ExecutorService aExecutor = Executors.newSingleThreadExecutor();

		final Future<IdentityStatus> aFuture = aExecutor.submit(new Callable<IdentityStatus>() {
			@Override
			public IdentityStatus call() throws Exception {
				return isSameIdentityInternal(theSourceObject, theTargetObject, qcEditorWindowPanel);
			}
		});
		// Let the worker thread end once the task is finished
		aExecutor.shutdown();

		IdentityStatus result = IdentityStatus.UNKNOWN;
		try {
			// A timeout, an interruption or any failure returns UNKNOWN. A timed-out task is not
			// cancelled: shutdown only refuses new tasks, so the check keeps running until it
			// ends.
			result = aFuture.get(10, TimeUnit.SECONDS);
		} catch (final Exception anException) {
			itsLogger.error("Error happened when compared identities:", anException);
		}

		return result;
	}

	/**
	 * Check if two objects belong to the same identity. (Study, Series and Patient)
	 * 
	 * @param theSourceObject
	 *            the object to check against
	 * @param theTargetObject
	 *            the object to check
	 * @param qcEditorWindowPanel
	 *            the QCEditorWindowPanel to get associated SUIDs
	 * @return if two objects belong to the same identity
	 */
	public static IdentityStatus isSameIdentityInternal(final Object theSourceObject,
	        final Object theTargetObject, final QCEditorWindowPanel qcEditorWindowPanel) {
		// Just do comparison without a timer thread
		// If parameter is null,get for patient object
		if (null == qcEditorWindowPanel) {
			/*
			 * A patient id of 0 is invalid, so in that case the patient identity web service is
			 * called instead of comparing ids.
			 */
			if ((theTargetObject instanceof Patient) && (((Patient) theTargetObject).getID() != 0)
			        && (((Patient) theSourceObject).getID() != 0)) {
				// Equal non-zero patient ids, such as 42 and 42, answer IDENTICAL without the web
				// service. Differing ids, such as 42 and 43, are not taken as proof and go to the
				// service. The source is cast to Patient whenever the target is one.
				if (((Patient) theSourceObject).getID() == ((Patient) theTargetObject).getID()) {
					return IdentityStatus.IDENTICAL;
				}
			}
			return QCEditorPanelUtil.getIdentityStatus(theSourceObject, theTargetObject);
		}

		// The source type selects the Series branch, but the target type selects the others, so
		// both objects must be of the same type. An unrecognised type leaves both UIDs empty, and
		// the web service then decides.
		String aSourceSUID = "";
		String aTargetSUID = "";

		final List<String> aAssociatedMPISUIDs = qcEditorWindowPanel.getMpiSUIDs();
		final List<String> aAssociatedPCSSUIDs = qcEditorWindowPanel.getPcsSUIDs();

		// Get target and source SUIDs
		if (theSourceObject instanceof Series) {
			aSourceSUID = ((Series) theSourceObject).getOwner().getStudyInstanceUID();
			aTargetSUID = ((Series) theTargetObject).getOwner().getStudyInstanceUID();
		} else if (theTargetObject instanceof Study) {
			aSourceSUID = ((Study) theSourceObject).getStudyInstanceUID();
			aTargetSUID = ((Study) theTargetObject).getStudyInstanceUID();
		} else if (theTargetObject instanceof Patient) {
			aSourceSUID = ((Patient) theSourceObject).getOwner().getStudy().getStudyInstanceUID();
			aTargetSUID = ((Patient) theTargetObject).getOwner().getStudy().getStudyInstanceUID();
		}

		// Check SUIDs in PCS and MPI
		if (!StringUtils.isNullOrEmpty(aSourceSUID) && !StringUtils.isNullOrEmpty(aTargetSUID)) {
			// Despite the variable names, each flag is true when the UID is in either the PCS list
			// or the MPI list.
			final boolean isSUIDContainedInPCS = aAssociatedPCSSUIDs.contains(aSourceSUID)
			        || aAssociatedMPISUIDs.contains(aSourceSUID);
			final boolean isTargetSUIDContainedInPCS = aAssociatedPCSSUIDs.contains(aTargetSUID)
			        || aAssociatedMPISUIDs.contains(aTargetSUID);

			IdentityStatus aIdentityStatus = IdentityStatus.UNKNOWN;

			// Both UIDs listed gives IDENTICAL. Neither listed means the local ids are compared
			// first, with the web service as the fallback. Exactly one listed gives NOT_IDENTICAL
			// with no service call.
			if (isSUIDContainedInPCS && isTargetSUIDContainedInPCS) {
				aIdentityStatus = IdentityStatus.IDENTICAL;
			} else if (!isSUIDContainedInPCS && !isTargetSUIDContainedInPCS) {
				if (theSourceObject instanceof Series) {
					// For series, the patient id is reached through the study's owner, so series
					// from different studies of one patient match.
					if (((Series) theSourceObject).getOwner().getOwner().getPatient()
					        .getID() == ((Series) theTargetObject).getOwner().getOwner()
					        .getPatient().getID()) {
						aIdentityStatus = IdentityStatus.IDENTICAL;
					}
				} else if (theTargetObject instanceof Study) {
					if (((Study) theSourceObject).getID() == ((Study) theTargetObject).getID()) {
						aIdentityStatus = IdentityStatus.IDENTICAL;
					}
				} else if (theTargetObject instanceof Patient) {
					if (((Patient) theSourceObject).getID() == ((Patient) theTargetObject).getID()) {
						aIdentityStatus = IdentityStatus.IDENTICAL;
					}
				}
				if (aIdentityStatus == IdentityStatus.UNKNOWN) {
					aIdentityStatus = QCEditorPanelUtil.getIdentityStatus(theSourceObject,
					        theTargetObject);
				}
			} else {
				aIdentityStatus = IdentityStatus.NOT_IDENTICAL;
			}
			return aIdentityStatus;
		} else {
			return QCEditorPanelUtil.getIdentityStatus(theSourceObject, theTargetObject);
		}
	}

	/**
	 * Get identity status between source and target objects, using a web service call.
	 * 
	 * @param theSource
	 *            the source object to check
	 * @param theTarget
	 *            target object to check
	 * @return the identity status
	 */
	private static IdentityStatus getIdentityStatus(Object theSource, Object theTarget) {
		PatientIdentity aSource = QCEditorPanelUtil.createPatientIdentity(theSource);
		PatientIdentity aTarget = QCEditorPanelUtil.createPatientIdentity(theTarget);
		List<PatientIdentity> aIdentities = new ArrayList<PatientIdentity>();
		aIdentities.add(aSource);
		aIdentities.add(aTarget);
		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance()
		        .getExamServiceClient(ViewerApplication.getServerRootURL());
		// Synchronous network call; the list passes the source first and the target second.
		return aExamServiceClient.isSamePatient(aIdentities);
	}

	/**
	 * Create a PatientIdentity object based on a Series, Study or Patient.
	 * 
	 * @param theSource
	 *            the source object to get base data for PatientIdentity object
	 * @return the created patient identity
	 */
	private static PatientIdentity createPatientIdentity(Object theSource) {
		// An object of any other type yields an identity with no fields set.
		PatientIdentity anIdentity = new PatientIdentity();
		if (theSource instanceof Series) {
			Series aSeries = (Series) theSource;
			anIdentity.setPatientID(aSeries.getOwner().getPatientID());
			anIdentity.setPatientIPID(aSeries.getOwner().getPtIDIssuer());
			anIdentity.setPatientName(aSeries.getOwner().getPatientName());
		} else if (theSource instanceof Study) {
			Study aStudy = (Study) theSource;
			anIdentity.setPatientID(aStudy.getPatientID());
			anIdentity.setPatientIPID(aStudy.getPtIDIssuer());
			anIdentity.setPatientName(aStudy.getPatientName());
		} else if (theSource instanceof Patient) {
			Patient aPatient = (Patient) theSource;
			anIdentity.setPatientID(aPatient.getOwner().getStudy().getPatientID());
			anIdentity.setPatientIPID(aPatient.getOwner().getStudy().getPtIDIssuer());
			anIdentity.setPatientName(aPatient.getOwner().getStudy().getPatientName());
		}

		return anIdentity;
	}
}
