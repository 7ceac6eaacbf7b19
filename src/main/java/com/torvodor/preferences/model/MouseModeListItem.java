/*
 * Pairs a mouse mode name with an availability flag for display in a list, and prints as
 * "name:flag". Equality requires both the name and the flag to match, so ("Zoom", true) and
 * ("Zoom", false) are different items in a list search.
 */
package com.torvodor.preferences.model;

/**
 * This class used to display the mouse action types
 * with the availability of each mouse action
 *
 */
public class MouseModeListItem {
    
    private String mouseModeName;
    /**
     * The true default is always replaced, because the only constructor assigns the flag.
     */
    private boolean available = true; //defaulted
    
    /**
     * @param theModeName
     * @param theAvailable
     */
    public MouseModeListItem(String theModeName, boolean theAvailable) {
        super();
        this.mouseModeName = theModeName;
        this.available = theAvailable;
    }
    
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getMouseModeName() {
        return mouseModeName;
    }

    public void setMouseModeName(String mouseModeName) {
        this.mouseModeName = mouseModeName;
    }
    
    @Override
    public String toString() {
        return this.mouseModeName + ":" + available;
    }
    
    // For Object to list search purposes
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MouseModeListItem)) {
            return false;
        } else if (((MouseModeListItem)obj).mouseModeName == null && this.mouseModeName == null) {
            return ((((MouseModeListItem)obj).available) == this.available);
        } else if (((MouseModeListItem)obj).mouseModeName != null) {
            return ((((MouseModeListItem)obj).mouseModeName.equals(this.mouseModeName)) && 
                    ((((MouseModeListItem)obj).available) == this.available));
        } else {
            return false;
        }
    }       
    
    

}
