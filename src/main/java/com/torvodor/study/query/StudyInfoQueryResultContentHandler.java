/*
 * Walks a study query-result XML document with a byte-coded state machine and fills a StudyInfo
 * given through setStudyInfo with a Patient, a Study, its Series and their DICOM instances.
 * startElement maps each element name to a code through a static map and picks the next state from
 * the current one, and endElement steps back out; elements that are not recognised are counted by
 * depth so their whole subtree is skipped. A TorvodorResponse root instead records status flags
 * and collects MESSAGE text, which endDocument turns into an emptied StudyInfo or a thrown parse
 * error. The object is both content and error handler, and setStudyInfo must precede each parse
 * because it resets the state and starts the element trace.
 */
package com.torvodor.study.query;

import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of SAX ContentHandler to handle parsing of a results XML
 * document to StudyInfo objects. Errors are handled by throwing SAXParseExceptions.
 */
final class StudyInfoQueryResultContentHandler extends DefaultHandler
    implements ErrorHandler {
  // Parser States
  private static final byte PARSE_START = 0;
  /**
   * Parser states; PARSE_UNKNOWN means the parser is somewhere inside an element subtree that is
   * being skipped.
   */
  private static final byte PARSE_STUDY_QUERY_RESULT = 1;
  private static final byte PARSE_DEMOGRAPHIC_PATIENT = 2;
  private static final byte PARSE_DEMOGRAPHIC_STUDY = 3;
  private static final byte PARSE_DEMOGRAPHIC_SERIES = 4;
  private static final byte PARSE_DEMOGRAPHIC_IMAGE = 5;
  private static final byte PARSE_UNKNOWN = 11;
  private static final byte PARSE_DONE = 12;
  private static final byte PARSE_DOCUMENT = 13;

  private static final byte PARSE_TORVODOR_RESPONSE = 14;
  private static final byte PARSE_MESSAGE = 15;

  /**
   * Codes returned by getElementCode; several element names share one code, so both naming styles
   * in the map drive the same states.
   */
  private static final byte ELEMENT_UNKNOWN = 0;
  private static final byte ELEMENT_STUDY_QUERY_RESULT = 1;
  private static final byte ELEMENT_DEMOGRAPHIC_PATIENT = 2;
  private static final byte ELEMENT_DEMOGRAPHIC_STUDY = 3;
  private static final byte ELEMENT_DEMOGRAPHIC_SERIES = 4;
  private static final byte ELEMENT_DEMOGRAPHIC_IMAGE = 5;

  private static final byte ELEMENT_TORVODOR_RESPONSE = 6;
  private static final byte ELEMENT_MESSAGE = 7;

  private static final Logger itsLogger =
      Logger.getLogger(StudyInfoQueryResultContentHandler.class);
  
  
  /**
   * Separates the per-element lines of the trace kept in itsStudyInfoString.
   */
  private static final String itsNewLine = 
    System.getProperty("line.separator");

  StudyInfoQueryResultContentHandler() {
  }

  /**
   * {@inheritDoc}
   */
  public void startDocument() throws SAXException {
    // A second parse without setStudyInfo or reset fails here, because the previous endDocument
    // left the state at PARSE_DONE.
    if (itsCurrentState != PARSE_START) {
      error(new SAXParseException("Received start document event with "
          + "current state (" + Byte.toString(itsCurrentState)
          + ") != PARSE_START", itsLocator));
    }
    // With no target StudyInfo, the element handlers would have nowhere to store Patient, Study or
    // Series.
    if (itsStudyInfo == null) {
      error(new SAXParseException("No StudyInfo supplied to parse into",
          itsLocator));
    }
    itsCurrentState = PARSE_DOCUMENT;
  }

  /**
   * {@inheritDoc}
   */
  public void endDocument() throws SAXException {
    if (itsCurrentState != PARSE_DOCUMENT) {
      error(new SAXParseException("Received end document event with "
          + "current state (" + Byte.toString(itsCurrentState)
          + ") != PARSE_DOCUMENT", itsLocator));
    }
        
    // A normal result must contain all three required elements; for example, a document with
    // DemographicStudy and Demographic_TorvodorPatient but no study element fails on the missing
    // Demographic_TorvodorStudy.
    if (itsEmptyResultFlag == false && itsErrorResultFlag == false) {
      if (itsSawDemographicStudyElementFlag == false) {
        error(new SAXParseException("Invalid query result: Missing required"
            + " <DemographicStudy> element", itsLocator));
      }
      if (itsSawDemographic_TorvodorPatientElementFlag == false) {
        error(new SAXParseException("Invalid query result: Missing required"
            + " <Demographic_TorvodorPatient> element", itsLocator));
      }
      if (itsSawDemographic_TorvodorStudyElementFlag == false) {
        error(new SAXParseException("Invalid query result: Missing required"
            + " <Demographic_TorvodorStudy> element", itsLocator));
      }

    } else if (itsEmptyResultFlag) {
    	
    	// For a NOTFOUND response the trace is logged and the StudyInfo is emptied, so the caller
    	// receives an empty object instead of an exception.
    	if(itsStudyInfoString != null)
    	{
    		itsLogger.error(itsStudyInfoString);
    	}
    	
      itsStudyInfo.reset();
      itsLogger.error("Empty Study Results");
    } else if (itsErrorResultFlag) {
      // ERROR and ACCESS_DENIED both end the parse with an exception; only the message prefix
      // tells them apart, and a missing MESSAGE shows as "<empty message>".
      if (itsAccessDeniedFlag) {
        error(new SAXParseException("ACCESS_DENIED RESPONSE: " + (itsResponseMessage == null?"<empty message>":itsResponseMessage),
            this.itsLocator));
      } else {
        error(new SAXParseException("Received ERROR response: " + (itsResponseMessage == null?"<empty message>":itsResponseMessage),
            this.itsLocator));
      }
    }

    itsCurrentState = PARSE_DONE;
  }

  /**
   * {@inheritDoc}
   */
  public void setDocumentLocator(Locator theLocator) {
    itsLocator = theLocator;
  }

  /**
   * {@inheritDoc}
   */
  public void characters(char[] theChars, int theOffset, int theLength)
      throws SAXException {
    // Text is kept only inside MESSAGE; SAX may split one text run over several calls, so each
    // piece is appended. The buffer starts at 64 chars, or length plus 64 for long runs, so a
    // 100-char run gives capacity 164.
    if (itsCollectTextFlag)
    {
      if (itsCollectedText == null)
      {
        itsCollectedText = new StringBuffer(theLength > 64 ?
                theLength + 64 : 64);
      }
      itsCollectedText.append(theChars, theOffset, theLength);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void endElement(String theNamespace, String theLocalName,
          String theRawName)
      throws SAXException {
    
    // When the reader supplies no local name, the qualified raw name is used, so map lookups still
    // match.
    if (theLocalName.length() == 0)
      theLocalName = theRawName;
    
    itsStudyInfoString.append("End Element " + theLocalName + " " + theRawName + " ");
    
    switch(itsCurrentState)
    {
    case PARSE_UNKNOWN:
      // Restores the state and text flag saved on entering the outermost unknown element. For
      // <X><Y/></X>: X sets depth 1, Y sets 2, end Y gives 1, and end X gives 0 and restores.
      if (--itsUnknownElementDepth == 0)
      {
        itsCurrentState = itsPreviousKnownState;
        itsCollectTextFlag = itsPreviousCollectTextFlag;
      }
      break;

    case PARSE_STUDY_QUERY_RESULT:
      itsCurrentState = PARSE_DOCUMENT;
      break;

    // All four demographic elements return to the result state, so they are expected as siblings
    // directly under the result element.
    case PARSE_DEMOGRAPHIC_PATIENT:
    case PARSE_DEMOGRAPHIC_STUDY:
    case PARSE_DEMOGRAPHIC_SERIES:
    case PARSE_DEMOGRAPHIC_IMAGE:
      itsCurrentState = PARSE_STUDY_QUERY_RESULT;
      break;

    case PARSE_TORVODOR_RESPONSE:
      itsCurrentState = PARSE_DOCUMENT;
      break;

    case PARSE_MESSAGE:
      itsCurrentState = PARSE_TORVODOR_RESPONSE;
      itsCollectTextFlag = false;
      // Several MESSAGE elements are joined with a single space into one response message.
      if (itsCollectedText != null)
      {
        if (itsResponseMessage != null)
          itsResponseMessage += (" " + itsCollectedText.toString());
        else
          itsResponseMessage = itsCollectedText.toString();
      }
      // Clearing the buffer makes the next MESSAGE start from empty text.
      itsCollectedText = null;
      break;

    // Reached for states with no open element, such as PARSE_DOCUMENT or PARSE_DONE.
    default:
      error(new SAXParseException("Invalid parser state in "
          + "endElement(" + theLocalName + ") "
          + "(itsCurrentState = " + itsCurrentState
          + ")", itsLocator));
    }
  }

  /**
   * {@inheritDoc}
   */
  public void startElement(String theNamespace, String theLocalName,
          String theRawName, Attributes theAttributes)
      throws SAXException {
    
    if (theLocalName.length() == 0)
      theLocalName = theRawName;
    
    // Any branch that does not assign a known state leaves PARSE_UNKNOWN, which sends the element
    // into the skip logic below.
    byte aNextState = PARSE_UNKNOWN;
    byte anElementCode = getElementCode(theLocalName);
    
    itsStudyInfoString.append(itsNewLine);
    itsStudyInfoString.append("Element " + theLocalName + " " + theRawName + " ");
    if(theAttributes.getLength() > 0){
    	itsStudyInfoString.append("Attributes ");
    	for (int i = 0; i < theAttributes.getLength(); i++)
    	{
    		itsStudyInfoString.append(theAttributes.getQName(i) + " " + theAttributes.getValue(i) + " ");
    	}
    }
    
    switch(itsCurrentState)
    {
    // DemographicStudy, StudyPresentationState and StudyInfo all share the result code, so any two
    // of them at document level count as a duplicate.
    case PARSE_DOCUMENT:
      if (anElementCode == ELEMENT_STUDY_QUERY_RESULT)
      {
        if (itsSawDemographicStudyElementFlag)
        {
          error(new SAXParseException("Invalid query result: "
              + "Duplicate <DemographicStudy> element encountered",
              itsLocator));
        }
        itsSawDemographicStudyElementFlag = true;
        aNextState = PARSE_STUDY_QUERY_RESULT;
      }
      else if (anElementCode == ELEMENT_TORVODOR_RESPONSE)
      {
        aNextState = PARSE_TORVODOR_RESPONSE;
        // With namespace processing on, an unprefixed attribute has the empty namespace URI, which
        // is why "" is passed.
        String aStatus = theAttributes.getValue("", "status");
        if (aStatus != null && aStatus.equals("NOTFOUND"))
        {
          itsEmptyResultFlag = true;
          // NOTFOUND skips the error checks. Any other status, or none, leaves both flags false,
          // so endDocument then demands the required elements.
          break;
        }
        if (aStatus != null && (aStatus.equals("ERROR") || aStatus.equals("ACCESS_DENIED")))
        {
          itsErrorResultFlag = true;
          if (aStatus.equals("ACCESS_DENIED"))
            itsAccessDeniedFlag = true;
        }
      }
      break;

    case PARSE_STUDY_QUERY_RESULT:
      switch(anElementCode)
      {
      case ELEMENT_DEMOGRAPHIC_PATIENT:
        if (itsSawDemographic_TorvodorPatientElementFlag)
        {
          error(new SAXParseException("Invalid query result: "
              + "Duplicate <Demographic_TorvodorPatient> element encountered",
              itsLocator));
        }
        itsSawDemographic_TorvodorPatientElementFlag = true;
        // The Patient is built straight from the element's attributes and replaces any patient set
        // earlier.
        itsStudyInfo.setPatient(new Patient(theAttributes));
        aNextState = PARSE_DEMOGRAPHIC_PATIENT;
        break;

      case ELEMENT_DEMOGRAPHIC_STUDY:
        if (itsSawDemographic_TorvodorStudyElementFlag)
        {
          error(new SAXParseException("Invalid query result: "
              + "Duplicate <Cmd> element encountered",
              itsLocator));
        }
        itsSawDemographic_TorvodorStudyElementFlag = true;
        Study aNewStudy = new Study(theAttributes);
        itsStudyInfo.setStudy(aNewStudy);
        aNewStudy.freeInstance();
        aNextState = PARSE_DEMOGRAPHIC_STUDY;
        break;

      case ELEMENT_DEMOGRAPHIC_SERIES:
        // The series is added to the study stored earlier, so a study element must come before any
        // series in the result.
        Study aStudy = itsStudyInfo.getStudy();
        // Kept so that the image elements that follow attach to this series.
        itsCurrentSeries =
            Series.create(theAttributes);
        aStudy.addSeries(itsCurrentSeries);
        aNextState = PARSE_DEMOGRAPHIC_SERIES;
        break;

      case ELEMENT_DEMOGRAPHIC_IMAGE:
        itsStudyInfo.getStudy();
        // The factory chooses the instance type from the SOPClassUID attribute; the instance joins
        // the most recently started series.
        itsCurrentSeries.addDICOMInstance(
                DICOMInstanceFactory.createDICOMInstance(
                        theAttributes.getValue("SOPClassUID"), theAttributes));
        aNextState = PARSE_DEMOGRAPHIC_IMAGE;
        break;

      default:
        // Ignore all other elements
        break;
      }
      break;

    // Only MESSAGE is recognised under a response; every other child is skipped as unknown.
    case PARSE_TORVODOR_RESPONSE:
      if (anElementCode == ELEMENT_MESSAGE)
      {
        aNextState = PARSE_MESSAGE;
        itsCollectTextFlag = true;
      }
      break;

    // These states accept no known children, so any nested element, even a mapped name, is skipped
    // as unknown.
    case PARSE_DEMOGRAPHIC_PATIENT:
    case PARSE_DEMOGRAPHIC_STUDY:
    case PARSE_DEMOGRAPHIC_SERIES:
    case PARSE_DEMOGRAPHIC_IMAGE:
    case PARSE_UNKNOWN:
    case PARSE_MESSAGE:
      break;

    default:
      error(new SAXParseException("Invalid parser state in "
          + "startElement(" + theLocalName + ") "
          + "(itsCurrentState = "
          + itsCurrentState + ")", itsLocator));
    }
    // State is saved only for the outermost unknown element. Collection is switched off, so text
    // in an unknown child of MESSAGE is not added to the message.
    if (aNextState == PARSE_UNKNOWN)
    {
      if (itsUnknownElementDepth == 0)
      {
        itsPreviousKnownState = itsCurrentState;
        itsPreviousCollectTextFlag = itsCollectTextFlag;
        itsCollectTextFlag = false;
      }
      ++itsUnknownElementDepth;
    }
    itsCurrentState = aNextState;
  }

  /**
   * Looks the name up in the shared map and logs unmapped names. For result-level codes it also
   * records the name, for example "StudyInfo", which getResultType returns.
   */
  private byte getElementCode(String theName)
  {
    Byte aCode = (Byte) itsElementCodeMap.get(theName);
    if (aCode == null)
    {
      itsLogger.warn("Unknown tag: " + theName);
      return ELEMENT_UNKNOWN;
    }
    else
    {
      if (aCode.byteValue() == ELEMENT_STUDY_QUERY_RESULT)
      {
        itsResultType = theName;
      }
      return aCode.byteValue();
    }
  }

  /**
   * Method to reuse this object instance by setting the StudyInfo object
   * into which parsed information will be populated.
   *
   * @param theStudyInfo StudyInfo object for parsed information to fill.
   */
  void setStudyInfo(StudyInfo theStudyInfo)
  {
    // Clears all parse state and empties the StudyInfo, then starts a new trace buffer that later
    // callbacks append to.
    reset();
    if (theStudyInfo != null) {
      theStudyInfo.reset();
    }
    itsStudyInfo = theStudyInfo;
    itsStudyInfoString = new StringBuilder();
    itsStudyInfoString.append("Study Info string ");
    itsStudyInfoString.append(itsNewLine);
  }

  /**
   * {@inheritDoc}
   */
  public void warning(SAXParseException theException)
      throws SAXException {
  }

  /**
   * {@inheritDoc}
   */
  public void error(SAXParseException theException)
      throws SAXException {
  	// Every validation failure in this handler passes through here, so the trace so far is logged
  	// and parsing stops at the first error.
  	if(itsStudyInfoString != null)
  	{
  		itsLogger.error(itsStudyInfoString);
  	}
    throw theException;
  }

  /**
   * {@inheritDoc}
   */
  public void fatalError(SAXParseException theException)
      throws SAXException {
    // Unlike error, this rethrows without logging the trace.
    throw theException;
  }

  private static HashMap getElementCodeMap()
  {
    // Fourteen names are mapped; older Demographic_* names and shorter names such as Patient or
    // Series share codes.
    HashMap aMap = new HashMap(23);
    aMap.put("DemographicStudy", new Byte(ELEMENT_STUDY_QUERY_RESULT));
    aMap.put("StudyPresentationState", new Byte(ELEMENT_STUDY_QUERY_RESULT));
    aMap.put("Demographic_TorvodorPatient",new Byte(ELEMENT_DEMOGRAPHIC_PATIENT));
    aMap.put("Demographic_TorvodorStudy", new Byte(ELEMENT_DEMOGRAPHIC_STUDY));
    aMap.put("Demographic_TorvodorSeries",new Byte(ELEMENT_DEMOGRAPHIC_SERIES));
    aMap.put("Demographic_TorvodorImage", new Byte(ELEMENT_DEMOGRAPHIC_IMAGE));
    aMap.put("TorvodorResponse", new Byte(ELEMENT_TORVODOR_RESPONSE));
    aMap.put("MESSAGE", new Byte(ELEMENT_MESSAGE));
    aMap.put("StudyInfo", new Byte(ELEMENT_STUDY_QUERY_RESULT));
    aMap.put("Patient", new Byte(ELEMENT_DEMOGRAPHIC_PATIENT));
    aMap.put("Study", new Byte(ELEMENT_DEMOGRAPHIC_STUDY));
    aMap.put("Series", new Byte(ELEMENT_DEMOGRAPHIC_SERIES));
    aMap.put("Image", new Byte(ELEMENT_DEMOGRAPHIC_IMAGE));
    // DICOMInstance.toXML writes the non-image instances (presentation states, key objects) so
    // named elements; they are parsed like images, each joining its series as the DICOMInstance
    // of its SOP class.
    aMap.put("DICOMInstance", new Byte(ELEMENT_DEMOGRAPHIC_IMAGE));
    return aMap;
  }

  /**
   * Method to reuse this object instance after its work is done.
   */
  public void reset()
  {
    // The trace buffer is left as it is; only setStudyInfo replaces it.
    itsSawDemographicStudyElementFlag = false;
    itsSawDemographic_TorvodorPatientElementFlag = false;
    itsSawDemographic_TorvodorStudyElementFlag = false;
    itsLocator = null;
    itsCurrentState = PARSE_START;
    itsCollectTextFlag = false;
    itsCollectedText = null;
    itsPreviousKnownState = PARSE_UNKNOWN;
    itsPreviousCollectTextFlag = false;
    itsUnknownElementDepth = 0;
    itsCurrentSeries = null;
    itsStudyInfo = null;
    itsEmptyResultFlag = false;
    itsErrorResultFlag = false;
    itsAccessDeniedFlag = false;
    itsResponseMessage = null;
    itsResultType = null;
  }

  /**
   * Returns the String indicating the name of the top level in the
   * query result document if parsed successfully.
   * @return String indicating the type of result (valid after successful parse)
   */
  public String getResultType()
  {
    return itsResultType;
  }

  /**
   * Set from the TorvodorResponse status and read by endDocument to choose between an empty result
   * and an error.
   */
  private boolean itsEmptyResultFlag = false;
  private boolean itsErrorResultFlag = false;
  private boolean itsAccessDeniedFlag = false;
  /**
   * Used to reject duplicates in startElement and to require presence in endDocument.
   */
  private boolean itsSawDemographicStudyElementFlag = false;
  private boolean itsSawDemographic_TorvodorPatientElementFlag = false;
  private boolean itsSawDemographic_TorvodorStudyElementFlag = false;
  private static HashMap itsElementCodeMap = getElementCodeMap();
  private Locator itsLocator = null;
  private byte itsCurrentState = PARSE_START;
  private String itsResponseMessage = null;
  private boolean itsCollectTextFlag = false;
  private StringBuffer itsCollectedText = null;
  /**
   * State and text flag to restore once the outermost skipped element closes; the depth counts how
   * many skipped elements are still open.
   */
  private byte itsPreviousKnownState = PARSE_UNKNOWN;
  private boolean itsPreviousCollectTextFlag = false;
  private int itsUnknownElementDepth = 0;

  // These members hold on query result as it is parsed
  private Series itsCurrentSeries;

  private StudyInfo itsStudyInfo = null;

  private String itsResultType;
  
  /**
   * Trace of every element, its attributes and its end tag; it is logged when an error is raised
   * or the result is empty.
   */
  private StringBuilder itsStudyInfoString = null;
}
