package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.rtwl.client.WorklistSubscription;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AutoCompleteComboBox;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Control that shows combo box with existing worklists.
 * Selecting a worklist loads it; right-clicking shows the worklist menu.
 */
public class WorklistSelectionPanel extends JPanel
{

    private static final long serialVersionUID = 3540430018738946410L;

    /**
     * Instance of launcher in charge of loading worklists.
     */
    protected WorklistLauncher itsLauncher;

    /**
     * Panel with worklist status thumbnails.
     */
    private WorklistStatusPanel itsStatusPanel;

    /**
     * ID of current selection.
     */
    private int itsSelectedId = -1;

    /**
     * List of  existing worklists.
     */
    private WorklistDefinition[] itsWorklists;

    /**
     * Menu controller.
     */
    private WorklistMenu itsMenuController;

    /**
     * Indicative of the fact that list of worklists is being updated and 
     * no action should be taken upon changes to selection.
     */
    private volatile boolean itsIgnoreActions = false;

    /**
     * Item 0 is the "Please Select" placeholder, so worklist i sits at combo index i + 1.
     */
    private AutoCompleteComboBox itsSelectionBox;

    /**
     * Worklist selection panel to be used within other panels so neither does
     * it respond to user actions nor user can change selection.
     */
    private boolean isEmbedded = false;

    /**
     * Interactive worklist selection panel.  User can select one worklist from the box's dropdown.
     * @param theWorklists existing worklists
     * @param theLauncher
     */
	public WorklistSelectionPanel(WorklistDefinition[] theWorklists, WorklistLauncher theLauncher ) {
		// Only the interactive panel gets the selection listener. Embedded panels never load
		// worklists on selection.
		this(theWorklists, theLauncher, "", false);
		itsSelectionBox.addActionListener(
			event -> {
				// Set while the item list is rebuilt in code, so the rebuild does not trigger
				// loads.
				if ( itsIgnoreActions ) return;
				WorklistDefinition aWklist = null;
				JComboBox aComboBox = (JComboBox) event.getSource();
				// Items are worklist names. The placeholder matches no worklist and is ignored.
				// With duplicate names, the first match wins.
				if (aComboBox.getSelectedItem() instanceof String) {
					String name = (String) aComboBox.getSelectedItem();
					if (itsWorklists != null) {
						for (WorklistDefinition wrk : itsWorklists) {
							if (name.equals(wrk.getName())) {
								aWklist = wrk;
								break;
							}
						}
					}
				}
				if (aWklist == null) return;
				final WorklistDefinition aWorklist = aWklist;
				// The ID is recorded before loading starts, so getSelectedWorklistID reports it
				// during the load.
				itsSelectedId = aWorklist.getId();
				itsStatusPanel.setStatusIndicator( 1 );

				itsStatusPanel.setWorklistName( aWklist.getName() );

				// Start animation, it will be ended in done() method
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsLauncher.getWorklistDisplay());

				// Loads off the event dispatch thread. done runs on that thread after the load
				// finishes, repaints, and closes the spinner.
				SwingWorker< Void, Void > aWorker = new SwingWorker< Void, Void >()
				{
					@Override
					public Void doInBackground()
					{
						itsLauncher.loadWorklist(aWorklist.getId(), true);
						return null;
					}

					@Override
					public void done()
					{
						repaint();
						aSpinningProgressIndicator.dispose();
					}
				};

				aWorker.execute();
			}
		);
	}
    public WorklistSelectionPanel(WorklistDefinition[] theWorklists, WorklistLauncher theLauncher, String title ) {
    	// Embedded panel: shows the title instead of the combo box and reports the launcher's last
    	// loaded ID.
    	this(theWorklists, theLauncher, title, true);
    	itsSelectionBox.setEnabled(false);
    }
    /**
     * Worklist selection panel.  If embedded is true, it does not respond to user clicks and is simply a label of the worklist.
     * @param theWorklists
     * @param theLauncher
     * @param embedded
     */
    private WorklistSelectionPanel(WorklistDefinition[] theWorklists, WorklistLauncher theLauncher, String title, boolean embedded ) 
    {
        // theWorklists must not be null, because its length is read below.
        super( new BorderLayout() );
        itsLauncher = theLauncher;

	    LookAndFeelManager.setSynthLookAndFeel();

	    MouseMenuAdapter aMouseAdapter = new MouseMenuAdapter();
        addMouseListener( aMouseAdapter );
        // A single menu controller is kept. It rebuilds the popup on each right-click.
        itsMenuController = new WorklistMenu( this );

		WorklistLauncher.setComponentBackgroundColor(this);

        String[] names;

        itsWorklists = theWorklists;


        names = new String[ theWorklists.length ];
        for ( int i = 0; i < names.length; i++ )
        	names[ i ] = theWorklists[ i ].getName();


        this.isEmbedded = embedded;

        itsSelectionBox = new AutoCompleteComboBox(names);
        itsSelectionBox.insertItemAt("Please Select", 0);
        itsSelectionBox.setSelectedIndex(0);
        itsSelectionBox.setEnabled(!embedded);

        Component[] aSelectionBoxComponents = itsSelectionBox.getComponents();

        // The listener is also added to the combo box arrow button, so a right-click there opens
        // the menu and a left press refreshes the names.
        for ( Component aSelectionBox : aSelectionBoxComponents )
        {
            if ( aSelectionBox instanceof JButton )
                aSelectionBox.addMouseListener( aMouseAdapter );
        }

        JPanel aPanel = WidgetFactory.getInstance().getJPanel();
        // An embedded panel shows a 15-pixel strut and a bold title label in place of the combo
        // box.
        aPanel.add(  embedded ? Box.createHorizontalStrut(15) : itsSelectionBox );
        if (embedded) {
        	JLabel titleLabel = new JLabel(title);
        	titleLabel.setFont(com.torvodor.viewer.synth.ui.widget.WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
        	aPanel.add( titleLabel);
        }
        itsStatusPanel = new WorklistStatusPanel( this, theLauncher.itsViewerType );
        itsStatusPanel.setName( "jPanel_WorklistStatusPanel" );
        aPanel.add( itsStatusPanel );
        if ( itsWorklists == null || itsWorklists.length == 0 )
        {
            itsSelectionBox.setSelectedIndex( 0 );
        	if (!embedded) 
        		itsStatusPanel.setWarning("No worklists available");
        }
        
        WorklistLauncher.setComponentBackgroundColor(aPanel);


        add( aPanel, BorderLayout.BEFORE_LINE_BEGINS );

        LookAndFeelManager.resetSystemLookAndFeel();
    }

    public WorklistStatusPanel getStatusPanel()
    {
        return itsStatusPanel;
    }

    public int getSelectedWorklistID()
    {
    	// An embedded panel never updates itsSelectedId, so it reports the launcher's last loaded
    	// worklist instead.
    	if (isEmbedded)
    		return itsLauncher.getLastLoadedWorklistID();
        return itsSelectedId;
    }
    public boolean isEmbedded() {
    	return isEmbedded;
    }
    /**
     * Sets proper worklist as active
     *
     * @param theWorklistId ID of desired worklist.
     * @return false means worklist selection is not changed due to requested ID
     */
    public boolean selectWorklist( int theWorklistId )
    {
        // Returns false for an empty list or an ID of -1, and leaves the selection unchanged.
        if ( itsWorklists == null || itsWorklists.length == 0 || theWorklistId == -1 )
            return false;

        int aSelectedIndex = -1;
        for ( int anIndex = 0; anIndex < itsWorklists.length ; anIndex++ )
        {
            if ( itsWorklists[ anIndex ].getId() == theWorklistId )
            {
                itsSelectedId = theWorklistId;
                // Shifted by one for the placeholder. For example, a match at array index 2
                // selects combo index 3.
                aSelectedIndex = anIndex+1;
                break;
            }
        }

        if ( aSelectedIndex == -1 )
        {
            // An unknown ID selects the placeholder and leaves itsSelectedId unchanged.
            aSelectedIndex = 0;
        }

        // Set selected worklist in selection combo box
        int aSelectionOld = itsSelectionBox.getSelectedIndex();
        boolean aSelectionChanged = (aSelectedIndex != aSelectionOld);
        // itsIgnoreActions is not set here, so the selection listener of an interactive panel can
        // react to this change.
        itsSelectionBox.setSelectedIndex( aSelectedIndex );

        return aSelectionChanged;
    }

    /**
     * Sets list of worklists and refreshes UI
     *
     * @param theWorklists list of worklists
     */

    public void setWorklists( WorklistDefinition[] theWorklists )
    {
        itsWorklists = theWorklists;

        if ( itsWorklists != null && itsWorklists.length > 0 )
        {
            itsStatusPanel.setWarning( "" );
            itsStatusPanel.revalidate();
        }

        // Determine already selected worklist
        Object aSelectedObject = itsSelectionBox.getSelectedItem();
        String aSelectedWorklistName = null;
        if ( aSelectedObject instanceof WorklistDefinition )
            aSelectedWorklistName = ( ( WorklistDefinition ) aSelectedObject ).getName();
        else if ( aSelectedObject instanceof String && itsSelectionBox.getSelectedIndex() > 0 )
            aSelectedWorklistName = ( String ) aSelectedObject;

        // Suppresses the selection listener until the list is rebuilt and the selection restored.
        // It is cleared at the end of this method.
        itsIgnoreActions = true;
        itsSelectionBox.setFocusable( false );
        itsSelectionBox.removeAllItems();
        itsSelectionBox.addItem( "Please Select" );
        // Falls back to the placeholder when the previous selection is not found.
        int aSelectedIndex = 0;

        itsSelectionBox.setFocusable( true );
        if ( itsWorklists != null )
        {
            // Add worklists to the combo box.
            for ( int i = 0; i < itsWorklists.length; i++ )
            {
                // Index 0 holds "Please Select", so worklists start at index 1
                if ( itsWorklists[ i ].getName().equals( aSelectedWorklistName ) )
                    aSelectedIndex = i + 1;

                itsSelectionBox.addItem( itsWorklists[ i ].getName() );
            }
        }

        // Set back selected worklist
        itsSelectionBox.setSelectedIndex( aSelectedIndex );
        itsSelectionBox.revalidate();
        itsIgnoreActions = false;
    }

    public WorklistDefinition[] getWorklists()
    {
        return itsWorklists;
    }

    /**
     * Gets reference to worklist launcher which controls this panel.
     */
    public WorklistLauncher getLauncher()
    {
        return itsLauncher;
    }


    /**
     * Implementation of mouse listener.
     */
    private class MouseMenuAdapter extends MouseAdapter
    {
        @Override
        public void mousePressed( MouseEvent theEvent )
        {
            // Builds the menu anew on each right-click, so item state reflects the current
            // selection and view.
            if ( SwingUtilities.isRightMouseButton( theEvent ) )
            {
                itsMenuController.createMenu();
                itsMenuController.showMenu( theEvent.getComponent(), theEvent.getX(), theEvent
                        .getY() );
            }
            else if (theEvent.getSource() instanceof JButton &&
                !WorklistSubscription.hasActiveSubscription())    // Combo box button pressed: refresh the worklist names
            {
                // Replaces the cached definitions with a fresh list from the launcher. The
                // placeholder is kept first so indices stay shifted by one.
                itsWorklists = itsLauncher.getWorklists( true );
                // Guards refreshValues so that rebuilding the values does not start a load.
                itsIgnoreActions = true;
                List<String> aWorklsitNames = new ArrayList<String>();
                aWorklsitNames.add( "Please Select" );
                for (WorklistDefinition worklist : itsWorklists) {
                	aWorklsitNames.add(worklist.getName());
                }
                itsSelectionBox.refreshValues( aWorklsitNames );
                itsIgnoreActions = false;
            }
        }
    }
}
