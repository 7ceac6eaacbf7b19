/*
 * Paints a toggle button as its icon alone and works out its tooltip each time Swing asks for it.
 * Each request first sets the dismiss delay on the shared ToolTipManager, which affects every
 * component's tooltips, and then takes the text from the worker if there is one, otherwise from
 * the stored text.
 */
package com.torvodor.viewer.synth.ui.widget;

import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.preferences.PreferenceManager;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;

public class ToolToggleButton extends JToggleButton {

    private static final long serialVersionUID = 6332273370582032510L;

    /**
     * Asked on every tooltip request; when it is null, theToolTipText is returned instead.
     */
    private ToolTipWorker toolTipWorker;
    
    /** Tooltip text used when no tooltip worker is set **/
    private String theToolTipText;


    public ToolToggleButton(final Icon theIcon)
    {
        super(theIcon);
    }

    public ToolToggleButton(final Icon theIcon, ToolTipWorker toolTipWorker, String theToolTipText) {
        super(theIcon);
        this.toolTipWorker = toolTipWorker;
        this.theToolTipText = theToolTipText;
    }

    @Override
    public void paintComponent(Graphics theG) {
        if (getIcon() != null) {
            WidgetUtils.paintIconButton(theG, this);
        }
    }

    public void refreshUI() {
    }
    
    public AbstractButton getToggleButton() {
    	return null;
    }
    
	@Override
	public String getToolTipText(final MouseEvent event) 
	{
		// The instanceof test is false for a null worker, so a button with no worker gets the
		// preference-based delay.
		if (toolTipWorker instanceof ReportViewerToolTipWorker)
		{
			ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		}
		else
		{
			// The preference is read in milliseconds, so 3000 keeps a tooltip visible for three
			// seconds.
			int aTooltipDelay = PreferenceManager.getInstance().getPreferenceAsInt("tooltipDismissDelay", 3000);
			ToolTipManager.sharedInstance().setDismissDelay(aTooltipDelay);
		}

		if (toolTipWorker != null)
		{
			// execute(this) runs before the text is read so that the worker can compute it for
			// this particular button.
			toolTipWorker.execute(this);
			return toolTipWorker.getToolTipText();	
		}

		return theToolTipText;
	}
}
