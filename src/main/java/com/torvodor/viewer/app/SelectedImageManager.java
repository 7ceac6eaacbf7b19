/*
 * Keeps the current selection of image frames, either single frames or a whole series, and renders
 * that selection into grayscale pixel buffers for a listener. The selection methods lock this
 * object; each change replaces or edits the entry list and then calls every registered change
 * listener. renderSelectedImages starts a batch under a separate monitor: it records the entry
 * count, passes one ImageFrameUpdatedHandler per entry to the study manager, and returns at once.
 * Each handler renders its frame on its own thread, or records a load error, and bumps a shared
 * counter. The last one to finish clears the busy flag and hands the collected ImageData list to
 * the listener.
 */
package com.torvodor.viewer.app;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageRequestListener;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * Centralized manager for zero or more selected images. Manages a single collection of images
 * (selectedImages) as well as listeners that can be notified when the selected images changes.
 *
 */
public class SelectedImageManager {

    /*
     * Container class for holding selected image frame information.
     */
    private final class SelectedImageFrameCollectionElement {
        private final Image itsImage;
        private final int itsFrameNumber;
        /**
         * Presentation state supplied when the frame was selected; entries added by
         * toggleSelectedSeries carry null here, so the render handler falls back to the frame's
         * own stored presentation state.
         */
        private PresentationState itsIPSState;
        private ImageWindow itsImageWindow;
        private ImageFrameIPS itsImageFrameIPS;
        /**
         * True for frames picked one at a time and false for whole-series entries; the render
         * handler prefers itsIPSState only when this is true and the state is non-null.
         */
        private boolean itsIsSelectedImage = false;

        SelectedImageFrameCollectionElement(
                Image theImage,
                int theFrameNumber,
                PresentationState thePresentationState,
                ImageFrameIPS theImageFrameIPS,
                ImageWindow theImageWindow,
                boolean isSelectedImage) {
            itsFrameNumber = theFrameNumber;
            itsImage = theImage;
            itsIPSState = thePresentationState;
            itsImageFrameIPS = theImageFrameIPS;
            itsImageWindow = theImageWindow;
            itsIsSelectedImage = isSelectedImage;
        }

        public final int getImageFrameNumber() {
            return itsFrameNumber;
        }

        public final PresentationState getIPSState() {
            return itsIPSState;
        }

        public final ImageWindow getImageWindow() {
            return itsImageWindow;
        }

        public final ImageFrameIPS getImageFrameIPS() {
            return itsImageFrameIPS;
        }

        public final boolean getIsSelectedImage() {
            return itsIsSelectedImage;
        }

    }



    /**
     * Selection entries in insertion order, changed only inside methods synchronized on this
     * object; the same image and frame can appear twice, because selectImage adds without
     * checking.
     */
    private final ArrayList<SelectedImageFrameCollectionElement> itsEntries;
    private final ArrayList<SelectedImageChangeListener> itsSelectedImageChangeListeners;

    /**
     * Decides what the next toggleSelectedSeries does: true replaces the selection with the whole
     * series, false clears it; clearSelectedImages resets it to true.
     */
    private boolean itsSelectSeries = true;

    private static final Logger itsLogger = Logger.getLogger(SelectedImageManager.class);
    private final StudyManager itsStudyManager;
    /**
     * Render batch progress; both counters are read and written only while holding
     * itsSelectedImageMonitor, and the batch ends when processed reaches the count taken at start.
     */
    private int itsSelectedImagesProcessed;
    private int itsSelectedImageToProcess;

    /**
     * Guards the render batch fields (busy flag, counters, listener, result list); it is distinct
     * from the lock on this object that the selection methods use.
     */
    private final Object itsSelectedImageMonitor = new Object();
    /**
     * Set while a render batch is in flight so a second renderSelectedImages call returns false
     * instead of resetting the counters of the running batch.
     */
    private boolean itsBusy = false;
    private RenderSelectedImageListener itsRenderSelectedImageListener;

    // Rendered image data collected for the current render request
    private ArrayList<ImageData> itsImageDataArray;

    /**
     * Event indicating that the set of selected images has changed.
     */
    public static class SelectedImageChangeEvent {
        /**
         * Events built by notifySelectedImageChangeListeners leave this unset, so getImage returns
         * null for them.
         */
        private Image itsImage;

        public Image getImage() {
            return itsImage;
        }
    }

    /**
     * Interface to be implemented by classes that wish to be notified when the set of selected images
     * changes.
     */
    public interface SelectedImageChangeListener {

        /**
         * Called when the image has changed.
         *
         * @param changeEvent
         */
        public void selectedImageChanged(final SelectedImageChangeEvent changeEvent);

    }

    /**
     * Constructor
     */
    public SelectedImageManager(
            final StudyManager studyManager) {
        itsEntries = new ArrayList<>();
        itsSelectedImageChangeListeners = new ArrayList<>();
        itsStudyManager = studyManager;
    }

    /**
     * Toggle selection state of image.
     *
     * @param image
     */
    public synchronized void toggleSelectedImage(final Image image, final PresentationState ipsState,
                                                 final ImageFrameIPS imageFrameIPS,
                                                 final int imageFrameNumber,
                                                 final ImageWindow selectedImageWindow) {
        // Removing first makes this a toggle: a frame already selected, matched by SOP instance
        // UID and frame number, is dropped; otherwise a new entry marked as individually selected
        // is appended.
        final boolean wasRemoved = removeSelectedImage(image, imageFrameNumber);
        if (!wasRemoved) {
            final SelectedImageFrameCollectionElement aNewElement =
                    new SelectedImageFrameCollectionElement(image, imageFrameNumber, ipsState,
                                                            imageFrameIPS, selectedImageWindow, true);
            itsEntries.add(aNewElement);
        }
        notifySelectedImageChangeListeners();
    }

    /*
     * Set series selection state of a series
     *
     */
    public synchronized void toggleSelectedSeries(final Series series,
                                                  final ImageFrameIPS imageFrameIPS,
                                                  final ImageWindow imageWindow) {
        // Alternates between selecting the series and clearing; calling it twice with the same
        // series selects and then empties the selection.
        if (itsSelectSeries) {
            itsEntries.clear();
            final int imageCount = series.getImageCount();
            // Every image of the series is entered at frame 0 with no presentation state and the
            // selected flag false, so rendering later uses each frame's stored state.
            final int imageFrameNumber = 0;
            final PresentationState ipsState = null;

            for (int i = 0; i < imageCount; i++) {
                final Image image = series.getImage(i);
                SelectedImageFrameCollectionElement aNewElement = null;
                aNewElement = new SelectedImageFrameCollectionElement(image, imageFrameNumber,
                                                                      ipsState, imageFrameIPS, imageWindow, false);
                itsEntries.add(aNewElement);
            }
            // Any earlier single-frame selections were discarded by the clear above, so the
            // selection now holds exactly the series' images.
            itsSelectSeries = false;
        } else {
            itsEntries.clear();
            itsSelectSeries = true;
        }
        notifySelectedImageChangeListeners();
    }

    public synchronized void clearSelectedImages() {
        itsEntries.clear();
        // Resetting the flag means the next toggleSelectedSeries selects rather than clears.
        itsSelectSeries = true;
        notifySelectedImageChangeListeners();
    }

    /**
     * Select a series.
     *
     * @param series
     * @param selectState
     */
    public synchronized void selectSeries(
            final Series series,
            final ImageFrameIPS imageFrameIPS,
            final ImageWindow imageWindow,
            final boolean selectState) {
        // Forcing the flag before toggling turns the toggle into a set: true always selects the
        // whole series, false always clears the selection.
        itsSelectSeries = selectState;
        toggleSelectedSeries(series, imageFrameIPS, imageWindow);
    }

    /**
     * Select a single image.
     *
     * @param image
     * @param selectState
     */
    public synchronized void selectImage(
            final Image image,
            final PresentationState ipsState,
            final ImageFrameIPS imageFrameIPS,
            final int imageFrameNumber,
            final ImageWindow selectedImageWindow,
            final boolean selectState) {

        // Adding does not check for an existing entry, so selecting the same frame twice stores
        // two entries, and a later removal takes out only the first one.
        if (selectState) {
            final SelectedImageFrameCollectionElement aNewElement =
                    new SelectedImageFrameCollectionElement(image, imageFrameNumber, ipsState,
                                                            imageFrameIPS, selectedImageWindow, true);
            itsEntries.add(aNewElement);
        } else {
            removeSelectedImage(image, imageFrameNumber);
        }
        notifySelectedImageChangeListeners();
    }

    /**
     * Return true if image is selected.
     *
     * @param image
     */
    public synchronized boolean isSelectedImage(final Image image, final int imageFrame) {
        if (image == null) {
            return false;
        }

        for (final SelectedImageFrameCollectionElement nextElement : itsEntries) {
            // Images are matched by SOP instance UID rather than by object identity, so a
            // different Image object with the same UID and frame counts as selected.
            if (nextElement.itsImage.getSOPInstanceUID().equals(image.getSOPInstanceUID()) &&
                nextElement.getImageFrameNumber() == imageFrame) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove image from list of selected images. If image isn't on selection list, nothing happens.
     *
     * @param image
     * @return true if image was selected and removed.
     */
    public synchronized boolean removeSelectedImage(final Image image, final int imageFrame) {
        if (image == null) {
            return false;
        }

        final Iterator<SelectedImageFrameCollectionElement> iterator = itsEntries.iterator();
        while (iterator.hasNext()) {
            final SelectedImageFrameCollectionElement nextElement = iterator.next();

            if (nextElement.itsImage.getSOPInstanceUID().equals(image.getSOPInstanceUID()) &&
                nextElement.getImageFrameNumber() == imageFrame) {
                // Returning right after the removal means the iterator is never advanced after the
                // list has changed.
                itsEntries.remove(nextElement);
                return true;
            }
        }
        return false;
    }

    public synchronized int getNumSelectedImages() {
        return itsEntries.size();
    }

    /**
     * Get set of all selected images.
     */
    public synchronized Set<Image> getSelectedImages() {
        // Only each entry's Image goes in, so several frames of the same Image object collapse to
        // one set element and frame numbers are lost.
        final Set<Image> images = new HashSet<>(itsEntries.size());

        for (final SelectedImageFrameCollectionElement e : itsEntries) {
            images.add(e.itsImage);
        }

        return images;
    }

    /**
     * Add listener to receive notification when the selected images change.
     *
     * @param listener listener
     */
    public synchronized void addSelectedImageChangeListener(final SelectedImageChangeListener listener) {
        // Duplicate registrations are ignored, so each listener is called at most once per change.
        if (!itsSelectedImageChangeListeners.contains(listener)) {
            itsSelectedImageChangeListeners.add(listener);
        }
    }

    /**
     * Remove selection image listener.
     *
     * @param listener listener to be removed.
     */
    public synchronized void removeSelectedImageChangeListener(final SelectedImageChangeListener listener) {
        // Removing a listener that was never added is a no-op.
        if (!itsSelectedImageChangeListeners.contains(listener)) {
            return;
        }
        itsSelectedImageChangeListeners.remove(listener);
    }

    private void notifySelectedImageChangeListeners() {
        notifySelectedImageChangeListeners(new SelectedImageChangeEvent());
    }

    private void notifySelectedImageChangeListeners(final SelectedImageChangeEvent theSelectedImageChangeEvent) {
        // Listeners run on the caller's thread while it holds this object's lock; a Throwable from
        // one listener is logged and the loop goes on to the rest.
        for (final SelectedImageChangeListener selectedImageChangeListener : itsSelectedImageChangeListeners) {
            try {
                selectedImageChangeListener.selectedImageChanged(theSelectedImageChangeEvent);
            } catch (final Throwable t) {
                itsLogger.error("Unable to notify selectImageChangeListeners", t);
            }
        }
    }

    /**
     * Shared with the render threads of the running batch; it picks the window-matched render
     * (true) or the renderer's own render (false).
     */
    private boolean itsWYSIWYG = true;

    public boolean
    renderSelectedImages(final boolean bWYSIWYG, final RenderSelectedImageListener renderSelectedImageListener) {
        // The busy check and the batch reset happen under one monitor, so two callers cannot both
        // start a batch.
        synchronized (itsSelectedImageMonitor) {
            if (itsBusy) {
                return false;
            }
            itsWYSIWYG = bWYSIWYG;
            itsBusy = true;
            itsRenderSelectedImageListener = renderSelectedImageListener;
            itsImageDataArray = new ArrayList<>();
            itsSelectedImagesProcessed = 0;
            itsSelectedImageToProcess = itsEntries.size();
            // With an empty selection the listener is called at once, still inside the monitor,
            // with an empty list, and the loop below has nothing to run.
            if (itsSelectedImageToProcess == 0) {
                itsBusy = false;
                itsRenderSelectedImageListener.selectedImagesRendered(itsImageDataArray);
            }
        }

        // Entries are read here after the monitor is released; one handler is created per entry,
        // copying its presentation state, window, frame IPS and selected flag.
        for (final SelectedImageFrameCollectionElement selectedImageFrameCollectionElement : itsEntries) {

            final ImageFrameUpdatedHandler anImageFrameUpdateHandler =
                    new ImageFrameUpdatedHandler(null,
                                                 selectedImageFrameCollectionElement.getIPSState(),
                                                 null,
                                                 selectedImageFrameCollectionElement.getImageWindow(),
                                                 selectedImageFrameCollectionElement.getImageFrameIPS(),
                                                 selectedImageFrameCollectionElement.getIsSelectedImage());

            // The handler advances the batch counter from its render thread's finally block or
            // from loadError; the method returns true without waiting for either.
            itsStudyManager.loadImage(selectedImageFrameCollectionElement.itsImage,
                                      selectedImageFrameCollectionElement.itsFrameNumber,
                                      anImageFrameUpdateHandler);

        }

        return true;
    }

    /**
     * Called once per batch, from the thread that completes the last entry (a render thread or the
     * loadError caller), while itsSelectedImageMonitor is held.
     */
    public interface RenderSelectedImageListener {
        void selectedImagesRendered(ArrayList<ImageData> renderedImageData);
    }

    /**
     * Result record for one rendered frame; the pixel data holds one grayscale byte per pixel, row
     * by row from the top, and dimensions holds the rendered width then height.
     */
    public class ImageData {
        public String getSopInstanceUID() {
            return itsSopInstanceUID;
        }

        public void setSopInstanceUID(String sopInstanceUID) {
            this.itsSopInstanceUID = sopInstanceUID;
        }

        public byte[] getPixelData() {
            return itsPixelData;
        }

        public void setPixelData(byte[] pixelData) {
            this.itsPixelData = pixelData;
        }

        private String itsSopInstanceUID;
        private byte[] itsPixelData;



        public double[] getPixelSpacing() {
            return itsPixelSpacing;
        }

        public void setPixelSpacing(final double[] pixelSpacing) {
            itsPixelSpacing = pixelSpacing;
        }

        public int[] getDimensions() {
            return itsDimensions;
        }

        public void setDimensions(final int[] dimensions) {
            itsDimensions = dimensions;
        }

        public String getPatientName() {
            return itsPatientName;
        }

        public String getAccessionNumber() {
            return itsAccessionNumber;
        }

        public void setAccessionNumber(String itsAccessionNumber) {
        this.itsAccessionNumber = itsAccessionNumber;
        }

        public String getPatientId() {
            return itsPatientId;
        }

        public void setPatientId(String itsPatientId) {
            this.itsPatientId = itsPatientId;
        }

        public String getPatientIdIssuer() {
            return itsPatientIdIssuer;
        }

        public void setPatientIdIssuer(String patientIdIssuer) {
            this.itsPatientIdIssuer = patientIdIssuer;
        }

        public String getInstanceNumber() {
            return itsInstanceNumber;
        }

        public void setInstanceNumber(String instanceNumber) {
        itsInstanceNumber = instanceNumber;
        }

        public String getSeriesNumber() {
        return itsSeriesNumber;
        }

        public void setSeriesNumber(String seriesNumber) {
        itsSeriesNumber = seriesNumber;
        }

        public String getStudyId() {
            return itsStudyId;
        }

        public void setStudyId(String studyId) {
        itsStudyId = studyId;
        }

        public void setPatientName(String patientName) {
            this.itsPatientName = patientName;
        }

        private double[] itsPixelSpacing;
        private int[] itsDimensions;
        private String itsPatientName;
        private String itsAccessionNumber;
        private String itsPatientId;
        private String itsPatientIdIssuer;
        private String itsInstanceNumber;
        private String itsSeriesNumber;
        private String itsStudyId;
    }

    // Handler that renders a selected image once it has been loaded
    private class ImageFrameUpdatedHandler implements ImageRequestListener {

        private PresentationState itsPresentationState;
        private ImageWindow itsImageWindow;
        private ImageFrameIPS itsImageFrameIPS;
        private boolean itsIsSelectedImage;

        /**
         * @param theSelectedImageFile
         */
        public ImageFrameUpdatedHandler(final File theSelectedImageFile,
                                        final PresentationState thePresentationState,
                                        final Rectangle theOriginalROI,
                                        final ImageWindow theImageWindow,
                                        final ImageFrameIPS theImageFrameIPS,
                                        final boolean isSelectedImage) {
            itsPresentationState = thePresentationState;
            itsImageWindow = theImageWindow;
            itsImageFrameIPS = theImageFrameIPS;
            itsIsSelectedImage = isSelectedImage;
        }


        /* (non-Javadoc)
         * @see com.torvodor.viewer.model.ImageRequestListener#updated(com.torvodor.study.model.StudyEvent)
         */
        @Override
        public void
        updated(final StudyEvent theEvent) {
            try {
                // Only events whose type is 1 and which carry an Image are processed; any other
                // event returns without touching the batch counter.
                if (theEvent.getType() == 1 &&
                    theEvent.getDICOMInstance() instanceof Image) {

                    Image anImage = null;
                    Series aSeries = null;
                    Study aStudy = null;
                    // Extract image file.
                    anImage = (Image) theEvent.getDICOMInstance();

                    aSeries = anImage.getOwner();
                    // The study is reached by climbing three owner levels above the image's series
                    // and then calling getStudy.
                    aStudy = anImage.getOwner().getOwner().getOwner().getStudy();

                    final ImageFrame anImageFrame = theEvent.getImageFrame();
                    // The frame IPS lookup always uses frame 0, whatever frame the event carries;
                    // the actual frame is still used for pixel spacing and rendering.
                    final int imageFrameNumber = 0;

                    // Get the series image pressentation data.
                    final SeriesIPS itsSeriesIPS = itsImageFrameIPS.getParent();

                    // Get the image frame IPS.
                    final ImageFrameIPS imageFrameIPS = itsSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), imageFrameNumber);

                    PresentationState presentationState = null;

                    // A state passed in at selection wins only for individually selected frames;
                    // series entries, or a null passed-in state, use the state stored in the
                    // series IPS for this image.
                    if (itsIsSelectedImage && itsPresentationState != null) {
                        presentationState = itsPresentationState;
                    } else {
                        // If we have a valid presentation state then use it.
                        if (imageFrameIPS != null) {
                            presentationState = imageFrameIPS.getPresentationState();
                        }
                    }

                    // Three outcomes: a valid candidate state is used as is; a non-null candidate
                    // whose colour or grayscale kind differs from the window's frame IPS state is
                    // also used as is; otherwise the window's state is cloned as a base.
                    if (presentationState != null && presentationState.isValidPSObject()) {
                        itsPresentationState = presentationState;
                    } else if (presentationState != null &&
                              ((presentationState instanceof ColorPresentationState &&
                               !(itsImageFrameIPS.getPresentationState() instanceof ColorPresentationState)) ||
                               (presentationState instanceof GrayscalePresentationState &&
                               !(itsImageFrameIPS.getPresentationState() instanceof GrayscalePresentationState)))) {
                        itsPresentationState = presentationState;
                    } else {
                        // The clone keeps the window's display settings but drops its DICOM
                        // overlay and takes the candidate's shared annotation set, or none when
                        // the candidate is null; itsImageFrameIPS and its state must be non-null
                        // here, since any exception in this block is only logged.
                        itsPresentationState = itsImageFrameIPS.getPresentationState().clone();
                        itsPresentationState.setDICOMOverlay(null);
                        itsPresentationState.setSharedAnnotationSet(presentationState != null ? presentationState.getSharedAnnotationSet() : null);
                    }

                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("processing image #" + anImage.getServerIndependentSOPInstanceUID() + ": frameNumber: " + anImageFrame.getFrameNumber());
                    }

                    assert anImageFrame != null;

                    // Increment the use counts on the image and the frame.
                    anImage.grabInstance();
                    anImageFrame.grabInstance();

                    // This array gets filled with the original height and width of the image
                    final int dimensions[] = new int[2];

                    anImage.getDimensions(dimensions);

                    final ImageData imageData = new ImageData();

                    // Fill in the ImageData structure with the image info
                    imageData.setSopInstanceUID(anImage.getSOPInstanceUID());
                    imageData.setPixelSpacing(PresentationStateUtils.getPixelSpacing(anImage,
                                                                                     anImageFrame.getFrameNumber()));

                    imageData.setAccessionNumber(aStudy.getAccessionNumber());
                    imageData.setPatientName(aStudy.getPatientName());
                    imageData.setPatientId(aStudy.getPatientID());
                    imageData.setPatientIdIssuer(aStudy.getPtIDIssuer());
                    imageData.setInstanceNumber(anImage.getImageNumber());
                    imageData.setSeriesNumber(aSeries.getSeriesNumber());
                    imageData.setStudyId(aStudy.getStudyID());

                    // The image and frame counts grabbed above are released by the render thread's
                    // finally block, not here.
                    createBitmapForSelectedImage(anImage, anImageFrame, imageData, itsImageWindow);

                }
            } catch (final Exception anException) {

                itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);

            }

        }

        private void
        createBitmapForSelectedImage(final Image theImage,
                                     final ImageFrame theImageFrame, final ImageData imageData, final ImageWindow theImageWindow) {
            // Rendering runs on a new thread per frame; the thread reads itsPresentationState and
            // itsWYSIWYG from the fields when it runs.
            final Runnable aRunnable = new Runnable() {
                @Override
                public void
                run() {
                    ViewerFileRenderer aFileRenderer = null;
                    ByteBuffer bufferData = null;

                    try {
                        // A null state skips rendering but still reaches the finally block, so the
                        // entry is counted with no ImageData added.
                        if (itsPresentationState != null) {
                            aFileRenderer = new ViewerFileRenderer(theImage, theImageFrame, itsPresentationState,
                                                                   itsPresentationState.isUseDICOMOverlay());

                            aFileRenderer.setAnnotationVisible(true);

                            if (itsImageWindow != null) {
                                aFileRenderer.setCADMarkigsVisible(itsImageWindow.isCADMarkingsVisible());
                                aFileRenderer.setCADMarkigsSummaryVisible(itsImageWindow.isCADMarkingsSummaryVisible());
                            }

                            BufferedImage renderedImage = null;
                            // True renders to match the image window's current view; false renders
                            // with the renderer's own defaults.
                            if (itsWYSIWYG) {
                                renderedImage = aFileRenderer.getRenderedImage(itsImageWindow);
                            } else {
                                renderedImage = aFileRenderer.renderImage();
                            }

                            final int type = renderedImage.getType();
                            final int width = renderedImage.getWidth();
                            final int height = renderedImage.getHeight();
                            final int[] array = new int[]{width, height};

                            imageData.setDimensions(array);

                            // Every branch reduces the image to one byte per pixel; any type not
                            // listed leaves bufferData null, so the frame is counted but yields no
                            // ImageData.
                            switch (type) {
                                case BufferedImage.TYPE_3BYTE_BGR: {
                                    // One byte per pixel, so a 512 by 512 render allocates 262144
                                    // bytes, filled row by row.
                                    bufferData = ByteBuffer.allocate(width * height);

                                    for (int i = 0; i < height; i++) {
                                        for (int j = 0; j < width; j++) {
                                            final int rgb = renderedImage.getRGB(j, i);
                                            final int red = (rgb >> 16) & 0xFF;
                                            final int green = (rgb >> 8) & 0xFF;
                                            final int blue = (rgb >> 0) & 0xFF;
                                            // Gray is the plain average of the three channels:
                                            // 0x00FF8040 gives red 255, green 128, blue 64, and
                                            // (255 + 128 + 64) / 3 = 149, stored as the signed
                                            // byte -107.
                                            final byte value = (byte) ((red + green + blue) / 3);
                                            bufferData.put(value);
                                        }
                                    }
                                }
                                    break;
                                case BufferedImage.TYPE_BYTE_GRAY: {
                                    // getData returns a copy of the whole raster, whose byte
                                    // buffer is already one gray byte per pixel and is copied
                                    // across unchanged.
                                    final DataBufferByte dataBufferGray =
                                            (DataBufferByte) renderedImage.getData().getDataBuffer();
                                    final byte[] pixelData = dataBufferGray.getData();
                                    bufferData = ByteBuffer.allocate(pixelData.length);
                                    bufferData.put(pixelData);
                                }
                                    break;
                                case BufferedImage.TYPE_INT_RGB:
                                case BufferedImage.TYPE_INT_BGR:
                                case BufferedImage.TYPE_USHORT_565_RGB:
                                case BufferedImage.TYPE_USHORT_555_RGB: {
                                    // These packed types go through getRGB, which converts each
                                    // pixel to 8-bit RGB before the same averaging as the BGR
                                    // branch.
                                    bufferData = ByteBuffer.allocate(width * height);

                                    for (int i = 0; i < height; i++) {
                                        for (int j = 0; j < width; j++) {
                                            final int rgb = renderedImage.getRGB(j, i);
                                            final int red = (rgb >> 16) & 0xFF;
                                            final int green = (rgb >> 8) & 0xFF;
                                            final int blue = (rgb >> 0) & 0xFF;
                                            final byte value = (byte) ((red + green + blue) / 3);
                                            bufferData.put(value);
                                        }
                                    }
                                }
                                    break;
                            }

                            itsLogger.info("ImageFrameUpdatedHandler.updated - rendered image ");


                        } else {
                            itsLogger.error("ImageFrameUpdatedHandler.createBitmap - PS is null ");
                        }
                    } catch (final Exception anException) {

                        itsLogger.info("", anException);

                    } finally {
                        // Release runs whether rendering succeeded or failed, balancing the
                        // grabInstance calls made in updated.
                        if (aFileRenderer != null) {
                            aFileRenderer.freeInstance();
                        }

                        if (theImage != null) {
                            theImage.freeInstance();
                        }

                        if (theImageFrame != null) {
                            theImageFrame.freeInstance();
                        }

                        synchronized (itsSelectedImageMonitor) {
                            if (bufferData != null) {
                                // The backing array is cloned under the monitor before the record
                                // is added, so the listener gets an independent byte array.
                                imageData.itsPixelData = bufferData.array().clone();
                                itsImageDataArray.add(imageData);
                            }

                            // Each finished entry bumps the counter, even when nothing was added;
                            // with 3 entries the third completion clears itsBusy and calls the
                            // listener.
                            if (++itsSelectedImagesProcessed >= itsSelectedImageToProcess) {
                                itsBusy = false;
                                itsRenderSelectedImageListener.selectedImagesRendered(itsImageDataArray);
                            }
                        }

                    }
                }
            };
            // A fresh unpooled thread is started for every loaded frame, so a batch of N frames
            // runs up to N renders at once.
            new Thread(aRunnable, "CreateBitmapForSelectedImageThread").start();
        }

        @Override
        public void
        loadError(final String sopInstanceUID, final int frameNumber) {
            // A failed load produces no ImageData; it only moves the batch counter forward.
            itsLogger.warn("loadError!! " + sopInstanceUID + "  :" + frameNumber);
            synchronized (itsSelectedImageMonitor) {
                // A failed load still counts toward the batch total. Completing the batch clears
                // the busy flag, calls the listener and wakes any thread waiting on the monitor.
                if (++itsSelectedImagesProcessed >= itsSelectedImageToProcess) {
                    itsBusy = false;
                    itsRenderSelectedImageListener.selectedImagesRendered(itsImageDataArray);
                    itsSelectedImageMonitor.notify();
                }
            }
        }
    }
}
