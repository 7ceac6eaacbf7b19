/*
 * Manages the study windows shown side by side in the viewer, plus floating study windows that sit
 * in separate containers. When the primary study changes, it clears every window and rebuilds the
 * display from a study presentation, a hanging protocol or a single-cell layout. It then starts
 * optional viewers for key images, orders, reports, the ER panel and voice clips. setLayoutModel
 * is the central step: it rebuilds the split pane from the docked window list in list order, sizes
 * each window from the layout weights and the reserved toolbar, colourbar and thumbnail space, and
 * notifies study layout listeners. The nested StudyWindowManagerBlob captures a layout and its
 * window blobs as XML or reads them back, and restoreWindowState turns a blob back into windows.
 */
package com.torvodor.viewer.container;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.EnumPreferenceTypes.DisplayLocation;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PosteriorNippleLine;
import com.torvodor.renderer.presentation.marktation.BreastLandmarks;
import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.renderer.presentation.marktation.BreastMarktation;
import com.torvodor.renderer.presentation.marktation.MarktationEditor;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.ImageViewerContainerState;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.command.app.StudyLayout;
import com.torvodor.viewer.command.app.StudyLayoutMenu;
import com.torvodor.viewer.command.image.BreastMarktationController;
import com.torvodor.viewer.command.image.FreeTextGlassPane;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.command.study.ERViewer;
import com.torvodor.viewer.command.study.OrderViewer;
import com.torvodor.viewer.command.study.ReportViewer;
import com.torvodor.viewer.command.study.UseForeignPresentation;
import com.torvodor.viewer.command.study.UseHangingProtocol;
import com.torvodor.viewer.command.study.UseStudyPresentation;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.integration.terarecon.TerareconComponent;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDViewer;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.ui.JGridSplitPane;
import com.torvodor.viewer.ui.JMultiSplitPane;
import com.torvodor.viewer.ui.JNonRegularSplitPane;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.SplitbarDoubleClickListener;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.xml.ParseXML;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * @file StudyWindowManager.java
 * @brief: manages StudyWindow instances
 */
public class StudyWindowManager extends ReferenceCountedJPanel implements
		SelectedPanel.SelectionListener,
		StudyManager.PrimaryStudyChangedListener,
		StudyManager.CurrentHangingProtocolChangeListener,
		EventNotifier<SeriesWindowEvent>,
		ThreeDViewer.ImageSetLoadListener,
		ImageViewerContainerState,
		PreferenceManager.PreferenceChangeListener
{
	private static final long serialVersionUID = 5110514732694582025L;

	@Override
	public ImageViewerContainer getImageViewerContainer()
	{
		// Two owner hops: first the content pane given to the constructor, then its container. The
		// study manager, the mouse mode manager and the full-screen state are all read through
		// this chain, so none of them can be reached before m_imageViewerContentPane is set.
		return getOwner().getOwner();
	}
	
	public InPlace3dWindowManager getInPlace3dWindowManager()
	{
		// clearExistingStudy replaces this instance on every primary study change, so callers
		// should not keep the returned reference across study loads.
		return itsInPlace3dWindowManager;
	}
	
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
	 * Callback for changes to the series layout inside study windows. Both restore paths fire it
	 * through notifySeriesLayoutListeners with the layout of the first docked window.
	 */
	public interface SeriesLayoutChangeListener
	{
		public void layoutChanged( LayoutModel theNewLayout );
	}
	
	public synchronized void addSeriesLayoutChangeListener(SeriesLayoutChangeListener theListener)
	{
		// Duplicates are ignored, so a listener is called once per notification however often it
		// registers.
		if (!itsSeriesLayoutChangeListeners.contains(theListener))
		{
			itsSeriesLayoutChangeListeners.add(theListener);
		}
	}
	
	public synchronized void removeSeriesLayoutChangeListener(SeriesLayoutChangeListener theListener)
	{
		itsSeriesLayoutChangeListeners.remove(theListener);
	}
	
	/**
	 * The live list is iterated while this manager is locked, so a listener must not add or remove
	 * series layout listeners from inside layoutChanged.
	 */
	public synchronized void notifySeriesLayoutListeners(LayoutModel layoutModel)
	{
		for (SeriesLayoutChangeListener aListener : itsSeriesLayoutChangeListeners)
		{
			aListener.layoutChanged(layoutModel);
		}
	}

	/**
	 * Callback for changes to the grid of study windows itself. It is fired at the end of each
	 * setLayoutModel pass that reaches the rebuild, after the new split pane is laid out.
	 */
	public interface StudyLayoutChangeListener 
	{
		public void layoutChanged( LayoutModel theNewLayout );
	}

	public synchronized void addStudyLayoutChangeListener(StudyLayoutChangeListener listener)
	{
		// The assertion runs only when assertions are enabled. Without them, a second registration
		// adds the listener twice, and it is then called twice per layout change.
		assert(!m_studyLayoutChangeListeners.contains(listener));
		m_studyLayoutChangeListeners.add(listener);
	}

	public synchronized void removeStudyLayoutChangeListener(StudyLayoutChangeListener listener)
	{
		// List removal drops only the first matching entry.
		assert(m_studyLayoutChangeListeners.contains(listener));
		m_studyLayoutChangeListeners.remove(listener);
	}

	/**
	 * Implemented by holders of presentation-dependent state.
	 * notifyStudyPresentationChangeListeners asks each of them to drop that state before a saved
	 * presentation is restored.
	 */
	public interface StudyPresentationChangeListener 
	{
		public void disposeCurrentPresentation();
	}
	
	public synchronized void addStudyPresentationChangeListener(StudyPresentationChangeListener listener)
	{
		assert(!itsStudyPresentationChangeListeners.contains(listener));
		itsStudyPresentationChangeListeners.add(listener);
	}

	public synchronized void removeStudyPresentationChangeListener(StudyPresentationChangeListener listener)
	{
		assert(itsStudyPresentationChangeListeners.contains(listener));
		itsStudyPresentationChangeListeners.remove(listener);
	}
	
	/**
	 * called when a new Study Layout is set, which occurs in the event dispatch thread.<br>
	 * The notification happens while <code>this</code> is locked.  In order to avoid
	 * possible deadlock caused by inconsistent ordering of locks,
	 * listeners should not qualitatively lock their local objects during notification but should
	 * instead do their processing in a separate thread.
	 * @param layoutModel
	 */
	private synchronized void notifyStudyLayoutListeners(LayoutModel layoutModel)
	{
		// WARNING:  this should only be called from StudyWindowManager.setLayoutModel()
		// make a shallow copy of the list in order to allow StudyLayoutChangeListeners
		// to remove themselves if necessary
		ArrayList<StudyLayoutChangeListener> copyOfChildren = new ArrayList<StudyLayoutChangeListener>(
				m_studyLayoutChangeListeners.size());
		// Taking the lock again does not block because Java monitors are reentrant. The snapshot
		// is what lets a listener remove itself from inside layoutChanged without disturbing the
		// loop below.
		synchronized (this)
		{
			copyOfChildren.addAll(m_studyLayoutChangeListeners);
		}
		for (int i = 0; i < copyOfChildren.size(); ++i)
		{
			StudyLayoutChangeListener listener = copyOfChildren.get(i);
			listener.layoutChanged( layoutModel );
		}
	}
	
	/**
	 * Add a {@link MouseModeChangeListener} to the {@link MouseModeManager}.
	 * @param theListener the listener to be added.
	 */
	public synchronized void addMouseModeChangeListener(MouseModeManager.MouseModeChangeListener theListener)
	{
		// When there is no mouse mode manager, the listener is dropped without an error, so a
		// caller that registers too early gets no notifications.
		if (getMouseModeManager() != null)
		{
			getMouseModeManager().addMouseModeChangeListener(theListener);
		}
	}
	
	/**
	 * Remove a {@link MouseModeChangeListener} from the {@link MouseModeManager}.
	 * @param theListener the listener to be removed.
	 */
	public synchronized void removeMouseModeChangeListener(MouseModeManager.MouseModeChangeListener theListener)
	{
		if (getMouseModeManager() != null)
		{
			getMouseModeManager().removeMouseModeChangeListener(theListener);
		}
	}


	
	/**
	 * Asks every StudyPresentationChangeListener to dispose its current presentation.
	 */
	public synchronized void notifyStudyPresentationChangeListeners()
	{
			
		// Listeners are called in registration order from the live list while this manager is
		// locked. Both restore paths call this right after clearing all study windows.
		for (int i = 0; i < itsStudyPresentationChangeListeners.size(); ++i)
		{
		
			StudyPresentationChangeListener listener = itsStudyPresentationChangeListeners.get(i);
			listener.disposeCurrentPresentation();
		}
	}
	/**
	 * Records the colourbar width and passes it only to the rightmost docked windows. The current
	 * right divider position is saved first, so that onResized can put the divider back after the
	 * colourbar change resizes this panel. The saved position is left unchanged when the first
	 * child is not a JMultiSplitPane.
	 */
	public void setSpaceForColourbar(int theSpaceForColourbar )
	{
		if(this.getComponentCount() > 0)
		{
			if(this.getComponent(0) instanceof JMultiSplitPane)
			{
				JMultiSplitPane aSplitPane = (JMultiSplitPane)this.getComponent(0);
				itsRightDividerPosition = aSplitPane.getRightDividerPosition();
			}
		}
		itsSpaceForColourbar = theSpaceForColourbar;
		
		for(StudyWindow aStudyWindow : itsRightmostStudyWindows)
		{
			aStudyWindow.setSpaceForColourbar(theSpaceForColourbar);
		}
	}
	
	/**
	 * Only one side holds toolbar space at a time: the other side is zeroed. A move from one side
	 * to the other rebuilds the layout with series adjustment, but the first call, while
	 * itsAppToolbarLocation is still null, does not. In every case itsAppToolbarChangeFlag makes
	 * the next resize rebuild the layout.
	 */
	public void setSpaceForAppToolbar(int theSpaceForAppToolbar, DisplayLocation theDisplayLocation)
	{
		if( DisplayLocation.RIGHT == theDisplayLocation)
		{
			itsSpaceForRightApptoolbar = theSpaceForAppToolbar;
			itsSpaceForLeftApptoolbar = 0;
		}
		else
		{
			itsSpaceForLeftApptoolbar = theSpaceForAppToolbar;
			itsSpaceForRightApptoolbar = 0;
		}
		
		if(itsAppToolbarLocation != null && !itsAppToolbarLocation.equals(theDisplayLocation))
		{
			setLayoutModel(new LayoutModel(m_layoutModel.getRows(), m_layoutModel.getCols()), true);
		}
		
		itsAppToolbarLocation = theDisplayLocation;
		
		itsAppToolbarChangeFlag = true;
	}
	
	/**
	 * Pushes thumbnail space to the windows on the matching edge. TOP, BOTTOM or any other
	 * location changes nothing here. The stored values also feed the minimum frame width computed
	 * in setLayoutModel.
	 */
	public void setSpaceForThumbnailbar( int theSpaceForThumbnailbar, DisplayLocation theDisplayLocation )
	{
		if(DisplayLocation.RIGHT == theDisplayLocation)
		{
			itsSpaceForRightThumbnailbar = theSpaceForThumbnailbar;
			
			for(StudyWindow aStudyWindow : itsRightmostStudyWindows)
			{
				aStudyWindow.setSpaceForThumbnailbar(theSpaceForThumbnailbar);
			}
		}
		else if (DisplayLocation.LEFT == theDisplayLocation)
		{
			itsSpaceForLeftThumbnailbar = theSpaceForThumbnailbar;
			
			for(StudyWindow aStudyWindow : itsLeftmostStudyWindows)
			{
				aStudyWindow.setSpaceForThumbnailbar(theSpaceForThumbnailbar);
			}
		}
	}
	
	/**
	 * get the space for Colourbar set in StudyWindowManager.
	 */
	public int getSpaceForColourbar()
	{
		return itsSpaceForColourbar;
	}
	
	/**
	 * Appends to the docked list only. The split pane is built from this list in setLayoutModel,
	 * so the window takes part in the display from the next rebuild.
	 */
	protected void addStudyWindow( StudyWindow theStudyWindow )
	{
		m_studyWindows.add( theStudyWindow );
	}
	
	/**
	 * Frees every docked and floating window and empties both lists, leaving the layout model
	 * untouched. The active text, free-text and marktation editor instances are disposed before
	 * any window is freed.
	 */
	private void clearAllStudyWindows()
	{
		TextGlassPane.disposeActiveInstance();
		FreeTextGlassPane.disposeActiveInstance();
		MarktationEditor.disposeActiveInstance();
		
		// The edge lists hold references to docked windows that are about to be freed.
		// setLayoutModel refills them on the next rebuild.
		itsRightmostStudyWindows.clear();
		itsLeftmostStudyWindows.clear();

		// The list is copied and emptied before freeing, so freeInstance runs over a snapshot.
		// Anything reached from it that reads or changes m_studyWindows sees an empty list and
		// cannot disturb this loop.
		List<StudyWindow> aStudyWindowList = new ArrayList<StudyWindow>( m_studyWindows );
		m_studyWindows.clear();
		for(StudyWindow aStudyWindow : aStudyWindowList)
		{
			aStudyWindow.freeInstance();
		}

		List<StudyWindow> aFloatingStudyWindowList = new ArrayList<StudyWindow>( m_floatingStudyWindows );
		m_floatingStudyWindows.clear();
		for(StudyWindow aStudyWindow : aFloatingStudyWindowList)
		{
			// Each floating window has its own dialog. The dialog is disposed before the window is
			// freed so that it is not left behind on screen.
			Container aParent = aStudyWindow.getTopLevelAncestor(); 
			
			if(aParent instanceof JDialog)
			{
				((JDialog)(aParent)).dispose();
			}
			aStudyWindow.freeInstance();
		}
	}
	/**
	 * True once primaryStudyChanged has finished building windows for a study. clearExistingStudy
	 * resets it to false at the start of each change.
	 */
	public boolean getInitialLoadStudyOccuredFlag()
	{
		return m_InitialLoadOfStudyOccured;
	}	

	protected void setInitialLoadStudyOccuredFlag( boolean flag )
	{
		m_InitialLoadOfStudyOccured = flag;
	}
		
	/**
	 * Affects docked windows only; floating windows are not touched.
	 */
	public void setHeavyWeightComponentsVisible(boolean isVisible)
	{
		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			aStudyWindow.setHeavyWeightComponentsVisible(isVisible);
		}
	}

	private static final Logger m_logger = Logger.getLogger(StudyWindowManager.class);
	
	/**
	 * Rebuilds the display for a new primary study. The work is wrapped in a Runnable that runs at
	 * once on the event dispatch thread, or is queued there from any other thread. From a
	 * background thread this method therefore returns before any window exists. A null study only
	 * clears the windows and resets the toggle layout.
	 */
	@Override
	public void primaryStudyChanged(final Study newPrimaryStudy)
	{
		m_logger.info("primaryStudyChanged: enter (outside run)");
		Runnable aRunnable = new Runnable() {
			public void run()
			{
				String aStopWatchName = "PROFILE: primaryStudyChanged:";
				StopWatch aStopWatch = new StopWatch(aStopWatchName);
				aStopWatch.start();
				clearExistingStudy();
			
				m_logger.info(aStopWatch.formatLapTime("clearAllStudyWindows"));
			
				m_logger.debug("primaryStudyChanged: after clearAllStudyWindows");
			
				if (newPrimaryStudy != null)
				{
					// A study whose locator is a file URL is local. Hanging protocols, the order
					// viewer and the report viewer are tried only for server studies. Study
					// presentations are also allowed when the viewer was launched from CD.
					boolean aServerStudy = !getStudyManager().getStudyLocator(newPrimaryStudy.getStudyInstanceUID()).isFileURL();
			
					StudyPresentationSteps aStudyPresentationList = getStudyManager().getStudyPresentationList(newPrimaryStudy.getStudyInstanceUID());
			
					m_logger.info(aStopWatch.formatLapTime("getStudyPresentationList(newPrimaryStudy.getStudyInstanceUID())"));

					boolean studyPresentationLoaded = false;
					
					boolean canUserViewSPs = PreferenceManager.getInstance().hasPrivilege("vw.access.study.presentation");

					m_logger.debug("primaryStudyChanged: before getting SPs");
					
					// Study presentations are tried first: the default step from the list is
					// applied when the user holds the privilege. studyPresentationLoaded takes
					// applyStudyPresentationStep's result, so a false result falls through to the
					// hanging protocol branch below.
					if ( canUserViewSPs && (aStudyPresentationList != null) && (aServerStudy || ViewerApplication.isViewerLaunchedFromCD() ) )
					{
						try
						{
							StudyPresentationStep aStep = aStudyPresentationList.getDefaultStudyPresentationStep();
			
							if (aStep != null)
							{
								// After the step is applied, a docked window must hold the primary
								// study, because its title is refreshed without a null check.
								UseStudyPresentation userSP = new UseStudyPresentation(aStep,getImageViewerContainer());
								studyPresentationLoaded = userSP.applyStudyPresentationStep();	
								getPrimaryStudyWindow().updateWindowTitle();
								m_logger.info(aStopWatch.formatLapTime("Apply Study PresentationStep"));
							}
						
						} catch (Throwable theException)
						{
							m_logger.info("primaryStudyChanged: unknown exception in SP loading", theException);
							SynthDialog.showMessageDialogInEventThread("Error Loading Study Presentation", "Study Load Exception", JOptionPane.ERROR_MESSAGE);
							// Marking the presentation as loaded after a failure skips the hanging
							// protocol attempt. Instead, a plain window for the study is added and
							// the layout reset to a single cell.
							studyPresentationLoaded = true;
							
							m_studyWindows.add(new StudyWindow(StudyWindowManager.this, newPrimaryStudy));
							setLayoutModel( new LayoutModel( 1, 1) );
						}
					}
					
					m_logger.debug("primaryStudyChanged: before getting HPs");

					if (studyPresentationLoaded == false)
					{
						List<HangingProtocolSummary> aHangingProtocolList = getStudyManager().getHangingProtocols();
						
						boolean canUserViewHPs = PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol");
						// Only the first summary in the list is used. A window for the new study
						// is appended before the protocol is fetched and applied.
						if ( canUserViewHPs && aHangingProtocolList != null && aHangingProtocolList.size() > 0 && aServerStudy)
						{
							m_studyWindows.add(new StudyWindow(StudyWindowManager.this, newPrimaryStudy));							
							HangingProtocolSummary aHangingProtocolSum = aHangingProtocolList.get(0);
							m_logger.info("Found Hanging Protocol:" + aHangingProtocolSum.getName());

							try
							{
								ExamServiceClient examClient = WebServiceClientCache.getInstance().getExamServiceClient(getStudyManager().getStudyLocator(newPrimaryStudy.getStudyInstanceUID()).getServerURL());
								HangingProtocol aProtocol = examClient.getHangingProtocol(aHangingProtocolSum, TorvodorApplicationDirectoryLocator.getHangingProtocolsCachePathFile().getAbsolutePath());
								m_logger.info(aStopWatch.formatLapTime("Get the Hanging Protocol from server"));
								UseHangingProtocol aUseHangingProtocol = new UseHangingProtocol(aProtocol, StudyWindowManager.this);
								
								// apply Foreign Presentation
								
								boolean aForeignPresentationsToLoad = false;
								// When foreign presentations exist, the protocol is only prepared
								// here. The common block below then applies the first foreign
								// presentation after sorting.
								if ( UseForeignPresentation.canApplyForeignPresentation() )
								{
									StudyPresentationSteps aStudyPresentationSteps = getStudyManager().getStudyPresentationList(newPrimaryStudy.getStudyInstanceUID());
									if ( ( aStudyPresentationSteps != null)
											&& ( aStudyPresentationSteps.getForeignPresentations() != null )
											&& ( !aStudyPresentationSteps.getForeignPresentations().isEmpty() ) )
									{
										aForeignPresentationsToLoad = true;
									}	    
								}
								
								if(aForeignPresentationsToLoad)
								{
									aUseHangingProtocol.prepareHangingProtocol();
								}
								else
								{
									aUseHangingProtocol.useHangingProtocol();
								}
								
								
								m_logger.info(aStopWatch.formatLapTime("Apply Hanging Protocol"));
								
							} catch (Throwable t)
							{
								m_logger.info("primaryStudyChanged: unknown exception in HP loading", t);
								SynthDialog.showMessageDialogInEventThread("Error Loading Hanging Protocol", "Study Load Exception", JOptionPane.ERROR_MESSAGE);
								
								m_studyWindows.add(new StudyWindow(StudyWindowManager.this, newPrimaryStudy));
								setLayoutModel( new LayoutModel( 1, 1) );
							}

							
						} 
						else
						{
						
							// Neither a presentation nor a protocol applies, so the study gets one
							// window in a 1x1 layout.
							aStopWatch.resetLapTime();
						
							m_logger.debug("primaryStudyChanged: before modality layout");
						
							m_studyWindows.add(new StudyWindow(StudyWindowManager.this, newPrimaryStudy));
							m_logger.info(aStopWatch.formatLapTime("After creating StudyWindow"));
							m_logger.debug("primaryStudyChanged: before setLayoutModel");
							setLayoutModel( new LayoutModel( 1, 1) );
							m_logger.info(aStopWatch.formatLapTime("Apply Modality layout"));
						}
					}

					// first apply foreign presentations for SP and the HP.  
					// The below code is common to both the scenarios
					
					if ( UseForeignPresentation.canApplyForeignPresentation() )
					{
						// This block runs for every path above, so a foreign presentation is
						// applied on top of whatever the presentation, protocol or modality layout
						// built.
						m_logger.debug("primaryStudyChanged: Looking for foreign presentation to apply.");
						
						aStopWatch.resetLapTime();
						StudyPresentationSteps aStudyPresentationSteps = getStudyManager().getStudyPresentationList(newPrimaryStudy.getStudyInstanceUID());
						if(aStudyPresentationSteps != null)
						{
							List<PRSeries> aForeignPresentations = new ArrayList<PRSeries>( aStudyPresentationSteps.getForeignPresentations().values() );
							
							if(aForeignPresentations.size() > 0)
							{
								// Sorting with the shared comparator decides which foreign
								// presentation wins, and only the first one after sorting is
								// applied.
								Collections.sort(aForeignPresentations, itsForeignPresentationComparator);
								
								new UseForeignPresentation( aForeignPresentations.get(0), true, newPrimaryStudy.getStudyInstanceUID(), null ).execute(StudyWindowManager.this);
							}
							else
							{
								m_logger.info("primaryStudyChanged: No foreign presentations present.");
							}
						}
						else
						{
							m_logger.info("primaryStudyChanged: No foreign presentations could be found.");
						}
						m_logger.info(aStopWatch.formatLapTime("Foreign Presentation"));
					}
					else
					{
						m_logger.debug("primaryStudyChanged: Foreign presentations is not applied");
					}
				    
                    m_logger.debug("primaryStudyChanged: before showKeyImageViewer");
					m_logger.debug(aStopWatch.formatLapTime("Study Window creation finished."));
					
					// The preference defaults to false, so the key image window opens only when it
					// is enabled.
					if(PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontage", false))
					{
					    // open the keyImage Window by firing off an Open Key Image Window event.
					    new OpenKeyImageWindow().execute(StudyWindowManager.this, getStudyManager().getKeyImageManager(newPrimaryStudy.getStudyInstanceUID()));
					    m_logger.info(aStopWatch.formatLapTime("Open Key Image Viewer"));
						
					}
					m_logger.debug("primaryStudyChanged: before loading of order viewer");
					
					if (PreferenceManager.getInstance().hasPrivilege("vw.access.order.viewer"))
					{
						if( aServerStudy && (PreferenceManager.getInstance().getPreferenceAsBoolean("showOrderViewer", false)) )
						{		
							// Orders are fetched on a SwingWorker thread so the study display is
							// not held up by the request. done() runs on the event dispatch thread
							// and opens the order viewer for the primary study window only if at
							// least one order came back. Failures in get() are logged and no
							// viewer opens.
							class OrderViewerLoader extends SwingWorker<List<SrvReq>,Object>
							{
					    		@Override
					    		public List<SrvReq> doInBackground()
					    		{
					    			List<SrvReq> aOrders = StudyManager.getPatientOrders(newPrimaryStudy.getPatientID(), newPrimaryStudy.getPtIDIssuer(), newPrimaryStudy.getAccessionNumber(), 
					    				getStudyManager().getStudyLocator(newPrimaryStudy.getStudyInstanceUID()).getServerURL());
			
					    			return aOrders;
					    		}
			
					    		@Override
					    		protected void done()
					    		{
					    			List<SrvReq> aLoadedListOfOrders = null;
					    			
					    			try
					    			{
					    				aLoadedListOfOrders = get();
					    			}
					    			catch (Exception anInterruptedOrExecutionEx)
					    			{
					    				m_logger.error("error on retrieval for order viewer", anInterruptedOrExecutionEx);
					    			}
					    			
									// Since we know we're done with the orders we can do this.
					    			if ( aLoadedListOfOrders != null && aLoadedListOfOrders.size() > 0 )
									{
										new OrderViewer(newPrimaryStudy.getStudyInstanceUID(), true, aLoadedListOfOrders).execute(getPrimaryStudyWindow());
									}
					    		}
					    	}
	
							new OrderViewerLoader().execute();
							m_logger.info(aStopWatch.formatLapTime("Finished creating background threads for order viewer."));
						}
					}
					
					m_logger.debug("primaryStudyChanged: before loading of report viewer");
					if(PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab"))
					{
						if( aServerStudy && PreferenceManager.getInstance().getPreferenceAsBoolean("showReportViewer", false))
						{		
	
							// The report viewer is created through SwingInvoker on the event
							// dispatch thread. Any exception is logged, so it cannot abort the
							// rest of the study load.
							Runnable aRunnable = new Runnable()
							{
								@Override
								public void run() 
								{
									try
									{
										 new ReportViewer(newPrimaryStudy.getStudyInstanceUID()).execute(
												getPrimaryStudyWindow(), true );										 
									}catch(Exception anException)
									{
										m_logger.error(anException.getMessage(),anException);
									}
									
								}
							};
							
							SwingInvoker.runInEventDispatcher(aRunnable, true);
							
							m_logger.info(aStopWatch.formatLapTime("Finished creating ReportViewer dialog."));
						}
					}
			
					m_logger.debug("primaryStudyChanged: before open ER workflow panel");
					
					// The decision whether to open the ER panel is made on a worker thread; see
					// getERPanelLauncher.
					getERPanelLauncher(newPrimaryStudy).execute();
					
					m_logger.info(aStopWatch.formatLapTime("Finished creating background threads for ER panel."));
			
					m_logger.debug("primaryStudyChanged: before open voice clip");
			
					openVoiceClipInBackground(newPrimaryStudy);

					m_logger.info(aStopWatch.formatLapTime("Finished opening voice clip dialog."));
				}
				// If the Layout is not the default one, then we want to make those Layout as
				// Toggle layout to support double clicking of Image for first time.
				
				if(!itsHPChangedDefaultLayout || (newPrimaryStudy == null))
				{
					// Runs when no restored presentation changed the layout from 1x1
					// (itsHPChangedDefaultLayout, set by restoreWindowState) or when there is no
					// study. It clears any toggle layout that setLayoutModel stored.
					setToggleLayoutModel(null);
				}
				
				m_logger.info("primaryStudyChanged: before revalidate");
				revalidate();
				// Set last, after every viewer has been started, so the flag means the whole study
				// load has finished.
				m_InitialLoadOfStudyOccured = true;
				m_logger.debug("primaryStudyChanged: exit");
				m_logger.info(aStopWatch.formatTime("Finished primaryStudyChanged."));
			}
		};
		if(SwingUtilities.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
		m_logger.debug("primaryStudyChanged: exit (outside run)");
	}

	/**
	 * Shared comparator that orders foreign presentations; the first element after sorting is the
	 * one applied.
	 */
	private final static StudyPresentationSteps.ForeignPresentationComparator itsForeignPresentationComparator = new StudyPresentationSteps.ForeignPresentationComparator();

	/**
	 * Creates a new instance of a class that can be executed in a background thread to asynchronously
	 * create an ER panel.
	 * 
	 * @param study the study for which to create the ER panel
	 * 
	 * @return instance of a class that can be executed in a background thread.
	 */
	private SwingWorker<Boolean, Void> getERPanelLauncher(final Study study) {

		// doInBackground decides from the erAutoLaunch preference. "Always" (any case) launches.
		// "OnRuleMatch" (exact case) evaluates a named study rule against the image set of the
		// study window's selected series window, or else its first one. "OnStatusMatch" (any case)
		// compares the study's workflow status with a comma-separated list. The default "Never",
		// or any other value, does not launch. done() opens the ER viewer on the event dispatch
		// thread when the result is true.
		return new SwingWorker<Boolean, Void>() {
			@Override
			public Boolean doInBackground() {

				String erAutoLaunch = PreferenceManager.getInstance().getPreference("erAutoLaunch", "Never");
				boolean launchERPanel = false;
				if ("Always".equalsIgnoreCase(erAutoLaunch)) {
					launchERPanel = true;
				} else if ("OnRuleMatch".equals(erAutoLaunch)) {
					String erAutoLaunchRuleName = PreferenceManager.getInstance().getPreference("erAutoLaunchRule", "");

					// An empty rule name stops here with false, before any window lookup.
					if (StringUtils.isNullOrEmpty(erAutoLaunchRuleName)) {
						return false;
					}

					try {
						String suid = study.getStudyInstanceUID();
						StudyWindow studyWindow = getStudyWindow(suid);
						if (studyWindow == null) {
							m_logger.warn("Failed to evaluate the rule for auto launch ER panel. " + "StudyWindow instance is null for study: " + suid);
							return false;
						}

						SeriesWindowManager seriesWindowManager = studyWindow.getSeriesWindowManager();
						if (seriesWindowManager == null) {
							m_logger.warn("Failed to evaluate the rule for auto launch ER panel. " + "SeriesWindowManager instance is null for study: " + suid);
							return false;
						}

						AbstractSeriesWindow aSeriesWindow = seriesWindowManager.getSelectedSeriesWindow();
						ImageSet anImageSet = null;
						// Without a selected series window the first one is used, so by default
						// the rule sees the study's first image set.
						if (aSeriesWindow == null) {
							aSeriesWindow = seriesWindowManager.getFirstSeriesWindow();
						}
						
						if (aSeriesWindow != null) {
							anImageSet = (ImageSet) aSeriesWindow.getImageSet();
						}

						if (anImageSet == null) {
							m_logger.warn("Failed to evaluate the rule for auto launch ER panel. " + "Imageset is null for study: " + suid);
							return false;
						}
						SimpleTimer ruleExecutionTimer = new SimpleTimer();
						ClientSideRuleContext aRuleContext = new ClientSideRuleContext(ViewerApplication.getServerRootURL());
						SeriesConditionTarget aConditionTarget = new SeriesConditionTarget(null, ViewerApplication.getServerRootURL(), anImageSet, null);

						Rule erAutoLaunchRule = aRuleContext.getRule(erAutoLaunchRuleName, Rule.Type.STUDY);
						if (erAutoLaunchRule == null) {
							m_logger.error("Failed to instantiate Rule " + erAutoLaunchRuleName);
							launchERPanel = false;
						} else {
							// A rule result above zero counts as a match; zero or a negative
							// result does not launch.
							launchERPanel = erAutoLaunchRule.evaluate(aConditionTarget, aRuleContext, new RuleDepthTracker()) > 0;
						}

						if (m_logger.isDebugEnabled()) {
							m_logger.debug("getERPanelLauncher() : ER Rule matching time: " + SimpleTimer.formatNanos(ruleExecutionTimer.getElapsedNanos()));
						}
					} catch (Exception ex) {
						// An exception thrown before the rule result is stored leaves
						// launchERPanel false; it is logged with the rule name.
						m_logger.error("Failed to evaluate the ER auto launch rule Rule " + erAutoLaunchRuleName, ex);
					}
				} else if ("OnStatusMatch".equalsIgnoreCase(erAutoLaunch)) {
					// assumes that all the elements in comma separated elements shouldn't have spaces in it
					String erAutoLaunchStatusPreferences = PreferenceManager.getInstance().getPreference("erAutoLaunchStatuses", "");
					if (!StringUtils.isNullOrEmpty(erAutoLaunchStatusPreferences)) {
						// The list is split on commas without trimming. For example, "A, B" yields
						// "A" and " B", so a status of "B" would not match the second entry.
						List<String> statusList = Arrays.asList(erAutoLaunchStatusPreferences.split(","));

						WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(
								ViewerApplication.getServerRootURL());

						String currERStatus = aWorkflowStatusServiceClient.getStudyStatus(study.getStudyInstanceUID(), 6);
						// A missing status is mapped to "No Status", so that literal can be listed
						// in erAutoLaunchStatuses to launch for studies that have no status.
						if (StringUtils.isNullOrEmpty(currERStatus)) {
							currERStatus = "No Status";
						}

						if (statusList.contains(currERStatus)) {
							launchERPanel = true;
						}
					}
				}
				return launchERPanel;
			}

			@Override
			public void done() {
				try {
					// get() rethrows any exception from doInBackground; it is logged as a warning
					// and the panel stays closed.
					if (get()) {
						ERViewer erViewerCommand = new ERViewer();
						erViewerCommand.execute(getImageViewerContainer().getPrimaryTorvodorBrowser(), getStudyManager().getBaseUrl(), study.getStudyInstanceUID(),
								study.getPatientID(), study.getPtIDIssuer(), study.getAccessionNumber());
					}
				} catch (Exception erPanelRenderingException) {
					m_logger.warn(" Unable to open ER panel ", erPanelRenderingException);
				}
			}
		};
	}

	/**
	 * Only refreshes the primary window's title; nothing happens when no docked window holds the
	 * primary study.
	 */
	@Override
	public void currentHangingProtocolChanged()
	{
		if(getPrimaryStudyWindow() != null)
		{
			getPrimaryStudyWindow().updateWindowTitle();
		}
	}
	
	/**
	 * Three conditions must all hold: a study is given, the user has the listening privilege, and
	 * the automaticallyPlayVoiceClipOnLoad preference is on, which it is by default. The clip is
	 * then started only when the study summary reports that one is available.
	 */
	private void openVoiceClipInBackground(Study theNewPrimaryStudy)
	{
		if ((theNewPrimaryStudy != null) && (PreferenceManager.getInstance().hasPrivilege("vw.canlisten")) && (PreferenceManager.getInstance().getPreferenceAsBoolean("automaticallyPlayVoiceClipOnLoad", true)))
		{
  
			StudySummary studySummary = getStudyManager().getStudySummary(theNewPrimaryStudy.getStudyInstanceUID());
			if ((studySummary != null) && (studySummary.isVoiceClipAvailable()))
			{
				VoiceClip voiceClip = new VoiceClip(WebServiceClientUtils.getStudySynopsis(studySummary));
				voiceClip.execute(this);
			}
		}

	}
	
	/**
	 * Replaces every window with one showing the given study in a 1x1 layout, discards the key
	 * image containers, and reopens the key image window when the montage preference is on. Like
	 * primaryStudyChanged, it runs on the event dispatch thread. Any Throwable is printed rather
	 * than passed to the caller.
	 */
	public void loadModalityLayout(final Study theStudy)
	{
		Runnable aRunnable = new Runnable() {
			public void run()
			{
				try
				{
					clearAllStudyWindows();

					m_studyWindows.add(new StudyWindow(StudyWindowManager.this, theStudy));
					setLayoutModel( new LayoutModel( 1, 1) );

					// dispose the Key image containers
			        disposeAllKeyImageContainers();
			        
			        if(PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontage", false))
					{
					    // open the keyImage Window by firing off an Open Key Image Window event.
					    new OpenKeyImageWindow().execute(StudyWindowManager.this, getStudyManager().getKeyImageManager(theStudy.getStudyInstanceUID()));
					}

				}catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		};
		if(SwingUtilities.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
	}
	
	/**
	 * Only the window equal to the selected panel is marked selected, across docked and floating
	 * windows, and every other window is deselected. Selecting a panel that is not one of these
	 * windows therefore deselects them all.
	 */
	@Override
	public void panelSelected(SelectedPanel selectedPanel, SelectedPanel.EventType theEventType)
	{
		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			aStudyWindow.setSelected( aStudyWindow.equals(selectedPanel) );
		}
		
		for(StudyWindow aStudyWindow : m_floatingStudyWindows)
		{
			aStudyWindow.setSelected( aStudyWindow.equals(selectedPanel) );
		}
	}

	/**
	 * Series window events are not handled here. Registration and dispatch are delegated to the
	 * owning content pane, which keeps the listener list.
	 */
	@Override
	public void addListener( EventListener<SeriesWindowEvent> theEventListener )
	{
		m_imageViewerContentPane.addListener( theEventListener );
	}
		
	@Override
	public void notifyListeners( SeriesWindowEvent theEvent )
	{		
		m_imageViewerContentPane.notifyListeners( theEvent );
	}

	/** remove a listener 
	 * @param theEventListener the listener to remove */
	@Override
	public void removeListener( EventListener<SeriesWindowEvent> theEventListener )
	{
		m_imageViewerContentPane.removeListener( theEventListener );
	}
	
	/**
	 * Disposes the study windows if they have not been released before finalization.
	 */
	@Override
	protected void finalize() 
		throws Throwable
	{
		// dispose sets m_studyWindows to null, so a non-null list here means dispose was not
		// called for this instance.
		if(m_studyWindows != null)
		{
			m_logger.warn("finalize: possible resource leaks");
			dispose();
		}
		
		super.finalize();
	}
	
	/**
	 * Frees all windows, sets both window lists to null, and unregisters from the study manager
	 * and the preference manager. Methods that iterate the lists without a null check must not be
	 * called afterwards. getStudyManager still goes through the owner chain, so the owner must be
	 * intact when this runs.
	 */
	@Override
	protected void dispose()
	{
		clearAllStudyWindows();
		m_studyWindows = null;
		m_floatingStudyWindows = null;
		StudyManager aStudyManager = getStudyManager();
		aStudyManager.removePrimaryStudyChangeListener( this );
		aStudyManager.removeCurrentHangingProtocolChangedListener(this);
		PreferenceManager.getInstance().removePreferenceChangeListener( this );

		// The handler is attached only in the constructor; any split pane that is still a child
		// has it removed here.
		for(Component aComponent : getComponents())
		{
			if(aComponent instanceof JMultiSplitPane)
			{
				((JMultiSplitPane)aComponent).removeSplitbarDoubleClickActionListener( itsSplitbarHandler );
			}

		}
		itsSplitbarHandler = null;
	}
	
	/**
	 * Single-cell variant with no parent window, no preset series windows and no key image
	 * manager.
	 */
	public StudyWindow createFloatableStudyWindow( ReadOnlyImageSet imageSet )
	{
		return createFloatableStudyWindow(imageSet, new LayoutModel(1,1) );
	}
	
	public StudyWindow createFloatableStudyWindow( ReadOnlyImageSet imageSet, LayoutModel layoutModel)
	{	
		return createFloatableStudyWindow( null, null, imageSet, layoutModel, null );
	}

	/**
	 * Builds a floating window with as many cells as the layout has and adds it to the floating
	 * list, so that clearAllStudyWindows, selection and key image updates reach it. The
	 * foreign-study indicator is turned on when the window's study is not the same object as the
	 * primary study; a null study also counts as different from a non-null primary study.
	 */
	public StudyWindow createFloatableStudyWindow( StudyWindow parentStudyWindow, AbstractSeriesWindow[] abstractSeriesWindows, ReadOnlyImageSet imageSet, LayoutModel layoutModel, KeyImageManager keyImageManager )
	{
		StudyWindow studyWindow = new StudyWindow( this, parentStudyWindow, abstractSeriesWindows, imageSet, layoutModel.getNumCells(), layoutModel, keyImageManager);
		m_floatingStudyWindows.add(studyWindow);
		if ( studyWindow.getStudy() != getStudyManager().getPrimaryStudy() )
		{
			studyWindow.setDisplayFloatableForeignStudyIndicator( true );
		}
		return studyWindow;
	}

	/**
	 * Returns the first docked window flagged as third-party, or null when there is none.
	 */
	public StudyWindow getThirdPartyStudyWindow()
	{
		StudyWindow thirdPartyStudyWindow = null;
		for(StudyWindow studyWindow : m_studyWindows)
		{
			if(studyWindow.isThirdPartyStudyWindow())
			{
				thirdPartyStudyWindow = studyWindow;
				break;
			}
		}
		return thirdPartyStudyWindow;
	}
	
	/**
	 * Finds a place for the dedicated third-party viewer created here and returns its window, or
	 * null when no place fits. Only the displayed windows are scanned: three for a three-row
	 * layout, otherwise the layout's cell count. An empty window is preferred first. Next comes a
	 * window already holding this component type, which is reused with the new study and series,
	 * then any other third-party window. Last, a new window is added as an extra column when the
	 * layout is one row of fewer than four columns.
	 */
	public StudyWindow displayTerarecon(StudyWindow theParentStudyWindow, Study study, List<Series> series)
	{
		StudyWindow terareconStudyWindow = null;
		LayoutModel layoutModel = getLayoutModel();
		int numStudyWindowsDisplayed = (layoutModel.getRows() == 3) ? 3 : layoutModel.getNumCells();
		StudyWindow emptyStudyWindow = null, thirdPartyStudyWindow = null;
		int newTeraReconWindowCol = -1, terareconStudyWindowColNum = -1, thirdPartyStudyWindowColNum = -1, emptyStudyWindowColNum = -1;

		// find a Terarecon Window, an empty study window and third party window
		for (int i = 0; i < numStudyWindowsDisplayed; ++i)
		{
			StudyWindow studyWindow = m_studyWindows.get(i);
			// The else-if chain puts each window into at most one category, and only the first
			// window of each category is remembered.
			if ((terareconStudyWindow == null) && (studyWindow.getThirdPartyComponent() instanceof TerareconComponent))
			{
				terareconStudyWindow = studyWindow;
				terareconStudyWindowColNum = i;
			} else if ((thirdPartyStudyWindow == null) && studyWindow.isThirdPartyStudyWindow())
			{
				thirdPartyStudyWindow = studyWindow;
				thirdPartyStudyWindowColNum = i;
			} else if ((emptyStudyWindow == null) && (studyWindow != null) && (studyWindow.getStudy() == null) && !studyWindow.isThirdPartyStudyWindow())
			{
				emptyStudyWindow = studyWindow;
				emptyStudyWindowColNum = i;
			}
		}
		if (emptyStudyWindow != null) // put the terarecon viewer in the empty window
		{
			emptyStudyWindow.setThirdPartyComponent(theParentStudyWindow, new TerareconComponent(getImageViewerContainer().getImageViewerContentPane(), study, series, null));
			terareconStudyWindow = emptyStudyWindow;
			newTeraReconWindowCol = emptyStudyWindowColNum;
		} else if (terareconStudyWindow != null) // we found an already open terarecon viewer use it
		{
			terareconStudyWindow.getThirdPartyComponent().setStudySeries(study, series);
			newTeraReconWindowCol = terareconStudyWindowColNum;
		} else if (thirdPartyStudyWindow != null) // we found an open study window with another third party viewer try to use it.
		{
			thirdPartyStudyWindow.setThirdPartyComponent(theParentStudyWindow, new TerareconComponent(getImageViewerContainer().getImageViewerContentPane(), study, series, null));
			terareconStudyWindow = thirdPartyStudyWindow;
			newTeraReconWindowCol = thirdPartyStudyWindowColNum;
		} else if ((layoutModel.getRows() == 1) && (layoutModel.getCols() < 4)) // we are viewing normal layout and haven't reached the maximum of 4 columns
		{
			terareconStudyWindow = new StudyWindow(StudyWindowManager.this, theParentStudyWindow, new TerareconComponent(getImageViewerContainer().getImageViewerContentPane(),
					study, series, null));
			// Example: in a 1x2 layout where both windows hold studies, a new window is inserted
			// at index 2 and the layout becomes 1x3, so the window name carries column 2.
			newTeraReconWindowCol = layoutModel.getCols();
			m_studyWindows.add(layoutModel.getCols(), terareconStudyWindow);
			setLayoutModel(new LayoutModel(1, layoutModel.getCols() + 1)); // reset the layout
		} 
		if (terareconStudyWindow != null)
		{
			String studyWindowName = study.getStudyInstanceUID();
			// The name uses the series UID when exactly one series is given, otherwise the study
			// UID, after a prefix that holds the chosen column index.
			if (series.size() == 1) studyWindowName = series.get(0).getSeriesInstanceUID();
			studyWindowName = "Terarecon_StudyWindow(" + newTeraReconWindowCol + ")_" + studyWindowName;
			terareconStudyWindow.setName(studyWindowName);
			terareconStudyWindow.revalidate();
		}
		return terareconStudyWindow;
	}
	
	
	/**
	 * Opens the editor only for a localization marktation with an originating image window; any
	 * other input returns false at once. The editor is a floating study window over the
	 * originator's image set and current frame. It is placed at the series window's screen origin
	 * and sized like the originator. Returns true only when the user changed the landmarks, after
	 * the stored annotations have been updated.
	 */
	public boolean openBreastLandmarksDialog(StudyWindow theParentStudyWindow, ImageWindow theOriginator, BreastMarktation theMarktation)
	{
		if( (theMarktation instanceof BreastLocalizationMarktation) && (theOriginator != null) )
		{
			final String EDIT_NIPPLE = "Edit nipple location";
			final String EDIT_ALL = "Edit nipple location and chest wall";
			
			BreastLocalizationMarktation aLocalizationMarktation = (BreastLocalizationMarktation) theMarktation; 
			AbstractSeriesWindow theSeriesWindow = theOriginator.getSeriesWindow();
			StudyWindow studyWindow = new StudyWindow( this, theParentStudyWindow, theSeriesWindow.getImageSet(), theSeriesWindow.getCurrentImageFrameIndex(), aLocalizationMarktation);
			
			m_floatingStudyWindows.add(studyWindow);
			if ( studyWindow.getStudy()  != getStudyManager().getPrimaryStudy() )
			{
				studyWindow.setDisplayFloatableForeignStudyIndicator( true );
			}
				
			java.awt.Point location = new java.awt.Point(0, 0);
			String windowText = EDIT_NIPPLE; 
			// The MLO view code gets the title that includes the chest wall; every other view
			// edits only the nipple location.
			if("MLO".equals(theMarktation.getViewCode()))
			{
				windowText = EDIT_ALL;
			}
			// convertPointToScreen turns (0,0) in the series window into that window's top-left
			// corner on screen.
			SwingUtilities.convertPointToScreen(location, theSeriesWindow);
			new SeparateContainerWindow( studyWindow, theOriginator.getSize(), location, false, true, windowText, "", true, true );
			
			// After this window closes, if breast landmarks are updated, we need to update 
			// the existing saved Annotations.
			
				if(((BreastLocalizationMarktation)theMarktation).areBreastLandmarkUpdated())
				{
					m_logger.info("Breast Landmarks have been modified by the user for image " + theOriginator.getImageModel().getServerIndependentSOPInstanceUID() );		
	                    
					// Either the breast landmarks has changed; and we need to update
					// the breast Landmark objects.

					BreastLandmarks updatedLandmarks = aLocalizationMarktation.getBreastLandmarks( true );

					// For nipple location, we need to create a nipple location object if it doesnt exists.
					
					BreastMarktationController breastMarktationController = BreastMarktationController.getController( theParentStudyWindow.getStudy() );
                    breastMarktationController.setLandmarks( theOriginator, aLocalizationMarktation, updatedLandmarks);
                    
                    // Search for the nipple location for the annotations and based on that create or edit that nipple location.

                    Vector<NippleLocation> existingNippleLocations = theOriginator.getPresentationState().getNippleLocations();
                    
                    // Without a stored nipple location, the controller creates all landmark
                    // annotations from the marktation; with one, only the first entry is moved.
                    // The chest line and posterior nipple line below update only their first entry
                    // when one exists.
                    if( existingNippleLocations == null || existingNippleLocations.isEmpty())
                    {
                    	breastMarktationController.addBreastLandmarksAsAnnotations((BreastLocalizationMarktation) theMarktation, theOriginator);
                    }
                    else
                    {
                    	NippleLocation nipple = existingNippleLocations.get(0);
                    	nipple.setCenterPoint( updatedLandmarks.getNippleLocation());
                    }
                    
                    Vector<ChestLine> existingChestLine = theOriginator.getPresentationState().getChestLines();
                    if( existingChestLine == null || existingChestLine.isEmpty())
                    {
                    	//same as nipple location, a newly created scenario is covered by AddBreastLandMarks.
                    }
                    else
                    {
                    	ChestLine chestLine = existingChestLine.get(0);
                    	// The first two chest wall points become the line's start and end, so the
                    	// landmarks must hold at least two.
                    	chestLine.setStartPoint(updatedLandmarks.getChestWallPoints().get(0));
                    	chestLine.setEndPoint(updatedLandmarks.getChestWallPoints().get(1));
                    }

                    Vector<PosteriorNippleLine> existingPNLs = theOriginator.getPresentationState().getPosteriorNippleLines();
                    if( existingPNLs == null || existingPNLs.isEmpty())
                    {
                    	// same as nipple location, a newly created scenario is covered by AddBreastLandMarks.
                    }
                    else
                    {
                       PosteriorNippleLine PNL = existingPNLs.get(0);
                       PNL.setNipplePoint(updatedLandmarks.getNippleLocation());
                       PNL.setPosteriorNipplePoint(updatedLandmarks.getPosteriorNipplePoint());
                    }
                    
                    // Listeners are told about the change only after all three annotation types
                    // are updated.
                    breastMarktationController.notifyContentChangedForStudy(theOriginator);
                    
                    return true;
				}
		}
		
		return false;

	}

	/**
	 * The window always leaves the floating list. It is disposed and freed only when it still has
	 * a floating parent container.
	 */
	public void closeCurrentBreastLandmarksDialog(StudyWindow theStudyWindow)
	{
		if( theStudyWindow != null )
		{
			m_floatingStudyWindows.remove(theStudyWindow);
			
			if( theStudyWindow.getFloatingParentContainer() != null )
			{
				theStudyWindow.getFloatingParentContainer().disposeCurrentPresentation();
				theStudyWindow.freeInstance();
			}
		}
	}
	
	/**
	 * Like createFloatableStudyWindow but with a study instead of an image set, and always in a
	 * 1x1 layout.
	 */
	public StudyWindow createEmptyFloatableStudyWindow( StudyWindow parentStudyWindow, Study theStudy, KeyImageManager keyImageManager )
	{
		LayoutModel layoutModel = new LayoutModel(1,1);
		StudyWindow studyWindow = new StudyWindow(this, parentStudyWindow, theStudy, layoutModel.getNumCells(), layoutModel, keyImageManager);
		m_floatingStudyWindows.add(studyWindow);
		if ( studyWindow.getStudy() != getStudyManager().getPrimaryStudy() )
		{
			studyWindow.setDisplayFloatableForeignStudyIndicator( true );
		}
		return studyWindow;
	}
	
	/**
	 * Windows not in the floating list are ignored, so a second call for the same window does not
	 * free it twice.
	 */
	public void destroyFloatbleStudyWindow( StudyWindow floatableWindow )
	{
		if (m_floatingStudyWindows.contains(floatableWindow))
		{
			m_floatingStudyWindows.remove(floatableWindow);
			floatableWindow.freeInstance();
		}
	}
	
	/**
	 * The field initializers have already run, so the window lists exist. m_imageViewerContentPane
	 * is assigned before the first StudyWindow is built and before getStudyManager is called,
	 * because both reach the study manager through getOwner. The manager starts with rows*cols
	 * empty windows in one split pane; the real sizing happens in setLayoutModel.
	 */
	public StudyWindowManager( ImageViewerContentPane appWindow, LayoutModel layout )
	{
		m_layoutModel = layout;
		int rows = layout.getRows();
		int cols = layout.getCols();
		itsInPlace3dWindowManager = new InPlace3dWindowManager(this);
		m_imageViewerContentPane = appWindow;
		
		setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		setLayout( new BorderLayout() );
		
		
		int totalWindows = rows*cols;
		for ( int studyID= 0; studyID<totalWindows; ++studyID )
		{
			StudyWindow studyWindow = new StudyWindow(StudyWindowManager.this, (Study)null );
			m_studyWindows.add(studyWindow);
		}
	
		StudyWindow[] localStudyWindowArray = m_studyWindows.toArray( new StudyWindow[0] );
		// All windows go into one horizontal pane here, whatever the row count; setLayoutModel
		// rebuilds the pane for the actual shape.
		JMultiSplitPane aJMultiSplitPane = new JMultiSplitPane(JSplitPane.HORIZONTAL_SPLIT, localStudyWindowArray, rows*cols);
		
		itsSplitbarHandler = new SplitbarHandler();
		aJMultiSplitPane.addSplitbarDoubleClickActionListener(itsSplitbarHandler);

		add(aJMultiSplitPane, BorderLayout.CENTER );
		getStudyManager().addPrimaryStudyChangeListener(this);
		getStudyManager().addCurrentHangingProtocolChangedListener(this);
		// Resizes of this panel drive onResized, which either rebuilds the layout after a toolbar
		// change or restores a saved divider position.
		this.addComponentListener(new ComponentListener()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				
				
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				//ensures that whenever the component is resized, we set the divider positions
				// correctly.
				onResized();
			}

			@Override
			public void componentShown(ComponentEvent e)
			{
				
				
			}
		});
		
		getImageViewerContainer().addFrameComponentListener( new ComponentListener()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				
			}

			// setLayoutModel returns early while the frame is hidden, so the stored model is
			// applied here again once the frame is shown.
			@Override
			public void componentShown(ComponentEvent e)
			{
				setLayoutModel(m_layoutModel);
			}
			
		});

		PreferenceManager.getInstance().addPreferenceChangeListener(this);
	}

	/**
	 * A pending toolbar change is handled first with a full rebuild that includes series
	 * adjustment, and the flag is then cleared. Otherwise, a divider position saved by
	 * setSpaceForColourbar is applied once and reset to the -1 sentinel, so later resizes leave
	 * the divider alone.
	 */
	private void onResized()
	{
		if(itsAppToolbarChangeFlag)
		{
			setLayoutModel(m_layoutModel, true);
			itsAppToolbarChangeFlag = false;
		}
		else
		{
			// The first child must be a JMultiSplitPane here, otherwise the cast throws.
			JMultiSplitPane aSplitPane = (JMultiSplitPane) this.getComponent(0);
			if((aSplitPane != null) && (itsRightDividerPosition >= 0))
			{
				aSplitPane.setRightDividerPosition(itsRightDividerPosition);	
				itsRightDividerPosition = -1;
			}
		}
	}
	
	/**
	 * The weights come from the current sizes of all docked windows plus the colourbar space, so a
	 * caller that saves the layout captures any divider dragging. The stored object itself is
	 * returned, not a copy.
	 */
	public LayoutModel getLayoutModel()
	{
		// always compute the weights before handing out the layout model
		m_layoutModel.setWeightsForStudies( getWindows(), itsSpaceForColourbar);
		return m_layoutModel;
	}
	
	// note this tends to be heavyweight!!! repaints colourbar which can be slow - dang.
	public void setLayoutModel( LayoutModel layout, boolean theAdjustSeriesWindows  )
	{
		// reset the look and feel back to the system look and feel
		LookAndFeelManager.resetSystemLookAndFeel();
		
		// The old shape is kept so that adjustLayout can map series windows from it; -1 means
		// there was no previous model.
		int aRowsOld = -1;
		int aColsOld = -1;
		if(m_layoutModel != null)
		{
			aRowsOld = m_layoutModel.getRows();
			aColsOld = m_layoutModel.getCols();
		}
		
		m_layoutModel = layout;
		int rows = layout.getRows(); 
		int cols = layout.getCols();
		float[] rowWeights = layout.getRowWeights();
		float[] colWeights = layout.getColWeights();
		
		// The cell count decides how many docked windows must exist and which slot is the last
		// visible one. Example: a 2x2 model gives 4, while a three-row model is cut to 3 just
		// below, whatever cols says.
		int totalWindows = rows*cols;

		// If it is compare 3x2 layout, limit it to 3 windows
		if(rows == 3)
		{
			totalWindows = 3;
		}

		// Old split panes are hidden and disposed before removeAll. Heavyweight components of
		// every series window are hidden during the rebuild and shown again near the end.
		for(Component aComponent : getComponents())
		{
			if(aComponent instanceof JMultiSplitPane)
			{
				aComponent.setVisible(false);
				((JMultiSplitPane)aComponent).dispose();
			}
		}

		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			if(aStudyWindow.getSeriesWindowManager() != null)
			{
				aStudyWindow.getSeriesWindowManager().setHeavyWeightComponentsVisible(false);
			}
		}

		removeAll();

		// Missing windows are padded with empty ones. Surplus windows stay in the list, so
		// shrinking a layout and growing it again brings the same windows back.
		if(totalWindows > m_studyWindows.size())
		{
			for (int i = m_studyWindows.size(); i < totalWindows; ++i  )
			{
				StudyWindow studyWindow = new StudyWindow(StudyWindowManager.this, (Study)null );
				m_studyWindows.add(studyWindow);
			}
		}
		
		try {
			StudyWindow aPrimaryStudyWindow = getPrimaryStudyWindow();
			if (aPrimaryStudyWindow != null) {
				int currentIndexOfPrimaryStudyWindow = m_studyWindows.indexOf(aPrimaryStudyWindow);
				// Example: shrinking to 1x2 (two cells) while the primary window sits at index 3
				// swaps it with the window at index 1, so the primary study stays in the last
				// visible slot.
				if (currentIndexOfPrimaryStudyWindow > totalWindows - 1) {
					// New layout can't hold the primary study windows at currentPosotion.
					int newPrimaryWindowPosition = totalWindows - 1;
					StudyWindow oldWindow = m_studyWindows.set(newPrimaryWindowPosition, aPrimaryStudyWindow);
					m_studyWindows.set(currentIndexOfPrimaryStudyWindow, oldWindow);
				}
			}

		} catch (Throwable theException) {
			m_logger.info("Exception while swapping the primary study window ", theException);
		}
		
		// Every window is reset to hidden with no reserved space. The branches below size and show
		// the visible ones, and the queued task later gives colourbar and toolbar space back to
		// the edge windows.
		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			aStudyWindow.showOrHideDockableStatus( !isFullScreenMode() );
			aStudyWindow.setSpaceForColourbar(0);
			aStudyWindow.setSpaceForAppToolbar(0);
			aStudyWindow.clearSpaceForThumbnailbar();
			aStudyWindow.setVisible( false );
		}

		itsRightmostStudyWindows.clear();
		itsLeftmostStudyWindows.clear();
		
		// While the frame is hidden the rebuild stops here. m_layoutModel already holds the new
		// model, but no pane is added and no listeners are notified; the frame-shown listener in
		// the constructor applies the model again.
		if(getImageViewerContainer().getCurrentFrame().isVisible() == false)
		{
			return;
		}
		
		// until a better fix is found,  hard code a size if none has been initialized
		Dimension mainSize = getSize();
		
		// Before the first layout pass getSize() is 0x0, so the size is estimated from the frame's
		// content pane minus the app toolbar and two borders along the toolbar's axis. Example:
		// with content 1920x1080, a border of 1 and a 40-pixel toolbar at the top, the size is
		// 1920x(1080 - (2 + 40)) = 1920x1038. A side toolbar 60 wide gives (1920 - 62)x1080 =
		// 1858x1080.
		if(mainSize.width == 0 && mainSize.height == 0)
		{	
			//  Change the layout size
			int aBorderThickness = CustomLayeredPane.lineBorder.getThickness();
			DisplayLocation aDisplayLocation = getOwner().getDisplayLocation(); 
			boolean needToAdjustWidth = (DisplayLocation.LEFT == aDisplayLocation || DisplayLocation.RIGHT == aDisplayLocation);

			
			if (m_logger.isDebugEnabled())
			{
				m_logger.debug("AppToolBar location: " + aDisplayLocation + "; needToAdjustWidth: " + needToAdjustWidth);
			}

			//refresh to get the changed size
			m_logger.debug("Before AppToolBar refreshToolBar.");
			getOwner().getAppToolbar().refreshToolBar();

			Dimension aContentSize = getImageViewerContainer().getCurrentFrame().getContentPane().getSize();

			int appToolBarDiff = needToAdjustWidth ? 
									getOwner().getAppToolbar().getPreferredSize().width : 
									getOwner().getAppToolbar().getPreferredSize().height;

			if (m_logger.isDebugEnabled())
			{
				m_logger.debug("Frame content pane size: " + aContentSize + "; appToolBarDiff: " + appToolBarDiff);
			}
			
			int newHight = 	needToAdjustWidth ? 
							aContentSize.height : 
							aContentSize.height - ((2* aBorderThickness) + appToolBarDiff);
			
			int newWidth = 	needToAdjustWidth ? 
							aContentSize.width - ((2* aBorderThickness) + appToolBarDiff) :
							aContentSize.width;  

			mainSize = new Dimension(newWidth,newHight);
		}
		
		if (m_logger.isDebugEnabled())
		{
			m_logger.debug("mainSize: " + mainSize);
		}
		
		// Divider thickness in pixels comes from the comparisonSplitterSize preference, 7 by
		// default. It is subtracted from the space being shared and also passed to the new split
		// pane.
		int dividerSize = PreferenceManager.getInstance().getPreferenceAsInt("comparisonSplitterSize", 7);
		StudyWindow[] localStudyWindowArray = m_studyWindows.toArray( new StudyWindow[m_studyWindows.size()] );
		// following code is a bit uggly.
		if(rows == 3)
		{
			// Minimum frame size for the three-window shape. The width is two minimum widths plus
			// one divider, the colourbar and 10 pixels; the height is two minimum heights plus a
			// divider and 50 pixels. Every window is measured by the first window's minimum size.
			Dimension minViewerSize = new Dimension(2* localStudyWindowArray[0].getMinimumSize().width + dividerSize
					+ itsSpaceForColourbar + MIN_WIDTH_BUFFER, 
					2* localStudyWindowArray[0].getMinimumSize().height + dividerSize +  MIN_HEIGHT_BUFFER);
			
			getOwner().getOwner().getCurrentFrame().setMinimumSize( minViewerSize);
			
			this.add( new JNonRegularSplitPane( localStudyWindowArray, cols, mainSize, rowWeights, colWeights, itsSpaceForColourbar, dividerSize, itsSpaceForLeftApptoolbar, itsSpaceForRightApptoolbar ), BorderLayout.CENTER );
			
			// cols decides which windows form the left and right edges of the three-window shape.
			// Those lists decide which windows receive colourbar, toolbar and thumbnail space. For
			// cols 1 or 0, window 0 is on both edges.
			if(cols == 2)
			{
				itsLeftmostStudyWindows.add(m_studyWindows.get(0));

				itsRightmostStudyWindows.add(m_studyWindows.get(1));
				itsRightmostStudyWindows.add(m_studyWindows.get(2));
			}
			else if(cols == 3)
			{
				itsRightmostStudyWindows.add(m_studyWindows.get(0));
				itsLeftmostStudyWindows.add(m_studyWindows.get(1));
				itsLeftmostStudyWindows.add(m_studyWindows.get(2));
			}
			else if(cols == 1 ||  cols == 0)
			{
				itsLeftmostStudyWindows.add(m_studyWindows.get(0));
				itsRightmostStudyWindows.add(m_studyWindows.get(0));

				itsLeftmostStudyWindows.add(m_studyWindows.get(1));
				itsRightmostStudyWindows.add(m_studyWindows.get(2));
			}
		}
		else if(rows == 2)
		{
			// The minimum frame width counts every column's minimum width, the dividers between
			// columns, all reserved colourbar, toolbar and thumbnail space, and 10 pixels. The
			// height counts two rows, one divider and 50 pixels.
			Dimension minViewerSize = new Dimension(cols*localStudyWindowArray[0].getMinimumSize().width + (cols-1)*dividerSize
											+ itsSpaceForColourbar + itsSpaceForLeftApptoolbar + itsSpaceForRightApptoolbar + itsSpaceForRightThumbnailbar + itsSpaceForLeftThumbnailbar + MIN_WIDTH_BUFFER, 
											rows*localStudyWindowArray[0].getMinimumSize().height + (rows-1)*dividerSize + MIN_HEIGHT_BUFFER);
			
			getOwner().getOwner().getCurrentFrame().setMinimumSize( minViewerSize);
			
			
			// The first half of the windows goes to the top row and the rest to the bottom: for
			// 2x2 that is windows 0 and 1, then 2 and 3; for 2x1 it is window 0, then window 1.
			for (int i = 0; i < totalWindows/2; ++i)
			{
				localStudyWindowArray[i].setLayoutSDC(BorderLayout.NORTH);
			}
			for (int i = totalWindows/2; i < totalWindows; ++i)
			{
				localStudyWindowArray[i].setLayoutSDC(BorderLayout.SOUTH);
			}

			
			if(cols == 2)
			{
				// Windows 0 and 1 form the top row and windows 2 and 3 the bottom row; the left
				// column shares a width and the top row shares a height.
				int netWindowWidth = mainSize.width - dividerSize;
				int availableWindowWidth = netWindowWidth + itsSpaceForColourbar + itsSpaceForLeftApptoolbar + itsSpaceForRightApptoolbar;

				int netWindowHeight = mainSize.height - dividerSize;
				
				// Weights are used only when their count matches the rows or columns; a null or
				// mismatched array falls back to an even 0.5 split.
				float topLeftRowWeight = rowWeights != null && rowWeights.length == rows ? rowWeights[0] : 0.5f;
				float topLeftColWeight = colWeights != null && colWeights.length == cols ? colWeights[0] : 0.5f;

				int topLeftHeight = (int)(topLeftRowWeight * netWindowHeight);
				// Toolbar and colourbar space is added to the width being shared, and the left
				// toolbar is taken back from the left column only, so the right column gets the
				// rest. Example: a width of 1207 and a divider of 7 give 1200 net. With a 40-pixel
				// colourbar the shared width is 1240, a 0.5 weight gives 620 for the left column,
				// and the right column gets 1200 - 620 = 580.
				int topLeftWidth = (int)(topLeftColWeight * availableWindowWidth) - itsSpaceForLeftApptoolbar;
				
				localStudyWindowArray[0].setSize( topLeftWidth,  topLeftHeight);
				localStudyWindowArray[1].setSize( netWindowWidth - topLeftWidth, topLeftHeight );
				localStudyWindowArray[2].setSize( topLeftWidth, netWindowHeight - topLeftHeight );
				localStudyWindowArray[3].setSize( netWindowWidth - topLeftWidth, netWindowHeight - topLeftHeight );
				
				for(int i = 0; i < 4; ++i)
				{
					localStudyWindowArray[i].setVisible( true );
				}
		
				itsRightmostStudyWindows.add(localStudyWindowArray[1]);
				itsRightmostStudyWindows.add(localStudyWindowArray[3]);
				itsLeftmostStudyWindows.add(localStudyWindowArray[0]);
				itsLeftmostStudyWindows.add(localStudyWindowArray[2]);
				
				this.add( new JGridSplitPane( localStudyWindowArray, dividerSize ) );
			}
			else
			{
				// In a 2x1 stack only the height is split, by the first row weight when two are
				// given, and both windows sit on both edges.
				int netWindowHeight = mainSize.height - dividerSize;
				
				float topRowWeight = rowWeights != null && rowWeights.length == 2 ? rowWeights[0] : 0.5f;
				int topRowHeight = (int)(topRowWeight * netWindowHeight);
				localStudyWindowArray[0].setSize( mainSize.width, topRowHeight);
				localStudyWindowArray[1].setSize( mainSize.width, netWindowHeight - topRowHeight );

				itsRightmostStudyWindows.add(localStudyWindowArray[0]);
				itsRightmostStudyWindows.add(localStudyWindowArray[1]);
				itsLeftmostStudyWindows.add(localStudyWindowArray[0]);
				itsLeftmostStudyWindows.add(localStudyWindowArray[1]);

				localStudyWindowArray[0].setVisible( true );
				localStudyWindowArray[1].setVisible( true );
				this.add( new JMultiSplitPane(JSplitPane.VERTICAL_SPLIT,localStudyWindowArray, 2, dividerSize), BorderLayout.CENTER );
			}
		}
		else
		{
			// The single-row minimum width adds up the column minimums, the dividers and all
			// reserved space plus 10 pixels; the height is one minimum height plus 50.
			Dimension minViewerSize = new Dimension(cols*localStudyWindowArray[0].getMinimumSize().width + (cols-1)*dividerSize
										+ itsSpaceForColourbar + itsSpaceForLeftApptoolbar + itsSpaceForRightApptoolbar + itsSpaceForLeftThumbnailbar + itsSpaceForRightThumbnailbar + MIN_WIDTH_BUFFER, 
										localStudyWindowArray[0].getMinimumSize().height + MIN_HEIGHT_BUFFER);
			
			getOwner().getOwner().getCurrentFrame().setMinimumSize( minViewerSize);
			
			// The number of monitors the frame spans lets toolbar space be charged to the columns
			// on one monitor only. When cols divides evenly by that number, colsToAdjust is the
			// number of columns per monitor; otherwise it stays cols. Example: 4 columns on 2
			// monitors give 2.
			int aMonitorCount = MonitorConfigurationInfo.getViewerMonitorCount( getOwner().getOwner().getCurrentFrame().getBounds() );
			int colsToAdjust = cols;
			
			// Adjust the cols considering the multimonitor viewer.
			// Improvised, we may use a different indicator to represent total left right toolbars
			if(aMonitorCount > 0 && (cols % aMonitorCount) == 0)
			{
				colsToAdjust = cols/aMonitorCount;
			}
				
			// Each column gets its weight share (1/cols when there are no usable weights) of the
			// net width plus reserved space, minus its part of the toolbar. Example: width 1607,
			// divider 7, two columns and a 40-pixel colourbar give 1600 net and 1640 shared.
			// Column 0 gets 820, and the last column gets 1600 - 820 = 780.
			int netWindowWidth = mainSize.width - dividerSize*(cols - 1);
			int availableWindowWidth = netWindowWidth + itsSpaceForColourbar + itsSpaceForLeftApptoolbar + itsSpaceForRightApptoolbar;

			int spaceTaken = 0;
			for(int c = 0; c < cols; ++c)
			{
				localStudyWindowArray[c].setLayoutSDC(BorderLayout.NORTH);
				
				float weight = colWeights != null && colWeights.length == cols ? colWeights[c] : 1.0f/cols;
				int width =  (int)(availableWindowWidth * weight);
				
				// Left toolbar: each of the first colsToAdjust columns loses an equal part.
				// Example: 60 pixels over colsToAdjust 2 takes 30 from columns 0 and 1.
				if(itsSpaceForLeftApptoolbar > 0)
				{
					if(c < colsToAdjust)
					{
						width = width - (itsSpaceForLeftApptoolbar/colsToAdjust);
					}
				}

				if(itsSpaceForRightApptoolbar > 0)
				{
					// Right toolbar: when the columns split evenly across monitors, only columns
					// at index colsToAdjust and beyond lose their part; otherwise every column
					// does. Example: 3 columns on 2 monitors leave colsToAdjust at 3, so a
					// 60-pixel toolbar takes 20 from each column.
					if( (cols % aMonitorCount) != 0 || c >= colsToAdjust)
					{
						width = width - (itsSpaceForRightApptoolbar/colsToAdjust);
					}
				}
				
				// The widths of all columns but the last are summed, so the last column receives
				// exactly what is left of the net width, including any rounding lost in the int
				// casts.
				if(c < cols - 1)
				{
					spaceTaken += width;
				}
				localStudyWindowArray[c].setSize(width,  mainSize.height);
				localStudyWindowArray[c].setVisible( true );
			}
			itsRightmostStudyWindows.add(localStudyWindowArray[cols-1]);
			itsLeftmostStudyWindows.add(localStudyWindowArray[0]);

			localStudyWindowArray[cols -1].setSize( netWindowWidth - spaceTaken, mainSize.height );
			localStudyWindowArray[cols -1].setVisible( true );
			
			this.add( new JMultiSplitPane(JSplitPane.HORIZONTAL_SPLIT,localStudyWindowArray, totalWindows, dividerSize), BorderLayout.CENTER );
		}	
		// The heavyweight components hidden at the start are shown again now that the new pane
		// holds the windows.
		for (int i =0; i<m_studyWindows.size(); ++i)
		{
			if( m_studyWindows.get(i).getSeriesWindowManager() != null)
			{
				m_studyWindows.get(i).getSeriesWindowManager().setHeavyWeightComponentsVisible(true);
			}
		}
		// Series adjustment is optional. Callers that change the grid shape or swap windows ask
		// for it, so each window can adapt its series layout from the old shape to the new one.
		if(theAdjustSeriesWindows)
		{
			for (int i  =0; i < m_studyWindows.size(); ++i)
			{
				m_studyWindows.get(i).adjustLayout(layout.getRows(), layout.getCols(), aRowsOld, aColsOld);	
			}	
		}
		
		// A non-1x1 layout is remembered as the toggle layout; a 1x1 layout leaves the stored
		// toggle layout unchanged.
		if(!isDefaultLayout(layout))
		{
			setToggleLayoutModel(layout);
		}
		
		getOwner().updateColourBar();

		// Thumbnail locations and edge space are applied after the current event finishes, once
		// the new pane is in place. Colourbar space goes to the rightmost windows, and toolbar
		// space goes to the edge windows on the toolbar's side.
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				setThumbnailLocation();

				for(StudyWindow aStudyWindow : itsRightmostStudyWindows)
				{
					aStudyWindow.setSpaceForColourbar(itsSpaceForColourbar);

					if(DisplayLocation.RIGHT == itsAppToolbarLocation)
					{
						aStudyWindow.setSpaceForAppToolbar(itsSpaceForRightApptoolbar);
					}
				}

				if(DisplayLocation.LEFT == itsAppToolbarLocation)
				{
					for(StudyWindow aStudyWindow : itsLeftmostStudyWindows)
					{
						aStudyWindow.setSpaceForAppToolbar(itsSpaceForLeftApptoolbar);
					}
				}
			}
		};

		SwingUtilities.invokeLater(aRunnable);

		// explicitly call revalidate and doLayout
		revalidate();
		doLayout();
		
		// Listeners run last, after the pane is rebuilt and laid out, while this manager is
		// locked.
		notifyStudyLayoutListeners(m_layoutModel);
	}
	
	/**
	 * Only 1x1 counts as the default layout; weights are ignored.
	 */
	public boolean isDefaultLayout( LayoutModel theLayoutModel )
	{
		if( theLayoutModel.getRows() == 1 && theLayoutModel.getCols() == 1 )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shortcut that rebuilds without series window adjustment.
	 */
	public void setLayoutModel( LayoutModel theLayout  )
	{
		setLayoutModel( theLayout, false );
	}

	public LayoutModel getToggleLayoutModel()
	{
		return itsToggleLayoutModel;
	}

	public void setToggleLayoutModel(LayoutModel itsToggleLayoutModel)
	{
		this.itsToggleLayoutModel = itsToggleLayoutModel;
	}

	/**
	 * Child element that restoreState reads to decide whether a saved window node holds a study.
	 */
	final private String STUDY_INSTANCE_UID_TAG = "StudyInstanceUID";
	/**
	 * Set by the blob-based restore when any saved study had to be imported as foreign; read
	 * through isSPHasForiegnStduy.
	 */
	private boolean isSPHasForeignStudyToLoad = false;
	/**
	 * Null until the first blob-based restore creates it.
	 */
	private ArrayList<String> itsForeignStudiesList;

	/**
	 * Rebuilds the docked windows from saved XML nodes, in order. A node with StudyInstanceUID
	 * text becomes a window read from that node; any other node becomes an empty window. The
	 * layout is then applied, which pads the list with empty windows if there are too few.
	 */
	public void restoreState(LayoutModel newLayout, org.w3c.dom.Node[] studyWindowsNodes )
	{
		clearAllStudyWindows();
	
		for (int i = 0; i < studyWindowsNodes.length; ++i)
		{
			String internalStudyUID = ParseXML.getTagText( ParseXML.findSingleChildElement( studyWindowsNodes[i], STUDY_INSTANCE_UID_TAG ) );
			
			StudyWindow studyWindow;

			if ( internalStudyUID != null )
			{
				studyWindow = new StudyWindow(this, studyWindowsNodes[i]);
			}
			else
			{
				studyWindow = new StudyWindow(StudyWindowManager.this, (Study)null );
			}
			m_studyWindows.add(studyWindow);
		}
		
		setLayoutModel( newLayout );
	}
	
	public ImageViewerContentPane getOwner()
	{
		return m_imageViewerContentPane;
	}
	
	/**
	 * Returns a new array in display order; changing it does not affect the manager's list.
	 */
	public StudyWindow[] getWindows()
	{
		return m_studyWindows.toArray( new StudyWindow[0] );
	}
	
	/**
	 * Returns the first non-null docked window, or null when the list is empty or has been cleared
	 * by dispose.
	 */
	public StudyWindow getFirstStudyWindow()
	{
		if(m_studyWindows != null)
		{
			for(StudyWindow aStudyWindow : m_studyWindows)
			{
				if(aStudyWindow != null)
				{
					return aStudyWindow;
				}
			}
		}
	
		return null;
	}
	
	/**
	 * Matches the primary study UID case-insensitively against docked windows only; floating
	 * windows are not searched. Any exception is logged and yields null, as does a missing primary
	 * UID or a disposed manager.
	 */
	public StudyWindow getPrimaryStudyWindow()
	{
		StudyWindow aPrimaryStudyWindow = null;

		try
		{
			if(m_studyWindows != null && getStudyManager() != null)
			{
				String aPrimaryStudyUID = getStudyManager().getPrimaryStudyUID();
			
				if(aPrimaryStudyUID != null)
				{
					for(StudyWindow aStudyWindow : m_studyWindows)
					{
						if(aStudyWindow != null && aStudyWindow.getStudy() != null && aPrimaryStudyUID.equalsIgnoreCase(aStudyWindow.getStudy().getStudyInstanceUID()))
						{
							aPrimaryStudyWindow = aStudyWindow;
							break;
						}
					}
				}
			}
		}catch(Throwable theException)
		{
			m_logger.warn("getPrimaryStudyWindow: unknown exception while getting the primary study window ", theException);
		}
		
		if(aPrimaryStudyWindow == null)
		{
			m_logger.debug("getPrimaryStudyWindow: Primary Study window is null ");
		}
		
		return aPrimaryStudyWindow;
	}
	
	public StudyWindow[] getFloatableWindows()
	{
		return m_floatingStudyWindows.toArray( new StudyWindow[0] );
	}
	
	/**
	 * False when no docked window holds the primary study, and also for a null argument.
	 */
	public boolean isPrimaryStudyWindow( StudyWindow theWindow )
	{
		StudyWindow aPrimaryStudyWindow = getPrimaryStudyWindow();
		return aPrimaryStudyWindow != null && aPrimaryStudyWindow.equals(theWindow);
	}
	
	/**
	 * Counts only visible docked windows, comparing studies with equals.
	 */
	public boolean isStudyOpen( Study studyToCheck )
	{
		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			if( aStudyWindow.getStudy() != null
					&& aStudyWindow.getStudy().equals( studyToCheck )
					&& aStudyWindow.isVisible())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks the window into which the next comparison study is cycled. Window 0 must hold a study,
	 * since its modalities are read first. With at most one window, the two-window layout command
	 * is run. Window 1 is then returned, or window 0 when the study is MG and the
	 * defaultPriorPosition preference is set.
	 */
	public StudyWindow getComparisonStudyCycleWindow()
	{		
		//If user select "0" option in preference, the study to load is to the right of primary study, 
		//otherwise it will be the left study window which will be selected for cycling
		Boolean aDefaultPriorPosition = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("defaultPriorPosition", 
				"MG", false);
		
	    StudyWindow primaryStudy = m_studyWindows.get(0);
	    boolean isModalityMG = MammoUtils.isModalityMG(primaryStudy.getStudy().getSeriesModalities());
	
		if ((m_studyWindows.size() <= 1) )
		{
			new StudyLayout(primaryStudy.getOwner()).execute("Study Layout 2");
			if (isModalityMG && aDefaultPriorPosition){
				return m_studyWindows.get(0);
			}
			else {
				return m_studyWindows.get(1);
			}
		}
	
		// This is the answer when no other visible non-primary window is found.
		StudyWindow lastVisibleStudyWindow = m_studyWindows.get(1);
		
		// This reorders m_studyWindows itself; the display matches the new order only after the
		// next setLayoutModel.
		if (isModalityMG && aDefaultPriorPosition)
		{
			//swap the primary and prior study due to left anterior positioning
			StudyWindow aPrimaryStudyWindow = m_studyWindows.get(0);
			m_studyWindows.remove(0);
			m_studyWindows.add(aPrimaryStudyWindow);
		}
	
		StudyWindow aPrimaryStudyWindow = getPrimaryStudyWindow();
	
		// The last visible window in list order that is not the primary window is chosen.
		for (StudyWindow aStudyWindow : m_studyWindows) {
			if (!aStudyWindow.equals(aPrimaryStudyWindow)) {
				if (aStudyWindow.isVisible()) {
					lastVisibleStudyWindow = aStudyWindow;
				}
			}
		}
	
		// A hidden candidate is made visible, and the two-up layout command is run so that it is
		// displayed.
		if (!lastVisibleStudyWindow.isVisible()) {
			lastVisibleStudyWindow.setVisible(true);
			new StudyLayout(m_studyWindows.get(0).getOwner()).execute("layout_2up_button");
		}
	
		return lastVisibleStudyWindow;
	}
	
	/**
	 * Case-insensitive UID match over docked windows; a null UID or no match gives null.
	 */
	public StudyWindow getStudyWindow( String studyInstanceUid )
	{
		if(studyInstanceUid != null)
		{
			for(StudyWindow window : m_studyWindows)
			{
				if(window != null && 
						window.getStudy() != null && 
						(window.getStudy().getStudyInstanceUID().equalsIgnoreCase(studyInstanceUid)))
				{
					return window;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Index of the window in the docked list. A missing window trips the assertion when assertions
	 * are enabled and otherwise yields -1.
	 */
	private int findIndex(StudyWindow window)
	{
		int index = m_studyWindows.indexOf(window);
		if (index >= 0 )
		{
			return index;
		}
		assert(false);
		return -1;
	}
	
	/**
	 * Loads a study into the given docked window, found with equals. When the study has key
	 * images, showComparisonKeyImageMontageAsSeries takes precedence: the window collapses to a
	 * 1x1 series layout whose only series window is replaced by a key image series window.
	 * Otherwise, showComparisonKeyImageMontage opens the separate key image window. A window not
	 * in the docked list only causes a logged warning.
	 */
	public void replaceComparisonStudy( StudyWindow window, Study study ) 
	{
		for(StudyWindow aStudyWindow : m_studyWindows)
		{
			if(aStudyWindow.equals( window  ) )
			{
				aStudyWindow.setStudy( study );
				
				if(aStudyWindow.getStudyManager().getKeyImageManager(study.getStudyInstanceUID()).getNumKeyImages() > 0)
				{
					if(PreferenceManager.getInstance().getPreferenceAsBoolean("showComparisonKeyImageMontageAsSeries", false) )
					{
						aStudyWindow.setLayoutModel(new LayoutModel(1,1));
						
						SeriesKeyImageWindow keyImageSeriesWindow = new SeriesKeyImageWindow
							(
									aStudyWindow.getSeriesWindowManager(), 
									aStudyWindow.getStudyManager().getKeyImageManager(study.getStudyInstanceUID()), 
									(LayoutModel)null
							);
						
						aStudyWindow.getSeriesWindowManager().replaceComponent
						(
								aStudyWindow.getSeriesWindowManager().getWindows()[0], keyImageSeriesWindow
						);
					}
					else if(PreferenceManager.getInstance().getPreferenceAsBoolean("showComparisonKeyImageMontage", false) )
					{ 
						// open the keyImage Window by firing off an Open Key Image Window event.
					    new OpenKeyImageWindow().execute( aStudyWindow.getStudyWindowManager(), aStudyWindow.getStudyWindowManager().getStudyManager().getKeyImageManager(aStudyWindow.getStudy().getStudyInstanceUID()) );
					}
				}
				
				aStudyWindow.requestSelection(aStudyWindow);
				return;
			}
		}
		
		m_logger.warn(  "invalid study window: StudyContaienr_openSingleComparisonStudy" );		
	}

	
	/**
	 * Puts a comparison study next to the primary one. Window 0 is treated as the primary window
	 * and must hold a study. Trace with one window [P]: a new window S is appended, giving [P, S].
	 * For MG with defaultPriorPosition set, P is moved to the end, giving [S, P]. The window
	 * holding the new study, index 0 in that case and index 1 otherwise, is then selected.
	 */
	public void openSingleComparisonStudy( Study study )
	{
		//If user select "0" option in preference, the prior study to load is to the left of primary study 
		Boolean aDefaultPriorPosition = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("defaultPriorPosition", 
				"MG", false);
		
	    StudyWindow primaryStudy = m_studyWindows.get(0);
	    boolean isModalityMG = MammoUtils.isModalityMG(primaryStudy.getStudy().getSeriesModalities());
	
		if(m_studyWindows.size() < 2 )
		{
				// Heavyweight components of the primary window are hidden while the window list
				// changes and shown again afterwards.
				primaryStudy.setHeavyWeightComponentsVisible(false);
				m_studyWindows.add(new StudyWindow(StudyWindowManager.this, study));
				if (isModalityMG && aDefaultPriorPosition){
					m_studyWindows.remove(0);
					m_studyWindows.add(primaryStudy);
				}
				primaryStudy.setHeavyWeightComponentsVisible(true);
		}
		else
		{
			// With two or more windows, no window is created. Either the primary study moves to
			// window 1 and the new study goes into window 0, or window 1 simply receives the new
			// study.
			if (isModalityMG && aDefaultPriorPosition)
			{
				StudyWindow secondstudyWindow = m_studyWindows.get(1);
				Study primartStudy = primaryStudy.getStudy();
				secondstudyWindow.setStudy(primartStudy);
				primaryStudy.setStudy(study);	
			}
			else {
				primaryStudy = m_studyWindows.get(1);
				primaryStudy.setStudy(study);
			}
			
		}
		if (isModalityMG && aDefaultPriorPosition)
		{
			m_studyWindows.get(0).requestSelection(m_studyWindows.get(0));
		}
		else {
			m_studyWindows.get(1).requestSelection(m_studyWindows.get(1));
		}


	}
	
	// swaps the two components
	public void swapComponents( java.awt.Component dropTargetComponent, java.awt.Component dragSourceComponent )
	{
		if(dropTargetComponent.equals(dragSourceComponent))	
		{
			return;
		}
		
		// srcWindow is the drop target and destWindow the drag source; both must be StudyWindow
		// instances.
		StudyWindow srcWindow = (StudyWindow) dropTargetComponent;
		StudyWindow destWindow = (StudyWindow) dragSourceComponent;

		// Without the privilege, any swap involving the primary window is refused and only logged.
		if(!PreferenceManager.getInstance().hasPrivilege("vw.move.primarystudy.window") && ( isPrimaryStudyWindow(srcWindow) || isPrimaryStudyWindow(destWindow) ) )
		{
			m_logger.warn("UNSUPPORTED OPERATION:  this site does not allow primary study window to be moved from current position");
			return;
		}

		// Windows from different managers are not moved. Instead, the drop target is replaced by a
		// new window that loads the drag source's study and series layout.
		if(srcWindow.getOwner() != destWindow.getOwner())
		{
			replaceComponent( srcWindow, destWindow.getStudy(), destWindow.getLayoutModel() );
			return;
		}
		
		// Windows that report themselves empty have their study cleared explicitly before the
		// swap.
		boolean srcEmpty = false;
		boolean dstEmpty = false;		
		
		if ( srcWindow.isEmptyWindow())
		{
			srcEmpty = true;
		}
		if ( destWindow.isEmptyWindow())
		{
			dstEmpty = true;
		}
		
		if( srcEmpty )
		{
			srcWindow.setStudy(null);
		}
		
		if( dstEmpty )
		{
			destWindow.setStudy(null);
		}
		
		// The split pane swaps the components first. The docked list then swaps the same two
		// slots, so list order keeps matching display order. The layout is then rebuilt at the
		// same shape with series adjustment.
		JMultiSplitPane split = (JMultiSplitPane) getComponent(0);
		split.swapComponents(dropTargetComponent, dragSourceComponent);
		
		if(dropTargetComponent instanceof JComponent)
		{
			((JComponent)dropTargetComponent).revalidate();
		}
		if(dragSourceComponent instanceof JComponent)
		{
			((JComponent)dragSourceComponent).revalidate();
		}
		
		int srcIndex = m_studyWindows.indexOf(srcWindow);
		int destIndex = m_studyWindows.indexOf(destWindow);
		m_studyWindows.set(srcIndex,destWindow);
		m_studyWindows.set(destIndex,srcWindow);
		
		setLayoutModel(new LayoutModel(m_layoutModel.getRows(), m_layoutModel.getCols()), true);
		destWindow.requestSelection(destWindow);

		
	}
	
	/**
	 * Replaces a docked, non-primary window with a new one for the study. The new window takes
	 * over the old window's thumbnail location and north/south placement, and the old window is
	 * freed. A request to replace the primary window is refused.
	 */
	public void replaceComponent( java.awt.Component oldComponent, Study study, LayoutModel layoutModel )
	{
		if( isPrimaryStudyWindow((StudyWindow)oldComponent) )
		{
			m_logger.warn("replaceComponent: never replace primary study window!");
			return;
		}
		
		StudyWindow newWindow = new StudyWindow( this, study );
		newWindow.setLayoutModel(layoutModel);
		newWindow.setThumbnailLocation(((StudyWindow)oldComponent).getThumbnailLocation());
		newWindow.setLayoutSDC(((StudyWindow)oldComponent).getLayoutSDC());
		((StudyWindow)oldComponent).freeInstance();

		// The old window is freed before its slot is looked up; findIndex only searches the list,
		// so the slot is still found.
		m_studyWindows.set(findIndex((StudyWindow)oldComponent),newWindow);
		JMultiSplitPane split = (JMultiSplitPane) getComponent(0);
		split.replaceComponents(oldComponent, newWindow);
		newWindow.requestSelection(newWindow);
	}
	
	/**
	 * Public form without a saved blob.
	 */
	public StudyWindow createGroupedFloatable3DStudyWindow( RenderContext theRenderContext, ReadOnlyImageSet theImageSet ) 
	{
		StudyWindow aStudyWindow = createGroupedFloatable3DStudyWindow( theRenderContext, theImageSet, null);
		return aStudyWindow;
	}
	
	/**
	 * With a blob, the window restores its 3D state from it; without one, it starts fresh from the
	 * render context and image set. In both cases it joins the floating list, with the foreign
	 * indicator set when its study is not the primary study object.
	 */
	private StudyWindow createGroupedFloatable3DStudyWindow( RenderContext theRenderContext, ReadOnlyImageSet theImageSet, StudyWindow.StudyWindowBlob theBlob )
	{
		StudyWindow studyWindow = null;
		if (theBlob != null ) 
		{
			studyWindow = new StudyWindow(this, theRenderContext, theImageSet, null, false, theBlob, false );
		}
		else
		{
			studyWindow = new StudyWindow(this, theRenderContext, theImageSet);
		}
		if ( studyWindow.getStudy() != getStudyManager().getPrimaryStudy() )
		{
			studyWindow.setDisplayFloatableForeignStudyIndicator( true );
		}
		m_floatingStudyWindows.add(studyWindow);
		return studyWindow;
	}
	
	
	/**
	 * Floating 3D or MPR window; theIsMpr and theIs3DCloneWindow are passed straight to the
	 * window.
	 */
	public StudyWindow createFloatable3DStudyWindow( RenderContext theRenderContext, ReadOnlyImageSet theImageSet, RenderControl.Orientation3D theBaseOrientation, boolean theIsMpr, boolean theIs3DCloneWindow )
	{
		StudyWindow studyWindow = new StudyWindow(this, theRenderContext, theImageSet, theBaseOrientation, theIsMpr, theIs3DCloneWindow);
		m_floatingStudyWindows.add(studyWindow);
		if ( studyWindow.getStudy() != getStudyManager().getPrimaryStudy() )
		{
			studyWindow.setDisplayFloatableForeignStudyIndicator( true );
		}
		return studyWindow;
	}

 	
	/**
	 * Serialisable snapshot of the study layout: rows, columns, optional weights, one blob per
	 * docked window in order, and one per floating window. It can be built from a live manager, a
	 * hanging protocol step, an XML node, or a single external PR series; restoreWindowState
	 * consumes it. External PR series take precedence over the window blobs when restoring.
	 */
	public static class StudyWindowManagerBlob implements XMLObject
	{
		private final static String FLOATABLESTUDYWINDOWS = "Floatable_Studywindows";
		public final static String STUDY_WINDOW_MANAGER_BLOB_NODE_NAME  = "StudyWindowManagerBlob";
		
		/**
		 * Element names for the layout fields; writeXML writes them and readXML reads them.
		 */
		private final static String ROW = "Row";
		private final static String COLUMN = "Column";
		private final static String ROW_WEIGHTS = "RowWeights";
		private final static String COLUMN_WEIGHTS = "ColumnWeights";

		private int itsRow;
		private int itsColumn;
		private float[] itsRowWeights;
		private float[] itsColumnWeights;
		
		/**
		 * The field initializers matter for the XML constructor, because readXML appends to these
		 * lists instead of creating them.
		 */
		private ArrayList<StudyWindow.StudyWindowBlob> itsStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>(8);
		
		private ArrayList<StudyWindow.StudyWindowBlob> itsFloatableStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>(4);
		
		/**
		 * Created by the first writeXML call and passed to the primary window blobs' writeXML;
		 * read back through getComaprisonStudyPRSeriesInfo.
		 */
		private HashMap<String, StudyPresentationStep.PRSeriesInfo> itsPRSeriesInfoHashMap;
		
		/**
		 * Loaded External GSPS files to apply
		 */
		private ArrayList<PRSeries> itsExternalPSObjects;
		
		/**
		 * Captures the live layout through getLayoutModel, which also refreshes the weights from
		 * the current window sizes. A docked window holding a local study aborts the capture: a
		 * message dialog is shown and the exception thrown, so no partial blob is returned.
		 */
		public StudyWindowManagerBlob( StudyWindowManager theStudyWindowManager ) throws StudyPresentationStep.saveLocalStudyPresentationStateException
		{
			LayoutModel aLayoutModel = theStudyWindowManager.getLayoutModel();
			
			itsRow = aLayoutModel.getRows();
			itsColumn = aLayoutModel.getCols();
			
			itsRowWeights = aLayoutModel.getRowWeights();
			itsColumnWeights = aLayoutModel.getColWeights();
			
			itsStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>();
			itsFloatableStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>();
			
			StudyWindow[] studyWindows = theStudyWindowManager.getWindows();
			
			for(int i = 0; i < studyWindows.length; i++)
			{
				StudyWindow.StudyWindowBlob aStudyWindowBlob = new StudyWindow.StudyWindowBlob(studyWindows[i]);
				
				if( aStudyWindowBlob.isLocalStudy()) 
				{
					LookAndFeelManager.setSynthLookAndFeel();
					JOptionPane.showMessageDialog( null, "Study Presentation cannot be used for local foreign studies." );
					throw new StudyPresentationStep.saveLocalStudyPresentationStateException("Study Presentation cannot be used for local foreign studies.");
				}
				
				itsStudyWindowBlob.add( aStudyWindowBlob);
			}
			
			StudyWindow[] floatableStudyWindows = theStudyWindowManager.getFloatableWindows();
			
			for (int i=0; i < floatableStudyWindows.length; ++i)
			{
				StudyWindow aFlotableStudyWindow = floatableStudyWindows[i];
				
				Dimension aFloatableWindowSize = new Dimension(aFlotableStudyWindow.getWidth() + 5, aFlotableStudyWindow.getHeight() + 35 );
				
				Point aFloatableWindowPoint = new Point();
				// getLocationOnScreen throws unless the component is showing, so a floating window
				// that is not showing is stored at (0,0).
				if( aFlotableStudyWindow.isShowing())
				{
					aFloatableWindowPoint.x = aFlotableStudyWindow.getLocationOnScreen().x - 4;
					aFloatableWindowPoint.y = aFlotableStudyWindow.getLocationOnScreen().y - 30;
				}
				
				StudyWindow.StudyWindowBlob aStudyWindowBlob = new StudyWindow.StudyWindowBlob(aFlotableStudyWindow, aFloatableWindowSize, aFloatableWindowPoint );
				
				aStudyWindowBlob.setFloatable(true);
				itsFloatableStudyWindowBlob.add( aStudyWindowBlob );
			}
		}
		

		
		/**
		 * Built from a hanging protocol step. The layout shape and weights come from the step,
		 * with one window blob per study panel and one floating blob per floating window, carrying
		 * its stored position and size.
		 */
		public StudyWindowManagerBlob( HangingProtocolPresentation.PresentationStep theStep )	
		{
			itsRow = theStep.getStudyLayoutRows();
			itsColumn = theStep.getStudyLayoutCols();
			
			itsRowWeights = theStep.getStudyLayoutRowWeights();
			itsColumnWeights = theStep.getStudyLayoutColWeights();
			
			itsStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>();
			itsFloatableStudyWindowBlob = new ArrayList<StudyWindow.StudyWindowBlob>();
			
			for(HangingProtocolPresentation.StudyPanel aStudyPanel: theStep.getStudyPanels() )
			{
				itsStudyWindowBlob.add( new StudyWindow.StudyWindowBlob(aStudyPanel.getStudySettings()) );
			}
			
			if(theStep.getStudyWindows() != null && theStep.getStudyWindows().size() > 0)
			{
				for ( HangingProtocolPresentation.FloatingWindow aStudyWindow : theStep.getStudyWindows() )
				{
					itsFloatableStudyWindowBlob.add( new StudyWindow.StudyWindowBlob( aStudyWindow.getStudySettings(), aStudyWindow.getLeftX(), aStudyWindow.getTopY(), aStudyWindow.getWidth(), aStudyWindow.getHeight() ) );
				}
			}

		}
		
		public StudyWindowManagerBlob( Node theXMLNode)
		{
			readXML( theXMLNode );
		}

		/**
		 * External PR variant: a 1x1 layout with no window blobs, whose only content is the given
		 * PR series, so isUseExternalGSPS returns true.
		 */
		public StudyWindowManagerBlob( Study theStudy, PRSeries theSeries )
		{
			itsRow = 1;
			itsColumn = 1;
			itsRowWeights = null;
			itsColumnWeights = null;
			itsExternalPSObjects = new ArrayList<PRSeries>();
			itsExternalPSObjects.add(theSeries);
		}
		
		@Override
		public String getNodeName()
		{
			return StudyWindowManagerBlob.STUDY_WINDOW_MANAGER_BLOB_NODE_NAME;
		}
		
		/**
		 * Row and column are read as integers; the weights are optional comma lists. If any entry
		 * of a weight list fails to parse, the whole list is dropped, so the layout falls back to
		 * even weights. Example: "0.6,0.4" gives {0.6, 0.4}, while "0.6,x" gives null.
		 */
		@Override
		public void readXML(Node theXmlNode)
		{
			itsRow = XMLUtility.getInteger(theXmlNode, ROW);
			itsColumn = XMLUtility.getInteger(theXmlNode, COLUMN);
			itsRowWeights = null;
			itsColumnWeights = null;
			
			String aRowWeightsString = XMLUtility.getString(theXmlNode, ROW_WEIGHTS);
			String aColumnWeightsString = XMLUtility.getString(theXmlNode, COLUMN_WEIGHTS);
			
			if (!StringUtils.isNullOrEmpty(aRowWeightsString))
			{
				String[] aRowWeights = aRowWeightsString.split(",");
				
				if ( aRowWeights != null && aRowWeights.length > 0)
				{
					itsRowWeights = new float[aRowWeights.length];
					
					try
					{
						for ( int i = 0; i < aRowWeights.length; ++i)
						{
							itsRowWeights[i] = Float.parseFloat(aRowWeights[i]);
						}
					} catch (Exception e)
					{
						itsRowWeights = null;
					}
				}
			}
			
			if (!StringUtils.isNullOrEmpty(aColumnWeightsString))
			{
				String[] aColumnWeights = aColumnWeightsString.split(",");
				
				if ( aColumnWeights != null && aColumnWeights.length > 0)
				{
					itsColumnWeights = new float[aColumnWeights.length];
					
					try
					{
						for ( int i = 0; i < aColumnWeights.length; ++i)
						{
							itsColumnWeights[i] = Float.parseFloat(aColumnWeights[i]);
						}
					} catch (Exception e)
					{
						itsColumnWeights = null;
					}
				}
			}
			
			
			// Docked window blobs are direct StudyWindowBlob children. Floating ones sit inside
			// the Floatable_Studywindows wrapper and are flagged floatable as they are read.
			Node[] aStudyWindowBlobNodes = XMLUtility.findMultipleChildElement(theXmlNode, "StudyWindowBlob");
			
			if(aStudyWindowBlobNodes != null && aStudyWindowBlobNodes.length > 0)
			{
				for (int i = 0; i < aStudyWindowBlobNodes.length; ++i)
				{
					StudyWindow.StudyWindowBlob aStudyWindowBlob = new StudyWindow.StudyWindowBlob(aStudyWindowBlobNodes[i]);
					itsStudyWindowBlob.add(aStudyWindowBlob);
				}
			}
			
			Node aFloatableWindowNode = XMLUtility.findSingleChildElement(theXmlNode, FLOATABLESTUDYWINDOWS);
			
			Node[] aFloatbleStudyWindowBlobNodes = XMLUtility.findMultipleChildElement(aFloatableWindowNode, "StudyWindowBlob");
			
			if(aFloatbleStudyWindowBlobNodes != null && aFloatbleStudyWindowBlobNodes.length > 0)
			{
				for (int i = 0; i < aFloatbleStudyWindowBlobNodes.length; ++i)
				{
					StudyWindow.StudyWindowBlob aStudyWindowBlob = new StudyWindow.StudyWindowBlob(aFloatbleStudyWindowBlobNodes[i]);
					aStudyWindowBlob.setFloatable(true);
					itsFloatableStudyWindowBlob.add(aStudyWindowBlob);
				}
			}
		}

		/**
		 * Writes without PR series info for the primary window.
		 */
		@Override
		public void writeXML(XMLPrintStream thePrintStream )
		{
			writeXML(thePrintStream, null);
		}		
			
		public int getRow()
		{
			return itsRow;
		}
		
		public int getColumn()
		{
			return itsColumn;
		}

		public float[] getRowWeights()
		{
			return itsRowWeights;
		}

		public float[] getColumnWeights()
		{
			return itsColumnWeights;
		}
		
		public ArrayList<StudyWindow.StudyWindowBlob> getStudyWindowBlob()
		{
			return itsStudyWindowBlob;
		}

		public ArrayList<StudyWindow.StudyWindowBlob> getFloatableStudyWindowBlob()
		{
			return itsFloatableStudyWindowBlob;
		}
		
		/**
		 * Writes rows, columns and any weights as comma lists, the format that readXML parses.
		 * Docked windows keep their order. A window without a study UID is written as an empty
		 * window, a non-primary one without PR info, and the primary one with theSeriesInfo and
		 * the shared map. Floating windows follow inside their wrapper element under the same
		 * primary rule, but with no empty-window case.
		 */
		public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo )
		{
			thePrintStream.println(XMLUtility.startTag(getNodeName()));
			
			thePrintStream.printElement(ROW, itsRow);
			thePrintStream.printElement(COLUMN, itsColumn);
			
			if(itsRowWeights != null && itsRowWeights.length > 0)
			{
				// Example: weights {0.5, 0.25, 0.25} are written as "0.5,0.25,0.25".
				String aRowWeights = String.valueOf(itsRowWeights[0]);
				
				for (int i =1; i < itsRowWeights.length; i++)
				{
					aRowWeights += ",";
					aRowWeights += String.valueOf(itsRowWeights[i]);
				}
				
				thePrintStream.printElement(ROW_WEIGHTS, aRowWeights);
			}
			
			if(itsColumnWeights != null && itsColumnWeights.length > 0)
			{
				String aColumnWeights = String.valueOf(itsColumnWeights[0]);
				
				for (int i =1; i < itsColumnWeights.length; i++)
				{
					aColumnWeights += ",";
					aColumnWeights += String.valueOf(itsColumnWeights[i]);
				}
				
				thePrintStream.printElement(COLUMN_WEIGHTS, aColumnWeights);
			}
	
			// The map is created on the first write and reused by later writes of the same blob.
			if ( itsPRSeriesInfoHashMap == null )
			{
				itsPRSeriesInfoHashMap = new HashMap<String, StudyPresentationStep.PRSeriesInfo>();
			}
			
			for (StudyWindow.StudyWindowBlob aStudyWindowBlob : itsStudyWindowBlob)
			{
				if( aStudyWindowBlob.getStudyInstanceUID() != null && ( !aStudyWindowBlob.getStudyInstanceUID().isEmpty() ) )
				{
					if( !aStudyWindowBlob.isPrimaryStudy() )
					{
						aStudyWindowBlob.writeXML(thePrintStream, null, null );
						continue;
					}
					
					aStudyWindowBlob.writeXML( thePrintStream, theSeriesInfo, itsPRSeriesInfoHashMap );
				}
				else
				{
					aStudyWindowBlob.writeEmptyStudyWindowXML(thePrintStream);
				}
			}
			
			thePrintStream.println( XMLUtility.startTag( FLOATABLESTUDYWINDOWS) );
			
			for (StudyWindow.StudyWindowBlob aStudyWindowBlob : itsFloatableStudyWindowBlob)
			{
				if(!aStudyWindowBlob.isPrimaryStudy())
				{
					aStudyWindowBlob.writeXML(thePrintStream, null, null );
				}
				else
				{
					aStudyWindowBlob.writeXML( thePrintStream, theSeriesInfo, itsPRSeriesInfoHashMap );
				}

			}
			
			thePrintStream.println( XMLUtility.endTag( FLOATABLESTUDYWINDOWS) );
				
			thePrintStream.println(XMLUtility.endTag(getNodeName()));
			
		}
		
		public HashMap<String, StudyPresentationStep.PRSeriesInfo> getComaprisonStudyPRSeriesInfo()
		{
			return itsPRSeriesInfoHashMap;
		}
		
		public boolean isUseExternalGSPS()
		{
			return ( itsExternalPSObjects != null && itsExternalPSObjects.size() > 0 ); 
		}
		
		public void setExternalGSPS(ArrayList<PRSeries> theExternalPSObjects)
		{
			itsExternalPSObjects = theExternalPSObjects;
		}
		
		public ArrayList<PRSeries> getExternalGSPS()
		{
			return itsExternalPSObjects;
		}

		/**
		 * Disposes every window blob and empties all three lists. The blob keeps its layout shape
		 * but holds no windows or external PR series afterwards.
		 */
		public void dispose()
		{
			if (itsStudyWindowBlob != null)
			{
				for( StudyWindow.StudyWindowBlob aStudyWindowBlob : itsStudyWindowBlob )
				{
					if (aStudyWindowBlob != null)
					{
						aStudyWindowBlob.dispose();
					}
				}
				itsStudyWindowBlob.clear();
				
			}

			if (itsFloatableStudyWindowBlob != null)
			{
				for( StudyWindow.StudyWindowBlob aStudyWindowBlob : itsFloatableStudyWindowBlob )
				{
					if (aStudyWindowBlob != null)
					{
						aStudyWindowBlob.dispose();
					}
				}
				itsFloatableStudyWindowBlob.clear();
			}

			if(itsExternalPSObjects != null)
			{
				itsExternalPSObjects.clear();
			}

		}
	}

	/**
	 * Forwards the change to docked windows only, in display order.
	 */
	public void presentationStateChanged(String thePSChangedBy)
	{
		StudyWindow[] aStudyWindowList = getWindows();
		if(aStudyWindowList != null)
		{
			for(int i = 0; i < aStudyWindowList.length; i++)
			{
				aStudyWindowList[i].presentationStateChanged(thePSChangedBy);
			}
		}
	}

	/**
	 * External PR series in the blob select the external path; otherwise the window blobs are
	 * restored. Afterwards, itsHPChangedDefaultLayout records whether the blob asked for anything
	 * other than 1x1, and primaryStudyChanged reads it to decide whether to keep the toggle
	 * layout.
	 */
	public synchronized void restoreWindowState(StudyWindowManagerBlob theStudyWindowManagerBlob)
	{
		if ( theStudyWindowManagerBlob.isUseExternalGSPS() )
		{
			restoreWindowStateUsingExternalGSPS( theStudyWindowManagerBlob.getExternalGSPS() );
		}
		else
		{
			restoreWindowStateUsingTorvodorGSPS( theStudyWindowManagerBlob );
		}

		if ( theStudyWindowManagerBlob.getRow() == 1 && theStudyWindowManagerBlob.getColumn() == 1 )
		{
			itsHPChangedDefaultLayout = false;
		}
		else
		{
			itsHPChangedDefaultLayout = true;
		}
	}

	/**
	 * Replaces all windows with a single window for the study that owns the first PR series, so
	 * theExternalGSPS must not be empty. If that window cannot be built with the series, a warning
	 * is shown and a plain window for the study is used instead.
	 */
	private void restoreWindowStateUsingExternalGSPS(ArrayList<PRSeries> theExternalGSPS)
	{

		LookAndFeelManager.resetSystemLookAndFeel();


		clearAllStudyWindows();

		notifyStudyPresentationChangeListeners();

		// dispose the Key image containers
		disposeAllKeyImageContainers();
		
		String aStudyInstanceUID = theExternalGSPS.get(0).getOwner().getStudyInstanceUID();
		StudyManager aStudyManager = getStudyManager();
		Study aStudy = aStudyManager.getStudy(aStudyInstanceUID);
		StudyWindow aStudyWindow;
		try
		{
			aStudyWindow = new StudyWindow(StudyWindowManager.this, aStudy, theExternalGSPS);
		} catch (Exception theException)
		{
			m_logger.warn( "restoreWindowState: External Presentation cannot be loaded, study not available", theException );
			SynthDialog.showMessageDialogInEventThread("Error Loading external GSPS.  Restoring back the modality layout for initial display.", "Study Load Exception", JOptionPane.WARNING_MESSAGE);
			aStudyWindow = new StudyWindow(StudyWindowManager.this, aStudy);
		}
		m_studyWindows.add(aStudyWindow);

		// Series layout listeners and the selection see the new window before the 1x1 layout is
		// applied.
		notifySeriesLayoutListeners(m_studyWindows.get(0).getLayoutModel());
		m_studyWindows.get(0).requestSelection(m_studyWindows.get(0));
		m_studyWindows.get(0).setSelected(true);

		LayoutModel newLayout = new LayoutModel(1, 1);
		setLayoutModel(newLayout);
	}
	
	
	 /**
	  * Rebuilds docked and floating windows from the blob; a null blob yields one empty window in
	  * a 1x1 layout. Studies referenced by the blobs are loaded or imported first. Then one docked
	  * window is created per blob whose study the manager knows, in blob order, and floating
	  * windows get their own container windows. Problems are collected in flags, reported after
	  * all windows exist, and the layout is applied last.
	  */
	 public synchronized void restoreWindowStateUsingTorvodorGSPS(StudyWindowManagerBlob theStudyWindowManagerBlob) 
	 {
		LookAndFeelManager.resetSystemLookAndFeel();
		
        clearAllStudyWindows();

        notifyStudyPresentationChangeListeners();
        
        // dispose the Key image containers
        disposeAllKeyImageContainers();
        
        int rowsStudyLayout = 1;
		int colsStudyLayout = 1;
		float[] rowWeightsStudyLayout = null;
		float[] colWeightsStudyLayout = null;
		ArrayList<StudyWindow.StudyWindowBlob > aStudyWindowBlobList = null;
		ArrayList<StudyWindow.StudyWindowBlob> aFloatableStudyWindowBlobList = null;
        
        if( theStudyWindowManagerBlob != null )
        {
        	rowsStudyLayout = theStudyWindowManagerBlob.getRow();
			colsStudyLayout = theStudyWindowManagerBlob.getColumn();
			rowWeightsStudyLayout = theStudyWindowManagerBlob.getRowWeights();
			colWeightsStudyLayout = theStudyWindowManagerBlob.getColumnWeights();
			aStudyWindowBlobList = theStudyWindowManagerBlob.getStudyWindowBlob();
			aFloatableStudyWindowBlobList = theStudyWindowManagerBlob.getFloatableStudyWindowBlob();
         }

		// flag to determine if the layout initialization required the entire HP xml layout to be discarded
		boolean isWrongHangingProtocol = false;
		boolean hasValidRenderParamVersion = true;
		boolean showStudyUnAvailableWarning = false;       
 		itsForeignStudiesList = new ArrayList<String>();
		
		
		// dont use the layout model to rearrange the study window. That's initialised at the end.
		
		StudyManager aStudyManager = getStudyManager();

		// Docked blobs are processed before floating ones, and any study imported as foreign is
		// recorded once in itsForeignStudiesList.
		loadStudyIfNeeded( aStudyManager, aStudyWindowBlobList, itsForeignStudiesList );
		loadStudyIfNeeded( aStudyManager, aFloatableStudyWindowBlobList, itsForeignStudiesList);
		isSPHasForeignStudyToLoad = !itsForeignStudiesList.isEmpty();
		
		if(aStudyWindowBlobList != null)
		{
			Iterator<StudyWindow.StudyWindowBlob> anIterator = aStudyWindowBlobList.iterator();
	        
	        while (anIterator.hasNext()) {
	            
	        	StudyWindow.StudyWindowBlob aStudyWindowBlob = anIterator.next();
	        	
	        	// Blobs without a study UID produce no window here; setLayoutModel later pads the
	        	// list with empty windows if the layout needs them.
	        	if(aStudyWindowBlob != null && aStudyWindowBlob.getStudyInstanceUID() != null && !"".equals(aStudyWindowBlob.getStudyInstanceUID()))
	        	{
	        		try
	        		{
	        			if( aStudyManager.getStudy(aStudyWindowBlob.getStudyInstanceUID()) != null )
	        			{
		        			StudyWindow studyWindow = new StudyWindow( this, aStudyWindowBlob);
		        			// if this is a terarecon window, change the name
		        			if ( studyWindow.getThirdPartyComponent() instanceof TerareconComponent && studyWindow != null)
		        			{
		        				// Third-party windows of that component type are named with "(-)"
		        				// in place of a column index, followed by the single series UID or
		        				// else the study UID.
		        				List<String> seriesUids = aStudyWindowBlob.getSeriesInstanceUIDs();
		        				StringBuilder studyWindowName = new StringBuilder();
		        				studyWindowName.append("Terarecon_StudyWindow(-)_");
		        				// check if a single series
		    					if( seriesUids != null && !seriesUids.isEmpty() && seriesUids.size() == 1)
		    					{
		    						studyWindowName.append(seriesUids.get(0));
		    					}
		    					else // if multiple series just use the study UID
		    					{
		    						studyWindowName.append(aStudyWindowBlob.getStudyInstanceUID());
		    					}
		    					studyWindow.setName(studyWindowName.toString());
		    				}
	

		        			// Each docked window's check replaces the previous result, so after
		        			// the loop the flag holds the result for the last window processed;
		        			// floating windows below may change it again.
		        			hasValidRenderParamVersion = hasValidRenderParamVersion (aStudyWindowBlob);
		        			
		        			// Only interested in the first occurence of the hanging protocol error since the
		        			// total layout needs to go bust, hence we discard it.
		        			if (!isWrongHangingProtocol && studyWindow.getSeriesWindowManager() != null)
		        			{
		        				isWrongHangingProtocol = studyWindow.getSeriesWindowManager().isWrongHangingProtocol();
		        			}
		        			
		        			m_studyWindows.add(studyWindow);
	        			}
	        			else
	        			{
	        				// The Study is not available to display and need to be showed the message.
	        				showStudyUnAvailableWarning = true;
	        			}
	        		}catch(Throwable t)
	        		{
		    			m_logger.warn( "restoreWindowState: Study Presentation cannot be loaded, study not available", t );
		    			SynthDialog.showMessageDialogInEventThread("Error Loading Study Presentation; prior study not available.", "Study Load Exception", JOptionPane.ERROR_MESSAGE);
	        		}
	        			
	        	}

	        	}
	        
	        // A missing study is reported once, after all docked windows have been tried, rather
	        // than once per window.
	        if(showStudyUnAvailableWarning)
	        {
	        	showStudyUnAvailableWarning = false;
				SynthDialog.showMessageDialogInEventThread( "Failed to Apply Study Presentation; prior study not present.", "Study Load Exception", JOptionPane.ERROR_MESSAGE);
	        }
		}
        
        if (aFloatableStudyWindowBlobList != null )
        {
        	Iterator<StudyWindow.StudyWindowBlob> aIteratorFloatable = aFloatableStudyWindowBlobList.iterator();
        	
        	while ( aIteratorFloatable.hasNext() ) 
        	{
        		StudyWindow studyWindow = null;

        		StudyWindow.StudyWindowBlob aStudyWindowBlob = aIteratorFloatable.next();
        		int aCropStartIndex = -1;
                int aCropEndIndex = -1;

        		if ( aStudyWindowBlob != null && aStudyWindowBlob.getStudyInstanceUID() != null )
        		{
        			// In jailed mode, or when the study is unknown, no floating window is created
        			// and the blob is skipped without a message.
        			if ( aStudyManager.isJailedImageViewerMode() || aStudyManager.getStudy(aStudyWindowBlob.getStudyInstanceUID()) == null  )
        			{
        				// AVOID LOADING THE FORAIGN STUDY IN JAILLED MODE AND KEEP ALL THE CURRENT PRIMARY STUDY WINDOWS
        			}
        			else
        			{
	        			if ( aStudyWindowBlob.isFloatable() )
	        			{
	        				String aDesc = "Floatable Series Window";
	        				
	        				// created series window layout
		            		AbstractSeriesWindow.AbstractSeriesWindowBlob aBlob = aStudyWindowBlob.getSeriesWindowManagerBlob().getAbstaractSeriesWindowBlob().get(0);
		            		
		            		// Only the first series window blob of the floating window is used to
		            		// find its image set. A hanging protocol image set ID is used when
		            		// present. Otherwise the saved image set SOP instance UID is used, or
		            		// the saved ID when that UID is empty. Protocol settings without an ID
		            		// leave -1, which finds no image set.
		            		int imageSetID = -1;
		            		String anImageSetSOPInstanceUID = "";
		            		
		            		if (aBlob != null)
		            		{
		            			SeriesSettings aHangingProtocolSettings = aBlob.getHangingProtocolSettings();
		            			
		            			if( aHangingProtocolSettings != null )
		            			{
		            				Integer aImageSetID = aHangingProtocolSettings.getImageSetID();
		            				
		            				if(aImageSetID != null)
		            				{
		            					imageSetID = aImageSetID;
		            				}
		            			}
		            			else
		            			{
		            				String aImageSetSOPInstanceUID = aBlob.getImageSetSOPInstanceUID();
		            				
		            				if(aImageSetSOPInstanceUID != null && !aImageSetSOPInstanceUID.equalsIgnoreCase(""))
		            				{
		            					anImageSetSOPInstanceUID = aImageSetSOPInstanceUID;
		            				}
		            				else
		            				{
		            					imageSetID = aBlob.getImageSetID();
		            				}
		            			}
		            		}
		            		
		            		// 3D and MPR blobs also carry crop indices; any other blob leaves them
		            		// at -1 and is not treated as 3D.
		            		boolean is3dWindow = false;
		            		if ( aBlob instanceof Series3DWindow.Series3DWindowBlob )
		            		{
		                        aCropStartIndex = ((Series3DWindow.Series3DWindowBlob)aBlob).getCropStartIndex();
		                        aCropEndIndex = ((Series3DWindow.Series3DWindowBlob)aBlob).getCropEndIndex();
		                        is3dWindow = true;
		            		}
		            		else if ( aBlob instanceof SeriesMPRWindow.SeriesMPRWindowBlob ) 
		            		{
		            			aCropStartIndex = ((SeriesMPRWindow.SeriesMPRWindowBlob)aBlob).getCropStartIndex();
		                        aCropEndIndex = ((SeriesMPRWindow.SeriesMPRWindowBlob)aBlob).getCropEndIndex();
		                        is3dWindow = true;
		            		}

		            		Dimension aFloatableSize = aStudyWindowBlob.getFloatableSize();
		            		
		            		// A missing or zero-sized saved size falls back to 512x512.
		            		if (aFloatableSize == null || aFloatableSize.width == 0 || aFloatableSize.height == 0 )
		            		{
		            			aFloatableSize = new Dimension(512,512);
		            		}
		            		
		            		ReadOnlyImageSet anImageSet = null;
		            		
		            		if( anImageSetSOPInstanceUID.length() > 0 )
		            		{
		            			anImageSet = loadStudyIfNeededAndGetImageSet( aStudyManager,  aStudyWindowBlob.getStudyInstanceUID(), anImageSetSOPInstanceUID );
		            		}
		            		else
		            		{
		            			anImageSet = loadStudyIfNeededAndGetImageSet( aStudyManager,  aStudyWindowBlob.getStudyInstanceUID(), imageSetID );
		            		}
		            		
		            		if( anImageSet != null)
		            		{
			            		if( anImageSetSOPInstanceUID.length() > 0 )
			            		{
			            			// When series are not already split and the window is 3D, the
			            			// image set is split first and the part with the saved UID is
			            			// picked; BTO image sets are left whole. Without a UID, the
			            			// first split part is used.
			            			if (!Utils.isSeriesSplit(aStudyManager) && is3dWindow && !StudyUtils.isBTOImageSet(anImageSet))		            			
			            			{
			            				List<ImageSet> aSplitImages = ImageSetUtils.splitImageSet(anImageSet, true);
			            				anImageSet = ImageSetUtils.getImageSet(aSplitImages, anImageSetSOPInstanceUID);
			            			
			            			}
			            		}
			            		else
			            		{
			            			if (!Utils.isSeriesSplit(aStudyManager) && is3dWindow && !StudyUtils.isBTOImageSet(anImageSet))
    		            			{
			            				List<ImageSet> aSplitImages = ImageSetUtils.splitImageSet(anImageSet,true);
    		            				if(aSplitImages != null && !aSplitImages.isEmpty())
    		            				{
    		            					anImageSet = aSplitImages.get(0);
    		            				}
    		            			}
			            		}
			            		
			            		if( anImageSet != null)
			            		{
		        					aDesc = anImageSet.getImageSetDescription();
		    						if( aStudyWindowBlob.getSeriesWindowManagerBlob().isHP() )
		    						{
		    							hasValidRenderParamVersion = hasValidRenderParamVersion( aStudyWindowBlob );
		    						}

			                    	// An MPR view needs a cropped image set that is valid for 3D
			                    	// and a current render parameter version. Otherwise no window
			                    	// is created and the protocol is flagged as wrong, but only
			                    	// while the version check passes, so an outdated protocol is
			                    	// reported as outdated rather than as wrong.
			                    	if (aStudyWindowBlob.isMprView() )
			                    	{
			                    		ReadOnlyImageSet aCroppedImageSet = Utils.getCroppedImageSetFor32BitSystem(aCropStartIndex, aCropEndIndex, anImageSet); 
			                        	
			                        	if ( aCroppedImageSet != null && aCroppedImageSet.isValidFor3d() && hasValidRenderParamVersion ) 
			                        	{
			                            	studyWindow = createGroupedFloatable3DStudyWindow( null, aCroppedImageSet, aStudyWindowBlob );
			                            	final SeparateContainerWindow container = new SeparateContainerWindow( studyWindow, aFloatableSize, aStudyWindowBlob.getFloatablePoint(), false, true, "", "separateMprWindow" );
			                            	// The title callback lets the study manager update the
			                            	// container title later, while the returned title is
			                            	// applied right away.
			                            	String windowTitle = studyWindow.getStudyManager().getTitleBarStudyString(anImageSet.getStudy(),
			                            			(title)-> {container.setTitle(title);});
				        		    		container.setTitle(windowTitle);
			                        	}
			                        	else 
			                        	{
			                        		if( !isWrongHangingProtocol && hasValidRenderParamVersion )
					                        {
					                        	isWrongHangingProtocol = true;
					                        }
			                        		
			                        		m_logger.error( "Failed to create MPR view." );
			                        	}
			                            
			                        } else
			                        {
										// Non-MPR floating windows are plain study windows
										// restored from the blob, each in its own container titled
										// with the image set description.
										studyWindow = new StudyWindow(StudyWindowManager.this, aStudyWindowBlob );
	
										if (!isWrongHangingProtocol)
										{
											isWrongHangingProtocol = studyWindow.getSeriesWindowManager().isWrongHangingProtocol();
										}
	
										SeparateContainerWindow container = new SeparateContainerWindow(studyWindow, aFloatableSize, aStudyWindowBlob.getFloatablePoint(), false, aDesc );
			                        }
		                        }
		            		}
	            			else
	            			{
	            				m_logger.info("Could not find any matches for floatable. Not showing it at all");
	            			}
	        			}
        			}
        			
        			// createGroupedFloatable3DStudyWindow already adds its window to the floating
        			// list, so the contains check keeps MPR windows from being listed twice.
        			if ( studyWindow != null && ! m_floatingStudyWindows.contains(studyWindow) )
        			{
        				m_floatingStudyWindows.add(studyWindow);
        				try
        				{
	        				if ( studyWindow.getStudy() != getStudyManager().getPrimaryStudy() )
		        			{
	        					studyWindow.setDisplayFloatableForeignStudyIndicator( true );
		        			}
	        			}catch(Exception anException)
	        			{
	        				m_logger.warn("Error while setting the Foreign study display indicator", anException);
	        			}
        			}
        			
        			if(studyWindow != null)
        			{
	        			studyWindow.requestSelection(studyWindow);
	        			studyWindow.setSelected(true);
        			}
        			
        		}
        	}
        }

		// The primary study window must exist at this point, since its title is refreshed here
		// without a null check.
		if( ! hasValidRenderParamVersion )
		{
    		
			m_logger.error( "Your hanging protocol belongs to an older version and considered in valid.  Please re-create it." );
			
			// The dialogs switch to the Synth look and feel; the next setLayoutModel resets it to
			// the system look and feel.
			LookAndFeelManager.setSynthLookAndFeel();
			SynthDialog.showMessageDialogInEventThread("Your hanging protocol belongs to an older version and considered invalid.  Please re-create it.", "Invalid Hanging protocol", JOptionPane.ERROR_MESSAGE );
			aStudyManager.setSelectedHangingProtocol(null);
			getPrimaryStudyWindow().updateWindowTitle();
			
		}
		

		if ( isWrongHangingProtocol )
		{
			m_logger.warn("HP tries to use 3D against wrong image.");
			
			LookAndFeelManager.setSynthLookAndFeel();
			SynthDialog.showMessageDialogInEventThread("HP tries to use 3D against wrong image.", "Invalid Hanging Protcol", JOptionPane.ERROR_MESSAGE );
		}

		// The saved weights go into the new model, and setLayoutModel falls back to even splits
		// wherever their counts do not match.
		LayoutModel newLayout = new LayoutModel( rowsStudyLayout, colsStudyLayout, rowWeightsStudyLayout, colWeightsStudyLayout);
		setLayoutModel( newLayout );

		// For MG studies with a selected hanging protocol, register the quadrant zoom windows of the current step.
		if ( aStudyManager.getPrimaryStudy().getSeriesModalities() != null
				&& aStudyManager.getPrimaryStudy().getSeriesModalities().contains("MG") && aStudyManager.getSelectedHangingProtocol() != null )
		{
			// The lookup receives this manager and runs after setLayoutModel, so it sees the
			// restored windows. An empty result leaves the protocol's quadrant windows unchanged,
			// and a primary study must be set for this check to run.
			ArrayList<ImageWindow> anImageWindows = HangingProtocolManager.getQuadrantZoomWindows( 
			aStudyManager.getSelectedHangingProtocol().getSteps().get(aStudyManager.getSelectedHangingProtocol().getCurrentStep()), this);

			if(anImageWindows != null && anImageWindows.size() > 0)
			{
				aStudyManager.getSelectedHangingProtocol().setQuadrantImageWindows(anImageWindows);
			}
		}
		
		// after the layout has been created, then activate the first study window for selection
		
		if(m_studyWindows != null && m_studyWindows.size() > 0)
		{
			notifySeriesLayoutListeners(m_studyWindows.get(0).getLayoutModel());
			m_studyWindows.get(0).requestSelection(m_studyWindows.get(0));
			m_studyWindows.get(0).setSelected(true);
		}
		
	}

	/**
	 * Image sets are indexed by their position in the raw list, which is loaded once if it is
	 * empty. An out-of-range ID, including -1, returns null. Example: ID 2 with two image sets
	 * gives null.
	 */
	private ReadOnlyImageSet loadStudyIfNeededAndGetImageSet(StudyManager theStudyManager, String theStudyInstanceUID, int theImageSetID)
	{
		List<ImageSet> aImageSetsRaw = getStudyManager().getImageSetsRaw(theStudyInstanceUID);
		
		if ( aImageSetsRaw.isEmpty() )
		{
			theStudyManager.loadImageSets(theStudyInstanceUID);
			aImageSetsRaw = theStudyManager.getImageSetsRaw(theStudyInstanceUID);
		}

		ReadOnlyImageSet aReadOnlyImageSet = null;
		if (theImageSetID >= 0  && theImageSetID < aImageSetsRaw.size() )
		{
			aReadOnlyImageSet = aImageSetsRaw.get(theImageSetID );
		}
		else
		{
			return null;
		}
		
		return aReadOnlyImageSet;
	}
	
	/**
	 * Looks up the image set by SOP instance UID. If the first lookup misses, the study's image
	 * sets are loaded once and the lookup retried; the result is null if it still misses.
	 */
	private ImageSet loadStudyIfNeededAndGetImageSet(StudyManager theStudyManager, String theStudyInstanceUID, String theImageSetSOPInstanceUID)
	{
		ImageSet anImageSet = theStudyManager.getImageSet(theStudyInstanceUID, theImageSetSOPInstanceUID);

		if ( anImageSet == null && theStudyInstanceUID != null && theImageSetSOPInstanceUID != null )
		{
			theStudyManager.loadImageSets(theStudyInstanceUID);
			anImageSet = theStudyManager.getImageSet(theStudyInstanceUID, theImageSetSOPInstanceUID);
		}
		
		return anImageSet;
	}

	/**
	 * This method examines the passed in <code>StudyWindowBlob</code>
	 * and returns the result of the version check of the first contained
	 * <code>SeriesWindowBlob</code> whose SeriesSetting carries a
	 * RenderContextParamsWrapper version.
	 * If no SeriesSetting is set a SeriesWindowBlob is ignored as well.
	 * @param aStudyWindowBlob is the top level blob to examine
	 * @return false if and only if that version is not the current one
	 */
	private boolean hasValidRenderParamVersion (
			StudyWindow.StudyWindowBlob aStudyWindowBlob)
	{
		// The first series window blob whose settings carry a version decides the result; blobs
		// without settings or a version are skipped. Example: versions [none, "0.1", "0.2"] give
		// false from the second entry, and no version at all gives true.
		SeriesWindowManager.SeriesWindowManagerBlob aSeriesWindowManagerBlob = aStudyWindowBlob.getSeriesWindowManagerBlob(); 
		if (aSeriesWindowManagerBlob!= null)
		{
			ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> aAbstaractSeriesWindowBlob=aSeriesWindowManagerBlob.
				getAbstaractSeriesWindowBlob();
			for (int aWindowSize = 0 ; aWindowSize <aAbstaractSeriesWindowBlob.size(); aWindowSize++)
			{
				AbstractSeriesWindow.AbstractSeriesWindowBlob aAbstractSeriesWindowBlob = 
					aAbstaractSeriesWindowBlob.get(aWindowSize);
				if (aAbstractSeriesWindowBlob != null)
				{
					SeriesSettings aHangingProtocolSettings = aAbstractSeriesWindowBlob.getHangingProtocolSettings();
					if (aHangingProtocolSettings != null)
					{
						String aRenderParamXMLWrapperVersion = aHangingProtocolSettings.getRenderParamXMLWrapperVersion();
						//The only returning false
						if (aRenderParamXMLWrapperVersion != null)
							return aRenderParamXMLWrapperVersion.equalsIgnoreCase("0.2");
					}
				}
			}
		}
		//default return value is valid
		return true;
	}

	/**
	 * For each blob with a study UID, a study unknown to the manager is imported as foreign from
	 * the manager's base URL and user name, and its UID is added to theForeignStudyList once. A
	 * known study is loaded if needed and, unless it is the primary study, handed to the image
	 * cache for background loading. A null argument makes the method do nothing.
	 */
	private void loadStudyIfNeeded(StudyManager theStudyManager, ArrayList<StudyWindow.StudyWindowBlob> theStudyWindowBlobList, ArrayList<String> theForeignStudyList )
	{
		if (theStudyManager != null
				&& theStudyWindowBlobList != null
				&& theForeignStudyList != null) {
			Iterator<StudyWindow.StudyWindowBlob> anIterator = theStudyWindowBlobList
					.iterator();

			while (anIterator.hasNext()) {

				StudyWindow.StudyWindowBlob aStudyWindowBlob = anIterator.next();

				if (aStudyWindowBlob != null) {
					if (aStudyWindowBlob.getStudyInstanceUID() != null
							&& !aStudyWindowBlob.getStudyInstanceUID().equals("")) {
						// This uses getStudyManager() instead of theStudyManager; the only caller
						// in this class passes that same manager.
						StudyManager aStudyManager = getStudyManager();
						// If the study does not exist in the Study Manager, the
						// SP may be from a
						// different Torvodor instance, so we just import the
						// study.
						if (aStudyManager.getStudySynopsis(aStudyWindowBlob.getStudyInstanceUID()) == null) {
							StudyLocator aStudyLocator = new StudyLocator(aStudyManager.getBaseUrl(), aStudyManager.getUserName(), null);
							aStudyManager.importAsForeignStudy(aStudyLocator, aStudyWindowBlob.getStudyInstanceUID());
							String aStudyInstanceUID = aStudyWindowBlob.getStudyInstanceUID();
							if(!theForeignStudyList.contains(aStudyInstanceUID)) {
								theForeignStudyList.add(aStudyInstanceUID);
							}
					
						} else // Study is there in StudyManager and needs to be loaded, so fire a message.
						{
							Study aStudy = aStudyManager.getStudyLoadIfNeeded(aStudyWindowBlob
									.getStudyInstanceUID());
							if( (aStudy != null) && (aStudyWindowBlob.getStudyInstanceUID() != null) && (!aStudyWindowBlob.getStudyInstanceUID().equals(getStudyManager().getPrimaryStudyUID()) ) )
							{
								// add the other study to ImageCacheManager to cache it in background
								ImageCacheManager.getInstance().addStudy( aStudyWindowBlob.getStudyInstanceUID() ); 
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * True after a blob restore that imported at least one foreign study; the next such restore
	 * recomputes it.
	 */
	public boolean isSPHasForiegnStduy()
	{
		return isSPHasForeignStudyToLoad;
	}
	
	public ArrayList<String> getForeignStudiesList()
	{
		return itsForeignStudiesList;
	}
	
	/**
	 * itsForeignStudiesList stays null until the first blob restore, so this must only be called
	 * after one.
	 */
	public void resetForeignStudiesList()
	{
		itsForeignStudiesList.clear();
	}
	
	
	/**
	 * Collects image sets from visible docked windows only, in display order; floating windows are
	 * not included.
	 */
	public Collection<ReadOnlyImageSet> getVisibleImageSets()
	{
		Collection<ReadOnlyImageSet> anImageSets = new ArrayList<ReadOnlyImageSet>();
		
		StudyWindow[] aStudyWindows = getWindows();
		
		for(int aStudyWindowIndex = 0; aStudyWindowIndex < aStudyWindows.length; aStudyWindowIndex++)
		{
			if(aStudyWindows[aStudyWindowIndex] != null)
			{
				if(aStudyWindows[aStudyWindowIndex].isVisible())
				{
					anImageSets.addAll(aStudyWindows[aStudyWindowIndex].getVisibleImageSets());
				}
			}
		}
		
		return anImageSets;
	}

	/**
	 * Only logs; finishing a 3D load changes no state here.
	 */
	@Override
	public void imageSetLoaded(RenderContext theRenderContext, Background3DLoadListener theListener)
	{
		m_logger.info("Finished 3-d loading");
	}     
	
    // Need to be rewritten to listen the changes to Key Images and allways stay up to data without exicutiong this method
	public void updateKeyImageIcon()
	{
		// Refreshes every docked and floating window. Both lists are null-checked, so after
		// dispose this does nothing.
		if(m_studyWindows != null)
		{
			for(StudyWindow aStudyWindow : m_studyWindows)
			{
				if(aStudyWindow != null)
				{
					aStudyWindow.updateKeyImageIcon();
				}
			}
		}

		if(m_floatingStudyWindows != null)
		{
			for(StudyWindow aStudyWindow : m_floatingStudyWindows)
			{
				if(aStudyWindow != null)
				{
					aStudyWindow.updateKeyImageIcon();
				}
			}
		}
	}
	
	/** 
	 * This method resets the Window/Level and zoom/pan setting on all the seried windows 
	 * for a given study window if the layout for the study window and of the rest of the 
	 * study windows are the same. The restriction is put in place to avoid resetting the settings 
	 * when there are forground series in a single study window. It also provides the 
	 * current experience of resetting zoom, WL and pan settings when a HP is loaded.
	 * Important: This method must be called from the event dispatch thread.
	 * 
	 * @param theStudyWindow
	 */
	public void resetWindowLevelAndZoomPan(StudyWindow theStudyWindow)
	{
		// Each window is compared with the given one by getLayout() equality, and the given window
		// matches itself, so it is reset too. It must not be null.
		if(m_studyWindows != null)
		{
			for(StudyWindow aStudyWindow : m_studyWindows)
			{
				if(aStudyWindow != null)
				{
					if( theStudyWindow.getLayout().equals(aStudyWindow.getLayout()) ) 
					{
						aStudyWindow.resetWindowLevelAndZoomPan();
					}
				}
			}
		}

		if(m_floatingStudyWindows != null)
		{
			for(StudyWindow aStudyWindow : m_floatingStudyWindows)
			{
				if(aStudyWindow != null)
				{
					if( theStudyWindow.getLayout().equals(aStudyWindow.getLayout()) ) 
					{
						aStudyWindow.resetWindowLevelAndZoomPan();
					}
				}
			}
		}
	}

	/**
	 * -1 signals that there is no primary window. The warning carries a stack trace that shows the
	 * caller.
	 */
	public int getPrimaryStudyViewedImageCount()
	{
		StudyWindow aPrimaryStudyWindow = getPrimaryStudyWindow();
		int aViewedImageCount = -1;
		
		if(aPrimaryStudyWindow != null)
		{
			aViewedImageCount = aPrimaryStudyWindow.getTotalViewedImageCount();
		}
		else
		{
			m_logger.warn("Invalid primary study window", new Exception());
		}
		
		return aViewedImageCount;
	}

	/**
	 * Disposes all the Key image containers of the primary and prior studies
	 */
	private void disposeAllKeyImageContainers() 
	{
        // For priors, only studies with an existing key image manager have their container
        // cleared. An exception stops the loop and is logged, so later priors keep their
        // containers.
        try {

        	getStudyManager().getKeyImageManager(getStudyManager().getPrimaryStudyUID()).setKeyImageContainer(null);
        	
        	for ( String aStudyInstanceUid: getStudyManager().getPriorsStudyInstanceUids())
        	{
        		if( getStudyManager().getExisitingKeyImageManager(aStudyInstanceUid) != null) 
        		{
        			getStudyManager().getKeyImageManager(aStudyInstanceUid).setKeyImageContainer(null);
        		}
        	}
        }catch(Exception theException)
        {
        	m_logger.error("Exception while disposing key image containers ", theException ); 
        }
    }
	
	/**
	 * This method is the callback method from the Preference Manager to hook on
	 * the the preference change, invoked by the Preference Manager.
	 */
	@Override
	public void preferenceChanged( String key )
	{
		// Only viewerThumbnailLocation is handled: all thumbnail space is dropped and the new
		// location applied. Other keys are ignored.
		if( key.equals("viewerThumbnailLocation"))
		{
			itsSpaceForLeftThumbnailbar = 0;
			itsSpaceForRightThumbnailbar = 0;
			
			for(StudyWindow aStudyWindow : m_studyWindows)
			{
				aStudyWindow.clearSpaceForThumbnailbar();
			}
			
			setThumbnailLocation();
		}
	}
	
	/**
	 * Maps the preferred thumbnail location onto the displayed windows for the current shape. The
	 * preference must name a DisplayLocation constant, because valueOf throws otherwise. Shapes
	 * with no case here, such as 2x2, leave the windows' locations unchanged.
	 */
	private void setThumbnailLocation()
	{
		String aPrefValue = PreferenceManager.getInstance().getPreference( "viewerThumbnailLocation", PreferenceManager.DEFAULT_VIEWER_THUMBNAIL_LOCATION );
		
		DisplayLocation aDisplayLocation = DisplayLocation.valueOf(aPrefValue);
		
		int rows = m_layoutModel.getRows();
		int cols = m_layoutModel.getCols();
		
		// In the three-window shapes, LEFT or RIGHT follows the edge lists built in
		// setLayoutModel; for cols 2, window 0 gets left and windows 1 and 2 get right. TOP and
		// BOTTOM are assigned per window rather than copied to all.
		if(rows == 3)
		{
			if(cols == 2)
			{
				if( aDisplayLocation == DisplayLocation.TOP)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.BOTTOM );						
				}
				else if ( aDisplayLocation == DisplayLocation.LEFT || aDisplayLocation == DisplayLocation.RIGHT)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.RIGHT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.RIGHT );
				}
				else
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.BOTTOM );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.BOTTOM );
				}
			}
			else if(cols == 3)
			{
				if( aDisplayLocation == DisplayLocation.TOP)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.BOTTOM );						
				}
				else if ( aDisplayLocation == DisplayLocation.LEFT || aDisplayLocation == DisplayLocation.RIGHT)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.RIGHT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.LEFT );
				}
				else
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.BOTTOM );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.BOTTOM );
				}
			}
			else if( cols == 1)
			{
				if( aDisplayLocation == DisplayLocation.TOP || aDisplayLocation == DisplayLocation.BOTTOM)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.BOTTOM );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.BOTTOM );
				}
				else 					if( aDisplayLocation == DisplayLocation.LEFT )
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.RIGHT );
				}
				else if( aDisplayLocation == DisplayLocation.RIGHT)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.RIGHT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.RIGHT );
				}

			}
			else if( cols == 0)
			{
				if( aDisplayLocation == DisplayLocation.TOP || aDisplayLocation == DisplayLocation.BOTTOM)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.BOTTOM );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.TOP );
				}
				else if( aDisplayLocation == DisplayLocation.LEFT )
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.RIGHT );
				}
				else if( aDisplayLocation == DisplayLocation.RIGHT)
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.RIGHT );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.LEFT );
					m_studyWindows.get(2).setThumbnailLocation( DisplayLocation.RIGHT );
				}

			}
		}
		else if(rows == 2)
		{
			// In a 2x1 stack, a side location is copied to both windows; anything else puts
			// thumbnails above the top window and below the bottom one.
			if(cols == 1)
			{
				if( aDisplayLocation == DisplayLocation.LEFT || aDisplayLocation == DisplayLocation.RIGHT)
				{
					m_studyWindows.get(0).setThumbnailLocation( aDisplayLocation );
					m_studyWindows.get(1).setThumbnailLocation( aDisplayLocation );
				}
				else
				{
					m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.TOP );
					m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.BOTTOM );
				}
			}
		}
		else
		{
			// In single-row shapes, one window takes the preference as it is. With several
			// windows, TOP or BOTTOM is copied to each; LEFT or RIGHT becomes the outer edges for
			// two columns and TOP for more than two.
			if( cols == 1)
			{
				m_studyWindows.get(0).setThumbnailLocation( aDisplayLocation );
			}
			else
			{
				if( aDisplayLocation == DisplayLocation.TOP || aDisplayLocation == DisplayLocation.BOTTOM)
				{
					for (int i = 0; i < cols; ++i)
					{
						m_studyWindows.get(i).setThumbnailLocation( aDisplayLocation );
					}
				}
				
				if( cols == 2)
				{
					if( aDisplayLocation == DisplayLocation.LEFT || aDisplayLocation == DisplayLocation.RIGHT)
					{
						m_studyWindows.get(0).setThumbnailLocation( DisplayLocation.LEFT );
						m_studyWindows.get(1).setThumbnailLocation( DisplayLocation.RIGHT );
					}
				}
				else if( cols > 2)
				{
					if( aDisplayLocation == DisplayLocation.LEFT || aDisplayLocation == DisplayLocation.RIGHT)
					{
						for(int i = 0; i < cols; ++i)
						{
							m_studyWindows.get(i).setThumbnailLocation(DisplayLocation.TOP);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Extra pixels added to the computed minimum frame width and height in setLayoutModel.
	 */
	private final static int MIN_WIDTH_BUFFER = 10;
	private final static int MIN_HEIGHT_BUFFER = 50;
	
	/**
	 * The current study layout. setLayoutModel replaces it even when the frame is hidden and the
	 * method returns early.
	 */
	private LayoutModel m_layoutModel;
	/**
	 * The last non-1x1 layout applied, or one set explicitly. primaryStudyChanged clears it unless
	 * a restored presentation changed the default layout.
	 */
	private LayoutModel itsToggleLayoutModel;
	/**
	 * Set by restoreWindowState when the restored layout is not 1x1.
	 */
	private boolean	itsHPChangedDefaultLayout = false;
	/**
	 * Pixel widths reserved at the edges. Each is given only to the windows in the matching edge
	 * list and is counted in the minimum frame width.
	 */
	private int itsSpaceForColourbar = 0;
	private int itsSpaceForLeftApptoolbar  = 0;
	private int itsSpaceForRightApptoolbar  = 0;
	private int itsSpaceForLeftThumbnailbar = 0;
	private int itsSpaceForRightThumbnailbar = 0;
	/**
	 * Windows touching the right and left edges of the current layout, rebuilt by each
	 * setLayoutModel pass and cleared along with the windows. A window can be in both lists.
	 */
	private List<StudyWindow> itsRightmostStudyWindows = new ArrayList<StudyWindow>();
	private List<StudyWindow> itsLeftmostStudyWindows = new ArrayList<StudyWindow>();
	
	/**
	 * Divider position saved by setSpaceForColourbar for onResized to restore; -1 means nothing is
	 * pending.
	 */
	private int itsRightDividerPosition = -1;
	/**
	 * The side the app toolbar was last placed on; null until setSpaceForAppToolbar runs.
	 */
	private DisplayLocation itsAppToolbarLocation;
	/**
	 * Set by setSpaceForAppToolbar and consumed by the next onResized, which then rebuilds the
	 * layout.
	 */
	private boolean itsAppToolbarChangeFlag;
	
	private boolean m_InitialLoadOfStudyOccured = false;
	/**
	 * Docked windows in display order; dispose sets this to null.
	 */
	private ArrayList<StudyWindow> m_studyWindows = new ArrayList<StudyWindow>( 8 );
	/**
	 * Windows in separate containers. They are not part of the split pane or of the layout model's
	 * cell count.
	 */
	private ArrayList<StudyWindow> m_floatingStudyWindows = new ArrayList<StudyWindow>( 4 );
	/**
	 * The owner content pane; getOwner().getOwner() yields the image viewer container behind most
	 * lookups.
	 */
	private ImageViewerContentPane m_imageViewerContentPane;
	private ArrayList<StudyLayoutChangeListener> m_studyLayoutChangeListeners = new ArrayList<StudyLayoutChangeListener>(4);
	private ArrayList<SeriesLayoutChangeListener> itsSeriesLayoutChangeListeners = new ArrayList<SeriesLayoutChangeListener>(4);
	private ArrayList<StudyPresentationChangeListener> itsStudyPresentationChangeListeners = new ArrayList<StudyPresentationChangeListener>(4);
	/**
	 * Replaced on each primary study change by clearExistingStudy.
	 */
	private InPlace3dWindowManager itsInPlace3dWindowManager;
	
	/**
	 * Double-clicking a split bar hands the bar's action command to a new StudyLayoutMenu, which
	 * uses it to change the layout.
	 */
	private class SplitbarHandler implements SplitbarDoubleClickListener
	{
		@Override
		public void mouseClicked(String theActionCommand)
		{
			StudyLayoutMenu anStudyLayoutMenu = new StudyLayoutMenu(StudyWindowManager.this);
			anStudyLayoutMenu.changeLayout(theActionCommand);
		}
	}
	
	/**
	 * Attached to the split pane built in the constructor; null after dispose.
	 */
	private SplitbarHandler itsSplitbarHandler;
	
	/**
	 * Clears the existing study
	 * 
	 * This method must be called from the event dispatched thread.
	 */
	protected void clearExistingStudy()
	{
		// Resets the load flag, which primaryStudyChanged sets again once loading has finished.
		setInitialLoadStudyOccuredFlag(false);

		if(itsInPlace3dWindowManager != null)
		{
			// The old 3D manager is disposed and a fresh one created before the windows are
			// cleared, so 3D state does not carry over to the next study.
			itsInPlace3dWindowManager.dispose();
		}
		
		itsInPlace3dWindowManager = new InPlace3dWindowManager(this);
		
		clearAllStudyWindows();
	}
}
