/*
 * Turns SAX events from a patient query result document into PatientInfo objects with their
 * studies and the items nested in them. Each element becomes a SAXContext holding its local name,
 * its attributes and its trimmed text, and is passed to a GenericSAXContextHandler on start and on
 * end. That handler is built with the element-name-to-class map and with this class as its
 * listener. Objects reported through objectInstantiated go onto an object stack. When each one
 * finishes through objectCreated, it is popped and attached to the object below it; finished
 * patients go into the result list. reset must run between parses, because the result list is
 * otherwise kept.
 */
package com.torvodor.study.query.patient;

import com.torvodor.viewer.customtag.CustomTags;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PatientInfoQueryResultContentHandler extends DefaultHandler
    implements IObjectListener
{
    /**
     * Holds the SAXContext of each open element, innermost on top; endElement checks each closing
     * tag's name against the top entry.
     */
    private final Stack itsElementStack = new Stack("Element stack"); //$NON-NLS-1$
    /**
     * Holds objects that have been instantiated but not yet finished, innermost on top, so the top
     * entry is always the one the next finished child belongs to.
     */
    private final Stack itsObjectStack = new Stack("Object stack"); //$NON-NLS-1$
    /**
     * Collects text since the last start or end tag; see endElement for how clearing it at both
     * points decides which text an element keeps.
     */
    private final StringBuffer itsStringBuffer = new StringBuffer();
    /**
     * itsMap is static, so the static block has already filled it when this instance field is
     * initialized, even though it is declared further down.
     */
    private final GenericSAXContextHandler itsGenericSAXContextHandler = new GenericSAXContextHandler(
            itsMap,
                false, this);
    private static final Map<String,Class> itsMap = new HashMap<String, Class>(32);
    private final ArrayList<PatientInfo> itsPatientInfo = new ArrayList<PatientInfo>(2);
    private Locator itsLocator;

    static
    {
        itsMap.put("TorvodorPatient", PatientInfo.class); //$NON-NLS-1$
        itsMap.put("TorvodorSeries", TorvodorSeries.class); //$NON-NLS-1$
        itsMap.put("TorvodorStudy", TorvodorStudy.class); //$NON-NLS-1$
        itsMap.put("StudyStatus", StudyStatus.class); //$NON-NLS-1$
        itsMap.put("VoiceClip", VoiceClip.class); //$NON-NLS-1$
        itsMap.put("TeachingTag", TeachingTag.class); //$NON-NLS-1$
        // StudyQuery maps to the Ignorable class rather than to a model class, and
        // objectInstantiated has no branch for that class, so nothing for this element is pushed
        // on the object stack.
        itsMap.put("StudyQuery", GenericSAXContextHandler.Ignorable.class); //$NON-NLS-1$
        itsMap.put("CustomTags", CustomTags.class); //$NON-NLS-1$
        itsMap.put("ConsolidatedPatientInfo", ConsolidatedPatientInfo.class);
        
    }

    /**
     * Gets the PatientInfo generated from this
     * content handler.
     * <p>
     * Note: A reset will be required in order to
     * re-use the content handler.
     */
    public ArrayList<PatientInfo> getPatientInfo()
        {
            // Returns the handler's own list rather than a copy, so a later reset clears the list
            // a caller got earlier.
            return itsPatientInfo;
        }

    @Override
    public void startDocument() throws SAXException
        {
            if (itsPatientInfo == null)
                {
                    error(new SAXParseException("No PatientInfo supplied to parse into", itsLocator));
                }

            // Notify GSCH we are starting
            itsGenericSAXContextHandler.startDocument();
        }

    @Override
    public void endDocument() throws SAXException
        {
            // Notify GSCH we are ending
            itsGenericSAXContextHandler.endDocument();
        }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            // Keyed by localName, which is also the name endElement compares the closing tag
            // against.
            SAXContext ctx = new SAXContext(localName);
            // Put our values
            int attributeCount = attributes.getLength();
            for (int i = 0; i < attributeCount; i++)
                {
                    String name = attributes.getLocalName(i);
                    String value = attributes.getValue(i);
                    NameValuePair nvp = new NameValuePair(name, value);
                    ctx.addAttribute(nvp);
                }
            // The buffer is cleared after the context is pushed, so any text that appeared before
            // this child element is dropped from the parent's value.
            itsGenericSAXContextHandler.handleStartSAXContext(ctx);
            itsElementStack.push(ctx);
            itsStringBuffer.setLength(0);
        }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            itsStringBuffer.append(ch, start, length);
        }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            Object aStackTop = itsElementStack.peek();

            if (!(aStackTop instanceof SAXContext))
                {
                    throw new SAXException(
                            "Unxepected context on stack: " + aStackTop);
                }

            SAXContext ctx = (SAXContext) aStackTop;

            // A closing tag whose local name differs from the innermost open context stops the
            // parse with a SAXException.
            if (ctx.getName().equals(localName))
                {
                    // Text such as "  42 " becomes "42"; whitespace-only text trims to empty, and
                    // the context's value is then left unset.
                    String value = itsStringBuffer.toString();
                    if (value != null)
                        {
                        	// get the value inside the element and strip
                        	// off leading or trailing whitespace.
                            value = value.trim();
                        }
                    if (value.length() > 0)
                        {
                    	    // If there is still value inside the element
                    	    // then set that value accordingly to the context.
                            ctx.setValue(value);
                        }

                    // Pull the context off the stack
                    ctx = (SAXContext) itsElementStack.pop();

                    // Notify GSCH
                    itsGenericSAXContextHandler.handleEndSAXContext(ctx);
                    // Cleared so that a parent keeps only the text after its last child. For
                    // <a>x<b>y</b>z</a>, b gets "y" and a gets "z", because "x" was cleared when b
                    // started.
                    itsStringBuffer.setLength(0);
                }
            else
                {
                    /*
                     * All elements should be wrapped in contexts
                     */
                    throw new SAXException("Missmatched element");
                }

        }

    @Override
    public void setDocumentLocator(Locator theLocator)
        {
            // Kept so that SAXParseExceptions raised here can report a position in the document.
            itsLocator = theLocator;
        }

    /**
     * Warnings are ignored and parsing continues.
     */
    @Override
    public void warning(SAXParseException theException) throws SAXException
        {
        }

    /**
     * Rethrows instead of ignoring, as DefaultHandler would, so any recoverable parse error ends
     * the parse.
     */
    @Override
    public void error(SAXParseException theException) throws SAXException
        {
            // XML not valid, notify upper layers that an
            // error occured
            throw theException;
        }

    @Override
    public void fatalError(SAXParseException theException) throws SAXException
        {
            // XML totally invalid inform upper layers
            throw theException;
        }

    /**
     * Resets this content handler so it can be reused.
     */
    public void reset()
        {
            // Clears the same list that getPatientInfo returned earlier and forgets the locator.
            itsPatientInfo.clear();
            itsLocator = null;
        }

    public void startingEvents(EventObject theEvent)
        {
            // Don't care
        }

    public void objectInstantiated(ObjectEvent theEvent)
        {
            // Pushes objects of each of the eight listed classes; objects of any other class, such
            // as Ignorable, are not pushed, so later dispatch never sees them.
            Class aClass = theEvent.getObject().getClass();

            if (aClass == TorvodorSeries.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == TorvodorStudy.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == StudyStatus.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == PatientInfo.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == VoiceClip.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == TeachingTag.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == CustomTags.class)
                {
                    itsObjectStack.push(theEvent.getObject());
                }
            else if (aClass == ConsolidatedPatientInfo.class)
            {
                itsObjectStack.push(theEvent.getObject());
            }
        }

    /**
     * Dispatch goes on the type at the top of the stack, not on the event's object. For example,
     * when an TorvodorSeries finishes it is still on top, so handleTorvodorSeries pops it.
     * handleTorvodorStudy then sees the enclosing study on top and adds the series to it.
     */
    public void objectCreated(ObjectEvent theEvent)
        {
            // For example, when a VoiceClip finishes it is on top, so handleVoiceClip pops it and
            // handleTorvodorStudy adds it to the study now on top.
            Object anObject = itsObjectStack.peek();
            if (anObject != null)
                {
                    Class aClass = anObject.getClass();

                    if (aClass == TorvodorSeries.class)
                        {
                            handleTorvodorSeries(theEvent.getObject());
                        }
                    else if (aClass == TorvodorStudy.class)
                        {
                            handleTorvodorStudy(theEvent.getObject());
                        }
                    else if (aClass == StudyStatus.class)
                        {
                            handleStudyStatus(theEvent.getObject());
                        }
                    else if (aClass == PatientInfo.class)
                        {
                            handlePatientInfo(theEvent.getObject());
                        }
                    else if (aClass == VoiceClip.class)
                        {
                            handleVoiceClip(theEvent.getObject());
                        }
                    else if (aClass == TeachingTag.class)
                        {
                            handleTeachingTags(theEvent.getObject());
                        }
                    else if (aClass == CustomTags.class)
                        {
                            handleCustomTags(theEvent.getObject());
                        }
                    else if (aClass == ConsolidatedPatientInfo.class)
                    {
                        handleConsolidatedPatientInfo(theEvent.getObject());
                    }
                }
        }

    public void stoppingEvents(EventObject theEvent)
        {
            // Don't care
        }

    private void handleTorvodorSeries(Object o)
        {
            // Only the finished series itself is popped; it goes to handleTorvodorStudy, which
            // adds it to the study that is then on top. Any other finished object arriving while a
            // series is on top is ignored.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == TorvodorSeries.class)
                {
                    obj = itsObjectStack.pop();
                    handleTorvodorStudy(obj);
                }
        }

    private void handleStudyStatus(Object o)
        {
            // Works like handleTorvodorSeries: the finished status is popped and attached to the
            // enclosing study.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == StudyStatus.class)
                {
                    obj = itsObjectStack.pop();
                    handleTorvodorStudy(obj);
                }
        }

    private void handleTorvodorStudy(Object o)
        {
            // Reached either from objectCreated with a study on top, or from a child handler after
            // the child was popped. A child is cast onto the top entry, so it must sit directly
            // inside a study. For a stack of patient, study and series, the series is added to the
            // study, the study to the patient, and the patient goes to the results.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == TorvodorSeries.class)
                {
                    ((TorvodorStudy) obj).addTorvodorSeries((TorvodorSeries) o);
                }
            else if (o.getClass() == TorvodorStudy.class)
                {
                    // When the study itself finishes, it is popped and handlePatientInfo adds it
                    // to the patient now on top.
                    obj = itsObjectStack.pop();
                    handlePatientInfo(obj);
                }
            // A TorvodorSeries or TorvodorStudy matches none of the branches below, so each object
            // reaches at most one branch across both chains.
            if (o.getClass() == StudyStatus.class)
                {
                    ((TorvodorStudy) obj).addStudyStatus((StudyStatus) o);
                }
            else if (o.getClass() == VoiceClip.class)
                {
                    ((TorvodorStudy) obj).addVoiceClip((VoiceClip) o);
                }
            else if (o.getClass() == TeachingTag.class)
                {
                    ((TorvodorStudy) obj).addTeachingTags((TeachingTag) o);
                }
            else if (o.getClass() == CustomTags.class)
                {
                    ((TorvodorStudy) obj).setCustomTags((CustomTags) o);
                }
        }

    private void handlePatientInfo(Object o)
        {
            // For a study or consolidated info, the top entry must be a PatientInfo, because it is
            // cast to one.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == TorvodorStudy.class)
                {
                    ((PatientInfo) obj).addTorvodorStudy((TorvodorStudy) o);
                }
            else if (o.getClass() == PatientInfo.class)
                {
                    // A finished patient is popped into the results, so the list follows the order
                    // in which patients close in the document.
                    itsPatientInfo.add((PatientInfo) itsObjectStack.pop());
                }
            else if (o.getClass() == ConsolidatedPatientInfo.class)
            {
                ((PatientInfo) obj).setConsolidatedPatientInfo((ConsolidatedPatientInfo) o);
            }
        }

    private void handleVoiceClip(Object o)
        {
            // Like the other child handlers: the finished voice clip is popped and attached to the
            // enclosing study.
            Object obj = itsObjectStack.peek();
            if ((o.getClass() == VoiceClip.class))
                {
                    obj = itsObjectStack.pop();
                    handleTorvodorStudy(obj);
                }
        }

    private void handleTeachingTags(Object o)
        {
            // The finished teaching tag is popped and added to the enclosing study.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == TeachingTag.class)
                {
                    obj = itsObjectStack.pop();
                    handleTorvodorStudy(obj);
                }
        }

    private void handleCustomTags(Object o)
        {
            // The finished custom tags object is popped and set on the enclosing study.
            Object obj = itsObjectStack.peek();
            if (o.getClass() == CustomTags.class)
                {
                    obj = itsObjectStack.pop();
                    handleTorvodorStudy(obj);
                }
        }

    private void handleConsolidatedPatientInfo(Object o)
    {
        // The finished consolidated info is popped, and handlePatientInfo sets it on the patient
        // now on top.
        Object obj = itsObjectStack.peek();
        if (o.getClass() == ConsolidatedPatientInfo.class)
        {
            obj = itsObjectStack.pop();
            handlePatientInfo(obj);
        }
    }

}
