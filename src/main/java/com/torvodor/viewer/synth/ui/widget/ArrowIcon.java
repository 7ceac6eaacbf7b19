package com.torvodor.viewer.synth.ui.widget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
* <code>ArrowIcon</code>: Implements an Icon that paints an arrow in
* the one of the four cardinal directions.
*/

public class ArrowIcon implements Icon {
  
  public enum Orientation {UP, DOWN, LEFT, RIGHT};

  /**
   * ARROW strokes an open chevron in the outline color. OUTLINED_TRIANGLE fills with the fill
   * color only when one is set, then outlines. FILLED_TRIANGLE paints a solid triangle in the fill
   * color.
   */
  public enum Style { FILLED_TRIANGLE, OUTLINED_TRIANGLE, ARROW };

  
  private Orientation itsOrientation;
  private Style itsStyle;
  /**
   * A null fill or outline color falls back to the component's foreground, except that
   * OUTLINED_TRIANGLE skips the fill entirely.
   */
  private Color itsFillColor;
  private Color itsOutlineColor;
  /**
   * This is the length of the arrow's base. The constructor and setSize keep it at 3 or more.
   */
  private int itsSize;

  
  /**
   * Create an icon for this orientation.
   * 
   * @param theOrientation  the direction of the arrow
   * @param theSize         the size of the icon
   */
  
  public ArrowIcon(Orientation theOrientation, int theSize) {
    // A size below 3 throws here as well, through the delegated constructor.
    this (theOrientation, Style.FILLED_TRIANGLE, theSize);
  }

  /**
   * Create an icon for this orientation.
   * 
   * @param theOrientation  the direction of the arrow
   * @param theSize         the size of the icon.  The size must be 3 or greater.
   * @throws IllegalArgumentException if theSize is less than 3.
   */
  
  public ArrowIcon(Orientation theOrientation, Style theStyle, int theSize) {
    // With a size of 3 the short side is (3+1)/2 = 2, so every MinusOne offset stays at 1 or more.
    // Size 3 gives a 3x2 icon.
    if (theSize<3) {
      throw new IllegalArgumentException("size must be 3 or larger: "+theSize);
    }
    // Orientation and style are not checked. If either is null, paintIcon paints nothing.
    itsOrientation = theOrientation;
    itsStyle = theStyle;
    itsSize = theSize;
  }
  
  /**
   * Set the fill color value.
   * @param theColor  the color to use to fill in the arrow.
   */
  public void setFillColor(Color theColor) {
    itsFillColor = theColor;
  }
  
  /**
   * Set the Outline color value.
   * @param theOutlineColor  the color to use draw the arrow
   */
  public void setOutlineColor(Color theOutlineColor) {
    itsOutlineColor = theOutlineColor;
  }
  
  /**
   * Set the size of the icon
   * @param theSize   the size of the icon, 3 or larger
   */
  
  public void setSize(int theSize) {
    if (theSize<3) {
      throw new IllegalArgumentException("size must be 3 or larger: "+theSize);
    }
    itsSize = theSize;
  }

  /**
   * Switching between UP/DOWN and LEFT/RIGHT swaps the values of getIconWidth and getIconHeight.
   */
  public void setOrientation(Orientation theOrientation) {
    itsOrientation = theOrientation;
  }

  /*
   * Paint the icon.
   */
  
  @Override
  public void paintIcon(Component theComponent, Graphics theGraphics, int theX, int theY) {
    // The Graphics must be a Graphics2D, or this cast throws ClassCastException.
    Graphics2D aG2D = (Graphics2D)theGraphics;
    // see what direction this arrow should point
    if (itsOrientation == Orientation.UP) {
      paintUpIcon(theComponent, aG2D, theX, theY);
    } else if (itsOrientation == Orientation.DOWN) {
      paintDownIcon(theComponent, aG2D, theX, theY);
    } else if (itsOrientation == Orientation.LEFT) {
      paintLeftIcon(theComponent, aG2D, theX, theY);
    } else if (itsOrientation == Orientation.RIGHT) {
      paintRightIcon(theComponent, aG2D, theX, theY);
    }
  }
  
  @Override
  public int getIconWidth() {
    int anIconWidth = itsSize;     // assume square
    // The base spans the full size and the tip lies (size+1)/2 away. Size 7 gives 7x4 and size 8
    // gives 8x4. A null orientation falls into the else branch.
    if (itsOrientation == Orientation.UP || itsOrientation == Orientation.DOWN) {
      anIconWidth = itsSize;
    } else {
      anIconWidth = (itsSize + 1)/2;
    }
    return anIconWidth;
  }
  
  @Override
  public int getIconHeight() {
    int anIconHeight = itsSize;    // assume square
    if (itsOrientation == Orientation.UP || itsOrientation == Orientation.DOWN) {
      anIconHeight = (itsSize + 1)/2;
    } else {
      anIconHeight = itsSize;
    }
    return anIconHeight;
  }

  
  /**
   *  Paint the icon in the UP direction.
   *  
   * @param theComponent  the component with the arrow
   * @param theG2D        the Graphics object to use when painting the arrow
   */
  
  private void paintUpIcon(Component theComponent, Graphics2D theG2D, int theX, int theY) {
    // either paint with lines or polygon
    int anIconWidth = getIconWidth();
    int anIconHeight = getIconHeight();
    // Coordinates are inclusive pixel positions, so the last column is x+width-1.
    int anIconWidthMinusOne = anIconWidth-1;
    int anIconHeightMinusOne = anIconHeight-1;
    
    if (itsStyle == Style.ARROW) {
      int anIconWidthHalf = anIconWidth/2;
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      // line thickness is the icon size divided by 15
      float aLineSize = (float)itsSize / 15f;
      
      // if the size of the lines is about 1 pixel, use the
      // polygon drawing method, otherwise use the Graphics2D
      if (aLineSize<=1.0) {
        int aXs[];
        int aYs[];
        // A one-pixel chevron is traced as a closed polygon: up the outer edge, down, then back
        // along an inner edge one pixel lower. Size 5 (5x3, half 2) gives
        // (0,2),(2,0),(4,2),(3,2),(2,1),(1,2).
        if ((anIconWidth % 2) != 0) {  
          aXs = new int[]{theX, theX+anIconWidthHalf, 
            theX+anIconWidthMinusOne, theX+anIconWidthMinusOne-1,
            theX+anIconWidthHalf, theX+1};
          aYs = new int[]{theY+anIconHeightMinusOne, theY, theY+anIconHeightMinusOne,
            theY+anIconHeightMinusOne, theY+1, theY+anIconHeightMinusOne};
        } else {  // even width
          // An even width has no center column, so the tip is two pixels wide at half-1 and half.
          // Size 6 gives (0,2),(2,0),(3,0),(5,2),(4,2),(3,1),(2,1),(1,2).
          aXs = new int[]{theX, theX+anIconWidthHalf-1, theX+anIconWidthHalf, 
            theX+anIconWidthMinusOne, theX+anIconWidthMinusOne-1,
            theX+anIconWidthHalf, theX+anIconWidthHalf-1, theX+1};
          aYs = new int[]{theY+anIconHeightMinusOne, theY, theY, theY+anIconHeightMinusOne,
            theY+anIconHeightMinusOne, theY+1, theY+1, theY+anIconHeightMinusOne};
        }
        theG2D.drawPolygon(aXs, aYs, aXs.length);
      } else {
        // This branch runs only when the stroke is wider than one pixel, which means size 16 or
        // more. Size 30 gives a 2-pixel antialiased stroke.
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
        GeneralPath aPath = new GeneralPath();
        aPath.moveTo(theX, theY+anIconHeightMinusOne);
        // An even size gets the same two-point flat tip as the polygon branch. An odd size peaks
        // at the single center column; for width 7, half is 3, the middle of columns 0 to 6.
        if (itsSize%2 == 0) {
          aPath.lineTo(theX+anIconWidthHalf-1, theY);
        }
        aPath.lineTo(theX+anIconWidthHalf, theY);
        aPath.lineTo(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
        theG2D.draw(aPath);
      }
    } else if (itsStyle == Style.OUTLINED_TRIANGLE) {
      // half the width
      int anIconWidthHalf = anIconWidth/2;
      // how to draw the arrow
      Polygon aPolygon = new Polygon();
      
      // An odd width has one apex point at the center. An even width adds a second apex point so
      // the tip stays symmetric.
      if ((anIconWidth % 2) != 0) {  // if this is odd
        aPolygon.addPoint(theX+anIconWidthHalf, theY);
        aPolygon.addPoint(theX, theY+anIconHeightMinusOne);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
      } else {  // if this is even
        aPolygon.addPoint(theX+anIconWidthHalf-1, theY);
        aPolygon.addPoint(theX, theY+anIconHeightMinusOne);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
        aPolygon.addPoint(theX+anIconWidthHalf, theY);
      }
      
      // line thickness is the icon size divided by 20
      float aLineSize = (float)itsSize / 20f;
      // The thicker stroke starts above size 20; size 30 gives 1.5. Smaller icons keep the
      // Graphics' current stroke.
      if (aLineSize>1.0) {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
      }
      // The fill comes before the outline so the outline is drawn on top of it.
      if (itsFillColor != null) {
        theG2D.setColor(itsFillColor);
        theG2D.fillPolygon(aPolygon);
      }
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      theG2D.drawPolygon(aPolygon);
    } else if (itsStyle == Style.FILLED_TRIANGLE) {
      // fill in the triangle with lines.
      theG2D.setColor(itsFillColor != null ? itsFillColor : theComponent.getForeground());
      // One horizontal line is drawn per row, shrinking by one pixel on each side going up. Size 7
      // (7x4) spans columns 0-6 on the bottom row and 3-3 at the tip. Size 8 ends with the
      // two-pixel tip 3-4.
      for (int anIndex = 0; anIndex < anIconHeight; anIndex++) {
        theG2D.drawLine(theX+anIndex, theY+anIconHeightMinusOne-anIndex, 
          theX+anIconWidthMinusOne-anIndex, theY+anIconHeightMinusOne-anIndex);
      }
    }
  }
  /**
   * Paint the icon in the down direction.
   * @param theComponents
   * @param theG2D
   * @param theX
   * @param theY
   */
  private void paintDownIcon(Component theComponents, Graphics2D theG2D, int theX, int theY) {
    // either paint with lines or polygon
    int anIconWidth = getIconWidth();
    int anIconHeight = getIconHeight();
    int anIconWidthMinusOne = anIconWidth-1;
    int anIconHeightMinusOne = anIconHeight-1;

    if (itsStyle == Style.ARROW) {
      int anIconWidthHalf = anIconWidth/2;
      
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponents.getForeground());
      // line thickness is the icon size divided by 15
      float aLineSize = (float)itsSize / 15f;
      // if the size of the lines is about 1 pixel, use the
      // polygon drawing method, otherwise use the Graphics2D
      if (aLineSize<=1.0) {
        int aXs[];
        int aYs[];
        // This mirrors the UP chevron vertically. Size 5 gives
        // (0,0),(2,2),(4,0),(3,0),(2,1),(1,0).
        if ((anIconWidth % 2) != 0) { // odd
          aXs = new int[] {theX, theX+anIconWidthHalf, 
              theX+anIconWidthMinusOne, theX+anIconWidthMinusOne-1,
              theX+anIconWidthHalf, theX+1};
          aYs = new int[] {theY, theY+anIconHeightMinusOne, theY, theY,
              theY+anIconHeightMinusOne-1, theY};
        } else { // even
          aXs = new int[] {theX, theX+anIconWidthHalf-1, theX+anIconWidthHalf,
              theX+anIconWidthMinusOne, theX+anIconWidthMinusOne-1,
              theX+anIconWidthHalf, theX+anIconWidthHalf-1, theX+1};
          aYs = new int[] {theY, theY+anIconHeightMinusOne, theY+anIconHeightMinusOne, 
              theY, theY, theY+anIconHeightMinusOne-1, theY+anIconHeightMinusOne-1, theY};
        }
       theG2D.drawPolygon(aXs, aYs, aXs.length);
      } else {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
        GeneralPath aPath = new GeneralPath();
        aPath.moveTo(theX, theY);
        // An even size gets a two-point flat tip on the bottom row.
        if (itsSize%2 == 0) {
          aPath.lineTo(theX+anIconWidthHalf-1, theY+anIconHeightMinusOne);
        }
        aPath.lineTo(theX+anIconWidthHalf, theY+anIconHeightMinusOne);
        aPath.lineTo(theX+anIconWidthMinusOne, theY);
        theG2D.draw(aPath);
      }
    } else if (itsStyle == Style.OUTLINED_TRIANGLE) {
      // half the width
      int anIconWidthHalf = anIconWidth/2;
      
      // how to draw the arrow
      Polygon aPolygon = new Polygon();

      // The base is along the top and the tip on the bottom row, two points wide when the width is
      // even.
      if ((anIconWidth %2) != 0) {
        aPolygon.addPoint(theX, theY);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY);
        aPolygon.addPoint(theX+anIconWidthHalf, theY+anIconHeightMinusOne);
      } else {
        aPolygon.addPoint(theX, theY);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY);
        aPolygon.addPoint(theX+anIconWidthHalf, theY+anIconHeightMinusOne);
        aPolygon.addPoint(theX+anIconWidthHalf-1, theY+anIconHeightMinusOne);
      }

      // line thickness is the icon size divided by 20
      float aLineSize = (float)itsSize / 20f;
      if (aLineSize>1.0) {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);        
      }
      
      if (itsFillColor != null) {
        theG2D.setColor(itsFillColor);
        theG2D.fillPolygon(aPolygon);
      }
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponents.getForeground());
      theG2D.drawPolygon(aPolygon);
    } else if (itsStyle == Style.FILLED_TRIANGLE) {
      // fill in the triangle with lines.
      theG2D.setColor(itsFillColor != null ? itsFillColor : theComponents.getForeground());
      // Row i spans from column i to width-1-i, so the rows narrow toward the bottom tip.
      for (int anIndex = 0; anIndex < anIconHeight; anIndex++) {
        theG2D.drawLine(theX+anIndex, theY+anIndex, theX+anIconWidthMinusOne-anIndex, theY+anIndex);
      }
    }
  }
  /**
   * Paint the icon pointing to the left.
   * @param theComponent
   * @param theG2D
   * @param theX
   * @param theY
   */
  private void paintLeftIcon(Component theComponent, Graphics2D theG2D, int theX, int theY) {
    // either paint with lines or polygon
    int anIconWidth = getIconWidth();
    int anIconHeight = getIconHeight();
    int anIconWidthMinusOne = anIconWidth-1;
    int anIconHeightMinusOne = anIconHeight-1;

    if (itsStyle == Style.ARROW) {
      int anIconHeightHalf = anIconHeight/2;
      
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      // line thickness is the icon size divided by 15
      float aLineSize = (float)itsSize / 15f;
      // if the size of the lines is about 1 pixel, use the
      // polygon drawing method, otherwise use the Graphics2D
      if (aLineSize<=1.0) {
        int aXs[];
        int aYs[];
        // For LEFT and RIGHT the parity and half come from the height, which equals the size. Size
        // 5 (3x5, half 2) gives (2,0),(0,2),(2,4),(2,3),(1,2),(2,1).
        if ((anIconHeight % 2) != 0) {
          aXs = new int[] {theX+anIconWidthMinusOne, theX, theX+anIconWidthMinusOne, 
              theX+anIconWidthMinusOne, theX+1, theX+anIconWidthMinusOne};
          aYs = new int[] {theY, theY+anIconHeightHalf, theY+anIconHeightMinusOne, 
              theY+anIconHeightMinusOne-1, theY+anIconHeightHalf, theY+1};
        } else {  // even height
          aXs = new int[] {theX+anIconWidthMinusOne, theX, theX,
            theX+anIconWidthMinusOne, theX+anIconWidthMinusOne, 
              theX+1, theX+1, theX+anIconWidthMinusOne};
          aYs = new int[] {theY, theY+anIconHeightHalf-1, 
            theY+anIconHeightHalf, theY+anIconHeightMinusOne, 
            theY+anIconHeightMinusOne-1, theY+anIconHeightHalf, theY+anIconHeightHalf-1, theY+1};
        }
       theG2D.drawPolygon(aXs, aYs, aXs.length);
      } else {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
        GeneralPath aPath = new GeneralPath();
        aPath.moveTo(theX+anIconWidthMinusOne, theY);
        // An even size gets a two-pixel vertical tip at rows half-1 and half in column 0.
        if (itsSize%2 == 0) {
          aPath.lineTo(theX, theY+anIconHeightHalf-1);
        }
        aPath.lineTo(theX, theY+anIconHeightHalf);
        aPath.lineTo(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
        theG2D.draw(aPath);
      }
    } else if (itsStyle == Style.OUTLINED_TRIANGLE) {
      // half the height
      int anIconHeightHalf = anIconHeight/2;
      
      // how to draw the arrow
      Polygon aPolygon = new Polygon();
      
      // An even height adds the second tip point at half-1 so the tip is two pixels tall.
      if ((anIconHeight%2) != 0) {  // odd
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY);
        aPolygon.addPoint(theX, theY+anIconHeightHalf);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
      } else {
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY);
        aPolygon.addPoint(theX, theY+anIconHeightHalf-1);
        aPolygon.addPoint(theX, theY+anIconHeightHalf);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightMinusOne);
      }
      // line thickness is the icon size divided by 20
      float aLineSize = (float)itsSize / 20f;
      if (aLineSize>1.0) {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
        
      }
      if (itsFillColor != null) {
        theG2D.setColor(itsFillColor);
        theG2D.fillPolygon(aPolygon);
      }
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      theG2D.drawPolygon(aPolygon);
    } else if (itsStyle == Style.FILLED_TRIANGLE) {
      // fill in the triangle with lines.
      theG2D.setColor(itsFillColor != null ? itsFillColor : theComponent.getForeground());
      // The loop runs over columns, because width is the short side here. Column width-1-i spans
      // rows i to height-1-i. Size 7 (4x7) ends with a single pixel at column 0, row 3.
      for (int anIndex = 0; anIndex < anIconWidth; anIndex++) {
        theG2D.drawLine(theX+anIconWidthMinusOne-anIndex, theY+anIndex,
            theX+anIconWidthMinusOne-anIndex, theY+anIconHeightMinusOne-anIndex);
      }
    }
  }
  /**
   * Paint the icon pointing to the right.
   * @param theComponent
   * @param theG2D
   * @param theX
   * @param theY
   */
  private void paintRightIcon(Component theComponent, Graphics2D theG2D, int theX, int theY) {
    // either paint with lines or polygon
    int anIconWidth = getIconWidth();
    int anIconHeight = getIconHeight();
    int anIconWidthMinusOne = anIconWidth-1;
    int anIconHeightMinusOne = anIconHeight-1;

    if (itsStyle == Style.ARROW) {
      int anIconHeightHalf = anIconHeight/2;
      
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      // line thickness is the icon size divided by 15
      float aLineSize = (float)itsSize / 15f;
      // if the size of the lines is about 1 pixel, use the
      // polygon drawing method, otherwise use the Graphics2D
      if (aLineSize<=1.0) {
        int aXs[];
        int aYs[];
        // This mirrors the LEFT chevron horizontally, with the tip in the last column. Size 5
        // gives (0,0),(2,2),(0,4),(0,3),(1,2),(0,1).
        if ((anIconHeight % 2) != 0) {  // odd 
          aXs = new int[] {theX, theX+anIconWidthMinusOne, 
              theX, theX, theX+anIconWidthMinusOne-1, theX};
          aYs = new int[] {theY, theY+anIconHeightHalf, theY+anIconHeightMinusOne, 
              theY+anIconHeightMinusOne-1, theY+anIconHeightHalf, theY+1};
        } else {
          aXs = new int[] {theX, theX+anIconWidthMinusOne, 
              theX+anIconWidthMinusOne, theX, 
              theX, theX+anIconWidthMinusOne-1, theX+anIconWidthMinusOne-1, theX};
          aYs = new int[] {theY, theY+anIconHeightHalf-1, theY+anIconHeightHalf, 
              theY+anIconHeightMinusOne, theY+anIconHeightMinusOne-1, 
              theY+anIconHeightHalf, theY+anIconHeightHalf-1, theY+1};
        }
        theG2D.drawPolygon(aXs, aYs, aXs.length);
      } else {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
        GeneralPath aPath = new GeneralPath();
        aPath.moveTo(theX, theY);
        // An even size gets a two-pixel vertical tip in the last column.
        if (itsSize%2 == 0) {
          aPath.lineTo(theX+anIconWidthMinusOne, theY+anIconHeightHalf-1);
        }
        aPath.lineTo(theX+anIconWidthMinusOne, theY+anIconHeightHalf);
        aPath.lineTo(theX, theY+anIconHeightMinusOne);
        theG2D.draw(aPath);
      }
    } else if (itsStyle == Style.OUTLINED_TRIANGLE) {
      // half the height
      int anIconHeightHalf = anIconHeight/2;

      // how to draw the arrow
      Polygon aPolygon = new Polygon();
      
      // The base is in column 0 and the tip in the last column, two points tall when the height is
      // even.
      if ((anIconHeight % 2) != 0) {
        aPolygon.addPoint(theX, theY);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightHalf);
        aPolygon.addPoint(theX, theY+anIconHeightMinusOne);
      } else {
        aPolygon.addPoint(theX, theY);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightHalf-1);
        aPolygon.addPoint(theX+anIconWidthMinusOne, theY+anIconHeightHalf);
        aPolygon.addPoint(theX, theY+anIconHeightMinusOne);
      }
      // line thickness is the icon size divided by 20
      float aLineSize = (float)itsSize / 20f;
      if (aLineSize>1.0) {
        RenderingHints aRenderingHints = 
          new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        theG2D.setRenderingHints(aRenderingHints);
        Stroke aStroke = new BasicStroke(aLineSize);
        theG2D.setStroke(aStroke);
      }
      if (itsFillColor != null) {
        theG2D.setColor(itsFillColor);
        theG2D.fillPolygon(aPolygon);
      }
      theG2D.setColor(itsOutlineColor != null ? itsOutlineColor : theComponent.getForeground());
      theG2D.drawPolygon(aPolygon);
    } else if (itsStyle == Style.FILLED_TRIANGLE) {
      // fill in the triangle with lines.
      theG2D.setColor(itsFillColor != null ? itsFillColor : theComponent.getForeground());
      // Column i spans rows i to height-1-i, so the columns narrow toward the right-hand tip.
      for (int anIndex = 0; anIndex < anIconWidth; anIndex++) {
        theG2D.drawLine(theX+anIndex, theY+anIndex,
            theX+anIndex, theY+anIconHeightMinusOne-anIndex);
      }
    }
  }
  
  public static void main(String[] theArgs) {
    JFrame aFrame = new JFrame("ArrowIcon Test");
    int aMaxSize = 30;
    
    // The grid has one row per style and orientation pair (3 x 4 = 12) and one column per tested
    // size.
    aFrame.getContentPane().setLayout(new GridLayout(Orientation.values().length * Style.values().length, aMaxSize));
    
    for (int aStyleIndex=0; aStyleIndex < Style.values().length; aStyleIndex++) {
      for (int anOrientationIndex=0; anOrientationIndex < Orientation.values().length; anOrientationIndex++) {
        // The tested sizes run from 3 to 32, since the constructor rejects anything below 3.
        for (int aSize=0; aSize<aMaxSize; aSize++) {
          ArrowIcon anArrowIcon = new ArrowIcon(Orientation.values()[anOrientationIndex],
              Style.values()[aStyleIndex],
              aSize+3);
          anArrowIcon.setFillColor(new Color(125, 125, 255));
          anArrowIcon.setOutlineColor(Color.BLACK);
          aFrame.getContentPane().add(new JLabel(anArrowIcon));
        }
      }
    }
      
    
    // The frame disposes on close, and windowClosed then exits the VM so the test program ends.
    aFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    aFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent theEvent) {
        System.exit(0);
      }
    });
    // The width allows about 40 pixels per column: 30 x 40 = 1200.
    aFrame.setBounds(50, 100, aMaxSize * (aMaxSize+10), 800);
    aFrame.setVisible(true);
  }
  
}
