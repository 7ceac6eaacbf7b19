/*
 * Label pairing an icon with a count shown as its text, starting at "0".
 */
package com.torvodor.client.worklist.display.widget;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

class BarJLabel extends JLabel {

	private int examCount = 0;

	// TODO Apply resources
	public BarJLabel(Icon icon) {
        super("0", icon, SwingConstants.LEFT);
		setOpaque(false);
		setForeground(Color.black);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(Font.decode(UIManager.getDefaults().getString("WD.font.barcounter")));
	}
	
	public int getCount()
	{
		return examCount;
	}
	
	// TODO Apply resources
    public void setCount(int count)
    {
    	examCount = count;
        // Revalidating lets layout widen the label when the number gains digits.
        this.setText(String.valueOf(count));
        revalidate();
    }

}
