package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.SortableArrayList;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser event handler
 */
public class CADMarkingsHandler extends DefaultHandler implements ErrorHandler {
	//Container sequence conceptnamecode/unit codes that identify CAD markings and findings fields
	private static final String IMAGE_LIBRARY = "111028";
	/**
	 * Code values compared with compareToIgnoreCase against text collected from E0008_0100
	 * elements.
	 */
	private static final String CAD_PROCESSING_AND_FINDINGS = "111017"; 
	private static final String SINGLE_IMAGE_FINDING = "111059";
	private static final String PRESENTATION_REQUIRED = "111150";
	private static final String ALGORITHM_NAME = "111001";
	private static final String ALGORITHM_VERSION = "111003";
	//Parser states
	private static final byte PARSE_START = 0; //start of parsing process
	private static final byte PARSE_MAIN_CONTENT_SEQEUNCE = 1; //parsing main content sequence
	private static final byte PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE = 2; //parsing image library container sequence concept name code sequence
	private static final byte PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE = 3; //parsing cad processing and findings container sequence concept name code sequence
	private static final byte PARSE_SINGLE_IMAGE_FINDING = 4; //parsing single image finding
	/**
	 * Entered when a nested element is skipped; m_previousKnownState and m_previousCollectTextFlag
	 * are restored once m_unknownElementDepth returns to zero.
	 */
	private static final byte PARSE_UNKNOWN = 11; //unknown state from sax handler view point
	private static final byte PARSE_DONE = 12; //parse done state
	private static final byte PARSE_DOCUMENT = 13;  //parsing document
	private static final byte PARSE_TORVODOR_RESPONSE = 14; //parsing torvodor specific response
	private static final byte PARSE_MESSAGE = 15; //parsing torvodor response message
	//Element codes help map string names to codes (single byte value)
	private static final byte ELEMENT_UNKNOWN = 0; //unknown element ie. doesn't map to any known code
	private static final byte ELEMENT_CONTENT_DATE = 1; //ContentDate
	private static final byte ELEMENT_CONTENT_TIME = 2; //ContentTime
	private static final byte ELEMENT_MANUFACTURER = 3; //ManufacturerName
	private static final byte CONTENT_SEQUENCE = 4; //contentsequence
	private static final byte CONCEPT_NAME_CODE_SEQUENCE = 5; //conceptnamecodesequence
	private static final byte ELEMENT_CODE_VALUE = 6; //codevalue
	private static final byte ELEMENT_REF_SOP_INSTANCE_UID = 7; //referenced sop instance uid
	private static final byte ELEMENT_CARD = 8; //card
	private static final byte CONCEPT_CODE_SEQUENCE = 9; //conceptcodesequence
	private static final byte ELEMENT_TEXT_VALUE = 10; //textvalue
	private static final byte ELEMENT_GRAPHIC_DATA = 11; //graphicdata
	private static final byte ELEMENT_GRAPHIC_TYPE = 12; //graphictype
	private static final byte ELEMENT_REFERENCED_CONTENT_ITEM_IDENTIFIER = 13; //referenced content item identifier
	private static final byte ELEMENT_MESSAGE = 16; //Torvodor Specific Message element
	//Response type
	private boolean m_emptyResultFlag = false;
	private boolean m_errorResultFlag = false;
	private boolean m_sawContentDateElementFlag = false;
	private boolean m_sawContentTimeElementFlag = false;
	private boolean m_sawManufacturerElementFlag = false;
	private boolean m_sawMainContentSequenceElementFlag = false;
	//Element name to id map
	private static HashMap m_elementCodeMap = getElementCodeMap();
	//SAX parsing specific
	private Locator m_locator = null;
	/**
	 * Must be PARSE_START when the document starts, or startDocument aborts the parse.
	 */
	private byte m_currentState = PARSE_START;
	private String m_responseMessage = null;
	private boolean m_collectTextFlag = false;
	/**
	 * Null until the first characters callback while collecting; every consumer sets it back to
	 * null so one element's text never prefixes the next.
	 */
	private StringBuffer m_collectedText = null;
	private byte m_previousKnownState = PARSE_UNKNOWN;
	private boolean m_previousCollectTextFlag = false;
	private int m_unknownElementDepth = 0;
	//Parse specific members
	private int m_elementCardDepth = 0;
	private String m_contentDate = null;
	private String m_contentTime = null;
	private String m_CADManufacturer = null;
	private SortableArrayList<MarkingsAndFindings> m_markingsAndFindings = null;
	private int m_childContentSequenceDepth = 0;
	private boolean m_sawCodeSequence = false;
	private boolean m_readAlgorithmName = false;
	private boolean m_readAlgorithmVersion = false;
	/**
	 * Set to 0 when a single image finding code is read, so the finding's first card brings it to
	 * 1.
	 */
	private int m_singleImageFindingCardDepth = 1;
	private SingleImageFinding m_singleImageFinding = null;
	private boolean m_sawSingleImageFinding = false;
	private boolean m_imageLibraryCard = false;
	private boolean m_CADProcessingAndFindingsCard = false;
	private MarkingsAndFindings m_currentMarkingsAndFindings = null;
	private CADGraphicInfo m_graphicInfo = null;
	private String m_findingsSummary = null;
	
	/**
	 * Constructor
	 */
	CADMarkingsHandler() {		
	}
	//document events
	/**
	 * Handle start document event
	 */
	@Override
	public void startDocument() throws SAXException {
		// error always rethrows, so a wrong state here ends the parse.
		if (m_currentState != PARSE_START) {
			error(new SAXParseException("Received start document event " +
					"with current state (" + Byte.toString(m_currentState) + ") != PARSE_START", m_locator));
		}
		m_currentState = PARSE_DOCUMENT;
	}
	/**
	 * Handle end document event
	 */
	@Override
	public void endDocument() throws SAXException {
		if (m_currentState != PARSE_DOCUMENT) {
			error(new SAXParseException("Received end document event " +
					"with current state (" + Byte.toString(m_currentState) + ") != PARSE_DOCUMENT", m_locator));
		}
		// m_emptyResultFlag is set by any of content date, time or manufacturer; a document with
		// none of them is rejected.
		if (m_emptyResultFlag == false && m_errorResultFlag == false) {
			error(new SAXParseException("Missing required element", m_locator));
		}
		else if (m_errorResultFlag) {
			error(new SAXParseException("Received ERROR response: " + (m_responseMessage == null ? "<empty message>" : m_responseMessage), m_locator));
		}
		m_currentState = PARSE_DONE;
	}
	/**
	 * Save locator object reference
	 */
	@Override
	public void setDocumentLocator(Locator theLocator) {
		m_locator = theLocator;
	}
	//XML content events
	/**
	 * Handle character data event
	 */
	@Override
	public void characters(char[] theChars, int theOffset, int theLength)
			throws SAXException {
		if (m_collectTextFlag) {
			if (m_collectedText == null) {
				// SAX may split text across several callbacks, hence append. Initial capacity is
				// 64, or the chunk length plus 64 when longer; a 100 char chunk gives 164.
				m_collectedText = new StringBuffer(theLength > 64 ? theLength + 64 : 64);
			}
			m_collectedText.append(theChars, theOffset, theLength);
		}
	}
	/**
	 * Handle end element event
	 */
	@Override
	public void endElement(String theNamespace, String theLocalName,
			String theRawName) throws SAXException {
		// A parser that is not namespace aware passes an empty local name, so the raw name is used
		// instead.
		theLocalName = (theLocalName.length() == 0) ? theRawName : theLocalName;
		byte anElementCode = getElementCode(theLocalName);
		switch (m_currentState) {
			case PARSE_MAIN_CONTENT_SEQEUNCE:
				handleMainContentSequenceEndElement(anElementCode);
				break;
			case PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE:
				handleImageLibraryEndElement(anElementCode);
				break;
			case PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE:
				handleCADProcessingAndFindingsEndElement(anElementCode);
				break;
			case PARSE_SINGLE_IMAGE_FINDING:
				handleSingleImageFindingEndElement(anElementCode);
				break;
			case PARSE_UNKNOWN:
				// Only the end of the outermost skipped element restores the saved state.
				if (--m_unknownElementDepth == 0) {
					m_currentState = m_previousKnownState;
					m_collectTextFlag = m_previousCollectTextFlag;
				}
				break;
			case PARSE_DOCUMENT:
				switch (anElementCode) {
					case ELEMENT_CONTENT_DATE:
						m_collectTextFlag = false;
						if (m_collectedText != null) {
							m_contentDate = m_collectedText.toString();
							m_collectedText = null;
						}
						break;
					case ELEMENT_CONTENT_TIME:
						m_collectTextFlag = false;
						if (m_collectedText != null) {
							m_contentTime = m_collectedText.toString();
							m_collectedText = null;
						}
						break;
					case ELEMENT_MANUFACTURER:
						m_collectTextFlag = false;
						if (m_collectedText != null) {
							m_CADManufacturer = m_collectedText.toString();
							m_collectedText = null;
						}
						break;
				}
				break;
			case PARSE_TORVODOR_RESPONSE:
				m_currentState = PARSE_DOCUMENT;
				break;
			case PARSE_MESSAGE:
				/*
				 * Torvodor specific message - </Message>
				 */
				m_currentState = PARSE_TORVODOR_RESPONSE;
				m_collectTextFlag = false;
				if (m_collectedText != null) {
					/*
					 * Set the response message
					 */
					m_responseMessage = (m_responseMessage != null) ?
							(m_responseMessage + " " + m_collectedText.toString()) : (m_collectedText.toString());
				}
				m_collectedText = null;
				break;
		}
	}
	/**
	 * Handle start element event
	 */
	@Override
	public void startElement(String theNamespace, String theLocalName,
			String theRawName, Attributes theAttributes) throws SAXException {
		theLocalName = (theLocalName.length() == 0) ? theRawName : theLocalName;
		byte aNextState = m_currentState;
		byte anElementCode = getElementCode(theLocalName);
		// Cleared on every start tag so only the element that turns it back on collects text; text
		// between child tags is dropped.
		m_collectTextFlag = false;
		switch (m_currentState) {
			case PARSE_MAIN_CONTENT_SEQEUNCE:
				aNextState = handleMainContentSequenceStartElement(anElementCode);
				break;
			case PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE:
				handleImageLibraryStartElement(anElementCode, theAttributes);
				break;
			case PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE:
				aNextState = handleCADProcessingAndFindingsStartElement(anElementCode, theAttributes);
				break;
			case PARSE_SINGLE_IMAGE_FINDING:
				handleSingleImageFindingStartElement(anElementCode);
				break;
			case PARSE_DOCUMENT:
				aNextState = handleDocumentStartElement(anElementCode);
				break;
			case PARSE_TORVODOR_RESPONSE:
				if (anElementCode == ELEMENT_MESSAGE) {
					aNextState = PARSE_MESSAGE;
					m_collectTextFlag = true;
				}
				break;
		}
		if (aNextState == PARSE_UNKNOWN) {
			// Save the state only on entering the first skipped level; nested skipped elements
			// just deepen the count.
			if (m_unknownElementDepth == 0) {
				m_previousKnownState = m_currentState;
				m_previousCollectTextFlag = m_collectTextFlag;
				m_collectTextFlag = false;
			}
			m_unknownElementDepth++;
		}
		//switch to new state
		m_currentState = aNextState;
	}
	/**
	 * Handle the start element event occurring when the current state is PARSE_DOCUMENT.
	 * 
	 * @param theElementCode the element code
	 * @return the state the parser should enter for the element (aka the element is known (not unknown))
	 * @throws SAXException if a content date, content time, manufacturer or content sequence element is duplicated
	 */
	private byte handleDocumentStartElement(byte theElementCode) throws SAXException {
		// Duplicate content date, time, manufacturer or main content sequence elements throw,
		// because error rethrows.
		byte aNextState = m_currentState;
		switch (theElementCode) {
			case ELEMENT_CONTENT_DATE:
				/*
				 * Content Date - <E0008_0023>
				 */
				if (m_sawContentDateElementFlag) {
					error(new SAXParseException("Invalid query result: Duplicate <E0008_0023> element encountered" , m_locator));
				}
				m_sawContentDateElementFlag = true;
				m_collectTextFlag = true;
				// Despite the name, this flag marks that a required element was seen.
				m_emptyResultFlag = true; //found required element
				break;
			case ELEMENT_CONTENT_TIME:
				/*
				 * Content Time - <E0008_0033>
				 */
				if (m_sawContentTimeElementFlag) {
					error(new SAXParseException("Invalid query result: Duplicate <E0008_0033> element encountered" , m_locator));
				}
				m_sawContentTimeElementFlag = true;
				m_collectTextFlag = true;
				m_emptyResultFlag = true; //found required element
				break;
			case ELEMENT_MANUFACTURER:
				/*
				 * Manufacturer Name - <E0008_0070>
				 */
				if (m_sawManufacturerElementFlag) {
					error(new SAXParseException("Invalid query result: Duplicate <E0008_0070> element encountered" , m_locator));
				}
				m_sawManufacturerElementFlag = true;
				m_collectTextFlag = true;
				m_emptyResultFlag = true; //found required element
				break;
			case CONTENT_SEQUENCE:
				/*
				 * contentsequence - <S0040_a730>
				 */
				if (m_sawMainContentSequenceElementFlag) {
					error(new SAXParseException("Invalid query result: Duplicate <S0040_a0730> element encountered", m_locator));
				}
				m_sawMainContentSequenceElementFlag = true;
				aNextState = PARSE_MAIN_CONTENT_SEQEUNCE;
				break;
		}
		return aNextState;
	}
	/**
	 * Handle the start element event occurring when the current state is PARSE_MAIN_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it simply returns the current state.
	 * 
	 * @param theElementCode the element code
	 * @return the state the parser should enter for the element (aka the element is known (not unknown))
	 */
	private byte handleMainContentSequenceStartElement(byte theElementCode) {
		byte aNextState = m_currentState;
		switch (theElementCode) {
			case CONCEPT_CODE_SEQUENCE:
				// Card depth 1 is a top-level card of the main content sequence. Only the first
				// code sequence is read; the card inside it raises the depth to 2, where its code
				// value is collected.
				if ((m_elementCardDepth == 1) && (m_sawCodeSequence == false)) {
					/*
					 * ConceptCodeSequence - <S0040_a168>
					 * Read the only one since we specified one
					 */
					m_sawCodeSequence = true;
				}
				break;
			case CONCEPT_NAME_CODE_SEQUENCE:
				if ((m_elementCardDepth == 1) && (m_sawCodeSequence == false)) {
					/*
					 * ConceptNameCodeSequence - <S0040_a043>
					 * Read the only one
					 */
					m_sawCodeSequence = true;
				}
				break;
			case ELEMENT_CODE_VALUE:
				/*
				 * Code Value - <E0008_0100>
				 * Read the only one
				 */
				if ((m_elementCardDepth == 2) && (m_sawCodeSequence == true)) {
					m_collectTextFlag = true;
				}
				break;
			case ELEMENT_CARD:
				m_elementCardDepth++;
				break;
			case CONTENT_SEQUENCE:
				/*
				 * ContentSequence - <S0040_a730>
				 * Keep track of children
				 */
				m_childContentSequenceDepth++;
				// A content sequence nested in a depth 1 card switches state according to the code
				// value read earlier in that card. The flags are cleared so the next card must set
				// them again.
				if (m_elementCardDepth == 1) {
					if (m_imageLibraryCard) {
						aNextState = PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE;
						//reset these as this 1st level content sequence is done
						m_sawCodeSequence = false;
						m_imageLibraryCard = false;
					}
					else if (m_CADProcessingAndFindingsCard) {
						aNextState = PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE;
						//reset these as this 1st level content sequence is done
						m_sawCodeSequence = false;
						m_CADProcessingAndFindingsCard = false;
					}
				}
				break;
		}
		return aNextState;
	}
	/**
	 * Handle the end element event occurring when the current state is PARSE_MAIN_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it returns without any processing.
	 * 
	 * @param theElementCode the element code
	 */
	private void handleMainContentSequenceEndElement(byte theElementCode) {
		String aStrValue = null;
		switch (theElementCode) {
			case CONCEPT_CODE_SEQUENCE: 
				break;
			case CONCEPT_NAME_CODE_SEQUENCE: 
				// Clearing here lets the next code sequence in the card be read; ending a concept
				// code sequence keeps the flag.
				m_sawCodeSequence = false;
				break;
			case ELEMENT_CODE_VALUE:
				/*
				 * Code Value - <E0008_0100>
				 */
				m_collectTextFlag = false;
				if (m_collectedText != null) {
					aStrValue = m_collectedText.toString();
					// After the findings code, any other code value in the same card before its
					// content sequence becomes the findings summary.
					if (aStrValue.compareToIgnoreCase(IMAGE_LIBRARY) == 0) {
						m_imageLibraryCard = true;
					}
					else if (aStrValue.compareToIgnoreCase(CAD_PROCESSING_AND_FINDINGS) == 0) {
						m_CADProcessingAndFindingsCard = true;
					}
					else if (m_CADProcessingAndFindingsCard) {
						m_findingsSummary = aStrValue;
					}
					m_collectedText = null;
				}
				break;
			case ELEMENT_CARD:
				if (m_elementCardDepth > 0) {
					m_elementCardDepth--;
				}
				break;
			case CONTENT_SEQUENCE:
				if (m_childContentSequenceDepth > 0) {
					m_childContentSequenceDepth--;
				}
				// Only when both nesting counts are back to zero has the main content sequence
				// ended.
				if ((m_childContentSequenceDepth == 0) &&
					(m_elementCardDepth == 0)) {
					m_currentState = PARSE_DOCUMENT;
				}
				break;
		}
	}
	/**
	 * Handle the start element event occurring when the current state is PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it returns without any processing.
	 * 
	 * @param theElementCode the element code
	 * @param theAttributes the attributes associated with the element
	 */
	private void handleImageLibraryStartElement(byte theElementCode, Attributes theAttributes) throws SAXException {
		switch (theElementCode) {
			case ELEMENT_REF_SOP_INSTANCE_UID:
				m_collectTextFlag = true;
				break;
			case ELEMENT_CARD:
				// One MarkingsAndFindings per top-level card, stamped with the document's date,
				// time and manufacturer. The card's first attribute must be a number; otherwise
				// parseInt throws NumberFormatException.
				if (m_elementCardDepth == 1) {
					//new instance, add exactly one instance for each card
					MarkingsAndFindings aMarkingsAndFindings = new MarkingsAndFindings();
					if (aMarkingsAndFindings != null) {
						/*
						 * Mark current associated content values
						 */
						aMarkingsAndFindings.setContentDate(m_contentDate);
						aMarkingsAndFindings.setContentTime(m_contentTime);
						aMarkingsAndFindings.setManufacturerName(m_CADManufacturer);
						aMarkingsAndFindings.setSequenceCardNumber(Integer.parseInt(theAttributes.getValue(0)));
						// Without a list from setMarkingsAndFindingsInfo the new object is
						// discarded.
						if (m_markingsAndFindings != null) {
							m_markingsAndFindings.add(aMarkingsAndFindings);
							m_currentMarkingsAndFindings = aMarkingsAndFindings;
						}
					}
				}
				// Every card deepens the count, including the one that created the entry.
				m_elementCardDepth++;
				break;
			case CONTENT_SEQUENCE:
				m_childContentSequenceDepth++;
				break;
		}
	}
	/**
	 * Handle the element end event occurring when the current state is PARSE_IMAGE_LIBRARY_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it returns without any processing.
	 * 
	 * @param theElementCode the element code
	 */
	private void handleImageLibraryEndElement(byte theElementCode) {
		switch (theElementCode) {
			case ELEMENT_REF_SOP_INSTANCE_UID:
				/*
				 * ReferencedSOPInstanceUID - <E0008_1155>
				 * Only taking the 1st one since we only want one image per entry
				 */
				m_collectTextFlag = false;
				if (m_collectedText != null) { 
					if (m_currentMarkingsAndFindings != null) {
						m_currentMarkingsAndFindings.setSOPInstanceUID(m_collectedText.toString());
					}
					m_collectedText = null;
				}
				break;
			case ELEMENT_CARD:
				// The count never drops below 1 here, so the depth 1 check keeps matching each new
				// card of this sequence.
				if (m_elementCardDepth > 1) {
					m_elementCardDepth--;
				}
				break;
			case CONTENT_SEQUENCE:
				if (m_childContentSequenceDepth > 0) {
					m_childContentSequenceDepth--;
				}
				// Back at depth 1 the nested sequence is finished and parsing returns to the main
				// content sequence.
				if (m_elementCardDepth == 1) {
					m_currentState = PARSE_MAIN_CONTENT_SEQEUNCE;
				}
				break;
		}
	}
	/**
	 * Handle the start element event occurring when the current state is PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it simply returns the current state.
	 * 
	 * @param theElementCode the element code
	 * @return the state the parser should enter for the element (aka the element is known (not unknown))
	 */
	private byte handleCADProcessingAndFindingsStartElement(byte theElementCode, Attributes theAttributes) throws SAXException {
		byte aNextState = m_currentState;
		switch (theElementCode) {
			case ELEMENT_CARD:
				if (m_elementCardDepth == 1) {
					//start of a new instance of image library markings and findings
					int anIndex = Integer.parseInt(theAttributes.getValue(0)) - 1;
					if (m_markingsAndFindings != null) {
						m_currentMarkingsAndFindings = m_markingsAndFindings.get(anIndex);
						if (m_currentMarkingsAndFindings != null) {
							// The summary read in the main content sequence is copied onto every
							// matched entry.
							m_currentMarkingsAndFindings.setCADFindingsSummaryCode(m_findingsSummary);
						}
					}
				}
				m_elementCardDepth++;
				break;
			case CONTENT_SEQUENCE:
				m_childContentSequenceDepth++;
				// Only the third level of nesting, after a single image finding code value, enters
				// single image finding parsing.
				if ((m_childContentSequenceDepth == 3) && (m_sawSingleImageFinding)) {
					//start single image finding
					aNextState = PARSE_SINGLE_IMAGE_FINDING;
				}
				break;
			case CONCEPT_NAME_CODE_SEQUENCE:
				// Only the first concept name code sequence at nesting level 2 is read; later ones
				// are ignored until the flag is cleared.
				if ((m_childContentSequenceDepth == 2) && (m_sawCodeSequence == false)) {
					/*
					 * Since this is the client that creates the query and parses the content
					 * use knowledge of the source code to only pull the needed concept code sequence
					 * card.  Only process the first occurrence.  Remaining occurrences of the block
					 * are ignored.
					 */
					m_sawCodeSequence = true;
				}
				break;
			case ELEMENT_CODE_VALUE:
				if ((m_childContentSequenceDepth == 2) && (m_sawCodeSequence == true)) {
					/*
					 * First occurrence of concept code value since a sequence code
					 * card was previously encountered and we have not yet seen
					 * a code value.
					 */
					m_collectTextFlag = true;
				}
				break;
		}
		return aNextState;
	}
	/**
	 * Handle the element end event occurring when the current state is PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE.
	 * As long as the elements have nothing to do with the queried data it returns without any processing.
	 * 
	 * @param theElementCode the element code
	 */
	private void handleCADProcessingAndFindingsEndElement(byte theElementCode) {
		String aStrValue = null;
		switch (theElementCode) {
			case ELEMENT_CARD:
				if (m_elementCardDepth > 1) {
					m_elementCardDepth--;
				}
				break;
			case CONCEPT_CODE_SEQUENCE:
				break;
			case CONTENT_SEQUENCE:
				if (m_childContentSequenceDepth > 0) {
					m_childContentSequenceDepth--;
				}
				if (m_elementCardDepth == 1) {
					m_currentState = PARSE_MAIN_CONTENT_SEQEUNCE;
				}
				break;
			case CONCEPT_NAME_CODE_SEQUENCE:
				break;
			case ELEMENT_CODE_VALUE:
				/*
				 * If single image finding card, start over
				 */
				if ((m_childContentSequenceDepth == 2) && (m_sawCodeSequence == true)) {
					m_collectTextFlag = false;
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						// Start a fresh finding; card depth 0 lets its first card bring the depth
						// to 1.
						if (aStrValue.compareToIgnoreCase(SINGLE_IMAGE_FINDING) == 0) {
							m_singleImageFindingCardDepth = 0;
							m_singleImageFinding = new SingleImageFinding();
							m_sawSingleImageFinding = true;
						}
						m_collectedText = null;
					}
				}
				break;
		}
	}
	/**
	 * Handle the start element event occurring when the current state is PARSE_SINGLE_IMAGE_FINDING
	 * 
	 * @param theElementCode the element code
	 */
	private void handleSingleImageFindingStartElement(byte theElementCode) {
		switch (theElementCode) {
			case CONCEPT_NAME_CODE_SEQUENCE:
				// Card depth 1 holds the concept name code sequence; the code value inside it is
				// at depth 2.
				if ((m_singleImageFindingCardDepth == 1) && (m_sawCodeSequence == false)) {
					/*
					 * Since this is the client that creates the query and parses the content
					 * use knowledge of the source code to only pull the needed concept code sequence
					 * card. Read the first one, ignore the rest.
					 */
					m_sawCodeSequence = true;
				}
				break;
			case ELEMENT_CODE_VALUE:
				/*
				 * Code Value - <E0008_0100>
				 */
				if ((m_singleImageFindingCardDepth == 2) && (m_sawCodeSequence == true)) {
					m_collectTextFlag = true;
				}
				break;
			case CONCEPT_CODE_SEQUENCE:
				if ((m_singleImageFindingCardDepth == 1) && (m_sawCodeSequence == false)) {
					/*
					 * Since this is the client that creates the query and parses the content
					 * use knowledge of the source code to only pull the needed concept code sequence
					 * card. Read the first one, ignore the rest.
					 */
					m_sawCodeSequence = true;
				}
				break;
			case ELEMENT_TEXT_VALUE:
				if (m_singleImageFindingCardDepth == 1) {
					m_collectTextFlag = true;
				}
				break;
			case ELEMENT_CARD:
				m_singleImageFindingCardDepth++;
				break;
			case ELEMENT_GRAPHIC_DATA:
				if (m_singleImageFindingCardDepth == 1) {
					m_collectTextFlag = true;
				}
				break;
			case ELEMENT_GRAPHIC_TYPE:
				if (m_singleImageFindingCardDepth == 1) {
					m_collectTextFlag = true;
				}
				break;
			case ELEMENT_REFERENCED_CONTENT_ITEM_IDENTIFIER:
				if (m_singleImageFindingCardDepth == 2) {
					m_collectTextFlag = true;
				}
				break;
		}
	}
	/**
	 * Handle the element end event occurring when the current state is PARSE_SINGLE_IMAGE_FINDING
	 * 
	 * @param theElementCode the element code
	 */
	private void handleSingleImageFindingEndElement(byte theElementCode) {
		String aStrValue = null;
		switch (theElementCode) {
			case CONTENT_SEQUENCE:
				/*
				 * End of the single image finding, was it saved properly - has
				 * at least one image?
				 */
				if ((m_singleImageFindingCardDepth == 0) && (m_markingsAndFindings != null)) {
					int anImageLibraryReference = m_singleImageFinding.getImageLibraryReference();
					if (anImageLibraryReference > 0) {
						MarkingsAndFindings aMarkingsAndFindings = m_markingsAndFindings.get(anImageLibraryReference - 1);
						if (aMarkingsAndFindings != null) {
							//save the image as long as it has at least one image
							if (m_singleImageFinding.getGraphicInfoCount() > 0)
								aMarkingsAndFindings.addSingleImageFinding(m_singleImageFinding);
						}
					}
					// Balances the increment made when this content sequence opened in the
					// findings state. A finding without a positive reference is dropped, and
					// parsing goes back to the findings all the same.
					m_childContentSequenceDepth--;
					m_sawSingleImageFinding = false;
					m_currentState = PARSE_CAD_PROCESSING_AND_FINDINGS_CONTENT_SEQUENCE;
				}
				break;
			case CONCEPT_NAME_CODE_SEQUENCE:
				m_sawCodeSequence = false;
				break;
			case ELEMENT_CODE_VALUE:
				if ((m_singleImageFindingCardDepth == 2) && (m_sawCodeSequence == true)) {
					m_collectTextFlag = false;
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						// These codes only set flags; the text value that follows in the same card
						// supplies the name or version.
						if (aStrValue.compareToIgnoreCase(PRESENTATION_REQUIRED) == 0) {//presentation required ?
							m_singleImageFinding.setPresentationRequired(true);
						}
						else if (aStrValue.compareToIgnoreCase(ALGORITHM_NAME) == 0) { //algorithm name
							m_readAlgorithmName = true;
						}
						else if (aStrValue.compareToIgnoreCase(ALGORITHM_VERSION) == 0) { //algorithm version
							m_readAlgorithmVersion = true;
						}
						m_collectedText = null;
					}
				}
				break;
			case CONCEPT_CODE_SEQUENCE:
				m_sawCodeSequence = false;
				break;
			case ELEMENT_TEXT_VALUE:
				/*
				 * Algorithm name or version
				 */
				if (m_singleImageFindingCardDepth == 1) {
					m_collectTextFlag = false;
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						// Each flag is cleared after use, so only the first text value after a
						// matching code is stored.
						if (m_readAlgorithmName) {
							m_singleImageFinding.setAlgorithmName(aStrValue);
							m_readAlgorithmName = false;
						}
						else if (m_readAlgorithmVersion) {
							m_singleImageFinding.setAlgorithmVersion(aStrValue);
							m_readAlgorithmVersion = false;
						}
						m_collectedText = null;
					}
				}
				break;			
			case ELEMENT_CARD:
				if (m_singleImageFindingCardDepth > 0) {
					m_singleImageFindingCardDepth--;
				}
				break;
			case ELEMENT_GRAPHIC_DATA:
				if (m_singleImageFindingCardDepth == 1) {
					/*
					 * Create new object, only store it if type info exists as well
					 */
					m_collectTextFlag = false;
					// Graphic data creates the object; the graphic type that follows in the same
					// card completes it and adds it to the finding.
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						m_graphicInfo = new CADGraphicInfo();
						m_graphicInfo.setGraphicData(aStrValue);
						m_collectedText = null;
					}
				}
				break;
			case ELEMENT_GRAPHIC_TYPE:
				if (m_singleImageFindingCardDepth == 1) {
					m_collectTextFlag = false;
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						// Expects graphic data to have been read first in this card.
						m_graphicInfo.setGraphicType(aStrValue);
						m_singleImageFinding.addGraphicInfo(m_graphicInfo);
						m_collectedText = null;
					}
				}
				break;
			case ELEMENT_REFERENCED_CONTENT_ITEM_IDENTIFIER:
				if (m_singleImageFindingCardDepth == 2) {
					m_collectTextFlag = false;
					if (m_collectedText != null) {
						aStrValue = m_collectedText.toString();
						// The third colon-separated field is the reference; "1:2:3" gives 3. Fewer
						// than three fields leave it unchanged, and a non-numeric field throws
						// NumberFormatException.
						String[] aStrValueArray = aStrValue.split(":");
						if ((aStrValueArray != null) && (aStrValueArray.length >= 3)) {
							m_singleImageFinding.setImageLibraryReference(Integer.parseInt(aStrValueArray[2]));
						}
						m_collectedText = null;
					}
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Retrieve the element code.
	 * 
	 * @param theName the element name
	 * @return the code or ELEMENT_UNKNOWN
	 * 
	 */
	private byte getElementCode(String theName) {
		/*
		 * May want to return an invalid code instead (PARSE_UNKNOWN)
		 * since ELEMENT_UNKNOWN is a valid code.
		 */
		Byte aCode = (Byte) m_elementCodeMap.get(theName);
		// Names missing from the map give ELEMENT_UNKNOWN, which no switch handles, so such
		// elements are ignored.
		return (aCode == null) ? ELEMENT_UNKNOWN : aCode.byteValue();
	}
	/**
	 * Specify the markings and findings info.
	 * 
	 * @param theMarkingsAndFindings the markings and findings info 
	 */
	void setMarkingsAndFindingsInfo(SortableArrayList<MarkingsAndFindings> theMarkingsAndFindings) {
		// reset clears the list field, so it must run before the assignment.
		reset();
		m_markingsAndFindings = theMarkingsAndFindings;
	}
	//error handling
	/**
	 * Unimplemented
	 */
	@Override
	public void warning(SAXParseException theException) throws SAXException {
	}
	/**
	 * Rethrow exception
	 */
	@Override
	public void error(SAXParseException theException) throws SAXException {
		// Every error call, including the handler's own checks, aborts the parse with this
		// exception.
		throw theException;
	}
	/**
	 * Rethrow exception
	 */
	@Override
	public void fatalError(SAXParseException theException) throws SAXException {
		throw theException;
	}
	/**
	 * Retrieve the map of element name to element id.
	 * 
	 * @return the map
	 */
	private static HashMap getElementCodeMap() {
		// Capacity 23 for 13 entries keeps the map under its default 0.75 load threshold, so it
		// never resizes.
		HashMap aMap = new HashMap(23);
		aMap.put("E0008_0023", Byte.valueOf(ELEMENT_CONTENT_DATE));
		aMap.put("E0008_0033", Byte.valueOf(ELEMENT_CONTENT_TIME));
		aMap.put("E0008_0070", Byte.valueOf(ELEMENT_MANUFACTURER));
		aMap.put("S0040_a730", Byte.valueOf(CONTENT_SEQUENCE));
		aMap.put("S0040_a043", Byte.valueOf(CONCEPT_NAME_CODE_SEQUENCE));
		aMap.put("E0008_0100", Byte.valueOf(ELEMENT_CODE_VALUE));
		aMap.put("E0008_1155", Byte.valueOf(ELEMENT_REF_SOP_INSTANCE_UID));
		aMap.put("card", Byte.valueOf(ELEMENT_CARD));
		aMap.put("S0040_a168", Byte.valueOf(CONCEPT_CODE_SEQUENCE));
		aMap.put("E0040_a160", Byte.valueOf(ELEMENT_TEXT_VALUE));
		aMap.put("E0070_0022", Byte.valueOf(ELEMENT_GRAPHIC_DATA));
		aMap.put("E0070_0023", Byte.valueOf(ELEMENT_GRAPHIC_TYPE));
		aMap.put("E0040_db73", Byte.valueOf(ELEMENT_REFERENCED_CONTENT_ITEM_IDENTIFIER));
		return aMap;
	}
	/**
	 * Resets all property members.
	 */
	public void reset() {
		// Returns the handler to PARSE_START so startDocument accepts the next parse.
		m_sawManufacturerElementFlag = false;
		m_sawMainContentSequenceElementFlag = false;
		m_locator = null;
		m_currentState = PARSE_START;
		m_collectTextFlag = false;
		m_collectedText = null;
		m_previousKnownState = PARSE_UNKNOWN;
		m_previousCollectTextFlag = false;
		m_unknownElementDepth = 0;
		m_emptyResultFlag = false;
		m_errorResultFlag = false;
		m_responseMessage = null;
		m_sawCodeSequence = false;
		m_elementCardDepth = 0;
		m_markingsAndFindings = null;
		m_currentMarkingsAndFindings = null;
		m_contentDate = null;
		m_contentTime = null;
		m_CADManufacturer = null;
		m_findingsSummary = null;
		m_CADProcessingAndFindingsCard = false;
		m_childContentSequenceDepth = 0;
		m_graphicInfo = null;
		m_imageLibraryCard = false;
		m_readAlgorithmName = false;
		m_readAlgorithmVersion = false;
		m_sawContentDateElementFlag = false;
		m_sawContentTimeElementFlag = false;
		m_sawSingleImageFinding = false;
		m_singleImageFinding = null;
		m_singleImageFindingCardDepth = 0;
	}
}
