/*
 * Panel holding four Swing actions, New, Duplicate, Delete and Edit, that forward clicks to a
 * ListActionListener given at construction. The constructor only creates the actions and sets a
 * left-aligned flow layout. The actions are reached through the getters and can be enabled or
 * disabled together or one by one.
 */
package com.torvodor.viewer.synth.management;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ListButtonsPanel  extends JPanel{
	private static final long serialVersionUID = 5281789040713205227L;
	private final ActionButtons itsNewButton;
    private final ActionButtons itsDuplicateButton;
    private final ActionButtons itsDeleteButton;
    private final ActionButtons itsEditButton;
    private final ListActionListener itslistener;

    private final static String NEW = "New";
    private final static String DUPLICATE = "Duplicate";
    private final static String DELETE = "Delete";
    private final static String EDIT = "Edit";



    /**
     * Callback for the four actions; add is the one called for New.
     */
    public interface ListActionListener {
        public void add();
        public void delete();
        public void edit();
        public void duplicate();
    }

    public ListButtonsPanel(ListActionListener actionListener) {
        itslistener = actionListener;
        itsNewButton = new ActionButtons(NEW);
        itsDuplicateButton = new ActionButtons(DUPLICATE);
        itsDeleteButton = new ActionButtons(DELETE);
        itsEditButton = new ActionButtons(EDIT);
        // The actions are not added to the panel here.
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    }

    /**
     * enable or disable all buttons
     * @param enable
     */
    public void enableButtons(boolean enable) {
        // New stays enabled whatever the flag, so this switches only Duplicate, Delete and Edit.
        enableButtons(true, enable, enable, enable);
    }

    /**
     * enable or disable buttons individually assigning the flag value for each button
     * @param enableNew
     * @param enableDuplicate
     * @param enableDelete
     * @param enableEdit
     */
    public void enableButtons(boolean enableNew,boolean enableDuplicate, boolean enableDelete, boolean enableEdit) {
        itsNewButton.setEnabled(enableNew);
        itsDuplicateButton.setEnabled(enableDuplicate);
        itsDeleteButton.setEnabled(enableDelete);
        itsEditButton.setEnabled(enableEdit);
    }

    public ActionButtons getNewButton() {
        return itsNewButton;
    }

    public ActionButtons getDuplicateButton() {
        return itsDuplicateButton;
    }

    public ActionButtons getDeleteButton() {
        return itsDeleteButton;
    }

    public ActionButtons getEditButton() {
        return itsEditButton;
    }

    public void setEditButtonEnable(boolean isEnable) {
        itsEditButton.setEnabled(isEnable);
    }

    public void setDuplicateButtonEnable(boolean isEnable) {
        itsDuplicateButton.setEnabled(isEnable);
    }

    public void setDeleteButtonEnable(boolean isEnable) {
        itsDeleteButton.setEnabled(isEnable);
    }

    /**
     * Inner class so each action can reach the panel's listener; the NAME value becomes the text
     * of a JButton built from the action, which actionPerformed later compares against.
     */
    public class ActionButtons extends AbstractAction{
        private static final long serialVersionUID = 4648496778284240712L;
        public ActionButtons(String name){
            putValue(AbstractAction.NAME,name);
        }


        @Override
        public void actionPerformed(ActionEvent e){

            // The source is cast to JButton, so firing from any other component throws
            // ClassCastException; the listener method is picked by comparing the button text with
            // the four names ignoring case, and text matching none does nothing.
            Object source = e.getSource();
            if(((JButton)source).getText().equalsIgnoreCase(NEW)) {
                itslistener.add();
            }else if(((JButton)source).getText().equalsIgnoreCase(DUPLICATE)) {
                itslistener.duplicate();
            }else if(((JButton)source).getText().equalsIgnoreCase(DELETE)) {
                itslistener.delete();
            }else if(((JButton)source).getText().equalsIgnoreCase(EDIT)) {
                itslistener.edit();
            }
        }
    }
}
