package com.torvodor.client.utilities;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that only takes the digits of a non-negative int, and of those only
 * the values that verify() accepts; other input is ignored.
 */
public class IntegerOnlyDocument extends PlainDocument
{
    public void insertString(int theOffset, String theText, AttributeSet theAttributes) throws BadLocationException
    {
        if (theText == null)
        {
            return;
        }
        String aCurrent = getText(0, getLength());
        String aNew = aCurrent.substring(0, theOffset) + theText + aCurrent.substring(theOffset);
        if (aNew.matches("\\d{1,9}") && verify(Integer.parseInt(aNew)))
        {
            super.insertString(theOffset, theText, theAttributes);
        }
    }

    /**
     * @return whether the document may hold the value; any value here.
     */
    protected boolean verify(int theValue)
    {
        return true;
    }

    private static final long serialVersionUID = 1L;
}
