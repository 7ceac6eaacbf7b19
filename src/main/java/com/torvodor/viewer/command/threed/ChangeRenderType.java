package com.torvodor.viewer.command.threed;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.series.DisplaySingleSpinningMipWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

/**
 * Command that switches a 3D window to one render type and builds the radio menu of render types.
 * Each menu entry gets its own instance carrying its own type value.
 */
public class ChangeRenderType extends ThreeDWindowCommandAdapter {
	/**
	 * The default log4j giving out all the log information
	 */
	private static Logger itsLogger = Logger
			.getLogger(ChangeRenderType.class);
	/**
	 * Built on the first getMenuItem call and then reused, so the menu stays bound to the window,
	 * slab thickness and render type seen at that first call.
	 */
	private JMenu[] itsTopLevelMenu = null;
	private int itsRenderType;

	/**
	 * Constructor
	 */
	public ChangeRenderType() {
		// -1 means no type was given; isEnabled returns true for it.
		itsRenderType = -1;
	}

	/**
	 * Parameterized constructor for change render type,
	 * 
	 * @param theType
	 *            is the type of the render
	 */
	public ChangeRenderType(String theType) {
		// Only "MIP", ignoring case, gives 2048; any other string, including null, gives 128.
		if ("MIP".equalsIgnoreCase(theType)) {
			itsRenderType = 2048;
		} else {
			itsRenderType = 128;
		}
	}

	/**
	 * Parameterized constructor for render type using another integer as input
	 * parameter.
	 * 
	 * @param theType
	 *            is the type of the render
	 */
	public ChangeRenderType(int theType) {
		itsRenderType = theType;
	}

	/**
	 * {@inheritDoc }
	 * <p>
	 * Change the render type of the corresponding 3D window It could vary
	 * between Full Volume MIP and CVR
	 * </p>
	 * 
	 * @param source
	 *            : The source object
	 */
	@Override
	public void execute(Object source) {
		AbstractSeries3DWindow anAbstractSeries3DWindow = findSeries3DWindow(source);
		if (anAbstractSeries3DWindow instanceof Series3DWindow) {
			try {
				Series3DWindow aSeries3DWindow = (Series3DWindow) anAbstractSeries3DWindow;
				// Any exception from here on is logged as a warning only, and steps already done,
				// such as this setRenderType, stay in effect.
				aSeries3DWindow.setRenderType(itsRenderType);
				RenderControl aRenderControl = aSeries3DWindow
						.getRenderControl();
				if (aRenderControl != null) {
					RENDER_PARAMS aRenderParams = aRenderControl
							.getHdrcRenderParamsCached();
					// The branch in changeRenderType is chosen by the type already in the cached
					// parameters, not by itsRenderType.
					int aRenderType = aRenderParams.getRenderType();
					changeRenderType(aSeries3DWindow, aRenderControl,
							aRenderParams, aRenderType);
				}
				// This runs even when the render control is null, but only for a
				// Series3DWindowManager owner.
				SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
				if (anOwner instanceof Series3DWindowManager) {
					((Series3DWindowManager) anOwner).updateAllCrossReferenceLine();
					((Series3DWindowManager) anOwner).repaint();
				}
			} catch (Exception anException) {
				itsLogger.warn("Unable to change the render type ",
						anException);
			}

		}
	}

	/**
	 * Change the render type depending on the current render type. If the
	 * current render type is neither 128 nor 256, the render type is adjusted
	 * to the slab thickness; otherwise, outside slab mode, a zero slab
	 * thickness is reset. The render parameters are applied afterwards.
	 * 
	 * @param aSeries3DWindow
	 *            : The 3D window in which the render type is to be changed
	 * @param aRenderControl
	 *            : is render control responsible for changing the render type
	 * @param aRenderParams
	 *            : render parameters which have to be modified
	 * @param aRenderType
	 *            : representing the type of the render
	 * @throws IOException
	 *             : Signals that an I/O exception has occurred.
	 */
	private void changeRenderType(Series3DWindow aSeries3DWindow,
			RenderControl aRenderControl, RENDER_PARAMS aRenderParams,
			int aRenderType) throws IOException {
		// There are three outcomes. A type other than 128 or 256 goes through the slab-thickness
		// adjustment. With 128 or 256 in slab mode, nothing changes. With 128 or 256 outside slab
		// mode, a zero slab thickness may be reset.
		if (!(aRenderType == 128 || aRenderType == 256)
				|| aSeries3DWindow.getSlabMode()) {
			if (!(aRenderType == 128 || aRenderType == 256)) {
				setFullVolumeMIPRenderType(aSeries3DWindow, aRenderControl,
						aRenderParams, aRenderType);
			}
		} else {
			setFullVolumeCVRRenderType(aSeries3DWindow, aRenderControl,
					aRenderParams, aRenderType);
		}

		// The parameters are sent back in every case, even when no branch changed them.
		aRenderControl.setHdrcRenderParams(aRenderParams);

	}

	/**
	 * Method which updates the render type of the render parameters based on
	 * the slab thickness. In slab mode this is only done when the slab
	 * thickness is greater than 50.
	 * 
	 * @param theSeries3DWindow
	 *            : The window for which the render type to be changed
	 * @param theRenderControl
	 *            : The render control in which the render type is being changed
	 * @param theRenderParams
	 *            : The render parameters
	 * @param theRenderType
	 *            : The current render type
	 */
	private void setFullVolumeMIPRenderType(Series3DWindow theSeries3DWindow,
			RenderControl theRenderControl, RENDER_PARAMS theRenderParams,
			int theRenderType) {
		// In slab mode the type is recalculated only above a thickness of 50; outside slab mode it
		// is always recalculated.
		if (theSeries3DWindow.getSlabMode()) {
			if (theSeries3DWindow.getSlabThickness() > 50.0f) {
				theRenderParams.RenderType = Utils
						.getRenderTypeBasedonSlabThickness(
								theSeries3DWindow.getSlabThickness(),
								theRenderParams.RenderType);
			}
		} else {
			theRenderParams.RenderType = Utils
					.getRenderTypeBasedonSlabThickness(
							theSeries3DWindow.getSlabThickness(),
							theRenderParams.RenderType);
		}
	}

	/**
	 * Method to reset the slab thickness of the window when it is 0, else no
	 * change is made.
	 * 
	 * @param aSeries3DWindow
	 *            : The window for which the render type is to be changed
	 * @param aRenderControl
	 *            : The render control for which the render type to be changed.
	 * @param aRenderParams
	 *            : The render parameters
	 * @param aRenderType
	 *            : The current render type.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void setFullVolumeCVRRenderType(Series3DWindow aSeries3DWindow,
			RenderControl aRenderControl, RENDER_PARAMS aRenderParams,
			int aRenderType) throws IOException {

		// This is an exact float comparison, so only a thickness of exactly 0 triggers the reset.
		// The render parameters are left as they are.
		if (aSeries3DWindow.getSlabThickness() == 0.0f)
		{
			aSeries3DWindow.resetSlabThickness(true);
		}
	}

	/**
	 * Create the menu items that make up the Change Render Type menu. It
	 * provides a group of radio button menu items that can be selected or
	 * de-selected by the user
	 * 
	 */
	private void createMenuItem(AbstractSeries3DWindow theWindow) {
		// create the menu item list if needed.
		if (itsTopLevelMenu == null) {
			// create Change render type menu item list
			itsTopLevelMenu = new JMenu[1];
			// A one-element array, because getMenuItem returns JMenuItem[].
			itsTopLevelMenu[0] = new JMenu("Change Render Type");
			// For any other window type the menu stays empty but is still cached and returned.
			if (theWindow instanceof Series3DWindow) {
				float slabThickness = ((Series3DWindow)theWindow).getSlabThickness();
				int renderType = -1;
				renderType = ((Series3DWindow) theWindow).getRenderType();
				// For a BTO image set the CVR, Spinning MIP and Minimum Intensity Projection
				// entries are left out.
				boolean isBTO = StudyUtils.isBTOImageSet(theWindow.getImageSet());
				JRadioButtonMenuItem menuItem = null;

				if (!isBTO) {
					menuItem = new JRadioButtonMenuItem(
							"CVR");
					// Each entry's type is computed here from the slab thickness at menu creation,
					// not when the entry is clicked.
					menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
							new ChangeRenderType(Utils.getRenderTypeBasedonSlabThickness(slabThickness,
									128)),
							theWindow));
					menuItem.setSelected(renderType == 128);
					itsTopLevelMenu[0].add(menuItem);
				}
				// Both 2048 and 512 count as MIP when choosing which entry is shown selected.
				boolean isMip = (renderType == 2048 || renderType == 512);
				
				boolean isAnimated = ((Series3DWindow)theWindow).getAnimator().isRunning();
				
				menuItem = new JRadioButtonMenuItem(
						"MIP (Maximum Intensity Projection");
				// MIP and Spinning MIP differ only in whether the animator is running, so at most
				// one of them is selected.
				menuItem.setSelected(isMip && (!isAnimated));
				itsTopLevelMenu[0].add(menuItem);
				menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
						new ChangeRenderType(Utils.getRenderTypeBasedonSlabThickness(slabThickness,
								2048)), theWindow));
				
				// Spinning MIP is offered only for a PT image set that is not BTO.
				if (!isBTO && StudyUtils.isModalityPT(theWindow.getImageSet())) {
					menuItem = new JRadioButtonMenuItem(
							"Spinning MIP");
					menuItem.setSelected(isMip && isAnimated);
					itsTopLevelMenu[0].add(menuItem);
					menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
							new DisplaySingleSpinningMipWindow(), theWindow));
				}
				
				menuItem = new JRadioButtonMenuItem(
						"Average Intensity Projection");
				itsTopLevelMenu[0].add(menuItem);
				menuItem.setSelected(renderType == 16384);
				menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
						new ChangeRenderType(Utils.getRenderTypeBasedonSlabThickness(slabThickness,
								16384)), theWindow));

				menuItem = new JRadioButtonMenuItem(
						"Faded MIP");
				// Either 4096 or 1024 marks Faded MIP as selected.
				menuItem.setSelected(renderType == 4096
						|| renderType == 1024);
				menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
						new ChangeRenderType(Utils.getRenderTypeBasedonSlabThickness(slabThickness,
								4096)), theWindow));
				itsTopLevelMenu[0].add(menuItem);
				
				if (!isBTO) {
					menuItem = new JRadioButtonMenuItem(
						"Minimum Intensity Projection");
					// Either 32768 or 1048576 marks this entry as selected.
					menuItem.setSelected(renderType == 32768
						|| renderType == 1048576);
					menuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(
						new ChangeRenderType(Utils.getRenderTypeBasedonSlabThickness(slabThickness,
								32768)), theWindow));
				
					itsTopLevelMenu[0].add(menuItem);
				}

			}
		}
	}

	/**
	 * Gets the menu item that change the render type of the 3D window to be
	 * fill volume or slab mip window
	 * 
	 * @param source
	 *            : The source to be used for finding 3D window.
	 * 
	 * @return JMenuItem[] : Array of Change render type menu items
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		if (itsTopLevelMenu == null) {
			createMenuItem(findSeries3DWindow(source));
		}
		return itsTopLevelMenu;
	}

	/**
	 * To enable this command for only those study or window which is valid
	 * {@inheritDoc }
	 */
	@Override
	public boolean isEnabled(StudyManager theStudyManager, Study theStudy,
			ReadOnlyImageSet theImageSet) {
		// Disabled only when the type is 128 and the image set is BTO; a null image set leaves it
		// enabled.
		if (128 == itsRenderType
				&& theImageSet != null && theImageSet.isBTOImageSet()) {
			return false;
		}
		return true;
	}

}
