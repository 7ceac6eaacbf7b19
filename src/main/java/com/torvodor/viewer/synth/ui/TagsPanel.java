/*
 * Turns a list of teaching tags into a grid of labelled input controls and reads the entered
 * values back as tag-name/value pairs. Construction and each repopulate call first split the tags
 * into tags without a partner name and tags that name a partner (calculateTagGrouping). initGUI
 * then drains the resulting priority queue to place partner pairs side by side, then unpaired
 * tags, then leftover partner tags, starting further column blocks when docking is enabled. Each
 * control built by createControl is recorded in itsControls with its tag stored as a client
 * property, and populateFromDataList, reset and getAllValues reach the controls only through that
 * list. Validation messages from getAllValues(true) collect in a builder that getValidationError
 * reads afterwards.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.ui.common.AutoCompleteComboBox;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.zennerel.calendar.CustomDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Synth UI
 */
public class TagsPanel extends JPanel {

  private static final long   serialVersionUID          = 6616952642339679021L;
  private boolean             itsIsPopulated;
  private List<TeachingTag>   itsLinkedTags; // Alphabetical order.
  /**
   * Holds one TagPosition per tag without a partner name; initGUI empties it by polling, so
   * calculateTagGrouping must rebuild it before every layout.
   */
  private PriorityQueue<TagPosition> itsTagPosPQ;
  private List<TeachingTag>   itsAvailableTags;
  /**
   * Tag name/value pairs used to fill the controls; for a repeated tag name only the first entry
   * is used.
   */
  private List<TeachingTagMetadata> itsDataList;
  /**
   * Maps a tag name to earlier user entries, offered as auto-completion in free-text and numeric
   * fields; may be null.
   */
  private HashMap<String, List<String>> itsUserInputHistoryMap;
  /**
   * Tags in the order their controls were laid out, rebuilt by each initGUI run and exposed
   * read-only through getOrderedTags.
   */
  private Vector<TeachingTag> itsOrderedTags;

  /**
   * Attached to each control that can take focus when non-null; null means no focus listener is
   * added.
   */
  private FocusAdapter        itsFocusAdapter;
  /**
   * Every value-bearing control in creation order; getAllValues returns one entry per control in
   * this same order. For a multi-line field the inner text area is stored, not its scroll pane.
   */
  private List<JComponent>    itsControls               = new ArrayList<JComponent>();

  /**
   * Number of column blocks initGUI aims for; used as the divisor when working out rows per block.
   */
  private int                 itsNumColumns;
  private boolean             itsIsCompactDisplay;

  /**
   * When true, "pick or type" tags get an editable auto-completing combo box even without the
   * "teaching.newtags" privilege.
   */
  private boolean             itsAllowAllToTypeNewValues = false;

  private static final int    DEFAULT_NUM_COLUMNS       = 1;
  private static final boolean DEFAULT_IS_COMPACT_DISPLAY = false;
  private static final String TEACHING_TAG              = "TeachingTag";
  private static final String OTHER                     = "OTHER";
  private static final String VALUE                     = "VALUE";
  private static final String VALUEUNITS                = "VALUEUNITS";
  /**
   * Null until the first getAllValues call, which replaces it with an empty builder.
   */
  private StringBuilder       itsValidationMessage      = null;
  /**
   * When false, the column-wrap checks in initGUI never fire, so every row stays in the first
   * block.
   */
  private boolean             itsDockableFlag = true;
  private static Logger itsLogger= Logger.getLogger(TagsPanel.class);

public TagsPanel(List<TeachingTag> theTags, List<TeachingTagMetadata> theList, HashMap<String, List<String>> theUserInputHistoryMap, FocusAdapter theFocusAdapter, int theNumColumns, boolean theIsCompactDisplay, boolean theAllowAllToTypeNewValues, boolean isDockableFlag) {
    super(new FlowLayout(), true);
    itsIsPopulated = false;
    itsAvailableTags = theTags;
    itsDataList = theList;
    itsUserInputHistoryMap = theUserInputHistoryMap;
    itsFocusAdapter = theFocusAdapter;
    itsNumColumns = theNumColumns;
    itsIsCompactDisplay = theIsCompactDisplay;
    itsAllowAllToTypeNewValues = theAllowAllToTypeNewValues;
    itsDockableFlag = isDockableFlag;
    // calculateTagGrouping must run first because initGUI polls itsTagPosPQ and reads
    // itsLinkedTags; itsDataList is already set so initGUI can fill the new controls from it.
    calculateTagGrouping();
    initGUI();
  }

  public TagsPanel(List<TeachingTag> theTags, List<TeachingTagMetadata> theList) {
    // Defaults: no input history, no focus listener, one column, spaced layout, no free typing for
    // everyone, and no column wrapping.
    this(theTags, theList, null, null, DEFAULT_NUM_COLUMNS, DEFAULT_IS_COMPACT_DISPLAY, false, false);
  }
  
  public List<TeachingTagMetadata> getAllValues() {
    return getAllValues(false);
  }

  /**
   * Builds one TeachingTagMetadata per registered control, trimming text and turning null or blank
   * input into "". With validation on, over-long or non-numeric text adds a line to the message
   * read by getValidationError, yet the values are still returned, so callers must check that
   * message themselves. A control without a tag property is logged and left out of the result.
   */
  public List<TeachingTagMetadata> getAllValues(boolean theIsToValidate) {
    // A fresh builder per call so errors from an earlier call do not carry over.
    itsValidationMessage = new StringBuilder();
    List<TeachingTagMetadata> aList = new ArrayList<TeachingTagMetadata>();
    TeachingTag aTag;
    String aSelItem, aText;
    for (JComponent aComp : itsControls) {
      if (aComp instanceof JComboBox) {
        aSelItem = (String)((JComboBox<?>)aComp).getSelectedItem();
        aTag = (TeachingTag)aComp.getClientProperty(TEACHING_TAG);
        if (aTag == null) {
          itsLogger.error("invalid TEACHING_TAG property in getAllValues");
        }
        else {
          TeachingTagMetadata attm = new TeachingTagMetadata();
          attm.setTagName(aTag.getTagName());
          String aVal = !StringUtils.isNullOrEmpty(aSelItem) ? aSelItem.trim() : "";
          // Only combos whose query type equals "pick or type" exactly are length-checked; empty
          // values are never checked.
          if (aVal.length() > 0 && theIsToValidate && aTag.getQueryType().equals("pick or type")) {
            validateString(aVal, aTag.getUiName(), 64);
          }
          attm.setValue(aVal);
          aList.add(attm);
        }
      }
      else if (aComp instanceof JTextComponent) {
        aText = ((JTextComponent)aComp).getText();
        aTag = (TeachingTag)aComp.getClientProperty(TEACHING_TAG);
        if (aTag == null) {
          itsLogger.error("invalid TEACHING_TAG property in getAllValues");
        }
        else {
          TeachingTagMetadata attm = new TeachingTagMetadata();
          attm.setTagName(aTag.getTagName());
          String aVal = !StringUtils.isNullOrEmpty(aText) ? aText.trim() : "";
          // Limits: 256 characters for the OTHER tag, 64 for string tags, and numeric tags must
          // parse as a float; other value types are stored unchecked.
          if (aVal.length() > 0 && theIsToValidate) {
            if (aTag.getTagName().equals(OTHER)) {
              validateString(aVal, aTag.getUiName(), 256);
            }
            else if (aTag.getValueType().equals("string")) {
              validateString(aVal, aTag.getUiName(), 64);
            }
            else if (aTag.getValueType().equals("numeric")) {
              validateNumeric(aVal, aTag.getUiName());
            }
          }
          attm.setValue(aVal);
          aList.add(attm);
        }
      }
      else if (aComp instanceof CustomDateChooser) {
        // Dates are stored as eight digits, year then month then day; no date gives "".
        Date aDate = ((CustomDateChooser)aComp).getDateEditor().getDate();
        String aVal = null;
        if (aDate != null) {
          DateFormat aDf = new SimpleDateFormat("yyyyMMdd");
          aVal = new StringBuilder(aDf.format(aDate)).toString();
        }
        aTag = (TeachingTag)aComp.getClientProperty(TEACHING_TAG);
        if (aTag == null) {
          itsLogger.error("invalid TEACHING_TAG property in getAllValues");
        }
        else {
          TeachingTagMetadata attm = new TeachingTagMetadata();
          attm.setTagName(aTag.getTagName());
          attm.setValue(!StringUtils.isNullOrEmpty(aVal) ? aVal : "");
          aList.add(attm);
        }
      }
    }
    return aList;
  }
  
  /**
   * Empty before the first getAllValues call; otherwise the messages of the last call, one per
   * line.
   */
  public String getValidationError() {
    return itsValidationMessage != null ? itsValidationMessage.toString() : "";
  }

  /**
   * Only non-empty values overwrite a control, so fields without a value in the new list keep what
   * they already show.
   */
  public void populate(List<TeachingTagMetadata> theTagValues) {
    itsDataList = theTagValues;
    populateFromDataList();
    itsIsPopulated = true;
  }
  

  /**
   * Set only by populate; repopulate and the constructors do not change it.
   */
  public boolean isPopulated() {
    return itsIsPopulated;
  }

  
  /**
   * Rebuilds the whole panel for a new tag list, keeping the column count, compact mode, focus
   * listener and free-typing setting from construction. itsControls is emptied so getAllValues and
   * reset no longer touch the removed controls.
   */
  public void repopulate(List<TeachingTag> theTags, List<TeachingTagMetadata> theTagValues, HashMap<String, List<String>> theUserInputHistoryMap, boolean theDockingFlag) {
    removeAll();
    if (itsLinkedTags != null) {
      itsLinkedTags.clear();
      itsLinkedTags = null;
    }
    if (itsTagPosPQ != null) {
      itsTagPosPQ.clear();
      itsTagPosPQ = null;
    }
    if (itsOrderedTags != null) {
      itsOrderedTags.clear();
      itsOrderedTags = null;
    }
    
    if (itsControls != null) {
      itsControls.clear();
    }
    
    itsAvailableTags = theTags;
    itsDataList = theTagValues;
    itsUserInputHistoryMap = theUserInputHistoryMap;
    itsDockableFlag = theDockingFlag;
    
    calculateTagGrouping();
    initGUI();
  }
  
  /**
   * Order follows layout: for a VALUE partner placed in a pair row the units tag precedes VALUE,
   * while a leftover VALUE precedes its units tag. The view wraps the current list; repopulate
   * clears that list, so a view taken earlier turns empty and must be fetched again.
   */
  public List<TeachingTag> getOrderedTags() {
    return Collections.unmodifiableList(itsOrderedTags);
  }

  /**
   * Index 0 is the "" entry, since createControl fills combos from a sorted set that contains ""
   * and the empty string sorts first; text fields are cleared and dates set to none.
   */
  public void reset() {
    for (JComponent aComp : itsControls) {
      if (aComp instanceof JComboBox) {
        ((JComboBox)aComp).setSelectedIndex(0);
      }
      else if (aComp instanceof JTextComponent) {
        ((JTextComponent)aComp).setText("");
      }
      else if (aComp instanceof CustomDateChooser) {
        ((CustomDateChooser)aComp).setDate(null);
      }
    }
  }
  
  /**
   * Example: a 70-character value for "Name" with limit 64 appends "'Name' accepts only 64
   * characters.", separated from earlier messages by a newline. Length counts UTF-16 chars.
   */
  private void validateString(String theVal, String theStringName, int theMaxLength) {
    if (theVal.length() > theMaxLength ) {
      if (itsValidationMessage.length() > 0) {
        itsValidationMessage.append("\n");
      }
      itsValidationMessage.append("'"); 
      itsValidationMessage.append(theStringName); 
      itsValidationMessage.append("' accepts only "); 
      itsValidationMessage.append(Integer.toString(theMaxLength));
      itsValidationMessage.append(" characters.");
    }
  }
  
  
  /**
   * Any text Float.parseFloat accepts passes, including forms such as "1e3", "NaN" or "2.5f".
   */
  private void validateNumeric(String theVal, String theStringName) {
    try {
      Float.parseFloat(theVal);
    }
    catch (NumberFormatException ex) {
      if (itsValidationMessage.length() > 0) {
        itsValidationMessage.append("\n");
      }
      itsValidationMessage.append("'"); 
      itsValidationMessage.append(theStringName); 
      itsValidationMessage.append("' is a numeric field.");
    }
  }

  /**
   * Tags without a partner name go to the first column and the queue; tags naming a partner go to
   * itsLinkedTags. Every TagPosition holds this same itsLinkedTags list, so removals done later by
   * initGUI change how queued entries compare.
   */
  private void calculateTagGrouping() {
    List<TeachingTag> aCol1Tags = new ArrayList<TeachingTag>();
    itsLinkedTags = new ArrayList<TeachingTag>();

    // Build column 1 and linked tag list. Note column 2 is the one with the pair name
    if (itsAvailableTags != null) {
      for (TeachingTag aTag : itsAvailableTags) {
        if (StringUtils.isNullOrEmpty(aTag.getInPairWith())) {
          aCol1Tags.add(aTag);
        }
        else {
          itsLinkedTags.add(aTag);
        }
      }
    }

    // After sorting, TagsRelation.getRelatedTag returns the alphabetically first match when
    // several tags name the same partner, and leftover linked tags are laid out by name.
    Collections.sort(itsLinkedTags, new Comparator<TeachingTag>() {

      @Override
      public int compare(TeachingTag tag1, TeachingTag tag2) {
        return tag1.getTagName().compareTo(tag2.getTagName());
      }
    });

    itsTagPosPQ = new PriorityQueue<TagPosition>();
    
    for (TeachingTag tag : aCol1Tags) {
      itsTagPosPQ.add(new TagPosition(tag, itsLinkedTags));
    }
  }

  /**
   * Lays the controls on aFirstGroupPanel in blocks five grid columns wide: first-column label and
   * control at offsets 0-1, partner label and control at 2-3. Three passes follow: pairs, then
   * first-column tags without a partner, then linked tags whose partner is absent. A block ends
   * when its row count reaches aNumTagsPerColumn and docking is on.
   */
  private void initGUI() {
    itsOrderedTags = new Vector<TeachingTag>();
    GridBagLayout aTagsPanelLayout = new GridBagLayout();
    aTagsPanelLayout.rowWeights = new double[] { 0.0, 0.0 };
    aTagsPanelLayout.rowHeights = new int[] { 1, 1 };
    aTagsPanelLayout.columnWeights = new double[] { 0.1 };
    aTagsPanelLayout.columnWidths = new int[] { 1 };
    setLayout(aTagsPanelLayout);

    // This panel holds all the component labels and controls except container
    // tags.
    JPanel aFirstGroupPanel = new JPanel();
    GridBagLayout aFirstGroupPanelLayout = new GridBagLayout();
    aFirstGroupPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
    aFirstGroupPanelLayout.rowHeights = new int[] { 1, 1, 1, 1 };
    aFirstGroupPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };

    aFirstGroupPanelLayout.columnWidths = new int[] { 1, 1, 1, 1 };
    aFirstGroupPanel.setLayout(aFirstGroupPanelLayout);

    /*
     * Pairs should be layed out top to bottom. Not like the following which
     * shows how that may not be always possible (2nd column should start below
     * B-D).
     * 
     * A-B | G-H C-D | I-J B-K
     */

    int aPos = -1, aCol = 0;
    int aNumTags = getNumTagSets();
    // Example: 7 sets in 2 columns gives round(3.5) = 4 rows per block; 1 set in 3 columns gives
    // 0, which the wrap checks treat as wrapping after every row instead of dividing by zero.
    int aNumTagsPerColumn = Math.round((float)aNumTags / itsNumColumns);
    int aLeftOffset = itsIsCompactDisplay ? 0 : 10; 
    int aTopOffset = itsIsCompactDisplay ? 0 : 10; 

    // assemble the set of paired tags first.
    // PQ is sorted by respective tag name on the left.
    TagPosition aTagPos = itsTagPosPQ.poll();
    TeachingTag aTag, aRelatedTag;
    JComponent aComp;
    int aLastCompleteRow = -1;

    // The loop stops at the first polled tag with no partner left in itsLinkedTags; the break
    // keeps that tag in aTagPos for the next loop. TagPosition ordering puts tags with a listed
    // partner ahead of those without.
    while (aTagPos != null) {
      aTag = aTagPos.itsTeachingTag;
      aRelatedTag = TagsRelation.getRelatedTag(aTag.getTagName(),itsLinkedTags);
      if (aRelatedTag == null) {
        break;
      }

      // Removing the partner keeps it out of the leftover pass and stops later lookups from
      // matching it again; it also changes existsPair results for entries still queued.
      itsLinkedTags.remove(aRelatedTag);
      aComp = createControl(aTag);
      if (aComp != null) {
        JLabel label = createLabel(aTag.getUiName());
        aPos++;
        aFirstGroupPanel.add(label, new GridBagConstraints(aCol + 0, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, aLeftOffset, 5, 0), 0, 0));
        aFirstGroupPanel.add(aComp, new GridBagConstraints(aCol + 1, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, 5, 5, 10), 0, 0));
        itsOrderedTags.add(aTag);
      }

      aComp = createControl(aRelatedTag);
      if (aComp != null) {
        aFirstGroupPanel.add(createLabel(aRelatedTag.getUiName()), new GridBagConstraints(aCol + 2, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, 5, 5, 0), 0, 0));
        boolean aUnitTag = false;

        // A VALUE partner is shown with its units combo in one sub-panel; addUnits(true) also
        // drops the units tag from itsLinkedTags so it is not laid out again. With no units tag
        // the plain placement below is used.
        if (aRelatedTag.getTagName().equals(VALUE)) {
          JPanel aPanel = addUnits(true);
          if (aPanel != null) {
            aPanel.add(aComp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
            itsOrderedTags.add(aRelatedTag);
	        aFirstGroupPanel.add(aPanel, new GridBagConstraints(aCol + 3, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
	        aUnitTag = true;
          }
        }
        if (aUnitTag == false) {
          aFirstGroupPanel.add(aComp, new GridBagConstraints(aCol + 3, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, 5, 5, 5), 0, 0));
          itsOrderedTags.add(aRelatedTag);
        }
      }

      // Example with 4 rows per block: after the row at aPos 3 the next row starts a new block
      // five grid columns to the right, at aPos 0, indented by 30.
      if (aPos >= 0 && ((aNumTagsPerColumn == 0) || (aPos + 1) % aNumTagsPerColumn == 0) && itsDockableFlag) {
        aPos = -1;
        aCol += 5;
        aLeftOffset = 30; // Indenting on dynamic tag sets.
      }
      
      // Counts every pair row polled, even when a control could not be built, so after the loop it
      // equals the number of pair rows minus one.
      aLastCompleteRow++;
      aTagPos = itsTagPosPQ.poll();
    }
    
    // aLastPos advances once per unpaired first-column tag placed, marking the last row those tags
    // occupy.
    int aLastPos = aLastCompleteRow;
    
    // Now assemble remaining Col1 tags, starting where the Col2 - Col1 pairs left off.
    // The remaining are all the Col1 tags without pair - single tags, groups
    // and 'Others' tags.
    
    int aCount = 0, aPosPlus = 1;
    while (aTagPos != null) {
      aTag = aTagPos.itsTeachingTag;
      aComp = null;
      // The OTHER tag sorts last in the queue; outside compact mode it gets a three-line text area
      // inside a scroll pane.
      if (aTag.getTagName().equals(OTHER) == true) {
        if (itsIsCompactDisplay) {
          aComp = createControl(aTag);
          aComp.setPreferredSize(new Dimension(150, 20));
          aComp.setMinimumSize(new Dimension(150, 20));
        }
        else{
          aComp = createMultiLineTextControl(aTag);
        }
      }
      else {
        aComp = createControl(aTag);
      }

      if (aComp != null) {
        JLabel label = createLabel(aTag.getUiName());
        aPos++;
        aFirstGroupPanel.add(label, new GridBagConstraints(aCol , aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST , GridBagConstraints.NONE, new Insets(aTopOffset, aLeftOffset, 5, 0), 0, 0));
        aFirstGroupPanel.add(aComp, new GridBagConstraints(aCol + 1, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, 5, 5, 10), 0, 0));
        itsOrderedTags.add(aTag);
        aLastPos++;
      }
      aTagPos = itsTagPosPQ.poll();
      aCount++;
      // From the second tag of this pass on, the wrap check adds 2 instead of 1, so a block ends
      // one row earlier: with 4 rows per block, aPos 2 already gives (2 + 2) % 4 == 0.
      if (aCount == 2) {
        aPosPlus = 2;
      }
      
      if (aPos >= 0 && ((aNumTagsPerColumn == 0) || (aPos + aPosPlus) % aNumTagsPerColumn == 0) && itsDockableFlag) {
        aPos = -1;
        aCol += 5;
        aLeftOffset = 30; // Indenting on dynamic tag sets.
      }
     }
      
    // When unpaired first-column tags were placed, go back to the row of the last pair so the
    // leftover linked tags can sit beside those tags at grid offsets 2-3.
    if (aLastCompleteRow < aLastPos) {
      // Single comp label following "OTHER" (which takes up two rows).
      aPos = aLastCompleteRow % Math.max(1, aNumTagsPerColumn);
      aCol = (aLastCompleteRow/Math.max(1, aNumTagsPerColumn)) * 5;
      if (aCol < 0) {
        aCol = 0;
      }
      
      if (aCol == 0) {
        aLeftOffset  = itsIsCompactDisplay ? 0 : 10; 
      }
      if (aPos >= 0 && ((aNumTagsPerColumn == 0) || (aPos + 1) % aNumTagsPerColumn == 0) && itsDockableFlag) {
        aPos = -1;
        aCol += 5;
        aLeftOffset = 30; // Indenting on dynamic tag sets.
      }
    }

    // Finally, assemble remaining single tags - Col1 and Col2 mixed. => Should fill up left to right, top-down.
    // The remaining are all the Col2 tags (which only exist because they do not have a linked pair 
    // - single tags)
    int aCumulativeRow = aLastCompleteRow;
    // Leftover linked tags fill the right half of rows taken by unpaired first-column tags first,
    // then continue as full rows. VALUEUNITS is skipped because it appears only next to VALUE.
    for (TeachingTag aLinkedTag : itsLinkedTags) {

      if (aLinkedTag.getTagName().equals(VALUEUNITS) == true) {
        continue;
      }
      
      aComp = createControl(aLinkedTag);
      if (aComp != null) {
        int aGridCellPos = 0;
        int aCurrentLeftOffset = aLeftOffset;
        
        aCumulativeRow++;
        // Example: aLastCompleteRow 2 and aLastPos 4 (unpaired tags on rows 3 and 4): the first
        // two leftovers go to offsets 2-3 beside them with 10 more indent, and a third starts a
        // new row at offsets 0-1.
        if (aCumulativeRow <= aLastPos) {
          aGridCellPos = 2;
          aCurrentLeftOffset += 10;
        }
        
        JLabel label = createLabel(aLinkedTag.getUiName());
        aPos++;
        aFirstGroupPanel.add(label, new GridBagConstraints(aCol + aGridCellPos, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST , GridBagConstraints.NONE, new Insets(aTopOffset, aCurrentLeftOffset, 5, 0), 0, 0));
        itsOrderedTags.add(aLinkedTag);
        boolean aUnitTag = false;
        if (aLinkedTag.getTagName().equals(VALUE)) {
          // Passing false leaves itsLinkedTags unchanged while this loop iterates it; removing
          // from the ArrayList mid-loop would throw ConcurrentModificationException on the next
          // step.
          JPanel aPanel = addUnits(false);
          if (aPanel != null) {
            aPanel.add(aComp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST , GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
            aFirstGroupPanel.add(aPanel, new GridBagConstraints(aCol + aGridCellPos + 1, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            aUnitTag = true;
          }
        }
        if (aUnitTag == false) {
          aFirstGroupPanel.add(aComp, new GridBagConstraints(aCol + aGridCellPos + 1, aPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(aTopOffset, 5, 5, 5), 0, 0));
        }
      }
        
      if (aPos >= 0 && ((aNumTagsPerColumn == 0) || (aPos + 1) % aNumTagsPerColumn == 0) && itsDockableFlag) {
        aPos = -1;
        aCol += 5;
        aLeftOffset = 30; // Indenting on dynamic tag sets.
      }
    }

    add(aFirstGroupPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
    // Loads itsDataList into the controls just built.
    populateFromDataList();
    populateFromDataList();
  }

  /**
   * The text area, not the scroll pane, is registered and tagged, so reads and fills go to the
   * text itself; this field gets no focus listener and no input history.
   */
  private JComponent createMultiLineTextControl(TeachingTag theTag) {
    JComponent aComp = null;
    RoundedTextArea aRTA = new RoundedTextArea(3,0);
    aRTA.setLineWrap(true);
    aRTA.setWrapStyleWord(true);
    aRTA.putClientProperty(TEACHING_TAG, theTag);
    itsControls.add(aRTA);
    aComp = new JScrollPane(aRTA,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    aComp.setPreferredSize(new Dimension(200,50));
    
    return aComp;
  }

  /**
   * Returns null when no linked tag names VALUE as its partner, and callers then add the VALUE
   * control directly. Otherwise builds a two-column panel with the units control at column 1,
   * leaving column 0 for the caller's VALUE control; the units tag is added to itsOrderedTags
   * here.
   */
  private JPanel addUnits(boolean theToRemoveFromList) {
    JPanel anNumericPanel = null;
    TeachingTag unitsTag = TagsRelation.getRelatedTag(VALUE, itsLinkedTags);
    if (unitsTag != null) {
      if (theToRemoveFromList) {
        itsLinkedTags.remove(unitsTag);
      }
      anNumericPanel = new JPanel();
      GridBagLayout aNumericPanelLayout = new GridBagLayout();
      aNumericPanelLayout.rowWeights = new double[] { 0.0 };
      aNumericPanelLayout.rowHeights = new int[] { 1 };
      aNumericPanelLayout.columnWeights = new double[] { 0.0, 0.1 };
      aNumericPanelLayout.columnWidths = new int[] { 1, 1 };
      anNumericPanel.setLayout(aNumericPanelLayout);

      JComponent unitCB = createControl(unitsTag);
      unitCB.setPreferredSize(new Dimension(70,23));
      unitCB.putClientProperty(TEACHING_TAG, unitsTag);
      anNumericPanel.add(unitCB, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST , GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
      itsOrderedTags.add(unitsTag);
    }
    return anNumericPanel;
  }

  private JLabel createLabel(String theText) {
    return new JLabel(theText);
  }

  /**
   * Chooses the control by query type first and value type second, each compared ignoring case;
   * returns null for anything else, and callers then add no label. Every non-null result is tagged
   * and appended to itsControls.
   */
  private JComponent createControl(TeachingTag theTeachingTag) {
    String aQueryType = theTeachingTag.getQueryType();
    String aValueType = theTeachingTag.getValueType();
    // Example: values ["b", "a", "b"] give the items "", "a", "b": sorted, deduplicated and with
    // an empty choice first.
    SortedSet<String> aValues = new TreeSet<String>();
    aValues.add("");
    List<String> aList = theTeachingTag.getValues();
    if (aList != null) {
      for (String aStr : aList) {
        aValues.add(aStr);
      }
    }
    
    if (aQueryType.equalsIgnoreCase("pick or type")) {
      JComboBox aCB = null;
      // An editable auto-completing combo only for panels where everyone may type or for users
      // with the privilege; otherwise a plain combo that only allows choosing a listed value.
      if (itsAllowAllToTypeNewValues || PreferenceManager.getInstance().hasPrivilege("teaching.newtags")) {
        aCB = new AutoCompleteComboBox(aValues.toArray(new String[aValues.size()]));
        aCB.setName("jComboBox_AutoCompleteComboBox_" + theTeachingTag.getTagName().toLowerCase());
      }
      else {
        aCB = new JComboBox<String>();
        for(String aVal : aValues) {
          aCB.addItem(aVal);
        }
      }
      aCB.setPreferredSize(new Dimension(180,23));
      if (itsFocusAdapter != null) {
        // The listener goes on the combo's child components, such as its arrow button and editor,
        // rather than on the combo itself.
        for (Component aCBComp : aCB.getComponents()) {
          aCBComp.addFocusListener(itsFocusAdapter);
        }
      }
      aCB.putClientProperty(TEACHING_TAG, theTeachingTag);
      itsControls.add(aCB);
      return aCB;
    }
    else if (aQueryType.equalsIgnoreCase("pick")) {
      JComboBox<String> aCB = new JComboBox<String>();
      for(String aVal : aValues) {
        aCB.addItem(aVal);
      }
      aCB.setPreferredSize(new Dimension(150,23));
      if (itsFocusAdapter != null) {
        aCB.addFocusListener(itsFocusAdapter);
      }
      aCB.putClientProperty(TEACHING_TAG, theTeachingTag);
      itsControls.add(aCB);
      return aCB;
    }
    else if (aValueType.equalsIgnoreCase("string")) {
      AutoCompleteTextField aTF = new AutoCompleteTextField();
      aTF.setMinimumSize(new Dimension(100,20));
      aTF.setPreferredSize(new Dimension(100,20));
      if (itsFocusAdapter != null) {
        aTF.addFocusListener(itsFocusAdapter);
      }
      aTF.putClientProperty(TEACHING_TAG, theTeachingTag);
      
      // Offers the user's earlier entries for this tag name as completions when the map holds a
      // non-null list for it.
      if (itsUserInputHistoryMap != null && itsUserInputHistoryMap.containsKey(theTeachingTag.getTagName())) {
        List<String> aUserHistoryList = itsUserInputHistoryMap.get(theTeachingTag.getTagName());
        if (aUserHistoryList != null) {
        	aTF.setAutoCompletionList(aUserHistoryList);
        }
      }
      itsControls.add(aTF);
      
      return aTF;
    }
    else if (aValueType.equalsIgnoreCase("date")) {
        CustomDateChooser aDC = DateChooserFactory.createJDateChooser();
        if (itsFocusAdapter != null) {
          aDC.addFocusListener(itsFocusAdapter);
        }
        aDC.setMinimumSize(new Dimension(110,20));
        aDC.setPreferredSize(new Dimension(110,20));
        aDC.putClientProperty(TEACHING_TAG, theTeachingTag);
        itsControls.add(aDC);
        return aDC;
    }
    else if (aValueType.equalsIgnoreCase("numeric")) {
      AutoCompleteTextField aTF = new AutoCompleteTextField();
      aTF.setMinimumSize(new Dimension(70,20));
      aTF.setPreferredSize(new Dimension(70,20));
      aTF.setName("roundedtextField_" +theTeachingTag.getTagName().toLowerCase());
      if (itsFocusAdapter != null) {
        aTF.addFocusListener(itsFocusAdapter);
      }
      aTF.putClientProperty(TEACHING_TAG, theTeachingTag);

      if (itsUserInputHistoryMap != null && itsUserInputHistoryMap.containsKey(theTeachingTag.getTagName())) {
        List<String> aUserHistoryList = itsUserInputHistoryMap.get(theTeachingTag.getTagName());
        if (aUserHistoryList != null) {
        	aTF.setAutoCompletionList(aUserHistoryList);
        }
      }
      
      
      itsControls.add(aTF);
      return aTF;
    }
    return null;
  }

  /**
   * Counts the rows the layout needs: one per first-column tag, paired or single, plus one per
   * linked tag with no first-column partner, except VALUEUNITS. Works on a copy so itsLinkedTags
   * stays intact for initGUI. Example: A, B paired with A, C, and D paired with an absent tag give
   * 2 + 1 = 3.
   */
  private int getNumTagSets() {
    List<TeachingTag> aCopyOfItsLinkedtags = new ArrayList<TeachingTag>(itsLinkedTags);
    for (TagPosition aTagPos : itsTagPosPQ) {
      TeachingTag aTag = aTagPos.itsTeachingTag;
      TeachingTag aRelatedTag = TagsRelation.getRelatedTag(aTag.getTagName(), aCopyOfItsLinkedtags);
      if (aRelatedTag != null) {
        aCopyOfItsLinkedtags.remove(aRelatedTag);
      }
    }
    
    int aNumSets = itsTagPosPQ.size();
    
    for (TeachingTag aTag : aCopyOfItsLinkedtags ) {
      if (aTag.getTagName().equals(VALUEUNITS) == false) {
        aNumSets++;
      }
    }
    
    return aNumSets;
  }

  /**
   * Every registered control carries its tag property, set where it was created. Null or empty
   * values leave the control as it is, and JComboBox.setSelectedItem leaves a non-editable combo
   * unchanged when the value is not among its items.
   */
  private void populateFromDataList() {
    String aValue;

    for (JComponent aComponent : itsControls) {
      TeachingTag aTeachingTag = (TeachingTag) aComponent.getClientProperty(TEACHING_TAG);
      aValue = findValueForTag(aTeachingTag.getTagName());
      if (!StringUtils.isNullOrEmpty(aValue)) {
        if (aComponent instanceof RoundedTextArea) {
          ((RoundedTextArea) aComponent).setText(aValue);
        }
        else if (aComponent instanceof JComboBox) {
          ((JComboBox<?>) aComponent).setSelectedItem(aValue);
        }
        else if (aComponent instanceof AutoCompleteTextField) {
          ((AutoCompleteTextField) aComponent).setText(aValue);
        }
        else if (aComponent instanceof CustomDateChooser) {
            // Expects the same eight-digit form getAllValues writes; a value that fails to parse
            // is logged and the chooser keeps its current date.
            DateFormat aDf = new SimpleDateFormat("yyyyMMdd");
            try {
              Date aDate = aDf.parse(aValue);
              ((CustomDateChooser)aComponent).setDate(aDate);
            }
            catch (Exception ex) {
              itsLogger.error("Exception thrown in createControl for Date type",ex);
            }
        }
        else {
          itsLogger.error("Unexpected component type.");
        }
      }
    }
  }

  /**
   * Linear scan returning the value of the first entry with a matching tag name, or null when
   * there is no list or no match.
   */
  private String findValueForTag(String theTagName) {
    if (itsDataList != null) {
        for (TeachingTagMetadata tag : itsDataList) {
          if (tag.getTagName().equals(theTagName)) {
            return tag.getValue();
          }
        }
    }
    return null;
  }

  private static class TagsRelation {
    /**
     * Returns the first tag in theList whose partner name equals theTagName, or null. Callers pass
     * only linked tags, whose partner name is non-empty.
     */
    public static TeachingTag getRelatedTag(String theTagName, List<TeachingTag> theList) {
      for (TeachingTag tag : theList) {
        if (tag.getInPairWith().equals(theTagName)) {
          return tag;
        }
      }
      return null;
    }
  }

  /**
   * Wrapper class around TeachingTag for its location in the GUI. The GUI
   * is presented in columns. Column 1 shows tag A in pair A-B, A is always 
   * before B B is in col 2, if A exists (as pair), or possibly in col 1. So 
   * here is the logic.
   * Goal is to populate the GUI top down, to attempt a balance, left
   * to right in the logical situation.
   *   If A and B, then A 'before' B. 
   *   If A and a1, then A 'before' a1.
   *   If A and B vs. a1 and b1 is a draw, so string compare A and a1 to
   *   decide.
   *   If A is leftover (i.e. without matching B) then A and single tag are 
   *   matched according to string sort.
   * NOTE: It is necessary to exclude the room for 'Other' tag and any others.
   */
  private class TagPosition implements Comparable<TagPosition> {
    private TeachingTag itsTeachingTag;
    /**
     * The shared itsLinkedTags list, read afresh on each comparison.
     */
    private List<TeachingTag> itsList;
    
    /**
     * 
     * @param theTeachingTag
     * @param theOtherColumnList - List of all the tags that are in tandem with
     * the first tag assuming A-B. I.e. all the B's are passed to each other. 
     */
    public TagPosition(TeachingTag theTeachingTag, List<TeachingTag> theOtherColumnList) {
      itsTeachingTag = theTeachingTag;
      itsList = theOtherColumnList;
    }
    
    /**
     * OTHER sorts after everything; tags with a partner still listed sort before those without;
     * ties fall back to tag name order. Because the list is read at comparison time, the order
     * reflects the partner list as it stands whenever the queue sifts.
     */
    @Override
    public int compareTo(TagPosition that) {
      if (itsTeachingTag.getTagName().equals(OTHER)) {
        return 1;
      }
      if (that.itsTeachingTag.getTagName().equals(OTHER)) {
        return -1;
      }
      
    
      if (existsPair(itsTeachingTag.getTagName(), itsList)) {
        if (existsPair(that.itsTeachingTag.getTagName(), that.itsList)) {
          return this.itsTeachingTag.getTagName().compareTo(that.itsTeachingTag.getTagName());
        }
        else {
          return -1;
        }
      }
      else {
        if (existsPair(that.itsTeachingTag.getTagName(), that.itsList)) {return 1;}
        else {return this.itsTeachingTag.getTagName().compareTo(that.itsTeachingTag.getTagName());}
      }
    }
    
    /**
     * True if any tag in theList names theTagName as its partner; false for a null list.
     */
    public boolean existsPair(String theTagName, List<TeachingTag> theList) {
      if (theList != null) {
        for (TeachingTag tag : theList) {
          if (tag.getInPairWith().equals(theTagName)) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
