/*
 * Shows key images in a grid of viewports inside a series window, drawing them in order from a
 * KeyImageManager starting at a current index. The outer window owns a title bar, drag-and-drop
 * hooks and a KeyImageContainer whose KeyImageWindow cells are filled from that index. The
 * container reads the outer window's index and manager fields directly, so every index change goes
 * through changeImageFrameIndexBlock, which sets the index and then asks the container to reload.
 * As a listener, the window reloads on key image changes, resets the index on layout changes and
 * redraws cross reference lines on series window events. SeriesKeyImageWindowBlob saves the
 * layout, index and overlay state to XML and reads it back, and one constructor rebuilds a window
 * from it.
 */
package com.torvodor.viewer.container;

import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * SeriesKeyImageWindow
 *
 * This class implements an image window for displaying series key images
 *
 */

public class SeriesKeyImageWindow extends AbstractSeriesWindow implements KeyImageManager.KeyImageChangeListener,
		EventListener<SeriesWindowEvent>, StudyWindowManager.SeriesLayoutChangeListener
{


    /**
     * Opens with the first key image, at index 0, and uses desiredLayoutModel unless it is null.
     */
    public SeriesKeyImageWindow(SeriesWindowManager seriesContainer, KeyImageManager keyImageManager, LayoutModel desiredLayoutModel)
    {
        this(seriesContainer, keyImageManager,desiredLayoutModel,0);
    }

	/**
	 * Sets up the index, mouse modes and title bar before the container is built, because
	 * KeyImageContainer.init reads m_currentImageFrameIndex and m_keyImageManager while it creates
	 * its cells.
	 */
	public SeriesKeyImageWindow(SeriesWindowManager seriesContainer, KeyImageManager keyImageManager, LayoutModel desiredLayoutModel, int selectedImageindex)
	{
		m_keyImageManager = keyImageManager;
        init(m_keyImageManager, seriesContainer);
        m_mouseModeHandler = new SeriesWindowMouseModeSet(this,"keyImageSeries");
        m_currentImageFrameIndex = selectedImageindex;

		this.setLayout(new BorderLayout());
		this.setBackground(Color.BLACK);
		this.setBorder(new myLine());

		m_titleButtonBar = new TitleButtonBar(this,
				"seriesToolBarKeyImageWindow", seriesContainer.getOwner().getStudy());
		this.add(m_titleButtonBar, BorderLayout.NORTH);
		m_titleButtonBar.setSelected(true);
		TorvodorTransferable dndTransferable = new SeriesTransferable(this);
		m_seriesDragSource = new TorvodorDragSource(dndTransferable, m_titleButtonBar.getDragSource());
		m_seriesDropTarget = new SeriesDropTarget(this);
		this.add(m_titleButtonBar, BorderLayout.NORTH);

		m_layoutModel = desiredLayoutModel;
		// Picks the layout in this order: the requested one, then the manager's saved key image
		// layout, then a single 1x1 cell.
		if( m_layoutModel == null)
			m_layoutModel = m_keyImageManager.getKeyImageLayout();
		if( m_layoutModel == null)
			m_layoutModel = new LayoutModel(1,1);

		m_keyImageContainer = new KeyImageContainer(m_layoutModel, this);
		this.add(m_keyImageContainer, BorderLayout.CENTER);
		m_keyImageContainer.revalidate();
		m_keyImageContainer.repaint();
		this.revalidate();
		this.repaint();
		m_keyImageContainer.setBounds(m_keyImageContainer.getBounds());

		Study aStudy  = seriesContainer.getOwner().getStudy();

		// Uses the study description as the title text, after passing it through the blind reader
		// utility.
		m_titleBar = BlindReaderUIUtilities.applyBlindReader(
				ClientDisplayUtils.getTextField(aStudy, "StudyDescription"),
				528432);
		updateWindowTitle();
		// Registers the listeners that dispose later removes. The series layout listener is added
		// only when the study window is floatable.
		m_keyImageManager.addKeyImageChangeListener(this);
        StudyWindow aStudyWindow = seriesContainer.getOwner();
        if(aStudyWindow.isFloatableStudyWindow())
        {
            aStudyWindow.getOwner().addSeriesLayoutChangeListener(this);
        }
        getOwner().addListener(this);
	}

    public StudyIPS getStudyIPS() {return null;}

    public TitleButtonBar getTitleButtonBar()
	{
		return m_titleButtonBar;
	}

	public MouseModeSet getMouseModeHandler()
	{
		// Precondition: each constructor assigns the handler, and only dispose clears it, so
		// calling this after dispose fails the assertion.
		assert m_mouseModeHandler != null;
		return m_mouseModeHandler;
	}

	/**
	 * Border that paints only the bottom and right edges, in the white one-pixel colour passed to
	 * LineBorder, rather than a full rectangle.
	 */
	private class myLine extends LineBorder
	{
		private static final long serialVersionUID = 1L;
		public myLine()
		{
			super(Color.WHITE,1);
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Color oldColor = g.getColor();
			g.setColor(lineColor);
			g.drawLine(x+1, y+height-1, width-1, y+height-1);
			g.drawLine(x+width-1, 0, x+width-1, height-1);
			g.setColor(oldColor);
		}
	}

	public CommandAdapter getRightClickMenu()
	{
		Menu aMenu = MenuSettings.getKeyImageMenu();
		return new CommandMenu(aMenu);
	}

	public KeyImageManager getKeyImageManager()
	{
		return m_keyImageManager;
	}

	public LayoutModel getLayoutModel()
	{
		return m_keyImageContainer.getLayoutModel();

	}

	/**
	 * Deselecting clears the title bar highlight and the container's selected panel through
	 * panelSelected(null). Selecting only highlights the title bar.
	 */
	protected void setSelectedState(boolean selectedState)
	{
		if( ! selectedState && m_keyImageContainer != null)
		{
			if( m_titleButtonBar != null)
				m_titleButtonBar.setSelected(selectedState);
			m_keyImageContainer.panelSelected(null);
		}

		if( selectedState && m_titleButtonBar != null)
		{
			m_titleButtonBar.setSelected(selectedState);
		};
	}

	public void setCursor(Cursor theCursor)
	{
		super.setCursor(theCursor);
	}

    /**
     * Restores a saved window. It first builds a default window through the two-argument
     * constructor, then applies the blob's overlay state and rows and columns, rebuilds the cells
     * for that layout, and moves to the saved index without a forced reload. For example, a blob
     * saved at 2x3 with index 4 yields a 2x3 grid whose first cell shows key image 4.
     */
    public SeriesKeyImageWindow(SeriesWindowManager seriesContainer, KeyImageManager keyImageManager, SeriesKeyImageWindowBlob theSeriesKeyImageWindowBlob)
    {
        this(seriesContainer, keyImageManager);
        if (theSeriesKeyImageWindowBlob != null)
        {
            setDICOMOverlayVisible(theSeriesKeyImageWindowBlob.isDICOMOverlayState());
            m_layoutModel.layout(theSeriesKeyImageWindowBlob.getRow(), theSeriesKeyImageWindowBlob.getColumn());
            m_keyImageContainer.setLayoutModel(m_layoutModel, true);
            changeImageFrameIndexBlock(theSeriesKeyImageWindowBlob.getCurrentImageFrameIndex(), false);
        }
    }

    /**
     * Like the four-argument constructor, but it always starts at index 0, takes its layout from
     * the manager or falls back to 1x1, uses the raw study description as the title, and adds no
     * series layout listener.
     */
    public SeriesKeyImageWindow(SeriesWindowManager seriesContainer, KeyImageManager keyImageManager)
    {
        m_keyImageManager = keyImageManager;
        init(m_keyImageManager, seriesContainer);
        m_mouseModeHandler = new SeriesWindowMouseModeSet(this,"keyImageSeries");
        m_currentImageFrameIndex = 0;

        this.setLayout(new BorderLayout());
        this.setBackground(Color.BLACK);
        this.setBorder(new myLine());

        m_titleButtonBar = new TitleButtonBar(this, "seriesToolBarKeyImageWindow", seriesContainer.getOwner().getStudy());
        this.add(m_titleButtonBar, BorderLayout.NORTH);
        m_titleButtonBar.setSelected(true);
        TorvodorTransferable dndTransferable = new SeriesTransferable(this);
        m_seriesDragSource = new TorvodorDragSource(dndTransferable, m_titleButtonBar.getDragSource());
        m_seriesDropTarget = new SeriesDropTarget(this);
        this.add(m_titleButtonBar, BorderLayout.NORTH);

        m_layoutModel = m_keyImageManager.getKeyImageLayout();
        if( m_layoutModel == null)
            m_layoutModel = new LayoutModel(1,1);

        m_keyImageContainer = new KeyImageContainer(m_layoutModel, this);
        this.add(m_keyImageContainer, BorderLayout.CENTER);
        m_keyImageContainer.revalidate();
        m_keyImageContainer.repaint();
        this.revalidate();
        this.repaint();
        m_keyImageContainer.setBounds(m_keyImageContainer.getBounds());

        Study aStudy  = seriesContainer.getOwner().getStudy();

        m_titleBar = ClientDisplayUtils.getTextField(aStudy, "StudyDescription");
        updateWindowTitle();
        m_keyImageManager.addKeyImageChangeListener(this);
        getOwner().addListener(this);
    }

    public void setDICOMOverlayVisible(boolean value)
    {
        // Pushes the value to every cell only when it changes and the container exists. During
        // construction the container is still null, so the value is just stored, and the cells get
        // it on a later call.
        if(m_dicomOverlayState != value && m_keyImageContainer != null)
        {
            m_dicomOverlayState = value;
            //If the container exists, we need to set the DICOM overlay visibility of the windows
            SelectedPanel[] allWindows = m_keyImageContainer.getWindows();
            for(int i=0; i < allWindows.length; i++)
            {
                ((ImageWindow)allWindows[i]).setDICOMOverlayVisible(value);
                allWindows[i].repaint();
            }
        }
        m_dicomOverlayState = value;
    }


    public void updateWindowTitle()
    {
        ArrayList<String> strList = new ArrayList<String>();

		// The count comes from getNumKeyImages. KeyImageContainer.init asserts that this count
		// equals getTotalKeyImages.
		String keyImagecount = " (" + m_keyImageManager.getNumKeyImages() + ")";

        if( (this.getOwner().getOwner().isFloatableStudyWindow()) && !StringUtils.isNullOrEmpty(m_titleBar) ) {
            strList.add("Key Image Viewport: " + m_titleBar + keyImagecount );
		} else {
           	strList.add("Key Image Viewport" + keyImagecount);
		}

        // ArrayList.toString wraps the single entry in brackets. With three key images in a docked
        // window, for example, the title reads "[Key Image Viewport (3)]".
        getTitleButtonBar().setTitleText( strList.toString() );
    }

    public boolean isDICOMOverlayVisible()
    {
        return m_dicomOverlayState;
    }

    public OutputStream writeXML()
    {
        return null;
    }

    public void replaceWindow(InputStream xmlInputStream)
    {
    }

    public void purgeData()
    {

    }

	protected void finalize() throws Throwable
	{
		// dispose sets m_keyImageManager to null, so a non-null manager here means dispose was
		// never called.
		if( m_keyImageManager != null)
		{
			m_logger.warn("finalize: possible resource leaks");
			dispose();
		}
		super.finalize();
	}

	/**
	 * Releases drag and drop, the container and its cells, the title bar and the mouse mode set,
	 * in that order. It then unregisters the three listeners and finally runs the superclass
	 * cleanup. The manager must still be non-null when this starts, because it is dereferenced to
	 * remove the listener.
	 */
	public void dispose()
	{
		if( m_seriesDragSource != null)
		{
			m_seriesDragSource.freeInstance();
			m_seriesDragSource = null;
		}
		if( m_seriesDropTarget != null)
		{
			m_seriesDropTarget.dispose();
			m_seriesDropTarget=null;
		}

		if( m_keyImageContainer != null)
		{
			this.remove(m_keyImageContainer);
			m_keyImageContainer.removeAll();
			m_keyImageContainer.freeInstance();
			m_keyImageContainer = null;
		}
		if( m_titleButtonBar != null)
		{
			m_titleButtonBar.freeInstance();
			m_titleButtonBar = null;
		}
		if( m_mouseModeHandler != null)
		{
			m_mouseModeHandler.dispose();
			m_mouseModeHandler = null;
		}
		m_keyImageManager.removeKeyImageChangeListener(this);
		m_keyImageManager=null;
        getOwner().removeListener(this);
        getOwner().getOwner().getOwner().removeSeriesLayoutChangeListener(this);
        super.dispose();
	}

    public String toString()
    {
        return "";

    }


	/**
	 * Handle images scrolling through the window
	 */
	public class KeyImageContainer extends ImageWindowManager
	{
		private static final long serialVersionUID = 1L;
		KeyImageWindow[] m_keyImageWindows;
		/**
		 * Builds all cells right away from the outer window's current index and the given layout.
		 */
		KeyImageContainer(LayoutModel layoutModel, SeriesKeyImageWindow parent)
		{
			super(parent);
			this.setBorder(new myLine());
			init(layoutModel);
        }

		/**
		 * Refills the existing cells without rebuilding them. It clamps the index to the range 0
		 * to total-1, fills as many cells as images remain from that index, and empties the rest.
		 * Example: a 2x2 layout with 6 key images at index 4 shows images 4 and 5 in cells 0 and 1
		 * and clears cells 2 and 3.
		 */
		private void reloadImages()
		{
            int numViewportsPopulated = m_layoutModel.getNumCells();

            if (m_currentImageFrameIndex < 0)
                m_currentImageFrameIndex = 0;
            // With no key images this sets the index to -1. The branch below then treats the count
            // as zero, so every cell is cleared.
            if (m_currentImageFrameIndex >= m_keyImageManager.getTotalKeyImages())
                m_currentImageFrameIndex = m_keyImageManager.getTotalKeyImages() - 1;
            int totalPossibleKeyImagesToView = m_keyImageManager.getTotalKeyImages() - m_currentImageFrameIndex;
            if(numViewportsPopulated > totalPossibleKeyImagesToView)
                numViewportsPopulated = totalPossibleKeyImagesToView;
            KeyImageSetElement imageSetElement;

            if (m_keyImageManager.getTotalKeyImages() > 0)
            {
                for (int i = 0, imageIndex = m_currentImageFrameIndex; i < numViewportsPopulated; i++, imageIndex++)
                {
                    imageSetElement = m_keyImageManager.getKeyImageSetElement(imageIndex);
			        m_keyImageWindows[i].updateKeyImageWindow(imageSetElement,imageIndex,null  );
                }
            }
            else
            {
                //There are no images to be viewed, num viewports to populate = 0
                numViewportsPopulated = 0;
            }

            //Clear the key image windows that do not have images to display
            for (int i = numViewportsPopulated; i < m_layoutModel.getNumCells(); i++)
            {
                // Empty cells also drop their image model, so nothing left over from a previous
                // image stays attached.
                m_keyImageWindows[i].clearKeyImageWindow();
                m_keyImageWindows[i].setImageModel(null, 0, null, null);
            }
            updateWindowTitle();
		}

		/**
		 * Frees any cells from an earlier layout, then creates exactly getNumCells cells. Cells
		 * that have an image are loaded from the current index, and the rest are created empty.
		 * Example: a 3x1 layout with 2 key images at index 0 gives cells with images 0 and 1 and
		 * an empty third cell.
		 */
		private void init(LayoutModel layoutModel)
		{
            assert m_keyImageManager.getTotalKeyImages() == m_keyImageManager.getNumKeyImages();
            assert m_currentImageFrameIndex == 0 || m_currentImageFrameIndex < m_keyImageManager.getTotalKeyImages();

            int numViewports = layoutModel.getNumCells();
            // Limits the loaded cells to the images left from the current index. For example, with
            // 5 images at index 3 only 2 can be shown, whatever the cell count.
            int totalPossibleKeyImagesToView = m_keyImageManager.getTotalKeyImages() - m_currentImageFrameIndex;
            if(numViewports > totalPossibleKeyImagesToView)
                numViewports = totalPossibleKeyImagesToView;


            KeyImageSetElement imageSetElement;
            // The null checks allow both the first call, when the array does not exist yet, and
            // calls from setLayoutModel, which has already freed and nulled each entry.
            for (int i=0;m_keyImageWindows != null && i<m_keyImageWindows.length; i++)
			{
				if( m_keyImageWindows[i] != null)
				{
					m_logger.info("init(): diposing of keyImageWindow");
                    m_keyImageWindows[i].freeInstance();
					m_keyImageWindows[i] = null;
				}
			}

			m_keyImageWindows =  new KeyImageWindow[layoutModel.getNumCells()];

            //Load the visible key image windows
            for (int i = 0, imageIndex = m_currentImageFrameIndex; i < numViewports; i++, imageIndex++)
			{
                imageSetElement = m_keyImageManager.getKeyImageSetElement(imageIndex);
				m_keyImageWindows[i] = new KeyImageWindow(SeriesKeyImageWindow.this, this, imageSetElement, imageIndex);
			}

            //Load the hidden key image windows, we need to create these since only a subset of windows may be visble
            //But these cache windows still contain many of layout settings like mousemode, overlay/annotation visibility
            //etc.
            for (int i = numViewports; i < layoutModel.getNumCells(); i++)
            {
				// Empty cells are still created, so every grid position holds a KeyImageWindow
				// that later reloads can fill or clear.
				m_keyImageWindows[i] = new KeyImageWindow(SeriesKeyImageWindow.this, this, null, 0);
            }
            m_layoutModel = layoutModel;
            setLayoutModel(m_keyImageWindows, m_layoutModel, true);

		}


        /**
         * Saves the new layout in the manager so later windows can open with it. It then frees
         * every current cell and rebuilds through init, using the current index.
         */
        public synchronized void setLayoutModel(LayoutModel layoutModel)
        {
            m_layoutModel = layoutModel;
            m_keyImageManager.setKeyImageLayout(m_layoutModel);
            for(int i = 0; i < m_keyImageWindows.length; i++)
            {
                m_keyImageWindows[i].freeInstance();
                m_keyImageWindows[i] = null;
            }
            init(layoutModel);
        }

        /**
         * Reloads the laid-out windows and reports to the caller's callback once every populated
         * cell has finished loading. The count of images left is taken before the index is clamped
         * down. So an index past the end, for example 7 of 6 images, gives a negative count and
         * reaches the early return. That return still calls the callback with nulls.
         */
        public void reloadImages(final ImageWindow.ImageLoadComplete theImageLoadComplete)
        {
            if (m_currentImageFrameIndex < 0)
                m_currentImageFrameIndex = 0;
            int totalPossibleKeyImagesToView = m_keyImageManager.getTotalKeyImages() - m_currentImageFrameIndex;
            if (m_currentImageFrameIndex >= m_keyImageManager.getTotalKeyImages())
                m_currentImageFrameIndex = m_keyImageManager.getTotalKeyImages() - 1;

            SelectedPanel[] windows = getWindows();

            // Every early return reports completion, so a caller waiting on the callback is not
            // left pending.
            if(windows == null || totalPossibleKeyImagesToView <= 0 ||
                totalPossibleKeyImagesToView > m_keyImageManager.getTotalKeyImages())
            {
                if(theImageLoadComplete != null)
                    theImageLoadComplete.imageLoaded(null, null);
                return;
            }
            // Populates at most the number of laid-out windows, and at most the images remaining
            // from the current index.
            int numViewportsPopulated = windows.length;
            if(numViewportsPopulated > totalPossibleKeyImagesToView)
                numViewportsPopulated = totalPossibleKeyImagesToView;

            KeyImageSetElement imageSetElement;
            if (m_keyImageManager.getTotalKeyImages() > 0)
            {
                final int imageLoadRequestCount = numViewportsPopulated;
                m_logger.debug("Loaded Image : m_currentImageFrameIndex: " + m_currentImageFrameIndex
                        + ",  numViewportsPopulated: " + numViewportsPopulated + ", Load request count  " +
                        imageLoadRequestCount);
                // Wraps the caller's callback in a counter set to the number of populated cells.
                // Each finished load decrements it under the wrapper's lock, and the caller is
                // notified when it reaches zero. For example, three populated cells produce a
                // single notification, after the third load.
                ImageWindow.ImageLoadComplete imageLoadComplete = new ImageWindow.ImageLoadComplete()
                {
                    int loadRequestCount = imageLoadRequestCount;
                    public void imageLoaded(Image theImage, ImageFrame theImageFrame)
                    {
                        synchronized(this)
                        {
                            loadRequestCount--;
                            m_logger.debug("Current load request count  " + loadRequestCount);
                            if(loadRequestCount <= 0 && theImageLoadComplete != null)
                                theImageLoadComplete.imageLoaded(theImage,theImageFrame);
                        }
                    }
                };

                //Load the key image windows that are visible as per the layout
                for (int i = 0, imageIndex = m_currentImageFrameIndex; i < numViewportsPopulated; i++, imageIndex++)
                {

                    imageSetElement = m_keyImageManager.getKeyImageSetElement(imageIndex);
                    ((KeyImageWindow)windows[i]).updateKeyImageWindow(imageSetElement,imageIndex,imageLoadComplete);
                }
            }
            else
            {
                m_logger.debug("No viewports to populate");
                //There are no images to be viewed, num viewports to populate = 0
                numViewportsPopulated = 0;
            }
            //Clear the key image windows that do not have images to display
            for (int i = numViewportsPopulated; i < windows.length; i++)
                ((KeyImageWindow)windows[i]).clearKeyImageWindow();
            // The title is refreshed on every path that reaches here, so its count reflects the
            // manager after each reload.
            updateWindowTitle();
            if(m_keyImageManager.getTotalKeyImages() <= 0 && theImageLoadComplete!=null)
                theImageLoadComplete.imageLoaded(null, null);
        }

		protected void finalize() throws Throwable
		{
			// Inner dispose sets m_keyImageWindows to null, so a remaining array means the
			// container was never disposed.
			if( m_keyImageWindows != null)
			{
				m_logger.warn("finalize: possible resource leaks");
				dispose();
			}
			super.finalize();
		}
		protected void dispose()
		{
			// Frees cells that are not laid out here, and leaves the laid-out ones to
			// super.dispose.
			if( m_keyImageWindows != null)
			{
				// The windows laid out in the container are freed by super.dispose: each once.
				List<?> aLaidOut = getWindows() == null ? Collections.emptyList() : Arrays.asList(getWindows());
				for( KeyImageWindow window : m_keyImageWindows) {
                    if (!aLaidOut.contains(window))
                        window.freeInstance();
                }
				m_keyImageWindows = null;
			}
			super.dispose();
		}
	}

    /**
     * Get the current image index.
     *
     * @return The current image number.
     */
    synchronized
    public int getCurrentImageFrameIndex()
    {
        return m_currentImageFrameIndex;
    }

    /**
     * Moves to a new first image and refills the cells with the private reload, which has no
     * callback. The call does nothing when the index is unchanged and forceReloadImages is false,
     * or when any cell is still loading, and it leaves the index as it was. A call from outside
     * the event thread is logged with a stack trace but still runs.
     */
    private synchronized void changeImageFrameIndexBlock(int requestedImageFrame,boolean forceReloadImages)
        {

        if( ! SwingInvoker.isEventDispatchThread())
        {
            m_logger.warn("changeImageNumber called from non AWT Event Thread");
            Thread.dumpStack();
        }

        // The reload goes ahead when forced or when the requested index differs from the current
        // one. For example, requesting 0 while at 0 returns here unless forced.
        if(!(forceReloadImages || (requestedImageFrame-getCurrentImageFrameIndex())!=0))
                return;

        SelectedPanel[] imageWindows = m_keyImageContainer.getWindows();

        // if any windows in the viewer are in a loading state, then don't load a new image
        for( int i=0; i<imageWindows.length; i++)
        {
            boolean isLoading = ((ImageWindow)imageWindows[i]).isImageLoadInProgress();
            if(isLoading )
                return;
        }

        m_currentImageFrameIndex = requestedImageFrame;
        m_keyImageContainer.reloadImages();
    }

    /**
     * Public form used by callers that need a load callback. It always reloads, with no
     * unchanged-index check, but returns without touching the callback if any cell is loading. It
     * records whether the change happened in 1x1 mode, which layoutChanged reads later.
     */
    synchronized
    public void changeImageFrameIndexBlock(int requestedImageFrame, ImageWindow.ImageLoadComplete theImageLoadComplete)
    {
        if( ! SwingInvoker.isEventDispatchThread())
        {
            m_logger.warn("changeImageNumber called from non AWT Event Thread");
            Thread.dumpStack();

        }
        SelectedPanel[] imageWindows = m_keyImageContainer.getWindows();
        for( int i=0; i<imageWindows.length; i++)
        {
            boolean isLoading = ((ImageWindow)imageWindows[i]).isImageLoadInProgress();
            if(isLoading )
                return;
        }
        m_currentImageFrameIndex = requestedImageFrame;
        m_keyImageContainer.reloadImages(theImageLoadComplete);
        // When the grid later leaves 1x1 mode, layoutChanged reads this flag and restarts from
        // image 0.
        m_imageFrameChangedIn1x1LayoutMode = m_keyImageContainer.isIn1x1LayoutMode();
    }


    /**
	 * Apply to image windows
	 * @param theStartingWindowIndex
	 * @param theEndingWindowIndex
	 * @param theProcessor
	 * @return Index of first image window not processed.
	 */
	protected int applyToImageWindows(int theStartingWindowIndex, int theEndingWindowIndex, ImageWindowProcessor theProcessor)
	{
		// With no container, nothing is processed and the starting index is returned unchanged.
		SelectedPanel[] aWindowList = m_keyImageContainer == null ? null : m_keyImageContainer.getWindows();
		if (aWindowList == null)
		{
			return theStartingWindowIndex;
		}
		// Clamps the end to the number of laid-out windows. For example, a request for 0 to 10
		// over 4 windows covers indexes 0 to 3.
		if (theEndingWindowIndex > aWindowList.length)
		{
			theEndingWindowIndex = aWindowList.length;
		}
		int aWindowIndex = 0;
		for (aWindowIndex = theStartingWindowIndex; aWindowIndex < theEndingWindowIndex; aWindowIndex++)
		{
			// Stops at the first window whose processor returns false and returns that window's
			// index. If every window returns true, the clamped end is returned, for example 4.
			if(theProcessor.applyTo((ImageWindow) aWindowList[aWindowIndex], aWindowIndex) == false)
			{
				break;
			}
		}
		return aWindowIndex;
	}

	protected int getImageWindowCount()
	{
		// Returns 0 when there is no container, which happens after dispose.
		return m_keyImageContainer == null ? 0 : m_keyImageContainer.getWindows().length;
	}

	/**
	 * Set from outside through setSelectedImageWindow. Nothing in this class updates it.
	 */
	private ImageWindow m_selectedImageWindow;

	public void setSelectedImageWindow(ImageWindow selectedWindow)
	{
		m_selectedImageWindow = selectedWindow;
	}

	public ImageWindow getFirstImageWindow()
	{
		if (m_keyImageContainer != null)
		{
			SelectedPanel[] aWindowList = m_keyImageContainer.getWindows();
			// Assumes the container lays out at least one window. An empty array would throw here.
			return (ImageWindow) aWindowList[0];
		}
		return null;
	}

	protected ImageWindow getSelectedImageWindow()
	{
		return m_selectedImageWindow;
	}

	public void setHeavyWeightComponentsVisible(boolean isVisible)
	{
		if(m_keyImageContainer != null)
			m_keyImageContainer.setHeavyWeightComponentsVisible(isVisible);
	}

	public ImageWindowManager getImageWindowManager()
	{
		return m_keyImageContainer;
	}

	/**
	 * Applies the setting to each laid-out cell and forces a repaint. Unlike the DICOM overlay,
	 * the value is not stored on this window.
	 */
	public void setAnnotationVisible(boolean isVisible)
	{
		if(m_keyImageContainer != null)
		{
			//If the container exists, we need to set the annotation visibility of the windows
			SelectedPanel[] allWindows = m_keyImageContainer.getWindows();
			for(int i=0; i < allWindows.length; i++)
			{
				((ImageWindow)allWindows[i]).setAnnotationVisible(isVisible);
                ((ImageWindow)allWindows[i]).forceRepaint();
			}
		}
	}

	public boolean isInMarkerMode()
	{
		return false;
	}

    /**
     * Same per-cell pattern as setAnnotationVisible, applied to ultrasound region visibility.
     */
    public void setUSRegionsVisible(boolean isVisible)
    {
        if(m_keyImageContainer != null)
        {
            //If the container exists, we need to set the US region visibility of the windows
            SelectedPanel[] allWindows = m_keyImageContainer.getWindows();
            for(int i=0; i < allWindows.length; i++)
            {
                ((ImageWindow)allWindows[i]).setUSRegionsVisible(isVisible);
                ((ImageWindow)allWindows[i]).forceRepaint();
            }
        }
    }

	/**
	 * Asks each laid-out cell to refresh its CAD markings, then forces a repaint so the change
	 * shows at once.
	 */
	public void updateCADMarkings()
	{
		if(m_keyImageContainer != null)
		{
			//If the container exists, we need to update the CAD markings of the windows
			SelectedPanel[] allWindows = m_keyImageContainer.getWindows();
			for(int i=0; i < allWindows.length; i++)
			{
				((ImageWindow)allWindows[i]).updateCADMarkings();
                ((ImageWindow)allWindows[i]).forceRepaint();
			}
		}
	}

	/**
	 * Serializable snapshot of a key image window: grid rows and columns, the first image's index
	 * and the DICOM overlay state. It does not refer to a hanging protocol or an image set.
	 */
	public static class SeriesKeyImageWindowBlob extends AbstractSeriesWindowBlob
	{
		public final static String SERIES_KEY_IMAGE_WINDOW_BLOB_NODE_NAME = "SeriesKeyImageWindowBlob";

		private boolean itsDICOMOverlayState;
		private int itsCurrentImageFrameIndex;

		private int itsRow, itsColumn;

		/**
		 * key image window attribute tags
		 */
		private static String ROW_TAG = "Rows";
		private static String COLUMN_TAG = "Columns";
		private static String CURRENTIMAGEFRAMEINDEX_TAG = "CurrentImageFrameIndex";
		private static String DICOMOVERLAYSTATE_TAG = "DICOMOverlayState";



		/**
		 * Built from hanging protocol settings. Only the layout and overlay state come from them,
		 * so the index keeps its default of 0.
		 */
		public SeriesKeyImageWindowBlob(SeriesSettings theSeriesSettings)
		{
			itsDICOMOverlayState = theSeriesSettings.isDICOMOverlayVisibility();

			itsRow = theSeriesSettings.getRowsImageLayout();
			itsColumn = theSeriesSettings.getColsImageLayout();
		}


		/**
		 * Copies the live window's state. If the window has no layout model, rows and columns stay
		 * 0.
		 */
		public SeriesKeyImageWindowBlob(SeriesKeyImageWindow theSeriesKeyImageWindow)
		{
			itsDICOMOverlayState = theSeriesKeyImageWindow.isDICOMOverlayVisible();
			itsCurrentImageFrameIndex = theSeriesKeyImageWindow.getCurrentImageFrameIndex();
			LayoutModel aLayoutModel = theSeriesKeyImageWindow.getLayoutModel();
			if (aLayoutModel != null)
			{
				itsRow = aLayoutModel.getRows();
				itsColumn = aLayoutModel.getCols();
			}
		}


		public SeriesKeyImageWindowBlob(Node theXmlNode)
		{
			readXML(theXmlNode);
		}

		public void readXML(Node theXmlNode)
		{
			// Each value is read by its tag name, using the same tag constants that writeXML
			// writes.
			itsRow = XMLUtility.getInteger(theXmlNode, ROW_TAG);
			itsColumn = XMLUtility.getInteger(theXmlNode, COLUMN_TAG);
			itsCurrentImageFrameIndex = XMLUtility.getInteger(theXmlNode, CURRENTIMAGEFRAMEINDEX_TAG);
			itsDICOMOverlayState = XMLUtility.getBoolean(theXmlNode, DICOMOVERLAYSTATE_TAG);
		}

		/**
		 * Writes rows, columns, index and overlay state as child elements inside a node named by
		 * getNodeName. The series info argument is not used.
		 */
		public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo)
		{
			thePrintStream.println(XMLUtility.startTag(getNodeName()));
			thePrintStream.printElement(ROW_TAG, itsRow);
			thePrintStream.printElement(COLUMN_TAG, itsColumn);
			thePrintStream.printElement(CURRENTIMAGEFRAMEINDEX_TAG, itsCurrentImageFrameIndex);
			thePrintStream.printElement(DICOMOVERLAYSTATE_TAG, itsDICOMOverlayState);
			thePrintStream.println(XMLUtility.endTag(getNodeName()));
		}

		public void writeXML(XMLPrintStream thePrintStream)
		{
			writeXML(thePrintStream, null);
		}

		public String getNodeName()
		{
			return SERIES_KEY_IMAGE_WINDOW_BLOB_NODE_NAME;
		}

		public boolean isDICOMOverlayState()
		{
			return itsDICOMOverlayState;
		}

		public int getCurrentImageFrameIndex()
		{
			return itsCurrentImageFrameIndex;
		}

		public int getRow()
		{
			return itsRow;
		}

		public int getColumn()
		{
			return itsColumn;
		}

		public SeriesSettings getHangingProtocolSettings()
		{
			return null;
		}

		public int getImageSetID()
		{
			return -1;
		}

		public String getImageSetSOPInstanceUID()
		{
			return null;
		}
	}


	public void presentationStateChanged(String thePSChangedBy)
	{
		if (m_keyImageContainer != null)
		{
			m_keyImageContainer.presentationStateChanged(thePSChangedBy);
		}
	}

        /**
         * Splits the window's size evenly across the grid using integer division. For example,
         * 801x600 in a 2x2 layout gives 400x300. Rows and columns must be nonzero.
         */
        public Dimension getComputedImageWindowSize()
    {
        Dimension aSize = getSize();

        LayoutModel aLayoutModel = getLayoutModel();
        int aCols = aLayoutModel.getCols();
        int aRows = aLayoutModel.getRows();
        int aWidth = aSize.width / aCols;
        int aHeight = aSize.height / aRows;
        return new Dimension(aWidth, aHeight);
    }

	/**
	 * Reacts only while visible. A selection change redraws cross reference lines for the new
	 * selection. A frame change in another window redraws them for the source's selected series
	 * window.
	 */
	public void handleEvent(SeriesWindowEvent theEvent) {
        if(isVisible())
        {
            if(theEvent instanceof SelectionChangedSeriesWindowEvent)
		    {
                if(isVisible())
                {
                    boolean updateXRefLine = true;
                    SelectionChangedSeriesWindowEvent anEvent = (SelectionChangedSeriesWindowEvent)theEvent;
                    // Hover-driven selection changes are skipped unless cross reference updates on
                    // mouse-over are turned on.
                    if (!getMouseOverXRefUpdate() && anEvent.isMouseHoverSouceEventType())
                    {
                        updateXRefLine = false;
                    }
                    if(updateXRefLine)
                        updateCrossReferenceLines(((SelectionChangedSeriesWindowEvent) theEvent).getNewSelection());
                }
		    }
            else if(theEvent instanceof ImageFrameChangedSeriesWindowEvent)
            {
                if (getOwner() == null)
                    m_logger.warn("handleEvent: SeriesKeyImageWindow's owner is null, so cross reference lines will not be updated");
                else if (getOwner().getOwner() == null)
                    m_logger.warn("handleEvent: SeriesKeyImageWindow's owner's owner is null, so cross reference lines will not be updated");
                else if(getOwner().getSelectedSeriesWindow() != this && getOwner().getOwner().isCrossReferenceLinesVisible())
                {
                    super.updateCrossReferenceLines(theEvent.getSource().getOwner().getSelectedSeriesWindow());
                }
            }
        }
	}

    /**
     * Any change in the key image set refills the existing cells from the current index, and the
     * private reload clamps that index into the new range.
     */
    public void keyImageChanged(KeyImageManager.KeyImageChangeEvent theKeyImageChangeEvent)
    {
        m_keyImageContainer.reloadImages();
    }

    /**
     * When the grid switches from 1x1 to a multi-cell layout after the image was changed in 1x1
     * mode, the window forces a return to image 0 and clears the flag, so this runs once per such
     * switch.
     */
    public void layoutChanged(LayoutModel newLayout)
    {
        if(!m_keyImageContainer.isIn1x1LayoutMode() && m_imageFrameChangedIn1x1LayoutMode)
        {
            changeImageFrameIndexBlock(0,true);
            m_imageFrameChangedIn1x1LayoutMode = false;
        }
    }
    /* ****************************** static data **************************/

	private static final Logger m_logger = Logger.getLogger(SeriesKeyImageWindow.class);
	private static final long serialVersionUID = 1L;

	/* ******************************* Data Members *****************************/
    private SeriesDropTarget m_seriesDropTarget;
	private TorvodorDragSource m_seriesDragSource;
	private KeyImageManager m_keyImageManager;
	private String m_titleBar = "undefined key image title bar";
	private TitleButtonBar m_titleButtonBar;
	private LayoutModel m_layoutModel = new LayoutModel(1,1);
	private boolean m_dicomOverlayState;
	private MouseModeSet m_mouseModeHandler = null;
	private KeyImageContainer m_keyImageContainer = null;
	/**
	 * Index of the key image shown in the first cell. The other cells show the images that follow
	 * it. KeyImageContainer reads and clamps it directly.
	 */
	private int m_currentImageFrameIndex = 0;
    /**
     * Set by the public changeImageFrameIndexBlock and cleared by layoutChanged after it resets to
     * image 0.
     */
    private boolean m_imageFrameChangedIn1x1LayoutMode;
}
