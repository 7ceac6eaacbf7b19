package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.ThreeDViewer;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CropSeriesHandlerDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Loads each image set (base at index 0, overlay at 1) into its own render context, one at a time,
 * then passes all contexts to build3d. It is Cloneable so that menu items can act on their own
 * copy of the command.
 */
public abstract class Display3dWindow extends AbstractSeriesWindowCommandAdapter implements Cloneable
{
	/** Logger. */
	private static Logger itsLogger = Logger.getLogger(Display3dWindow.class);
	
	/** Simple struct for holding bounds. */
	protected class ImageSetBounds
	{
		public int itsStartIndex = 0;
		public int itsEndIndex = 0;
	}
	
	/** List of image sets to be viewed. */
	protected List<ReadOnlyImageSet> itsImageSets = new ArrayList<ReadOnlyImageSet>();
	
	/** List of bounds for image sets. */
	protected List<ImageSetBounds> itsImageSetBounds = new ArrayList<ImageSetBounds>();
	
	/** Series window associated with this command. */
	protected AbstractSeriesWindow itsRelatedSeriesWindow = null;
	
	/** StudyWindowManager associated with this command. */
	protected StudyWindowManager itsRelatedStudyWindowManager = null;
	
	/** The one created from recent execution. */
	private ThreeDViewer itsThreeDViewer = null;
	
	/** Internal list of image sets to construct. */
	private List<ReadOnlyImageSet> itsImageSetsToConstruct = null;
	
	/** Internal list of render contexts built. */
	private List<RenderContext> itsRenderContexts = null;
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter#isAvailable()
	 */
	@Override
	public boolean isAvailable()
	{
		return PreferenceManager.getInstance().hasPrivilege("vw.canview3D");
	}
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter#isSupported(StudyManager, Study, ReadOnlyImageSet, int)
	 */
	public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
	{
		// A null image set is never supported.
		boolean anIsSupported = false;
		if (theImageSet != null)
		{
			anIsSupported = Utils.isImageSetOrSubsetValidFor3d(theImageSet);
		}
		return anIsSupported;
	}
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter#getMenuItem(Object)
	 */
	public JMenuItem[] getMenuItem(Object theSource)
	{
		parseSource(theSource);
		
		// The array always has length 1. Its element is null when there is no base image set.
		JMenuItem[] menuItem = new JMenuItem[1];
		
		if (getImageSet() != null)
		{
			if (getImageSet().isValidFor3d())
			{				
				// A valid set gets one item that runs directly; otherwise a submenu offers the
				// split sets.
				menuItem[0] = new JMenuItem(get3dOperation());
				menuItem[0].addActionListener(createActionListenerWithSource(null));
			}
			else
			{
				List<JMenuItem> aMenuItemList = getMenuItemsForImageSet();
				if (!aMenuItemList.isEmpty())
				{
					menuItem[0] = new JMenu(get3dOperation());
					for (JMenuItem aMenuItem : aMenuItemList)
					{
						menuItem[0].add(aMenuItem);
					}
				}
				else
				{
					itsLogger.warn("Display3dWindow could not retrieve any 3D capable image sets from split for menu.");
					menuItem[0] = new JMenuItem(get3dOperation() + " - no data");
					menuItem[0].setEnabled(false);
				}
			}
		}
		
		return menuItem;
	}
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter#createActionListenerWithSource()
	 */
	public ActionListener createActionListenerWithSource(final Object theSource)
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent theEvent)
			{
				actionListenerWithSourceCalled(theEvent, theSource);
			}
		};
	}
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter#execute()
	 */
	public void execute(Object theSource)
	{
		parseSource(theSource);
		
		if (getImageSet() == null)
		{
			itsLogger.error("Display 3D has no base image set to operate on.");
		}
		else if (!reduceImageSetsToValidSubset())
		{
			itsLogger.error("Display 3D has an imageset that is not applicable to 3D.");
		}
		else if (itsImageSetsToConstruct != null || itsRenderContexts != null)
		{
			itsLogger.error("Display 3D executed when previous operation not complete.");
		}
		else
		{
			// Both lists stay non-null for the whole load, so the check above refuses a second
			// execute while one is running.
			itsImageSetsToConstruct = new ArrayList<ReadOnlyImageSet>(itsImageSets);
			itsRenderContexts = new ArrayList<RenderContext>();
			load3d();
		}
	}
	
	/**
	 * Set a base image set.
	 */
	public void setImageSet(ReadOnlyImageSet theImageSet)
	{
		setImageSet(0, theImageSet);
	}
	
	/**
	 * Get a base image set, if any.
	 */
	public ReadOnlyImageSet getImageSet()
	{
		return getImageSet(0);
	}
	
	/**
	 * Set an overlay image set.
	 */
	public void setOverlayImageSet(ReadOnlyImageSet theOverlayImageSet)
	{
		setImageSet(1, theOverlayImageSet);
	}
	
	/**
	 * Get an overlay image set, if any.
	 */
	public ReadOnlyImageSet getOverlayImageSet()
	{
		return getImageSet(1);
	}
	
	/**
	 * Set the specified image set.
	 */
	public void setImageSet(int theIndex, ReadOnlyImageSet theImageSet)
	{
		// Pads with nulls so any index can be set. For example, setting index 1 on an empty list
		// adds two nulls and then fills index 1, leaving the base null.
		for (int i = itsImageSets.size(); i <= theIndex; i++)
		{
			itsImageSets.add(null);
		}
		itsImageSets.set(theIndex, theImageSet);
	}
	
	/**
	 * Retrieve specified image set.
	 */
	public ReadOnlyImageSet getImageSet(int theIndex)
	{
		// An index past the end returns null instead of throwing.
		return theIndex < itsImageSets.size() ? itsImageSets.get(theIndex) : null;
	}
	
	/**
	 * Set an image set index range for the base image set.
	 */
	public void setImageSetIndexRange(int theStartIndex, int theEndIndex)
	{
		setImageSetIndexRange(0, theStartIndex, theEndIndex);
	}
	
	/**
	 * Set an image set index range for an overlay image set.
	 */
	public void setOverlayImageSetIndexRange(int theStartIndex, int theEndIndex)
	{
		setImageSetIndexRange(1, theStartIndex, theEndIndex);
	}
	
	/**
	 * Set the specified image set index range for the specified image set.
	 */
	public void setImageSetIndexRange(int theImageSetIndex, int theStartIndex, int theEndIndex)
	{
		ImageSetBounds anImageSetBounds = new ImageSetBounds();
		anImageSetBounds.itsStartIndex = theStartIndex;
		anImageSetBounds.itsEndIndex = theEndIndex;
		// Pads the same way as setImageSet, so bounds line up index by index with itsImageSets.
		for (int i = itsImageSetBounds.size(); i <= theImageSetIndex; i++)
		{
			itsImageSetBounds.add(null);
		}
		itsImageSetBounds.set(theImageSetIndex, anImageSetBounds);
	}
	
	/**
	 * Assign an associated series window.
	 */
	public void setRelatedSeriesWindow(AbstractSeriesWindow theRelatedSeriesWindow)
	{
		itsRelatedSeriesWindow = theRelatedSeriesWindow;
	}
	
	/**
	 * Assign an associated study window manager.
	 */
	public void setRelatedStudyWindowManager(StudyWindowManager theRelatedStudyWindowManager)
	{
		itsRelatedStudyWindowManager = theRelatedStudyWindowManager;
	}
	
	/**
	 * The clone version.
	 */
	protected Display3dWindow clone() throws CloneNotSupportedException
	{
		// super.clone is shallow. The lists are copied so the clone can replace sets without
		// changing this instance, but the set objects themselves are shared. The load state is
		// reset so the clone starts idle.
		Display3dWindow aNewDisplay3dWindow = (Display3dWindow)super.clone();
		aNewDisplay3dWindow.itsImageSetBounds = new ArrayList<ImageSetBounds>(itsImageSetBounds);
		aNewDisplay3dWindow.itsImageSets = new ArrayList<ReadOnlyImageSet>(itsImageSets);
		aNewDisplay3dWindow.itsThreeDViewer = null;
		aNewDisplay3dWindow.itsImageSetsToConstruct = null;
		aNewDisplay3dWindow.itsRenderContexts= null;
		return aNewDisplay3dWindow;
	}
	
	/**
	 * Return the 3D operation string.
	 */
	protected abstract String get3dOperation();
	
	/**
	 * This is expected to do the appropriate view action on the 3D render context.
	 */
	protected abstract void build3d(List<RenderContext> theRenderContexts);
	
	/**
	 * Recursive list of image sets, yielding to overridded build3d.
	 */
	private void load3d()
	{
		// Each call handles one step on the event thread. While sets remain, it takes the next one
		// and builds its render context on a background thread. That thread's callback,
		// load3dComplete, calls back in here. Once the queue is empty, build3d runs. A set is only
		// taken after the previous one finishes, so the contexts keep the same order as
		// itsImageSets.
		Runnable aRunnable = null;
		
		if (itsImageSetsToConstruct.isEmpty())
		{
			// execute only starts a load when a non-null base set exists, so the queue is never
			// empty on the first call. By the time it empties, itsThreeDViewer holds the viewer
			// built for the last set.
			final JWindow aWaitMessageWindow = 
				itsThreeDViewer.showWaitMessageWhileCreating3DViewport(
						itsRelatedSeriesWindow == null ? 
								itsRelatedStudyWindowManager : itsRelatedSeriesWindow);
			aRunnable = new Runnable()
			{
				public void run()
				{	
					build3d(itsRenderContexts);
					aWaitMessageWindow.dispose();
					// Clearing both lists marks the load finished, which lets execute start a new
					// one.
					itsImageSetsToConstruct = null;
					itsRenderContexts = null;
				}
			};
		}
		else
		{
			aRunnable = new Runnable()
			{			
				public void run()
				{
					 // Given image set, we need to check for 32-bit OS and valid image set size
					ReadOnlyImageSet anImageSet = itsImageSetsToConstruct.remove(0);
					// The crop can swap the set for a smaller one. The index is looked up before
					// the swap, and indexOf returns the first matching entry. The crop bounds are
					// stored at that same index.
					CropSeriesHandlerDialog.CropResult aCropResult = Utils.getCroppedImageSetFor32BitSystem(anImageSet);
					if (aCropResult != null)
					{
						int anIndex = itsImageSets.indexOf(anImageSet);
						anImageSet = aCropResult.getImageSet();
						setImageSet(anIndex, anImageSet);
						setImageSetIndexRange(anIndex, aCropResult.getStartIndex(), aCropResult.getEndIndex());
					}
	
					final ReadOnlyImageSet anImageSetToLoad = anImageSet;
					
					Thread aThreeDWindowThread = new Thread("Load 3D Volume")
					{
						public void run()
						{
							// Create the appropriate container
							ImageViewerContainer anImageViewerContainer = 
								itsRelatedSeriesWindow == null ? 
										itsRelatedStudyWindowManager.getImageViewerContainer() : 
											itsRelatedSeriesWindow.getImageViewerContainer();
							JPanel aContainer = itsRelatedSeriesWindow == null ? 
									itsRelatedStudyWindowManager : itsRelatedSeriesWindow;
									
							itsThreeDViewer = 
								new ThreeDViewer(
										anImageSetToLoad, 
										anImageViewerContainer,
										aContainer);
							itsThreeDViewer.setProgressIndicator(new ThreeDViewer.ImageSetLoadListener()
							{
								public void imageSetLoaded(RenderContext theRenderContext, Background3DLoadListener theBackgroundLoadListener)
								{
									load3dComplete(theRenderContext, theBackgroundLoadListener);
								}
							});
							itsThreeDViewer.buildRenderContext();
						}
					};
					aThreeDWindowThread.start();
				}
			};
		}
		
		// Invoke either
		SwingUtilities.invokeLater(aRunnable);
	}
	
	/**
	 * Collect the render context and continue loading the remaining image sets.
	 */
	private void load3dComplete(RenderContext theRenderContext, Background3DLoadListener theBackgroundLoadListener)
	{
		// A null context stops the chain, so build3d is not called for this execution.
		if (theRenderContext != null)
		{
			itsRenderContexts.add(theRenderContext);
			load3d();
		}
		else
		{
			itsLogger.warn("Display 3D could not obtain a render context.");
			itsImageSetsToConstruct = null;
			itsRenderContexts = null;
		}
	}
	
	/**
	 * Grab image set from source.
	 */
	protected void parseSource(Object theSource)
	{		
		// A null source changes nothing, so fields set by earlier calls stay in place. Any other
		// non-null source is searched for a series window.
		if (theSource instanceof ReadOnlyImageSet)
		{
			setImageSet((ReadOnlyImageSet)theSource);
		}
		else if (theSource instanceof StudyWindowManager)
		{
			itsRelatedStudyWindowManager = (StudyWindowManager)theSource;
		}
		else if (theSource != null)
		{
			AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(theSource);
			if (aSeriesWindow != null)
			{
				itsRelatedSeriesWindow = aSeriesWindow;
			}
		}
		
		// Figure out study window manager from related series window, if needed
		if (itsRelatedSeriesWindow != null && itsRelatedStudyWindowManager == null)
		{
			// Three owner steps lead from the series window to its study window manager.
			itsRelatedStudyWindowManager = itsRelatedSeriesWindow.getOwner().getOwner().getOwner();		
		}
		
		// Figure out image set from related series window, if not specified
		if (itsRelatedSeriesWindow != null && getImageSet() == null)
		{
			setImageSet(itsRelatedSeriesWindow.getImageSet());
		}
	}
	
	/**
	 * Replaces image sets that are not valid for 3D with valid subsets where possible.
	 * @return true if every image set is present and valid for 3D.
	 */
	protected boolean reduceImageSetsToValidSubset()
	{
		// Iterates over a copy because setImageSet below replaces entries in the live list.
		for (ReadOnlyImageSet anImageSet : new ArrayList<ReadOnlyImageSet>(itsImageSets))
		{
			int anIndex = itsImageSets.indexOf(anImageSet); 
			if (anImageSet != null && !anImageSet.isValidFor3d())
			{
				// First, see if we have a global stack.
				// If so, we will need to find the same
				// image set number, which will be matched in all.
				// We will need to see if it is valid for 3D,
				// and if not, create a sub image set.
				ReadOnlyImageSet aValidImageSet = null;
				// If the first-image check below runs, it overwrites whatever the global-stack
				// search found, even with null.
				if (itsRelatedSeriesWindow instanceof Series2DWindow)
				{
					Series2DWindow a2dWindow = (Series2DWindow)itsRelatedSeriesWindow;
					if (a2dWindow.isGlobalStack() && anImageSet == a2dWindow.getImageSet())
					{
						ImageSet[] anAllImageSetList = 
							a2dWindow.getStudyManager().getImageSets(anImageSet.getStudy().getStudyInstanceUID());
						for (ImageSet anImageSetFromAll : anAllImageSetList)
						{
							// Set numbers are compared ignoring case. The first match wins and is
							// kept only if it, or a subset of it, is valid for 3D.
							if (anImageSet.getImageSetNumber().compareToIgnoreCase(anImageSetFromAll.getImageSetNumber()) == 0)
							{
								aValidImageSet = anImageSetFromAll;
								if (!Utils.isImageSetOrSubsetValidFor3d(aValidImageSet))
								{
									aValidImageSet = null;
								}
								break;
							}
						}
					}
					
					// Second, if the first image window shows an image,
					// we check to see if it is part of a valid 3D split image set.
					ImageWindow anImageWindow = a2dWindow.getFirstImageWindow();
					if (anImageWindow != null && anImageWindow.getPresentationState() != null)
					{
						Image anImage = anImageWindow.getImageModel();
						if (anImage != null)
						{
							aValidImageSet = 
							ImageSetUtils.getImageSet(
									ImageSetUtils.splitImageSet(anImageSet, true),
									anImage.getServerIndependentSOPInstanceUID());
							if (aValidImageSet != null &&
								!Utils.isImageSetOrSubsetValidFor3d(aValidImageSet))
							{
								aValidImageSet = null;
							}
						}
					}
				}
				
				// If neither conditions satisfied, work with the first one
				if (aValidImageSet == null)
				{
					// The first split set is taken without a validity check; the final loop
					// decides whether it is usable.
					List<ImageSet> aSplitImageSetList = ImageSetUtils.splitImageSet(anImageSet, true);
					if (!aSplitImageSetList.isEmpty())
					{
						aValidImageSet = aSplitImageSetList.get(0);
					}
				}
				
				// If we have one,
				// Use it
				if (aValidImageSet != null)
				{
					setImageSet(anIndex, aValidImageSet);
				}
			}
		}
		
		// Return true if all set
		boolean aReduced = true;
		// Returns true only if every slot, including padding nulls, holds a set that is valid for
		// 3D. An empty list returns true.
		for (ReadOnlyImageSet anImageSet : itsImageSets)
		{
			if (anImageSet == null || !anImageSet.isValidFor3d())
			{
				aReduced = false;
				break;
			}
		}
		
		return aReduced;
	}
	
	/**
	 * Small instantiation of our action listener.
	 */
	private void actionListenerWithSourceCalled(ActionEvent theEvent, Object theSource)
	{
		parseSource(theSource);
		if (getImageSet() == null)
		{
			itsLogger.error("Display 3D's actionListenerWithSource called and no applicable base image set found.");
		}
		else if (getImageSet().isValidFor3d())
		{
			execute(null);
		}
		else if (!(theEvent.getSource() instanceof Component))
		{
			itsLogger.warn("Display3dWindow's action listener not invoked from a component.");
		}
		else
		{
			List<JMenuItem> aMenuItemList = getMenuItemsForImageSet();
			if (!aMenuItemList.isEmpty())
			{
				// The Synth look and feel applies only while the menu is built, then the system
				// one is restored.
				LookAndFeelManager.setSynthLookAndFeel();								
				JMenu aPopupMenu = new JMenu();
				for (JMenuItem aMenuItem : aMenuItemList)
				{
					aPopupMenu.add(aMenuItem);
				}
				aPopupMenu.setFocusable(false);
				LookAndFeelManager.resetSystemLookAndFeel();

				Component aComponent = (Component)theEvent.getSource();
				// Anchoring at (0, component height) places the popup directly below the
				// component.
				aPopupMenu.getPopupMenu().show(aComponent, 0, aComponent.getHeight());
			}
			else
			{
				itsLogger.warn("Display3dWindow could not retrieve any 3D capable image sets from split.");
			}
		}
	}
	
	/**
	 * Return a list of menu items from the image set.
	 */
	private List<JMenuItem> getMenuItemsForImageSet()
	{
		List<JMenuItem> aMenuItemList = new ArrayList<JMenuItem>();
		
		if (getImageSet() != null)
		{
			ThumbnailManager aThumbnailManager = null;
			if (itsRelatedSeriesWindow != null)
			{
				aThumbnailManager = itsRelatedSeriesWindow.getStudyManager().getThumbnailManager();
			}
			else if (itsRelatedStudyWindowManager != null)
			{
				aThumbnailManager = itsRelatedStudyWindowManager.getStudyManager().getThumbnailManager();
			}
			List<ImageSet> aSplitImageSetList = ImageSetUtils.splitImageSet(getImageSet(), true);
			if (!aSplitImageSetList.isEmpty())
			{
				// Clone this object so we use a new instance that will be the one associated with menu items
				Display3dWindow aCommandForMenuItems = null;
				try
				{
					aCommandForMenuItems = this.clone();
				}
				catch (CloneNotSupportedException aCloneException)
				{
					itsLogger.warn("Problem cloning command for use in menus.", aCloneException);
					aCommandForMenuItems = this;
				}
				for (ImageSet aSplitImageSet : aSplitImageSetList)
				{
					// This method, if necessary, will get the thumbnail image in the background.
					// Since we can't wait, we try looking for it in the memory cache.
					if (aThumbnailManager != null)
					{
						// This may only start a background fetch, and getAnyThumbnail returns only
						// what is already available. So the icon can be missing the first time the
						// menu is built.
						aThumbnailManager.requestThumbnailImage(aSplitImageSet);
					}
					String aText = "<html>Desc: " + aSplitImageSet.getImageSetDescription() + "<br>";
					aText += "Frame Count: " + aSplitImageSet.getImageFrameCount() + "</html>";
					JMenuItem aMenuItem = new JMenuItem(aText);
					if (aThumbnailManager != null)
					{
						Thumbnail aThumbnail = aThumbnailManager.getAnyThumbnail(aSplitImageSet);
						if (aThumbnail != null)
						{
							// The rectangle from 0 to 63 draws a one-pixel yellow border inside
							// the 64x64 icon.
							BufferedImage aScaledInstance = aThumbnail.getScaledInstance(64, 64);
							Graphics aGraphics = aScaledInstance.getGraphics();
							aGraphics.setColor(Color.yellow);
							aGraphics.drawRect(0, 0, 63, 63);
							aMenuItem.setIcon(new ImageIcon(aScaledInstance));
						}
					}
					aMenuItem.addActionListener(aCommandForMenuItems.createActionListenerWithSource(aSplitImageSet));
					aMenuItemList.add(aMenuItem);
				}
			}
		}
			
		return aMenuItemList;
	}
	
	/*
	 * Compare the presentation window values with the system generated WL,
	 * if the values are same, then system generated is used,
	 * return false.
	 * 
	 */	
	protected boolean canUsePresentationWindowLevel(PresentationState psObject, int[] systemGeneratedWL) 
	{
		boolean usePresentationWL = false;
		// systemGeneratedWL holds the width at index 0 and the center at index 1. The presentation
		// values are truncated to int before comparing. The result is true only when both values
		// differ from the system values.
		if (systemGeneratedWL[0] != (int)psObject.getWindowWidth() &&
				systemGeneratedWL[1] != (int)psObject.getWindowCenter())
		{
		  usePresentationWL = true;
		}
		return usePresentationWL;
	}
}
