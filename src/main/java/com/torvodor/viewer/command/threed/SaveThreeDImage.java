/*
 * Saves the rendered image of a 3D or MPR window to a file the user picks, either at the window's
 * current size or at 100% zoom. getMenuItem must run first: it records the render control that
 * actionPerformed later uses to find the window. For 100%, getCloneWindow builds a second window
 * of the same kind, sized from the volume dimensions, with zoom forced to 1 and the volume origin
 * panned to its centre. ViewerParamsRenderer then writes the file, and the clone is freed
 * afterwards.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.interact.hdrcPanAdapter;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VECTOR3L;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Save MIP and MPR window content. Allow the user to choose between
 * saving at current window resolution or 100%.
 */

public class SaveThreeDImage extends ThreeDWindowCommandAdapter {

	/**
	 * Each row pairs an ImageIO format name, used to look up a writer, with the label shown in the
	 * file chooser; only formats that have a registered writer become filters.
	 */
	private static String SUPPORTEDIMAGETYPES[][] = { 
		{ "PNG", "PNG (*.png)" }, 
		{ "BMP", "Bitmap (*.bmp)" },
		{ "JPEG", "JPEG (*.jpeg)" }, 
		{ "JPG", "JPEG (*.jpg)" } };

	/**
	 * Added to the clone window's height, on top of the volume's y dimension.
	 */
	private static final int BORDER_WIDTH = 50; // second window size accomodate
	// border drawing
	private JMenu[] itsTopLevelMenu = new JMenu[1];
	/**
	 * Set by getMenuItem and read by actionPerformed, so a menu must be built before its action
	 * fires.
	 */
	private hdrcRenderControl itsSource;
	private static Logger itsLogger = Logger.getLogger(SaveThreeDImage.class);

	/**
	 * Refreshed on every action from the window found through itsSource.
	 */
	private RenderControl itsRenderControl;

	/**
	 * Asks the user for a file and saves the 3D image at the resolution
	 * selected by the action command ("1" current, otherwise 100%).
	 * 
	 * @param theActionEvent
	 *            is the action that caused this event.
	 */
	@Override
	public void actionPerformed(final ActionEvent theActionEvent) {
		// The window is resolved from the source captured at menu time, not from the event.
		AbstractSeries3DWindow aWindow = findSeries3DWindow(itsSource);
		itsRenderControl = aWindow.getRenderControl();
		ReadOnlyImageSet aImageSet = aWindow.getImageSet(); // Original image set
		RenderContext aRenderingContext = aWindow.getImageViewerContainer()
				.getThreeDServer().getRenderingContext(aImageSet); // Original
		// context

		LookAndFeelManager.setSynthLookAndFeel();

		JFileChooser aFileChooser = new JFileChooser();
		// Rescans the classpath for image plugins so that the writer lookups below see every
		// writer currently available.
		ImageIO.scanForPlugins();
		for (int i = 0; i < SUPPORTEDIMAGETYPES.length; i++) {
			Iterator<ImageWriter> anIterator = ImageIO
					.getImageWritersByFormatName(SUPPORTEDIMAGETYPES[i][0]);
			if (anIterator.hasNext())
				aFileChooser
						.addChoosableFileFilter(SUPPORTEDIMAGETYPES[i][0],
								SUPPORTEDIMAGETYPES[i][1]);
		}
		aFileChooser.setAcceptAllFileFilterUsed(false);
		// The default name is 1-based, e.g. window number 0 gives "Image1.jpg".
		File aSelectedFile = new File("Image"
				+ (aWindow.getWindowNumber() + 1) + ".jpg");

		// Set up the file dialog.
		aFileChooser.setSelectedFile(aSelectedFile);

		if (aWindow != null) {
			RENDER_PARAMS aSourceRenderParams = null;
				// Taken before the dialog opens, so the 100% clone copies the render parameters as
				// they were when the action fired.
				aSourceRenderParams = itsRenderControl
						.getHdrcRenderParamsCached();
			// "1" comes from the "Current Resolution" item; any other command, such as "2", takes
			// the 100% path.
			if (theActionEvent.getActionCommand().equals("1")) // Current
			// Resolution
			{
				int anAnswer = aFileChooser.showSaveDialog(aWindow);
				// 0: file approved
				if (anAnswer == 0) {
					aSelectedFile = aFileChooser.getSelectedFile();

					try {
						// The instance is not kept, so the whole save happens inside the
						// constructor.
						new ViewerParamsRenderer(aWindow, aSelectedFile);
					} catch (IOException anException) {
						itsLogger
								.warn(
										"error during saving the 3D image at current resolution.",
										anException);
					}
				}
			} else // 100% resolution
			{
				int anAnswer = aFileChooser.showSaveDialog(aWindow.getRenderControl()
						.asHdrcRenderControl());
				if (anAnswer == 0) {
					aSelectedFile = aFileChooser.getSelectedFile();

					try {
						// Create a new image window location off screen
						AbstractSeries3DWindow aNewWindow = getCloneWindow(
								aWindow, aImageSet, aRenderingContext,
								aSourceRenderParams);

						// The clone is built separately, so the slab mode has to be copied over
						// for the output to match.
						aNewWindow.setSlabMode(aWindow.getSlabMode());

						// This form receives both windows, the original and the 100% clone.
						new ViewerParamsRenderer(aWindow, aNewWindow,
								aSelectedFile);

						// Releases the clone once the renderer has used it.
						aNewWindow.freeInstance();
					} catch (IOException anException) {
						itsLogger.warn("error during saving the msg to file.",
								anException);
					}
				}
			}
		}
	}

	/**
	 * This method will return the clone Window of existing window.
	 * 
	 * @param theWindow
	 *            the existing window.
	 * @param theImageSet
	 * @param theRenderingContext
	 * @param theSourceRenderParams
	 * @return AbstractSeries3DWindow clone window.
	 */
	public AbstractSeries3DWindow getCloneWindow(
			AbstractSeries3DWindow theWindow, ReadOnlyImageSet theImageSet,
			RenderContext theRenderingContext,
			RENDER_PARAMS theSourceRenderParams) {

		RenderControl aRenderControl = theWindow.getRenderControl();
		VECTOR3L aDimension;
			// Create a new image window location off screen
			aDimension = aRenderControl.getHdrcVolumeDataParamsCached().Dimension;

		// Example: a 512 x 400 volume with a 30-pixel toolbar gives a 542 x 450 rectangle (x +
		// toolbar, y + BORDER_WIDTH).
		int aHeight = aDimension.x + theWindow.getDefaultToolbarHeight();
		int aWidth = aDimension.y + BORDER_WIDTH;
		Rectangle aRectangle = new Rectangle(0, 0, aHeight, aWidth);

		AbstractSeries3DWindow aNewWindow = null;
		// An MPR source yields an MPR clone; any other window yields a Series3DWindow. Each passes
		// different boolean flags.
		if (theWindow instanceof SeriesMPRWindow)
			aNewWindow = new SeriesMPRWindow(theRenderingContext, theWindow
					.getOwner(), theImageSet, theWindow.getBaseOrientation(),
					aRectangle, false, false);
		else
			// Series3DWindow
			aNewWindow = new Series3DWindow(theRenderingContext, theWindow
					.getOwner(), theImageSet, theWindow.getBaseOrientation(),
					aRectangle, true, false);

		hdrcPanAdapter aPanAdapter;

		try {
			// Set the Render Params to the current window
			RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
			aRenderParams.Mask = Integer.MAX_VALUE;
			// The clone replaces the fresh object, so every value, including the mask, now comes
			// from the source parameters.
			aRenderParams = theSourceRenderParams.ourClone();
			// Zoom 1.0 is what gives the 100% resolution output.
			aRenderParams.Zoom = 1.0f;

			// The bounds use the raw volume size, without the toolbar and border added to the
			// constructor rectangle.
			aNewWindow.setBounds(0, 0, aDimension.x, aDimension.y);
			RenderControl aNewRenderControl = aNewWindow.getRenderControl();
			aNewRenderControl.setHdrcRenderParams(aRenderParams);
			VOLUME_DATA_PARAMS aVolumeDataParamsCached = aRenderControl.getHdrcVolumeDataParamsCached();
			// Centre of the clone's render control, e.g. 512 x 400 gives (256, 200).
			Point aPoint = new Point(aNewRenderControl.asHdrcRenderControl()
					.getWidth() / 2, aNewRenderControl.asHdrcRenderControl()
					.getHeight() / 2);
			// Pan the volume origin to the centre of the new window
			VECTOR3D aV2PPlane = hdrc3DHelpers
					.volume2ProjectionPlane(
							0.0, 0.0, 0.0,
							aRenderParams.Zoom,
							aVolumeDataParamsCached.Spacing.x, aRenderParams.Transform,
							aRenderParams.RenderImageSize);
			// The projection is truncated to whole pixels before it is used as a mouse position.
			Point a2DPoint = new Point((int) aV2PPlane.x, (int) aV2PPlane.y);
			// A synthetic press, drag and release from the origin's projected point to the centre
			// pans the volume origin into the middle of the view.
			aPanAdapter = new hdrcPanAdapter(aNewRenderControl.asHdrcRenderControl());
			aPanAdapter.mousePressed(a2DPoint.x, a2DPoint.y);
			aPanAdapter.mouseDragged(aPoint.x, aPoint.y);
			aPanAdapter.mouseReleased(aPoint.x, aPoint.y);
			aNewWindow.renderFinal();

		}
		catch (IOException aIOException) {
			// The clone is still returned after this failure, with whatever parameters were
			// applied.
			itsLogger
					.warn(
							"error during setting the render parameters during save 3D image.",
							aIOException);
		}

		return aNewWindow;
	}

	@Override
	public JMenuItem[] getMenuItem(Object source) {
		// Stores the window's render control so that actionPerformed can find the window again.
		itsSource = findSeries3DWindow(source)
				.getRenderControl().asHdrcRenderControl();

		// A new menu replaces the previous one on every call.
		itsTopLevelMenu[0] = new JMenu("Save");

		// Now construct the menu item.
		JMenuItem itsMenuItem = new JMenuItem("Current Resolution");
		itsMenuItem.addActionListener(this);
		itsMenuItem.setActionCommand("1");
		itsTopLevelMenu[0].add(itsMenuItem);
		itsMenuItem = new JMenuItem("100% Resolution");
		itsMenuItem.addActionListener(this);
		itsMenuItem.setActionCommand("2");
		itsTopLevelMenu[0].add(itsMenuItem);
		return itsTopLevelMenu;
	}

	@Override
	public boolean isAvailable() {
		// Saving is offered only with the same privilege that SetKeyImage checks.
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
	}
}
