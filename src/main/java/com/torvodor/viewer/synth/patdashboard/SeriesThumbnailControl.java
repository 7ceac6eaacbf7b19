package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.series.DisplayFloatingMultiMprWindow;
import com.torvodor.viewer.command.series.DisplaySingle3dWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.ui.QCReasonDialog;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class represents a basic component which displays a thumbnail of a series
 * of images.  Once shown this control handles the updating for the thumbnail.
 *
 */
public class SeriesThumbnailControl extends ReferenceCountedJPanel implements ThumbnailManager.ThumbnailChangeListener
{
  private static final boolean USE_EVENT_THREAD_TO_GENERATE_THUMBNAILS = true;
  
  /**
   * The key is the class name with "PreviewWindow.Bounds" appended directly, with no separator.
   * Changing it loses every user's saved preview bounds.
   */
  private static final String PREVIEW_WINDOW_BOUNDS = SeriesThumbnailControl.class.getName()+"PreviewWindow.Bounds";

  private static final long serialVersionUID = 1L;
  // logger for this application
  private static final Logger itsLogger = Logger.getLogger(SeriesThumbnailControl.class);
  
  /** The largest thumbnail size permitted */
  public static final int THUMBNAIL_SIZE_MAX = 192;
  
  /** The initial size of the thumbnail. By default its set to 64x64. */
  protected int itsThumbnailSize = 64;

  /** The current thumbnail dimensions, always a square */
  private Dimension itsThumbnailDimension;
  
  /** The series of images to be viewed. The first image is diplayed. */
  protected ReadOnlyImageSet itsImageSet;
  
  /** The pane for the series name and double click listener */
  protected SeriesTitlePanel itsSeriesTitlePane = null;
  
  /** The panel for the thumbnail image itself */
  protected ImageDisplayControl itsImageDisplayControl;
  
  /** The parent that contains this thumbnail component */
  protected StudyPanel itsParentStudyPanel;

  /** Right Click thumbnail listener for the thumbnail popup menu. */
  protected RightClickThumbnailListener itsRightClickThumbnailListener;

  /** Mouse Selection Listener for series selection */
  protected MouseSelectionListener itsMouseSelectionListener = null;
  
  /** Drag and Drop Listener */
  protected TorvodorDragSource itsSeriesThumbnailDragSource;

  /** Thumbnail Manager used for this thumbnail */
  private ThumbnailManager itsThumbnailManager;
  
  /** The listener that handles the thumbnail size change events */
  private ActionListener itsThumbnailActionLister;
  
  /** Should the image number be rendered on the thumbnail image */
  private boolean isImageCountToBeRendered;
  
  /** Should the view code (A - Axial, C - Coronal, S - Sagittal) be rendered on the thumbnail image */
  private boolean isViewCodeToBeRendered;
  
  /** The view type of the image */
  private String itsViewType;
  
  /** True to draw
   * the thumbnail images with the rounded corners, false otherwise */
  private boolean itsRoundCorner = false;
  
  /** Number of threads used for thumbnail update tasks */
  private static final int NUM_UPDATER_THREADS = 2;
  
  /** Used to number the threads in the pool */
  private static int itsUpdaterThreadCount = 0;
  
  /** Thread factory used by itsUpdaterThreadPool to create threads */
  private static final ThreadFactory itsUpdaterThreadFactory = new ThreadFactory()
  {
    @Override
    public Thread newThread(final Runnable theRunnable) 
    {
      int aThreadNumber = 0;
      // The factory is shared by the static pool, so the counter is read and incremented under the
      // class lock. This gives thread names ThumbnailUpdater-0, ThumbnailUpdater-1 and so on.
      synchronized (SeriesThumbnailControl.class)
      {
        // itsUpdaterThreadCount is getting incremented in a thread-safe manner
        aThreadNumber = itsUpdaterThreadCount++;
      }
      
      final Thread aNewThread = Executors.defaultThreadFactory().newThread(theRunnable);
      aNewThread.setName("ThumbnailUpdater-" + aThreadNumber);
      // Daemon threads do not keep the JVM alive when the application exits.
      aNewThread.setDaemon(true);
      
      return aNewThread;
    }
  };
  
  // Fixed-size thread pool for thumbnail update tasks
  private static final ExecutorService itsUpdaterThreadPool = Executors.newFixedThreadPool
          (NUM_UPDATER_THREADS, itsUpdaterThreadFactory);
  
  /**
   * Create a basic thumbnail available for viewing.
   * The title is shown if isTitleRequired is true and the user may see the series info.
   * @param theImageSet
   * @param theParentStudyControl
   * @param theThumbnailSize width of square thumbnail image in pixels
   * @param theThumbnailActionLister
   * @param isTitleRequired
   * @param isImageCountRequired
   * @param isViewCodeRequired
   */
  public SeriesThumbnailControl(final ReadOnlyImageSet theImageSet, final StudyPanel 
          theParentStudyControl, final int theThumbnailSize, final ActionListener theThumbnailActionLister, 
          boolean isTitleRequired, final boolean isImageCountRequired, final boolean isViewCodeRequired)
  {
    //initialize form fields with each series that will be displayed in this thumb nail control
    itsImageSet = theImageSet;
    itsParentStudyPanel = theParentStudyControl;
    itsThumbnailSize = theThumbnailSize;
    itsThumbnailDimension = new Dimension(itsThumbnailSize, itsThumbnailSize);
    // theParentStudyControl must not be null; its study manager supplies the thumbnail manager.
    itsThumbnailManager = theParentStudyControl.getStudyManager().getThumbnailManager();
    itsThumbnailActionLister = theThumbnailActionLister;
    this.isImageCountToBeRendered = isImageCountRequired;
    this.isViewCodeToBeRendered = isViewCodeRequired;
    
    setLayout(new BorderLayout());
    
    // Thumbnail title will not be initialized if the user has the privilege to hide patient/study/series info.
    if (!PreferenceManager.getInstance().hasPrivilege("vw.hidepatientstudyseriesinfo"))
    {
      // allow the name of the series to be shown
      if (isTitleRequired)
      {
        itsSeriesTitlePane = new SeriesTitlePanel(theImageSet, this, itsRoundCorner);
        add(itsSeriesTitlePane, BorderLayout.NORTH);
      }
    }
    else
    {
      isTitleRequired = false;
    }
    
    //the main panel for the thumbnail
    itsImageDisplayControl = new ImageDisplayControl(this, itsRoundCorner);
    itsImageDisplayControl.setPreferredSize(new Dimension(itsThumbnailSize,itsThumbnailSize));
    setThumbnailToolTipText();
    add(itsImageDisplayControl, BorderLayout.CENTER);
   
    // The listener is registered before the first request so that a thumbnail finished right after
    // requestThumbnailImage is not missed.
    itsThumbnailManager.addThumbnailChangeListener(this);
    loadThumbnailImage();
    setOpaque(false);
    initListeners();
  }
  
  /**
   * Create a basic thumbnail available for viewing, with title and image count shown.
   * @param theImageSet
   * @param theParentStudyControl
   * @param theThumbnailSize width of square thumbnail image in pixels
   * @param theThumbnailActionLister
   */
  public SeriesThumbnailControl(final ReadOnlyImageSet theImageSet, final StudyPanel 
          theParentStudyControl, final int theThumbnailSize, final ActionListener theThumbnailActionLister)
  {
    this(theImageSet, theParentStudyControl, theThumbnailSize, theThumbnailActionLister, true, true, false);
  }
  
  /**
   * Returns the dimensions of the thumbnail image being displayed.
   * 
   * @return the dimensions of the thumbnail image being displayed
   */
  public Dimension getThumbnailDimension()
  {
    // A new Dimension is created on each resize rather than changing this one. A caller holding
    // the old object keeps seeing the old size.
    return itsThumbnailDimension;
  }
  
  /**
   * Requests the thumbnail image; if no request was issued, the image is updated right away.
   */
  protected synchronized void loadThumbnailImage()
  {
    // A null image set requests and draws nothing.
    if (itsImageSet != null)
    {
      // When a request is issued, the finished thumbnail comes back through thumbnailChanged. When
      // none is issued, the background loader is told about the source image and the thumbnail is
      // drawn now.
      boolean isRequested = itsThumbnailManager.requestThumbnailImage(itsImageSet);
      if (!isRequested)
      {
        final Image anOriginalImageForThumbnailCreation = ThumbnailManager.getOriginalImageForThumbnailCreation(itsImageSet);
        if (anOriginalImageForThumbnailCreation != null)
        {
          itsParentStudyPanel.getStudyManager().getImageLoadHandler().
          getBackgroundImageLoaderWrapper().
          thumbnailHasBeenRequested(anOriginalImageForThumbnailCreation);
        }
        updateImage();
      }
    }
  }

  /** Returns whether the thumbnail has been painted */
  public boolean isThumbnailDisplayed()
  {
    return itsImageDisplayControl!=null && itsImageDisplayControl.isThumbnailPainted();
  }
  
  /**
   * Change the size of the thumbnail
   * @param theNewThumbnailSize width of new square thumbnail image
   */
  public void changeThumbnailSize(final int theNewThumbnailSize)
  {
    //already the same size, do nothing.
    if (itsThumbnailSize == theNewThumbnailSize)
      return;
    
    itsThumbnailSize = theNewThumbnailSize;
    itsThumbnailDimension = new Dimension(itsThumbnailSize, itsThumbnailSize);
    //display the series name size for the given thumbnail size
    if (itsSeriesTitlePane != null)
    {
      itsSeriesTitlePane.changeThumbnailSize(theNewThumbnailSize);
      itsSeriesTitlePane.setPreferredSize(new Dimension(itsThumbnailSize, itsSeriesTitlePane.itsTotalHeight));
    }
    // set the preferred size for the main panel for the given thumbnail size
    itsImageDisplayControl.setPreferredSize(new Dimension(itsThumbnailSize,itsThumbnailSize));
    doLayout();
    
    // A new size needs a thumbnail rendered at that size, so the image is requested again.
    loadThumbnailImage();
    //if the thumbnail is not visible, make it visible and store the preference
    if(!itsImageDisplayControl.isVisible())
    {
      itsImageDisplayControl.setVisible(true);
      PreferenceManager.getInstance().setPreference("showThumbnails", true);
    }
    revalidate();
  }

  /**
   * Set the thumbnail image to be visible or not visible
   *
   * @param theState Flag to make thumbnail visible or not visible
   */
  public void setThumbnailImageVisible(final boolean theState)
  {
    // The image panel is added to or removed from the layout, not just hidden, so a hidden
    // thumbnail takes no space.
    if (theState)
      add(itsImageDisplayControl, BorderLayout.CENTER);
    else
      remove(itsImageDisplayControl);

    doLayout();

    itsImageDisplayControl.setVisible(theState);
  }
  
  /**
   * Convenience method to add the listeners for the series.
   */
  protected void initListeners()
  {
    //show popup menu on right mouse click on thumbnail image
    itsRightClickThumbnailListener = new RightClickThumbnailListener(this, itsImageSet);
    addMouseListener(itsRightClickThumbnailListener);
    
    //Selection on SeriesThumbnail
    itsMouseSelectionListener = new MouseSelectionListener(itsImageSet);
    addMouseMotionListener(itsMouseSelectionListener);
    addMouseListener(itsMouseSelectionListener);
    
    //Drag and Drop on SeriesThumbnail
    itsSeriesThumbnailDragSource = new TorvodorDragSource(new SeriesTransferable(itsImageSet), this);
  }
  
  /**
   * Checks to see if the series is being viewed
   * @return true if the series is being viewed, false otherwise.
   */
  public boolean isSeriesViewed()
  {
    final SelectedPanel[] stuWindows = itsParentStudyPanel.
    getStudyWindowManager().getWindows();
    if(stuWindows != null && itsImageSet != null)
    {
      try
      {
        // Only StudyWindow children and their Series2DWindow series windows are examined. Other
        // window types never count as viewing the series.
        for(int i = 0; i < stuWindows.length; i++)
        {
          if(stuWindows[i] instanceof StudyWindow)
          {
            StudyWindow stuWindow = (StudyWindow) stuWindows[i];
            SeriesWindowManager serMgr = stuWindow.getSeriesWindowManager();
            SelectedPanel[] serWindows = serMgr.getWindows();
            for(int j = 0; j < serWindows.length; j++)
            {
              if(serWindows[j] instanceof Series2DWindow)
              {
                final ReadOnlyImageSet imageSet = ((Series2DWindow)serWindows[j]).getImageSet();
                if (imageSet!=null && imageSet.equals(itsImageSet))
                  return true;
              }
            }
          }
        }
      }
      catch(Exception e)
      {
        // Any failure during the scan is logged and reported as not viewed.
        itsLogger.error("Error checking if series is viewed");
      }
    }

    return false;
    
  }
  /**
   * Retrieves to number of images in this series.
   * @return an integer for the number of images, 0 if there are no images.
   */
  public int getImageFrameCount()
  {
    if (itsImageSet!=null)
      return itsImageSet.getImageFrameCount();
    return 0;
  }
  
  /**
   * Returns the current size of the square thumbnail image.
   */
  public int getThumbnailSize()
  {
    return itsThumbnailSize;
  }
  
  
  /**
   * Finalization method to be a last resort to dispose resources of the thumbnail.
   */
  protected void finalize() throws Throwable
  {
    // dispose sets itsImageSet to null, so a non-null set here means dispose was never called.
    if (itsImageSet != null)
    {
      itsLogger.info("warning: SeriesThumbnail dispose() not called; possible memory leak");
      dispose();
    }
    super.finalize();
  }

  /**
   * Try to clean-up references and remove listeners - for memory management.
   */
  protected synchronized void dispose()
  {
    // After dispose the thumbnail manager and image set are null. The control stops receiving
    // thumbnail changes and updateImage draws nothing.
    removeAll();
    
    removeMouseListener(itsMouseSelectionListener);
    removeMouseMotionListener(itsMouseSelectionListener);
    removeMouseListener(itsRightClickThumbnailListener);

    itsMouseSelectionListener.dispose();
    itsMouseSelectionListener = null;

    itsThumbnailManager.removeThumbnailChangeListener(this);
    itsThumbnailManager = null;
    
    if (itsSeriesThumbnailDragSource != null)
    {
      itsSeriesThumbnailDragSource.freeInstance();
      itsSeriesThumbnailDragSource = null;
    }

    if (itsImageDisplayControl != null)
    {
      itsImageDisplayControl.dispose();
      itsImageDisplayControl = null;
    }
    if (itsSeriesTitlePane != null)
    {
      itsSeriesTitlePane.dispose();
      itsSeriesTitlePane = null;
    }
    
    itsImageDisplayControl = null;
    itsParentStudyPanel = null;
    // Clearing itsImageSet marks the control as disposed for finalize.
    itsImageSet = null;
  }
  
  
  /**
   * Remove the listeners that were added for the thumbnail.
   */
  protected void remove()
  {
    // Unlike dispose, this keeps itsImageSet, itsThumbnailManager and the mouse listeners. Because
    // itsImageSet stays non-null, finalize still calls dispose later.
    itsMouseSelectionListener.dispose();
    itsThumbnailManager.removeThumbnailChangeListener(this);
    if (itsSeriesThumbnailDragSource != null)
    {
      itsSeriesThumbnailDragSource.freeInstance();
      itsSeriesThumbnailDragSource = null;
    }
    
    if (itsImageDisplayControl != null)
    {
      itsImageDisplayControl.dispose();
      itsImageDisplayControl = null;
    }
    
    if (itsSeriesTitlePane != null)
    {
      itsSeriesTitlePane.dispose();
      itsSeriesTitlePane = null;
    }
    
    itsParentStudyPanel = null;
  }
  
  /**
   * Mouse Selection Listener on Series Thumbnail Image.
   *
   */
  class MouseSelectionListener extends MouseAdapter implements MouseMotionListener
  {
    protected ReadOnlyImageSet m_imageSet;
    protected boolean m_dragged = false;
    
    protected void dispose()
    {
      m_imageSet = null;
    }
    
    MouseSelectionListener(final ReadOnlyImageSet imageSet)
    {
      m_imageSet = imageSet;
    }
    public void mousePressed(final MouseEvent mouseEvent)
    {
      // m_dragged is true only between a drag and the following press or release.
      m_dragged = false;
    }
    public void mouseReleased(final MouseEvent mouseEvent)
    {
      m_dragged = false;
    }
    public void mouseMoved(final MouseEvent mouseEvent)
    {
    }
    public void mouseDragged(final MouseEvent mouseEvent)
    {
      m_dragged = true;
    }
  }

  /**
   * Mouse listener that opens the series in a separate window on double click
   * and shows the thumbnail popup menu on right click.
   */
  class RightClickThumbnailListener extends MouseAdapter
  {
    private Component m_parent;
    private ReadOnlyImageSet m_imageSet;

    /**
     * Simple constructor for the right click panel listener
     */
    RightClickThumbnailListener(final Component parent, final ReadOnlyImageSet imageSet)
    {
      m_imageSet = imageSet;
      m_parent = parent;
    }
    
    /**
     * Open in separate Window
     * @param mouseEvent the triggering mouse event
     */
    private void openInSeparatedWindow(final MouseEvent mouseEvent)
    {
      Point thePoint = new Point(mouseEvent.getPoint());

      SwingUtilities.convertPointToScreen(thePoint, m_parent);
      final Study aStudy = m_imageSet.getStudy();
      
      // This code must be executed before the StudyWindow constructor is called in createFloatableStudyWindow()
      // The clearFPSData() should reset the AutomationHelperUtils metrics initialization flag
      if (ViewerApplication.isArgumentPresent("automationMode"))
      {
        PerformanceMetrics.getInstance().clearFPSData(aStudy.getStudyInstanceUID());
      }
      
      StudyWindow selectedPanel =  itsParentStudyPanel.getStudyWindowManager().createFloatableStudyWindow(m_imageSet); 
      Dimension aScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
      boolean reuseSeriesWindow = true;
 
      // Shift-click asks for a new window instead of reusing the existing series window.
      if ((mouseEvent.getModifiers() & InputEvent.SHIFT_MASK) != 0)
      {
        reuseSeriesWindow = false;
      }
      
      SeparateContainerWindow container;
      // In the main viewer the series opens in a screen-sized window at the origin. Elsewhere it
      // opens in a PreviewWindow that remembers its bounds between openings.
      if (itsParentStudyPanel.getContainerType()==StudyPanel.ContainerType.MAIN_VIEWER)
      {
        container = new SeparateContainerWindow(selectedPanel, aScreenSize,
            new Point(0, 0), false, true, "", "separateSeriesWindow"); 
      }
      else
      {
        final Rectangle savedBounds = getSavedWindowBounds();
        int[] aImageDim = new int[2];
        
        // Saved bounds override both the size and the click position.
        if(savedBounds != null)
        {
          aImageDim[1] = (int)savedBounds.getHeight();
          aImageDim[0] = (int)savedBounds.getWidth();
          thePoint.y = savedBounds.y;
          thePoint.x = savedBounds.x;
        }
        else
        {
          Rectangle aBrowserWindow =  itsParentStudyPanel.getStudyWindowManager()
          .getOwner().getOwner().getPrimaryTorvodorBrowser().getBounds();
          
          // The size comes from the first element of the set, so the set must not be empty here.
          final Image aImage = m_imageSet.getImageSetElement(0).getImage();
          aImage.getDimensions(aImageDim);
          
          // Without saved bounds the window takes the image size, clamped to the browser window.
          // The position on a clamped axis is reset to 0.
          if(aBrowserWindow.getHeight() < aImageDim[1])
          {
            aImageDim[1] = (int)aBrowserWindow.getHeight();
            thePoint.y = 0;
          }
          if(aBrowserWindow.getWidth() < aImageDim[0])
          {
            aImageDim[0] = (int)aBrowserWindow.getWidth();
            thePoint.x = 0;
          }
          // If either side exceeds 512, both become 512, so the window is square. For example, a
          // 1024x800 image and a 400x600 image both give 512x512, while 400x300 stays 400x300.
          if(aImageDim[0] > 512 || aImageDim[1] > 512 )
          {
            aImageDim[0] = 512;
            aImageDim[1] = 512;
          }
        }

        container = new PreviewWindow(selectedPanel, new Dimension(aImageDim[0], 
                aImageDim[1]),  thePoint, reuseSeriesWindow, "");
      }

      // The study manager is handed the container's setTitle so it can retitle the window itself.
      // The returned string is applied immediately.
      String title = itsParentStudyPanel.getStudyWindowManager().getStudyManager().getTitleBarStudyString(
          aStudy, container::setTitle);
      container.setTitle(title);
    }

    /**
     * Opens the series in a separate window on double click, or pops up the thumbnail
     * menu on right click unless the jailed image viewer is in use.
     */
    public void mousePressed(final MouseEvent mouseEvent)
    {      
      // Jailed image viewer mode suppresses only the popup menu. Double click still opens a
      // separate window.
      final boolean aJailedImageViewerInUse = itsParentStudyPanel.getStudyWindowManager().getStudyManager().isJailedImageViewerMode();
      if (m_imageSet==null)
        return;
      // The double-click test comes first, so a double right click opens the window rather than
      // the menu.
      if (mouseEvent.getClickCount()==2)
      {
        openInSeparatedWindow(mouseEvent);
      } 
      else if (SwingUtilities.isRightMouseButton(mouseEvent) && !aJailedImageViewerInUse)
      {
        // The Synth look and feel is active only while the menu is built and shown. It is reset
        // once show returns.
        LookAndFeelManager.setSynthLookAndFeel();
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Open In Window");
        menuItem.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            // The menu action reuses the original right-click event, so the window opens relative
            // to where the menu was invoked.
            openInSeparatedWindow(mouseEvent);
          }
        });
        popupMenu.add(menuItem);
        
        //the flag for telling if the 3D for this user is enabled
        boolean aHasPrivilege = PreferenceManager.getInstance().hasPrivilege("vw.canview3D");
        
        //now test to see if the user is allowed to view and 3D data, and only then do 
        //include the options into the menu for the 3D windows...
        final boolean anUserHasAccessTo3D =  aHasPrivilege && Utils.isImageSetOrSubsetValidFor3d(m_imageSet);
        if (anUserHasAccessTo3D)
        {
          StudyWindowManager aStudyWindowManager = itsParentStudyPanel.getStudyWindowManager();
          boolean isBTO = StudyUtils.isBTOImageSet(m_imageSet);

          // In the case of a BTO series, only the aligned orientation is offered for this render type.
          DisplaySingle3dWindow aDisplayFloating3dWindow;
          // A BTO series gets only the aligned entry for render type 2048. Other series get axial,
          // sagittal and coronal entries plus an entry with an unknown orientation using render
          // type 128. The render type values are passed through as they stand.
          if(isBTO)
          {
            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.ALIGNED_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(2048);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);
          }
          else
          {
            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.AXIAL_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(2048);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);

            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.SAGITTAL_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(2048);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);

            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.CORONAL_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(2048);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);

            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.Orientation3D.UNKNOWN);
            aDisplayFloating3dWindow.setRenderType(128);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);
          }
          
          // The axial entry with render type 0 is offered for every 3D-capable set. Its sagittal
          // and coronal counterparts are offered for non-BTO sets only.
          aDisplayFloating3dWindow = new DisplaySingle3dWindow();
          aDisplayFloating3dWindow.setInPlace(false);
          aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
          aDisplayFloating3dWindow.setBaseOrientation(RenderControl.AXIAL_ORIENTATION);
          aDisplayFloating3dWindow.setRenderType(0);
          popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);
          
          if(!isBTO)
          {
            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.SAGITTAL_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(0);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);

            aDisplayFloating3dWindow = new DisplaySingle3dWindow();
            aDisplayFloating3dWindow.setInPlace(false);
            aDisplayFloating3dWindow.setRelatedStudyWindowManager(aStudyWindowManager);
            aDisplayFloating3dWindow.setBaseOrientation(RenderControl.CORONAL_ORIENTATION);
            aDisplayFloating3dWindow.setRenderType(0);
            popupMenu.add(aDisplayFloating3dWindow.getMenuItem(m_imageSet)[0]);
          }

          DisplayFloatingMultiMprWindow aDisplayFloatingMultiMprWindow  = new DisplayFloatingMultiMprWindow();      

          aDisplayFloatingMultiMprWindow.setRelatedStudyWindowManager(aStudyWindowManager);

          popupMenu.add(aDisplayFloatingMultiMprWindow.getMenuItem(m_imageSet)[0]);      

        }

        JMenu sizeMenu = new JMenu("Thumbnail Size");
        ButtonGroup buttonGroup = new ButtonGroup();

        // Each size item carries its pixel size as the action command, which
        // itsThumbnailActionLister receives. The label, the command and the selection test must
        // agree. 192 must not exceed THUMBNAIL_SIZE_MAX.
        menuItem = new JMenuItem("Small (64x64)"); 
        menuItem.addActionListener(itsThumbnailActionLister);
        menuItem.setActionCommand("64");
        buttonGroup.add(menuItem);
        sizeMenu.add(menuItem);
        if (itsThumbnailSize==64)
          menuItem.setSelected(true);

        menuItem = new JMenuItem("Medium (96x96)"); 
        menuItem.addActionListener(itsThumbnailActionLister);
        menuItem.setActionCommand("96");
        buttonGroup.add(menuItem);
        if (itsThumbnailSize==96)
          menuItem.setSelected(true);
        sizeMenu.add(menuItem);


        menuItem = new JMenuItem("Large (128x128)"); 
        menuItem.addActionListener(itsThumbnailActionLister);
        menuItem.setActionCommand("128");
        buttonGroup.add(menuItem);
        if (itsThumbnailSize==128)
          menuItem.setSelected(true);

        sizeMenu.add(menuItem);


        menuItem = new JMenuItem("X-Large (192x192)"); 
        menuItem.addActionListener(itsThumbnailActionLister);
        menuItem.setActionCommand("192");
        buttonGroup.add(menuItem);
        if (itsThumbnailSize==192)
          menuItem.setSelected(true);
        sizeMenu.add(menuItem);

        popupMenu.add(sizeMenu);

        String aMenuItemName;

        //the delete series menu is shown only for MPR-created series and only if the user
        //may delete images from the study
        final Image aImage = m_imageSet.getImageSetElement(m_imageSet.getImageFrameCount()/2).getImage();
        final DICOMDataObjectProxy dicomProxyObject = aImage.getDICOMObject();
        aMenuItemName = "Delete 3D Series";


        try
        {
          if (isDeleteSeriesAvailable())
          {
            // The delete item appears only when this private tag is present. A DICOMProxyException
            // just omits the item; the rest of the menu is still shown.
            final String privateTag = dicomProxyObject.getPrivateString("TORVODOR0", "AMICASMPRSeriesCreation");
            if (privateTag != null)
            {
              menuItem = new JMenuItem(aMenuItemName);
              menuItem.addActionListener(new ActionListener()
              {

                public void actionPerformed(final ActionEvent e)
                {
                  final String aTitle = "Are you sure you want to delete the Series?";               
                  final String aLabel = "Reason for deletion:";              
                  final QCReasonDialog aShowReasonDialog = QCReasonDialog.showReasonDialog(aTitle, aLabel, "Merge PACS Workstation", true); 
                  // An empty or cancelled reason leaves the series in place. For a closed study,
                  // the reason event is sent before the series is deleted.
                  if(!StringUtils.isNullOrEmpty(aShowReasonDialog.getReasonText()))
                  {               
                    if(itsImageSet != null && itsImageSet.getStudy() != null &&  QCViewerUtil.getClosedStudyInfo(itsImageSet.getStudy()) != null)
                    {    
                      QCRequestManager.getRequestClient(ViewerApplication.getServerRootURL())
                          .createReasonForCloseStudyEvent(QCViewerUtil.getClosedStudyInfo(itsImageSet.getStudy()), "", aShowReasonDialog.getReasonText());                    
                    }
                    itsParentStudyPanel.deleteSeries(itsImageSet);
                  }
                }
              });
              popupMenu.add(menuItem);
            }
          }
        }
        catch (final DICOMProxyException anException)
        {
          itsLogger.error("Caught exception", anException);
        } 
        
        // The shared CommandMenu listener is registered and given this menu before the menu is
        // shown.
        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK); 
        CommandMenu.aListener.setPopUpMenu(popupMenu);
        popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        LookAndFeelManager.resetSystemLookAndFeel();
      }      
    }        
    
    /**
     * Determines if the series can be deleted.  Cases where it cannot be deleted are when
     * - the viewer was launched from CD
     * - or the user has no privilege to delete image from study
     * 
     * @return true if the series is allowed to be deleted
     */
    private boolean isDeleteSeriesAvailable()
    {
      // A CD launch rules out deletion even when the user holds the delete privilege.
      if(ViewerApplication.isViewerLaunchedFromCD())
        return false;
    
      return isUserHasDeletePriv();
    }
  }
  
  class PreviewWindow extends SeparateContainerWindow
  {

    public PreviewWindow(StudyWindow selectedPanel, Dimension size,
        Point initialPoint, boolean reuse, String windowTitle)
    {
      super(selectedPanel, size, initialPoint, reuse, windowTitle);
    }

    @Override
    public synchronized void dispose(boolean theDestroyParentStudyWindow)
    {
      // Bounds are saved first, while the dialog window is still reachable through
      // getDialogWindow.
      saveWindowBounds();
      super.dispose(theDestroyParentStudyWindow);
    }

    private void saveWindowBounds()
    {
      Preferences preferences = Preferences.userNodeForPackage(SeriesThumbnailControl.class);
      if(getDialogWindow()!= null)
      {
        final Rectangle bounds = getDialogWindow().getBounds();
        if(bounds != null)
        {
          // Bounds are stored as "x,y,width,height", for example "100,50,640,480".
          // getSavedWindowBounds expects exactly these four integers in this order.
          final String boundsString = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
          preferences.put(PREVIEW_WINDOW_BOUNDS, boundsString);
        }
      }
    }
  }
  
  private Rectangle getSavedWindowBounds()
  {
    Preferences preferences = Preferences.userNodeForPackage(SeriesThumbnailControl.class);
    final String boundsString = preferences.get(PREVIEW_WINDOW_BOUNDS, null);

    if(boundsString != null)
    {
      final String[] strings = boundsString.split(",");
      // A value without exactly four comma-separated fields is ignored and the default placement
      // is used.
      if(strings.length == 4)
      {
        try
        {
          final int x = Integer.parseInt(strings[0]);
          final int y = Integer.parseInt(strings[1]);
          final int width = Integer.parseInt(strings[2]);
          final int height = Integer.parseInt(strings[3]);
          

          // Check if the bounds of saved window exceed the bounds of total multi screen.
          // If total area is below the bounds, return null so that default position of window is opened. 
          final Rectangle aVirtualMultiScreenBounds = WindowUtils.getUnionBoundsForMultiScreen();
          final Dimension screen = new Dimension(aVirtualMultiScreenBounds.width, aVirtualMultiScreenBounds.height);
          // A saved x at or beyond the width of the combined screens, or a saved y at or beyond
          // its height, discards the saved bounds. The preview then opens at the default position.
          if(x >= screen.width || y >= screen.height)
          {
            return null;
          }

          return new Rectangle(x, y, width, height);
        }
        catch(NumberFormatException e)
        {
          // A non-numeric field also falls back to the default placement.
          return null;
        }
      }
    }        

    return null;
  }
  /**
   * Set's the view type of this image. This can be any thing:
   * axial, coronal, secondary etc.
   * @param theViewType The view type of the image.
   */
  public void setViewType(final String theViewType)
  {
    itsViewType = theViewType;
  }
  
  /**
   * Returns the view type. This can be any thing:
   * axial, coronal, secondary etc.
   */
  public String getViewType()
  {
    return itsViewType;
  }   
  
  /**
   * This method will be called when the thumbnail image changes internally.
   * @param theChangeEvent This may be ignored for rendering images.  This event can
   * be used to track events that are occurring during data changes. 
   */
  public void thumbnailChanged(final ThumbnailChangeEvent theChangeEvent)
  {
    if (theChangeEvent instanceof ThumbnailManager.ThumbnailQuadrantRegion)
    {
      ThumbnailManager.ThumbnailQuadrantRegion aThumbnailQuadrantChangeEvent = (ThumbnailManager.ThumbnailQuadrantRegion)theChangeEvent;
      // Quadrant regions are applied only to single-image or BTO sets. The set is matched by
      // identity with the event's set, not by equals.
      if ((itsImageSet.size() == 1 || StudyUtils.isBTOImageSet(itsImageSet)) && itsImageSet == aThumbnailQuadrantChangeEvent.getReadOnlyImageSet()) 
      {
        // The region is copied before it is passed on because setQuarantRegion scales its argument
        // in place. Passing the event's own rectangle would change it for every other listener of
        // the same event.
        setQuarantRegion(new Rectangle(aThumbnailQuadrantChangeEvent.getQuadrantRegion()));
      }
    }
    
    // RELOAD_THUMBNAIL always redraws, whichever image the event names.
    if (theChangeEvent.getEventType() == ThumbnailChangeEvent.EventType.RELOAD_THUMBNAIL)
    {
      updateImage();
    }
    else if (itsImageSet!=null && itsImageSet.getImageFrameCount()>0)
    {
      try
      {
        final Image anOriginalImageForThumbnailCreation = ThumbnailManager.getOriginalImageForThumbnailCreation(itsImageSet);
        // Only a change to the image the thumbnail is built from triggers a redraw. Events for
        // other images of the series are ignored.
        if (anOriginalImageForThumbnailCreation.getServerIndependentSOPInstanceUID().equals(theChangeEvent.getSOPInstanceUID()))
          updateImage();
      }
      catch (Throwable aThr)
      {
        itsLogger.info("Exception while updating the thumbnails");
        updateImage();
      }
    }
  }
  
  /**
   * Returns true if the view code (A - Axial, C - Coronal, S - Sagittal) is
   * to be rendered on the thumbnail image.  By default only image number would
   * be rendered.
   */
  public boolean isViewCodeToBeRendered()
  {
    return isViewCodeToBeRendered;
  }
  
  /**
   * If theFlag is true then the view code would be rendered on the thumbnail image.
   * @param theFlag boolean
   */
  public void enableViewCodeRendering(final boolean theFlag)
  {
    // The thumbnail is redrawn only when the flag actually changes.
    if (theFlag != isViewCodeToBeRendered)
    {
      isViewCodeToBeRendered = theFlag;
      updateImage();
    }
  }
  
  /**
   * Returns true if the image number is rendered on the thumbnail image. .
   */
  public boolean isImageCountRendered()
  {
    return isImageCountToBeRendered;
  }
  
  /**
   * If theFlag is true then the no. of images in the series would be rendered on the thumbnail image.
   * By Default only image number would be rendered. 
   * @param theFlag boolean
   */
  public void enableImageCountRendering(final boolean theFlag)
  {
    // As with the view code, a redraw happens only on an actual change.
    if (theFlag != isImageCountToBeRendered)
    {
      isImageCountToBeRendered = theFlag;
      updateImage();
    }
  }
  
  /** This method will update the image being displayed in this component. */
  protected void updateImage()
  {
    if (itsImageSet!=null && itsImageSet.getImageFrameCount()>0)
    {
      // The flags and the display control are read once, so a single draw uses consistent values.
      final boolean aRenderViewCode = isViewCodeToBeRendered;
      final Thumbnail aThumbnail = itsThumbnailManager.getThumbnail(itsImageSet);
      final boolean aRenderImageCount = isImageCountToBeRendered;
      final ImageDisplayControl anImageDisplayControl = itsImageDisplayControl;
      
      // With no thumbnail yet or an invalid size, the cause is only logged. The previously shown
      // image stays.
      if (itsThumbnailSize>0 && aThumbnail!=null)
      {
        final BufferedImage aScaledInstanceWithImageNumber = aThumbnail.getScaledInstance(getThumbnailSize(),
                getThumbnailSize(), aRenderImageCount, aRenderViewCode);

        anImageDisplayControl.setImage (aScaledInstanceWithImageNumber);
      }
      else if (itsThumbnailSize<=0)
      {
        itsLogger.error("Invalid thumbnail size: " + itsThumbnailSize);
      }
      else if (itsImageSet.isEmpty())
      {
        itsLogger.error ("No thumbnail available - empty ImageSet");
      }
      else
      {
        final Image anImageForThumbnailCreation = ThumbnailManager.getOriginalImageForThumbnailCreation(itsImageSet);
        if (anImageForThumbnailCreation==null)
        {
          itsLogger.error ("No thumbnail available: image for thumbnail creation is null");
        }
        else
        {
          itsLogger.error ("No thumbnail available for Image: "+anImageForThumbnailCreation.getServerIndependentSOPInstanceUID());
        }
      }
    }
  }  
  
  /**
   * Returns the ReadOnlyImageSet that is being represented by this series thumbnail.
   * @return a ReadOnlyImageSet that is represented by this series thumbnail
   */
  public ReadOnlyImageSet getImageSet()
  {
    return itsImageSet;
  }
  
  
  
  /**
   * This method will draw the viewing indicator on the thumbnail image.
   * @param isViewing
   */
  public void showViewingIndicator(final boolean isViewing)
  {
    if (itsImageDisplayControl!=null)
      itsImageDisplayControl.showViewingIndicator(isViewing);
  }
  
  /**
   * This method will draw the selection indicator which will just paint a rectangle in compliance with the current
   * look and feel
   * @param isSelected
   */
  public void showSelectedIndicator(final boolean isSelected)
  {
    if (itsImageDisplayControl!=null)
      itsImageDisplayControl.showSelectionIndicator(isSelected);
  }

  public void setQuarantRegion(Rectangle theQuadrantRegion){

    if(theQuadrantRegion != null)
    {

      //scale the region from the maximum thumbnail size to the current one
      final float aThumbnailSize = getThumbnailSize();
      // The quadrant region arrives in the coordinates of the largest thumbnail
      // (THUMBNAIL_SIZE_MAX, 192 pixels) and is scaled down to the current size. For example, at
      // size 96 the ratio is 0.5, so x=40, width=100 becomes x=20, width=50. The int casts
      // truncate, so odd values round down.
      final float xRatio = aThumbnailSize / THUMBNAIL_SIZE_MAX;
      final float yRatio = aThumbnailSize / THUMBNAIL_SIZE_MAX;

      theQuadrantRegion.x = (int)(theQuadrantRegion.x * xRatio);
      theQuadrantRegion.y = (int)(theQuadrantRegion.y * yRatio);
      theQuadrantRegion.width  = (int)(theQuadrantRegion.width *xRatio);
      theQuadrantRegion.height = (int)(theQuadrantRegion.height *yRatio);

    }


    if (itsImageDisplayControl!=null)
      itsImageDisplayControl.setQuarantRegion(theQuadrantRegion);
  }

  /**
   * Returns the number of images that the user has viewed on this series 
   * or returns -1 if this information is not available.
   * If itsSeriesTitlePane == null this method returns -1 by default. 
   * @return the number of viewed images or -1
   */
  public int getViewedImageCount()
  {
    // -1 means there is no title pane: either the title was not requested or the user may not see
    // series info.
    int aViewedImageCount = -1;
    if (itsSeriesTitlePane != null)
    {
      aViewedImageCount = itsSeriesTitlePane.getViewedImageCount(); 
    }
    return aViewedImageCount;
  }
  
  public SeriesTitlePanel getSeriesTitlePane()
  {
    return itsSeriesTitlePane;
  }
  
  /**
   * This method determines if the user has the vw.candeleteimagefromstudy privilege. 
   * @return true if user has the vw.candeleteimagefromstudy privilege
   */
  private boolean isUserHasDeletePriv()
  {
    return PreferenceManager.getInstance().hasPrivilege("vw.candeleteimagefromstudy");    
  }

  /**
   * Sets the string to be displayed for the ToolTip
   */
  public void setThumbnailToolTipText() 
  {
    if (itsImageDisplayControl != null && itsImageSet != null && itsImageSet.getStudy() != null)
    {
      final String aToolTipText = itsParentStudyPanel.getThumbnailToolTipText(itsImageSet.getStudy().getStudyInstanceUID());
      // An empty tooltip from the parent leaves any existing tooltip unchanged.
      if (!StringUtils.isNullOrEmpty(aToolTipText))
      {
        setToolTipText(aToolTipText);
      }
    }
  }

  public boolean isInMainViewer()
  {
    // This returns false once remove or dispose has cleared the parent panel.
    return ((itsParentStudyPanel != null)
             && (StudyPanel.ContainerType.MAIN_VIEWER == itsParentStudyPanel.getContainerType()));
  }
  
  /**
   * Notifies the performance metrics if all of its images have been cached. 
   */
  public void notifyIfAllCached() 
  {
    // Caching is reported only through the title pane. Without one, nothing is reported.
    if (itsSeriesTitlePane != null && itsSeriesTitlePane.allImagesCached()) 
    {
      PerformanceMetrics.getInstance().addImageSetCaching(
          this.itsParentStudyPanel.getStudyManager().getPrimaryStudyUID(), 
          this.itsImageSet.getStudy().getStudyInstanceUID(), 
          this.itsImageSet, System.currentTimeMillis()); 
    }
  } 
}
