/*
 * Shows how many patients are hidden for one status, as text such as "3 patients hidden (Status:
 * name)" on a filled rounded rectangle in the label's background colour. The count is the row
 * count of an attached TableModel. setTableModel registers this label as a listener and shows the
 * current count, tableChanged refreshes the text on each event from that model, and
 * removeTableModel resets the text to zero and unregisters. getCount and removeTableModel need a
 * model to be attached first.
 */
package com.torvodor.client.worklist.display.widget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PatientCounterJLabel
   extends JLabel
   implements TableModelListener
{//--------------------------------------------------------------------------+
  // PRIVATE MEMBER-VARIABLES                                                 |
  //--------------------------------------------------------------------------+
  private TableModel                         fTableModel;
  /**
   * The stroke is set on the graphics before each fill. The rounded shape below is reused on every
   * paint and reshaped by setRoundRect rather than allocated again.
   */
  private BasicStroke                        fBasicStroke;
  private RoundRectangle2D.Double            fRoundRectangle2D;
  private int fWidth;
  private String fStatusName;
  
  //--------------------------------------------------------------------------+
  //                                                                          |
  // CONSTRUCTOR                                                              |
  //                                                                          |
  //--------------------------------------------------------------------------+
  PatientCounterJLabel( final String statusName, final Color background, final int width )
  {
    super();
    setOpaque(false);
    setForeground(Color.black);
    setBackground(background);
    // The 16-pixel left and right insets keep the text away from the rounded ends, and
    // paintRoundedBackground reads the same insets when it sizes the shape.
    setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));    
    fTableModel = null;
    fWidth = width;
    fStatusName = statusName;
    setHorizontalAlignment(SwingConstants.LEFT);
    
    String fontName = "WD.font.patientcounter";
    // getString returns null when the look-and-feel defaults have no entry for this key.
    fontName = UIManager.getDefaults( ).getString( fontName );
    
    setFont(Font.decode(fontName));
    
    fBasicStroke = new BasicStroke( 1.0f );
    fRoundRectangle2D = new RoundRectangle2D.Double( 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 );
    // Starts at a zero count, so the label has text before any model is attached.
    setMessage( 0 );
  }
  //--------------------------------------------------------------------------+
  //                                                                          |
  // MEMBER FUNCTIONS                                                         |
  //                                                                          |
  //--------------------------------------------------------------------------+
  TableModel getTableModel( )
  {
    return( fTableModel );
  }

  /**
   * Fails while no model is attached, because fTableModel stays null until setTableModel is
   * called.
   */
  int getCount( )
  {
    return( fTableModel.getRowCount( ) );
  }

  void setMessage( final int pCount )
  {
    final StringBuffer text = new StringBuffer( String.valueOf( pCount ) );

    // Only exactly 1 takes the singular: 0 gives "0 patients", 1 gives "1 patient" and 2 gives "2
    // patients".
    if( pCount == 1 )
    {
      text.append( " patient" );
    }
    else
    {
      text.append( " patients" );
    }//end else.

     text.append( " hidden (Status: ").append(fStatusName).append(")" );
    setText( text.toString( ) );
  }

  /**
   * Requires a model to be attached. Afterwards the label shows 0 and no longer receives that
   * model's events.
   */
  void removeTableModel( )
  {
    setMessage( 0 );
    fTableModel.removeTableModelListener( this );
    fTableModel = null;
  }
  
  void setTableModel( final TableModel pTableModel )
  {
    fTableModel = pTableModel;
    
    fTableModel.addTableModelListener( this );
    setMessage( getCount( ) );
  }//end Method.

  public void tableChanged( final TableModelEvent pTableModelEvent )
  {
    // Events from any model other than the one attached now are ignored.
    if( pTableModelEvent.getSource( ) == fTableModel )
    {
      setMessage( getCount( ) );
      revalidate( );
    }
  }//end Method.
  
  public Dimension getPreferredSize(){
    Dimension d = super.getPreferredSize();
    // Only the width is fixed. The height still comes from JLabel's own computation for the text,
    // font and border.
    d.width = fWidth;
    return d;
  }
  
  public void paintComponent(final Graphics pGraphics)
  {
    final Color color;

    color = pGraphics.getColor( );
    // The background is painted first so that super.paintComponent draws the text on top of it.
    // The saved colour is restored because paintRoundedBackground changes the paint.
    paintRoundedBackground( pGraphics );
    pGraphics.setColor( color );
    super.paintComponent( pGraphics );
  }
  
  
  ////////////////////////////////////////////////////////////////////////////
  //Private Member Functions.
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Paint the rounded background
   * @param pGraphics the graphics context to paint into
   */
  private void paintRoundedBackground( final Graphics pGraphics )
  {
    final Insets insets;
    final Graphics2D g2d;
    final int x;
    final int y;
    final int width;
    final int height;
    final int arc;

    insets = getInsets( );
    g2d = (Graphics2D)pGraphics;
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    x = 0 + insets.left;
    y = 0 + insets.top;
    // For a label 200 pixels wide with 16-pixel side insets, x is 16 and width is 184, so the
    // shape reaches the right edge. The top and bottom insets are 0, so the shape takes the full
    // height.
    width =  getWidth() - insets.right;
    height =  getHeight( ) - insets.bottom;
    arc =9;
    fRoundRectangle2D.setRoundRect( x, y, width, height, arc, arc );
    g2d.setStroke( fBasicStroke );
    g2d.setPaint(getBackground());
    g2d.fill( fRoundRectangle2D );
  }
}//end Class.
