/*
 * Builds the header strip of the report viewer: a navigation group on the left with Previous and
 * Next study buttons and a Compare button, and a Close button on the right. Compare and Close work
 * as a two-state toggle through setComparisonView. While both buttons exist it shows exactly one
 * of them and records the mode in isComparisonView. Clicking Compare enters comparison mode and
 * clicking Close leaves it. Callers attach behaviour later by passing Swing Actions to the
 * set…Action methods, and they control enabling through the enable methods. dispose strips every
 * action listener from the four buttons and drops them.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ReportHeaderPanel extends GradientPanel
{

    /**
     * Default font for header panel buttons.
     */
    private static final Font DEFAULT_BUTTON_FONT = new Font( "Tahoma", Font.BOLD, 12 );
    private static final long serialVersionUID = 1L;
    private JButton  itsCompareButton;
    private JButton itsPreviousButton;
    private JButton itsNextButton;
    private JButton itsCloseButton;
    /**
     * Current mode: true while Close is shown and Compare is hidden. The deferred runnable in
     * setStudyNavigationButtonEnable reads it when the runnable runs, not when it is queued.
     */
    private boolean isComparisonView;
    
    public ReportHeaderPanel(boolean comparisonView)
    {
        // The header background colour fills the first three colour arguments and the info
        // container colour the fourth; the numeric arguments go to GradientPanel unchanged.
        super( ReportViewerColorProfile.getInstance().
               getReportHeaderPanelBackgroundColor(),
               ReportViewerColorProfile.getInstance().
               getReportHeaderPanelBackgroundColor(),
               ReportViewerColorProfile.getInstance().
               getReportHeaderPanelBackgroundColor(), 
               0.05f,
               0.10f, 
               ReportViewerColorProfile.getInstance().
               getReportInfoContainerBackgroundColor(), 
               0, 
               0 );

        // The flag must be stored before initComponents, which applies it through
        // setComparisonView to set the starting visibility of Compare and Close.
        this.isComparisonView = comparisonView;
        initComponents();
    }

    /**
     * initialize panel components
     */
    private void initComponents()
    {   	
    	JPanel nextPreviousPanel = new GradientPanel(ReportViewerColorProfile.getInstance().getActionButtonBackgroundColor(), 
				ReportViewerColorProfile.getInstance().getActionButtonBackgroundColor(), 
				ReportViewerColorProfile.getInstance().getActionButtonBackgroundColor(), 
				0.05f, 0.10f,
				ReportViewerColorProfile.getInstance().getActionButtonBackgroundColor(), 
				7, 
				5);
		// GridLayout(1,2) gives Previous and Next equal cells, so with the 260-pixel preferred
		// panel width each cell is about 130 pixels wide.
		nextPreviousPanel.setLayout(new GridLayout(1,2));
		nextPreviousPanel.setPreferredSize(new Dimension(260, 30));
		
        setLayout( new BorderLayout() );
        
        // navigationPanel keeps the Previous/Next group on its west edge and Compare on its east
        // edge; the whole group sits west in the header while Close sits east.
        JPanel navigationPanel = new JPanel( new BorderLayout()); 
        navigationPanel.add( nextPreviousPanel, BorderLayout.WEST);
        add( navigationPanel, BorderLayout.WEST); 
        
        // Previous and Next are ActionButtons, so they paint the header colour behind their text;
        // the component names give each button a fixed identifier for lookup by name.
        itsPreviousButton = createActionButton("Previous Study");
        itsPreviousButton.setPreferredSize( new Dimension( 230, 20 ) );
        itsPreviousButton.setName("jPanel_ReportPreviousButton");
        
        itsNextButton = createActionButton("Next Study");
        itsNextButton.setName("jPanel_ReportNextButton");
        // Puts the text to the left of any icon that a later Action supplies.
        itsNextButton.setHorizontalTextPosition(SwingConstants.LEFT);
        itsNextButton.setPreferredSize( new Dimension( 130, 20 ) );
        
        // Compare is a plain factory button, not an ActionButton, so it keeps its own look and is
        // coloured with the study tile selection colour.
        itsCompareButton = WidgetFactory.getInstance().getJButton("Compare");
        itsCompareButton.setBackground(ReportViewerColorProfile.getInstance().getStudyTilesSelectionColor());
        itsCompareButton.setForeground(ReportViewerColorProfile.getInstance().getReportPanelTextColor());
        itsCompareButton.setPreferredSize(new Dimension(82,20));
        itsCompareButton.setName("RoundedButton");
        itsCompareButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        itsCompareButton.setName("jPanel_ReportCompareButton");
     
        nextPreviousPanel.add(itsPreviousButton);
        nextPreviousPanel.add(itsNextButton);
        
        JPanel panel = new JPanel();
        panel.add(itsCompareButton);
        
        navigationPanel.add(panel,BorderLayout.EAST); 

        JPanel buttonPanel = WidgetFactory.getInstance().getJPanel( new FlowLayout() );
        buttonPanel.setOpaque( false );
        itsCloseButton =  createActionButton("Close");
        itsCloseButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        itsCloseButton.setPreferredSize(new Dimension(100,20));
        // Runs once both Compare and Close exist, so the null guards in setComparisonView pass and
        // exactly one of the two becomes visible for the starting mode.
        this.setComparisonView(this.isComparisonView);
        buttonPanel.add( itsCloseButton);
        add( buttonPanel, BorderLayout.EAST );
        
        // These listeners stay registered alongside any Action installed later through
        // setCompareAction or setCloseAction, so a click both runs that Action and flips the mode.
        // revalidate lays out the header again because one button appeared and another vanished.
        itsCompareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setComparisonView(true);
                revalidate();
            }
        });
        
        itsCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setComparisonView(false);
                revalidate();
            }
        });
        // Close starts visible only when the constructor flag set comparison view; otherwise a
        // later setComparisonView(true) shows it.
        itsCloseButton.setVisible(isComparisonView);
        // Compare starts disabled until a caller passes true to setStudyNavigationButtonEnable.
        setStudyNavigationButtonEnable(false);
    }

    /**
     * Sets the enabled status of Compare button
     * @param isEnable
     */
    protected void setStudyNavigationButtonEnable(final boolean isEnable)
    {
        // Only Compare and Close are touched here. Close is hidden whenever the panel is not in
        // comparison mode and is never shown by this method, and Compare takes the requested
        // enabled state.
        Runnable runnable = new Runnable() {
            
            @Override
            public void run()
            {
                if(!isComparisonView)
                {
                    itsCloseButton.setVisible(false);
                }
                itsCompareButton.setEnabled(isEnable);
                revalidate();
            }
        };
        
        // Swing components must be changed on the event dispatch thread. A call already on that
        // thread applies at once; any other call is queued, so its effect is not yet visible when
        // this method returns.
        if( SwingUtilities.isEventDispatchThread() )
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater( runnable );
        }
    }

    /**
     * Creates action button with specified text.
     * @param theText Text to be written on created button.
     * @return Created action button.
     */
    private ActionButton createActionButton( String theText )
    {
        // Every action button gets the bold 12-point font and the profile's action text colour.
        ActionButton aActionButton = new ActionButton( theText );
        aActionButton.setFont( DEFAULT_BUTTON_FONT );
        aActionButton.setForeground(ReportViewerColorProfile.getInstance().getActionButtonTextColor());
        return aActionButton;
    }
    
    /**
     * Compare is visible exactly when Close is hidden; for example, true hides Compare and shows
     * Close. The null checks let this run after dispose has cleared the buttons.
     */
    public void setComparisonView(boolean isComparisonView)
    {
        this.isComparisonView = isComparisonView;
        if(itsCompareButton != null)
        {
           itsCompareButton.setVisible(!isComparisonView);
        }
        setCloseButtonVisible(isComparisonView);
    }
    
    private void setCloseButtonVisible(boolean isComparisonView)
    {
       if(itsCloseButton != null)
       {
          itsCloseButton.setVisible(isComparisonView);
       }
    }

    /**
     * An installed Action also supplies the button's text and enabled state. The null check makes
     * this a no-op after dispose.
     */
    public void setCompareAction( Action compareAction )
    {
        if( itsCompareButton != null ) 
        {
            itsCompareButton.setAction( compareAction );
        }
    }
    
    public void setCloseAction( Action closeAction )
    {
        if( itsCloseButton != null ) 
        {
            itsCloseButton.setAction( closeAction );
        }
    }
    
	/**
	 * Unlike the Compare and Close setters, these four methods have no null check and assume
	 * dispose has not yet run.
	 */
	public void setPreviousStudyAction(Action previousAction) {
		itsPreviousButton.setAction(previousAction);
	}

	public void setNextStudyAction(Action nextAction) {
		itsNextButton.setAction(nextAction);
	}

	public void enablePreviousButton(boolean isEnable) {
		itsPreviousButton.setEnabled(isEnable);
	}

	public void enableNextButton(boolean isEnable) {
		itsNextButton.setEnabled(isEnable);
	}
	
	/**
	 * The result also reflects the enabled property of any Action installed through
	 * setNextStudyAction.
	 */
	public boolean isNextButtonEnabled() {
		return itsNextButton.isEnabled();
	}
    /**
     * Button that paints a gradient background behind its content.
     */
    public static class ActionButton extends JButton
    {
        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         */
        public ActionButton( String theText )
        {
            super( theText );
            // With content-area filling off, the look and feel does not paint its own button
            // background, so only the fill from paintComponent shows behind the text.
            setContentAreaFilled( false );
        }
        
        /** (non-Javadoc)
         * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
         */
        @Override
        protected void paintComponent( Graphics g )
        {
            Graphics2D g2 = (Graphics2D) g;
            // Both ends of the gradient use the same header colour, so the fill comes out as one
            // flat colour over the button's full height.
            GradientPaint p = 
                new GradientPaint( 
                    0, 
                    0, 
                    ReportViewerColorProfile.getInstance().getReportHeaderPanelBackgroundColor(), 
                    0, 
                    getHeight(), 
                    ReportViewerColorProfile.getInstance().getReportHeaderPanelBackgroundColor() );
            
            // The previous Paint is restored so that later painting on this Graphics, including
            // the superclass call, does not inherit the gradient.
            Paint oldPaint = g2.getPaint();
            g2.setPaint(p);
            g2.fillRect(0, 0, getWidth(), getHeight() );
            g2.setPaint(oldPaint);
            
            super.paintComponent( g );
        }
    }

    /**
     * Removes the listeners from all buttons and releases them.
     */
    public void dispose()
    {
        // Removes every listener, including any installed Action and the internal mode-switching
        // listeners, then nulls the buttons. After this only the null-guarded methods can still be
        // called.
        removeActionListener(itsPreviousButton);
        removeActionListener(itsNextButton);
        removeActionListener(itsCloseButton);
        removeActionListener(itsCompareButton);
        itsPreviousButton = null;
        itsNextButton = null;
        itsCloseButton = null;
        itsCompareButton = null;
    }

    private void removeActionListener(JButton theButton)
    {
        if (theButton != null)
        {
            // getActionListeners returns an array, so removing listeners inside the loop does not
            // disturb the iteration.
            ActionListener[] actionListeners = theButton.getActionListeners();
            for (ActionListener actionListener : actionListeners)
            {
                theButton.removeActionListener(actionListener);
            }
        }
    }
}
