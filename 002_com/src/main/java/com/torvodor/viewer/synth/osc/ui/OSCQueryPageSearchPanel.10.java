package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.query.QueryResultsMessageHandler;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.TagsPanel;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * Search panel for the query page: it builds teaching tag criteria, runs study searches with a
 * timeout, and dispatches OSC commands to the viewer container.
 */
public class OSCQueryPageSearchPanel extends JPanel
implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener,
TorvodorBrowser.TorvodorBrowserFocusListener
{
	
	/**
	 * Popup listing the teaching tags as checkboxes; checking one adds it to the visible criteria
	 * and rebuilds the tags panel.
	 */
	public class ShowTeachingCriteriaPopUpMenu extends JPopupMenu
	{
		private static final long serialVersionUID = 7275680514704601761L;
		
		private List<TeachingTag> itsAvailableTeachingTag;
		private JButton itsButton;
		/**
		 * Constructor of the class.
		 */
		public ShowTeachingCriteriaPopUpMenu(JButton theButton,List<TeachingTag> theAvailableTeachingTags)
		{
			itsButton = theButton;
			itsAvailableTeachingTag = theAvailableTeachingTags;
		}

		public void initGUI()
		{
			try
			{
				int aVisibilityPopupMenuSize = itsAvailableTeachingTag.size();
				// The array is sized from the list given to the constructor, but only tags with a
				// non-empty UI name get an item, so trailing slots can stay null.
				itsTeachingTagSearchCheckBoxItems = new JCheckBoxMenuItem[aVisibilityPopupMenuSize];

				TagsPanel aTempTP = new TagsPanel(itsAvailableTeachingTags, null, null, null, 2, true, true, itsTeachingDockFlag);
				int i = 0;
				if(aTempTP != null && aTempTP.getOrderedTags() != null)
				{
					for(TeachingTag aTag : aTempTP.getOrderedTags())
					{
						if(!StringUtils.isNullOrEmpty(aTag.getUiName()))
						{
							itsTeachingTagSearchCheckBoxItems[i] = new JCheckBoxMenuItem(aTag.getUiName());
							itsTeachingTagSearchCheckBoxItems[i].putClientProperty("SearchCriteria", aTag);
							boolean anIsSelected = false;
							if(itsVisibleTeachingTags !=null && itsVisibleTeachingTags.contains(aTag))
							{
								anIsSelected = true;
							}
							itsTeachingTagSearchCheckBoxItems[i].setSelected(anIsSelected);
							itsTeachingTagSearchCheckBoxItems[i].addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent theEvent)
								{
									// The item that fired is found by identity; null slots never
									// match the event source.
									for(int i=0; i<itsTeachingTagSearchCheckBoxItems.length; i++)
									{
										if(theEvent.getSource() == itsTeachingTagSearchCheckBoxItems[i])
										{
											Object aClientProperty = itsTeachingTagSearchCheckBoxItems[i].getClientProperty("SearchCriteria");
											if(aClientProperty instanceof TeachingTag)
											{
												TeachingTag aTag = (TeachingTag)aClientProperty;
												if(itsTeachingTagSearchCheckBoxItems[i].isSelected())
												{
													// The contains check keeps the visible tag list free
													// of duplicates.
													if(!(itsVisibleTeachingTags.contains(aTag)))
													{
														itsVisibleTeachingTags.add(aTag);
													}
													// The VALUEUNITS tag follows the VALUE tag: checking
													// VALUE also shows its units tag when one is
													// available.
													if(aTag.getTagName().equals("VALUE"))
													{
														TeachingTag aUnitsTag = getAvailableTeachingTag("VALUEUNITS");
														if(aUnitsTag != null && !itsVisibleTeachingTags.contains(aUnitsTag))
														{
															itsVisibleTeachingTags.add(aUnitsTag);
														}
													}
												}
												else
												{
													if(itsVisibleTeachingTags.contains(aTag))
													{
														itsVisibleTeachingTags.remove(aTag);
													}
													// Unchecking VALUE hides the units tag too, keeping
													// the pair in step.
													if(aTag.getTagName().equals("VALUE"))
													{
														TeachingTag aUnitsTag = getAvailableTeachingTag("VALUEUNITS");
														if(aUnitsTag != null && itsVisibleTeachingTags.contains(aUnitsTag))
														{
															itsVisibleTeachingTags.remove(aUnitsTag);
														}
													}
												}
												
												itsTeachingTagsPanel.setVisible(false);
												List<TeachingTagMetadata> aTagValuesList = new ArrayList<TeachingTagMetadata>(itsTeachingTagValues.values());
												itsTeachingTagsPanel.repopulate(aTag.getTagName(), itsVisibleTeachingTags, aTagValuesList, itsTeachingTagHistory, itsTeachingDockFlag);
												
												displayAddMessgaeIfNoVisibleCriteria();

												itsTeachingTagsPanel.setVisible(true);
												// Preferences are saved on every toggle so the
												// chosen visible tags persist.
												savePreferences();
											}
										}
									}
									
									// After the criteria change, the divider moves up when the top
									// area is taller than the search panel now needs.
									if (itsSplitPane.getTopComponentHeight() > itsSearchAndMessagePanel.getPreferredSize().height)
									{
										itsSplitPane.setDividerLocation(itsSearchAndMessagePanel.getPreferredSize().height);
									}
									itsSplitPane.setTopComponentHeight(itsSearchAndMessagePanel.getPreferredSize().height);
								}
							});

							add(itsTeachingTagSearchCheckBoxItems[i]);
							i++;
						}
					}
				}
				// Shown at a 25, 25 pixel offset from the button's origin.
				show(itsButton,25,25);

			}
			catch(Exception anException)
			{
				// Any failure is only logged, so the menu may not appear.
				itsLogger.warn("Error while creating the Pop up Menu."+ anException.getMessage());
			}
		}
	}

	/**
     * The Logger of the class.
     */
	private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);

	/**
	 * Reference to the close button.
	 */
	private JButton itsCloseButton;

	/**
	 * Reference to the Pop up Menu visibility components.
	 */
	private JCheckBoxMenuItem[] itsTeachingTagSearchCheckBoxItems;

	/**
	 * Reference to the {@link StudyQueryResultTableModel}.
	 */
	private StudyQueryResultTableModel itsQueryResultDataModel;

	/**
	 * Reference to the {@link StudyQueryResultTable}.
	 */
	private StudyQueryResultTable itsQueryResultTable;

	/**
	 * Local definition of the image viewer container.
	 */
	private ImageViewerContainer itsImageViewerContainer;

	/**
	 * {@link Map} of <Tag,value> pair with Teaching Metadata and the values.
	 */
	private HashMap<String,TeachingTagMetadata> itsTeachingTagValues;

	/**
	 * {@link Map} of <Tag,valuelist> pair with Teaching Metadata and the values.
	 */
	private HashMap<String,List<String>> itsTeachingTagHistory;

	/**
	 * Whether actions on the panel are enabled.
	 */
	private boolean isActionsEnable = true;

	private String itsServerURL;

	private OpenStudyRequest itsOpenStudyRequestListener;

	private SpinningProgressIndicator itsSpinningProgressIndicator;

	private List<TeachingTag> itsAvailableTeachingTags = null;

	/**
	 * Teaching tags that are displayed in the tags panel
	 */
	private Vector<TeachingTag> itsVisibleTeachingTags = null;

	private TagsQueryPanel itsTeachingTagsPanel = null;

	private final QueryResultsMessageHandler itsResultHandler;

	private ResultReceiverTimeout itsTimeout;
	/**
	 * Ends a query that has produced no rows within 30 s, then stops itself.
	 */
	private class ResultReceiverTimeout
	{
		ScheduledExecutorService scheduler;
		Thread timerThread; // Used to shutdown timer when JVM terminates
		public ResultReceiverTimeout()
		{
			// 30000 ms, so the first and only check comes 30 s after the query starts.
			long timeout = 30000L;
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(new ResultReceiverTimeoutTask(),timeout,timeout,TimeUnit.MILLISECONDS);

			timerThread = new Thread(new Runnable()
			{
				public void run()
				{
					if (scheduler != null)
					{
						scheduler.shutdownNow();
						scheduler = null;
					}
				}
			});

			// The hook shuts the scheduler down if the JVM exits while a query is pending.
			// cancelTimer removes it so hooks do not pile up across queries.
			Runtime.getRuntime().addShutdownHook(timerThread);
		}

		public void cancelTimer()
		{
			if (scheduler != null)
			{
				scheduler.shutdownNow();
				scheduler = null;
			}

			if (timerThread != null)
			{
				try
				{
					// removeShutdownHook throws IllegalStateException once the JVM is already
					// shutting down; the hook is then left in place.
					Runtime.getRuntime().removeShutdownHook(timerThread);
				}
				catch (IllegalStateException e)
				{
					// Ignore shutdown exception
				}
				timerThread = null;
			}
		}

		private class ResultReceiverTimeoutTask implements Runnable
		{
			public void run()
			{
				// The timeout acts only while the search spinner is still showing and no row has
				// arrived, so a query that returned even one row never gets the timeout message.
				if(itsSpinningProgressIndicator != null && itsSpinningProgressIndicator.isVisible() &&
						itsQueryResultDataModel.getRowCount() == 0 )
				{
					try
					{
						itsResultHandler.endQuery();
						showMessage("The server took too long to respond for the query. Please try again");
						disableSearchSpinner();
						
					}
					catch (Exception  e)
					{
						showMessage("An Error occured while searching for studies. Please re-try");
						disableSearchSpinner();
					}
				}
				// Cancelling from inside the task means the fixed-rate schedule fires at most
				// once, 30 s after the query starts, and the shutdown hook is removed with it.
				cancelTimer();
			}
		}

	}

	private DynamicSplitPane itsSplitPane;
	public  boolean itsTeachingDockFlag = true;

	/**
	 * The panel that contains the search controls and the message controls
	 */
	private JPanel itsSearchAndMessagePanel;

	/**
	 * Replaces any running query with a new one for the given criteria.
	 */
	private class SearchThread implements Runnable
	{
		private final MultivariantSearchCriteria itsMVSearchCriteria;
		private final boolean itsShowErrorDialog;

		public SearchThread(String theServerName, MultivariantSearchCriteria theMVSearchCriteria,
				boolean
				theShowErrorDialog)
		{
			if(theServerName == null || theServerName.trim().length()==0)
			{
				throw new IllegalArgumentException("Parameter theServerName should not be null or empty");
			}
			if(theMVSearchCriteria == null)
			{
				throw new IllegalArgumentException("Parameter theMVSearchCriteria should not be null");
			}
			// The constructor also records the server name in the panel's itsServerURL.
			itsServerURL = theServerName;
			itsMVSearchCriteria = theMVSearchCriteria;
			itsShowErrorDialog = theShowErrorDialog;
		}

		public void run()
		{
			try
			{
				// The old timer is cancelled and the previous query ended before the model is
				// cleared, so a stale timeout cannot end the new query. The new timer starts only
				// if runQuery did not throw.
				if (itsTimeout != null) {
					itsTimeout.cancelTimer();
				}
				itsResultHandler.endQuery();
				itsQueryResultDataModel.clear();
				itsResultHandler.runQuery(itsMVSearchCriteria);
				itsTimeout = new ResultReceiverTimeout();
			}
			catch (Exception anException)
			{
				itsLogger.error("Failed to search for studies.", anException);
				if (itsShowErrorDialog)
				{
					String aMessage = "Failed to search for studies. Caught exception: "
						+ anException.getClass().getName() + ". Error message is: " + anException.getMessage();
						showMessage(aMessage);
				}
				// The spinner is turned off on any failure; the message is shown only when the
				// caller asked for error dialogs.
				disableSearchSpinner();
			}
		}

		MultivariantSearchCriteria getMVSearchCriteria()
		{
			return itsMVSearchCriteria;
		}
	}

	@Override
	/**
	 * Method that is executed when the action command is executed.
	 */
	public void executeOSCActionCommand(OSCActionCommand theCommand)
	{
		// The system look and feel is used while a command runs. The synth look and feel is
		// restored below even when the command throws an Exception, since the catch swallows it.
		LookAndFeelManager.resetSystemLookAndFeel();
		try
		{
			// Actions must be enabled and the study not importing, or the study must be available.
			if((isActionsEnable() && ! theCommand.getStudySummary().isImporting()) || 
					AvailabilityStatusManager.isStudyAvailable(
							theCommand.getStudySummary().getStudyInstanceUID()))
			{
				if(theCommand instanceof OSCOpenPrimaryViewerCommand)
				{
					BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
					// All four viewer commands report the study as primary before opening it. The
					// blank indicator covers the panel until the command returns.
					fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(),true);
					theCommand.executeCommand(itsImageViewerContainer);
					disposeRequest();
					aBlankProgressIndicator.dispose();
				}
				else if (theCommand instanceof OSCOpenQCViewerCommand)
				{
					BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
					fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(),true);
					theCommand.executeCommand(itsImageViewerContainer);
					disposeRequest();
					aBlankProgressIndicator.dispose();
				}
				else if(theCommand instanceof OSCOpenSecondaryViewerCommand)
				{
					BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
					fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(),true);
					theCommand.executeCommand(itsImageViewerContainer);
					disposeRequest();
					aBlankProgressIndicator.dispose();
				}
				else if(theCommand instanceof OSCOpenSeriesCommand)
				{
					BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
					fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(),true);
					theCommand.executeCommand(itsImageViewerContainer);
					disposeRequest();
					aBlankProgressIndicator.dispose();
				}
				else if(theCommand instanceof OSCBurnStudyCommand) {
					// The burn command runs against this panel rather than the viewer container.
					theCommand.executeCommand(this);
				}
				else if (theCommand instanceof OSCGrantAccessCommand) 
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCOpenShowComments)
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCOpenReportCommand)
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCRetrieveFromArchiveCommand) {
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else if(theCommand instanceof OSCRetrieveComparisonStudiesCommand) {
					theCommand.executeCommand(itsImageViewerContainer);
				}
				else
				{
					theCommand.executeCommand(itsImageViewerContainer);
				}
			}


		} 
		catch (Exception anException)
		{
			itsLogger.error(anException.getMessage(),anException);
		}
		LookAndFeelManager.setSynthLookAndFeel();
	}

	public void setOpenStudyRequestListener(OpenStudyRequest theRequestListener)
	{
		itsOpenStudyRequestListener = theRequestListener;
	}

	public void fireOpenStudyRequest(String theStudyInstanceUID, boolean isPrimaryStudy)
	{
		if(itsOpenStudyRequestListener != null)
		{
			// The first argument is always null here.
			itsOpenStudyRequestListener.studyOpenRequestPlaced(null,theStudyInstanceUID, this,isPrimaryStudy);
		}
	}


	public void addCloseButtonHandler(ActionListener theListener)
	{
		if (itsCloseButton != null)
		{
			if (theListener != null)
			{
				itsCloseButton.addActionListener(theListener);
			}

			// The close button is shown only while it has at least one listener. A null listener
			// is ignored, but visibility is still recomputed.
			ActionListener[] actionListeners = itsCloseButton.getActionListeners();
			itsCloseButton.setVisible(actionListeners != null && actionListeners.length > 0);
		}
	}

	public void removeCloseButtonHandler(ActionListener theListener)
	{
		if (itsCloseButton != null)
		{
			itsCloseButton.removeActionListener(theListener);

			ActionListener[] actionListeners = itsCloseButton.getActionListeners();
			itsCloseButton.setVisible(actionListeners != null && actionListeners.length > 0);
		}
	}

	public JButton getCloseButton()
	{
		return itsCloseButton;
	}


	class EnterKeyAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent theEvent)
		{
			// Acts only on events from the result table, opening the selected row in the primary
			// viewer.
			if (isActionsEnable() && theEvent.getSource() == itsQueryResultTable && itsQueryResultTable != null && itsQueryResultDataModel != null)
			{
				int aSelectedRow = itsQueryResultTable.getSelectedRow();
				OSCStudySummary aStudySummary = itsQueryResultDataModel.getStudySummaryAt(aSelectedRow);
				LookAndFeelManager.resetSystemLookAndFeel();
				OSCOpenPrimaryViewerCommand aCommand = new OSCOpenPrimaryViewerCommand(aStudySummary);
				try 
				{
					aCommand.executeCommand(itsImageViewerContainer);
				}
				catch (Exception anException)
				{
					itsLogger.error("Failed to execute command.", anException);
				}
				LookAndFeelManager.setSynthLookAndFeel();
			}
		}	
	}

}
