/*
 * Provides a borderless popup holding one text field that acts as a shared, in-place text editor
 * for a component. It reports the outcome of an edit to its listeners as action events.
 * getSharedTextEditor creates or re-initializes the single static instance, settles any pending
 * edit of the previous owner, and hooks a focus listener onto the new owner; showEditor then
 * places the popup and fills the field. Enter and the field's own action fire COMMIT_EDIT, Escape
 * fires CANCEL_EDIT, and every document change fires VALUE_CHANGED to listeners registered through
 * addActionListener. detach only hides and unhooks the editor so it can be reused, while dispose
 * also drops the field, so init must run again before the next showEditor.
 */
package com.torvodor.viewer.command.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class TextGlassPane extends JPopupMenu implements FocusListener, ActionListener, KeyListener, DocumentListener
{
	/**
	 * Names the width adjustments managePopUpBounds accepts; each constant carries a property
	 * string that get returns.
	 */
	public enum PopupManagementOperation {
		INCREMENT ("incrementWidth"), DECREMENT ("decrementWidth"), RESET_TO_ORGINAL ("Reset");

		public String get() {
			return this.managementProperty;
		}
		
		private final String managementProperty;

		private PopupManagementOperation(String property) {
			managementProperty = property;
		}

		
	}
	private final static Logger itsLogger = Logger.getLogger(TextGlassPane.class);
	private static final long serialVersionUID = 1L;
 
  protected static final Logger m_logger = Logger.getLogger(TextGlassPane.class);

  protected FloatingTextField m_editField;
  protected final ArrayList<ActionListener> m_actionListeners = new ArrayList<ActionListener>(4);
  protected boolean              m_disposed = false;
  private Component itsComponent;

  public static final String COMMIT_EDIT = "COMMIT_EDIT";
  public static final String CANCEL_EDIT = "CANCEL_EDIT";
  public static final String VALUE_CHANGED = "VALUE_CHANGED";
  public static final String STOP_EDIT = "STOP_EDIT";
	
  /**
   * The single instance handed out by getSharedTextEditor; disposeActiveInstance clears it so that
   * the next request builds a fresh one, and focusLost reads its visibility.
   */
  private static TextGlassPane itsTextEditor;
  
  protected TextGlassPane()
  {
	  
  }

  /**
   * Initialize the edit field, layout the container and add a border,
   * register the listeners.
   * 
   * @param theMouseModeName <code>String</code>
   */
  public void init(String theMouseModeName)
  {
    // The field survives detach, so running init again reuses it; a new field is built only after
    // dispose has set it to null.
    if (null == m_editField)
    {
      m_editField = new FloatingTextField(20);
    }

    // Clearing the children first keeps a repeated init from adding the field twice.
    removeAll();
    setLayout(new GridLayout(1,1));
    
    setSize(120, 25);
    
    
    add(m_editField);

    setBorder(new LineBorder(Color.lightGray,2));
    
    // These three registrations are the inputs that fireAction relays, and dispose removes the
    // same three.
    m_editField.addActionListener(this);
    m_editField.addKeyListener(this);
    m_editField.getDocument().addDocumentListener(this);
    
    setLayout(null);
    
    setOpaque(true);
    
    setBackground(Color.black);
  }

  /**
   * Adds a <code>ActionListener</code> to listen for committed actions.
   *
   * @param actionListener The listener to add
   */
  public void addActionListener(ActionListener actionListener)
  {
  	
    // Duplicates are ignored, so a caller that registers on every click, as TextTool.init does,
    // still receives each event once.
    synchronized (m_actionListeners)
    {
      if (!m_actionListeners.contains(actionListener))
      {
        m_actionListeners.add(actionListener);
      }
    }
  }

  /**
   * Removes the specified action listener so that it no longer
   * receives action events from this client.
   *
   * @param actionListener The listener to remove
   * @return        <code>boolean</code> true if the object is removed,
   *              false if not found in the container.
   */
  public boolean removeActionListener(ActionListener actionListener)
  {
    boolean remove;

    synchronized (m_actionListeners)
    {
      remove = m_actionListeners.remove(actionListener);
    }

    return remove;
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.  The handlers for all
   * listeners are called thread safe.
   *
   * @param actionCommand Action command
   */
  public void fireAction(String actionCommand)
  {
    ArrayList<ActionListener> copyOfChildren;

    // Dispatching over a snapshot lets a listener remove itself or clear the list during its
    // callback, as TextTool.stopEdit and detach do on commit, without a
    // ConcurrentModificationException. It also keeps the lock from being held while listeners run.
    synchronized (m_actionListeners)
    {
      copyOfChildren = new ArrayList<ActionListener>(m_actionListeners.size());

      copyOfChildren.addAll(m_actionListeners);
    }

    for (ActionListener listener : copyOfChildren)
    {

      if (null != listener)
      {
        // Each listener gets its own event with this pane as the source, which is how TextTool
        // tells editor events apart from others.
        listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
      }
    }
  }

  
  /**
   * Requires init to have run. Selecting all means the first keystroke replaces the shown text,
   * and x and y are taken relative to the owner set by setOwner.
   */
  public synchronized void showEditor(String text, int x, int y)
  {
		  m_editField.setText(text);
		  m_editField.selectAll();
	  show(itsComponent, x, y);
	  m_editField.requestFocus();
  }

  public String getText()
  {
    return m_editField.getText();
  }

  /**
   * Caps the document length and ignores null insertions.
   */
  private static class FixedLengthDocument extends PlainDocument
  {
    private static final long serialVersionUID = 1L;

    private int               maxLength;

    public FixedLengthDocument(int length)
    {
      super(); maxLength = length;
    }

    @Override
	public void insertString(int offset, String str, AttributeSet attributes)
                     throws BadLocationException
    {
      if (str == null)
      {
        return;
      }

      // An insertion is rejected whole rather than truncated: with 250 characters present and
      // maxLength 256, pasting 10 characters inserts nothing, because 260 exceeds the limit.
      if ((str.length() + getLength()) <= maxLength)
      {
        super.insertString(offset, str, attributes);
      }
    }
  }

  
  /**
   * A transparent, borderless field with bold Arial text over a black background, limited to 256
   * characters; the one-argument form uses yellow text at size 15.
   */
  public static class FloatingTextField extends JTextField
  {
    private static final long serialVersionUID = 1L;
    private static final int  MAXLENGTH = 256;

    public FloatingTextField(int INITIALLENGTH)
    {
    	this(INITIALLENGTH,Color.YELLOW,15);
    }
    
    public FloatingTextField(int INITIALLENGTH, Color theForegroundColor, int theFontSize)
    {
      super(INITIALLENGTH);

      setForeground(theForegroundColor);
      setBackground(Color.BLACK);      

      Font font = new Font("Arial", Font.BOLD, theFontSize);

      setOpaque(false);

      this.setCaretColor(java.awt.Color.yellow);

      this.setFont(font);

      // limit the text length
      setDocument(new FixedLengthDocument(MAXLENGTH));

      setBorder(null);
      setSelectedTextColor(Color.white);
      
      setSelectionColor(Color.BLUE);
    }
  }

  // --- Listeners and so on -------------------------------------------
  /**
   * Invoked when a component gains the keyboard focus.
   */
  public void focusGained(FocusEvent focusEvent)
  {
    // Registered on the owner through setOwner, so focus reaching the owner is passed on to the
    // edit field; the check skips the request when the field itself is the source.
    if (focusEvent.getSource() != m_editField)
    {

      if (null != m_editField)
      {    	  
        m_editField.requestFocus();
      }
    }
  }

  public void focusLost(FocusEvent e)
  {
    // Fires only when the shared editor exists and is hidden, so the owner losing focus while the
    // popup is open does not commit.
    if ( (null != itsTextEditor) && !itsTextEditor.isVisible())
    {
      fireAction(COMMIT_EDIT);
    }
  }

  
  /**
   * Invoked when an action occurs.  Send notification to registered
   * listeners.
   *
   * @param theEvent <code>ActionEvent</code>
   */
  public void actionPerformed(ActionEvent theEvent)
  {
	    if (theEvent.getSource() == m_editField)
	    {
	      fireAction(COMMIT_EDIT);
	    }
  }

  /**
   * Handles the <code>KeyListener.keyPressed</code> event.
   * ESC cancels the edit, ENTER commits it.
   */
  public void keyPressed(KeyEvent theEvent)
  {
    if (theEvent.getSource() == m_editField)
    {
    	// Keys without a character report CHAR_UNDEFINED, whose type is 0 (UNASSIGNED), so they
    	// are skipped; among the control characters, only Escape and Enter act.
    	if( (0!=Character.getType(theEvent.getKeyChar())) && Character.isISOControl(theEvent.getKeyChar()) )
    	{
    		if(KeyEvent.VK_ESCAPE == theEvent.getKeyCode())
    		{
    			fireAction(CANCEL_EDIT);
		      
    		}
    		else if(KeyEvent.VK_ENTER == theEvent.getKeyCode())
    		{
		    	theEvent.consume();
		    	fireAction(COMMIT_EDIT);
    		}
      }
    }
  }
  public void textValueChanged(TextEvent theEvent)
  {
	    if (theEvent.getSource() == m_editField)
	    {
	    	fireAction(VALUE_CHANGED);
	    }
  }

public void keyReleased(KeyEvent arg0) {
	
	
}

public void keyTyped(KeyEvent arg0) {
		
}

/**
 * Hides and unhooks the editor but keeps the edit field, so the shared instance can be handed out
 * again without init. Because the owner is cleared, the next getSharedTextEditor fires neither
 * cancel nor commit.
 */
public void detach()
{
	this.setVisible(false);
	synchronized (m_actionListeners)
    {
      m_actionListeners.clear();
    }
	if(null != itsComponent)
	{
		itsComponent.removeFocusListener(this);
	}
	itsComponent=null;
}


  public void dispose()
  {
	  dispose(false);
  }
  
  public void dispose(boolean commitChanges)
  {
    removeAll();

    if (null != m_editField)
    {
      // The commit is fired before the listener list is cleared, so registered listeners still
      // receive it; afterwards m_disposed makes getSharedTextEditor call init again.
      if(commitChanges)
      {
    	  fireAction(COMMIT_EDIT);
      } 
      m_editField.removeActionListener(this);
      m_editField.removeKeyListener(this);
      m_editField.getDocument().removeDocumentListener(this);
      m_editField = null;      
    }

    synchronized (m_actionListeners)
    {
      m_actionListeners.clear();
    }
    m_disposed = true;
    if(null != itsComponent)
	{
		itsComponent.removeFocusListener(this);
	}
    this.setVisible(false);
    itsComponent = null;
  }

  @Override
protected void finalize() throws Throwable
  {
    // Fallback cleanup for an instance that was dropped without dispose.
    if (!m_disposed)
    {
      m_logger.warn("finalize() called before dipose() called, possible memory leak");
      dispose();
    }

    super.finalize();
  }

  /**
   * Moves the focus listener from any previous owner, so only one component feeds focus events in;
   * theComponent must not be null, since addFocusListener is called on it.
   */
  public void setOwner(Component theComponent)
  {
	  if (null != itsComponent)
	  {
		  itsComponent.removeFocusListener(this);
	  }
	  itsComponent = theComponent;
	  itsComponent.addFocusListener(this);
  }
  
  public Component getOwner()
  {
	  return itsComponent;
  }
	
/**
 * Every document change, each keystroke included, fires VALUE_CHANGED so that listeners can update
 * live.
 */
public void changedUpdate(DocumentEvent theE) {
  	fireAction(VALUE_CHANGED);
}
public void insertUpdate(DocumentEvent theE) {
	fireAction(VALUE_CHANGED);
}
public void removeUpdate(DocumentEvent theE) {
	fireAction(VALUE_CHANGED);
}

public static TextGlassPane getSharedTextEditor(Component theComponent, String theMouseMode)
{
	if(null == itsTextEditor)
	{
		itsTextEditor = new TextGlassPane();
		itsTextEditor.init(theMouseMode);
	}
	else if(itsTextEditor.m_disposed)
	{
		// Reached only for an instance disposed without being cleared, whose field dispose had set
		// to null.
		itsTextEditor.init(theMouseMode);
		itsTextEditor.m_disposed = false;
	}
	
	// An owner that is still set means an edit may be pending: a request from another component
	// cancels it, while a request from the same component commits it. Both events go to the
	// listeners still registered, before the owner is replaced.
	if(null != itsTextEditor.getOwner())
	{
		if(itsTextEditor.getOwner() != theComponent)
		{
			itsTextEditor.fireAction(TextGlassPane.CANCEL_EDIT);
		}
		else
		{
			itsTextEditor.fireAction(TextGlassPane.COMMIT_EDIT);
		}
	}
	itsTextEditor.setOwner(theComponent);
	
	return itsTextEditor;
}

// Disposes the shared editor, optionally committing the pending edit first.
public static boolean disposeActiveInstance(boolean commitChanges)
{
	// Any exception from dispose, including one a listener throws during the commit, is logged and
	// reported as false, and itsTextEditor is then left set.
	try
	{
		if(null == itsTextEditor)
		{
			return false;
		}
		else
		{
			itsTextEditor.dispose(commitChanges);
			itsTextEditor = null;
			return true;
			
		}
	}
	catch(Exception theException)
	{
		m_logger.warn("Failed in saving annotation" + theException);
		return false;
	}
}
public static void disposeActiveInstance()
{
	disposeActiveInstance(false);
}

/**
 * INCREMENT and DECREMENT shift the current width by width, and RESET_TO_ORGINAL sets it to width,
 * while the height stays unchanged. For example, a 120-pixel popup given INCREMENT 10 gets a
 * preferred width of 130; pack then applies it and focus returns to the field. A null or any other
 * value is only logged.
 */
protected void managePopUpBounds(int width, PopupManagementOperation property ) {
	if( property == PopupManagementOperation.INCREMENT) {
	super.setPreferredSize(new Dimension(super.getSize().width + width, super.getSize().height));
	}
	else if (property == PopupManagementOperation.DECREMENT) {
		super.setPreferredSize(new Dimension(super.getSize().width - width, super.getSize().height));
	}
	
	else if( property == PopupManagementOperation.RESET_TO_ORGINAL) {
		super.setPreferredSize(new Dimension(width , super.getSize().height));
	}
	
	else  {
		itsLogger.error("Unknown PopupManagementOperation : " + property);
		return;
	}
	super.pack();
	m_editField.grabFocus();
}
}
