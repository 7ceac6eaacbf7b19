/*
 * Stand-in for the PACS server, which can't be had here: the XML integration servlet
 * (servlet/com.torvodor.servlet.integration.XMLIntegrations). action=write answers the files of
 * an event for the user's applications (those of its XML integration, StandInViewerXmlIntegration,
 * that generate files on the event): each an Application element with a Processor named by the
 * application's output path, holding the context published (the request's parameters) as its
 * output translation template (a stylesheet of xmlIntegration/) turns it; what is published is
 * kept while the server runs. action=read translates the content of a status file that an
 * application dropped with its input translation template. The server (StandInPacsServer)
 * dispatches the servlet's path here.
 */
package stubs.pacs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInXmlIntegration {

    public static final String PATH = "/servlet/com.torvodor.servlet.integration.XMLIntegrations";

    private static final Logger itsLogger = Logger.getLogger(StandInXmlIntegration.class);
    private static final List<String> REQUEST_PARAMETERS = Arrays.asList("userId", "eventType", "action", "applicationName");

    /** The contexts published, as written for their applications. */
    private static final List<String> itsPublished = Collections.synchronizedList(new ArrayList<String>());

    public static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        try {
            Document anAnswer = "read".equals(theRequest.getParameter("action")) ? read(theRequest) : write(theRequest);
            theResponse.setContentType("application/xml; charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(anAnswer), new StreamResult(theResponse.getOutputStream()));
        } catch (IOException anException) {
            throw anException;
        } catch (Exception anException) {
            itsLogger.warn("XML integration request refused", anException);
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, anException.getMessage());
        }
    }

    private static Document write(HttpServletRequest theRequest) throws Exception {
        String aUser = theRequest.getParameter("userId");
        String anEvent = theRequest.getParameter("eventType");
        Document anAnswer = newDocument();
        Element anApplications = (Element) anAnswer.appendChild(anAnswer.createElement("Applications"));
        Element aConfiguration = StandInViewerXmlIntegration.configuration(aUser);
        if (aConfiguration == null || anEvent == null) {
            return anAnswer;
        }
        Document aContext = newDocument();
        Element aContextElement = (Element) aContext.appendChild(aContext.createElement("ViewerContext"));
        aContextElement.setAttribute("event", anEvent);
        aContextElement.setAttribute("userId", aUser);
        for (String aName : Collections.list(theRequest.getParameterNames())) {
            if (!REQUEST_PARAMETERS.contains(aName)) {
                aContextElement.appendChild(aContext.createElement(aName)).setTextContent(theRequest.getParameter(aName));
            }
        }
        for (Element anApplication : children(aConfiguration, "Application")) {
            if (!"true".equalsIgnoreCase(text(anApplication, "outboundXMLEnabled")) || !events(anApplication).contains(anEvent)) {
                continue;
            }
            String aTemplate = text(anApplication, "outputTranslationTemplate");
            Element anElement = (Element) anApplications.appendChild(anAnswer.createElement("Application"));
            anElement.setAttribute("name", text(anApplication, "applicationName"));
            Element aProcessor = (Element) anElement.appendChild(anAnswer.createElement("Processor"));
            aProcessor.setAttribute("name", text(anApplication, "outputPathname"));
            if (aTemplate != null) {
                aProcessor.setAttribute("xslt", aTemplate);
            }
            Node aContent = translate(new DOMSource(aContext), aTemplate);
            aProcessor.appendChild(anAnswer.importNode(aContent, true));
            itsPublished.add(aUser + " " + anEvent + " " + text(anApplication, "applicationName") + ": " + aContent.getTextContent());
            itsLogger.info("Published " + anEvent + " of " + aUser + " for " + text(anApplication, "applicationName"));
        }
        return anAnswer;
    }

    private static Document read(HttpServletRequest theRequest) throws Exception {
        String aContent = theRequest.getParameter("content");
        Document aStatus = newDocument();
        aStatus.appendChild(aStatus.importNode(translate(new StreamSource(new StringReader(aContent == null ? "" : aContent)),
                theRequest.getParameter("inputTranslationTemplate")), true));
        return aStatus;
    }

    /** The document element of theSource as the stylesheet theTemplate of the data files turns it, or as it is without one. */
    private static Element translate(Source theSource, String theTemplate) throws Exception {
        byte[] aStyleSheet = theTemplate == null ? null : StandInData.readFile(StandInViewerXmlIntegration.FOLDER + theTemplate);
        TransformerFactory aFactory = TransformerFactory.newInstance();
        Transformer aTransformer = aStyleSheet == null ? aFactory.newTransformer() : aFactory.newTransformer(new StreamSource(new ByteArrayInputStream(aStyleSheet)));
        DOMResult aResult = new DOMResult();
        aTransformer.transform(theSource, aResult);
        return ((Document) aResult.getNode()).getDocumentElement();
    }

    private static List<String> events(Element theApplication) {
        List<String> anEvents = new ArrayList<String>();
        for (Element anEvent : children(theApplication, "outputGenerateOnEvents")) {
            anEvents.addAll(Arrays.asList(anEvent.getTextContent().trim().split("\\s*,\\s*")));
        }
        return anEvents;
    }

    private static List<Element> children(Element theParent, String theName) {
        List<Element> aChildren = new ArrayList<Element>();
        for (Node aNode = theParent.getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
            if (aNode instanceof Element && theName.equals(aNode.getNodeName())) {
                aChildren.add((Element) aNode);
            }
        }
        return aChildren;
    }

    private static String text(Element theParent, String theName) {
        List<Element> aChildren = children(theParent, theName);
        return aChildren.isEmpty() ? null : aChildren.get(0).getTextContent().trim();
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
