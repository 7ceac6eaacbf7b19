package com.torvodor.viewer.synth.ui.management.worklist.definition;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * model class for Custom ComboBox List
 *
 * @param <E> Class for type
 */
public class CustomComboBoxModel<E> extends DefaultComboBoxModel {

    /**
     * Generated ID.
     */
    private static final long serialVersionUID = -7894047488716319444L;
    /**
     * The full source list, held by reference. The visible elements may be a filtered subset of
     * it.
     */
    private List<E> itsElementList;

    /**
     * constructor.
     * @param theListItem The list data for model.
     */
    CustomComboBoxModel(List<E> theListItem) {
        itsElementList = theListItem;
        addAllElements(theListItem);
    }

    /**
     * Method add all elements of list to model.
     * @param theListItem the list data for model.
     */
    public void addAllElements(List<E> theListItem) {
        for (E aElement : theListItem) {
            addElement(aElement);
        }
    }

    /**
     * Method remove all elements of list from model.
     * @param theListItem the list data for model.
     */
    public void removeAllElements(List<E> theListItem) {
        for (E aElement : theListItem) {
            removeElement(aElement);
        }
    }

    /**
     * Method reload the model.
     */
    public void reloadModel() {
        // This no-argument call is the inherited one that clears everything. The overload taking a
        // list removes only those elements.
        removeAllElements();
        addAllElements(itsElementList);
    }

    /**
     * Method set the Array list of strings for model.
     * @param theListItem the list data for model.
     */
    public void setElements(List<E> theListItem) {
        itsElementList = theListItem;
        removeAllElements();
        addAllElements(theListItem);
    }

    /**
     * Method set the Filter list of strings for model.
     * @param theListItem the list data for model.
     */
    public void setFilteredElements(List<E> theListItem) {
        // Leaves itsElementList unchanged, so reloadModel can restore the full list.
        removeAllElements();
        addAllElements(theListItem);
    }

    /**
     * Method to get the all List.
     * @return all list for elements.
     */
    public List<E> getAllElements() {
        return itsElementList;
    }
}
