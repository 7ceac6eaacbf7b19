/*
 * Builds a Swing panel where an operator chooses, for each facility, which specialties a named
 * user may work on or is available for, and reads that choice back as FacilitySpecialty lists. The
 * constructor stores the possible and current selections. initGui then builds a
 * customize/do-not-customize switch, a facility combo box and one SpecialtyPanel per facility that
 * has specialties. updateSpecialtyPanel swaps the panel for the combo's selected facility into
 * view, and display() can show the whole panel in a SynthDialog. Each SpecialtyPanel starts from
 * the current entries and keeps its own radio and table state, which getFacilitySpecialties later
 * turns into in/out flags per specialty code.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Facility;
import com.zennerel.pacs.services.Specialty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Callers either embed the panel or call display(). Afterwards getFacilitySpecialties reads the
 * radio and table state of every SpecialtyPanel, not only the one currently visible.
 */
public class UserProfileFacilitySpecialtyPanel extends JPanel {

    private static final long serialVersionUID = 1;

    /**
     * Used only to report current entries of one facility whose in flags disagree.
     */
    private static final Logger logger = Logger.getLogger(UserProfileFacilitySpecialtyPanel.class);

    private final JFrame parent;
    private final String name; // the user's name, used in labels shown to the end user
    private final Map<Facility, List<Specialty>> possible; // possible Facilities/Specialties to choose
    // from, passed into the constructor.
    private final List<FacilitySpecialty> current; // list of existing Facilities and Speciatlies passed
    // into the constructor.
    private final boolean availability; // true for "Availability" dialog, false for "Restrict User"
    // dialog
    
    private JPanel mainPanel;
    /**
     * Only facilities whose possible list is non-null and non-empty get an entry, so this can hold
     * fewer keys than possible. Both result methods iterate this map, so facilities without an
     * entry never appear in their output.
     */
    private Map<Facility, SpecialtyPanel> specialtyPanels; // one panel per Facility
    
    private JButton saveButton;
    private JButton cancelButton;
    private boolean save;           // true if the Save button was pressed

    /**
     * Holds at most one SpecialtyPanel or a message label, plus a bottom filler label. Its
     * contents are replaced on every combo change and when the top radio buttons switch.
     */
    private JPanel specialtiesPanel;
    private JComboBox<Facility> facilitiesCmb;
    private JRadioButton doNotCustomize;
    private JRadioButton customize;
    private JLabel facilityLabel;
    
    /**
     * Created by display(); the Save and Cancel handlers hide it.
     */
    private SynthDialog synthDialog;

    /**
     * Value pairing a facility with a specialty code and an in flag. It is both the input form
     * (current) and the output form of this panel. No method here changes its fields after
     * construction, and the outer class reads them directly.
     */
    public static class FacilitySpecialty {
        private Facility facility;
        private String specialtyCode;
        private boolean in; // whether actually allowed

        public FacilitySpecialty(Facility facility, String specialtyCode, boolean in) {
            this.facility = facility;
            this.specialtyCode = specialtyCode;
            this.in = in;
        }
        
        public Facility getFacility() {
        	return facility;
        }
        
        public String getSpecialtyCode() {
        	return specialtyCode;
        }
        
        public boolean getIn() {
        	return in;
        }
    }

    /**
     * Delegates with includeSaveButton true, so the Save and Cancel buttons are built and
     * display() can be closed through them.
     */
    public UserProfileFacilitySpecialtyPanel(JFrame parent, String name,
                                             boolean isAvailability, Map<Facility, List<Specialty>> possible,
                                             List<FacilitySpecialty> current) {

        this(parent, name, isAvailability, possible, current, true);
    }

    

    /**
     * Stores every input before calling initGui, because initGui and the SpecialtyPanel
     * constructors read possible, name, availability and current while building widgets. With
     * includeSaveButton false, saveButton and cancelButton stay null and no button row is added.
     */
    public UserProfileFacilitySpecialtyPanel(JFrame parent, String name,
                                             boolean isAvailability, Map<Facility, List<Specialty>> possible,
                                             List<FacilitySpecialty> current, boolean includeSaveButton) {
        this.parent = parent;
        this.name = name;
        this.possible = possible;
        this.current = current;
        this.availability = isAvailability;
        this.save = false;

        initGui( includeSaveButton );
    }

    /**
     * Wraps the panel in a new SynthDialog titled by getTitle, sizes it, shows it, then returns
     * save. Only saveButtonPressed sets save to true. The value reflects the user's choice only if
     * setVisible(true) does not return until the dialog is hidden.
     */
    public boolean display() {
        // Reset so that a second display() call cannot return a Save from an earlier showing.
        save = false;

        synthDialog = new SynthDialog(parent, getTitle(this.name, this.availability));
        synthDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        synthDialog.add(this);
        synthDialog.pack();
        synthDialog.setLocationRelativeTo(parent);
        
        // getRootPane works here because the panel was just added to the dialog; pressing Enter
        // then triggers Save.
        this.getRootPane().setDefaultButton(saveButton);
        // This fixed size, applied after pack, overrides the packed size. The 550 matches the
        // height the customize listener restores when no earlier height was saved.
        synthDialog.setSize(new Dimension(450, 550));
        synthDialog.setVisible(true);

        return save;
    }

    /**
     * Used when "Do not customize" is selected. Every possible specialty of each facility that has
     * a SpecialtyPanel is returned with in set to true, ignoring radio and table state. For
     * example, a facility with specialties A and B yields [A true, B true].
     */
    private Map<Facility, List<FacilitySpecialty>> getAllFacilitySpecialties () {
        Map<Facility, List<FacilitySpecialty>> map = new HashMap<Facility, List<FacilitySpecialty>>();

        for (Map.Entry<Facility, SpecialtyPanel> specialtyPanelEntry : specialtyPanels
                .entrySet()) {
            Facility facility = specialtyPanelEntry.getKey();
            List<FacilitySpecialty> list = new ArrayList<FacilitySpecialty>();
            List<Specialty> aSpecialtyList = possible.get(facility);

            if (aSpecialtyList != null && aSpecialtyList.size() > 0) {

                for ( Specialty specialty : aSpecialtyList ) {
                    list.add (new FacilitySpecialty(facility, specialty.getSpecialtyCode(), true));
                }
            }

            map.put(facility, list);
        }

        return map;
    }

    /**
     * Maps each facility with a SpecialtyPanel to one FacilitySpecialty per chosen code. Under
     * "can" the picked specialties are in; under "everything but" they are out. When nothing is
     * picked, the whole possible list is emitted. Example with possible {A,B,C}: "everything but"
     * with B picked gives [B false]; with nothing picked it gives [A true, B true, C true]; "can"
     * with nothing picked gives all three false.
     */
    public Map<Facility, List<FacilitySpecialty>> getFacilitySpecialties() {
        Map<Facility, List<FacilitySpecialty>> map = new HashMap<Facility, List<FacilitySpecialty>>();

        if ( this.doNotCustomize.isSelected()) {
            return getAllFacilitySpecialties();
        }

        for (Map.Entry<Facility, SpecialtyPanel> specialtyPanelEntry : specialtyPanels
                .entrySet()) {
            Facility facility = specialtyPanelEntry.getKey();
            SpecialtyPanel specialtyPanel = specialtyPanelEntry.getValue();
            List<FacilitySpecialty> list = new ArrayList<FacilitySpecialty>();
            List<Specialty> selectedItems = specialtyPanel.specialtiesTable.getSelectedItems();

            if ((selectedItems == null) || (selectedItems.size() <= 0)) {
                // no specific specialties selected.
                // use all possible specialties.
                //
                selectedItems = possible.get(facility);

                // canRadio and cantRadio share a ButtonGroup, so canRadio is unselected in this
                // branch and every flag comes out true.
                if ( specialtyPanel.cantRadio.isSelected()) {
                    // user has selected all-but option and selected no specialties
                    // therefore all specialties are in
                
                    for ( Specialty specialty : selectedItems ) {
                        list.add(new FacilitySpecialty( facility, specialty.getSpecialtyCode(), !specialtyPanel.canRadio.isSelected()));
                    }

                } else {
                    // no all-but option and no selected items
                    // therefore all possible specialties are out
                    for ( Specialty specialty : selectedItems ) {
                        // Reached only when cantRadio is unselected, so every flag here is false.
                        list.add (new FacilitySpecialty(facility, specialty.getSpecialtyCode(), specialtyPanel.cantRadio.isSelected()));
                    }
                }


            }  else {

                for ( Specialty specialty : selectedItems ) {
                    // Picked items take the can flag: true under "can", false under "everything
                    // but".
                    list.add (new FacilitySpecialty(facility, specialty.getSpecialtyCode(), specialtyPanel.canRadio.isSelected()));
                }
            }

            map.put(facility, list);
        }

        return map;
    }

    private static String getTitle( String name, boolean availability ) {
        String title = null;
        if ( availability ) {
            title = "Availability for " + name;
        }
        else {
            title = "Credential Restrictions for " + name;
        }
        return title;
    }

    /**
     * Builds the component tree once, from the constructor. The top switch and combo go in
     * PAGE_START, the scrollable specialtiesPanel in CENTER and the optional button row in
     * PAGE_END. mainPanel is added to this panel, whose single-cell GridLayout makes it fill the
     * whole area.
     */
    private
    JPanel initGui (boolean includeSaveButton) {
        mainPanel = new JPanel(new BorderLayout());

        List<Facility> facilities = new ArrayList<Facility>(possible.keySet());
        // Sorting by name makes the combo list facilities in String.compareTo order of their
        // names.
        Collections.sort(facilities, FacilityComparators.NAME);

        // add radio button here to customize or Not
        JPanel topPanel = new JPanel( new BorderLayout() );
        topPanel.setBorder( BorderFactory.createEmptyBorder(5,5,5,5));

        // Shared by both top radio buttons. Choosing "Do not customize" hides the combo and its
        // label, empties specialtiesPanel and shrinks the window to 150 pixels high, remembering
        // the old height. Choosing "Customize" rebuilds the facility panel and restores that
        // height, or 550 if none was saved.
        ActionListener actionListener = new ActionListener () {
            // A field of the single listener instance, so it persists between clicks on either
            // button.
            private int previousHeight = 0;
            
            public void actionPerformed (ActionEvent e) {
                facilitiesCmb.setVisible(!doNotCustomize.isSelected());
                facilityLabel.setVisible(!doNotCustomize.isSelected());

                if (doNotCustomize.isSelected()) {
                    // Radio buttons fire on every click, even when already selected. This check
                    // keeps a second "Do not customize" click from overwriting previousHeight with
                    // the shrunken 150.
                    if (specialtiesPanel.getComponentCount() > 0) {
                        specialtiesPanel.removeAll();
                        // Returns null when the panel is not inside a window, for example when
                        // embedded before being shown; resizing is then skipped.
                        Window w = SwingUtilities.getWindowAncestor(UserProfileFacilitySpecialtyPanel.this);
                        if (w != null) {
                        	previousHeight = w.getHeight();
                        	w.setSize(w.getWidth(), 150);
                        }
                    }
                } else {
                    updateSpecialtyPanel();
                    Window w = SwingUtilities.getWindowAncestor(UserProfileFacilitySpecialtyPanel.this);
                    if (w != null) {
                    	w.setSize(w.getWidth(), previousHeight == 0 ? 550 : previousHeight);
                    }
                }

                UserProfileFacilitySpecialtyPanel.this.repaint();
            }
        };

        JPanel jPanel = new JPanel(new GridLayout(2,1));
        jPanel.setPreferredSize( new Dimension(60,60 ));

        this.doNotCustomize = new JRadioButton("Do not customize " + name + "'s "
                + (availability ? "availability" : "credential restrictions"));

        jPanel.add( this.doNotCustomize );

        this.customize = new JRadioButton ("Customize " + name + "'s "
                + (availability ? "availability" : "credential restrictions"));

        // "Customize" starts selected, which matches the combo and label being visible at start.
        this.customize.setSelected( true );

        doNotCustomize.addActionListener(actionListener);
        customize.addActionListener(actionListener);

        jPanel.add( this.customize );

        // Makes the two top choices mutually exclusive, which the listener above relies on.
        ButtonGroup bg = new ButtonGroup();
        bg.add(this.customize);
        bg.add(this.doNotCustomize);

        topPanel.add( jPanel, BorderLayout.NORTH );

        topPanel.setPreferredSize( new Dimension(200,100 ));
        
        this.facilityLabel = new JLabel ("Facility ");
        topPanel.add( this.facilityLabel, BorderLayout.LINE_START);

        // With a non-empty vector, the default model selects the first facility, which
        // updateSpecialtyPanel shows at the end of initGui. With no facilities, the selection is
        // null.
        facilitiesCmb = new JComboBox<Facility>(new Vector<Facility>(facilities));
        // Shows the facility name in the combo. super is called first so the selection colors and
        // border are kept.
        facilitiesCmb.setRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value != null) {
                    Facility facility = (Facility) value;

                    setText(facility.getName());
                }

                return this;
            }
        });

        topPanel.add( facilitiesCmb, BorderLayout.CENTER);

        // Each combo change swaps in the chosen facility's SpecialtyPanel. Picks made in other
        // panels stay in their own objects, so switching facilities loses nothing.
        facilitiesCmb.addActionListener( new ActionListener() {
            /** {@inheritDoc} */
            public void actionPerformed(ActionEvent e) {
                updateSpecialtyPanel();
            }
        });

        mainPanel.add( topPanel, BorderLayout.PAGE_START );

        // now set other settings
        specialtiesPanel = new JPanel (new GridBagLayout());

        // Display specialties per facility panel
        GridBagConstraints c = new GridBagConstraints();
        int horizInset = 5;

        // One column, stretched horizontally and anchored top-left. weighty 0 keeps content rows
        // at their natural height so the filler added last takes the spare space.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.insets = new Insets( horizInset, horizInset, horizInset, horizInset );
        c.anchor = GridBagConstraints.FIRST_LINE_START;

        specialtyPanels = new HashMap<Facility, SpecialtyPanel> (possible.size());
        
        
        specialtiesPanel.setOpaque(true);
        
        // No facility keys at all means the combo is empty too.
        if (facilities.isEmpty()) {
        	// Before checking for specialties in each facility, ensure that
        	//  the provider does in fact belong to at least one facility.
        	specialtiesPanel.add(new JLabel("The user has no credentials for any facility."));
        	c.gridy++;
        } else {
        	Collections.sort(facilities, FacilityComparators.NAME);
	
	        for (Facility facility : facilities) {
	        	
	            List<Specialty> specialties = possible.get(facility);
	
	            // Facilities mapped to null or an empty list get no SpecialtyPanel;
	            // updateSpecialtyPanel shows a message for them instead.
	            if (specialties != null && !specialties.isEmpty()) {
	                SpecialtyPanel specialtyPanel = new SpecialtyPanel(facility);
	                specialtyPanel.setOpaque(true);
	                specialtyPanels.put( facility, specialtyPanel );
	            }
	        }
			
			if (specialtyPanels.isEmpty()) {
				specialtiesPanel.add( new JLabel("The user currently has no specialties available at any facility."));
				c.gridy++;
			}
        }
        c.weighty = 1.0;
        specialtiesPanel.add( new JLabel(" "), c); 

        JScrollPane editScrollPane = new JScrollPane( specialtiesPanel);

        editScrollPane.setAlignmentX( Component.LEFT_ALIGNMENT );
        editScrollPane.setBorder( BorderFactory.createEtchedBorder() );
        mainPanel.add( editScrollPane, BorderLayout.CENTER);

        // When includeSaveButton is false this whole block is skipped, leaving both button fields
        // null.
        if (includeSaveButton) {
	        // add save button, cancel button, panel to sign off 
	        saveButton = WidgetFactory.getInstance().getJButton("Save");
	        cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
	        
	        saveButton.addActionListener( new ActionListener() {
	            /** {@inheritDoc} */
	            public void actionPerformed(ActionEvent e) {
	                saveButtonPressed();
	            }
	        });
	        
	        cancelButton.addActionListener( new ActionListener() {
	            /** {@inheritDoc} */
	            public void actionPerformed(ActionEvent e) {
	                cancelButtonPressed();
	            }
	        });
	        JPanel buttonPanel = new JPanel(new FlowLayout());
	        
	        buttonPanel.add(saveButton);
	        buttonPanel.add(cancelButton);
	        
	        buttonPanel.setBorder(BorderFactory.createEmptyBorder( 5,5,5,5 ));
	        JPanel buttonContainerPanel = new JPanel( new BorderLayout() );
	        
	        buttonContainerPanel.add( buttonPanel, BorderLayout.LINE_END);
	        mainPanel.add( buttonContainerPanel, BorderLayout.PAGE_END);
        }
        
        setLayout(new GridLayout());
        add(mainPanel);
        
        // Sets the contents the user first sees from the combo's initial selection.
        // updateSpecialtyPanel begins with removeAll, so it decides what specialtiesPanel holds at
        // this point.
        updateSpecialtyPanel();

        return mainPanel;
    }

    /**
     * Marks the result as saved before hiding the dialog, so display() returns true. The dialog is
     * hidden rather than disposed.
     */
    private void saveButtonPressed() {
        save = true;
        synthDialog.setVisible(false);
    }

    /**
     * Hides the dialog without touching save, so display() returns false.
     */
    private void cancelButtonPressed() {
        synthDialog.setVisible(false);
    }

    /**
     * A single "Specialty" column; SpecialtiesTableColumnEvent.getValue supplies its cell text.
     */
    private static final PickTable.ColumnDef[] specialtyColumns = new PickTable.ColumnDef [] {
            new PickTable.ColumnDef("Specialty", 150, 500, 1500, true)
    };

    private static final PickTable.ColumnDef[] specialtyColumnDefs=specialtyColumns;
    
    /**
     * Builds a PickTable from the given columns, listener, multi-selection flag and
     * header-renderer flag. It gets a 300x250 preferred size and is added to panel with the
     * caller's constraints, so the caller controls its grid cell.
     */
    private <T> PickTable<T> createPickTable( JPanel panel, GridBagConstraints c,
                                              PickTable.ColumnDef[] 	columnDefs,
                                              PickTable.ColumnEvent<T> columnEvent,
                                              boolean multi,
                                              boolean setUpHeaderRenderer ) {
    	
        PickTable<T> pickTable = new PickTable<T> ( columnDefs, columnEvent, multi, setUpHeaderRenderer);
        pickTable.setPreferredSize( new Dimension(300,250));

        panel.add(pickTable, c);
        return pickTable;
    }

    /**
     * Listener for one facility's PickTable. It supplies the display name for the single column
     * and keeps the header checkbox in step with the picks.
     */
    private class SpecialtiesTableColumnEvent extends PickTable.ColumnEvent<Specialty> {
    	private SpecialtyPanel containter;
    	
    	SpecialtiesTableColumnEvent(SpecialtyPanel container) {
    		this.containter = container;
    	}
    	
        @Override
		public Object getValue( PickTable<Specialty> source, Specialty item, int col ) {
            // col is ignored because the table has only one column.
            return item.getDisplayName();
        }

        @Override
		public void itemSelected( PickTable<Specialty> source, Specialty item, boolean selected ) {
            super.itemSelected( source, item, selected );
            // The header box shows checked only when every possible specialty of this facility is
            // picked: 3 of 3 checks it, 2 of 3 clears it.
            if (source.getHeaderRenderer() != null) {
            	source.getHeaderRenderer().setSelected(source.getSelectedItems().size() == possible.get(containter.facility).size());
            }

        }
    }

    /**
     * One instance per facility that has specialties. Its radio pair chooses whether the picked
     * specialties are the allowed ones (canRadio) or the excluded ones (cantRadio), and its
     * PickTable holds the picks. Its initial state comes from the current entries for its
     * facility.
     */
    private class SpecialtyPanel extends JPanel {

        private static final long serialVersionUID = 1;
        private final JRadioButton canRadio;
        private final JRadioButton cantRadio;
        private PickTable<Specialty> specialtiesTable; // custom table control
        private Facility facility;

        public SpecialtyPanel(Facility facility) {

            this.setLayout(new GridBagLayout());
            Border titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(168, 191, 175)), "At " + facility.getName(), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12));
            this.setBorder(titleBorder);

            this.facility = facility;

            GridBagConstraints c = new GridBagConstraints();
            int horizInset = 5;

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.insets = new Insets( horizInset, horizInset, horizInset, horizInset );
            c.anchor = GridBagConstraints.LINE_START;

            // display the user's name on the specialty panel
            String prefix = name + " ";
            // For a user name N, canRadio reads "N is available to work on:" in availability mode
            // and "N can work on:" otherwise. cantRadio appends " everything but:" instead of the
            // colon.
            prefix += availability ? "is available to " : "can ";
            prefix += "work on";

            // Radio changes only refresh the header checkbox. getFacilitySpecialties later reads
            // canRadio and cantRadio to decide what the picks mean.
            ActionListener radioListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    updateEverythingCheck();
                }
            };

            this.canRadio = new JRadioButton(prefix + ":");
            this.canRadio.addActionListener(radioListener);

            this.cantRadio = new JRadioButton(prefix + " everything but:");
            this.cantRadio.setBorder(new LineBorder(Color.red));
            this.cantRadio.addActionListener(radioListener);

            ButtonGroup buttonGroup = new ButtonGroup();

            buttonGroup.add(this.canRadio);
            buttonGroup.add(this.cantRadio);

            add(this.canRadio, c);
            c.gridy++;
            add(this.cantRadio, c);
            c.gridy++;

            specialtiesTable = createPickTable(this, c, specialtyColumnDefs, new SpecialtiesTableColumnEvent(this), true, true);

            // The table gets a copy of the possible list, while items keeps the original list for
            // matching codes below.
            ArrayList<Specialty> arrayList = new ArrayList<Specialty>();
            arrayList.addAll(possible.get(facility));
            List<Specialty> items = possible.get(facility);
            specialtiesTable.setItems(arrayList);
            add(specialtiesTable, c);

            // Stays null until the first current entry for this facility is seen. That entry's in
            // flag chooses the radio button for the whole facility.
            Boolean in = null;

            for (FacilitySpecialty facilitySpecialty : current) {

                if ( facility.equals(facilitySpecialty.facility) ) {

                    if ( in == null ) {
                        in = facilitySpecialty.in;

                        if ( in ) {
                            this.canRadio.setSelected(true);
                        }
                        else {
                            this.cantRadio.setSelected(true);
                        }
                    }
                    else {

                        // Later entries with a different in flag are only logged. The radio keeps
                        // the first entry's value, while those entries' codes are still picked.
                        if ( in != facilitySpecialty.in ) {
                            logger.error("SpecialtyPanel constructor found that specialty "
                                    + facilitySpecialty.specialtyCode + " for facility "
                                    + facility + " was marked as "
                                    + facilitySpecialty.in
                                    + " when the other specialties for the facility were"
                                    + " marked as " + in.toString() + "." );
                        }
                    }

                    // Picks every specialty whose code equals the entry's code; an entry whose
                    // code matches none is skipped.
                    for ( Specialty specialty : items ) {

                        if ( specialty.getSpecialtyCode().equals(facilitySpecialty.specialtyCode) ) {
                            specialtiesTable.selectItem(specialty);
                        }
                    }

                }
            }

            // Set default radio button selection and specialties
            if ( in == null ) {
                this.canRadio.setSelected(true);

                for ( Specialty specialty : items ) {
                    specialtiesTable.selectItem(specialty);
                }
            }
            // Brings the header checkbox in line with the picks made above.
            updateEverythingCheck();

        }

        /**
         * Checks the header box when the pick count equals the possible count (4 picked of 4, for
         * example). Does nothing when the table has no header renderer.
         */
        private void updateEverythingCheck() {
            List<Specialty> list = possible.get(facility);
            List<Specialty> selectedItems = specialtiesTable.getSelectedItems();
            PickTable<Specialty>.CheckBoxRenderer headerRenderer = specialtiesTable.getHeaderRenderer();
            if (headerRenderer != null) {
            	headerRenderer.setSelected(list.size() == selectedItems.size());
            }
        }

    }



    /**
     * Clears specialtiesPanel and shows the SpecialtyPanel for the combo's selected facility, or a
     * message when that facility has none. With no selection at all, it disables the combo and
     * says no facilities are available. Called at the end of initGui, on every combo change, and
     * when "Customize" is chosen.
     */
    private void updateSpecialtyPanel() {
        specialtiesPanel.removeAll();

        GridBagConstraints c = new GridBagConstraints();
        int horizInset = 5;

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.insets = new Insets( horizInset, horizInset, horizInset, horizInset );
        c.anchor = GridBagConstraints.FIRST_LINE_START;

        String labelText = null;

        Object selectedItem = facilitiesCmb.getSelectedItem();

        if (selectedItem != null) {	
        	SpecialtyPanel specialtyPanel = specialtyPanels.get(selectedItem);
        	
        	if (specialtyPanel == null) {
        		// A facility has no panel when its possible list was null or empty; the message
        		// text depends on availability mode.
        		labelText = availability ? "No specialties are allowed" : "User has no credentials for any facility.";
        		JLabel label = new JLabel(labelText);
        		label.setHorizontalAlignment( SwingConstants.CENTER );
                specialtiesPanel.add(label, c);
        	} else {
        		specialtiesPanel.add(specialtyPanel, c);
        	}
        } else {
        	// Happens only when the combo has no items, so there is nothing to choose.
        	facilitiesCmb.setEnabled(false);
        	
        	labelText = "No facilities are available";
        	JLabel label = new JLabel(labelText);
        	label.setHorizontalAlignment( SwingConstants.CENTER );
        	specialtiesPanel.add( label, c); 
        }

        specialtiesPanel.revalidate();
        specialtiesPanel.repaint();

        // The filler goes in the row after the content. It has weighty 1 while the content row has
        // 0, so the content stays at the top.
        c.gridy++;
        c.weighty = 1;
        specialtiesPanel.add( new JLabel(" "), c); // filler taking up the remaining vertical space
    }

    static class FacilityComparators {
        /**
         * Orders by String.compareTo on the names, so uppercase letters sort before lowercase
         * ones. A facility whose getName returns null makes sorting throw NullPointerException.
         */
        public static final Comparator<Facility> NAME = (o1, o2) -> o1.getName().compareTo(o2.getName());
    }

}
