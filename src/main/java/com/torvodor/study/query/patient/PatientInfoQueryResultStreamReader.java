package com.torvodor.study.query.patient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Builds one XMLReader and one content handler and reuses both for every read. Each read resets
 * the shared handler, so one instance cannot parse two sources at once.
 */
public class PatientInfoQueryResultStreamReader
{
    public PatientInfoQueryResultStreamReader() throws SAXException
        {
            super();
            init();
        }

    /**
     * Reads PatientInfo from the specified source.
     * 
     * @param theInputSource <code>InputSource</code> to parse &
     *            create new PatientInfo from
     * @throws SAXException on any problems reading PatientInfos from XML.
     */
    ArrayList<PatientInfo> read(InputSource theInputSource) throws SAXException
        {
            try
                {
                    try
                        {
                            // The reset comes before parsing so results from the previous read do
                            // not pile up.
                            itsResultHandler.reset();
                            itsXMLReader.parse(theInputSource);
                        }
                    catch (Exception anException)
                        {
                            // SAXException passes through unchanged and anything else is wrapped.
                            // The outer catches then turn every non-parse SAXException into a
                            // SAXParseException with no locator. Callers therefore always receive
                            // a SAXParseException.
                            if (anException instanceof SAXException)
                                {
                                    throw (SAXException) anException;
                                }
                            else
                                {
                                    throw new SAXException(
                                            "Exception while parsing PatientInfo from XML", anException);
                                }
                        }
                }
            catch (SAXParseException anException)
                {
                    throw anException;
                }
            catch (Exception anException)
                {
                    throw new SAXParseException(
                            "Exception while creating PatientInfo from XML",
                            null, anException);
                }

            // Returns the handler's live list, which the next read clears.
            return itsResultHandler.getPatientInfo();
        }

    /**
     * Reads PatientInfo from the specified stream. The stream will be wrapped in a
     * {@link BufferedInputStream}if it is not already buffered.
     * 
     * @param theStream <code>InputStream</code> containing XML representing
     *            a collection of studies
     * @throws SAXException on any problems reading PatientInfos from XML
     */
    ArrayList read(InputStream theStream) throws SAXException
        {
            // An already buffered stream is not wrapped again.
            if (theStream instanceof BufferedInputStream)
                {
                    return read(new InputSource(theStream));
                }
            else
                {
                    return read(new InputSource(new BufferedInputStream(theStream)));
                }
        }

    /**
     * Initializes the instance.
     * 
     * @throws SAXException If any error is encountered during initialization
     */
    private final void init() throws SAXException
        {
            try
                {
                    itsResultHandler = new PatientInfoQueryResultContentHandler();
                    // XMLReaderFactory chooses the parser implementation. The features below are
                    // set one at a time on whatever it returns.
                    itsXMLReader = XMLReaderFactory.createXMLReader();
                    itsXMLReader.setContentHandler(itsResultHandler);
                    itsXMLReader.setErrorHandler(itsResultHandler);

                    /*
                     * Set Features/Properties on the SAX2 parser
                     */
                    try
                        {
                            // Each feature has its own try, so an unrecognized or unsupported one
                            // does not stop the rest. A rejected feature keeps the parser's
                            // default.
                            itsXMLReader.setFeature("http://xml.org/sax/features/validation", false);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support validation, ignore
                             */
                        }

                    try
                        {
                            // Namespace processing must be on, because the handler matches
                            // elements by localName.
                            itsXMLReader.setFeature("http://xml.org/sax/features/namespaces", true);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support namespaces, ignore
                             */
                        }

                    try
                        {
                            // With prefixes off, xmlns declarations are not reported as attributes
                            // and so never reach SAXContext.
                            itsXMLReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support namespace prefixes, ignore
                             */
                        }

                    try
                        {
                            itsXMLReader.setFeature("http://apache.org/xml/features/validation/schema", false);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support feature, ignore
                             */
                        }

                    /*
                     * Do not resolve external entities
                     */
                    try
                        {
                            itsXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support feature, ignore
                             */
                        }

                    try
                        {
                            itsXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//$NON-NLS-1$
                        }
                    catch (SAXException anException)
                        {
                            /*
                             * Not all parsers support feature, ignore
                             */
                        }
                }
            catch (SAXException anException)
                {
                    // SAXException is rethrown as is, while any other failure is wrapped so the
                    // constructor only declares SAXException.
                    throw anException;
                }
            catch (Exception anException)
                {
                    throw new SAXException(
                            "Error during PatientInfoQueryResultStreamReader construction. See wrapped Exception for details.",
                            anException);
                }
        }

    private PatientInfoQueryResultContentHandler itsResultHandler = null;
    private XMLReader itsXMLReader = null;
}
