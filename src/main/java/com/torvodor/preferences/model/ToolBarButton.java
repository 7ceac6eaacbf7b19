package com.torvodor.preferences.model;

import com.torvodor.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Data class to construct tool bar button component.
 */
public class ToolBarButton {
	
	/**
	 * Behavior values are kept as plain strings and differ in case ("always" against "Never"), so
	 * they must be used exactly as spelled.
	 */
	public static final String DEFAULT_BEHAVIOR_NOT_APPLICABLE = "not_applicable";
	public static final String DEFAULT_BEHAVIOR_ALWAYS = "always";
	public static final String DEFAULT_BEHAVIOR_ONLY_WHEN_SELECTED = "OnlyWhenSelected";
	public static final String DEFAULT_BEHAVIOR_NEVER = "Never";
 

    /**
     * Null when no command items were given or parsed; otherwise a synchronized view over the list
     * passed in.
     */
    private List<ToolBarButtonItem>  itsToolBarButtonItems;
    /**
     * Null when no desc entries were given. An empty array is written as an empty desc element,
     * which fromString reads back as null.
     */
    private ToolBarDescItem[] itsToolBarDescItems;

    private String itsDefaultToolbarBehavior;
    private String itsLaptopModeToolbarBehavior;
    private int itsDefaultFontSize;
    private int itsDefaultFontType;
    private String itsDefaultFontStyle;
    private int itsLaptopModeFontSize;
    private int itsLaptopModeFontType;
    private String itsLaptopModeFontStyle;
    
    

	/**
     * Creates a new ToolBarButton object.
     *
     * @param theToolBarButtonItems a list of tool bar buttons
     * @param theToolBarDescItems the description fields of the tool bar
     * @param theDefaultToolbarBehavior specifies how tool bars display in default mode
     * @param theLaptopModeToolbarBehavior specifies how tool bars display in laptop mode
     * @param theDefaultFontStyle specifies the style of the font used to draw button labels in default mode
     * @param theDefaultFontSize specifies the size of the font used to draw button labels in default mode
     * @param theDefaultFontType specifies the type of the font used to draw button labels in default mode
     * @param theLaptopModeFontStyle specifies the style of the font used to draw button labels in laptop mode
     * @param theLaptopModeFontSize specifies the size of the font used to draw button labels in laptop mode
     * @param theLaptopModeFontType specifies the type of the font used to draw button labels in laptop mode
     */
    public ToolBarButton(List<ToolBarButtonItem> theToolBarButtonItems, ToolBarDescItem[] theToolBarDescItems,
            String theDefaultToolbarBehavior,
            String theLaptopModeToolbarBehavior,
            String theDefaultFontStyle,
            int theDefaultFontSize,
            int theDefaultFontType,
            String theLaptopModeFontStyle,
            int theLaptopModeFontSize,
            int theLaptopModeFontType) {
        // Goes through the setter so the item list is wrapped the same way as on later updates.
        setToolBarButtonItems(theToolBarButtonItems);
        itsDefaultToolbarBehavior = theDefaultToolbarBehavior;
        itsToolBarDescItems = theToolBarDescItems;
        itsLaptopModeToolbarBehavior = theLaptopModeToolbarBehavior;
        itsDefaultFontSize = theDefaultFontSize;
        itsDefaultFontType = theDefaultFontType;
        itsDefaultFontStyle = theDefaultFontStyle;
        itsLaptopModeFontSize = theLaptopModeFontSize;
        itsLaptopModeFontType = theLaptopModeFontType;
        itsLaptopModeFontStyle = theLaptopModeFontStyle;
    }
    
    public ToolBarDescItem[] getToolBarDescItems() {
    	return itsToolBarDescItems;
    }
    
    public void setToolBarDescItems(ToolBarDescItem[] descList) {
    	itsToolBarDescItems = descList;
    }

    /**
     * Get the child nodes contained by the tool bar object.
     *
     * @return list of visual objects
     */
    public List<ToolBarButtonItem> getToolBarButtonItems() {
    	return itsToolBarButtonItems;
    }

    /**
     * Sets the child nodes of the tool bar.
     *
     * @param theToolBarWindowItems list of child nodes
     */
    public void setToolBarButtonItems(List<ToolBarButtonItem> theToolBarWindowItems) {

        // The wrapper is backed by the given list, so changes made through either are seen by
        // both. Only single calls are synchronized; stepping through the list is not.
        itsToolBarButtonItems = (theToolBarWindowItems != null)? Collections.synchronizedList(theToolBarWindowItems) : null;
    }

   

    /**
     * Gets the font size of the default mode.
     *
     * @return font size of the default mode
     */
    public int getDefaultFontSize() {
        return itsDefaultFontSize;
    }

    /**
     * Sets the font size of the default mode.
     *
     * @param theDefaultFontSize font size
     */
    public void setDefaultFontSize(int theDefaultFontSize) {
        itsDefaultFontSize = theDefaultFontSize;
    }

    /**
     * Gets the font style of the default mode.
     *
     * @return font style of the default mode
     */
    public String getDefaultFontStyle() {
        return itsDefaultFontStyle;
    }

    /**
     * Sets the font style of the default mode.
     *
     * @param theDefaultFontStyle font style of the default mode
     */
    public void setDefaultFontStyle(String theDefaultFontStyle) {
        itsDefaultFontStyle = theDefaultFontStyle;
    }

    /**
     * Get the font type of the default mode.
     *
     * @return the font type of the default mode
     */
    public int getDefaultFontType() {
        return itsDefaultFontType;
    }

    /**
     * Sets the font type of the default mode.
     *
     * @param theDefaultFontType the font type of the default mode
     */
    public void setDefaultFontType(int theDefaultFontType) {
        itsDefaultFontType = theDefaultFontType;
    }

    /**
     * Gets the behavior of the default toolbar.
     *
     * @return the behavior of the default toolbar
     */
    public String getDefaultToolbarBehavior() {
        return itsDefaultToolbarBehavior;
    }

    /**
     * Sets the behavior of the default toolbar.
     *
     * @param theDefaultToolbarBehavior the behavior of the default toolbar
     */
    public void setDefaultToolbarBehavior(String theDefaultToolbarBehavior) {
        itsDefaultToolbarBehavior = theDefaultToolbarBehavior;
    }

    /**
     * Gets the font size of the laptop mode.
     *
     * @return font size of the laptop mode
     */
    public int getLaptopModeFontSize() {
        return itsLaptopModeFontSize;
    }

    /**
     * Sets the font size of the laptop mode.
     *
     * @param theLaptopModeFontSize font size of the laptop mode
     */
    public void setLaptopModeFontSize(int theLaptopModeFontSize) {
        itsLaptopModeFontSize = theLaptopModeFontSize;
    }

    /**
     * Gets the font style of the laptop mode.
     *
     * @return font style of the laptop mode
     */
    public String getLaptopModeFontStyle() {
        return itsLaptopModeFontStyle;
    }

    /**
     * Sets the font style of the laptop mode.
     *
     * @param theLaptopModeFontStyle font style of the laptop mode
     */
    public void setLaptopModeFontStyle(String theLaptopModeFontStyle) {
        itsLaptopModeFontStyle = theLaptopModeFontStyle;
    }

    /**
     * Gets the font type of the laptop mode.
     *
     * @return font type of the laptop mode
     */
    public int getLaptopModeFontType() {
        return itsLaptopModeFontType;
    }

    /**
     * Sets the font type of the laptop mode.
     *
     * @param theLaptopModeFontType font type of the laptop mode
     */
    public void setLaptopModeFontType(int theLaptopModeFontType) {
        itsLaptopModeFontType = theLaptopModeFontType;
    }

    /**
     * Gets the behavior of the laptop toolbar.
     *
     * @return behavior of the laptop toolbar
     */
    public String getLaptopModeToolbarBehavior() {
        return itsLaptopModeToolbarBehavior;
    }

    /**
     * Sets the behavior of the laptop toolbar.
     *
     * @param theLaptopModeToolbarBehavior the behavior of the laptop toolbar
     */
    public void setLaptopModeToolbarBehavior(String theLaptopModeToolbarBehavior) {
        itsLaptopModeToolbarBehavior = theLaptopModeToolbarBehavior;
    }

    /**
     * Gets the object instance of tool bar button from the configuration xml document.
     * 
     * <ToolbarButton defaultBehavior="..." laptopBehavior="..." defaultFontSize="..." ...>
        <cmd>
        commandCode\@\toolBarName,...
        </cmd>
        <desc>
        PatientName:true,PatientID:false
        </desc>
        </ToolbarButton>
     *
     * @param theXmlString object instance of tool bar button from the configuration xml document
     * @param theToolbarItemName not used
     *
     * @return the new ToolBarButton
     *
     * @throws Exception if the xml document cannot be parsed
     */
    public static ToolBarButton fromString(String theXmlString, String theToolbarItemName)
            throws Exception {
        DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Any input carrying a DOCTYPE declaration fails to parse, and the exception reaches the
        // caller.
        aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
        InputSource aSource = new InputSource(new StringReader(theXmlString));
        Document aDocument = aDocumentBuilder.parse(aSource);
        // Only the first ToolbarButton element is read. Without one, item(0) is null and the next
        // line throws NullPointerException.
        Element aToolbarElement = (Element)aDocument.getElementsByTagName("ToolbarButton").item(0);
        List<ToolBarButtonItem> aToolBarButtonItems = null;
        ToolBarDescItem[] aToolBarDescItems = null;
        NodeList aChildNodes = aToolbarElement.getChildNodes();
        String aCommandString = null;
        String aDescString = null;
		
		for (int i = 0; i < aChildNodes.getLength(); i++) {
            Node aChildNode = aChildNodes.item(i);
            String aTagName = aChildNode.getNodeName();
            // Only the first child node's text is taken, so content split by a comment or CDATA
            // section is cut short. An empty element leaves the string null, and a repeated cmd or
            // desc replaces the earlier one.
            if ("cmd".equals(aTagName) && aChildNode.getFirstChild() != null) {
            	aCommandString = aChildNode.getFirstChild().getNodeValue();
            } else if ("desc".equals(aTagName) && aChildNode.getFirstChild() != null) {
            	aDescString = aChildNode.getFirstChild().getNodeValue();
            }
        }
		
		// A missing or blank cmd leaves the item list null rather than empty.
		if (aCommandString != null && aCommandString.trim().length() > 0) {
			// Only the whole string is trimmed. Whitespace around each comma-separated entry stays
			// part of its code or name.
			String[] aCommandInformation = aCommandString.trim().split(",");
		
			aToolBarButtonItems = new ArrayList<ToolBarButtonItem>();
			for (int i = 0; i < aCommandInformation.length; i++) {
				 // The delimiter argument is the characters backslash, at and backslash, each
				 // taken as a separate delimiter. "ZOOM\@\Main" gives "ZOOM" and "Main". An entry
				 // with fewer than two tokens throws NoSuchElementException, and tokens after the
				 // second are dropped.
				 StringTokenizer aStringTokenizer = new StringTokenizer(aCommandInformation[i], "\\@\\");
				 String aCommandCode = (String)aStringTokenizer.nextElement();
				 String aToolBarName = (String)aStringTokenizer.nextElement();
				 aToolBarButtonItems.add(new ToolBarButtonItem(aCommandCode, aToolBarName));
			}
		}
		
		if (aDescString != null && aDescString.trim().length() > 0) {
			String[] aDescStringArray = aDescString.trim().split(",");
			aToolBarDescItems = new ToolBarDescItem[aDescStringArray.length];
			for (int i = 0; i < aDescStringArray.length; i++) {
				// Each entry must hold a colon, as in "PatientName:true", or the next line throws
				// ArrayIndexOutOfBoundsException. Any value other than "true", in any case, reads
				// as false.
				String[] aSplitValues = aDescStringArray[i].split(":");
				aToolBarDescItems[i] = new ToolBarDescItem(aSplitValues[0].trim(), Boolean.parseBoolean(aSplitValues[1].trim()));
			}
		}
		
        // A missing attribute reads as an empty string. The behavior and style fields then hold
        // "", but the four numeric font attributes must be present and numeric, or parseInt throws
        // NumberFormatException.
        return new ToolBarButton(aToolBarButtonItems, aToolBarDescItems,
                aToolbarElement.getAttribute("defaultBehavior"),
                aToolbarElement.getAttribute("laptopBehavior"),
                aToolbarElement.getAttribute("defaultFontStyle"),
                Integer.parseInt(aToolbarElement.getAttribute("defaultFontSize")),
                Integer.parseInt(aToolbarElement.getAttribute("defaultFontType")),
                aToolbarElement.getAttribute("laptopFontStyle"),
                Integer.parseInt(aToolbarElement.getAttribute("laptopFontSize")),
                Integer.parseInt(aToolbarElement.getAttribute("laptopFontType")));

    }

    /**
     * find a tool bar button item based on command code.
     *
     * @param theCommandCode command code the tool bar button ietm uses
     *
     * @return Tool bar button item
     */
    public ToolBarButtonItem findCommand(String theCommandCode) {
        ToolBarButtonItem anItem;
        ToolBarButtonItem aMatchedItem = null;
        if (itsToolBarButtonItems != null) {
            for (int i = 0; i < itsToolBarButtonItems.size(); i++) {
                anItem = itsToolBarButtonItems.get(i);
                // Items with a null command code are skipped and the first match wins. A null
                // argument never matches.
                if (anItem.getCommandCode() != null &&
                        anItem.getCommandCode().equals(theCommandCode)) {
                    aMatchedItem = anItem;

                    break;
                }
            }
        }

        return aMatchedItem;
    }
    
    /**
     * Builds the same markup as toString, but the given text is used as the cmd body in place of
     * the current items. That text is expected in "code\@\toolbar,..." form, and a null or empty
     * value leaves out the cmd element.
     */
    public String getCommandReplacedString(String theCommandString) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<ToolbarButton ");
		sb.append("defaultBehavior=\"" + itsDefaultToolbarBehavior + "\" ");
		sb.append("laptopBehavior=\"" + itsLaptopModeToolbarBehavior + "\" ");
		sb.append("defaultFontSize=\"" + itsDefaultFontSize + "\" ");
		sb.append("defaultFontType=\"" + itsDefaultFontType + "\" ");
		sb.append("defaultFontStyle=\"" + itsDefaultFontStyle + "\" ");
		sb.append("laptopFontSize=\"" + itsLaptopModeFontSize + "\" ");
		sb.append("laptopFontType=\"" + itsLaptopModeFontType + "\" ");
		// Null string fields are written as the text "null" and read back as that text.
		sb.append("laptopFontStyle=\"" + itsLaptopModeFontStyle + "\">");
		if (!StringUtils.isNullOrEmpty(theCommandString)) {
            sb.append("<cmd>");
            sb.append(theCommandString);
            sb.append("</cmd>");
        } 
		if (itsToolBarDescItems != null) {
        	sb.append("<desc>");
        	String descString = "";
        	for (ToolBarDescItem descItem : itsToolBarDescItems) {
        		if (descString.length() > 0)
        			descString += ",";
        		// Every desc item needs a non-null visible flag, or booleanValue throws
        		// NullPointerException.
        		descString += descItem.getFieldTag() + ":" + descItem.getVisible().booleanValue();
        	}
        	sb.append(descString);
        	sb.append("</desc>");
        }
		
        sb.append("</ToolbarButton>");
    	return sb.toString();
    }

    public String toString() {
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append("<ToolbarButton ");
        aStringBuilder.append("defaultBehavior=\"" + itsDefaultToolbarBehavior + "\" ");
        aStringBuilder.append("laptopBehavior=\"" + itsLaptopModeToolbarBehavior + "\" ");
        aStringBuilder.append("defaultFontSize=\"" + itsDefaultFontSize + "\" ");
        aStringBuilder.append("defaultFontType=\"" + itsDefaultFontType + "\" ");
        aStringBuilder.append("defaultFontStyle=\"" + itsDefaultFontStyle + "\" ");
        aStringBuilder.append("laptopFontSize=\"" + itsLaptopModeFontSize + "\" ");
        aStringBuilder.append("laptopFontType=\"" + itsLaptopModeFontType + "\" ");
        aStringBuilder.append("laptopFontStyle=\"" + itsLaptopModeFontStyle + "\">");
        
        // An empty list still writes an empty cmd element, which fromString reads back as a null
        // list.
        if (itsToolBarButtonItems != null) {
            String aCommandString = "";
            aStringBuilder.append("<cmd>");
            for (ToolBarButtonItem aToolBarActionItem : itsToolBarButtonItems) {
                if (aCommandString.length() > 0)
					aCommandString += ",";
                // The literal "\\@\\" is backslash, at, backslash, the separator fromString splits
                // on. Two items give "ZOOM\@\Main,PAN\@\Main".
                aCommandString += (aToolBarActionItem.getCommandCode() + "\\@\\" + aToolBarActionItem.getToolBarName());
            }
            aStringBuilder.append(aCommandString);
            aStringBuilder.append("</cmd>");
            
        }
        
        if (itsToolBarDescItems != null) {
        	aStringBuilder.append("<desc>");
        	String descString = "";
        	for (ToolBarDescItem descItem : itsToolBarDescItems) {
        		if (descString.length() > 0)
        			descString += ",";
        		descString += descItem.getFieldTag() + ":" + descItem.getVisible().booleanValue();
        	}
        	aStringBuilder.append(descString);
        	aStringBuilder.append("</desc>");
        }
        
        aStringBuilder.append("</ToolbarButton>");
        
        return aStringBuilder.toString();
    }
    
    /**
     * Removes only the first item whose command code equals the argument. The item list must not
     * be null, and every item checked before a match needs a non-null command code. Removal also
     * changes the list first given to this object.
     */
    public boolean removeButtonItem(String theMacroCode) {
    	 Iterator<ToolBarButtonItem> anIterator = itsToolBarButtonItems.iterator();
         while(anIterator.hasNext()){
        	 ToolBarButtonItem aToolBarButtonItem = anIterator.next();
             if(aToolBarButtonItem.getCommandCode().equals(theMacroCode)){
            	 anIterator.remove();
                return true;
             }
         }
         return false;
    }
}
