/*
 * Serves as the base for field panels that stack two cards in a card layout: a read-only preview
 * label and an editor component supplied by each subclass. makeEditable flips between the two, and
 * subclasses keep the label's text in step with their editor. Subclass constructors call
 * addEditorComponent themselves, because their editor field is assigned only after this
 * constructor has run.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * This is an abstract Panel for Management details. 
 */

public abstract class PropertyPreviewPanel extends JPanel
{
    /** serialVersionUID field */
    private static final long serialVersionUID = 2400858647823481707L;
    protected final String PREVIEW_CARD = "Preview"; //$NON-NLS-1$
    protected final String EDITOR_CARD = "Editor";
    /**
     * The same layout instance is installed on the panel and later used to show a card, so the two
     * must stay paired.
     */
    private CardLayout layout = new CardLayout();
    protected TextAreaLabel previewLabel;

    public PropertyPreviewPanel()
    {
        setLayout(layout);
        previewLabel = new TextAreaLabel("");
        previewLabel.setName("SetLabelColor");
        // Added first, so the card layout shows the preview until makeEditable(true) is called.
        this.add(previewLabel, PREVIEW_CARD);
    }
    
    @Override
    public LayoutManager getLayout()
    {
        return super.getLayout();
    }
    
    //Adds the editor component as the editor card
    public abstract void addEditorComponent();

   /**
    * While the editor shows, the hidden label's preferred height is pinned to 20 at its current
    * width. Since the card layout sizes the panel to its largest card, this stops long preview
    * text from making the panel taller. Switching back clears the override so the label sizes to
    * its text again.
    */
   public void  makeEditable(boolean value)
    {
        layout.show(this, value ? EDITOR_CARD: PREVIEW_CARD);
        if (value)
        {
            int width = (int) previewLabel.getPreferredSize().getWidth();
            previewLabel.setPreferredSize(new Dimension(width, 20));
        }
        else
        {
            previewLabel.setPreferredSize(null);
        }
    }
}
