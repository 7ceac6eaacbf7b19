/*
 * Lays out caller-supplied components on a GridBagLayout inner panel wrapped in a scroll pane, so
 * a grid of fields can be scrolled. Every putComponentAt overload fills in defaults and delegates
 * to the one taking Insets, which builds the constraints and adds the component. The row and
 * column helpers place a Vector of components one per cell, bounded by maxRow and maxCol. In pack
 * mode, a blank filler panel occupies row maxRow and the rest of the grid.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/************************************************************************
* Description: Uses GridBagLayout to display components or group of components
*			   in scrollable grid view. 
*
 ************************************************************************/
public class  GridBagLayoutPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JPanel           fields    = null;
    private GridBagLayout    gridBag   = null;
    private JScrollPane      scrollPane= null;
    /**
     * Upper bounds used by the column and row helpers. maxRow is also the row where the pack
     * filler is placed.
     */
    private int              maxRow    = 0; 
    private int              maxCol    = 0; 
    
	public GridBagLayoutPanel()
	{
	    this(1,1);    
	}

	public GridBagLayoutPanel(int mr, int mc)
	{
	    this(mr, mc, true);    
	}

	public GridBagLayoutPanel(int mr, int mc, boolean pack)
	{
	    this.maxRow = mr;
	    this.maxCol = mc;  

	    fields    = new JPanel();
	    gridBag   = new GridBagLayout();
	    fields.setLayout(gridBag);
	    
	    scrollPane = new JScrollPane( fields );
	    setLayout(new BorderLayout());
	    setBorder(new EmptyBorder(5,5,5,5));
	    add(scrollPane,"Center");
	    
	    // The filler panel gets weightx 1.0, weighty 0.1, BOTH fill and REMAINDER spans from row
	    // maxRow. It takes the spare space so the real components stay packed toward the top-left.
	    if (pack)
	    {
	       GridBagConstraints c = new GridBagConstraints();
	       c.insets  = new Insets(5,5,5,5);
	       c.gridx   = 0;
	       c.gridy   = maxRow;
	       c. weightx= 1.0;
	       c. weighty= 0.1;
           c.gridheight = GridBagConstraints.REMAINDER;
           c.gridwidth= GridBagConstraints.REMAINDER;
           c. anchor = GridBagConstraints.NORTHWEST;
           c. fill   = GridBagConstraints.BOTH;
           
           JComponent jc = new JPanel();
           gridBag.setConstraints(jc, c);
           fields.add(jc);
	    }
	}
  
	public void putComponentAt(int row, int col, JComponent jc)
	{
	   putComponentAt(row, col, 1, 1, jc);
	}

	public void putComponentAt(int row, int col, int width, int height, JComponent jc)
	{
	   putComponentAt(row, col, width, height, GridBagConstraints.NONE, jc);
	}

	public void putComponentAt(int row, int col, int width, int height, int fill, JComponent jc)
	{
	   // Defaults to weightx 1.0 and weighty 0.0. Spare width goes to these cells, spare height
	   // does not.
	   putComponentAt(row, col, width, height, 1.0, 0.0, fill, jc);
	}

	public void putComponentAt(int row, int col, int width, int height, double weightX, double weightY, int fill, JComponent jc)
	{
		putComponentAt(row, col, width, height, weightX, weightY, fill, GridBagConstraints.NORTHWEST, jc);
	}
	
	public void putComponentAt(int row, int col, int width, int height, double weightX, double weightY, int fill, int anchor, JComponent jc)
	{
	   putComponentAt(row, col, width, height, weightX, weightY, fill, anchor, new Insets(5,5,5,5), jc);
	}
	
	public void putComponentAt(int row, int col, int width, int height, double weightX, double weightY, int fill, int anchor, Insets insets, JComponent jc)
	{		     
		GridBagConstraints c = new GridBagConstraints();
	    c.insets = insets;
	    c.gridx  = col;
	    c.gridy  = row;

	    // A weight is copied only when positive. Zero or a negative value leaves the
	    // GridBagConstraints default of 0.
	    if (weightX > 0)
	    	c.weightx= weightX;
	    
	    if (weightY > 0)
	    	c.weighty= weightY;
	    
	    c.gridheight = height;
	    c.gridwidth= width;
	    c.anchor = anchor;
	    c.fill   = fill;
	    gridBag.setConstraints(jc, c);
	    fields.add(jc);
	}

	public void putComponentsInColumnAt(int startingRow, int col, Vector components)
	{
	    int i=0;
	    // The loop stops at the end of the Vector or at maxRow, whichever comes first. For
	    // example, startingRow 3, maxRow 5 and four components fills rows 3 and 4 and drops the
	    // other two. Each element must be a JComponent or the cast throws.
	    for (int row = startingRow; i < components.size() && row < maxRow; row++)
	        putComponentAt(row, col, (JComponent)components.elementAt(i++));
	}
	
	public void putComponentsInRowAt(int row, int startingCol, Vector components)
	{
	    int i=0;
	    // This works the same as the column helper but is bounded by maxCol. With the default
	    // constructor (1,1), at most one component is placed, at column 0.
	    for (int col = startingCol; i < components.size() && col < maxCol; col++)
	        putComponentAt(row, col, (JComponent)components.elementAt(i++));
	}
}
