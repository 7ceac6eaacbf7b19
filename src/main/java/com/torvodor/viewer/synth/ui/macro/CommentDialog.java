/*
 * A borderless, always-on-top dialog (once initGUI has run) in which the user types a comment; on
 * OK the text goes to one of two places. It is either posted as a shared comment for the given
 * study through the study comment web service, or stored as the standard comment of a toolbar
 * action and written back into the toolbar preference. The constructor records the save mode,
 * optionally builds the GUI, and looks up the login user, whom saveComment stamps as commenter.
 * The isCommentSaved flag reports the outcome to callers. The inner listener drags the window by
 * its title bar and resizes it from a strip along the right edge.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

public class CommentDialog extends SynthDialog
{

	private static final long serialVersionUID = -7880098938522444802L;
	private RoundedTextArea itsTextArea;
	private JLabel itsCloseLabel;
	private JButton itsSaveButton;
	private final String itsCommandCode;
	/**
	 * Stays null if the current-user lookup fails or returns no user; saved comments then carry a
	 * null commenter.
	 */
	private String itsLoginUser;
	private final Study itsStudy;
	/**
	 * Compared case-insensitively against SaveType values in actionPerformed; any other string
	 * makes OK simply hide the dialog.
	 */
	private String itsSaveType;
	/**
	 * In the shown code this only selects the title text in initGUI.
	 */
	private boolean isForceComment;
	/**
	 * Set false after a failed shared-comment save and true whenever OK gets through to hiding the
	 * dialog; Cancel leaves it unchanged.
	 */
	private boolean isCommentSaved;
	private JButton itsCancelButton;

	/**
	 * The constructors take the save type as a String, so callers pass getValue() of one of these
	 * constants.
	 */
	public enum SaveType
	{
		SAVE_TO_MACRO_STEPS("SavetoMacroSteps"), SAVE_TO_SHARED_COMMENTS("SavetoSharedComents");

		private String value;

		/**
		 * @param theValue
		 *            the theValue to set
		 */
		SaveType(String theValue)
		{
			this.value = theValue;
		}

		/**
		 * @return the value
		 */
		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Written as the comments type of a toolbar action when a comment is saved in macro-step mode.
	 */
	public static final String ADD_STANDARD_COMMENTS = "Standard Comment";
	protected static final String FORCE_COMMENT = "Force Comment";
	protected static final String CLEAR_COMMENT = "No/Clear Comment";
	public static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	public static Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

	private static final Logger itsLogger = Logger.getLogger(CommentDialog.class);

	/**
	 * Delegates with isForceComment false, so the title reads "Macro Comments".
	 */
	public CommentDialog(String theSaveType, String theCommandCode, boolean isToCreateGUI, Study theStudy)
	{
		this(theSaveType, theCommandCode, isToCreateGUI, theStudy, false);
	}

	/**
	 * When isToCreateGUI is false, the text area and buttons stay null, so OK and Cancel handling
	 * never matches an event source. loadCurrentUser makes a remote call here, during
	 * construction.
	 */
	public CommentDialog(String theSaveType, String theCommandCode, boolean isToCreateGUI, Study theStudy, boolean isForceComment)
	{
		super();
		itsSaveType = theSaveType;
		itsCommandCode = theCommandCode;
		itsStudy = theStudy;
		this.isForceComment = isForceComment;
		if (isToCreateGUI)
			initGUI();
		loadCurrentUser();
		// The non-move listener on the dialog itself shows the resize cursor near the right edge
		// and resizes on drag.
		Mouselistener aMouseListener = new Mouselistener(false);
		addMouseMotionListener(aMouseListener);
		addMouseListener(aMouseListener);
	}

	/**
	 * Any exception is only printed, so a failure partway through leaves a partly built dialog.
	 */
	public void initGUI()
	{
		try
		{
			this.setPreferredSize(new java.awt.Dimension(400, 85));
			this.setSize(new java.awt.Dimension(400, 85));
			this.setUndecorated(true);
			{
				BorderLayout thisLayout = new BorderLayout();
				this.setLayout(thisLayout);
			}
			{
				JPanel aContainer = new JPanel();
				this.add(aContainer, BorderLayout.CENTER);
				aContainer.setPreferredSize(new java.awt.Dimension(396, 281));
				{
					// One move-mode listener is shared by the close label and the title bar. A
					// press on the title bar records the drag offset, and a release on the close
					// label hides the dialog.
					Mouselistener aMouseListener = new Mouselistener(true);

					itsCloseLabel = new JLabel();
					itsCloseLabel.setPreferredSize(new java.awt.Dimension(37, 15));
					itsCloseLabel.setIcon(ImageLoader.getImageIcon("close_button.gif"));
					itsCloseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
					itsCloseLabel.setToolTipText("Close");
					itsCloseLabel.addMouseListener(aMouseListener);
					itsCloseLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
					JLabel itsTitleLabel = new JLabel();
					if (isForceComment)
					{
						itsTitleLabel.setText("Enter status change comment");
					}
					else
					{
						itsTitleLabel.setText("Macro Comments");
					}
					JPanel aNorthPanel = new JPanel();
					aNorthPanel.setLayout(new BorderLayout());

					aNorthPanel.setPreferredSize(new java.awt.Dimension(200, 25));
					aNorthPanel.setBorder(BorderFactory.createEtchedBorder());
					aNorthPanel.add(itsCloseLabel, BorderLayout.EAST);
					aNorthPanel.add(itsTitleLabel, BorderLayout.CENTER);
					aNorthPanel.addMouseMotionListener(aMouseListener);
					aNorthPanel.addMouseListener(aMouseListener);
					itsTextArea = new RoundedTextArea();
					itsTextArea.setLineWrap(true);
					itsTextArea.setWrapStyleWord(true);
					itsTextArea.setText("");

					JScrollPane aScrollPane = new JScrollPane();
					aScrollPane.setViewportView(itsTextArea);
					aScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

					java.awt.BorderLayout layout = new java.awt.BorderLayout();

					final JPanel aCenterPanel = new JPanel();
					aCenterPanel.setBorder(BorderFactory.createEtchedBorder());
					aCenterPanel.setLayout(layout);
					aCenterPanel.add(aScrollPane, BorderLayout.CENTER);

					final JPanel aButtonPanel = new JPanel();

					itsSaveButton = WidgetFactory.getInstance().getJButton("OK");
					// Both buttons route to actionPerformed, which tells them apart by event
					// source.
					itsSaveButton.addActionListener(this);
					aButtonPanel.add(itsSaveButton);

					itsCancelButton = WidgetFactory.getInstance().getJButton("CANCEL");
					itsCancelButton.addActionListener(this);
					aButtonPanel.add(itsCancelButton);

					final JPanel aSouthPanel = new JPanel(new BorderLayout());
					aSouthPanel.add(aButtonPanel, BorderLayout.EAST);

					this.add(aNorthPanel, BorderLayout.NORTH);
					this.add(aCenterPanel, BorderLayout.CENTER);
					this.add(aSouthPanel, BorderLayout.SOUTH);
					// The minimum equals the initial 400x85 size, so resizing cannot shrink the
					// dialog below its starting size.
					setMinimumSize(new Dimension(400, 85));
					super.setAlwaysOnTop(true);
				}
			}
		}
		catch (Exception theException)
		{
			theException.printStackTrace();
		}
	}

	/**
	 * Saves the comment as a shared comment for the current study, attributed to the login user.
	 * 
	 * @param theComment
	 */
	public void saveComment(String theComment)
	{
		String aStudyInstaceUID = "";
		String aPatientID = "";
		String aAccesionNumber = "";
		String aPtidIssuer = "";
		if (itsStudy != null)
		{
			aStudyInstaceUID = itsStudy.getStudyInstanceUID();
			aPatientID = itsStudy.getPatientID();
			aAccesionNumber = itsStudy.getAccessionNumber();
			aPtidIssuer = itsStudy.getPtIDIssuer();
		}
		SharedComment aSharedComment = new SharedComment();
		XMLGregorianCalendar anXMLGregorianCalendar = WebServiceClientUtils.convertToXMLGregorianCalendar(new Date());
		aSharedComment.setCommentDate(anXMLGregorianCalendar);
		aSharedComment.setUserDatetime(anXMLGregorianCalendar);
		aSharedComment.setStudyInstanceUid(aStudyInstaceUID);
		aSharedComment.setPatientId(aPatientID);
		aSharedComment.setPtIdIssuer(aPtidIssuer);
		aSharedComment.setAccessionNumber(aAccesionNumber);
		aSharedComment.setCommenter(itsLoginUser);
		aSharedComment.setCommentContent(theComment);
		aSharedComment.setCommenterUserId(null);
		aSharedComment.setCreatorUserId(null);
		aSharedComment.setAttentionFlag(false);
		try
		{
			WebServiceClientCache.getInstance().getStudyCommentServiceClient(ViewerApplication.getServerRootURL())
					.saveWorkFlowStatusForm(aPatientID, aPatientID, aAccesionNumber, aStudyInstaceUID, aSharedComment);
			// Reached only if the service call returned without throwing.
			setCommentSaved(true);
		}
		catch (Exception theException)
		{
			setCommentSaved(false);
			itsLogger.error("Error while saving the SharedComment", theException);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == itsSaveButton)
		{
			if (itsTextArea == null)
				return;
			String aComment = itsTextArea.getText();
			if (StringUtils.isNullOrEmpty(aComment))
				return;
			if (itsSaveType.equalsIgnoreCase(SaveType.SAVE_TO_SHARED_COMMENTS.getValue()))
			{
				saveComment(aComment);
				if (!isCommentSaved())
					return;
			}
			else if (itsSaveType.equalsIgnoreCase(SaveType.SAVE_TO_MACRO_STEPS.getValue()))
			{
				ToolBarActionItem aToolBarAction = ActionButtonManager.getInstance().getToolBarAction(itsCommandCode);
				if (aToolBarAction == null)
					return;
				// The action is updated in the toolbar and in ActionButtonManager, and the toolbar
				// is then serialised back into preferences under its name. All three are needed
				// for the change to persist and show in both places.
				ToolBar aToolBar = PreferenceManager.getInstance().getPreferenceAsToolBar(aToolBarAction.getToolBarName());
				if (aToolBar != null)
				{
					aToolBarAction.setCommentsTypeForCommand(CommentDialog.ADD_STANDARD_COMMENTS);
					aToolBarAction.setStandardComment(aComment);
					aToolBar.updateToolbarAction(itsCommandCode, aToolBarAction);
					ActionButtonManager.getInstance().addToolBarAction(itsCommandCode, aToolBarAction);
					PreferenceManager.getInstance().setPreference(aToolBarAction.getToolBarName(), aToolBar.toString());
					// Only macro mode clears the text, so a reused dialog in shared mode still
					// shows the last comment.
					itsTextArea.setText("");
				}
			}
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// The dialog is hidden rather than disposed, so the same instance can be shown again;
			// Cancel disposes instead.
			this.setVisible(false);
			setCommentSaved(true);
		}
		else if (e.getSource() == itsCancelButton)
		{
			dispose();
		}
	}

	/**
	 * On failure, the error is logged and itsLoginUser keeps its previous value.
	 */
	private void loadCurrentUser()
	{
		final AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(
				ViewerApplication.getServerRootURL());
		try
		{
			final User aUser = aClient.getCurrentUser();
			if (aUser != null)
			{
				itsLoginUser = aUser.getLogin();
			}
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception caught while getting the User List", theException);
		}
	}

	public boolean isCommentSaved()
	{
		return isCommentSaved;
	}

	public void setCommentSaved(boolean isCommentSaved)
	{
		this.isCommentSaved = isCommentSaved;
	}

	/**
	 * Built with isMove true, it moves the window and hides it from the close label. Built with
	 * false, it handles the right-edge resize.
	 */
	class Mouselistener extends MouseAdapter implements MouseMotionListener
	{
		boolean isMove;
		private double yAxis;
		private double xAxis;

		public Mouselistener(boolean isMove)
		{
			this.isMove = isMove;
		}

		@Override
		public void mouseDragged(MouseEvent theEvent)
		{
			if (isMove)
			{
				PointerInfo aPointerInfo = MouseInfo.getPointerInfo();
				Point aMouseLocationOnScreen = aPointerInfo.getLocation();
				// New location = pointer screen position minus the press offset, so the grabbed
				// point stays under the pointer. Example: a press at (30,10) followed by a drag to
				// screen (500,300) places the dialog at (470,290).
				CommentDialog.this.setLocation((int) (aMouseLocationOnScreen.getX() - xAxis),
						(int) (aMouseLocationOnScreen.getY() - yAxis));
				CommentDialog.this.setCursor(CommentDialog.MOVE_CURSOR);
			}
			else
			{
				// getCursor resolves to the dialog's cursor, which mouseMoved set to the resize
				// cursor when over the edge. The event coordinates are relative to the dialog, so
				// dragging to x=520, y=140 gives a 520x140 preferred size, and pack applies it.
				if (getCursor().getType() == Cursor.E_RESIZE_CURSOR)
				{
					CommentDialog.this.setPreferredSize(new Dimension(theEvent.getX(), theEvent.getY()));
					CommentDialog.this.pack();
				}
				else
				{
					CommentDialog.this.setCursor(CommentDialog.DEFAULT_CURSOR);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent theEvent)
		{
			// The offset is in the pressed component's own coordinates and is used only by
			// move-mode drags.
			if (isMove)
			{
				xAxis = theEvent.getX();
				yAxis = theEvent.getY();
			}
		}

		@Override
		public void mouseReleased(MouseEvent theEvent)
		{
			if (theEvent.getSource() == itsCloseLabel)
			{
				CommentDialog.this.setVisible(false);
			}
		}

		@Override
		public void mouseMoved(MouseEvent theEvent)
		{
			// The resize zone is the rightmost 7 pixels over the full height. Example: a 400-wide
			// dialog at screen x=100 gives a zone covering x 493 to 499.
			java.awt.Point aLocationOnScreen = CommentDialog.this.getLocationOnScreen();
			Rectangle aResizableRectangle = new Rectangle(aLocationOnScreen.x + (CommentDialog.this.getWidth() - 7), aLocationOnScreen.y,
					7, CommentDialog.this.getHeight());
			PointerInfo aMousePointer = MouseInfo.getPointerInfo();
			Point aMouseLocationOnScreen = aMousePointer.getLocation();

			if (isMove || (!aResizableRectangle.contains(aMouseLocationOnScreen)))
				CommentDialog.this.setCursor(CommentDialog.DEFAULT_CURSOR);
			else
				CommentDialog.this.setCursor(CommentDialog.RESIZE_CURSOR);
		}
	}

}
