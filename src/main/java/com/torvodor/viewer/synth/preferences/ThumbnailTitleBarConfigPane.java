/*
 * Builds a horizontally scrolling strip of thumbnail title bar search fields divided by vertical
 * separators, followed by a button subpanel whose + adds a field and whose - removes the last one.
 * The constructor builds the empty strip and enables the buttons according to the read-only state
 * of the modality's overlay preference. Callers then fill the strip through addItem, which
 * ButtonHandler also calls for +. The field and separator lists are kept in step with the children
 * of itsPanel, ResizeHandler sizes the pane's height from the field count, and every button press
 * flags unsaved changes on the owning overlays panel.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * This pane of the DICOMOverlaysPanel holds the thumbnail title bar search
 * fields, which the user can add and remove with the + and - buttons.
 *
 */
class ThumbnailTitleBarConfigPane extends JScrollPane
{

    /**
     * Constructor that accepts the initial default settings of the user fields.
     *
     * @param theDicomQuadrantPanel a reference to the ThumbnailTitleBarConfigPanel that this pane is
     *      part of.
     * @param theDicomOverlaysPanel a reference to the DICOMOverlaysPanel that this pane is
     *      part of.
     * @param theModality this parameter is decide what is the modality preferences are fetched from
     */
    ThumbnailTitleBarConfigPane(DICOMOverlaysPanel.ThumbnailTitleBarConfigPanel theDicomQuadrantPanel, DICOMOverlaysPanel theDicomOverlaysPanel, String theModality,HashMap<String,PreferenceDto> theTemplateSettings) {
    	// Stored first because isPreferenceReadOnly, called at the end of this constructor,
    	// answers from this map when it is not null and from PreferenceManager otherwise.
    	mTemplateSettings = theTemplateSettings;
        LookAndFeelManager.setSynthLookAndFeel();

        Color aColor = null;
        // Foreground for the buttons: dark grey on the light UI, light grey otherwise.
        if (LookAndFeelManager.useLightUI()) {
            aColor = new Color(65, 65, 65);
        } else {
            aColor = new Color(231, 231, 231);
        }
        Color aBackgroundColor = new Color(36, 36, 36);

        GridBagLayout aGridBagLayout = new GridBagLayout();
        itsSearchFieldList = new ArrayList<QuadrantSearchField>(3);
        itsSeparatorList = new ArrayList<JSeparator>(3);

        itsDicomQuadrantPanel = theDicomQuadrantPanel;
        itsDicomOverlaysPanel = theDicomOverlaysPanel;
        GridBagConstraints aGridBagConstraints = new GridBagConstraints();
        aGridBagConstraints.anchor = GridBagConstraints.WEST;
        aGridBagConstraints.gridx = 1;
        aGridBagConstraints.weightx = 1.0;
        ResizeHandler aResizeHandler = new ResizeHandler();

        itsMainPanel = WidgetFactory.getInstance().getJPanel(); // scroll
        // Listening on the viewport panel means every size change recomputes this pane's preferred
        // height.
        itsMainPanel.addComponentListener(aResizeHandler);
        itsMainPanel.setLayout(aGridBagLayout);
        itsMainPanel.setBackground(aBackgroundColor);

        // Vertical scrolling is switched off because ResizeHandler sets the height from the number
        // of fields instead.
        setViewportView(itsMainPanel);
        setBackground(aBackgroundColor);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);

        itsPanel = WidgetFactory.getInstance().getJPanel();
        itsPanel.setBackground(aColor);

        Rectangle aRectangle = new Rectangle(5, 5, 20, 21);
        // Key whose read-only flag gates both buttons: modality MR gives dicomOverLay.MR, DEFAULT
        // gives dicomOverLay, and a null or empty modality leaves the key empty.
        String prefValue = ""; 
        if(!StringUtils.isNullOrEmpty(theModality)){
        if(!(theModality.equals("DEFAULT"))){
        	prefValue = "dicomOverLay." + theModality;
        }else{
        	prefValue = "dicomOverLay";
        	}
        }
        itsBtnAdd = WidgetFactory.getInstance().getJButton(" + ");
        itsBtnAdd.setBounds(aRectangle);
        itsBtnAdd.setForeground(aColor);
        itsBtnAdd.setBorder(BorderFactory.createLineBorder(Color.black));
        itsBtnAdd.setPreferredSize(new Dimension(20, 19));
        ButtonHandler aBtnClickHandler = new ButtonHandler();
        itsBtnAdd.addActionListener(aBtnClickHandler);

        // Disabled blank button that takes the - slot while only one field exists, so the last
        // remaining field cannot be removed.
        itsBtnHidden = WidgetFactory.getInstance().getJButton("     ");
        itsBtnHidden.setBounds(aRectangle);
        itsBtnHidden.setForeground(aColor);
        itsBtnHidden.setBorder(BorderFactory.createEmptyBorder());
        itsBtnHidden.setPreferredSize(new Dimension(20, 10));
        itsBtnHidden.setBackground(aColor);
        itsBtnHidden.setEnabled(false);

        itsBtnRemove = WidgetFactory.getInstance().getJButton(" - ");
        itsBtnRemove.setBounds(aRectangle);
        itsBtnRemove.setForeground(aColor);
        itsBtnRemove.setBorder(BorderFactory.createLineBorder(Color.black));
        itsBtnRemove.setPreferredSize(new Dimension(20, 15));
        itsBtnRemove.addActionListener(aBtnClickHandler);

        // Holds the buttons, but none are placed in it until the first addItem call runs
        // addOrRemoveButtons.
        itsSubPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        itsSubPanel.setBackground(aColor);
        itsSubPanel.add(new JLabel(" "), BorderLayout.CENTER);
        // The subpanel is itsPanel's first child, and addItem inserts fields and separators ahead
        // of it so the buttons stay at the end.
        itsPanel.add(itsSubPanel);
        itsMainPanel.add(itsPanel, aGridBagConstraints);
        // Replaces the aColor background set above, so the strip is dark grey in both UI modes.
        itsPanel.setBackground(new Color(56, 56, 56));
        // One listener instance is shared by every search field that addItem creates.
        itsDocumentHandler = new QuadrantPane.DocumentHandler(itsDicomOverlaysPanel);
        // Both buttons are disabled when the preference for prefValue is final in the template or
        // read-only in PreferenceManager.
        itsBtnAdd.setEnabled(!isPreferenceReadOnly(prefValue));
		itsBtnRemove.setEnabled(!isPreferenceReadOnly(prefValue));
    }

    /**
     * Adds a search field populated with theText to this pane. A separator is
     * placed before the new field when other fields are already present.
     */
    void addItem(String theText, String theModality, HashMap<String,PreferenceDto> theTemplateSettings) {
        LookAndFeelManager.setSynthLookAndFeel();
      ThumbnailTitleBarConfigSearchField aSearchField = new ThumbnailTitleBarConfigSearchField(theText, itsDocumentHandler,theModality,theTemplateSettings);
        aSearchField.setPreferredSize(new Dimension(200, 19));

        // Separators only go between fields, so the first field gets none.
        if (itsSearchFieldList.size() > 0) {
            JSeparator aSeparator = new JSeparator(SwingConstants.VERTICAL);
            aSeparator.setPreferredSize(new Dimension(1, 15));
            itsPanel.add(aSeparator, itsSearchFieldList.size() + itsSeparatorList.size());
            itsSeparatorList.add(aSeparator);
        }
        // The insert index counts fields plus separators, which keeps the button subpanel last;
        // e.g. for the second field the separator goes in at 1 + 0 = 1 and the field at 1 + 1 = 2,
        // giving field, separator, field, buttons.
        itsPanel.add(aSearchField, itsSearchFieldList.size() + (itsSeparatorList.isEmpty() ? 0
                : itsSeparatorList.size()));
        itsSearchFieldList.add(aSearchField);
        // Called after the list grows so the button set matches the new count.
        addOrRemoveButtons(itsSearchFieldList.size());
        itsPanel.updateUI();
        itsMainPanel.updateUI();
        itsDicomQuadrantPanel.updateUI();
        revalidate();
    }

    /**
     * Rearranges the buttons only at counts 1 and 2: at one field the hidden placeholder replaces
     * -, and at two - comes back; higher counts keep the existing arrangement. Re-adding itsBtnAdd
     * moves it rather than duplicating it, since a component has only one parent.
     */
    private void addOrRemoveButtons(int theSearchFieldSize) {
        if (theSearchFieldSize == 1) {
            itsSubPanel.remove(itsBtnRemove);
            itsSubPanel.add(itsBtnHidden, BorderLayout.WEST);
            itsSubPanel.add(itsBtnAdd, BorderLayout.EAST);
            itsSubPanel.updateUI();
        } else if (theSearchFieldSize == 2) {
            itsSubPanel.remove(itsBtnHidden);
            itsSubPanel.add(itsBtnRemove, BorderLayout.WEST);
            itsSubPanel.add(itsBtnAdd, BorderLayout.EAST);
            itsSubPanel.updateUI();
        }
    }
    
    /**
     * Gets a list of the search field objects in this panel.
     * 
     * @return list of QuadrantSearchField objects.
     */
    List<QuadrantSearchField> getSearchFieldList() {
        // Read-only view over the live list, so callers see later adds and removals but cannot
        // change the list through it.
        return Collections.unmodifiableList(itsSearchFieldList);
    }

    private class ButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent theEvent) {
            if (theEvent.getSource() == itsBtnAdd) {
                // New fields get an empty modality and no template, so their own read-only check
                // falls back to PreferenceManager.
                addItem("", "", null);
            } else if (theEvent.getSource() == itsBtnRemove) {
                // Drops the last field and the separator before it; - is only placed once two
                // fields exist and is swapped out again at one, so a separator is present whenever
                // this runs.
                itsPanel.remove((Component) itsSearchFieldList.remove(itsSearchFieldList.size() - 1));
                itsPanel.remove((Component) itsSeparatorList.remove(itsSeparatorList.size() - 1));
                addOrRemoveButtons(itsSearchFieldList.size());
                itsMainPanel.updateUI();
                itsDicomQuadrantPanel.updateUI();
                revalidate();
            }
            // Runs after either button, marking the overlay settings as changed.
            itsDicomOverlaysPanel.setUnsavedChangesFlag(true);
        }
    }

    private class ResizeHandler extends ComponentAdapter {
        private final int itsRowHeight = 26;
        private final int itsReviseValue = 20;

        public void componentResized(ComponentEvent theEvent) {
            // One 26-pixel row per field plus one for the buttons, capped 20 pixels short of the
            // owning panel; e.g. three fields give 104, and a 100-pixel-tall panel caps that at
            // 80.
            int aHeight = (itsSearchFieldList.size() + 1) * itsRowHeight;
            if (aHeight > itsDicomQuadrantPanel.getHeight() - itsReviseValue) {
                aHeight = itsDicomQuadrantPanel.getHeight() - itsReviseValue;
            }
            setPreferredSize(new Dimension(getWidth(), aHeight));
            revalidate();
        }
    }

    private JPanel itsMainPanel;

    private List<QuadrantSearchField> itsSearchFieldList;

    private List<JSeparator> itsSeparatorList;

    private QuadrantPane.DocumentHandler itsDocumentHandler;

    private DICOMOverlaysPanel.ThumbnailTitleBarConfigPanel itsDicomQuadrantPanel;
    
    private DICOMOverlaysPanel itsDicomOverlaysPanel;

    private JButton itsBtnRemove;

    private JButton itsBtnAdd;

    private JPanel itsPanel;

    private JButton itsBtnHidden;

    private JPanel itsSubPanel;
    
    private static final long serialVersionUID = -6673915593845829872L;
    
    private HashMap<String,PreferenceDto> mTemplateSettings = null;

	/**
	 * With a template map, the key is read-only only if its entry exists and is final, and a
	 * missing entry counts as editable; without a map, the global PreferenceManager decides.
	 */
	public boolean isPreferenceReadOnly(String key) {
		if (mTemplateSettings != null){
			if(mTemplateSettings.get(key) != null){
				return mTemplateSettings.get(key).isFinal();
			}else{
				return false;
			}
		}
		else{
			return PreferenceManager.getInstance().isPreferenceReadOnly(key);
			}
		}
   
}
