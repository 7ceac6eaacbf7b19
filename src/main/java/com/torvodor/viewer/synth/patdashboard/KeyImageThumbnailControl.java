/*
 * Thumbnail for a study's key image set that shows a packaged icon, chosen by thumbnail size and
 * by whether all key images are loaded and stamped with the frame count, instead of image pixels.
 * Double-click or a right-click menu opens the key image window. setKeyImageSet and
 * refreshKeyImage run loadThumbnailImage then setVisible on the event dispatch thread, directly or
 * through invokeLater. setVisible decides visibility from load status and frame count unless
 * StudyPanel.SHOWALWAYSKEYIMAGETHUMBNAIL is set. The mouse listeners here only track dragging
 * instead of selecting.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class KeyImageThumbnailControl extends SeriesThumbnailControl {
	
	private static Logger m_logger = Logger.getLogger(KeyImageThumbnailControl.class);
	
	private static final long serialVersionUID = -1217417557003628706L;

    public KeyImageThumbnailControl(ReadOnlyImageSet theImageSet, StudyPanel theParent,
                                    int theThumbnailSize, ActionListener theActionListener) {
        this(theImageSet, theParent, theThumbnailSize, theActionListener, true);
    }

    public KeyImageThumbnailControl(ReadOnlyImageSet theImageSet, StudyPanel theParent,
                                    int theThumbnailSize, ActionListener theActionListener,
                                    boolean isTitlePaneRequired) {
        super(theImageSet, theParent, theThumbnailSize, theActionListener, isTitlePaneRequired, true, false);
        // Reassigns the image set and loads the icon, which also makes the control visible when
        // the set is non-null.
        setKeyImageSet(theImageSet);
    }

    /**
     * Left empty so that no all-cached notification is sent for key image thumbnails.
     */
    @Override
	public void notifyIfAllCached(){
		// key image thumbnails are not tracked
	}

    /**
     * A null set is stored, but loading and showing are skipped, so the previous icon stays on
     * screen.
     */
    public void setKeyImageSet(final ReadOnlyImageSet imageSet) {
        final Runnable aRunnable = new Runnable() {
            public void run() {
                itsImageSet = imageSet;
                if (itsImageSet != null) {
                    loadThumbnailImage();
                    setVisible(true);
                }
            } //end run
        };
        
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    /**
     * Reloads the icon from the current set, picking up a changed load status or frame count.
     */
    public void refreshKeyImage() {
        final Runnable aRunnable = new Runnable() {
            public void run() {
                if (itsImageSet != null) {
                    loadThumbnailImage();
                    setVisible(true);
                }
            } //end run
        };
        
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        // Only a request to show is re-evaluated; the cast requires the set to be a
        // KeyImageManager. Incomplete loading keeps it visible with a tooltip, otherwise it is
        // visible only when the set has at least one frame.
        if (aFlag && !StudyPanel.SHOWALWAYSKEYIMAGETHUMBNAIL && (itsImageSet != null)) {
            boolean hasAllKeyImagesLoaded = ((KeyImageManager)itsImageSet).hasAllKeyImagesLoaded();
            if (hasAllKeyImagesLoaded == false) {
                super.setVisible(true);
                setToolTipText("Some of the key images are not loaded.");
            }
            else if (itsImageSet.getImageFrameCount() > 0) {
                super.setVisible(true);
            } else {
                super.setVisible(false);
            }
        }
    }

    protected void loadThumbnailImage() {
        // Empty unless loading is incomplete: size 64 loads "patdashboard/KeyImage64.png", or
        // "patdashboard/KeyImageWarning64.png" when some key images are missing.
        String aWarningString = "";
        if (itsImageSet instanceof KeyImageManager) {
            boolean hasAllKeyImagesLoaded = ((KeyImageManager)itsImageSet).hasAllKeyImagesLoaded();
            if (hasAllKeyImagesLoaded == false) {
                aWarningString = "Warning";
                setToolTipText("Some of the key images are not loaded.");
            }
        }
		ImageIcon image = LoadImages.getImage("patdashboard/KeyImage"+ aWarningString+ itsThumbnailSize +".png");
		// If no icon exists for this size, the displayed image is left unchanged.
		if (image != null) {
			// The icon is copied into a new ARGB buffer so the frame count can be drawn onto the
			// copy.
			BufferedImage bufferedImage = new BufferedImage(image.getIconWidth(), image.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
	        Graphics graphics = bufferedImage.getGraphics();
	        if (itsImageSet != null) {
	        	graphics.drawImage(image.getImage(), 0, 0, null);
		       Thumbnail.renderImageCount(bufferedImage, itsImageSet.getImageFrameCount());
	        } else {
	        	graphics.drawImage(image.getImage(),0,0, null);
	        }
			itsImageDisplayControl.setImage(bufferedImage);
		}        
    }

    protected void initListeners() {
        itsRightClickThumbnailListener = new RightClickKeyImageThumbnailListener(this, itsImageSet);
        addMouseListener(itsRightClickThumbnailListener);
         
        // One listener is registered for both mouse and motion events so that presses and drags
        // both update its drag flag.
        itsMouseSelectionListener = new KeyImageMouseSelectionListener(itsImageSet);
        addMouseMotionListener(itsMouseSelectionListener);
        addMouseListener(itsMouseSelectionListener);
        // Dragging the thumbnail transfers the image set wrapped as a SeriesTransferable.
        itsSeriesThumbnailDragSource = new TorvodorDragSource(new SeriesTransferable(itsImageSet), this);
    }

    class KeyImageMouseSelectionListener extends MouseSelectionListener {
        KeyImageMouseSelectionListener(ReadOnlyImageSet itsImageSet) {
            super(itsImageSet);
        }

        /**
         * Press clears the drag flag and drag sets it; the empty release and move handlers
         * override the base class's handling of those events.
         */
        public void mousePressed(MouseEvent mouseEvent) {
            m_dragged = false;
        }

        public void mouseReleased(MouseEvent mouseEvent) {
        }

        public void mouseDragged(MouseEvent mouseEvent) {
            m_dragged = true;
        }

        public void mouseMoved(MouseEvent mouseEvent) {
        }
    }

    class RightClickKeyImageThumbnailListener extends RightClickThumbnailListener {
        RightClickKeyImageThumbnailListener(Component parent, ReadOnlyImageSet imageSet) {
            super(parent, imageSet);
        }

        @Override
        public void mousePressed(MouseEvent mouseEvent) {
        	// A click count of exactly 2 opens the viewer with any button; other counts act only
        	// on the right button.
        	if (mouseEvent.getClickCount() == 2) {
        		executeOpenKeyImageCommand();
        	} else if (SwingUtilities.isRightMouseButton(mouseEvent) ) {
        		// The look and feel is set before the popup is built, so the menu is created under
        		// it.
        		LookAndFeelManager.setSynthLookAndFeel();
        		JPopupMenu popupMenu = new JPopupMenu();
        		JMenuItem menuItem = new JMenuItem("Open Key Image Viewport");
        		menuItem.addActionListener(new ActionListener(){
        			public void actionPerformed(ActionEvent e) {
        				executeOpenKeyImageCommand();
        			}        			
        		});
        		popupMenu.add(menuItem);
        		popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        	}
        }
    }
        
    public void executeOpenKeyImageCommand() {
    	try {
			// The key image manager is looked up by this set's study UID; any failure is logged
			// and printed, and the click has no further effect.
			new OpenKeyImageWindow().execute(itsParentStudyPanel.getStudyWindowManager(), itsParentStudyPanel.getStudyWindowManager().getStudyManager().getKeyImageManager(itsImageSet.getStudy().getStudyInstanceUID()));
		} catch (Exception e) {
			m_logger.error("Error opening KIM from Patient Dashboard");
			e.printStackTrace();
		}
    }
    
    /**
     * Empty, so thumbnail change events never replace the packaged icon.
     */
    public void thumbnailChanged(ThumbnailChangeEvent theThumbnailChangeEvent) {
    }
    
    
}
