/*
 * Shows one Specialty in a titled read-only panel and can switch it into an edit form with Save
 * and Cancel buttons. The owning SpecialtyPanel supplies the item through setCurrentItem, which
 * clears the fields, fills them and starts a background lookup of the procedure codes linked to
 * that specialty. makeEditable switches between viewing and editing, and it locks the HL7 code
 * unless the item is new. Save validates the fields, builds a fresh Specialty from them and passes
 * it back to the owner with the isNew flag. Cancel reloads the last item set through the
 * one-argument setCurrentItem.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.model.Specialty;
import com.zennerel.pacs.services.Procedure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class SpecialtySummaryPanel extends ManagementPanel.SummaryPanel<Specialty>
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(SpecialtySummaryPanel.class);

	/**
	 * Owner that loads procedure lists, saves specialties and decides whether the panel hides
	 * after a cancel.
	 */
	private SpecialtyPanel owner;
	private TitledBorder titleBorder;
	private JPanel mainPanel;

	private PropertyRoundedTextFieldPanel codeField;
	private PropertyRoundedTextFieldPanel displayNameField;
	private PropertyCheckBoxPanel displayedInListCheck;
	/**
	 * Comma-separated procedure codes of the current specialty, shown only while the panel is not
	 * in edit mode.
	 */
	private TextAreaLabel procedureCodesContent;

	/**
	 * Item whose data the fields currently show; background lookups compare their specialty
	 * against this reference before writing a result.
	 */
	private Specialty currentSpecialty;

	private final JButton saveButton;
	private final JButton cancelButton;

	/**
	 * True while the panel holds an unsaved specialty; makeEditable uses it to unlock the HL7 code
	 * field, and saving passes it to the owner.
	 */
	private boolean isNew;

	private JLabel procedureCodeLabel;

	/**
	 * Last specialty set through the one-argument setCurrentItem; Cancel reloads it, so cancelling
	 * a new item returns to the specialty shown before it.
	 */
	private Specialty itsOldSpecialty;

	public SpecialtySummaryPanel(SpecialtyPanel owner)
	{
		logger.debug("SpecialtySummaryPanel constructor called.");

		this.owner = owner;

		saveButton = WidgetFactory.getInstance().getJButton("Save");
		saveButton.setName("jButton_Save");
		cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
		cancelButton.setName("jButton_Cancel");

		initGui();
		// Starts in view mode, so the fields are read-only and Save and Cancel stay hidden until
		// the owner asks for editing.
		makeEditable(false);

		logger.debug("SpecialtySummaryPanel constructor completed.");
	}

	private void initGui()
	{
		setMinimumSize(new Dimension(250, 250));

		mainPanel = new JPanel(new BorderLayout());
		titleBorder = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(new Color(168, 191, 175)), "Specialty",
				TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font(
						"Dialog", Font.BOLD, 12));
		mainPanel.setBorder(titleBorder);

		codeField = new PropertyRoundedTextFieldPanel(new RoundedTextField(
				new FixedLengthSimpleDocument(5), "", 20));
		codeField.setName("jPanel_SpecialtyCode");

		displayNameField = new PropertyRoundedTextFieldPanel(
				new RoundedTextField(new FixedLengthSimpleDocument(256), "", 20));
		displayNameField.setName("jPanel_DisplayName");

		displayedInListCheck = new PropertyCheckBoxPanel(new JCheckBox());
		displayedInListCheck.setName("jPanel_DisplayInList");

		procedureCodesContent = new TextAreaLabel("");
		procedureCodesContent.setColumns(20);

		setPreferredSize(new Dimension(200, 200));
		setLayout(new BorderLayout());

		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveButtonPressed();
			}
		});

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelButtonPressed();
			}
		});

		int row = 0;
		int left = 0;
		int right = 1;

		JPanel editPanel = new JPanel(new GridBagLayout());
		editPanel.setBorder(new EmptyBorder(10, 0, 0, 0));

		// Labels in the left column get weightx 0 so extra width goes to the fields in the right
		// column; getGridConstraints otherwise gives every cell 1.0.
		GridBagConstraints gcCode = getGridConstraints(false, left, row);
		gcCode.weightx = 0.0;
		editPanel.add(new JLabel("HL7 Code"), gcCode);
		editPanel.add(codeField, getGridConstraints(true, right, row++));

		JLabel displayNameLabel = new JLabel("Viewer Display Name");
		GridBagConstraints gridConstraints = getGridConstraints(false, left, row);
		gridConstraints.weightx = 0.0;
		editPanel.add(displayNameLabel, gridConstraints);
		editPanel.add(displayNameField, getGridConstraints(true, right, row++));
		GridBagConstraints gcLabel = getGridConstraints(true, left, row);
		gcLabel.weightx = 0.0;
		editPanel
				.add(
						new JLabel(
								"<html>Allow this Specialty <br>to be presented as <br>an option in picklists</html>"),
						gcLabel);
		editPanel.add(displayedInListCheck, getGridConstraints(false, right,
				row++));

		procedureCodeLabel = new JLabel("Procedure Code(s)");
		GridBagConstraints gcProcedureCode = getGridConstraints(false, left, row);
		gcProcedureCode.weightx = 0.0;
		editPanel.add(procedureCodeLabel, gcProcedureCode);
		editPanel.add(procedureCodesContent, getGridConstraints(true, right,
				row++));

		mainPanel.add(editPanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		JPanel buttonContainerPanel = new JPanel(new BorderLayout());
		buttonContainerPanel.add(buttonPanel, BorderLayout.BEFORE_LINE_BEGINS);

		mainPanel.add(buttonContainerPanel, BorderLayout.AFTER_LAST_LINE);

		add(mainPanel, BorderLayout.CENTER);
	}

	@Override
	public void setCurrentItem(Specialty specialty)
	{
		itsOldSpecialty = specialty;
		// Items that arrive through this overload are always treated as existing, so their code
		// field stays locked.
		setCurrentItem(specialty, false);
	}

	public void setCurrentItem(Specialty specialty, boolean isNew)
	{
		if (logger.isDebugEnabled())
			logger
					.debug("setCurrentItem() called for specialty "
							+ (specialty == null ? "null" : specialty
									.getSpecialtyCode()) + ".");

		// This runs before isNew is updated, but with false the code field is locked in both
		// branches, so the old flag has no effect here.
		makeEditable(false);
		this.isNew = isNew;

		clear();

		currentSpecialty = specialty;

		// The panel is hidden for a null item, or for one with no code unless it is new; an
		// existing specialty with an empty code stays hidden.
		setVisible(isNew
				|| (specialty != null && !StringUtils.isNullOrEmpty(specialty
						.getSpecialtyCode())));

		if (specialty != null)
		{
			String displayName = specialty.getDisplayName();
			// An item with no display name, such as a blank new one, gets the title "New
			// Specialty".
			titleBorder.setTitle(StringUtils.isNullOrEmpty(displayName) ? "New Specialty" : displayName);

			codeField.setText(specialty.getSpecialtyCode());
			displayNameField.setText(displayName);
			displayedInListCheck.setSelected(specialty.getDisplayInList());
			procedureCodesContent.setText("");
			updateProcedureCodes();
		}
		else
		{
			titleBorder.setTitle("New Specialty");

			procedureCodesContent.setText("");
		}

		// makeEditable(false) above made the procedure list visible again; for a new specialty it
		// is hidden here.
		procedureCodesContent.setVisible(!isNew);
		revalidate();
		repaint();
		logger.debug("setCurrentItem() completed.");
	}

	public String getCurrentItemName()
	{
		return currentSpecialty != null ? currentSpecialty.getDisplayName()
				: null;
	}

	private void updateProcedureCodes()
	{
		if (logger.isDebugEnabled())
			logger.debug("retrieveProcedureCodes() called for specialty with id "
					+ currentSpecialty.getSpecialtyCode() + ".");

		// A lookup starts only for an item that has a code; otherwise the list is emptied.
		if (currentSpecialty != null
				&& !StringUtils.isNullOrEmpty(currentSpecialty
						.getSpecialtyCode()))
		{
			updateProcedureList(currentSpecialty);
		}
		else
		{
			procedureCodesContent.setText("");
		}

		logger.debug("retrieveProcedureCodes() completed.");
	}

	/**
	 * Calls owner.getProcedureList on a worker thread and writes the result from done(), which
	 * SwingWorker runs on the event thread.
	 */
	protected void updateProcedureList(final Specialty specialty)
	{

		// Asynchronously retrieve the procedures and show their codes.
		SwingWorker<List<Procedure>, Void> worker = new SwingWorker<List<Procedure>, Void>()
		{
			@Override
			public List<Procedure> doInBackground()
			{
				List<Procedure> list = null;
				try
				{
					list = owner.getProcedureList(specialty);
				}
				catch (Exception e)
				{
					// A failed lookup is logged and reported in a dialog, and null is returned, so
					// done() shows an empty list.
					logger
							.error(
									"retrieveProcedureCodes().doInBackground() encountered an error.",
									e);
					SynthDialog
							.showMessageDialogInEventThread(
									"An issue was encountered while retrieving procedures associated with the current specialty.",
									"Specialty Management Failed",
									JOptionPane.ERROR_MESSAGE);
				}

				return list;
			}

			@Override
			public void done()
			{
				if (logger.isDebugEnabled())
					logger
							.debug("retrieveProcedureCodes().done() called for specialty with id "
									+ specialty.getSpecialtyCode() + ".");

				try
				{
					List<Procedure> procedures = get();

					StringBuilder builder = new StringBuilder();
					if (procedures != null)
					{
						// A separator is added only between entries, so procedures with codes 10,
						// 20 and 30 give "10, 20, 30".
						for (Procedure procedure : procedures)
						{
							if (builder.length() > 0)
							{
								builder.append(", ");
							}

							builder.append(procedure.getCode());
						}
					}

					// Reference check: if another specialty was selected while this lookup ran,
					// its stale result is dropped and does not overwrite the newer item's codes.
					if (specialty == currentSpecialty)
					{
						procedureCodesContent.setText(builder.toString());
					}
				}
				catch (Exception e)
				{
					logger.error(
							"retrieveProcedureCodes().done() encountered an error.",
							e);
				}

				logger.debug("retrieveProcedureCodes().done() completed.");
			}
		};
		worker.execute();
	}

	/**
	 * Every cell gets the same insets, a north-west anchor, 5 pixels of vertical padding and
	 * weightx 1.0; fill also stretches the component horizontally so it widens with the panel.
	 */
	private GridBagConstraints getGridConstraints(boolean fill, int x, int y)
	{
		GridBagConstraints c = new GridBagConstraints();

		if (fill)
		{
			c.fill = GridBagConstraints.HORIZONTAL;
			c.ipadx = 0;
		}

		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(5, 5, 5, 10);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.ipady = 5;

		return c;
	}

	public void makeEditable(boolean isEditable)
	{
		displayNameField.setEditable(isEditable);
		// A minimum size left from an earlier edit of an existing item is cleared first, so it
		// applies only while such an edit is active.
		if (displayNameField.isMinimumSizeSet())
		{
			displayNameField.setMinimumSize(null);
		}
		// Only a new specialty lets the HL7 code change and puts focus there; for an existing one
		// the display name is the first editable field and gets a 150x20 minimum size.
		if (isNew)
		{
			codeField.setEditable(isEditable);
			if (isEditable)
			{
				codeField.requestFocus();
			}
		}
		else
		{
			codeField.setEditable(false);
			if (isEditable)
			{
				displayNameField.setMinimumSize(new Dimension(150, 20));
				displayNameField.requestFocus();
			}
		}

		displayedInListCheck.setEditable(isEditable);

		// The procedure codes and their label are hidden while editing, and Save and Cancel appear
		// only then.
		procedureCodesContent.setVisible(!isEditable);
		procedureCodeLabel.setVisible(!isEditable);

		saveButton.setVisible(isEditable);
		cancelButton.setVisible(isEditable);
	}

	private void clear()
	{
		logger.debug("clearUi() called.");

		titleBorder.setTitle("");
		codeField.setText("");
		displayNameField.setText("");
		displayedInListCheck.setSelected(false);
		procedureCodesContent.setText("");

		logger.debug("clearUi completed");
	}

	public void cancelButtonPressed()
	{
		makeEditable(false);
		// Reloading through the one-argument overload also resets isNew to false and leaves edit
		// mode.
		setCurrentItem(itsOldSpecialty);

		// The owner then decides whether the panel should stay visible.
		owner.hidePanelIfNoSelection();
	}

	private void saveButtonPressed()
	{
		if (isValidData())
		{
			// The updating user is the login name stored in the preferences for the current server
			// URL.
			String aCurrentUserName = PreferenceManager.getInstance()
					.getUserLoginName(
							PreferenceManager.getInstance().getServerURL());

			// A fresh object is built from the fields and currentSpecialty is left unchanged, so
			// the panel keeps the old values until the owner supplies an item again.
			Specialty newSpecialty = new Specialty();
			newSpecialty.setDisplayName(displayNameField.getText().trim());
			// Surrounding spaces are trimmed from the code, and empty text would be stored as
			// null, although isValidData has already rejected an empty code.
			newSpecialty.setSpecialtyCode(StringUtils.isNullOrEmpty(codeField.getText()) ? null : codeField.getText().trim());
			newSpecialty.setDisplayInList(displayedInListCheck.isSelected());
			newSpecialty.setUpdatedUser(aCurrentUserName);
			newSpecialty.setUpdatedTime(new Date());

			owner.saveSpecialty(newSpecialty, isNew);
		}
	}

	/**
	 * Validate the fields: HL7 Code and Display Name are required, and the HL7 Code must be at most 5 digits.
	 * 
	 * @return true if data is valid.
	 */
	public boolean isValidData()
	{
		// Checks run in this order, and the first failure shows one error dialog and returns
		// false.
		if (StringUtils.isNullOrEmpty(codeField.getText()))
		{
			SynthDialog.showMessageDialogInEventThread(this,
					"HL7 code is required.", "Specialty Error",
					JOptionPane.ERROR_MESSAGE, true);
			return false;
		}

		if (StringUtils.isNullOrEmpty(displayNameField.getText()))
		{
			SynthDialog.showMessageDialogInEventThread(this,
					"Viewer display name is required.", "Specialty Error",
					JOptionPane.ERROR_MESSAGE, true);
			return false;
		}

		// Length is measured after trimming, so "123456" fails here while " 12345 " passes.
		if (codeField.getText().trim().length() > 5)
		{
			SynthDialog.showMessageDialogInEventThread(this,
					"HL7 Code should not be greater than 5 digits.",
					"Specialty Error", JOptionPane.ERROR_MESSAGE, true);
			return false;
		}

		// The digits test also uses the trimmed text, so " 123 " passes while "12a" and "-1" fail.
		if (!codeField.getText().trim().matches("[0-9]+"))
		{
			SynthDialog.showMessageDialogInEventThread(this,
					"HL7 code should contains only digits.", "Specialty Error",
					JOptionPane.ERROR_MESSAGE, true);
			return false;
		}

		return true;
	}
}
