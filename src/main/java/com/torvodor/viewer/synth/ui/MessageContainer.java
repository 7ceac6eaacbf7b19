package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.GroupManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * This a container panel which displays the all the messages 
 * that were sent and received .
 *
 */

public class MessageContainer extends JPanel implements Scrollable 
{
	
	/** A generated serial version UID, which could be changed if the format changes */
	private static final long serialVersionUID = 1L;
	
	
	/** The logger instance for this class */
	private static Logger itsLogger = Logger.getLogger(MessageContainer.class);
	
	/**
	 * This panel is placed inside scrollPane as its viewport view. Callers add getScrollPane(),
	 * not the panel itself.
	 */
	private final JScrollPane scrollPane = new JScrollPane();
	
	/**
	 * One listener instance is shared by every message panel.
	 */
	private MessagePanelListener messagePanelListener = new MessagePanelListener();

	/**
	 * Stored in a field so that the listener can be removed.  Otherwise,
	 * auto-scroll will continue to work after users have interacted with
	 * the container. 
	 */
	private AdjustmentListener adjustmentListener;

	/**
	 * Stored in a field so that the listener can be removed.  Otherwise,
	 * auto-scroll will continue to work after users have interacted with
	 * the container. 
	 */
	private AWTEventListener eventListener;

	/**
	 * Static and shared. constructIconForGroup rescales this same ImageIcon in place whenever a
	 * group has no icon.
	 */
	private static Icon DEFAULT_ICON = ImageLoader.getImageIcon("erdefaultbubble.png"); 
	
	// maps group id of the comment to the icon associated with the group
	// 		<GroupID, Icon>
	private Map<Integer, Icon> iconImageMap = new HashMap<Integer, Icon>();
	
	private ERPanel itsERpanel;
	
	/**
	 * Constructor to create the MessageContainer
	 * @param itsServerURL
	 * @param itsPatientID
	 * @param itsPtIDIssuer
	 * @param itsAccessionNumber
	 * @param itsStudyInstanceUID
	 * @param itsERPanel
	 */
	MessageContainer( String itsServerURL, String itsPatientID, String itsPtIDIssuer, String itsAccessionNumber, String itsStudyInstanceUID, ERPanel itsERPanel){
		itsERpanel = itsERPanel;
		initGUI(itsServerURL, itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyInstanceUID);
	}

	
	/**
	 * Cause a dispose is called on this class inside the containing modal dialog's Dispose() method, there are a few listeners that we
	 * need to get rid of properly to make sure that resource leaks don't occur
	 */
	public void dispose() {
		// Must run when the owning dialog closes. The Toolkit listener otherwise keeps this
		// container reachable.
		itsERpanel.destroySpinner();
		iconImageMap.clear();
		removeListeners();
	}
	
	private void removeListeners() {
		// The null checks let this run twice: once from the mouse listener and again from dispose.
		if (adjustmentListener != null) {
			scrollPane.getVerticalScrollBar().removeAdjustmentListener(adjustmentListener);
			adjustmentListener = null;
		}
		if (eventListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
			eventListener = null;
		}
	}

	/**
	 * Initialize the GUI.
	 */
	private void initGUI(String itsServerURL, String itsPatientID, String itsPtIDIssuer, String itsAccessionNumber, String itsStudyInstanceUID) 
	{	
		
		// set the main Layout for this container
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		// With getScrollableTracksViewportWidth returning true, messages are sized to the viewport
		// width instead of scrolling sideways.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		scrollPane.setViewportView(this);

		adjustmentListener = new AdjustmentListener() {
			/** {@inheritDoc} */
			@Override
			public void adjustmentValueChanged(AdjustmentEvent evt) {
				Adjustable source = evt.getAdjustable();
				// Every scrollbar change snaps to the bottom, so the newest message stays in view
				// while comments load.
				source.setValue(source.getMaximum());
			}
		};
		scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
		
		// add an event listener
		// If user scrolls up to view previous comments,
		// we want to stop the auto scroll down to the last comment
		eventListener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent evt) {
				if (evt instanceof MouseEvent) {
					MouseEvent me = (MouseEvent)evt;
					// The Toolkit listener sees mouse events from the whole application. Only a
					// press or wheel inside this scroll pane stops auto-scroll, and it stays off
					// for good.
					if ((me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_WHEEL) && descendsFromScrollPane(me.getComponent())) {
						removeListeners();
					} 
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);		

		
		populateMessages(itsServerURL, itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyInstanceUID);
	}

	/**
	 * Determines if this component is a descendent of the scroll pane.
	 */
	private boolean descendsFromScrollPane(Component component) {
		boolean descends = false;
		// Walks up the parent chain. A null component ends the walk with false.
		if (Objects.equals(component, scrollPane)) {
			descends = true;
		} else if (component != null) {
			descends = descendsFromScrollPane(component.getParent());
		}
		return descends;
	}


	/**
	 * Show the list of messsages that were exchanged
	 */
	private void populateMessages(String itsServerURL, String itsPatientID, String itsPtIDIssuer, String itsAccessionNumber, String itsStudyInstanceUID)
	{
		// Every exit path of the worker below destroys this spinner.
		itsERpanel.initializeSpinner();
		
		SwingWorker<List<SharedComment>, Void> work = new SwingWorker<List<SharedComment>, Void>() {

			List<SharedComment> sharedComments = new ArrayList<SharedComment>();

			@Override
			public List<SharedComment> doInBackground() {
				try {
					
					// Runs on the worker thread, off the event thread.
					StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance().getStudyCommentServiceClient(itsServerURL);
					
					sharedComments = aCommentService.getComments(itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyInstanceUID, true);
			
					
			    	// pre-construct the Icon Image
			    	for (SharedComment comment : sharedComments ) {
			    		Integer groupId = comment.getGroupId();

			    		// One icon per group id, built here before done() reads the map on the
			    		// event thread.
			    		Icon imageIcon = iconImageMap.get(groupId);
			    		if (imageIcon == null ) {
				    		imageIcon = constructIconForGroup(comment);
			    			iconImageMap.put(groupId, imageIcon);
			    		}
			    	}
			    				    				    		
					return sharedComments;
					   
				} catch(Exception theException) {     
					itsLogger.error("Exception while getting shared commnets for ER panel." ,  theException);
					itsERpanel.destroySpinner();					
					// A null result makes done() show the empty-state label.
					return null;
				} 
			}

			@Override
			public void done() {
				try {

		    		// get() rethrows a background failure wrapped in an exception, which the catch
		    		// below logs.
		    		List<SharedComment> aComments = get();
		    		
					if (aComments == null || aComments.isEmpty() ) {						
						JLabel label = new JLabel("<html><b> No comments. Add comments and change status below. </b></html>");
				        label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
						MessageContainer.this.add(label);
					} else {						
			    		// Reverses the returned list in place, so messages are added top to bottom
			    		// in the opposite order to the service's.
			    		Collections.reverse(aComments);
				        for (SharedComment aSharedComment : aComments) {		        
				        	addNewMessage(aSharedComment);
				        }
					}
			        
			        // Refreshes the panel after all messages have been added on the event thread.
			        MessageContainer.this.updateUI();
			        itsERpanel.destroySpinner();					
								        
				} catch(Exception theException) {           
					itsLogger.error("Exception while getting shared commnets for ER panel." ,  theException);
					itsERpanel.destroySpinner();					
				} 
			}
		};
		work.execute();	

		
	}
	
	/**
	 * An icon that is not an ImageIcon throws ClassCastException here. doInBackground catches it,
	 * and the list then shows as having no comments.
	 */
	private ImageIcon constructIconForGroup(SharedComment aSharedComment) {
		Icon icon = GroupManager.getInstance().getIcon(aSharedComment.getGroupId());
		if (icon == null) {
		        icon = DEFAULT_ICON; 
		}
		ImageIcon groupImageIcon = ((ImageIcon)icon); 
		
        Image iconImage = groupImageIcon.getImage();
        // Always 32x32, whatever the source aspect ratio.
        iconImage = iconImage.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
        groupImageIcon.setImage(iconImage); 			        
        
        return  groupImageIcon;
	}
	
	/**
	 * A method to create a new message in this container.
	 * @param aSharedComment
	 */
	private void addNewMessage(SharedComment aSharedComment) {
					
		// The icon comes from the map filled in doInBackground, keyed by the same group id.
		MessagePanel aMessagePanel = new MessagePanel(aSharedComment, iconImageMap.get(aSharedComment.getGroupId()));					
		aMessagePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));		       
		this.add(aMessagePanel);
				
		//add a listener to the message panel
		aMessagePanel.addMouseListener(messagePanelListener);			
	}
	
	protected JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * When a message is clicked, then the VoiceClip command is executed to play the associated voice clip.
	 *
	 */
	private class MessagePanelListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent theMouseEvent){
			Object source = theMouseEvent.getSource();
			if (source instanceof MessagePanel){
				SharedComment sharedComment = ((MessagePanel)source).getSharedComment();	
				// Only comments carrying a SOP instance UID have a clip to play.
				if ((sharedComment != null) && (!StringUtils.isNullOrEmpty(sharedComment.getSOPInstanceUID()))){
					VoiceClip itsVoiceClip = new VoiceClip();
					itsVoiceClip.execute(ViewerApplication.getServerRootURL(), sharedComment.getStudyInstanceUid(), sharedComment.getSOPInstanceUID());					
				}
			}
		}
	}


	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}


	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// Fixed pixel steps, independent of the visible area.
		return 30;
	}


	@Override
	public boolean getScrollableTracksViewportHeight() {
		// False lets the content grow taller than the viewport and scroll vertically.
		return false;
	}


	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}


	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
			int direction) {
		return 50;
	}
}
