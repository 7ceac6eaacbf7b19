/*
 * Adds the image shown in an image window to a key image set, either plainly or with a
 * description. It exposes this as a context menu, as toolbar action listeners, or as a drop-down
 * popup, chosen by itsMode. Both add paths pick the destination manager from the
 * allowPriorsAsKeyImages preference and stop if that set is not changeable. They refuse to import
 * a key image window into itself, then add the image with its bounds and presentation state.
 * Afterwards they open the key image window when preferences or the manager's visibility call for
 * it. The QC editor check sits in execute and in the listeners built by
 * createActionListenerWithSource.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class SetKeyImage extends ImageWindowCommandAdapter {
	
	private static Logger m_logger = Logger.getLogger(SetKeyImage.class);
	
	/**
	 * One-element array returned as is by getMenuItem; slot 0 stays null until a non-null window
	 * is seen.
	 */
	private JMenu itsTopLevelMenu[] = new JMenu[1];
	/**
	 * Window captured when the menu is built; menu picks in actionPerformed always act on it.
	 */
	private ImageWindow itsImageWindow;
	/**
	 * These exact String instances are set as the menu items' action commands, which is what
	 * actionPerformed compares against by reference.
	 */
	private static String ADD_KEYIMAGE		     = "Add KeyImage";
	private static String ADD_KEYIMAGE_DESC      = "Add KeyImage With Description";
	/**
	 * Expected to be "Default", "Description" or "DropDown", compared ignoring case. A null mode
	 * throws in execute and createActionListenerWithSource.
	 */
	private String itsMode                       = null;

    public SetKeyImage(String theMode) {
    	itsMode = theMode;
    }

    @Override
    public void execute(Object source) {
        ImageWindow selectedImageWindow = findImageWindow(source);
        
        // key images may not be created from the QC Editor
        if (selectedImageWindow != null && isQCEditor(selectedImageWindow)) {
        	m_logger.warn("execute: attempt to create key image is not permitted from QC Editor");
        	return;
        }
        
        if (selectedImageWindow != null) {
        	// From execute, Default and DropDown both add without a description. Any unrecognised
        	// mode does nothing.
        	if (itsMode.equalsIgnoreCase("Default") || itsMode.equalsIgnoreCase("DropDown")) {
        		setKeyImageWithoutDescription(selectedImageWindow);
        	}
        	if (itsMode.equalsIgnoreCase("Description")) {
        		setKeyImageWithDescription(selectedImageWindow);
        	}
        }
        
    }        
            
    @Override
    public ActionListener createActionListenerWithSource (Object realSource) {

        // Resolved once when the listener is created, so Default and Description listeners keep
        // acting on this same window at every click.
        final ImageWindow selectedImageWindow = findImageWindow(realSource);
        
        if (itsMode.equalsIgnoreCase("Default")) {
	        return new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent theEvent) {
	            	if (selectedImageWindow != null && !isQCEditor(selectedImageWindow)) {
	            		setKeyImageWithoutDescription(selectedImageWindow);
	            	}
	            }
	        };
        }
        else if (itsMode.equalsIgnoreCase("Description")) {
	        return new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent theEvent) {
	            	if (selectedImageWindow != null && !isQCEditor(selectedImageWindow)) {
	            		setKeyImageWithDescription(selectedImageWindow);
	            	}
	            }
	        };
        }
        else if (itsMode.equalsIgnoreCase("DropDown")) { 
            return new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent theEvent) {

            		// DropDown resolves the window again on each click, shadowing the outer
            		// variable. The popup and its two items are rebuilt every time.
            		final ImageWindow selectedImageWindow = findImageWindow(realSource);
            		
                	JMenu aKeyImageMenu = new JMenu();
                	
	        		JMenuItem aMenuItem = new FixedFontMenuItem("Add KeyImage");
	        		aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN,12));
	        		aMenuItem.addActionListener(new ActionListener() {
	        			@Override
	        			public void actionPerformed(final ActionEvent theEvent) {
                    		if (selectedImageWindow != null && !isQCEditor(selectedImageWindow)) {
                        		setKeyImageWithoutDescription(selectedImageWindow);
                    		}
	        			}
	        		});
	        		aKeyImageMenu.add(aMenuItem);

	        		aMenuItem = new FixedFontMenuItem("Add KeyImage With Description");
	        		aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN,12));
	        		aMenuItem.addActionListener(new ActionListener() {
	        			@Override
	        			public void actionPerformed(final ActionEvent theEvent) {
                    		if (selectedImageWindow != null && !isQCEditor(selectedImageWindow)) {
                        		setKeyImageWithDescription(selectedImageWindow);
                    		}
	        			}
	        		});
	        		aKeyImageMenu.add(aMenuItem);

	        		JPopupMenu aPopupMenu = aKeyImageMenu.getPopupMenu();
	        		// The popup cannot take focus, so showing it leaves keyboard focus where it
	        		// was.
	        		aPopupMenu.setFocusable(false);

	        		// Registers the shared CommandMenu listener for toolkit-wide mouse events and
	        		// hands it this popup, on every click.
	        		Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
	                CommandMenu.aListener.setPopUpMenu(aPopupMenu);
	        			
                    // The event source must be a JButton. The popup opens directly below it, at y
                    // equal to the button's height.
                    JButton aButton = (JButton)theEvent.getSource();
	        		aPopupMenu.show(aButton, 0, aButton.getHeight());
                    
                }
            };
        }
        else {
        	// Any other mode yields no listener.
        	return null;
        }
    }
	
	private void setKeyImageWithDescription(ImageWindow theImageWindow) {
		
		// Without an ImageViewerContainer, the whole request is silently ignored.
		ImageViewerContainer aViewFrame = theImageWindow.getImageViewerContainer();
		if (aViewFrame != null) {

    		// determine the destination; origin study vs. primary key
        	boolean aAllowsPriorsAsKeyImages = PreferenceManager.getInstance().getPreferenceAsBoolean("allowPriorsAsKeyImages", false);
    		KeyImageManager aKeyImageManager;
    		String aStudyInstanceUID = "";
    		if (aAllowsPriorsAsKeyImages) {
        		StudyWindow sourceStudyWindow = theImageWindow.getSeriesWindow().
        		    								getOwner().getOwner().getOwner().getPrimaryStudyWindow();
        		aKeyImageManager = sourceStudyWindow.getKeyImageManager();
        		aStudyInstanceUID = sourceStudyWindow.getStudy().getStudyInstanceUID();
    		}
    		else {
            	aStudyInstanceUID = theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID();
            	aKeyImageManager = theImageWindow.getStudyManager().getKeyImageManager(aStudyInstanceUID);
    		}

        	// is the key image editable here?
        	if (!aKeyImageManager.isKeyImageSetChangable(aStudyInstanceUID)) {
                m_logger.warn("execute: attempt to create key image when it is not permitted");
                return;
            }
            
        	// a key image window contributes its original image bounds and presentation state
    		Rectangle parentImageSize;
    		PresentationState presentationState;
    		// For a key image window, its original image rectangle and presentation state are used
    		// rather than the window's own. This is refused entirely when priors are allowed, or
    		// when the window belongs to the destination manager itself.
    		if (theImageWindow instanceof KeyImageWindow) {
            	if (aAllowsPriorsAsKeyImages) {
            		m_logger.warn("execute: importing of key images from separate key image set (or its own key image set) is not permitted");
            		return;
            	}
            	
    			KeyImageWindow keyImageWindow = (KeyImageWindow)theImageWindow;
    			if (keyImageWindow.getKeyImageManager() == aKeyImageManager) {
                    m_logger.warn("SetKeyImage: cannot set a key image on itself");
                    return;
    			}
            	
    			parentImageSize   = keyImageWindow.getOriginalKeyImageRect();
    			presentationState = keyImageWindow.getOriginalPresentationState();
    		}    		
			else {
				parentImageSize   = theImageWindow.getBounds();
    			presentationState = theImageWindow.getPresentationState();
			}
    		
    		// The window opens only if the add reports success, for example when the description
    		// dialog is not cancelled. It opens if showKeyImageMontageWhenImageAdded is true (the
    		// default) or if the manager is already visible.
    		if (aKeyImageManager.addKeyImageWithDescription(theImageWindow, presentationState, parentImageSize)) {
    			if (PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontageWhenImageAdded", true)) {
    				new OpenKeyImageWindow().execute(
    					theImageWindow.getSeriesWindow()
    						.getOwner().getOwner().getStudyWindowManager(),
    						aKeyImageManager);
    			}
    			else if (aKeyImageManager.isVisible()) {
    				new OpenKeyImageWindow().execute(
    					theImageWindow.getSeriesWindow()
    						.getOwner().getOwner().getStudyWindowManager(),
    						aKeyImageManager);
    			}
    		}
		}
		
	}

	/**
	 * Same destination, permission and source rules as the description variant. The result of
	 * addKeyImage is not checked, so the window-opening step follows any completed call.
	 */
	private void setKeyImageWithoutDescription(ImageWindow theImageWindow) {
		
		// determine the destination; origin study vs. primary key
    	boolean aAllowsPriorsAsKeyImages = PreferenceManager.getInstance().getPreferenceAsBoolean("allowPriorsAsKeyImages", false);
		KeyImageManager aKeyImageManager;
		String aStudyInstanceUID = "";
		if (aAllowsPriorsAsKeyImages) {
    		StudyWindow sourceStudyWindow = theImageWindow.getSeriesWindow().
    		    								getOwner().getOwner().getOwner().getPrimaryStudyWindow();
    		aKeyImageManager = sourceStudyWindow.getKeyImageManager();
    		aStudyInstanceUID = sourceStudyWindow.getStudy().getStudyInstanceUID();
		}
		else {
        	aStudyInstanceUID = theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID();
        	aKeyImageManager = theImageWindow.getStudyManager().getKeyImageManager(aStudyInstanceUID);
		}

    	// is the key image editable here?
    	if (!aKeyImageManager.isKeyImageSetChangable(aStudyInstanceUID)) {
            m_logger.warn("execute: attempt to create key image when it is not permitted");
            return;
        }
        
    	// a key image window contributes its original image bounds and presentation state
		Rectangle parentImageSize;
		PresentationState presentationState;
		if (theImageWindow instanceof KeyImageWindow) {
        	if (aAllowsPriorsAsKeyImages) {
        		m_logger.warn("execute: importing of key images from separate key image set (or its own key image set) is not permitted");
        		return;
        	}
        	
			KeyImageWindow keyImageWindow = (KeyImageWindow)theImageWindow;
			if (keyImageWindow.getKeyImageManager() == aKeyImageManager) {
                m_logger.warn("SetKeyImage: cannot set a key image on itself");
                return;
			}
        	
			parentImageSize   = keyImageWindow.getOriginalKeyImageRect();
			presentationState = keyImageWindow.getOriginalPresentationState();
		}    		
		else {
			parentImageSize   = theImageWindow.getBounds();
			presentationState = theImageWindow.getPresentationState();
		}
		
		aKeyImageManager.addKeyImage(theImageWindow, presentationState, parentImageSize);
            
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontageWhenImageAdded", true)) {
                new OpenKeyImageWindow().execute(
                	theImageWindow.getSeriesWindow()
                		.getOwner().getOwner().getStudyWindowManager(),
                		aKeyImageManager);
        }
        else if (aKeyImageManager.isVisible()) {
                new OpenKeyImageWindow().execute(
                	theImageWindow.getSeriesWindow()
                		.getOwner().getOwner().getStudyWindowManager(),
                		aKeyImageManager);
        }
		
	}

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        ImageWindow anImageWindow = findImageWindow(source);
        // The menu is built once, for the first non-null window. Later windows receive the same
        // menu, whose picks still act on that first window.
        if (itsTopLevelMenu[0] == null && anImageWindow != null) {
            createMenu(anImageWindow);
        }
        return itsTopLevelMenu;
    }

	/* (non-Javadoc)
     * @see com.torvodor.viewer.command.CommandInterface#isAvailable()
     */
    @Override
    public boolean isAvailable() {
		// Availability depends only on the user holding the "vw.canviewkimage" privilege.
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    }
    
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy,
            ReadOnlyImageSet theImageSet, int theElementIndex) {
	   // Studies whose locator is a file URL do not support key images.
	   return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }


    private void createMenu(ImageWindow theImageWindow) {
        itsImageWindow = theImageWindow;
        if (itsImageWindow != null) {
        	itsTopLevelMenu[0] = new JMenu("Key Image");
            // Accelerators come from the shortcut manager. A null keystroke leaves the item
            // without one.
            KeyStroke aKeyStroke = KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("IMAGE_SET_KEY_IMAGE");
	        JMenuItem aMenuItem = createSubMenuItem("Add KeyImage", ADD_KEYIMAGE, ADD_KEYIMAGE, aKeyStroke, this, null);
        	itsTopLevelMenu[0].add(aMenuItem);
            aKeyStroke = KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("IMAGE_SET_KEY_IMAGE_WITH_DESCRIPTION");
	        aMenuItem = createSubMenuItem("Add KeyImage with Description", ADD_KEYIMAGE_DESC, ADD_KEYIMAGE_DESC, aKeyStroke, this, null);
            itsTopLevelMenu[0].add(aMenuItem);
	    }
    }

    private JMenuItem createSubMenuItem(String theLabel,
            String theActionCommand, String theName, KeyStroke theKey,
            ActionListener theAction,
            MouseListener aMouseListener) {
        // Label, action command and name are set independently. Here the command and name are the
        // shared constants that actionPerformed tests.
        JMenuItem aMenuItem = new JMenuItem(theLabel);
        if (theKey != null) {
            aMenuItem.setAccelerator(theKey);
        }
        aMenuItem.setActionCommand(theActionCommand);
        aMenuItem.setName(theName);
        aMenuItem.addActionListener(theAction);
        return aMenuItem;
    }


	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		// Menu picks before createMenu has seen a window are logged as errors and ignored.
		if (itsImageWindow == null) {
			m_logger.error("Image Window is null");
			return;
		}

		// Reference comparison works because getActionCommand returns the instance given to
		// setActionCommand in createMenu.
		if (theActionEvent.getActionCommand() == ADD_KEYIMAGE) {
			setKeyImageWithoutDescription(itsImageWindow);

		}
		if (theActionEvent.getActionCommand() == ADD_KEYIMAGE_DESC) {
			setKeyImageWithDescription(itsImageWindow);
		}
	}
	
	private boolean isQCEditor(ImageWindow theSelectedImageWindow) {
		boolean isQCRequest = false;
    	AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
        // Only a Series2DWindow inside the QC editor counts; any other series window type is
        // treated as outside it.
        if (aSeriesWindow instanceof Series2DWindow) {
	        if (((Series2DWindow)aSeriesWindow).isContainedInQcEditor()) {
	        	isQCRequest = true;
	        }
	    }
	    
		return isQCRequest;
	}
}
