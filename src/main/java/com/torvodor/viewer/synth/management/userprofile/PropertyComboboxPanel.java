/*
 * Wraps a combo box as the editor card of a preview panel, with the preview label showing the
 * selected item's text. Selection changes made through setSelectedItem or setSelectedIndex refresh
 * the label. Items added with addItems, or selections made on the combo box itself, do not refresh
 * it.
 */
package com.torvodor.viewer.synth.management.userprofile;

import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Panel combining a combo box with a label.
 */

public class PropertyComboboxPanel<T> extends PropertyPreviewPanel
{
    /** serialVersionUID field */
    private static final long serialVersionUID = -3352868785082256551L;
    private JComboBox<T> editorComponent;

    public PropertyComboboxPanel(JComboBox<T> combobox)
    {
        editorComponent = combobox;
        addEditorComponent();
    }

    public void setEditable(boolean value)
    {
        makeEditable(value);
    }

    /**
     * Shows or hides only the combo box, regardless of which card is on display.
     */
    public void setEditorState(boolean isVisible)
    {
        editorComponent.setVisible(isVisible);
    }

    /**
     * Works on the preview label alone, apart from the card switching.
     */
    public void setLabelState(boolean isVisible, boolean isEnable)
    {
        previewLabel.setVisible(isVisible);
        previewLabel.setEnabled(isEnable);
    }
    
    public void setSelectedItem(T item)
    {
        editorComponent.setSelectedItem(item);
        updatePreview();
    }
    
    /**
     * An empty selection shows as an empty label; otherwise the label shows the item's toString
     * text.
     */
    private void updatePreview()
    {
        Object value = editorComponent.getSelectedItem();
        previewLabel.setText(value != null ? value.toString() : "");
    }

    public void setSelectedIndex(int index)
    {
        editorComponent.setSelectedIndex(index);
        updatePreview();
    }

    public Object getSelectedItem()
    {
        return editorComponent.getSelectedItem();
    }
    
    @Override
    public void addEditorComponent()
    {
        this.add(editorComponent, EDITOR_CARD);
    }
    
    /**
     * A null list adds nothing. New items are appended after the existing entries.
     */
    public void addItems(List<T> items)
    {
        if (items != null)
        {
            for (T item : items)
            {
                editorComponent.addItem(item);
            }
        }
    }
    
    public ComboBoxModel<T> getModel()
    {
        return editorComponent.getModel();
    }
}
