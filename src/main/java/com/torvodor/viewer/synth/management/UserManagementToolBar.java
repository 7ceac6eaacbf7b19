/*
 * Builds a non-opaque toolbar whose buttons come from Actions. JToolBar.add(Action) calls
 * createActionComponent, which makes a hand-cursor button with its text side read from the action.
 * removeAction later finds such a button by the identity of its action.
 */
package com.torvodor.viewer.synth.management;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class UserManagementToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;
    /**
     * Key looked up in each Action's values, where the value must be an Integer.
     */
    public static String HORIZONTALTEXTPOSITION = "HORIZONTALTEXTPOSITION";

    public UserManagementToolBar() {
        setName("DataTableContainer.ToolBar");
        setOpaque(false);
        setFloatable(false);
    }

    public UserManagementToolBar(int theOrientation) {
        setName("DataTableContainer.ToolBar");
        setOpaque(false);
        // theOrientation is used as the FlowLayout alignment, with no gaps; unlike the no-argument
        // constructor, floatability keeps the JToolBar default.
        setLayout(new FlowLayout(theOrientation, 0, 0));
        setBorder(null);
    }

    @Override
    protected JButton createActionComponent(Action theAction) {
        JButton btn = new JButton();
        btn.setName("DataToolBar.ActionButton");
        btn.setAction(theAction);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setHorizontalTextPosition(getHorizontalTextPosition(theAction));
        return btn;
    }

    public int getHorizontalTextPosition(Action theAction) {
        int alignment = SwingConstants.RIGHT;
        if (theAction != null) {
            Object value = theAction.getValue(HORIZONTALTEXTPOSITION);
            // Any value other than an Integer equal to LEFT or CENTER keeps RIGHT, so LEADING or a
            // missing value gives RIGHT.
            if (value instanceof Integer) {
                int intValue = ((Integer) value).intValue();
                if (intValue == SwingConstants.LEFT ||
                    intValue == SwingConstants.CENTER) {
                    alignment = intValue;
                }
            }
        }
        return alignment;
    }

    public boolean removeAction(AbstractAction theAction) {

        boolean isRemoved = false;
        Component[] components = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JButton) {
                JButton btn = (JButton) components[i];
                // Matches by reference, not equals; only the first matching button is removed, and
                // false means none matched.
                if (btn.getAction() == theAction) {
                    remove(btn);
                    isRemoved = true;
                    break;
                }
            }
        }

        return isRemoved;

    }

}
