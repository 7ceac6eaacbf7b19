/*
 * Hands out one shared bar icon per int id, with the id used as the bar's RGB color. getIcon looks
 * the id up in a lazily created map and, on a miss, creates and stores a BarIcon. BarIcon paints a
 * 64x8 antialiased rounded bar.
 */
package com.torvodor.client.worklist.display.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

class BarIconFactory implements IIconFactory {

	private static BarIconFactory INSTANCE = new BarIconFactory();
	
	private Map fMap = null;
	private BarIconFactory()
	{
		
	}
	
	public static BarIconFactory getInstance()
	{
		return INSTANCE;
	}
	
	private Map getMap()
	{
		if (fMap == null)
		{
			fMap = new HashMap();
		}
		return fMap;
	}
	
	public Icon getIcon(int iconID)
	{
		Icon i = null;
		// Locking the class makes lookup and insert one step, so two threads can't create icons
		// for the same id; getMap is only called inside this lock.
		synchronized (BarIconFactory.class)
		{
			i = (Icon)getMap().get(iconID);
			if (i==null)
			{
				// The low 24 bits become an opaque color, e.g. 0xFF0000 gives red.
				i = new BarIcon(new Color(iconID));
				getMap().put(iconID, i);
			}
		}
		return i;
		
	}
	
	private static class BarIcon implements Icon
	{
		
		private Color fColor;
		private static int BARWIDTH = 64;
		private static int BARHEIGHT = 8;
		public BarIcon(Color color)
		{
			fColor = color;
		}
		public final int getIconHeight() {
			return BARHEIGHT;
		}

		public final int getIconWidth() {
			return BARWIDTH;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setPaint(fColor);
			
			 // Integer division gives corner arcs of 64/5 = 12 by 8/3 = 2.
			 RoundRectangle2D r = new RoundRectangle2D.Double
			        (x,y,getIconWidth(), getIconHeight(),getIconWidth()/5,getIconHeight()/3);
			    g2.fill(r);
		}
		
	}
}
