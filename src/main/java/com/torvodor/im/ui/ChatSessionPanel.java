/*
 * Shows one chat conversation with a single contact: a read-only message history above a compose
 * area. Sending reads the text, priority and any attached study link from the compose area. It
 * builds a Smack Message carrying priority and messageType properties, plus study properties for a
 * link, and sends it through IMClient. The message is added to the history only when the send
 * succeeds. Incoming messages enter through processMessage, which reads the same properties back,
 * appends to the history, shows a tray notification and asks the parent ChatWindow to show this
 * tab.
 */
package com.torvodor.im.ui;

import com.torvodor.im.model.IMUser;
import com.torvodor.im.ui.SendMessageUI.Priority;
import com.torvodor.im.ui.SendMessageUI.StudyLink;
import com.torvodor.im.ui.actions.SendMessageAction;
import com.torvodor.im.xmpp.IMUtil;
import com.torvodor.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemTray;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.packet.Message;

public class ChatSessionPanel extends JPanel {

	private final static Logger itsLogger = Logger
			.getLogger(ChatSessionPanel.class);

	private static final long serialVersionUID = -1175681238746678010L;

	/**
	 * Message property keys and the study-link type value. showMessage reads exactly the keys that
	 * createMessage and sendStudyLinkMessage write, so the sending and receiving sides must use
	 * the same names.
	 */
	private static final String PRIORITY = "priority";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String STUDY_UID = "StudyUID";
	private static final String STUDY_LINK_MESSAGE_TYPE = "StudyLink";
	private static final String STUDY_LINK_HYPER_TEXT = "StudyLinkHyperText";
	private static final String STUDY_TOOLTIP = "StudyToolTip";
	
	private JScrollPane itsMessageHistoryScrollPane;
	private SendMessageUI itsSendMessageUI;
	private MessageHistoryTextPane itsMessageHistory;
	private IMUser itsIMUser;
	private SendMessageAction itsSendButtonAction;
	private IMClient itsIMClient;
	private ChatWindow itsParent;

	public ChatSessionPanel(IMUser theUser, IMClient theIMClient, ChatWindow theParent) {
		super();
		// initGUI runs before the fields below are set. SendMessageAction and SendMessageUI
		// therefore receive this panel while itsIMUser and itsIMClient are still null.
		initGUI();
		itsIMUser = theUser;
		itsIMClient = theIMClient;
		itsParent = theParent;
	}
	
	private void initGUI() {
		try {
			itsSendButtonAction = new SendMessageAction(this);
			{
				BorderLayout thisLayout = new BorderLayout();
				setLayout(thisLayout);
				setPreferredSize(new Dimension(632, 321));
				{
					itsMessageHistoryScrollPane = new JScrollPane();
					add(itsMessageHistoryScrollPane, BorderLayout.CENTER);
					itsMessageHistoryScrollPane.setPreferredSize(new Dimension(728, 145));
					{
						itsMessageHistory = new MessageHistoryTextPane();
						itsMessageHistoryScrollPane.setViewportView(itsMessageHistory);
						itsMessageHistory.setPreferredSize(new Dimension(726, 192));
						itsMessageHistory.setEditable(false);
					}
				}
				{
					itsSendMessageUI = new SendMessageUI(itsSendButtonAction, this);
					add(itsSendMessageUI, BorderLayout.SOUTH);
					itsSendMessageUI.setPreferredSize(new Dimension(725, 130));
				}
			}
		} catch (Exception theException) {
			// Construction errors are only logged; the constructor still completes and returns the
			// panel.
			itsLogger.error("Failed to initialize the components "+theException);
		}
	}

	
	public void sendMessage() {
		boolean sendMessage = false;
		// While sending is disabled, the history explains why. If the client is authenticated the
		// contact is reported offline; otherwise the server is reported unreachable.
		if(!itsSendMessageUI.isSendEnable()) {
			if (itsIMClient.isAuthenticated()) {
				appendErrorMessage(itsIMUser.getDisplayName()+" appears to be offline and cannot receive your messages right now.");
			} else {
				appendErrorMessage("Unable to reach the chat server. Please check your network connection.");
			}
			return;
		}

		// A plain Chat message is sent unless a study link is attached. The input is cleared only
		// on success, so text that failed to send stays available for a retry.
		if (itsSendMessageUI.getStudyLink() == null) {
			sendMessage = sendMessage("Chat", itsSendMessageUI.getPriority(),
					itsSendMessageUI.getText());
		} else {
			sendMessage = sendStudyLinkMessage(itsSendMessageUI.getStudyLink(), 
					itsSendMessageUI.getPriority(), itsSendMessageUI.getText());
		}
		
		if(sendMessage) {
			itsSendMessageUI.clearText();
		}
	}

	/**
	 * Returns true only for non-empty text that IMClient reports as sent. Empty text is logged and
	 * returns false, which leaves the input untouched.
	 */
	private boolean sendMessage(String messageType,
			SendMessageUI.Priority thePriority, String theMessage) {
		if (itsIMClient != null) {
			
			if(!StringUtils.isNullOrEmpty(theMessage)) {
				
				Message createMessage = createMessage(itsIMUser.getUserId(),
						thePriority.toString(), messageType, theMessage);
				
				boolean sendMessage = itsIMClient.sendMessage(createMessage);
				if (sendMessage) {
					appendMessage(itsIMClient.getLoggedInIMUser()
							.getDisplayName(), theMessage, thePriority);
				} else {
					appendErrorMessage("Failed to send the message to user "
							+ itsIMUser.getUserId());
				}
				
				return sendMessage;
			} else {
				itsLogger.error("Ignoring empty message.");
			}
		   
		} else {
			itsLogger.error("Failed to send the message due to null chat object");
		}
		
		return false;
	}

	/**
	 * Create Outgoing message.
	 */
	private Message createMessage(String theParticipant, String thePriority,
			String theMessageType, String theMessage) {
		// The message is addressed to the contact's user id. showMessage parses the priority back
		// with Priority.valueOf, so the toString of each Priority must equal its constant name.
		Message message = new Message(theParticipant);
		message.setBody(theMessage);
		message.setProperty(PRIORITY, thePriority);
		message.setProperty(MESSAGE_TYPE, theMessageType);

		return message;
	}

	public void setStudyLink(String theStudyInstanceUID,
			String theHyperLinkText, String theToolTip) {
		itsSendMessageUI.setStudyLink(new StudyLink(theStudyInstanceUID, theHyperLinkText, theToolTip));
	}

	/**
	 * Unlike sendMessage, this accepts empty text, because the link itself carries content. It
	 * clears the input on success, and the caller then clears it again.
	 */
	private boolean sendStudyLinkMessage(StudyLink theStudyLink, Priority thePriority,
			String theMessage) {
		if (itsIMClient != null) {
			Message aMessage = createMessage(
					itsIMUser.getUserId(),
					thePriority.toString(), STUDY_LINK_MESSAGE_TYPE,
					theMessage);
			// The study UID, the link text and the tooltip travel as extra message properties
			// alongside the body.
			aMessage.setProperty(STUDY_UID, theStudyLink.getStudyInstanceUID());
			aMessage.setProperty(STUDY_LINK_HYPER_TEXT, theStudyLink.getHyperLinkText());
			aMessage.setProperty(STUDY_TOOLTIP, theStudyLink.getToolTip());

			boolean sendMessage = itsIMClient.sendMessage(aMessage);
			if(sendMessage) {
				appendStudyLink(itsIMClient.getLoggedInIMUser().getDisplayName(),
						theMessage, thePriority, theStudyLink.getHyperLinkText(), theStudyLink.getStudyInstanceUID(),
						theStudyLink.getToolTip());
				itsSendMessageUI.clearText();
			} else {
				appendErrorMessage("Failed to send the message to the user.");
			}

			return sendMessage;
		} else {
			itsLogger.error("Failed to send the message due to null chat object");
		}
		return false;
	}

	private boolean appendMessage(String theUserName, String theMessage, Priority thePriority) {
		try {
			boolean appendMessage = itsMessageHistory.appendMessage(theUserName, theMessage, thePriority);
			itsMessageHistory.setCaretPosition(itsMessageHistory.getDocument().getLength());  // Always position the caret at the end. 
			return appendMessage;
		} catch (BadLocationException theException) {
			itsLogger.error("Exception while appending the message to the UI", theException);
		}
		return false;
	}

	private void appendErrorMessage(String theErrorMessage) {
		try {
			itsMessageHistory.appendErrorMessage(theErrorMessage);
			itsMessageHistory.setCaretPosition(itsMessageHistory.getDocument().getLength());  // Always position the caret at the end.
		} catch (BadLocationException theException) {
			itsLogger.error("Exception while appending the message to the UI", theException);
		}
	}

	private boolean appendStudyLink(String theUserName, String theMessage,
			Priority thePriority, String theHyperLinkText, String theStudyUID,
			String theToolTip) {
		try {
			boolean appendStudyLink = itsMessageHistory.appendStudyLink(theUserName, theMessage, thePriority, theHyperLinkText, theStudyUID, theToolTip);
			itsMessageHistory.setCaretPosition(itsMessageHistory.getDocument().getLength());  // Always position the caret at the end.
			return appendStudyLink;
		} catch (BadLocationException theException) {
			itsLogger.error("Exception while appending the message to the UI", theException);
		}
		return false;
	}

	public IMUser getIMUser() {
		return itsIMUser;
	}

	public void processMessage(Message theMessage) {
		showMessage(theMessage);
	}

	private void showMessage(Message theMessage) {
		String from = theMessage.getFrom();
		
		String body = theMessage.getBody();
		
		// priority stays null when the property is missing, and that null then leads to an info
		// balloon rather than a warning. A value that matches no Priority constant makes valueOf
		// throw.
		Priority priority = null;
		if (theMessage.getProperty(PRIORITY) != null) {
			priority = Priority.valueOf((String) theMessage.getProperty(PRIORITY));
		}
		
		String userWithOutHost = IMUtil.getUserWithOutHost(from);
		// This check runs only when assertions are enabled. Otherwise a message from any sender is
		// shown under this panel's contact name.
		assert userWithOutHost.equalsIgnoreCase(itsIMUser.getUserIdWithOutHost());
		String userName = itsIMUser.getDisplayName();
		
		// The type is matched ignoring case. Study-link messages are shown even with an empty
		// body, and the tray falls back to the link text so the notification is not blank.
		if (STUDY_LINK_MESSAGE_TYPE.equalsIgnoreCase((String) theMessage.getProperty(MESSAGE_TYPE))) {
			appendStudyLink(userName, body, priority,
					(String)theMessage.getProperty(STUDY_LINK_HYPER_TEXT), (String)theMessage.getProperty(STUDY_UID),
					(String) theMessage.getProperty(STUDY_TOOLTIP));
			
			if(body == null || body.trim().length() == 0) {
				body =  (String)theMessage.getProperty(STUDY_LINK_HYPER_TEXT);
			}
			
			showMessageInSystemTray(userName, body, priority);
			itsParent.showTab(this, true);
		} else if(body != null && body.length() > 0) {
			appendMessage(userName, body, priority);
            showMessageInSystemTray(userName, body, priority);
            itsParent.showTab(this, true);
		}
	}


	private void showMessageInSystemTray(String theFrom, String theBody,
			Priority thePriority) {
		// On platforms without a system tray, notifications are skipped silently.
		if (!SystemTray.isSupported()) {
			return;
		}
		// High priority shows a warning balloon. Every other value, including null, shows an info
		// balloon.
		if(thePriority == Priority.High) {
			IMTrayIcon.getIMTrayIcon().showWarnMessage(theFrom+" says ...", theBody);
		} else {
			IMTrayIcon.getIMTrayIcon().showInfoMessage(theFrom+" says ...", theBody);
		}
	}

	public boolean isDisposeOnClose() {
		return false;
	}

	/**
	 * Detached means the panel has no Swing parent container at the moment.
	 */
	public boolean isDetached() {
		return getParent() == null;
	}

	public void setSendButtonEnable(boolean isEnable) {
		itsSendMessageUI.setSendButtonEnable(isEnable);
	}


	public void dispose() {

	}

	public void requestFocusInSendMessageText() {
		itsSendMessageUI.requestFocusInSendMessageText();
	}

}
