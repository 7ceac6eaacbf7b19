/*
 * A modal dialog lets the user pick one rule name of a given rule type. showDialog builds the
 * dialog, starts loading rule names from the rules engine service in the background, then shows
 * the dialog, which blocks until OK or Cancel disposes it; afterwards the caller reads getStatus
 * and getSelectedRule. The inner panel keeps the full sorted name list and refilters it into the
 * list widget on every search text change, turning the user's ? and * wildcards into a
 * case-insensitive regex. The optional management button opens another dialog and then reloads the
 * names.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class represents the dialog that lets the user select a rule of the given type.
 * 
 */
// ///////////////////////////////////////////////////
// RuleSelectorDialog
// ///////////////////////////////////////////////////

public class RuleSelectorDialog extends SynthDialog
{
	private static final long serialVersionUID = -1587315096147947469L;

	private static final Logger itsLogger = Logger.getLogger(RuleSelectorDialog.class);

	// The backslash must be escaped first, so the escapes added for the other characters are kept
	private static final String[] itsRegexSpecialChars = { "\\", "[", "^", "$", "|", ".", "+", "(", ")" };

	private RuleSelectorPanel itsRulesPanel;
	private JButton itsOkButton;
	private JButton itsCancelButton;

	/**
	 * Only onOkButtonClick sets OK_OPTION, so Cancel leaves the initial CANCEL_OPTION for the
	 * caller to read.
	 */
	private int itsStatus = JOptionPane.CANCEL_OPTION;

	// ////////////////////////////////////////////////////////////
	// Public API
	// ////////////////////////////////////////////////////////////

	public static RuleSelectorDialog showDialog( Window theParentWindow, Rule.Type theRuleType, boolean theShowRuleMgmtButton, String theServerURL )
	{
		// Runs before the dialog is constructed, because Swing components pick up their UI
		// delegates when they are created.
		LookAndFeelManager.setSynthLookAndFeel();

		RuleSelectorDialog aDialog = new RuleSelectorDialog( theParentWindow, theRuleType, theShowRuleMgmtButton, theServerURL );
		// The load starts before setVisible because a modal setVisible does not return until the
		// dialog is disposed; the worker's done() still runs on the event thread during the modal
		// loop.
		aDialog.getPanel().initializeFromDatabase();

		aDialog.setLocationRelativeTo( theParentWindow );
		// Returns only after OK or Cancel has disposed the dialog, so the returned object already
		// holds the final status and selection.
		aDialog.setVisible( true );

		return aDialog;
	}

	private RuleSelectorDialog( Window theParentWindow, Rule.Type theRuleType, boolean theShowRuleMgmtButton, String theServerUrl )
	{
		super( theParentWindow, "Select a Rule", true, false );
		initGUI( theRuleType, theShowRuleMgmtButton, theServerUrl );
	}

	private void initGUI( Rule.Type theRuleType, boolean theShowRuleMgmtButton, String theServerUrl )
	{
		setResizable( false );
		setModal( true );

		itsRulesPanel = new RuleSelectorPanel( theRuleType, theShowRuleMgmtButton, theServerUrl );
		itsRulesPanel.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.LOWERED ) );

		Dimension aButtonSize = new Dimension( 60, 25 );

		itsOkButton = new JButton( "OK" );
		itsOkButton.setPreferredSize( aButtonSize );
		itsOkButton.setMinimumSize( aButtonSize );
		itsOkButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent evt )
			{
				onOkButtonClick();
			}
		} );

		itsCancelButton = new JButton( "Cancel" );
		itsCancelButton.setPreferredSize( aButtonSize );
		itsCancelButton.setMinimumSize( aButtonSize );
		itsCancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent evt )
			{
				// Closes without touching itsStatus, which therefore stays CANCEL_OPTION.
				dispose();
			}
		} );

		Container aContentPane = getContentPane();
		aContentPane.setLayout( new GridBagLayout() );

		GridBagConstraints c = new GridBagConstraints();
		// Row 0 holds the panel across all three columns and takes all extra space in both
		// directions.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets( 10, 10, 10, 10 );
		aContentPane.add( itsRulesPanel, c );

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 0.001;
		c.gridwidth = 1;
		c.insets = new Insets( 0, 0, 0, 0 );
		c.gridx = 0;
		c.gridy = 1;
		// The 305-pixel strut fills column 0, which pushes the two 60-pixel buttons to the right;
		// with insets of 5 and 10 per button this adds up to 455 of the 480-pixel width.
		aContentPane.add( Box.createHorizontalStrut( 305 ), c );

		c.gridx = 1;
		c.gridy = 1;
		c.weighty = 0.0;
		c.insets = new Insets( 0, 5, 10, 10 );
		aContentPane.add( itsOkButton, c );

		c.gridx = 2;
		c.gridy = 1;
		aContentPane.add( itsCancelButton, c );

		setName( "RuleSelectorDialog" );
		// The size is fixed at 480 by 500 because the dialog is not resizable.
		setSize( 480, 500 );
	}

	public int getStatus()
	{
		return itsStatus;
	}

	public String getSelectedRule()
	{
		// Reads the widget after dispose, which still holds its data; gives null when the filtered
		// list is empty, since updateDisplay then selects nothing.
		return itsRulesPanel.itsListWidget.getSelectedValue();
	}

	private RuleSelectorPanel getPanel()
	{
		return itsRulesPanel;
	}

	// ////////////////////////////////////////////////////////////
	// Button callbacks
	// ////////////////////////////////////////////////////////////

	private void onOkButtonClick()
	{
		itsStatus = JOptionPane.OK_OPTION;
		dispose();
	}

	private class RuleSelectorPanel extends JPanel
	{
		private static final long serialVersionUID = 3706593203244854886L;

		private final Rule.Type itsRuleType;
		private final String itsServerURL;

		private JTextField itsSearchPatternTextField;

		private JButton itsManageRulesBtn;

		private JList<String> itsListWidget;
		/**
		 * Full unfiltered, sorted list that updateDisplay filters; it starts empty, so any
		 * filtering before the load finishes shows nothing.
		 */
		private List<String> itsRulesList;

		public RuleSelectorPanel( Rule.Type theRuleType, boolean theShowRuleMgmtButton, String theServerURL )
		{
			itsRuleType = theRuleType;
			itsServerURL = theServerURL;
			itsRulesList = new ArrayList<String>();
			initGUI( theShowRuleMgmtButton );
		}

		private void initGUI( boolean theShowRuleMgmtButton )
		{
			JLabel aSearchPatternLabel = new JLabel( "Search pattern, (? = any character, * = any string) :" );

			itsSearchPatternTextField = new JTextField();
			// Each insert or removal of text refilters the list right away, so the display follows
			// every keystroke.
			itsSearchPatternTextField.getDocument().addDocumentListener( new DocumentListener()
			{
				@Override
				public void changedUpdate( DocumentEvent e )
				{
					onSearchPatternChange();
				}

				@Override
				public void removeUpdate( DocumentEvent e )
				{
					onSearchPatternChange();
				}

				@Override
				public void insertUpdate( DocumentEvent e )
				{
					onSearchPatternChange();
				}
			} );

			// The enum name is lowercased and then capitalised, so a constant named ABC gives the
			// label "Abc Rules : ".
			String aText = StringUtils.capitalise( itsRuleType.name().toLowerCase() ) + " Rules : ";
			JLabel aRulesListLabel = new JLabel( aText );

			itsListWidget = new JList<String>();
			itsListWidget.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			itsManageRulesBtn = new JButton( "Manage Rules ..." );
			itsManageRulesBtn.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent theEvent )
				{
					onManageRulesClick();
				}
			} );
			// The button is always built and placed in row 2, but is shown only when the caller
			// asks for it.
			itsManageRulesBtn.setVisible( theShowRuleMgmtButton );

			setLayout( new GridBagLayout() );

			GridBagConstraints c = new GridBagConstraints();

			c.weightx = 1.0;
			c.weighty = 0.001;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 10, 10, 8, 10 );
			c.anchor = GridBagConstraints.WEST;
			add( aSearchPatternLabel, c );

			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets( 0, 10, 5, 10 );
			add( itsSearchPatternTextField, c );

			c.gridx = 0;
			c.gridy = 2;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets( 5, 10, 0, 10 );
			Dimension aButtonSize = new Dimension( 120, 25 );
			itsManageRulesBtn.setPreferredSize( aButtonSize );
			itsManageRulesBtn.setMinimumSize( aButtonSize );
			add( itsManageRulesBtn, c );

			c.gridx = 0;
			c.gridy = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets( 20, 10, 8, 10 );
			add( aRulesListLabel, c );

			c.gridx = 0;
			c.gridy = 4;
			c.weighty = 1.0;
			c.insets = new Insets( 0, 10, 10, 10 );
			c.fill = GridBagConstraints.BOTH;
			JScrollPane aScrollPane = new JScrollPane();
			aScrollPane.getViewport().add( itsListWidget );
			aScrollPane.setBorder( BorderFactory.createLoweredBevelBorder() );
			add( aScrollPane, c );
		}

		public void initializeFromDatabase()
		{
			// The indicator covers the panel while the names load and is disposed first thing in
			// done().
			final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator( this );

			SwingWorker<List<String>, Void> aRuleNamesLoader = new SwingWorker<List<String>, Void>()
			{
				@Override
				public List<String> doInBackground()
				{
					List<String> aRuleNameList = RulesEngineServiceWrapper.getRuleNames( itsRuleType, itsServerURL );
					// Sorting runs off the event thread; a null list makes the sort throw, and
					// that failure reaches done() through get().
					Collections.sort( aRuleNameList );

					return aRuleNameList;
				}

				@Override
				public void done()
				{
					aProgressIndicator.dispose();

					Exception anException = null;
					try
					{
						// get() runs on the event thread and rethrows any background failure
						// wrapped in an ExecutionException, so itsRulesList is only ever assigned
						// on the event thread.
						itsRulesList = get();
					} catch ( Exception ex )
					{
						anException = ex;
					}

					// On failure the panel logs the error, shows the database error dialog and
					// falls back to an empty list, so updateDisplay can still run.
					if ( anException != null || itsRulesList == null )
					{
						itsLogger.error( "Error in RuleSelectorDialog, while fetching rule names.", anException );
						RulesEngineServiceWrapper.showDatabaseErrorDialog( RuleSelectorPanel.this );
						itsRulesList = new ArrayList<String>();
					}

					// Refiltering applies whatever search text is already typed to the newly
					// loaded names.
					updateDisplay();
				}
			};

			aRuleNamesLoader.execute();
		}

		// ////////////////////////////////////////////////////////////
		// Callbacks
		// ////////////////////////////////////////////////////////////

		private void onSearchPatternChange()
		{
			updateDisplay();
		}

		private void onManageRulesClick()
		{
			// Privileges are read at each click, so the management dialog gets the current rights.
			boolean aCanImport = PreferenceManager.getInstance().hasPrivilege( "re.importrules" );
			boolean aCanExport = PreferenceManager.getInstance().hasPrivilege( "re.exportrules" );

			RuleManagementDialog.showDialog( RuleSelectorDialog.this, aCanImport, aCanExport, itsServerURL );
			// Reloading after the management dialog returns makes any rules added or removed there
			// show up in the list.
			initializeFromDatabase();
		}

		// ////////////////////////////////////////////////////////////
		// Helper methods
		// ////////////////////////////////////////////////////////////

		private void updateDisplay()
		{
			String aSearchPatternString = itsSearchPatternTextField.getText();
			List<String> aRulesToDisplay = new ArrayList<String>();

			if ( com.torvodor.util.StringUtils.isNullOrEmpty( aSearchPatternString ) )
			{
				// An empty pattern shows the full list object itself, without copying it.
				aRulesToDisplay = itsRulesList;
			} else
			{
				try
				{
					// Each special character gets a backslash, so "a.b" becomes "a\.b"; ? and *
					// are not in the array, so they survive for the next step.
					for ( String aSpecialChar : itsRegexSpecialChars )
						aSearchPatternString = aSearchPatternString.replace( aSpecialChar, "\\" + aSpecialChar );

					// The wildcards then become regex terms: "ru?e*1" turns into "ru.e.*1", which
					// find() matches anywhere in a name such as "Rule_X1", ignoring case.
					aSearchPatternString = aSearchPatternString.replace( "?", "." ).replace( "*", ".*" );
					Pattern aPattern = Pattern.compile( aSearchPatternString, Pattern.CASE_INSENSITIVE );

					for ( String aRule : itsRulesList )
						if ( aPattern.matcher( aRule ).find() )
							aRulesToDisplay.add( aRule );
				} catch ( Exception ex )
				{
					// Any exception is logged, and the list then shows whatever matches were
					// collected before it.
					itsLogger.error( "Error while filtering Rule names", ex );
				}
			}

			itsListWidget.setListData( aRulesToDisplay.toArray( new String[ aRulesToDisplay.size() ] ) );
			// Selecting the first row gives OK a default choice; on an empty list JList ignores
			// the out-of-range index and nothing is selected.
			itsListWidget.setSelectedIndex( 0 );
		}
	}
}
