package com.torvodor.viewer.synth.ui.widget;

import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.preferences.PreferenceManager;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.ToolTipManager;

/**
 * The <code>ToolButton</code> class is a custom extension of the default
 * <code>JButton</code> class used to override the default painting 
 * mechanism to use a graphic instead.
 */  
public class ToolButton extends JButton {
	
    /**
     * Constructors taking no Icon leave the button unpainted: paintComponent draws only when
     * getIcon() is non-null.
     */
    private static final long serialVersionUID = 664369147806056231L;
	
    private ToolTipWorker toolTipWorker;

    /** Tooltip text used when no tooltip worker is set **/
    private String theToolTipText;
		
	public ToolButton() { }

	public ToolButton(ToolTipWorker toolTipWorker, String theToolTipText) {
		this.toolTipWorker = toolTipWorker;
		this.theToolTipText = theToolTipText;
	}

	/**
	 * Constructor
	 * 
	 *  @param theIcon	an Icon that sets up the image the button is drawn with 
	 */  
	public ToolButton(final Icon theIcon, ToolTipWorker toolTipWorker, String theToolTipText) {
		super(theIcon);
		this.toolTipWorker = toolTipWorker;
		this.theToolTipText = theToolTipText;
	}
		

	/**
	 * Overrided to paint using a graphic instead of a border/fill
	 * (which is the default button drawing mechanism)
	 */  
	public void paintComponent(Graphics theG) 
	{
		// Nothing is drawn without an icon, because the default border and fill painting is never
		// called.
		if (getIcon() != null) 
		{
		    WidgetUtils.paintIconButton(theG, this);
		}
	}

	/**
	 * Method is triggered by external objects to update button UI
	 */  
	public void refreshUI() 
	{
	}

	/**
	 * Re-evaluates the tooltip text on every request. With a
	 * ReportViewerToolTipWorker reporting "View Report", the tooltip of
	 * the report viewer toolbar action is returned instead.
	 */
	@Override
	public String getToolTipText(final MouseEvent event) 
	{
		if (toolTipWorker instanceof ReportViewerToolTipWorker)
		{
			// The dismiss delay lives on the shared ToolTipManager, so each request sets it again.
			// Integer.MAX_VALUE keeps this tooltip up until the mouse leaves.
			ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			toolTipWorker.execute(this);
			
			// HTML tags are stripped and case is ignored, so "<b>View Report</b>" also matches.
			if (toolTipWorker.getFormattedToolTip() != null && 
					toolTipWorker.getFormattedToolTip()
						.replaceAll("\\<.*?\\>", "")
							.equalsIgnoreCase("View Report"))
			{
				return ActionButtonManager.getInstance()
					.getToolBarAction("STUDY_REPORT_VIEWER").getToolTip();
			}
		}
		else
		{
			// This reset is needed because a report viewer button may have set the shared delay to
			// Integer.MAX_VALUE. The delay falls back to 3000 ms when the preference is unset.
			int aTooltipDelay = PreferenceManager.getInstance()
				.getPreferenceAsInt("tooltipDismissDelay", 3000);
			ToolTipManager.sharedInstance().setDismissDelay(aTooltipDelay);
		}

		// When a worker is present it runs on every request, and its text always wins over
		// theToolTipText.
		if (toolTipWorker != null)
		{
			toolTipWorker.execute(this);
			return toolTipWorker.getFormattedToolTip();	
		}

		return theToolTipText;
	}
	
	/**
	 * Method is used to set new tool tip text.
	 * 
	 * @param toolTipText String to use for the buttons new tooltip text
	 */
	public void setToolButtonToolTipText(String toolTipText)
	{
		theToolTipText = toolTipText;
	}
}
