/*
 * A dialog holding one progress bar that shows an indeterminate "Please wait ..." animation from
 * the moment it is built. Callers show it while work runs elsewhere and hide and dispose of it
 * when that work ends, as BackgroundTaskWithProgress does once its task reaches DONE.
 */
package com.torvodor.viewer.integration;

import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** Synth Dialog showing indeterminate progress bar while app is busy.
 *
 */
public class ProgressDialog extends SynthDialog {

	private static final long serialVersionUID = -2661127305098137239L;
	private final JPanel itsContainer;
	private JProgressBar itsProgressBar;
	
    public  ProgressDialog(Frame frame, String name) {
    	   super(frame, name, true);
    	   setLayout(new BorderLayout());
    
    	   itsContainer = new JPanel(new BorderLayout());
           itsContainer.setBackground(Color.darkGray);
           itsContainer.setOpaque(true);
           setContentPane(itsContainer);

           // Progress bar
           itsProgressBar = new JProgressBar();
           itsProgressBar.setMinimum(0);
           // The 0 to 99 range matters only in determinate mode, which startProgress switches off
           // before the dialog is shown.
           itsProgressBar.setMaximum(99);
           itsProgressBar.setStringPainted(true);
           itsProgressBar.setString("");
           itsProgressBar.setIndeterminate(false);
           itsProgressBar.setBorderPainted(false);
           itsContainer.add(itsProgressBar, BorderLayout.CENTER);

           setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
           this.setResizable(false);
           this.setMinimumSize(new Dimension(400, 40));
           setLocationRelativeTo(itsContainer);
           // Set before pack() so the packed size already fits the "Please wait ..." text.
           startProgress();
           pack();
           
        }

    
    public ProgressDialog(JDialog parent,String title) {
		// Forwards to the Frame constructor with the frame that SwingUtils.findParentFrame returns
		// for the given dialog.
		this(SwingUtils.findParentFrame(parent),title);
	}

	private void startProgress(){
           itsProgressBar.setString("Please wait ...");
           itsProgressBar.setIndeterminate(true);
           itsProgressBar.invalidate();
           validate();
    }
    
	
}
