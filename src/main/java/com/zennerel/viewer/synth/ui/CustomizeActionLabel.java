package com.zennerel.viewer.synth.ui;

/**
 * Holds an icon name and its sized variant for an entry in the icon list.
 */
public class CustomizeActionLabel{
	 /**
	  * getIconName is what the dialog compares against and stores as the action's icon.
	  */
	 private String itsIconName;
     private String itsIconNameWithSize;

     public CustomizeActionLabel(String theIconName,String theIconNameWithSize) {
          itsIconName = theIconName;   
          itsIconNameWithSize = theIconNameWithSize; 
     }
     
     public String getIconName() {
          return itsIconName;
     }
     
     public String getIconNameWithSize() {
         return itsIconNameWithSize;
    }
}
