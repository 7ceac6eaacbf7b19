/*
 * Shows one Orderer in a titled form of six text fields with Save and Cancel buttons, and edits it
 * there for the owning OrdererPanel. setCurrentItem fills the form from an orderer, switches
 * between read-only and editable mode, and shows or hides the panel. The one-argument form also
 * remembers the orderer so that Cancel can put its values back. Save checks the fields, builds a
 * fresh Orderer from them, splits the comma-separated provider codes into a primary code and
 * additional codes, and passes it to the parent's saveOrUpdate with a new-or-update flag.
 * getOrdererProviderCodes joins the codes back into one string for display.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementDialog;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Orderer;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class OrdererSummaryPanel extends ManagementPanel.SummaryPanel<Orderer> {
   
   private static final long serialVersionUID = 1L;
   
   private static final Logger logger = Logger
         .getLogger(OrdererSummaryPanel.class);
   
   /**
    * Kept so setOrderer can change the caption to "New Orderer" or the orderer's name.
    */
   private TitledBorder titleBorder;
   
   private JButton cancelButton;
   private JButton saveButton;
   
   /**
    * The owning panel receives the built orderer on save and is told to refresh its buttons or
    * hide this panel.
    */
   private OrdererPanel parent;
   
   /**
    * The orderer most recently passed to setCurrentItem. On save, its id decides whether the built
    * orderer is new or an update.
    */
   private Orderer itsCurrentOrderer;
   
   private PropertyRoundedTextFieldPanel prefixText;
   private PropertyRoundedTextFieldPanel firstNameText;
   private PropertyRoundedTextFieldPanel middleNameText;
   private PropertyRoundedTextFieldPanel lastNameText;
   private PropertyRoundedTextFieldPanel suffixText;
   private PropertyRoundedTextFieldPanel providerCodeText;
   
   /**
    * Set only by the one-argument setCurrentItem. Cancel restores the displayed fields from it.
    */
   private Orderer itsOldOrderer;
   private JPanel editPanel;
   private JPanel mainPanel;
   /**
    * Read by setOrderer to choose between pinning and clearing minimum field sizes, so it must be
    * assigned before setOrderer runs.
    */
   private boolean itsMakeEditable;
   
   /**
    * Constructor.
    */
   public OrdererSummaryPanel(OrdererPanel theParent,
         ManagementDialog theManagementDialog,
         ImageViewerContentPane theContentPane,
         UserProfileManagementService theService) {
      
      parent = theParent;
      
      logger.debug("OrdererSummaryPanel constructor called.");
      
      // The parent reference is assigned first because the button listeners built here call back
      // into it.
      initGui();
      
      logger.debug("OrdererSummaryPanel constructor completed.");
   }
   
   private void initGui() {
      
      saveButton = WidgetFactory.getInstance().getJButton("Save");
      cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
      
      saveButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            saveButtonPressed();
         }
      });
      
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            cancelButtonPressed();
         }
      });
      
      setMinimumSize(new Dimension(250, 250));
      setLayout(new BorderLayout());
      
      mainPanel = new JPanel(new BorderLayout());
      titleBorder = BorderFactory.createTitledBorder(BorderFactory
            .createLineBorder(new Color(168, 191, 175)), "Orderer",
            javax.swing.border.TitledBorder.LEADING,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 12));
      
      mainPanel.setBorder(titleBorder);
      
      // One constraints object is shared by createText, createLabel, newRow and blankRow, which
      // move gridx and gridy and change weights on it as the rows are laid out.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 5, 5, 10);
      c.weightx = 1.0;
      c.anchor = GridBagConstraints.LINE_START;
      
      // Nothing is added to this panel, so it contributes only the spacing of its empty border at
      // the top.
      JPanel ordererManagementPanel = new JPanel(new GridLayout(1, 4, 5, 5));
      
      ordererManagementPanel.setBorder(BorderFactory.createEmptyBorder(5, 5,
            10, 5));
      add(ordererManagementPanel, BorderLayout.NORTH);
      
      editPanel = new JPanel(new GridBagLayout());
      
      // Prefix and suffix use the three-argument createText, which adds the field at its preferred
      // width. The other four fields stretch across the row. The lengths passed are 16, 32 and 64.
      prefixText = createText(c, "Prefix", 16);
      newRow(c);
      firstNameText = createText(c, "First Name", 64, "");
      newRow(c);
      middleNameText = createText(c, "Middle Name", 64, "");
      newRow(c);
      lastNameText = createText(c, "Last Name", 64, "");
      newRow(c);
      suffixText = createText(c, "Suffix", 32);
      newRow(c);
      providerCodeText = createText(c, "Provider Code", 64, "");
      // blankRow adds a stretchable spacer row below the last field, so extra height collects
      // there instead of between the fields.
      blankRow(c);
      newRow(c);
      
      mainPanel.add(editPanel, BorderLayout.NORTH);
      
      JPanel buttonPanel = new JPanel(new FlowLayout());
      buttonPanel.add(saveButton);
      buttonPanel.add(cancelButton);
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
      
      JPanel buttonContainerPanel = new JPanel(new BorderLayout());
      buttonContainerPanel.add(buttonPanel, BorderLayout.BEFORE_LINE_BEGINS);
      
      mainPanel.add(buttonContainerPanel, BorderLayout.AFTER_LINE_ENDS);
      
      add(mainPanel, BorderLayout.CENTER);
      
      // The form starts read-only and hidden until setCurrentItem supplies an orderer.
      makeEditable(false);
      setMainPanelVisible(false);
      
      setPreferredSize(new Dimension(200, 200));
      
   }
   
   /**
    * Adds a right-aligned label in the current column and a text field in the next column, and
    * leaves gridx on the field's column. newRow must be called before the next field. This
    * overload fills the field horizontally with weightx 1.0 and passes 10 as the field's third
    * constructor argument. weightx is reset to 0.0 before returning, so later cells do not take
    * extra width.
    */
   private PropertyRoundedTextFieldPanel createText(GridBagConstraints c,
         String labelText, int maximumLength, String textText) {
      
      c.weightx = 0.0;
      createLabel(c, labelText);
      c.weightx = 1.0;
      PropertyRoundedTextFieldPanel text = new PropertyRoundedTextFieldPanel(
            new RoundedTextField(new FixedLengthSimpleDocument(maximumLength),
                  "", 10));
      
      c.fill = GridBagConstraints.HORIZONTAL;
      editPanel.add(text, c);
      c.weightx = 0.0;
      return text;
   }
   
   /**
    * Same layout steps as the other overload, except that fill is NONE, so the field keeps its
    * preferred width, and 25 is passed as the field's third constructor argument.
    */
   private PropertyRoundedTextFieldPanel createText(GridBagConstraints c,
         String labelText, int maximumLength) {
      
      c.weightx = 0.0;
      createLabel(c, labelText);
      c.weightx = 1.0;
      PropertyRoundedTextFieldPanel text = new PropertyRoundedTextFieldPanel(
            new RoundedTextField(new FixedLengthSimpleDocument(maximumLength),
                  "", 25));
      
      c.fill = GridBagConstraints.NONE;
      editPanel.add(text, c);
      c.weightx = 0.0;
      return text;
   }
   
   private JLabel createLabel(GridBagConstraints c, String labelText) {
      JLabel label = new JLabel(labelText);
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      c.fill = GridBagConstraints.HORIZONTAL;
      editPanel.add(label, c);
      // Moves to the next column so that the caller's field lands to the right of this label.
      c.gridx++;
      return label;
   }
   
   private void newRow(GridBagConstraints c) {
      c.gridx = 0;
      c.gridy++;
   }
   
   private void blankRow(GridBagConstraints c) {
      newRow(c);
      // Only this spacer row gets a vertical weight. It is reset right after, so the rows added
      // later stay at their natural height.
      c.weighty = 0.5;
      JLabel label = new JLabel(" ");
      editPanel.add(label, c);
      c.weighty = 0.0;
      newRow(c);
   }
   
   /**
    * Only the displayed fields are restored. itsCurrentOrderer keeps its value, and the parent
    * hides the panel when nothing is selected.
    */
   protected void cancelButtonPressed() {
      setOrderer(itsOldOrderer, false);
      makeEditable(false);
      parent.hidePanelIfNoSelection();
   }
   
   private void setOrderer(Orderer orderer, boolean isDuplicate) {
      
      // Because && binds tighter than ||, this reads as "null orderer, or (no id and not a
      // duplicate)". A duplicate without an id therefore takes the else branch and shows its name
      // and code. A non-duplicate without an id shows a blank form with only its first name
      // carried over.
      if (orderer == null || (orderer.getId() == null) && !isDuplicate) {
         
         titleBorder.setTitle("New Orderer");
         
         firstNameText.setText((orderer == null) ? "" : (((orderer
               .getFirstName() == null) ? "" : orderer.getFirstName())));
         lastNameText.setText("");
         middleNameText.setText("");
         providerCodeText.setText("");
         suffixText.setText("");
         prefixText.setText("");
         
      } else {
         
         // Both branches pass the current value of itsMakeEditable. Sizes are pinned while editing
         // and cleared when the panel is read-only.
         if (itsMakeEditable) {
            setMinimumSizeForUIElements(itsMakeEditable);
            
         } else {
            setMinimumSizeForUIElements(false);
         }
         
         titleBorder.setTitle(OrdererPanel.getName(orderer));
         firstNameText.setText(orderer.getFirstName());
         middleNameText.setText(orderer.getMiddleName());
         lastNameText.setText(orderer.getLastName());
         suffixText.setText(orderer.getSuffix());
         prefixText.setText(orderer.getPrefix());
         
         // A duplicate shows only its primary provider code. Any other orderer shows the primary
         // code followed by its additional codes, joined by getOrdererProviderCodes.
         if (isDuplicate) {
            providerCodeText.setText(orderer.getProviderCode());
            
         } else {
            providerCodeText.setText(getOrdererProviderCodes(orderer));
         }
         
      }
   }
   
   private void makeEditable(boolean makeEditable) {
      if (makeEditable) {
         // Focus is requested only when entering edit mode, and requestFocus defers it to the
         // prefix field.
         requestFocus();
      }
      
      prefixText.setEditable(makeEditable);
      firstNameText.setEditable(makeEditable);
      middleNameText.setEditable(makeEditable);
      lastNameText.setEditable(makeEditable);
      suffixText.setEditable(makeEditable);
      providerCodeText.setEditable(makeEditable);
      
      // Save and Cancel are visible only while the fields can be edited.
      saveButton.setVisible(makeEditable);
      cancelButton.setVisible(makeEditable);
   }
   
   /**
    * This is to set hard minimum length for each UI element so that these are
    * not squeezed into at the time of the panel adjustment.
    */
   public void setMinimumSizeForUIElements(boolean makeEditable) {
      // Each field's minimum width is fixed to its current preferred width, with a height of 20.
      if (makeEditable) {
         prefixText.setMinimumSize(new Dimension((int) prefixText
               .getPreferredSize().getWidth(), 20));
         suffixText.setMinimumSize(new Dimension((int) suffixText
               .getPreferredSize().getWidth(), 20));
         providerCodeText.setMinimumSize(new Dimension((int) providerCodeText
               .getPreferredSize().getWidth(), 20));
         firstNameText.setMinimumSize(new Dimension((int) firstNameText
               .getPreferredSize().getWidth(), 20));
         middleNameText.setMinimumSize(new Dimension((int) middleNameText
               .getPreferredSize().getWidth(), 20));
         lastNameText.setMinimumSize(new Dimension((int) lastNameText
               .getPreferredSize().getWidth(), 20));
         
      } else {
         
         // Minimum sizes are cleared only when one was set explicitly, which returns the fields to
         // their computed minimum sizes.
         if (isMinimumSizeSet()) {
            prefixText.setMinimumSize(null);
            suffixText.setMinimumSize(null);
            providerCodeText.setMinimumSize(null);
            firstNameText.setMinimumSize(null);
            middleNameText.setMinimumSize(null);
            lastNameText.setMinimumSize(null);
         }
      }
   }
   
   protected void saveButtonPressed() {
      
      if (isValidData()) {
         
         try {
            
            // A new Orderer is always built. An update keeps the identity of the current orderer
            // only by copying its id further down.
            Orderer orderer = new Orderer();
            
            orderer.setFirstName(firstNameText.getText().trim());
            orderer.setMiddleName(middleNameText.getText().trim());
            orderer.setLastName(lastNameText.getText().trim());
            
            orderer.setPrefix(prefixText.getText().trim());
            orderer.setSuffix(suffixText.getText().trim());
            orderer.setProviderCode(null);
            orderer.getAdditionalProviderCodes().clear();
            
            // Codes are split on commas and trimmed. Empty pieces are skipped. The first kept code
            // becomes the primary code and the rest become additional codes. For example, "A, ,B"
            // gives primary "A" and additional ["B"]. "A, B, A" reports "A" as a duplicate and
            // returns without saving.
            if (!StringUtils.isNullOrEmpty(providerCodeText.getText())) {
               String[] providerCodes = providerCodeText.getText()
                     .split(",");
               
               Set<String> providerCodesFound = new HashSet<String>(
                     providerCodes.length);
               
               for (String providerCode : providerCodes) {
                  providerCode = providerCode.trim();
                  
                  if (!StringUtils.isNullOrEmpty(providerCode)) {
                     
                     if (providerCodesFound.contains(providerCode)) {
                        SynthDialog
                              .showMessageDialogInEventThread(this,
                                    "Provider code<"
                                          + providerCode
                                          + "> already exists and it should be unique.",
                                    "Orderer Error",
                                    JOptionPane.ERROR_MESSAGE, true);
                        
                        providerCodeText.requestFocus();
                        
                        return;
                        
                     } else {
                        providerCodesFound.add(providerCode);
                        
                        if (orderer.getProviderCode() == null) {
                           orderer.setProviderCode(providerCode);
                           
                        } else {
                           orderer.getAdditionalProviderCodes()
                                 .add(providerCode);
                        }
                     }
                  }
               }
            }
            
            boolean isNew = true;
            
            // With no current orderer, or one whose id is null, isNew stays true. Otherwise its id
            // is copied so the parent updates that record.
            if (itsCurrentOrderer != null) {
               orderer.setId(itsCurrentOrderer.getId());
               isNew = itsCurrentOrderer.getId() == null;
            }
            
            parent.saveOrUpdate(orderer, isNew);
            
         } catch (Exception e) {
            logger.error("Error while saving the Orderer", e);
         }
      }
   }
   
   /**
    * Joins the primary code with every non-empty additional code, separated by ", ". For example,
    * primary "A" with additional ["B", "", "C"] gives "A, B, C". Save splits this form on commas
    * and trims the pieces, so the two steps match.
    */
   public static String getOrdererProviderCodes(Orderer theOrderer) {
      StringBuilder providerCode = new StringBuilder();
      providerCode.append(theOrderer.getProviderCode());
      
      if (theOrderer.getAdditionalProviderCodes() != null &&
            !theOrderer.getAdditionalProviderCodes().isEmpty()) {
         
         for (String pcode : theOrderer.getAdditionalProviderCodes()) {
            if (!StringUtils.isNullOrEmpty(pcode)) {
               providerCode.append(", ").append(pcode);
            }
         }
      }
      
      return providerCode.toString();
   }
   
   private boolean isValidData() {
      
      // A name is accepted when any one of first, middle or last name has text.
      if (StringUtils.isNullOrEmpty(firstNameText.getText())
            && StringUtils.isNullOrEmpty(middleNameText.getText())
            && StringUtils.isNullOrEmpty(lastNameText.getText())) {
         
         SynthDialog.showMessageDialogInEventThread(this,
               "Orderer name is required.", "Orderer Error",
               JOptionPane.ERROR_MESSAGE, true);
         firstNameText.requestFocus();
         return false;
         
      } else if (StringUtils.isNullOrEmpty(providerCodeText.getText())) {
         SynthDialog.showMessageDialogInEventThread(this,
               "Provider code is required.", "Orderer Error",
               JOptionPane.ERROR_MESSAGE, true);
         providerCodeText.requestFocus();
         return false;
         
      } else if (StringUtils.isNullOrEmpty(providerCodeText
            .getText()
            .replace(',', ' ').trim())) {
         
         SynthDialog.showMessageDialogInEventThread(this,
               "Provider code is required.", "Orderer Error",
               JOptionPane.ERROR_MESSAGE, true);
         
         providerCodeText.requestFocus();
         return false;
      }
      
      return true;
   }
   
   @Override
   public void setCurrentItem(Orderer orderer) {
      // The orderer is remembered before display so Cancel can return the form to it.
      itsOldOrderer = orderer;
      parent.updateButtonState(orderer);
      // Passing false twice makes the form read-only and shows the orderer's full list of provider
      // codes.
      setCurrentItem(orderer, false, false);
   }
   
   public void setCurrentItem(Orderer orderer, boolean makeEditable,
         boolean isDuplicate) {
      
      if (logger.isDebugEnabled()) {
         logger.debug("setCurrentItem() called for orderer "
               + ((orderer == null) ? "null" : String.valueOf(orderer.getId())) + ".");
      }
      
      // The main panel is made visible here, but the whole panel is shown or hidden by the
      // setVisible call below.
      setMainPanelVisible(true);
      
      // itsMakeEditable is assigned before setOrderer runs, because setOrderer reads it to decide
      // about minimum sizes.
      itsCurrentOrderer = orderer;
      itsMakeEditable = makeEditable;
      makeEditable(makeEditable);
      setOrderer(orderer, isDuplicate);
      
      // The panel stays visible only when there is an orderer to show or a new one is being
      // edited.
      setVisible(orderer != null || makeEditable);
      
      // The layout is revalidated and repainted because title text, button visibility and minimum
      // sizes may all have changed.
      revalidate();
      repaint();
      
      logger.debug("setCurrentItem() completed.");
   }
   
   /**
    * Overrides the component's focus request so that focus goes to the first field instead. It is
    * queued with invokeLater so it runs after pending visibility and layout events.
    */
   public void requestFocus() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            prefixText.requestFocus();
         }
      });
   }
   
   /**
    * Only the bordered form and its buttons are toggled. The outer panel and its empty top panel
    * stay as they are.
    */
   public void setMainPanelVisible(boolean flag) {
      mainPanel.setVisible(flag);
   }
}
