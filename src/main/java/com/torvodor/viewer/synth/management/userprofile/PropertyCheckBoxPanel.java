/*
 * Pairs a check box, used as the editor card, with a preview label that reads "Y" or "N", and
 * switches between them through the inherited card layout.
 */
package com.torvodor.viewer.synth.management.userprofile;

import javax.swing.JCheckBox;

/**
 * Panel combining a check box field with a label.
 */

public class PropertyCheckBoxPanel extends PropertyPreviewPanel
{
    /** serialVersionUID field */
    private static final long serialVersionUID = -3352868785082256551L;
    private JCheckBox editorComponent;

    public PropertyCheckBoxPanel(JCheckBox checkBox)
    {
        editorComponent = checkBox;
        addEditorComponent();
    }

    public void setEditable(boolean value)
    {
        makeEditable(value);
    }

    /**
     * Returns the check box's own caption, not the Y or N preview.
     */
    public String getText()
    {
        return editorComponent.getText();
    }

    /**
     * Updates the box and the preview label together; selecting the check box directly would leave
     * the label showing the old value.
     */
    public void setSelected(boolean selected)
    {
        editorComponent.setSelected(selected);
        previewLabel.setText(selected ? "Y" : "N");
    }

    public boolean isSelected()
    {
        return editorComponent.isSelected();
    }
    
    @Override
    public void addEditorComponent()
    {
        this.add(editorComponent, EDITOR_CARD);
    }
}
