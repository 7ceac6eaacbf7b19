/*
 * Shows a dialog, kept always on top, telling the user that a request to restore comparison
 * studies for one patient was submitted. It lists the patient's local IDs, master IDs and name,
 * each row depending on the MasterIDManager display flags. showDialog builds and shows the dialog
 * on the Swing event thread. The constructor lays out the GUI, optionally starts a dismiss timer,
 * and then asks for the master ID asynchronously. The callback writes the result into labels that
 * initGUI created. The Dismiss button or the timer disposes the dialog.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.util.PatientIDPair;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;

/**
 * Informs the user that a request to restore comparison studies has been
 * submitted.
 */
public class RestoreComparisonStudiesDialog extends SynthDialog
{
	private static final long serialVersionUID = 1L;

	/** Default auto-dismiss time (in milliseconds) */
	private static final int AUTO_DISMISS_DEFAULT = 5000;

	/**
	 * HTML markup lets a single JLabel show this text over several lines, broken at each <br>.
	 */
	private static final String message =
		"<html>A request to restore comparison studies for<br>" +
		"the patient above has been submitted.<br>" +
		"It may take a few moments for the studies to<br>" +
		"be retrieved and appear online.</html>";

	private JButton okButton;
	/**
	 * Set by initGUI only when the matching display flag is on; otherwise they stay null, which
	 * the master-ID callback checks before writing.
	 */
	private JLabel masterPatientId;
	private JLabel masterPtIdIssuer;
	private String patientId;
	private String ptIdIssuer;
	private String patientName;
	private Timer dismissTimer;

	/**
	 * Private constructor.  Constructs but does not display the dialog.
	 *
	 * Note that the autoDismissTime parameter is in milliseconds.  A negative
	 * value means the configured time (or the default) is used, and zero
	 * indicates that there will be no auto-dismissal, and therefore the
	 * dialog will need to be closed manually.
	 */
	private RestoreComparisonStudiesDialog(String patientId,
										   String ptIdIssuer,
										   String patientName,
										   int autoDismissTime)
	{
		super(null, "", false, true);
		setAlwaysOnTop(true);

		this.patientId = patientId;
		this.ptIdIssuer = ptIdIssuer;
		this.patientName = patientName;

		// The layout must be built before the master-ID request below, so that the labels the
		// callback updates already exist when it fires.
		initGUI();

		// If auto-dismiss time is negative, get the value specified
		// in the server configuration, or if that is negative use the
		// default constant
		if (autoDismissTime < 0)
		{
			// Resolves the timeout in steps. If the caller passes -1 and the property is absent,
			// the result is 5000 ms. If the property holds -3, the check below falls back to 5000.
			// If the property holds 0, no timer is started.
			autoDismissTime = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
							"Merge.Viewer.PriorRestore.Manual.Dialog.AutoDismissTimeInMillis",
							AUTO_DISMISS_DEFAULT);
			if (autoDismissTime < 0)
			{
				autoDismissTime = AUTO_DISMISS_DEFAULT;
			}
		}

		// When the value is zero, dismissTimer stays null and the dialog remains open until the
		// user presses Dismiss.
		if (autoDismissTime > 0)
		{
			// Set a timer for automatic dismissal of this dialog
			dismissTimer = new Timer(autoDismissTime, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A Swing Timer repeats by default, so it is stopped here to keep it from
					// firing again on the disposed dialog.
					dismissTimer.stop();
					dispose();
				}
			});
			dismissTimer.start();
		}
		
		if(MasterIDManager.getInstance().shouldDisplayMasterID())
		{
			PatientIDPair sourcePair = new PatientIDPair(patientId, ptIdIssuer);
			MasterIDManager masterIDManager = MasterIDManager.getInstance();
			// The request is made only when the master ID is displayed. The callback updates
			// whichever master labels exist, replacing their "..." placeholders with the fetched
			// pid and ipid.
			masterIDManager.requestMasterID(sourcePair, new MasterIDFetchUICallback((masterIDPair)->{
				if (masterPtIdIssuer != null)
					masterPtIdIssuer.setText(masterIDPair.getIpid());
				if (masterPatientId != null)
					masterPatientId.setText(masterIDPair.getPid());
			}));
		}
	}

	private void initGUI()
	{
		setTitle("Restore Comparison Studies");
		setResizable(false);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JLabel studyLabel = new JLabel("Restore comparisons:");
		studyLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(10, 10, 5, 5);
		getContentPane().add(studyLabel, c);

		// Each row advances gridy. gridx is set back to 0 before each caption label and to 1
		// before its value label, giving a two-column grid.
		if (MasterIDManager.getInstance().shouldDisplayLocalID())
		{
			c.gridy++;
			c.insets = new Insets(10, 15, 5, 5);
			getContentPane().add(new JLabel(ClientDisplayUtils.getLabel("Patient.LocalID") + ":"), c);
			c.gridx = 1;
			getContentPane().add(new JLabel(patientId), c);
			c.gridx = 0;
	
			c.gridy++;
			getContentPane().add(new JLabel(ClientDisplayUtils.getLabel("Patient.LocalIPID")+ ":"), c);
			c.gridx = 1;
			getContentPane().add(new JLabel(ptIdIssuer), c);
		}

		if (MasterIDManager.getInstance().shouldDisplayMasterID())
		{
			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(10, 15, 5, 5);
			getContentPane().add(new JLabel(ClientDisplayUtils.getLabel("Patient.MasterID") + ":"), c);
			c.gridx = 1;
			// "..." stays visible until the asynchronous master-ID lookup delivers the real value.
			masterPatientId = new JLabel("...");
			getContentPane().add(masterPatientId, c);
		}

		if (MasterIDManager.getInstance().shouldDisplayMasterIPID())
		{
			c.gridx = 0;
			c.gridy++;
			getContentPane().add(new JLabel(ClientDisplayUtils.getLabel("Patient.MasterIPID") + ":"), c);
			c.gridx = 1;
			masterPtIdIssuer = new JLabel("...");
			getContentPane().add(masterPtIdIssuer, c);
		}
		
		c.gridx = 0;
		c.gridy++;
		getContentPane().add(new JLabel("Patient Name:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(ClientDisplayUtils.formatDICOMPersonName(patientName)), c);

		c.gridx = 0;
		c.gridy++;
		// A gridwidth of 2 makes the separator span both columns. It is never reset, so the
		// message and the button panel below also span both columns.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(new JSeparator(), c);

		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(10, 15, 0, 15);
		// With fill set to NONE and a WEST anchor, the multi-line message keeps its natural size
		// and sits at the left edge.
		getContentPane().add(new JLabel(message), c);

		c.gridy++;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(15, 0, 10, 0);
		okButton = WidgetFactory.getInstance().getJButton("Dismiss");
		okButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, c);

		pack();
	}

	public void actionPerformed(ActionEvent theEvent)
	{
		Object aSource = theEvent.getSource();

		// Only the Dismiss button is registered with this listener, so events from any other
		// source are ignored.
		if (aSource.equals(okButton))
		{
			dispose();
		}
	}

	public static void showDialog(final String patientId,
								  final String ptIdIssuer,
								  final String patientName,
								  final int autoDismissTime)
	{
		Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				LookAndFeelManager.setSynthLookAndFeel();
				RestoreComparisonStudiesDialog dlg = new RestoreComparisonStudiesDialog(
						patientId,
						ptIdIssuer,
						patientName,
						autoDismissTime);
				dlg.setVisible(true);
			}
		};

		// Swing components must be created and shown on the event dispatch thread. When the caller
		// is already on it, the runnable runs directly; otherwise it is handed to SwingInvoker.
		if (SwingInvoker.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingInvoker.runInEventDispatcher(aRunnable, true);
		}
	}
}
