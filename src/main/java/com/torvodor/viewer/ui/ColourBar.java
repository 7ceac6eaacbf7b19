package com.torvodor.viewer.ui;

import com.torvodor.renderer.presentation.ColourMap;
import com.torvodor.renderer.presentation.ColourMapManager;
import com.torvodor.util.StringUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The ColourBar is rendered as a vertical list of rectangles blended between the colours in the colourmap
 * Change the names of the colourmaps associated with the bar using the setColourMaps method. 
 * The colourmap names are picked up from the ColourMap manager. Call the ColourMap Manager to 
 * create your own colour maps.
 */
public class ColourBar extends JPanel
{
  private static final long serialVersionUID = 1L;
  
  /**
   * A two-colour map that grades from black at the bottom to white at the top.
   */
  private static final Color [] IDENTITY_COLOUR_MAP = new Color[] { Color.black, Color.white };

  /**
   *  The colourmaps of the ColourBar. Each list element is a Color array defining the colourmap
   */
  private List<Color[]> itsColourMaps = new ArrayList<Color[]>();
  
  /**
   * Constructor
   */
  public ColourBar()
  {
    this.setOpaque(true);
    this.setName("Colour Bar");
    // The bar shows the black-to-white map until setColourMaps is called.
    this.itsColourMaps.add(IDENTITY_COLOUR_MAP);
  }
  
  /**
   * Finds the named colourmaps from the ColourMapManager. Resets the colorMaps to black/white
   * if no names are given; an empty name maps to black/white and names that are not found are skipped
   * 
   * @param theColourMapNames List<String>
   */
  public void setColourMaps(List<String> theColourMapNames)
  {
    // The list is cleared first. If every name is unknown, the list ends empty and paintComponent
    // then draws nothing.
    this.itsColourMaps.clear();
    if(theColourMapNames == null || theColourMapNames.isEmpty())
    {
      this.itsColourMaps.add(IDENTITY_COLOUR_MAP);
    }
    else
    {
      for(String aColourMapName : theColourMapNames)
      {
        if(StringUtils.isNullOrEmpty(aColourMapName))
        {
          this.itsColourMaps.add(IDENTITY_COLOUR_MAP);
        }
        else
        {
          ColourMap aColourMap = ColourMapManager.getInstance().getColorMap(aColourMapName);
          if(aColourMap != null)
          {
            this.itsColourMaps.add(aColourMap.getMapColors());
          }
        }
      }
    }
  }


  /**
   * paintComponent
   *
   * @param theGraphics Graphics
   */
  @Override
  protected void paintComponent(Graphics theGraphics)
  {
    super.paintComponent(theGraphics);
    Graphics2D aGraphics2d = (Graphics2D)theGraphics;
    
    Rectangle2D aVisibleRect = this.getVisibleRect();
    // Each map gets an equal vertical strip. For example, a width of 300 with 3 maps gives strips
    // 100 pixels wide.
    double aStripWidth = aVisibleRect.getWidth() / this.itsColourMaps.size();
    double aStripHeight = aVisibleRect.getHeight();
    
    double aStripX = 0;
    for(int m = 0; m < this.itsColourMaps.size(); m++)
    {
      Color [] aColorMap = this.itsColourMaps.get(m);
      // A map of n colours makes n-1 cells. A map with a single colour draws nothing.
      int aNumCells = aColorMap.length - 1;
      double aCellHeight = aStripHeight / aNumCells;
      double aCellY = 0;
      for(int r = 0; r < aNumCells; r++)
      {
        // Cells are drawn from the top down, starting from the last colour, so colour 0 ends at
        // the bottom. For example, 3 colours over a height of 100 gives a top cell grading from
        // colour 2 to colour 1 over 50 pixels.
        Color aStartColor = aColorMap[aNumCells - r];
        Color aEndColor = aColorMap[aNumCells - r - 1];
        
        GradientPaint aGp = 
          new GradientPaint((float)aStripX, (float)aCellY, aStartColor, 
                            (float)aStripX, (float)(aCellY + aCellHeight), aEndColor);
        
        Rectangle2D aTargetRect = 
          new Rectangle2D.Double(aStripX, aCellY, aStripWidth, aCellHeight);
        
        aGraphics2d.setPaint(aGp);
        aGraphics2d.fill(aTargetRect);
        
        aCellY += aCellHeight;
      }
      aStripX += aStripWidth;
    }
  }

}
