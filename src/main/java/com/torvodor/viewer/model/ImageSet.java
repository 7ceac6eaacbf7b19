package com.torvodor.viewer.model;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.RegistrationTransformation;
import com.torvodor.viewer.app.StudyManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An ordered set of image frames of one study that can be updated: whole series, single images
 * or the frames of another set are added in order. {@link ReadOnlyImageSet} is the view of it
 * that readers use. The set can be written to XML and read back against its study.
 */
public class ImageSet extends SimpleImageSet implements XMLObject
{
    private static final Logger itsLogger = Logger.getLogger(ImageSet.class);
    public static final String IMAGE_SET_NODE_NAME = "ImageSet";
    private static final String DESCRIPTION_TAG = "ImageSetDescription";
    private static final String NUMBER_TAG = "ImageSetNumber";
    private static final String FRAME_TAG = "Frame";
    private static final String SERIES_INSTANCE_UID_TAG = "SeriesInstanceUID";
    private static final String SOP_INSTANCE_UID_TAG = "SOPInstanceUID";
    private static final String FRAME_NUMBER_TAG = "FrameNumber";

    private boolean itsPriorityLoading;

    public ImageSet(Study theStudy)
    {
        super(theStudy);
    }

    /**
     * All frames of the series, in the series' study.
     */
    public ImageSet(Series theSeries)
    {
        super(theSeries.getOwner());
        add(theSeries);
    }

    public ImageSet(Study theStudy, Collection<Image> theImages)
    {
        super(theStudy, theImages);
    }

    /**
     * Adds the frames of the other set, in its order.
     */
    public synchronized void add(ReadOnlyImageSet theImageSet)
    {
        for (int anIndex = 0; anIndex < theImageSet.getImageFrameCount(); ++anIndex)
        {
            ImageSetElement anElement = theImageSet.getImageSetElement(anIndex);
            if (m_imageSetDescription == null)
            {
                m_imageSetDescription = theImageSet.getImageSetDescription();
                m_imageSetNumber = theImageSet.getImageSetNumber();
            }
            addInternal(anElement.getImage(), anElement.getImageFrameNumber());
        }
    }

    /**
     * Adds one frame of the image (a BTO image set holds one image of many frames).
     */
    public synchronized void add(Image theImage, int theFrameNumber)
    {
        addInternal(theImage, theFrameNumber);
    }

    public void addImageSet(ReadOnlyImageSet theImageSet)
    {
        add(theImageSet);
    }

    public synchronized void setImageSetDescription(String theDescription)
    {
        m_imageSetDescription = theDescription;
    }

    public synchronized void setImageSetNumber(String theNumber)
    {
        m_imageSetNumber = theNumber;
    }

    public List<ImageSetElement> getImageSetElements()
    {
        return Arrays.asList(toArray());
    }

    /**
     * Replaces the frames of this set with the given ones, in their order.
     */
    public synchronized void setImageSetElements(List<ImageSetElement> theElements)
    {
        List<ImageSetElement> anElements = new ArrayList<ImageSetElement>(theElements);
        clear();
        for (ImageSetElement anElement : anElements)
        {
            addInternal(anElement.getImage(), anElement.getImageFrameNumber());
        }
    }

    public int getSeriesCount()
    {
        return getAllSeries().size();
    }

    /**
     * Only a set that makes a volume can be fused with another.
     */
    public boolean isFusionPossible()
    {
        return isValidFor3d();
    }

    public boolean isPriorityLoading()
    {
        return itsPriorityLoading;
    }

    public void setPriorityLoading(boolean thePriorityLoading)
    {
        itsPriorityLoading = thePriorityLoading;
    }

    /**
     * Background caching waits while a window loads the set with priority.
     */
    public boolean isReadyForCaching()
    {
        return !itsPriorityLoading;
    }

    public void dispose()
    {
        clear();
    }

    /**
     * [0] holds one set per echo number of the images that have one, [1] the set of the others.
     */
    @Override
    public ArrayList<ReadOnlyImageSet>[] splitByEchoNumber()
    {
        return splitBy(true);
    }

    /**
     * [0] holds one set per temporal position identifier of the images that have one, [1] the set
     * of the others.
     */
    public ArrayList<ReadOnlyImageSet>[] splitByTemporalPostionIdentifier()
    {
        return splitBy(false);
    }

    @SuppressWarnings("unchecked")
    private synchronized ArrayList<ReadOnlyImageSet>[] splitBy(boolean theByEchoNumber)
    {
        Map<String, ImageSet> aGroups = new LinkedHashMap<String, ImageSet>();
        ImageSet aRemaining = new ImageSet(getStudy());
        for (ImageSetElement anElement : toArray())
        {
            Image anImage = anElement.getImage();
            String aKey = theByEchoNumber ? anImage.getEchoNumbers() : anImage.getTemporalPositionIdentifier();
            ImageSet aTarget = aRemaining;
            if (aKey != null && !aKey.trim().isEmpty())
            {
                aTarget = aGroups.get(aKey);
                if (aTarget == null)
                {
                    aTarget = new ImageSet(getStudy());
                    aGroups.put(aKey, aTarget);
                }
            }
            aTarget.addInternal(anImage, anElement.getImageFrameNumber());
        }
        ArrayList<ReadOnlyImageSet>[] aResult = new ArrayList[] { new ArrayList<ReadOnlyImageSet>(), new ArrayList<ReadOnlyImageSet>() };
        // a single group is not a split: its frames stay with the remaining ones
        if (aGroups.size() == 1)
        {
            aRemaining = new ImageSet(getStudy());
            aRemaining.add(this);
        }
        else
        {
            aResult[0].addAll(aGroups.values());
        }
        aResult[1].add(aRemaining);
        return aResult;
    }

    //=================================================================================
    // Geometry: the frame closest to another frame or to a point
    //=================================================================================

    private static ImageOrientationPositionSpacingAndSize getPlane(ImageSetElement theElement)
    {
        return theElement.getImage().getImagePlanePositionAndBounds(theElement.getImageFrameNumber());
    }

    /**
     * The frame whose plane is nearest to the point, among the frames of the given frame of
     * reference (any, for null) whose normal is within the angular tolerance (degrees) of the
     * given normal (any, for null).
     */
    private synchronized int getIndexOfClosestPlane(Point3d thePoint, Vector3d theNormal, double theAngularTolerance, String theFrameOfReferenceUID)
    {
        int aClosestIndex = NOT_FOUND_NO_IMAGES_SAME_AXIS;
        double aClosestDistance = Double.MAX_VALUE;
        ImageSetElement[] anElements = toArray();
        for (int anIndex = 0; anIndex < anElements.length; anIndex++)
        {
            ImageOrientationPositionSpacingAndSize aPlane = getPlane(anElements[anIndex]);
            if (aPlane == null || (theFrameOfReferenceUID != null
                    && !theFrameOfReferenceUID.equals(anElements[anIndex].getImage().getOwner().getFrameOfRefUID())))
            {
                continue;
            }
            Vector3d aNormal = aPlane.getImageOrientationRelativeToPatient().getNormalVector();
            if (theNormal != null)
            {
                double anAngle = Math.toDegrees(aNormal.angle(theNormal));
                if (Math.min(anAngle, 180 - anAngle) > theAngularTolerance)
                {
                    continue;
                }
            }
            Vector3d aDifference = new Vector3d(thePoint);
            aDifference.sub(aPlane.getImagePositionRelativeToPatient().getPosition());
            double aDistance = Math.abs(aNormal.dot(aDifference));
            if (aDistance < aClosestDistance)
            {
                aClosestDistance = aDistance;
                aClosestIndex = anIndex;
            }
        }
        return aClosestIndex;
    }

    /**
     * The frame whose plane is nearest to the given frame, among the frames parallel to it within
     * the angular tolerance (degrees).
     */
    @Override
    public int getClosestFrameIndex(Image theImage, int theFrameNumber, double theAngularTolerance)
    {
        ImageOrientationPositionSpacingAndSize aPlane = theImage.getImagePlanePositionAndBounds(theFrameNumber);
        if (aPlane == null)
        {
            return NOT_FOUND_NO_POSITION_OR_ORIENTATION;
        }
        return getIndexOfClosestPlane(aPlane.getImagePositionRelativeToPatient().getPosition(),
                aPlane.getImageOrientationRelativeToPatient().getNormalVector(), theAngularTolerance, null);
    }

    /**
     * Manual linking: the frame nearest to the position of the reference image of this set moved
     * by the offsets, among the frames parallel to the given frame.
     */
    @Override
    public int getClosestFrameIndex(Image theTargetImage, int theFrameNumber, Image theReferenceImage, Point3d thePositionalOffsets, double theAngularTolerance)
    {
        ImageOrientationPositionSpacingAndSize aPlane = theTargetImage.getImagePlanePositionAndBounds(theFrameNumber);
        int aReferenceIndex = getImageFrameIndex(theReferenceImage, 0);
        ImagePositionRelativeToPatient aReferencePosition = theReferenceImage.getImagePositionRelativeToPatient(getImageSetElement(aReferenceIndex).getImageFrameNumber());
        if (aPlane == null || aReferencePosition == null)
        {
            return NOT_FOUND_NO_POSITION_OR_ORIENTATION;
        }
        return getIndexOfClosestPlane(aReferencePosition.add(thePositionalOffsets),
                aPlane.getImageOrientationRelativeToPatient().getNormalVector(), theAngularTolerance, null);
    }

    /**
     * The frame of the registration's target frame of reference nearest to the given frame
     * moved by the registration.
     */
    @Override
    public int getClosestFrameIndexUsingRegistration(Image theImage, int theFrameNumber, RegistrationTransformation theTransformation)
    {
        ImageOrientationPositionSpacingAndSize aPlane = theImage.getImagePlanePositionAndBounds(theFrameNumber);
        if (aPlane == null)
        {
            return NOT_FOUND_NO_POSITION_OR_ORIENTATION;
        }
        MATRIX44D aMatrix = theTransformation.getTransformMatrix();
        Point3d aPosition = aPlane.getImagePositionRelativeToPatient().getPosition();
        Vector3d aNormal = aPlane.getImageOrientationRelativeToPatient().getNormalVector();
        VECTOR3D aMovedPosition = aMatrix.mul(new VECTOR3D(aPosition.x, aPosition.y, aPosition.z));
        VECTOR3D aMovedTip = aMatrix.mul(new VECTOR3D(aPosition.x + aNormal.x, aPosition.y + aNormal.y, aPosition.z + aNormal.z));
        return getIndexOfClosestPlane(new Point3d(aMovedPosition.x, aMovedPosition.y, aMovedPosition.z),
                new Vector3d(aMovedTip.x - aMovedPosition.x, aMovedTip.y - aMovedPosition.y, aMovedTip.z - aMovedPosition.z), 1, theTransformation.getTargetForUid());
    }

    @Override
    public int getIndexOfFrameClosestToPoint(String theFrameOfReferenceUID, ImagePositionRelativeToPatient thePoint)
    {
        int anIndex = getIndexOfClosestPlane(thePoint.getPosition(), null, 0, theFrameOfReferenceUID);
        return anIndex < 0 ? NOT_FOUND : anIndex;
    }

    /**
     * Mammography linking: the first frame of the same laterality and view as the given frame,
     * and, as asked, the same view modifier, presentation intent and body part.
     */
    @Override
    public synchronized int getPairedOrSimilarFrameIndex(Image theTargetImage, int theFrameNumber, boolean theUseViewModifierCode, boolean theUsePresentationIntentType, boolean theUseBodyPartExamined)
    {
        String aLaterality = theTargetImage.getLaterality(theFrameNumber);
        String aView = theTargetImage.getViewCode() != null ? theTargetImage.getViewCode() : theTargetImage.getViewPosition();
        if (aLaterality == null || aView == null)
        {
            return NOT_FOUND_MISSING_VIEW_DATA;
        }
        ImageSetElement[] anElements = toArray();
        for (int anIndex = 0; anIndex < anElements.length; anIndex++)
        {
            Image anImage = anElements[anIndex].getImage();
            String anImageView = anImage.getViewCode() != null ? anImage.getViewCode() : anImage.getViewPosition();
            if (aLaterality.equals(anImage.getLaterality(anElements[anIndex].getImageFrameNumber())) && aView.equals(anImageView)
                    && (!theUseViewModifierCode || Objects.equals(theTargetImage.getViewModifierCode(), anImage.getViewModifierCode()))
                    && (!theUsePresentationIntentType || Objects.equals(theTargetImage.getPresentationIntentType(), anImage.getPresentationIntentType()))
                    && (!theUseBodyPartExamined || Objects.equals(theTargetImage.getBodyPartExamined(), anImage.getBodyPartExamined())))
            {
                return anIndex;
            }
        }
        return NOT_FOUND;
    }

    //=================================================================================
    // Splitting into stacks
    //=================================================================================

    /**
     * The position of the frame along the normal of the plane given, or null without geometry.
     */
    private static Double getPositionAlong(ImageSetElement theElement, Vector3d theNormal)
    {
        ImageOrientationPositionSpacingAndSize aPlane = getPlane(theElement);
        return aPlane == null ? null : theNormal.dot(new Vector3d(aPlane.getImagePositionRelativeToPatient().getPosition()));
    }

    private Vector3d getFirstNormal(ImageSetElement[] theElements)
    {
        for (ImageSetElement anElement : theElements)
        {
            ImageOrientationPositionSpacingAndSize aPlane = getPlane(anElement);
            if (aPlane != null)
            {
                return aPlane.getImageOrientationRelativeToPatient().getNormalVector();
            }
        }
        return null;
    }

    private ImageSet newSet(List<ImageSetElement> theElements, boolean theValidFor3d)
    {
        ImageSet aSet = new ImageSet(getStudy());
        aSet.m_imageSetDescription = getImageSetDescription();
        aSet.m_imageSetNumber = getImageSetNumber();
        for (ImageSetElement anElement : theElements)
        {
            aSet.addInternal(anElement.getImage(), anElement.getImageFrameNumber());
        }
        aSet.setValidFor3d(theValidFor3d);
        return aSet;
    }

    /**
     * Splits the frames into sweeps: a new sweep starts where the position along the stack goes
     * back against the direction of the sweep. [0] holds the sweeps of at least the minimum size,
     * [1] the others; frames without geometry make sweeps of their own.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<ReadOnlyImageSet>[] splitAtPositionalSequenceBreaks(int theMinimumSetSize)
    {
        ArrayList<ReadOnlyImageSet>[] aResult = new ArrayList[] { new ArrayList<ReadOnlyImageSet>(), new ArrayList<ReadOnlyImageSet>() };
        ImageSetElement[] anElements = toArray();
        Vector3d aNormal = getFirstNormal(anElements);
        List<ImageSetElement> aSweep = new ArrayList<ImageSetElement>();
        Double aPrevious = null;
        double aDirection = 0;
        for (ImageSetElement anElement : anElements)
        {
            Double aPosition = aNormal == null ? null : getPositionAlong(anElement, aNormal);
            boolean aBreak = !aSweep.isEmpty() && (aPosition == null || aPrevious == null);
            if (!aBreak && aPosition != null && aPrevious != null)
            {
                double aStep = aPosition - aPrevious;
                if (aDirection == 0)
                {
                    aDirection = Math.signum(aStep);
                }
                else if (aStep * aDirection < 0)
                {
                    aBreak = true;
                }
            }
            if (aBreak)
            {
                aResult[aSweep.size() >= theMinimumSetSize ? 0 : 1].add(newSet(aSweep, false));
                aSweep = new ArrayList<ImageSetElement>();
                aDirection = 0;
            }
            aSweep.add(anElement);
            aPrevious = aPosition;
        }
        if (!aSweep.isEmpty())
        {
            aResult[aSweep.size() >= theMinimumSetSize ? 0 : 1].add(newSet(aSweep, false));
        }
        return aResult;
    }

    /**
     * Splits the frames into spans that make a volume: consecutive frames of one series, parallel
     * to each other, each at most the maximum gap (mm) and more than nothing away from the one
     * before. [0] holds the spans of at least the minimum length, valid for 3D; [1] the other
     * frames, in their spans.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<ReadOnlyImageSet>[] getContiguousSpans(int theMinimumSpanLength, int theMaximumGap)
    {
        ArrayList<ReadOnlyImageSet>[] aResult = new ArrayList[] { new ArrayList<ReadOnlyImageSet>(), new ArrayList<ReadOnlyImageSet>() };
        List<ImageSetElement> aSpan = new ArrayList<ImageSetElement>();
        ImageSetElement aPrevious = null;
        for (ImageSetElement anElement : toArray())
        {
            if (aPrevious != null && !isContiguous(aPrevious, anElement, theMaximumGap))
            {
                addSpan(aResult, aSpan, theMinimumSpanLength);
                aSpan = new ArrayList<ImageSetElement>();
            }
            aSpan.add(anElement);
            aPrevious = anElement;
        }
        addSpan(aResult, aSpan, theMinimumSpanLength);
        return aResult;
    }

    private void addSpan(ArrayList<ReadOnlyImageSet>[] theResult, List<ImageSetElement> theSpan, int theMinimumSpanLength)
    {
        if (!theSpan.isEmpty())
        {
            boolean aVolume = theSpan.size() >= theMinimumSpanLength;
            theResult[aVolume ? 0 : 1].add(newSet(theSpan, aVolume));
        }
    }

    private static boolean isContiguous(ImageSetElement thePrevious, ImageSetElement theNext, int theMaximumGap)
    {
        ImageOrientationPositionSpacingAndSize aPreviousPlane = getPlane(thePrevious);
        ImageOrientationPositionSpacingAndSize aNextPlane = getPlane(theNext);
        if (aPreviousPlane == null || aNextPlane == null || thePrevious.getImage().getOwner() != theNext.getImage().getOwner()
                || aPreviousPlane.angleBetween(aNextPlane) > 1)
        {
            return false;
        }
        double aGap = aPreviousPlane.getImagePositionRelativeToPatient().distance(aNextPlane.getImagePositionRelativeToPatient());
        return aGap > ImageOrientationPositionSpacingAndSize.EPSILON && aGap <= theMaximumGap;
    }

    //=================================================================================
    // Sorting
    //=================================================================================

    /**
     * The images of this set, series by series, each sorted by the comparators.
     */
    @Override
    public synchronized ReadOnlyImageSet sort(Comparator<Series> theSeriesComparator, Comparator<Image> theImageComparator)
    {
        ImageSet aResult = new ImageSet(getStudy());
        List<Series> aSeriesList = new ArrayList<Series>(getAllSeries());
        Collections.sort(aSeriesList, theSeriesComparator);
        for (Series aSeries : aSeriesList)
        {
            List<Image> anImages = new ArrayList<Image>();
            for (Image anImage : getImageList())
            {
                if (aSeries.equals(anImage.getOwner()))
                {
                    anImages.add(anImage);
                }
            }
            Collections.sort(anImages, theImageComparator);
            aResult.add(anImages);
        }
        return aResult;
    }

    /**
     * Sorts the frames by the first key: image position (0020,0032) along the stack, image time
     * (0008,0032), image number (0020,0013) or echo number (0018,0086). The one result counts the
     * frames with the key of the first.
     */
    @Override
    public synchronized ArrayList<SortResult> sort(ArrayList<SortKey> theSortKeys, StudyManager theStudyManager)
    {
        SortKey aKey = theSortKeys.get(0);
        final ImageSetElement[] anElements = toArray();
        final Vector3d aNormal = getFirstNormal(anElements);
        Comparator<ImageSetElement> aComparator;
        switch (aKey.itsTag)
        {
            case 0x00200032:
                aComparator = Comparator.comparing((ImageSetElement e) -> aNormal == null ? null : getPositionAlong(e, aNormal), Comparator.nullsLast(Comparator.<Double>naturalOrder()));
                break;
            case 0x00080032:
                aComparator = Comparator.comparing((ImageSetElement e) -> e.getImage().getImageTime(), Comparator.nullsLast(Comparator.<String>naturalOrder()));
                break;
            case 0x00200013:
                aComparator = Comparator.comparing((ImageSetElement e) -> parseNumber(e.getImage().getImageNumber()), Comparator.nullsLast(Comparator.<Double>naturalOrder()));
                break;
            case 0x00180086:
                aComparator = Comparator.comparing((ImageSetElement e) -> parseNumber(e.getImage().getEchoNumbers()), Comparator.nullsLast(Comparator.<Double>naturalOrder()));
                break;
            default:
                throw new IllegalArgumentException("sort: unsupported tag " + Integer.toHexString(aKey.itsTag));
        }
        if (!aKey.itsAscending)
        {
            aComparator = aComparator.reversed();
        }
        List<ImageSetElement> aSorted = new ArrayList<ImageSetElement>(Arrays.asList(anElements));
        Collections.sort(aSorted, aComparator);
        int aSameCount = 0;
        for (ImageSetElement anElement : aSorted)
        {
            if (aComparator.compare(aSorted.get(0), anElement) == 0)
            {
                aSameCount++;
            }
        }
        ArrayList<SortResult> aResult = new ArrayList<SortResult>();
        aResult.add(new SortResult(newSet(aSorted, isValidFor3d()), aSameCount));
        return aResult;
    }

    private static Double parseNumber(String theText)
    {
        try
        {
            return theText == null ? null : Double.valueOf(theText.trim().split("\\\\")[0]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public String getNodeName()
    {
        return IMAGE_SET_NODE_NAME;
    }

    /**
     * Each frame is written by series, SOP instance UID and frame number.
     */
    @Override
    public synchronized void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement(DESCRIPTION_TAG, getImageSetDescription());
        thePrintStream.printElement(NUMBER_TAG, getImageSetNumber());
        for (ImageSetElement anElement : toArray())
        {
            thePrintStream.println(XMLUtility.startTag(FRAME_TAG));
            thePrintStream.printElement(SERIES_INSTANCE_UID_TAG, anElement.getImage().getOwner().getSeriesInstanceUID());
            thePrintStream.printElement(SOP_INSTANCE_UID_TAG, anElement.getImage().getSOPInstanceUID());
            thePrintStream.printElement(FRAME_NUMBER_TAG, Integer.toString(anElement.getImageFrameNumber()));
            thePrintStream.println(XMLUtility.endTag(FRAME_TAG));
        }
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * Adds the frames written by writeXML that are found in the study; the others are logged.
     */
    @Override
    public synchronized void readXML(Node theXmlNode)
    {
        m_imageSetDescription = XMLUtility.getString(theXmlNode, DESCRIPTION_TAG);
        m_imageSetNumber = XMLUtility.getString(theXmlNode, NUMBER_TAG);
        for (Node aFrameNode : XMLUtility.findMultipleChildElement(theXmlNode, FRAME_TAG))
        {
            String aSeriesInstanceUID = XMLUtility.getString(aFrameNode, SERIES_INSTANCE_UID_TAG);
            String aSOPInstanceUID = XMLUtility.getString(aFrameNode, SOP_INSTANCE_UID_TAG);
            Series aSeries = getStudy() != null ? getStudy().getSeries(aSeriesInstanceUID) : null;
            Image anImage = aSeries != null ? aSeries.getImageBySOPInstanceUID(aSOPInstanceUID) : null;
            if (anImage == null)
            {
                itsLogger.warn("readXML: image " + aSOPInstanceUID + " of series " + aSeriesInstanceUID + " is not in the study");
                continue;
            }
            addInternal(anImage, XMLUtility.getInteger(aFrameNode, FRAME_NUMBER_TAG));
        }
    }

    /**
     * Reads the set from the XML stream whose root element has the given name and holds what
     * writeXML wrote.
     */
    public void parse(String theTopNodeName, InputStream theStream) throws Exception
    {
        DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
        aFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document aDocument = aFactory.newDocumentBuilder().parse(theStream);
        Node aTopNode = aDocument.getDocumentElement();
        if (!theTopNodeName.equals(aTopNode.getNodeName()))
        {
            throw new Exception("parse: expected " + theTopNodeName + " but found " + aTopNode.getNodeName());
        }
        Node anImageSetNode = IMAGE_SET_NODE_NAME.equals(theTopNodeName) && XMLUtility.findSingleChildElement(aTopNode, IMAGE_SET_NODE_NAME) == null
                ? aTopNode : XMLUtility.findSingleChildElement(aTopNode, IMAGE_SET_NODE_NAME);
        if (anImageSetNode == null)
        {
            throw new Exception("parse: no " + IMAGE_SET_NODE_NAME + " in " + theTopNodeName);
        }
        readXML(anImageSetNode);
    }
}
