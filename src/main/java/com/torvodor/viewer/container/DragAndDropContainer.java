package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.ImageViewerContainerState;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * <code>DragAndDropContainer</code> wraps a set of <code>SelectedPanel</code>s; managing 
 * the spatial layout, the drag items in the layout, etc.
 *
 */
public abstract class DragAndDropContainer extends ReferenceCountedJPanel
                implements ImageViewerContainerState, SelectedPanel.SelectionListener
{
	private static final long serialVersionUID = 343397871269578319L;

  private static Logger m_logger = Logger.getLogger( DragAndDropContainer.class );
  private LayoutModel m_layoutModel;
  private DragAndDropWindow[] m_windows;

  private boolean m_currentlyIn1x1Mode = false;
  private LayoutModel m_savedPre1x1LayoutState = null;
  private DragAndDropWindow[] m_savedPre1x1Windows = null;
  private boolean[] m_savedPre1x1WindowVisibilities = null;
  private DragAndDropWindow[] itsSelected1x1Windows = null;
  private LayoutModel itsPreferredLayout = null;
  private LayoutModel itsOriginalLayout = null;

  protected int itsSpaceForColourbar = 0;
  protected int itsSpaceForApptoolbar = 0;
  protected int itsSpaceForLeftThumbnailbar = 0;
  protected int itsSpaceForRightThumbnailbar = 0;
  
  @Override
abstract public ImageViewerContainer getImageViewerContainer();
  abstract public void   setHeavyWeightComponentsVisible( boolean visible );
  
  @Override
public StudyManager getStudyManager()
  {
    return getImageViewerContainer().getStudyManager();
  }
  
  @Override
public boolean isFullScreenMode()
  {
    return getImageViewerContainer().isFullScreenMode();
  }
  
  @Override
public MouseModeManager getMouseModeManager()
  {
    return getImageViewerContainer().getMouseModeManager();
  }
  
  /**
   * Set the current window layout to be the "preferred layout".
   */
  public void setPreferredLayout()
  {
    // A preferred layout is recorded only after an original layout has been saved.
    if ( itsOriginalLayout != null )
    {
      itsPreferredLayout = m_layoutModel;
    } //if
  } //setPreferredLayout
  
  /**
   * @return The context specific window layout of this container.
   */
  public LayoutModel getPreferredLayout()
  {
    return itsPreferredLayout;
  } //getPreferredLayout
  
  /** 
   * Set the layout of the this container to be 'original', unless one is already saved.
   */
  protected void setOriginalLayout()
  {
    // Only the first layout is kept until restoreOriginalLayout clears it.
    if ( itsOriginalLayout == null )
    {
      itsOriginalLayout = m_layoutModel;
    } //if
  } //setOriginalLayout
  
  protected LayoutModel getOriginalLayout()
  {
    return itsOriginalLayout;
  }
  
  /** 
   * If there is a saved 'original layout', restore that as the current layout.
   */
  protected void restoreOriginalLayout()
  {
    // Hidden windows are kept. Clearing the reference lets the next setOriginalLayout capture the
    // layout again.
    if ( itsOriginalLayout != null )
    {
      setLayoutModel( itsOriginalLayout, true );
      itsOriginalLayout = null;
    } //if
  } //restoreOriginalLayout
  
  
  /**
   * If there is a setting for a 'preferred layout', restore that as the current layout.
   */
  protected void restorePreferredLayout()
  {
    // Passing resizing as true lets a narrower preferred layout hide columns rather than trim
    // windows by count.
    if ( itsPreferredLayout != null )
    {
      setLayoutModel( itsPreferredLayout, true, true );
    } //if
  } //restorePreferredLayout
  

  
  
  /*
   * Set the space (width) that is reserved for the colour bar.
   * 
   * @param theSpaceForColourbar The width of the colour bar.
   */
  public void setSpaceForColourbar(int theSpaceForColourbar)
  {
    itsSpaceForColourbar = theSpaceForColourbar;
    updateLayout();
  } //setSpaceForColourbar

  

  public void panelSelected(SelectedPanel selectedPanel) 
  {
    if  ( m_windows != null )
    {
      for( int i = 0; i < m_windows.length; i++ )
      {
        // Windows are matched by identity, and every other window is deselected.
        if(m_windows[i] == selectedPanel)
        {
          m_windows[i].setSelected(true);
        }
        else
        {
          m_windows[i].setSelected(false);
        }
      }
    } //if
  }

  @Override
protected void dispose()
  {
    m_layoutModel = null;

    if ( m_windows != null )
    {
      // In 1x1 mode the windows shown are among the saved ones, which are freed below: each once.
      for ( int i = 0; m_savedPre1x1Windows != null && i < m_windows.length; i++ )
      {
        if ( Arrays.asList( m_savedPre1x1Windows ).contains( m_windows[i] ) )
        {
          m_windows[i] = null;
        } //if
      } //for
      dispose( m_windows );
      m_windows = null;
    } //if

    m_savedPre1x1LayoutState = null;

    if ( m_savedPre1x1Windows != null )
    {
      dispose( m_savedPre1x1Windows );
      m_savedPre1x1Windows = null;
    } //if
  }

  private void dispose( DragAndDropWindow[] windows )
  {
    // Each window is freed separately, so one failure is logged and does not stop the rest.
    for(DragAndDropWindow window :  windows)
    {
      if ( window != null )
      {
        try
        {
          window.freeInstance();
        }
        catch( Throwable t )
        {
          m_logger.warn( "dispose: unknown exception during", t );
        } //catch
      } //if
    } //for
  } //dispose

  @Override
  protected void finalize() throws Throwable
  {
    // This is a safety net: if dispose was not called, windows are still freed here.
    if ( m_windows != null || m_layoutModel != null )
    {
      m_logger.warn( "finalize: possible resource leaks" );
      dispose();
    } //if

    super.finalize();
  } //finalize

  public DragAndDropContainer()
  {
    addComponentListener
                    (
                                    new ComponentListener()
                                    {
                                      // A resize, and any child added or removed, recompute the
                                      // cell bounds.
                                      public void componentResized(ComponentEvent e) 
                                      {
                                        updateLayout();
                                      }
                                      public void componentMoved(ComponentEvent e) 
                                      {
                                      }
                                      public void componentShown(ComponentEvent e) 
                                      {
                                      }
                                      public void componentHidden(ComponentEvent e) 
                                      {
                                      }
                                    }
                    );
    
    addContainerListener
                    (
                                    new ContainerListener()
                                    {
                                      public void componentAdded( ContainerEvent anEvent )
                                      {
                                        updateLayout();
                                      } //componentAdded

                                      public void componentRemoved( ContainerEvent anEvent ) 
                                      {
                                        updateLayout();
                                      } //componentRemoved
                                    }
                    );
  }

  public LayoutModel getLayoutModel()
  {
    return m_layoutModel;
  }

  public DragAndDropWindow[] getWindows()
  {
    return m_windows;
  }

  private void clear1x1State()
  {
    if ( m_currentlyIn1x1Mode )
    {
      m_savedPre1x1LayoutState = null;
      m_currentlyIn1x1Mode = false;
      m_savedPre1x1Windows = null;
    } //if
  } //clear1x1State
  
  public void set1x1LayoutMode( DragAndDropWindow selectedPanel, boolean oneXoneActive ) 
  {
    if ( oneXoneActive )
    {
      // The state is saved only on the first entry. A repeated call while in 1x1 mode keeps the
      // original layout for restoring.
      if ( !m_currentlyIn1x1Mode )
      {
        m_savedPre1x1LayoutState = m_layoutModel;
        m_savedPre1x1Windows = m_windows;
        
        // save out visibility info before we change it...
        m_savedPre1x1WindowVisibilities = new boolean[m_savedPre1x1Windows.length];
        
        // If there are multiple monitors, fill in the empty cells
        int aNewCols = 1;
        Rectangle aViewerWindow = getImageViewerContainer().m_windowFrame.getBounds();
        
        if ( isFullScreenMode() )
        {
          aViewerWindow = getImageViewerContainer().m_windowlessFrame.getBounds();
        }//if

        int aMonitorCount = MonitorConfigurationInfo.getViewerMonitorCount(aViewerWindow);
        // With several monitors, the 1x1 view shows one window per monitor, at most 3. This
        // applies only to a plain (non-3D) series manager whose application layout has one column,
        // and never to a key image window. Example: 2 monitors gives a 1x2 layout.
        if (aMonitorCount > 1        
          && this instanceof SeriesWindowManager  
          && !(this instanceof Series3DWindowManager)
          && (!(selectedPanel instanceof SeriesKeyImageWindow)))        //select key images window should be 1x1
        {
          int anAppCols = 1;
          SeriesWindowManager aSeriesManager = (SeriesWindowManager)this;
          LayoutModel anAppLayout = aSeriesManager.getOwner().getOwner().getLayoutModel();
          anAppCols = anAppLayout.getCols();
          if ( anAppCols == 1 )
          {
            aNewCols = Math.min(aMonitorCount, 3);        // Limit fill to 3 monitors max
            if (aNewCols < aMonitorCount)
              m_logger.warn("Too many monitors. Could not optimize..."); 
          }//if
        } //if
        
        // now figure out which windows we want...
        DragAndDropWindow[] itsSelected1x1Windows = new DragAndDropWindow[ aNewCols ];
        
        int aFoundWindow = -1;
        for(int i = 0; i < m_savedPre1x1Windows.length; i++) 
        {
          if( m_savedPre1x1Windows[i].equals( selectedPanel ) )
          {
            aFoundWindow = i;
            break;
          }
        }
        
        int aSelectedCount = 0;
        // Windows are taken starting at the selected one. If the array ends first, the next loop
        // wraps to index 0. Example: 5 windows, selected index 4, 2 columns gives windows 4 and 0.
        for ( int i = aFoundWindow; i < m_savedPre1x1Windows.length; i++ )
        {
          itsSelected1x1Windows[aSelectedCount] = m_savedPre1x1Windows[i];
          
          if ( ++aSelectedCount == aNewCols )
          {
            break;
          } //if
        } //for
        
        if ( aSelectedCount != aNewCols )
        {
          for ( int i = 0; i < m_savedPre1x1Windows.length; i++ )
          {
            itsSelected1x1Windows[aSelectedCount] = m_savedPre1x1Windows[i];
            
            if ( ++aSelectedCount == aNewCols )
            {
              break;
            } //if
          } //for
        } //if
        
        if ( aSelectedCount != aNewCols )
        {
          for ( int i = aSelectedCount; i < aNewCols; i++)
          {
            itsSelected1x1Windows[i] = null;
          } //for
        } //if

        

        // preserve the current visibility info... (do this before we change it below...)
        for ( int i = 0; i < m_savedPre1x1Windows.length; i++ )
        {
          m_savedPre1x1WindowVisibilities[i] = m_savedPre1x1Windows[i].isVisible();
        } //for

        // hide any windows that are not being preserved...
        for ( int k = 0; k < itsSelected1x1Windows.length; k++ )
        {
          for ( int i = 0; i < m_savedPre1x1Windows.length; i++ )
          {
            if ( !m_savedPre1x1Windows[i].equals( itsSelected1x1Windows[k] ) )
            {
              m_savedPre1x1Windows[i].setVisible( false );         
            }
          } //for
        } //for

        for ( int i = 0; i < itsSelected1x1Windows.length; i++ )
        {
          if ( itsSelected1x1Windows[i] != null )
          {
            itsSelected1x1Windows[i].setVisible(true);
          } //if
        } //for
        
        setLayoutModel( itsSelected1x1Windows, new LayoutModel(1,aNewCols), true );
      } //if

      // The flag is set only after setLayoutModel, because setLayoutModel clears 1x1 state when
      // the flag is true. It was still false while the saved layout and windows above were stored,
      // so they survive the call.
      m_currentlyIn1x1Mode = true;
    }
    else
    {
      // bring back the previously stored configuration...
      if ( m_savedPre1x1Windows != null )
      {
        // hide the windows shown in 1x1 mode...
        if ( itsSelected1x1Windows != null )
        {
          for ( int i = 0; i < itsSelected1x1Windows.length; i++ )
          {
            itsSelected1x1Windows[i].setVisible( false );         
          } //for
        } //if

        // restore the saved visibilities, if they match the saved windows
        if ( ( m_savedPre1x1WindowVisibilities != null ) && ( m_savedPre1x1Windows.length == m_savedPre1x1WindowVisibilities.length ) )
        {
          for ( int i = 0; i < m_savedPre1x1Windows.length; i++ )
          {
            m_savedPre1x1Windows[i].setVisible( m_savedPre1x1WindowVisibilities[i] );
          } //for
        }
        else
        {
          // If there are no visibilities, or they were saved for a different array length, every
          // saved window is shown.
          for ( int i = 0; i < m_savedPre1x1Windows.length; i++ )
          {
            m_savedPre1x1Windows[i].setVisible( true );
          } //for
        } //if
        
        setLayoutModel( m_savedPre1x1Windows, m_savedPre1x1LayoutState, true );

        // setLayoutModel called clear1x1State, which reset the flag and both saved references. The
        // saved visibilities are not reset.
        assert( ( m_currentlyIn1x1Mode == false ) && ( m_savedPre1x1LayoutState == null ) && ( m_savedPre1x1Windows == null ) );        
      } //if
      else
      {
        // A request to leave 1x1 mode with nothing saved changes nothing but is logged.
        m_logger.warn( "set1x1LayoutMode: unknown state, m_currentlyIn1x1Mode = " + m_currentlyIn1x1Mode );
      } //else
    } //else

    revalidate();
    
  } //set1x1LayoutMode
  
  public boolean isIn1x1LayoutMode()
  {
    return m_currentlyIn1x1Mode;
  } //isIn1x1LayoutMode
  

  private int findWindowIndex(DragAndDropWindow window)
  {    
    DragAndDropWindow[] seriesWindows = getWindows();
    for(int i = 0; i < seriesWindows.length; i++) 
    {
      if(window.equals(seriesWindows[i]))
      {
        return i;
      }      
    }
    
    // Callers must handle -1; swapComponents and replaceComponent check for it.
    m_logger.warn("findWindowIndex: no window found");
    return -1;
  }  
  
  private int findComponetIndex(Component window)
  {
    int windowIndex = -1;
    Component[] theComponents = new Component[getComponentCount()];
    
    for(int i = 0; i < theComponents.length; i++) 
    {
      theComponents[i] = getComponent(i);
      // Components are matched by identity; -1 is returned when none matches.
      if(theComponents[i] == window)
      {
        windowIndex = i;
        break;
      }
    }
    
    return windowIndex;
  }
  
  public void swapComponents(Component srcComponent, Component destComponent)
  {
    if(srcComponent.equals(destComponent))
    {
      return;
    }
    
    int srcComponentIndex  = findComponetIndex(srcComponent);
    int destComponentIndex = findComponetIndex(destComponent);
    
    // Both components must be DragAndDropWindows, or the cast throws.
    int srcWindowIndex  = findWindowIndex((DragAndDropWindow)srcComponent);
    int destWindowIndex = findWindowIndex((DragAndDropWindow)destComponent);
    
    // Two Series2DWindows exchange their contents, so neither component nor m_windows changes
    // order.
    if (      ( srcComponent instanceof Series2DWindow ) 
           && ( destComponent instanceof Series2DWindow ) 
       ) 
    {
      // Series2DWindows exchange their serialized contents instead of being moved.
      Object sourceBlob = ((Series2DWindow)srcComponent).serialize();
      Object destBlob = ((Series2DWindow)destComponent).serialize();
      
      ((Series2DWindow)srcComponent).deserialize(destBlob);
      ((Series2DWindow)destComponent).deserialize(sourceBlob);
    } //if
    else
    {
      if(srcComponent instanceof AbstractSeriesWindow)
      {
        ((AbstractSeriesWindow)srcComponent).setHeavyWeightComponentsVisible(false);
      }
      
      if(destComponent instanceof AbstractSeriesWindow)
      {
        ((AbstractSeriesWindow)destComponent).setHeavyWeightComponentsVisible(false);
      }
      
      // The higher index is removed first so the lower index stays valid. Inserting at the lower
      // index first keeps the higher index valid.
      if(srcComponentIndex > destComponentIndex)
      {
        remove(srcComponentIndex);
        remove(destComponentIndex);
        
        add(srcComponent,destComponentIndex);
        add(destComponent,srcComponentIndex);
      }
      else
      {        
        remove(destComponentIndex);
        remove(srcComponentIndex);
        
        add(destComponent,srcComponentIndex);
        add(srcComponent,destComponentIndex);
      }    
      
      if(srcComponent instanceof JComponent)
      {
        ((JComponent)srcComponent).revalidate();
      }
      
      if(destComponent instanceof JComponent)
      {
        ((JComponent)destComponent).revalidate();
      }
      
      // If either window is missing from m_windows, the component order changes but m_windows does
      // not.
      if(srcWindowIndex != -1 && destWindowIndex != -1)
      {
        DragAndDropWindow tmpPanel = m_windows[srcWindowIndex];
        m_windows[srcWindowIndex] = m_windows[destWindowIndex];
        m_windows[destWindowIndex] = tmpPanel;
      }
      else
      {
        m_logger.warn("*************** swapComponents: index is -1... cannot swap internal structure");
      }     

      if(srcComponent instanceof AbstractSeriesWindow)
      {
        ((AbstractSeriesWindow)srcComponent).setHeavyWeightComponentsVisible(true);
      }
      
      if(destComponent instanceof AbstractSeriesWindow)
      {
        ((AbstractSeriesWindow)destComponent).setHeavyWeightComponentsVisible(true);
      }
    }
  }
  
  public void replaceComponent(Component oldComponent, Component newComponent)
  {
    int srcComponentIndex  = findComponetIndex(oldComponent);
    int srcWindowIndex  = findWindowIndex((DragAndDropWindow)oldComponent);
    
    setHeavyWeightComponentsVisible(false);    
    
    // The old window keeps its place and its array slot. The new window is freed after its
    // contents are copied, so the caller must not use it afterwards.
    if (      ( oldComponent instanceof Series2DWindow ) 
           && ( newComponent instanceof Series2DWindow ) 
       ) 
    {
      // The old Series2DWindow takes over the serialized contents of the new one,
      // which is then freed.
      Object newBlob = ((Series2DWindow)newComponent).serialize();

     ((Series2DWindow)oldComponent).deserialize(newBlob);
     ((Series2DWindow)newComponent).freeInstance();
   } //if
    else
    {
      Component[] components = getComponents();
      
      removeAll();
      
      if(srcWindowIndex == -1)
      {
        m_logger.warn("*************** ReplaceComponents: index is -1");
      }
      else
      {
        // While a saved pre-1x1 array has an entry at this index, the old window is left to that
        // array and not freed.
        if ( ( m_savedPre1x1Windows == null ) || ( m_savedPre1x1Windows.length <= srcWindowIndex ) )
        {
          m_windows[srcWindowIndex].freeInstance();
        } //if

        m_windows[srcWindowIndex] = (DragAndDropWindow) newComponent;
      } //else
      
      // The new component takes the old one's position, and all components are re-added in their
      // original order.
      components[srcComponentIndex] = newComponent;
      
      for(int i = 0; i < components.length; i++)
      {
        add(components[i]);
      }
    }
    
    setHeavyWeightComponentsVisible(true);
    revalidate();
  }

  public void setLayoutModel(LayoutModel newLayout)
  {
    setLayoutModel(m_windows, newLayout, false);
  }
  
  public void setLayoutModel(LayoutModel newLayout, boolean preserveNonDisplayedWindows)
  {
    setLayoutModel(m_windows, newLayout, preserveNonDisplayedWindows);
  }
  
  public void setLayoutModel(LayoutModel newLayout, boolean preserveNonDisplayedWindows, boolean theResizing)
  {
    setLayoutModel(m_windows, newLayout, preserveNonDisplayedWindows, theResizing);
  }
    
  public void setLayoutModel(DragAndDropWindow[] windows, LayoutModel newLayout)
  {    
    setLayoutModel(windows, newLayout,false);
  }

  public void setLayoutModel(DragAndDropWindow[] windows, LayoutModel newLayout, boolean preserveNonDisplayedWindows)
  {
    setLayoutModel(windows, newLayout, preserveNonDisplayedWindows, false);
  }
  
  public void setLayoutModel(DragAndDropWindow[] windows, LayoutModel newLayout, boolean preserveNonDisplayedWindows, boolean theResizing)
  {    
    // windows must be non-empty. The type of its first entry decides how heavyweight components
    // are hidden and what kind of window is created when growing.
    if(windows[0] instanceof ImageWindow)
    {
      for(int i = 0; i < windows.length; i++)
      {
        ((ImageWindow)windows[i]).setHeavyWeightComponentsVisible(false);
      }
    }
    else
    {
      setHeavyWeightComponentsVisible(false);
    }
    
    int colsOld = -1;
    
    if(m_layoutModel != null)
    {
      colsOld = m_layoutModel.getCols();
    }
    
    m_layoutModel = newLayout;

    // if the layout is changing, always clear out any 1x1 state...
    clear1x1State();

    int rows = newLayout.getRows();
    int cols = newLayout.getCols();
    
    int totalVisibleWindows = rows * cols;
    
    setLayout(null);
    
    int newWindowSize = totalVisibleWindows;
    
    if(preserveNonDisplayedWindows)
    {
      // Example: a 2x2 layout with 6 windows keeps all 6 entries when preserving, and 4 otherwise.
      // Hidden windows stay at the end of the array instead of being freed.
      newWindowSize = totalVisibleWindows > windows.length ? totalVisibleWindows : windows.length;
    }
    
    DragAndDropWindow[] newWindow = new DragAndDropWindow[newWindowSize];    
    
    
    // Each add and remove below fires the container listener, so bounds are recomputed as the
    // windows are re-added.
    removeAll();
   
    if(totalVisibleWindows > windows.length)
    {
      // Create all of the windows
      
      LinkedList<ImageSet> allImageSets = new LinkedList<ImageSet>();
      // Only series windows collect image sets. For MG studies, only scrollable sets (or the
      // paired viewport set) are handed to new windows, and raw sets are the fallback when that
      // yields null.
      if(windows[0] instanceof AbstractSeriesWindow)
      {
        AbstractSeriesWindow anAbstractSeriesWindow = ((AbstractSeriesWindow)windows[0]);
        String aStudyInstanceUID = null;
        if(anAbstractSeriesWindow.getOwner() != null && anAbstractSeriesWindow.getOwner().getOwner() != null 
          && anAbstractSeriesWindow.getOwner().getOwner().getStudy() != null)
          aStudyInstanceUID = anAbstractSeriesWindow.getOwner().getOwner().getStudy().getStudyInstanceUID();
        if(aStudyInstanceUID == null)
          aStudyInstanceUID = anAbstractSeriesWindow.getImageSet().getStudy().getStudyInstanceUID();    
        List<ImageSet> anImageSets = null;
        Study aStudy = getStudyManager().getStudy(aStudyInstanceUID);
        
        // MG study, only use scrollable image sets.
        if(aStudy != null && MammoUtils.isModalityMG(aStudy.getSeriesModalities()))
        {
          if(getStudyManager().isScrollMGPriorsSupport() && getStudyManager().isPairedViewportStackingMode())
            anImageSets = Arrays.asList(getStudyManager().getScrollPairedViewportImageSet());
          else
            anImageSets = getStudyManager().getScrollableImageSets(getStudyManager().getImageSetsRaw(aStudyInstanceUID));            
        } //if
        else
        {
          anImageSets = getStudyManager().getImageSetsRaw(aStudyInstanceUID);
        } //else

        if(anImageSets == null) 
          anImageSets = getStudyManager().getImageSetsRaw(aStudyInstanceUID);
        allImageSets.addAll(anImageSets);

      }
      
      // Save off the existing windows
      
      for(int i = 0; i < windows.length; i++)
      {
        newWindow[i] = windows[i];
        windows[i].setVisible(true);
        
        add(newWindow[i]);
        // image sets already shown by existing windows are not handed to new ones
        if((newWindow[i] instanceof Series2DWindow) && (allImageSets.size() > 0))
          allImageSets.removeFirst();
      }
      
      LookAndFeelManager.resetSystemLookAndFeel();
      
      // And create new ones
      
      for(int i = windows.length; i < totalVisibleWindows; i++)
      {
        try
        {
          if(windows[0] instanceof ImageWindow)
          {
            ImageWindow iw = (ImageWindow)windows[0];
            newWindow[i] = new ImageWindow(iw.getSeriesWindow(), iw.getOwner(), null, 0);
          }
          else if(windows[0] instanceof KeyImageWindow)
          {
            m_logger.info("This should never happen;  unclear if this object is even valid");
            ImageWindow iw = (KeyImageWindow)windows[0];
            newWindow[i] = new KeyImageWindow(iw.getSeriesWindow());
          }
          else if(windows[0] instanceof Series2DWindow)
          {
            Series2DWindow sw = (Series2DWindow)windows[0];
            
            ImageSet anImageSet = null;
            if(allImageSets.size() > 0)
              anImageSet = allImageSets.removeFirst();
            newWindow[i] = new Series2DWindow(sw.getOwner(), anImageSet);
          }
          else if(windows[0] instanceof SeriesKeyImageWindow)
          {
            SeriesKeyImageWindow sw = (SeriesKeyImageWindow)windows[0];
            newWindow[i] = new Series2DWindow(sw.getOwner(), (ReadOnlyImageSet)null);
          }
          else if(windows[0] instanceof Series3DWindow)
          {
            Series3DWindow sw = (Series3DWindow) windows[0];
            Series3DWindow newSW = new Series3DWindow(sw);
            newWindow[i] = newSW;
            newSW.cloneWindow();
          }
          else if( windows[0] instanceof SeriesMprFusionWindow )
          {
            SeriesMprFusionWindow sw = (SeriesMprFusionWindow)windows[0];
            SeriesMprFusionWindow newSW = new SeriesMprFusionWindow(sw);
            newWindow[i] = newSW;
            newSW.cloneWindow();
          } //else if
          else if( windows[0] instanceof SeriesMPRWindow )
          {
            SeriesMPRWindow sw = (SeriesMPRWindow) windows[0];
            SeriesMPRWindow newSW = new SeriesMPRWindow(sw);
            newWindow[i] = newSW;
            newSW.cloneWindow();
          }
          else
          {
            Class<?> selectedPanelClass = windows[0].getClass();
            m_logger.warn( "populateContainer: untested code!!: " + selectedPanelClass.toString() );
            newWindow[i] = (DragAndDropWindow)selectedPanelClass.newInstance();
          }
          
          // The window number is the window's index in the new array.
          newWindow[i].setWindowNumber(i);          
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        // Add the created window to the container.
        add(newWindow[i]);
      }
      
      allImageSets = null;
    }
    
    else if(theResizing && colsOld > cols)
    {   
      int aTotalAdded = 0;
      int aKept = 0;
      newWindow = new DragAndDropWindow[windows.length];
      
      for(int i = 0; i < windows.length; i++)
      {
        // Example: going from 3 columns to 2, indices 2, 5 and 8 sit in old column 2. They are
        // hidden when preserving and freed otherwise.
        int aCol = i % colsOld; //the old column
        
        //If the old column >= the new column count, hide or free that window
        if(aCol >= cols)
        {
          if(preserveNonDisplayedWindows)
          {
            newWindow[aKept++] = windows[i];
            windows[i].setVisible(false);
          }
          else
          {
            windows[i].freeInstance();
          }
        }
        else
        {
          //If it's a visible column, then we need to add it to the new window
          newWindow[aKept++] = windows[i];
          // Skipped windows stay in the array but take no cell. The loop below fills the free
          // cells with hidden entries instead.
          boolean aSkipIt = false;
          
          // Skip Series2DWindows without any image windows
          if(windows[i] instanceof Series2DWindow)
          {
            Series2DWindow aWin = (Series2DWindow)windows[i];
            if(aWin.getImageWindowCount() == 0)
            {
              aSkipIt = true;
            } //if
          } //if
          
          if(!windows[i].isVisible())
          {
            aSkipIt = true;
          }
          
          if(!aSkipIt)
          {
            add(windows[i]);
            windows[i].setVisible(true);
            aTotalAdded++;
          } //if
        } //else
      }
      
      newWindow = Arrays.copyOf(newWindow, aKept);
      
      //If the current windows do not fill rows*cols, then fill the remainder.
      if(aTotalAdded < rows*cols)
      {
        for(int k = aTotalAdded; k < rows*cols; k++)
        {
          // For each missing cell, the first hidden entry in array order is added and shown.
          for(int i = 0; i < newWindow.length; i++)
          {
            if(!newWindow[i].isVisible())
            {
              add(newWindow[i]);
              newWindow[i].setVisible(true);
              break; // Just get one extra from the next level of window
            }
          }
        }
      }
    }
    
    // And match them with the incoming set
    
    else
    {
      // Make all windows invisible, except at most as many as are desired for visibility
      
      int currentVisibleWindows = 0;
      
      for(int i = 0; i < windows.length; i++)
      {
        // At most as many already-visible windows as there are cells stay visible, in array order.
        // A Series2DWindow whose owner's owner is hidden while cine runs is hidden but still
        // counted.
        if(windows[i].isVisible() && currentVisibleWindows < totalVisibleWindows)
        {
          currentVisibleWindows++;

          if (windows[i] instanceof Series2DWindow)
          {
            Series2DWindow series2dWindow = (Series2DWindow) windows[i];
          
            // if the image set is invisible and cine is running, then hide the window
            if (!series2dWindow.getOwner().getOwner().isVisible() && series2dWindow.isCineRunning())
            {
              series2dWindow.setVisible(false);
            }
          }
        }
        else
        {
          windows[i].setVisible(false);
        }
      }
      
      // If the current visibility level is less than the target,
      // make more Series2DWindows visible whose image set is visible
      
      for(int i = 0; i < windows.length; i++)
      {
        // Only Series2DWindows whose owner's owner is visible are brought in to fill the remaining
        // cells.
        if(!windows[i].isVisible() && currentVisibleWindows < totalVisibleWindows)
        {
	        if(windows[i] instanceof Series2DWindow)
	        {
                if(((Series2DWindow)windows[i]).getOwner().getOwner().isVisible())
                {
                    currentVisibleWindows++;
                    windows[i].setVisible(true);
                }
	        }
        }        
      }
	    
      // Add the visible windows; hidden ones are freed unless they are preserved
      int newWindowIndex = 0;
      
      for(int i = 0; i < windows.length; i++)
      {
        if(windows[i].isVisible())
        {
            add(windows[i]);
        }
        
        // Kept windows are packed at the front of the new array. Without preserving, the array is
        // trimmed to the kept windows. Example: 2x2 with 3 visible gives 3 windows.
        if(!windows[i].isVisible() && !preserveNonDisplayedWindows)
        {
          windows[i].freeInstance();
        }
        else
        {
          newWindow[newWindowIndex++] = windows[i];
        }
      }
      
      if(newWindowIndex > 0 && newWindowIndex < newWindow.length)
      {
        newWindow = Arrays.copyOf(newWindow, newWindowIndex);
      }
    }
    
    m_windows = newWindow;
    
    if(m_windows[0] instanceof ImageWindow)
    {
      for(int i = 0; i < m_windows.length; i++)
      {
        ((ImageWindow)m_windows[i]).setHeavyWeightComponentsVisible(true);
      }      
    }
    else
    {
      setHeavyWeightComponentsVisible(true);
    }
    
    // Listeners are told after m_windows holds the new array and before the bounds are recomputed.
    if ( this instanceof SeriesWindowManager )
    {
      SeriesWindowManager aSeriesManager = (SeriesWindowManager)this;
      aSeriesManager.notifySeriesLayoutListeners( newLayout );
    } //if
    
    updateLayout();  
    
  }
  
  private void updateLayout()
  {
    try
    {
      m_logger.debug("Calling updateLayout");
      
      if ( m_layoutModel != null )
      {
        m_logger.debug("m_layoutModel.getCols(): " + m_layoutModel.getCols());
        m_logger.debug("m_layoutModel.getRows(): " + m_layoutModel.getRows());
            

        Component[] aComponents = getComponents();
        Rectangle2D aVisibleRect = getVisibleRect();
        

        // Before the container has a size there is nothing to divide. A GridLayout stands in until
        // componentResized calls this again.
        if((aVisibleRect != null) && aVisibleRect.getWidth() != 0 && aVisibleRect.getHeight() != 0)
        {
          // Note: for the purposes of the following layout computations,
          // adjustments are only needed for components along the right or left edge.

          setLayout(null);
          
          int aSpaceForToolbarsAtRight = calculateAdjustableSpace( EnumPreferenceTypes.DisplayLocation.RIGHT );
          int aSpaceForToolbarsAtLeft = calculateAdjustableSpace( EnumPreferenceTypes.DisplayLocation.LEFT );
          
          int aMonitorCount = MonitorConfigurationInfo.getViewerMonitorCount(getBounds());
          m_logger.debug("aMonitorCount: " + aMonitorCount);
          // This is the column count per monitor; with more monitors than layout columns it
          // becomes 0, and both adjustments below then stay 0.
          int cols = aMonitorCount > 0 ? m_layoutModel.getCols() / aMonitorCount : m_layoutModel.getCols();
          m_logger.debug("cols: " + cols);
          
          // The width is widened by the side-bar space before dividing, because each cell
          // subtracts its share back out below.
          double aCellWidth  = ((aVisibleRect.getWidth()+aSpaceForToolbarsAtRight+aSpaceForToolbarsAtLeft))/ m_layoutModel.getCols();
          double aCellHeight = aVisibleRect.getHeight()/ m_layoutModel.getRows();
          double aX = 0;
          double aY = 0;
          
          for(int r=0; r<m_layoutModel.getRows(); r++)
          {
            aX = 0;
    
            for(int c=0; c<m_layoutModel.getCols(); c++)
            {
              final int i = r*m_layoutModel.getCols()+c;
              int anAdjustLeftmost = 0;
              int anAdjustRightmost = 0;
          
              // When there are fewer components than cells, the remaining cells are left empty.
              if ( i >= aComponents.length )
              {
                break;
              } //if
                  
              // The toolbar space is taken only from some columns. With one monitor, every column
              // gives up rightSpace/cols. With several monitors, `cols` is the per-monitor column
              // count: columns before it give up the left space and the rest give up the right
              // space. Example: one monitor, width 1000, right space 100, 4 columns: cell width
              // (1000+100)/4 = 275, minus 25, gives four 250-pixel cells filling 1000. Two
              // monitors, same layout: cols = 2, so columns 0-1 lose left/2 and columns 2-3 lose
              // 100/2 = 50.
              anAdjustRightmost = ( aMonitorCount != 1 && ( cols <= 0 || c < cols ) ) ? 0 : aSpaceForToolbarsAtRight/cols;
              anAdjustLeftmost = ( cols > 0 && c < cols ) ? aSpaceForToolbarsAtLeft/cols : 0;
              aComponents[i].setBounds((int)aX, (int)aY, (int)aCellWidth-(anAdjustLeftmost+anAdjustRightmost), (int)aCellHeight);
        
              aX += aCellWidth-(anAdjustLeftmost+anAdjustRightmost);
            }
            
            aY += aCellHeight;
          }
        }
        else
        {
          setLayout(new GridLayout( m_layoutModel.getRows(), m_layoutModel.getCols()));
        }
      }
      
      this.revalidate();
      
    }
    catch(Exception e)
    {
        m_logger.error("Error calling updateLayout", e);
    }
  }
  
  /**
   * Calculate the EXACT amount of space that needs to be reserved for any side bar elements
   * (ie: app toolbar, colour bar, etc.) that will appear. This does NOT include any 
   * whitespace margin reservation. (The space needs to be precise so that the image window
   * are automatically resized when any side bar elements appear/disappear.)
   * 
   * @param theDisplayLocation The specific display location to scan for adjustable layout components.
   */
  private int calculateAdjustableSpace( EnumPreferenceTypes.DisplayLocation theDisplayLocation )
  {
    int anAdjustableSpace = 0;
    
    // Determine which location the App Tollbar should be displayed to the "left" or "right".
    String anAppToobarDisplayLocation = PreferenceManager.getInstance().getPreference( "appToolbarLocation", PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION );
    
    if ( EnumPreferenceTypes.DisplayLocation.RIGHT == theDisplayLocation )
    {
      // The app toolbar counts only on the side named by the preference, matched against the enum
      // name.
      if ( EnumPreferenceTypes.DisplayLocation.RIGHT.name().equals( anAppToobarDisplayLocation ) )
      {
        anAdjustableSpace += itsSpaceForApptoolbar;
      } //if
      anAdjustableSpace += itsSpaceForRightThumbnailbar;
      // The colour bar is reserved only on the right.
      anAdjustableSpace += itsSpaceForColourbar;
    }//if
    else if ( EnumPreferenceTypes.DisplayLocation.LEFT == theDisplayLocation )
    {
      if ( EnumPreferenceTypes.DisplayLocation.LEFT.name().equals( anAppToobarDisplayLocation ) )
      {
        anAdjustableSpace += itsSpaceForApptoolbar;
      } //if
      anAdjustableSpace += itsSpaceForLeftThumbnailbar;
    }//else
    
    return anAdjustableSpace;
  }//calculateAdjustableSpace
  
/**
   * Set the space (width) that is reserved for the application toolbar.
   * 
   * @param theSpaceForApptoolbar The width of the application toolbar.
   */
  public void setSpaceForAppToolbar(int theSpaceForApptoolbar)
  {
    itsSpaceForApptoolbar = theSpaceForApptoolbar;
    updateLayout();
  } //setSpaceForAppToolbar


  /*
   * Set the space (width) that is reserved for the thumbnail bar at the given location.
   * 
   * @param theSpaceForThumbnailbar The width of the thumbnail bar.
   * @param theDisplayLocation The side the thumbnail bar is displayed on.
   */
  public void setSpaceForThumbnailbar(int theSpaceForThumbnailbar, EnumPreferenceTypes.DisplayLocation theDisplayLocation)
  {
    if ( EnumPreferenceTypes.DisplayLocation.LEFT == theDisplayLocation )
    {
      itsSpaceForLeftThumbnailbar = theSpaceForThumbnailbar;
    }//if
    else if ( EnumPreferenceTypes.DisplayLocation.RIGHT == theDisplayLocation )
    {
      itsSpaceForRightThumbnailbar = theSpaceForThumbnailbar;
    }//else
    
    updateLayout();
  } //setSpaceForThumbnailbar
  
}
