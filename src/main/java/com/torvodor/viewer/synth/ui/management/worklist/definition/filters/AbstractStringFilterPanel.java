package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Base class for filters that edit plain strings (no multiple values).
 * 
 */
public abstract class AbstractStringFilterPanel
    extends
        JPanel
    implements
        FilterDefinitionComponent {

    public AbstractStringFilterPanel() {
        setLayout(new BorderLayout());
    }

    /**
     * Only one content panel may be added. This would typically be a
     * contained panel itself, with many controls inside it, or a
     * single editable control like a JTextField or JComboBox.
     */
    public void addContentPanel(Component panelContent) {
        // BEFORE_LINE_BEGINS is the line-start edge, which is the left side in left-to-right
        // locales. A second call takes this slot from the first component.
        add(panelContent, BorderLayout.BEFORE_LINE_BEGINS);
    }

}
