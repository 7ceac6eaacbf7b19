/*
 * Builds a Swing panel for entering ER comments on one study, with study details, a conversation
 * history, a standard-comment combo, a free-text area and radio buttons for the next workflow
 * status. The constructor stores the study identifiers, resolves the user name and a StudyLocator,
 * builds the layout, and then starts a SwingWorker that fills the combo model from the server.
 * initGUI starts a second worker that reads the current status and adds the status radio buttons.
 * updateERComments sends the typed text and the chosen status's action command through saveERForm,
 * then resets the form. The gray placeholder "Add custom comment" is a literal shared by the focus
 * listener, clearERCommentDetails, updateERComments and getCustomComments.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.common.ConversationPanel;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * This panel displays the layout for the ER panel
 *
 * 
 */
public class ERPanel extends DataPanel
{
   private static final long serialVersionUID = 1L;

   /**
    * Holds the combo, text area, both labels and the status radio panel; its current width also
    * sets the wrap width in MultiLineListRenderer.
    */
   private JPanel itsERCommentPanel;// container
   /**
    * Created in initGUI and set to null by dispose, so a second dispose call does nothing.
    */
   private MessageContainer itsMessageContainer; // panel to display conv messages
   /**
    * Holds either the user's text or the gray placeholder "Add custom comment"; callers compare
    * the text against that literal to tell which.
    */
   private JTextArea itsCommentTextArea;
   private JComboBox<String> itsStandardCommentsCombo;
   
   private JSeparator itsCommentHistorySeparator;
   private StudyInformationPanel itsStudyInformationPanel;
   
  
   /**
    * Created only when the fetched status has next statuses; otherwise it stays null, and
    * getStudyStatus and getERStatus check for that.
    */
   private ButtonGroup itsWorkflowStatusButtonGroup;
   /**
    * Reassigned in each pass of the status loop, so afterwards it holds the last radio button
    * created.
    */
   private JRadioButton statusOption;
   private String itsServerURL;// host
   private String itsStudyInstanceUID;
   private String itsPatientID;
   private String itsPtIDIssuer;
   private String itsAccessionNumber;
   private String itsStudyDescription;
   private String itsStudyModality;
   private String itsStudyDate;
   private String itsStudyTime;

   /**
    * Stays null if the authentication lookup in the constructor throws.
    */
   private String itsLoggedInUserName;

   /**
    * May stay null if the constructor's try block fails; it is still passed to
    * StudyInformationPanel.
    */
   private StudyLocator itsStudyLocator;

   /**
    * Sentinel shown as the combo selection by clearERCommentDetails; the item listener skips it so
    * it never overwrites the text area.
    */
   private static final String ER_DEFAULT_STANDARD_COMMENT = "Select a standard comment";

   /**
    * Character limit checked by updateERComments before anything is sent.
    */
   private static final int ER_COMMENT_MAX_LENGTH = 2048;

   /**
    * Error flag set on every SharedComment built by getSharedComment.
    */
   private static final String ER_PUBLISH_ON_ERROR_FLAG = "E";
   /**
    * Used both to request the comment templates and as the workflow type of each saved comment.
    */
   private static final String ER_WORKFLOW_TYPE = "ER";

   /**
    * Starts empty and is filled on the event thread by the constructor's worker, so the combo has
    * no templates until the server answers.
    */
   private DefaultComboBoxModel<String> standardCommentComboBoxModel = new DefaultComboBoxModel<String>();

   /**
    * Null until initializeSpinner is called; destroySpinner checks for that.
    */
   private SpinningProgressIndicator itsSpinningProgressIndicator;

   /**
    * Label the spinner draws into; it is created in initGUI, so initializeSpinner is only useful
    * after construction.
    */
   private JLabel itsSpinnerPanel;

   private static final Logger itsLogger = Logger.getLogger(ERPanel.class);

   /**
    * Wraps long combo items by putting each one in HTML with a fixed body width, and delegates the
    * actual rendering to a stock combo renderer.
    */
   private class MultiLineListRenderer extends JTextArea implements ListCellRenderer, Serializable
   {
      private static final long serialVersionUID = 1L;

      /**
       * Delegate renderer taken from a throwaway combo box, so items keep the default combo look.
       */
      private final ListCellRenderer original = new JComboBox<>().getRenderer();
      private final String HTML_1 = "<html><body style='width: ";
      private final String HTML_2 = "px'>";
      private final String HTML_3 = "</html>";

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         // Width is the comment panel width minus 300 pixels at paint time, e.g. an 800 px panel
         // gives "<html><body style='width: 500px'>" + item + "</html>".
         String text = HTML_1 + (itsERCommentPanel.getWidth() - 300) + HTML_2 + value.toString() + HTML_3;
         return original.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
   }
   
   /**
    * Constructor for the ER form panel
    * 
    * @param theServerURL Host URL
    * @param theStudyInstanceUID Study instance UID of the study
    * @param thePatientID Patient ID of the patient to ER the study for
    * @param thePtIDIssuer Patient ID issuer
    * @param theAccessionNumber Accession number of the study
    * @param theStudyDescription Description of the study
    * @param theModality Modality of the study
    * @param theStudyDate Study date
    * @param theStudyTime Study time
    */
   public ERPanel(final String theServerURL, final String theStudyInstanceUID, final String thePatientID, final String thePtIDIssuer,final String theAccessionNumber, final String theStudyDescription,
            final String theModality, final String theStudyDate, final String theStudyTime)
   {
      // These fields must be set before initGUI, which reads them to build the study panel, the
      // message container and the status request.
      itsServerURL = theServerURL;
      itsStudyInstanceUID = theStudyInstanceUID;
      itsPatientID = thePatientID;
      itsPtIDIssuer = thePtIDIssuer;
      itsAccessionNumber = theAccessionNumber;
      itsStudyDescription = theStudyDescription;
      itsStudyModality = theModality;
      itsStudyDate = theStudyDate;
      itsStudyTime = theStudyTime;

      // A failure here is only logged; construction continues with a null user name and locator.
      try
      {
         itsLoggedInUserName = AuthenticationUtils.getAuthenticatedUserName(theServerURL);
         // Reads the user name through getLoggedInUserName, so it has to follow the assignment
         // above.
         itsStudyLocator = new StudyLocator(itsServerURL, getLoggedInUserName(), null);
      }
      catch (Exception theException)
      {
         itsLogger.error("Exception caught while initializing StudyLocator", theException);
      }

      // The GUI is built first so that the combo model and text area exist before the worker and
      // clearERCommentDetails use them.
      initGUI();
      // Fetches the templates off the event thread; done() then runs on the event thread and
      // appends each template to the combo model.
      SwingWorker<List<String>, Void> swingWorker = new SwingWorker<List<String>, Void>()
            {
               @Override
               public List<String> doInBackground()
               {
                  return getStandardCommentsFromServer(itsServerURL);
               }

               @Override
               public void done()
               {
                  try
                  {
                     // get() rethrows any failure from doInBackground wrapped in an exception,
                     // which is logged here and leaves the combo empty.
                     List<String> list = get();
                     if (list != null)
                     {
                        for (String standardComment : list)
                        {
                           standardCommentComboBoxModel.addElement(standardComment);
                        }
                     }
                  }
                  catch (Exception theException)
                  {
                     itsLogger.error("Exception caught while getting StandardComments", theException);
                  }
               }
            };
      // Runs alongside the status worker started in initGUI; neither waits for the other, so they
      // may finish in either order.
      swingWorker.execute();

      // Puts the gray placeholder in the text area and the sentinel in the combo as the starting
      // state.
      clearERCommentDetails();
   }
   
   /**
    * Destroys the spinner and the message container
    */
   public void dispose()
   {
      // The null check makes repeated calls harmless, because the container is cleared after the
      // first call.
      if (itsMessageContainer != null)
      {
         // The spinner is destroyed only while the message container still exists.
         destroySpinner();
         itsMessageContainer.dispose();
         itsMessageContainer = null;
      }
   }
   
//---------------------------------------------------------------------------
/**
 * destroy spinner
 * 
 * 
 */
   public void destroySpinner()
   {
      // initializeSpinner may never have been called, so the indicator can still be null.
      if (itsSpinningProgressIndicator != null)
         itsSpinningProgressIndicator.dispose();
   }

   //---------------------------------------------------------------------------
   /**
    * initialize spinner
    * 
    * 
    */
   public void initializeSpinner()
   {
      // Draws into itsSpinnerPanel, which exists only after initGUI has run.
      itsSpinningProgressIndicator = new SpinningProgressIndicator(itsSpinnerPanel);
   }
 
   /** Initializes the GUI for the ER panel */
   private void initGUI()
   {
      // Outer grid: row 0 holds the study info and spinner label, row 1 a separator, rows 2 to 5
      // the conversation, row 7 a separator and row 8 the comment panel.
      GridBagLayout aLayout = new GridBagLayout();
      aLayout.rowWeights = new double[] { 0.0, 0.0, 0.1, 0.0, 0.0};
      aLayout.rowHeights = new int[] { 7, 7, 7, 7, 7};
      aLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
      aLayout.columnWidths = new int[] { 0, 7, 7, 7 };
      setLayout(aLayout);

      itsStudyInformationPanel = new StudyInformationPanel(itsStudyDate, itsStudyTime, itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyModality,
               itsStudyDescription, itsStudyInstanceUID, itsServerURL, itsStudyLocator);
      add(itsStudyInformationPanel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0));
      
      //Spinner label
      itsSpinnerPanel = WidgetFactory.getInstance().getJLabel("");
      itsSpinnerPanel.setMinimumSize(new Dimension(20, 20));
      // Column 5 lies past the four configured columns, so the spinner label sits to the right of
      // the study info, which spans columns 0 to 3.
      add(itsSpinnerPanel, new GridBagConstraints(5, 0, 4, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 5, 15), 0, 0));
      
      JSeparator studyInfoPanelSeparator = new JSeparator();
      add(studyInfoPanelSeparator, new GridBagConstraints(0, 1, 10, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 10, 0), 0, 0));
      
      // comments panel
      itsMessageContainer = new MessageContainer(itsServerURL, itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyInstanceUID, this);
      // The message container is given this panel as its last argument; its scroll pane fills a
      // conversation panel fixed at 700 pixels high.
      ConversationPanel conversationPanel = new ConversationPanel(new BorderLayout());
      conversationPanel.setMinimumSize(new Dimension(125, 700));
      conversationPanel.setPreferredSize(new Dimension(125, 700));
      conversationPanel.add(itsMessageContainer.getScrollPane(),BorderLayout.CENTER);

      // The negative right inset of -20 lets the conversation area reach 20 pixels past the right
      // edge of its cells.
      add(conversationPanel, new GridBagConstraints(0, 2, 4, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 5, -20), 0, 0));

      itsCommentHistorySeparator = new JSeparator();
      add(itsCommentHistorySeparator,new GridBagConstraints(0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 5, -20), 0, 0));


      // Inner grid: row 0 holds the "Comments" label and status label, row 1 the combo and rows 2
      // to 3 the text area, while columns 5 to 6 receive the status panel later from the worker.
      itsERCommentPanel = new JPanel();
      GridBagLayout itsERCommentPanelLayout = new GridBagLayout();
      itsERCommentPanelLayout.rowWeights = new double[] { 0.1, 0.1, 0.1, 0.1, 0.1, 0.0 };
      itsERCommentPanelLayout.rowHeights = new int[] { 33, 36, 70, 0, 8, 20 };
      itsERCommentPanelLayout.columnWeights = new double[] { 0.1, 0.0, 0.0, 0.1, 0.1, 0.1, 0.0 };
      itsERCommentPanelLayout.columnWidths = new int[] { 20, 20, 20, 20, 10, 10, 10 };
      itsERCommentPanel.setLayout(itsERCommentPanelLayout);
      add(itsERCommentPanel, new GridBagConstraints(0, 8, 4, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

      JLabel commentsLabel = new JLabel();
      itsERCommentPanel.add(commentsLabel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
      commentsLabel.setText("Comments");

      // Declared final so that the status worker's done() can set its text.
      final JLabel currentStatusLabel = WidgetFactory.getInstance().getJLabel();
      itsERCommentPanel.add(currentStatusLabel, new GridBagConstraints(5, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

      itsCommentTextArea = new RoundedTextArea(2, 0);
      itsCommentTextArea.setLineWrap(true);
      itsCommentTextArea.setWrapStyleWord(true);

      itsStandardCommentsCombo = new JComboBox<String>();
      itsStandardCommentsCombo.setModel(standardCommentComboBoxModel);
      itsStandardCommentsCombo.setPreferredSize(new Dimension(100, 25));
      // The renderer reads itsERCommentPanel's width when it paints, so that panel must exist
      // before the combo is shown.
      itsStandardCommentsCombo.setRenderer(new MultiLineListRenderer());
      
      itsERCommentPanel.add(itsStandardCommentsCombo, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,
            15, 5, -15), 0, 0));
      
      // Choosing a template replaces whatever is in the text area and turns the text dark, so it
      // no longer counts as the placeholder.
      itsStandardCommentsCombo.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent theEvent)
         {
            if (theEvent.getStateChange() == ItemEvent.SELECTED)
            {
               String aSelectedComment = (String) itsStandardCommentsCombo.getSelectedItem();
               // clearERCommentDetails also fires a SELECTED event for the sentinel; this check
               // stops it from replacing the placeholder.
               if (!aSelectedComment.equals(ER_DEFAULT_STANDARD_COMMENT))
               {
                  itsCommentTextArea.setText(aSelectedComment);
                  itsCommentTextArea.setForeground(new Color(56, 56, 56));
               }
            }
         }
      });

      // Gaining focus clears the placeholder, and losing focus with empty text puts it back in
      // gray; text set from the combo is kept as typed text.
      itsCommentTextArea.addFocusListener(new FocusListener() {
          public void focusGained(FocusEvent e) {
              if ("Add custom comment".equals(itsCommentTextArea.getText())) {
                  itsCommentTextArea.setText("");
                  itsCommentTextArea.setForeground(new Color(56, 56, 56));
              }
          }
          public void focusLost(FocusEvent e) {
              if (itsCommentTextArea.getText().isEmpty()) {
                  itsCommentTextArea.setText("Add custom comment");
                  itsCommentTextArea.setForeground(Color.GRAY);
              }
          }
      });
      
      // Only vertical scrolling is configured, because line wrapping keeps the text within the
      // area's width.
      JScrollPane jScrollPane = new JScrollPane(itsCommentTextArea);
      jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      
      itsERCommentPanel.add(jScrollPane, new GridBagConstraints(0, 2, 4, 2, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 5, -15), 0, 0));

      // Second worker: it reads the current status from the server and builds the radio buttons
      // for the allowed next statuses.
      SwingWorker<String, Void> swingWorker = new SwingWorker<String, Void>(){
         @Override
         public String doInBackground(){
            return getERStatus(itsServerURL, itsStudyInstanceUID,itsPatientID, itsPtIDIssuer, itsAccessionNumber);
         }

         @Override
         public void done() {
            try {
            	String currentStatus = get();
               // currentStatus is null when the lookup failed or found no ER dimension, and it is
               // still passed to WorkFlowRules.
               String statusName = WorkFlowRules.getInstance().getStatusName(currentStatus);
         		   currentStatusLabel.setText("<html>Status: <b>"+statusName+"</b></html>");

               Map<String, String> nextERStatuses = WorkFlowRules.getInstance().getNextStatuses(currentStatus);
		         JPanel statusPanel = WidgetFactory.getInstance().getJPanel();
		         // One column, with one row for each next status plus one for the heading, e.g.
		         // three next statuses give a 4x1 grid.
		         statusPanel.setLayout(new GridLayout(nextERStatuses.size()+1, 1));
		         itsERCommentPanel.add(statusPanel, new GridBagConstraints(5, 1, 2, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

               if (!nextERStatuses.isEmpty()){
                  final JLabel statusLabel = WidgetFactory.getInstance().getJLabel("Set new status");
                  statusPanel.add(statusLabel);

                  // The group is created only here, so with no next statuses getStudyStatus sends
                  // an empty string.
                  itsWorkflowStatusButtonGroup = new ButtonGroup();// new group for the currently loaded ER comment panel
                  Set<Map.Entry<String, String>> entrySet = nextERStatuses.entrySet();
                  for (Map.Entry<String, String> entry : entrySet){
                    // The map value is the visible label, and the key becomes the action command
                    // that getStudyStatus and getERStatus return.
                    statusOption = new JRadioButton(entry.getValue());
                    statusOption.setActionCommand(entry.getKey());
                    itsWorkflowStatusButtonGroup.add(statusOption);
                    statusPanel.add(statusOption);
                    // Preselects the option whose key matches the current status, ignoring case
                    // and surrounding spaces, e.g. key "Open" matches status " open ".
                    if (!StringUtils.isNullOrEmpty(entry.getKey()) && !StringUtils.isNullOrEmpty(currentStatus) && entry.getKey().trim().equalsIgnoreCase(currentStatus.trim()))
                       statusOption.setSelected(true);
                  }
               }
            }
            catch (Exception exception){
               itsLogger.error("Error occured while getting status values",exception);
            }
         }
      };
      swingWorker.execute();

   }

   /**
    * Method that retrieves the ER status for a given study or order. 
    * @param theServerURL Host URL 
    * @param theStudyInstanceUID 
    * @param thePatientID 
    * @param thePtIdIssuer 
    * @param theAccessionNumber 
    * @return ER Status
    */
   private String getERStatus(String theServerURL, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber)
   {
      WorkflowStatusUpdateBean allStatusDimensions = null;
      String anERReadStatusID = null;
      try
      {
         
         WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);
         // A non-empty study UID selects the study's dimensions; otherwise they are looked up by
         // order using patient ID, issuer and accession number, with an empty first argument.
         if (!StringUtils.isNullOrEmpty(theStudyInstanceUID))
        	allStatusDimensions = aWorkflowStatusServiceClient.getAllStatusDimensionsForStudy(theStudyInstanceUID);
         else
         {
        	 allStatusDimensions = aWorkflowStatusServiceClient.getWorklistStatusDimensionsForOrder("", thePatientID, thePtIdIssuer, theAccessionNumber);
         }
         // If the service returns no bean, the NullPointerException here is caught below and the
         // method returns null.
         List<StatusDimensionUpdateForm> aDimensions = allStatusDimensions.getDimensions();
         
         Iterator<StatusDimensionUpdateForm> anIterator = aDimensions.iterator();
         // Scans every dimension, so if several have ID 6 the last one wins, and if none does the
         // result stays null.
         while (anIterator.hasNext())
         {
            StatusDimensionUpdateForm next = anIterator.next();
            // dimension 6 holds the ER status
            if (next.getDimID() == 6)
            {
            	anERReadStatusID = next.getCurrentStatusID();
            }
         }
      }
      catch (Exception e)
      {
         itsLogger.error("Error occured while getting ER status", e);
      }
      // Null after any failure or when no ER dimension was found.
      return anERReadStatusID;
   }
   
   /**
    * Method that retrieves the list of standard comments for ER.
    * @param theServerURL Host URL 
    */
   private List<String> getStandardCommentsFromServer(String theServerURL)
   {
      // Never returns null: a failure or an empty response both give an empty list.
      List<String> aCommentTemplateList = new ArrayList<String>();
      try
      {
         List<String> aList = WebServiceClientCache.getInstance().getStudyCommentServiceClient(theServerURL)
               .getCommentTemplates(ER_WORKFLOW_TYPE);
         if(aList!=null && aList.size()>0)
         {
        	 aCommentTemplateList.addAll(aList);
         }
      }
      catch(Exception theException)
      {
         itsLogger.error("Exception caught while getting ER Standard Comments", theException);
      }
      return aCommentTemplateList;
   }
   
   /** Gets the logged in user name. */
   protected String getLoggedInUserName()
   {
      return itsLoggedInUserName;
   }

   /** Publish the ER comments into the database using web service */
   public void updateERComments()
   {
      // Nothing is sent while the text is the placeholder, which is matched ignoring case here,
      // unlike the exact match in getCustomComments.
      if(itsCommentTextArea != null && !"Add custom comment".equalsIgnoreCase(itsCommentTextArea.getText())) {
         String aText = itsCommentTextArea.getText();
         String theERComments = aText;
         // For example, 2049 characters shows the warning and saves nothing while keeping the
         // text, whereas 2048 characters is sent.
         if (theERComments.length() > ER_COMMENT_MAX_LENGTH)
            SynthDialog.showMessageDialogInEventThread("The comment you have entered is too long. The maximum number of characters allowed is " + ER_COMMENT_MAX_LENGTH + ".", "Warning", JOptionPane.WARNING_MESSAGE);
         else
         {
            try
            {
               // Both the comment and the status set are built from the current UI state at the
               // moment the user saves.
               SharedComment aSharedComment = getSharedComment();
               WebServiceClientCache.getInstance().getStudyCommentServiceClient(itsServerURL)
                     .saveERForm(itsPatientID, itsPtIDIssuer, itsAccessionNumber, itsStudyInstanceUID, aSharedComment,
                           getStudyStatus());
               // The form is reset only on success, so after a failure the typed text is still
               // there to retry.
               clearERCommentDetails();
            }
            catch (Exception theException)
            {
               SynthDialog.showMessageDialogInEventThread("Error while updating the Comments. See the Log file for details.", "Warning", JOptionPane.WARNING_MESSAGE);
               itsLogger.error("ER Panel : Error occured while updating Comments.", theException);
            }
         }
      }
   }

   /**
    * Always returns a one-element set: the selected radio's action command, or "" when there is no
    * group or no selection.
    */
   private Set<String> getStudyStatus()
   {
      Set<String> theStudyStatus = new HashSet<String>();
      String aERStatus = "";
      if (itsWorkflowStatusButtonGroup != null && itsWorkflowStatusButtonGroup.getSelection()!=null)
    	aERStatus = itsWorkflowStatusButtonGroup.getSelection().getActionCommand();
      theStudyStatus.add(aERStatus);
      
      return theStudyStatus;
   }

   /**
    * Reads the chosen status from the radio group, not from the server as the private overload
    * does, and returns null rather than "" when nothing is chosen.
    */
   protected String getERStatus()
   {
   	   if (itsWorkflowStatusButtonGroup != null && itsWorkflowStatusButtonGroup.getSelection() != null)
   	 	   return itsWorkflowStatusButtonGroup.getSelection().getActionCommand();
   	   return null;
   }
   
   /**
    * Constructs the shared comment object to save
    * @return SharedComment object
    */
   private SharedComment getSharedComment() throws Exception
   {
      // Built from the panel's study fields and the current text; the comment date and user
      // datetime each come from their own new Date() call.
      SharedComment aSharedComment = new SharedComment();
      aSharedComment.setStudyInstanceUid(itsStudyInstanceUID);
      aSharedComment.setCommentDate(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));

      aSharedComment.setPatientId(itsPatientID);
      aSharedComment.setPtIdIssuer(itsPtIDIssuer);
      aSharedComment.setAccessionNumber(itsAccessionNumber);
      
      // Null if authentication failed in the constructor.
      aSharedComment.setCommenter(getLoggedInUserName());
      aSharedComment.setErrorFlag(ER_PUBLISH_ON_ERROR_FLAG);
      aSharedComment.setCommentContent(itsCommentTextArea.getText());
      aSharedComment.setCommenterUserId(null);
      aSharedComment.setCreatorUserId(null);
      aSharedComment.setWorkflowType(ER_WORKFLOW_TYPE);
      aSharedComment.setUserDatetime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
      aSharedComment.setAttentionFlag(false);
      
      return aSharedComment;
   }
   
   /** Resets the contents of the comment panel */
   public void clearERCommentDetails()
   {
	   // This literal must match the one used by the focus listener, updateERComments and
	   // getCustomComments for the placeholder to be recognised.
	   itsCommentTextArea.setText("Add custom comment");
       itsCommentTextArea.setForeground(Color.GRAY);
       
       // The combo is made editable for a moment so the sentinel, which this code never adds to
       // the model, can be shown as the selection.
       itsStandardCommentsCombo.setEditable(true);
       itsStandardCommentsCombo.setSelectedItem(ER_DEFAULT_STANDARD_COMMENT);
       itsStandardCommentsCombo.setEditable(false);
   }
   
   /** Gets the custom comment entered by the user, or null if there is none */
   public String getCustomComments()
   {
	   // Returns null for empty text or the exact placeholder, so callers get only text the user
	   // entered or picked.
	   String comment = itsCommentTextArea.getText();
       if (!StringUtils.isNullOrEmpty(comment) && !"Add custom comment".equals(comment))
           return comment;
       return null;
   }   
}
