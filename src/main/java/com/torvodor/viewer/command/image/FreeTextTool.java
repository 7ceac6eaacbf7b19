/*
 * Places and edits burnt-in text annotations on 2D image windows. A mouse press calls startEdit,
 * which builds a new FreeTextGlassPane, hides the study's overlays, and either opens an existing
 * FreeTextAnnotation under the point or starts an empty one. The pane reports back through
 * actionPerformed: VALUE_CHANGED copies the typed text onto the annotation, COMMIT_EDIT runs
 * doneEditing, and CANCEL_EDIT runs cancelTextEntry. Both finishing paths end in stopEdit, which
 * clears the per-edit fields.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * This implements a handler for placing and editing burnt-in free text annotations on a 2D image viewport.
 */

public class FreeTextTool extends AnnotationTool
{
  /**
   * Represents the cursor to be shown.
   */
  private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/TextCursor.png", 10, 10);
  private static final Cursor itsNotSupportedCursor = CursorManager.getCustomCursor("cursors/TextCursor-NA.png", 15, 15);

  /**
   * Static, so it is shared by every instance. startEdit switches it to the not-supported cursor
   * and mouseReleased switches it back.
   */
  private static Cursor itsCurrentCursor = itsCursor;

  /**
   * The annotation of the current edit session; null outside one.
   */
  private FreeTextAnnotation itsMaskAnnotation = null;

  private FreeTextGlassPane itsMaskTextGlassPane = null;

  private ImageWindow itsImageWindow = null;

  /**
   * True while an existing annotation is being edited, false for a newly created one.
   */
  private boolean isEditMode = false;

  /**
   * Text the edited annotation had when editing began; cancel and an emptied commit put it back.
   */
  private String itsText = "";

  /**
   * Constructs a new free text tool.
   */

  public FreeTextTool()
  {
  }

  @Override
  public String getMouseModeNameOverride()
  {
    return "mouseModeBurnt-InText";
  }

  @Override
  public Cursor getCursor()
  {
    return itsCurrentCursor;
  }

  @Override
  public void mousePressed(MouseEvent theE, Object theSource)
  {
    super.mousePressed(theE, theSource);
    startEdit(theSource, theE.getPoint());
  }
  
  @Override
  public void mouseReleased(MouseEvent e, Object source)
  { 
	  // Shows the not-supported cursor only from press to release.
	  itsCurrentCursor = itsCursor;
  }

  public void startEdit(Object theObject, Point theStartPoint)
  {

    ImageWindow theImageWindow = (ImageWindow) theObject;

    // On windows that cannot take QC special tools, the press changes the cursor and does nothing
    // else.
    if(!PresentationStateUtils.canSupportQCSpecialTools(theImageWindow)){
    	itsCurrentCursor = itsNotSupportedCursor;
    	 return;
    }
    //Get only the image windows.
    if (theImageWindow != null && theImageWindow.getPresentationState() != null)
    {
      //Initialize temp varibales
      init(theImageWindow);
      //Starting point of editing
      Point startPointInIC = theStartPoint;
      //Ending point of editing.
      Point endPointInIC = new Point(theStartPoint.x + 50 + 15, theStartPoint.y + 40 + 15);
      // Get the current Annotation.
      Annotation selectedAnnotation = theImageWindow.getPresentationState().getSelectedAnnotation(startPointInIC, theImageWindow);

      if (selectedAnnotation != null && selectedAnnotation instanceof FreeTextAnnotation)
      {

        AbstractSeriesWindow seriesWindow = theImageWindow.getSeriesWindow();
        MouseModeSet toolManager = seriesWindow.getMouseModeHandler();

        // Edits only in the burnt-in text mode. Otherwise the press has still run init and created
        // a pane, but shows no editor.
        if (toolManager.getCurrentMouseMode().getName().equals("mouseModeBurnt-InText"))
        {

          itsMaskAnnotation = (FreeTextAnnotation) selectedAnnotation;

          Point location = itsMaskAnnotation.getLabelBoundingBox(theImageWindow).getLocation();

          Point point = SwingUtilities.convertPoint(theImageWindow, location, theImageWindow);

          // The original text is kept before the editor opens, so it can be restored later.
          isEditMode = true;

          itsText = itsMaskAnnotation.getText();

          itsMaskTextGlassPane.showEditor(itsMaskAnnotation.getText(), point.x, point.y);

          itsMaskAnnotation.setHighlight(false);

        }
      }
      else
      {
        // mask Fonts, size etc for DICOM use
        FontMetrics aFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(new Font("Arial", Font.BOLD, 30));

        // New annotations start empty and white, measured with bold 30-point Arial metrics.
        itsMaskAnnotation = new FreeTextAnnotation("", startPointInIC, Color.WHITE, aFontMetrics, theImageWindow);

        itsMaskAnnotation.setTopLeft(startPointInIC, theImageWindow);

        // The box is 65 pixels past the press point on each axis; a press at (100, 200) gives a
        // bottom-right of (165, 255).
        itsMaskAnnotation.setBottomRight(endPointInIC, false, theImageWindow);

        // Records the zoom at creation time, cast from the presentation state's value to float.
        itsMaskAnnotation.setZoomFactor((float) theImageWindow.getPresentationState().getZoomFactor());

        itsMaskTextGlassPane.showEditor("", startPointInIC.x, startPointInIC.y);

      }
    }

  }

  /**
   * Also used by terminateMouseMode, so it must cope with a null pane. It removes this tool as a
   * listener before detaching, so the old pane's actions stop reaching actionPerformed.
   */
  public void stopEdit()
  {
    // clear all the varibles.
    itsMaskAnnotation = null;
    if (itsMaskTextGlassPane != null)
    {
      itsMaskTextGlassPane.removeActionListener(this);
      itsMaskTextGlassPane.detach();
    }
    itsMaskTextGlassPane = null;
    itsText = "";
    isEditMode = false;
  }

  private void init(ImageWindow imageWindow)
  {
    itsImageWindow = imageWindow;
    // Each edit gets its own pane owned by the renderer window, not the static shared editor.
    itsMaskTextGlassPane = new FreeTextGlassPane(itsImageWindow.getRendererWindow(), Color.WHITE, 75);
    itsMaskTextGlassPane.init("mouseModeText");
    itsMaskTextGlassPane.setCursor(getCursor());
    itsMaskTextGlassPane.addActionListener(this);
    itsMaskTextGlassPane.requestFocus();
    // The study window is reached by four getOwner steps. Its DICOM overlays and annotations are
    // hidden during editing.
    StudyWindow studyWindow = itsImageWindow.getOwner().getOwner().getOwner().getOwner();
    studyWindow.setDICOMOverlayVisible(false);
    studyWindow.setDICOM6000OverlayVisible(false);
    studyWindow.setAnnotationVisible(false);
  }

  /**
   * A new annotation with text in a Series2DWindow is added and announced as NEW. The image is
   * then offered as a key image candidate, and QC buttons refresh when a series or image table is
   * selected. Otherwise the else-if runs.
   */
  private void doneEditing()
  {
    if (itsMaskAnnotation != null)
    {
      // update coordinates.
      itsMaskAnnotation.updateLabelCoordinates(itsImageWindow);
      // check if you are in the edit mode or not & make sure the text is there
      if (!isEditMode && itsMaskAnnotation.getText().length() > 0 && itsImageWindow.getSeriesWindow() instanceof Series2DWindow)
      {
        ((Series2DWindow) itsImageWindow.getSeriesWindow()).addFreeTextAnnotation(itsMaskAnnotation);
        annotationChanged(itsImageWindow, itsMaskAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
        // Add the image candidate for key image management
        itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);
        itsImageWindow.getViewPortAnnotations().repaintQCWindows();
        QCButtonPanel qcButtonPanel=  itsImageWindow.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel().getQCButtonPanel();
        if(qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.SERIES_TABLE_MODEL || qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL ){
        	 qcButtonPanel.updateQCButtons(qcButtonPanel.getSelectedType());
        }
      }
      else if (isEditMode = (itsText != null && itsMaskAnnotation.getText().length() <= 0))
      {
        // Emptied text is replaced by the original, and the change is reported with a clone of the
        // emptied state as the previous annotation.
        FreeTextAnnotation aMaskAnnotationToEdit = itsMaskAnnotation.clone();
        itsMaskAnnotation.setText(itsText);
        itsMaskAnnotation.updateLabelCoordinates(itsImageWindow);
        annotationChanged(itsImageWindow, itsMaskAnnotation, aMaskAnnotationToEdit, SharedAnnotationSet.AnnotationChangeEventType.NEW);
      }
      // Runs after either path whenever an annotation was open, marking the study by its instance
      // UID.
      itsImageWindow.getStudyManager().setAnnotationsNewFlag(itsImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
    }

    // Always ends the session, even when no annotation was open.
    stopEdit();
  }

  protected void cancelTextEntry()
  {
    if (isEditMode = (itsText != null && itsMaskAnnotation != null))
    {
      // Writes back the text held at start, undoing the live updates from updateAnnotation; for a
      // new annotation that text is empty.
      itsMaskAnnotation.updateText(itsText, itsImageWindow, true);
    }
    else if (!isEditMode && itsMaskAnnotation != null)
    {
    }
    stopEdit();
  }

  public void updateAnnotation(String newText)
  {
    // Called for each VALUE_CHANGED, so the annotation follows the field as the user types.
    if (itsMaskAnnotation != null && itsImageWindow != null)
    {
      itsMaskAnnotation.updateText(newText, itsImageWindow, true);
    }
  }

  @Override
  public void terminateMouseMode()
  {
    // Leaving the mode ends the session without committing or restoring text.
    stopEdit();
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent)
  {
    // Only events from the current pane are handled here; everything else goes to the base tool.
    if (actionEvent.getSource() == itsMaskTextGlassPane && itsMaskTextGlassPane != null)
    {
      if (actionEvent.getActionCommand() == "COMMIT_EDIT")
      {
        doneEditing();
      }
      else if (actionEvent.getActionCommand() == "CANCEL_EDIT")
      {
        cancelTextEntry();
      }
      else if (actionEvent.getActionCommand() == "VALUE_CHANGED")
      {
        updateAnnotation(itsMaskTextGlassPane.getText());
      }
    }
    else
    {
      super.actionPerformed(actionEvent);
    }
  }
}
