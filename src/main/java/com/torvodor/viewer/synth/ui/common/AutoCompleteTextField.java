/*
 * Text field that filters a string list as the user types or deletes, keeping each entry with any
 * space-separated word that starts with the typed text, and shows the matches in a popup list
 * under the field. The document listener calls showPopup, which calls updateListData to rebuild
 * the list model and compute the shared aPopupWidth field before the popup is sized and shown.
 * Down opens the popup or moves the selection down, Up moves it up and Escape hides it. Enter is
 * bound only while the popup is shown and accepts the selected entry. Highlighted entries are
 * copied into the field through setText, which mutes the listener so the filter is not rerun on
 * its own output.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;

/**
 * AutoCompleteTextField
 * 
 */
public class AutoCompleteTextField extends RoundedTextField {

	private static final long serialVersionUID = 1L;

	/**
	 * Match count above which updateListData adds the vertical scrollbar's width to the popup
	 * width.
	 */
	private static final int AUTO_COMPLETE_VISIBLE_COUNT = 10;

	/**
	 * Fixed popup height used by showPopup; only the width is computed from the matches.
	 */
	private static final int AUTO_COMPLETE_POPUP_HEIGHT = 173;

	/**
	 * m_scrollPane
	 */
	private JScrollPane m_scrollPane;

	/**
	 * m_listBox
	 */
	private JList m_listBox;

	/**
	 * m_popup
	 */
	private JPopupMenu m_popup;

	/**
	 * m_listData
	 */
	private List<String> m_listData;

	/**
	 * m_isIgnoreCase
	 */
	private boolean m_isIgnoreCase;

	/**
	 * AutoCompleteTextField constructor
	 */
	public AutoCompleteTextField() {
		
		this(null, null, 0);
	}

	/**
	 * AutoCompleteTextField constructor
	 */
	public AutoCompleteTextField(int theColumns) {
		
		this(null, null, theColumns);
	}

	/**
	 * AutoCompleteTextField constructor
	 */
	public AutoCompleteTextField(String theText, int theColumns) {
		
		this(null, theText, theColumns);
	}

	/**
	 * AutoCompleteTextField constructor
	 */
	public AutoCompleteTextField(String theText) {
	
		this(null, theText, 0);
	}

	/**
	 * AutoCompleteTextField constructor
	 */
	public AutoCompleteTextField(Document theDoc, String theText, int theColumns) {

		// During this call documentListener is still null, because field initializers run only
		// after super() returns, so an overridden setText reached from here must tolerate that.
		super(theDoc, theText, theColumns);
		// With no list set, updateListData returns false and showPopup only hides the popup.
		m_listData = null;
		m_isIgnoreCase = false;

		//
		// Initialize Fields
		//
		m_popup = new JPopupMenu();
		m_listBox = new JList();
		m_listBox.setMinimumSize(new Dimension(20, 30));
		// The list never takes focus, so typing and the keyboard bindings below, which are
		// registered WHEN_FOCUSED on the field, keep working while the popup is open.
		m_listBox.setRequestFocusEnabled(false);
		m_scrollPane = new JScrollPane(m_listBox);
		m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_scrollPane.setBorder(null);
		m_scrollPane.getVerticalScrollBar().setFocusable(false);
		m_scrollPane.getHorizontalScrollBar().setFocusable(false);
		m_listBox.setFocusable(false);
		m_popup.setBorder(BorderFactory.createLineBorder(Color.black));
		m_popup.add(m_scrollPane);

		//
		// Registering Keyboard Events
		//
		registerKeyboardAction(showAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_FOCUSED);
		// documentListener is initialized by this point, since instance initializers ran right
		// after super(); from now on every insert and remove refilters the list.
		getDocument().addDocumentListener(documentListener);
		registerKeyboardAction(upAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), WHEN_FOCUSED);
		registerKeyboardAction(m_hidePopupAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);

		//
		// Setup Listeners
		//
		m_popup.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	
				//
				// do nothing
				//
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			
				// Enter is bound in showPopup only while the popup is visible; removing the
				// binding here lets Enter fall back to whatever binding the field otherwise has.
				unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
		
				//
				// do nothing
				//
			}
		});

		m_listBox.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent theEvent) {

				// A click on an entry copies it into the field and closes the popup.
				acceptedSelectedListItem();
			}
		});

		m_listBox.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent theE) {

				// Moving the selection with Up or Down copies the highlighted entry into the
				// field; setText keeps this from refiltering the list.
				setSelectedListItem();
			}
		});
	}

	/**
	 * selectNextPossibleValue
	 */
	protected void selectNextPossibleValue() {

		// getSelectedIndex is -1 when nothing is selected, so the first Down selects index 0; at
		// the last index nothing changes.
		int anIndex = m_listBox.getSelectedIndex();
		if (anIndex < (m_listBox.getModel().getSize() - 1)) {
			m_listBox.setSelectedIndex(anIndex + 1);
			m_listBox.ensureIndexIsVisible(anIndex + 1);
		}
	}

	/**
	 * getPopup
	 */
	protected Component getPopup() {

		// Returned as a Component so the shared static actions can test the visibility of the
		// field that fired them.
		return m_popup;
	}

	/**
	 * TextDocumentListener DocumentListener implementation
	 */
	public class TextDocumentListener implements DocumentListener {

		/**
		 * isEnable
		 */
		private boolean isEnable = true;

		/**
		 * changedUpdate
		 */
		public void changedUpdate(DocumentEvent theE) {

			//
			// do nothing
			//
		}

		/**
		 * insertUpdate
		 */
		public void insertUpdate(DocumentEvent theE) {

			// The flag is false only while setText runs, so programmatic text changes do not
			// reopen or refilter the popup.
			if (isEnabled()) {
				showPopup();
			}
		}

		/**
		 * isEnabled
		 */
		private boolean isEnabled() {

			// Refers to this listener's own flag, not the component's enabled state.
			return isEnable;
		}

		/**
		 * setEnable
		 */
		public void setEnable(boolean theIsEnable) {

			isEnable = theIsEnable;
		}

		/**
		 * removeUpdate
		 */
		public void removeUpdate(DocumentEvent theE) {

			// Deleting text widens the filter again, so removals also rebuild the list.
			if (isEnabled()) {
				showPopup();
			}
		}
	}

	/**
	 * documentListener
	 */
	private TextDocumentListener documentListener = new TextDocumentListener();

	/**
	 * aPopupWidth
	 */
	private int aPopupWidth;

	/**
	 * Show possible values in popup.
	 */
	private void showPopup() {

		// Here isEnabled is the component's enabled state; updateListData must run before the size
		// check because it replaces the list model and sets aPopupWidth.
		if (isEnabled() && updateListData(true) && m_listBox.getModel().getSize() != 0) {

			//
			// Try to overwrite "enter" action in JTextField and listen for key enter.
			//            
			registerKeyboardAction(acceptAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

			// aPopupWidth was just computed by updateListData(true); calling this without that
			// step would reuse a stale width.
			Dimension aPopUpSize = new Dimension(aPopupWidth, AUTO_COMPLETE_POPUP_HEIGHT);
			m_popup.setPreferredSize(aPopUpSize);
			m_popup.pack();
			// Anchored at the field's bottom-left corner, so the popup opens directly below the
			// text.
			m_popup.show(this, 0, getHeight());
		}
		else {
			// No list, no matches or a disabled field hides the popup, which also unbinds Enter
			// through the popup listener.
			m_popup.setVisible(false);
		}
		// Focus is pulled back so the user can keep typing while the popup is shown.
		requestFocus();
	}

	/**
	 * Look for possible values in the list.
	 * 
	 * @param updateUIBasedOnStringLength
	 *            use longest String to determine size of PopUp
	 * @return true if String list is set
	 */
	private boolean updateListData(boolean updateUIBasedOnStringLength) {
	
		// Reset on every call, so the width reflects only the current matches.
		aPopupWidth = 0;
		if (m_listData != null) {
			String aValue = getText();
			List<String> possibleStrings = new ArrayList<String>();
			for (Iterator<String> iterator = m_listData.iterator(); iterator.hasNext();) {
				String aListEntry = iterator.next();
				// For example, with ignore-case on, typing "de" matches "New Delhi" through its
				// second word "Delhi", and the width of "Delhi" is measured.
				String[] aListEntryElements = aListEntry.split(" ");
				for (int anIndex = 0; anIndex < aListEntryElements.length; anIndex++) {
					// Empty text matches the first word of every entry that has one, because
					// startsWith("") is true.
					if (m_isIgnoreCase) {
						if (aListEntryElements[anIndex].toLowerCase().startsWith(aValue.toLowerCase())) {
							possibleStrings.add(aListEntry);
							if (updateUIBasedOnStringLength) {
								aPopupWidth = aPopupWidth < (getFontMetrics(getFont()) //
								.stringWidth(aListEntryElements[anIndex])) //
								? getFontMetrics(getFont()).stringWidth(aListEntryElements[anIndex]) //
										: aPopupWidth;

							}
							// Stops at the first matching word so an entry is added at most once.
							break;
						}
					}
					else {
						if (aListEntryElements[anIndex].startsWith(aValue)) {
							possibleStrings.add(aListEntry);
							if (updateUIBasedOnStringLength) {
								aPopupWidth = aPopupWidth < (getFontMetrics(getFont()) //
										.stringWidth(aListEntryElements[anIndex])) //
										? getFontMetrics(getFont()).stringWidth(aListEntryElements[anIndex]) //
												: aPopupWidth;
							}
							break;
						}
					}
				}
			}

			if (updateUIBasedOnStringLength) {
				//
				// At least as long as the text area.
				//
				int aTextWidth = getWidth();
				// For example, a field 150 wide with a widest word of 100 gives 103, which is
				// raised to 150; with 12 matches and a 15-pixel scrollbar it becomes 165, under
				// the cap of 180, so no horizontal scrollbar.
				aPopupWidth += 3;
				aPopupWidth = (aPopupWidth < aTextWidth) ? aTextWidth : aPopupWidth;

				//
				// If more than 10 possiblities, scrollbar will take up some room.
				//            
				if (possibleStrings.size() > AUTO_COMPLETE_VISIBLE_COUNT) {
					// The vertical scrollbar width is read from the scroll pane's current layout,
					// so it may be 0 before the scroll pane has ever been laid out.
					aPopupWidth += m_scrollPane.getVerticalScrollBar().getWidth();
				}

				//
				// PopUp should not be more than 30 pixels wider than the Text width.
				//
				if (aPopupWidth > (aTextWidth + 30)) {
					// For example, a widest word of 200 in a 150-wide field gives 203, then 218
					// with a 15-pixel scrollbar; that is capped to 180, and 12 matches add 15
					// again for 195.
					aPopupWidth = (aTextWidth + 30);

					//
					// Check if Scrollbar needs to take some more space.
					//
					if (possibleStrings.size() > (AUTO_COMPLETE_VISIBLE_COUNT - 1)) {
						aPopupWidth += m_scrollPane.getVerticalScrollBar().getWidth();
					}
					// Over the cap, the longest words no longer fit, so horizontal scrolling is
					// allowed.
					m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				}
				else { // If PopUp is smaller, disable Scrollbar.
					m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				}
			}
			else {
				//
				// Disable Scrollbar.
				//
				m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				// Without length sizing the popup simply matches the field's width.
				aPopupWidth = getWidth();
			}

			// The list model is replaced even when empty; showPopup then sees size 0 and hides the
			// popup.
			m_listBox.setListData(possibleStrings.toArray());
			return true;
		}
		// Only a null list gives false; an empty list still returns true with no matches.
		return false;
	}

	/**
	 * Look for possible values in the list without sizing the PopUp
	 * by the longest String.
	 * 
	 * @return true if String list is set
	 */
	private boolean updateListData() {
		// Fills the list at the field's own width, without measuring entries and without a
		// horizontal scrollbar.
		return updateListData(false);
	}

	/**
	 * selectPreviousPossibleValue
	 */
	protected void selectPreviousPossibleValue() {

		int anIndex = m_listBox.getSelectedIndex();
		// With nothing selected (-1) or at the top (0), Up does nothing.
		if (anIndex > 0) {
			m_listBox.setSelectedIndex(anIndex - 1);
			m_listBox.ensureIndexIsVisible(anIndex - 1);
		}
	}

	/**
	 * setSelectedListItem
	 */
	protected void setSelectedListItem() {
	
		// Null when the selection is cleared, for example when setListData replaces the model; the
		// text is then kept.
		Object anItem = m_listBox.getSelectedValue();
		if (anItem != null) {
			setText(anItem.toString());
		}
	}

	/**
	 * setText
	 */
	public void setText(String theT) {
		
		//
		// Disable eventproduction before setting text, and switching back again.
		//
		if (documentListener != null) {
			// The null checks cover calls made while the superclass constructor runs, before
			// documentListener exists.
			documentListener.setEnable(false);
		}
		super.setText(theT);
		if (documentListener != null) {
			documentListener.setEnable(true);
		}
	}

	/**
	 * acceptedSelectedListItem
	 */
	protected void acceptedSelectedListItem() {

		Object anItem = m_listBox.getSelectedValue();
		if (anItem != null) {
			setText(anItem.toString());
		}
		// Hiding the popup fires popupMenuWillBecomeInvisible, which unbinds Enter.
		setPopupVisible(false);
	}

	/**
	 * setPopupVisible
	 */
	protected void setPopupVisible(boolean isVisible) {
	
		// Guards calls made before the constructor has created the popup.
		if (m_popup != null) {
			m_popup.setVisible(isVisible);
		}
	}

	/**
	 * Sets AutoCompletionList
	 */
	public void setAutoCompletionList(final List<String> theList) {
		
		// The list is kept by reference, not copied, so later changes to it are seen on the next
		// filtering.
		m_listData = theList;
	}

	/**
	 * upAction 
	 */
	private static Action upAction = new AbstractAction() {

		private static final long serialVersionUID = 1L;

        @Override
		public void actionPerformed(final ActionEvent theEvent) {
            // One static action serves every instance; the event source identifies the field whose
            // key binding fired.
            Object source = theEvent.getSource();
            if (source instanceof AutoCompleteTextField) {
                AutoCompleteTextField aTextField = (AutoCompleteTextField)source;
                // Up acts only while the popup is shown; otherwise it does nothing.
                if (aTextField.isEnabled() && aTextField.getPopup().isVisible())
                    aTextField.selectPreviousPossibleValue();
            }
		}
	};

	/**
	 * m_hidePopupAction
	 */
	private static Action m_hidePopupAction = new AbstractAction() {

		private static final long serialVersionUID = 1L;

        @Override
		public void actionPerformed(final ActionEvent theEvent) {
            Object source = theEvent.getSource();
            if (source instanceof AutoCompleteTextField) {
                AutoCompleteTextField aTextField = (AutoCompleteTextField)source;
                // Escape closes the popup and leaves the text as it is.
                aTextField.setPopupVisible(false);
            }
		}
	};

	/**
	 * acceptAction 
	 */
	private static Action acceptAction = new AbstractAction() {

		private static final long serialVersionUID = 1L;

        @Override
		public void actionPerformed(final ActionEvent theActionEvent) {
            Object source = theActionEvent.getSource();
            if (source instanceof AutoCompleteTextField) {
                AutoCompleteTextField aTextField = (AutoCompleteTextField)source;
                // The popup is hidden first; acceptedSelectedListItem then copies the selected
                // entry and hides it again.
                aTextField.setPopupVisible(false);
                aTextField.acceptedSelectedListItem();
            }
		}
	};

	/**
	 * showAction
	 */
	private static Action showAction = new AbstractAction() {

		private static final long serialVersionUID = 1L;

        @Override
		public void actionPerformed(final ActionEvent theActionEvent) {
            Object source = theActionEvent.getSource();
            if (source instanceof AutoCompleteTextField) {
            	AutoCompleteTextField aTextField = (AutoCompleteTextField)source;
                // Down on a closed popup runs showPopup to filter and open it; on an open popup it
                // moves the selection down.
                if (aTextField.isEnabled() && aTextField.getPopup().isVisible())
                	aTextField.selectNextPossibleValue();
                else
                	aTextField.showPopup();
            }
		}
	};

	/**
	 * setIgnoreCase - whether or not you need to ignore case
	 */
	public void setIgnoreCase(boolean ignoreCase) {
		
		// Takes effect on the next filtering, not on the list already shown.
		m_isIgnoreCase = ignoreCase;
	}
}
