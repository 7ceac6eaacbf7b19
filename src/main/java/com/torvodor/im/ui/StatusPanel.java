/*
 * Builds a one-row status bar with the user's name in bold, a status drop-down and a status
 * message field limited by a 50-length document. The message text is loaded from, and saved back
 * to, the local preference "mergeMessengerUserStatusMessage". One shared handler reacts both to a
 * new drop-down selection and to Enter in the text field. On either event it normalises the
 * message with mapLatin1Chars, writes it back into the field and forwards status and message to
 * the UserListing parent when there is one. setCurrentStatus mutes the drop-down side of that
 * handler so a status change made in code is not reported back.
 */
package com.torvodor.im.ui;

import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.InetAddress;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * This panel shows the current user's name, the current status and the status message.
 * 
 */
public class StatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel userLabel;

	private JPanel jPanelStatusButtonPanel;

	private JTextField customStatusText;

	private JComboBox statusComboBox;

	private IMUser itsCurrentUser = null;

	private StatusChangeActionHandler statusChangeActionHandler;

	private UserListing itsParent;

	private static final Logger itsLogger = Logger.getLogger(StatusPanel.class);

	/**
	 * Constructor
	 * @param userListing
	 * 		User Listing, To Access UserListing Methods
	 */
	public StatusPanel(UserListing userListing)
	{
		// initGUI runs before itsParent is assigned, but the handler null-checks itsParent, so any
		// event fired while building is not forwarded.
		initGUI();
		itsParent = userListing;
	}

	/**
	 * Constructor
	 * 
	 * @param theCurrentUser
	 * 		current User of the System
	 */
	public StatusPanel(IMUser theCurrentUser)
	{
		// This constructor never sets itsParent, so status changes here only rewrite the message
		// field and are never forwarded.
		initGUI();
		setCurrentUser(theCurrentUser);
	}

	/**
	 * Takes effect only once: the first call stores the user, shows the display name, updates the
	 * tray icon and returns true, and every later call returns false and changes nothing. A null
	 * argument on the first call fails when getDisplayName is called, after the field has already
	 * been set to null.
	 */
	public synchronized boolean setCurrentUser(IMUser theCurrentUser)
	{
		if (itsCurrentUser == null)
		{
			itsCurrentUser = theCurrentUser;

			String userName = itsCurrentUser.getDisplayName();

			userLabel.setText(userName);
			
			IMUserStatus aStatus = theCurrentUser.getStatus();
			// The tray icon is touched only on platforms with a system tray, and it gets the
			// status image and name from the user's current status.
			if (SystemTray.isSupported()) {
				IMTrayIcon imTrayIcon = IMTrayIcon.getIMTrayIcon();
				imTrayIcon.setImage(IMUserStatus.getUserStatusIcon(aStatus).getImage());
				imTrayIcon.setStatusName(aStatus.getStatusName());
			}
			repaint();
			return true;
		}
		else
			return false;
	}

	private void initGUI()
	{
		try
		{
			GridBagLayout thisLayout = new GridBagLayout();
			// Only the third column has a nonzero weight, so extra width goes to the message field
			// while the name (at least 75) and drop-down (at least 100) columns keep their
			// preferred widths.
			thisLayout.rowWeights = new double[] { 0.1 };
			thisLayout.rowHeights = new int[] { 7 };
			thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.1 };
			thisLayout.columnWidths = new int[] { 75, 100, 7 };
			this.setLayout(thisLayout);
			this.setName("JPanel_StatusPanel");
			this.setPreferredSize(new java.awt.Dimension(386, 34));
			{
				userLabel = new JLabel();
				Font aFont = new Font("Arial", Font.BOLD, 12);
				userLabel.setFont(aFont);
				add(userLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			}
			{
				//Handles the Change in The Status of Current User				
				statusChangeActionHandler = new StatusChangeActionHandler();
				jPanelStatusButtonPanel = new JPanel();
				BorderLayout jPanelStatusButtonPanelLayout = new BorderLayout();
				jPanelStatusButtonPanel.setLayout(jPanelStatusButtonPanelLayout);
				add(jPanelStatusButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				// The model selects the first status as it is built, which happens before the
				// listener is added, so no change event is sent while the panel is constructed.
				statusComboBox = new JComboBox<IMUserStatus>(IMUserStatus.values());
				statusComboBox.setForeground(Color.black);

				statusComboBox.setName("JCombBox_Status");
				statusComboBox.setRenderer(new StatusListRenderer());
				jPanelStatusButtonPanel.add(statusComboBox, BorderLayout.CENTER);				
				statusComboBox.setPreferredSize(new java.awt.Dimension(200, 25));
				statusComboBox.setOpaque(true);
				statusComboBox.setBorder(new EmptyBorder(1, 1, 1, 1));
				statusComboBox.addActionListener(statusChangeActionHandler);

				PreferenceManager aNewPrefManager = PreferenceManager.getInstance();
				String aMergeMessengerUserStatusMessage = aNewPrefManager.getLocalPreference(
						"mergeMessengerUserStatusMessage", null);
				// With no stored message, the default is "@ " plus the local host name (or just "@ "
				// when the name cannot be found), and it is
				// saved at once. A stored message is passed through mapLatin1Chars and written
				// back in that mapped form.
				if (aMergeMessengerUserStatusMessage == null)
				{
					String aHostName = "";
					try
					{
						aHostName = InetAddress.getLocalHost().getHostName();
					}
					catch (Exception theException)
					{
						itsLogger.error("Exception while reading the local host name", theException);
					}
					customStatusText = new RoundedTextField(new FixedLengthPlainDocument(50), "@ "
							+ aHostName, 0);
					// This save has to come after customStatusText is created, because
					// getStatusMessage reads the text back from that field.
					aNewPrefManager.setLocalPreference("mergeMessengerUserStatusMessage", getStatusMessage());
				}
				else
				{
					customStatusText = new RoundedTextField(new FixedLengthPlainDocument(50),
							NameFormatUtilities.mapLatin1Chars(aMergeMessengerUserStatusMessage), 0);
					aNewPrefManager.setLocalPreference("mergeMessengerUserStatusMessage",
							NameFormatUtilities.mapLatin1Chars(aMergeMessengerUserStatusMessage));
				}

				this.add(customStatusText, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				// The same handler object serves both as the drop-down's ActionListener and as
				// this field's KeyListener, and only a released Enter key acts here.
				customStatusText.addKeyListener(statusChangeActionHandler);
				customStatusText.setName("roundedtextField_StatusText");

			}
		}
		catch (Exception e)
		{
			// An exception here is printed and swallowed, so the constructor still returns, and
			// any component not yet created stays null.
			e.printStackTrace();
		}
	}
	
    /**
     * Action listener for Status change, e.g. combo box, enter etc
     *
     */
    class StatusChangeActionHandler extends KeyAdapter implements ActionListener {

        /**
         * This flag gates only actionPerformed, so Enter in the text field is still forwarded
         * while it is false.
         */
        boolean isActionEnabled = true;
        public void actionPerformed(ActionEvent theEvent) {
        	if (!isActionEnabled)
        	{
        		return;
        	}
            // Events from any source other than the drop-down are ignored. getStatusMessage is
            // read again after setText, so the parent gets the mapped text, not what was typed.
            if (theEvent.getSource() == statusComboBox) {
            	String statusMessage = NameFormatUtilities.mapLatin1Chars(getStatusMessage());
            	customStatusText.setText(statusMessage);
				if (itsParent != null)
					itsParent.changeStatus(getStatus(), getStatusMessage());
            }

        }

        public void keyReleased(KeyEvent theEvent) 
        { 
            // Follows the same steps as the drop-down path: map, write back, forward.
            if (theEvent.getKeyCode() == KeyEvent.VK_ENTER) 
            {
            	String statusMessage = NameFormatUtilities.mapLatin1Chars(getStatusMessage());
            	customStatusText.setText(statusMessage);
				if (itsParent != null)
					itsParent.changeStatus(getStatus(), getStatusMessage());
            }
        }

		public void setActionEnabled(boolean isActionEnabled) 
		{
			this.isActionEnabled = isActionEnabled;
		}
    } 

    /**
     * Set the current status of the user
     * @param theStatus Current status of the user
     */
    public void setCurrentStatus(IMUserStatus theStatus) {
    	// setSelectedItem fires an ActionEvent on the drop-down, and muting the handler keeps that
    	// programmatic change from being sent to changeStatus. The finally block re-enables it
    	// even when the selection throws.
    	statusChangeActionHandler.setActionEnabled(false);
    	try
    	{
    		statusComboBox.setSelectedItem(theStatus);
    	}
    	catch(Exception theException)
    	{
    		itsLogger.error("Exception while changing the status", theException);
    	}
    	finally 
    	{
    		statusChangeActionHandler.setActionEnabled(true);
    	}
        
    }

    /**
     * Get the currently selected status
     * @return
     */
    public IMUserStatus getStatus() {
        return (IMUserStatus) statusComboBox.getSelectedItem();
    }

    /**
     * Get Status Message
     * @return Status Message typed by user
     */
    public String getStatusMessage() {
        // Returns the raw field text, which has gone through mapLatin1Chars only if Enter or a
        // drop-down change has rewritten the field since the last edit.
        return this.customStatusText.getText();
    }

    private static class StatusListRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
			Component aLabel = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Only IMUserStatus values get an icon, taken from getStatusIcon. Any other value
			// keeps the default text-only rendering.
			if (value instanceof IMUserStatus)
			{
				((JLabel)aLabel).setIcon(IMUserStatus.getStatusIcon((IMUserStatus)value));
			}
			return aLabel;
		}
    }
  

}
