package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.model.CommentHistoryTableModel;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.VoiceClipDeletionLevel;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.ExpandButton;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.DeleteStudySeries;
import com.zennerel.dicom.manager.VoiceClipsInstance;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Logger;

/**
 * Expandable panel showing the comment history of an exam, loaded from the study comment service.
 *
 */
public class CommentHistoryPanel extends ExpandPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger itsLogger = Logger.getLogger(CommentHistoryPanel.class);

	private static final Color itsGrey = new Color(56, 56, 56);

	/**
	 * The same icon is used by both delete actions.
	 */
	static private ImageIcon itsDeleteIcon = ImageLoader.getImageIcon("clear.png");

	/**
	 * Listener interface for comment change events
	 */
	public interface Listener {
		/**
		 * Notifies the listener of changes in number of comments.
		 * 
		 * @param theCount
		 *            the new comment count
		 */
		public void commentCountChanged(int theCount);
	}
	/**
	 * Listener that handles playing, deleting and selecting voice clips of comments.
	 */
	public interface VoiceClipListener {

		public void playClipForSOPInstance(String sopInstanceUid);
		
		public void deleteVoiceClip(String sopInstanceUid, VoiceClipDeletionLevel deleteClip);
		public void updateButtons();
		public void changeSelection(int index);
	}

	private Listener itsListener;

	private String itsServerUrl;

	private String itsPatientId;

	private String itsPtIdIssuer;

	private String itsStudyInstanceUid;

	private String itsAccession;

	private boolean itsEnableDelete;

	private String itsErCommentPrefix;

	private boolean itsHighlightErComments;

	private String itsUserName;

	/** Determines if the user can delete all comments */
	private boolean itsUserCanDeleteAllComments;

	/** Determines if user can delete own comments */
	private boolean itsUserCanDeleteOwnComments;

	private CommentHistoryTable itsCommentHistoryTableReference;

	private CommentHistoryTableModel itsCommentHistoryTableModel;

	private VoiceClip itsVoiceClip = new VoiceClip();

	private VoiceClipListener itsVoiceClipListener;

	/** Resize listener */
	private ResizeListener itsResizeListener;

	/*
	 * Mouse and KeyListener for comment table
	 */
	private CommentHistoryListener commentMouseListener;

	private CommentHistoryKeyListener commentKeyListener;
	
	private boolean isOrderPanel;

	private DeleteComment itsDeleteComment;

	private DeleteAllComment itsDeleteAllComment;

	/**
	 * One instance is shared by every panel.
	 */
	private static final DeleteStudySeries itsDeleteAUSeries = new DeleteStudySeries();

	/**
	 * Constructor.
	 * 
	 * @param theListener
	 *            the listener
	 * @param theServerUrl
	 *            the server url to connect
	 * @param thePatientId
	 *            patient id of the comments
	 * @param thePtIdIssuer
	 *            the patient issuer
	 * @param theStudyInstanceUid
	 *            study instance id of the comments
	 * @param theAccession
	 *            accession of the comments
	 * @param theEnableDelete
	 *            determines if deletion is allowed
	 * @param theErCommentPrefix
	 *            comment prefix indicating in-line report findings
	 * @param theHighlightErComments
	 *            determines if in-lien report comments should be highlighted
	 * @param isOrderPanel
	 *            must be true if Comment History Panel displayed in order panel, otherwise false
	 */
	public CommentHistoryPanel(Listener theListener, String theServerUrl, String thePatientId, String thePtIdIssuer,
			String theStudyInstanceUid, String theAccession, boolean theEnableDelete, String theErCommentPrefix,
			boolean theHighlightErComments, boolean isOrderPanel) {

		this(theListener, theServerUrl, thePatientId, thePtIdIssuer, theStudyInstanceUid, theAccession, theEnableDelete, theErCommentPrefix,
				theHighlightErComments, null, null,isOrderPanel);
	}

	/**
	 * Constructor.
	 * 
	 * @param theListener
	 *            the listener
	 * @param theServerUrl
	 *            the server url to connect
	 * @param thePatientId
	 *            patient id of the comments
	 * @param thePtIdIssuer
	 *            the patient issuer
	 * @param theStudyInstanceUid
	 *            study instance id of the comments
	 * @param theAccession
	 *            accession of the comments
	 * @param theEnableDelete
	 *            determines if deletion is allowed
	 * @param theErCommentPrefix
	 *            comment prefix indicating in-line report findings
	 * @param theHighlightErComments
	 *            determines if in-lien report comments should be highlighted
	 */
	public CommentHistoryPanel(Listener theListener, String theServerUrl, String thePatientId, String thePtIdIssuer,
			String theStudyInstanceUid, String theAccession, boolean theEnableDelete, String theErCommentPrefix,
			boolean theHighlightErComments) {

		this(theListener, theServerUrl, thePatientId, thePtIdIssuer, theStudyInstanceUid, theAccession, theEnableDelete, theErCommentPrefix,
				theHighlightErComments, null, null,false);

	}

	/**
	 * Constructor.
	 * 
	 * @param theListener
	 *            the listener
	 * @param theServerUrl
	 *            the server url to connect
	 * @param thePatientId
	 *            patient id of the comments
	 * @param thePtIdIssuer
	 *            the patient issuer
	 * @param theStudyInstanceUid
	 *            study instance id of the comments
	 * @param theAccession
	 *            accession of the comments
	 * @param theEnableDelete
	 *            determines if deletion is allowed
	 * @param theErCommentPrefix
	 *            comment prefix indicating in-line report findings
	 * @param theHighlightErComments
	 *            determines if in-lien report comments should be highlighted
	 * @param theResizeListener
	 *            the resize listener
	 */
	public CommentHistoryPanel(Listener theListener, String theServerUrl, String thePatientId, String thePtIdIssuer,
			String theStudyInstanceUid, String theAccession, boolean theEnableDelete, String theErCommentPrefix,
			boolean theHighlightErComments, ResizeListener theResizeListener) {

		this(theListener, theServerUrl, thePatientId, thePtIdIssuer, theStudyInstanceUid, theAccession, theEnableDelete, theErCommentPrefix,
				theHighlightErComments, null, theResizeListener,false);

	}

	/**
	 * Constructor.
	 * 
	 * @param theListener
	 *            the listener
	 * @param theServerUrl
	 *            the server url to connect
	 * @param thePatientId
	 *            patient id of the comments
	 * @param thePtIdIssuer
	 *            the patient issuer
	 * @param theStudyInstanceUid
	 *            study instance id of the comments
	 * @param theAccession
	 *            accession of the comments
	 * @param theEnableDelete
	 *            determines if deletion is allowed
	 * @param theErCommentPrefix
	 *            comment prefix indicating in-line report findings
	 * @param theHighlightErComments
	 *            determines if in-lien report comments should be highlighted
	 * @param theVoiceClipListener
	 *            listener that managers the voice clip
	 * @param theResizeListener
	 *            the resize listener
	 * @param isOrderPanel
	 *            must be true if Comment History Panel displayed in order panel, otherwise false
	 */
	public CommentHistoryPanel(Listener theListener, String theServerUrl, String thePatientId, String thePtIdIssuer,
			String theStudyInstanceUid, String theAccession, boolean theEnableDelete, String theErCommentPrefix,
			boolean theHighlightErComments, VoiceClipListener theVoiceClipListener, ResizeListener theResizeListener, boolean isOrderPanel) {
		super("Comment History", true, true, Color.WHITE, Color.BLACK, itsGrey, itsGrey, itsGrey, 0.1F, 0.3F,
				Color.WHITE);
		itsListener = theListener;
		itsServerUrl = theServerUrl;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsStudyInstanceUid = theStudyInstanceUid;
		itsAccession = theAccession;
		itsEnableDelete = theEnableDelete;
		itsErCommentPrefix = theErCommentPrefix;
		itsHighlightErComments = theHighlightErComments;
		// The name is resolved lazily by getUserName on first use.
		itsUserName = null;

		this.itsVoiceClipListener = theVoiceClipListener;
		this.itsResizeListener = theResizeListener;
		// Privileges are read once. A later privilege change does not affect an existing panel.
		this.itsUserCanDeleteAllComments = PreferenceManager.getInstance().hasPrivilege("vw.delete.user.notes");
		this.itsUserCanDeleteOwnComments = PreferenceManager.getInstance().hasPrivilege("vw.candeleteowncomments");
		this.isOrderPanel= isOrderPanel;
		// Must run last: initGUI reads the fields assigned above.
		initGUI();
	}

	@Override
	public ShadedLabel getTitleLabel() {
		ShadedLabel aTitleLabel = super.getTitleLabel();
		aTitleLabel.setPreferredSize(new Dimension(100, 20));
		aTitleLabel.setForeground(new Color(240,240,240));
		aTitleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));       
		aTitleLabel.setAlignmentY(0.5f);
		return aTitleLabel;
	}

	@Override
	public void setPreferredSize(Dimension thePreferredSize) {
		// Sizing applies to the content pane only, so the title bar is not part of the requested
		// size.
		getContentPane().setPreferredSize(thePreferredSize);
	}

	/**
	 * 
	 * @return number of rows in the table
	 */
	public int getTableRowCount() {
		// Requires the table created in initGUI.
		return itsCommentHistoryTableReference.getRowCount();
	}

	/**
	 * Fetches the comments of the exam from the comment service and returns their number.
	 * 
	 * @return number of comments of the exam
	 */
	public int getSharedCommentCount() {
		List<SharedComment> aComments = null;
		StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance().getStudyCommentServiceClient(
				itsServerUrl);

		try {
			aComments = aCommentService.getComments(itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUid);

		} catch (Exception e) {

			itsLogger.warn("Could not retrieve comments associated with exam.", e);
		}
		// This call blocks the calling thread. A failed fetch and an exam with no comments both
		// return 0.
		return aComments == null ? 0 : aComments.size();
	}

	public String getTableAsHtml() {

		return itsCommentHistoryTableReference.toHTMLTable();

	}

	public String getTableAsText() {

		return itsCommentHistoryTableReference.toCommentHistoryText();

	}

	public void savePreferance() {

		// Column indices 0 to 3 map to the same preference keys initGUI reads. Reordering columns
		// means changing both places.
		PreferenceManager.getInstance().setPreference("CommentsFlagArea",
				this.itsCommentHistoryTableReference.getColumnModel().getColumn(0).getPreferredWidth());

		PreferenceManager.getInstance().setPreference("CommentsTextArea",
				this.itsCommentHistoryTableReference.getColumnModel().getColumn(1).getPreferredWidth());

		PreferenceManager.getInstance().setPreference("CommentsAuthorArea",
				this.itsCommentHistoryTableReference.getColumnModel().getColumn(2).getPreferredWidth());

		PreferenceManager.getInstance().setPreference("CommentsTimeArea",
				this.itsCommentHistoryTableReference.getColumnModel().getColumn(3).getPreferredWidth());

	}

	/**
	 * Reloads the table without selecting a row.
	 */
	public void repopulate() {
		// A null UID means no row is selected after the reload.
		populateTable(null);

	}

	/**
	 * Reloads the table and selects the row of the comment with the given SOP instance UID.
	 */
	public void repopulateDefaultSelect(String aSOPInstanceId) {
		populateTable(aSOPInstanceId);
	}

	// Internal Methods

	/**
	 * Creates widgets and establishes their layout.
	 */
	private void initGUI() {
		try {

			// A 1x1 grid makes the single table container fill the whole content pane.
			getContentPane().setLayout(new GridLayout(1, 1));
			// In the order panel the size is left to the surrounding layout instead of the fixed
			// 600x120.
			if(!isOrderPanel){
			getContentPane().setPreferredSize(new Dimension(600, 120));
			}
			DataTableContainer aDataTableContainer = new DataTableContainer();

			itsCommentHistoryTableModel = new CommentHistoryTableModel(itsErCommentPrefix);

			itsCommentHistoryTableReference = new CommentHistoryTable(itsHighlightErComments);
			itsCommentHistoryTableReference.setModel(itsCommentHistoryTableModel);
			itsCommentHistoryTableReference.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			itsCommentHistoryTableReference.getColumnModel().getColumn(0)
					.setCellRenderer(new CommentHistoryFlagCellRenderer());
			itsCommentHistoryTableReference.getColumnModel().getColumn(1)
					.setCellRenderer(new MultiLineCellRenderer());

			// Setting the default column widths.
			itsCommentHistoryTableReference.getColumnModel().getColumn(0)
					.setPreferredWidth(PreferenceManager.getInstance().getPreferenceAsInt("CommentsFlagArea", 30));
			itsCommentHistoryTableReference.getColumnModel().getColumn(1)
					.setPreferredWidth(PreferenceManager.getInstance().getPreferenceAsInt("CommentsTextArea", 500));
			itsCommentHistoryTableReference.getColumnModel().getColumn(2)
					.setPreferredWidth(PreferenceManager.getInstance().getPreferenceAsInt("CommentsAuthorArea", 150));
			itsCommentHistoryTableReference.getColumnModel().getColumn(3)
					.setPreferredWidth(PreferenceManager.getInstance().getPreferenceAsInt("CommentsTimeArea", 150));

			commentMouseListener = new CommentHistoryListener();
			commentKeyListener = new CommentHistoryKeyListener();

			aDataTableContainer.setDataTable(itsCommentHistoryTableReference);

			/*
			 * Listen for clicks in the table to play an attached voice clip
			 */

			itsCommentHistoryTableReference.addMouseListener(commentMouseListener);

			aDataTableContainer.setDataTable(itsCommentHistoryTableReference);

			/* Listen for arrow keys in the table to move through the voice clips */

			itsCommentHistoryTableReference.addKeyListener(commentKeyListener);

			// The actions are created only when deletion is enabled, and Delete All also needs the
			// privilege. Otherwise the fields stay null, which setDeleteButtonState checks.
			if (itsEnableDelete) {
				itsDeleteComment = new DeleteComment();
				aDataTableContainer.addAction(itsDeleteComment);
				// If the user has privilege to delete all comments.
				if (itsUserCanDeleteAllComments) {
					itsDeleteAllComment = new DeleteAllComment();
					aDataTableContainer.addAction(itsDeleteAllComment);
				}

			}

			this.getContentPane().add(aDataTableContainer);

			// The first load is asynchronous, so the table is empty when the constructor returns.
			populateTable(null);

		} catch (Exception ex) {
			// Any failure leaves the panel partly built. Methods that use the table then have no
			// table to work on.
			itsLogger.error("Exception in initGUI() ", ex);
		}
	}

	/**
	 * Populates the table with comment history. This should be called for initial population, and after comment changes
	 * such as an add or delete.
	 */
	private void populateTable(final String aSOPInstanceId) {

		// The indicator is created before the worker starts, so it stays visible for the whole
		// fetch.
		final SpinningProgressIndicator aSpinningLoadIndicator = new SpinningProgressIndicator(this);

		SwingWorker<List<SharedComment>, Void> aCommentWorker = new SwingWorker<List<SharedComment>, Void>() {

			// Only the fetch happens here; the model update and table refresh happen in done().
			// On failure the model keeps its previous comments and null is returned.
			public List<SharedComment> doInBackground() {
				List<SharedComment> aComments = null;
				try {
					StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance()
							.getStudyCommentServiceClient(itsServerUrl);

					aComments = aCommentService.getComments(itsPatientId, itsPtIdIssuer, itsAccession,
							itsStudyInstanceUid);

				} catch (Exception e) {
					itsLogger.warn("Could not retrieve comments associated with exam.", e);
				}

				return aComments;
			}

			@Override
			public void done() {
				// The indicator is disposed on the event thread whether or not the fetch
				// succeeded.
				aSpinningLoadIndicator.dispose();

				List<SharedComment> aComments = null;
				try {
					// get() rethrows anything raised in doInBackground. That case is treated the
					// same as an empty result.
					aComments = get();
					if (aComments != null) {
						itsCommentHistoryTableModel.setComments(aComments);

						itsCommentHistoryTableReference.tableChanged(new TableModelEvent(itsCommentHistoryTableModel));
						itsCommentHistoryTableReference.revalidate();

						// Focus is requested only when the exam has comments.
						if (!aComments.isEmpty()) {
							itsCommentHistoryTableReference.requestFocus();
						}
					}
				} catch (Exception e) {
					itsLogger.warn("Could not obtain comments from background thread.", e);
					aComments = null;
				}

				// A failed fetch is reported to the listener as a count of 0.
				if (aComments == null) {
					aComments = new ArrayList<SharedComment>();
				}

				if (itsListener != null) {
					try {

						itsListener.commentCountChanged(aComments.size());

					} catch (Exception e) {

						itsLogger.warn("Problem notifying listener of count change.", e);
					}
				}
				try {
					if (itsVoiceClipListener != null) {
						itsVoiceClipListener.updateButtons();
					}

				} catch (Exception e) {
					itsLogger.warn("Problem notifying listener of table update.", e);
				}

				// The match ignores case and is made against the model's list. changeSelection is
				// called for every matching row in order. A caller that passes a UID must have
				// supplied a voice clip listener, since it is dereferenced without a null check.
				if (aSOPInstanceId != null) {
					List<SharedComment> aSharedCommentList = new ArrayList<SharedComment>();
					aSharedCommentList = itsCommentHistoryTableModel.getComments();
					int numberOfComments = aSharedCommentList.size();
					for (int index = 0; numberOfComments > index; index++) {
						SharedComment sharedComment = aSharedCommentList.get(index);
						if (aSOPInstanceId.equalsIgnoreCase(sharedComment.getSOPInstanceUID())) {
							itsVoiceClipListener.changeSelection(index);
						}
					}

				}

			}
		};

		aCommentWorker.execute();
	}

	/**
	 * Finds the user name under which the user has been authenticated.
	 * 
	 * @return the name under which the User has been authenticated.
	 */
	private String getUserName() {
		// A failed lookup leaves the name null, so the next call tries again. While it is null, no
		// comment is treated as the user's own.
		if (itsUserName == null) {
			try {
				itsUserName = AuthenticationUtils.getAuthenticatedUserName(itsServerUrl);
			} catch (Exception e) {
				// Ignore Exception. itsUserName will remain null.
			}
		}
		return itsUserName;
	}

	/**
	 * Deletes a comment. Assumes that enable deletion has been called.
	 * 
	 */
	private class DeleteComment extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public DeleteComment() {
			putValue(SMALL_ICON, itsDeleteIcon);
			putValue(NAME, "Delete");
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			try {
				deleteComment(false);

			} catch (Exception anException) {
				itsLogger.error("Exception caught while deleting the comment. ", anException);
			}
		}
	}

	private void deleteComment(boolean isRequestFromVoiceClip) throws Exception {
		List<SharedComment> aComments = itsCommentHistoryTableModel.getComments();
		int aSelectedRow = itsCommentHistoryTableReference.getSelectedRow();
		if (aSelectedRow >= 0 && aSelectedRow < itsCommentHistoryTableReference.getRowCount()) {
			// The table's row index is used directly on the model list, so table rows must stay in
			// model order.
			SharedComment aSharedComment = aComments.get(aSelectedRow);
			// If both the comments creator and commenter userid are null
			if ((aSharedComment.getCreatorUserId() == null) && (aSharedComment.getCommenterUserId() == null)) {
				SynthDialog
						.showMessageDialogInEventThread(
								"Unable to perform operations as the selected comment is system generated.",
								"Warning", JOptionPane.WARNING_MESSAGE);
				// If the selected comment is own and user can only delete own comment
				// Or if the user can delete all comments.
			} else if (aSharedComment.getCommenter().equals(getUserName()) && itsUserCanDeleteOwnComments
					|| itsUserCanDeleteAllComments) {
				StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance()
						.getStudyCommentServiceClient(itsServerUrl);

				aCommentService.clearSelectedComment(aSharedComment.getStudyInstanceUid(), aSharedComment);
				// deleteVoiceClipComment passes true, so in that path only the comment is cleared
				// and its clip is left in place. The service call comes first, so a failed clear
				// throws before any clip is deleted.
				if (!isRequestFromVoiceClip && !StringUtils.isNullOrEmpty(aSharedComment.getSOPInstanceUID())) {
					deleteVoiceClip(aSharedComment.getSOPInstanceUID(), VoiceClipDeletionLevel.INSTANCE_LEVEL_DELETION);
				}
				// The reload runs asynchronously, so the table still shows the deleted row until
				// the worker finishes.
				repopulate();
				// If the selected comment is own but user can't delete own comments
			} else if (aSharedComment.getCommenter().equals(getUserName()) && !itsUserCanDeleteOwnComments) {
				SynthDialog.showMessageDialogInEventThread("You are not authorized to delete comments.", "Warning",
						JOptionPane.WARNING_MESSAGE);
			} else {
				SynthDialog.showMessageDialogInEventThread(
						"You are not authorized to delete comments created by other user.", "Warning",
						JOptionPane.WARNING_MESSAGE);
			}

		}
	}

	/**
	 * True when a row is selected and the user may delete it. This comparison ignores case and
	 * does not look at system-generated comments.
	 */
	public boolean getEraseButtonState() {
		List<SharedComment> aComments = itsCommentHistoryTableModel.getComments();
		int aSelectedRow = itsCommentHistoryTableReference.getSelectedRow();
		if (aSelectedRow >= 0 && aSelectedRow < itsCommentHistoryTableReference.getRowCount()) {
			SharedComment aSharedComment = aComments.get(aSelectedRow);
			if ((aSharedComment.getCommenter().equalsIgnoreCase(getUserName()) && itsUserCanDeleteOwnComments)
					|| itsUserCanDeleteAllComments) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both actions share one enabled state. A null action was never created because deletion is
	 * disabled.
	 */
	public void setDeleteButtonState(boolean theState) {
		if (itsDeleteComment != null) {
			itsDeleteComment.setEnabled(theState);
		}
		if (itsDeleteAllComment != null) {
			itsDeleteAllComment.setEnabled(theState);
		}
	}

	/** An action class to delete all comments. */
	private class DeleteAllComment extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public DeleteAllComment() {
			putValue(SMALL_ICON, itsDeleteIcon);
			putValue(NAME, "Delete All");
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			try {

				List<SharedComment> aComments = itsCommentHistoryTableModel.getComments();
				// On an empty list this stays true, so holding the own-comment privilege is enough
				// to pass the check below.
				boolean anAllCommentsOwnedByUser = true;
				for (SharedComment aSharedComment : aComments) {
					// Break from this loop if the comment commentor not equal to my username.
					if (!aSharedComment.getCommenter().equals(getUserName())) {
						anAllCommentsOwnedByUser = false;
						break;
					}
				}
				// If all comments are own and the user can delete own comments,
				// or the user can delete all comments, then all comments are deleted.
				if (anAllCommentsOwnedByUser && itsUserCanDeleteOwnComments || itsUserCanDeleteAllComments) {
					StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance()
							.getStudyCommentServiceClient(itsServerUrl);
					// Clear each comment through the service. When
					// complete refresh list.
					for (SharedComment aSharedComment : aComments) {
						// System generated comments are skipped.
						if (aSharedComment.getCreatorUserId() == null && aSharedComment.getCommenterUserId() == null) {
							continue;
						}
						aCommentService.clearSelectedComment(aSharedComment.getStudyInstanceUid(), aSharedComment);
					}
					// Series-level clip deletion runs once, with a null SOP UID, after all
					// non-system comments are cleared.
					deleteVoiceClip(null, VoiceClipDeletionLevel.SERIES_LEVEL_DELETION);
					repopulate();

				} else {
					SynthDialog
							.showMessageDialogInEventThread(
									"Unable to delete all comments as some comments are created by other users.",
									"Warning", JOptionPane.WARNING_MESSAGE);
				}

			} catch (Exception anException) {
				itsLogger.error("Exception caught while deleting the comment. ", anException);
			}
		}
	}

	/**
	 * MouseListener class (inner class) for comment history
	 * 
	 */
	private class CommentHistoryListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent theMouseEvent) {
			int aSelectedRow = itsCommentHistoryTableReference.getSelectedRow();
			if (aSelectedRow != -1) {

				// Column 0 must hold an Integer flag for every row, or this cast fails.
				int aColumnValue = ((Integer) itsCommentHistoryTableReference.getValueAt(aSelectedRow, 0)).intValue();
				// Flag value 6 marks a comment with a voice clip
				if (aColumnValue == 6) {
					SharedComment aSharedComment = itsCommentHistoryTableModel.SharedCommentbasedOnIndex(aSelectedRow);
					String aSopInstanceUID = aSharedComment.getSOPInstanceUID();
					if (aSopInstanceUID != null) {
						PlayVoiceClip(aSopInstanceUID);
					}
				}
			}
		}
	}

	/**
	 * KeyListener class (inner class) for comment history
	 * 
	 */
	private class CommentHistoryKeyListener extends KeyAdapter {

		@Override
		public void keyReleased(KeyEvent event) {
			if ((event.getKeyCode() == KeyEvent.VK_UP) || (event.getKeyCode() == KeyEvent.VK_DOWN)) {
				int aSelectedRow = itsCommentHistoryTableReference.getSelectedRow();
				if (aSelectedRow != -1) {
					// Unlike a mouse click, this plays any selected comment that has a SOP UID,
					// without checking the flag.
					SharedComment aSharedComment = itsCommentHistoryTableModel.SharedCommentbasedOnIndex(aSelectedRow);
					String aSopInstanceUID = aSharedComment.getSOPInstanceUID();
					if (aSopInstanceUID != null) {
						PlayVoiceClip(aSopInstanceUID);
					}
				}
			}
		}
	}

	/**
	 * Plays the voice clip of the given SOP instance.
	 * 
	 * @param theSOPInstanceUID
	 */
	private void PlayVoiceClip(String theSOPInstanceUID) {

		// A voice clip listener takes precedence. The fallback plays through the application's
		// server root URL, not itsServerUrl.
		if (itsVoiceClipListener != null) {
			itsVoiceClipListener.playClipForSOPInstance(theSOPInstanceUID);

		} else {
			itsVoiceClip.execute(ViewerApplication.getServerRootURL(), itsStudyInstanceUid, theSOPInstanceUID);
		}
	}

	private void deleteVoiceClip(String theSOPInstanceUID, VoiceClipDeletionLevel theDeletionProperty) {
		if (itsVoiceClipListener != null) {
			itsVoiceClipListener.deleteVoiceClip(theSOPInstanceUID, theDeletionProperty);
		} else {
			// get the VoiceClip Instance Of a Study
			VoiceClipsInstance aVoiceClipsInstance = StudyManager.getVoiceClipsInstance(itsStudyInstanceUid, false);
			String aSeriesInstanceUID = null;
			if (aVoiceClipsInstance != null) {
				Set<String> seriesSet = aVoiceClipsInstance.getSeriesSet();
				// Only the first series in the set's iteration order is used. With an empty set
				// the series UID stays null.
				for (Iterator<String> iterator = seriesSet.iterator(); iterator.hasNext();) {
					String aString = iterator.next();
					aSeriesInstanceUID= aString;
					break;
				}
				itsDeleteAUSeries.deleteAUInstance(itsStudyInstanceUid, aSeriesInstanceUID, theSOPInstanceUID, false,
						null, aVoiceClipsInstance, theDeletionProperty);

			}
		}
	}

	/**
	 * Deletes the selected comment without deleting its voice clip.
	 */
	public void deleteVoiceClipComment() {
		try {
			deleteComment(true);
		} catch (Exception anException) {
			itsLogger.error("Exception caught while deleting the comment. ", anException);
		}
	}

	public CommentHistoryTable getCommentHistoryTableReference() {
		return itsCommentHistoryTableReference;
	}

	public CommentHistoryTableModel getCommentHistoryReferenceModel() {
		return itsCommentHistoryTableModel;
	}
	
	public CommentHistoryTable getCommentHistoryTable()
	{
		return itsCommentHistoryTableReference;
	}
	

	/**
	 * Gets the currently selected row.
	 * 
	 * @return the selected row
	 */
	public int getSelectedRow() {
		return itsCommentHistoryTableReference.getSelectedRow();

	}

	@Override
	public void actionPerformed(ActionEvent theEvent) {
		// The event source must be an ExpandButton.
		ExpandButton aButton = (ExpandButton) theEvent.getSource();
		setExpandedState(aButton.isExpanded());
		expandAndCollapse();
		if (itsResizeListener != null) {
			// The resize listener gets the content pane's preferred size, not the size of the
			// whole panel.
			itsResizeListener.resizePanel(this.getContentPane().getPreferredSize(), aButton.isExpanded());
		}

	}

	public String getCommentHistoryInHtml() {
		StringBuilder commentHistory = new StringBuilder();
		commentHistory.append("<b>Comment History</b><br>");
		// The text from getTableAsHtml is placed inside this table element.
		commentHistory.append("<table>");
		commentHistory.append(getTableAsHtml());
		commentHistory.append("</table>");
		return commentHistory.toString();
	}

	/**
	 * Detaches the listeners added in initGUI. The null check covers a panel whose initGUI failed
	 * before the table existed.
	 */
	public void removeListeners() {
		if (itsCommentHistoryTableReference != null) {
			itsCommentHistoryTableReference.removeKeyListener(commentKeyListener);
			itsCommentHistoryTableReference.removeMouseListener(commentMouseListener);
		}
	}
}
