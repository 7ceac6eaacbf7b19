package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.data.StatusInfo;
import com.torvodor.client.worklist.display.util.StatusMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Stacks one bar per status that has hidden patients down the west side. The centre holds a label
 * with the total of hidden patients.
 */
class MultiBarJPanel
   extends JPanel
{//--------------------------------------------------------------------------+
  // PRIVATE INNER CLASSES                                                    |
  //--------------------------------------------------------------------------+
  private static class IndexAndPos
  {
       /**
        * An index of -1 means the status was not found. The position counts the non-null bars
        * before the status.
        */
       public int index = -1;
       public int position = 0;
   }
  //--------------------------------------------------------------------------+
  // PRIVATE MEMBER-VARIABLES                                                 |
  //--------------------------------------------------------------------------+
  private final BarJLabel[] barList;
  private boolean reverse = false;
  private final  Box barsBox;
  private final JLabel countLabel;
  private final WorklistDisplay worklistDisplay;
  //--------------------------------------------------------------------------+
  //                                                                          |
  // CONSTRUCTOR                                                              |
  //                                                                          |
  //--------------------------------------------------------------------------+
  /**
   * Create a MultiBarJPanel to display the bars and patient counter in the accordion's content panel
   * @param worklistDisplay
   */
  public MultiBarJPanel(WorklistDisplay worklistDisplay){
    super(new BorderLayout(0, 0));
    this.worklistDisplay = worklistDisplay;
    
    // barList runs parallel to the status array and keeps the length it had at construction. A
    // status array whose length later changes would break every index lookup.
    barList = new BarJLabel[worklistDisplay.getStatusInfo().getStatus().length];  
    
    setOpaque(false);
    
    barsBox = Box.createVerticalBox();
    // These placeholder struts last only until the first refreshBars clears the box.
    barsBox.add(Box.createVerticalStrut(10));
    barsBox.add(Box.createVerticalStrut(10));
    
    add(barsBox, BorderLayout.WEST);
    
    //Build the patient counter panel
    countLabel = new JLabel();    
    countLabel.setOpaque( false );
    countLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    countLabel.setForeground(Color.black);
    // If the font key is missing, Font.decode(null) falls back to a plain 12-point Dialog font.
    countLabel.setFont(  Font.decode( UIManager.getDefaults( ).getString( "WD.font.patientcounter" ) ) );
    countLabel.setName( "jLabel_Hidden_ExamsCount" );
    countLabel.setText("0 patients hidden");
    
    add(countLabel, BorderLayout.CENTER);
    
    }

  //--------------------------------------------------------------------------+
  //                                                                          |
  // MEMBER FUNCTIONS                                                         |
  //                                                                          |
  //--------------------------------------------------------------------------+

  /**
   * Set the number of patients
   * @param total
   */
  private void setNumberOfPatients(int total){
    // The singular form is used only for exactly 1; a total of 0 reads "0 patients hidden".
    if(total == 1)
      countLabel.setText(total + " patient hidden");
    else  
      countLabel.setText(total + " patients hidden");
      
    revalidate();  
  }

  /**
   * Reverse the order of the bars
   */
  public void reverseStatusGroupDisplay(){
    reverse = !reverse;
    
    //Update the bars so they are ordered properly
    refreshBars();
  }

  /**
   * Update the bars
   * The bar list follows the status order with null gaps for statuses with no patients
   * When reverse is true the bars must be displayed in reverse order
   */
  private void refreshBars(){
    // The box is rebuilt from scratch every time. Glue above and below the bars keeps them
    // vertically centred.
    barsBox.removeAll();
    barsBox.add(Box.createVerticalGlue());//get the vertical space around the bars
    //Add the bars in the correct order
    if(reverse){
      for(int i = barList.length - 1; i >= 0; i--){
        BarJLabel bar = barList[i];
        if(bar != null )
          barsBox.add(bar);
      }
    }
    else{    
      for(BarJLabel bar : barList){
        if(bar != null){
          barsBox.add(bar);
        }
      }
    }
    //Add vertical space below the bars
    barsBox.add(Box.createVerticalGlue());//get the vertical space around the bars
    
    barsBox.revalidate();
    barsBox.repaint();
  }
  
  

  /**
   * Get the status position in the bar list
   * @param statusID
   * @return An object containing the index of the status in the statuses array AND the index in the bar list (includes gaps for statuses with no patients)
   */
  private IndexAndPos getStatusPosition(String statusID){
    IndexAndPos res = new IndexAndPos();
    StatusInfo.Status [] stats = worklistDisplay.getStatusInfo().getStatus();
    
    // Example: bars exist at indexes 0 and 2, and the status sits at index 3, giving index 3 and
    // position 2.
    for(int i = 0; i< stats.length; i++){
      //Find the status position in the statues array
      if( stats[i].getID().equals(statusID) ){
        res.index = i;
        break;
      }
      //Find the position of the status in the bar list
      else if(barList[i] != null)
        res.position++;
    }
    
    //Status not found in array
    if(res.index <0)
      return null;
      
    return res;
  }


  /**
   * Update the bar list
   * @param counts
   */
  public void updateCounts(HashMap<String, Integer> counts){
    
    boolean barListChanged = false;
    StatusInfo.Status [] stats = worklistDisplay.getStatusInfo().getStatus();
    
    //Remove bars for statuses missing from the counts
    for(int i = 0; i < stats.length; i++ ){
      
      // A status that is absent from counts loses its bar, just as a count of 0 does below.
      if(barList[i] != null && !counts.containsKey(stats[i].getID()) ){
        barList[i] = null;
        barListChanged = true;
      }
    }
    
    int total  = 0;
    // HashMap iteration order has no effect here, because bars are placed by status index rather
    // than by map order.
    for( final String statusID : counts.keySet() ){
      
      //Get the status position in the status array and in the bar list
      final IndexAndPos ip = getStatusPosition(statusID);
        
      //Status not in the statuses array - should never happen
      if(ip == null)
        continue;
      
      // Auto-unboxing means a null count value throws NullPointerException.
      final int count = counts.get(statusID);
      
      //Remove status
      if( count == 0){
        
        if(barList[ip.index] != null){
          barList[ip.index] = null;//remove from list
          barListChanged = true;
          }
        
        continue;
      }
      
      BarJLabel bar = barList[ip.index];
      //Create new bar
      if(bar == null){
        final IIconFactory iconFactory = BarIconFactory.getInstance();
        final StatusMap SM =  worklistDisplay.getStatusMap( );
        final Color statusColor = SM.getColor( statusID );
        
        int colorCode;
        if(statusColor == null){
            // When the status has no colour and the UI default is also missing, the colour falls
            // back to #E7E7E7.
            String defaultColor = UIManager.getDefaults().getString( "WD.color.table.cell.default" );
            colorCode = Color.decode(defaultColor == null ? "#E7E7E7" : defaultColor).getRGB();
        }
        else{
            colorCode = statusColor.getRGB();
        }
        
        //Create the new bar
        final Icon icon = iconFactory.getIcon(colorCode );                
        bar  = new BarJLabel( icon );
        
        barList[ip.index] = bar;
        barListChanged = true;
        
      }//end if.  --  bar == null.
      
      //Update bar count and message
      bar.setCount(count);
      
      // The total covers only statuses that appear in the status array and have a count above
      // zero.
      total += count;
    }
    
    if(barListChanged)
      refreshBars();
    
    // The label is updated on every call, even when no bar was added or removed.
    setNumberOfPatients(total);
  }


}
