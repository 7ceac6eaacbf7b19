/*
 * Builds the editor for a body part rule's DICOM tag conditions, with one TagPanel row per
 * condition holding a tag choice, an operation, a value and add/remove buttons. The constructor
 * creates the rows, either one blank row for a null rule or one row per stored tag, and only then
 * calls initGUI to stack them in a scrolling vertical panel. The list itsDcomTagPanels and the
 * container itsTagsPanel are changed together on each add and remove, and enableActionButtons then
 * decides which buttons show. Picking a tag copies that tag's value from the study's DICOM object
 * into the row, and getDicomTags turns the rows back into BpRuleDicomTag objects.
 */
package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.MatchingCriteria;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.remote.client.BpRuleDicomTag;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * DICOM tag panel for editing a body part matching rule.
 * 
 * 
 */
public class DicomTagPanel extends JPanel {
	
    private static final long serialVersionUID = 4752991411599706884L;
    private Study itsStudy;
    private BpRule itsBpRule;
    /**
     * Rows in display order, kept in step with the children of itsTagsPanel; getDicomTags and
     * enableActionButtons both read from this list.
     */
    private List <TagPanel> itsDcomTagPanels = new ArrayList <TagPanel>();
	private static final Logger itsLogger = Logger.getLogger(DicomTagPanel.class);
	
	/**
	 * Stays null until initGUI runs, so rows can be added or removed only after construction
	 * finishes.
	 */
	protected JPanel itsTagsPanel;
	
	/**
	 * Simple objects containing information about DICOM tags that are supported for Body Part / DICOM tag matching
	 */
	public static class DicomTag extends BpRuleDicomTag {
		/**
		 * Group 0 with element 0 marks the "Please select..." placeholder, which the value
		 * listener and initDicomTags treat as no tag.
		 */
		public DicomTag(int group, int element, String description) {
			dicomTagGroup = group;
			dicomTagElement = element;
			dicomTagDescription = description;
		}
		
		public DicomTag(BpRuleDicomTag tag) {
			this(tag.getDicomTagGroup(), tag.getDicomTagElement(), tag.getDicomTagDescription());
		}
		
		@Override
		public String toString() {
			return getDicomTagDescription();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof DicomTag)) {
				return false;
			}
			DicomTag other = (DicomTag) obj;
			// Matches on group and element only and ignores the description. This is what lets
			// initDicomTags find a combo entry using a DicomTag built from a stored tag, because
			// JComboBox.setSelectedItem looks up items with equals.
			return getDicomTagGroup() != null && getDicomTagGroup().equals(other.getDicomTagGroup()) && 
						getDicomTagElement() != null && getDicomTagElement().equals(other.getDicomTagElement());
		}
	}
	
	/**
	 * The panel that lets the user define one DICOM tag condition. It consists of a tag combo box, an operation
	 * combo box, a value text field and remove/add buttons. The tag combo box holds {@link DicomTag} items.
	 * 
	 *
	 */
	public class TagPanel extends JPanel {
		
		public JComboBox dicomTagComboBox = new JComboBox();
		public JComboBox operationComboBox = new JComboBox();
		public RoundedTextField valueTextField = new RoundedTextField();
		public JButton removeButton = WidgetFactory.getInstance().getJButton(ImageLoader.getImageIcon("newminus.png"));
		public JButton addButton = WidgetFactory.getInstance().getJButton(ImageLoader.getImageIcon("newplus.png"));
		
		public TagPanel() {
			super(new FlowLayout(FlowLayout.LEADING, 2, 0));

			Vector <DicomTag> tags = new Vector <DicomTag> ();
			tags.add(new DicomTag(0, 0, "Please select..."));
			tags.add(new DicomTag(0x0008, 0x0060, "Modality"));
			tags.add(new DicomTag(0x0008, 0x1030, "Study Description"));
			// The longer tag list appears only when this site preference is true, and it defaults
			// to false.
			if (PreferenceManager.getInstance().getSitePreferenceAsBoolean("allowAnyDicomTagForAbp", false)) {
				tags.add(new DicomTag(0x0008, 0x1032, "Procedure Code Sequence"));
				tags.add(new DicomTag(0x0018, 0x0015, "Body Part Examined"));
				tags.add(new DicomTag(0x0018, 0x1030, "Protocol Name"));
				tags.add(new DicomTag(0x0032, 0x4000, "Study Comment"));
				tags.add(new DicomTag(0x0040, 0x0254, "Performed Proc Step Descr"));				
			}		
			ComboBoxModel parameterComboBoxModel = new DefaultComboBoxModel(tags);
			dicomTagComboBox.setModel(parameterComboBoxModel);
			add(dicomTagComboBox);
			dicomTagComboBox.setBackground(new Color(60, 60, 60));
			dicomTagComboBox.setPreferredSize(new Dimension(150, 20));

			Vector <String> operations = new Vector <String> ();
			for (MatchingCriteria.Operation operation : MatchingCriteria.getNonAbpOperations()) {
				operations.add(operation.toString());
			}
			
			ComboBoxModel operationComboBoxModel = new DefaultComboBoxModel(operations);
			operationComboBox.setModel(operationComboBoxModel);
			add(operationComboBox);
			operationComboBox.setBackground(new Color(60, 60, 60));
			operationComboBox.setPreferredSize(new Dimension(115, 20));

			add(valueTextField);
            valueTextField.setEditable(true);
            valueTextField.setPreferredSize(new Dimension(200, 20));
            
            add(removeButton);
            removeButton.setPreferredSize(new Dimension(40, 20));
            removeButton.setBackground(new Color(60, 60, 60));

            removeButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				// The button's parent is its enclosing TagPanel, so this removes the whole
    				// row.
    				JPanel panel = (JPanel)((JButton)e.getSource()).getParent();
    				removeDicomTagPanel(panel);
    			}
    			});				
			
			add(addButton);
            addButton.setPreferredSize(new Dimension(40, 20));
            addButton.setBackground(new Color(60, 60, 60));
			
            addButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				addDicomTagPanel();
    			}
    			});				
		}
	}

	/**
	 * @param study the study whose DICOM values prefill the tag value fields
	 * @param theBpRule the rule whose DICOM tags are edited, or null for a new rule
	 */
	public DicomTagPanel(Study study, BpRule theBpRule) {
		// The rows must exist before initGUI, because initGUI adds them to the container and sets
		// their buttons.
		super();
		itsStudy = study;
		itsBpRule = theBpRule;
		if (theBpRule == null) {
			itsDcomTagPanels.add(getDicomTagPanel());
		}
		else {
			initDicomTags();
		}
		initGUI();
	}
	
	private void initGUI() {
		
    	setLayout(new BorderLayout());
    	
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
		JLabel tag = new JLabel("Dicom Tags:");
		titlePanel.add(tag);
		add(titlePanel, BorderLayout.NORTH);

		itsTagsPanel = new JPanel(new VerticalLayoutManager(6, 6));
		for (int index=0; index <itsDcomTagPanels.size(); index++) {
			itsTagsPanel.add(itsDcomTagPanels.get(index));
		}
		
        JScrollPane scrollPane = new JScrollPane(itsTagsPanel, javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        
        enableActionButtons();
		
	}
	
	/**
	 * Retrieves a freshly loaded {@link TagPanel}.
	 * 
	 * @return
	 */
	protected TagPanel getDicomTagPanel() {
		TagPanel panel = new TagPanel();
		// Runs on every selection change, including the programmatic setSelectedItem call in
		// initDicomTags.
		panel.dicomTagComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				Object selected = cb.getSelectedItem();
				// Only a real tag, with both group and element nonzero, is looked up in the study;
				// the placeholder clears the field. If the lookup throws, for example with no
				// study, the field is cleared as well.
				if (selected != null && (selected instanceof DicomTag) && (((DicomTag) selected).getDicomTagGroup() != 0) && (((DicomTag) selected).getDicomTagElement() != 0)) {
					try {
						String tagValue = itsStudy.getDICOMObject().getString(((DicomTag) selected).getDicomTagGroup(), ((DicomTag) selected).getDicomTagElement());
						if (tagValue != null) {
							((TagPanel)cb.getParent()).valueTextField.setText(tagValue);
						}
						else {
							((TagPanel)cb.getParent()).valueTextField.setText("");
						}
					}
					catch (Exception ex) {
						((TagPanel)cb.getParent()).valueTextField.setText("");
					}
				}
				else {
					((TagPanel)cb.getParent()).valueTextField.setText("");
				}
			}
		});
		
		return panel;
	}

	/**
	 * Retrieves the {@link List} of DICOM tags that is defined by the user.
	 * 
	 * @return List <BpRuleDicomTag>
	 */
	public List<BpRuleDicomTag> getDicomTags() {
		List <BpRuleDicomTag> res = new ArrayList <BpRuleDicomTag> (); 
		
		for(TagPanel tagPanel : itsDcomTagPanels) {
			BpRuleDicomTag tag = new BpRuleDicomTag();
			// A row left on the placeholder still yields a tag here, with group 0 and element 0;
			// no row is skipped.
			DicomTag dTag = (DicomTag)tagPanel.dicomTagComboBox.getSelectedItem();
			tag.setDicomTagGroup(dTag.getDicomTagGroup());
			tag.setDicomTagElement(dTag.getDicomTagElement());
			tag.setDicomTagDescription(dTag.getDicomTagDescription());
			tag.setOperation(tagPanel.operationComboBox.getSelectedItem().toString());
			tag.setDicomTagValue(tagPanel.valueTextField.getText());
			res.add(tag);
		}
		
		return res;
	}
	
	private void initDicomTags() {
		
		LookAndFeelManager.setSynthLookAndFeel();
		
		// Builds one row per stored tag, but a row is kept only if its tag was found in the combo
		// list. A stored tag outside the current list, such as Protocol Name when the preference
		// is off, leaves index 0 selected and that row is dropped.
		for (BpRuleDicomTag tag : itsBpRule.getDicomTags()) {
			DicomTag dTag = new DicomTag(tag);
			
			TagPanel panel = getDicomTagPanel();
			panel.dicomTagComboBox.setSelectedItem(dTag);
			// setSelectedItem on the tag combo has just fired the listener and filled the field
			// from the study. The stored value is set after it so that the saved value wins.
			panel.operationComboBox.setSelectedItem(tag.getOperation());
			panel.valueTextField.setText(tag.getDicomTagValue());
			if (panel.dicomTagComboBox.getSelectedIndex() > 0) {
				itsDcomTagPanels.add(panel);
			}
		}
		
		// Makes sure there is at least one row, since enableActionButtons reads element 0 without
		// checking.
		if (itsDcomTagPanels.size()==0) {
			TagPanel panel = getDicomTagPanel();
			itsDcomTagPanels.add(panel);
		}
		
	}
	
	private void addDicomTagPanel() {
		LookAndFeelManager.setSynthLookAndFeel();
		
		// Goes through getDicomTagPanel so the new row also gets the value-prefill listener.
		TagPanel panel = getDicomTagPanel();
		itsDcomTagPanels.add(panel);
		itsTagsPanel.add(panel);
        itsTagsPanel.revalidate();
        
        enableActionButtons();
	}
	
	private void removeDicomTagPanel(JPanel panel) {
		// A TagPanel does not override equals, so this removes the exact row object.
		itsDcomTagPanels.remove(panel);
		itsTagsPanel.remove(panel);
        itsTagsPanel.validate();
        itsTagsPanel.repaint();
        
        enableActionButtons();
	}
	
	/**
	 * With one row, only its add button shows, so the last row can never be removed and the list
	 * never becomes empty. With three rows, every row shows remove and only the third also shows
	 * add.
	 */
	private void enableActionButtons() {
		if (itsDcomTagPanels.size()==1) {
			itsDcomTagPanels.get(0).addButton.setEnabled(true);
			itsDcomTagPanels.get(0).addButton.setVisible(true);
			itsDcomTagPanels.get(0).removeButton.setEnabled(false);
			itsDcomTagPanels.get(0).removeButton.setVisible(false);
		}
		else {
			for (TagPanel tagPanel : itsDcomTagPanels) {
				tagPanel.addButton.setEnabled(false);
				tagPanel.addButton.setVisible(false);
				
				tagPanel.removeButton.setEnabled(true);
				tagPanel.removeButton.setVisible(true);
			}
			itsDcomTagPanels.get(itsDcomTagPanels.size()-1).addButton.setEnabled(true);
			itsDcomTagPanels.get(itsDcomTagPanels.size()-1).addButton.setVisible(true);
		}
	}

}
