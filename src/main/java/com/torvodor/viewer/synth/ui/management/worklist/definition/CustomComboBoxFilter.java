package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.util.StringUtils;
import com.zennerel.util.MappedValue;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class is a ComboBox with filter.
 *
 */
public class CustomComboBoxFilter extends JComboBox {

    /**
     * Generated ID.
     */
    private static final long serialVersionUID = 1612201893053135916L;
    
    private static final int MAXLENGTH = 64;
    /**
     * Constructor.
     * 
     * @param theList the list of items for filter. 
     */
    public CustomComboBoxFilter(Object[] theList) {
        setEditable(true);
        final JTextField aTextField = (JTextField) getEditor().getEditorComponent();
     // Limit the nubmer of characters
        aTextField.setDocument(new PlainDocument() {
            private static final long serialVersionUID =  451037447556761958L;
            public void insertString(int theOffset, String theEnteredString, AttributeSet theAttributeSet) 
            throws BadLocationException {
                // An insert that would exceed MAXLENGTH is dropped whole, not truncated. For
                // example, pasting 10 characters into 60 inserts nothing.
                if ((getLength() + theEnteredString.length()) <= MAXLENGTH) {
                    super.insertString(theOffset, theEnteredString, theAttributeSet);
                }
            }
        });
        // Ends editing when focus leaves the combo.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setModel(new CustomComboBoxModel(Arrays.asList(theList)));
        aTextField.addKeyListener(new ComboBoxKeyListener());
    }
    
    /**
     * KeyListener for ComboBox.
     */
    private class ComboBoxKeyListener extends KeyAdapter {
        /**
         * method for key pressed.
         * {@inheritDoc}
         */
        public void keyPressed(KeyEvent theKeyEvent) {
            super.keyPressed(theKeyEvent);
            if (theKeyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                if (getSelectedItem() != null) {
                    String selectedItem = getSelectedItem().toString();
                    ((JTextField) getEditor().getEditorComponent()).setText(selectedItem);
                }
                CustomComboBoxFilter.this.setPopupVisible(false);
            }
        }

        /**
         * method for key released
         */
        public void keyReleased(KeyEvent theKeyEvent) {
            final JTextField aTextField = (JTextField) theKeyEvent.getSource();
            int aKey = theKeyEvent.getKeyCode();

            // if we hit a key that we don't want to process later, just return
            if (aKey == KeyEvent.VK_UP || aKey == KeyEvent.VK_DOWN || aKey == KeyEvent.VK_ESCAPE) {
                return;
            }
            // if we hit a key that we don't want to process later, just return
            if (aKey == KeyEvent.VK_ENTER) {
                return;
            }

            // Filtering is deferred to a later event, so the model is not rebuilt while this key
            // event is still being dispatched.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    filterText(aTextField.getText());
                }
            });
        }
    }
    
    /**
     * method filter text for string passed.
     * @param theEnteredText for new text entered by user.
     */
    public void filterText(String theEnteredText) {
        // Always restores the full list first, so each call filters all elements rather than the
        // previous result.
        getCustomComboBoxModel().reloadModel();
        if (!isPopupVisible()) {
            showPopup();
        }
        // Matching is a case-insensitive substring test on the trimmed text. Only MappedValue
        // items are considered, by name.
        String newValue = theEnteredText.trim().toLowerCase();

        // if text is empty, then just unselect the item
        if (StringUtils.isNullOrEmpty(newValue)) {
            this.setSelectedIndex(-1);
            return;
        }
        
        ArrayList<Object> aFilterList = new ArrayList<Object>();
        // iterate over the full source list
        for (Object aObject : getCustomComboBoxModel().getAllElements()) {
            if (aObject instanceof MappedValue) {
                // newValue cannot be empty here since that case has already returned above
                if (((MappedValue) aObject).getName().toLowerCase().contains(newValue)) {
                    aFilterList.add(aObject);
                }
            }
        }

        // When nothing matches, the full list reloaded above stays shown.
        if (aFilterList.size() > 0) {
            getCustomComboBoxModel().setFilteredElements(aFilterList);
        }

        JTextField aTextField = (JTextField) getEditor().getEditorComponent();
        // Rebuilding the model can change the editor text, so the text the user typed is written
        // back.
        aTextField.setText(theEnteredText);
    }
    /**
     * Getter for Custom Model.
     * @return the model for Custom Model.
     */
    public CustomComboBoxModel getCustomComboBoxModel() {
        return (CustomComboBoxModel) getModel();
    }
}
