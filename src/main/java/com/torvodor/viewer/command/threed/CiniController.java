package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class controls the movement of the slabs through the whole 3D volume.
 * CiniController maintains the information about the movement and current
 * control of cini. It provides methods for finding the frame rate and action
 * (whether paused ,playing or stopped).
 */
public class CiniController {
	/**
	 * The logger for this class
	 */
	private static final Logger itsLogger = Logger
			.getLogger(CiniController.class);
	/**
	 * The source 3D window for which the cini is launched
	 */
	private AbstractSeries3DWindow itsSource;
	/**
	 * The frame rate taken from this variable which will be set depending on
	 * the speed of the movement of slabs.
	 */
	private int itsFrameRate;

	/**
	 * Enumeration representing the mode of the thread run status
	 * 
	 */
	public enum ThreadMode {
		PAUSE, BOUNCE, LOOP, STOP
	};

	/**
	 * Enumeration representing the direction of the cini
	 * 
	 */
	public enum Direction {
		FORWARD, REVERSE
	};

	/**
	 * Maximum depth value of the 3D volume
	 */
	private volatile double itsMaximumVolumeDepth = 0.0;
	/**
	 * Minimum depth value of the 3D volume
	 */
	private volatile double itsMinimumVolumeDepth = 0.0;
	/**
	 * The thread run status which controls the start and stop of the thread
	 * set to be pause by default.
	 */
	private volatile ThreadMode itsThreadMode = ThreadMode.PAUSE;

	/**
	 * The direction of the CINI set to be Forward by default
	 */
	private volatile Direction itsCineDirection = Direction.FORWARD;

	/**
	 * Control panel for cini controller
	 */
	private CiniDialog itsDialog;

	/**
	 * The thread on which the cini runs
	 */
	private CiniControllerThread itsCiniControllerThread;

	/**
	 * Transformation matrix used for cini, which hold the previous matrix
	 * translated by offset.
	 */
	private MATRIX44D itsTransformMatrix;

	/**
	 * A null window is checked only by initializeTransformation and setToInitialOffset.
	 */
	public CiniController(AbstractSeries3DWindow theSeries3DWindow) {
		itsSource = theSeries3DWindow;
	}

	/**
	 * Method to set the initial transformation for cini to start with.
	 */
	public void initializeTransformation() {
		if (itsSource != null) {
			RenderControl aRenderControl = itsSource.getRenderControl();
			RENDER_PARAMS aSingleRP = null;
			if (aRenderControl != null) {
				aSingleRP = aRenderControl.getHdrcRenderParamsCached();
			}
			if (aSingleRP != null) {
				// setToInitialOffset later writes into this same matrix object, and
				// setInitialPosition needs it to be set.
				itsTransformMatrix = aSingleRP.getTransform();
			}
		}
	}

	/*
	 * To set the mode of the thread ex PAUSE, BOUNCE ,LOOP, STOP
	 */
	public void setThreadMode(ThreadMode theMode) {
		// Mode and direction are volatile so the cini thread sees changes from other threads; it
		// reads them once per loop pass.
		itsThreadMode = theMode;
	}

	/**
	 * @return The current thread mode
	 */
	public ThreadMode getThreadMode() {
		return itsThreadMode;
	}

	/**
	 * Sets the direction of the cini
	 * 
	 * @param theDirection
	 *            The current setting for the direction of the cini
	 */
	public void setDirection(Direction theDirection) {
		itsCineDirection = theDirection;
	}

	/**
	 * @return The direction of the cini
	 */
	public Direction getDirection() {
		return itsCineDirection;
	}

	/**
	 * @return The frame rate of the cini
	 */
	public int getFrameRate() {
		return itsFrameRate;
	}

	/**
	 * Sets the frame rate of the cini
	 * 
	 * @param theFrameRate
	 *            The frame rate for cini controller
	 */
	public void setFrameRate(int theFrameRate) {
		itsFrameRate = theFrameRate;
	}

	/**
	 * Start the cini from the first 2D slices of the 3D volume. It runs through
	 * all the slices till the end and then either restarts in LOOP mode or
	 * reverses the direction after reaching end of the volume in BOUNCE mode
	 */
	public void start() {
		// Every start creates a new thread; isRunning reports true from here until stopCini.
		itsCiniControllerThread = new CiniControllerThread(this, itsSource);
		itsCiniControllerThread.start();
		showDialog(itsSource);
	}

	/**
	 * show the dialog containing controls for cini
	 * 
	 * @param theSeries3DWindow
	 *            : The source 3D window on which the cini is launched.
	 */
	private void showDialog(AbstractSeries3DWindow theSeries3DWindow) {
		// The dialog is created only once. The Synth look and feel is set before building it and
		// is reset in stopCini.
		if (itsDialog == null) {
			LookAndFeelManager.setSynthLookAndFeel();
			itsDialog = new CiniDialog(this);
			itsDialog.setLocationRelativeTo(theSeries3DWindow);
			itsDialog.setVisible(true);
		}
	}

	/**
	 * Set the initial position (for invoking the cini) to be the minimum
	 * volume depth of the 3D volume
	 * 
	 * @param theMinimum
	 *            : The minimum volume depth
	 * @return true if the transformation was valid and has been applied
	 */
	public boolean setInitialPosition(double theMinimum) {
		// create new parameters
		boolean aResult = false;
		RENDER_PARAMS rp = new RENDER_PARAMS();
		MATRIX44D aMtra = new MATRIX44D();
		RenderControl aRenderControl = itsSource.getRenderControl();
		aMtra.setIdentity();
		// A translation of -theMinimum along z, composed after the saved transform; e.g. a minimum
		// of 120 gives m34 = -120.
		aMtra.m34 = -theMinimum;
		try {
			MATRIX44D aMnew = itsTransformMatrix.mul(aMtra);
			// Same mask as getTransformation uses for the per-frame steps.
			rp.setMask(65598);
			rp.setTransform(aMnew);
			// An invalid transform leaves the render parameters untouched and returns false.
			if (aRenderControl.isValidTransformation(rp.Transform, true)) {
				aRenderControl.setHdrcRenderParams(rp);
				aRenderControl.asHdrcRenderControl().renderFinal();
				updateCrossReferenceLine(itsSource);
				if (itsSource.getOwner() instanceof Series3DWindowManager)
					((Series3DWindowManager) itsSource.getOwner()).repaint();
				aResult = true;
			}
		} catch (IOException theException) {
			itsLogger
					.error("Error while setting the render parameters for 3D cine.",
							theException);
		}
		return aResult;
	}

	private void updateCrossReferenceLine(
			AbstractSeries3DWindow series3DWindow) throws IOException {
		SeriesWindowManager owner = series3DWindow.getOwner();
		if (owner instanceof Series3DWindowManager) {
			((Series3DWindowManager) owner).updateAllCrossReferenceLine();
		}

	}

	/**
	 * Set the minimum volume depth to be the input
	 * 
	 * @param theMinDepth
	 *            : The value of the minimum volume depth set
	 */
	public void setMinimumVolumeDepth(double theMinDepth) {
		itsMinimumVolumeDepth = theMinDepth;
	}

	/**
	 * Set the maximum volume depth to be the input
	 * 
	 * @param theMaxDepth
	 *            : the value of the maximum volume depth
	 */
	public void setMaximumVolumeDepth(double theMaxDepth) {
		itsMaximumVolumeDepth = theMaxDepth;
	}

	/**
	 * get the minimum volume depth
	 * 
	 * @return the minimum volume depth
	 */
	public double getMinimumVolumeDepth() {
		return itsMinimumVolumeDepth;
	}

	/**
	 * get the maximum volume depth
	 * 
	 * @return the maximum volume depth
	 */
	public double getMaximumVolumeDepth() {
		return itsMaximumVolumeDepth;
	}

	/**
	 * Method to check whether cini is running or not
	 * 
	 * @return boolean value depending on whether the thread of the cini is
	 *         running or not. If it is running , then it returns true
	 */
	public boolean isRunning() {
		// Only the reference is checked: true from start until stopCini, whether or not the thread
		// is still alive.
		return itsCiniControllerThread != null;
	}

	/**
	 * set the cini values to null depending on the user response
	 */
	public void stopCini() {
		LookAndFeelManager.resetSystemLookAndFeel();
		// STOP is set before the reference is dropped; the thread ends at its next loop check.
		setThreadMode(ThreadMode.STOP);
		// Expects the dialog created by start.
		itsDialog.changeButtonStatus(this);
		itsDialog.setVisible(false);
		itsDialog.dispose();
		itsCiniControllerThread = null;
		itsDialog = null;
	}

	/**
	 * Reset the translation of the volume to its initial value and compute the
	 * minimum and maximum volume depth along the view direction.
	 * 
	 * @throws IOException
	 */
	public void setToInitialOffset() throws IOException {
		if (itsSource == null) {
			itsLogger.info("Null source when setting initial offset for cine");
			return;
		}
		try {
			// to restore the transformation before entering the cini
			itsTransformMatrix.m14 = 0.0;
			itsTransformMatrix.m24 = 0.0;
			itsTransformMatrix.m34 = 0.0;
			RENDER_PARAMS rp = itsSource.getRenderParams();
			if (rp.Transform.m34 != 0 || rp.Transform.m14 != 0
					|| rp.Transform.m24 != 0) {
				// Parameters are sent only when some translation is non-zero.
				rp.Mask = 14;
				rp.Transform.m34 = 0.0;
				rp.Transform.m14 = 0.0;
				rp.Transform.m24 = 0.0;
				itsSource.getRenderControl().setHdrcRenderParams(rp);
			}
		} catch (IOException theException) {
			itsLogger
					.info("Error when setting the volume offset to initial value while executing cini."
							+ theException.getMessage());
		}

		VOLUME_DATA_PARAMS volumeDataParams = itsSource.getRenderControl()
				.getHdrcVolumeDataParamsCached();
		RENDER_PARAMS renderParams = itsSource.getRenderControl()
				.getHdrcRenderParamsCached();
		if (renderParams != null && volumeDataParams != null) {
			MATRIX44D aTransform = renderParams.Transform;
			VECTOR3D vecZ = aTransform.getZVector();

			VECTOR3D aVolumeBoxPoints[] = hdrc3DHelpers
					.getVolumeBoxPoints(volumeDataParams);
			double depth;
			double aMinVolumeDepth = Double.MAX_VALUE;
			double aMaxVolumeDepth = -Double.MAX_VALUE;
			// find the Min and max depth values
			for (VECTOR3D aVolumeBoxPoint : aVolumeBoxPoints) {
				// Each corner of the volume box is projected on the view z axis; the smallest and
				// largest projections give the depth range.
				depth = vecZ.dot(aVolumeBoxPoint);
				if (depth < aMinVolumeDepth) {
					aMinVolumeDepth = depth;
				}
				if (depth > aMaxVolumeDepth) {
					aMaxVolumeDepth = depth;
				}
			}
			// Both ends are moved 5 inward; e.g. corner depths from -100 to 80 give a minimum of
			// -95 and a maximum of 75.
			setMinimumVolumeDepth(aMinVolumeDepth + 5.0);
			setMaximumVolumeDepth(aMaxVolumeDepth - 5.0);
		}
	}

	/**
	 * Get the render parameters for the series window with offset applied to
	 * it.
	 * 
	 * @param theSourceWindow
	 *            : the source 3D window on which the cini is launched
	 * @param offset
	 *            : the offset applied in order to move to the next slice in the
	 *            'Z' depth.
	 * @return Render parameters with the added offset to the existing offset.
	 */
	private RENDER_PARAMS getTransformation(
			AbstractSeries3DWindow theSourceWindow, int offset) {
		// create new parameters
		RENDER_PARAMS rp = new RENDER_PARAMS();
		MATRIX44D aMtra = new MATRIX44D();
		aMtra.setIdentity();
		// The step is relative to the currently cached transform, so steps add up; e.g. a rate of
		// 5 moves by -5 along z each frame.
		aMtra.m34 = -offset;
		// to get the currently running render control
		RenderControl aRenderControl = theSourceWindow.getRenderControl();
		if (aRenderControl != null) {
			RENDER_PARAMS singleRP = aRenderControl
					.getHdrcRenderParamsCached();
			if (singleRP != null) {
				MATRIX44D aTransformMatrix = singleRP.getTransform();
				MATRIX44D aMatrixNew = aTransformMatrix.mul(aMtra);
				rp.setMask(65598);
				rp.setTransform(aMatrixNew);
			}
		}
		// Without a render control or cached parameters, fresh parameters are returned with no
		// mask or transform set.
		return rp;
	}

	/**
	 * Separate low priority, non-daemon thread that moves the slab through the
	 * 3D volume while the cini is running.
	 */
	private static class CiniControllerThread extends Thread {

		/**
		 * The cini controller object associated with the current thread
		 */
		private final CiniController itsCiniController;

		/**
		 * The current run mode of the thread
		 */
		private volatile ThreadMode itsCurrentThreadMode;
		/**
		 * The current run direction of the thread
		 */
		private volatile Direction itsCurrentCineDirection;
		/**
		 * The source window 3D for which the cini is launched
		 */
		private final AbstractSeries3DWindow itsSourceWindow;

		/**
		 * Parameterized constructor for the Thread
		 * 
		 * @param theCiniController
		 *            : The cini controller object specific to the thread
		 * @param theSource
		 *            : The 3D window source on which the cini is launched
		 */
		public CiniControllerThread(CiniController theCiniController,
				final AbstractSeries3DWindow theSource) {
			super("3D Cini Thread");
			itsCiniController = theCiniController;
			itsSourceWindow = theSource;
			// Lowest priority, so other work goes first. As a non-daemon thread it keeps the JVM
			// alive until it reaches STOP.
			setPriority(Thread.MIN_PRIORITY);
			setDaemon(false);
		}

		/**
		 * method to be run while the thread is launched. The loop runs until
		 * the thread mode becomes STOP; while the mode is PAUSE nothing is
		 * rendered. Otherwise an offset is computed from the frame rate, the
		 * current mode and direction, and the transformation moved by this
		 * offset is rendered. When the moved transformation is no longer valid,
		 * the end of the volume has been reached and the LOOP or BOUNCE
		 * handling is applied.
		 */
		public void run() {
			// The loop never sleeps: pace comes from render time, and the frame rate only sets the
			// step size. In PAUSE it keeps re-reading the mode.
			do {
				// This is a per-thread copy; setting it to STOP on error ends this thread without
				// changing the controller's mode.
				itsCurrentThreadMode = itsCiniController.getThreadMode();
				itsCurrentCineDirection = itsCiniController.getDirection();
				if (itsCurrentThreadMode != ThreadMode.PAUSE) {
					int offset = 0;
					offset = getTransformationOffset(offset);
					if (itsSourceWindow != null) {
						if (itsSourceWindow.getRenderControl() != null) {
							RenderControl aRenderControl = itsSourceWindow
									.getRenderControl();
							RENDER_PARAMS rp = itsCiniController
									.getTransformation(itsSourceWindow, offset);
							try {
								if (!aRenderControl
										.isValidTransformation(rp.Transform)) {
									// An invalid moved transform means the slab has left the
									// volume.
									ciniLoopBounce(offset);
								} else {
									aRenderControl.setHdrcRenderParams(rp);
									aRenderControl.asHdrcRenderControl()
											.renderFinal();
									itsCiniController
											.updateCrossReferenceLine(itsSourceWindow);
									if (itsSourceWindow.getOwner() instanceof Series3DWindowManager) {
										((Series3DWindowManager) itsSourceWindow
												.getOwner()).repaint();
									}

								}
							} catch (IOException theException) {
								itsLogger
										.info("error in getting the render parameters during cine control."
												+ theException.getMessage());
								// Any IOException ends the thread.
								itsCurrentThreadMode = ThreadMode.STOP;
							}
						} else {
							itsLogger.error(" Render control is Invalid");
							itsCurrentThreadMode = ThreadMode.STOP;
						}
					} else {
						itsLogger.error("Source is null");
						itsCurrentThreadMode = ThreadMode.STOP;
					}
				}
			} while (itsCurrentThreadMode != ThreadMode.STOP);
		}

		/**
		 * Method that is invoked when the cini has reached the end of the 3D
		 * dataset. In LOOP mode the offset is reset and the position is set to
		 * the minimum volume depth in forward direction or to the maximum volume
		 * depth in reverse direction; if this fails the thread mode is set to
		 * STOP. In BOUNCE mode the sign of the frame rate is inverted so that
		 * the cini moves back.
		 * 
		 * @param offset
		 * @throws IOException
		 */
		private void ciniLoopBounce(int offset) throws IOException {
			boolean aSetInitialPosition = false;
			// LOOP restarts from the depth bound matching the direction: the minimum going
			// forward, the maximum in reverse.
			if (itsCurrentThreadMode == ThreadMode.LOOP) {
				itsCiniController.setToInitialOffset();
				if (itsCurrentCineDirection == Direction.FORWARD) {
					aSetInitialPosition = itsCiniController
							.setInitialPosition(itsCiniController
									.getMinimumVolumeDepth());
				}
				if (itsCurrentCineDirection == Direction.REVERSE) {
					aSetInitialPosition = itsCiniController
							.setInitialPosition(itsCiniController
									.getMaximumVolumeDepth());
				}
				if (!aSetInitialPosition) {
					itsCurrentThreadMode = ThreadMode.STOP;
				}
			} else if (itsCurrentThreadMode == ThreadMode.BOUNCE
					&& itsCurrentCineDirection == Direction.FORWARD
					|| itsCurrentThreadMode == ThreadMode.BOUNCE
					&& itsCurrentCineDirection == Direction.REVERSE) {
				// BOUNCE stores the negated step as the frame rate, which flips the direction;
				// e.g. 5 becomes -5, so the next offset is -5.
				itsCiniController.setFrameRate(-offset);
			}
		}

		/**
		 * method to handle the offset of the slabs through the datasets in case
		 * of different modes and Direction. In LOOP mode the offset is the
		 * magnitude of the frame rate, positive in forward direction and
		 * negative in reverse direction. In BOUNCE mode the offset is the frame
		 * rate itself, whose sign is inverted each time the end of the volume is
		 * reached.
		 * 
		 * @param offset
		 * @return the offset to be applied to the transformation
		 */
		private synchronized int getTransformationOffset(int offset) {
			// LOOP uses the magnitude of the rate; a rate of 5 or -5 gives +5 forward and -5 in
			// reverse.
			if (itsCurrentThreadMode == ThreadMode.LOOP) {
				if (itsCurrentCineDirection == Direction.FORWARD) {
					offset = (itsCiniController.getFrameRate() < 0) ? -itsCiniController
							.getFrameRate() : itsCiniController.getFrameRate();
				} else if (itsCurrentCineDirection == Direction.REVERSE) {
					offset = (itsCiniController.getFrameRate() > 0) ? -itsCiniController
							.getFrameRate() : itsCiniController.getFrameRate();
				}
			} else if (itsCurrentThreadMode == ThreadMode.BOUNCE
					&& itsCurrentCineDirection == Direction.FORWARD
					|| itsCurrentThreadMode == ThreadMode.BOUNCE
					&& itsCurrentCineDirection == Direction.REVERSE) {
				// BOUNCE uses the signed rate, so the direction setting has no effect; PAUSE and
				// STOP leave the offset at 0.
				offset = itsCiniController.getFrameRate();
			}
			return offset;
		}
	}

}
