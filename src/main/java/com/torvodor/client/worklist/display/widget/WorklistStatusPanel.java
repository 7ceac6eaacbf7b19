package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.worklist.WorklistManagementPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * This class is a panel that shows the status of a worklist: a status icon,
 * the worklist name, the number of exams and an optional warning message.
 */
public class WorklistStatusPanel extends JPanel
{
	private static final long	serialVersionUID = 4473560952730644915L;

	// Icons for image status
	private static final Icon itsGreenIcon = LoadImages.getImage("worklist/green-ball.gif");
	private static final Icon itsRedIcon = LoadImages.getImage("worklist/red-ball.gif");
	private static final Icon aGreenIconFlashing = LoadImages.getImage("worklist/green-ball-flashing.gif");
	private static final Icon aRedIconFlashing = LoadImages.getImage("worklist/red-ball-flashing.gif");
	
    /**
     * Status codes for setStatusIndicator. Any other value leaves the current icon unchanged.
     */
    public static final int SOLID_RED = 1;
    public static final int FLASHING_RED = 2;
    public static final int FLASHING_GREEN = 3;
    public static final int SOLID_GREEN = 4;
    public static final int OFF = 5;

    /**
     * Appended after the count text whenever setNumberOfExams is called with overLimit true.
     */
    public static final String OVERLIMIT_MESSAGE = " - Limit exceeded; older exams not shown.";

	private JLabel itsNameLabel;
	private JLabel itsDummyLabel;
	private JLabel itsStatusIconLabel;
	private JLabel itsNumberEntriesLabel;
	private JLabel itsMessageLabel;
	
	/**
	 * Starts empty, so the name label has no text until setWorklistName is called.
	 */
	private String itsWorklistName = "";
	private WorklistSelectionPanel itsOwner;
	
	/**
	 * Guards both the click action and the hover underline in LinkListener. It is reset on every
	 * setWorklistName call.
	 */
	private boolean itsEnableHyperlink = true;
	
	/** Build a panel.  
	 * @param theOwner Panel that owns/displays this status
	 * @param theViewerType Type of the viewer showing this panel
	 */
	public WorklistStatusPanel(WorklistSelectionPanel theOwner, TorvodorBrowser.ViewerType theViewerType)
	{
		setLayout(new BorderLayout());
		
		itsOwner = theOwner;
		
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		
		itsNameLabel = WidgetFactory.getInstance().getJLabel();
		LinkListener aLinkListener = new LinkListener();
		itsNameLabel.addMouseListener(aLinkListener);
		
		itsStatusIconLabel = WidgetFactory.getInstance().getJLabel();
		itsMessageLabel = WidgetFactory.getInstance().getJLabel();
		itsMessageLabel.setMaximumSize(new Dimension(50, 20));
		itsNumberEntriesLabel = WidgetFactory.getInstance().getJLabel();
		itsNumberEntriesLabel.setMaximumSize(new Dimension(50, 20));
	
		itsNameLabel.setText(itsWorklistName);
		itsNumberEntriesLabel.setText(itsNumberEntriesLabel.getText());
		
		// Components get different names only when the ortho splash screen is enabled and the
		// viewer is a teaching folder.
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled() && theViewerType == TorvodorBrowser.ViewerType.TEACHINGFOLDERS)
		{
			itsNameLabel.setName("CustomWorklistStatusLabel_Name");
			itsNumberEntriesLabel.setName("CustomWorklistStatusLabel_EntryCount");
		}
		else
		{
			itsNameLabel.setName("WorklistStatusLabel_Name");
			itsNumberEntriesLabel.setName("WorklistStatusLabel_Count");
		}
	
		aPanel.add(itsStatusIconLabel);
		// createDummyLabel also assigns itsDummyLabel. setWorklistName sets its tool tip, so it
		// must exist before that method is first called.
		aPanel.add(createDummyLabel());
		aPanel.add(itsNameLabel);
		aPanel.add(itsNumberEntriesLabel);
		aPanel.add(itsMessageLabel);
		add(aPanel, BorderLayout.CENTER);
	}
	
	/**
	 * @return hidden "..." label that also acts as a link to the worklist.
	 */
	private JLabel createDummyLabel()
	{
	    itsDummyLabel = WidgetFactory.getInstance().getJLabel();
	    itsDummyLabel.setText("...");
	    itsDummyLabel.setForeground(Color.WHITE);
	    itsDummyLabel.setFont(new Font("Arial", Font.BOLD, 12));
	    LinkListener aLinkListener = new LinkListener();
	    itsDummyLabel.addMouseListener(aLinkListener);
	    itsDummyLabel.setVisible(false);
	    return itsDummyLabel;
	}

	/** Update this panel to reflect the specified other panel.
	 * @param theOtherPanel WorklistStatusPanel containing info to be copied into this panel. 
	 */
	public void copyStateFrom(WorklistStatusPanel theOtherPanel)
	{
		// Copies the name, the hyperlink flag and the icon. The exam count is cleared, not copied,
		// and the warning message is kept as it was.
		setWorklistName(theOtherPanel.itsWorklistName, theOtherPanel.itsEnableHyperlink);
		itsStatusIconLabel.setIcon(theOtherPanel.itsStatusIconLabel.getIcon());
	}
	
	/** Set the name of the worklist.
	 * @param theName Name of this worklist
	 * @param theEnableHyperlink
	 */
	public void setWorklistName(String theName, boolean theEnableHyperlink)
	{
		itsWorklistName = theName;
		itsNameLabel.setText(theName);
		itsNameLabel.setToolTipText(theName);
		itsDummyLabel.setToolTipText(theName);
		
		itsEnableHyperlink = theEnableHyperlink;
		
		// A new name always clears the exam count, because a fetchSize of -1 blanks the text.
		setNumberOfExams(-1, -1, false);
	}

	/** Set the name of the worklist.
	 * @param theName Name of this worklist
	 */
	public void setWorklistName(String theName)
	{
		//default to hyperlink enabled
	    setWorklistName(theName, true);
	}

	/** Get the name of the worklist.
	 * @return Name of the worklist
	 */
	public String getWorklistName()
	{
	    return itsWorklistName;
	}

	/** Set a warning message.
	 * @param theMessage Warning message
	 */
	public void setWarning(String theMessage)
	{
		itsMessageLabel.setName("jLabel_MessageLabel");
		itsMessageLabel.setText(theMessage);
		itsMessageLabel.setForeground(Color.red);
	}
	
	/** Set the status item of worklist.
	 * @param theStatus Tells what icon to display.
	 */
	public void setStatusIndicator(int theStatus)
	{
        // Unknown codes fall through every branch and leave the icon as it is. OFF removes the
        // icon.
        if (theStatus == SOLID_GREEN)
        {
    		itsStatusIconLabel.setIcon(itsGreenIcon);
        }
        else if (theStatus == FLASHING_GREEN)
        {
            itsStatusIconLabel.setIcon(aGreenIconFlashing);
        }
        else if (theStatus == SOLID_RED)
        {
    		itsStatusIconLabel.setIcon(itsRedIcon);
        }
        else if (theStatus == FLASHING_RED)
        {
            itsStatusIconLabel.setIcon(aRedIconFlashing);
        }
        else if (theStatus == OFF)
        {
            itsStatusIconLabel.setIcon(null);
        }
	}
	
	/** Set the number of exams displayed in the worklist.  A fetchSize
	 * of -1 clears the count text.
	 * @param count Count of exams displayed (negative if not known)
	 * @param fetchSize Total exams available
     * @param overLimit true if the exam limit was exceeded
	 */
	public void setNumberOfExams(int count, int fetchSize, boolean overLimit)
	{
	    String labelText;
	    
	    // Only exactly -1 clears the text. Other negative fetch sizes fall through and are
	    // printed.
	    if (fetchSize == -1) 
	    {
	        labelText = "";
	    }
	    else if (count >= fetchSize || count < 0)
	    {
	    	labelText = "(" + String.valueOf(fetchSize) + (overLimit ? "+" : "") + " Exams)" + (overLimit ? OVERLIMIT_MESSAGE : "");
	    }
	    else
	    {
	    	// For example, count 25, fetchSize 100 and overLimit give "(25 / 100+ Exams) - Limit
	    	// exceeded; older exams not shown."
	    	labelText = "(" + String.valueOf(count) + " / " + String.valueOf(fetchSize) + (overLimit ? "+" : "") + " Exams)" + (overLimit ? OVERLIMIT_MESSAGE : "");
	    }

	    itsNumberEntriesLabel.setText(labelText);
	}
	
	/**
	 * Opens the worklist management dialog on click and underlines the labels on hover.
	 */
	private class LinkListener extends MouseAdapter
	{	
	    /** {@inheritDoc}
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent theEvent)
	    {
	        if (itsEnableHyperlink)
            {
                WorklistLauncher launcher = itsOwner.getLauncher();
                
                WorklistDefinition.Type aWorklistType = WorklistDefinition.Type.Worklist;
                // A query worklist takes precedence over a teaching folder. When neither applies,
                // the type stays Worklist.
                if (launcher.isQuerWorklist())
                {
                    aWorklistType = WorklistDefinition.Type.Search;
                }
                else if (launcher.isTeachingFolder())
                {
                    aWorklistType = WorklistDefinition.Type.Folder;
                }
                
                // A management panel is built for the clicked name and type, and no reference to
                // it is kept.
                new WorklistManagementPanel(launcher.getImageViewerContentPane(), ViewerApplication.getServerRootURL(), itsWorklistName, aWorklistType);
            }
	    }

	    /** {@inheritDoc}
	     * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
	     */
	    @Override
	    public void mouseEntered(MouseEvent theEvent)
	    {
	        if (itsEnableHyperlink)
	        {
	            // The name label and the "..." label each have their own listener, so hovering
	            // over either one underlines both.
	            itsNameLabel.setText("<html><u>" + itsWorklistName + "</u></html>");
	            itsDummyLabel.setText("<html><u>" +  "..." + "</u></html>");
	        }
	    }
	    
	    /** {@inheritDoc}
	     * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
	     */
	    @Override
	    public void mouseExited(MouseEvent theEvent)
	    {
            if (itsEnableHyperlink)
            {
                // Restores the plain text set by setWorklistName, undoing the HTML underline from
                // mouseEntered.
                itsNameLabel.setText(itsWorklistName);
                itsDummyLabel.setText("...");
            }
        }
    }
}
