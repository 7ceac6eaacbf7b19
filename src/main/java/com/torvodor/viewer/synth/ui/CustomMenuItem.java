package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * A menu entry with a value field and a Save button. Saving stores this menu's own preference and
 * the typed custom value.
 */
public class CustomMenuItem extends JComponent implements ActionListener, DocumentListener {

	private String itsCustomLabelText = "Custom Size:";

	private static final long serialVersionUID = 7435102803005750059L;
	private static final Logger itsLogger = Logger.getLogger(CustomMenuItem.class);
	
	/** Constants for custom menu item's width and height*/
    private static final int CUSTOM_MENU_ITEM_WIDTH = 220; 
    private static final int CUSTOM_MENU_ITEM_HEIGHT = 42;

    /** Default input range used when no valid range is given */
    private static final int CUSTOM_MENU_ITEM_MIN_RANGE = 100;
    private static final int CUSTOM_MENU_ITEM_MAX_RANGE = 1000;
	
	private String itsPreferenceName;
    private Object itsPreferenceValue;
    
    private String itsCustomPreferenceName;
    private Object itsCustomPreferenceValue;
    
    private int itsMinimumRange;
    private int itsMaximumRange;
    
    private RoundedTextField itsCustomValueText;
    private JButton itsSaveButton;
    
    private CustomMenuItemMouseListener itsCustomMenuItemMouseListener;
    
    public CustomMenuItem(String thePreferenceName, Object theCustomPreferenceMenuValue,
					      String theCustomPreferenceName) {
    	// With no custom value given, the stored preference or the minimum is shown instead.
    	this(thePreferenceName, theCustomPreferenceMenuValue, theCustomPreferenceName, null);
    }
    
    public CustomMenuItem(String thePreferenceName, Object theCustomPreferenceMenuValue,
					      String theCustomPreferenceName, Object theCustomPreferenceValue) {
    	this(thePreferenceName, theCustomPreferenceMenuValue, 
    		 theCustomPreferenceName,theCustomPreferenceValue, 0, 0);
    }
    
    public CustomMenuItem(String thePreferenceName, Object theCustomPreferenceMenuValue,
    						      String theCustomPreferenceName, Object theCustomPreferenceValue,
    						      int theMinInputRange, int theMaxInputRange) {
    	// A null label keeps the default "Custom Size:".
    	this(null, thePreferenceName, theCustomPreferenceMenuValue, 
    			theCustomPreferenceName, theCustomPreferenceValue, theMinInputRange, 
    			theMaxInputRange);
    }
    
    public CustomMenuItem(String theMenuOptionLabelText, String thePreferenceName,Object theCustomPreferenceMenuValue,
			      String theCustomPreferenceName, Object theCustomPreferenceValue,
			      int theMinInputRange, int theMaxInputRange) {
    	itsPreferenceName = thePreferenceName;
    	itsPreferenceValue = theCustomPreferenceMenuValue;
    	itsCustomPreferenceName = theCustomPreferenceName;
    	if(theMenuOptionLabelText !=null){
    		itsCustomLabelText=theMenuOptionLabelText;
    	}
    	
    	// The range must load first: the custom value falls back to itsMinimumRange, and initGUI
    	// shows both values.
    	loadInputRange(theMinInputRange, theMaxInputRange);
    	loadCustomPreferenceValue(theCustomPreferenceValue);
    	itsCustomMenuItemMouseListener = new CustomMenuItemMouseListener();
    	initGUI();
    }
    
    /**
     * Sets the custom value from the user-specified value, falling back to the
     * stored preference and then to the minimum range
     * @param thePreferenceValue user-specified value
     */
    private void loadCustomPreferenceValue(Object thePreferenceValue) {
        if(thePreferenceValue != null) {
        	itsCustomPreferenceValue = thePreferenceValue;
        }else {
        	// With no value passed in, the stored preference is used. If that is null too, the
        	// minimum is used.
        	itsCustomPreferenceValue = getPreference(itsCustomPreferenceName);
	        if(itsCustomPreferenceValue == null) {
	        	itsCustomPreferenceValue = itsMinimumRange;
	        }
        }
    }
    
    private void loadInputRange(int theMinRange, int theMaxRange) {
    	// Both zero, or a maximum below the minimum, selects 100 to 1000. For example, (50, 20)
    	// becomes 100 to 1000, while (0, 10) is kept.
    	if((theMinRange == 0 && theMaxRange == 0) || theMaxRange < theMinRange) {
    		itsMinimumRange = CUSTOM_MENU_ITEM_MIN_RANGE;
    		itsMaximumRange = CUSTOM_MENU_ITEM_MAX_RANGE;
    	}else {
    		itsMinimumRange = theMinRange;
    		itsMaximumRange = theMaxRange;
    	}
    }


	/**
	 * Loads the value represented by a key
	 * 
     * @param thePreferenceName preference key or name
     */
    public Object getPreference(String thePreferenceName) {
    	
    	Object aResult = null;
    	
    	// Lookup errors are logged and null is returned.
    	try {
    		aResult = PreferenceManager.getInstance().getPreference(thePreferenceName);
    	} catch(Exception theException) {
    		itsLogger.error(
    				"Error while loading the " +
    				thePreferenceName + " preference", theException);
    	}
    	return aResult;
    }
    
    // Ignores mouse events on the component itself
    protected void processMouseEvent(MouseEvent theEvent) {}
    
    // GUI components initialization
    private void initGUI() {
        this.setLayout(new BorderLayout());
        this.setOpaque(false);
        this.setPreferredSize(new Dimension(CUSTOM_MENU_ITEM_WIDTH, CUSTOM_MENU_ITEM_HEIGHT));

        // The hint names only the minimum, not the maximum.
        String anInfoTextValue = "<html><p align=\"left\">Custom size must be greater than " +
        		 					itsMinimumRange + ".</html>";
        JLabel aInfoLabel = WidgetFactory.getInstance().getJLabel(anInfoTextValue);
        aInfoLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.ITALIC, 12));
        add(aInfoLabel, BorderLayout.NORTH);
        
        JPanel aCustomPanel = new JPanel(new BorderLayout(4, 0));
        aCustomPanel.setBorder(new EmptyBorder(new Insets(4, 2, 1, 2)));
        JLabel aCustomTextLabel = new JLabel(itsCustomLabelText);
        aCustomPanel.add(aCustomTextLabel, BorderLayout.WEST);
        
        itsCustomValueText = new RoundedTextField();
        // The field and the button share a listener that toggles CommandMenu.aListener while the
        // pointer is over them.
        itsCustomValueText.addMouseListener(itsCustomMenuItemMouseListener);
        // The document's lower bound is 1, not itsMinimumRange. The range itself is checked in
        // isSaveable.
        itsCustomValueText.setDocument(new IntegerRangeDocument(1, itsMaximumRange));
        itsCustomValueText.setText(String.valueOf(itsCustomPreferenceValue));
        aCustomPanel.add(itsCustomValueText, BorderLayout.CENTER);
        // The listener is attached after setText because itsSaveButton does not exist yet.
        // Attaching it earlier would let the initial text reach isSaveable's callers with a null
        // button.
        itsCustomValueText.getDocument().addDocumentListener(this);
        
        itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
        itsSaveButton.addActionListener(this);
        itsSaveButton.addMouseListener(itsCustomMenuItemMouseListener);
        aCustomPanel.add(itsSaveButton, BorderLayout.EAST);
        
        add(aCustomPanel, BorderLayout.CENTER);
    }
    
    
    /**
     * Saves the menu preference and the custom value if the input is valid.
     * @return true if the custom value was saved
     */
    private boolean saveMenuItemPreference() {
    	
    	boolean aStatus = false;
    	
    	try {
    		
    		// isSaveable also copies the typed value into itsCustomPreferenceValue, so it must run
    		// before that value is stored.
    		if(isSaveable()) {
    			
    			if(itsPreferenceName!= null && itsPreferenceValue != null) {
    		    	PreferenceManager.getInstance().setPreference(
    		    			itsPreferenceName, itsPreferenceValue.toString());
    			}
        	
    			// Returns true only when a custom preference name exists. The menu preference may
    			// already be saved even if this returns false.
    			if(itsCustomPreferenceName != null) {
    	    		PreferenceManager.getInstance().setPreference(
    	    				itsCustomPreferenceName, String.valueOf(itsCustomPreferenceValue));
    				aStatus = true;
    			}
    		}
    		
    	} catch(Exception theException) {
    		itsLogger.error("Error while saving the " + itsCustomPreferenceName + 
    				" preference", theException);
    	}
    	
    	return aStatus;
    }

    /**
	 * @param theEvent
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
    public void actionPerformed(ActionEvent theEvent) {
        if(saveMenuItemPreference()) {
        	// After a successful save, the whole menu path is closed.
        	MenuSelectionManager.defaultManager().clearSelectedPath(); 
        }
    }
    
    class CustomMenuItemMouseListener extends MouseAdapter
    {
        
        /** Overridden in order to remove the mouse event listener when the
         * mouse enters a custom menu item.
         * @param theEvent Mouse event - mouse entered
         */
        public void mouseEntered(MouseEvent theEvent) {
            super.mouseEntered(theEvent);
            // While the pointer is over the field or the button, CommandMenu.aListener is taken
            // off the global AWT listeners. mouseExited puts it back with the mouse-event mask.
            Toolkit.getDefaultToolkit().removeAWTEventListener(CommandMenu.aListener);
        }/* end-mouseEntered*/
        
        /** Overridden in order to add the mouse event listener when the
         * mouse exits a custom menu item.
         * @param theEvent Mouse event - mouse exited
         */
        public void mouseExited(MouseEvent theEvent) {
            super.mouseExited(theEvent);
            Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
        }/* end-mouseExited*/
    }

    /** Enables the save button only while the entered value is valid.
     */
    public void insertUpdate(DocumentEvent theDocumentEvent) {
        itsSaveButton.setEnabled(isSaveable());
    }

    /** Enables the save button only while the entered value is valid.
     */
    public void removeUpdate(DocumentEvent theDocumentEvent) {
    	itsSaveButton.setEnabled(isSaveable());
    }

    public void changedUpdate(DocumentEvent theDocumentEvent) {}
   
	/**
	 * Reads the entered value into the custom value and checks it against the range.
	 * @return true if the entered value lies within the input range
	 */
	private boolean isSaveable() {
		int aValue = 0;
		// Empty text checks 0 and keeps the previous itsCustomPreferenceValue. With the default
		// 100 to 1000 range, empty text is never saveable.
		if(!itsCustomValueText.getText().trim().isEmpty()){
			itsCustomPreferenceValue=Integer.parseInt(itsCustomValueText.getText().trim());
			aValue=(Integer) itsCustomPreferenceValue;
	    }
		return aValue >= itsMinimumRange && aValue <= itsMaximumRange;
	}
}
