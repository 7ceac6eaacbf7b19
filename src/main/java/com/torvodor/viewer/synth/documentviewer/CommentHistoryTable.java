package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.documentviewer.model.CommentHistoryTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * This class sets the rendered color for the comment history table
 */

public class CommentHistoryTable extends JDataTable {

    private static final long serialVersionUID = 1L;
    private static final Color itsGreen = new Color(0,153,0);
    private static final Color FOREGROUND_COLOR = new Color(0, 0, 0);

    //This variable is to determine whether ER comment needs to highlighted
    private boolean itsHighlightErComments;

    /**
     * Constructor
     * @param theHighlightErComments set the boolean that indicates whether ER comments needs to
     * be highlighted
     */
    public CommentHistoryTable(boolean theHighlightErComments){
        itsHighlightErComments = theHighlightErComments;

        // The cast assumes the header's default renderer is a DefaultTableCellRenderer; any other
        // renderer type throws ClassCastException here.
        JTableHeader header = this.getTableHeader();
        // get the default renderer in the knowledge that it is a DefaultTableCellRenderer
        DefaultTableCellRenderer renderer =
          (DefaultTableCellRenderer)header.getDefaultRenderer();

        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        setCellSelectionEnabled(true);
    }

    /**
     * This method overrides the current prepareRenderer to set the foreground and background colors for each cell.
     * @param theRenderer the cell renderer
     * @param theRow the row to be rendered.
     * @param theColumn the column to be rendered.
     * @return the cell renderer.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn)	{
        // The renderer component is shared by all cells, so the foreground is reset to black on
        // every call; otherwise a red or green set for an earlier cell would carry over to this
        // one.
        Component aComponent = super.prepareRenderer(theRenderer, theRow, theColumn);
        aComponent.setForeground(FOREGROUND_COLOR);
        boolean erComment = false;
        if( theColumn == 0 ){
            // theRow is used directly as an index into the model's comment list, so view rows must
            // stay in model order for the right comment to be read.
            List<SharedComment> aCommentList = ((CommentHistoryTableModel)getModel()).getComments();
            SharedComment aComment = aCommentList.get(theRow);
            // Error-flagged comments are drawn red when there is no creator user id and green when
            // there is one.
            if("E".equals(aComment.getErrorFlag())){
                aComponent.setForeground(aComment.getCreatorUserId() == null ? Color.RED : itsGreen);
            }
        }

        //Set ER comments bolded and red
        if(theColumn == 1 && itsHighlightErComments){
            List<SharedComment> aCommentList = ((CommentHistoryTableModel)getModel()).getComments();
            SharedComment aComment = aCommentList.get(theRow);
            if("ER".equalsIgnoreCase(aComment.getWorkflowType())){
                Font aFont = aComponent.getFont();
                aComponent.setFont(new Font(aFont.getName(), Font.BOLD, aFont.getSize()));
                aComponent.setForeground(Color.RED);
                erComment = true;
            }
        }
        //Center the Created by and date fields of the comment panel
        if (aComponent instanceof JLabel && (theColumn == 3 || theColumn == 2)){
            JLabel aLabel = ((JLabel) aComponent);
            aLabel.setHorizontalAlignment(JLabel.CENTER);
        }

        // Selection is applied last so that its colours override those set above, except the
        // foreground of ER comments.
        setSelectionState(theRow,aComponent,erComment);

        return aComponent;
    }

    /**
     * This method set the selection background and foreground to the selected row and column.
     * @param theRow
     * @param theComponent
     */
    private void setSelectionState(int theRow,Component theComponent,boolean erComment){
        // Every cell in a selected row gets the selection background, not only the selected cell,
        // even though cell selection is enabled.
        int[] aSelectedRow = this.getSelectedRows();
        if(aSelectedRow != null){
          for (int i = 0; i < aSelectedRow.length; i++) {
              if(aSelectedRow[i] == theRow){
                  if(!erComment){
                	  //Dont set the foreground for ER comments if they are selected
                      theComponent.setForeground(this.getSelectionForeground());
                  }
                  theComponent.setBackground(this.getSelectionBackground());
              }
          }
        }
    }

    /**
     * Widths and order come from the current view column layout, so the HTML follows any column
     * reordering; model column 0 gets the header "*".
     */
    @Override
    public synchronized String toHTMLTable() {
		StringBuilder aHtml = new StringBuilder();
		int aColumnCount = getColumnCount();
		int aRowCount = getRowCount();
		aHtml.append("<table border=0 bordercolor=\"#000000\" style=\"color: #000000;\">");

		// First add Column headers
		aHtml.append("<tr bgcolor=#626366 style=\"color: #FFFFFF;\">");

		int aColumnWidth = 0;
		int modelIndex;
        for (int c = 0; c < aColumnCount; c++)
        {
            aColumnWidth = getTableHeader().getColumnModel().getColumn(c).getWidth();
            modelIndex = convertColumnIndexToModel(c);
            aHtml.append("<td width =" + aColumnWidth + "px >");
            aHtml.append(modelIndex == 0 ? "*" : getColumnName(c));
            aHtml.append("</td>");
        }
		aHtml.append("</tr>");

		// Next get the data and add it
		Object valueAt;
        for (int r = 0; r < aRowCount; r++) {
			// Rows alternate shading: even rows (0, 2, ...) are #D3D3D3 and odd rows are #E7E7E7.
			aHtml.append(r%2 == 0 ? "<tr  bgcolor=#D3D3D3>" : "<tr  bgcolor=#E7E7E7>");

            for (int c = 0; c < aColumnCount; c++) {
                aColumnWidth = getTableHeader().getColumnModel().getColumn(c).getWidth();
                aHtml.append("<td width =" + aColumnWidth + "px >");
                modelIndex = convertColumnIndexToModel(c);

                //If the current index is the error column.
                if(modelIndex == 0){
                    valueAt = getValueAt(r,c);
                    if (valueAt != null){
                        if (valueAt.equals(1)){
                            aHtml.append("<table bgcolor= #FF0000><tr><td></td><font size=\"2\">SF</font></tr></table>");
                        }
                        else if (valueAt.equals(2)){
                            aHtml.append("<table bgcolor= #00FF00><tr><td></td><font size=\"2\">UF</font></tr></table>");
                        }
                    }
                }
                else
                    aHtml.append(StringUtils.escapeHTMLCharsX(String.valueOf(getValueAt(r, c))));
                aHtml.append("</td>");
            }
            aHtml.append("</tr>");
        }

		aHtml.append("</table>");
		return aHtml.toString();
	}


	/**
     * This method filters the comment table for text and returns the comment text only
     * @return the comment text only
     */
    public synchronized String toCommentHistoryText(){

        StringBuilder aCommentText = new StringBuilder();
        int aRowCount = this.getRowCount();
        int arowIndex;
        String aComment = null;
        String aCommentedOn = null;
        for (arowIndex = 0; arowIndex < aRowCount; arowIndex++) {
            aComment = ((String) this.getValueAt(arowIndex, this.convertColumnIndexToView(1)));
            aComment = StringUtils.escapeHTMLCharsX(aComment).replace("\n", "<br>");
            aCommentedOn = ((String) this.getValueAt(arowIndex, this.convertColumnIndexToView(3)));
            // Every space becomes " at ", so a value with one space between date and time reads
            // "date at time"; a value with more spaces gets more insertions.
            aCommentedOn = aCommentedOn.replace(" ", " at ");
            aCommentText.append("<i>" + this.getValueAt(arowIndex, this.convertColumnIndexToView(2)) + " Wrote on " + aCommentedOn + "</i>");
            aCommentText.append("<br>");
            aCommentText.append(aComment);
            aCommentText.append("<hr>");

        }
        // The trailing break is always added, so an empty table yields just "<br>".
        aCommentText.append("<br>");
        return aCommentText.toString();
    }

}
