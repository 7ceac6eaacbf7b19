package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Custom UI component that is very similar to a default JComboBox with the additional ability
 * to filter out corresponding search values based upon what is entered in the editable text component.
 * 
 */
public class AutoCompleteComboBox
	extends JComboBox<String>
{
	private static final long serialVersionUID = 1L;

	private JScrollPane m_scrollPane;
	private JList<String> m_listBox;
	private JPopupMenu m_popup;
	private String[] m_listData;

	public static final String DEFAULT_TEXT = "Please Select";
	/**
	 * Initialize the component with an array of selectable string values.
	 * 
	 * @param theItems selectable values
	 */
	public AutoCompleteComboBox(String[] theItems)
	{
		// m_listData holds the caller's array itself, which is the source for filtering
		// suggestions.
		super(theItems);
		setEditable(true);
		setMaximumRowCount(15);
		setName("jComboBox_AutoCompleteComboBox");
		m_listData = theItems;
		m_popup = WidgetFactory.getInstance().getJPopupMenu();
		if(LookAndFeelManager.useLightUI())
			m_popup.setBackground(Color.WHITE);
		else
			m_popup.setBackground(Color.LIGHT_GRAY);
		m_popup.setForeground(Color.black);

		// create a list box that will hold your content
		m_listBox = new JList<String>();
		m_listBox.setSelectionBackground(new Color(57,104,137));
		m_listBox.setMinimumSize(new Dimension(20, 30));
		m_listBox.setRequestFocusEnabled(false);
		m_listBox.setForeground(Color.black);

		// create a scroll pane to hold the list box
		m_scrollPane = new JScrollPane(m_listBox);
		m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_scrollPane.setBorder(null);
		m_scrollPane.getVerticalScrollBar().setFocusable(false);
		m_scrollPane.getHorizontalScrollBar().setFocusable(false);
		m_listBox.setFocusable(false);

		// The editor must be a JTextField, or these casts fail. Every insert or removal in its
		// text reopens or hides the suggestion popup.
		Component aEditorComponent = ((JTextField) this.getEditor().getEditorComponent());

		// add a document listener to watch for changes in the text box editor
		((JTextField) aEditorComponent).getDocument().addDocumentListener(documentListener);

		((JTextField) aEditorComponent).addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent theE)
			{
				// Up and Down move through the suggestions only while the popup is visible. The
				// events are consumed so the combo box does not also move its own selection. Enter
				// always tries to accept the highlighted suggestion.
				if(theE.getKeyCode() == KeyEvent.VK_DOWN)
				{
					if(isEnabled() && getPopup().isVisible())
					{
						selectNextPossibleValue();
						theE.consume();
					}
					else
					{
						super.keyPressed(theE);
					}
				}
				else if(theE.getKeyCode() == KeyEvent.VK_UP)
				{
					if(isEnabled() && getPopup().isVisible())
					{
						selectPreviousPossibleValue();
						theE.consume();
					}
				}
				else if(theE.getKeyCode() == KeyEvent.VK_ENTER)
				{
					acceptedSelectedListItem();
				}
				else
				{
					super.keyPressed(theE);
				}
			}
		});

		// set the popup to have a black line border
		m_popup.setBorder(BorderFactory.createLineBorder(Color.black));

		// add the scroll pane warpped list box to the popup
		m_popup.add(m_scrollPane);

		// add a mouse listener to handle changing selection
		m_listBox.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				acceptedSelectedListItem();
			}
		});

		// add a list selection listener that currently does nothing
		m_listBox.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent theE)
			{			
			}
		});	
	}
	
	protected void selectNextPossibleValue()
	{
		int selectedIndex = m_listBox.getSelectedIndex();

		// Stops at the last item. With nothing selected the index is -1, so Down selects the first
		// item.
		if(selectedIndex < ((m_listBox.getModel().getSize() - 1)))
		{
			// select the next list item and scroll it into view
			m_listBox.setSelectedIndex(selectedIndex + 1);
			m_listBox.ensureIndexIsVisible(selectedIndex + 1);
		}
	}

	/*                                                                     *
	 * Methods to control the usage of the popup list
	 *                                                                     */
	protected Component getPopup()
	{
		return m_popup;
	}

	/**
	 * Determine if the popup Drop down list portion of the combo box should be visible
	 * or not. 
	 */
	private void showSuggestionPopup()
	{
		// The list is filtered before its size is checked, so an empty match hides the popup. When
		// the box is disabled, no filtering happens. The popup is as wide as the combo box and 173
		// pixels high. Focus is requested again so typing continues in the editor.
		if(isEnabled() && updateListData() && m_listBox.getModel().getSize() != 0)
		{
			// Registering Enter again for the same keystroke replaces the earlier binding rather
			// than adding another.
			registerKeyboardAction(acceptAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
			Dimension dimension = new Dimension(getWidth(), 173);

			m_popup.setPreferredSize(dimension);

			m_popup.show(this, 0, getHeight());
		}
		else
		{
			m_popup.setVisible(false);
		}
		this.requestFocus();
	}

	/**
	 * Returns false, leaving the list unchanged, when the text is the placeholder DEFAULT_TEXT in
	 * any case. Asterisks are dropped, and matching is a case-insensitive substring test in item
	 * order, without duplicates. For example, "c*t" becomes "ct", which matches "CT Head" but not
	 * "Chest". Empty text matches every item.
	 */
	private boolean updateListData()
	{
		if(m_listData != null)
		{
			String value = ((JTextField) getEditor().getEditorComponent()).getText();
			// If we are not doing any input
			if(DEFAULT_TEXT.equalsIgnoreCase(value))
				return false;
			List<String> possibleStrings = new ArrayList<String>();
			for(String aName : m_listData)
			{
				String aFilterString = value.toLowerCase().replaceAll("\\*", "");
				if(aName.toLowerCase().contains(aFilterString.toLowerCase()) && !possibleStrings.contains(aName))
				{
					possibleStrings.add(aName);
				}
			}
			m_listBox.setListData(possibleStrings.toArray(new String[0]));

			return true;
		}
		return false;
	}

	protected void selectPreviousPossibleValue()
	{
		// Stops at the first item. With nothing selected, Up does nothing.
		int si = m_listBox.getSelectedIndex();
		if(si > 0)
		{
			m_listBox.setSelectedIndex(si - 1);
			m_listBox.ensureIndexIsVisible(si - 1);
		}
	
	}

	protected void setSelectedListItem()
	{
		Object selectedValue = m_listBox.getSelectedValue();
		if(selectedValue != null)
			setSelectedItem(selectedValue);
	}

	/**
	 * The listener is turned off so writing the chosen value into the editor does not reopen the
	 * popup.
	 */
	@Override
	public void setSelectedItem(Object theAnObject)	{
		// Disable the document listener while setting the value, then enable it again
		documentListener.setEnable(false);
		super.setSelectedItem(theAnObject);
		documentListener.setEnable(true);	
	}
	
	// return selected values to input text..
	protected void acceptedSelectedListItem()
	{
		// The popup is hidden even when nothing is highlighted. setPopupVisible also closes the
		// combo box's own list.
		if(getPopup().isVisible() && getPopup().isShowing())
		{
			Object selectedValue = m_listBox.getSelectedValue();
			if(selectedValue != null)
			{
				setSelectedItem(selectedValue);
			}
			getPopup().setVisible(false);
		}
		setPopupVisible(false);
	}

	/*                                                                     *
	 * The text box editor text listener
	 *                                                                     */
	public class TextDocumentListener
		implements DocumentListener
	{
		/**
		 * Turned off by setSelectedItem and refreshValues while they change the text.
		 * changedUpdate is ignored because it reports attribute changes, not text changes.
		 */
		private boolean isEnable = true;
		@Override
		public void changedUpdate(DocumentEvent theE)
		{
		}

		@Override
		public void insertUpdate(DocumentEvent theE)
		{
			if(isEnabled())
			{
				showSuggestionPopup();
			}
		}

		private boolean isEnabled()
		{
			return isEnable;
		}

		public void setEnable(boolean theIsEnable)
		{
			this.isEnable = theIsEnable;
		}

		@Override
		public void removeUpdate(DocumentEvent theE)
		{
			if(isEnabled())
			{
				showSuggestionPopup();
			}
		}
	}
	/**
	 * Listener that shows the suggestions when the editor text changes.
	 */
	private TextDocumentListener documentListener = new TextDocumentListener();

	/*                                                                     *
	 * Keyboard action to return selected values to input text
	 *                                                                     */
	/**
	 * Action to return the selected value to the textbox.
	 */
	private static Action acceptAction = new AbstractAction()
	{
		// One action is shared by all instances. It works on the event source, so it only acts on
		// an AutoCompleteComboBox.
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent theActionEvent)
		{
			Object source = theActionEvent.getSource();
			if(source instanceof AutoCompleteComboBox)
			{
				AutoCompleteComboBox autoCompleteComboBox = (AutoCompleteComboBox) source;
				autoCompleteComboBox.setPopupVisible(false);
				autoCompleteComboBox.acceptedSelectedListItem();
			}
		}
	};

	/*                                                                     *
	 * Light weight extensions to modify default JComboBox to fit our need
	 *                                                                     */
	/**
	 * Remove all values in the drop down without firing listener. 
	 */
	@Override
	public void removeAllItems(){
		// Detaching the listener keeps the text change from clearing items from opening the popup.
		Component aEditorComponent = ((JTextField) this.getEditor().getEditorComponent());
		((JTextField) aEditorComponent).getDocument().removeDocumentListener(documentListener);
		super.removeAllItems();
		((JTextField) aEditorComponent).getDocument().addDocumentListener(documentListener);
	}
	
	/**
	 * Add values in the drop down without firing listener. 
	 * @param theWorklsitNames the new values of the drop down
	 */
	public void refreshValues(List<String> theWorklsitNames){
		// reset list values
		if(theWorklsitNames != null) {
			// A null list leaves both the items and the filter source unchanged. A non-null list
			// replaces both, with the filter source copied into a new array.
			m_listData = theWorklsitNames.toArray(new String[theWorklsitNames.size()]);
			documentListener.setEnable(false);
			super.removeAllItems();
			for(String string : theWorklsitNames)	{
				super.addItem(string);
			}
			documentListener.setEnable(true);
		}
	}
	
}
