package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryPanel;
import com.torvodor.viewer.synth.documentviewer.ResizeListener;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.synth.ui.model.StudyStatusTableDataModel;
import com.torvodor.viewer.synth.ui.model.WorkflowStatusTableDataModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * CustomCommentHistoryPanel to give option for user to enter notes and comments related to the status
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class CustomCommentHistoryPanel extends DataPanel {

	private static final long							serialVersionUID				= 6181949670660357187L;

	private JCheckBox										itsPublishCheckbox;

	private JLabel											itsCommentorLabel;

	private JComboBox										itsCommentorComboBox;

	private RoundedTextArea								itsCommentTextArea;

	private JLabel											itsCommentsLabel;

	private Vector<String>								itsStandardComments;

	private Vector<String>								itsCommentorList;

	private JSeparator									itsCommentHistorySeparator;

	private CommentHistoryPanel						itsCommentHistoryPanel;

	private String											itsServerURL					= null;

	private String											itsPatientID					= null;

	private String											itsPtIdIssuer					= null;

	private String											itsAccessionNumber			= null;

	private String											itsWorkFlowType				= null;

	private static final String						PUBLISH_ON_ERROR_FLAG		= "E";

	public static final String							PUBLISH_OFF_ERROR_FLAG		= "C";

	private String											itsStudyInstanceUID			= null;

	private JComboBox										itsStandardCommentsCombo;

	private static final String					DEFAULT_STANDARD_COMMENT	= "Use Standard Comment";

	private String											itsLoginUser					= null;

	private JLabel											itsWarningtLabel;

	private static final Logger						itsLogger						= Logger.getLogger(CustomCommentHistoryPanel.class);

	private AbstractTableModel							itsAbstractTableModel		= null;

	public static final String					VOICE_CLIP_COMMENT	= "Merge Pacs Voice Clip Comment";

	/**
	 * This constructor creates the Comment panel with the details that needed to retrieve the existing Comment.
	 * 
	 * @param theServerURL the server URL
	 * @param thePatientID the patient ID
	 * @param thePtIdIssuer the Patient Id Issuer
	 * @param theAccessionNumber the Accession number
	 * @param theStudyInstanceUID the Study instance UID
	 * @param theWorkFlowType the Work FLow Type
	 * @param theWorkflowStatusTableDataModel the workflow status table
	 */
	public CustomCommentHistoryPanel(String theServerURL, String thePatientID, String thePtIdIssuer, String theAccessionNumber,
			String theStudyInstanceUID, String theWorkFlowType, AbstractTableModel theWorkflowStatusTableDataModel) {
		// The defaults are a visible Publish checkbox and no voice-clip or resize listener.
		this(theServerURL, thePatientID, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID, theWorkFlowType,
				theWorkflowStatusTableDataModel, true, null, null);

	}

	/**
	 * This constructor creates the Comment panel with the details that needed to retrieve the existing Comment.
	 * 
	 * @param theServerURL the server URL
	 * @param thePatientID the patient ID
	 * @param thePtIdIssuer the Patient Id Issuer
	 * @param theAccessionNumber the Accession number
	 * @param theStudyInstanceUID the Study instance UID
	 * @param theWorkFlowType the Work FLow Type
	 * @param theWorkflowStatusTableDataModel the workflow status table
	 * @param isToVisible the Publish checkbox will be visible or invisible
	 */
	public CustomCommentHistoryPanel(String theServerURL, String thePatientID, String thePtIdIssuer, String theAccessionNumber,
			String theStudyInstanceUID, String theWorkFlowType, AbstractTableModel theWorkflowStatusTableDataModel, boolean isToVisible,
			ResizeListener theResizeListener) {
		this(theServerURL, thePatientID, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID, theWorkFlowType,
				theWorkflowStatusTableDataModel, isToVisible, null, theResizeListener);

	}

	/**
	 * This constructor creates the Comment panel with the details that needed to retrieve the existing Comment.
	 * 
	 * @param theServerURL the server URL
	 * @param thePatientID the patient ID
	 * @param thePtIdIssuer the Patient Id Issuer
	 * @param theAccessionNumber the Accession number
	 * @param theStudyInstanceUID the Study instance UID
	 * @param theWorkFlowType the Work FLow Type
	 * @param theWorkflowStatusTableDataModel the workflow status table
	 * @param isToVisible the Publish checkbox will be visible or invisible
	 */
	public CustomCommentHistoryPanel(String theServerURL, String thePatientID, String thePtIdIssuer, String theAccessionNumber,
			String theStudyInstanceUID, String theWorkFlowType, AbstractTableModel theWorkflowStatusTableDataModel, boolean isToVisible,
			CommentHistoryPanel.VoiceClipListener theListener, ResizeListener theResizeListener) {
		itsServerURL = theServerURL;
		itsPatientID = thePatientID;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsWorkFlowType = theWorkFlowType;
		itsCommentorList = new Vector<String>();
		itsStandardComments = new Vector<String>();
		itsAbstractTableModel = theWorkflowStatusTableDataModel;
		// This must run before initUI, because setCommenterComboDefault uses itsLoginUser to
		// choose the preselected commenter.
		loadCurrentUser();
		// Both lists must be filled before initUI builds the combo boxes from them. The commenter
		// list holds formatted display names, not logins.
		itsCommentorList.addAll(getCommentorsFromServer(theServerURL));
		itsStandardComments.addAll(getStandardCommentsFromServer(theServerURL));
		initUI(isToVisible, theListener, theResizeListener);
	}

	private void loadCurrentUser() {
		// Only failures from getCurrentUser are caught. If it fails or returns null, itsLoginUser
		// stays null.
		AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(itsServerURL);
		try {
			User aUser = aClient.getCurrentUser();

			if (aUser != null) {
				itsLoginUser = aUser.getLogin();
			}

		} catch (Exception theException) {
			itsLogger.error("Exception caught while getting the User List", theException);
		}
	}

	/**
	 * Initialize the GUI components
	 * 
	 * @param isToVisible if true Publish checkbox will be visible
	 */
	private void initUI(boolean isToVisible, CommentHistoryPanel.VoiceClipListener theVoiceClipListener, ResizeListener theResizeListener) {
		GridBagLayout itsPanelLayout = new GridBagLayout();
		// Only the last row and the last column have weight, so only they take extra space when
		// the panel grows.
		itsPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
		// These are minimum sizes; the 70-pixel fourth row holds the comment text area.
		itsPanelLayout.rowHeights = new int[] { 20, 20, 20, 70, 20, 20 };
		itsPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
		itsPanelLayout.columnWidths = new int[] { 7, 7, 108, 7 };
		this.setLayout(itsPanelLayout);
		itsCommentorLabel = WidgetFactory.getInstance().getJLabel();
		this.add(itsCommentorLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
				new Insets(5, 10, 5, 10), 0, 0));
		itsCommentorLabel.setText("Commenter :");
		itsCommentorComboBox = new JComboBox();
		ComboBoxModel itsCommentorComboModel = new DefaultComboBoxModel(itsCommentorList);
		itsCommentorComboBox.setModel(itsCommentorComboModel);
		// This must come after setModel, and it overrides the first-item selection the model makes
		// by default.
		setCommenterComboDefault();
		this.add(itsCommentorComboBox, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 0, 0));

		itsStandardCommentsCombo = new JComboBox(itsStandardComments);
		itsStandardCommentsCombo.setPreferredSize(new Dimension(100, 22));
		itsStandardCommentsCombo.setRenderer(new MultiLineListRenderer((int) itsStandardCommentsCombo.getPreferredSize().getWidth()));
		// A non-editable JComboBox ignores setSelectedItem for a value not in its list. Being
		// editable for a moment lets the placeholder show without adding it as a choice.
		itsStandardCommentsCombo.setEditable(true);
		itsStandardCommentsCombo.setSelectedItem(DEFAULT_STANDARD_COMMENT);
		itsStandardCommentsCombo.setEditable(false);
		this.add(itsStandardCommentsCombo, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
		itsStandardCommentsCombo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent theEvent) {

				if (theEvent.getStateChange() == ItemEvent.SELECTED) {
					String aSelectedComment = (String) itsStandardCommentsCombo.getSelectedItem();
					// Picking the placeholder leaves the typed text alone; any real template
					// replaces the whole text.
					if (!aSelectedComment.equals(DEFAULT_STANDARD_COMMENT)) {
						itsCommentTextArea.setText(aSelectedComment);
					}
				}
			}

		});

		itsPublishCheckbox = WidgetFactory.getInstance().getJCheckBox("");
		this.add(itsPublishCheckbox, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 0, 0));
		// The checkbox starts selected even when hidden, so a hidden checkbox still saves with
		// PUBLISH_ON_ERROR_FLAG.
		itsPublishCheckbox.setSelected(true);
		itsPublishCheckbox.setText("Publish");
		itsPublishCheckbox.setVisible(isToVisible);
		itsCommentsLabel = WidgetFactory.getInstance().getJLabel();
		this.add(itsCommentsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NORTHEAST,
				new Insets(5, 10, 5, 10), 0, 0));
		itsCommentsLabel.setText("Comments :");
		itsCommentTextArea = new RoundedTextArea(3, 0);

		itsCommentTextArea.setLineWrap(true);
		itsCommentTextArea.setWrapStyleWord(true);
		itsCommentTextArea.setText("");
		JScrollPane jScrollPane = new JScrollPane();
		jScrollPane.setViewportView(itsCommentTextArea);
		jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.add(jScrollPane, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10,
				5, 10), 0, 0));

		// The warning row is laid out from the start but stays hidden until setWarningMessage or
		// setVisibleWarningMessage(true) shows it.
		itsWarningtLabel = new JLabel(getWarningMessage("Please add comment"));
		itsWarningtLabel.setVisible(false);
		this.add(itsWarningtLabel, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 0, 0));

		itsCommentHistorySeparator = new JSeparator();
		this.add(itsCommentHistorySeparator, new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 10), 0, 0));

		CommentHistoryPanel.Listener aListener = new CommentHistoryPanel.Listener() {
			@Override
			public void commentCountChanged(int theCount) {
				// The title and expanded state follow every change in the comment count.
				setCommentHistoryTitle();
			}
		};

		itsCommentHistoryPanel = new CommentHistoryPanel(aListener, itsServerURL, itsPatientID, itsPtIdIssuer, itsStudyInstanceUID,
				itsAccessionNumber, true, "COMMENT: ", true, theVoiceClipListener, theResizeListener, false);
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the history panel spans the
		// rest of its row.
		this.add(itsCommentHistoryPanel, new GridBagConstraints(0, 6, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 5, 10), 0, 0));
	}

	private void setCommenterComboDefault() {
		if (itsCommentorList != null) {
			String aCurrentLoginUser = UserDetailsManager.getInstance().getFormattedDisplayName(itsLoginUser);
			// The list holds display names, so the login must be formatted the same way to match.
			// With no match, the first entry is chosen; an empty list selects nothing.
			if (itsCommentorList.contains(aCurrentLoginUser)) {
				itsCommentorComboBox.setSelectedItem(aCurrentLoginUser);
			} else if (itsCommentorList.size() > 0) {
				itsCommentorComboBox.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Return List of Comment Template from server
	 * 
	 * @param theServerURL the server URL
	 * @return List of Comment template
	 */
	private List<String> getStandardCommentsFromServer(String theServerURL) {
		List<String> aCommentTemplateList = new ArrayList<String>();
		try {

			List<String> aList = WebServiceClientCache.getInstance().getStudyCommentServiceClient(theServerURL)
					.getCommentTemplates(itsWorkFlowType);
			// A null or empty reply, or an exception, gives an empty list, so the combo box shows
			// only the placeholder.
			if ((aList != null) && aList.size() > 0) {
				aCommentTemplateList.addAll(aList);
			}
		} catch (Exception theException) {
			itsLogger.error("Error while retrieve Comment from server : ", theException);
		}
		return aCommentTemplateList;
	}

	/**
	 * Return the List of commentor user name for the given login user's group
	 * 
	 * @param theServerURL the server URL
	 * @return the list of user name
	 */
	private List<String> getCommentorsFromServer(String theServerURL) {
		AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
		List<String> aCommentorsList = new ArrayList<String>();
		try {
			List<String> allUserLoginsFromSameGroup = aClient.getAllUserLoginsFromSameGroup();
			// If the call fails partway, the names gathered so far are still sorted and returned.
			// A failure before the loop gives an empty list.
			for (String aLoginUser : allUserLoginsFromSameGroup) {
				aCommentorsList.add(UserDetailsManager.getInstance().getFormattedDisplayName(aLoginUser));
			}
		} catch (Exception theException) {
			itsLogger.error("Exception caught while getting the User List", theException);
		}

		Collections.sort(aCommentorsList, String.CASE_INSENSITIVE_ORDER);
		return aCommentorsList;
	}

	/**
	 * Display the comments count in the history panel header
	 */
	private void setCommentHistoryTitle() {

		if (itsCommentHistoryPanel != null) {
			int aCommentHistoryCount = itsCommentHistoryPanel.getTableRowCount();
			// For example, 3 rows give "Comment History ( 3 )". The panel is expanded only when
			// the count is above zero.
			String theCommentHistoryTitle = "Comment History ( " + aCommentHistoryCount + " )";
			itsCommentHistoryPanel.setTitle(theCommentHistoryTitle);
			itsCommentHistoryPanel.setExpanded(aCommentHistoryCount > 0);
		}
	}

	/**
	 * This method will save the SharedComment with the details
	 * 
	 * @return false if the comment could not be saved
	 */
	public boolean saveSharedComment() {
		return saveSharedComment(null);
	}

	/**
	 * This method will save the SharedComment with the details
	 * 
	 * @param theSOPInstanceUID the SOP instance UID of the voice clip, or null
	 * @return false if the comment could not be saved
	 */
	public boolean saveSharedComment(String theSOPInstanceUID) {
		// The checkbox is read even when hidden, so its selected state, true by default, decides
		// the flag.
		String anErrorFlag = itsPublishCheckbox.isSelected() ? PUBLISH_ON_ERROR_FLAG : PUBLISH_OFF_ERROR_FLAG;

		// The combo box shows display names; this maps the selection back to a login name for
		// storage.
		String aCommenter = UserDetailsManager.getInstance().getLoginNameBasedonDisplayName((String) itsCommentorComboBox.getSelectedItem());

		SharedComment aSharedComment = new SharedComment();
		// One timestamp is used for both the comment date and the user date-time, so the two
		// always match.
		XMLGregorianCalendar anXMLGregorianCalendar = WebServiceClientUtils.convertToXMLGregorianCalendar(new Date());

		aSharedComment.setCommentDate(anXMLGregorianCalendar);
		aSharedComment.setUserDatetime(anXMLGregorianCalendar);
		aSharedComment.setStudyInstanceUid(itsStudyInstanceUID);
		aSharedComment.setPatientId(itsPatientID);
		aSharedComment.setPtIdIssuer(itsPtIdIssuer);
		aSharedComment.setAccessionNumber(itsAccessionNumber);
		aSharedComment.setCommenter(aCommenter);
		aSharedComment.setErrorFlag(anErrorFlag);
		String aComment = itsCommentTextArea.getText();
		// A voice clip forces PUBLISH_OFF_ERROR_FLAG whatever the checkbox says. An empty text
		// becomes "Audio comment only", so clip comments are never saved empty.
		if (!StringUtils.isNullOrEmpty(theSOPInstanceUID)) {
			if (StringUtils.isNullOrEmpty(aComment)) {
				aComment = "Audio comment only";
			}
			aSharedComment.setSOPInstanceUID(theSOPInstanceUID);
			aSharedComment.setErrorFlag(PUBLISH_OFF_ERROR_FLAG);
		}
		aSharedComment.setCommentContent(aComment);
		aSharedComment.setCommenterUserId(null);
		aSharedComment.setCreatorUserId(null);
		aSharedComment.setWorkflowType(itsWorkFlowType);
		aSharedComment.setAttentionFlag(false);
		try {
			// A failed save is logged and returns false; nothing here clears the text area.
			WebServiceClientCache.getInstance().getStudyCommentServiceClient(ViewerApplication.getServerRootURL())
					.saveWorkFlowStatusForm(itsPatientID, itsPtIdIssuer, itsAccessionNumber, itsStudyInstanceUID, aSharedComment);
			return true;
		} catch (Exception theException) {
			itsLogger.error("Error while saving the SharedComment", theException);
			return false;
		}
	}

	/**
	 * Reloads the comment history, hides the warning and clears the force comment flag of the table model
	 */
	public void rePopulateStatusTableData() {
		try {
			// If repopulate throws, the steps after it are skipped, so the warning stays visible
			// and the force-comment flag stays set.
			itsCommentHistoryPanel.repopulate();
			itsWarningtLabel.setVisible(false);
			// Only these two model types carry a force-comment flag; any other model, or null, is
			// left unchanged.
			if (itsAbstractTableModel instanceof WorkflowStatusTableDataModel) {
				((WorkflowStatusTableDataModel) itsAbstractTableModel).setForceComment(false);
			} else if (itsAbstractTableModel instanceof StudyStatusTableDataModel) {
				((StudyStatusTableDataModel) itsAbstractTableModel).setForceComment(false);
			}

		} catch (Exception theException) {
			itsLogger.error("Error while saving Comment : ", theException);
		}
	}

	public void setVisibleWarningMessage(boolean isShow) {
		itsWarningtLabel.setVisible(isShow);
	}

	public void setWarningMessage(String theWarningMessage) {
		setVisibleWarningMessage(true);
		itsWarningtLabel.setText(getWarningMessage(theWarningMessage));
	}

	public void rePopulate() {
		itsCommentHistoryPanel.repopulate();
	}

	/**
	 * Reloads the comment history table with the given comment selected.
	 * 
	 * @param aSOPInstanceId the SOP instance Id of the comment to select
	 */
	public void repopulateDefaultSelect(String aSOPInstanceId) {
		itsCommentHistoryPanel.repopulateDefaultSelect(aSOPInstanceId);
	}

	/**
	 * @return true if comment pad is empty
	 */
	public boolean isCommentEmpty() {
		return StringUtils.isNullOrEmpty(itsCommentTextArea.getText());
	}

	private String getWarningMessage(String theWarningMessage) {
		String aWarningMessage = "<html> <b> <FONT COLOR=#FFFF00> <u> " + theWarningMessage + "</u> </FONT> </b> </html>";
		// The message is inserted into the HTML as given. When the ortho splash screen is enabled,
		// it is drawn in red instead of yellow.
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
			aWarningMessage = "<html> <b> <FONT COLOR=#FF0000> <u> " + theWarningMessage + " </u> </FONT> </b> </html>";
		}
		return aWarningMessage;
	}

	public void deleteVoiceClipComment() {
		itsCommentHistoryPanel.deleteVoiceClipComment();
	}

	public boolean isVoiceClipDialogEraseButtonEnabled() {
		return itsCommentHistoryPanel.getEraseButtonState();
	}
	
	public void setDeleteButtonState(boolean theState){
		itsCommentHistoryPanel.setDeleteButtonState(theState);
	}

	public CommentHistoryPanel getItsCommentHistoryPanel() {
		return itsCommentHistoryPanel;
	}

	/**
	 * Set the commenter value in comment panel
	 * 
	 * @param theCommenter
	 */
	public void setItsCommentorComboBox(String theCommenter) {
		// Matching is by exact display-name text. A null or empty name, or no match, leaves the
		// current selection unchanged.
		if (itsCommentorComboBox != null && !StringUtils.isNullOrEmpty(theCommenter)) {
			int aCommenterItemCount = itsCommentorComboBox.getItemCount();
			if (aCommenterItemCount > 0) {
				for (int i = 0; i < aCommenterItemCount; i++) {
					if (theCommenter.equals(itsCommentorComboBox.getItemAt(i).toString())) {
						itsCommentorComboBox.setSelectedIndex(i);
						return;
					}
				}
			}
		}
	}

	public void resetFields() {
		// The null check makes this a no-op before the UI exists. The standard-comment combo and
		// Publish checkbox keep their current state.
		if (itsCommentorComboBox != null) {
			setCommenterComboDefault();
			itsCommentTextArea.setText("");
		}
	}

	public int getSelectedRow() {
		return itsCommentHistoryPanel.getSelectedRow();
	}
}
