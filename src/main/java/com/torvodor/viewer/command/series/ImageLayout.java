/*
 * Changes the row and column count of the image grid that owns an image window. An instance built
 * with a size applies it in execute by giving the window's ImageWindowManager a new LayoutModel.
 * The no-arg form instead supplies a LayoutMenu, as a menu or as a popup under a toolbar button. A
 * pick from that menu goes through ImageWindowLayoutHandler, which builds a sized ImageLayout and
 * runs it on the same image window, opening CustomLayoutDialog first for a manual size.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.synth.ui.CustomLayoutDialog;
import com.torvodor.viewer.synth.ui.LayoutMenu;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.ui.LayoutModel;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Command to change the image layout (rows and columns).
 */
public class ImageLayout extends ImageWindowCommandAdapter {
  private int m_requestedRows;
  private int m_requestedCols;
  
  /**
   * Row and column counts passed to every LayoutMenu built here.
   */
  int defaultRowCount = 3;
  int defaultColumnCount = 4;

  public ImageLayout(int theReqRows, int theReqCols) {
    m_requestedRows = theReqRows;
    m_requestedCols = theReqCols;
  }

  /**
   * The event source must be a JButton, since the popup is anchored 16 pixels below it; the shared
   * AWT mouse listener is registered and given the popup before it is shown.
   */
  public ActionListener createActionListenerWithSource(final Object realSource) {

    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JButton button = (JButton) e.getSource();

        LayoutMenu menu = new LayoutMenu("Image Layout",defaultRowCount, defaultColumnCount);        
        menu.addActionListener(new ImageWindowLayoutHandler(findImageWindow(realSource)));
        JPopupMenu pMenu = menu.getPopupMenu();
        pMenu.setFocusable(false);
        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
        CommandMenu.aListener.setPopUpMenu(pMenu);
        pMenu.show(button, 0, 16);

      }
    };
  }

  /**
   * Uses the sizes given at construction; the no-arg constructor leaves both at 0.
   */
  public void execute(Object source) {
    ImageWindowManager imageContainer = findImageWindow(source).getOwner();
    imageContainer.setLayoutModel(
        new LayoutModel(m_requestedRows, m_requestedCols));
  }
  
  public ImageLayout(){
     
  }

  public JMenuItem[] getMenuItem(Object source){
    ImageWindow imageWindow = findImageWindow(source);    
    JMenu[] m_menu = new JMenu[1];
    m_menu[0] = new LayoutMenu("Image Layout",defaultRowCount, defaultColumnCount);
    m_menu[0].addActionListener(new ImageWindowLayoutHandler(imageWindow));
    return m_menu;
  }
  
  class ImageWindowLayoutHandler implements ActionListener{
  
    private ImageWindow m_imageWindow;
    public ImageWindowLayoutHandler(ImageWindow theImageWindow){
      this.m_imageWindow = theImageWindow;
    }
    
    public void actionPerformed(ActionEvent theEvent) {
      if(theEvent.getSource() instanceof LayoutMenu){        
        String actionCommand = theEvent.getActionCommand();
        // A null or invalid model from the dialog leaves the layout unchanged.
        if(LayoutMenu.isManual(actionCommand)){
          com.torvodor.viewer.synth.ui.model.LayoutModel model = CustomLayoutDialog.showDialog(UICommonUtil.getJFrame(m_imageWindow));
          if(model != null && model.isValid()){
            CommandAdapter theCommand = new ImageLayout(model.getRow(), model.getColumn());        
            theCommand.execute(m_imageWindow);
          }
        } else {
          // Index 0 is taken as rows and index 1 as columns, so a layout of {2, 3} becomes a
          // 2-row, 3-column grid.
          int[] layout = LayoutMenu.getLayout(actionCommand);
          CommandAdapter theCommand = new ImageLayout(layout[0], layout[1]);     
          theCommand.execute(m_imageWindow);
        }
      }
    
    }
    
  }


}
