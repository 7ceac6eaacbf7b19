/*
 * Shows a chat history in a Swing text pane. appendMessage, appendErrorMessage and the two
 * appendStudyLink methods add styled runs to the end of one DefaultStyledDocument, taking colors
 * and fonts from a static table of attribute sets keyed by StyleType. A study link is a run whose
 * attributes carry an HREF (the study UID) and an ALT (its tool tip). The pane listens to its own
 * mouse events: mouseMoved reads those attributes under the pointer to set the tool tip and
 * cursor, and mouseClicked hands the HREF to OpenStudy. When closable, paint draws a small close
 * image in the top right corner, and a click inside it clears and hides the pane.
 */
package com.torvodor.im.ui;

import com.torvodor.im.ui.actions.OpenStudy;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTML;

public class MessageHistoryTextPane extends JTextPane implements MouseMotionListener, MouseListener
{
    /**
     * Keys into the static attribute table; the STUDYLINK_MESSAGE_STYLE set is copied for each
     * link, while the other sets are passed straight to insertString.
     */
    public static enum StyleType
    {
        GENERAL_STYLE,
        USER_NAME_STYLE,
        HIGH_PRIORITY_MESSAGE_STYLE,
        NORMAL_PRIORITY_MESSAGE_STYLE,
        LOW_PRIORITY_MESSAGE_STYLE,
        STUDYLINK_MESSAGE_STYLE,
        ERROR_MESSAGE_STYLE,
        TIME_FORMAT_STYLE
    };
    private static final long serialVersionUID = 1L;
    /**
     * Filled once in the static initializer and shared by every pane; the getters return the
     * stored sets themselves, so any attribute added to a returned set would change later text in
     * all panes, which is why link styles are copied first.
     */
    private static final Hashtable<StyleType, SimpleAttributeSet> itsMessageTypeBasedAttributes;
    private StyleContext itsStyleContext = new StyleContext();
    /**
     * Given to the pane in the constructor; every insert writes at getLength(), so text is only
     * ever added at the end.
     */
    private DefaultStyledDocument itsDocument = new DefaultStyledDocument(itsStyleContext);
    /**
     * Read by both paint and isInsideCloseButton, so the close image and its hit area appear and
     * disappear together.
     */
    private boolean itsIsClosable;
    
    static
    {
        itsMessageTypeBasedAttributes = new Hashtable<StyleType, SimpleAttributeSet>();

        SimpleAttributeSet aGeneralAttributeSet = new SimpleAttributeSet();
        aGeneralAttributeSet.addAttribute(StyleConstants.Foreground, Color.BLUE.darker());
        aGeneralAttributeSet.addAttribute(StyleConstants.FontSize, 12);
        aGeneralAttributeSet.addAttribute(StyleConstants.FontFamily, "Verdana");
        aGeneralAttributeSet.addAttribute(StyleConstants.Bold, false);
        itsMessageTypeBasedAttributes.put(StyleType.GENERAL_STYLE, aGeneralAttributeSet);

        SimpleAttributeSet aErrorMessageAttributeSet = new SimpleAttributeSet();
        aErrorMessageAttributeSet.addAttribute(StyleConstants.Foreground, Color.RED);
        aErrorMessageAttributeSet.addAttribute(StyleConstants.FontSize, 12);
        aErrorMessageAttributeSet.addAttribute(StyleConstants.FontFamily, "Verdana");
        itsMessageTypeBasedAttributes.put(StyleType.ERROR_MESSAGE_STYLE, aErrorMessageAttributeSet);

        SimpleAttributeSet aTimeFormatAttributeSet = new SimpleAttributeSet();
        aTimeFormatAttributeSet.addAttribute(StyleConstants.Foreground, Color.DARK_GRAY);
        aTimeFormatAttributeSet.addAttribute(StyleConstants.FontSize, 11);
        aTimeFormatAttributeSet.addAttribute(StyleConstants.FontFamily, "Verdana");
        itsMessageTypeBasedAttributes.put(StyleType.TIME_FORMAT_STYLE, aTimeFormatAttributeSet);

        // The copy constructor starts from the general set, so this style keeps the Verdana family
        // and overrides only color, size and boldness; the error and time sets above are built
        // from scratch and carry no Bold attribute.
        SimpleAttributeSet userNameStyle = new SimpleAttributeSet(aGeneralAttributeSet);
        userNameStyle.addAttribute(StyleConstants.Foreground, Color.GRAY.darker());
        userNameStyle.addAttribute(StyleConstants.FontSize, 12);
        userNameStyle.addAttribute(StyleConstants.Bold, true);
        itsMessageTypeBasedAttributes.put(StyleType.USER_NAME_STYLE, userNameStyle);

        SimpleAttributeSet lowPriorityMessageStyle = new SimpleAttributeSet(aGeneralAttributeSet);
        lowPriorityMessageStyle.addAttribute(StyleConstants.Foreground, Color.GRAY.darker());
        lowPriorityMessageStyle.addAttribute(StyleConstants.FontSize, 12);
        lowPriorityMessageStyle.addAttribute(StyleConstants.Bold, false);
        itsMessageTypeBasedAttributes.put(StyleType.LOW_PRIORITY_MESSAGE_STYLE, lowPriorityMessageStyle);

        SimpleAttributeSet aHighPriorityMessageStyle = new SimpleAttributeSet(aGeneralAttributeSet);
        aHighPriorityMessageStyle.addAttribute(StyleConstants.Foreground, Color.RED.darker());
        aHighPriorityMessageStyle.addAttribute(StyleConstants.FontSize, 14);
        aHighPriorityMessageStyle.addAttribute(StyleConstants.Bold, true);
        itsMessageTypeBasedAttributes.put(StyleType.HIGH_PRIORITY_MESSAGE_STYLE, aHighPriorityMessageStyle);       

        SimpleAttributeSet aNormalPriorityMessageStyle = new SimpleAttributeSet(aGeneralAttributeSet);
        aNormalPriorityMessageStyle.addAttribute(StyleConstants.Foreground, Color.BLUE.darker());
        aNormalPriorityMessageStyle.addAttribute(StyleConstants.FontSize, 12);
        aNormalPriorityMessageStyle.addAttribute(StyleConstants.Bold, true);
        itsMessageTypeBasedAttributes.put(StyleType.NORMAL_PRIORITY_MESSAGE_STYLE, aNormalPriorityMessageStyle);   
       
        // The blue here is only a default: the first appendStudyLink overload replaces the
        // foreground with the message priority's color.
        SimpleAttributeSet aStudyLinkAttribute = new SimpleAttributeSet(aGeneralAttributeSet);
        aStudyLinkAttribute.addAttribute(StyleConstants.Foreground, Color.BLUE.darker());
        aStudyLinkAttribute.addAttribute(StyleConstants.FontSize, 13);
        aStudyLinkAttribute.addAttribute(StyleConstants.Bold, true);
        aStudyLinkAttribute.addAttribute(StyleConstants.Underline, true);
        itsMessageTypeBasedAttributes.put(StyleType.STUDYLINK_MESSAGE_STYLE, aStudyLinkAttribute);           
               
    }

    /**
     * Registers the pane as its own mouse and motion listener, so link and close handling need no
     * outside wiring.
     */
    public MessageHistoryTextPane()
    {
        setDocument(itsDocument);
        addMouseListener(this);
        addMouseMotionListener(this);
        itsIsClosable = false;
    }

    /**
     * @param theUserName
     * @param theMessage
     * @param thePriority
     * @param theHyperLink
     * @param theStudyUID
     * @param theToolTip
     * @throws BadLocationException
     */
    public boolean appendStudyLink(String theUserName, String theMessage, SendMessageUI.Priority thePriority,
            String theHyperLink,
            String theStudyUID, String theToolTip) throws BadLocationException
    {
        // A fresh copy is needed because HREF, ALT and the foreground are added below; writing
        // them into the shared static set would alter the link style for every pane.
        SimpleAttributeSet styleForStudyLink = new SimpleAttributeSet(getStyleForStudyLink());
        appendMessage(theUserName, theMessage, thePriority);

        // The line break separates the link from a non-empty message; with a null or empty message
        // the link follows the " : " directly.
        if (theMessage != null && theMessage.length() > 0)
        {
            itsDocument.insertString(itsDocument.getLength(), "\n", styleForStudyLink);
        }

        styleForStudyLink.addAttribute(HTML.Attribute.HREF, theStudyUID);
        styleForStudyLink.addAttribute(HTML.Attribute.ALT, theToolTip);
        SimpleAttributeSet priorityToStyle = priorityToStyle(thePriority);
        // The link takes the priority's color, e.g. a High priority link is drawn in the darker
        // red of the high priority style while keeping the link's size 13, bold and underline.
        StyleConstants.setForeground(styleForStudyLink, StyleConstants.getForeground(priorityToStyle));

        itsDocument.insertString(itsDocument.getLength(), theHyperLink, styleForStudyLink);

        // Always true; a failed insert surfaces as BadLocationException instead.
        return true;
    }

    /**
     * @param theStudyInstanceUID
     * @param theHyperLinkText
     * @param theToolTip
     * @throws BadLocationException
     */
    public void appendStudyLink(String theStudyInstanceUID, String theHyperLinkText, String theToolTip)
            throws BadLocationException
    {
        // Copied for the same reason as in the other overload; this one adds no header or line
        // break and keeps the default link color.
        SimpleAttributeSet styleForStudyLink = new SimpleAttributeSet(getStyleForStudyLink());

        styleForStudyLink.addAttribute(HTML.Attribute.HREF, theStudyInstanceUID);
        styleForStudyLink.addAttribute(HTML.Attribute.ALT, theToolTip);

        itsDocument.insertString(itsDocument.getLength(), theHyperLinkText, styleForStudyLink);
    }
    
    /**
     *  Paints the close button in the top right corner when the pane is closable.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        if(itsIsClosable)
        {
            // The image sits 2 pixels in from the right edge and 3 down from the top; with a 13
            // pixel image on a 300 pixel wide pane it is drawn at x 285.
            g.drawImage(CLOSE_IMAGE, getWidth()-CLOSE_IMAGE.getWidth(this)-2, 3, this);
        }
    }

    /**
     * Scaled once to 13 by 13 and shared by all panes; paint and isInsideCloseButton both take its
     * size from here.
     */
    private static final Image CLOSE_IMAGE = ImageLoader.getImageIcon("frame_close.png").getImage().getScaledInstance(13, 13, Image.SCALE_SMOOTH);
    /**
     * Only stores the flag; the image shows from the next paint of the pane.
     */
    public void setClosable(boolean isClosable)
    {
        itsIsClosable = isClosable;
    }
    
    /**
     * Each message starts a new line as "(time) user : text", e.g. user "ann" with "hi" adds a
     * line break, the current time in the UI's long time format, then "ann : hi", with the time,
     * name and text each in their own style. Always returns true.
     */
    public boolean appendMessage(String theUserName, String theMessage, SendMessageUI.Priority thePriority) throws BadLocationException
    {   
        SimpleAttributeSet messageStyle = priorityToStyle(thePriority);
 
        itsDocument.insertString(itsDocument.getLength(), "\n" , getStyleForUserName());
        itsDocument.insertString(itsDocument.getLength(),"(" +  UIUtilities.getDefaultLongTimeFormat().format(new Date()) +  ") " , getStyleForTimeFormat()); 
        itsDocument.insertString(itsDocument.getLength(), theUserName , getStyleForUserName());
        itsDocument.insertString(itsDocument.getLength(), " : " , getStyleForUserName());
        itsDocument.insertString(itsDocument.getLength(), theMessage , messageStyle);

        return true;
    }     

    public void appendErrorMessage(String theErrorMessage) throws BadLocationException
    {
        //Errors should appear on a separate line.
        itsDocument.insertString(itsDocument.getLength(), "\n" , getStyleForUserName());
        
        // Error text uses the red error set, which has no Bold attribute of its own.
        itsDocument.insertString(itsDocument.getLength(), theErrorMessage, itsMessageTypeBasedAttributes
                .get(StyleType.ERROR_MESSAGE_STYLE));
    }

    private static SimpleAttributeSet getStyleForUserName()
    {
        return itsMessageTypeBasedAttributes.get(StyleType.USER_NAME_STYLE);
    }    

    private static SimpleAttributeSet getStyleForTimeFormat()
    {
        return itsMessageTypeBasedAttributes.get(StyleType.TIME_FORMAT_STYLE);
    }    
    
    private static SimpleAttributeSet getStyleForStudyLink()
    {
        return itsMessageTypeBasedAttributes.get(StyleType.STUDYLINK_MESSAGE_STYLE);
    }    
    
    /**
     * null maps to the general style, Low and High to their own sets, and every other priority to
     * the normal set.
     */
    private static SimpleAttributeSet priorityToStyle(SendMessageUI.Priority thePriority)
    {
    	if(thePriority == null)
    		return itsMessageTypeBasedAttributes.get(StyleType.GENERAL_STYLE);
    	
        if(thePriority == SendMessageUI.Priority.Low)
        {
        	return itsMessageTypeBasedAttributes.get(StyleType.LOW_PRIORITY_MESSAGE_STYLE);        	
        }
        else if(thePriority == SendMessageUI.Priority.High)
        {
        	return itsMessageTypeBasedAttributes.get(StyleType.HIGH_PRIORITY_MESSAGE_STYLE);
        }
        else
        {
        	return itsMessageTypeBasedAttributes.get(StyleType.NORMAL_PRIORITY_MESSAGE_STYLE);
        }
    }
        
    /** 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent theEvent)
    {
        // Ignores events from other sources, then any click whose count is not 1, so a double
        // click opens a study only once, on its first click.
        if(theEvent.getSource() instanceof MessageHistoryTextPane)
        {
        	if(theEvent.getClickCount() != 1)
        	{
        		return;
        	}
            JTextPane editor = (JTextPane) theEvent.getSource();
            
            // In an editable pane clicks are left for normal editing.
            if(editor.isEditable())
            {
                return;
            }
            Point pt = new Point(theEvent.getX(), theEvent.getY());
            
            if(isInsideCloseButton(pt))
            {
                // Clicking the close image empties the document and hides the pane; the link
                // lookup below still runs for the same point.
                setText("");
                setVisible(false);
            }
            // viewToModel gives the document offset for the click, or -1 when there is none; the
            // character element at that offset holds the attributes its run was inserted with.
            int pos = editor.viewToModel(pt);
            if (pos >= 0)
            {
                DefaultStyledDocument hdoc = (DefaultStyledDocument) editor.getDocument();
                Element anElement = hdoc.getCharacterElement(pos);
                AttributeSet anAttribute = anElement.getAttributes();
                String href = (String) anAttribute.getAttribute(HTML.Attribute.HREF);
                
                if ((href != null) && (href.length() > 0))
                {
                    // The middle button is ignored; the right button passes true to OpenStudy and
                    // any other button passes false.
                    int aClickedButton = theEvent.getButton();
                    if(aClickedButton == MouseEvent.BUTTON2)
                    {
                        //The middle button does nothing
                    }
                    else
                    {
                        new OpenStudy(href, aClickedButton == MouseEvent.BUTTON3).
                            actionPerformed(new ActionEvent(this, 0, "OpenStudy")); //Open the study of the clicked link.
                    }
                }
            }
        }
    }

    /** 
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e)
    {
    }

    /** 
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e)
    {
    }

    /** 
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e)
    {
    }

    /** 
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e)
    {
    }

    /** 
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * The hit area is the image's width and height measured from the pane's right edge and top,
     * e.g. for a 300 pixel pane and a 13 pixel image it covers x 287 to 299 and y 0 to 12; it is
     * empty whenever the pane is not closable.
     */
    boolean isInsideCloseButton(Point thePoint)
    {        
        if(itsIsClosable)
        {
            Rectangle rectangle = new Rectangle(getWidth() - CLOSE_IMAGE.getWidth(this), 0, CLOSE_IMAGE.getWidth(this), CLOSE_IMAGE.getHeight(this));
            return rectangle.contains(thePoint);
        }
        
        return false;
    }
    
    /** 
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent theEvent)
    {   
        // Unlike mouseClicked this accepts any JTextPane source and checks the document type
        // before casting.
        if(theEvent.getSource() instanceof JTextPane)
        {
            JTextPane editor = (JTextPane) theEvent.getSource();
            
            if(editor.isEditable())
            {
                return;
            }

            Point pt = new Point(theEvent.getX(), theEvent.getY());
            
            // The link check below runs afterwards and, whenever the point maps to a document
            // position, sets the tool tip and cursor again.
            if(isInsideCloseButton(pt))
            {
                editor.setToolTipText("Close");
                editor.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            
            int pos = editor.viewToModel(pt);
            if (pos >= 0)
            {
                Document doc = editor.getDocument();
                if (doc instanceof DefaultStyledDocument)
                {
                    DefaultStyledDocument hdoc = (DefaultStyledDocument) doc;
                    Element e = hdoc.getCharacterElement(pos);
                    AttributeSet a = e.getAttributes();
                    String href = (String) a.getAttribute(HTML.Attribute.HREF);
                    String toolTip = (String) a.getAttribute(HTML.Attribute.ALT);
                    
                    if ((href != null) && (href.length() > 0))
                    {
                        // Over a link: show its tool tip; elsewhere the tool tip is cleared.
                        editor.setToolTipText(toolTip);
                        editor.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                    else
                    {
                        editor.setToolTipText(null);
                        editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            }
            else
            {
                // Without a document position only the tool tip is cleared; the cursor keeps its
                // last shape.
                editor.setToolTipText(null);
            }
        }
    }
}
