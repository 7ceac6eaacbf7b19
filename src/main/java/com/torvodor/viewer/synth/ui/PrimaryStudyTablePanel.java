/*
 * An ExpandPanel section titled "Primary Study" that shows a study summary table backed by
 * PrimaryStudyDetailTableModel. The constructor looks up the study's locator and server URL from
 * the StudyManager by study instance UID. init then builds the table, gives every column a
 * gradient header renderer and wires the mouse handlers. Column 4 acts as a link: the pointer
 * turns to a hand over it, and a click that selects it opens StudyInformation's dialog for the
 * study. Every action handled by actionPerformed also asks the owning PatientInformation to resize
 * its study detail panel.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.model.PrimaryStudyDetailTableModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class PrimaryStudyTablePanel extends ExpandPanel{

    private static final long serialVersionUID = 1L;
    
    private JTable itsPrimaryStudyTable;
    
    private StudyManager itsStudyManager;
    
    private static final Logger itsLogger=Logger.getLogger(PrimaryStudyTablePanel.class);
    
    /**
     * After every action handled by actionPerformed, this owner is asked to resize its study
     * detail panel.
     */
    private PatientInformation itsOwner;
    
    private PrimaryStudyDetailTableModel itsPrimaryStudyDeatilTableModel;
    
    private MouseAdapter itsMouseListener;
    
    /**
     * The UID, locator and URL are resolved once at construction, and the click handler reuses
     * them on every click.
     */
    private String itsStudyInstanceUID;
    
    private StudyLocator itsStudyLocator;
    
    private String itsServerURL;
    
    public PrimaryStudyTablePanel(StudyManager theStudyManager,PatientInformation theOwner,String theStudyInstanceUID) {
        super("Primary Study", true, true, Color.WHITE, Color.BLACK, new Color(56,56,56), new Color(56,56,56), 
                new Color(56,56,56), 0.1f, 0.3f, Color.white);
        itsOwner=theOwner;
        itsStudyManager=theStudyManager;
        itsStudyInstanceUID=theStudyInstanceUID;
        // The locator and URL must be set before init, because the click handler wired there
        // captures them.
        itsStudyLocator=itsStudyManager.getStudyLocator(itsStudyInstanceUID);
        itsServerURL=itsStudyLocator.getServerURL();
        init();
    }
    
    private void init() {
        try {
            // A 1x1 GridLayout makes the scroll pane fill the content pane, whose preferred height
            // is 60.
            getContentPane().setLayout(new GridLayout(1,1));
            getContentPane().setPreferredSize(new Dimension(600,60));
            itsPrimaryStudyTable=new PrimaryStudyTable();
            JScrollPane pane=new JScrollPane(itsPrimaryStudyTable);
            itsPrimaryStudyDeatilTableModel=new PrimaryStudyDetailTableModel(itsStudyManager);
            // Setting the model creates the table's columns, so initColumns must run after this
            // line or it would find no columns.
            itsPrimaryStudyTable.setModel(itsPrimaryStudyDeatilTableModel);
            JTableHeader header=itsPrimaryStudyTable.getTableHeader();
            ((DefaultTableCellRenderer) header.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
            initColumns();
            itsPrimaryStudyTable.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // columnAtPoint returns -1 outside any column. Only view column 4 gets the
                    // hand cursor, and it is set on this panel, not on the table.
                    int isDetailsColumn = itsPrimaryStudyTable.columnAtPoint(e.getPoint());
                    if(isDetailsColumn == 4) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));   
                    }
                    else {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            });
            
            itsMouseListener = new MouseAdapter()   {
                @Override
                 public void mouseClicked(MouseEvent theMouseEvent)  {                     
                     // This uses the selected column rather than the click point, so it relies on
                     // the preceding press having selected the cell.
                     if(itsPrimaryStudyTable.getSelectedColumn()==4) {
                         StudyInformation.showDialog(itsStudyInstanceUID, itsServerURL, itsStudyLocator);
                     }
                 }
            };
            itsPrimaryStudyTable.addMouseListener(itsMouseListener);
            getContentPane().add(pane);
        } catch(Exception theException) {
            itsLogger.error(theException.getMessage());
        }
    }

    /**
     * Only columns present at the time of the call get the gradient renderer; columns created
     * later would use the default header.
     */
    private void initColumns() {
        TableColumnModel columnModel = itsPrimaryStudyTable.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn column = columnModel.getColumn(i);
            column.setHeaderRenderer(new TableHeaderRenderer(SwingConstants.CENTER));
        }
    
    }
    /**
     * Header renderer that paints two stacked green gradients behind the header text in bold
     * 12-point Arial.
     */
    static class TableHeaderRenderer extends DefaultTableCellRenderer 
        implements UIResource {
        private static final long serialVersionUID = 1L;

        public TableHeaderRenderer() {
            this(SwingConstants.CENTER);
        }

        public TableHeaderRenderer(final int theAlignment) {
            setHorizontalAlignment(theAlignment);
            // The preferred height of 23 sets the header row's height.
            setPreferredSize(new Dimension(30, 23));
            setOpaque(true);
            setFont(new Font("Arial", Font.BOLD, 12));
        }

        @Override
         protected void paintComponent(Graphics g) {
             Graphics2D g2D = (Graphics2D)g;
            g2D.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
            
             int x=0;
             int y=0;
             // With a height of 23, h/2 is 11: the top gradient fills y 0 to 10, and the bottom
             // one starts at y 11 and is 11 pixels tall.
             int h=getHeight();
             int w=getWidth();
             Color itsHeaderGradientFirstPortionStartColor =new Color(90,122,25);
             Color itsHeaderGradientFirstPortionEndColor=new Color(73,109,11);

             Color itsHeaderGradientSecondPortionStartColor =new Color(80,116,18);
             Color itsHeaderGradientSecondPortionEndColor =new Color(85,122,26);
             GradientPaint paint1 = new GradientPaint(x, y, itsHeaderGradientFirstPortionStartColor, 
                   x, y+h/2, itsHeaderGradientFirstPortionEndColor);

             GradientPaint paint2 = new GradientPaint(x, y+h/2,
                   itsHeaderGradientSecondPortionStartColor, x, y+h, itsHeaderGradientSecondPortionEndColor);
             g2D.setPaint(paint1);
             g2D.fillRect(x, y, w, h/2);      // top half

             g2D.setPaint(paint2);
             g2D.fillRect(x, y+h/2, w, h/2);  // bottom half
             super.paintComponent(g);
         }  

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            // Selection and focus are ignored; each column's single renderer instance is re-valued
            // and returned on every call.
            setValue(value);
            return this;
        }
    }
    
    class PrimaryStudyTable extends JDataTable {
        private static final long serialVersionUID = 1L;

        public PrimaryStudyTable() {
            super();
            // Rows are 33 pixels tall with no grid or cell spacing, and the table stretches to
            // fill the viewport even when it has few rows.
            setRowHeight(33);
            setShowGrid(false);
            setFillsViewportHeight(true);
            setIntercellSpacing(new Dimension(0,0));
        }
    }

    /**
     * The base class handles the action first, and only then is the owner asked to lay itself out
     * again.
     */
    public void actionPerformed(ActionEvent theActionEvent) {
        super.actionPerformed(theActionEvent) ;
        itsOwner.resizeStudyDetailPanel();
    }
    
}
