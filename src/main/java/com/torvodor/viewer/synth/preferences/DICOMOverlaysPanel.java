/*
 * Builds a preferences panel for choosing which DICOM overlay items appear in each image quadrant
 * and in the two thumbnail title bars, one setting panel per modality. A list of editable modality
 * names sits on the left, and the setting panel of the selected name is shown on the right.
 * itsItemList and itsSettingPanel are kept index-aligned, so the name at index i owns the setting
 * panel at index i, and every add, remove, restore or focus change edits both lists together.
 * Listener classes handle the buttons, mouse, keys and focus, validating names and setting the
 * unsaved-changes flag when the lists change.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.MammoUtils;
import com.jhlabs.awt.BasicGridLayout;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * The add, remove and restore buttons, the item list and the right-hand panel come from the
 * superclass; this class fills and rewires them.
 */
public class DICOMOverlaysPanel extends AbstractPreferencesPanel {
	
	/**
	 * Built-in modality names that cannot be renamed or removed; the static block further down
	 * fills it when the class loads, after this field has been initialised.
	 */
	public static final Set<String> SYSTEM_PREDEFINED_MODALITY_SET = new HashSet<String>(4);
	
    /**
     * One instance of each handler is shared by every name field and button, so each handler finds
     * its field by comparing the event source against itsItemList.
     */
    private ButtonClickHandler itsBtnClickHandler = new ButtonClickHandler();
    private MouseClickHandler itsMouseClickHandler = new MouseClickHandler();
    private KeyHandler itsKeyHandler = new KeyHandler();
    private FocusHandler itsFocusHandler = new FocusHandler();
    
	private static final long serialVersionUID = 1L;

	/**
	 * Visible list of name fields, mirroring itsItemList in the same order.
	 */
	private ScrollableListPane itsListPane = new ScrollableListPane();

    /**
     * The setting panel at index i belongs to the name field at index i of itsItemList.
     */
    private List<DicomSettingPanel> itsSettingPanel = new ArrayList<DicomSettingPanel>();
        
    /**
     * Overlay preferences by modality name; the "DEFAULT" entry seeds panels for new or restored
     * modalities.
     */
    private Map<String, DicomOverlayPreference> itsDicomData;
 
    /**
     * Dark grey used for the setting panel border and the left and bottom-right backgrounds.
     */
    private Color itsBackColor = new Color(56, 56, 56);
    
        
    /**
     * Set to true by add, remove and restore; nothing in this class resets it, so a caller must
     * clear it after saving.
     */
    private boolean itsUnsavedChangesFlag = false;
    
    /**
     * Title-bar codes 4 and 5 follow the quadrant indices 0–3, so adding 1 stores their overlays
     * under quadrant numbers 5 and 6.
     */
    public enum ThumbnailTitleBarConfigType {
    	THUMBNAIL_STUDY_TITLE_BAR(4),
    	THUMBNAIL_SERIES_TITLE_BAR(5);
    	
    	int itsThumbnailTitleBarType = 0;
    	
    	ThumbnailTitleBarConfigType(int theThumbnailTitleBarType) {
    		itsThumbnailTitleBarType = theThumbnailTitleBarType;
    	}
    	
    	/**
    	 * Boxes the stored code, so comparing it with an int argument unboxes and compares by
    	 * value.
    	 */
    	public Integer toInteger() {
    		return itsThumbnailTitleBarType ;
    	}
    }
    
    /**
     * Quadrant setting panel
     */
    public class DicomSettingPanel extends JPanel {
    	
		private static final long serialVersionUID = 1L;

		/**
		 * Quadrant panels by 0-based index; for MG workflows slots 2 and 3 stay null.
		 */
		private DicomQuadrantPanel itsQuadrants[] = new DicomQuadrantPanel[4];
		
		/**
		 * Slot 0 holds the study title bar and slot 1 the series title bar.
		 */
		private ThumbnailTitleBarConfigPanel[] itsThumbnailTitleBarConfigPanels = new ThumbnailTitleBarConfigPanel[2];
        
		/**
		 * Constructor. 
		 * 
		 * @param theModality name of modality
		 * @param theDicomBean overlay preference for the modality
		 */
        public DicomSettingPanel(String theModality, DicomOverlayPreference theDicomBean, HashMap<String, PreferenceDto> theTemplateSettings) {
        	LookAndFeelManager.setSynthLookAndFeel();
        	
            // Six rows fit four quadrants plus two title bars; the MG case adds only four rows,
            // leaving the last two empty.
            JPanel aPanelCenter = new JPanel(new GridLayout(6, 1));
            
            itsQuadrants[0] = new DicomQuadrantPanel(0, theDicomBean,theModality, theTemplateSettings);
            aPanelCenter.add(itsQuadrants[0]);
            itsQuadrants[1] = new DicomQuadrantPanel(1, theDicomBean,theModality, theTemplateSettings);
            aPanelCenter.add(itsQuadrants[1]);
            
            // Modalities with MG workflow support get only the first two quadrants.
            if (!MammoUtils.isMGWorkflowSupported(theModality)) {
                itsQuadrants[2] = new DicomQuadrantPanel(2, theDicomBean, theModality, theTemplateSettings);
                aPanelCenter.add(itsQuadrants[2]);
                itsQuadrants[3] = new DicomQuadrantPanel(3, theDicomBean, theModality, theTemplateSettings);
                aPanelCenter.add(itsQuadrants[3]);
            }
            
            // The enum code is passed as the panel index, so this panel reads overlays with
            // quadrant number 5 (study) and 6 (series).
            itsThumbnailTitleBarConfigPanels[0] = new ThumbnailTitleBarConfigPanel(ThumbnailTitleBarConfigType.THUMBNAIL_STUDY_TITLE_BAR.toInteger(), theDicomBean, theModality, theTemplateSettings);
            aPanelCenter.add(itsThumbnailTitleBarConfigPanels[0]);
            itsThumbnailTitleBarConfigPanels[1] = new ThumbnailTitleBarConfigPanel(ThumbnailTitleBarConfigType.THUMBNAIL_SERIES_TITLE_BAR.toInteger(), theDicomBean, theModality, theTemplateSettings);
            aPanelCenter.add(itsThumbnailTitleBarConfigPanels[1]);
            
            this.setLayout(new BorderLayout());

            // A line border in the same colour as the background gives a frame without a visible
            // edge against the dark panels.
            setBorder(BorderFactory.createLineBorder(itsBackColor));
            add(aPanelCenter, BorderLayout.CENTER);
        }

        /**
         * Get all quadrant
         * 
         * @return array of DicomQuadrantPanel
         */
        public DicomQuadrantPanel[] getQuadrants() {
        	// Returns the array itself, which may hold nulls in slots 2 and 3 for MG workflows, so
        	// callers must check each entry.
        	LookAndFeelManager.setSynthLookAndFeel();
            return itsQuadrants;
        }
        
        ThumbnailTitleBarConfigPanel[] getThumbnailTitleBarConfigs() {
        	LookAndFeelManager.setSynthLookAndFeel();
        	return itsThumbnailTitleBarConfigPanels;
        }
        
    }
    
    /**
     * Returns the live list, so changes made by the caller also affect the panel and its index
     * match with the setting panels.
     */
    public List<ItemNameField> getModalityList() {
        return itsItemList;
    }

    /**
     * The live list of setting panels, index-aligned with getModalityList().
     */
    public List<DicomSettingPanel> getSettingPanel() {
    	LookAndFeelManager.setSynthLookAndFeel();
        return itsSettingPanel;
    }
    
    /**
     * Quadrant Item Panel
     * Represent one item of the of Quadrant Setting Panel
     * 
     */
    public class DicomQuadrantPanel extends JPanel {
    	private static final long serialVersionUID = 1L;
    	/**
    	 * 0-based quadrant position; the overlay items store it 1-based.
    	 */
    	private int itsQuadrantIndex =0;
		private QuadrantPane itsQuadrantScrollPane;
		private JPanel itsPanel = new JPanel();

		private DicomOverlayPreference itsDICOMOverlayPreferences;
		
    	/**
         * Constructor
         * 
         * @param theQuadrantIndex quadrant index (0-3)
         * @param theOverlays overlay preference for that modality
         * @param theModality name of modality
         */
        public DicomQuadrantPanel(int theQuadrantIndex, DicomOverlayPreference theOverlays, String theModality, HashMap<String, PreferenceDto> theTemplateSettings)
        {
        	LookAndFeelManager.setSynthLookAndFeel();
            boolean aLast = false;
            itsQuadrantIndex = theQuadrantIndex;
           
           // The pane gets both this quadrant panel and the outer panel, so its items can reach
           // the quadrant and the panel-wide state.
           itsQuadrantScrollPane  = new QuadrantPane(this,DICOMOverlaysPanel.this, theModality, theTemplateSettings);
           setLayout(new BorderLayout(10, 0));
           
           // A single-cell grid with full column weight lets the scroll pane take the whole width.
           BasicGridLayout aBasicGridLayout = new BasicGridLayout(1,1,0,0,0,0);
           aBasicGridLayout.setColWeight(1);
           
           itsPanel.setLayout(aBasicGridLayout);
 
            itsDICOMOverlayPreferences = theOverlays;
             
            DicomOverlayItem aFullOverlays[] = null;
            // Overlay items number quadrants from 1, so quadrant index 0 reads items whose
            // quadrant is 1.
            aFullOverlays = getQuadrantOverlays(theQuadrantIndex + 1,
            		itsDICOMOverlayPreferences.getDicomOverlays());
            
            int aNumberOfFullOverlays = 0;
            
            aNumberOfFullOverlays = aFullOverlays.length;
            
            // With nothing configured, one blank row marked minimal and last is added, so the
            // quadrant still shows an editable entry.
            if ((aNumberOfFullOverlays) == 0) {

                itsQuadrantScrollPane.addItem(true, "", "", true, theModality, theTemplateSettings);
            }

            for (int anIndex = 0; anIndex < aNumberOfFullOverlays; anIndex++) {
                // Only the item at the final array position is flagged as last; earlier rows pass
                // false.
                if (anIndex == (aFullOverlays.length - 1))
                    aLast = true;
                
                // Entries may be null
        	   if(aFullOverlays[anIndex] != null) {
        	    	DicomOverlayItem aDicom = aFullOverlays[anIndex];
        	    	String aText = "";
        	    	// Tag-based items are shown as group, delimiter, element, code delimiter and
        	    	// attribute name with the "0x" prefixes dropped, e.g. group "0x0010" and
        	    	// element "0x0020" give "0010", delimiter, "0020", code delimiter, name; items
        	    	// without a tag show the key with the DICOM_KEY prefix, or else the attribute
        	    	// name.
        	    	if (aDicom.getGroup().startsWith("0x")) {
        	    		aText = aDicom.getGroup().substring(2) + QuadrantSearchField.DICOM_TAG_DELIMITER + aDicom.getElement().substring(2) + QuadrantSearchField.DICOM_TAG_CODE_DELIMITER + aDicom.getAttributeName();
        	    	} else {
        	    		if (!aDicom.getKey().isEmpty()) {
        	    			aText = QuadrantSearchField.DICOM_KEY + aDicom.getKey();
        	    		} else {
        	    			aText = aDicom.getAttributeName();
        	    		}
        	    	}
        			// The minimal-overlay flag is true only for the exact string "Y"; any other
        			// value, including lower case, is false.
        			itsQuadrantScrollPane.addItem(
                    aFullOverlays[anIndex].getIsMinimalOverlay().equals("Y"),
                    aFullOverlays[anIndex].getLabel(), aText, aLast,  theModality, theTemplateSettings);
                }
            } // end of for
            itsPanel.add(itsQuadrantScrollPane);
            add(itsPanel, BorderLayout.CENTER);
            // Blank labels on three sides act as padding around the grid.
            add(new JLabel(" "), BorderLayout.WEST);
            add(new JLabel(" "), BorderLayout.NORTH);
            add(new JLabel(" "), BorderLayout.EAST);
        }
        
        public  QuadrantPane  getQuadrantScrollPane() {
        	return itsQuadrantScrollPane;
        }

         /**
         * Get the index of this quadrant setting panel (index 0-3)
         */
        public int getQuadrantIndex() {
            return itsQuadrantIndex;
        }
        
    }
    
    /**
     * Returns the overlays of the given array that are assigned to the given quadrant.
     *  
     * @param theQuadrant the quadrant number
     * @param theOverlays the overlays to filter
     * @return the matching overlays, empty if there are none
     */
    public static DicomOverlayItem[] getQuadrantOverlays(int theQuadrant,
    		DicomOverlayItem[] theOverlays) {
    	
    	// Null or empty input yields an empty array rather than null, so callers can take .length
    	// without a null check.
    	if (theOverlays == null || theOverlays.length == 0)
    		return new DicomOverlayItem[0];
    	
    	List<DicomOverlayItem> aList = new ArrayList<DicomOverlayItem>(5);
    	
    	for (int anInt = 0; anInt < theOverlays.length; anInt++) {
    		// Matches on the 1-based quadrant number stored in each item; items 1–4 are image
    		// quadrants and 5–6 are thumbnail title bars.
    		if (theOverlays[anInt].getQuadrant() == theQuadrant)
    			aList.add(theOverlays[anInt]);
    	}
    	
    	// Keeps the input order, e.g. items with quadrants {1, 2, 1} and theQuadrant 1 return the
    	// first and third items.
    	return aList.toArray(new DicomOverlayItem[aList.size()]);
    }


    /**
     * Constructor. 
     * 
     * @param modalities  the modality names to list
     * @param theDicomData overlay preferences by modality name, "DEFAULT" being the default
     */
    public DICOMOverlaysPanel(List<String> modalities, Map<String, DicomOverlayPreference> theDicomData,
    		HashMap<String, PreferenceDto> theTemplateSettings) {
    	
    	LookAndFeelManager.setSynthLookAndFeel();
    	// Fails fast on missing data; the modalities list must also be non-empty and each name
    	// must map to an entry here, since the first item is selected below and each setting panel
    	// reads its preference.
    	if (theDicomData == null || theDicomData.size() == 0)
    		throw new IllegalArgumentException("System DICOM Overalay data is null");

        itsDicomData = theDicomData;
        JPanel aPanLeft = new JPanel(new BorderLayout(10, 0));
        JPanel aPanLeftBottomPadding = new JPanel(new BorderLayout());
        JPanel aPanBottom = new JPanel(new GridLayout(1, 2));
        JPanel aPanRightSouth = new JPanel(new BorderLayout());
        JPanel aPanRightSouthPadding = new JPanel(new BorderLayout());

        // Add and remove share one handler, which tells them apart by event source.
        itsBtnAdd.addActionListener(itsBtnClickHandler);
        itsBtnRemove.addActionListener(itsBtnClickHandler);
        aPanBottom.add(itsBtnAdd);
        aPanBottom.add(itsBtnRemove);
        aPanLeftBottomPadding.add(aPanBottom, BorderLayout.CENTER);
        aPanLeftBottomPadding.add(new JLabel("   "), BorderLayout.SOUTH);
        aPanLeftBottomPadding.add(new JLabel("     "), BorderLayout.EAST);
        aPanLeftBottomPadding.add(new JLabel("     "), BorderLayout.WEST);
        aPanLeft.setBackground(itsBackColor);

        aPanLeft.add(new JLabel("  "), BorderLayout.NORTH);
        aPanLeft.add(new JLabel("  "), BorderLayout.WEST);
        aPanLeft.add(new JLabel("  "), BorderLayout.EAST);
        aPanLeft.add(itsListPane, BorderLayout.CENTER);
        aPanLeft.add(aPanLeftBottomPadding, BorderLayout.SOUTH);
       
        // Each name gets a field wired to the shared handlers and a matching setting panel,
        // appended at the same index so the two lists stay aligned.
        for (String aName :  modalities) {
        	
            ItemNameField item = new ItemNameField(this, aName);
            item.addMouseListener(itsMouseClickHandler);
            item.addFocusListener(itsFocusHandler);
            item.addKeyListener(itsKeyHandler); 
            itsListPane.addItem(item);
            itsItemList.add(item);
            itsSettingPanel.add(new DicomSettingPanel(aName, theDicomData.get(aName), theTemplateSettings));
        }
        // The first modality starts selected, matching the setting panel shown on the right below.
        itsItemList.get(0).setSelected();
        itsBtnRestore.addActionListener(itsBtnClickHandler);
        aPanRightSouth.setBackground(itsBackColor);
        aPanRightSouthPadding.add(aPanRightSouth, BorderLayout.CENTER);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.SOUTH);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.EAST);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.WEST);
        
        // The south padding is added first, so the setting panel added next is the component at
        // index 1 that later swaps remove and replace.
        itsPanRight.add(aPanRightSouthPadding, BorderLayout.SOUTH);
        itsPanRight.add(itsSettingPanel.get(0));
        
        this.setLayout(new BorderLayout());
        this.add(aPanLeft, BorderLayout.WEST);
        this.add(itsPanRight, BorderLayout.CENTER);
    }
 
    /**
     * Handle button clicks from ADD/Remove/Restore
     * 
     */
    private class ButtonClickHandler implements ActionListener {
        /**
         * Dispatches on the source button: add, remove or restore the selected modality's
         * settings.
         */
        public void actionPerformed(ActionEvent theEvent) {
            Object aEvent = theEvent.getSource();
            ItemNameField item = null;
            int anIndex;
            if (aEvent == itsBtnAdd) {
            	// reuse an existing "NEW" item if there is one
                for (ItemNameField aField : itsItemList) {
                    if (aField.getText().trim().equalsIgnoreCase("NEW")) {
                        aField.setSelected();
                        return;
                    }
                    aField.setUnSelected();
                }
                // The new placeholder is selected and made editable at once, so the user can type
                // its name.
                item = new ItemNameField(DICOMOverlaysPanel.this, "NEW");
                item.addMouseListener(itsMouseClickHandler);
                item.addFocusListener(itsFocusHandler);
                item.addKeyListener(itsKeyHandler); 
                item.setSelected();
                item.setEdit();
                itsListPane.addItem(item);
                itsItemList.add(item);
                // New modalities start from the "DEFAULT" preference with no template settings.
                itsSettingPanel.add(new DicomSettingPanel("NEW", itsDicomData.get("DEFAULT"), null));
                // Index 1 is the shown setting panel; it is swapped for the new one, and updateUI
                // refreshes the view.
                itsPanRight.remove(1);
                itsPanRight.add(itsSettingPanel.get(itsSettingPanel.size() - 1));
                itsPanRight.updateUI();
                setUnsavedChangesFlag(true);
            } else if (aEvent == itsBtnRemove) {
                for (anIndex = 0; anIndex < itsItemList.size(); anIndex++) {
                    if (itsItemList.get(anIndex).isSelected()) {
                        // do verification
                        if (!DICOMOverlaysPanel.SYSTEM_PREDEFINED_MODALITY_SET.contains(itsItemList.get(anIndex).getText()) &&
                                !itsItemList.get(anIndex).getText().equals("DEFAULT")){
                            // Removes the field from the visible list and from itsItemList before
                            // the previous entry is selected, so anIndex - 1 names the item just
                            // above the removed one.
                            itsListPane.removeItem(itsItemList.get(anIndex));
                            itsItemList.remove(anIndex);
                            itsItemList.get(anIndex - 1).setSelected();
                            itsSettingPanel.remove(anIndex);
                            itsPanRight.remove(1);
                            itsPanRight.add(itsSettingPanel.get(anIndex - 1));
                            itsPanRight.updateUI();
                            setUnsavedChangesFlag(true);
                        } else { 
                        	// system modalities cannot be removed
                            JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent()
                            		.getParent(), ModalitySpecificPanel.MESSAGE_CANNOT_REMOVE_SYSTEM_MODALITY, "Error", JOptionPane.ERROR_MESSAGE); 
                        }
                        // Only the first selected item is handled.
                        break;
                    } // end of if
                }
            }
            else if (aEvent == itsBtnRestore) {
                // Replaces the selected modality's setting panel with a new one built from
                // "DEFAULT", keeping the modality name.
                for (anIndex = 0; anIndex < itsItemList.size(); anIndex++) {
                    if (itsItemList.get(anIndex).isSelected()) {
                        itsPanRight.remove(1);
                        itsSettingPanel.remove(anIndex);
                        // Re-inserting at the same index keeps itsSettingPanel aligned with
                        // itsItemList.
                        itsSettingPanel.add(anIndex, new DicomSettingPanel(itsItemList.get(anIndex).getText(), 
                        		itsDicomData.get("DEFAULT"), null));
                        itsPanRight.add(itsSettingPanel.get(anIndex));
                        itsPanRight.updateUI();
                        setUnsavedChangesFlag(true);
                        break;
                    } 
                } // end of for
            }
        }

    }
    /**
     * Handle mouse clicks on the item list
     * 
     */
    private class MouseClickHandler implements MouseListener {
        public void mouseClicked(MouseEvent theEvent) {
            // Only a double click starts renaming.
            if (theEvent.getClickCount() == 2) {
                for (ItemNameField aField : itsItemList) {
                    if (theEvent.getSource() == aField) {
                    	// Built-in and "DEFAULT" names stay read-only; other names become
                    	// editable.
                    	if (!DICOMOverlaysPanel.SYSTEM_PREDEFINED_MODALITY_SET.contains(aField.getText()) &&
                                !aField.getText().equals("DEFAULT")){
                    		aField.setEdit();
	                        break;
                    	} else {
                            // The dialog is centred on the grandparent container of this panel.
                            JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent().getParent(),
                                    ModalitySpecificPanel.MESSAGE_CANNOT_MODIFY_SYSTEM_MODALITY_NAME, "Error", JOptionPane.ERROR_MESSAGE);
                    	}
                    } // end of if
                } // end of for
            }
        }

        public void mouseEntered(MouseEvent arg0) {
        }

        public void mouseExited(MouseEvent theEvent) {
            int anIndex;
            // The loop starts at 1, so the first field is never checked when the mouse leaves it.
            for (anIndex = 1; anIndex < itsItemList.size(); anIndex++) {
                if (theEvent.getSource() == itsItemList.get(anIndex)) {
                    if (itsItemList.get(anIndex).getText() == null
                            || itsItemList.get(anIndex).getText().trim().length() == 0) {
                        //do verificaiton
                        JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent().getParent(),
                        		ModalitySpecificPanel.MESSAGE_MODALITY_NAME_EMPTY ,"Error", JOptionPane.ERROR_MESSAGE);
                        break;
                    }
                    // Names of up to 16 characters after trimming are stored trimmed and
                    // upper-case; longer ones are left as typed.
                    if (itsItemList.get(anIndex).getText().trim().length() <= 16) 
                        itsItemList.get(anIndex).setText(itsItemList.get(anIndex).getText().trim().toUpperCase());
                    break;
                } // end of if
            } // end of for
        }

        public void mousePressed(MouseEvent arg0) {
        }

        public void mouseReleased(MouseEvent arg0) {
        }

    }
    
    private class KeyHandler implements KeyListener {
        public void keyPressed(KeyEvent theKeyEvent) {
        }

        /**
         * Normalises the typed name after each key release: trim, upper-case, strip a
         * non-alphanumeric last character and cap at 16 characters.
         */
        public void keyReleased(KeyEvent theKeyEvent) {
            for (ItemNameField aField : itsItemList){
                if (theKeyEvent.getSource() == aField) {
                    // Trimming on every key release means spaces can never stay in a name.
                    aField.setText(aField.getText().trim().toUpperCase());

                    if (aField.getText().length() > 0)
                    {
                        // Only the final character is dropped, which matches a single bad key just
                        // typed, e.g. "CT-" becomes "CT".
                        if (!StringUtils.isAlphanumeric(aField.getText()))
                        {
                            aField.setText(aField.getText().substring(0, aField.getText().length() -1));
                        }
                    }
                    // Caps the name at 16 characters, e.g. a 17-character name loses its last
                    // character.
                    if (aField.getText().length() > 16)
                        aField.setText(aField.getText().substring(0, 16));
                    
                    // Resizes the field to the width from getMaxColumnWidth(), then refreshes the
                    // panel so the list relayouts.
                    aField.setColumns(getMaxColumnWidth());
                    updateUI();
                    break;
                }

            }
        }

        public void keyTyped(KeyEvent theKeyEvent) {
        }

    }
    private class FocusHandler implements FocusListener {
        /**
         * Focusing a field selects it and shows its setting panel through changeItem; every other
         * field is unselected.
         */
        public void focusGained(FocusEvent theEvent) {
            for (int anIndex = 0; anIndex < itsItemList.size(); anIndex++) {
                if (theEvent.getSource() == itsItemList.get(anIndex)) {
                    changeItem(anIndex);
                } else
                    itsItemList.get(anIndex).setUnSelected();
            }
        }

        /**
         * Validates a name when its field loses focus; only a valid, unique name is normalised and
         * locked.
         */
        public void focusLost(FocusEvent theEvent) {
            for (ItemNameField aField : itsItemList) {
                if (theEvent.getSource() == aField) {
                    //do verificaiton
                    if (aField.getText().length() == 0) {
                        aField.setText("NEW");
                        JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent().getParent(), 
                        		ModalitySpecificPanel.MESSAGE_MODALITY_NAME_EMPTY ,"Error", JOptionPane.ERROR_MESSAGE);
                    } else if (aField.getText().equalsIgnoreCase("NEW")) {
                        JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent().getParent(), 
                        		ModalitySpecificPanel.MESSAGE_NEED_MODALITY_NAME, "Error", JOptionPane.ERROR_MESSAGE);
                    } else if (duplicateName(aField.getText())) {
                        aField.setText("NEW");
                        JOptionPane.showMessageDialog(DICOMOverlaysPanel.this.getParent().getParent(), 
                        		ModalitySpecificPanel.MESSAGE_DUPLICATE_MODALITY_NAME,"Error", JOptionPane.ERROR_MESSAGE);
                    } else {
                        // A valid name is stored trimmed and upper-case and made read-only until
                        // the next double click.
                        aField.setText(aField.getText().trim().toUpperCase());
                        aField.setEditable(false);
                    }
                    break;
                }

            }
        }
    }

    /**
     * Selects the field at theIndex and shows its setting panel; theIndex must be valid for both
     * lists and the shown panel must be child 1 of itsPanRight.
     */
    protected void changeItem(int theIndex) {
    	itsItemList.get(theIndex).setSelected();
        itsPanRight.remove(1);
        itsPanRight.add(itsSettingPanel.get(theIndex));
        itsPanRight.updateUI();

    }
    
    /**
     * True after any add, remove or restore since the flag was last cleared.
     */
    public boolean isUnsavedChangesFlag() {
        return itsUnsavedChangesFlag;
    }

    public void setUnsavedChangesFlag(boolean theUnsavedChangesFlag) {
        this.itsUnsavedChangesFlag = theUnsavedChangesFlag;
    }
    
	/**
	 * Sub-panel to programmatically configure the following Thumbnail Titlebar configurations at a modality level:
	 * 		- Thumbnail Study Demographics 
	 * 		- Thumbnail Series Demographics 
	 * 
	 */
	class ThumbnailTitleBarConfigPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private static final String THUMBNAIL_STUDY_DEMOGRAPHICS_TITLE = "Thumbnail Study Demographics";
		private static final String THUMBNAIL_SERIES_DEMOGRAPHICS_TITLE = "Thumbnail Series Demographics";
		private int itsThumbnailTitleBarIndex;
		private ThumbnailTitleBarConfigPane itsThumbnailTitleBarConfigPane;

		/**
		 * Thumbnail Titlebar config sub-panel.
		 * 
		 * @param theTitleBarIndex The ThumbnailTitleBarConfigType.toInteger() (bectween 4 and 5)
		 * @param theDicomOverlayPreference The overlay preference from which title bar settings of the modality are read
		 * @param theModality The modality name
		 * @param theTemplateSettings the map of Template PreferenceDTOs
		 */
		ThumbnailTitleBarConfigPanel(int theTitleBarIndex, DicomOverlayPreference theDicomOverlayPreference, String theModality, HashMap<String, PreferenceDto> theTemplateSettings) {
			LookAndFeelManager.setSynthLookAndFeel();
			Color aForegroundColor = null;
			// Picks label text colour by theme: black on the light UI, white otherwise.
			if (LookAndFeelManager.useLightUI()) { 
				aForegroundColor = Color.BLACK;
			} else {
				aForegroundColor = Color.WHITE;
			}
			
			itsThumbnailTitleBarIndex = theTitleBarIndex;
			// The pane receives this sub-panel and the outer panel, like QuadrantPane does for
			// quadrants.
			itsThumbnailTitleBarConfigPane  = new ThumbnailTitleBarConfigPane(this, DICOMOverlaysPanel.this, theModality, theTemplateSettings);
			setLayout(new BorderLayout(10, 0));

			BasicGridLayout aBasicGridLayout = new BasicGridLayout(1,1,0,0,0,0);
			aBasicGridLayout.setColWeight(1);
			JPanel aPanel = WidgetFactory.getInstance().getJPanel();
			aPanel.setLayout(aBasicGridLayout);
			
			// Title-bar code 4 reads overlays with quadrant 5 and code 5 reads quadrant 6.
			DicomOverlayItem[] aFullOverlays = getQuadrantOverlays(theTitleBarIndex + 1, theDicomOverlayPreference.getDicomOverlays());

			// If no settings are configured, use the default modality, except for MG which gets an empty item
			if (aFullOverlays.length == 0) {
				if (theModality.equals("MG") || theModality.equals("MG_TOMO")) {
					itsThumbnailTitleBarConfigPane.addItem("", theModality, theTemplateSettings);
				} else { 
					// Falls back to the "DEFAULT" overlay preference for the same title-bar
					// quadrant; the MG branch leaves aFullOverlays empty, so the loop below adds
					// nothing more.
					aFullOverlays = getQuadrantOverlays(theTitleBarIndex + 1, DicomOverlayPreference.getDefaultDicomOverlay(
							"DEFAULT").getDicomOverlays());
				}
			}
			
			for (DicomOverlayItem aDICOMOverlayItem : aFullOverlays) {
				if (aDICOMOverlayItem != null) {
					String aText = "";
					if (aDICOMOverlayItem.getGroup().startsWith("0x")) {
						aText = aDICOMOverlayItem.getGroup().substring(2) + QuadrantSearchField.DICOM_TAG_DELIMITER + aDICOMOverlayItem.getElement().substring(2) + QuadrantSearchField.DICOM_TAG_CODE_DELIMITER + aDICOMOverlayItem.getAttributeName();
					} else {
						if (!aDICOMOverlayItem.getKey().isEmpty()) {
							aText = QuadrantSearchField.DICOM_KEY + aDICOMOverlayItem.getKey();
						} else {
							aText = aDICOMOverlayItem.getAttributeName();
						}
					}
					itsThumbnailTitleBarConfigPane.addItem(aText, theModality, theTemplateSettings);
				}
			}
			// Code 4 gets the study title and any other code the series title.
			JLabel aThumbnailTitleBarLabel = new JLabel(theTitleBarIndex == ThumbnailTitleBarConfigType.THUMBNAIL_STUDY_TITLE_BAR.toInteger() ? THUMBNAIL_STUDY_DEMOGRAPHICS_TITLE : THUMBNAIL_SERIES_DEMOGRAPHICS_TITLE);
			aThumbnailTitleBarLabel.setForeground(aForegroundColor);
			aPanel.add(aThumbnailTitleBarLabel);	
			aPanel.add(itsThumbnailTitleBarConfigPane);		
			add(aPanel, BorderLayout.CENTER);
			// Side insets of 11 pixels indent the title-bar block horizontally.
			setBorder(BorderFactory.createEmptyBorder(0, 11, 0, 11));
		}
		
		/**
		 * Keeps the method names of DicomQuadrantPanel, so both panel types can be read the same
		 * way.
		 */
		ThumbnailTitleBarConfigPane  getQuadrantScrollPane() {
			return itsThumbnailTitleBarConfigPane;
		}

		/**
		 * Returns the title-bar code (4 or 5), not a quadrant index.
		 */
		int getQuadrantIndex() {
			return itsThumbnailTitleBarIndex;
		}	
	}
	
	/**
	 * Minimum overlays of the MG workflow.
	 */
	public static Set<String> MG_MINIMUM_DICOM_OVERLAYS = new HashSet<String>(17); 
	/** 
	 * Add the overlays used by the MG workflow here. 
	 */
	static {
		// Fills the MG minimum overlay names once, when the class loads.
		MG_MINIMUM_DICOM_OVERLAYS.add("Institution");
		MG_MINIMUM_DICOM_OVERLAYS.add("InstitutionAddress");
		MG_MINIMUM_DICOM_OVERLAYS.add("StationName");
		MG_MINIMUM_DICOM_OVERLAYS.add("OperatorName");
		MG_MINIMUM_DICOM_OVERLAYS.add("PatientName");
		MG_MINIMUM_DICOM_OVERLAYS.add("IPID");
		MG_MINIMUM_DICOM_OVERLAYS.add("PatientMRN");
		MG_MINIMUM_DICOM_OVERLAYS.add("AccessionNumber");
		MG_MINIMUM_DICOM_OVERLAYS.add("PatientAge");
		MG_MINIMUM_DICOM_OVERLAYS.add("PatientSex");
		MG_MINIMUM_DICOM_OVERLAYS.add("StudyDate");
		MG_MINIMUM_DICOM_OVERLAYS.add("StudyTime");
		MG_MINIMUM_DICOM_OVERLAYS.add("CADMarkings");
		MG_MINIMUM_DICOM_OVERLAYS.add("KVP");
		MG_MINIMUM_DICOM_OVERLAYS.add("Exposure");
		MG_MINIMUM_DICOM_OVERLAYS.add("ExposureTime");
		MG_MINIMUM_DICOM_OVERLAYS.add("CompressionForce");
		MG_MINIMUM_DICOM_OVERLAYS.add("CassetteOrientation");
		MG_MINIMUM_DICOM_OVERLAYS.add("CassetteSize");
	}
	
	static {
		// The four built-in modalities; with "DEFAULT" they are the names the handlers refuse to
		// rename or remove.
		SYSTEM_PREDEFINED_MODALITY_SET.add("CT");
		SYSTEM_PREDEFINED_MODALITY_SET.add("PT");
		SYSTEM_PREDEFINED_MODALITY_SET.add("MG");
		SYSTEM_PREDEFINED_MODALITY_SET.add("MR");
	}
	
	static {
    	// Sets the look and feel when the class loads, before any of its panels are built.
    	LookAndFeelManager.setSynthLookAndFeel();
	}
}
