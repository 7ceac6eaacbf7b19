package com.torvodor.viewer.util;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * This dialog should appear when we've encountered the major out of
 * memory condition, no other memory allocation would be success. It is very likely
 * that the viewer is unstable when this condition is met so the viewer needs to
 * be restarted. This dialog should appear only when 
 * <li>low on physical available memory</li>
 * <li>all image frames are unselected in Cache</li>
 * <li>Digital Viewer failed to allocate more memory by freeing cache</li>
 * 
 */
public class MemoryUsageWarningDialog extends SynthDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	public static final String OUT_OF_MEMEORY_ERROR_MESSAGE_HTML = "<html><p align=CENTER>Merge PACS Viewer has encountered an out of memory condition. <br>" +
		"To ensure the integrity of the displayed images, please restart the viewer.<br></html>";
    public static final String OUT_OF_MEMEORY_ERROR_MESSAGE_TXT = "Merge PACS Viewer has encountered an out of memory condition. " +
    	"To ensure the integrity of the displayed images, please restart the viewer.";
    private static final String CLOSE_ACTION_COMMAND = "Ok";
    private final boolean isAutoHide;
    private final boolean isExitOnClose;
    private JLabel itsMessageLabel;

    /**
     * Sets the look and feel once, before any instance of this dialog is built.
     */
    static
    {
        LookAndFeelManager.setSynthLookAndFeel();
    }

    /**
     * Construct a new a out of memory warning dialog with the specified title
     * @param theTitle the dialog title
     */
	private MemoryUsageWarningDialog(String theTitle, String theMessage, boolean theAutoHide, boolean theExitOnClose) 
	{
		// Reachable only through showDialog, so each instance is shown as soon as it is built.
		super();
	    setPersistBounds(false);
	    setTitle(theTitle);
        initComponents(theMessage);
        setSize(512, 150);
        setLocationRelativeTo(null);
        // Non-modal and always on top, so the message stays visible without blocking the rest of
        // the UI.
        setModal(false);
        setAlwaysOnTop(true);
        isAutoHide = theAutoHide;
        isExitOnClose = theExitOnClose;
        // Exit dialogs are disposed when the window is closed; only the Ok button ends the
        // process. Warning dialogs are hidden instead, so showMessage can show them again.
        setDefaultCloseOperation(isExitOnClose ? DISPOSE_ON_CLOSE : HIDE_ON_CLOSE);
	}
	
    private static MemoryUsageWarningDialog showDialog(String theTitle, String theMessage, boolean theAutoHide, boolean theExitOnClose) 
    {
        // create our dialog
        final MemoryUsageWarningDialog anOutOfMemoryWarningDialog = new MemoryUsageWarningDialog(theTitle, theMessage, theAutoHide, theExitOnClose);
        anOutOfMemoryWarningDialog.setVisible(true);
        return anOutOfMemoryWarningDialog;
    }
	   
    /**
     * Show out of memory error dialog when out of memory occurrs; 
     * and will exit the viewer when it's closed.  
     * @param theMessage the message to display
     */
    public static MemoryUsageWarningDialog showOutOfMemoryErrorDialog(String theMessage) 
    {
        return showDialog("Merge PACS Viewer - Out Of Memory Condition", theMessage, false, true);
    }

    /**
     * Show out of memory warning dialog when within the limit of the low memory threashold
     * @param theMessage the message to display
     */
    public static MemoryUsageWarningDialog showMemoryUsageWarning(String theMessage) 
    {
        return showDialog("Merge PACS Viewer - Memory usage warning", theMessage, true, false);
    }
   
   
	/**
     * {@inheritDoc}
     */
	@Override
    public void setVisible(boolean theVisibility)
    {
        super.setVisible(theVisibility);
        // Each show of an auto-hiding dialog creates its own single-thread scheduler. Its task
        // hides the dialog after 10 seconds and shuts the scheduler down. The setVisible(false)
        // call schedules nothing further.
        if (theVisibility && isAutoHide)
        {    
	        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	        scheduler.schedule(() -> {
				setVisible(false);
				scheduler.shutdownNow();
			}, 10, TimeUnit.SECONDS);
        }
		
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void actionPerformed (final ActionEvent event)
	{
		// This compares references. It matches because the button's label is this same constant,
		// which JButton returns as the command when none is set.
		if(event.getActionCommand() == CLOSE_ACTION_COMMAND)
		{
		    // Exit-on-close dialogs end the whole JVM with status 0.
		    if (isExitOnClose)
		    {
		            // Close the application
		            System.exit(0);
		    }
		    else
		    {
		        setVisible(false);   
		    }
        }		
	}

    /**
     * Initialize the dialog components.
     */
	private void initComponents(String theMessage) 
	{
        JPanel contentPane = new JPanel();
        contentPane.setBorder(new LineBorder(Color.red, 4));
        setContentPane(contentPane);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Color.gray);

        itsMessageLabel = new JLabel(theMessage);
        // Style 1 is Font.BOLD.
        itsMessageLabel.setFont(new Font("MS Sans Serif", 1, 15));
        itsMessageLabel.setHorizontalAlignment(JLabel.CENTER);
        itsMessageLabel.setVerticalAlignment(JLabel.CENTER);
        getContentPane().add(itsMessageLabel, BorderLayout.CENTER);

        JPanel aPanelAtBottom = new JPanel(new FlowLayout());
        final JButton anOkButton = new JButton(CLOSE_ACTION_COMMAND);
        anOkButton.addActionListener(this);
        aPanelAtBottom.add(anOkButton);
        anOkButton.setPreferredSize(new Dimension(80, 30));
        getContentPane().add(aPanelAtBottom, BorderLayout.SOUTH);
    }
	
    /**
     * Shows the out of memory error dialog.
     */
	public static void main(final String[] theArgs)
	{
	    // Shows the exit-on-close variant, so pressing Ok ends the process.
	    showOutOfMemoryErrorDialog(OUT_OF_MEMEORY_ERROR_MESSAGE_HTML);
	}
    
	/**
	 * Replaces the text and shows the dialog again. For an auto-hide dialog, this starts a new
	 * 10-second timer.
	 */
	public void showMessage(String theMessage)
	{
	    itsMessageLabel.setText(theMessage);
        this.setVisible(true);
	}
}
