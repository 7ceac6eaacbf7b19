package com.torvodor.dicom;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.synth.ui.common.AllElements;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.TreeWalkerImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.InputSource;

/**
 * PDELogExtractor is responsible for extracting the PDE logs from the PDE
 * server.
 * 
 */
public class PDELogExtractor {

    /**
     * itsLogger.
     */
    private static final Logger itsLogger = Logger.getLogger(PDELogExtractor.class);

    /**
     * this method returns the latest attribute modifications for the specified
     * study for all the instances separated by instance.
     * 
     * @param studyInstanceUID
     *            Study instance UID for which you want to query the server.
     * @param serverURL
     *            URL of the server on which to query.
     * 
     * @return Returns a map of modifications for each instance.
     * @throws Exception
     *             if there is an error in queryign the PDE
     */
    public HashMap<String, LinkedList<DICOMAttributeModification>> getLatestAttributeModifications(String studyInstanceUID,
                                                                                                   String serverURL) throws Exception {
        // get the xml document containing the PDE made modifications
        PDEServiceClient aSeviceClient = WebServiceClientCache.getInstance().getPDEServiceClient(serverURL);
        String modificationsXML;
        try {
            // If the server call fails, this method returns null rather than an empty map, so
            // callers must check for null. Parse errors further down are not caught here and reach
            // the caller as exceptions.
            modificationsXML = aSeviceClient.getLatestAttributeModifications(studyInstanceUID);
        } catch (Exception e) {
            itsLogger.error("Could not retrieve attribute modification XML from the server", e);
            // if this fails, return before it crashes
            return null;
        }

        // Parse the xml
        InputSource anInputSource = new InputSource(new StringReader(modificationsXML));
        DOMParser aParser = new DOMParser();
        // do not resolve external entities or DTDs
        aParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        aParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // With validation off, a DOCTYPE would still make Xerces fetch the external DTD unless
        // this feature is false, so the parse reads only the string passed in.
        aParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        aParser.parse(anInputSource);
        // The cast holds because the Xerces DOMParser builds a DocumentImpl. Its createTreeWalker
        // returns the TreeWalkerImpl used below.
        DocumentImpl aXMLDoc = (DocumentImpl) aParser.getDocument();

        // get the last child, which is the root
        Node aRoot = aXMLDoc.getLastChild();

        // Walk the tree and collect the attribute modifications
        AllElements anElements = new AllElements();
        // using org.apache.xerces TreeWalker here rather than org.w3c because
        // the org.w3c.dom does NOT have setCurrentNode(Node n)
        TreeWalkerImpl aTreeWalker = (TreeWalkerImpl) aXMLDoc.createTreeWalker(aRoot,
                NodeFilter.SHOW_ELEMENT,
                anElements,
                true);
        // Keyed by instance UID. Each list keeps the changes in document order, and instances with
        // no valid change get no entry.
        HashMap<String, LinkedList<DICOMAttributeModification>> modificationsMap = new HashMap<String, LinkedList<DICOMAttributeModification>>();
        // The walker starts on the root, so the root element itself is also checked for a change.
        extractModificationFromElement(aTreeWalker, modificationsMap);
        return modificationsMap;

    }

    /**
     * This method extracts the modification from a given element.
     * 
     * @param treeWalker
     *            TreeWalker to use when ascending/descending the tree.
     * @param modificationsMap
     *            Map to store the modifications on an instance-by-instance
     *            basis.
     */
    private void extractModificationFromElement(TreeWalkerImpl treeWalker,
                                                HashMap<String, LinkedList<DICOMAttributeModification>> modificationsMap) {
        // The walker is shared by all recursive calls. Each call restores it to its own node
        // before returning, so the caller's nextSibling continues from the right place.
        Node aNode = treeWalker.getCurrentNode();
        // The element name must match exactly, including case.
        if (aNode.getNodeName().equals("PatientDemographicChange")) {
            NamedNodeMap attributes = aNode.getAttributes();
            String instanceUID = getAttributeValue(attributes.getNamedItem("itsInstanceUID"));
            String groupValue = getAttributeValue(attributes.getNamedItem("DICOMGroup"));
            String elementValue = getAttributeValue(attributes.getNamedItem("DICOMElement"));
            String newValue = getAttributeValue(attributes.getNamedItem("NewValue"));
            // If any one of the four attributes is missing, the element is skipped. An attribute
            // with an empty value is not missing: it yields "" and passes.
            if (instanceUID == null || groupValue == null || elementValue == null || newValue == null) {
                itsLogger.error("A PatientDemographicChange element was skipped because no InstanceUID was present.");
            } else {
                // The values are parsed as decimal: "16" gives 16, while a value with hex letters
                // such as "001A" throws NumberFormatException. Nothing here catches that, so it
                // ends the whole extraction.
                int group = Integer.parseInt(groupValue);
                int element = Integer.parseInt(elementValue);
                DICOMAttributeModification modification = new DICOMAttributeModification(group,
                        element,
                        1,
                        newValue);
                // The list is created on the first change for an instance, so every list in the
                // map holds at least one entry.
                LinkedList<DICOMAttributeModification> instanceModifications = modificationsMap.get(instanceUID);
                if (instanceModifications == null) {
                    instanceModifications = new LinkedList<DICOMAttributeModification>();
                    modificationsMap.put(instanceUID, instanceModifications);
                }
                instanceModifications.add(modification);
            }
        }

        // now process all of the children of the current node
        for (Node child = treeWalker.firstChild(); child != null; child = treeWalker.nextSibling()) {
            // The recursive call may move the walker deep into this child's subtree. It returns
            // with the walker back on the child, so nextSibling steps to the following sibling.
            extractModificationFromElement(treeWalker, modificationsMap);
        }
        // Puts the walker back on this node, since the loop above leaves it on the last child.
        treeWalker.setCurrentNode(aNode);
    }

    /**
     * gets the DOM value for a given attribute.
     * 
     * @param aAttrKey
     *            the attribute node, may be null.
     * @return String value of the node.
     */
    private String getAttributeValue(Node aAttrKey) {
        if (aAttrKey == null) {
            return null;
        }
        // The value is cut out of the string form name="value". For NewValue="SMITH", indexOf
        // gives 8, so the start is 10; the end is length 16 - 1 = 15, which yields "SMITH".
        String namedItem = aAttrKey.toString();
        return namedItem.substring(namedItem.indexOf("=\"") + 2, namedItem.length() - 1);
    }
}
