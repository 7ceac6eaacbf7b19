/*
 * Pairs a mouse action name with the MouseKey it is bound to, and defines the button names and the
 * tool/action kinds as enums whose getValue returns a display string. Equality and hashing use
 * only the name. So two items with the same name on different keys are equal and collide in sets
 * and maps.
 */
package com.torvodor.preferences.model;

/**
 * This MouseActionItem combines the MOUSE_KEY and ACTION into one class and used by the preference setting for User and System 
 *
 */
public class MouseActionItem {
    private String name; // mouse action name , eg:ROI,
    private MouseKey key;
    
    public static final String LEFT = "Left";
    public static final String RIGHT = "Right";
    public static final String CENTER = "Center";
    public static final String FRONT = "Front";
    public static final String REAR = "Rear";  
    public static final String WHEEL = "Wheel";
    
    public MouseActionItem() {
        super();
    }
    
    public MouseActionItem(String theName, MouseKey theKey) {
        this.name = theName;
        this.key = theKey;
    }    
        
    public enum MouseType {
        Tool("tool"), Action("action");
      
        private String value;
        MouseType(String mouseType) {
          this.value = mouseType;
        }      
        public String getValue() {
          return this.value;
        }       
    };
    
    public enum MouseKey {
       LEFT(MouseActionItem.LEFT), 
       CENTER(MouseActionItem.CENTER), 
       RIGHT(MouseActionItem.RIGHT), 
       WHEEL(MouseActionItem.WHEEL), 
       FRONT(MouseActionItem.FRONT), 
       REAR(MouseActionItem.REAR);
      
       private String value;

       MouseKey(String action) {
              this.value = action;
       }
        
       public String getValue() {
                return this.value;
       }
    };
    
    /**
     * @return the key
     */
    public MouseKey getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(MouseKey key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String mouseModeName) {
        this.name = mouseModeName;
    }
    
    @Override
    public String toString() {
        // Prints the enum constant name, not its value, so name "ROI" on LEFT gives "ROI:LEFT".
        // The key must be set first, or key.toString() throws NullPointerException.
        return this.name + ":" + key.toString();
    }
    
    @Override
    public int hashCode() {
        return this.name == null ? 0 : this.name.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MouseActionItem)) {
            return false;
        } else if (this.name == null) {
            return false;
        } else {
            return this.name.equals(((MouseActionItem) obj).name);
        }
    }    
    
}
