package com.torvodor.viewer.synth.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

/**
 * One text area is reused for every cell; it wraps at word boundaries, and its preferred size is
 * set per cell from the measured text width.
 */
public class MultiLineListRenderer 
    extends JTextArea 
    implements ListCellRenderer, Serializable
{
	private static final long serialVersionUID = 1L;
	int itsComboBoxWidth;
	
    public MultiLineListRenderer(int theComboBoxWidth) 
    {
        setOpaque(true);
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        itsComboBoxWidth = theComboBoxWidth;
    }
    
    /**
     * Get the preferred size of this renderer; empty text is measured as a single space.
     * @return Preferred size as a HxW dimension
     */
    @Override
    public Dimension getPreferredSize()
    {
    	Dimension size = null;
    	
    	// The text is put back to empty after measuring, so an empty cell is still drawn blank.
    	if ((getText() == null) || getText().equals(""))
    	{
    		// Pre-prime the variable for the text function (JTextArea - JComboBox)
    		setText(" ");
        	size = super.getPreferredSize();        	
        	// Now remove it from the text string
        	setText("");
    	}
    	else
    	{
    		size = super.getPreferredSize();
    	}
    	
    	return size;    	
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value, 
                                                  int index,
                                                  boolean isSelected, 
                                                  boolean cellHasFocus
    ) 
    {
        if (isSelected) 
        {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        }
        else 
        {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        
        setFont(list.getFont());
        setText((value == null) ? "" : value.toString());

        Rectangle2D aStringWidth = getFontMetrics(getFont()).getStringBounds(getText(), this.getGraphics());

        // The line count is the measured width divided by the cell width (combo width less 50), plus one.
        // For example, text 450 wide in a 200-wide combo gives floor(3.0) + 1 = 4 lines, each line's height
        // plus 4 pixels tall.
        int numberOfLines = (int) Math.floor(aStringWidth.getWidth()/(itsComboBoxWidth - 50)) + 1;
        
        // The cell is made 50 pixels narrower than the combo width given to the constructor.
        this.setPreferredSize(new Dimension(itsComboBoxWidth - 50, 
        		                            (int)(numberOfLines * (aStringWidth.getHeight()+4))));
        return this;
    }
    
}
