/*
 * Holds the ordered toolbar command entries and converts them to and from a small XML form. In
 * that form, a single cmd element packs every entry into one string: entries are joined by commas,
 * and each entry's fields by colons in a fixed order. fromString parses that text into
 * ToolBarActionItem objects, and toString writes the same field order back.
 * getCommandReplacedString wraps an already packed string. findCommand, updateToolbarAction,
 * addActionItem and removeActionItem change the held list in place and match entries by command
 * code.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.StringUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ToolBar
{
    /**
     * Separates whole entries inside the cmd text, while VALUE_SEPARATOR separates the fields of
     * one entry. A field value containing either character would split or shift the fields when
     * fromString reads it back.
     */
    private static final String SEPERATOR = ",";
    private List<ToolBarActionItem> itsToolBarActionItems = new ArrayList<ToolBarActionItem>();
    public static final String VALUE_SEPARATOR = ":";

    public ToolBar(List<ToolBarActionItem> theToolBarActionItems)
    {
        // The synchronized wrapper is a view backed by the caller's list, so changes made through
        // either reference are seen through the other.
        itsToolBarActionItems = Collections.synchronizedList(theToolBarActionItems);
    }

    public List<ToolBarActionItem> getToolBarActionItems()
    {
        return itsToolBarActionItems;
    }

    public void setToolBarActionItems(List<ToolBarActionItem> theToolBarActionItem)
    {
        itsToolBarActionItems = Collections.synchronizedList(theToolBarActionItem);
    }

    /**
     * Returns the first entry whose code equals theCommandCode, or null if none does. Entries with
     * a null code are skipped, and a null argument never matches because equals(null) is false.
     */
    public ToolBarActionItem findCommand(String theCommandCode)
    {
        ToolBarActionItem anItem;
        if (itsToolBarActionItems != null)
        {
            for (int i = 0; i < itsToolBarActionItems.size(); i++)
            {
                anItem = itsToolBarActionItems.get(i);
                if ((anItem.getCommandCode() != null) && (anItem.getCommandCode().equals(theCommandCode)))
                {
                    return anItem;
                }
            }
        }
        return null;
    }

    // parse the xml to list.
    public static ToolBar fromString(String theXmlString, String theToolbarItemName)
            throws Exception
    {
        // Items are gathered outside the try, so a failure part way through still returns a
        // ToolBar holding whatever entries were added before it.
        List<ToolBarActionItem> aToolBarActionItems = new ArrayList<ToolBarActionItem>();
        try
        {
            DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            // the toolbar xml never needs a DOCTYPE; refusing it blocks external entities
            aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();

            InputSource aSource = new InputSource(new StringReader(theXmlString));
            Document aDocument = aDocumentBuilder.parse(aSource);
            // Only the first Toolbar element is read. If there is none, item(0) is null and the
            // next line throws, which the catch below turns into an empty toolbar.
            Element toolbarElement = (Element) aDocument.getElementsByTagName("Toolbar")
                    .item(0);
            NodeList childNodes = toolbarElement.getChildNodes();
            String cmdString = null;
            // When several cmd children exist, each one overwrites cmdString, so only the last
            // counts. Only its first child node's value is taken.
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Node childNode = childNodes.item(i);
                String tagName = childNode.getNodeName();
                if ("cmd".equals(tagName))
                {
                    if (childNode.getFirstChild() != null)
                    {
                        cmdString = childNode.getFirstChild().getNodeValue();
                    }
                }
            }
            if ((cmdString != null) && (cmdString.trim().length() > 0))
            {
                // Fields per entry are, in order: code, icon, modalities, name, tooltip,
                // description, gap before, gap after, comments type and standard comment.
                // String.split drops trailing empty pieces, so "A:i:CT:n:t:d:false:true::" gives 8
                // pieces, and the last two fields keep the item's defaults.
                String[] actions = cmdString.trim().split(SEPERATOR);
                for (int i = 0; i < actions.length; i++)
                {
                    String[] aCommandInformation = actions[i].split(VALUE_SEPARATOR);
                    // Only the code is trimmed; spaces around the later fields are kept.
                    ToolBarActionItem aToolBarActionItem = new ToolBarActionItem(
                            aCommandInformation[0].trim(), theToolbarItemName);
                    if (aCommandInformation.length > 1)
                    {
                        aToolBarActionItem.setIconName(aCommandInformation[1]);
                    }
                    if (aCommandInformation.length > 2)
                    {
                        // The item splits this text on '-', so "CT-MR" becomes two modality
                        // entries.
                        aToolBarActionItem.setModalities(aCommandInformation[2]);
                    }
                    if (aCommandInformation.length > 3)
                    {
                        aToolBarActionItem.setCommandName(aCommandInformation[3]);
                    }
                    if (aCommandInformation.length > 4)
                    {
                        aToolBarActionItem.setToolTip(aCommandInformation[4]);
                    }
                    if (aCommandInformation.length > 5)
                    {
                        aToolBarActionItem.setDescription(aCommandInformation[5]);
                    }
                    if (aCommandInformation.length > 6)
                    {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text, such as "1" or "yes", gives false.
                        aToolBarActionItem.setGapBeforeCommand(Boolean
                                .valueOf(aCommandInformation[6]));
                    }
                    if (aCommandInformation.length > 7)
                    {
                        aToolBarActionItem.setGapAfterCommand(Boolean
                                .valueOf(aCommandInformation[7]));
                    }
                    if (aCommandInformation.length > 8)
                    {
                        //need handle "NULL"
                        if ("NULL".equalsIgnoreCase(aCommandInformation[8]))
                        {
                            aToolBarActionItem.setCommentsTypeForCommand("");
                        }
                        else
                        {
                            aToolBarActionItem.setCommentsTypeForCommand(aCommandInformation[8]);
                        }
                    }
                    // When the tenth field is absent or rejected by StringUtils.isNullOrEmpty, the
                    // item keeps its default standard comment.
                    if (aCommandInformation.length > 9 && !StringUtils.isNullOrEmpty(aCommandInformation[9]))
                    {
                        aToolBarActionItem.setStandardComment(aCommandInformation[9]);
                    }
                    aToolBarActionItems.add(aToolBarActionItem);
                }
            }
        }
        catch (Exception theException)
        {
            // Every failure in parsing, such as a missing Toolbar element or a parser feature the
            // factory refuses, is printed here and not rethrown.
            theException.printStackTrace();
        }
        ToolBar aBar = new ToolBar(aToolBarActionItems);
        return aBar;
    }

    /**
     * Wraps an already packed command string without reading this toolbar's items. A string that
     * StringUtils.isNullOrEmpty accepts gives "<Toolbar></Toolbar>" with no cmd element, which
     * fromString reads as an empty toolbar.
     */
    public String getCommandReplacedString(String theCommandString)
    {
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append("<Toolbar>");
        if (!StringUtils.isNullOrEmpty(theCommandString))
        {
            aStringBuilder.append("<cmd>");
            aStringBuilder.append(theCommandString);
            aStringBuilder.append("</cmd>");
        }
        aStringBuilder.append("</Toolbar>");
        return aStringBuilder.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append("<Toolbar>");
        // An empty list still writes an empty cmd element, which fromString also reads as no
        // entries.
        if (itsToolBarActionItems != null)
        {
            StringBuilder aCommand = new StringBuilder();
            aStringBuilder.append("<cmd>");
            for (ToolBarActionItem aToolBarActionItem : itsToolBarActionItems)
            {
                // The comma goes before every entry except the first, so the text has no trailing
                // separator.
                if (aCommand.length() > 0)
                {
                    aCommand.append(ToolBar.SEPERATOR);
                }
                // Fields are written in the order fromString reads them. A null String among the
                // first six fields is appended by StringBuilder as the text "null".
                aCommand.append(aToolBarActionItem.getCommandCode()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getIconName()).append(
                        ToolBar.VALUE_SEPARATOR);
                // Modalities are written from the item's list through ActionButtonManager, not
                // from the raw text given to setModalities.
                aCommand.append(
                        ActionButtonManager.getInstance().getModalityValues(
                                aToolBarActionItem.getModalitiesList())).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getCommandName()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getToolTip()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getDescription()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getGapBeforeCommand()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(aToolBarActionItem.getGapAfterCommand()).append(
                        ToolBar.VALUE_SEPARATOR);
                aCommand.append(
                        StringUtils.getEmptyStringForNull(aToolBarActionItem
                                .getCommentsTypeForCommand())).append(ToolBar.VALUE_SEPARATOR);
                aCommand.append(
                        StringUtils.getEmptyStringForNull(aToolBarActionItem
                                .getStandardComment()));
            }
            aStringBuilder.append(aCommand.toString());
            aStringBuilder.append("</cmd>");
        }
        aStringBuilder.append("</Toolbar>");
        return aStringBuilder.toString();
    }

    /**
     * Looks up the entry by its old code, so the update may rename it. If it is found, every field
     * except the toolbar name is copied onto the existing object, which keeps its place in the
     * list; the modalities list is shared by reference. If it is not found, the given object
     * itself is appended.
     */
    public void updateToolbarAction(String thePreUpdatedCommandCode,
            ToolBarActionItem theToolBarActionItem)
    {
        ToolBarActionItem aToolBarActionItem = findCommand(thePreUpdatedCommandCode);
        if (aToolBarActionItem == null)
        {
            itsToolBarActionItems.add(theToolBarActionItem);
        }
        else
        {
            aToolBarActionItem.setCommandCode(theToolBarActionItem.getCommandCode());
            aToolBarActionItem.setCommandName(theToolBarActionItem.getCommandName());
            aToolBarActionItem.setDescription(theToolBarActionItem.getDescription());
            aToolBarActionItem.setGapAfterCommand(theToolBarActionItem.getGapAfterCommand());
            aToolBarActionItem.setGapBeforeCommand(theToolBarActionItem
                    .getGapBeforeCommand());
            aToolBarActionItem.setToolTip(theToolBarActionItem.getToolTip());
            aToolBarActionItem.setModalitiesList(theToolBarActionItem
                    .getModalitiesList());
            aToolBarActionItem.setIconName(theToolBarActionItem.getIconName());
            aToolBarActionItem.setCommentsTypeForCommand(theToolBarActionItem.getCommentsTypeForCommand());
            aToolBarActionItem.setStandardComment(theToolBarActionItem.getStandardComment());
        }
    }

    public void addActionItem(ToolBarActionItem theToolBarActionItem)
    {
        itsToolBarActionItems.add(theToolBarActionItem);

    }

    /**
     * Removes at most one entry, the first whose code equals theMacroCode, and reports whether one
     * was removed.
     */
    public boolean removeActionItem(String theMacroCode)
    {
        Iterator<ToolBarActionItem> anIterator = itsToolBarActionItems.iterator();
        while (anIterator.hasNext())
        {
            ToolBarActionItem aToolBarActionItem = anIterator.next();
            if (aToolBarActionItem.getCommandCode().equals(theMacroCode))
            {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling remove on the list inside this loop would cause.
                anIterator.remove();
                return true;
            }
        }
        return false;
    }

}
