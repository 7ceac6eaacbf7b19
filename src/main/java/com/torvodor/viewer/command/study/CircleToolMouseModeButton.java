/*
 * Provides a compound toolbar toggle: a circle tool button in the centre and a small down-arrow
 * button on the east that opens the circle tool preference popup. The mouse mode pushed to the
 * study window manager's mouse-mode manager comes from the "circleToolType" preference. That
 * preference chooses between the measurement circle mode and the plain circle mode. A single
 * listener handles clicks on the inner button and actions on the outer widget. The outer widget
 * paints a dark fill and a light rounded border behind both buttons.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.image.CircleToolPreferenceMenu;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

//Custom widget that shows the circle mouse mode and includes a preferences sub-button
public class CircleToolMouseModeButton extends ToolToggleButton 
{
    private static final long serialVersionUID = 8605719430596377069L;
    private final static Logger itsLogger = Logger.getLogger(CircleToolMouseModeButton.class);
    private static final String CTRL_NAME = "CircleToolButton";
    /**
     * All sizes are derived from this value. For example, with 32 the circle icon loads at 26, the
     * arrow icon at 32/4-2=6, and the widget is 40 wide and 32 high.
     */
    private int itsPhysicalIconSize = 0;
    private JToggleButton itsCircleButton = null;
    private static final String CIRCLE_TOOL_BUTTON_ICON = "toolbar/mouseModeCircleMeasurement.svgt";
    private StudyWindowManager itsStudyWindowManager;

    CircleToolMouseModeButton(String theName, String theToolTip, StudyWindowManager theStudyWindowManager,boolean theVisible) 
    {
        super(null);
        itsStudyWindowManager = theStudyWindowManager;
        itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
        Map<IconState, Icon> anIconMap = LoadImages.getIconMap(CIRCLE_TOOL_BUTTON_ICON, itsPhysicalIconSize-6);
        itsCircleButton = WidgetFactory.getInstance().getJToggleButton(anIconMap);
        itsCircleButton.setName(theName);
        // The action command is fixed from the preference at construction time. actionPerformed
        // compares it with the current preference value, so it switches mode only while the two
        // still match.
        itsCircleButton.setActionCommand(getCircleToolPreferenceValue());
        CircleToolListenser aCircleToolListener = new CircleToolListenser();
        itsCircleButton.addActionListener(aCircleToolListener);
        // Registered as both action and mouse listener, so one click on the circle button can
        // request the mode through both paths.
        itsCircleButton.addMouseListener(aCircleToolListener);
        itsCircleButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsCircleButton.setToolTipText(theToolTip);

        ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN,(itsPhysicalIconSize / 4) - 2);
        theArrowIcon.setFillColor(Color.WHITE);
        JButton anArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
        // The popup action is bound to the circle button, which anchors the popup and is selected
        // when the popup is used.
        anArrowButton.addActionListener( new CircleToolButtonAction(itsCircleButton));
        anArrowButton.setToolTipText(theToolTip + " Preferences");
        anArrowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The extra quarter of the icon size leaves room for the arrow button on the east side.
        int aWidth = itsPhysicalIconSize +(itsPhysicalIconSize / 4);
        int aHeight = itsPhysicalIconSize;
            
        setSize(aWidth, aHeight);
        setMinimumSize(new Dimension(aWidth, aHeight));
        setMaximumSize(new Dimension(aWidth, aHeight));
        setPreferredSize(new Dimension(aWidth, aHeight));
        BorderLayout aBorderLayout = new BorderLayout();
        aBorderLayout.setHgap(1);
        setLayout(aBorderLayout);
        add(itsCircleButton, BorderLayout.CENTER);
        add(anArrowButton, BorderLayout.EAST);
        
        setVisible(theVisible);
        
        // The outer widget gets its control name and the same listener, so actions fired on it
        // also go through the preference check.
        setAppToolBarButtonproperty(aCircleToolListener);
    }
    
    /**
     * The WITHMEASUREMENT default and any exception both give "mouseModeCircleMeasurement"; any
     * other stored value, compared without regard to case, gives "mouseModeCircle".
     */
    private String getCircleToolPreferenceValue()
    {
        String aMouseModeName = "mouseModeCircleMeasurement";
        try 
        {
             String aDisplayLabelModePref = PreferenceManager.getInstance().getPreference("circleToolType",EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name());
             if(EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name().equalsIgnoreCase(aDisplayLabelModePref))
             {
                 aMouseModeName = "mouseModeCircleMeasurement";
             }
             else
             {
                 aMouseModeName = "mouseModeCircle";
             }
        }
        catch (Exception aAnException)
        {
            itsLogger.error("Error while getting preference value for circle tool"+aAnException.getMessage());
        }
        return aMouseModeName;
    }

    @Override
    public void refreshUI() 
    {
        updateUI();
    }

    /**
     * This returns the inner circle button, not this composite, as the toggle that represents the
     * tool.
     */
    @Override
    public AbstractButton getToggleButton() 
    {
        return itsCircleButton;
    }
    
    private void setAppToolBarButtonproperty(CircleToolListenser theListener)
    {
        setName(CTRL_NAME);
        addActionListener(theListener);
       
    }
    
    /**
     * The dark fill is drawn before super so the normal painting lands on top of it.
     */
    @Override
    public void paintComponent(Graphics theGraphics)
    {
        Graphics2D a2DGraphics = (Graphics2D)theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        a2DGraphics.setColor(Color.DARK_GRAY);
        a2DGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), 1, 1);
        super.paintComponent(theGraphics);
    }
    
    /**
     * The width and height are reduced by one so the rounded outline stays inside the component's
     * bounds.
     */
    @Override
    protected void paintBorder(Graphics theGraphics)
    {
        Graphics2D a2DGraphics = (Graphics2D)theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        a2DGraphics.setColor(Color.LIGHT_GRAY);
        a2DGraphics.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 8, 8);
    }
    
    
    
    private class CircleToolListenser extends MouseAdapter implements ActionListener
    {
        @Override
        public void mouseClicked(MouseEvent theEvent) 
        {
            // A mouse click always applies the current preference, whatever action command the
            // button holds.
            itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(getCircleToolPreferenceValue());
        }
        
        @Override
        public void actionPerformed(ActionEvent theEvent) 
        {
            String aCircleToolPreferenceValue = getCircleToolPreferenceValue();
            if(theEvent.getActionCommand().equals(aCircleToolPreferenceValue))
            {
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(aCircleToolPreferenceValue);
            }
        }
        
    }

    /**
     * The popup is rebuilt for the primary study window on each press. Whenever a menu is
     * returned, the current circle mode is applied and the circle button is selected, so opening
     * or closing the menu also activates the tool.
     */
    private class CircleToolButtonAction extends AbstractAction 
    {
        private static final long serialVersionUID = -5576239627156132465L;
        private JPopupMenu itsPopupMenu = null;
        private final CircleToolPreferenceMenu itsPreferenceMenu = new CircleToolPreferenceMenu();
        private JToggleButton itsToolButton;
        public CircleToolButtonAction(JToggleButton theButton)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            itsToolButton = theButton;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) 
        {
            String aPrimaryStudyUID = itsStudyWindowManager.getStudyManager().getPrimaryStudyUID();
            StudyWindow aStudyWindow = itsStudyWindowManager.getStudyWindow(aPrimaryStudyUID);
            itsPopupMenu = itsPreferenceMenu.getPopUpMenuItem(aStudyWindow);

            if (itsPopupMenu != null) 
            {
                if (itsPopupMenu.isVisible()) 
                {
                    itsPopupMenu.setVisible(false);
                } 
                else
                {
                    // The popup appears at the circle button's left edge, moved down by the
                    // button's y position plus its height.
                    itsPopupMenu.show(itsToolButton, 0, itsToolButton.getY() + itsToolButton.getHeight());
                }
                itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(getCircleToolPreferenceValue());
                itsToolButton.setSelected(true);
            }
        }
    }
}
