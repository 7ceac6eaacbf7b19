package com.torvodor.viewer.model;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            aRemaining.add((ReadOnlyImageSet) this);
        }
        else
        {
            aResult[0].addAll(aGroups.values());
        }
        aResult[1].add(aRemaining);
        return aResult;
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
