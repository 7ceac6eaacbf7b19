/*
 * Edits an existing arrow annotation: a mouse press picks the arrow and decides by hit testing
 * whether the start point, end point, label or whole arrow will move, drags and the release then
 * apply the motion step by step, and a single click on the label opens a shared text editor whose
 * action events update, commit, cancel or close the label edit. The fields carry the selected
 * arrow, the chosen mode, the last processed point and the editor session between these calls, so
 * processSelection must run before drag or release events of the same gesture. stopEdit ends a
 * session and clears that state.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.ArrowAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class ArrowAnnotationEdit implements ActionListener{

  /**
   * getEditMode never returns NONE or EDIT_LABEL; label text is edited through the text editor
   * instead.
   */
  private enum ArrowEditMode {
    NONE,
    MOVE_LABEL,
    MOVE_ANNOTATION,
    EDIT_START_POINT,
    EDIT_END_POINT,
    EDIT_LABEL,
  }

  private ArrowAnnotation itsArrowToEdit = null;

  private ArrowEditMode itsEditMode = ArrowEditMode.NONE;

  /**
   * Image-coordinate point of the last press or drag; each drag moves the arrow by the distance
   * from here, then takes its place.
   */
  private Point itsFirstPoint = null;

  private Point itsSecondPoint = null;
  
  private TextGlassPane itsTextEditor = null;
  
  private ImageWindow itsImageWindow;
  
  /**
   * Label text saved when the editor opened, used to restore it on cancel and to detect a changed
   * label.
   */
  private String itsText;

  /**
   * processSelection
   * selects the given arrow annotation and sets the edit mode from the pressed point
   * @param theMouseEvent
   * @param theSource
   * @param theArrowAnnotation
   */
  public void processSelection(MouseEvent theMouseEvent, Object theSource, ArrowAnnotation theArrowAnnotation) {

    assert theArrowAnnotation != null;

    // Selections are ignored while the label editor is showing, so a press on the image does not
    // switch arrows during a text edit.
    if (itsTextEditor != null && itsTextEditor.isVisible()) {
      return;
    }
    // allow only 1 annotation at a time
    if (itsArrowToEdit != null && itsArrowToEdit.isLocked()) {
      stopEdit();
    }
    itsArrowToEdit = theArrowAnnotation;

    ImageWindow imageWindow = (ImageWindow) theSource;
    imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
      
    Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, theMouseEvent.getPoint());
  
    itsEditMode = getEditMode(imageWindow, pointInIC);
    // update the selected attribute of the label
    if ((itsEditMode == ArrowEditMode.MOVE_LABEL) && (itsArrowToEdit.getLabel().length() > 0)) {
      itsArrowToEdit.setLabelHighlight(true);
      itsArrowToEdit.setLabelLocked(true);
    } else if (itsEditMode == ArrowEditMode.EDIT_START_POINT) {
      itsArrowToEdit.setStartPointHighlight(true);
    } else if (itsEditMode ==  ArrowEditMode.EDIT_END_POINT) {
      itsArrowToEdit.setEndPointHighlight(true);
    } else if (itsEditMode == ArrowEditMode.MOVE_ANNOTATION) {
      itsArrowToEdit.setHighlight(true);
    }

    //preserve this mouse coordinates for delta processing later
    itsFirstPoint = pointInIC;
  } 

  /**
   * Hit tests run in priority order: start point, then end point, then a non-empty label, and
   * anything else moves the whole arrow. So a press where the start point overlaps the label box
   * edits the start point.
   */
  private ArrowEditMode getEditMode(ImageWindow theImageWindow, Point thePointInIC) {
    ArrowEditMode editMode = ArrowEditMode.MOVE_ANNOTATION;
    
    assert itsArrowToEdit != null;
    // check to see if the start point was selected
    if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsArrowToEdit.getStartPoint(theImageWindow))) {
      return ArrowEditMode.EDIT_START_POINT;
    }
    // check to see if the end  point was selected
    if (PresentationStateUtils.isPointSelected(theImageWindow, thePointInIC, itsArrowToEdit.getEndPoint(theImageWindow))) {
      return ArrowEditMode.EDIT_END_POINT;
    } 
    
    // check to see if the label was clicked
    if (PresentationStateUtils.isLabelSelected(theImageWindow, thePointInIC, itsArrowToEdit.getLabelBoundingBox(theImageWindow))
        && itsArrowToEdit.getLabel() != null && itsArrowToEdit.getLabel().length() > 0) {
      
      return ArrowEditMode.MOVE_LABEL;
    }
    return editMode;
  }

  /**
   * Applies only the motion since the last drag, because each drag already applied its share.
   * Example: a press at (10,10) and a drag to (15,12) move the arrow by (5,2); a release at
   * (16,12) moves it by a further (1,0).
   */
  public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
    if (itsArrowToEdit != null) {
      ImageWindow anImageWindow = (ImageWindow) theSource;

      Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
      itsSecondPoint =  new Point(0,0);
      itsSecondPoint.x = aPointInIC.x;
      itsSecondPoint.y = aPointInIC.y; 

      //compute the delta
      int aDeltaX = itsSecondPoint.x - itsFirstPoint.x;
      int aDeltaY = itsSecondPoint.y - itsFirstPoint.y;

      switch (itsEditMode) {
      case EDIT_START_POINT:
        itsArrowToEdit.setStartPoint(aPointInIC);
        break;
      case EDIT_END_POINT:
        itsArrowToEdit.setEndPoint(aPointInIC);
        break;
      case MOVE_LABEL:
        itsArrowToEdit.moveLabel(aDeltaX, aDeltaY);
        break;
      case MOVE_ANNOTATION:
        itsArrowToEdit.move(aDeltaX, aDeltaY);
        break;
      }
      //the second point is now the first point for processing more dragged events
      itsFirstPoint = aPointInIC;
    }
  }
  
  /**
   * Each drag applies the step since the previous point, so summing the steps gives the whole
   * motion since the press.
   */
  public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
    if( itsArrowToEdit != null ) {
      ImageWindow anImageWindow = (ImageWindow) theSource;

      Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
      itsSecondPoint =  new Point(0,0);
      itsSecondPoint.x = aPointInIC.x;
      itsSecondPoint.y = aPointInIC.y; 

      //compute the delta
      int aDeltaX = itsSecondPoint.x - itsFirstPoint.x;
      int aDeltaY = itsSecondPoint.y - itsFirstPoint.y;

      switch (itsEditMode) {
      case EDIT_START_POINT:
        itsArrowToEdit.setStartPoint(aPointInIC);
        itsArrowToEdit.updateLabelCoordinates(anImageWindow);
        break;
      case EDIT_END_POINT:
        itsArrowToEdit.setEndPoint(aPointInIC);
        // move the label with the end point
        itsArrowToEdit.adjustLabel(aDeltaX, aDeltaY);
        itsArrowToEdit.updateLabelCoordinates(anImageWindow);
        break;
      case MOVE_LABEL:
        itsArrowToEdit.setLabelAnchor(true);
        itsArrowToEdit.moveLabel(aDeltaX, aDeltaY);
        break;
      case MOVE_ANNOTATION:
        itsArrowToEdit.move(aDeltaX, aDeltaY);
        break;
      }
      //the second point is now the first point for processing more dragged events
      itsFirstPoint = aPointInIC;
    }
  }

  /**
   * Only a single click counts; it selects the arrow, recomputes the mode from the click point and
   * opens the editor only when that point is on a non-empty label.
   */
  public void mouseClicked(MouseEvent theMouseEvent, Object theSource, ArrowAnnotation theAnnotation) {
    //if this is a single click on the label, bring up an edit box
    if (theMouseEvent.getClickCount() == 1 && theAnnotation != null) {
      itsArrowToEdit = theAnnotation;
      ImageWindow anImageWindow = (ImageWindow) theSource;
      // the mode is MOVE_LABEL if the label was clicked
      Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
      itsEditMode = getEditMode(anImageWindow, aPointInIC);
      if ((itsEditMode == ArrowEditMode.MOVE_LABEL) && (itsArrowToEdit.getLabel().length() > 0)) {
        startEdit(theMouseEvent,theSource);
      }
    }
  } 
  /**
   * actionPerformed
   * mechanism to abstract out the specifics of the text editor
   */
  public void actionPerformed(ActionEvent theActionEvent) {
    // Events from anything but the current editor, including one already detached, are ignored.
    if (theActionEvent.getSource() == itsTextEditor && itsTextEditor != null) {
      //handle action from the text entry field
      if (theActionEvent.getActionCommand() == "COMMIT_EDIT") {
        doneEditing();
      }
      else if (theActionEvent.getActionCommand() == "CANCEL_EDIT") {
        cancelTextEntry();
      }
      else if (theActionEvent.getActionCommand() == "VALUE_CHANGED") {
        // Each value change writes straight to the arrow, so cancel must put back the saved
        // itsText.
        updateAnnotation(itsTextEditor.getText());
      }
      else if (theActionEvent.getActionCommand() == "STOP_EDIT") {
        stopEdit();
      }
    }
  }

  private void updateAnnotation(String theText) {
    if( itsArrowToEdit != null ) {
      itsArrowToEdit.setLabel( theText );
    }
  }
  
  private void cancelTextEntry() {
    //put back original text
    if( itsArrowToEdit != null ) {
      itsArrowToEdit.setLabel(itsText);
    }
    stopEdit();
  }

  private void doneEditing() {
    // Empty editor text skips updateLabel; the session is closed either way.
    if( itsArrowToEdit != null && itsImageWindow != null && itsTextEditor != null && itsTextEditor.getText().length() > 0) {
      itsArrowToEdit.updateLabel(itsTextEditor.getText(), itsImageWindow);
    }
    stopEdit();
  }

  private void startEdit(MouseEvent theMouseEvent, Object theSource) {
    ImageWindow anImageWindow = (ImageWindow)theSource;
    // Editing needs a window with a presentation state and a selected arrow; otherwise the click
    // does nothing.
    if( anImageWindow != null && anImageWindow.getPresentationState() != null && itsArrowToEdit != null ) {
      init( anImageWindow );
      if( itsTextEditor != null ) {
        Point aPoint = SwingUtilities.convertPoint(
            anImageWindow, itsArrowToEdit.getLabelBoundingBox(anImageWindow).getLocation(), 
            anImageWindow );    
        // The original label is saved before the editor shows it, and the arrow stays locked until
        // stopEdit unlocks it.
        itsText = itsArrowToEdit.getLabel();
        itsTextEditor.showEditor( itsArrowToEdit.getLabel(), aPoint.x, aPoint.y );    
        itsArrowToEdit.setLocked( true );
      }
    }
  }

  /**
   * Ends an editor session and does nothing when no editor is attached. A label that differs from
   * the saved text, ignoring case, marks the window as a key image candidate, so changing Lesion
   * to lesion does not. The listener is removed before detaching so the shared editor sends this
   * object no further actions, then all selection and drag state is cleared.
   */
  private void stopEdit() {
    if (itsTextEditor != null){
      String activeText = itsTextEditor.getText();
      if(!activeText.equalsIgnoreCase(itsText)) {
        itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);    
      }
      itsTextEditor.removeActionListener(this);
      itsTextEditor.detach();
      itsTextEditor = null;
      if( itsArrowToEdit != null ){
        itsArrowToEdit.setLocked(false);
        itsArrowToEdit = null;
      }
      itsImageWindow = null;
      itsFirstPoint = null;
      itsSecondPoint =  null;
      itsArrowToEdit = null;
      itsText = "";
    }
  }  

  /**
   * Requires that no editor is attached yet; takes the shared editor for the window's renderer
   * window and listens for its actions.
   */
  private void init( ImageWindow imageWindow ) {
    assert itsTextEditor == null;
    itsImageWindow = imageWindow;
    itsTextEditor = TextGlassPane.getSharedTextEditor(itsImageWindow.getRendererWindow(), "mouseModePointerText");
    itsTextEditor.addActionListener(this);
  }
  
  /**
   * Skips when the image's study may not have its annotations edited or when cine is running on a
   * 2D series window.
   */
  public boolean skipCommand(MouseEvent e, Object source) {
    ImageWindow imageWindow = (ImageWindow) source;
    // skip if image is not editable
    if(!AnnotationUtils.validateEditingOfAnnotations(imageWindow.getStudyManager(),
        imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID())) {
      return true;
    }
    
    //we can't operate w/ arrow while cine is running
    if(imageWindow.getSeriesWindow() instanceof Series2DWindow &&
        ((Series2DWindow)imageWindow.getSeriesWindow()).isCineRunning()) {
      return true;      
    }
    return false;
  }

}
