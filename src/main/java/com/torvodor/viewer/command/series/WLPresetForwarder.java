package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.command.image.WindowLevel;
import com.torvodor.viewer.command.threed.ApplyWLPreset;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.event.KeyEvent;

/**
 * Forwards the WL Preset command to either WindowLevel or the ApplyWLPreset command.
 * <p>
 * For 2D images, the window level acts on the image directly,
 * while for 3D images, the window level applies to the 3D object.  So the correct command has to be
 * invoked based on the window type triggering the command.
 * </p>
 */
public class WLPresetForwarder extends SeriesWindowCommandAdapter {

    /**
     * Passed unchanged to whichever command handles each key press.
     */
    private String itsPresetMode;
    private int    itsAmount;

    /**
     * Initialize the command with the preset mode and the amount passed on to the forwarded command.
     */
    public WLPresetForwarder (String thePresetMode, int theAmount) {

        itsPresetMode = thePresetMode;
        itsAmount     = theAmount;

    }

    @Override
    public void keyPressed(KeyEvent theEvent) {

    	// 3D series windows and the render control get ApplyWLPreset on the event source. Any
    	// other source gets WindowLevel with the whole key event. A new command is built per
    	// press, so no state carries between presses.
    	if (theEvent.getSource() instanceof AbstractSeries3DWindow || theEvent.getSource() instanceof hdrcRenderControl) {
    		ApplyWLPreset aCommand = new ApplyWLPreset(itsPresetMode, itsAmount);
    		aCommand.execute(theEvent.getSource());
    	}
    	else {
    		WindowLevel aCommand = new WindowLevel(itsPresetMode, itsAmount);
    		aCommand.keyPressed(theEvent);
    	}
    	
    }

}
