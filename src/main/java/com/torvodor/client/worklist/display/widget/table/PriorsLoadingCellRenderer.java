/*
 * Paints the priors-loading cell of a worklist table: an error icon when loading priors failed, or
 * an eight-circle spinner while they load. getTableCellRendererComponent captures per-row state
 * from the WorklistTableModel: the prior flag, whether the row is open, and the row's
 * PriorsLoadingIndicator, looked up by study UID. paintComponent uses that state right afterwards.
 * The indicator's timer advances its highlighted circle index every 500 ms, so successive paints
 * show the dark circle one position further round.
 */
package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;

public class PriorsLoadingCellRenderer extends WorklistCellRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * Per-cell state set by getTableCellRendererComponent; one renderer instance serves every row,
     * so these fields are overwritten on each call.
     */
    private PriorsLoadingIndicator priorsLoadingIndicator = null;
    private boolean isPriorWorklistEntry = false;
    private boolean isRowOpen = false;
    
    //start angle, arc angle, width and height of each spinner circle.
    private static final int START_ANGLE = 0;
    /**
     * A 360-degree arc at 5 by 5 pixels draws each spinner dot as a filled circle.
     */
    private static final int ARC_ANGLE = 360;
    private static final int WIDTH = 5;
    private static final int HEIGHT = 5;

    /**
     * Constructor.
     * 
     * @param isShowingStatusColor
     * @param isShowingOwnColor
     */
    public PriorsLoadingCellRenderer(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor, final WorklistBaseColor.WorklistOwnColorProperty isShowingOwnColor)
    {
        super(isShowingStatusColor, isShowingOwnColor);
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
        setText(null);
    }

    public void updateWorklistColorProperty(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor)
    {
        // Replaces the status-colour setting inherited from WorklistCellRenderer, which the
        // constructor received.
        this.fIsShowingStatusColor = isShowingStatusColor;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        // The table's model must be a WorklistTableModel, or this cast throws.
        WorklistTableModel wtm = (WorklistTableModel)table.getModel();
        WorklistEntry worklistEntry = wtm.getWorklistEntry(row);
        worklistEntry.getStudyInstanceUID();
        isPriorWorklistEntry = worklistEntry.isPrior();
        isRowOpen = wtm.isRowOpen(row);

        priorsLoadingIndicator = wtm.getPriorsLoadingIndicator(worklistEntry.getStudyInstanceUID());
        if (priorsLoadingIndicator != null && PriorsLoadingIndicator.PriorsIndicatorStatus.ERROR == priorsLoadingIndicator.getPriorsIndicatorStatus())
        {
            // In the error state the cell value must be an Icon or null; any other value throws
            // ClassCastException. Otherwise the icon is cleared so only the spinner, if any,
            // shows.
            setIcon((Icon)value);
        }
        else
        {
            setIcon(null);
        }
        
        return this;
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
      
        // The spinner shows only for a non-prior entry whose row is open and whose indicator is
        // still in SHOW_SPINNER.
        if (priorsLoadingIndicator != null && !isPriorWorklistEntry && isRowOpen && PriorsLoadingIndicator.PriorsIndicatorStatus.SHOW_SPINNER == priorsLoadingIndicator.getPriorsIndicatorStatus())
        {
            // Drawing on a copy keeps the colour and rendering hints out of the caller's Graphics;
            // the copy is disposed at the end.
            Graphics2D g2d = (Graphics2D)g.create();
            g2d.setColor(Color.GRAY);
           
            // Anti-aliased, quality rendering for the spinner circles.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    
            List<PriorsLoadingIndicator.CircleXY> aList = PriorsLoadingIndicator.CIRCLEXY_LIST;
            int aHighlightCircleDarkColorIndex = priorsLoadingIndicator.getHighlightCircleDarkColorIndex();

            for (int index = 0; index < aList.size(); index++)
            {
                PriorsLoadingIndicator.CircleXY aCircleXY = aList.get(index);
                // Only the circle at the indicator's index is dark. The index is -1 before the
                // first tick and after the indicator stops, so then all eight circles are grey.
                if (aHighlightCircleDarkColorIndex == index)
                {
                    g2d.setColor(Color.DARK_GRAY);
                }
                else
                {
                    g2d.setColor(Color.GRAY);
                }
                g2d.fillArc(aCircleXY.getXValue(), aCircleXY.getYValue(), WIDTH, HEIGHT, START_ANGLE, ARC_ANGLE);
            }

            g2d.setStroke(new BasicStroke(10));
            g2d.dispose();
        }
    }

}
