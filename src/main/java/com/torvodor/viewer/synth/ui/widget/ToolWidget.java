/*
 * Wraps a single ToolButton or ToolToggleButton under a name for use as a SimpleWidgetInterface.
 * The full constructor looks up the icon map first from ActionButtonManager's defaults and then
 * from an SVG toolbar image. It builds a toggle or plain button from the map's NORMAL icon,
 * applies the shared flat styling and the listener, and finally installs the remaining icon
 * states. refreshUI and setToolTipText pass straight through to the wrapped button.
 */
package com.torvodor.viewer.synth.ui.widget;

import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.images.LoadImages;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

public class ToolWidget implements SimpleWidgetInterface {

    private AbstractButton itsButton;
    private String itsName;

    public ToolWidget(final ToolButton theToolButton) {
        itsButton = theToolButton;
    }

    public ToolWidget(final ToolToggleButton theToolButton) {
        itsButton = theToolButton;
    }

    /**
     * Passes a null worker, so the button's tooltip is always the fixed text.
     */
    public ToolWidget(final String theName, final String theToolTipText, 
            final boolean theToggleButton, final String theIconNameWithSize, final ActionListener theActionListener) {
    	
    	this(theName, theToolTipText, theToggleButton, theIconNameWithSize, theActionListener, null);
    }
    
    public ToolWidget(final String theName, final String theToolTipText, 
            final boolean theToggleButton, final String theIconNameWithSize, final ActionListener theActionListener,
            ToolTipWorker toolTipWorker) {
        
        itsName = theName;
        
        // Stays null when the icon name is null or empty.
        Map < IconState, Icon > anIconMap = null;

        if (!StringUtils.isNullOrEmpty(theIconNameWithSize)){
            anIconMap = ActionButtonManager.getInstance().getDefaultIconList(theIconNameWithSize);
            
            if(anIconMap == null){
                // the last two characters hold the icon size
                String anIconName = theIconNameWithSize.substring(0, theIconNameWithSize.length() - 2);
                // For example, "zoom24" gives the name "zoom" and the size "24", which loads
                // "toolbar/zoom.svgt" at 24. A name shorter than two characters makes substring
                // throw, and a non-numeric suffix makes parseInt throw.
                String anIconSize = theIconNameWithSize.substring(anIconName.length());
                anIconMap = LoadImages.getIconMap("toolbar/"+anIconName+".svgt", Integer.parseInt(anIconSize));
            }
        }
        // Only this branch assigns itsButton, so when no icon map is found the field is still null
        // and the setName call below throws a NullPointerException.
        if (anIconMap != null){
            if (theToggleButton) {
                // Only the NORMAL icon is passed in here; the rollover and other states come from
                // setIconStates at the end.
                itsButton = new ToolToggleButton(anIconMap.get(IconState.NORMAL), toolTipWorker, theToolTipText);
            }
            else {
                itsButton = new ToolButton(anIconMap.get(IconState.NORMAL), toolTipWorker, theToolTipText);
            }
        }
        itsButton.setName(theName);
        // Registers the button with the shared ToolTipManager, and that registration is what
        // causes the button's getToolTipText override to be called.
        itsButton.setToolTipText(theToolTipText);
        itsButton.setRolloverEnabled(true);
        // Together with the empty border and the non-opaque setting, this leaves the icon painted
        // by paintComponent as the only visible part of the button.
        itsButton.setBorderPainted(false);
        itsButton.setFocusPainted(false);
        itsButton.setOpaque(false);
        itsButton.setBorder(new EmptyBorder(2, 2, 2, 2));
        itsButton.setSize(28, 28);
        itsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsButton.addActionListener(theActionListener);

        // Runs last, after the button exists, because it installs every state icon from the map
        // onto that button.
        WidgetUtils.setIconStates(itsButton, anIconMap);
    }

    public AbstractButton getWidget() {
        return itsButton;
    }

    public String getName() {
        return itsName;
    }

    /**
     * Casts to the concrete class because refreshUI is declared on ToolButton and
     * ToolToggleButton, not on AbstractButton.
     */
    public void refreshUI() {
        if (itsButton instanceof ToolButton){
            ((ToolButton)itsButton).refreshUI();
        }
        else if (itsButton instanceof ToolToggleButton){
            ((ToolToggleButton)itsButton).refreshUI();
        }
    }
    
    public void setToolTipText(String theNewToolTipText) {
        itsButton.setToolTipText(theNewToolTipText);
    }
}
