package com.torvodor.viewer.container.threed;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLTag;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.command.threed.MPRMovieRecorderDialog;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.utils.hdrcDICOMImageDesc;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Base for 3D and MPR viewports. It holds the render control, the 3D annotations and the slab
 * lines, and saves and restores the viewport state as XML.
 */
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener,
        TorvodorDropTarget.DropActionHandler,RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener{

    /**
     * Logger for this class and subclasses
     */
    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);


    private boolean itsIsGroupedViewPort = false;

    private RenderControl itsRenderControl;

    private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();
    /**
     * List of slab lines added to the window
     */
    private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotations = new ArrayList<MPRSlabAnnotation>();

    private boolean itsIsDicomOverlayVisible = false;

    private boolean itsIsAnnotationVisible = true;

    /**
     * Defaults to NO_MODE until a recording mode is set.
     */
    private MPRMovieRecorderDialog.Mode itsMPRMovieRecording = MPRMovieRecorderDialog.Mode.NO_MODE;

    private Point itsAutoScrollPoint;

    private Image itsAutoScrollImage;

    public VECTOR3D get3DPoint(Point the2DPoint){
        // itsRenderControl must already be set here; it is dereferenced before any other check.
        hdrcRenderEngineContext aRenderingContext = itsRenderControl.asHdrcRenderControl().getRenderEngineContext();
        VECTOR3D aThreeDPoint = null;
        RenderContext aRenderContext = getRenderContext();
        // Returns null while the render context is missing or updating, or when the 3D server is
        // not running, without casting a ray.
        if (aRenderContext != null && !aRenderContext.isRenderContextUpdating()) {
            try{
                RAYSTOPINFO[] aRayStopInfo = new RAYSTOPINFO[1];
                aRayStopInfo[0] = new RAYSTOPINFO();
                POINT[] aPoints = new POINT[1];
                aPoints[0] = new POINT(the2DPoint.x, the2DPoint.y);
                if (aRenderContext.is3DServerRunning()){
                    // A negative return from the ray cast and a voxel value of -1 are both treated
                    // as "no point under the cursor", so the caller gets null in either case
                    // rather than a vertex.
                    if( aRenderingContext.shootRayFast(aPoints, aRayStopInfo, 1) < 0){
                        aThreeDPoint = null;
                    }else{
                        aThreeDPoint = new VECTOR3D(aRayStopInfo[0].vtx);
                        if( aRayStopInfo[0].VoxelValue == -1){
                            aThreeDPoint = null;
                        }
                    }
                }
            } catch (IOException anException) {
                aThreeDPoint = null;
                itsLogger.warn("Error while getting the 3D point", anException);
            }
        }
        return aThreeDPoint;
    }
    @Override
    public void setBounds(int theXIndex, int theYIndex, int theWidth, int theHeight) {
        super.setBounds(theXIndex, theYIndex, theWidth, theHeight);
        // The render window is updated after the component's bounds change so the rendered image
        // follows the new size.
        updateRenderWindow();

    }
    public abstract AbstractSeries3DWindow getCloned3DWindow();

    public abstract void clearPreset() throws Exception;

    public void removeAnnotation(ThreeDAnnotation itsAnnotationToEdit) {
        // A region analysis annotation clears the annotations of its model before it is removed
        // from this window.
        if (itsAnnotationToEdit instanceof RegionAnalysisVolumeAnnotation) {
            ((RegionAnalysisVolumeAnnotation)itsAnnotationToEdit).getRegionAnalysisModel().deleteAnnotations();
        }
        itsAnnotations.remove( itsAnnotationToEdit );
        repaint();
    }

    public ArrayList<ThreeDAnnotation> getAnnotation() {
        return itsAnnotations;
    }

    /**
     * Keeps the given list itself, and getAnnotation returns the same live list, so changes by
     * either side are seen by the other.
     */
    public void setAnnotation(ArrayList<ThreeDAnnotation> theAnnotation) {
        itsAnnotations = theAnnotation;
    }

    public void setMPRMovieRecorderMode(MPRMovieRecorderDialog.Mode isMovieRecording) {
        itsMPRMovieRecording =isMovieRecording;
    }

    public void setAutoScrollIcon(Image theAutoScrollImage, Point thePoint) {
        itsAutoScrollImage = theAutoScrollImage;
        itsAutoScrollPoint = thePoint;
    }

    public Image getAutoScrollIcon() {
        return itsAutoScrollImage;
    }

    /**
     * The method writes the given object out to an XML file as a child of the current node of the given stream;
     * @param theStream the output stream containing the state of the object.
     * @throws Exception for any unexpected error while saving the state
     */
    public void writeXML(XMLPrintStream theStream) throws Exception {
        // The element is named after the runtime class, so each subclass writes its own tag around
        // the shared content.
        theStream.println( XMLUtility.startTag(this.getClass().getName()));

        theStream.printElement("DICOMOverlayVisible", itsIsDicomOverlayVisible );
        theStream.printElement("Annotationvisiblility" , itsIsAnnotationVisible);
        theStream.printElement("GroupViewPort", itsIsGroupedViewPort );
        // Written for every window, but on read it is applied only to a SeriesMPRWindow.
        theStream.printElement("LINK_TO_3D", isLinkTo3D());
        if( this instanceof Series3DWindow){
            Series3DWindow aSeries3dWindow = (Series3DWindow)this;
            theStream.printElement(XMLTag.COLOR_PRESET, aSeries3dWindow.getSelectedPreset());
            ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = new ThreeDAnimator.ThreeDAnimatorBlob(aSeries3dWindow.getAnimator());
            anAnimatorBlob.writeXML(theStream);
        }
        SeriesWindowManager owner =   getOwner();
        boolean grouped = false;
        float aCurrentSlabThickness = 0;
        // Grouping and slab thickness are saved only when the owner is a Series3DWindowManager;
        // otherwise false and 0 are written. A Series3DWindow takes its thickness from the
        // manager's 3D viewport, and an MPR window uses its own.
        if( owner instanceof Series3DWindowManager){
            grouped = ((Series3DWindowManager)owner).isGrouped(this);
            if( this instanceof Series3DWindow){
                Series3DWindow aGet3DViewport = ((Series3DWindowManager) owner).get3DViewport();
                if( aGet3DViewport != null){
                    aCurrentSlabThickness = aGet3DViewport.getSlabThickness();
                }
            }else if(this instanceof SeriesMPRWindow){
                aCurrentSlabThickness = getSlabThickness();
            }
        }
        theStream.printElement("SlabThickness", aCurrentSlabThickness);
        // store whether the view port is grouped
        theStream.printElement("IsGrouped", grouped );

        // Colour map elements are written only when a name is set.
        if( getColourMapName(0) != null) {
            theStream.printElement( "BASE_COLOR_MAP", getColourMapName(0));
        }

        if( getColourMapName(1) != null) {
            theStream.printElement( "OVERLAY_COLOR_MAP", getColourMapName(1));

        }

        // Annotations are written in list order. readAnnotation rebuilds them grouped by type
        // (measurement, angle, Cobb angle, ROI, text, arrow), so the order is not kept across a
        // save and load.
        saveAnnotation(theStream);


        itsRenderControl.writeXML(theStream);

        theStream.println( XMLUtility.endTag(this.getClass().getName()));
    }

    /**
     * This method reads in the states of the ThreeDWindow object and sets the state accordingly
     * @param theParamsNode the XML node containing the state of the object.

     */
    public void readXML(Node theParamsNode) throws Exception{
        // These checks run only when assertions are enabled.
        assert theParamsNode != null;
        assert getOwner() != null;

        SeriesWindowManager anOwner = getOwner();

        // DICOM Overlay visibility
        setDICOMOverlayVisible( XMLUtility.getBoolean(theParamsNode, "DICOMOverlayVisible"));

        itsIsGroupedViewPort = XMLUtility.getBoolean(theParamsNode, "GroupViewPort");


        boolean isLinkedTo3D = XMLUtility.getBoolean(theParamsNode, "LINK_TO_3D");


        // Base and overlay colormap
        setColourMapName(0, XMLUtility.getString(theParamsNode, "BASE_COLOR_MAP"));
        setColourMapName( 1,     XMLUtility.getString(theParamsNode, "OVERLAY_COLOR_MAP"));

        RENDER_PARAMS aRPToSet = null;
        if( this instanceof Series3DWindow ){
            String aPresetPath = XMLUtility.getString(theParamsNode, XMLTag.COLOR_PRESET);
            if( aPresetPath != null){
                aRPToSet = Render3dUtils.getRenderParamFromPreset( aPresetPath, getRenderContext().getRenderRangeMinMaxValues(), true);
            }else{
                itsLogger.info("Unable to apply preset:"+ aPresetPath);
            }
        }

        // Render Control
        Node aRenderControlNode = XMLUtility.findSingleChildElement( theParamsNode, RenderControlSingle.class.getName() );
        // Looks for the RenderControlSingle element first, then the RenderControl element, since
        // writeXML on the render control may produce either tag.
        if( aRenderControlNode == null){
            aRenderControlNode = XMLUtility.findSingleChildElement( theParamsNode, RenderControl.class.getName() );
        }

        // presentation mode
        String aPresentationMode =   XMLUtility.getString( aRenderControlNode, "PresentationMode");
        // A missing presentation mode counts as SCALE_TO_FIT, which turns on center-and-fill.
        boolean anIsCenterAndFill = aPresentationMode == null || aPresentationMode.equals( PresentationState.PresentationMode.SCALE_TO_FIT.name());

        // Get actual orientation3D if possible
        String aFillModeOrientation =  XMLUtility.getString( aRenderControlNode, "FillModeOrient");
        RenderControl.Orientation3D anOrientation;
        try {
            // A missing or unrecognised orientation name falls back to UNKNOWN instead of failing
            // the whole restore.
            anOrientation = aFillModeOrientation == null ? RenderControl.Orientation3D.UNKNOWN: RenderControl.Orientation3D.valueOf( aFillModeOrientation);
        } catch (Exception ex) {
            anOrientation = RenderControl.Orientation3D.UNKNOWN;
        }

        // be sure we preserve BTO image set state
        boolean isBTOImageSet = getImageSet() != null && getImageSet().isBTOImageSet();
        // A BTO image set never uses center-and-fill, so its saved zoom is kept. Its orientation
        // is reset to the base orientation instead, with UNKNOWN mapped to ALIGNED.
        if( isBTOImageSet){
            anIsCenterAndFill = false;
        }

        itsRenderControl.setCenterAndFillMode( anIsCenterAndFill, anOrientation);

        Node aRenderParamsNode = XMLUtility.findSingleChildElement(aRenderControlNode, "SE");
        RENDER_PARAMS aRenderParamsFromXMLNode =  Render3dUtils.getRenderParamsFromXMLNode(aRenderParamsNode);
        // Without an SE element the render parameters are left untouched, and the preset read
        // above is not applied either.
        if( aRenderParamsFromXMLNode != null){
            // The preset read from COLOR_PRESET is merged into the saved parameters. It is only
            // present for a Series3DWindow.
            if( aRPToSet != null){
                aRenderParamsFromXMLNode.combineWith(aRPToSet);
            }
            if( isBTOImageSet){
                RenderControl.Orientation3D aBaseOrientation = getRenderControl().getBaseOrientation();
                if( aBaseOrientation == RenderControl.Orientation3D.UNKNOWN){
                    aBaseOrientation = RenderControl.Orientation3D.ALIGNED;
                }
                getRenderControl().setCurrentOrientation(aBaseOrientation);
            }else if( anIsCenterAndFill){
                // Force zoom fit for the 3D viewer
                aRenderParamsFromXMLNode.Mask |= 0x40;
                // The saved zoom is replaced by the center-and-fill zoom computed for the current
                // render control.
                aRenderParamsFromXMLNode.Zoom = Render3dUtils.getCenterAndFillZoomValue( itsRenderControl);
            }

            itsRenderControl.setHdrcRenderParams(aRenderParamsFromXMLNode, false);
        }

        //slab thickness
        setSlabThickness(XMLUtility.getFloat(theParamsNode, "SlabThickness"));
        // Slab mode is always switched on after a restore, whatever thickness was read.
        setSlabMode(true);
        // restore the link to the 3D view for an MPR window
        if( isLinkedTo3D && this instanceof SeriesMPRWindow){
            linkToThreeD(true);
        }
        // annotation visibility
        if (XMLUtility.getBoolean(theParamsNode, "Annotationvisiblility")){
            ArrayList<ThreeDAnnotation> readAnnotation = readAnnotation(theParamsNode);
            setAnnotation(readAnnotation);

        }
        if( anOwner instanceof Series3DWindowManager){
            // The window is always ungrouped first. It is grouped again only when it was saved as
            // grouped.
            if(  XMLUtility.getBoolean(theParamsNode, "IsGrouped") ){
                ((Series3DWindowManager)anOwner).unGroup(this);
                ((Series3DWindowManager)anOwner).group(this);
            }else{
                ((Series3DWindowManager)anOwner).unGroup(this);
            }
        }

        if( this instanceof Series3DWindow){
            // The animator element is optional. Without it the animator keeps its current state.
            Node anAnimatorNode = XMLUtility.findSingleChildElement(theParamsNode, "ThreeDAnimatorBlob");
            if( anAnimatorNode != null){
                ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = new ThreeDAnimator.ThreeDAnimatorBlob(anAnimatorNode);
                ((Series3DWindow)this).getAnimator().initializefromBlob(anAnimatorBlob);
            }
        }


    }

    protected ArrayList<ThreeDAnnotation> readAnnotation( Node theXmlNode){
        ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();
       Node[] aMeasurementAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, MeasurementAnnotation.class.getName());
           // A null result means no element of this type is present, and the type is skipped.
           if(  aMeasurementAnnotationNode != null) {
               for(int anIndex =0; anIndex < aMeasurementAnnotationNode.length; anIndex++){
               MeasurementAnnotation aMeasurementAnnotation = new MeasurementAnnotation();
               aMeasurementAnnotation.readXML(aMeasurementAnnotationNode[anIndex]);
               anAnnotations.add(aMeasurementAnnotation);
           }
        }

        // Angle annotation
        Node[] anAngleAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, AngleAnnotation.class.getName());
        if(  anAngleAnnotationNode != null) {
            for(int anIndex =0; anIndex < anAngleAnnotationNode.length; anIndex++){
                AngleAnnotation anAngleAnnotation = new AngleAnnotation();
                anAngleAnnotation.readXML(anAngleAnnotationNode[anIndex]);
                anAnnotations.add(anAngleAnnotation);
            }
        }
        Node[] aCobbAngleAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, CobbAngleAnnotation.class.getName());
        if(  aCobbAngleAnnotationNode != null) {
            for(int anIndex =0; anIndex < aCobbAngleAnnotationNode.length; anIndex++){
                CobbAngleAnnotation aCobbAngleAnnotation = new CobbAngleAnnotation();
                aCobbAngleAnnotation.readXML(aCobbAngleAnnotationNode[anIndex]);
                anAnnotations.add(aCobbAngleAnnotation);
            }
        }
        Node[] aROIAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, ROIAnnotation.class.getName());
        if(  aROIAnnotationNode != null) {
            for(int anIndex =0; anIndex < aROIAnnotationNode.length; anIndex++){
                ROIAnnotation aROIAnnotation = new ROIAnnotation();
                // An ROI annotation is given this window before readXML, unlike the other
                // annotation types.
                aROIAnnotation.setWindow(this);
                aROIAnnotation.readXML(aROIAnnotationNode[anIndex]);
                anAnnotations.add(aROIAnnotation);
            }
        }

        Node[] textAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, TextAnnotation.class.getName());
        if(  textAnnotationNode != null) {
            for(int anIndex =0; anIndex < textAnnotationNode.length; anIndex++){
                TextAnnotation aTextAnnotation = new TextAnnotation();
                aTextAnnotation.readXML(textAnnotationNode[anIndex]);
                anAnnotations.add(aTextAnnotation);
            }
        }

        Node[] anArrowAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, ArrowAnnotation.class.getName());
        if(  anArrowAnnotationNode != null) {
            for(int anIndex =0; anIndex < anArrowAnnotationNode.length; anIndex++){
                ArrowAnnotation anArrowAnnotation = new ArrowAnnotation();
                anArrowAnnotation.readXML(anArrowAnnotationNode[anIndex]);
                anAnnotations.add(anArrowAnnotation);
            }
        }
        return anAnnotations;
    }

    private void saveAnnotation(XMLPrintStream theStream) {
        Iterator<ThreeDAnnotation>  anIterator = itsAnnotations.iterator();
        while (anIterator.hasNext()) {
            anIterator.next().writeXML( theStream);
        }
    }

    public ArrayList<MPRSlabAnnotation> getSelectedSlabAnnotationLines(Point  thePoint) {
        ArrayList<MPRSlabAnnotation> anAnnotations = new ArrayList<MPRSlabAnnotation> ();
        ArrayList<MPRSlabAnnotation> anAnnotationsSelected = null;
        // Copy the slab lines under the lock, then test them outside it
        synchronized (itsMPRSlabAnnotations){
            anAnnotations.addAll( itsMPRSlabAnnotations );
        }
        for (int i = 0; i < anAnnotations.size(); i++) {
            MPRSlabAnnotation aThreeDAnnotation =  anAnnotations.get(i);
            boolean aSelected = aThreeDAnnotation.isSelected(thePoint, this);
            if(aSelected){
                if( anAnnotationsSelected == null){
                    anAnnotationsSelected = new ArrayList<MPRSlabAnnotation> ();
                }
                anAnnotationsSelected.add(aThreeDAnnotation);
            }
        }
        anAnnotations.clear();
        return anAnnotationsSelected;

    }

    /**
     * Uses the first and last frames of the image set. Returns null when there is no image set, no
     * frames, a missing element or position, or no cached volume parameters.
     */
    public VECTOR3D getVolumeoffSet() throws IOException{
        VECTOR3D aVolumeOffset = null;
        ReadOnlyImageSet anImageSet = getImageSet();

        if( anImageSet != null ){
            int anImageFrameCount = anImageSet.getImageFrameCount();
            if( anImageFrameCount > 0){
                ImageSetElement aFirstImageSetElement = anImageSet.getImageSetElement(0);
                ImageSetElement aLastImageSetElement = anImageSet.getImageSetElement(anImageFrameCount-1);
                if( aFirstImageSetElement != null && aLastImageSetElement != null){
                    VOLUME_DATA_PARAMS aVolumeDataParams = getRenderControl().getHdrcVolumeDataParamsCached();

                    ImagePositionRelativeToPatient aFirstPosition = aFirstImageSetElement.getImage().getImagePositionRelativeToPatient( aFirstImageSetElement.getImageFrameNumber());
                    ImagePositionRelativeToPatient aLastPosition = aLastImageSetElement.getImage().getImagePositionRelativeToPatient( aLastImageSetElement.getImageFrameNumber());
                    if( aFirstPosition != null && aLastPosition != null && aVolumeDataParams != null ){
                        VECTOR3D firstPoint = new VECTOR3D( aFirstPosition.getX(),aFirstPosition.getY(),aFirstPosition.getZ() );
                        VECTOR3D lastPoint = new VECTOR3D(aLastPosition.getX(), aLastPosition.getY(), aLastPosition.getZ());
                        aVolumeOffset = getVolumeOffset(firstPoint,lastPoint,aVolumeDataParams);
                    }
                }
            }
        }
        return aVolumeOffset;
    }

    /**
     * Centres the volume: start at the midpoint of the first and last slice positions, then move
     * half the volume extent along the normalized X and Y axes. For example, first (0,0,0), last
     * (0,0,100), axes X=(1,0,0) and Y=(0,1,0), spacing 0.5 by 0.5 and dimension 512 by 512 give
     * (128,128,50).
     */
    public static VECTOR3D getVolumeOffset(VECTOR3D firstSliceLoc, VECTOR3D lastSliceLoc, VOLUME_DATA_PARAMS vdp) {
        VECTOR3D ret = firstSliceLoc.add(lastSliceLoc).scale( 0.5);
        VECTOR3D xVec = vdp.Orientation.getXVector();
        VECTOR3D yVec = vdp.Orientation.getYVector();

        // normalize axis vectors
        xVec.normalize();
        yVec.normalize();

        // Spacing times dimension is the extent along that axis, so half of it is the shift to the
        // centre: 0.5 * 512 * 0.5 = 128.
        ret= ret.add(xVec.scale( vdp.Spacing.x*vdp.Dimension.x*0.5));
        ret= ret.add(yVec.scale( vdp.Spacing.y*vdp.Dimension.y*0.5));

        return ret;

    }

    /**
     * The method returns the UID of the DICOM frame of reference.
     *
     * @return the corresponding UID, or null if not found.
     */
    public String getFrameOfRefUID() {
        // The frame of reference is taken from the owner of the first frame's image. It is null if
        // any link in that chain is missing.
        String aFrameOfRefUID = null;
        ReadOnlyImageSet anImageSet = getImageSet();
        if (anImageSet != null) {
            int anImageFrameCount = anImageSet.getImageFrameCount();
            if (anImageFrameCount > 0) {
                ImageSetElement aFirstImageSetElement =   anImageSet.getImageSetElement(0);
                if (aFirstImageSetElement != null) {
                    com.torvodor.study.model.Image anImage = aFirstImageSetElement.getImage();
                    if( anImage != null && anImage.getOwner() != null){
                        aFrameOfRefUID = anImage.getOwner().getFrameOfRefUID();
                    }
                }
            }
        }
        return aFrameOfRefUID;
    }


    public String getImagePositionPatient() throws IOException{

        hdrcDICOMImageDesc aDICOMImageDesc = gethdrcDICOMImageDesc();
        // Up to six fraction digits with trailing zeros dropped, and the three values joined by a
        // single backslash, the DICOM multi-value separator. For example, (12.5, -3, 0.1234567)
        // gives 12.5\-3\0.123457.
        DecimalFormat aDecimalFormat = new DecimalFormat("#.######");
        String
                imagePositionPatient =
                aDecimalFormat.format(aDICOMImageDesc.m_loc.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_loc.y) +
                        "\\" + aDecimalFormat.format(aDICOMImageDesc.m_loc.z);
        return imagePositionPatient;
    }

}
