package com.torvodor.viewer.command.threed;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.util.SecondaryCaptureKeyImageCreator;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates a 3D secondary capture key image object from a 3D window.
 */
public class ThreeDKeyImageCreator extends SecondaryCaptureKeyImageCreator {
    /**
     * {@link Logger}
     */
    private static final Logger logger = Logger.getLogger(ThreeDKeyImageCreator.class);
    /**
     * Constructs a new ThreeDKeyImageCreator.
     * 
     * @param sourceWindow source window containing rendered image.
     */
    public ThreeDKeyImageCreator(AbstractSeries3DWindow sourceWindow) {
        super(false, sourceWindow);
    } // end constructor(AbstractSeries3DWindow)
    /**
     * {@inheritDoc}
     */
    @Override
    protected List<SecondaryCaptureKeyImage> getSecondaryCaptureKeyImages(AbstractSeriesWindow sourceWindow) throws Exception {
        // The list always holds exactly one key image, so the capacity is 1.
        List<SecondaryCaptureKeyImage> secondaryCaptureKeyImages = new ArrayList<SecondaryCaptureKeyImage>(1);
        AbstractSeries3DWindow series3dWindow = (AbstractSeries3DWindow) sourceWindow;
        // A plain capture has no related instances, so null is passed through to the attribute
        // set.
        String[] relatedSopInstanceUids = null;
        // Each call mints a new SOP instance UID, so every capture is a distinct object.
        secondaryCaptureKeyImages.add(getSecondaryCaptureKeyImage(series3dWindow, MUIDFactoryProxy.getUID(), relatedSopInstanceUids));
        return secondaryCaptureKeyImages;
    } // getSecondaryCaptureKeyImages()
    /**
     * Gets a secondary capture key image.
     * @param series3dWindow the 3D window to capture
     * @param sopInstanceUid the SOP instance UID of the new image
     * @param relatedSopInstanceUids related SOP instance UIDs (may be null)
     * @return the secondary capture key image
     * @throws Exception if the image cannot be created
     */
    protected SecondaryCaptureKeyImage getSecondaryCaptureKeyImage(AbstractSeries3DWindow series3dWindow,
                                                                   String sopInstanceUid, 
                                                                   String[] relatedSopInstanceUids) throws Exception {
        RenderControl renderControl = series3dWindow.getRenderControl();
        if (renderControl == null) {
            throw new Exception("Render Control is null.");
        }

        // Get the image
        BufferedImage secondaryCaptureImage = series3dWindow.getOffScreenRenderedImage(false, false, true,false);
        if (secondaryCaptureImage == null) {
            throw new Exception("Could not obtain offscreen rendered image.");
        }

        // Create the dicom data object.
        ReadWritableDICOMDataObjectProxy secondaryCaptureDdo = createDdo(secondaryCaptureImage, sopInstanceUid);
        if (secondaryCaptureDdo == null) {
            throw new Exception("Could not create DDO.");
        }

        // The handle stays locked while the native sequence is filled and is released in the
        // finally block. A zero handle is never unlocked.
        long scDdoHandle = secondaryCaptureDdo.lockHandle();
        try {
            // Errors while filling the sequence are logged and not rethrown. The key image is
            // still created with whatever items were added before the failure. Fatal renderer
            // errors are also passed to the renderer's fatal handler.
            long sequenceVR = TorvodorNativeRenderer.getSequenceVR(scDdoHandle,
                                                                 "SourceImageSequence");
            
            // Add the images used as input.
            ReadOnlyImageSet baseImageSet = series3dWindow.getImageSet();
            // Items for the base image set go in first, and overlay items follow. Within each set,
            // item order follows HashMap iteration, not image-set order.
            populateSourceImageSequence(sequenceVR, baseImageSet);
            
            // If the window is a fusion window then populate the 
            // sequence with the overlay frames
            if (series3dWindow instanceof SeriesMprFusionWindow) {
                SeriesMprFusionWindow fusionWindow = (SeriesMprFusionWindow) series3dWindow;
                ReadOnlyImageSet overlayImageSet = fusionWindow.getImageSetOverlay();
                populateSourceImageSequence(sequenceVR, overlayImageSet);
            }
        } catch (RendererFatalException exception) {
            logger.fatal("saveKeyImage : Caught Renderer Fatal Exception", exception);
            TorvodorNativeRenderer.handleFatalException(exception);
        } catch (RendererException exception) {
            logger.error("saveKeyImage : Caught Renderer Exception", exception);
        } catch (Exception e) {
            logger.warn("Error in handling the sequence VR ", e);
        } finally {
            if (scDdoHandle != 0) {
                secondaryCaptureDdo.unlockHandle();
                scDdoHandle = 0;
            }
         }

        // Add the 3D key image attributes to the DDO private attribute
        ThreeDKeyImageAttributeSet attributeSet = new ThreeDKeyImageAttributeSet(series3dWindow, relatedSopInstanceUids);
        // The attribute set travels as XML in one private element. replaceVR overwrites any value
        // already stored under that tag.
        PrivateVR privateVR = new PrivateVR("TORVODOR0",
                                            secondaryCaptureDdo.getEndian());
        privateVR.setGroup(35);
        privateVR.setElement(80);
        privateVR.setData(attributeSet.toXML());
        secondaryCaptureDdo.replaceVR(privateVR);

        // The attribute set may be disposed only after toXML has run.
        attributeSet.dispose();
        attributeSet = null;

        // Add the image orientation, image position, pixel spacing and frame of reference.
        String imageOrientationPatient = series3dWindow.getImageOrientationPatient();
        String imagePosition = series3dWindow.getImagePositionPatient();
        String imagePixelSpacing = series3dWindow.getPixelSpacing();
        // The four geometry elements are written together or not at all. Only the three strings
        // are checked, not the frame of reference UID.
        if (imageOrientationPatient!=null && imagePosition!=null && imagePixelSpacing!=null) {
            secondaryCaptureDdo.replaceVR(VRProxy.getVR(secondaryCaptureDdo,
                                                          2097207,
                                                          imageOrientationPatient));
            secondaryCaptureDdo.replaceVR(VRProxy.getVR(secondaryCaptureDdo,
                                                          2097202,
                                                          imagePosition));
            secondaryCaptureDdo.replaceVR(VRProxy.getVR(secondaryCaptureDdo,
                                                          2621488,
                                                          imagePixelSpacing));
            secondaryCaptureDdo.replaceVR(VRProxy.getVR(secondaryCaptureDdo,
                                                          2097234,
                                                          series3dWindow.getFrameOfRefUID()));
        } // end if
        
        // This call disposes of the DDO, so secondaryCaptureDdo must not be used after it.
        SecondaryCaptureKeyImage secondaryCaptureKeyImage = createSecondaryCaptureKeyImageAndDisposeOfDdo(secondaryCaptureDdo,
                                                                                                          secondaryCaptureImage);
        if (secondaryCaptureKeyImage == null) {
            throw new Exception("Could not create secondary capture key image.");
        }
        return secondaryCaptureKeyImage;
    } // end getSecondaryCaptureKeyImage
    
    /**
     * Populates the Source Image Sequence with input image information
     */
    private void populateSourceImageSequence(long theSequenceVR, 
                                            ReadOnlyImageSet theImageSet) 
                                            throws RendererException, 
                                                RendererFatalException {
        // This map holds one entry per distinct Image, so each image produces one sequence item
        // however many of its frames are in the set.
        HashMap<Image, ArrayList<Integer>> framesPerImage = new HashMap<Image, ArrayList<Integer>>();
        for (int index = 0; 
            index < theImageSet.getImageFrameCount(); 
            index++) {
            //build map of images and their enhanced multiframe frame numbers
            Image image = theImageSet.getImageSetElement(index).getImage();
            ArrayList<Integer> frames = framesPerImage.get(image);
            if (frames == null) {
                frames = new ArrayList<Integer>();
                framesPerImage.put(image, frames);
            }
            // Non-enhanced images record no frame numbers and end up with an empty frame list.
            int frameNumber = -1;
            if (image.isEnhancedMultiFrame()) {
                // Image-set frame numbers are 0-based and sequence frame numbers are 1-based, so
                // element frame 0 is written as 1.
                frameNumber = theImageSet.getImageSetElement(index).getImageFrameNumber() + 1;
                frames.add(frameNumber);
            }
        }
        // An empty image set adds no items.
        if (!framesPerImage.isEmpty()) {
            //for each multi frame image which contains fewer than all frames
            //the used frame numbers are added to the sequence item
            for (Map.Entry<Image, ArrayList<Integer>> entry : framesPerImage.entrySet()) {
                Image image = entry.getKey();
                ArrayList<Integer> frames = entry.getValue();
                // A frame list is written only for a partial selection. For example, 30 frames
                // used from a 100-frame image write those 30 numbers. All 100 frames used, or a
                // single-frame image, write an empty array meaning the whole image.
                if ((!frames.isEmpty()) && (image.getNumberOfFrames() != frames.size())) {
                    int[] intFrames = new int[frames.size()];
                    int i = 0;
                    for (int frame : frames) {
                        intFrames[i++] = frame;
                    }                
                    TorvodorNativeRenderer.addSourceImageSequenceItem(theSequenceVR, 
                        image.getSOPClassUID(), 
                        image.getServerIndependentSOPInstanceUID(), 
                        intFrames);
                } else {
                    //the image is a single frame or all frames are added
                    TorvodorNativeRenderer.addSourceImageSequenceItem(theSequenceVR, 
                        image.getSOPClassUID(), image.getServerIndependentSOPInstanceUID(), new int[0]);
                }            
                frames.clear();
            } 
            framesPerImage.clear();
        } 
    } 
} // end class
