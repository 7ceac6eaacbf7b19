package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This dialog class is to modify/save the site preference for the number of
 * priors displayed in the Comparison menu in the viewport. 
 *
 */
public class NumberOfPriorsDialog extends SynthDialogAlwaysOnTopHack
    implements ActionListener 
{
    /**
     * Both the text field's document and savePreference enforce this upper bound.
     */
    public static final int MAX_COMPARISON_STUDIES = 1000;
	private int maxPriors = 10;
    
    private JButton saveButton;
    private RoundedTextField priorsText;
      
    /**
     * Constructor for the Dialog class. 
     * Store the maximum number of priors in the comparison menu( got from site preferences)
     * @param parent The parent pane for the dialog
     */
    public NumberOfPriorsDialog(ImageViewerContentPane parent) 
    {
    	// Falls back to 10 when the site preference is not set.
    	maxPriors = PreferenceManager.getInstance().getSitePreferenceAsInt("maxPriorsInComparisonMenu",10);
        initGUI();
    }
    
    /**
     * Static function to display the dialog. 
     * It creates an instance of the Dialog class and displays the dialog
     * @param pane The parent panel for the dialog
     */
    public static void showDialog(ImageViewerContentPane pane) 
    {
        // A pane with a parent is required; otherwise this throws before any look and feel change
        // or window creation.
        if(pane == null || pane.getParent() == null) {
            throw new IllegalArgumentException("The owner of the dialog does not exist");
        }
        // The Synth look and feel is set before the dialog is constructed, so its components are
        // created under it.
        LookAndFeelManager.setSynthLookAndFeel();
        
        NumberOfPriorsDialog dialog = new NumberOfPriorsDialog(pane);  
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
    }


    /**
     * Build the dialog layout
     */
    private void initGUI() 
    {
        setTitle("Number Of Priors");
        GridBagLayout globalLayout = new GridBagLayout();
        globalLayout.rowWeights = new double[] {0.0, 0.1};
        globalLayout.rowHeights = new int[] {25, 25};
        globalLayout.columnWeights = new double[] {0.0, 0.1};
        globalLayout.columnWidths = new int[] {50, 50};

        setLayout(globalLayout);
        Insets globalInsets = new Insets(5,5,0,5);
        
        // Create the label
        add(new JLabel("Maximum number of priors displayed in \"Load Comparison Study\" menu:"), 
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL, 
                                   globalInsets, 0, 0)
        );  
        
        // Create entry for priors
        priorsText = new RoundedTextField(String.valueOf(maxPriors));
        // Replacing the document drops the text given to the constructor, so the value is set
        // again on the next line.
        priorsText.setDocument(new IntegerRangeDocument(1, MAX_COMPARISON_STUDIES));
        priorsText.setText(String.valueOf(maxPriors));
        add(priorsText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL, 
                                               globalInsets, 0, 0)
        );
        
        // Create panel for button
        JPanel anActionPanel = new JPanel(new FlowLayout());
        saveButton = WidgetFactory.getInstance().getJButton("Save");
        saveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        saveButton.addActionListener(this);
        anActionPanel.add(saveButton);
        add(anActionPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH, 
                                                  globalInsets, 0, 0)
        );        
    }
    
    /**
     * Save the values entered to site preference.
     * Only values in range 1-1000 are accepted
     * @return Whether changes saved successfully
     */
    private boolean savePreference()
    {
    	// -1 lies outside the accepted range, so an empty or non-numeric entry ends in the warning
    	// branch.
    	int value = -1;
    	try
     	{
     		value = Integer.parseInt(priorsText.getText());
     	}
     	catch (Exception e) {/* Ignore, value already invalidated*/}
    	
    	if((value >= 1) && (value <= MAX_COMPARISON_STUDIES))
    	{
    		// The preference is written only when the value changed, but an unchanged valid value
    		// still returns true and closes the dialog.
    		if (value != maxPriors)
    		{
    			maxPriors = value;
    			PreferenceManager.getInstance().setSitePreference("maxPriorsInComparisonMenu", 
    				                                              String.valueOf(maxPriors));
    		}
    		
    		return true;
    	}
    	else
    	{
    		// The Synth look and feel is set again before the message box is created, so it is
    		// built under the same look and feel.
    		LookAndFeelManager.setSynthLookAndFeel();
    		JOptionPane.showMessageDialog(this,
    												  "Invalid value. Please enter a number between 1 and " + 
    		                                          MAX_COMPARISON_STUDIES + ".",
                                                      "Invalid input", 
                                                      JOptionPane.WARNING_MESSAGE);
    		return false;
    	}
     
    }
    
    /**
     * Function to perform actions of buttons
     * @param e Event that invoked the function
     */
    public void actionPerformed(ActionEvent e) 
    {
        Object aSource = e.getSource();
        
        if(aSource.equals(saveButton))
        {
        	// The dialog stays open after the invalid-input warning, so the user can correct the
        	// value.
        	if (savePreference())
        	{
        		this.dispose();
        	}
        }
    }
    
}
