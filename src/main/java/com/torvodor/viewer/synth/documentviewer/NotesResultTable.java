package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.documentviewer.model.NotesDataModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A table used to display a set of DICOM Comments (SharedComment objects).
 * 
 */
public class NotesResultTable extends JDataTable implements KeyListener  {
	
	private static final long serialVersionUID = 1L;
	private NotesDataModel itsTableModel;
	private Color itsGreen;
	private String itsStudyInstanceUID;
	private String itsPatientID;
	private String itsPtIdIssuer;
	private String itsAccession;

	public NotesResultTable(NotesDataModel theTableModel, JCheckBox theCheckBox, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccession){
		super(theTableModel);
		itsTableModel = theTableModel;
		// Rows are 30 pixels high.
		this.setRowHeight(30);
		itsGreen = new Color(0,153,0);
		this.setShowGrid(false);
		itsStudyInstanceUID = theStudyInstanceUID;
		itsPatientID = thePatientID;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccession = theAccession;
    // The table listens to its own keys so escape can cancel an add.
    this.addKeyListener(this);
		JTableHeader header = this.getTableHeader();
  	// The cast requires the header's default renderer to be a DefaultTableCellRenderer.
  	DefaultTableCellRenderer headerRenderer =(DefaultTableCellRenderer)header.getDefaultRenderer();
  	headerRenderer.setHorizontalAlignment(JLabel.CENTER);

	}

	/**
	 * Prepares a renderer for a cell, in this case the text color of a comment
	 * flagged as an error is red when system generated, green otherwise.
	 * 
	 * @param theRenderer the renderer to use
	 * @param theRow the row
	 * @param theColumn the column
	 * @return Component the renderer for the cell.
	 */  
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
  	Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
  	// Column 1 holds the comment text. The view row index is used directly on the model's list, so
  	// rows must not be sorted or filtered.
  	if (theColumn == 1) {
  		ArrayList<SharedComment> data = itsTableModel.getData();
  		SharedComment comment = data.get(theRow);
  		boolean jailedImagesFixed = false;
  		// A comment with null content is never treated as a fix message.
  		if (comment.getCommentContent() != null) {
  			if (comment.getCommentContent().startsWith("Jailed images have been fixed")) {
  				jailedImagesFixed = true;
  			}
  		}
  		// Only comments with error flag "E" are recoloured: green when a creator user ID is set or
  		// the content is a fix message, red otherwise.
  		if (comment.getErrorFlag()!=null && comment.getErrorFlag().equals("E")) {
  			if (comment.getCreatorUserId()!=null || jailedImagesFixed) {
  				component.setForeground(itsGreen);
  			} else {
  				component.setForeground(Color.RED);
  			}
  		} 
  	}
  	return component;
	}

	/**
	 * Redirects selection to the first row and away from the flag column, then
	 * starts editing the selected cell.
	 * 
   * @param theRow the row
   * @param theColumn the column
   * @param theToggle boolean true/false
   * @param theExtend boolean true/false
   */
	public void changeSelection(int theRow, int theColumn, boolean theToggle,
      boolean theExtend) {
		
		// Every click or move lands on row 0, the add-note row; a negative row is passed on as it
		// is.
		if (theRow > 0) {
			theRow = 0;
		}
		switch(theColumn) {
		case 0:
			// The flag column is never selected; column 0 is moved to the note column.
			theColumn = 1; break;
		case 2:
			setCellSelectionEnabled(true); break;
		default:
		}
		super.changeSelection(theRow, theColumn, theToggle, theExtend);
    // Editing starts at once and focus moves into the editor, so typing goes straight into the new
    // note.
    if (editCellAt(theRow, theColumn)) {
      (getEditorComponent()).requestFocusInWindow();
    }
	}

  /**
   * Reloads the notes when escape is pressed while adding a note.
   * @param theE
   */
  public void keyPressed(KeyEvent theE) {
    // Escape acts only in add mode. It reloads the notes with the stored identifiers, which drops
    // the unsaved entry; if the reload fails the exception is swallowed and the current rows stay.
    if (itsTableModel.isAddEnabled()) {
      int aKeyCode = theE.getKeyCode();
      switch (aKeyCode) {
        case KeyEvent.VK_ESCAPE:
          try {
            itsTableModel.setData(itsStudyInstanceUID, itsPatientID, itsPtIdIssuer, itsAccession);
          } catch (Exception anException) {}
      }
    }
  }

  /**
   * Does nothing.
   * @param theE
   */
  public void keyReleased(KeyEvent theE) {
  }

  /**
   * Does nothing.
   * @param theE
   */
  public void keyTyped(KeyEvent theE) {
  }

}
