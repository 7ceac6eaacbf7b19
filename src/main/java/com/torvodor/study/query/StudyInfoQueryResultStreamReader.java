package com.torvodor.study.query;

import com.torvodor.study.model.StudyInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class to parse StudyInfo XML query responses using a SAX XMLReader. This
 * class is not thread safe.
 *
 * An example usage is as follows:
 * <pre>
 *  StudyInfoQueryResultStreamReader aReader =
 *      new StudyInfoQueryResultStreamReader();
 *  InputStream anInputStream = new BufferedInputStream(
 *      new FileInputStream(aFile));
 *  StudyInfo aStudyInfo = aReader.read(anInputStream);
 * </pre>
 *
 */
public class StudyInfoQueryResultStreamReader
{

  /**
   * Constructs (and initializes, if possible) a reusable StudyInfo query
   * result stream reader.
   * @throws SAXException
   */
  public StudyInfoQueryResultStreamReader()
      throws SAXException
  {
    // The reader is usable only after init succeeds, because read relies on both fields it sets.
    init();
  }

  /**
   * Essential read signature which parses the supplied InputSource into a
   * StudyInfo object.
   * @param theInputSource Input to parse
   * @return StudyInfo object populated as a result of the parse
   * @throws SAXParseException
   */
  StudyInfo read(InputSource theInputSource)
      throws SAXParseException
  {
    StudyInfo aResult = null;
    try
    {
      // A new StudyInfo is created per call. The handler keeps it only until the next
      // setStudyInfo.
      aResult = new StudyInfo();
      itsResultHandler.setStudyInfo(aResult);
      try
      {
        itsXMLReader.parse(theInputSource);
        return aResult;
      }
      catch(Exception anException)
      {
        // Parser and validation errors pass through unchanged. Anything else, such as an
        // IOException, is wrapped without a locator.
        if (anException instanceof SAXParseException)
          throw (SAXParseException)anException;
        throw new SAXParseException("Exception while parsing StudyInfo from XML",
            null, anException);
      }
    }
    catch(SAXParseException anException)
    {
      // On failure the partly filled StudyInfo is freed, so a caller never receives one.
      if (aResult != null)
      {
        aResult.freeInstance();
        aResult = null;
      }
      throw anException;
    }
    catch(Exception anException)
    {
      if (aResult != null)
      {
        aResult.freeInstance();
        aResult = null;
      }
      throw new SAXParseException("Exception while creating StudyInfo from " +
          "XML", null, anException);
    }
  }

  /**
   * Read the supplied stream and return a StudyInfo object.
   *
   * @param theStream InputStream to parse
   * @return StudyInfo object from the XML stream
   * @throws SAXParseException
   */
  StudyInfo read(InputStream theStream)
      throws SAXParseException
  {
    // An already buffered stream is not wrapped a second time.
    if (theStream instanceof BufferedInputStream)
      return read(new InputSource(theStream));
    else
      return read(new InputSource(new BufferedInputStream(theStream)));
  }

  /**
   * Initialization method for other constructors. Must be called before
   * any attempt to parse is made.
   * @throws SAXException
   */
  private final void init()
      throws SAXException
  {
    try
    {
      itsResultHandler = new StudyInfoQueryResultContentHandler();
      itsXMLReader = XMLReaderFactory.createXMLReader();
      itsXMLReader.setContentHandler(itsResultHandler);
      // The handler is also the error handler, so recoverable parser errors abort the parse
      // instead of being skipped.
      itsXMLReader.setErrorHandler(itsResultHandler);
      try
      {
        // Each feature is optional. An unsupported one is skipped so construction still succeeds
        // with any SAX parser.
        itsXMLReader.
            setFeature("http://xml.org/sax/features/validation", false);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
      try
      {
        // With namespaces on and prefixes off, local names are reported and xmlns attributes are
        // hidden. The handler still falls back to raw names when local names are empty.
        itsXMLReader.
            setFeature("http://xml.org/sax/features/namespaces", true);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
      try
      {
        itsXMLReader.
            setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
      try
      {
        itsXMLReader.
            setFeature("http://apache.org/xml/features/validation/schema", false);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
      // Do not resolve external entities in query results
      try
      {
        itsXMLReader.
            setFeature("http://xml.org/sax/features/external-general-entities", false);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
      try
      {
        itsXMLReader.
            setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch(SAXException anException)
      {
        /* Ignore if not supported by underlying XML support */
      }
    }
    catch(SAXException anException)
    {
      throw anException;
    }
    catch(Exception anException)
    {
      throw new SAXException("Error during StudyInfoQueryResultStreamReader "
          + "construction. See wrapped Exception for details.", anException);
    }
  }

  private StudyInfoQueryResultContentHandler itsResultHandler = null;
  private XMLReader itsXMLReader = null;
}
