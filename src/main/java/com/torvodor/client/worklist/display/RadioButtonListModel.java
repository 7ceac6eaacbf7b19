package com.torvodor.client.worklist.display;

import com.torvodor.util.StringUtils;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JRadioButton;

/**
 * Encapsulates the model for RadioButton list
 * 
 * 
 */

public class RadioButtonListModel extends DefaultListModel {

    private static final long serialVersionUID = -9199388689296135049L;

        /*
         * Selects or deselects the element at specified index 
         */
        public void selectElement(int theIndex, boolean isComponentSelected){
            // Indexes at or past the end are ignored, as are elements that are not radio buttons.
            if(getSize() > theIndex){
                
                Object aRadioButtonItems = getElementAt(theIndex);
                
                if(aRadioButtonItems instanceof JRadioButton){
                    
                    JRadioButton aRadioButton = (JRadioButton)aRadioButtonItems;
                    
                    if(aRadioButton != null){
                        aRadioButton.setSelected(isComponentSelected);
                   }
                }
            }
        }
    
        /**
         * Gets the element with the specified text from the list model
         * @param theRadioButton - text of the element to be retrieved from the model
         * @return jRadioButton component with the specified text if present,
         * else return null
         */
        public JRadioButton getElement(String theRadioButton){
            
            JRadioButton anItem = null;
            for(int aIndex = 0; aIndex < getSize(); aIndex++){    
                
                Object aCheckBoxItems = getElementAt(aIndex);
                
                if(aCheckBoxItems instanceof JRadioButton){
                    
                    anItem = (JRadioButton)aCheckBoxItems;
                    
                    // Case-insensitive; the first match wins.
                    if(anItem.getText().equalsIgnoreCase(theRadioButton)){
                        return anItem;
                    }
                }
            }
        
           return null;
        }
    
        /**
         * Selects or deselects all elements in the model
         */
        public void selectAllElements(boolean isComponentSelected){
            for(int aCount = 0; aCount < getSize(); aCount++){
                if(getElementAt(aCount) instanceof JRadioButton){
                    
                    JRadioButton aRadioButton = (JRadioButton)getElementAt(aCount);
                    
                    if(aRadioButton != null){
                        aRadioButton.setSelected(isComponentSelected);
                    }
                }
            }
        }
    /**
     * Adds all the elements in the list to the end of the list model
     */
    public void add(Vector<String> theListValues){
       
      if(theListValues != null){
    
          for(String aCheckBoxValue : theListValues) {
              // Every new button starts unselected.
              addElement(new JRadioButton(aCheckBoxValue));                        
          }
      }
    }

    /**
     * Adds all the elements in the list to the end of the list model and
     * selects the radio buttons whose text is in selectedList
     */
    public void add(Vector<String> theListValues, Vector<String> theSelectedList){
       
      if(theListValues != null){
    
          for(String aRadioButtonValues : theListValues) {
              JRadioButton aRadioButton = new JRadioButton(aRadioButtonValues);    
              // theSelectedList must be non-null whenever theListValues is. The match is exact and
              // case-sensitive, so several buttons may start selected.
              if(theSelectedList.contains(aRadioButtonValues)){
                  aRadioButton.setSelected(true);
              }
              addElement(aRadioButton);                        
          }
      }
    }
    
    public void add(String theValue, int theIndex){
        
        // Null or empty text and negative indexes are ignored. An index past the end still throws
        // from DefaultListModel.
        if(theIndex >= 0 && !StringUtils.isNullOrEmpty(theValue)){
           add(theIndex, new JRadioButton(theValue));
        }
    }
    
    /**
     * Adds an elements into list model at the specified index
     * @param theRadioButton - wrapped JRadioButton to be added into list model
     * @param theIndex - index of the location to be added
     */
    public void addElementAt(JRadioButton theRadioButton,int theIndex){
        // The argument order is button then index, the reverse of DefaultListModel.add. A null
        // button is ignored.
        if(theRadioButton != null){
            add(theIndex,theRadioButton);
         }
    }
    
    /**
     * Removes the element at specified index from the list model
     * @param theIndex - index of the element to be removed
     */
    public void removeElement(int theIndex){
        
        // Takes an int, so it overloads rather than replaces
        // DefaultListModel.removeElement(Object). A boxed Integer argument still reaches the
        // inherited method. Indexes at or past the end are ignored.
        if(getSize() > theIndex){
        	remove(theIndex);
        }
    }

 
}
