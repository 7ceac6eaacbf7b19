package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.imageop.SharpenImageOperation;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

/**
 *	This class sets the sharpening mode of the current image.
 */
public class Sharpen extends ImageWindowCommandAdapter {
	private static Logger m_logger = Logger.getLogger(Sharpen.class);
	private int m_sharpenAmount = 0;
  /**
   * When true, execute steps on from the image's current amount instead of applying
   * m_sharpenAmount. The no-arg constructor sets it; the amount constructor, menu clicks and menu
   * creation clear it.
   */
  private boolean m_cycle = true;

	public static final int NO_SHARPEN = 0;
	public static final int SHARPEN_LOW = 1;
	public static final int SHARPEN_MEDIUM = 2;
	public static final int SHARPEN_HIGH = 3;
	public static final int SHARPEN_CUSTOM = 4;
	/**
	 * Very low is 5, so the numbers do not follow strength order. The cycle and the menu both
	 * place it between none (0) and low (1). Custom (4) is never offered by either.
	 */
	public static final int SHARPEN_VERY_LOW = 5;
	
    /** The top level menu item */
    private JMenu[] m_topLevelMenu = new JMenu[1];
    /** The submenu item for no sharpening */
    private JRadioButtonMenuItem m_sharpenMenu0;
    /** The submenu item for low sharpening */
    private JRadioButtonMenuItem m_sharpenMenu1;
    /** The submenu item for medium sharpening */
    private JRadioButtonMenuItem m_sharpenMenu2;
    /** The submenu item for high sharpening */
    private JRadioButtonMenuItem m_sharpenMenu3;
    /** The submenu item for very low sharpening */
    private JRadioButtonMenuItem m_sharpenMenu5;
    /** Image Window we're aligned to */
    private ImageWindow m_imageWindow;
	
	/**
	 *	Constructor. Sets the sharpening algorithm to none.
	 */
	public Sharpen() {
      m_sharpenAmount = 0;
      m_cycle = true;
	}
	
	/**
	 *	Constructor used to start the sharpening mode of an image.
	 *	@param amount the sharpening amount
	 */
	public Sharpen(int amount){
		// This is checked only when assertions are enabled. It accepts 0-3 and 5 and rejects
		// custom (4).
		assert((amount >= 0 && amount <= 3)||(amount ==5));
		m_sharpenAmount = amount;
      m_cycle = false;
	}
	
    /**
     * Catch clicks on the PopUp menu.
     * @param ae action event
     */
    @Override
    public void actionPerformed(ActionEvent ae){
      m_cycle = false;
      // The action command is the level digit set in createMenu, so the radio item maps straight
      // to an amount.
      m_sharpenAmount = Integer.parseInt(((JRadioButtonMenuItem)ae.getSource()).getActionCommand());
      // This applies to the window captured when the menu was first built, not to the event
      // source.
      execute(m_imageWindow);
    }    
	
	/**
	 *	Sets the sharpening mode of the currently selected image to either low, medium,
	 *	high, cutom or none.
	 */
	@Override
	public void execute(Object source) {
		ImageWindow selectedImageWindow = findImageWindow(source);
      int amount = m_sharpenAmount;
      // The cycle order is 0 -> 5 -> 1 -> 2 -> 3 -> 0. Without a presentation state, the stored
      // m_sharpenAmount is applied unchanged.
      if(m_cycle && selectedImageWindow.getPresentationState() != null){
         amount = selectedImageWindow.getPresentationState().getSharpenAmount();
         // if backing out of 5, we go immeidately to 1
         if (amount == 0){
            amount = 5;
         }
         else if(amount == 5){
            amount = 1;
         }
         // otherwise cycle uo/back to 0
         else{
            amount++;
            // Three wraps to none here. A stored custom 4 becomes 5 after the increment.
            if(amount==4) {
               amount = 0;
            }
         }
      }

      SharpenImageOperation sharpenCommand = new SharpenImageOperation(selectedImageWindow, amount, true);
		sharpenCommand.execute(selectedImageWindow);
		selectedImageWindow.forceRepaint();
	}	
	
	public static void setSharpness(int theSharpness, PresentationState thePSState) {
		thePSState.setSharpen(PresentationState.SharpenAmount.getSharpenAmount(theSharpness));
	}  	
	
    /**
     * Create the submenu Items and the top level menu that holds them
     */
    private void createMenu(ImageWindow imageWindow) {
        m_imageWindow = imageWindow;
        // After the menu is built, this instance no longer cycles. Later execute calls apply the
        // last chosen amount.
        m_cycle = false;
        ButtonGroup sharpenButtonGroup = new ButtonGroup();
        // This is a one-element array so getMenuItem can return it directly. A null element means
        // the menu is not built yet.
        m_topLevelMenu[0] = new JMenu("Sharpness");

        m_sharpenMenu0 = new JRadioButtonMenuItem("No Sharpen", true);
        m_sharpenMenu0.addActionListener(this);
        m_sharpenMenu0.setActionCommand("0");
        m_topLevelMenu[0].add(m_sharpenMenu0);
        sharpenButtonGroup.add(m_sharpenMenu0);
        
        // A ButtonGroup keeps the first selected button it receives and deselects later ones. So
        // "No Sharpen" stays selected and these true flags are dropped.
        m_sharpenMenu5 = new JRadioButtonMenuItem("Sharpen Very Low", true);
        m_sharpenMenu5.addActionListener(this);
        m_sharpenMenu5.setActionCommand("5");
        m_topLevelMenu[0].add(m_sharpenMenu5);
        sharpenButtonGroup.add(m_sharpenMenu5);
        
        m_sharpenMenu1 = new JRadioButtonMenuItem("Sharpen Low", true);
        m_sharpenMenu1.addActionListener(this);
        m_sharpenMenu1.setActionCommand("1");
        m_topLevelMenu[0].add(m_sharpenMenu1);
        sharpenButtonGroup.add(m_sharpenMenu1);

        m_sharpenMenu2 = new JRadioButtonMenuItem("Sharpen Medium", true);
        m_sharpenMenu2.addActionListener(this);
        m_sharpenMenu2.setActionCommand("2");
        m_topLevelMenu[0].add(m_sharpenMenu2);
        sharpenButtonGroup.add(m_sharpenMenu2);

        m_sharpenMenu3 = new JRadioButtonMenuItem("Sharpen High", true);
        m_sharpenMenu3.addActionListener(this);
        m_sharpenMenu3.setActionCommand("3");
        m_topLevelMenu[0].add(m_sharpenMenu3);
        sharpenButtonGroup.add(m_sharpenMenu3);
    }	
	
    /** 
     * Context PopUpMenu in the Viewer application.
     * @return Menu to attached to the main window
     */
    @Override
    public JMenuItem[] getMenuItem(Object source){
        ImageWindow imageWindow = findImageWindow(source);
        
        // The menu is built once and bound to the window of the first call.
        if (m_topLevelMenu[0] == null) {
            createMenu(imageWindow);
        }
        
        // get the current sharpening
        int sAmount = 0;
        if(imageWindow.getPresentationState() != null){
            sAmount = imageWindow.getPresentationState().getSharpenAmount();
        }
        
        // For an unlisted amount (e.g. 4), the previous selection is left unchanged.
        switch (sAmount) {
        case 0: 
            m_sharpenMenu0.setSelected(true);
            break;
        case 1: 
            m_sharpenMenu1.setSelected(true);
            break;
        case 2: 
            m_sharpenMenu2.setSelected(true);
            break;
        case 3: 
            m_sharpenMenu3.setSelected(true);
            break;
        case 5:
            m_sharpenMenu5.setSelected(true);
            break;
        default: break;
        }    
        return m_topLevelMenu;
    }

}
