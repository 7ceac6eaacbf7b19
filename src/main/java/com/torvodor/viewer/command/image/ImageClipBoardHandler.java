package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This class is responsible for exposing "Copy to Clipboard" menu item to
 * the viewer application. Also, the class implements the mechanism of copying
 * an image to the system Clipboard.
 * 
 */
public class ImageClipBoardHandler
    extends ImageWindowCommandAdapter
{
    private static Logger m_logger = Logger
            .getLogger(ImageClipBoardHandler.class);

    /**
     * Single-element array so getMenuItem can return it directly as the menu array. It is built on
     * the first request that finds a window and reused after that.
     */
    private JMenu [] m_topLevelMenu;

    /** The image window */
    private ImageWindow m_imageWindow;

    /** Render type used when the command is executed directly; -1 when unset */
    private int m_overrideType = -1;

    /** Array of images format recognized by the handler */
    private static final DataFlavor [] flavors = {
        DataFlavor.imageFlavor
    };

    /**
     * Menu-based handler. The render type comes from the action command of the chosen menu item,
     * not from m_overrideType.
     */
    public ImageClipBoardHandler()
    {
        m_topLevelMenu = new JMenu [1];
    }

    /**
     * Handler for direct execution with a fixed render type. The type must be 1 (current
     * resolution) or 2 (100% resolution), the same values the menu items use as action commands.
     */
    public ImageClipBoardHandler(
            int theType)
    {
        assert theType == 1 || theType == 2;
        m_overrideType = theType;
        m_topLevelMenu = new JMenu [1];
    }

    /**
     * Retrives the menu item "Copy to Clipboard" feature to the image viewer
     * application.
     * 
     * @param source
     *            - The source component for the popped-up menu.
     * 
     * @return - The main menu item for clip board features.
     */
    public JMenuItem[] getMenuItem(
            Object source)
    {
        ImageWindow window = findImageWindow(source);
        // The menu is built once, for the first window found. Later calls return the same menu
        // even for another window. Until a window is found the returned array holds null.
        if (m_topLevelMenu[0] == null && window != null)
        {
            createMenu(window);
        }
        return m_topLevelMenu;
    }

    /**
     * Creates the "Copy to Clipboard" menu item and its sub-menus.
     */
    private void createMenu(
            ImageWindow theImageWindow)
    {
        PresentationState imageFrameIPS = theImageWindow.getPresentationState();
        m_imageWindow = theImageWindow;

        // Without a presentation state the menu is still returned, but disabled.
        if (imageFrameIPS != null)
        {
            m_topLevelMenu[0] = new JMenu("Copy to Clipboard");

            // ---- Adding sub-menu ----
            int currentZoom = (int) (imageFrameIPS.getZoomFactor() * 100.0);
            JMenuItem menuItem;

            // ---- Copy at the scaling factor currently displayed ----
            menuItem = new JMenuItem("Current Resolution");
            menuItem.addActionListener(this);
            // The action command is parsed back to an int in copyToClipboard and passed to the
            // renderer as the render type.
            menuItem.setActionCommand("1");
            m_topLevelMenu[0].add(menuItem);

            // ---- 100% resolution option ----
            menuItem = new JMenuItem("100% Resolution");
            menuItem.addActionListener(this);
            menuItem.setActionCommand("2");
            m_topLevelMenu[0].add(menuItem);
        } else
        {
            m_topLevelMenu[0] = new JMenu("Copy to Clipboard");
            m_topLevelMenu[0].setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#execute(java.lang.Object)
     */
    public void execute(
            Object source)
    {
        // The window is looked up on each call, so a direct execute also changes the window that
        // later menu actions copy from.
        m_imageWindow = findImageWindow(source);
        copyToClipboard(String.valueOf(m_overrideType));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvodor.viewer.command.ImageWindowCommandAdapter#actionPerformed(java
     * .awt.event.ActionEvent)
     */
    public void actionPerformed(
            ActionEvent theActionEvent)
    {
        // Menu actions are ignored until a window has been found.
        if (m_imageWindow != null)
        {
            copyToClipboard(theActionEvent.getActionCommand());
        }
    }

    /**
     * Copies the current image in the ImageFrame to the clipbard for later use
     * in another application.
     * 
     * @param actionCommand
     *            - the render type, as a number string, passed to the
     *            renderer.
     * 
     */
    private void copyToClipboard(
            String actionCommand)
    {
        ViewerFileRenderer renderer = null;
        try
        {
            renderer = new ViewerFileRenderer(m_imageWindow);
            BufferedImage renderedImage = renderer.getRenderedImage(Integer
                    .parseInt(actionCommand));

            // ---------------------------------------------------
            // --- system clipboard
            // ---------------------------------------------------
            Clipboard systemClipboard = Toolkit.getDefaultToolkit()
                    .getSystemClipboard();

            // If either the clipboard or the image is null, the copy is skipped and logged instead
            // of throwing.
            if (systemClipboard != null && renderedImage != null)
            {
                new BufferedImageClipBoardHandler(renderedImage)
                        .copyToClipBoard(systemClipboard);
            } else
            {
                m_logger
                        .error("Failed to initialize the system Clipboard or rendered image.");
            }

        } catch (Exception theException)
        {
            // Any failure, including a non-numeric action command, is logged and swallowed so the
            // command never throws to its caller.
            m_logger
                    .error("Failed to copy the image to Clipboard.  Reason: "
                            + theException.getMessage());
        } finally
        {
            // The renderer is released even when rendering or the copy fails.
            if (null != renderer)
                renderer.freeInstance();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize()
        throws Throwable
    {
        m_imageWindow = null;
        m_topLevelMenu = null;
        super.finalize();
    }

    /**
     * 
     * BufferedImageClipBoardHandler class that implements the Transferable
     * interface for copy to Clipboard feature.
     */
    class BufferedImageClipBoardHandler
        implements Transferable
    {
        /** The image to copy to Clipboard */
        private BufferedImage m_image;

        /**
         * Constructor for the ImageHandler object.
         * 
         * @param theImage -
         *            The BufferedImage containing the image to copy
         * 
         */
        public BufferedImageClipBoardHandler(
                BufferedImage theImage)
        {
            m_image = theImage;
        }

        /**
         * Method that copies the image to the clip board.
         * 
         * @param theClipBoard -
         *            The clip board to copy the image to.
         * 
         */
        public void copyToClipBoard(
                Clipboard theClipBoard)
        {
            // A null owner means this handler gets no callback when another application replaces
            // the clipboard contents.
            theClipBoard.setContents(this, null);
        }

        /** Returns the image if the flavor is supported. */
        public Object getTransferData(
                final DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
        {
            // Only imageFlavor is honoured; any other flavor raises UnsupportedFlavorException, as
            // the Transferable contract requires.
            if (isDataFlavorSupported(flavor))
                return this.m_image;
            throw new UnsupportedFlavorException(flavor);
        }

        /** Returns supported flavors. */
        public DataFlavor[] getTransferDataFlavors()
        {
            // Every instance returns the same static array.
            return flavors;
        }

        /** Returns true if flavor equals DataFlavor.imageFlavor */
        public boolean isDataFlavorSupported(
                final DataFlavor flavor)
        {
            return flavor.equals(DataFlavor.imageFlavor);
        }
    }
}
