/*
 * Lets the user reorder this tab pane's tabs by dragging one tab to a new slot within the same
 * pane. A drag gesture on any tab but the last renders the pane into an image, crops it to that
 * tab, shows it on a glass pane, and starts a drag that carries a TabTransferData holding this
 * pane and the tab index. The drop listener accepts only data from this same pane with a
 * non-negative index. It moves the tab's component, title and tab component to the slot under the
 * drop point, selects it, and reports the old and new index to UpdateDragAndDropStepPanel. During
 * the drag the image follows the cursor along the tab strip, and the optional
 * NotifyScrollPaneDuringDND receives each drag-over event.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.image.BufferedImage;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class PresentationStepDragAndDropTabbedPane extends JTabbedPane {

  private static final long serialVersionUID = 1L;
  /**
   * The JVM-local object MIME type lets the TabTransferData be passed as the object itself inside
   * the same VM. Its human-presentable name NAME is what TabTransferable.isDataFlavorSupported
   * checks.
   */
  private final DataFlavor itsDataFlavor;
  private static final String NAME ="TabTransferData";
  /**
   * Shared by initGlassPane (shows it), the drop target's dragOver (moves it) and dragDropEnd
   * (hides it and clears its image).
   */
  private DragGlassPane itsGlassPane = new DragGlassPane();
  private static final Logger itsLogger = Logger.getLogger(PresentationPanel.class);
  
  private UpdateDragAndDropStepPanel itsUpdateDragAndDropStepPanel;
  /**
   * May be null; dragOver checks it before each notification.
   */
  private NotifyScrollPaneDuringDND itsNotifyScrollPositionDuringDND;

  public PresentationStepDragAndDropTabbedPane(UpdateDragAndDropStepPanel theUpdateDradAndDropStepPanel,NotifyScrollPaneDuringDND theNotifyScrollPositionDuringDND) {
    
    itsDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType,NAME);
    itsUpdateDragAndDropStepPanel = theUpdateDradAndDropStepPanel;
    itsNotifyScrollPositionDuringDND = theNotifyScrollPositionDuringDND;
    // The recognizer registers itself on this component, so the DragSource instance needs no
    // field.
    new DragSource().createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY_OR_MOVE, new DragTabGestureListener());
    // The trailing true makes the drop target active as soon as it is attached to this pane.
    new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new StepsDropTargetListener(), true);
  }
  
  /**
   * Reads the payload of a drop. This overload and the two below log any failure (unsupported
   * flavor, failed cast, I/O) and return null, which every caller treats as a reject.
   */
  private TabTransferData getTabTransferData(DropTargetDropEvent theDropTargetDropEvent) {
    
    try {
      
      TabTransferData aTabTransferData = (TabTransferData) theDropTargetDropEvent.getTransferable().getTransferData(itsDataFlavor);
      return aTabTransferData;
    
    } catch(Exception theException) {
      
      itsLogger.error("Exception While Performing Drop Target Drop Event in Presentation Drag and Drop Steps",theException);
      return null;  
    }
  }

  private TabTransferData getTabTransferData(DropTargetDragEvent theDropTargetDragEvent ) {

    try {
      
      TabTransferData aTabTransferData = (TabTransferData) theDropTargetDragEvent.getTransferable().getTransferData(itsDataFlavor);
      return aTabTransferData;
    
    } catch(Exception theException) {
      
      itsLogger.error("Exception While Performing Drop Target Drag Event in Presentation Drag and Drop Steps",theException);
      return null;  
    }
  }

  private TabTransferData getTabTransferData(DragSourceDragEvent theDragSourceDragEvent) {
    
    try {
    
      TabTransferData aTabTransferData = (TabTransferData)theDragSourceDragEvent.getDragSourceContext().getTransferable().getTransferData(itsDataFlavor);
      return aTabTransferData;
    
    } catch (Exception theException) {
      
      itsLogger.error("Exception While Performing Drag Source Drag Event in Presentation Drag and Drop Steps",theException);
      return null;  
    }
  }
  
  /**
   * Keeps the dragged image on the tab strip edge and centres it on the cursor along the strip.
   * Example with TOP placement, cursor (200, 15) and an 80-pixel-wide image: the result is (160,
   * 1) in pane coordinates. BOTTOM and RIGHT subtract the image size so the image stays inside the
   * pane.
   */
  private Point buildLocation(Point theLocation) {
    
    Point aLocation = new Point(theLocation);
    switch (getTabPlacement()) {
    
    case JTabbedPane.TOP :
                      aLocation.y=1;
                      aLocation.x-=itsGlassPane.getBufferedImageWidth()/2;
                      break;
      
    case JTabbedPane.LEFT : 
                      aLocation.x=1;
                      aLocation.y-=itsGlassPane.getBufferedImageHeight()/2;
                      break;
    
    case JTabbedPane.BOTTOM : 
                      aLocation.y=getHeight()-1-itsGlassPane.getBufferedImageHeight();
                      aLocation.x-=itsGlassPane.getBufferedImageWidth()/2;
                      break;
    
    case JTabbedPane.RIGHT : 
                      aLocation.x=getWidth()-1-itsGlassPane.getBufferedImageWidth();
                      aLocation.y-=itsGlassPane.getBufferedImageHeight()/2;
                      break;
    
    }
    // The glass pane covers the whole root pane, so the point must be moved from this pane's
    // coordinates into the glass pane's.
    aLocation=SwingUtilities.convertPoint(this,aLocation,itsGlassPane);
    return aLocation;
  
  }

  // Each tab's hit area is shifted back by half a tab so a drop lands between tabs;
  // the area past the last tab's middle maps to getTabCount(), anything else to -1.
  private int getTargetTabIndex(Point thePoint) {
    
    boolean isTopOrBottom =getTabPlacement() == JTabbedPane.TOP|| getTabPlacement()==JTabbedPane.BOTTOM;
    // Returning early also keeps the getBoundsAt(getTabCount() - 1) call below from receiving -1.
    if(getTabCount()==0) {
      
      return 0;
    }
    
    // Example with TOP tabs 100 wide at x = 0, 100, 200: tab 1's shifted area spans x 50..149, so
    // x = 120 gives 1 (insert before tab 1). Points with x of 250 or more in the tab row give 3.
    for(int i=0; i<getTabCount(); i++) {
      
      Rectangle aRectangle = getBoundsAt(i);
      if(isTopOrBottom) {
        
        aRectangle.setRect(aRectangle.x-aRectangle.width/2, aRectangle.y, aRectangle.width, aRectangle.height);
      
      } else {
        
        aRectangle.setRect(aRectangle.x, aRectangle.y - aRectangle.height/2, aRectangle.width, aRectangle.height);
      }
      
      if(aRectangle.contains(thePoint)) {
        
        return i;
      }
    }
    
    // The tail area runs from the middle of the last tab to the pane's far edge, with the tab's
    // own height (or width for side placements).
    Rectangle aRectangle = getBoundsAt(getTabCount() - 1);
    if(isTopOrBottom) {
      
      int x = aRectangle.x+aRectangle.width/2;
      aRectangle.setRect(x, aRectangle.y, getWidth()- x, aRectangle.height);
    
    } else {
      
      int y=aRectangle.y+aRectangle.height/2;
      aRectangle.setRect(aRectangle.x, y, aRectangle.width, getHeight()-y);
    }
    
    return aRectangle.contains(thePoint) ? getTabCount() : -1;
    }
  
  /**
   * Replaces the root pane's glass pane and needs the pane to be in a root pane. The whole
   * component is painted at its full size and then cropped to the tab's bounds. Those bounds are
   * in this pane's coordinates, so they match the gesture component (this pane).
   */
  private void initGlassPane(Component theComponent, Point thePoint,int theTabIndex) {
    
    getRootPane().setGlassPane(itsGlassPane);
    
    Rectangle aRectangle=getBoundsAt(theTabIndex);
    BufferedImage aBufferedImage = new BufferedImage(theComponent.getWidth(),theComponent.getHeight(),BufferedImage.TYPE_INT_ARGB);

    Graphics aGraphic = aBufferedImage.getGraphics();
    theComponent.paint(aGraphic);
    
    aBufferedImage = aBufferedImage.getSubimage(aRectangle.x, aRectangle.y,aRectangle.width,aRectangle.height);
    
    itsGlassPane.setImage(aBufferedImage);
    itsGlassPane.setPoint(buildLocation(thePoint));
    itsGlassPane.setVisible(true);
    
  }
  
  public void paintComponent(Graphics theGraphics) {
    
    super.paintComponent(theGraphics);
  }
  

  /**
   * Moves the tab that the transfer data names to the slot computed by getTargetTabIndex. Negative
   * indexes and a target equal to getTabCount() leave the tabs unchanged.
   */
  private void convertTab(TabTransferData theTabTransferData, int theTargetIndex) {
    
    int aSourceIndex = theTabTransferData.getTabIndex();
    if(aSourceIndex<0 || theTargetIndex==getTabCount() || theTargetIndex<0) {
      
      return;
    }
    
    // Dropping a tab into its own slot keeps the order, so nothing is moved or reported.
    if(aSourceIndex==theTargetIndex) {
      
      return;
    }
    
    // The title, content and custom tab component are read before remove(), because remove
    // discards them from the pane.
    PresentationStepDragAndDropTabbedPane aPresentationStepDragAndDropTab = theTabTransferData.getTabbedPane();
    Component aComponentPanel = aPresentationStepDragAndDropTab.getComponentAt(aSourceIndex);
    
    String aTitleName = aPresentationStepDragAndDropTab.getTitleAt(aSourceIndex);
    
    Component aTabComponent= aPresentationStepDragAndDropTab.getTabComponentAt(aSourceIndex);
    
    if(theTargetIndex == getTabCount()) {
      
      aPresentationStepDragAndDropTab.remove(aSourceIndex);
      addTab(aTitleName, aComponentPanel);
      setTabComponentAt(getTabCount()-1,aTabComponent);
      setSelectedIndex(getTabCount()-1);
      itsUpdateDragAndDropStepPanel.updatePresentationStepList(aSourceIndex,getTabCount()-1);
      
    } else if(aSourceIndex > theTargetIndex) {
      
      // Moving left: removing a later tab does not shift earlier indexes, so the tab goes in at
      // the target itself. Example: source 3, target 1 places it at index 1.
      aPresentationStepDragAndDropTab.remove(aSourceIndex);
      insertTab(aTitleName, null, aComponentPanel, null, theTargetIndex);
      setTabComponentAt(theTargetIndex,aTabComponent);
      setSelectedIndex(theTargetIndex);
      itsUpdateDragAndDropStepPanel.updatePresentationStepList(aSourceIndex,theTargetIndex);
    
    } else {
      
      // Moving right: removing the source shifts every later tab down by one, so the slot becomes
      // target - 1. Example: source 0, target 3 (before old tab 3) inserts at 2. Target source + 1
      // reinserts the tab at its own index.
      aPresentationStepDragAndDropTab.remove(aSourceIndex);
      insertTab(aTitleName, null, aComponentPanel, null, theTargetIndex-1);
      setTabComponentAt(theTargetIndex-1,aTabComponent);
      setSelectedIndex(theTargetIndex-1);
      // The listener gets the same old and new index as the tab, so it can reorder the step list
      // to match.
      itsUpdateDragAndDropStepPanel.updatePresentationStepList(aSourceIndex,theTargetIndex-1);
    }
  }

  /**
   * Gives feedback on entry, moves the drag image on every dragOver, and performs the move on
   * drop.
   */
  class StepsDropTargetListener implements DropTargetListener {

    @Override
    public void dragEnter(DropTargetDragEvent theDropTargetDragEvent) {
      
      if(isDragAcceptable(theDropTargetDragEvent)) {
        
        // Accepts with whatever action the user chose, copy or move alike.
        theDropTargetDragEvent.acceptDrag(theDropTargetDragEvent.getDropAction());
        
      } else {
        
        theDropTargetDragEvent.rejectDrag();
      }
    }

    @Override
    public void dragExit(DropTargetEvent theEvent) {
      
    }

    @Override
    public void dragOver(DropTargetDragEvent theDropTargetDragEvent) {

      
      // The image is repositioned on every move, whether or not the drag was accepted.
      itsGlassPane.setPoint(buildLocation(theDropTargetDragEvent.getLocation()));
      itsGlassPane.repaint();
      
    }

    @Override
    public void drop(DropTargetDropEvent theDropTargetDropEvent) {
      
      if(isDropAcceptable(theDropTargetDropEvent)) {
        
        theDropTargetDropEvent.acceptDrop(theDropTargetDropEvent.getDropAction());
        // A drop point outside every hit area gives -1, which convertTab ignores.
        convertTab(getTabTransferData(theDropTargetDropEvent), getTargetTabIndex(theDropTargetDropEvent.getLocation()));
        // dropComplete reports success or failure back to the drag source; dragDropEnd then hides
        // the image.
        theDropTargetDropEvent.dropComplete(true);
      
      } else {
        
        theDropTargetDropEvent.rejectDrop();
        theDropTargetDropEvent.dropComplete(false);
      }
      
      repaint();
      
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
      
    }

    /**
     * Returns true only when a transferable exists, supports the first offered flavor, yields
     * readable data, and that data comes from this pane with an index of 0 or more. Data from
     * another pane is rejected.
     */
    public boolean isDragAcceptable(DropTargetDragEvent theDropTargetDragEvent) {

      Transferable aTransferable = theDropTargetDragEvent.getTransferable();
      if(aTransferable == null) {
        
        return false;
      }
      
      DataFlavor[] flavor = theDropTargetDragEvent.getCurrentDataFlavors();
      if(!aTransferable.isDataFlavorSupported(flavor[0])) {
        
        return false;
      }
      
      TabTransferData data = getTabTransferData(theDropTargetDragEvent);
      if(data == null) {
        
        return false;
      }
      
      if(PresentationStepDragAndDropTabbedPane.this==data.getTabbedPane() && data.getTabIndex()>=0) {
        
        return true;
      }
      
      if(PresentationStepDragAndDropTabbedPane.this!=data.getTabbedPane()) {
        
        return false;
      }
      
      return false;
      
    }
    
    /**
     * Repeats the dragEnter checks at drop time, because data read at drag time may differ from
     * what is dropped.
     */
    public boolean isDropAcceptable(DropTargetDropEvent theDropTargetDropEvent) {

      Transferable aTransferable = theDropTargetDropEvent.getTransferable();
      if(aTransferable==null) {
        
        return false;
      }
      
      DataFlavor[] flavor = theDropTargetDropEvent.getCurrentDataFlavors();
      if(!aTransferable.isDataFlavorSupported(flavor[0])) {
        
        return false;
      }
      TabTransferData data = getTabTransferData(theDropTargetDropEvent);
      if(data == null) {
        
        return false;
      }
      if(PresentationStepDragAndDropTabbedPane.this==data.getTabbedPane() && data.getTabIndex() >=0) {
        
        return true;
      }
      if(PresentationStepDragAndDropTabbedPane.this != data.getTabbedPane()) {
        
        return false;
      }
      
      return false;
    }
  }

  /**
   * Pairs the source pane with the dragged tab index; an index of -1 marks no tab.
   */
  private class TabTransferData  {
    
    private PresentationStepDragAndDropTabbedPane itsPresentationStepDragAndDropPane=null;
    private int itsTabIndex=-1;
    public TabTransferData(PresentationStepDragAndDropTabbedPane thePresentationStepDragAndDropPane, int theTabIndex) {
      itsPresentationStepDragAndDropPane = thePresentationStepDragAndDropPane;
      itsTabIndex = theTabIndex;
    }
    
    public PresentationStepDragAndDropTabbedPane getTabbedPane() {
      
      return itsPresentationStepDragAndDropPane;      
    }

    public int getTabIndex() {
      
      return itsTabIndex;  
    }
  }

  /**
   * Switches the cursor between move-allowed and no-drop, and clears the drag image when the drag
   * ends.
   */
  private class DragTabSourceListener implements DragSourceListener {

    @Override
    public void dragEnter(DragSourceDragEvent theEvent) {
     
      theEvent.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
      
    }

    @Override
    public void dragExit(DragSourceEvent theEvent) {
      theEvent.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
      
    }

    @Override
    public void dragOver(DragSourceDragEvent theDragSourceDragEvent) {


      if(itsNotifyScrollPositionDuringDND != null) {
        
        itsNotifyScrollPositionDuringDND.notifyScrollPosition(theDragSourceDragEvent);
      }

      // The cursor shows drop-allowed whenever the payload is readable, whatever the cursor's
      // position.
      TabTransferData aTabTransferData = getTabTransferData(theDragSourceDragEvent);
      if(aTabTransferData == null) {
        
        theDragSourceDragEvent.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        return;
      }
      theDragSourceDragEvent.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
    }
    
    @Override
    public void dragDropEnd(DragSourceDropEvent theEvent) {

      // Runs after every drag, whether the drop succeeded or failed, so the image never stays on
      // screen afterwards.
      itsGlassPane.setVisible(false);
      itsGlassPane.setImage(null);
      
    }

    
    @Override
    public void dropActionChanged(DragSourceDragEvent e) {
      
    }

  }

  private class DragTabGestureListener implements DragGestureListener {

    @Override
    public void dragGestureRecognized(DragGestureEvent theDragGestureEvent) {
      
      
      Point aPointLocation = theDragGestureEvent.getDragOrigin();
      // indexAtLocation returns -1 when the press was not on a tab, so the check below ends the
      // gesture without starting a drag.
      int aDragTabIndex = indexAtLocation(aPointLocation.x,aPointLocation.y);
      
      // The last tab cannot be dragged.
      if(aDragTabIndex < 0 || aDragTabIndex == getTabCount()-1)  {
        
        return;
      }
      
      // The image is prepared before startDrag so it is visible from the first drag event. A
      // failing startDrag is only logged.
      initGlassPane(theDragGestureEvent.getComponent(),theDragGestureEvent.getDragOrigin(),aDragTabIndex);
      try {
        
        theDragGestureEvent.startDrag(DragSource.DefaultMoveDrop,new TabTransferable(PresentationStepDragAndDropTabbedPane.this,aDragTabIndex),new DragTabSourceListener());
      
      } catch (InvalidDnDOperationException theException) {
        
        itsLogger.error("Exception while Performing the Drag Tab Gesture Listener Action",theException);
      }

    }
  }

  /**
   * Offers exactly one flavor and returns the same TabTransferData whatever flavor is requested.
   */
  private class TabTransferable implements Transferable {

    private TabTransferData itsTabTransferData=null;
    
    public TabTransferable(PresentationStepDragAndDropTabbedPane thePresentationStepDragAndDropPane, int theTabIndex) {
      
      itsTabTransferData = new TabTransferData(PresentationStepDragAndDropTabbedPane.this,theTabIndex);
    }

    @Override
    public Object getTransferData(DataFlavor theDataFlavor) {
      
      return itsTabTransferData;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      
      DataFlavor[] aDataFlavor = new DataFlavor[1];
      aDataFlavor[0]= itsDataFlavor;
      return aDataFlavor;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      
      // Matches on the presentable name alone, so any flavor named NAME is accepted regardless of
      // its MIME type.
      return flavor.getHumanPresentableName().equals(NAME);
    }
    
    
  }
}
