/*
 * Implements the text-annotation mouse mode. A single click opens the shared TextGlassPane editor,
 * either over an existing text annotation or at the click point for a new one, and this tool
 * listens to the editor's events. VALUE_CHANGED pushes each change into the annotation live,
 * COMMIT_EDIT finishes it through doneEditing, and CANCEL_EDIT goes through cancelTextEntry. Both
 * end in stopEdit, which unregisters the tool, detaches the editor and resets the annotation,
 * saved text and edit flag, so init runs again at the start of each edit.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.TextAnnotation;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class TextTool extends AnnotationTool{
	
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/TextCursor.png", 10, 10);

	
	private TextAnnotation itsTextAnnotation;
	
	private TextGlassPane itsTextPane = null;
	private ImageWindow itsImageWindow;
	private boolean isEditMode;

	/**
	 * The text an existing annotation had when it was opened for editing; it is put back on cancel
	 * or when the edit leaves the annotation empty.
	 */
	private String itsText = "";
	
	public TextTool() 
	{
		this.isEditMode = false;
	}

 
	@Override
	public void keyPressed(KeyEvent theEvent)
	{
		super.keyPressed(theEvent);
	}
	
	@Override
	public String getMouseModeNameOverride()
	{
		return "mouseModeText";
	}
	
	@Override
	public Cursor getCursor()
	{
		return itsCursor;
	}

	@Override
	public void mouseClicked(MouseEvent theEvent, Object theSource)
	{
		super.mouseClicked(theEvent, theSource);
		if (theEvent.getClickCount() == 1) 
		{
			startEdit(theEvent, theSource);
		}
	}
	
	private void startEdit(MouseEvent mouseEvent, Object source)
	{
		ImageWindow imageWindow = ((ImageWindow) source);
		
		if ((imageWindow == null) || (imageWindow.getPresentationState() == null))
		{
			return;
		}

		init(imageWindow);

		// Check if point is inside existing text annotation
		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
		// The hit test works in image coordinates, while the editor is placed in component
		// coordinates.
		Annotation selectedAnnotation = imageWindow.getPresentationState().getSelectedAnnotation(pointInIC, imageWindow);
		if ((selectedAnnotation != null) && (selectedAnnotation instanceof TextAnnotation)) 
		{
			AbstractSeriesWindow seriesWindow = ((ImageWindow) source).getSeriesWindow();
			MouseModeSet toolManager = seriesWindow.getMouseModeHandler();
			// An existing text annotation is opened only while the text mouse mode is current;
			// otherwise no editor is shown.
			if(toolManager.getCurrentMouseMode().getName().equals("mouseModeText")) 
			{
				
				itsTextAnnotation = ((TextAnnotation)selectedAnnotation);
				Point location = itsTextAnnotation.getLabelBoundingBox(imageWindow).getLocation();
				Point point = SwingUtilities.convertPoint(imageWindow, location, imageWindow);
				this.isEditMode = true;
				// Saving the original text here is what lets doneEditing and cancelTextEntry put
				// it back.
				itsText = itsTextAnnotation.getText();
				itsTextPane.showEditor(itsTextAnnotation.getText(), point.x, point.y);
				itsTextAnnotation.setHighlight(false);
			}
						
		} 
		else 
		{	
			// Create a new text annotation
			Point point = mouseEvent.getPoint();
			// The new annotation starts empty and is not yet added to the presentation state;
			// doneEditing adds it only if text was typed.
			itsTextAnnotation = new TextAnnotation("", pointInIC);
			itsTextPane.showEditor("", point.x, point.y);
						
		}
		
	}

	public void stopEdit()
	{
		itsTextAnnotation = null;
		if (itsTextPane != null)
		{
			// Called from inside the editor's event dispatch; this works because fireAction
			// iterates over a copy of its listeners.
			itsTextPane.removeActionListener(this);
			itsTextPane.detach();
		}
		itsTextPane = null;
		itsText = "";
		this.isEditMode = false;
	}
	
	private void init(ImageWindow imageWindow)
	{
		itsImageWindow = imageWindow;
		// The shared editor is fetched once per edit, and addActionListener ignores the repeated
		// registration on later clicks.
		if (itsTextPane == null)
		{
			itsTextPane = TextGlassPane.getSharedTextEditor(itsImageWindow.getRendererWindow(), "mouseModeText");
		}
		itsTextPane.setCursor(getCursor());
		itsTextPane.addActionListener(this);
		itsTextPane.requestFocus();
	}

	private void doneEditing()
	{
		if (itsTextAnnotation != null) 
		{
			// Label coordinates are refreshed before either branch, so the stored position matches
			// the final text.
			itsTextAnnotation.updateLabelCoordinates(itsImageWindow);
			// A new, non-empty annotation is added; an annotation left empty gets its previous text back
			if (!this.isEditMode && itsTextAnnotation.getText().length() > 0) 
			{
				PresentationState imageFrameIPS = itsImageWindow.getPresentationState();
				imageFrameIPS.addText(itsTextAnnotation);
				
				annotationChanged(itsImageWindow, itsTextAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
				itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);
			}
			else if(this.isEditMode && itsText != null && itsTextAnnotation.getText().length() <= 0) 
			{
				// The clone holds the emptied state and is passed as the previous version once the
				// original text is put back.
				TextAnnotation aTextAnnotationToEdit= itsTextAnnotation.clone();
				itsTextAnnotation.setText(itsText);
				itsTextAnnotation.updateLabelCoordinates(itsImageWindow);
				
				annotationChanged(itsImageWindow, itsTextAnnotation, aTextAnnotationToEdit, SharedAnnotationSet.AnnotationChangeEventType.NEW);
				itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);
			}
			
			// Runs for every annotation that reaches this point, whether or not one of the
			// branches above applied.
			itsImageWindow.getStudyManager().setAnnotationsNewFlag(itsImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
		}
		stopEdit();
	}

	protected void cancelTextEntry()
	{
		// Restore the text the annotation had when the edit started
		if(this.isEditMode = (itsText != null && itsTextAnnotation != null)) 
		{
			itsTextAnnotation.updateText(itsText,itsImageWindow,true);

		}
		else if (!this.isEditMode && itsTextAnnotation != null) 
		{
		}
		stopEdit();
	}

	public void updateAnnotation(String newText)
	{
		
		if ((itsTextAnnotation != null) && (itsImageWindow != null)) 
		{
			itsTextAnnotation.updateText(newText,itsImageWindow,true);
		}
	}	
	
	/**
	 * Ends any edit in progress when the mouse mode is left.
	 */
	public void terminateMouseMode() 
	{
		this.stopEdit();
	}

	
	/**
	 * Handles commit, cancel and value change events from the text editor.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		if ((actionEvent.getSource() == itsTextPane) && (itsTextPane != null))
		{
			// Commands are compared by reference, which matches because TextGlassPane passes its
			// own constants to fireAction.
			if (actionEvent.getActionCommand() == TextGlassPane.COMMIT_EDIT) 
			{
				doneEditing();
			}
			else if (actionEvent.getActionCommand() == TextGlassPane.CANCEL_EDIT) 
			{
				cancelTextEntry();
			}	
			else if	(actionEvent.getActionCommand() == TextGlassPane.VALUE_CHANGED) 
			{
				updateAnnotation(itsTextPane.getText());	
			}	
			
		}
		else 
		{
			// Events from any other source go to the base tool.
			super.actionPerformed(actionEvent);
		}
		
	}
	
}
