/*
 * Shows a confirmation for deleting a hanging protocol and reports whether the user chose to
 * proceed. showDialog switches to the Synth look and feel, builds and shows the dialog, restores
 * the system look and feel, then returns the proceed flag. While the dialog is showing, a
 * SwingWorker fetches the protocol's subscribers on a background thread. Back on the event thread,
 * it lists up to five of them and enables the Proceed button. Only the Proceed button sets the
 * flag, so any other way of closing the dialog returns false.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.HangingProtocolServiceClient;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Dialog for confirming deletion of a hanging protocol.
 * 
 *
 */
public class DeleteHangingProtocolDialog extends SynthDialog
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DeleteHangingProtocolDialog.class);
	private static final Icon OPTION_PANE_WARNING = ImageLoader.getImageIcon("option_pane_warning.png");
	
	/**
	 * Written by the Proceed button's listener and read by showDialog once the dialog has closed.
	 */
	private boolean proceed = false;

	/**
	 * Show dialog.
	 * @param owner the owning window; can be null.
	 * @param serverUrl the server URL, used to obtain subscribers.
	 * @return true if it should continue; false otherwise
	 */
	public static boolean showDialog(final Window owner, final String serverUrl, final HangingProtocol hangingProtocol)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		DeleteHangingProtocolDialog dialog = new DeleteHangingProtocolDialog(owner, serverUrl, hangingProtocol);
		dialog.setLocationRelativeTo(owner);
		// showDialog reads proceed right after this call, so the result reflects the user's choice
		// only when setVisible blocks until the dialog is disposed, as it does for a modal dialog.
		dialog.setVisible(true);			
		// Runs after the dialog has closed; its components were built under the Synth look and
		// feel set before construction.
		LookAndFeelManager.resetSystemLookAndFeel();
		
		return dialog.proceed;
	}
	
	private DeleteHangingProtocolDialog(final Window owner, final String serverUrl, final HangingProtocol hangingProtocol)
	{
		super(owner, "Delete Hanging Protocol", true, false);
		initGui(serverUrl, hangingProtocol);
	}
	
	private void initGui(final String serverUrl, final HangingProtocol hangingProtocol)
	{
		this.setName("DeleteHangingProtocolDialog");
		this.setResizable(false);
		
		JPanel labelPanel = new JPanel();
		// hangingProtocol must be non-null here, or the constructor fails before the dialog is
		// shown.
		JLabel deleteLabel = new JLabel("Please confirm deletion of the hanging protocol " + hangingProtocol.getName() + ".", 
			OPTION_PANE_WARNING, SwingConstants.LEFT);
		// Both subscriber labels stay empty unless the worker returns a non-empty list, in which
		// case only the spacing struts show.
		JLabel subscribersHeaderLabel = new JLabel("");
		JLabel subscribersListLabel = new JLabel("");
		
		JPanel buttonPanel = new JPanel();
		JButton proceedButton = WidgetFactory.getInstance().getJButton("Proceed with Deletion");
		JButton cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
		
		subscribersListLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20)); // top, left, bottom, right
		
		// done() enables the button whether or not the lookup succeeded, so a failed subscriber
		// query still lets the user delete.
		proceedButton.setEnabled(false); // Wait until we know who the subscribers are.
		proceedButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ev)
			{
				proceed = true;
				DeleteHangingProtocolDialog.this.dispose();
			}
		});		
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ev)
			{
				DeleteHangingProtocolDialog.this.dispose();
			}
		});		
		
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));
		labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));  // top, left, bottom, right
		
		labelPanel.add(deleteLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		
		labelPanel.add(subscribersHeaderLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		labelPanel.add(subscribersListLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(0, 20)));		
		
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10)); // top, left, bottom, right
		
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(proceedButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPanel.add(cancelButton);
		
		Container contentPane = getContentPane();
		contentPane.add(labelPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.PAGE_END);
		
		// The first pack sizes the dialog without a subscriber list; done() packs again after
		// filling it in.
		pack();
		// Started last, after every component has been added, so the worker's done() always finds
		// the labels and button in place.
		loadSubscribedUsers(serverUrl, hangingProtocol, subscribersHeaderLabel, subscribersListLabel, proceedButton);
	}
	
	// Asynchronously load the list of hanging protocol subscribers, and update
	// the UI with that list.
	private void loadSubscribedUsers(final String serverUrl, final HangingProtocol hangingProtocol,
		final JLabel headerLabel, final JLabel listLabel, final JButton proceedButton)
	{
		SwingWorker<List<User>, Void> subscriberWorker = new SwingWorker<List<User>, Void>()
		{
			@Override
			public List<User> doInBackground()
			{
				logger.info("DeleteHangingProtocolDialog calling HP Service to obtain subscribers.");
				List<User> subscribers = null;
		        try
		        {
		            // Any exception from the service is logged and swallowed, leaving subscribers
		            // null so that done() treats it like an empty list.
		            HangingProtocolServiceClient service = WebServiceClientCache.getInstance().getHangingProtocolServiceClient(serverUrl);
		            subscribers = service.getHangingProtocolSubscribers(hangingProtocol.getId());
		            if (subscribers == null)
		            {
		            	logger.info("Obtained null subscriber list.");
		            }
		            else
		            {
		            	logger.info("Obtained " + String.valueOf(subscribers.size()) + " subscribers.");
		            }
		        }        	
		        catch (Exception ex)
		        {
		        	logger.warn("Could not retrieve subscribers for hanging protocol.", ex);
		        }
		        return subscribers;
			}
			
			@Override
			public void done()
			{
				logger.info("Filling in subscribers.");
				List<User> subscribers = null;
				try
				{
					// If get() throws, subscribers stays null and the dialog shows no subscriber
					// section.
					subscribers = get();
				}
				catch (Exception ex)
				{
					logger.warn("Could not obtain subscribers from background thread.", ex);
				}
				
				// Enabled before the list is built, so Proceed becomes usable even when there are
				// no subscribers.
				proceedButton.setEnabled(true);
				if (subscribers != null && ! subscribers.isEmpty())
				{		
					headerLabel.setText("Note that the following users are currently subscribed:");
					
					// List at most five subscribers; further ones are shown as "...".
					StringBuilder builder = new StringBuilder();
					builder.append("<html>");
					int ct = 0;
					while (ct < 5 && ! subscribers.isEmpty())
					{
						// remove(0) consumes the returned list, so whatever remains after the loop
						// means there were more than five. With 7 subscribers, five entries are
						// joined by <br> and then "<br>..." is appended because 2 remain.
						User subscriber = subscribers.remove(0);
						if (ct > 0)
						{
							builder.append("<br>");
						}
						String name = ClientDisplayUtils.getDisplayName(subscriber.getLastName(), 
							subscriber.getFirstName(), subscriber.getMiddleName());
						if (! StringUtils.isNullOrEmpty(name))
						{
							// Yields "name (login)", or just "(login)" when the display name is
							// null or empty.
							builder.append(name).append(" ");
						}
						builder.append("(").append(subscriber.getLogin()).append(")");
						++ct;
					}
					if (! subscribers.isEmpty())
					{
						builder.append("<br>...");
					}
					builder.append("</html>");
					listLabel.setText(builder.toString());
					// Resize the dialog to fit the subscriber list.
					logger.info("Restructuring DeleteHangingProtocolDialog.");
					// done() runs on the event dispatch thread, so the labels and the dialog size
					// can be changed directly here.
					DeleteHangingProtocolDialog.this.pack();
				}
				logger.info("DeleteHangingProtocolDialog built.");
			}
		};
		subscriberWorker.execute();
	}
}
