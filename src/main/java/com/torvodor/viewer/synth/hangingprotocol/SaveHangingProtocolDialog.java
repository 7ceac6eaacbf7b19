package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation.PresentationStep;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation.StudyPanel;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.HangingProtocolLevel;
import com.torvodor.util.MatchingCriteria;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ZipUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.UseHangingProtocol;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.remote.client.ComparisonStudy;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.Field;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.HangingProtocolMatchingCriteria;
import com.torvodor.viewer.remote.client.HangingProtocolServiceClient;
import com.torvodor.viewer.remote.client.HangingProtocolSizeLimitExceededException_Exception;
import com.torvodor.viewer.remote.client.InsufficientPrivilegesException_Exception;
import com.torvodor.viewer.remote.client.MatchingCriterion;
import com.torvodor.viewer.remote.client.Operation;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.OrderListener;
import com.torvodor.viewer.synth.ui.SelectOrderPanel;
import com.torvodor.viewer.synth.ui.SelectOrderScrollPanel;
import com.torvodor.viewer.synth.ui.SelectPanelListener;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

/**
 * Dialog that creates or modifies a hanging protocol: name and level in the header, then matching
 * criteria, comparison studies and presentation steps. Only one instance exists at a time, managed
 * through the static showDialog methods and cleared by dismissDialog().
 */
public class SaveHangingProtocolDialog extends SynthDialog implements ActionListener, ComponentListener, SelectPanelListener<MatchingCriterionPanel>, OrderListener<MatchingCriterionPanel>, CriterionPanelOwner, NotifyScrollPaneDuringDND{

	private static final long serialVersionUID = 1L;

	private HangingProtocol itsProtocol;
	private boolean isMgProtocol = false;

	private RoundedTextField itsNameTextField;
	private RoundedTextField itsDescriptionTextField;
	private JCheckBox itsPublishCheckbox;

	private JButton itsSaveButton;
	private JButton itsClearButton;
	private JButton itsCloseButton;

    public static JLabel itsChangeSettingsAlert;
	private DataPanel itsDataPanel;
	private JScrollPane itsScrollDataPane;
	private SelectOrderPanel<MatchingCriterionPanel> itsCriteriaPanel;
	private SelectOrderPanel<ComparisonStudyPanel> itsComparisonStudiesSelectPanel;
	private ExpandPanel itsMatchingCriteriaPanel;
	private ExpandPanel itsComparisonStudiesPanel;
	private PresentationPanel itsPresentationPanel;

	private final StudyWindow itsStudyWindow;
	private final ImageViewerContainer itsImageViewerContainer;
	private HangingProtocolPresentation itsPresentation;
	/**
	 * Static and shared by all instances; each construction replaces the set before fetching, so
	 * after a failed fetch it is empty or partly filled.
	 */
	private static Set<String> itsBodyParts;

	private ExamServiceClient itsExamServiceClient;
	private HangingProtocolServiceClient itsHPServiceClient;
	private AbpMapServiceClient itsAbpServiceClient;
	private HangingProtocolsUpdateListener itsHangingProtocolUpdateListener;
	private boolean isPreviewAvailable = false;
	/**
	 * The step of the hanging protocol that the study window showed when the dialog opened, which
	 * the reload after a preview shows again; -1 when no protocol was shown.
	 */
	private int itsOriginalSelectedStep = -1;

	/**
	 * Zero means there is no previous cursor x to compare against during a drag.
	 */
	private int itsPreviousLocation = 0;
	private static final Logger itsLogger = Logger.getLogger(SaveHangingProtocolDialog.class);

	/**
	 * Creates new form SaveHangingProtocolDialog.
	 * 
	 * @param theOwner The owning Frame from which this dialog is displayed.
	 * @param theHangingProtocolUpdateListener Update list that notifiable about the changes in the hanging protocols list.
	 * @param theServerUrl Server URL to use with web service calls.
	 * @param theProtocol The hanging protocol which should be modified.
	 * @param thePresentation The presentation that is used to create the hanging protocol.
	 * @param theStudyWindow The study window the dialog works with.
	 */
	private SaveHangingProtocolDialog(Frame theOwner, HangingProtocolsUpdateListener theHangingProtocolUpdateListener, String theServerUrl, HangingProtocol theProtocol, HangingProtocolPresentation thePresentation, StudyWindow theStudyWindow)
	{
		super(theOwner, "Create Hanging Protocol", true);

		itsHangingProtocolUpdateListener = theHangingProtocolUpdateListener;
		itsProtocol = theProtocol;
		itsPresentation = thePresentation;
		if (thePresentation != null)
		{
			itsOriginalSelectedStep = thePresentation.getCurrentStep();
		}
		// The service clients are set before getBodyParts(), which reads itsAbpServiceClient;
		// theStudyWindow must not be null, because it is dereferenced just below.
		itsHPServiceClient = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(theServerUrl);
		itsAbpServiceClient = WebServiceClientCache.getInstance().getAbpMapServiceClient(theServerUrl);
		itsExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerUrl);
		getBodyParts();
		itsStudyWindow = theStudyWindow;
		itsImageViewerContainer = itsStudyWindow.getImageViewerContainer();

		// Check whether the protocol is for MG
		if (itsProtocol != null)
		{
			// isMgProtocol and isPreviewAvailable must be settled before initGUI(), since
			// getStudyPresentationPanel() passes both to the PresentationPanel constructor and
			// they are not read again.
			isMgProtocol = isMgPrimaryStudyCriteria();
		}
		else if (itsImageViewerContainer != null && itsImageViewerContainer.getStudyManager() != null && itsImageViewerContainer.getStudyManager().getPrimaryStudy() != null)
		{
			isMgProtocol = MammoUtils.isModalityMG(itsImageViewerContainer.getStudyManager().getPrimaryStudy().getSeriesModalities());
		}

		// A preview is offered when creating a new protocol or when a live presentation was handed
		// in; a protocol opened without one has no preview, and itsPresentation stays null.
		if (itsProtocol == null || itsPresentation != null)
		{
			isPreviewAvailable = true;
			if (itsPresentation == null)
			{
				itsPresentation = new HangingProtocolPresentation();
			}
		}
		initGUI();

		if (itsProtocol != null)
		{
			setTitle("Modify Hanging Protocol");
			populateProtocol(itsPresentation); 
		}
		else 
		{
			// Setup the new hanging protocol
			String aStudyModality = null;
			String aStudyDescription = null;

			if(itsImageViewerContainer != null && itsImageViewerContainer.getStudyManager() != null && itsImageViewerContainer.getStudyManager().getPrimaryStudy() != null)
			{
				aStudyModality = itsImageViewerContainer.getStudyManager().getPrimaryStudy().getModality();
				aStudyDescription= itsImageViewerContainer.getStudyManager().getPrimaryStudy().getStudyDescription();

				// Study modality criterion
				addMatchingCriterion(
						MatchingCriteria.Field.STUDY_MODALITY, 
						MatchingCriteria.Operation.EQUALS, 
						aStudyModality, 
						null, 
						null);
				
				// Study description criterion
				if (aStudyDescription != null && aStudyDescription.length() > 0)
				{
					addMatchingCriterion(
							MatchingCriteria.Field.STUDY_DESCRIPTION, 
							MatchingCriteria.Operation.EQUALS, 
							aStudyDescription, 
							null, 
							null);
				}
			}
			
			else
			{
				// Add an empty matching criterion by default for NEW protocol
				addMatchingCriterion();
			}

			// Add a presentation step by default
			List<String> aStudyUidsList = new ArrayList<String>();
			// aStudyUidsList is read after this call, so addPresentationStep is what fills it with
			// the study UIDs shown in the new step; it starts empty.
			PresentationStep step = itsPresentationPanel.addPresentationStep(aStudyUidsList);

			// If there was the primary study loaded in the viewports, process it by default
			if (step != null)
			{
				boolean isExpandComparisonPanel = false;
				// If there is more than one study in the step, add these studies to the comparison criteria
				if (aStudyUidsList.size() > 1)
				{
					isExpandComparisonPanel = true;
					// The first UID is the primary study and is dropped; the rest become
					// comparison studies in list order, e.g. [P, C1, C2] gives comparison studies
					// 1 and 2.
					aStudyUidsList.remove(0);
					for (String studyUid: aStudyUidsList)
					{
						Study study = itsStudyWindow.getStudyManager().getStudy(studyUid);
						addComparisonStudy(study);
					}
				}
				else
				{
					// With only the primary study, one empty comparison panel is added as a
					// placeholder and the section stays collapsed.
					addComparisonStudy(null);
				}
				itsComparisonStudiesPanel.setExpanded(isExpandComparisonPanel);
			}
		}
	}
	
	private void initGUI()
	{ 
		// The look and feel is a global Swing setting, so it is reapplied whenever focus enters or
		// leaves this dialog.
		addWindowFocusListener(new WindowFocusListener() 
		{

			@Override
			public void windowGainedFocus(WindowEvent arg0) 
			{
				LookAndFeelManager.setSynthLookAndFeel();				
			}

			@Override
			public void windowLostFocus(WindowEvent arg0) 
			{
				LookAndFeelManager.setSynthLookAndFeel();
			}
			
		});
		
		setResizable(true);
		// The super call asked for a modal dialog; this turns it modeless, so the owner frame
		// stays usable while the dialog is open.
		setModal(false);
		setName("jDialog_SaveHangingProtocol");

		GridBagLayout mainLayout = new GridBagLayout();
		// Only the data row grows with the dialog; the header keeps 66 pixels and the footer 40.
		mainLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
		mainLayout.rowHeights = new int[] {66, 7, 40};
		mainLayout.columnWeights = new double[] {0.1};
		mainLayout.columnWidths = new int[] {7};

		getContentPane().setLayout(mainLayout);

		getContentPane().add(getHeaderPanel(), 
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 10, 5, 10), 0, 0));		

		getContentPane().add(getDataPanel(), 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 10, 5, 10), 0, 0));		

		getContentPane().add(getFooterPanel(), 
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 10, 5, 10), 0, 0));	
		
		
		// Shares cell (0, 2) with the footer panel: the alert label flows left while the buttons
		// flow right in the same row.
		getContentPane().add(getFooterRightPanel(), 
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 10, 5, 10), 0, 0));	

		setMinimumSize(new Dimension(650, 735));

		JRootPane aRootPane = getRootPane();
		ActionMap anActionMap = aRootPane.getActionMap();
		// The old escape action is removed before the new one is bound, so Escape goes through
		// closeDialog() and its discard prompt.
		anActionMap.remove("escape");

		// Setup the escape key action.
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		Action escapeAction = new AbstractAction() 
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) 
			{
				closeDialog();
			}
		};
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "escape");
		getRootPane().getActionMap().put("escape", escapeAction);

		// The window close box is routed to closeDialog() too, so no way of closing skips the
		// discard prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent we) 
			{
				closeDialog();
			}
		});

		// Each resize stores the window bounds through saveWindowBounds().
		addComponentListener(this);
	}

	/**
	 * Method to show the save hanging protocols dialog if not open and make it to show at the specified location.
	 * Method returns the dialog with the opened hanging protocol.
	 * @param theOwner The parent GUI component.
	 * @param theHangingProtocolUpdateListener update list that should be notified about the changes.
	 * @param serverName Server name to use for the web service calls.
	 * 
	 * @return The save hanging protocol dialog reference after it is opened.
	 */
	public static SaveHangingProtocolDialog showDialog(JFrame theOwner, HangingProtocolsUpdateListener theHangingProtocolUpdateListener, String serverName, HangingProtocolPresentation thePresentation, StudyWindow studyWindow)
	{
		Integer protocolId= null;
		if (thePresentation != null)
		{
			// A non-null presentation implies a hanging protocol is selected in the study window;
			// getSelectedHangingProtocol() must then return non-null.
			protocolId = studyWindow.getStudyManager().getSelectedHangingProtocol().getProtocolId();
		}
		HangingProtocol aProtocol = null;
		if(protocolId != null)
		{
			HangingProtocolServiceClient hpClient = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(serverName);
			try
			{
				aProtocol = hpClient.getHangingProtocol(protocolId);
				String stepBlob = aProtocol.getStepsBlob();
				// The blob may arrive compressed; it is stored decompressed because
				// populateProtocol parses it as text, and saveHangingProtocol compresses it again
				// before sending.
				if(ZipUtils.isCompressed(stepBlob))
					stepBlob = ZipUtils.decompress(stepBlob);
				aProtocol.setStepsBlob(stepBlob);
			}
			catch (InsufficientPrivilegesException_Exception e)
			{
				itsLogger.error("Hanging protocol cannot be retrieved from the server due to insufficient privileges.",e);
				JOptionPane.showMessageDialog(theOwner, "Hanging protocol cannot be retrieved from the server due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				// If the fetch throws, aProtocol stays null and the dialog opens in create mode
				// with the given presentation.
				itsLogger.error("Hanging protocol cannot be retrieved from the server during reload following save.",e);
				JOptionPane.showMessageDialog(theOwner, "Hanging protocol cannot be reloaded from server.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		// Show the dialog
		return showDialog(theOwner, theHangingProtocolUpdateListener, theOwner, serverName, aProtocol, thePresentation, studyWindow);
	}
	/**
	 * Method to show the save hanging protocols dialog if not open and make it to show at the specified location.
	 * Method returns the dialog with the opened hanging protocol.
	 * @param theOwner The parent GUI component.
	 * @param theHangingProtocolUpdateListener update list that should be notified about the changes.
	 * @param serverName Server name to use for the web service calls.
	 * 
	 * @return The save hanging protocol dialog reference after it is opened.
	 */
	public static SaveHangingProtocolDialog showDialog(JFrame theOwner, HangingProtocolsUpdateListener theHangingProtocolUpdateListener, String serverName, HangingProtocol protocol,StudyWindow studyWindow)
	{
		// Show the dialog
		return showDialog(theOwner, theHangingProtocolUpdateListener, theOwner, serverName, protocol, null, studyWindow);
	}

	/**
	 * Method to show the save hanging protocols dialog if not open and make it to show at the specified location.
	 * Method also sets dialogs location on the screen. Method returns the dialog with the opened hanging protocol.
	 * @param theOwner The parent GUI component.
	 * @param theHangingProtocolUpdateListener update list that should be notified about the changes.
	 * @param theCompoenet The component relative to which the dialog is located.
	 * @param serverName Server name to use for the web service calls.
	 * @param protocol The protocol to modify. Could be null that means to create a new protocol.
	 * @param thePresentation The presentation that is used to create the hanging protocol.
	 * 
	 * @return The save hanging protocol dialog reference after it is opened.
	 */
	private static SaveHangingProtocolDialog showDialog(JFrame theOwner, HangingProtocolsUpdateListener theHangingProtocolUpdateListener, Component theCompoenet, String serverName, HangingProtocol protocol, HangingProtocolPresentation thePresentation, StudyWindow studyWindow)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		// If an instance already exists
		if (itsInstance != null)
		{
			// A protocol needs to be modified
			if (protocol != null)
			{
				// Close the previous to open new one
				itsInstance.dismissDialog();

			}
			// The dialog is open to create a new protocol
			else
			{
				// If hanging protocol is null, it means the dialog is open to create a new protocol again.
				// In this case just make this dialog to be visible again (dialog was just closed).
				if (itsInstance.itsProtocol == null)
				{
					// Only a create-mode dialog is reused, with its unsaved entries intact; the
					// passed presentation is ignored in this case.
					itsInstance.setVisible(true);
					itsInstance.toFront();
					return itsInstance;
				}
				else
				{
					// Otherwise close the opened one to open the new one
					itsInstance.dismissDialog();
				}
			}
		}

		// Create new save hanging protocols dialog
		itsInstance = new SaveHangingProtocolDialog(theOwner, theHangingProtocolUpdateListener, serverName, protocol, thePresentation,studyWindow);
		itsInstance.setLocationRelativeTo(theCompoenet);
		itsInstance.setValidLocation(true);

		// Show the dialog
		itsInstance.setVisible(true);
		itsInstance.toFront();
		return itsInstance;
	}

	/**
	 * Closes the open instance of the save hp dialog, asking to discard changes if it was modified.
	 */
	public static void closeOpenedInstance() {
		if(itsInstance != null && itsInstance.isVisible())
			itsInstance.closeDialog();
	}
	private static SaveHangingProtocolDialog itsInstance = null;

	private JPanel getHeaderPanel() 
	{
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		layout.rowWeights = new double [] {0.1, 0.1, 0.1};
		layout.rowHeights = new int [] {22, 22, 22};
		layout.columnWeights = new double [] {0.0, 0.0, 0.1};
		layout.columnWidths = new int [] {200, 30, 200};
		panel.setLayout(layout);

		itsNameTextField = new RoundedTextField(new FixedLengthSimpleDocument(64), "", 64);
		itsNameTextField.setName("roundedtextField_HPName");

		itsDescriptionTextField = new RoundedTextField(new FixedLengthSimpleDocument(256), "", 64);
		itsDescriptionTextField.setName("roundedtextField_HPDescription");
		itsPublishCheckbox = new JCheckBox();
		itsPublishCheckbox.setName("HP_PublishCheckbox");
		// Without either privilege the checkbox is disabled and also left out of the header below,
		// though isSelected() is still read on save.
		if (!PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") &&
				!PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol_share_sort_after_view"))
			itsPublishCheckbox.setEnabled(false);

		panel.add(new JLabel("Hanging Protocol Name:"), 
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new java.awt.Insets(5, 5, 5, 5), 0, 0));
		panel.add(itsNameTextField, 
				new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 5, 5), 0, 0));

		panel.add(new JLabel("Hanging Protocol Description:"), 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new java.awt.Insets(5, 5, 5, 5), 0, 0));
		panel.add(itsDescriptionTextField, 
				new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 5, 5), 0, 0));

		if (PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") || 
				PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol_share_sort_after_view")) 
		{
			panel.add(itsPublishCheckbox, 
					new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 5, 5), 0, 0));
			panel.add(new JLabel("Publish"), 
					new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new java.awt.Insets(5, 0, 5, 5), 0, 0));
		}

		return panel;
	}	

	private JPanel getFooterPanel() 
	{
		// Create Save, Clear and Close buttons.
		itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
		itsSaveButton.addActionListener(this);
		// Enter in any field triggers Save.
		getRootPane().setDefaultButton(itsSaveButton);
		
		itsClearButton = WidgetFactory.getInstance().getJButton("Clear");
		itsClearButton.addActionListener(this);
		
		itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
		itsCloseButton.addActionListener(this);

		// Add the Save and Close buttons
		JPanel saveClearClosePanel = new JPanel();
		FlowLayout fLayout = new FlowLayout();
		fLayout.setAlignment(FlowLayout.RIGHT);
		saveClearClosePanel.setLayout(fLayout);
		saveClearClosePanel.add(itsSaveButton);
		saveClearClosePanel.add(itsCloseButton);

		// Save stays disabled for users without create or manage privileges unless the service
		// reports this protocol as created by the user; itsProtocol is already set because
		// initGUI() runs after it is assigned.
		if(!PreferenceManager.getInstance().hasPrivilege("vw.can_manage_shared_hanging_protocols") && !PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols"))
		{
			itsSaveButton.setEnabled(false);
			try{
				if(itsProtocol != null && itsHPServiceClient.isCreatedByUser(itsProtocol.getId()))
					itsSaveButton.setEnabled(true);
			}catch (Exception e) {
				// On a service failure the Save button stays disabled.
				itsLogger.error("Could not find which user created a protocol, cannot enable saving it",e);
			}
		}
		return saveClearClosePanel;
	}

	/**
	 * Getter for the data panel.
	 * @return data panel.
	 */
	private DataPanel getDataPanel()
	{
		if(itsDataPanel == null)
		{
			itsDataPanel = new DataPanel(new BorderLayout());
			
			JPanel contPanel = new JPanel();
			contPanel.setLayout(new VerticalLayoutManager(5,5));
			contPanel.setOpaque(true);
			contPanel.add(getMatchingCriteriaPanel());
			contPanel.add(getComparisonStudiesPanel());
			contPanel.add(getStudyPresentationPanel());

			// Add scroll bars to study panel window
			itsScrollDataPane = new JScrollPane(contPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			itsScrollDataPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			// Showing or hiding the vertical scroll bar changes the viewport width, so the
			// sections are resized to match.
			itsScrollDataPane.getVerticalScrollBar().addComponentListener(new ComponentListener()
			{
				@Override
				public void componentShown(ComponentEvent e) 
				{
					resizeComponents();
				}

				@Override
				public void componentResized(ComponentEvent e) 
				{
					// Nothing to do.  Move along.	
				}

				@Override
				public void componentMoved(ComponentEvent e) 
				{
					// Nothing to do.  Move along.	
				}

				@Override
				public void componentHidden(ComponentEvent e) 
				{
					resizeComponents();
				}
			}
			);
			
			itsDataPanel.addComponentListener(new ComponentListener(){
				
				@Override
				public void componentHidden(ComponentEvent arg0) {
                   //Nothing to Do
				}
				@Override
				public void componentMoved(ComponentEvent arg0) {
                   //Nothing to Do
				}
				@Override
				public void componentResized(ComponentEvent arg0) 
				{
					resizeComponents();
				}
				@Override
				public void componentShown(ComponentEvent arg0) {
					//Nothing to Do
				}
				
			});

			itsDataPanel.add(itsScrollDataPane, BorderLayout.CENTER);
		}
		return itsDataPanel;
	}


	private JPanel getFooterRightPanel() 
	{
		JPanel footerRightPanel = new JPanel();
		FlowLayout lableLayout = new FlowLayout();
		lableLayout.setAlignment(FlowLayout.LEFT);
		footerRightPanel.setLayout(lableLayout);
		
		itsChangeSettingsAlert = new JLabel("The original HP settings are modified");
		itsChangeSettingsAlert.setForeground(Color.YELLOW);
		itsChangeSettingsAlert.setVisible(false);
		footerRightPanel.add(itsChangeSettingsAlert);
		return footerRightPanel;
	}

	private void resizeComponents()
	{
		// Example: a 600 pixel wide viewport gives sections 600 - 12 - 40 = 548 pixels wide.
		int newWidth = itsScrollDataPane.getViewport().getWidth() - 12 - 40;

		Dimension d = itsMatchingCriteriaPanel.getSize();
		itsMatchingCriteriaPanel.setSize(new Dimension(newWidth, d.height));
		itsMatchingCriteriaPanel.setPreferredSize(new Dimension(newWidth, d.height));
		itsCriteriaPanel.resize(newWidth);
		itsMatchingCriteriaPanel.invalidate();

		d = itsComparisonStudiesPanel.getSize();
		itsComparisonStudiesPanel.setSize(new Dimension(newWidth, d.height));
		itsComparisonStudiesPanel.setPreferredSize(new Dimension(newWidth, d.height));
		itsComparisonStudiesPanel.invalidate();

		d = itsPresentationPanel.getSize();
		itsPresentationPanel.setSize(new Dimension(newWidth, d.height));
		itsPresentationPanel.invalidate();
	}

	private JPanel getMatchingCriteriaPanel()
	{
		if (itsMatchingCriteriaPanel == null)
		{
			itsMatchingCriteriaPanel = new ExpandPanel("Hanging Protocol Matching Criteria", true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56), new Color(56, 56, 56),new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
			GridBagLayout layout = new GridBagLayout();
			layout.rowWeights = new double[] {0.0, 0.1};
			layout.rowHeights = new int[] {22, 22};
			layout.columnWeights = new double[] {0.1};
			layout.columnWidths = new int[] {22};
			itsMatchingCriteriaPanel.getContentPane().setLayout(layout);

			JLabel jLabel = new JLabel("Add/Remove Criteria.");
			jLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.ITALIC, 12));

			itsMatchingCriteriaPanel.getContentPane().add(jLabel, 
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new java.awt.Insets(0, 25, 0, 0), 0, 0));
			
			itsCriteriaPanel = new SelectOrderPanel<MatchingCriterionPanel>();
			itsCriteriaPanel.addOrderListener(this);
			SelectOrderScrollPanel<MatchingCriterionPanel> itsCriteriaScrollPanel = new SelectOrderScrollPanel<MatchingCriterionPanel>(itsCriteriaPanel,false);
			addComponentListener(itsCriteriaScrollPanel);
			itsMatchingCriteriaPanel.getContentPane().add(itsCriteriaScrollPanel,
					new GridBagConstraints(0, 1, 1, 1, 0.00, 0.00,
							GridBagConstraints.WEST, GridBagConstraints.BOTH,
							new java.awt.Insets(0, 40, 0, 0), 0, 0));
		}
		return itsMatchingCriteriaPanel;
	}

	private JPanel getComparisonStudiesPanel()
	{
		if (itsComparisonStudiesPanel == null)
		{
			itsComparisonStudiesPanel = new ExpandPanel("Comparison Studies", true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56), new Color(56, 56, 56),new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
			GridBagLayout layout = new GridBagLayout();
			layout.rowWeights = new double[] {0.0, 0.1};
			layout.rowHeights = new int[] {22, 22};
			layout.columnWeights = new double[] {0.1};
			layout.columnWidths = new int[] {22};
			itsComparisonStudiesPanel.getContentPane().setLayout(layout);

			JLabel jLabel = new JLabel("Add/Remove Criteria.");
			jLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.ITALIC, 12));

			itsComparisonStudiesPanel.getContentPane().add(jLabel, 
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new java.awt.Insets(0, 25, 0, 0), 0, 0));

			itsComparisonStudiesSelectPanel = new SelectOrderPanel<ComparisonStudyPanel>();
			itsComparisonStudiesSelectPanel.addOrderListener(new ComparisonStudyPanelsListener());
			SelectOrderScrollPanel<ComparisonStudyPanel> itsComparisonStudiesScrollPanel = new SelectOrderScrollPanel<ComparisonStudyPanel>(itsComparisonStudiesSelectPanel,false);
			addComponentListener(itsComparisonStudiesScrollPanel);
			itsComparisonStudiesPanel.getContentPane().add(itsComparisonStudiesScrollPanel,
					new GridBagConstraints(0, 1, 1, 1, 0.00, 0.00, GridBagConstraints.WEST, 
							GridBagConstraints.BOTH, new java.awt.Insets(0, 17, 0, 0), 0, 0));

			itsComparisonStudiesPanel.addComponentListener(new ComponentListener(){

				@Override
				public void componentShown(ComponentEvent e) {
				}

				@Override
				public void componentHidden(ComponentEvent e) {
				}

				@Override
				public void componentMoved(ComponentEvent e) {
				}

				@Override
				public void componentResized(ComponentEvent e) {
					// Comparison panels are sized 20 pixels narrower than the section's content
					// pane.
					itsComparisonStudiesSelectPanel.resize(itsComparisonStudiesPanel.getContentPane().getWidth() - 20);

				}

			}); 

		}
		return itsComparisonStudiesPanel;
	}

	private PresentationPanel getStudyPresentationPanel()
	{
		if(itsPresentationPanel == null)
		{
			itsPresentationPanel = new PresentationPanel(itsImageViewerContainer != null ? itsImageViewerContainer.getStudyManager() : null, itsStudyWindow.getStudyWindowManager(), itsImageViewerContainer, itsPresentation, isMgProtocol, isPreviewAvailable, this);
		} 
		return itsPresentationPanel;
	}

	@Override
	public void panelSelected(MatchingCriterionPanel selectedPanel)
	{
		// Nothing to do.
	}

	@Override
	public void orderChanged()
	{
		List<MatchingCriterionPanel> panels = itsCriteriaPanel.getPanels();
		if (panels == null)
		{
			return;
		}

		// Only the first panel's rule mode is checked; ruleModeChanged removes all other panels
		// when one enters rule mode, so a rule-mode panel is always alone.
		boolean isInRuleMode = !panels.isEmpty() && panels.get(0).isInRuleMode() ? true : false;

		// If there is a single panel not in rule mode, disable close button and enable Add button
		if (panels.size() == 1 && !isInRuleMode)
		{
			MatchingCriterionPanel panel = panels.get(0);
			panel.getAddButton().setEnabled(true);
			panel.getAddButton().setVisible(true);
			panel.getCloseButton().setEnabled(false);
			panel.getCloseButton().setVisible(true);
		}
		else
		{
			for (MatchingCriterionPanel panel : panels)
			{
				// Enable the "Add" button and "Close" button for the last panel
				if (panel == panels.get(panels.size()-1))
				{
					panel.getAddButton().setEnabled(true);
					panel.getAddButton().setVisible(true);
					panel.getCloseButton().setEnabled(true);
					panel.getCloseButton().setVisible(true);
				}
				// Hide and disable the "Add" button, keep the "Close" button enabled
				else
				{
					panel.getAddButton().setEnabled(false);
					panel.getAddButton().setVisible(false);
					panel.getCloseButton().setEnabled(true);
					panel.getCloseButton().setVisible(true);
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent theActionEvent)
	{
		Object source = theActionEvent.getSource();
		String anActionCommand = theActionEvent.getActionCommand();

		// If the event is generated by adding or removing a matching criterion.
		if ("AddMatchingCriterion".equals(anActionCommand) || "RemoveMatchingCriterion".equals(anActionCommand))
		{
			MatchingCriterionPanel aSourcePanel = null;
			// Add and remove are honoured only from buttons placed directly in a
			// MatchingCriterionPanel that is not in rule mode.
			if (source instanceof JButton && ((JButton)source).getParent() instanceof MatchingCriterionPanel)
			{
				aSourcePanel = (MatchingCriterionPanel)((JButton)source).getParent();
			}

			// If the source panel is not empty and the one not in the Rule Mode
			if (aSourcePanel != null && !aSourcePanel.isInRuleMode())
			{
				if ("AddMatchingCriterion".equals(anActionCommand))
				{
					addMatchingCriterion();
				}
				else if ("RemoveMatchingCriterion".equals(anActionCommand))
				{
					removeMatchingCriterion(aSourcePanel);
				}
			}
		}
		// If the event is generated by adding or removing a comparison study.
		else if ("AddComparisonStudy".equals(anActionCommand))
		{
			addComparisonStudy(null);
		}
		else if ("RemoveComparisonStudy".equals(anActionCommand))
		{
			if (source != null && source instanceof JButton)
			{
				// The remove button sits four containers below its ComparisonStudyPanel; changing
				// that nesting makes removal silently do nothing.
				if (((JButton)source).getParent().getParent().getParent().getParent() instanceof ComparisonStudyPanel)
				{
					ComparisonStudyPanel panel = (ComparisonStudyPanel)((JButton)source).getParent().getParent().getParent().getParent();
					removeComparisonStudy(panel);
				}
			}
		}
		// If the event is generated by pressing on the 'Save' button.
		else if (source.equals(itsSaveButton))
		{
			if (saveHangingProtocol())
			{
				// Dismiss the dialog only if the protocol was saved successfully
				dismissDialog();
			}

		}
		// If the event is generated by pressing on the 'Clear' button.
		// The 'Clear' button is not added to the footer panel.
		else if (source.equals(itsClearButton))
		{
			clearHangingProtocol();
		}
		// If the event is generated by pressing on the 'Close' button.
		else if (source.equals(itsCloseButton))
		{
			closeDialog();
		}
	}

	/**
	 * Getter for the image viewer container.
	 * 
	 * @return The image viewer container.
	 */
	@Override
	public ImageViewerContainer getImageViewerContainer() 
	{
		return itsImageViewerContainer;
	}

	@Override
	public void ruleModeChanged(MatchingCriterionPanel theSource)
	{
		if (theSource.isInRuleMode())
		{
			itsCriteriaPanel.removeOtherPanels(theSource);
			validate();
		}
		else
		{
			orderChanged();
		}
	}

	/**
	 * Each add reapplies the Synth look and feel first, so the new panel is built with it whatever
	 * look and feel is current.
	 */
	private void addMatchingCriterion()
	{
		LookAndFeelManager.setSynthLookAndFeel();
		MatchingCriterionPanel panel = new MatchingCriterionPanel(itsBodyParts, true, itsStudyWindow != null ? itsStudyWindow.getStudy() : null, this);
		panel.addActionListener(this);
		itsCriteriaPanel.addDragablePanel(panel);
		validate();
	}

	private void addMatchingCriterion(MatchingCriteria.Field theField, MatchingCriteria.Operation theOperation, String theValue1, String theValue2, String theRuleName)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		MatchingCriterionPanel panel = new MatchingCriterionPanel(itsBodyParts, true, itsStudyWindow != null ? itsStudyWindow.getStudy() : null, this);
		panel.setMatchingCriterion(theField, theOperation, theValue1, theValue2, theRuleName);
		panel.addActionListener(this);
		itsCriteriaPanel.addDragablePanel(panel);
		validate();
	}

	private void removeMatchingCriterion(MatchingCriterionPanel panel)
	{
		itsCriteriaPanel.removeDragablePanel(panel);
		validate();
	}

	private void addComparisonStudy(Study theStudy)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		ComparisonStudyPanel panel = new ComparisonStudyPanel(itsDataPanel, "Comparison Study 1", itsBodyParts, theStudy, this);
		panel.addActionListener(this);
		itsComparisonStudiesSelectPanel.addDragablePanel(panel);
		validate();
	}

	private void addComparisonStudy(ComparisonStudy theComparisonStudy, Study theStudy)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		ComparisonStudyPanel panel = new ComparisonStudyPanel(itsDataPanel, "Comparison Study 1", theComparisonStudy, itsBodyParts, theStudy, this);
		panel.addActionListener(this);
		itsComparisonStudiesSelectPanel.addDragablePanel(panel);
		validate();
	}

	private void removeComparisonStudy(ComparisonStudyPanel panel)
	{
		itsComparisonStudiesSelectPanel.removeDragablePanel(panel);
		validate();
	}

	private class ComparisonStudyPanelsListener implements OrderListener<ComparisonStudyPanel>
	{

		@Override
		public void orderChanged() 
		{
			List<ComparisonStudyPanel> panels = itsComparisonStudiesSelectPanel.getPanels();
			if (panels == null)
			{
				return;
			}

			// Like the criteria list, a single comparison panel cannot be closed.
			if(panels.size() == 1)
			{
				ComparisonStudyPanel panel = panels.get(0);
				panel.getAddButton().setEnabled(true);
				panel.getAddButton().setVisible(true);
				panel.getCloseButton().setEnabled(false);
				panel.getCloseButton().setVisible(true);
				panel.setName("Comparison Study 1");
			}
			else
			{
				int num = 1;
				for (ComparisonStudyPanel panel : panels)
				{
					// Names follow list order: the panel at position i is "Comparison Study i+1",
					// the same index comparisonStudiesCheck matches against the step map.
					panel.setName("Comparison Study " + num++);
					// Enable the "Add" button and "Close" button for the last panel
					if (panel == panels.get(panels.size()-1))
					{
						panel.getAddButton().setEnabled(true);
						panel.getAddButton().setVisible(true);
						panel.getCloseButton().setEnabled(true);
						panel.getCloseButton().setVisible(true);
					}
					else
					{
						panel.getAddButton().setEnabled(false);
						panel.getAddButton().setVisible(false);
						panel.getCloseButton().setEnabled(true);
						panel.getCloseButton().setVisible(true);
					}
				}
			}

		}
	}

	private void clearHangingProtocol()
	{
		itsCriteriaPanel.removeAllPanels();
		itsComparisonStudiesSelectPanel.removeAllPanels();
		// After clearing, one default criterion and one empty comparison panel are added back so
		// neither list is left empty.
		itsPresentationPanel.clearPresentationSteps();

		//Add default matching criteria and one comparion study panel
		addMatchingCriterion();
		addComparisonStudy(null);

	}
	/**
	 * Method for saving the protocol.
	 * @return true if hanging protocol was saved, false otherwise.
	 */
	private boolean saveHangingProtocol()
	{
		// First validate and confirm.
		if (!validateInput()) return false;
		// Validation and the unchanged-protocol prompt run before anything is built; the step
		// checks further down can still reject after the user has confirmed.
		if (!confirmChanges()) return false;

		HangingProtocol protocol = new HangingProtocol();
		if (itsProtocol != null)
		{
			// Keeping the id makes the server update the existing protocol; without it a new one
			// is created.
			protocol.setId(itsProtocol.getId());
		}

		protocol.setName(itsNameTextField.getText().trim());
		protocol.setDescription(itsDescriptionTextField.getText().trim());

		// Create HP matching criteria.
		HangingProtocolMatchingCriteria hpmc = new HangingProtocolMatchingCriteria();
		// Add matching criteria.
		for (MatchingCriterionPanel mPanel : itsCriteriaPanel.getPanels())
		{
			hpmc.getMatchingCriteria().add(mPanel.getMatchingCriterion());
		}
		// Add comparison studies.
		for (ComparisonStudyPanel cPanel : itsComparisonStudiesSelectPanel.getPanels())
		{
			ComparisonStudy cs = cPanel.getComparisonStudy();
			// Comparison panels with no criteria, such as the empty placeholder, are not saved.
			if (cs != null && cs.getMatchingCriteria() != null && cs.getMatchingCriteria().size() > 0)
			{
				hpmc.getComparisonStudies().add(cs);
			}
		}
		protocol.setMatchingCriteria(hpmc);

		// Save the matching criteria of the presentation panel
		getStudyPresentationPanel().saveMatchingCriteria();

		// Create the presentation.
		HangingProtocolPresentation hpPresentation = new HangingProtocolPresentation();
		// A new list holding the same step objects, so later changes to the panel's list do not
		// change this one.
		List<PresentationStep> steps = new ArrayList<HangingProtocolPresentation.PresentationStep>(itsPresentationPanel.getPresentationSteps());
		hpPresentation.setSteps(steps);
		protocol.setStepsBlob(ZipUtils.compress(HangingProtocolManager.convertToXML(hpPresentation)));


		// Set up level of the hanging protocol (local or global).
		if (itsPublishCheckbox.isSelected())
		{
			protocol.setLevel(HangingProtocolLevel.GLOBAL.getLevel());
		}
		else
		{
			protocol.setLevel(HangingProtocolLevel.USER.getLevel());
		}

		// At least one presentation step is needed
		if (hpPresentation.getSteps() != null &&
				hpPresentation.getSteps().size() != 0 )
		{
			boolean allSkip = true;
			for (PresentationStep step : hpPresentation.getSteps())
			{
				// At least one step must be marked as never skipped, otherwise the protocol would
				// have no step that is always shown.
				if (step.isStepNotSkippable())
				{
					allSkip = false;
					break;
				}
			}
			if (allSkip)
			{
				SynthDialog.showMessageDialogInEventThread("Unable to save Hanging Protocol.\nPlease set 'Skip step' to 'NEVER Skip Step...' on at least one step in this Hanging Protocol", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// May add comparison panels or get a "No" from the user; either way nothing is sent.
			if (!comparisonStudiesCheck())
			{
				// Show this Hanging Protocol for additional review
				return false;
			}

			// Save intended steps
			HangingProtocol aProtocol;
			try
			{
				aProtocol = itsHPServiceClient.saveHangingProtocol(protocol);
			}
			catch (InsufficientPrivilegesException_Exception e)
			{
				itsLogger.error("Hanging protocol cannot be saved due to insufficient privileges.",e);
				SynthDialog.showMessageDialogInEventThread("Unable to create protocol due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			catch (HangingProtocolSizeLimitExceededException_Exception e)
			{
				itsLogger.error("Hanging protocol cannot be saved due to its large size.",e);
				SynthDialog.showMessageDialogInEventThread("Unable to save Hanging Protocol due to its large size.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			catch (Exception e)
			{
				itsLogger.error("Hanging protocol cannot be saved.",e);
				SynthDialog.showMessageDialogInEventThread("Unable to save Hanging Protocol.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// The protocol is already stored at this point, so a failed subscription keeps the
			// dialog open although the save itself succeeded.
			if (aProtocol != null && aProtocol.getCreatedBy().equals(aProtocol.getLastModifiedBy()))
			{
				try
				{
					itsHPServiceClient.subscribeHangingProtocol(aProtocol.getId());
				}
				catch (InsufficientPrivilegesException_Exception e)
				{
					itsLogger.error("Unable to subscribe to hanging protocol due to insufficient privileges.",e);
					SynthDialog.showMessageDialogInEventThread("Unable to subscribe to hanging protocol due to insufficient privileges.", "Error", JOptionPane.ERROR_MESSAGE);
					return false;

				}
				catch (Exception e)
				{
					itsLogger.error("Unable to subscribe to hanging protocol.",e);
					SynthDialog.showMessageDialogInEventThread("Unable to subscribe to hanging protocol.", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

			if (itsHangingProtocolUpdateListener != null) itsHangingProtocolUpdateListener.hangingProtocolsUpdated();
			if (itsStudyWindow != null)
			{
				try
				{
					// A reload failure is only reported; the save still counts as successful.
					itsStudyWindow.getStudyManager().reloadHangingProtocols(true);
				}
				catch (Exception e)
				{
					itsLogger.error("Unable to reload hanging protocols for an opened study.",e);
					SynthDialog.showMessageDialogInEventThread("Unable to reload hanging protocols for an opened study.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			return true;
		}
		else
		{
			SynthDialog.showMessageDialogInEventThread("Please define at least one presentation step in this Hanging Protocol", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Method for validation of input.
	 * @return true if input is valid, false if not.
	 */

	private boolean validateInput()
	{
		StringBuffer aBuffer = new StringBuffer(); 
		// The name should not be empty.
		if(itsNameTextField.getText() == null || itsNameTextField.getText().trim().isEmpty())
		{
			SynthDialog.showMessageDialogInEventThread("Please enter name of the Hanging Protocol", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The name should start with one the letter, digit or '_'
		if (!Pattern.matches("((\\p{IsLatin})|(\\w)).*", itsNameTextField.getText()))
		{
			SynthDialog.showMessageDialogInEventThread("Please enter name of the Hanging Protocol,\n" +
					"which starts with a word character (a letter, a digit, or _).", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(!validateRegExp(aBuffer))
		{
			// The message shows whatever was appended to the buffer by the first failing check.
			SynthDialog.showMessageDialogInEventThread("Please correct this regular expression: " + aBuffer, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	private boolean validateRegExp(StringBuffer theBuffer)
	{
		// Test matching criteria.
		for (MatchingCriterionPanel aMcPanel : itsCriteriaPanel.getPanels())
		{
			MatchingCriterion aMatchingCriterion = aMcPanel.getMatchingCriterion();
			if (Operation.REGULAR_EXPRESSION.equals(aMatchingCriterion.getOperation()))
			{
				String anExpr = aMatchingCriterion.getValue1();
				try
				{
					// Test the regular expression.
					Pattern.compile(anExpr);
				}
				catch (PatternSyntaxException anException)
				{
					theBuffer.append(anExpr);
					return false;
				}
			}
		}

		// Test comparison studies.
		for (ComparisonStudyPanel cPanel : itsComparisonStudiesSelectPanel.getPanels())
		{
			try
			{
				cPanel.testRegularExpressionMatchingCriteria(theBuffer);
			}
			catch (PatternSyntaxException anException)
			{
				return false;
			}
		}

		try
		{
			getStudyPresentationPanel().testRegularExpressionMatchingCriteria(theBuffer);
		}
		catch (PatternSyntaxException anException)
		{
			return false;
		}

		return true;
	}

	/**
	 * Method that tells if the hanging protocol was changed.
	 * @return true if some changes were made in the hanging protocol.
	 */
	private boolean isChanged()
	{
		// A new protocol always counts as changed, so closing a create dialog always asks before
		// discarding.
		if(itsProtocol == null) return true;
		// Name and description are compared untrimmed, so an added trailing space counts as a
		// change.
		return !itsProtocol.getName().equals(itsNameTextField.getText())
				|| !itsProtocol.getDescription().equals(itsDescriptionTextField.getText())
				|| ((itsProtocol.getLevel().intValue() == HangingProtocolLevel.GLOBAL.getLevel()) != itsPublishCheckbox.isSelected())
				|| isMatchingCriteriaChanged()
				|| isComparisonStudiesChanged()
				|| itsPresentationPanel.isPresentationStepsChanged();
	}

	/**
	 * Method which check if changes to HP should be saved or discarded.
	 * @return if user confirmed or not to save the hanging protocol.
	 */
	private boolean confirmChanges()
	{
		if (!isChanged())
		{
			LookAndFeelManager.setSynthLookAndFeel();
			if (JOptionPane.showConfirmDialog(this,"The Hanging Protocol was not modified.\nDo you want to save it?", "Confirm",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
			{
				return false;
			}
		}
		return true;
	}

	private void populateProtocol(HangingProtocolPresentation thePresentation)
	{
		itsNameTextField.setText(itsProtocol.getName());
		itsDescriptionTextField.setText(itsProtocol.getDescription());
		// The checkbox is set even when it was never added to the header, so a user without
		// publish privileges who saves a GLOBAL protocol keeps it GLOBAL.
		if (itsProtocol.getLevel().intValue() == HangingProtocolLevel.GLOBAL.getLevel())
			itsPublishCheckbox.setSelected(true);

		// Add matching criterion.
		HangingProtocolMatchingCriteria hpmc = itsProtocol.getMatchingCriteria();
		if (hpmc != null && hpmc.getMatchingCriteria() != null)
		{
			for (MatchingCriterion mc : hpmc.getMatchingCriteria())
			{
				// valueOf needs the service enum's value() string to be exactly a MatchingCriteria
				// constant name; any other string throws IllegalArgumentException and stops
				// populating.
				MatchingCriteria.Field aField = mc.getField() == null ? null : MatchingCriteria.Field.valueOf(mc.getField().value());
				MatchingCriteria.Operation anOp = mc.getOperation() == null ? null : MatchingCriteria.Operation.valueOf(mc.getOperation().value());

				addMatchingCriterion(aField, anOp, mc.getValue1(), mc.getValue2(), mc.getRuleName());
			}
		}

		// Add comparison studies.
		if (hpmc != null && hpmc.getComparisonStudies() != null)
		{
			int comparisonStudyIndex = 0;
			for (ComparisonStudy cs : hpmc.getComparisonStudies())
			{
				Study study = null;
				// Comparison study i is paired by position with the i-th stored study instance
				// UID; when the list is shorter or missing, the panel gets a null study.
				if(itsProtocol.getComparisonStudyInstanceUids() != null && itsProtocol.getComparisonStudyInstanceUids().size() > comparisonStudyIndex)
				{
					study = itsStudyWindow.getStudyManager().getStudy(itsProtocol.getComparisonStudyInstanceUids().get(comparisonStudyIndex));
				}
				addComparisonStudy(cs, study);
				comparisonStudyIndex++;
			}
		}

		// Add empty comparison panel if HP has no comparison studies
		if (itsComparisonStudiesSelectPanel.getPanels().size() == 0)
		{
			addComparisonStudy(null);
			itsComparisonStudiesPanel.setExpanded(false);
		}
		else
		{
			itsComparisonStudiesPanel.setExpanded(true);
		}

		if(thePresentation != null)
		{
			int stepIndex = 0;
			for(PresentationStep step : thePresentation.getSteps())
			{
				for( StudyPanel studyPanel : step.getAllPanels())
				{
					HangingProtocolManager.setSeriesData(thePresentation, itsStudyWindow.getStudyManager(), stepIndex);

				}
				stepIndex++;
			}
		}	
		// Create the presentation.
		HangingProtocolManager.set2DWindowLevelMenuItems(null);
		if (itsProtocol.getStepsBlob() != null)
		{
			HangingProtocolPresentation hpp = HangingProtocolManager.createPresentation(itsProtocol.getStepsBlob(), thePresentation);

			// When a presentation was passed in, its steps are shown instead of those parsed from
			// the blob, but only if the blob parsed to a presentation with steps.
			if (hpp != null && hpp.getSteps() != null)
			{
				HangingProtocolPresentation aPresentation = thePresentation != null ? thePresentation : hpp;

				// Add presentation steps.
				for (PresentationStep step : aPresentation.getSteps())
				{
					getStudyPresentationPanel().addOrCopyPresentationStep(step);	
				}
				getStudyPresentationPanel().setTabbedPaneIndex(0);
			}
		}
	}

	private void getBodyParts()
	{
		try
		{
			itsBodyParts = new HashSet<String>();
			// A null result leaves the set empty; on an exception the error is shown but the
			// dialog still opens.
			Set<BodyPart> bodyParts = itsAbpServiceClient.getAllBodyParts();
			if (bodyParts != null)
			{
				for (BodyPart bp : bodyParts)
				{
					itsBodyParts.add(bp.getName());
				}
			}
		}
		catch(Exception e)
		{
			itsLogger.error("Unable to retrieve ABP list from the server." ,e);
			SynthDialog.showMessageDialogInEventThread("Unable to retrieve ABP list from the server.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Check whether this hanging protocol is mammo only and primary study criteria selection
	 * @return true if a primary study criterion equals or contains "MG".
	 */
	private boolean isMgPrimaryStudyCriteria()
	{
		HangingProtocolMatchingCriteria hpmc = itsProtocol.getMatchingCriteria();
		if (hpmc != null && hpmc.getMatchingCriteria() != null)
		{
			for (MatchingCriterion mc: hpmc.getMatchingCriteria())
			{
				// Any criterion counts, whatever its field: value "MG" in any case with EQUALS or
				// CONTAINS; a regular expression such as "MG|CR" does not.
				if ("MG".equalsIgnoreCase(mc.getValue1()) && (Operation.EQUALS.equals(mc.getOperation()) || Operation.CONTAINS.equals(mc.getOperation())))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check whether the matching criteria for the hanging protocol was changed.
	 * @return boolean to reflect the if the criteria was changed or not
	 */
	private boolean isMatchingCriteriaChanged()
	{
		if (itsProtocol != null && itsProtocol.getMatchingCriteria() != null && itsProtocol.getMatchingCriteria().getMatchingCriteria() != null)
		{
			if (itsCriteriaPanel.getPanels().size() != itsProtocol.getMatchingCriteria().getMatchingCriteria().size())
				return true;

			for (int i = 0; i < itsCriteriaPanel.getPanels().size(); i++)
			{
				MatchingCriterion protocolMc = itsProtocol.getMatchingCriteria().getMatchingCriteria().get(i);
				MatchingCriterion dialogMc = itsCriteriaPanel.getPanels().get(i).getMatchingCriterion();

				// If there was not a matching criterion in the presentation
				if (protocolMc == null)
					return true;	

				// Both sides are copied into fresh objects holding only field, operation, both
				// values and rule name, so equals() compares just these; reordering criteria also
				// counts as a change.
				MatchingCriterion mc1 = new MatchingCriterion();
				Field aField1 = protocolMc.getField() == null ? null : Field.fromValue(protocolMc.getField().toString());
				Operation anOp1 = protocolMc.getOperation() == null ? null : Operation.fromValue(protocolMc.getOperation().toString());
				mc1.setField(aField1);
				mc1.setOperation(anOp1);
				mc1.setValue1(protocolMc.getValue1());
				mc1.setValue2(protocolMc.getValue2());
				mc1.setRuleName(protocolMc.getRuleName());

				MatchingCriterion mc2 = new MatchingCriterion();
				Field aField2 = dialogMc.getField() == null ? null : Field.fromValue(dialogMc.getField().toString());
				Operation anOp2 = dialogMc.getOperation() == null ? null : Operation.fromValue(dialogMc.getOperation().toString());
				mc2.setField(aField2);
				mc2.setOperation(anOp2);
				mc2.setValue1(dialogMc.getValue1());
				mc2.setValue2(dialogMc.getValue2());
				mc2.setRuleName(dialogMc.getRuleName());

				//compare
				if(! mc1.equals(mc2))
					return true;
			}	
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Check whether the comparison studies for the hanging protocol was changed.
	 * @return boolean to reflect the if the comparison was changed or not
	 */
	private boolean isComparisonStudiesChanged()
	{
		if (itsProtocol != null && itsProtocol.getMatchingCriteria() != null && itsProtocol.getMatchingCriteria().getComparisonStudies() != null)
		{
			// Initially Comparison Study panel is displayed even if none defined
			if (itsProtocol.getMatchingCriteria().getComparisonStudies().size() == 0)
			{
				// If there is one Comparison Study panel and that no settings defined in it (.no criterion)
				if (itsComparisonStudiesSelectPanel.getPanels().size() == 1
						&& itsComparisonStudiesSelectPanel.getPanels().get(0).getComparisonStudy() != null
						&& itsComparisonStudiesSelectPanel.getPanels().get(0).getComparisonStudy().getMatchingCriteria() != null
						&& itsComparisonStudiesSelectPanel.getPanels().get(0).getComparisonStudy().getMatchingCriteria().size() == 0
						)
				{
					return false;
				}
			}

			if (itsComparisonStudiesSelectPanel.getPanels().size() != itsProtocol.getMatchingCriteria().getComparisonStudies().size())
			{
				return true;
			}
			// Comparison studies are compared by position, so reordering them counts as a change.
			for (int i = 0; i < itsComparisonStudiesSelectPanel.getPanels().size(); i++)
			{
				ComparisonStudy protocolCs = itsProtocol.getMatchingCriteria().getComparisonStudies().get(i);
				ComparisonStudy dialogCs = itsComparisonStudiesSelectPanel.getPanels().get(i).getComparisonStudy();
				
				// Copy only the matching criteria of both comparison studies for the comparison
				ComparisonStudy cs1 = new ComparisonStudy();
				List<MatchingCriterion> mcList = protocolCs.getMatchingCriteria();
				cs1.getMatchingCriteria().addAll(mcList);
				
				ComparisonStudy cs2 = new ComparisonStudy();
				mcList = dialogCs.getMatchingCriteria();
				cs2.getMatchingCriteria().addAll(mcList);

				//compare
				if (!((cs1.getMatchingCriteria() == null && cs2.getMatchingCriteria() == null) || Objects.equals(cs1, cs2)))
				{
					if ((cs1.getMatchingCriteria() == null && cs2.getMatchingCriteria() != null)
							|| (cs1.getMatchingCriteria() != null && cs2.getMatchingCriteria() == null))
					{
						return true;
					}
					else {
						if (cs1.getMatchingCriteria().size() != cs2.getMatchingCriteria().size())
						{
							return true;
						}
						// Compare settings defined in the panel
						else
						{
							for (int idx=0; idx<cs1.getMatchingCriteria().size(); idx++)
							{
								MatchingCriterion mc1 = cs1.getMatchingCriteria().get(idx);
								MatchingCriterion mc2 = cs2.getMatchingCriteria().get(idx);
								if ((mc1 != null || mc2 != null) && (mc1 == null || !mc1.equals(mc2)))
								{
									return true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Method that checks if all intended comparison studies are defined.
	 * @return true if comparison studies check succeeded.
	 */
	private boolean comparisonStudiesCheck()
	{
		// Get Comparison Studies found in the steps
		Map<Integer, String> comparisonStudies = new HashMap<Integer, String>();
		List<PresentationStep> steps  = itsPresentationPanel.getPresentationSteps();
		if (steps != null)
		{
			for (PresentationStep aStep: steps)
			{
				// Key 0 is the primary study and keys 1..n are comparison study indices mapped to
				// study UIDs; a later step overwrites an earlier one for the same key.
				comparisonStudies.putAll(aStep.getComparisonStudiesMap());
			}
		}

		// Primary Study should be in viewports
		if (!comparisonStudies.containsKey(0))
		{
			LookAndFeelManager.setSynthLookAndFeel();
			if (JOptionPane.showConfirmDialog(this,"Could not find viewports with the primary study.\nDo you want to save this hanging protocol?", "Warning",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
			{
				return false;
			}
		}

		// Number of comparison studies defined
		int definedComparisonStudies = 0;
		if (itsComparisonStudiesSelectPanel.getPanels() != null && itsComparisonStudiesSelectPanel.getPanels().size() > 0)
		{
			definedComparisonStudies = itsComparisonStudiesSelectPanel.getPanels().size();

			// Special processing of empty Comparison Studies panel
			if (definedComparisonStudies == 1)
			{
				// Only empty Comparison Studies panel
				ComparisonStudy cs = itsComparisonStudiesSelectPanel.getPanels().get(0).getComparisonStudy();
				// A single panel counts as undefined when it has no criteria, or one criterion
				// with both values null and no rule name, i.e. the untouched placeholder.
				if (cs == null 
						|| cs.getMatchingCriteria() == null
						|| cs.getMatchingCriteria().size() == 0
						|| (cs.getMatchingCriteria().size() == 1 
						&& cs.getMatchingCriteria().get(0).getValue1() == null
						&& cs.getMatchingCriteria().get(0).getValue2() == null
						&& StringUtils.isNullOrEmpty(cs.getMatchingCriteria().get(0).getRuleName()))
						)
				{
					definedComparisonStudies = 0;
				}
			}

			// Confirm if there not displayed Comparison Studies
			if (definedComparisonStudies > 0)
			{
				// Indices start at 1 because index 0 is the primary study; each defined panel not
				// shown in any step needs a separate confirmation.
				for (int comparisonStudyIndex=1; comparisonStudyIndex <= itsComparisonStudiesSelectPanel.getPanels().size(); comparisonStudyIndex++)
				{
					if (!comparisonStudies.containsKey(comparisonStudyIndex))
					{
						LookAndFeelManager.setSynthLookAndFeel();
						if (JOptionPane.showConfirmDialog(this,"Comparison study " + comparisonStudyIndex  + " is not displayed in any viewport.\nDo you want to save this hanging protocol?", "Warning",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
						{
							return false;
						}
					}
				}
			}
		}

		// Confirm if intended undefined Comparison Studies
		boolean isReviewNeeded = false;
		for (Integer comparisonStudyIndex: comparisonStudies.keySet())
		{
			// Primary study is handled above
			if (comparisonStudyIndex != 0 && (comparisonStudyIndex > definedComparisonStudies))
			{
				LookAndFeelManager.setSynthLookAndFeel();
				if (JOptionPane.showConfirmDialog(this,"Comparison study " + comparisonStudyIndex + " is not defined.\nDo you want to define it?", "Confirmation",JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
				{
					String studyInstanceUid = comparisonStudies.get(comparisonStudyIndex);
					Study comparisonStudy = null;
					if (studyInstanceUid != null)
					{
						comparisonStudy = itsStudyWindow.getStudyManager().getStudy(studyInstanceUid);
					}
					// Special processing of empty Comparison Studies panel
					if (!isReviewNeeded && definedComparisonStudies == 0 && itsComparisonStudiesSelectPanel.getPanels() != null && itsComparisonStudiesSelectPanel.getPanels().size() == 1)
					{
						removeComparisonStudy(itsComparisonStudiesSelectPanel.getPanels().get(0));
					}
					addComparisonStudy(comparisonStudy);
					isReviewNeeded = true;
				}
			}
		}

		// Returning false after adding panels keeps the dialog open so the new comparison studies
		// can be filled in before saving again.
		if (isReviewNeeded)
		{
			return false;
		}

		return true;
	}


	@Override
	public void componentHidden(ComponentEvent theEvent) 
	{
		// Nothing to do.
	}

	@Override
	public void componentMoved(ComponentEvent theEvent)
	{
		// Nothing to do.
	}

	@Override
	public void componentResized(ComponentEvent theEvent)
	{
		saveWindowBounds();
	}

	@Override
	public void componentShown(ComponentEvent theEvent)
	{
		// Nothing to do.
	}

	/**
	 * Method to close the dialog if changed asking if confirm to discard changes.
	 */
	private void closeDialog()
	{
		if (!isChanged())
		{
			dismissDialog();
		}
		else
		{
			LookAndFeelManager.setSynthLookAndFeel();
			if (JOptionPane.showConfirmDialog(this, "The Hanging Protocol was modified.\nDo you want to discard changes?", "Confirm",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
			{
				dismissDialog();
			}
		}
	}

	/**
	 * Dispose the dialog.
	 */
	private void dismissDialog()
	{
		// If the HP was used as Preview, reload the original hanging protocol as selcted
		try 
		{
			// A failed preview reload is only logged; the dialog is still disposed.
			if (getStudyPresentationPanel().isPreviewUsed())
			{
				reloadHangingProtocol();
			}
		} 
		catch (Exception e) 
		{
			itsLogger.error("Error occured during HP reload.", e);
		}

		itsHangingProtocolUpdateListener = null;
		// Clearing the singleton makes the next showDialog build a fresh dialog instead of reusing
		// this one.
		itsInstance = null;
		dispose();
	}

	/**
	 * Reload the original Hanging Protocol when Save Hanging Protocol Window is closed.
	 */
	private void reloadHangingProtocol() throws Exception
	{
		if (itsProtocol != null && itsOriginalSelectedStep != -1 && itsStudyWindow != null && itsStudyWindow.getStudyWindowManager()!= null && itsStudyWindow.getStudyManager() != null)
		{
			List<HangingProtocolSummary> hpSummaries = itsStudyWindow.getStudyManager().getHangingProtocols();
			if (hpSummaries != null)
			{
				for (HangingProtocolSummary hpSummary: hpSummaries)
				{
					if (hpSummary.getId().equals(itsProtocol.getId()))
					{
						HangingProtocol aProtocol;
						aProtocol = itsExamServiceClient.getHangingProtocol(hpSummary, 
								TorvodorApplicationDirectoryLocator.getHangingProtocolsCachePathFile().getAbsolutePath());
						UseHangingProtocol aUseProtocol = new UseHangingProtocol(aProtocol, itsStudyWindow.getStudyWindowManager());
						aUseProtocol.useHangingProtocol();
						aUseProtocol.useAbsoluteHangingProtocolStep(itsOriginalSelectedStep);
						return;
					}
				}
			}
			itsStudyWindow.getStudyManager().reloadHangingProtocols(true);
		}
	}


	@Override
	public void notifyScrollPosition(DragSourceDragEvent theDragSourceDragEvent)
	{
		try
		{

			// Scrolling only happens while a horizontal scroll bar is showing.
			if(!itsScrollDataPane.getHorizontalScrollBar().isShowing())
				return;

			Point aCursorLocation = theDragSourceDragEvent.getLocation();
			JViewport aViewPort = itsScrollDataPane.getViewport();

			if (aViewPort != null)
			{
				Point aViewPosition = aViewPort.getViewPosition();
				int aViewWidth = aViewPort.getExtentSize().width;

				if (itsPreviousLocation != 0)
				{
					// if the mouse pointer is being moved towards right direction
					if (aCursorLocation.x > itsPreviousLocation)
					{
						// Moves 20 pixels per drag event, capped at tabbed width minus view width;
						// e.g. view 500 and tabbed pane 800 allow at most 300, so x = 100 moves to
						// 120.
						aViewPort.setViewPosition(
								new Point(
										Math.min(aViewPosition.x + 20, itsPresentationPanel.getTabbedPaneWidth() - aViewWidth),
										aViewPosition.y
										)
								);
					}
					// if the mouse pointer or dragged object is stationary or at the maximum location defined above
					else if (aCursorLocation.x == itsPreviousLocation)
					{
						// A stationary cursor resets the reference, so the next event only records
						// a position and does not scroll.
						itsPreviousLocation = 0;
					}
					// if the mouse pointer is being moved towards left direction
					else if (aCursorLocation.x < itsPreviousLocation)
					{
						// Moves 20 pixels left per event and never past 0.
						aViewPort.setViewPosition(
								new Point(
										Math.max(aViewPosition.x - 20, 0),
										aViewPosition.y
										)
								);
					}
				}
				// A cursor at exactly x = 0 stores 0, which the next event treats as having no
				// reference.
				itsPreviousLocation = aCursorLocation.x;
			}

		}
		catch(Exception theException)
		{
			itsLogger.error("Exception while performing the Horizontal Sroll Pane Scrolling " +
					"function during DnD of HP Steps", theException);
		}
	}
}
