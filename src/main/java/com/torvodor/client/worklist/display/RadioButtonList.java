package com.torvodor.client.worklist.display;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * RadioButtonList creates a list of radio buttons.
 * 
 */

public class RadioButtonList extends JList {

  private static final long serialVersionUID = -1931232898371337496L;
  
  private RadioButtonListModel  itsListModel;

    private boolean itsSelectionIsLocked = false;
  
  private boolean itsEnabledFlag = true;
  
  //custom cell Renderer
  private static RadioButtonListCellRenderer itsListCellRenderer = 
    new RadioButtonListCellRenderer();

  private RadioButtonListListener itsRadioButtonListListener;
	
  /*
   * Constructs a RadioButtonList with theListValues. 
   * It sorts the list of given values if flag is true. It adds the first default 
   * text passed in theDefaultSearchItem at then top of this list.
   */
    public RadioButtonList(List<String> theListValues, boolean isVerticalWrap, int theDefaultSize,
      String theDefaultSearchItem, boolean isAutoSortItemsInList) {
		
    	initializeListData(theListValues, theDefaultSearchItem, isAutoSortItemsInList);
    	
		// One static renderer serves every RadioButtonList. It returns the model's own button, so
		// the drawn state is the button's selected flag, not the JList selection.
		setCellRenderer(itsListCellRenderer);
		
		addMouseListener(new RadioButtonListMouseListener());
	
		// The JList selection only tracks the clicked row. The mouse listener keeps only one
		// button checked.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		
		setVisibleRowCount(theDefaultSize);

		if(isVerticalWrap) {
			setLayoutOrientation(JList.VERTICAL_WRAP);
		}

		setAutoscrolls(true);
    }
    
    private void initializeListData(List<String> theListValues, String theDefaultSearchItem, 
    		boolean isAutoSortItemsInList) {
    	
		itsListModel = new RadioButtonListModel();

		if(theListValues != null) {
			
			// Sort a copy so the caller's list keeps its order.
			List<String> aCloneList = new Vector<String>(theListValues);
			
			if(isAutoSortItemsInList) {
			    Collections.sort(aCloneList);
			}
			
			for(String aCheckBoxValue : aCloneList) {
		    	itsListModel.addElement(new JRadioButton(aCheckBoxValue));
		    }
		}
		
		// The default item is inserted after sorting so it stays at index 0. reset relies on that
		// index.
		itsListModel.add(0, new JRadioButton(theDefaultSearchItem));
		
		setModel(itsListModel);
		
		int anInitialSelectionIndex = 0;
		itsListModel.selectElement(anInitialSelectionIndex, true);
	
    }
    
	private static class RadioButtonListCellRenderer implements ListCellRenderer {
		//This is the only method defined by ListCellRenderer.
		public Component getListCellRendererComponent(
		  JList theList,
		  Object theValue,
		  int theIndex,
		  boolean isSelected,
		  boolean theFocus) {
	
		if(theValue instanceof JRadioButton) {
		    JRadioButton aRadioButtonBoxComponent = (JRadioButton) theValue;
		    // Texts under 5 characters, such as "CT", get a fixed 60 x 15 size. The size is set on
		    // the model's own button and stays.
		    int aLength = aRadioButtonBoxComponent.getText().length();
		    
		    if(aLength < 5){
            	aRadioButtonBoxComponent.setPreferredSize(new Dimension(60,15));
		    }
		    return aRadioButtonBoxComponent;
		}else if(theValue instanceof JSeparator) {
		    JSeparator aCheckBoxComponent = (JSeparator) theValue;
		    return aCheckBoxComponent;
		} else {
		    // Values of any other type render as a new placeholder button on each call.
		    return new JRadioButton("Default");
		}
	    }
    }
    
    interface RadioButtonListListener{
    	public void notifyRadioButtonListChanged(String theSelectedItem);
    }

    /**
     * Gets the selected item from list
     * @return the criteria of selected item from list
     */
    public String getSelectedItem(){
       
        // Returns "" when nothing is selected. If several are selected, the last one wins.
        String aSelectedValue = "";
        
        if(itsListModel != null){
            for(int aCount = 0; aCount < itsListModel.getSize(); aCount++){
                
                Object aRadioButtonListItems = itsListModel.getElementAt(aCount);
                
                if(aRadioButtonListItems instanceof JRadioButton){
                    
                    JRadioButton aRadioButton = (JRadioButton)aRadioButtonListItems;
                    
                    if(aRadioButton != null && aRadioButton.isSelected()){
                        aSelectedValue = aRadioButton.getText();
                    }
                }
            }
        }
        return aSelectedValue;
    }
    
    /**
     * Sets the specified item as selected
     * @param theCriteria - search criteria to be set in list
     */
    public void setSelected(String theCriteria){
    
        if(itsListModel != null){
            for(int aCount = 0; aCount < itsListModel.getSize(); aCount++){
                
                Object aRadioButtonListItems = itsListModel.getElementAt(aCount);

                
                if(aRadioButtonListItems instanceof JRadioButton){
                    
                    JRadioButton aRadioButton = (JRadioButton)aRadioButtonListItems;
                    
                    if(aRadioButton != null){
                        // Case-insensitive match. Every other button is cleared, so an unknown
                        // value clears all. There is no repaint here.
                        if(aRadioButton.getText().equalsIgnoreCase(theCriteria)){
                            aRadioButton.setSelected(true);
                        }else{
                            aRadioButton.setSelected(false);
                        }
                    }
                }
            }
       }
    }

    /**
     * Override setEnabled method of JComponent to 
     * enable or disable items in radio button list
     */
    public void setEnabled(boolean theFlag){
    
      if(itsListModel != null){
        Enumeration<?> anElementList = itsListModel.elements();
        
        while (anElementList != null && anElementList.hasMoreElements()) {
           // Assumes every element is a JComponent. The JList's own enabled state is left alone,
           // and clicks are blocked through itsEnabledFlag instead.
           JComponent comp = (JComponent) anElementList.nextElement();
           comp.setEnabled(theFlag);
           
        } 
      }
      
      itsEnabledFlag = theFlag;
    }

    /**
     * Refreshes items in list based on the list of items passed in the function
     * 
     * @param theListOfItems - selects the items of this list whose text is in 
     * theListOfItems and deselects the rest
     */
    public void refreshItemsInList(List<String> theListOfItems){
        
        // Exact, case-sensitive match, unlike setSelected. Several buttons can end up selected.
        // Nothing changes while itsSelectionIsLocked is set.
        if(theListOfItems != null && !itsSelectionIsLocked){
            for(int aIndex = 0; aIndex < itsListModel.size(); aIndex++){
              
                Object aRadioButtonItems = itsListModel.getElementAt(aIndex);
                
                if(aRadioButtonItems instanceof JRadioButton){
                    
                    JRadioButton anItem = (JRadioButton)aRadioButtonItems;
                    
                    if(theListOfItems.contains(anItem.getText())){
                        itsListModel.selectElement(aIndex, true);
                    }else{
                        itsListModel.selectElement(aIndex, false);
                    }
                }
            }
        }
    }

    /**
     * Resets the list by deselecting all list items and selecting the 
     * first item in list by default
     */
    public void reset(){

        if(itsListModel != null && !itsSelectionIsLocked){
            itsListModel.selectAllElements(false);
            itsListModel.selectElement(0,true);
            repaint();
        }
     }

    /**
     * Mouse listener. Detects left click on the radio button
     * and sets the list accordingly and refreshes the list
     *
     */
    private class RadioButtonListMouseListener extends MouseAdapter{

    RadioButtonListMouseListener(){} 
    
    public void mousePressed(MouseEvent theEvent){
      
      // While disabled through setEnabled, clicks change nothing.
      if(!itsEnabledFlag){
          return;
      }
           
      if(theEvent.getButton() == MouseEvent.BUTTON1 && itsListModel != null){
            
            // Acts on the JList's current selected index, not the click location.
            Object aSelectedValue = itsListModel.getElementAt(getSelectedIndex());
            
            if(aSelectedValue instanceof JRadioButton){
                
                JRadioButton aSelectedItem = (JRadioButton)aSelectedValue;
                
                int aSize = getModel().getSize();
                
                if(aSelectedItem != null) {
					aSelectedItem.setSelected(true);                
                    if(itsRadioButtonListListener != null) {
                        // The listener is told before the other buttons are cleared.
                        itsRadioButtonListListener.notifyRadioButtonListChanged(aSelectedItem.getText());
                    }
				}
                //loop through all radio buttons and deselect all but the selected one
                
				for(int aCount = 0; aCount < aSize; aCount ++) {
				
					Object aRadioButtonItem = itsListModel.getElementAt(aCount);
					
					if(aRadioButtonItem instanceof JRadioButton) {
						JRadioButton anItem = (JRadioButton) aRadioButtonItem;
						if(anItem != null && !Objects.equals(anItem, aSelectedItem)) {
							anItem.setSelected(false);
						}
					}
				}
				repaint();
            }    
        }
    }
    
}
    
    /**
     * Only one listener is kept; adding another replaces it.
     */
    public void addRadioButtonListListener(RadioButtonListListener theRadioButtonListListener){
    	itsRadioButtonListListener = theRadioButtonListListener;
    }

}
