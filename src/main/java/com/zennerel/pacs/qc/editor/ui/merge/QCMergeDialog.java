/*
 * Builds a modal merge dialog for two series, two studies or two patients. Each entity's key
 * attributes are shown in side-by-side columns, and the chosen direction is handed to the owning
 * panel's merge operation. The constructors pick a per-type attribute provider for each column,
 * size the window and lay out the controls. When toggling is allowed, clicking the arrow swaps
 * which object is the source and which is the destination. When the dialog is shown, an
 * asynchronous identity check fills in the question text. Merge validates and confirms per entity
 * type, then calls the owner's mergeSeries, mergeStudies or mergePatient; for patients it may
 * first forward DICOM Tag Editor edits of birth date and sex.
 */
package com.zennerel.pacs.qc.editor.ui.merge;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCAttributeColumnConst;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorPanelUtil;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

/**
 * <code>QCMergeDialog</code> is a generic dialog to show data in merge dialog
 * whether it is patient, study, series.
 *
 */
@SuppressWarnings("WeakerAccess") public class QCMergeDialog extends SynthDialog
{
	private static final long serialVersionUID = 482701309459248889L;

	private JPanel itsContentPanel;
	private JPanel itsQuestionPanel;
	private JLabel itsQuestionLabel;
	/**
	 * Left and right attribute columns. Toggling swaps only their tooltips, so the left column
	 * always shows the object first passed as source, whatever the current direction.
	 */
	private JPanel itsFirstEntityPanel;
	private JPanel itsSecondEntityPanel;
	private JPanel itsMergeIconPanel;

	private JButton itsMergeButton;
	private JButton itsCancelButton;

	private static final Icon MERGE_FORWARD_ICON = ImageLoader.getImageIcon("Merge_Forward.png");

	private static final Icon MERGE_BACKWARD_ICON = ImageLoader.getImageIcon("Merge_backward.png");

	/**
	 * Whether this label is currently a child of itsMergeIconPanel is how
	 * toggleSourceandDestination tells which direction is showing.
	 */
	private JLabel itsForwardMergeLabel = new JLabel(MERGE_FORWARD_ICON);

	private JLabel itsBackwardMergePanel = new JLabel(MERGE_BACKWARD_ICON);

	/**
	 * Source and destination are swapped by each toggle, and the merge handlers read them only
	 * when Merge is clicked, so the last toggle decides the direction.
	 */
	private Object itsSourceEntity;

	private Object itsDestinationEntity;

	private QCButtonPanel itsOwner;

	/**
	 * Set only by the patient constructors, after the shared constructor has run; it is passed
	 * unchanged to mergePatient and stays null for series and study merges.
	 */
	private TorvodorStudy[] itsDestinationPatientStudyList;

	/**
	 * True while the arrow points forward, meaning the objects are in the order they were passed
	 * to the constructor. Patient tag edits are forwarded only in this state.
	 */
	private boolean isMergingSourceToDestination = true;

	/**
	 * Tag-keyed edits from the DICOM Tag Editor. It is non-null only when the full patient
	 * constructor receives a map, and it gates every birth-date and sex check below.
	 */
	private Map<Integer, String> itsDICOMEditorModifications;

	private static final Logger itsLogger = Logger.getLogger(QCMergeDialog.class);

	/**
	 * Both flags are computed once at construction, against the originally passed source patient's
	 * study, and are not recomputed when the user toggles.
	 */
	private boolean isPatientDOBChanged;

	private boolean isPatientSexChanged;

	private JLabel itsWarningLabel = new JLabel();

	/**
	 * Read once per dialog instance. Each enabled flag adds a row to every attribute column and 20
	 * pixels to the minimum height.
	 */
	private boolean mIncludeMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
	private boolean mIncludeMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();

	/**
	 * When false, the static ">>" marker replaces the clickable arrow and the identity check that
	 * fills the question text is never registered.
	 */
	private boolean canToggle = true;

	/**
	 * Common constructor.
	 *
	 * @param theQCButtonPanel reference to the button panel.
	 */

	private QCMergeDialog(Object theSourceEntity, Object theDestinationEntity,
		QCButtonPanel theQCButtonPanel, boolean canToggle)
	{
		itsOwner = theQCButtonPanel;
		itsSourceEntity = theSourceEntity;
		itsDestinationEntity = theDestinationEntity;
		this.canToggle = canToggle;

		// Only the height depends on the entity type. For example, a patient merge with both
		// master flags on gets 260 + 20 + 20 = 300 over a fixed width of 820. A source of any
		// other type leaves the column panels null.
		int width = 820;
		int height = 0;
		if (itsSourceEntity instanceof Series)
		{
			itsFirstEntityPanel = new EntityAttributePanel(
				new SeriesEntityAttributes((Series) itsSourceEntity));
			itsFirstEntityPanel.setToolTipText("Source Series");

			itsSecondEntityPanel = new EntityAttributePanel(
				new SeriesEntityAttributes((Series) itsDestinationEntity));
			itsSecondEntityPanel.setToolTipText("Destination Series");

			setTitle("Merge PACS Workstation - Merge Series");
			height = 450;
		}
		else if (itsSourceEntity instanceof Study)
		{
			itsFirstEntityPanel = new EntityAttributePanel(
				new StudyEntityAttributes((Study) itsSourceEntity));
			itsFirstEntityPanel.setToolTipText("Source Study");

			itsSecondEntityPanel = new EntityAttributePanel(
				new StudyEntityAttributes((Study) itsDestinationEntity));
			itsSecondEntityPanel.setToolTipText("Destination Study");
			setTitle("Merge PACS Workstation - Merge Studies");
			height = 380;
		}
		else if (itsSourceEntity instanceof Patient)
		{
			itsFirstEntityPanel = new EntityAttributePanel(
				new PatientEntityAttributes((Patient) itsSourceEntity));
			itsFirstEntityPanel.setToolTipText("Source Patient");

			itsSecondEntityPanel = new EntityAttributePanel(
				new PatientEntityAttributes((Patient) itsDestinationEntity));
			itsSecondEntityPanel.setToolTipText("Destination Patient");

			// The patient title names both patients, in the order they were passed.
			setTitle("Merge Patient \"" + ((Patient) itsSourceEntity).getDisplayName() + "\" with " +
				"\""
				+
				((Patient) itsDestinationEntity).getDisplayName() + "\"");
			height = 260;
		}

		// Extra room for the Master PID row added by the attribute providers.
		if (mIncludeMasterID)
		{
			height += 20;
		}

		if (mIncludeMasterIPID)
		{
			height += 20;
		}

		// initComponents must run after both column panels exist, because addComponents places
		// them into the grid.
		setMinimumSize(new Dimension(width, height));
		initComponents();
	}

	/**
	 * Custom constructor.
	 *
	 * @param theSourceSeries       Series instance that the user is trying to move.
	 * @param theDestinationSeries  Targeted series instance destinationSeries with which
	 *                              <tt>theSourceSeries</tt> is supposed to merge with.
	 * @param theQCButtonPanel		The button panel which created the Merge dialog.
	 */

	public QCMergeDialog(Series theSourceSeries,
		Series theDestinationSeries,
		QCButtonPanel theQCButtonPanel)
	{
		this(theSourceSeries, theDestinationSeries, theQCButtonPanel, true);
	}

	public QCMergeDialog(Study theSourceStudy, Study theDestinationStudy,
		QCButtonPanel theQCButtonPanel)
	{
		this(theSourceStudy, theDestinationStudy, theQCButtonPanel, true);
	}

	/**
	 * Without a modification map, itsDICOMEditorModifications stays null, so no birth-date or sex
	 * edit can be forwarded or warned about.
	 */
	public QCMergeDialog(Patient theSourcePatient, Patient theDestinationPatient,
		TorvodorStudy[] theDestinationPatientStudyList,
		QCButtonPanel theQCButtonPanel)
	{
		this(theSourcePatient, theDestinationPatient, theQCButtonPanel, true);
		itsDestinationPatientStudyList = theDestinationPatientStudyList;
	}

	/**
	 * Custom constructor.
	 *
	 * @param theSourcePatient			Patient whose MRN needs to be merged with the <tt>theDestinationPatient</tt>'s MRN
	 * @param theDestinationPatient		Targeted destination patient Id with which <tt>thesourcePatient</tt>'s MRN
	 *                                  is supposed to merge with.
	 * @param theDestinationPatientStudyList	All the destination patient's studies( that needs to be merged with
	 *                                  the <tt>theSourcePatient</tt>'s studies) on the server.
	 * @param theQCButtonPanel			The button panel which created the merge dialog.
	 */

	public QCMergeDialog(	Patient theSourcePatient,
							Patient theDestinationPatient,
							TorvodorStudy[] theDestinationPatientStudyList,
							QCButtonPanel theQCButtonPanel,
							Map<Integer, String> theModificationSet,
							boolean canToggle	)
	{
		// The chained constructor has already run initComponents, so the warning label and buttons
		// exist before the edit flags below are set.
		this(theSourcePatient, theDestinationPatient, theQCButtonPanel, canToggle);
		itsDestinationPatientStudyList = theDestinationPatientStudyList;
		if(theModificationSet != null)
		{
			this.itsDICOMEditorModifications = theModificationSet;
			// (0010,0030) Patient's Birth Date and (0010,0040) Patient's Sex
			String aEditedPatientDOB = itsDICOMEditorModifications.get(0x00100030);
			String aEditedPatientSex = itsDICOMEditorModifications.get(0x00100040);

			Study aSourceStudy=((Patient)itsSourceEntity).getOwner().getStudy();

			isPatientDOBChanged = !aEditedPatientDOB.equalsIgnoreCase(aSourceStudy.getPatientBirthDate());
			isPatientSexChanged = !aEditedPatientSex.equalsIgnoreCase(aSourceStudy.getPatientSex());
		}
		// This replaces the label text that showStudyPresentationWarning set during initComponents
		// but leaves its visibility as that call decided, so the text only appears once something
		// makes the label visible.
		itsWarningLabel.setText(getWarningMessage());
	}

	/**
	 * Initialize the dialog content.
	 */
	private void initComponents()
	{
		// One listener instance handles both mouse clicks on the arrow panel and button actions.
		// It is cast to ActionListener when it is attached to the buttons.
		MouseListener anActionListener = new QCMergeActionListener();

		itsContentPanel = new JPanel(new GridBagLayout());
		itsContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		itsMergeIconPanel = new JPanel();
		// Only the toggle mode gets the hand cursor, the tooltip and the click listener; the mouse
		// handler reacts only to clicks whose source is the arrow panel.
		if(canToggle)
		{
			itsMergeIconPanel.setToolTipText("Click to toggle the Source/Destination");
			itsMergeIconPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			itsMergeIconPanel.add(itsForwardMergeLabel);
			itsMergeIconPanel.addMouseListener(anActionListener);
		}
		else
		{
			// A plain text arrow with no listener, so the direction cannot change in this mode.
			JLabel aForwardMoveArrow = new JLabel(">>");
			itsMergeIconPanel.add(aForwardMoveArrow);
		}

		itsQuestionPanel = new JPanel(new BorderLayout());
		itsQuestionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		itsQuestionPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		itsQuestionLabel = new JLabel("");
		itsQuestionPanel.add(itsQuestionLabel, BorderLayout.EAST);

		itsMergeButton = WidgetFactory.getInstance().getJButton("Merge");
		itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");

		addComponents();

		itsCancelButton.addActionListener((ActionListener) anActionListener);
		itsMergeButton.addActionListener((ActionListener) anActionListener);
		// The initial enable state comes only from the merge/move/split privilege;
		// showStudyPresentationWarning below may then disable the button.
		itsMergeButton.setEnabled(QCEditorWindowPanel.isUserHasMergeMoveSplitPriv());

		// This must come after the privilege-based enable because it overwrites the button state.
		// It also sets the warning label's text and visibility for the initial source.
		showStudyPresentationWarning();

		add(itsContentPanel);

		// once shown, check whether the source and destination belong to the same patient and
		// update the question text accordingly.
		if(canToggle)
		{
			// The check starts from componentShown, so it runs again each time the dialog is
			// shown. Its callback rewrites the question label with text chosen from the returned
			// identity status.
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentShown(ComponentEvent e)
				{

					QCEditorPanelUtil.IdentityStatusCheckCallback callback = new QCEditorPanelUtil.IdentityStatusCheckCallback()
						{
							@Override
							public void done(IdentityStatus status)
							{
								itsQuestionLabel.setText("<html><align='centre'> <b>" + getDialogText(status) + "</b></align></br></html>");
							}
						};
					// A spinning progress indicator is shown over the content panel while the
					// identity of the current source and destination is resolved; the callback
					// then receives the status.
					QCEditorPanelUtil.isSameIdentityWithSpinningProgressAndCallback(itsContentPanel,
						callback, itsSourceEntity, itsDestinationEntity, itsOwner.getOwner());

				}
			});
		}

		pack();
	}

	/**
	 * Merge takes grid columns 0–2 and Cancel starts at column 3, which places them side by side
	 * with 5-pixel side insets.
	 */
	private JPanel getButtonPanel()
	{
		JPanel aPanel = new JPanel(new GridBagLayout());
		GridBagConstraints aConstraint = new GridBagConstraints();
		aConstraint.gridx = 0;
		aConstraint.gridwidth = 3;
		aConstraint.insets = new Insets(0, 5, 0, 5);
		aPanel.add(itsMergeButton, aConstraint);
		aConstraint.gridx = 3;
		aPanel.add(itsCancelButton, aConstraint);
		return aPanel;
	}

	/**
	 * The default hint is kept for patient merges, for series from the same study and for studies
	 * whose status is neither NOT_IDENTICAL nor UNKNOWN. The yellow text only flags a cross-study
	 * or cross-patient risk.
	 */
	private String getDialogText(IdentityStatus identityStatus)
	{
		String aDialogText = "Please click on the arrow to toggle the direction of the merge.";

		if (itsSourceEntity instanceof Series)
		{
			// The study UIDs are compared without regard to case. Series from one study never get
			// the warning, whatever the identity status says.
			if (!((Series) itsSourceEntity).getStudyInstanceUID().equalsIgnoreCase(((Series) itsDestinationEntity)
						.getStudyInstanceUID()))
			{
				aDialogText = "<font color='yellow'>YOU HAVE CHOSEN TO MERGE SERIES FROM DIFFERENT " +
					"STUDIES";

				if (IdentityStatus.NOT_IDENTICAL == identityStatus)
				{
					aDialogText += " AND DIFFERENT PATIENTS";
				}
				else if (IdentityStatus.UNKNOWN == identityStatus)
				{
					aDialogText += " WHICH MIGHT BELONG TO DIFFERENT PATIENTS";
				}

				aDialogText += "</font>";
			}
		}
		else if (itsSourceEntity instanceof Study)
		{
			// For studies, only the identity status matters; there is no UID comparison.
			if (IdentityStatus.NOT_IDENTICAL == identityStatus)
			{
				aDialogText = "<font color='yellow'>YOU HAVE CHOSEN TO MERGE STUDIES FROM DIFFERENT PATIENTS</font>";
			}
			else if (IdentityStatus.UNKNOWN == identityStatus)
			{
				aDialogText = "<font color='yellow'>YOU HAVE CHOSEN TO MERGE STUDIES THAT MIGHT BELONG TO DIFFERENT PATIENTS</font>";
			}
		}

		return aDialogText;
	}

	/**
	 * Add all the components to the form
	 */
	private void addComponents()
	{
		// The grid has five columns and five rows. Row 0 holds the question, rows 1 and 3 hold
		// separators, row 2 holds the source column, the arrow at column 2 and the destination
		// column at column 4, and row 4 holds the warning label and the buttons.
		int aGridX = 0;
		int aGridY = 0;


		GridBagConstraints aSeperatorConstraint = new GridBagConstraints();
		aSeperatorConstraint.gridwidth = 5;
		aSeperatorConstraint.fill = GridBagConstraints.BOTH;

		GridBagConstraints aConstraint = new GridBagConstraints();

		// Add the question label to the window
		aConstraint.gridy = 0;
		aConstraint.weightx = 1.0;
		aConstraint.gridwidth = 5;
		aConstraint.anchor = GridBagConstraints.CENTER;
		itsContentPanel.add(itsQuestionPanel, aConstraint);

		aConstraint.gridwidth = 1;
		aConstraint.weightx = 0.0;
		// Both separators span all five columns and fill their cells, so they stretch to the
		// dialog width.
		aSeperatorConstraint.gridy = ++aGridY;
		itsContentPanel.add(getSeperator(), aSeperatorConstraint);
		aConstraint.gridy = ++aGridY;

		// add the first entity panel
		itsContentPanel.add(itsFirstEntityPanel, aConstraint);

		// add the merge icon panel
		aGridX = aGridX + 2;
		// Only the arrow column gets horizontal and vertical weight, so extra space goes around
		// the arrow and the two attribute columns keep their preferred size.
		aConstraint.gridx = aGridX;
		aConstraint.weightx = 1.0;
		aConstraint.weighty = 1.0;
		itsContentPanel.add(itsMergeIconPanel, aConstraint);

		// add the second entity panel
		aGridX = aGridX + 2;
		aConstraint.weightx = 0.0;
		aConstraint.weighty = 0.0;
		aConstraint.gridx = aGridX;
		itsContentPanel.add(itsSecondEntityPanel, aConstraint);

		aGridX = 0;
		// Seperator
		aSeperatorConstraint.gridy = ++aGridY;
		aSeperatorConstraint.gridx = aGridX;
		itsContentPanel.add(getSeperator(), aSeperatorConstraint);

		aGridX = 0;
		// The warning shares the last row with the buttons. It spans columns 0–2 and fills
		// horizontally, so long messages wrap into that space.
		aConstraint.gridy = ++aGridY;
		aConstraint.gridx = aGridX;
		aConstraint.gridwidth = 3;
		aConstraint.weightx = 1.0;
		aConstraint.fill = GridBagConstraints.HORIZONTAL;
		itsContentPanel.add(itsWarningLabel, aConstraint);
		// Hidden here; showStudyPresentationWarning, called later in initComponents, decides the
		// real initial visibility.
		itsWarningLabel.setVisible(false);

		// The button panel sits alone at column 4, anchored east, under the destination column.
		aGridX = 4;
		aConstraint.gridy = aGridY;
		aConstraint.gridx = aGridX;
		aConstraint.gridwidth = 1;
		aConstraint.weightx = 0.0;
		aConstraint.insets = new Insets(0, 5, 0, 5);
		aConstraint.anchor = GridBagConstraints.EAST;
		itsContentPanel.add(getButtonPanel(), aConstraint);
	}

	/**
	 * Method to toggle the source and destination when we toggle the merge icons.
	 */
	protected void toggleSourceandDestination()
	{
		// A first click finds the forward label present and switches to backward, and the next
		// click switches back; the flag and the icon always change together.
		if (itsForwardMergeLabel.getParent() == itsMergeIconPanel)
		{
			this.isMergingSourceToDestination = false;
			itsMergeIconPanel.remove(itsForwardMergeLabel);
			itsMergeIconPanel.add(itsBackwardMergePanel);

			//toggle the warning label.
			if(itsDICOMEditorModifications!= null)
			{
				// In the backward direction the user's birth-date or sex edits cannot be
				// forwarded, so the label is shown to say they will be dropped.
				if(isPatientDOBChanged || isPatientSexChanged)
				{
					itsWarningLabel.setVisible(true);
				}
			}
		}
		else
		{
			this.isMergingSourceToDestination = true;
			itsMergeIconPanel.remove(itsBackwardMergePanel);
			itsMergeIconPanel.add(itsForwardMergeLabel);

			//toggle the warning label.
			itsWarningLabel.setVisible(false);
		}
		// swap the panel's tool tip
		String aTempString = itsFirstEntityPanel.getToolTipText();
		itsFirstEntityPanel.setToolTipText(itsSecondEntityPanel.getToolTipText());
		itsSecondEntityPanel.setToolTipText(aTempString);

		// get the source to become the destination and the destination to become the source.
		Object aTempSeries = itsSourceEntity;
		// After this swap, every later read of source and destination, including the merge
		// handlers, uses the new order.
		itsSourceEntity = itsDestinationEntity;
		itsDestinationEntity = aTempSeries;
		// This re-evaluates the presentation warning for the new source and may hide the label or
		// replace its text. It can also re-enable or disable Merge.
		showStudyPresentationWarning();
		// If the recheck above hid the label while patient edits would be lost in the backward
		// direction, the edit warning is restored. A presentation warning, when present, takes the
		// label's place instead.
		if (!isMergingSourceToDestination && itsDICOMEditorModifications != null
			&& (isPatientDOBChanged || isPatientSexChanged) && !itsWarningLabel.isVisible())
		{
			itsWarningLabel.setText(getWarningMessage());
			itsWarningLabel.setVisible(true);
		}
		// Swapping children inside a panel needs validate and repaint before the new arrow icon
		// appears.
		validate();
		repaint();
	}

	/**
	 * @return a horizontal separator
	 */
	private JSeparator getSeperator()
	{
		JSeparator aSeparator = new JSeparator(JSeparator.HORIZONTAL);
		aSeparator.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return aSeparator;
	}


	public void dispose()
	{
		super.dispose();
	}

	/**
	 * The combined message is used when both fields changed and also when neither did. If only the
	 * birth date changed, only birth date is named, and likewise for sex alone.
	 */
	private String getWarningMessage()
	{

		String aWarningMessage = "The new values supplied for Sex and Date of Birth in the DICOM Tag Editor " +
				"\n will not be used.";
		if(isPatientDOBChanged && !isPatientSexChanged)
		{
			aWarningMessage = "The new value supplied for Date of Birth in the DICOM Tag Editor will not be used.";
		} else if(isPatientSexChanged && !isPatientDOBChanged)
		{
			aWarningMessage = "The new value supplied for Sex in the DICOM Tag Editor will not be used.";
		}

		// Wrapped in HTML so the JLabel renders it in yellow.
		return  "<html><font color='yellow'>"+aWarningMessage+"</font></html>";
	}

	/*================================
	Action Listener
	================================*/

	private class QCMergeActionListener extends MouseAdapter implements ActionListener
	{
		/*================================
		Mouse Listener
		================================*/
		public void mouseClicked(MouseEvent theE)
		{
			if (theE.getSource() == itsMergeIconPanel)
			{
				toggleSourceandDestination();
			}
		}

		/*================================
		ActionListener
		================================*/
		public void actionPerformed(ActionEvent theE)
		{
			// Each entity type has its own path. Any path that ends in a merge disposes the dialog
			// first; a declined confirmation leaves the dialog open.
			if (theE.getSource() == itsMergeButton)
			{
				if (itsSourceEntity instanceof Series)
				{
					//lets merge the series
					mergeSeries((Series) itsSourceEntity, (Series) itsDestinationEntity);
				}
				else if (itsSourceEntity instanceof Patient)
				{
					// Confirmation is asked before any edit is forwarded, so a declined
					// confirmation forwards nothing and does not merge.
					boolean isConfirmed = QCViewerUtil.showConfirmDialog();
					if(itsDICOMEditorModifications != null)
					{
						// Edits are forwarded only in the forward direction, only after the merge
						// is confirmed, and only when the birth date or sex actually differs from
						// the source study.
						if (isConfirmed && isMergingSourceToDestination && (isPatientDOBChanged || isPatientSexChanged))
						{
							// Edits are forwarded only in the forward direction, so this is the
							// originally passed destination. Its representative study receives the
							// birth-date and sex values before mergePatient runs.
							Study aStudy = ((Patient) itsDestinationEntity).getOwner().getStudy();
							itsOwner.getOwner().editDICOMTags(aStudy, getModifications(aStudy), false);
						}
					}
					if (isConfirmed)
					{
						QCMergeDialog.this.dispose();
						itsOwner.getOwner().mergePatient((Patient) itsSourceEntity,
							(Patient) itsDestinationEntity, itsDestinationPatientStudyList);
					}
				}
				else if (itsSourceEntity instanceof Study)
				{
					// The destination's series are to be followed by the source's, numbered from
					// the destination's highest series number upward. The sum is computed in long
					// so it can exceed the int range without wrapping.
					int aSourceStudySeriesCount = ((Study) itsSourceEntity).getSeriesList().size();
					long aMaxSeriesNumberInDestinationStudy =
							QCViewerUtil.getMaxSeriesNumber((Study) itsDestinationEntity);
					long aNewSeriesNumber = aSourceStudySeriesCount + aMaxSeriesNumberInDestinationStudy;
					long aMissingNumber = 0;

					// If the destination's maximum is 2147483640 and the source has 10 series, the
					// sum is 2147483650, which is 3 over Integer.MAX_VALUE. The user is then told
					// to lower the largest number by at least 3.
					if(aNewSeriesNumber > Integer.MAX_VALUE)
					{
						aMissingNumber = (aMaxSeriesNumberInDestinationStudy +
								aSourceStudySeriesCount - Integer.MAX_VALUE);
					}

					if (aMissingNumber == 0)
					{

						if (QCViewerUtil.showConfirmDialog())
						{
							// lets merge studies
							QCMergeDialog.this.dispose();
							itsOwner.getOwner().mergeStudies((Study)
								itsSourceEntity, (Study) itsDestinationEntity);
						}
					}
					else
					{
						// The merge is blocked and the dialog stays open, so the user can change
						// series numbers and try again.
						String anErrorMsg = " The largest series number of " + aMaxSeriesNumberInDestinationStudy +
								" is too large for the QC merge operation. Please reduce the \n largest series number " +
								"by at least "+aMissingNumber+" in order to allow the QC merge operation to proceed.";
						// Only the message title depends on the look and feel.
						if(LookAndFeelManager.useLightUI())
						{
							SynthDialog.showMessageDialogInEventThread(anErrorMsg, "Merge OrthoPACS Workstation",
									JOptionPane.ERROR_MESSAGE);
						}
							else
						{
							SynthDialog.showMessageDialogInEventThread(anErrorMsg, "Merge PACS Workstation",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
			else if (theE.getSource() == itsCancelButton)
			{
				// Cancel closes the dialog without calling any merge operation.
				QCMergeDialog.this.dispose();
			}
		}

		/**
		 * Builds the edit set sent with editDICOMTags for the destination study. It carries the
		 * study's ID under key 123, its UID, name, patient ID and issuer, and a "true" flag under
		 * key 0.
		 */
		private Map<Integer, String> getModifications(Study theStudy)
		{
			Map<Integer, String> aModificationSet = new HashMap<Integer, String>();

			// Save the study ID
			aModificationSet.put(123, Integer.valueOf(theStudy.getID()).toString());

			// Save the Study Instance UID (0020,000D)
			aModificationSet.put(0x0020000D, theStudy.getStudyInstanceUID());

			// Save the Patient Name (0010,0010)
			aModificationSet.put(0x00100010, theStudy.getPatientName());

			// Save the Patient ID / MRN (0010,0020)
			aModificationSet.put(0x00100020, theStudy.getPatientID());

			// Save the Issuer of Patient ID / IPID (0010,0021)
			aModificationSet.put(0x00100021, theStudy.getPtIDIssuer());

			// These values start from the user's edits; a field the user did not change falls back
			// to the destination study's own value below.
			String aEditedPatientDOB = itsDICOMEditorModifications.get(0x00100030);
			String aEditedPatientSex = itsDICOMEditorModifications.get(0x00100040);

			// if the Sex or DOB is not changed then use the destination study's DOB, Sex.
			if(!isPatientDOBChanged)
			{
				// An unchanged birth date is taken from the destination study itself, so the
				// destination keeps its own value rather than the source's.
				aEditedPatientDOB = theStudy.getPatientBirthDate();
			}

			if(!isPatientSexChanged)
			{
				aEditedPatientSex = theStudy.getPatientSex();
			}

			// Save the DOB (0010,0030) and Sex (0010,0040) values.
			aModificationSet.put(0x00100030,aEditedPatientDOB);
			// Both tags are always written, whether edited or kept from the destination.
			aModificationSet.put(0x00100040,aEditedPatientSex);
			// Flag entry stored under key 0.
			aModificationSet.put(0, "true");

			return aModificationSet;
		}
	}

	/**
	 * Called in GUI thread
	 *
	 * @param theSourceSeries       Series instance which needs to be merged with
	 *                              the <tt>theDestinationSeries</tt>.
	 * @param theDestinationSeries  Targeted destination series with which
	 *                              <tt>sourceSeries</tt> is supposed to merge.
	 */
	private void mergeSeries(Series theSourceSeries, Series theDestinationSeries)
	{
		// Series within one study skip the linked-entity check and go straight to confirmation.
		boolean isSeriesHasPROrKOOrCAD = true;
		if (!theSourceSeries.getStudyInstanceUID().equalsIgnoreCase(theDestinationSeries.getStudyInstanceUID()))
		{
			// For a cross-study move, the source series' images are checked for linked entities. A
			// false result means the merge is abandoned.
			isSeriesHasPROrKOOrCAD = QCViewerUtil.canProceedIfHasLinkedEntities(
					theSourceSeries.getImageList(), itsOwner.getOwner().getStudyManager());
		}

		if (isSeriesHasPROrKOOrCAD)
		{
			// Declining returns without disposing, so the dialog stays open for another try or a
			// toggle.
			if (!QCViewerUtil.showConfirmDialog())
			{
				return;
			}
			itsOwner.getOwner().mergeSeries(theSourceSeries, theDestinationSeries);
		}
		// Reached after a merge or when the linked-entity check refuses; in both cases the dialog
		// closes.
		this.dispose();
	}


	/**
	 * <code>EntityAttributePanel</code> is a panel has 2 panels
	 * one for attributes and other one is for attributes values.
	 * This is used for all the entities.
	 *
	 */
	private class EntityAttributePanel extends JPanel
	{
		private static final long serialVersionUID = 6779563261725350414L;

		/**
		 * Its map is iterated once by initPanel; later changes to the map are not reflected in the
		 * panel.
		 */
		private QCMergeEntityAttributes itsEntityAttributes;

		private JPanel itsAttributeFieldsPanel;

		private JPanel itsAttributeValuesPanel;

		/**
		 * Default constructor
		 *
		 * @param theEntityAttributes QCMergeEntityAttributes instance which has the merge attributes names and their
		 *        values.
		 */
		public EntityAttributePanel(
			QCMergeEntityAttributes theEntityAttributes)
		{
			super(new GridBagLayout());
			itsEntityAttributes = theEntityAttributes;
			initPanel();
		}

		/**
		 * Initiate the panel and its components.
		 */
		private void initPanel()
		{
			itsAttributeFieldsPanel = new JPanel();
			itsAttributeValuesPanel = new JPanel();
			itsAttributeFieldsPanel.setLayout(
				new BoxLayout(itsAttributeFieldsPanel, BoxLayout.Y_AXIS));
			itsAttributeValuesPanel.setLayout(
				new BoxLayout(itsAttributeValuesPanel, BoxLayout.Y_AXIS));

			// iterate through the set of attributes and add to the panels
			for (Map.Entry<String, Object> anAttrEntry : itsEntityAttributes.getAttributeMap().entrySet())
			{
				// Keys and values go into two separate vertical boxes. They line up row by row
				// only because both use labels of the same height, and the insertion-ordered maps
				// keep the order stable.
				itsAttributeFieldsPanel.add(
					getAttributeLabel(anAttrEntry.getKey() + " : "));
				// Every value is cast to String, so providers must store only strings or null.
				itsAttributeValuesPanel.add(getAttributeLabel((String) anAttrEntry.getValue()));
			}

			GridBagConstraints aConstraint = new GridBagConstraints();
			aConstraint.gridwidth = 1;
			aConstraint.gridx = 0;
			aConstraint.gridy = 1;
			add(itsAttributeFieldsPanel, aConstraint);

			aConstraint.gridx = 1;
			aConstraint.gridy = 1;

			add(itsAttributeValuesPanel, aConstraint);
		}

		private JLabel getAttributeLabel(String theContent)
		{
			// A null or empty value becomes two spaces, so the row keeps its height and both boxes
			// stay aligned.
			JLabel aLabel = new JLabel(
				StringUtils.isNullOrEmpty(theContent) ? "  " : theContent);
			aLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			return aLabel;
		}
	}


	/**
	 * <code>SeriesEntityAttributes</code> provides series attributes to be
	 * used in the GUI for merge.
	 *
	 */
	private class SeriesEntityAttributes implements QCMergeEntityAttributes
	{
		private Series itsSeries;
		private Map<String, Object> itsAttributeMap;

		/**
		 * Custom constructor.
		 *
		 * @param theSeries the Series instance having the attributes to be shown in GUI list.
		 */
		public SeriesEntityAttributes(Series theSeries)
		{
			itsSeries = theSeries;
			// LinkedHashMap keeps insertion order, which fixes the display order of the rows.
			itsAttributeMap = new LinkedHashMap<String, Object>();
			initAttributes();
		}

		/**
		 * Initialize the attribute set.
		 */
		private void initAttributes()
		{
			// The study is the series' owner, and the patient is reached through the study's
			// owner. Consolidated info, when present, overrides the study's name, sex and birth
			// date.
			Study aStudy = itsSeries.getOwner();
			ConsolidatedPatientInfo consolidatedInfo = aStudy.getOwner().getPatient().getConsolidatedPatientInfo();

			String aValue = ClientDisplayUtils.formatDICOMPersonName(aStudy.getPatientName());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.formatDICOMPersonName(consolidatedInfo.getPatientName());

			}
			itsAttributeMap.put("Patient Name", aValue);


			aValue = aStudy.getPtIDIssuer();
			itsAttributeMap.put("IPID", aValue);

			aValue = aStudy.getPatientID();
			itsAttributeMap.put("MRN", aValue);


			// The sex row's caption comes from the display-label lookup, falling back to "Sex"
			// when the lookup is empty.
			String aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
			if (StringUtils.isNullOrEmpty(aKey))
			{
				aKey = "Sex";
			}
			aValue = ClientDisplayUtils.getFormattedSex(aStudy.getPatientSex());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.getFormattedSex(consolidatedInfo.getSex());

			}
			itsAttributeMap.put(aKey, aValue);

			// A birth date that is missing or cannot be parsed formats to null and shows as blank.
			aValue = format(aStudy.getPatientBirthDate(), "DOB");
			if (consolidatedInfo != null)
			{
				aValue = format(consolidatedInfo.getDateOfBirth(), "DOB");
			}
			itsAttributeMap.put("DOB", aValue);

			aValue = aStudy.getStudyDescription();
			itsAttributeMap.put("Study Description", aValue);

			aValue = aStudy.getAccessionNumber();
			itsAttributeMap.put("Accession Number", aValue);

			aValue = aStudy.getStudyID();
			itsAttributeMap.put("Study ID", aValue);

			aValue = format(aStudy.getStudyDate(), "Study Date");
			itsAttributeMap.put("Study Date", aValue);

			aValue = aStudy.getInstitution();
			itsAttributeMap.put("Institution", aValue);

			aValue = aStudy.getReferPhysician();
			itsAttributeMap.put("Referring Physician", aValue);

			aValue = aStudy.getStationName();
			itsAttributeMap.put("Station Name", aValue);

			aValue = itsSeries.getSeriesDescription();
			itsAttributeMap.put("Series Description", aValue);

			aValue = itsSeries.getSeriesNumber();
			itsAttributeMap.put("Series number", aValue);

			aValue = format(itsSeries.getSeriesDate(), "Series Date");
			itsAttributeMap.put("Series Date", aValue);

			aValue = UIUtilities.formatTime(itsSeries.getSeriesTime());
			itsAttributeMap.put("Series Time", aValue);

			aValue = itsSeries.getModality();
			itsAttributeMap.put("Modality", aValue);

			// The patient is looked up again, this time with a null guard on the owner, because
			// only the master-ID rows need it.
			Patient aPatient = (aStudy.getOwner() != null) ? aStudy.getOwner().getPatient() : null;

			if(mIncludeMasterIPID) {
				// A missing master value is shown as a single space, which keeps the row's height.
				aValue = aPatient != null && aPatient.getMasterIPID() != null ? aPatient.getMasterIPID() : " ";
				itsAttributeMap.put("Master IPID", aValue);
			}

			if(mIncludeMasterID) {

				aValue = aPatient != null && aPatient.getMasterPID() != null ? aPatient.getMasterPID() : " ";

				// The Master PID row uses the shared column-name constant as its caption, so it
				// matches the QC table's header.
				itsAttributeMap.put(QCAttributeColumnConst.MASTER_PID_COLUMN, aValue);
			}
		}

		/* (non-Javadoc)
		 * @see com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog.QCMergeEntityAttributes#getAttributeMap()
		 */
		@Override
		public Map<String, Object> getAttributeMap()
		{
			return itsAttributeMap;
		}
	}


	/**
	 * <code>PatientEntityAttributes</code> provides patient attributes to be
	 * used in the GUI for merge.
	 *
	 */
	class PatientEntityAttributes implements QCMergeEntityAttributes
	{
		private Patient itsPatient;
		private Study itsStudy;
		private Map<String, Object> itsAttributeMap;

		/**
		 * Custom constructor.
		 *
		 * @param thePatient the patient instance as sample to extract the attributes to be show in GUI.
		 */
		public PatientEntityAttributes(Patient thePatient)
		{
			itsPatient = thePatient;
			itsAttributeMap = new LinkedHashMap<String, Object>();
			// A patient is represented by its owner's study, whose tags supply the IPID and MRN
			// and the fallback name, sex and birth date.
			itsStudy = itsPatient.getOwner().getStudy();
			initAttributes();
		}

		/**
		 * Initialize the attribute set.
		 */
		private void initAttributes()
		{
			// Patient merges show only demographics and master IDs; there are no study or series
			// rows.
			ConsolidatedPatientInfo consolidatedInfo = itsPatient.getConsolidatedPatientInfo();



			String aValue = ClientDisplayUtils.formatDICOMPersonName(itsStudy.getPatientName());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.formatDICOMPersonName(consolidatedInfo.getPatientName());

			}
			itsAttributeMap.put("Patient Name", aValue);


			aValue = itsStudy.getPtIDIssuer();
			itsAttributeMap.put("IPID", aValue);

			aValue = itsStudy.getPatientID();
			itsAttributeMap.put("MRN", aValue);

			String aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
			if (StringUtils.isNullOrEmpty(aKey))
			{
				aKey = "Sex";
			}
			aValue = ClientDisplayUtils.getFormattedSex(itsStudy.getPatientSex());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.getFormattedSex(consolidatedInfo.getSex());
			}
			itsAttributeMap.put(aKey, aValue);

			aValue = format(itsStudy.getPatientBirthDate(), "DOB");
			if (consolidatedInfo != null)
			{
				aValue = format(consolidatedInfo.getDateOfBirth(), "DOB");
			}	
			itsAttributeMap.put("DOB", aValue);

			if(mIncludeMasterIPID) {
				// A single space stands in for a null value, so the label is not collapsed.
				aValue = itsPatient.getMasterIPID() == null ? " " : itsPatient.getMasterIPID();
				itsAttributeMap.put("Master IPID", aValue);
			}

			if(mIncludeMasterID) {
				aValue = itsPatient.getMasterPID() == null ? " " : itsPatient.getMasterPID();
				itsAttributeMap.put(QCAttributeColumnConst.MASTER_PID_COLUMN, aValue);
			}
		}

		/* (non-Javadoc)
		 * @see com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog.QCMergeEntityAttributes#getAttributeMap()
		 */
		@Override
		public Map<String, Object> getAttributeMap()
		{
			return itsAttributeMap;
		}
	}


	/**
	 * <code>StudyEntityAttributes</code> provides study attributes to be
	 * used in the GUI for merge
	 *
	 */
	class StudyEntityAttributes implements QCMergeEntityAttributes
	{
		private Study itsStudy;
		private Map<String, Object> itsAttributeMap;


		/**
		 * Custom constructor.
		 *
		 * @param theStudy the study instance to extract the attributes for display in GUI.
		 */
		public StudyEntityAttributes(Study theStudy)
		{
			itsStudy = theStudy;
			itsAttributeMap = new LinkedHashMap<String, Object>();
			initAttributes();
		}

		/**
		 * Initiate the attribute set.
		 */
		private void initAttributes()
		{
			// Study rows are the patient demographics plus study-level fields, without the series
			// section of the series provider.
			ConsolidatedPatientInfo consolidatedInfo = itsStudy.getOwner().getPatient().getConsolidatedPatientInfo();

			String aValue = ClientDisplayUtils.formatDICOMPersonName(itsStudy.getPatientName());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.formatDICOMPersonName(consolidatedInfo.getPatientName());

			}
			itsAttributeMap.put("Patient Name", aValue);

			aValue = itsStudy.getPtIDIssuer();
			itsAttributeMap.put("IPID", aValue);

			aValue = itsStudy.getPatientID();
			itsAttributeMap.put("MRN", aValue);

			String aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
			if (StringUtils.isNullOrEmpty(aKey))
			{
				aKey = "Sex";
			}
			aValue = ClientDisplayUtils.getFormattedSex(itsStudy.getPatientSex());
			if (consolidatedInfo != null)
			{
				aValue = ClientDisplayUtils.getFormattedSex(consolidatedInfo.getSex());

			}
			itsAttributeMap.put(aKey, aValue);

			aValue = format(itsStudy.getPatientBirthDate(), "DOB");
			if (consolidatedInfo != null)
			{
				aValue = format(consolidatedInfo.getDateOfBirth(), "DOB");
			}
			itsAttributeMap.put("DOB", aValue);

			aValue = itsStudy.getStudyDescription();
			itsAttributeMap.put("Study Description", aValue);

			aValue = itsStudy.getAccessionNumber();
			itsAttributeMap.put("Accession Number", aValue);

			aValue = itsStudy.getStudyID();
			itsAttributeMap.put("Study ID", aValue);

			aValue = format(itsStudy.getStudyDate(), "Study Date");
			itsAttributeMap.put("Study Date", aValue);

			aValue = itsStudy.getInstitution();
			itsAttributeMap.put("Institution", aValue);

			aValue = itsStudy.getReferPhysician();
			itsAttributeMap.put("Referring Physician", aValue);

			aValue = itsStudy.getStationName();
			itsAttributeMap.put("Station Name", aValue);

			// Here the patient is read without guarding a null owner, unlike the series provider,
			// but the master values are still null-checked.
			Patient aPatient = itsStudy.getOwner().getPatient();

			if(mIncludeMasterIPID) {
				aValue = aPatient != null && aPatient.getMasterIPID() != null ? aPatient.getMasterIPID() : " ";
				itsAttributeMap.put("Master IPID", aValue);
			}

			if(mIncludeMasterID) {
				aValue = aPatient != null && aPatient.getMasterPID() != null ? aPatient.getMasterPID() : " ";
				itsAttributeMap.put(QCAttributeColumnConst.MASTER_PID_COLUMN, aValue);
			}

		}

		/* (non-Javadoc)
		 * @see com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog.QCMergeEntityAttributes#getAttributeMap()
		 */
		@Override
		public Map<String, Object> getAttributeMap()
		{
			return itsAttributeMap;
		}
	}

	/**
	 * Parses a Date, converts it to Date format
	 * @param theSource		the date string to format
	 * @param theKey		the attribute key value in GUI
	 * @return the formatted date, or null if it could not be parsed
	 */
	private String format(String theSource, String theKey)
	{
		// Empty or null input returns null. The date-time parser is tried first; if it yields
		// nothing, parseDate picks a date parser, and any success is re-rendered with the UI's
		// default date format.
		String aDateValue = null;
		if (!StringUtils.isNullOrEmpty(theSource))
		{
			Date aDate = DICOMDateTimeFormat.parse(theSource);
			try
			{

				// A non-null result from the date-time parser is kept, so parseDate is consulted
				// only when that parse fails.
				if (aDate == null)
				{
					aDate = parseDate(theSource);
				}
				if(aDate != null)
				{
					aDateValue = UIUtilities.getDefaultDateFormat().format(aDate);
				}
			}
			catch (Exception e)
			{
				// Any exception, including a ParseException from parseDate, is logged and the
				// method returns null, which the panel shows as blank.
				itsLogger.error("Error Parsing the " + theKey + aDate);
			}
		}
		return aDateValue;
	}

	private Date parseDate(String theDateString) throws ParseException {
		// A string of ten or more characters with dashes at positions 4 and 7 is parsed as
		// yyyy-MM-dd. Anything else, such as an eight-digit DICOM date, goes to the DICOM date
		// parser.
		if(theDateString.length() >= 10 && theDateString.charAt(4) == '-' && theDateString.charAt(7) == '-') {
			return new SimpleDateFormat("yyyy-MM-dd").parse(theDateString);
		} else {
			return DICOMDateFormat.parse(theDateString);
		}
	}

	/**
	 * <code>QCMergeEntityAttributes</code> provides a set of attributes
	 * GUI.
	 *
	 */
	private  interface QCMergeEntityAttributes
	{
		/**
		 * Gets the available attributes in the Entity.
		 *
		 * @return Map of attributes.
		 */
		Map<String, Object> getAttributeMap();
	}

	private void showStudyPresentationWarning()
	{
		// The warning is computed for the current source only, with the study manager of the
		// owner's window and the MERGE operation type.
		String aWarningMessage = QCViewerUtil.getStudyPresentationWarning(
				itsOwner.getOwner().getStudyManager(), itsSourceEntity,
				QCOperationConstants.QCOperationsType.MERGE, null);
		boolean canShowWarning = true;

		// A null or empty message means there is nothing to warn about, so the label is hidden.
		if(StringUtils.isNullOrEmpty(aWarningMessage))
		{
			canShowWarning = false;
		}

		// The text is set even when there is no warning; the label is then hidden, so the text
		// does not show.
		itsWarningLabel.setText("<html><font color='yellow'>" + aWarningMessage + "</font></html>");
		itsWarningLabel.setVisible(canShowWarning);
		// Any presentation warning disables Merge regardless of privilege; without one, the
		// privilege alone decides.
		itsMergeButton.setEnabled(!canShowWarning && QCEditorWindowPanel.isUserHasMergeMoveSplitPriv());
	}
}
