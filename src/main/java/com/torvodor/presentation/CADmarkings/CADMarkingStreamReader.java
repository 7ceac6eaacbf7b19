/*
 * Parses CAD SR XML with a SAX reader and returns the MarkingsAndFindings list that a
 * CADMarkingsHandler fills during the parse. The constructor runs init once, which builds the
 * handler and reader and sets the handler as both content and error handler. Every read call then
 * hands the handler a new empty list and parses into it, so one reader and handler serve all
 * calls. Any failure reaches the caller as a SAXParseException, with other exceptions wrapped
 * inside one.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.util.SortableArrayList;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * CADMarkingStreamReader is used to read the CAD SR XML data
 * and create a list of MarkingsAndFindings objects.
 *
 */
public class CADMarkingStreamReader 
{
	
	public CADMarkingStreamReader() throws SAXException
	{
		init();
	}
	
	/**
	 * Returns the list only after a complete parse; on failure it throws and the partly filled
	 * list is not returned. Each call gives the shared handler a new list, replacing the one set
	 * by any earlier call.
	 */
	public SortableArrayList<MarkingsAndFindings> read(InputSource theInputSource) throws SAXParseException
	{
		SortableArrayList<MarkingsAndFindings> aResult = null;
		
		try
		{
			aResult = new SortableArrayList<MarkingsAndFindings>();
			itsResultHandler.setMarkingsAndFindingsInfo(aResult);
			try
			{
				itsXMLReader.parse(theInputSource);
			}
			catch (Exception anException)
			{
				// A SAXParseException is rethrown unchanged so its location details survive; any
				// other exception, such as an IOException from the source, is wrapped with a null
				// locator.
				if (anException instanceof SAXParseException)
				{
					throw anException;
				}
				
				throw new SAXParseException("Exception while parsing CAD SR info from XML", null, anException);
			}
		}
		catch (SAXParseException anException)
		{
			// Lets SAXParseException from the inner block pass through as is, so the generic catch
			// below does not wrap it a second time.
			throw anException;
		}
		catch (Exception anException)
		{
			throw new SAXParseException("Exception while creating CAD SR info from XML", null, anException);
		}
		
		return aResult;
	}
	
	/**
	 * Package-private convenience that buffers the stream unless it is already a
	 * BufferedInputStream, then delegates to the InputSource overload.
	 */
	SortableArrayList<MarkingsAndFindings> read(InputStream theStream) throws SAXParseException
	{
		if (theStream instanceof BufferedInputStream)
		{
			return read(new InputSource(theStream));
		}
		
		return read(new InputSource(new BufferedInputStream(theStream)));
	}
	
	/**
	 * Each feature is set in its own try, so a parser that rejects one feature still receives the
	 * rest; a rejected feature keeps the parser default.
	 */
	private final void init() throws SAXException
	{
		try
		{
			itsResultHandler = new CADMarkingsHandler();
			
			itsXMLReader = XMLReaderFactory.createXMLReader();
			itsXMLReader.setContentHandler(itsResultHandler);
			itsXMLReader.setErrorHandler(itsResultHandler);
			
			try
			{
				// DTD and schema validation are off, and namespace processing is on without prefix
				// attributes, so the handler receives namespace-aware names without xmlns
				// attributes.
				itsXMLReader.setFeature("http://xml.org/sax/features/validation", false);
			}
			catch (SAXException anException) {} // TODO: log issue
			
			try
			{
				itsXMLReader.setFeature("http://xml.org/sax/features/namespaces", true);
			}
			catch (SAXException anException) {} // TODO: log issue
			
			try
			{				
				itsXMLReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			}
			catch (SAXException anException) {} // TODO: log issue
			
			try
			{
				itsXMLReader.setFeature("http://apache.org/xml/features/validation/schema", false);
			}
			catch (SAXException anException) {} // TODO: log issue
			
			// Do not resolve external entities or external DTDs
			try
			{
				itsXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (SAXException anException) {}
			
			try
			{
				itsXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException anException) {}
			
			try
			{
				itsXMLReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException anException) {}
		}
        catch (SAXException anException)
		{
        	// A SAXException, such as one from createXMLReader, passes through unchanged; any
        	// other exception raised while building the handler or reader is wrapped in a
        	// SAXException.
        	throw anException;
        }
		catch (Exception anException)
		{
			throw new SAXException("Error during MGCADMarkingStreamReader construction. See wrapped Exception for details.", anException);
		}
	}
	
	/**
	 * Created once in init and reused by every read, which gives it a new target list before each
	 * parse.
	 */
	private CADMarkingsHandler itsResultHandler = null;
	private XMLReader itsXMLReader = null;	
}
