/*
 * Builds a borderless, transparent button whose only visible content is an arrow. It creates one
 * ArrowIcon per button state, all with the same orientation, style and size, and varies their fill
 * and outline colors. The state-to-icon map is handed to WidgetUtils.setIconStates. The map is
 * kept so setArrowSize can resize every icon later and apply them again.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A javax.swing.JButton showing an ArrowIcon with a fill color derived
 * for each of the button states.
 */
public class ArrowButton extends JButton
{
    private static final long serialVersionUID = 3445687624738353263L;

    private Map<IconState, Icon> itsIconMap;

    public ArrowButton(ArrowIcon.Orientation theOrientation, ArrowIcon.Style theStyle, int theSize,
            Color theOutlineColor, Color theNormalFillColor, Color theDisabledColor)
    {
        // Sized to the number of IconState constants, since the constructor puts one icon per
        // state.
        itsIconMap = new HashMap<IconState, Icon>(IconState.values().length);

        ArrowIcon aNormalIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        aNormalIcon.setFillColor(theNormalFillColor);
        aNormalIcon.setOutlineColor(theOutlineColor);

        ArrowIcon aRolloverIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        // Fills are derived from the normal fill: rollover is brighter, pressed and
        // rollover-selected are darker once, and selected is darker twice.
        aRolloverIcon.setFillColor(theNormalFillColor.brighter());
        aRolloverIcon.setOutlineColor(theOutlineColor);

        ArrowIcon aSelectedIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        aSelectedIcon.setFillColor(theNormalFillColor.darker().darker());
        aSelectedIcon.setOutlineColor(theOutlineColor);

        ArrowIcon aRolloverSelectedIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        aRolloverSelectedIcon.setFillColor(theNormalFillColor.darker());
        aRolloverSelectedIcon.setOutlineColor(theOutlineColor);

        ArrowIcon aPressedIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        aPressedIcon.setFillColor(theNormalFillColor.darker());
        aPressedIcon.setOutlineColor(theOutlineColor);

        ArrowIcon aDisabledIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        // Disabled icons ignore the outline color and draw both fill and outline in the disabled
        // color, which is darkened once more for disabled-selected.
        aDisabledIcon.setFillColor(theDisabledColor);
        aDisabledIcon.setOutlineColor(theDisabledColor);

        ArrowIcon aDisabledSelectedIcon = new ArrowIcon(theOrientation, theStyle, theSize);
        aDisabledSelectedIcon.setFillColor(theDisabledColor.darker());
        aDisabledSelectedIcon.setOutlineColor(theDisabledColor.darker());

        itsIconMap.put(IconState.NORMAL, aNormalIcon);
        itsIconMap.put(IconState.ROLLOVER, aRolloverIcon);
        itsIconMap.put(IconState.SELECTED, aSelectedIcon);
        itsIconMap.put(IconState.ROLLOVER_SELECTED, aRolloverSelectedIcon);
        itsIconMap.put(IconState.PRESSED, aPressedIcon);
        itsIconMap.put(IconState.DISABLED, aDisabledIcon);
        itsIconMap.put(IconState.DISABLED_SELECTED, aDisabledSelectedIcon);

        WidgetUtils.setIconStates(this, itsIconMap);

        // No border, no focus, no default-button role and no content-area fill, so only the arrow
        // icon paints, with a 2-pixel margin on each side.
        setBorder(null);
        setDefaultCapable(false);
        setFocusable(false);
        setOpaque(false);
        setContentAreaFilled(false);
        setMargin(new Insets(2, 2, 2, 2));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void setArrowSize(int theSize)
    {
        for (IconState anIconState : IconState.values())
        {
            // The cast works because the constructor stores an ArrowIcon for each state. This loop
            // relies on every IconState value having an entry.
            ArrowIcon anIcon = (ArrowIcon) itsIconMap.get(anIconState);
            anIcon.setSize(theSize);
        }
        // The resized icons are applied again and revalidate() is called so the layout recomputes
        // the button's size.
        WidgetUtils.setIconStates(this, itsIconMap);
        revalidate();
    }
}
