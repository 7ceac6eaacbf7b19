/*
 * A button that shows the current view layout as an icon and, when clicked, opens a small
 * undecorated window holding a 3 by 3 table of layout icons. Pressing a cell sends the caller's
 * listener an ActionEvent whose id encodes the cell, then hides the window. newLayout maps a
 * layout's row and column counts back to one of the same nine icons for the button face. The
 * table, its model and newLayout all read the shared data grid, and the popup window is built on
 * the first click and reused after that.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.images.LoadImages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class ComboIconBox extends JButton
{
    private static Logger m_logger = Logger.getLogger (ComboIconBox.class);

    /* Utility method to wait for image loading
    */
    public Image loadImageSynchronously (String filename)
    {
        // Blocks the calling thread until the toolkit has finished loading the named file, using a
        // MediaTracker tied to this button.
        Image image = Toolkit.getDefaultToolkit ().getImage (filename);
        // and load it, there are only two methods to do so
        // one is the MediaTracker
        // the other is just try to grab its width and height
        // any method related to Image on a unloaded one will enforced the
        // loading operation
        MediaTracker tracker = new MediaTracker (this);
        // Any id works here because this tracker holds a single image.
        int id = 0;
        tracker.addImage (image, id);
        try
        {
            tracker.waitForID (id);
        }
        catch (InterruptedException e)
        {
            // On interruption the wait ends early and the image is still returned, so it may not
            // be fully loaded.
            m_logger.warn ("INTERRUPTED while loading Image");
        }
        return image;
    }

	final String[] columnNames = {    "first",
									  "second",
									  "third"};
	/**
	 * Nine icons in a 3 by 3 grid, used by the popup table model and by newLayout; a cell's
	 * position also fixes the id sent when it is picked.
	 */
	final Object[][] data =
	{
		{
            LoadImages.getImage ("apptoolbar/small/layout_1.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_2.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_3.gif")
		},
		{
            LoadImages.getImage ("apptoolbar/small/layout_4.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_5.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_6.gif")
		},
		{
            LoadImages.getImage ("apptoolbar/small/layout_7.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_8.gif"),
		    LoadImages.getImage ("apptoolbar/small/layout_9.gif")
		}

	};

    /**
     * Chooses the button icon from the model's grid shape: for example 1 row by 4 columns uses
     * data[1][0], 2 by 2 uses data[1][2], and 3 by 3 uses data[2][2]. Unlisted column counts take
     * each row group's default branch (data[0][0], data[1][1] or data[2][0]), and a row count
     * outside 1 to 3 uses data[0][0].
     */
    public void  newLayout(LayoutModel theModel)
    {
        int rows = theModel.getRows();
        int cols = theModel.getCols();

        if (rows == 1)
            switch (cols)
            {
            case 2:
                setIcon((ImageIcon)(data[0][1]));
                break;
            case 3:
                setIcon((ImageIcon)(data[0][2]));
                break;
            case 4:
                setIcon((ImageIcon)(data[1][0]));
                break;
            case 1:
            default:
                setIcon((ImageIcon)((data[0][0])));
                break;
            }
        else if (rows == 2)
            switch (cols)
            {
            case 2:
                setIcon((ImageIcon)(data[1][2]));
                break;
            default:
                setIcon((ImageIcon)(data[1][1]));                
            }
        else if (rows == 3)
            switch (cols)
            {
            case 2:
                setIcon((ImageIcon)(data[2][1]));
                break;
            case 3:
                setIcon((ImageIcon)(data[2][2]));
                break;
            case 1:
            default:
                setIcon((ImageIcon)(data[2][0]));
                break;
            }
            else setIcon((ImageIcon)((data[0][0])));
    }

    MyColorTableModel myColorTableModel = null;
	JTable table = null;
	JWindow popupWindow = null;
	/**
	 * Lets the anonymous listeners below reach the button, since this inside them refers to the
	 * listener.
	 */
	JButton f_this = this;

	/**
	 * One label instance paints every icon cell of the table.
	 */
	class ImageIconRenderer extends JLabel
		implements TableCellRenderer {
		public ImageIconRenderer() {
			this.setOpaque(false);
		}

		public Component getTableCellRendererComponent(
			JTable jTable,
			Object data,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {

            ImageIcon theIcon = (ImageIcon)data;
            setIcon(theIcon);

			setOpaque(false);
			setPreferredSize(new Dimension(25, 25));
			setMaximumSize(new Dimension(25, 25));


				// The border is reset on each call because the shared label keeps whatever border
				// the previous cell set; only a focused cell gets the 2-pixel green outline.
				setBorder(javax.swing.BorderFactory.createEmptyBorder());

			if (hasFocus) {
				setBorder(javax.swing.BorderFactory.createLineBorder(Color.green, 2));
			}

			return this;
		}
	}

	class MyColorTableModel extends
		AbstractTableModel {
		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

		public Class
		getColumnClass(int c) {
			// Reports the class of the row 0 entry, which is what makes the table use the renderer
			// registered for ImageIcon.
			return getValueAt(0, c).getClass();
		}

	}

	public ComboIconBox(Dimension theSize, final ActionListener aCommand) {
		super();  // construct JButton

		myColorTableModel = new MyColorTableModel();
		//Create the table of layout icons
		table = new JTable(myColorTableModel);
        table.setPreferredSize(new Dimension(72,72));

		table.setLocation(0, 0);
		TableColumn column = null;

		table.setOpaque(false);
				table.setBorder(javax.swing.BorderFactory.createLineBorder(Color.lightGray, 2));

		// Fixes columns 0 and 1 at 25 pixels wide, matching the 25-pixel row height set below so
		// those cells are square.
		for (int i = 0; i < 2; i++) {
			column = table.getColumnModel().getColumn(i);
			if (table.getColumnModel().getColumnCount() > 0) {

				column.setPreferredWidth(25);
				column.setMinWidth(25);
				column.setMaxWidth(25);
			}
		}

		table.setRowHeight(25);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setGridColor(Color.darkGray);

		table.setDefaultRenderer(ImageIcon.class, new ImageIconRenderer());

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);

		final JTable fTable = table;
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
                // Turns the table selection into a 1-based cell number, row*3 + column + 1; for
                // example row 1, column 2 gives 1 + 3 + 2 = 6. The event source is this mouse
                // adapter, not the button.
                int selectedIndex = 1 + fTable.getSelectedRow()*3 + fTable.getSelectedColumn();
                aCommand.actionPerformed(new ActionEvent(this,
                                                         selectedIndex,
                                                         "layoutChange"));
				if (popupWindow != null) {
					popupWindow.setVisible(false);
				} else
                    m_logger.warn(" popup window NOT open");
			}
            public void mouseExited(MouseEvent e)
            {
                popupWindow.setVisible (false);
            }
		});

		// The window and its table content are created only when none exists yet; later clicks
		// just move it under the button and show it again.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (popupWindow == null) {
					popupWindow = new JWindow();
					popupWindow.getContentPane().add(fTable);
				}

				// Places the popup 6 pixels right of and 36 pixels below the button's top-left
				// corner on screen; getLocationOnScreen requires the button to be showing.
				Point fLocation = f_this.getLocationOnScreen();
				fLocation.x += 6;
				fLocation.y += 36;

				popupWindow.setLocation(fLocation);
				popupWindow.setSize(75, 75);
				popupWindow.setVisible(true);
			}
		});
	}
}
