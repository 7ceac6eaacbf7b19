/*
 * Shows one practice's name and description in a titled form and lets the user edit them; the Save
 * and Cancel buttons appear only in edit mode. Save builds a new Practice from the trimmed field
 * text, carries over the current practice's id and hands it to the parent PracticePanel's
 * saveOrUpdate, which makes the service call. itsCurrentPractice is the practice being shown or
 * edited. itsOldPractice is set only when a practice is shown through the one-argument
 * setCurrentItem, and Cancel puts its values back. Visibility, editability and field sizes change
 * together whenever a practice is shown.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Practice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * The summary panel for practices.
 */
public class PracticeSummaryPanel extends ManagementPanel.SummaryPanel<Practice>
{
    private static final long serialVersionUID = 1L;
    private static final Logger  logger = Logger.getLogger(PracticeSummaryPanel.class);

    /**
     * Its title is set to the shown practice's name and cleared for null.
     */
    private TitledBorder itsTitleBorder;    
    private PropertyRoundedTextFieldPanel itsDescriptionTextField;
    private PropertyRoundedTextFieldPanel itsNameTextField;
    private JButton itsCancelButton;
    private JButton itsSaveButton;
    /**
     * Receives saves and decides whether the panel hides after Cancel.
     */
    private PracticePanel itsParent; 
    /**
     * Supplies the id for Save; the parent also reads its name to drop the old name after an
     * update.
     */
    private Practice itsCurrentPractice;

    /**
     * Property used to store the old value of the practice if
     * changes are cancelled.
     */
    private Practice itsOldPractice;

    /**
     * Constructor.
     * 
     * @param theParent The parent management panel.
     */
    public PracticeSummaryPanel(PracticePanel theParent)
    {
        itsParent = theParent;
        logger.debug("PracticeSummaryPanel constructor called.");
        setMinimumSize(new Dimension(250,250));
        setLayout(new GridBagLayout());
        itsTitleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(168, 191, 175)),
                "Practice", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12));
        setBorder(itsTitleBorder);

        // Labels sit in grid column 1 with weightx 0 and fields in column 2 with weightx 1, so
        // extra width goes to the fields. Rows 1 and 2 hold name and description.
        GridBagConstraints c = getGridConstraints(false,1,1);
        c.weightx = 0;
        add(new JLabel("Name "), c);
        c = getGridConstraints(true,2,1);
        itsNameTextField = new PropertyRoundedTextFieldPanel(new RoundedTextField(new FixedLengthPlainDocument(64), "", 25));
        add(itsNameTextField , c);

        c = getGridConstraints(false,1,2);
        c.weightx = 0;
        add(new JLabel("Description "), c);
        c = getGridConstraints(true,2,2);
        itsDescriptionTextField = new PropertyRoundedTextFieldPanel(new RoundedTextField(new FixedLengthPlainDocument(256), "", 25));
        add(itsDescriptionTextField, c);

        itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
        itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(itsSaveButton);
        buttonPanel.add(itsCancelButton);
        // The buttons are hidden until makeEditable(true) shows them.
        itsSaveButton.setVisible(false);
        itsCancelButton.setVisible(false);
        JPanel buttonContainerPanel =  new JPanel(new BorderLayout());
        buttonContainerPanel.add(buttonPanel, BorderLayout.LINE_END);
        buttonContainerPanel.add(new JPanel(), BorderLayout.CENTER);
        c = getGridConstraints(true,2,3);
        add(buttonContainerPanel,c);
        // An empty label in the row below the buttons takes all extra height (weighty 1), keeping
        // the form at the top.
        c.gridy++;
        c.weighty = 1;
        add(new JLabel(""),c);

        itsSaveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButtonPressed();
            }
        });
        itsCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonPressed();
            }
        });                
        logger.debug("PracticeSummaryPanel constructor completed.");
        // The minimum size (250x250) and preferred size (200x200) are both set, which is what the
        // check in setMinimumSizeForUIElements looks for.
        setPreferredSize(new Dimension(200,200));
    }
    /*
     * For the cancel button click,if itsOldPractice
     * is not null then avoid the change/changes.
     */
    protected void cancelButtonPressed()
    {
        logger.debug("Canceling the current practice changes. ");
        // Restores the values of the practice last shown read-only; itsCurrentPractice is left as
        // it is. If no practice has been shown that way yet, the fields keep their text.
        if (null != itsOldPractice){
            setPractice(itsOldPractice);
        }
        // makeEditable(false) still makes the panel visible, so the parent then hides it if the
        // table has no selection.
        makeEditable(false);
        itsParent.hidePanelIfNoSelection();
    }

    /**
     * Make the panel editable.
     * 
     * @param makeEditable the indicator to make the field
     *        editable.
     */
    private void makeEditable(boolean makeEditable)
    {
        logger.debug("Making the current practice as editable. ");
        // Focus is requested only when editing starts.
        if (makeEditable)
            requestFocus();
        itsNameTextField.setEditable(makeEditable);
        itsDescriptionTextField.setEditable(makeEditable);
        itsSaveButton.setVisible(makeEditable);
        itsCancelButton.setVisible(makeEditable);
        // The panel is always shown here; callers that need it hidden must set visibility
        // afterwards, as setCurrentItem does.
        setVisible(true);
    }

    /*
     * Save the given practice using the parant panel.
     */
    protected void saveButtonPressed()
    {
        StopWatch aStopWatch = new StopWatch("PROFILE : PracticeSummaryPanel ");
        aStopWatch.start();        
        logger.debug("Saving the current practice. ");

        // An empty name stops the save and returns focus to the name field; the parent's duplicate
        // check runs only after this.
        if (StringUtils.isNullOrEmpty(itsNameTextField.getText())) {
            SynthDialog.showMessageDialogInEventThread(this, "Practice name is required", "Practice Error", JOptionPane.ERROR_MESSAGE, true);
            itsNameTextField.requestFocus();
        } else {
            Practice practice = new Practice();
            practice.setDescription(itsDescriptionTextField.getText().trim());
            practice.setName(itsNameTextField.getText().trim());
            // With no current practice, or one without an id, the new Practice keeps a null id and
            // the parent treats it as a create.
            if (itsCurrentPractice != null)
                practice.setId(itsCurrentPractice.getId());
            // saveOrUpdate returns before the service answers, so the panel stays in edit mode
            // here and the returned id is not used.
            itsParent.saveOrUpdate(practice);
            aStopWatch.stop();
            logger.debug(aStopWatch.formatLapTime("Saved the current practice "+practice.getName()+". "));            
        }        
    }

    /*
     * Return the gridConstraints for the given filed.
     */
    private GridBagConstraints getGridConstraints(boolean fill,int x,int y)
    {
        // Each call returns fresh constraints with weightx 1, insets 5/5/5/10 and a north-west
        // anchor; label callers lower weightx to 0.
        GridBagConstraints c = new GridBagConstraints();
        if (fill)
            c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = x;
        c.gridy = y;
        Insets insets = new Insets(5, 5, 5, 10);
        c.insets = insets;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        return c;
    }

    /**
     * @see com.torvodor.viewer.synth.management.ManagementPanel.SummaryPanel#setCurrentItem(Object)
     */
    @Override
    public void setCurrentItem(Practice practice)
    {
        logger.debug("Setting the selected practice "+(null != practice ? practice.getName() : "null")+" as current item. ");
        // Only this path records a practice for Cancel to restore.
        itsOldPractice = practice;
        setCurrentItem(practice,false);
    }
    
    /**
     * Shows the given practice, optionally making it editable.
     * 
     * @param practice     the practice to show, may be null
     * @param makeEditable whether the fields are made editable
     */    
    public void setCurrentItem(Practice practice,boolean makeEditable)
    {
        if (logger.isDebugEnabled()) logger.debug("setCurrentItem() called for practice "+(practice == null ? "null" : String.valueOf(practice.getId()))+".");
        if (practice == null)
        {
            // A null practice clears the title and both fields but leaves the field sizes as they
            // were.
            itsTitleBorder.setTitle("");
            itsDescriptionTextField.setText("");
            itsNameTextField.setText("");
        }
        else
        {
            // The fields get their wide fixed size only when editing.
            setMinimumSizeForUIElements(makeEditable);
            itsTitleBorder.setTitle(practice.getName());
            itsDescriptionTextField.setText(practice.getDescription());
            itsNameTextField.setText(practice.getName());
        }
        itsCurrentPractice = practice;
        
        makeEditable(makeEditable);
        
        // This runs after makeEditable, which always shows the panel, so a null practice that is
        // not being edited ends up hidden.
        setVisible(practice != null || makeEditable);
        // A changed border title and new field sizes need a new layout and a repaint to appear.
        revalidate();
        repaint();
        logger.debug("setCurrentItem() completed.");
    }

    /**
     * @return The name of the current practice, 
     *         null if there is no current practice.
     */
    public String getCurrentItemName()
    {
        // The parent reads this after an update to remove the pre-edit name from its name set.
        return itsCurrentPractice != null ? itsCurrentPractice.getName() : null;
    }

    /**
     * Shows the values of the given practice in the fields.
     * 
     * @param practice the practice to show
     */
    private void setPractice(Practice practice)
    {
        logger.debug("Sorting the practices. ");
        // Restores read-only sizing before the stored values are put back.
        setMinimumSizeForUIElements(false);
        itsTitleBorder.setTitle(practice.getName());
        itsDescriptionTextField.setText(practice.getDescription());
        itsNameTextField.setText(practice.getName());
    }    
    /**
     * Moves the focus to the name field on the event thread.
     */
    @Override
    public void requestFocus()
    {
        // invokeLater defers the focus change until the current event work, such as showing the
        // panel, is done. Focus goes to the name field, not the panel itself.
        SwingUtilities.invokeLater(new Runnable() 
        {
            @Override
            public void run()
            {
                itsNameTextField.requestFocus();
            }
        });
    }
    /**
     * Function to resize the text fields.
     * 
     * @param makeEditable
     */
    private void setMinimumSizeForUIElements(boolean makeEditable){
        if(makeEditable){
            // The constructor sets both sizes, so this holds for panels it builds, and both fields
            // are fixed at 490x20.
            if(isMinimumSizeSet() || isPreferredSizeSet()){
                itsNameTextField.setMinimumSize(new Dimension(490,20));
                itsDescriptionTextField.setMinimumSize(new Dimension(490,20));
                itsNameTextField.setPreferredSize(new Dimension(490,20));
                itsDescriptionTextField.setPreferredSize(new Dimension(490,20));
            }
        }else{
            // Null sizes let the fields go back to their own computed sizes.
            itsNameTextField.setPreferredSize(null);
            itsDescriptionTextField.setPreferredSize(null);
            itsNameTextField.setMinimumSize(null);
            itsDescriptionTextField.setMinimumSize(null);
            
        }
        
    }
}
