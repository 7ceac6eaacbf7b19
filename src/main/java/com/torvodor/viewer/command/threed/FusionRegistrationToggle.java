/*
 * Provides a check-box command that switches a fusion window's manual registration mode on and
 * off. getMenuItem and isToggled both read the mode from the window's RenderControlFusion, so the
 * check mark follows the render control rather than any state kept here. execute flips the mode.
 * Before turning the mode on, it asks the user to confirm when the base and overlay image sets
 * report the same frame-of-reference UID. hasToggleState returning true tells the framework to
 * query isToggled for the button state.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class FusionRegistrationToggle extends ThreeDWindowCommandAdapter {

    public JMenuItem [] getMenuItem(Object theSource) {

        JMenuItem aMenuItem = new JCheckBoxMenuItem("Registration Mode");

        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        if (aSeries3dWindow instanceof SeriesMprFusionWindow) {

            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3dWindow.getRenderControl();
            aMenuItem.setSelected(aRenderControl.isInRegistrationMode());
            aMenuItem.addActionListener(createActionListenerWithSource(aSeries3dWindow));

        }

        return new JMenuItem[] {aMenuItem};
        
    }

    public void execute(Object theSource) {

        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        if (aSeries3dWindow instanceof SeriesMprFusionWindow) {
    
            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3dWindow.getRenderControl();
            // When registration is already running, a click turns it off with no prompt.
            if (aRenderControl.isInRegistrationMode()) {

                aRenderControl.stopRegistrationMode();

            }
            else {

                boolean aStartRegistrationMode = true;
                SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow)aSeries3dWindow;
                
                String aBaseFor = ImageSetUtils.getFrameOfRefUid(aFusionWindow.getImageSetBase());
                String anOverlayFor = ImageSetUtils.getFrameOfRefUid(aFusionWindow.getImageSetOverlay());
                
                // The prompt appears only when the base UID is non-null and non-empty and equals
                // the overlay UID. A missing base UID or differing UIDs start registration
                // directly.
                if (!StringUtils.isNullOrEmpty(aBaseFor) && aBaseFor.equals(anOverlayFor)) {

                	// The dialog is shown under the Synth look and feel, and the system look and
                	// feel is restored as soon as it returns.
                	LookAndFeelManager.setSynthLookAndFeel();
                    int anAnswer = JOptionPane.showConfirmDialog(null, 
                                                                "Fused images share a common frame of reference.  Are you sure you want to enable manual registration?",
                                                                "Registration for Common Frame of Reference",
                                                                JOptionPane.YES_NO_OPTION);
                	LookAndFeelManager.resetSystemLookAndFeel();

                    // Any answer other than Yes, including closing the dialog, cancels the start.
                    if (anAnswer != JOptionPane.YES_OPTION) {
                    	
                        aStartRegistrationMode = false;
                    	
                    }
                    
                }
                
                if (aStartRegistrationMode) {
                
                	aRenderControl.startRegistrationMode();
                
                }
                else {
                
                	// The mode was left unchanged, so the title bar's toggle button state is
                	// refreshed to match the render control again.
                	aSeries3dWindow.getTitleButtonBar().updateToggleButtonState();
                
                }
                
            }

        }        

    }

    public boolean hasToggleState() {
        return true;
    }
    
    public boolean isToggled(Object theSource) {

        boolean anIsToggled = false;

        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        if (aSeries3dWindow instanceof SeriesMprFusionWindow) {

            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3dWindow.getRenderControl();
            // A fusion window without a render control reports not toggled instead of failing.
            if (aRenderControl != null) {

                anIsToggled = aRenderControl.isInRegistrationMode();

            }
            
        }
        
        return anIsToggled;

    }    
    
}
