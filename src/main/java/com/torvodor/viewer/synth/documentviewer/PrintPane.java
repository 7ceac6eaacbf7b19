package com.torvodor.viewer.synth.documentviewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.text.View;

/**
 * Editor pane that subclasses print page by page. The page start, end and current page fields are
 * kept for their use.
 */
public abstract class PrintPane extends JEditorPane implements Printable{	

	private static final long serialVersionUID = 2784250884013138085L;
	
	/**
        * double value for the page start and end.
        */
        protected double itsPageEndY = 0;
        protected double itsPageStartY = 0;

        /**
        * int value for the current page.
        */
        protected int itsCurrentPage = -1;

        /**
        * Abstract method to be implemented by child classes
        * for printing the report
        */
        public abstract void printViewerPane();
        
        /**
        * If this view is responsible for a child that is responsible for
        * the demarcation between the lines they should be printed between,
        * that child view will appear in the views array.
        * boolean value when called with the root View causes it to recursively
        * descend its sub-views, check their y/height and paint accordingly.
        */
        protected boolean printView(Graphics2D theGraphics2D, Shape allocation, View theView) {
        	
          // Becomes true if this view or any descendant reaches the top of the clip area.
          boolean pageExists = false;
          Rectangle clipRect = theGraphics2D.getClipBounds();
          // Printable area is the clip with its bottom 25 pixels held back. For example, a clip
          // height of 1000 leaves 975.
          Rectangle tmp = new Rectangle(clipRect.x, clipRect.y, clipRect.width, clipRect.height - 25);
          
          // Views without children and "td" elements are treated as leaves, so a table cell is
          // painted whole rather than descended into.
          if (theView.getViewCount() > 0 && !theView.getElement().getName().equalsIgnoreCase("td")) {
            for (int i = 0; i < theView.getViewCount(); i++) {
              Shape childAllocation = theView.getChildAllocation(i, allocation);
              if (childAllocation != null) {
                View aChildView = theView.getView(i);
                if (printView(theGraphics2D, childAllocation, aChildView)) { pageExists = true; }
              }
            }
          }
          
          else {
        	  // Leaves ending above the clip top are skipped and do not count as content for this
        	  // page.
        	  if(allocation.getBounds().getMaxY() >= tmp.getY()) {               
              double yPos = allocation.getBounds().getY();        	  
              pageExists = true;
              // A leaf taller than the printable area that overlaps it is painted at its own
              // position.
              if (allocation.getBounds().getHeight() > tmp.getHeight() && allocation.intersects(tmp)) {
    	      theView.paint(theGraphics2D, allocation);	
              }
              else {
            	  if(allocation.getBounds().getY() >= tmp.getY()) {
            		  if(allocation.getBounds().getMaxY() <= tmp.getMaxY()) {            	  
            			  // A leaf that lies wholly inside the printable area is painted 20 pixels
            			  // lower than its allocation.
            			  Shape newAllocation = new Rectangle((int)allocation.getBounds().getX(), (int)allocation.getBounds().getY()+20, 
    			                (int)allocation.getBounds().getWidth(), (int)allocation.getBounds().getHeight());          			  
            			  theView.paint(theGraphics2D, newAllocation);          			        			              	
            		  }
    	          else if (allocation.getBounds().getY() < itsPageEndY) {
    	            itsPageEndY = allocation.getBounds().getY();
                  }
    	        
            	  }
              }
            }
          }
          return pageExists;
        }
}
