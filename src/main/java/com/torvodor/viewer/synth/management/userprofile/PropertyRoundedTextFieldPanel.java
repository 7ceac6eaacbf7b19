/*
 * Pairs a rounded text field, used as the editor card, with the preview label. setText writes the
 * same value to both, so either card shows it.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.viewer.synth.ui.common.RoundedTextField;

/**
 * Panel combining a text field with a label.
 */

public class PropertyRoundedTextFieldPanel extends PropertyPreviewPanel
{
    /** serialVersionUID field */
    private static final long serialVersionUID = -3352868785082256551L;
    private RoundedTextField editorComponent;

    public PropertyRoundedTextFieldPanel(RoundedTextField textField)
    {
        editorComponent = textField;
        addEditorComponent();
    }

    /**
     * Keeps both cards in step; text typed into the field afterwards reaches only the editor.
     */
    public void setText(String text)
    {
        editorComponent.setText(text);
        previewLabel.setText(text);
    }

    public void selectAll()
    {
        editorComponent.selectAll();
    }

    public void setEditable(boolean value)
    {
        makeEditable(value);
    }

    /**
     * Reads the editor, which may hold edits that were never copied to the preview label.
     */
    public String getText()
    {
        return editorComponent.getText();
    }

    @Override
    public void addEditorComponent()
    {
        this.add(editorComponent, EDITOR_CARD);
    }
    
    /**
     * Passes focus on to the text field after the panel takes it, so typing goes to the editor.
     */
    @Override
    public void requestFocus()
    {
        super.requestFocus();
        editorComponent.requestFocus();
    }
}
