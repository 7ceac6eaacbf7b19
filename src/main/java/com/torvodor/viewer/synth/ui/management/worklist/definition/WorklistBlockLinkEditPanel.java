package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.util.MappedValue;
import com.zennerel.util.MappedValueNameComparator;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Edit panel for Worklist Block links
 */
public class WorklistBlockLinkEditPanel extends JPanel {
	/**
	 * Display name of the placeholder entry with ID -1. It is also compared by text in the enable
	 * and duplicate checks.
	 */
	private static final String NIL = "-";

	/**
	 * A holder and controller for the elements of a single Block Link line
	 */
	private class BlockEntry implements ActionListener {
		private final CustomComboBoxFilter blockCombo;
		private final JRadioButton mainCheck;
		private final JCheckBox hideCheck;
		private final JCheckBox guardedCheck;
		private final JComboBox<MappedValue> cachePriorityCombo;
		private JButton editButton;
		private boolean isWorklistBlock;

		/**
		 * Creates a new holder element and adds the required components to the
		 * parent panel
		 * 
		 * @param link
		 *            the link data with which this line should be initialized.
		 *            This may be null
		 * @param allBlocks
		 *            the list of worklist block to which this Block Link may
		 *            refer; This includes the NIL block (with ID -1)
		 * @param c
		 *            the grid bag constraint information associated with the
		 *            panel
		 */
		public BlockEntry(WorklistBlockLink link, MappedValue[] allBlocks, MappedValue[] allPriorities,
				boolean isWorklistBlock, GridBagConstraints c, boolean consolidatedView) {
			// The shared constraints object is advanced once per line, so lines fill rows in the
			// order they are built.
			c.gridy++;
			this.isWorklistBlock = isWorklistBlock;
			// Block Editable ComboBox
			blockCombo = new CustomComboBoxFilter(allBlocks);
			blockCombo.addActionListener(this);
			blockCombo.setEditable(true);
			c.gridx = 0;
			add(blockCombo, c);

			// Main Block check
			mainCheck = new JRadioButton();
			// One group spans every line, so at most one line can be the main block.
			mainSelectionGroup.add(mainCheck);
			c.gridx++;
			add(mainCheck, c);

			// Hide Block check
			hideCheck = new JCheckBox();
			c.gridx++;
			add(hideCheck, c);

			// Guarded Block check
			guardedCheck = new JCheckBox();
			c.gridx++;
			add(guardedCheck, c);

			// Caching Priority ComboBox
			cachePriorityCombo = new JComboBox<MappedValue>(allPriorities);
			c.gridx++;
			add(cachePriorityCombo, c);
			
			// The edit button exists only with both privileges. Otherwise it stays null, which is
			// why every use checks for null.
			if (PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists") 
					&& PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklist.block")){
				// WorklistBlockLink Edit button
				editButton = WidgetFactory.getInstance().getJButton("Edit");
				c.gridx++;
				add(editButton, c);
				editButton.addActionListener(this);
			}

			if (link != null) {
				// Initialize to any existing link data;
				blockCombo.setSelectedItem(new MappedValue(getBlockName(
						allBlocks, link.getBlockID()), link.getBlockID()));
				mainCheck.setSelected(link.isMainBlock());
				// This must run after setSelectedItem above, which fires actionPerformed and
				// copies the hide flag from the block definition. Setting it here makes the stored
				// link value win.
				hideCheck.setSelected(link.isHideBlock());
				guardedCheck.setSelected(link.isGuardedBlock());
				// The name comes from the static priority table. A priority missing from it gets
				// an empty name.
				cachePriorityCombo.setSelectedItem(new MappedValue(getBlockName(priorities, link.getCachingPriority()),
						link.getCachingPriority()));

				if (!isBlockEditable) {
					blockCombo.setEnabled(false);
					mainCheck.setEnabled(false);
					hideCheck.setEnabled(false);
					guardedCheck.setEnabled(false);
					if(editButton != null) {
						editButton.setEnabled(false);
					}
				}
			} else {
				// Index 0 is always the NIL entry, because the block list keeps NIL first.
				blockCombo.setSelectedItem(allBlocks[0]);
				enableLine(false);
				
				if (!isBlockEditable) {
					blockCombo.setEnabled(false);
					if(editButton != null) {
						editButton.setEnabled(false);
					}
				}
			}
			
			// This runs last, so it alone decides whether Hide and Guarded are enabled, whatever
			// the steps above set.
			updateCheckboxState(consolidatedView);
		}

		/**
		 * Disables the Hide and Guarded checks while the consolidated view is
		 * selected
		 */
		private void updateCheckboxState(boolean state) {
			// True means consolidated view is on, which disables both checks.
			hideCheck.setEnabled(state ? false : true);
			guardedCheck.setEnabled(state ? false : true);
		}

		/**
		 * Gets the display name of the Block with the specified ID, according
		 * to the list of known blocks
		 */
		private String getBlockName(MappedValue[] theWorklistBlocks, int theLinkID) {
			for (MappedValue mappedValue : theWorklistBlocks) {
				if (Integer.valueOf(theLinkID).equals(mappedValue.getId())) {
					return mappedValue.getName();
				}
			}
			
			// An ID not in the list yields an empty name, which the duplicate check in
			// validateBlocks skips.
			return "";
		}

		/**
		 * Sets the specified list as the data model for the Block ComboBox in
		 * this line
		 * 
		 * @param blocks
		 *            the new list of available worklist blocks
		 */
		public void setBlockList(ArrayList<MappedValue> blocks) {
			MappedValue selected = null;
			MappedValue cachePrioritySelected = null;

			// The combo is editable, so the selection may be a typed String. Only real list
			// entries are restored after the model is replaced.
			if (blockCombo.getSelectedItem() instanceof MappedValue) {
				selected = (MappedValue) blockCombo.getSelectedItem();
			}
			if (cachePriorityCombo.getSelectedItem() instanceof MappedValue) {
				cachePrioritySelected = (MappedValue) cachePriorityCombo.getSelectedItem();
			}

			boolean hideSelected = hideCheck.isSelected();
			blockCombo.getCustomComboBoxModel().setElements(blocks);
			if (selected != null) {
				blockCombo.setSelectedItem(selected);
			}
			hideCheck.setSelected(hideSelected);
			
			if(cachePrioritySelected !=null){
				cachePriorityCombo.setSelectedItem(cachePrioritySelected);
			}
		}

		/**
		 * Controls the enabled status of the other link elements, based on the
		 * value of the Block ComboBox
		 */
		private void enableLine(boolean enable) {
			mainCheck.setEnabled(enable);
			hideCheck.setEnabled(enable);
			guardedCheck.setEnabled(enable);
			if (!enable) {
				// Index 0 is "No Caching" (priority 0), so a disabled line never carries a
				// priority.
				cachePriorityCombo.setSelectedIndex(0);
			}
			cachePriorityCombo.setEnabled(enable);
			if(editButton != null) {
				editButton.setEnabled(enable);
			}
		}

		public void actionPerformed(ActionEvent e) {			
			if (e.getSource() == blockCombo) {
				// Deferred until the current event is handled, so the combo's selection and editor
				// text have settled. The line is enabled only when the editor text exactly matches
				// a real, non-NIL selection, so partly typed filter text keeps it disabled.
				Runnable runnable = new Runnable() {
					public void run() {
						String selectedItem = blockCombo.getSelectedItem() == null ? "" : blockCombo.getSelectedItem().toString().trim();
						String textItem = ((JTextField)blockCombo.getEditor().getEditorComponent()).getText();
						boolean canEnable = (!StringUtils.isNullOrEmpty(selectedItem) && !selectedItem.equals(NIL) && selectedItem.equals(textItem));
						
						enableLine(canEnable);
						
						// Consolidated view is only available with more than one block
						int blocksCount = 0;
						// The checkbox is assigned only after every line is built, yet
						// setSelectedItem fires this listener while lines are still being built.
						if (useConsolidatedView != null) {
							for (BlockEntry entry : blockEntries) {
								WorklistBlockLink link = entry.getBlockLink();
								if (link != null) {
									blocksCount++;
								}
							}
							// A line counts only if it resolves to a non-NIL block. With one block
							// or fewer, consolidated view is cleared and disabled.
							if (blocksCount <= 1){
								useConsolidatedView.setSelected(false);
								useConsolidatedView.setEnabled(false);
							} else {
								useConsolidatedView.setEnabled(true);
							}
							if (useConsolidatedView.isSelected()) {
								updateCheckboxState(true);
							}
						}
					}
				};
				
				SwingUtilities.invokeLater(runnable);
				
				// Selecting a block takes over its hide setting
				{
					int selectedIndex = blockCombo.getSelectedIndex();
					Object aSelectedItem = (selectedIndex > 0) ? blockCombo.getSelectedItem() : null;
					if (aSelectedItem instanceof MappedValue) {
						MappedValue aMappedValue = (MappedValue) aSelectedItem;
						WorklistBlockDefinition aWorklistBlock = service.getBlock((Integer)aMappedValue.getId());
						hideCheck.setSelected(aWorklistBlock.isHideBlock());
					}
				}
			} else if (e.getSource() == editButton) {
				// A typed String selection is ignored; only a list entry opens the dialog.
				Object aSelectedItem = blockCombo.getSelectedItem();
				if (aSelectedItem instanceof MappedValue) {
					MappedValue aMappedValue = (MappedValue) aSelectedItem;
					WorklistBlockDefinition aWorklistBlock = service.getBlock((Integer)aMappedValue.getId());
					WorklistBlockEditDialog.showDialog(parentFrame, 
							aWorklistBlock,
							WorklistBlockLinkEditPanel.this.service, 
							null, 
							aMappedValue.getName(), isWorklistBlock); 
				}
			}
		}
		
		/**
		 * Obtains a name corresponding to the selected worklist block
		 */
		private String getBlockName() {
			String name = "";
			if (blockCombo.getSelectedItem() instanceof MappedValue) {
				MappedValue mappedValue = ((MappedValue) blockCombo.getSelectedItem());
				if (mappedValue != null) {
					name = mappedValue.getName();
				}
			}

			return name;

		}

		/**
		 * Gets the WorklistBlockLink element represented by this data line
		 */
		public WorklistBlockLink getBlockLink() {
			// No selection or the NIL entry (ID -1) gives no link. Typed text that never matched
			// an entry throws instead.
			if (blockCombo.getSelectedItem() == null) {
				return null;
			}

			if (!(blockCombo.getSelectedItem() instanceof MappedValue)) {
				throw new RuntimeException("Invalid Worklist Block selected");
			}

			int sel = (Integer) ((MappedValue) blockCombo.getSelectedItem()).getId();
			if (sel == -1) {
				return null;
			}

			WorklistBlockLink link = new WorklistBlockLink();
			link.setBlockID(sel);
			link.setMainBlock(mainCheck.isSelected());
			link.setHideBlock(hideCheck.isSelected());
			link.setGuardedBlock(guardedCheck.isSelected());
			link.setCachingPriority((Integer) ((MappedValue) cachePriorityCombo.getSelectedItem()).getId());
			return link;
		}

		/**
		 * Updates the names of the UI components using the given suffix.
		 * This is useful for test automation using an object map
		 */
		public void updateComponentsName(String suffix) {
			blockCombo.setName("jComboBox_Block" + suffix + "_Name");
			mainCheck.setName("jRadioButton_Block" + suffix + "_isMain");
			hideCheck.setName("jCheckBox_Block" + suffix + "_isHidden");
			guardedCheck.setName("jCheckBox_Block" + suffix + "_isGuarded");
			cachePriorityCombo.setName("jComboBox_Block" + suffix + "_CachePriority");
			if(editButton != null) {
				editButton.setName("jButton_Block" + suffix + "_Edit");
			}
		}
	}

	/**
	 * Listener for "new block" button, passes control to Block creation dialog
	 */
	private class NewBlockButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			addNewBlock();
		}
	}

	/** Allows the block edit panel to be readonly **/
	private boolean isBlockEditable = true;
	/** The collection of line holders */
	private final ArrayList<BlockEntry> blockEntries = new ArrayList<BlockEntry>();

	/** Controller for the main block selection */
	private final ButtonGroup mainSelectionGroup = new ButtonGroup();
	/** Parent frame to be passed to dialog */
	private final JFrame parentFrame;
	/** Option of whether the worklist has a combined view or not */
	private final JCheckBox useConsolidatedView;
	/**
	 * The web service engine from which block definitions are obtained and to
	 * which new Block definitions are sent
	 */
	private final WorklistManagementService service;
	/** List of available blocks, with the NIL entry first */
	private final ArrayList<MappedValue> availableBlockList = new ArrayList<MappedValue>();
	/** The first fixed entry of NIL with ID -1 */
	private final MappedValue nullBlock = new MappedValue(NIL, -1);
	/** Caching priority list values **/
	private static final MappedValue[] priorities = { new MappedValue("No Caching", 0),
			new MappedValue("10 - Low", 10), new MappedValue("9", 9), new MappedValue("8", 8), new MappedValue("7", 7),
			new MappedValue("6", 6), new MappedValue("5 - Medium", 5), new MappedValue("4", 4), new MappedValue("3", 3),
			new MappedValue("2", 2),
			new MappedValue("1 - High", 1),
	};

	/**
	 * Creates a new edit panel
	 * 
	 * @param service
	 *            the access object for the service from which the block
	 *            definition list should be obtained
	 * @param worklist
	 *            the Worklist to which this panel currently applies
	 * @param parentFrame
	 *            the parent frame for the "New Block" dialog
	 */
	public WorklistBlockLinkEditPanel(WorklistManagementService service, WorklistDefinition worklist, JFrame parentFrame) {
		this.service = service;
		this.parentFrame = parentFrame;
		
		boolean isWorklist = worklist.getWorklistType() == WorklistDefinition.Type.Worklist;

		/** Build the general panel structure **/
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 10);
		c.ipady = 4;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 0;
		c.gridx = 0;

		// Define new block button
		if(PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklists") 
				&& PreferenceManager.getInstance().hasPrivilege("mp.configuration.defineworklist.block")){
			JButton defineBlockButton = new JButton("Create Block");
			defineBlockButton.setName("jButton_CreateBlock");
			defineBlockButton.setToolTipText("Defines a new Worklist Block");
			defineBlockButton.addActionListener(new NewBlockButtonListener());
			add(defineBlockButton, c);
			// Only Worklist-type definitions may create blocks.
			defineBlockButton.setEnabled(isWorklist);
		}

		// Headers
		c.gridx = 1;
		c.gridwidth = 5;
		add(new JLabel(""), c);

		c.gridx = 0;
		c.gridwidth = 1;
		c.gridy++;
		add(new JLabel("| Block"), c);
		c.gridx++;
		add(new JLabel("| Main"), c);
		c.gridx++;
		add(new JLabel("| Hide "), c);
		c.gridx++;
		add(new JLabel("| Guarded "), c);
		c.gridx++;
		add(new JLabel("| Caching Priority |"), c);

		// UI lines for the (max) 10 possible Worklist block links,
		// which are automatically centered.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		add(new JSeparator(), c);
		c.gridwidth = 1;
		WorklistBlockLink[] links = worklist.getBlocks();

		// Worklists may choose from all blocks, other types only from their own
		if (isWorklist) {
			for (WorklistBlockDefinition block : service.getBlocksShortForm(true)) {
				availableBlockList.add(new MappedValue(block.getName(), block.getBlockID()));
			}
		} else {
			// Other worklist types may choose only among the blocks they already link, with one
			// service call per link.
			if (links != null) {
				for (WorklistBlockLink link : links) {
					WorklistBlockDefinition aBlock = service.getBlock(link.getBlockID());
					availableBlockList.add(new MappedValue(aBlock.getName(), aBlock.getBlockID()));
				}
			}
		}
		// Sort by name first, then put NIL at index 0, so NIL stays first whatever the names are.
		Collections.sort(availableBlockList, new MappedValueNameComparator());
		// Add the null entry at beginning of list
		availableBlockList.add(0, nullBlock);
		// Add up to 10 lines

		int emptyLines = (links == null) ? 5 : (10 - links.length) / 2;
		MappedValue[] blockItems = availableBlockList.toArray(new MappedValue[availableBlockList.size()]);

		int index = 0;
		for (int i = 0; i < emptyLines; i++) {
			BlockEntry blockEntry = new BlockEntry(null, blockItems, priorities, isWorklist, c, worklist.isConsolidatedView());
			// The suffixes run 0 to 9 from top to bottom, blank and linked lines alike.
			blockEntry.updateComponentsName(String.valueOf(index++));
			blockEntries.add(blockEntry);
		}

		if (links != null) {
			for (WorklistBlockLink link : links) {
				BlockEntry blockEntry = new BlockEntry(link, blockItems, priorities, isWorklist, c, worklist.isConsolidatedView());
				blockEntry.updateComponentsName(String.valueOf(index++));
				blockEntries.add(blockEntry);
			}
		}

		while (blockEntries.size() < 10) {
			BlockEntry blockEntry = new BlockEntry(null, blockItems, priorities, isWorklist, c, worklist.isConsolidatedView());
			blockEntry.updateComponentsName(String.valueOf(index++));
			blockEntries.add(blockEntry);
		}

		// "Combine in single view" option for multi-block worklists
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		add(new JSeparator(), c);
		c.gridwidth = 1;

		c.gridy++;
		useConsolidatedView = new JCheckBox("Consolidated View (combine exams from all blocks into one list)");
		useConsolidatedView.setName("jCheckBox_UseConsolidatedView");
		add(useConsolidatedView, c);
		// Consolidated view starts enabled only when the worklist already links more than one
		// block.
		useConsolidatedView.setEnabled(links != null && links.length > 1);

		c.gridx = 1;
		c.gridwidth = 5;
		add(new JLabel(""), c);

		// The selection is set before the listener is added, so loading the stored value does not
		// fire it. The lines already received this state when they were built.
		useConsolidatedView.setSelected(worklist.isConsolidatedView());
		
		//Enable listener
		useConsolidatedView.addItemListener(new ConsolidatedViewChangeListener());
	}

	/**
	 * Validates the block selections of all lines
	 */
	public boolean validateBlocks() {
		ArrayList<WorklistBlockLink> links = new ArrayList<WorklistBlockLink>();
		boolean hasMain = false;

		for (BlockEntry entry : blockEntries) {
			WorklistBlockLink link = entry.getBlockLink();
			if (link != null) {
				links.add(link);
				if (link.isMainBlock()) {
					hasMain = true;
				}
			}
		}

		if (links.size() == 0) {
			JOptionPane.showMessageDialog(this, "No worklist block is selected.", "Warning Message",
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}

		// A main block is required only with several links. A single link is made main in
		// saveData.
		if (!hasMain && links.size() > 1) {
			JOptionPane.showMessageDialog(this, "No main block selected", "Warning Message",
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}

		// Ensure that there are no duplicates
		List<String> aListOfBlocks = new ArrayList<String>();
		// Every available name starts in this list, NIL included. A line's block name is removed
		// on first use, so a second line with the same name is not found and is reported as a
		// duplicate. NIL is never removed, so any number of blank lines pass.
		for(Iterator<MappedValue> availableBlocks = availableBlockList.iterator() ; availableBlocks.hasNext() ;) {
			MappedValue aBlock = availableBlocks.next();
			aListOfBlocks.add(aBlock.getName());
		}
		for (BlockEntry entry : blockEntries) {
			String aBlockName = entry.getBlockName();
			if (!StringUtils.isNullOrEmpty(aBlockName)) {				
				if(!aListOfBlocks.contains(aBlockName)) {
					JOptionPane.showMessageDialog(this, "Duplicate Worklist Block selection found",
						"Warning Message", JOptionPane.ERROR_MESSAGE, null);
				
					return false;
				}
				
				if (!aBlockName.equals(NIL) && aListOfBlocks.contains(aBlockName)) {
					aListOfBlocks.remove(aBlockName);
				}
			}
		}

		return true;
	}

	/**
	 * Collects the updated Block Link data off all lines and updates the
	 * provided holder Worklist
	 * 
	 * @param worklist
	 *            the worklist whose list of block definitions should be updated
	 */
	public void saveData(WorklistDefinition worklist) {
		ArrayList<WorklistBlockLink> links = new ArrayList<WorklistBlockLink>();

		for (BlockEntry entry : blockEntries) {
			WorklistBlockLink link = entry.getBlockLink();
			if (link != null) {
				links.add(link);
			}
		}

		// A single block is always the main block
		if (links.size() == 1) {
			links.get(0).setMainBlock(true);
		}

		worklist.setBlocks(links.toArray(new WorklistBlockLink[links.size()]));
		worklist.setConsolidatedView(useConsolidatedView.isSelected());
	}

	/**
	 * Adds the specified block as a new available block, updates all UI
	 * elements to include the newly defined block
	 */
	private void addNewBlock() {
		WorklistBlockDefinition block = WorklistBlockEditDialog.showDialog(parentFrame, null, service, null, "", true);
		if (block != null) {
			// Update Block Link table
			availableBlockList.remove(0);
			availableBlockList.add(new MappedValue(block.getName(), block.getBlockID()));
			Collections.sort(availableBlockList, new MappedValueNameComparator());
			availableBlockList.add(0, nullBlock);

			for (BlockEntry entry : blockEntries) {
				// Each line keeps its current selection across the list update.
				entry.setBlockList(availableBlockList);
			}
		}
	}

	/**
	 * Returns true if caching priority has been selected for any block link
	 */
	public boolean isCachingPrioritySelected() {
		for (BlockEntry blockEntry : blockEntries) {
			WorklistBlockLink link = blockEntry.getBlockLink();
			if (link == null) {
				continue; 
			} else if (link.getCachingPriority() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates the Hide and Guarded checks of all lines when the consolidated
	 * view option changes
	 */
	class ConsolidatedViewChangeListener implements ItemListener {
		
		public void itemStateChanged(ItemEvent e) {
	        JCheckBox source = (JCheckBox)e.getSource();
	        
	        if(source.getName().equals("jCheckBox_UseConsolidatedView")) {
	          // Do nothing yet
	        }
	          
	        // This is applied to every line, including blank ones.
	        for(BlockEntry blockEntry : blockEntries) {
	        	blockEntry.updateCheckboxState(source.isSelected());
	        }
		}    
	}
}
