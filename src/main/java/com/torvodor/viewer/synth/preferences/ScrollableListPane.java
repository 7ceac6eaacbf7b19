/*
 * Wraps a vertically scrolling panel to which callers add and remove components one at a time. The
 * panel is laid out with a BasicGridLayout, and each change calls updateUI so the list is redrawn.
 */
package com.torvodor.viewer.synth.preferences;

import com.jhlabs.awt.BasicGridLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ScrollableListPane extends JScrollPane {

        private static final long serialVersionUID = 1L;
        /**
         * The BorderLayout given here is replaced by the BasicGridLayout in the constructor.
         */
        private JPanel itsMainPanel = new JPanel( new BorderLayout(20,20) );

        public ScrollableListPane() {
            Color aBackgroundColor = new Color(36,36,36);
            BasicGridLayout aBasicGridLayout = new BasicGridLayout(1, 1, 20, 0, 15, 15);

            itsMainPanel.setLayout(aBasicGridLayout);
            setViewportView(itsMainPanel);
            setBackground(aBackgroundColor);
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            setBorder(BorderFactory.createLineBorder(aBackgroundColor));
        }

        public void addItem(Component theItem) {
            itsMainPanel.add(theItem);
            itsMainPanel.updateUI();
        }

        public void removeItem(Component theItem) {
            itsMainPanel.remove(theItem);
            itsMainPanel.updateUI();
        }
}
