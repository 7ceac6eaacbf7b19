/*
 * A Swing dialog shows the launch timings of one study as label/value pairs in a fixed grid of 16
 * rows and 2 columns. At the end of construction it registers an inner handler with the shared
 * PerformanceMetrics instance. Each metric that reaches the handler rewrites its value label, and
 * some rows stay hidden until their metric first arrives. closeDialog undoes the setup: it clears
 * that study's metrics using the UID shown in the dialog, unregisters the same handler instance,
 * and then disposes the window.
 */
package com.zennerel.performance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

import com.zennerel.performance.PerformanceMetrics.PerformanceMetric;

public class ViewerPerformanceMetricsDlg extends JDialog {
    
	private static final long serialVersionUID = 1L;
	/**
	 * Holds every label/value cell. The order of the add calls below decides placement: left cell
	 * is the caption, right cell is the value.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Value labels start as a placeholder and keep it until the handler receives the matching
	 * metric.
	 */
	private final JLabel TTFI_Current = new JLabel("Pending...");
	private final JLabel TTLI_Current = new JLabel("Pending...");
	private final JLabel TTG3D_Current = new JLabel("Pending...");	
	private final JLabel TFT_Current = new JLabel("Pending..");	
	private final JLabel TAT_Current = new JLabel("Pending...");
	private final JLabel TAPB_Primary_Current = new JLabel("Pending...");
	private final JLabel TAPB_All_Current = new JLabel("Pending...");
	/**
	 * Caption labels for optional rows are fields rather than locals so the handler can make them
	 * visible later.
	 */
	private final JLabel TTL_Document_Label = new JLabel("Time to load Document viewer");
	private final JLabel TTG3D_Label = new JLabel("Time to generate 3D volume");
	private final JLabel TTD_Masterid_Label = new JLabel("Time to display Master ID");	
	private final JLabel TT_Viewer_Response_Label = new JLabel("Time taken for viewer response");
	private final JLabel FPS_First_Pass_Label = new JLabel("Frame per second for first pass");
	private final JLabel FPS_Second_Pass_Label = new JLabel("Frame per second for second pass");
	private final JLabel TT_Frames_Label = new JLabel("Time taken to pass through frames");
	private final JLabel TTD_Masterid = new JLabel("Pending...");
	private final JLabel TT_ViewerResponse = new JLabel("Pending...");
	private final JLabel FPS_First_Pass_Text = new JLabel("Pending...");
	private final JLabel FPS_Second_Pass_Text = new JLabel("Pending...");
	private final JLabel TT_FPS = new JLabel("Pending...");
	private final JLabel TTL_Document_Viewer = new JLabel("Pending...");
	/**
	 * Its text is the study key: the constructor sets it and closeDialog reads it back to clear
	 * the stored metrics.
	 */
	private final JLabel StudyInstanceUID_Current = new JLabel();
	private final JLabel Status_Current = new JLabel("");
	/**
	 * One handler instance is kept so the object removed in closeDialog is the same one added in
	 * the constructor.
	 */
	private final MetricChangeHandler metricChangeHandler = new MetricChangeHandler();
	private static final Logger logger = Logger.getLogger(ViewerPerformanceMetricsDlg.class);
	
	/**
	 * Create the dialog.
	 */
	public ViewerPerformanceMetricsDlg(JFrame parent, String studyInstanceUID, String demographics) {		
		super(parent);
		setTitle("StudyLaunch performance metrics");
		// Places the window at screen position 100,100 with a size of 723 by 403 pixels.
		setBounds(100, 100, 723, 403);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// With a nonzero row count GridLayout derives the column count from the number of
		// components: the 32 components added below fill 16 rows of 2, while a 33rd would produce
		// ceil(33/16) = 3 columns and shift every cell.
		contentPanel.setLayout(new GridLayout(16, 2, 0, 0));
		
		{
			JLabel SUID_Label = new JLabel("Study Instance UID");
			contentPanel.add(SUID_Label);
		}
					
		{
			StudyInstanceUID_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			StudyInstanceUID_Current.setName("StudyInstanceUID_Current");
			// The given UID is shown here and also becomes the key that closeDialog passes to
			// clear.
			StudyInstanceUID_Current.setText(studyInstanceUID);
			contentPanel.add(StudyInstanceUID_Current);
		}
		
		{
			JLabel demographics_Label = new JLabel("Demographics");
			contentPanel.add(demographics_Label);
			// Demographics are set once here and never updated by the handler.
			JLabel demographics_Current = new JLabel(demographics);
			demographics_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			contentPanel.add(demographics_Current);
		}
					
		{
			JLabel TTFI_Label = new JLabel("TTFI");
			contentPanel.add(TTFI_Label);
		}
					
		{
			TTFI_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TTFI_Current.setName("TTFI_Current");
			contentPanel.add(TTFI_Current);
		}
					
		{
			JLabel TTLI_Label = new JLabel("TTLI");
			contentPanel.add(TTLI_Label);
		}
					
		{
			TTLI_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TTLI_Current.setName("TTLI_Current");
			contentPanel.add(TTLI_Current);
		}	
		
		{
			JLabel TFT_Label = new JLabel("TFT");
			contentPanel.add(TFT_Label);
		}
					
		{
			TFT_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TFT_Current.setName("TFT_Current");
			contentPanel.add(TFT_Current);
		}	
		
		{
			JLabel TAT_Label = new JLabel("TAT");
			contentPanel.add(TAT_Label);
		}
					
		{
			TAT_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TAT_Current.setName("TAT_Current");
			contentPanel.add(TAT_Current);
		}	
		
		{
			JLabel TAPB_Primary_Label = new JLabel("TAPB Primary Study");
			contentPanel.add(TAPB_Primary_Label);
		}
					
		{
			TAPB_Primary_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TAPB_Primary_Current.setName("TAPB_Primary_Current");
			contentPanel.add(TAPB_Primary_Current);
		}
		
		{
			JLabel TAPB_All_Label = new JLabel("TAPB All Studies");
			contentPanel.add(TAPB_All_Label);
		}
					
		{
			TAPB_All_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TAPB_All_Current.setName("TAPB_All_Current");
			contentPanel.add(TAPB_All_Current);
		}
		
		{			
			contentPanel.add(TTG3D_Label);
			// Hidden until a TTG3D metric arrives. Hiding does not remove the component, so the
			// add order and the 32-cell count still hold.
			TTG3D_Label.setVisible(false);
		}
					
		{
			TTG3D_Current.setFont(new Font("Tahoma", Font.BOLD, 13));
			TTG3D_Current.setName("TTG3D_Current");
			contentPanel.add(TTG3D_Current);
			TTG3D_Current.setVisible(false);
		}
		
		{
			contentPanel.add(TTL_Document_Label);
			// This row and those below it (document viewer, master ID, viewer response,
			// first/second pass FPS, frame time) start hidden and are revealed by the handler.
			TTL_Document_Label.setVisible(false);
		}
		
		{
			TTL_Document_Viewer.setFont(new Font("Tahoma", Font.BOLD, 13));
			TTL_Document_Viewer.setName("TTL_Document_Viewer");
			contentPanel.add(TTL_Document_Viewer);
			TTL_Document_Viewer.setVisible(false);
		}
		
		{
			contentPanel.add(TTD_Masterid_Label);
			TTD_Masterid_Label.setVisible(false);
		}
		
		{
			TTD_Masterid.setFont(new Font("Tahoma", Font.BOLD, 13));
			TTD_Masterid.setName("TTD_MasterID");
			contentPanel.add(TTD_Masterid);
			TTD_Masterid.setVisible(false);
		}
		
		{
			contentPanel.add(TT_Viewer_Response_Label);
			TT_Viewer_Response_Label.setVisible(false);
		}
		
		{
			TT_ViewerResponse.setFont(new Font("Tahoma", Font.BOLD, 13));
			TT_ViewerResponse.setName("TT_ViewerResponse");
			contentPanel.add(TT_ViewerResponse);
			TT_ViewerResponse.setVisible(false);
		}
		
		{
			contentPanel.add(FPS_First_Pass_Label);
			FPS_First_Pass_Label.setVisible(false);
		}
		
		{
			FPS_First_Pass_Text.setFont(new Font("Tahoma", Font.BOLD, 13));
			FPS_First_Pass_Text.setName("FPS_FirstPass");
			contentPanel.add(FPS_First_Pass_Text);
			FPS_First_Pass_Text.setVisible(false);
		}
		
		{
			contentPanel.add(FPS_Second_Pass_Label);
			FPS_Second_Pass_Label.setVisible(false);
		}
		
		{
			FPS_Second_Pass_Text.setFont(new Font("Tahoma", Font.BOLD, 13));
			FPS_Second_Pass_Text.setName("FPS_SecondPass");
			contentPanel.add(FPS_Second_Pass_Text);
			FPS_Second_Pass_Text.setVisible(false);
		}
		
		{
			contentPanel.add(TT_Frames_Label);
			TT_Frames_Label.setVisible(false);
		}
		
		{
			TT_FPS.setFont(new Font("Tahoma", Font.BOLD, 13));
			TT_FPS.setName("TT_FPS");
			contentPanel.add(TT_FPS);
			TT_FPS.setVisible(false);
		}
		
		{
			JLabel Status_Label = new JLabel("Status");
			contentPanel.add(Status_Label);
		}
		
		{			
			// Status starts empty and disabled. The handler enables it and sets "Complete" when
			// TAPB_ALL, TTG3D or TTL_DV arrives.
			Status_Current.setForeground(new Color(0, 206, 209));
			Status_Current.setFont(new Font("Tahoma", Font.BOLD, 15));
			Status_Current.setName("VPMD_Status");
			Status_Current.setEnabled(false);
			contentPanel.add(Status_Current);
		}
		
		{
			final JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
						
			{
				final JButton closeButton = new JButton("Close");
				closeButton.setName("VPMD_Close");
				// Walks up five parents (button panel, content pane, layered pane, root pane,
				// dialog) to reach the enclosing dialog. This only disposes it and does not clear
				// metrics or remove the listener, unlike closeDialog.
				closeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						((JDialog) closeButton.getParent().getParent().getParent().getParent().getParent()).dispose();
					}
				});
				// The button sits in its own right-aligned panel at the south edge, outside the
				// 16-row grid.
				buttonPane.add(closeButton);
				
			}
		}
		
		// Registered last, after every label exists, so any callback has fully built labels to
		// update.
		PerformanceMetrics.getInstance().addListener(metricChangeHandler);
		
	}

	/**
	 * Order matters: the UID label must still hold the study key when clear runs, and the listener
	 * is removed before dispose so no later update reaches a disposed dialog.
	 */
	public void closeDialog() {		
        PerformanceMetrics.getInstance().clear(StudyInstanceUID_Current.getText());
        PerformanceMetrics.getInstance().removeListener(metricChangeHandler);
        dispose();
    }
	
	/**
	 * Routes each metric to its value label. Metrics not matched by any branch are ignored.
	 */
	private class MetricChangeHandler implements PerformanceMetrics.MetricChangeListener {
        /**
         * Timing values are divided by 1000f and shown with Float's string form, so 2500 becomes
         * "2.5" and 1000 becomes "1.0". Each branch also logs the shown text.
         */
        public void updateMetric(PerformanceMetric metric, long value) {
        	
            if (metric == PerformanceMetric.TFT) {
                TFT_Current.setText(value/ 1000f + "");
                logger.info("TFT: " + TFT_Current.getText());
            } else if (metric == PerformanceMetric.TAT) {
                TAT_Current.setText(value/ 1000f + "");
                logger.info("TAT: " + TAT_Current.getText());
            } else if (metric == PerformanceMetric.TAPB_ALL) {
                // TAPB_ALL also marks the status as complete. If other metrics arrive later, their
                // labels still update.
                TAPB_All_Current.setText(value/ 1000f + "");
                logger.info("TAPB_All: " + TAPB_All_Current.getText());
                Status_Current.setEnabled(true);
                Status_Current.setText("Complete");
            } else if (metric == PerformanceMetric.TAPB_PRIMARY) {
                TAPB_Primary_Current.setText(value/ 1000f + "");
                logger.info("TAPB_Primary: " + TAPB_Primary_Current.getText());            	
            } else if (metric == PerformanceMetric.TTFI) {
                TTFI_Current.setText(value/ 1000f + "");
                logger.info("TTFI: " + TTFI_Current.getText());
            } else if (metric == PerformanceMetric.TTLI) {
                TTLI_Current.setText(value/ 1000f + "");
                logger.info("TTLI: " + TTLI_Current.getText());            	            	
            } else if (metric == PerformanceMetric.TTG3D) {
            	// The caption and value are both made visible on first arrival; later arrivals
            	// only overwrite the text.
            	TTG3D_Label.setVisible(true);
                TTG3D_Current.setVisible(true);
                TTG3D_Current.setText(value/ 1000f + "");
                logger.info("TTG3D: " + TTG3D_Current.getText());
                Status_Current.setEnabled(true);
                // TTG3D sets the same "Complete" status as TAPB_ALL, so whichever of the two
                // arrives first turns it on.
                Status_Current.setText("Complete");
            } else if (metric == PerformanceMetric.TTL_DV) {
            	TTL_Document_Label.setVisible(true);
                TTL_Document_Viewer.setVisible(true);
                TTL_Document_Viewer.setText(value/ 1000f + "");
                logger.info("TTL_DV: " + TTL_Document_Viewer.getText());
                // TTL_DV is the third metric that sets the "Complete" status.
                Status_Current.setEnabled(true);
                Status_Current.setText("Complete");
            } else if (metric == PerformanceMetric.TTD_MI) {
            	// Master ID time is revealed and scaled like the other timings, but it does not
            	// change the status.
            	TTD_Masterid_Label.setVisible(true);
                TTD_Masterid.setVisible(true);
                TTD_Masterid.setText(value/ 1000f + "");
                logger.info("MI: " + TTD_Masterid.getText());            	
            } else if (metric == PerformanceMetric.TT_RS) {
            	// Viewer response time follows the same reveal-then-scale pattern without touching
            	// the status.
            	TT_Viewer_Response_Label.setVisible(true);
                TT_ViewerResponse.setVisible(true);
                TT_ViewerResponse.setText(value/ 1000f + "");
                logger.info("RS: " + TT_ViewerResponse.getText());            	
            } else if (metric == PerformanceMetric.TT_FPS) {
            	// Frame pass-through time is scaled by 1000 like the other timings, unlike the two
            	// FPS rows below.
            	TT_Frames_Label.setVisible(true);
                TT_FPS.setVisible(true);
                TT_FPS.setText(value/ 1000f + "");
                logger.info("TT_FPS: " + TT_FPS.getText());            	
            } else if (metric == PerformanceMetric.FPS_FP) {
            	FPS_First_Pass_Label.setVisible(true);
            	FPS_First_Pass_Text.setVisible(true);
            	// FPS values are shown unscaled, so 30 displays as "30" and not "0.03".
            	FPS_First_Pass_Text.setText(value + "");
            	logger.info("FPS_FP: " + FPS_First_Pass_Text.getText());
            } else if (metric == PerformanceMetric.FPS_SP) { 
            	FPS_Second_Pass_Label.setVisible(true);
            	FPS_Second_Pass_Text.setVisible(true);
            	// Second-pass FPS mirrors the first pass: revealed on arrival, shown raw and
            	// logged.
            	FPS_Second_Pass_Text.setText(value + "");
            	logger.info("FPS_SP: " + FPS_Second_Pass_Text.getText());
            }
        }
    }
	
	
}
