/*
 * Appends a line feed to the end of a text component by replacing its entire text with the old
 * text plus the line feed.
 */
package com.torvodor.im.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

public class NewLineAppend extends IMAction {

    private static final long serialVersionUID = 1L;
    private static final String NEW_LINE = "\n";
    private JTextComponent itsTextComponent;

    public NewLineAppend(JTextComponent theTextComponent) {
        itsTextComponent = theTextComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        itsTextComponent.setText(itsTextComponent.getText()+NEW_LINE);

    }

}
