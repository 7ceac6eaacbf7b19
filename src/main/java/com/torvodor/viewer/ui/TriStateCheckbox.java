package com.torvodor.viewer.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Check box with a third, indeterminate state, drawn as a dash over the box. A click moves it from
 * deselected to selected, from selected to indeterminate and from indeterminate to deselected. It
 * carries an id like {@link CheckBoxWithID}.
 */
public class TriStateCheckbox extends JCheckBox {

	private static final long serialVersionUID = 2270419542447961640L;

	public enum TristateState {
		SELECTED, INDETERMINATE, DESELECTED
	}

	private final String itsId;

	public TriStateCheckbox(String theId, String theText, TristateState theState) {
		super(theText);
		itsId = theId;
		setModel(new TriStateModel(theState));
		final Icon aBoxIcon = UIManager.getIcon("CheckBox.icon");
		if (aBoxIcon != null) {
			setIcon(new Icon() {
				public void paintIcon(Component theComponent, Graphics theGraphics, int theX, int theY) {
					aBoxIcon.paintIcon(theComponent, theGraphics, theX, theY);
					if (isManual()) {
						theGraphics.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
						theGraphics.fillRect(theX + getIconWidth() / 4, theY + getIconHeight() / 2 - 1,
								getIconWidth() / 2, 3);
					}
				}

				public int getIconWidth() {
					return aBoxIcon.getIconWidth();
				}

				public int getIconHeight() {
					return aBoxIcon.getIconHeight();
				}
			});
		}
	}

	public String getId() {
		return itsId;
	}

	public TristateState getState() {
		return ((TriStateModel) getModel()).itsState;
	}

	public void setState(TristateState theState) {
		((TriStateModel) getModel()).setState(theState);
	}

	/** Puts the box in the third state; isSelected() is then false. */
	public void setIndeterminate() {
		setState(TristateState.INDETERMINATE);
	}

	/** @return whether the box is in the third, indeterminate state */
	public boolean isManual() {
		return getState() == TristateState.INDETERMINATE;
	}

	/** Keeps the three states and cycles through them on each click. */
	private static class TriStateModel extends JToggleButton.ToggleButtonModel {

		private static final long serialVersionUID = 1L;

		private TristateState itsState;

		TriStateModel(TristateState theState) {
			itsState = theState;
		}

		@Override
		public boolean isSelected() {
			return itsState == TristateState.SELECTED;
		}

		@Override
		public void setSelected(boolean theSelected) {
			setState(theSelected ? TristateState.SELECTED : TristateState.DESELECTED);
		}

		@Override
		public void setPressed(boolean thePressed) {
			if (isPressed() == thePressed || !isEnabled()) {
				return;
			}
			// A release over the box is a click: it moves to the next state before the action
			// event that the default model would fire.
			if (!thePressed && isArmed()) {
				setState(itsState == TristateState.DESELECTED ? TristateState.SELECTED
						: itsState == TristateState.SELECTED ? TristateState.INDETERMINATE : TristateState.DESELECTED);
			}
			if (thePressed) {
				stateMask |= PRESSED;
			} else {
				stateMask &= ~PRESSED;
			}
			fireStateChanged();
			if (!thePressed && isArmed()) {
				fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
						getActionCommand()));
			}
		}

		void setState(TristateState theState) {
			if (theState != itsState) {
				itsState = theState;
				fireStateChanged();
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
						isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		}
	}
}
