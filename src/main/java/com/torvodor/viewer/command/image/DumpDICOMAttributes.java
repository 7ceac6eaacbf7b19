package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMElement;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.mcw.MCfile;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for Executing the Dump DICOM Attributes Feature, 
 * to display the DICOM File used for the Study in the Viewer in Default Browser 
 * in the Required HTML Format.
 * 
 */
public class DumpDICOMAttributes extends ImageWindowCommandAdapter
{
	/** Tag up to which we want to read the dicom file 7FE00010 in hex */
	private static final int UP_TO_TAG = 0x7FE00010;
	
	/** Instance Variable holding the Root Element of Document */
	private Element itsRootElement;
	
	/** Instance Variable holding the XML Document */
	private Document itsDocument;

	/**  Title to be pasted into the HTML File */
	private String itsTitle = "";

	/** File name of the Style Sheet */
	private static final String STYLESHEET_NAME = "DicomDump.xsl";
	
	/** Name of the Root Tag */
	private static final String ROOT_TAG = "Root";

	/** Name of the Title Tag */
	private static final String TITLE_TAG = "TITLE";
	
	/** Name of the Server_Version Tag */
	private static final String SERVER_VERSION = "Server_Version";
	
	/** Name of the Tag element */
	private static final String TAG = "Tag";
	
	/** Name of the Group element */
	private static final String GROUP = "Group";
	
	/** Name of the Element element */
	private static final String ELEMENT = "Element";
	
	/** Name of the Tag_Description element */
	private static final String TAG_DESCRIPTION = "Tag_Description";
	
	/** Name of the VR element */
	private static final String VR = "VR";
	
	/** Name of the VM element */
	private static final String VM = "VM";
	
	/** Name of the Length element */
	private static final String LENGTH = "Length";
	
	/** Name of the Tag_Value element */
	private static final String TAG_VALUE = "Tag_Value";
	
	/** File Extension for HTML File */
	private static final String HTML_EXTENSION = ".html";
	
	/** File Extension for Text File */
	private static final String TEXT_FILE_EXTENSION = ".txt";
	
	/** Group Id for the Merge Private Group */
    private static final String MERGE_PRIVATE_TAG_GROUP_ID = "0023";
	
	/**
	 *  Instance variable used for logging messages
	 */
	private static Logger itsLogger = Logger.getLogger(DumpDICOMAttributes.class);

	/**
	 * 
	 * Method called when the user selects the menu item
	 * 
	 * @param theSource
	 *            the source of the original command
	 */
	@Override
	public void execute(Object theSource)
	{
		// Gets the Image Window
		ImageWindow aSelectedImageWindow = findImageWindow(theSource);

		// Gets the Image
		Image anImage = aSelectedImageWindow == null ? null : aSelectedImageWindow.getImageModel();

		// Fetch the image view container
		ImageViewerContainer aContainer = aSelectedImageWindow == null ? null : aSelectedImageWindow.getImageViewerContainer();

		// Get the study locator
		StudyLocator theStudyLocator = aContainer == null ? null : aContainer.getStudyLocator();

		// Run a try catch block to capture the exceptions alone
		try
		{
			// With no selected window or no image model the command does nothing and logs nothing.
			if (anImage != null)
			{
				// Getting the image number
				int anImageNumber = Integer.parseInt(anImage.getImageNumber().trim());

				// Root directory of the image cache
				File aCacheRootDir = TorvodorApplicationDirectoryLocator.getImageCachePathFile();

				// Object Creation for File Locator
				FileLocator aFileLocator = new FileLocator(anImage, aCacheRootDir.getAbsolutePath(), ((theStudyLocator == null) ? "" : theStudyLocator.getServerURL()),
						((theStudyLocator == null) ? "" : theStudyLocator.getAuthorizationString()), StudyManager.getLossless(), anImageNumber);

				// Assigning the cached file path location to a File
				File demoFilePath = aFileLocator.getCachedDemoFile();

				// When the located cached file is absent and its path ends in ".dcm", the same
				// path with ".dem" is tried in its place.
				if (demoFilePath != null && !demoFilePath.exists())
				{
					String aDemoFileLocation = demoFilePath.getAbsolutePath();
					if (aDemoFileLocation.endsWith(".dcm"))
					{
						aDemoFileLocation = aDemoFileLocation.replace(".dcm", ".dem");
						demoFilePath = new File(aDemoFileLocation);
					}
				}

				// Only an existing file is dumped; otherwise the path, or "null", is logged and no
				// browser window opens.
				if (demoFilePath != null && demoFilePath.exists())
				{
					// The study stays null when the window has no series; series and study are
					// passed on for the PDE value lookup.
					Study study = null;
					// Get the series of the selected window and its study
					Series series = aSelectedImageWindow.getSeries();
					if (series != null)
					{
						study = series.getOwner();
					}
					dumpDicomAttributes(demoFilePath, anImage, series, study);
				}
				else
				{
					itsLogger.error("Cached File path does not exist for Study to perform dump DICOM attributes : " + (demoFilePath == null ? "null" : demoFilePath.getAbsolutePath()));
				}
			}
		}
		catch (Exception theException)
		{
			// Every failure ends here as a log entry only, including a non-numeric image number
			// rejected by parseInt.
			itsLogger.error("Exception While Executing the Dump DICOM Attribute Method", theException);
		}
	}

	/**
	 * 
	 * Method to the Activate the DICOM XML Tag and it Values
	 * 
	 * @param theDICOMFilePath
	 *            DICOM File Location
	 * 
	 */
	private void dumpDicomAttributes(File theDICOMFilePath, Image theImage, Series series, Study study) throws IOException
	{
		// Instance variable for HTML File
		String dumpHTML = theDICOMFilePath.getAbsolutePath() + HTML_EXTENSION;

		// Creating a Object for MCFile
		MCfile aMcFile = new MCfile();
		// Read the DICOM file up to the pixel data tag
		aMcFile.readP10File(theDICOMFilePath.getAbsolutePath(), UP_TO_TAG);
		// Creating a Object for Temporary File
		File aTempFile = new File(theDICOMFilePath.getAbsolutePath() + TEXT_FILE_EXTENSION);
		// File to be deleted on exit
		aTempFile.deleteOnExit();
		// Print Stream is Used for List Method
		PrintStream aPrintStream = new PrintStream(aTempFile, "UTF-8");

		/*
		 * Populate the given PrintStream with the contents of the file that was
		 * read, in a "dcmdump"-like fashion (that is, a format similar to
		 * DCMTK's dcmdump utility).
		 */
		aMcFile.list(aPrintStream);

		/* Reading the Freshly Created Temp File */
		BufferedReader aBufferedReader = null;

		// These fields carry over between lines: a line containing "VR: " sets group, element,
		// description, VR and VM, and the next line starting with "(" uses them to emit one Tag.
		String aRead; // To store the line
		// Tags
		String theGroup = "";
		String theElement = "";
		String theTagDescription = "";
		String theVRValue = "";
		String theVMValue = "";
		String theLength = "";
		// Reading the Tag Values from the String And Removing | ,< and (
		String theValue = "";

		try
		{
			/* To Read the Temp File */
			aBufferedReader = new BufferedReader(new FileReader(aTempFile));
			List<DICOMElement> aDicomObjectList = null;
			// The title is set before createXMLFile runs, because that method copies itsTitle into
			// the TITLE element. Without a DICOM object, itsTitle stays "".
			itsTitle = "";
			DICOMDataObjectProxy aDICOMObject = theImage.getDICOMObject();
			if (aDICOMObject != null)
			{
				// Tags (0010,0010), (0010,0020) and (0008,0050)
				itsTitle = aDICOMObject.getString(0x00100010) + "|" + aDICOMObject.getString(0x00100020) + "|" + aDICOMObject.getString(0x00080050);
				// Get all dicom elements.
				aDicomObjectList = aDICOMObject.getAllDICOMElements();
			}

			// Function for Creation of XML FIle
			createXMLFile();

			// Skips everything before the "File Meta Information attributes:" heading. The heading
			// itself becomes the first line of the loop and yields no tag. If the heading never
			// appears, readLine returns null, the exception is caught below, and the HTML is still
			// produced with no tags.
			while (!(aRead = aBufferedReader.readLine()).contains("File Meta Information attributes:"))
				;
			do
			{
				// Blank lines are ignored.
				if (aRead.trim().length() > 0)
				{
					aRead = aRead.trim();
					// Replace < symbol with space for readability
					aRead = aRead.replace("<", " ");

					aRead = aRead.replace("<", " ");

					// For tag Group Length change to "group Length" for
					// readability
					aRead = aRead.replace("Group 0002 Length", "Group Length");

					// String which contains VR
					if (aRead.contains("VR: "))
					{
						// Fixed columns: characters 0-3 hold the hex group, and 5-9 hold the
						// element. The element slice is five characters wide, so it is trimmed
						// before every hex parse and PDE lookup.
						theGroup = aRead.substring(0, 4);
						theElement = aRead.substring(5, 10);
						//DICOM dump converts the private element to human readable format 
						//we need to retrieve the description from dicom elements
						if (theGroup.equals(MERGE_PRIVATE_TAG_GROUP_ID) && (aDicomObjectList != null && !aDicomObjectList.isEmpty()))
						{
							for (Iterator iterator = aDicomObjectList.iterator(); iterator.hasNext();)
							{
								DICOMElement anObject = (DICOMElement) iterator.next();

								if (anObject instanceof DICOMElement)
								{
									// Linear search: the first element whose group and element
									// equal the hex-parsed columns supplies the description.
									if (anObject != null && (anObject.getGroup() == Integer.parseInt(theGroup.trim(), 16) && (anObject.getElement() == Integer.parseInt(theElement.trim(), 16))))
									{
										theTagDescription = anObject.getName();
										break;
									}
								}
							}
						}
						else
						{
							// The description runs from column 10 up to two characters before
							// "VR:".
							theTagDescription = aRead.substring(10, aRead.indexOf("VR:") - 2).trim();
						}
						// VR and VM are fixed-width slices taken just after their labels. VR is
						// three characters and VM is two, each including the separating space.
						theVRValue = aRead.substring(aRead.indexOf("VR:") + 3, aRead.indexOf("VR:") + 6);
						theVMValue = aRead.substring(aRead.indexOf("VM:") + 3, aRead.indexOf("VM") + 5);
					}
					// string which contains the Tag Value which has info
					// about the tag value with length , size etc
					else if (aRead.startsWith("("))
					{
						aRead = aRead.trim();
						// The line starts with "(", so the length is columns 1-7, parsed as
						// decimal. A slice that is not a number throws and ends the whole listing
						// in the catch below; tags added so far are still rendered.
						int length = Integer.parseInt(aRead.substring(aRead.indexOf("(") + 1, 8));

						String value;
						try
						{
							// The value lies between the first and last "|". With a single "|" the
							// range is inverted, and with none it starts at -1; either way it
							// throws, and the fallback takes the rest of the line.
							value = aRead.substring(aRead.indexOf("|") + 1, aRead.lastIndexOf("|"));
						}
						catch (StringIndexOutOfBoundsException theException)
						{
							value = aRead.substring(aRead.indexOf("|") + 1, aRead.length());
						}

						theLength = String.valueOf(length);

						// Values of 64 bytes or more are shown as a placeholder, e.g. length 128
						// gives "Bulk<128Bytes>".
						theValue = (length < 64) ? value.trim() : "Bulk<" + length + "Bytes>";
						// the value continues on the next line when the
						// length is larger than the text read so far
						if (length > (value.length() + 1) && length < 64)
						{
							// Exactly one more line is consumed. It is appended only if it starts
							// with "|"; otherwise it is dropped, not reprocessed.
							String aNextLineValue = aBufferedReader.readLine();
							if (aNextLineValue.trim().startsWith("|"))
							{
								try
								{
									aNextLineValue = aNextLineValue.substring(aNextLineValue.indexOf("|") + 1, aNextLineValue.lastIndexOf("|"));
								}
								catch (StringIndexOutOfBoundsException theException)
								{
									aNextLineValue = aNextLineValue.substring(aNextLineValue.indexOf("|") + 1, aNextLineValue.length());
								}
								theValue += aNextLineValue;
							}
						}
						// QC user updated data is there in a mapping file.
						// change in drop down item is not going to reflect
						// in DCM File. So when a Dicom dump request is
						// there
						// then check for each tag if it is a PDE
						// tag. if yes then get the updated values and use.
						// In case of exception append '?' to old value.
						try
						{
							if (QCModelOperationsUtil.isPDETag(theGroup.trim(), theElement.trim()))
							{
								theValue = QCModelOperationsUtil.getCurrentTagValue(theGroup.trim(), theElement.trim(), theValue, series, study);
							}
						}
						catch (Exception e)
						{
							itsLogger.warn("Error on setting the updated vlaue. Use the old value + ? instead. the group: " + theGroup + " and Element: " + theElement + " for file: "
									+ theDICOMFilePath.getAbsolutePath());
							theValue = theValue + " ?";
						}
						// Emits one Tag per value line, using the fields from the most recent
						// header line.
						createTags(theGroup, theElement, theTagDescription, theVRValue, theVMValue, theLength, theValue);
					}

				}
			}
			while ((aRead = aBufferedReader.readLine()) != null);

		}
		catch (Exception theException)
		{
			// Reading stops at the first failure. Tags already added stay, and the finally block
			// still renders them.
			itsLogger.error("Exception while Reading the Temp File and Obtaining Tag Values.", theException);
		}
		finally
		{
			if (aBufferedReader != null)
			{
				aBufferedReader.close();
			}
			// Deleted here at once; the earlier deleteOnExit only covers runs that never reach
			// this point.
			if (aTempFile != null)
			{
				aTempFile.delete();
			}

			aMcFile.dispose();
			aPrintStream.close();
			/* Function to Transform Xml to HTML using XSLT and Opening it */
			transferXMLToHTMLUsingXSLT(dumpHTML);
		}
	}

	/**
	 * Method to Show the DICOM XML HTML File in the Default Web Browser
	 * 
	 * @param theURL
	 *            HTML File Location
	 */
	private void openWebpage(String theURL)
	{
		try
		{
			// Failures, such as no desktop support or a malformed URL, are only logged.
			Desktop.getDesktop().browse(new URL(theURL).toURI());
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception While Displaying the DICOM DUMP File URL in Default Browser", theException);
		}
	}

	/**
	 * Method to create XML Document Object Model and Creating Tags
	 * 
	 */
	private void createXMLFile()
	{

		try
		{
			// Instance variable Creating a createBuilderFactory
			DocumentBuilderFactory aDocumentFactory = DocumentBuilderFactory.newInstance();

			// Each call builds a fresh document, so tags from an earlier dump are not carried
			// over.
			DocumentBuilder aDocumentBuilder = aDocumentFactory.newDocumentBuilder();
			// Create an new document
			itsDocument = aDocumentBuilder.newDocument();
			// Creating Root Document
			itsRootElement = itsDocument.createElement(ROOT_TAG);
			// Giving Document as a Child to root element
			itsDocument.appendChild(itsRootElement);

			// Preference Configuration and Getting Torvodor version property
			PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
			ServerConfiguration aServerConfiguration = aPreferenceManager.getServerConfiguration();
			// The server version is "" when the property is missing.
			String aServerVersion = aServerConfiguration.getTorvodorServerProperty("TorvodorServerVersion", "");

			/* Instance variable Creating an element Server_Version Tag */
			Element aServerVersionElement = itsDocument.createElement(SERVER_VERSION);
			/* Adding TextNode directly to the TAG */
			aServerVersionElement.appendChild(itsDocument.createTextNode(aServerVersion));
			/* addChild element to the Root Node */
			itsRootElement.appendChild(aServerVersionElement);

			// Creation of Title Tag
			Element aTitleElement = itsDocument.createElement(TITLE_TAG);
			// Uses itsTitle as set by the caller before this call.
			aTitleElement.appendChild(itsDocument.createTextNode(itsTitle));
			// addChild element to the Root Node
			itsRootElement.appendChild(aTitleElement);

		}
		catch (Exception theException)
		{
			itsLogger.error("Exception While Creating a XML Document and Adding the Root Tag,Title Tag and Server Version tag as a Node", theException);
		}

	}

	/**
	 * 
	 * Method to Transform XML to HTML using XSLT
	 * 
	 * @param theDumpHTML
	 *            HTML File Name
	 */
	private void transferXMLToHTMLUsingXSLT(String theDumpHTML)
	{
		try
		{
			// Instance of Transformer
			Transformer itsTransformer = null;

			// HTML is written and opened only when DicomDump.xsl exists in the user's local config
			// directory; otherwise only a warning is logged.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			
			// fetching the Style Sheet Location
			if (!StringUtils.isNullOrEmpty(getUserLocalLocationforStyleSheet()))
			{
				// Getting the Style Sheet file from the Specified Location
				Source aXSLStyleSheet = new StreamSource(getUserLocalLocationforStyleSheet());

				// The stylesheet lookup runs again here and re-checks that the file exists.
				itsTransformer = transformerFactory.newTransformer(aXSLStyleSheet);
				// Transform the XML document into the HTML file
				itsTransformer.transform(new DOMSource(itsDocument), new StreamResult(new File(theDumpHTML)));

				// Open this HTML in a default Web Browser
				openWebpage(new File(theDumpHTML).toURI().toString());

			}
			else
			{
				itsLogger.warn("User Specific Location for StyleSheet is null or empty");
			}

		}
		catch (TransformerConfigurationException theException)
		{
			itsLogger.error("Exception during Transformer Configuration", theException);
		}
		catch (TransformerException theException)
		{
			itsLogger.error("Exception in Transformer", theException);

		}
		catch (Exception theException)
		{
			itsLogger.error("Exception during the Transformer of XML to HTML and Dumping it.", theException);
		}
	}

	/**
	 * Method to Creating the Tag's
	 * 
	 * @param theGroup
	 *            Group
	 * @param theElement
	 *            Element
	 * @param theTagDescription
	 *            Tag Description
	 * @param theVRValue
	 *            VR
	 * @param theVMValue
	 *            VM
	 * @param theLength
	 *            Tag Length
	 * @param theTagValue
	 *            Tag Value
	 */
	private void createTags(String theGroup, String theElement, String theTagDescription, String theVRValue, String theVMValue, String theLength, String theTagValue)
	{
		/* Creating Tag Element */
		Element aTagElement = itsDocument.createElement(TAG);
		/* addChild element to the Root Node */
		itsRootElement.appendChild(aTagElement);

		/* Creation of Group Tag */
		Element aGroupElement = itsDocument.createElement(GROUP);
		aGroupElement.appendChild(itsDocument.createTextNode(theGroup));
		aTagElement.appendChild(aGroupElement);

		/* Creation of Element Tag */
		Element aElement = itsDocument.createElement(ELEMENT);
		aElement.appendChild(itsDocument.createTextNode(theElement));
		aTagElement.appendChild(aElement);

		/* Creation of Tag_Description Tag */
		Element aTagDescriptionElement = itsDocument.createElement(TAG_DESCRIPTION);
		aTagDescriptionElement.appendChild(itsDocument.createTextNode(theTagDescription));
		aTagElement.appendChild(aTagDescriptionElement);

		/* Creation of VR Tag */
		Element aVRElement = itsDocument.createElement(VR);
		aVRElement.appendChild(itsDocument.createTextNode(theVRValue));
		aTagElement.appendChild(aVRElement);

		/* Creation of VM Tag */
		Element aVMElement = itsDocument.createElement(VM);
		aVMElement.appendChild(itsDocument.createTextNode(theVMValue));
		aTagElement.appendChild(aVMElement);

		/* Creation of Length Tag */
		Element aLengthElement = itsDocument.createElement(LENGTH);
		aLengthElement.appendChild(itsDocument.createTextNode(theLength));
		aTagElement.appendChild(aLengthElement);

		/* Creation of Tag Value Tag */
		Element aValueElement = itsDocument.createElement(TAG_VALUE);
		aValueElement.appendChild(itsDocument.createTextNode(theTagValue));
		aTagElement.appendChild(aValueElement);
	}

	/**
	 * Method to Get the Location of Dump DICOM XSL (Style Sheet)
	 * 
	 * @return Location of Dump DICOM XSL (Style Sheet)
	 * 
	 */
	private String getUserLocalLocationforStyleSheet()
	{
		// Returns "" both when the stylesheet file is missing and on any error; callers treat ""
		// as "no stylesheet".
		String aLocalConfigPathFile = "";

		try
		{
			File userSpecificLocalConfigPathFile = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile();
			aLocalConfigPathFile = userSpecificLocalConfigPathFile.getAbsolutePath() + File.separator + STYLESHEET_NAME;

			File aFile = new File(aLocalConfigPathFile);

			if (!aFile.exists())
			{
				return "";
			}
		}
		catch (Exception exception)
		{
			itsLogger.error("Exception while fetching the User Specific Local Config Path File for Stylesheet", exception);
			return "";
		}

		return aLocalConfigPathFile;
	}

	/** Array storing the Dump DICOM Attributes menu item */
	private JMenuItem itsMenuItem[] = new JMenuItem[1];

	/**
	 * Returns the menu item to be added to the menu that calls the execute method of this class.
	 * 
	 * @param theSource
	 *            the source for the action
	 * @return the menu item for the toolbar
	 */
	@Override
	public JMenuItem[] getMenuItem(Object theSource)
	{
		// Created once per instance; later calls return the same array, whose listener keeps the
		// source from the first call.
		if (itsMenuItem[0] == null)
		{
			itsMenuItem[0] = new JMenuItem("Dump DICOM Attributes");
			itsMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
			itsMenuItem[0].setEnabled(true);
		}

		return itsMenuItem;
	}
}
