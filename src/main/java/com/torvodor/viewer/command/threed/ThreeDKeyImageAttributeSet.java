package com.torvodor.viewer.command.threed;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is responsible for managing the 3D specific information for 3D key images like Render parameters 
 * and image sets
 * 
 */
public class ThreeDKeyImageAttributeSet extends ThreeDWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(ThreeDKeyImageAttributeSet.class);

    private static final String XMLTAG_THREEDATTRIBUTESET = "ThreeDAttributeSet";
    private static final String XMLTAG_KEY_IMAGE_VERSION = "KeyImageVersion";
    private static final String XMLTAG_ISGROUPKEYIMAGE = "IsGroupKeyImage";
    private static final String XMLTAG_VIEWTYPE = "ViewType";
    private static final String XMLTAG_ISMPR = "IsMpr";
    private static final String XMLTAG_IMAGESET = "ImageSet";
    private static final String XMLTAG_OVERLAYIMAGESET = "OverlayImageSet";
    private static final String XMLTAG_SOPINSTANCEUID = "SOPInstanceUID";
    /**
     * Written into every document by toXML. readXML only logs a different version and still reads
     * the document.
     */
    private static final String CURRENTVERSION = "2.0";
    private String itsKeyImageVersion = CURRENTVERSION;
    private boolean isGroupKeyImage = false;
    private RenderControl.Orientation3D itsOrientation;
    private boolean itsIsMpr = false;

    /**
     * Each key image has an array of related ThreeDKeyImage object. If this key image is from a
     * multi-window group then that list will contain SOP instance UID of other
     * related ThreeDKeyImage.
     */
    private ArrayList<String> itsRelatedKeyImageSOPInstanceUID = new ArrayList<String>();

    private AbstractSeries3DWindow itsSource;
    private ImageSet itsImageSet;
    private ImageSet itsOverlayImageSet;
    /**
     * Set only by readXML. It stays null for instances built from a window.
     */
    private Node itsRenderParametersNode;

    /**
     *
     * Constructor
     *
     * @param theSource           The source window for this KeyImage
     * @param theRelatedSOPUIDs   SOPInstance UIDs of related 3D KeyImage windows. A non-empty array marks
     *                            this key image as part of a group.
     */
    public ThreeDKeyImageAttributeSet(AbstractSeries3DWindow theSource, String[] theRelatedSOPUIDs) throws Exception {
        // The source must have a render control, because the base orientation is read from it.
        // Otherwise construction throws.
        if (theSource != null && theSource.getRenderControl() != null) {
            itsSource = theSource;
            itsOrientation = itsSource.getRenderControl().getBaseOrientation();
            ReadOnlyImageSet aReadOnlyImageSet = theSource.getImageSet();
            // The source's image set goes into a new ImageSet for the same study, which this
            // object disposes in dispose().
            itsImageSet = new ImageSet(aReadOnlyImageSet.getStudy());
            itsImageSet.addImageSet(aReadOnlyImageSet);
            if (theSource instanceof SeriesMprFusionWindow) {
                aReadOnlyImageSet = ((SeriesMprFusionWindow) theSource).getImageSetOverlay();
                itsOverlayImageSet = new ImageSet(aReadOnlyImageSet.getStudy());
                itsOverlayImageSet.add(aReadOnlyImageSet);
            } else {
                itsOverlayImageSet = null;
            }

            itsIsMpr = theSource.isMprWindow();

            // A null or empty UID array leaves this a single, non-group key image.
            if (theRelatedSOPUIDs != null && theRelatedSOPUIDs.length > 0) {
                itsRelatedKeyImageSOPInstanceUID.clear();
                for (String aSopInstanceUid : theRelatedSOPUIDs) {
                    itsRelatedKeyImageSOPInstanceUID.add(aSopInstanceUid);
                }
                isGroupKeyImage = true;
            } else {
                isGroupKeyImage = false;
            }
        } else {
            throw new Exception("Invalid source object");
        }
    }

    /**
     * Used only by getThreeDKeyImageAttributeSet. Its fields are filled by readXML.
     */
    private ThreeDKeyImageAttributeSet() {
    }

    /**
     * Output the current ThreeDKeyImageAttributeSet object  
     * 
     * @return ThreeDKeyImage information
     */
    public String toXML() throws Exception {
        // The source window written below is set only by the public constructor, so this method is
        // meant for instances built from a window.
        if (itsOrientation != null) {
            StringBuffer anXmlBuffer = new StringBuffer();
            // Element order: version, group flag, related UIDs, view type, MPR flag, window XML,
            // image set, optional overlay set. readXML looks up children by name, so the reader
            // does not depend on this order.
            anXmlBuffer.append("<" + XMLTAG_THREEDATTRIBUTESET + ">");
            anXmlBuffer.append("<" + XMLTAG_KEY_IMAGE_VERSION + ">");
            anXmlBuffer.append(itsKeyImageVersion);
            anXmlBuffer.append("</" + XMLTAG_KEY_IMAGE_VERSION + ">");
            anXmlBuffer.append("<" + XMLTAG_ISGROUPKEYIMAGE + ">");
            // Booleans are appended as "true" or "false", which readXML parses back.
            anXmlBuffer.append(isGroupKeyImage);
            anXmlBuffer.append("</" + XMLTAG_ISGROUPKEYIMAGE + ">");
            /**
             * Serialize SOP instance UID of related key image
             */
            for (String aRelatedSopInstanceUid : itsRelatedKeyImageSOPInstanceUID) {
                anXmlBuffer.append("<" + XMLTAG_SOPINSTANCEUID + ">");
                anXmlBuffer.append(aRelatedSopInstanceUid);
                anXmlBuffer.append("</" + XMLTAG_SOPINSTANCEUID + ">");
            }

            anXmlBuffer.append("<" + XMLTAG_VIEWTYPE + ">");
            // The enum name is read back by Render3dUtils.get3dOrientationFromEnumString.
            anXmlBuffer.append(itsOrientation.name());
            anXmlBuffer.append("</" + XMLTAG_VIEWTYPE + ">");

            anXmlBuffer.append("<" + XMLTAG_ISMPR + ">");
            anXmlBuffer.append(itsIsMpr);
            anXmlBuffer.append("</" + XMLTAG_ISMPR + ">");

            ByteArrayOutputStream aByteStream = new ByteArrayOutputStream();
            XMLPrintStream anXmlStream = new XMLPrintStream(aByteStream);
            // The window writes its own element. readXML locates it by the window's class name.
            itsSource.writeXML(anXmlStream);
            anXmlBuffer.append(new String(aByteStream.toString()));

            anXmlBuffer.append("<" + XMLTAG_IMAGESET + ">");
            anXmlBuffer.append(getImageSetXml(itsImageSet));
            anXmlBuffer.append("</" + XMLTAG_IMAGESET + ">");

            // The overlay element is written only for fusion windows, and readXML treats it as
            // optional.
            if (itsOverlayImageSet != null) {
                anXmlBuffer.append("<" + XMLTAG_OVERLAYIMAGESET + ">");
                anXmlBuffer.append(getImageSetXml(itsOverlayImageSet));
                anXmlBuffer.append("</" + XMLTAG_OVERLAYIMAGESET + ">");
            }

            anXmlBuffer.append("</" + XMLTAG_THREEDATTRIBUTESET + ">");
            return anXmlBuffer.toString();
        }
        throw new Exception("Invalid parameters");

    }

    private String getImageSetXml(ImageSet theImageSet) throws Exception {
        if (theImageSet != null) {
            ByteArrayOutputStream aByteStream = new ByteArrayOutputStream();
            XMLPrintStream anXmlStream = new XMLPrintStream(aByteStream);
            theImageSet.writeXML(anXmlStream);
            return aByteStream.toString();
        } else {
            throw new Exception("Invalid image set");
        }
    }

    /**
     * Returns null if parsing fails with a SAX, IO or parser configuration error, after logging
     * it. Other exceptions propagate to the caller.
     */
    public static ThreeDKeyImageAttributeSet getThreeDKeyImageAttributeSet(String theXML, Study thePrimaryStudy) {
        ThreeDKeyImageAttributeSet set = null;
        try {
            set = new ThreeDKeyImageAttributeSet();
            set.readXML(theXML, thePrimaryStudy);
        } catch (SAXException theException) {
            set = null;
            itsLogger.error("Error occured while parsing the 3D keyimage attribute set", theException);
        } catch (IOException theException) {
            set = null;
            itsLogger.error("Error occured while parsing the 3D keyimage attribute set", theException);
        } catch (ParserConfigurationException theException) {
            set = null;
            itsLogger.error("Error occured while parsing the 3D keyimage attribute set", theException);
        }
        return set;
    }

    /**
     * Read the Key Image information.
     *
     * @param theXML 
     *              XML for the Keyimage information
     * @param thePrimaryStudy  
     *              The primary study instance on which this keyimage is made.
     * @throws SAXException                 
     * @throws IOException   
     * @throws ParserConfigurationException 
     */
    private void readXML(String theXML, Study thePrimaryStudy) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
        aFactory.setValidating(false);
        aFactory.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities are resolved.
        aFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        aFactory.setExpandEntityReferences(false);
        DocumentBuilder aBuilder = aFactory.newDocumentBuilder();

        ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(theXML.getBytes("UTF-8"));
        InputSource source = new InputSource(aByteArrayInputStream);
        // The parser is told to decode the byte stream as UTF-8.
        source.setEncoding("UTF-8");
        Document aDocument = aBuilder.parse(source);

        aByteArrayInputStream.close();
        // Takes the first ThreeDAttributeSet element anywhere in the document.
        Node a3dAttributeSetNode = aDocument.getElementsByTagName(XMLTAG_THREEDATTRIBUTESET).item(0);

        itsKeyImageVersion = XMLUtility.getString(a3dAttributeSetNode, XMLTAG_KEY_IMAGE_VERSION);
        itsLogger.info("Current key image version is " + CURRENTVERSION + ". Version of the retrived key image " + itsKeyImageVersion);
        // A version mismatch is only logged. Missing newer elements are defaulted below.
        if (!CURRENTVERSION.equalsIgnoreCase(itsKeyImageVersion)) {
            itsLogger.info("3D Key Image version mismatch occured. " + "CurrentVersion is " + CURRENTVERSION + " Version of the retrived key image " + itsKeyImageVersion
                            + ".  Backwards compatibility in place so all is well.");
        }

        Node findSingleChildElement = XMLUtility.findSingleChildElement(a3dAttributeSetNode, XMLTAG_VIEWTYPE);
        itsOrientation = Render3dUtils.get3dOrientationFromEnumString(XMLUtility.getTagText(findSingleChildElement));

        Node isMprNode = XMLUtility.findSingleChildElement(a3dAttributeSetNode, XMLTAG_ISMPR);
        // Documents written without the IsMpr element are read as non-MPR.
        if (isMprNode == null) {
            itsLogger.info("No 'IsMpr' node found.  Assuming IsMpr=false for backwards compatibility.");
            itsIsMpr = false;
        } else {
            itsIsMpr = Boolean.parseBoolean(XMLUtility.getTagText(isMprNode));
        }

        isGroupKeyImage = XMLUtility.getBoolean(a3dAttributeSetNode, XMLTAG_ISGROUPKEYIMAGE);

        /**
         * From the Given XML read the other Sop instance UIDs specified.
         */
        itsRelatedKeyImageSOPInstanceUID.clear();
        // When no UID elements are present, the related list stays empty.
        Node[] sopInstanceUID = XMLUtility.findMultipleChildElement(a3dAttributeSetNode, XMLTAG_SOPINSTANCEUID);
        if (sopInstanceUID != null) {
            for (int i = 0; i < sopInstanceUID.length; i++) {
                itsRelatedKeyImageSOPInstanceUID.add(XMLUtility.getTagText(sopInstanceUID[i]));
            }
        }
        // Window elements are tried in the order MPR, 3D, fusion, and the first match wins. If
        // none is found, the render parameter node stays null.
        Node aSourceWindowNode = XMLUtility.findSingleChildElement(a3dAttributeSetNode, SeriesMPRWindow.class.getName());
        if (aSourceWindowNode == null) { // Non-MPR key image
            aSourceWindowNode = XMLUtility.findSingleChildElement(a3dAttributeSetNode, Series3DWindow.class.getName());
            if (aSourceWindowNode == null) {
                aSourceWindowNode = XMLUtility.findSingleChildElement(a3dAttributeSetNode, SeriesMprFusionWindow.class.getName());
            }
        }

        itsRenderParametersNode = aSourceWindowNode;
        Node anImageSet = XMLUtility.findSingleChildElement(a3dAttributeSetNode, XMLTAG_IMAGESET);
        // The ImageSet subtree is reserialized and parsed against the primary study. If parsing
        // fails, the set is still marked valid for 3D.
        String anImageSetXml = serialize(anImageSet);
        itsImageSet = new ImageSet(thePrimaryStudy);
        try {
            itsImageSet.parse("ImageSet", new ByteArrayInputStream(anImageSetXml.getBytes()));
        } catch (Exception anException) {
            anException.printStackTrace();
        }
        itsImageSet.setValidFor3d(true);

        // The overlay set is optional and stays null when the element is absent.
        Node anOverlayImageSet = XMLUtility.findSingleChildElement(a3dAttributeSetNode, XMLTAG_OVERLAYIMAGESET);
        if (anOverlayImageSet != null) {
            String anOverlayImageSetXml = serialize(anOverlayImageSet);
            itsOverlayImageSet = new ImageSet(thePrimaryStudy);
            try {
                itsOverlayImageSet.parse("OverlayImageSet", new ByteArrayInputStream(anOverlayImageSetXml.getBytes()));
            } catch (Exception anException) {
                anException.printStackTrace();
            }
            itsOverlayImageSet.setValidFor3d(true);
        }
    }

    /**
     * This method is used to read the specified node as xml String.
     *
     * @param
     *      theNode                 the node which has to be converted to XML String
     * @return String           the XML String which represents the specified Node.
     * @throws IOException
     *
     */
    public String serialize(Node theNode) throws IOException {
        OutputFormat format = new OutputFormat();
        StringWriter result = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(result, format);
        // Node types other than document, element and fragment produce an empty string. A null
        // node throws.
        switch (theNode.getNodeType()) {
            case Node.DOCUMENT_NODE:
                serializer.serialize((Document) theNode);
                break;
            case Node.ELEMENT_NODE:
                serializer.serialize((Element) theNode);
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                serializer.serialize((DocumentFragment) theNode);
                break;
            default:
                break;
        }
        return result.toString();
    }

    /**
     * Get the baseline 3D orientation for this instance
     * @return 3D orientation
     */
    public RenderControl.Orientation3D getBaseOrientation() {
        return itsOrientation;
    }

    /**
     * Get an MPR flag for this instance
     */
    public boolean getIsMpr() {
        return itsIsMpr;
    }

    /**
     * Get the node which contains the render parameters for this 3d keyimage window
     * @return node containing the render parameters for this keyimage
     */
    public Node getRenderParamNode() {
        return itsRenderParametersNode;
    }

    public ReadOnlyImageSet getImageSet() {
        return itsImageSet;
    }

    /**
     * @return Returns the overlay image set for this key image. This can be null if there is no overlay image set 
     * for this key image.
     */
    public ReadOnlyImageSet getOverlayImageSet() {
        return itsOverlayImageSet;
    }

    /**
     * Check for MPR group keyimage
     */
    public boolean isGroupKeyImage() {
        return isGroupKeyImage;
    }

    /**
     * @return the related images SOP Instance UID.
     */
    public String[] getRelatedImagesSOPUID() {
        // Returns a new array, so changes to it do not affect the stored list.
        String[] sopUIDList = new String[itsRelatedKeyImageSOPInstanceUID.size()];
        return itsRelatedKeyImageSOPInstanceUID.toArray(sopUIDList);
    }
    
    /**
     * If you have reason to believe that the presentation cannot be used any more, you can call this method.
     */
    public synchronized void dispose() {
        // Releases both image sets. After this call the source and the related-UID list are
        // cleared.
        if (itsImageSet != null) {
            itsImageSet.dispose();
        }
        if (itsOverlayImageSet != null) {
            itsOverlayImageSet.dispose();
        }
        itsSource = null;
        itsRelatedKeyImageSOPInstanceUID = null;
    }

}
