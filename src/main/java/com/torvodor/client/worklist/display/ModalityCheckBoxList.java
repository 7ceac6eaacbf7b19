package com.torvodor.client.worklist.display;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * Modality Checkbox list, it displays checkbox items in a list and also 
 * creates it's own popuup menu for right click.
 *
 */

public class ModalityCheckBoxList extends CheckBoxList {
    
	private static final long serialVersionUID = 6231155520398053345L;

	private CheckBoxList.PreferenceState itsPreferenceState;

    private JPopupMenu itsPopupMenu;

    private CheckBoxListListener itsModalityCheckBoxListListener;
    
    /*
     * Constructs a ModalityList showing the values from the user preference, with a
     * popup menu holding all entries in theOriginalListValues.
     */
    public ModalityCheckBoxList(
        List<String> theOriginalListValues,
        List<String> theListValuesFromUserPreference,
        PreferenceState thePreferenceState) {
        super(theListValuesFromUserPreference, true);
       
        createPopUpMenu(theOriginalListValues, theListValuesFromUserPreference);
       
        itsPreferenceState = thePreferenceState;
        
        addMouseListener(new ModalityMouseListener());
    }
    
    /**
     * Constructs a CheckBoxList with theListValuesFromUserPreference (and theSelectedListValues). 
     * @param theOriginalListValues - a list of string values to be processed in popup menu
     * @param theListValuesFromUserPreference - a list of string values to be added in checkbox list
     * @param theSelectedListValues - a list of string values used to compare the values in 
     * theListValuesFromUserPreference and display those all checkbox selected
     * @param theDefaultNumberOfItems - default number of rows in a list 
     *        (mainly used in realtime worklist worklist)
     * @param thePreferenceState - enum value to check if it is realtime worklist 
     *        (or query list worklist) to determine how to save modality preference
     */
    public ModalityCheckBoxList(
        List<String> theOriginalListValues,
        List<String> theListValuesFromUserPreference,
        List<String> theSelectedListValues,
        int theDefaultNumberOfItems,
        PreferenceState thePreferenceState) {
        super(theListValuesFromUserPreference,theSelectedListValues, true, theDefaultNumberOfItems);
        
        createPopUpMenu(theOriginalListValues, theListValuesFromUserPreference);

        itsPreferenceState = thePreferenceState;
        
        addMouseListener(new ModalityMouseListener());

    }
    
    /**
     * Creates the popup menu for right click
     * @param theOrginalListValues - original list of modality items
     * @param thePreferenceListValues - list of modality items from user preferences
     */
    private void createPopUpMenu(List<String> theOrginalListValues,List<String> thePreferenceListValues){
        itsPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
        
        if(theOrginalListValues != null){
            // Preferred height is 20 pixels per entry, so 8 entries give 100 x 160. Width is fixed
            // at 100.
            itsPopupMenu.setPreferredSize(new Dimension(100, theOrginalListValues.size() * 20));
            itsPopupMenu.setMaximumSize(new Dimension(100, 500));
            itsPopupMenu.setMinimumSize(new Dimension(100, 100));
     
            for(String aCheckBoxValue : theOrginalListValues) {
                
                JCheckBoxMenuItem aCheckBoxMenuItem = new JCheckBoxMenuItem(aCheckBoxValue);
            
                itsPopupMenu.add(aCheckBoxMenuItem);
                
                // Items start checked when they appear in the preference list. If there is no
                // preference list at all, every item starts checked.
                if(thePreferenceListValues != null && !thePreferenceListValues.contains(aCheckBoxValue)){
                    aCheckBoxMenuItem.setSelected(false);
                }else{
                    aCheckBoxMenuItem.setSelected(true);
                }
                
                aCheckBoxMenuItem.addActionListener(new CheckBoxActionListener());
             }
        }
    }
    
    /**
     * CheckBoxActionListener called when user clicks in the popup menu
     */
    private class CheckBoxActionListener implements ActionListener{
        public void actionPerformed(ActionEvent theActionEvent) {
           if(theActionEvent.getSource() instanceof JCheckBoxMenuItem 
               && itsListModel != null){
                
                JCheckBoxMenuItem aCheckBoxMenuItem = (JCheckBoxMenuItem)theActionEvent.getSource();
                
                // The menu item has already toggled when this fires, so not selected means the
                // user just unchecked it.
                if(!aCheckBoxMenuItem.isSelected()){
                    for(int aIndex = 0; aIndex < itsListModel.size(); aIndex++){
                        
                        JCheckBox anItem = (JCheckBox)itsListModel.getElementAt(aIndex);
                        
                        // Text match ignores case and removes only the first matching row.
                        if(aCheckBoxMenuItem.getText().equalsIgnoreCase(anItem.getText())){
                            itsListModel.removeElement(aIndex);
                            break;
                        }
                    }
                }else{
                    // Checking an item rebuilds the whole list rather than inserting one row. The
                    // new row therefore lands in popup-menu order.
                    addAndRefreshListData();
                }
                
                if(itsModalityCheckBoxListListener != null){
                    itsModalityCheckBoxListListener.notifyModlitlyListChanged();
                }
                
                // The preference is saved on every toggle, in both directions, after listeners are
                // told.
                saveModalityPreference();
                
            }
        }
        
        /*
         * Adds items to the list model that are selected in popup menu
         */
        private void addAndRefreshListData(){
            
            Vector<String> aSelectedList = new Vector<String>();
            
            //get all checked items and add those items to the list temporarily
            for(int aCount = 0; aCount < itsListModel.getSize(); aCount++){
                
                JCheckBox anItem = ((JCheckBox)itsListModel.getElementAt(aCount));
                
                if(anItem != null && anItem.isSelected()){
                    aSelectedList.add(anItem.getText());
                }
            }
            
            //remove all the data from the list and add the checked value with Any at top
            Vector<String> aList = new Vector<String>();
            
            // "Any" always heads the rebuilt list. saveModalityPreference skips it.
            aList.add(0,"Any");
            
            if(itsPopupMenu != null){
                for(Component aCheckBoxMenuItem : itsPopupMenu.getComponents()){
                    if(aCheckBoxMenuItem instanceof JCheckBoxMenuItem){
                        JCheckBoxMenuItem aJCheckBoxMenuItem = (JCheckBoxMenuItem)aCheckBoxMenuItem;
                        
                        if(aJCheckBoxMenuItem.isSelected()){
                            aList.add(aJCheckBoxMenuItem.getText());
                        }
                    }
                }
                
            }

            // This must come after both vectors are built, since the first loop reads these rows.
            itsListModel.removeAllElements();
            
            itsListModel.add(aList,aSelectedList);
          
        }
    }
    
    interface CheckBoxListListener{
        public void notifyModlitlyListChanged();
    }
    
    /**
     * Saves the user modality selections to the user preferences
     */
    public void saveModalityPreference(){
        // This builds a comma-separated list from every row but "Any". For example, rows Any, CT,
        // MR give "CT,MR". Only "Any" or no rows saves "".
        String modalityList = "";
        for(int aIndex = 0; aIndex < itsListModel.size(); aIndex++){
            
            JCheckBox anItem = (JCheckBox)itsListModel.getElementAt(aIndex);
            
            if(anItem != null && anItem.getText() != null && !("Any").equalsIgnoreCase(anItem.getText().trim())){
                if(modalityList.length() > 0){
                    modalityList += "," + anItem.getText();
                }else{
                    modalityList = anItem.getText(); 
                }
            }
        }
        
        PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        
        // The state picks the preference key. Any other state, including null, saves nothing.
        if(CheckBoxList.PreferenceState.REALTIMESTUDYLIST == itsPreferenceState){
            aPreferenceManager.setPreference("defaultModalityList",modalityList);
        }else if(CheckBoxList.PreferenceState.QUERYSEARCH == itsPreferenceState){
            aPreferenceManager.setPreference("querySearchDefaultModalityList",modalityList);
        }else if(CheckBoxList.PreferenceState.EDITUSERINTERFACE == itsPreferenceState) {
            aPreferenceManager.setPreference("EditUserInterfaceModalityList",modalityList);
        }
    }
    
    /**
     * Shows popup menu in specified location
     * @param theX - x co ordinate of the location where the menu should be displayed
     * @param theY - y co ordinate of the loaction where the menu should be displayed
     */
    private void showPopupMenu(int theX,int theY){

     // The coordinates are relative to this list.
     itsPopupMenu.show(this,theX,theY);
 
    }
    
    /**
     * Mouse listener. Detects right click and shows the popup menu in
     * clicked location
     *
     */
    private class ModalityMouseListener implements MouseListener{

        public void mouseClicked(MouseEvent theEvent) {
            
            //show popup menu only on right click..
            if(theEvent.getButton() == MouseEvent.BUTTON3 && itsPopupMenu != null){
                showPopupMenu(theEvent.getX(),theEvent.getY());
            }
        }
        
        public void mousePressed(MouseEvent theE) {
        }
        
        public void mouseReleased(MouseEvent theE) {
        }
        
        public void mouseEntered(MouseEvent theE) {
        }
        
        public void mouseExited(MouseEvent theE) {
        }
    }
    
    /**
     * Only one listener is kept; adding another replaces it.
     */
    public void addCheckBoxListListener(CheckBoxListListener theModalityCheckBoxListListener){
        itsModalityCheckBoxListListener = theModalityCheckBoxListListener;
    }
    
    public void removeCheckBoxListListener(CheckBoxListListener theModalityCheckBoxListListener){
        itsModalityCheckBoxListListener = null;
    }
    
    /**
     * This returns the live model that the popup edits, not a copy.
     */
    public CheckBoxListModel getListModel(){
        return itsListModel;
    }
}
