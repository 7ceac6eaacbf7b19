/*
 * Draws a placeholder series thumbnail: a title strip with a description sits above an image area
 * that shows the given image, or black when there is none, with a yellow message drawn over it.
 * The outer panel's preferred size follows the thumbnail size, and changeThumbnailSize reapplies
 * it when the size changes. dispose removes both child panels.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.util.ReferenceCountedJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class DummySeriesThumbnailControl extends ReferenceCountedJPanel {

	private static final long serialVersionUID = 8211597620984418902L;
	protected int itsThumbnailSize;
	/**
	 * Static, so every instance shares it; it adds room for the title strip and also sets the
	 * extra height when the image is drawn.
	 */
	private static int itsHeight = 22;
	private int itsWidth = 7;
	/**
	 * Message Default Size Font
	 */
	private static final Font FONT = new Font("Arial",Font.BOLD, 10);
	private static final int IMAGE_CACHE_PANEL_HEIGHT = 20;

	public DummySeriesThumbnailControl(BufferedImage theImage, String theDescription, String theMessage, int nThumbnailSize, boolean isTitleRequired) {
		itsThumbnailSize = nThumbnailSize;
		// Adds itsWidth across and itsHeight down, so a thumbnail size of 100 gives a preferred
		// size of 107 by 122.
		setPreferredSize(new Dimension(nThumbnailSize+itsWidth, nThumbnailSize+itsHeight ));
		setLayout(new BorderLayout());
		add(new TitlePanelControl(theDescription), BorderLayout.NORTH);
		add(new ImageDisplayControl(theImage, isTitleRequired, theMessage));
	}

	private class TitlePanelControl extends JPanel{

		private static final long serialVersionUID = -5566426772757599364L;

		private String itsDescription;
		Font	descriptionFont	= new Font("Arial", Font.PLAIN, 9);
		
		
		private boolean isCurvedEdgeRequired = false;

		public TitlePanelControl(String theDescription){
			itsDescription = theDescription;
			setOpaque(false);
		}

		@Override
		public void paint(Graphics g) {

			int width = getWidth();
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			Shape theShape = null;

			if(isCurvedEdgeRequired){
				//clip the panel
				theShape = new RoundRectangle2D.Float(0, 0, itsThumbnailSize, 30, 8, 8);
				g2d.clip(theShape);
			}

			//Draw the red line
			g2d.setColor(Color.red);
			g2d.drawLine(0, 19, width, 19);

			// Clip bounds come from the original g rather than the copy, so they do not include
			// the rounded clip applied to g2d.
			Rectangle clipRect = g.getClipBounds();
			
			//Fill the clip area with a light blue color
			g2d.setColor(new Color(179, 224, 255));
			g2d.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

			//Set the new font, store the old one
			Font oldfont = g2d.getFont();
			g2d.setFont(descriptionFont);
			g2d.setColor(Color.BLACK);
			// A baseline of 8 keeps the text near the top of the strip, and the leading space pads
			// it off the left edge.
			g2d.drawString(" "+itsDescription, 0, 8);
			g2d.setFont(oldfont);
		}
	}

	private class ImageDisplayControl extends JPanel{
		
		private static final long serialVersionUID = 1465687337598536121L;
		BufferedImage itsImage;
		private String itsMessage;
		private boolean isCurvedEdgeRequired = false;
				
		public ImageDisplayControl(BufferedImage theImage, boolean isTitleRequired, String theMessage){
			itsMessage = theMessage;
			itsImage = theImage;
		}
		
		@Override
		public void paint(Graphics g) {
			Graphics2D graphics2D = (Graphics2D) g;
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if(isCurvedEdgeRequired){
				//Curve the corner of the created bounding rectangle with 25% of its length
				RoundRectangle2D.Float itsThumbnailClipCache = new RoundRectangle2D.Float(0, 0-itsThumbnailSize*0.25f, 
						itsThumbnailSize-0, itsThumbnailSize+itsThumbnailSize*0.25f,
						itsThumbnailSize*0.25f, itsThumbnailSize*0.25f); 
				graphics2D.clip(itsThumbnailClipCache);
			}
			
			graphics2D.drawImage(itsImage, 0, 0, null);

			if(itsImage != null){
				// Stretches the image to the thumbnail width and the thumbnail height plus
				// itsHeight, so size 100 gives 100 by 122.
				graphics2D.drawImage(itsImage, 0, 0, itsThumbnailSize, itsThumbnailSize+itsHeight, null);
			}else{
				graphics2D.setColor(Color.BLACK);
				graphics2D.fillRect(0, 0, itsThumbnailSize, itsThumbnailSize+itsHeight);
			}

			graphics2D.setColor(Color.yellow);
			graphics2D.setFont(FONT);
			// The baseline is half the area's width minus 12, so an area 107 pixels wide puts the
			// message at y 41.
			graphics2D.drawString(itsMessage, 10, (getWidth()/2)-12);
		}
		
	}

	public void changeThumbnailSize(int nNewThumbnailSize) {
		// An unchanged size returns early and skips the layout and repaint.
		if(itsThumbnailSize == nNewThumbnailSize){
			return;
		}
		itsThumbnailSize = nNewThumbnailSize;
		setPreferredSize(new Dimension(itsThumbnailSize+itsWidth, itsThumbnailSize+itsHeight));
		// Revalidating after the size change lets the parent container lay out the thumbnail again
		// at its new size.
		doLayout();
		revalidate();
		repaint();
	}

	@Override
	protected void dispose() {
		removeAll();
	}
}
