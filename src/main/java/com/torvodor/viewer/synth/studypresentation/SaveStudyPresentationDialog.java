/*
 * Runs a non-modal dialog where the user builds the ordered list of presentation steps for one
 * study, then saves it to the server or discards the changes. The dialog can capture, replace,
 * preview, reorder and remove steps. The steps live in the StudyPresentationSteps list that the
 * container's study manager returns for a study instance UID. Each step is shown as a
 * PresentationStepPanel inside a SelectOrderPanel, and those panels feed back into
 * actionPerformed, panelSelected and orderChanged. One static instance is shared between calls,
 * and showDialog disposes it when a different study is requested. Save commits the lists of every
 * open study window, while cancel, Escape and the window close button all roll them back.
 */
package com.torvodor.viewer.synth.studypresentation;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.UseStudyPresentation;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.OrderListener;
import com.torvodor.viewer.synth.ui.SelectOrderPanel;
import com.torvodor.viewer.synth.ui.SelectOrderScrollPanel;
import com.torvodor.viewer.synth.ui.SelectPanelListener;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Listens to its own buttons, to the delete buttons inside each step panel, to panel selection
 * from the scroll panel, and to drag reordering from the steps panel.
 */
public class SaveStudyPresentationDialog 
	extends SynthDialog
	implements ActionListener,
					SelectPanelListener<PresentationStepPanel>,
					OrderListener<PresentationStepPanel>
{
	private static final long serialVersionUID = -8003328967346158983L;
	private Study					itsStudy;
	private StudyLocator			itsStudyLocator;
	private JButton					itsCancelButton;
	private JButton					itsDeleteButton;
	private JButton					itsSaveButton;
	private JButton					itsPreviewStepButton;
	private JButton					itsReplaceStepButton;
	private JButton					itsCaptureStepButton;
	private SelectOrderPanel<PresentationStepPanel> 		itsStepsPanel;
	private SelectOrderScrollPanel<PresentationStepPanel> 	itsStepsScrollPanel;
	/**
	 * Panel highlighted by panelSelected. It is null before any selection and after the selected
	 * panel is deleted; replace then shows an error and preview does nothing.
	 */
	private PresentationStepPanel	itsSelectedPresentationStepPanel = null;
	
	private ImageViewerContainer itsImageViewerContainer;
	private static final Logger itsLogger = Logger.getLogger(SaveStudyPresentationDialog.class);
	
	/**
	 * initGUI must run before loadStudyPresentationSteps, because getStudyPresentationPanel,
	 * called from initGUI, is what creates itsStepsPanel and itsStepsScrollPanel. The dialog is
	 * parented to the container's current frame.
	 */
	private SaveStudyPresentationDialog(Component theOwner, ImageViewerContainer theImageViewerContainer, Study theStudy, StudyLocator theStudyLocator)
	{
		super(theImageViewerContainer.getCurrentFrame());
		itsStudy 		= theStudy;
		itsStudyLocator	= theStudyLocator;
		itsImageViewerContainer = theImageViewerContainer;
		initGUI();
		loadStudyPresentationSteps(itsStudy);
	}
	
	/**
	 * Rebuilds the list of panels from the manager's current steps. Both removeAllPanels and
	 * Swing's removeAll are called, so a reload does not leave duplicate panels or stale child
	 * components.
	 */
	private void loadStudyPresentationSteps(Study theStudy)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(theStudy.getStudyInstanceUID());
		itsStepsPanel.removeAllPanels();
		itsStepsPanel.removeAll();
		for (StudyPresentationStep aStep : aStudyPresentationList.getStudyPresentationSteps())
		{
			addStudyPresentationPanel(aStep);
		}		
		itsStepsPanel.doLayout();
	}
	
	/**
	 * Returns one model per panel, in the order the panels are currently shown, which reflects any
	 * drag reordering.
	 */
	public List<StudyPresentationModel> getListOfPresentationSteps()
	{
		List<StudyPresentationModel> aRes = new ArrayList<StudyPresentationModel>();
		List<PresentationStepPanel> aListOfPanels = itsStepsPanel.getPanels();
		for (PresentationStepPanel aPanel : aListOfPanels)
		{
			aRes.add(aPanel.getStudyPresentationStep());
		}
		return aRes;
	}

	/**
	 * Lays out three content rows: patient details, a central data panel, and the
	 * Save/Delete/Cancel bar. Any exception is only logged, so a failure part way through leaves a
	 * partly built dialog without telling the user.
	 */
	private void initGUI() 
	{
		addWindowFocusListener(new WindowFocusListener()
		{
			public void windowGainedFocus(WindowEvent arg0) {
				LookAndFeelManager.setSynthLookAndFeel();
			}

			public void windowLostFocus(WindowEvent arg0) {
				LookAndFeelManager.setSynthLookAndFeel();				
			}
			
		});
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Only the middle row has weight, so resizing the dialog grows the step area and
			// leaves the header and button bar at their fixed heights.
			thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
			thisLayout.rowHeights = new int[] {34, 198, 7};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {7};
			getContentPane().setLayout(thisLayout);
			{
				
				setTitle("Save Study Presentation State");
				
				PatientInformationPanel patientInformationPanel;
				patientInformationPanel = new PatientInformationPanel(
														itsStudy.getPatientName(),
														itsStudy.getPatientID(),
														itsStudy.getPtIDIssuer(),
														itsStudy.getPatientBirthDate(),
														itsStudy.getPatientSex(),
														itsStudy.getPatientAge(),
														itsStudy.getStudyDate()
												);
				getContentPane().add(patientInformationPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			}
			{
				DataPanel presentationInfoPanel = new DataPanel();				
				getContentPane().add(presentationInfoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
				{
					JPanel saveClosePanel = new JPanel();
					FlowLayout saveClosePanelLayout = new FlowLayout();
					saveClosePanelLayout.setAlignment(FlowLayout.RIGHT);
					saveClosePanel.setLayout(saveClosePanelLayout);
					getContentPane().add(saveClosePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
					{
						itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
						saveClosePanel.add(itsSaveButton);
						itsSaveButton.addActionListener(this);
						itsSaveButton.setName("jButton_SaveStudyPresentation");
					}
					{
						itsDeleteButton = WidgetFactory.getInstance().getJButton("Delete");
						saveClosePanel.add(itsDeleteButton);
						itsDeleteButton.addActionListener(this);
						itsDeleteButton.setName("jButton_DeleteStudyPresentation");
					}
					{
						itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
						saveClosePanel.add(itsCancelButton);
						itsCancelButton.addActionListener(this);
						itsCancelButton.setName("jButton_CancelStudyPresentation");
					}
				}
				{
					GridBagLayout presentationInfoPanelLayout = new GridBagLayout();
					presentationInfoPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.1, 0.0};
					presentationInfoPanelLayout.rowHeights = new int[] {41, 7, 10, 33};
					presentationInfoPanelLayout.columnWeights = new double[] {0.1};
					presentationInfoPanelLayout.columnWidths = new int[] {7};
					presentationInfoPanel.setLayout(presentationInfoPanelLayout);
					presentationInfoPanel.setPreferredSize(new java.awt.Dimension(428, 281));					
					
					StudyInformationPanel studyInformation = null;
					{
						studyInformation = new StudyInformationPanel( 
															itsStudy.getStudyDate(),
															itsStudy.getStudyTime(), 
															itsStudy.getPatientID(),
															itsStudy.getPtIDIssuer(), 
															itsStudy.getAccessionNumber(),
															itsStudy.getSeriesModalitiesString(),
															itsStudy.getStudyDescription(),
															itsStudy.getStudyInstanceUID(),
															itsStudyLocator != null? itsStudyLocator.getServerURL(): null,
															itsStudyLocator
												);
						presentationInfoPanel.add(studyInformation, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));					
					}												
					{
						JSeparator studyInfoSeparation = new JSeparator();
						studyInfoSeparation.setBounds(0, -10, 429, -16);
						presentationInfoPanel.add(studyInfoSeparation, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
					}
					{
						// This call has to happen inside initGUI, because it creates the steps
						// panel fields that the rest of the class uses.
						presentationInfoPanel.add(getStudyPresentationPanel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
					}
					{
						GridBagLayout buttonLayout = new GridBagLayout();
						buttonLayout.rowWeights = new double[] {0.1};
						buttonLayout.rowHeights = new int[] {33};
						buttonLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0};
						// Preview sits in column 0, Replace in column 2 and Capture in column 3.
						// Column 1 is the only weighted column, so it absorbs extra width and
						// pushes Replace and Capture to the right.
						buttonLayout.columnWidths = new int[] {170, 7, 170, 150};
						JPanel buttonPanel = new JPanel(buttonLayout);
		
						itsPreviewStepButton = WidgetFactory.getInstance().getJButton("Preview Selected Step");
						itsReplaceStepButton = WidgetFactory.getInstance().getJButton("Replace Selected Step");
						itsCaptureStepButton = WidgetFactory.getInstance().getJButton("Capture New Step");					
					
						buttonPanel.add(itsPreviewStepButton,	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
						buttonPanel.add(itsReplaceStepButton, 	new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
						buttonPanel.add(itsCaptureStepButton, 	new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
					
						itsPreviewStepButton.addActionListener(this);
						itsReplaceStepButton.addActionListener(this);
						itsCaptureStepButton.addActionListener(this);
					
						presentationInfoPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
					}
				}
				
				// Because the dialog is non-modal, the viewer windows stay usable while it is
				// open, so the user can change the view before capturing or replacing a step.
				setModal(false);
				setMinimumSize(new java.awt.Dimension(700, 535));				
				
				pack();
				
				JRootPane aRootPane = this.getRootPane();
				ActionMap anActionMap = aRootPane.getActionMap();
				{
					// Any existing "escape" action is removed, then Escape is rebound, for the
					// whole focused window, to an action that calls cancelAction. Escape therefore
					// rolls back pending changes just like the Cancel button does.
					anActionMap.remove("escape");
					KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
					Action escapeAction = new AbstractAction()
					{
						public void actionPerformed(ActionEvent e) 
						{
							cancelAction();
						}
					};
					getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "escape");
					getRootPane().getActionMap().put("escape", escapeAction);
					// Pressing Enter anywhere in the dialog triggers Save.
					getRootPane().setDefaultButton(itsSaveButton);
					
					// Closing from the title bar does nothing by default. The listener below sends
					// the close through cancelAction instead, so changes are rolled back and the
					// panels cleared rather than the window just disappearing.
					setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
					addWindowListener( new WindowAdapter()
					{
						public void windowClosing( WindowEvent we )
						{
							cancelAction();
						}
					});
				}				
			}			
		} 
		catch (Exception theException) {
			itsLogger.error("Exception while initializing the GUI Components :"+theException.getMessage());
		}
	}
	
	/**
	 * Builds the step area: a header label spanning two columns, and below it a scroll panel
	 * spanning all three columns. The scroll panel is registered as a component listener on the
	 * dialog so it is told about resizes. This dialog is registered for reorder and selection
	 * events.
	 */
	private JPanel getStudyPresentationPanel()
	{
		GridBagLayout mainLayout = new GridBagLayout();
		mainLayout.rowWeights = new double[] {0.0, 0.1};
		mainLayout.rowHeights = new int[] {27, 47};
		mainLayout.columnWeights = new double[] {0.0, 0.0, 0.1};
		mainLayout.columnWidths = new int[] {55, 260, 50};
		
		JPanel panel = new JPanel(mainLayout);

		JLabel mainLabel = new JLabel("Study Presentation Step");
		mainLabel.setForeground(Color.LIGHT_GRAY);
		mainLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
		
		panel.add(mainLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));		

		itsStepsPanel = new SelectOrderPanel<PresentationStepPanel>();
		itsStepsScrollPanel = new SelectOrderScrollPanel<PresentationStepPanel>(itsStepsPanel);
		addComponentListener(itsStepsScrollPanel);
		panel.add(itsStepsScrollPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0));
		itsStepsPanel.addOrderListener(this);
        itsStepsScrollPanel.addSelectPanelListener(this);
        
		return panel;
	}
	
	/**
	 * Convenience overload that uses the container's content pane as the owner.
	 */
	public static void showDialog(ImageViewerContainer theOwner,Study theStudy, StudyLocator theStudyLocator, boolean isEditMode)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		showDialog(theOwner.getImageViewerContentPane(),theOwner,theStudy,theStudyLocator,isEditMode);
	}
	
	
	/**
	 * Reuses the shared instance when it belongs to the same study. For a reused instance outside
	 * edit mode, a step is captured only if the list is empty; otherwise the steps are reloaded
	 * from the manager. For example, a first non-edit call for study A creates the dialog and
	 * captures one step, and a second non-edit call for A finds one panel and just reloads. A new
	 * instance is made visible before capturing.
	 */
	public static void showDialog(Component theOwner,ImageViewerContainer theImageViewerContainer,Study theStudy, StudyLocator theStudyLocator, boolean isEditMode)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		
		// The old instance is disposed only when both studies are non-null and their UIDs differ.
		// A null study or a null stored study keeps the current instance.
		if (itsInstance != null)
			if (itsInstance.itsStudy != null)
				if (theStudy != null)
					if (!itsInstance.itsStudy.getStudyInstanceUID().equals(theStudy.getStudyInstanceUID()))
					{
						//The study has changed. Dispose of the instance to open a new one.
						itsInstance.dispose();
						itsInstance = null;
					}		
		if (itsInstance != null)
		{
			if (!isEditMode)
			{
				if (itsInstance.itsStepsPanel.getPanels().size() == 0)
				{
					itsInstance.capturePresentationStep();
				}
				else
					//Not in edit mode, but we have pres steps so just reload for that study
					itsInstance.loadStudyPresentationSteps(theStudy);
			}
			else
			{
				itsInstance.loadStudyPresentationSteps(theStudy);
			}
			itsInstance.setVisible(true);
			itsInstance.toFront();
		}
		else
		{
			itsInstance = new SaveStudyPresentationDialog(theOwner,theImageViewerContainer,theStudy,theStudyLocator);
			itsInstance.setVisible(true);
			itsInstance.toFront();
	
			if (!isEditMode)
			{
				itsInstance.capturePresentationStep();
			}
		}
	}
	
	/**
	 * saveAction, deleteAction and cancelAction dispose the dialog without clearing this field, so
	 * a later showDialog for the same study makes that same object visible again.
	 */
	private static SaveStudyPresentationDialog itsInstance = null;
	
	/**
	 * Closes through cancelAction so that pending changes are rolled back, then drops the shared
	 * reference so the next showDialog builds a new dialog.
	 */
	public static void closeOpenedInstance()
	{
		if (itsInstance != null)
		{
			itsInstance.cancelAction();
			itsInstance = null;
		}
	}

	/**
	 * Dispatches on the identity of the event source. Any other JButton is treated as a step's own
	 * delete button, and is only acted on when its parent is a PresentationStepPanel.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if (e.getSource() == itsCaptureStepButton)
		{
			capturePresentationStep();
		}
		else if (e.getSource() == itsReplaceStepButton)
		{
			replaceStepAction();
		}
		else if (e.getSource() == itsPreviewStepButton)
		{
			previewStepAction();
		}
		else if (e.getSource() == itsSaveButton)
		{
			saveAction();
		}
		else if (e.getSource() == itsDeleteButton)
		{
			deleteAction();
		}
		else if (e.getSource() == itsCancelButton)
		{
			cancelAction();
		}
		else if (e.getSource() instanceof JButton)
		{
			//User wants to delete a step, find it and drop it
			JButton b = (JButton) e.getSource();
			if (b.getParent() != null && b.getParent() instanceof PresentationStepPanel)
			{
				PresentationStepPanel p = (PresentationStepPanel) b.getParent();
				// The step is only flagged as deleted and stays in the study's
				// StudyPresentationSteps list. Only its panel is removed from the display and
				// disposed.
				StudyPresentationStep aStudyPresentationStep = p.getStudyPresentationStep().getStudyPresentationStep();		
				aStudyPresentationStep.setDeleted(true);
				itsStepsPanel.removeDragablePanel(p);
				p.dispose();
				// Clears the selection so that Replace and Preview cannot act on a disposed panel.
				if (Objects.equals(p,itsSelectedPresentationStepPanel))
				{
					itsSelectedPresentationStepPanel = null;
				}
			}
		}
	}
	
	/**
	 * Null steps are skipped. Each panel gets the study's list, the step, and this dialog as its
	 * action listener, which is how its delete button reaches actionPerformed. The scroll panel is
	 * validated and revalidated so the new row appears immediately.
	 */
	private void addStudyPresentationPanel(StudyPresentationStep aStudyPresentationStep)
	{
		if (aStudyPresentationStep != null)
		{
			PresentationStepPanel panel = new PresentationStepPanel(itsImageViewerContainer.getStudyManager().getStudyPresentationList(itsStudy.getStudyInstanceUID()), aStudyPresentationStep);
			panel.addActionListener(this);
			itsStepsPanel.addDragablePanel(panel);
			itsStepsScrollPanel.validate();
			itsStepsScrollPanel.revalidate();
		}		
	}
	
	/**
	 * Creates a step from the image viewer container using a fixed default name and description.
	 * Its order is the list size before the add, so with two steps already in the list the new
	 * step gets order 2. Afterwards it is added both to the list and to the panel view.
	 */
	private void capturePresentationStep()
	{
		LookAndFeelManager.setSynthLookAndFeel();
		String[] aPromptNameDescription = new String[]{"Step 1","Default Description"};
		try
		{
			if (aPromptNameDescription != null)
			{
				StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(itsStudy.getStudyInstanceUID());
				int anOrder = aStudyPresentationList.size();
				StudyPresentationStep aStudyPresentationStep = new StudyPresentationStep(itsImageViewerContainer,aPromptNameDescription[0],aPromptNameDescription[1],anOrder);
				aStudyPresentationList.add(aStudyPresentationStep);
				addStudyPresentationPanel(aStudyPresentationStep);
			}
		}
		catch (StudyPresentationStep.saveLocalStudyPresentationStateException theException)
		{
			itsLogger.warn(theException.getMessage());
		}
		catch (DICOMProxyException theException)
		{
			itsLogger.error("Falied to capture the step", theException);
		}
		catch (Exception theException)
		{
			itsLogger.error("Falied to capture the step", theException);
		}		
	}

	/**
	 * Reselecting the panel that is already selected does nothing. Otherwise the previous panel is
	 * unselected before the new one is marked, so at most one panel shows as selected at a time.
	 */
	public void panelSelected(PresentationStepPanel selectedPanel) 
	{
        if (!Objects.equals(selectedPanel,itsSelectedPresentationStepPanel))
        {	
            if (itsSelectedPresentationStepPanel != null)
            {
                itsSelectedPresentationStepPanel.setUnselected();
            }
            itsSelectedPresentationStepPanel = selectedPanel;
            itsSelectedPresentationStepPanel.setSelected();
        }		
	}

	/**
	 * Renumbers every panel from 1 in display order, rewriting both its name and its order. For
	 * example, dragging C above A and B gives C "Step 1" with order 1, A "Step 2" with order 2,
	 * and B "Step 3" with order 3.
	 */
	public void orderChanged() 
	{
		int anOrder = 0;
		for (PresentationStepPanel aPanel : itsStepsPanel.getPanels())
		{
			anOrder++;
			aPanel.setStepName("Step "+anOrder);
			aPanel.setOrder(anOrder);
		}		
	}
	
	/**
	 * Captures a new step that takes the selected step's name, description and order. The old step
	 * is flagged deleted only after the new capture succeeds, so a failed capture leaves the old
	 * step untouched. The panel's model is then pointed at the new step, so the panel keeps its
	 * place in the list.
	 */
	private void replaceStepAction()
	{
		if (itsSelectedPresentationStepPanel != null)
		{
			StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(itsStudy.getStudyInstanceUID());
			StudyPresentationStep aStep = itsSelectedPresentationStepPanel.getStudyPresentationStep().getStudyPresentationStep();
			try 
			{
				StudyPresentationStep aStudyPresentationStep = new StudyPresentationStep(itsImageViewerContainer,aStep.getName(),aStep.getDescription(),aStep.getOrder());
				aStep.setDeleted(true);
				aStudyPresentationList.add(aStudyPresentationStep);
				itsSelectedPresentationStepPanel.getStudyPresentationStep().setStudyPresentationStep(aStudyPresentationStep);
			}
			catch (Exception ex)
			{
				itsLogger.error("Unable to capture presentation state",ex);
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showConfirmDialog(this, "Unable to capture presentation state.", "Error", JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE);
			}			
		}
		else
		{
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this, "Please select a step first.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Applies the selected step to the viewer through the UseStudyPresentation command. Nothing
	 * happens when no step is selected or the model holds no step. Failures are logged at info
	 * level and shown to the user on the event thread.
	 */
	private void previewStepAction()
	{
		if (itsSelectedPresentationStepPanel != null)
		{
			StudyPresentationStep aSp = itsSelectedPresentationStepPanel.getStudyPresentationStep().getStudyPresentationStep();
			if (aSp != null)
			{
				try 
				{
					UseStudyPresentation aUseStudyPresentationCommand = new UseStudyPresentation(aSp, itsImageViewerContainer);
					aUseStudyPresentationCommand.applyStudyPresentationStep();
	
				} 	
				catch(Exception theException) 
				{
					itsLogger.info("SaveStudyPresentationDialog: unknown exception in SP loading", theException);
					LookAndFeelManager.setSynthLookAndFeel();
					SynthDialog.showMessageDialogInEventThread(
							"Unable to load Study Presentation Step", "Study Presentation Load Exception", JOptionPane.ERROR_MESSAGE);				
				}
			}
		}
	}

	/**
	 * For each open study window, this gets that study's list. For the dialog's own study only, it
	 * first copies each panel's name and description into its step and adds any step the list
	 * lacks. It then commits every open study's list to the server and saves it, in that order.
	 * One exception stops the remaining windows from being processed.
	 */
	private void saveAction()
	{
		//Find all open studies and commit their changes
		try {
			StudyWindow[] aWindows = itsImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getWindows();
			for (int i = 0; i < aWindows.length; i++ )
			{
				Study aStudy = aWindows[i].getStudy();
				if (aStudy != null)
				{
					//Only SP steps from opened studies will appear in list
					StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(aStudy.getStudyInstanceUID());
					if (aStudy.equals(itsStudy))
					{
						for (PresentationStepPanel aPanel : itsStepsPanel.getPanels())
						{
							// Called on the panel before getStepDescription is read below.
							aPanel.setStepDescription();
							if (aPanel.getStudyPresentationStep() != null)
							{
								if (aPanel.getStudyPresentationStep().getStudyPresentationStep() != null)
								{
									StudyPresentationStep aStudyPresentationStep = aPanel.getStudyPresentationStep().getStudyPresentationStep();
									aStudyPresentationStep.setName(aPanel.getStepName());
									aStudyPresentationStep.setDescription(aPanel.getStepDescription());
									// The containsValue check stops a step that is already in the
									// list from being added a second time.
									if (!aStudyPresentationList.containsValue(aStudyPresentationStep))
									{
										aStudyPresentationList.add(aStudyPresentationStep);
									}
								}
							}
						}
					}
					aStudyPresentationList.commitChangesToServer();
					aStudyPresentationList.saveStudyPresentation();
				}				
			}
		} 
		catch(Exception theException) 
		{
			itsLogger.error("Error while deleting study presentation.",theException);
			LookAndFeelManager.setSynthLookAndFeel();
			SynthDialog.showMessageDialogInEventThread(
				"Unable to save Study Presentation Step", "Study Presentation Load Exception", JOptionPane.ERROR_MESSAGE);
		}	
		// The dialog is disposed even after a failed save, so the user cannot retry from the same
		// screen.
		dispose();
	}
	
	/**
	 * Nothing happens unless the user answers Yes. After confirmation the whole presentation for
	 * this study is deleted. An IOException is only logged, and the panels are cleared and the
	 * dialog disposed whether or not the delete succeeded.
	 */
	private void deleteAction()
	{
		LookAndFeelManager.setSynthLookAndFeel();
		if (JOptionPane.showConfirmDialog(this, "Do you want to delete all presentation steps for this study?", "Confirm", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
		{
			StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(itsStudy.getStudyInstanceUID());
			try 
			{
				aStudyPresentationList.deleteStudyPresentation();
			}
			catch (IOException theException)
			{
				itsLogger.error("Error while deleting study presentation.",theException);
			}
			itsStepsPanel.removeAllPanels();
			dispose();
		}
	}
	
	/**
	 * Rolls back the lists of every open study window, not just this dialog's study. A failure
	 * shows an error on the event thread, and the panels are still cleared and the dialog disposed
	 * afterwards.
	 */
	private void cancelAction() 
	{		
		//Find all open studies and roll back any changes
		try {
			StudyWindow[] aWindows = itsImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getWindows();
			for (int i = 0; i < aWindows.length; i++ )
			{
				Study aStudy = aWindows[i].getStudy();
				if (aStudy != null)
				{
					StudyPresentationSteps aStudyPresentationList = itsImageViewerContainer.getStudyManager().getStudyPresentationList(aStudy.getStudyInstanceUID());
					aStudyPresentationList.rollbackChanges();
				}
			}
		} 
		catch(Exception theException) 
		{
			itsLogger.error("Error while deleting study presentation.",theException);
			LookAndFeelManager.setSynthLookAndFeel();
			SynthDialog.showMessageDialogInEventThread(
				"Unable to save Study Presentation Step", "Study Presentation Load Exception", JOptionPane.ERROR_MESSAGE);
		}
		itsStepsPanel.removeAllPanels();
		dispose();
	}
}
