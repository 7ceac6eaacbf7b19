/*
 * Builds and handles the right-click popup menu of a worklist selection panel, reading state from
 * and writing changes to that panel's launcher and worklist display. createMenu rebuilds every
 * item from scratch and then calls updateMenu to mirror the display's current view, consolidation
 * and default-worklist preference, so it must run before showMenu, which displays the menu it
 * built. actionPerformed dispatches on the event source: view items change the display,
 * make-default writes a preference, reload records cached image counts and then reloads, and the
 * other items open preferences or remove column edits.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.cache.CachedImageCount;
import com.torvodor.client.worklist.core.cache.StudyCachingRequest;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.preferences.PreferencesDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class WorklistMenu implements ActionListener
{
    /**
     * Stays null until createMenu runs, so showMenu needs createMenu to have been called first.
     */
    private JPopupMenu itsMenu;

    private WorklistSelectionPanel itsOwner;

    private JRadioButtonMenuItem itsPatientViewItem;

    private JRadioButtonMenuItem itsDateViewItem;

    /**
     * Left null when the current definition is not a plain worklist; every use checks for null
     * first.
     */
    private JCheckBoxMenuItem consolidatedView;

    /**
     * Always created so that updateMenu can set its state, but it is only attached and listened to
     * when the owner panel is not embedded.
     */
    private JCheckBoxMenuItem itsMakeDefaultItem;

    private JMenuItem itsReloadItem;

    private JMenuItem itsPreferencesItem;
    private JMenuItem itsRemoveMyColumnEditsMenuItem;

    public WorklistMenu(WorklistSelectionPanel theOwner)
    {
        itsOwner = theOwner;
    }

    /**
     * Returns null when there is no owner or no launcher; each caller handles that case.
     */
    private WorklistDisplay getWorklistDisplay()
    {
        WorklistDisplay worklist = null;
        if ( itsOwner != null && itsOwner.getLauncher() != null )
            worklist = itsOwner.getLauncher().getWorklistDisplay();
        return worklist;
    }

    public void createMenu()
    {
        // The Synth look and feel is active only while the items are built and updateMenu runs;
        // the reset at the end restores the system look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
        itsMenu = WidgetFactory.getInstance().getJPopupMenu();

        // Makes the date and patient items mutually exclusive, so selecting one clears the other.
        ButtonGroup aViewGroup = new ButtonGroup();

        // Cleared on every rebuild so that an item from an earlier menu does not survive once the
        // worklist type no longer allows it.
        consolidatedView = null;
        if ( canUseConsolidatedView() )
        {
            String consolidatedViewText = UIManager.getDefaults().getString(
                    "WD.popupmenu.view.text.consolidatedview" );
            consolidatedView = new JCheckBoxMenuItem( consolidatedViewText );
            consolidatedView.setActionCommand( consolidatedViewText );
            consolidatedView.addActionListener( this );
            itsMenu.add( consolidatedView );
            itsMenu.add( new JSeparator() );
        }

        String aDateViewText = UIManager.getDefaults().getString(
                "WD.popupmenu.view.text.datefolderlistview" );
        itsDateViewItem = new JRadioButtonMenuItem( aDateViewText );
        itsDateViewItem.setActionCommand( aDateViewText );
        itsDateViewItem.addActionListener( this );
        aViewGroup.add( itsDateViewItem );
        itsMenu.add( itsDateViewItem );

        String aPatientViewText = UIManager.getDefaults().getString(
                "WD.popupmenu.view.text.patientlistview" );
        itsPatientViewItem = new JRadioButtonMenuItem( aPatientViewText );
        itsPatientViewItem.setActionCommand( aPatientViewText );
        itsPatientViewItem.addActionListener( this );
        aViewGroup.add( itsPatientViewItem );
        itsMenu.add( itsPatientViewItem );

        itsMenu.add( new JSeparator() );

        itsReloadItem = new JMenuItem( "Reload Worklists" );
        itsReloadItem.addActionListener( this );
        itsMenu.add( itsReloadItem );

        // The item is built whether or not the panel is embedded, because updateMenu enables and
        // selects it unconditionally.
        itsMakeDefaultItem = new JCheckBoxMenuItem(UIManager.getDefaults().getString(
                "WD.popupmenu.view.text.makedefaultworklist") );
        if ( !itsOwner.isEmbedded() )
        {
            itsMakeDefaultItem.addActionListener( this );
            itsMenu.add( itsMakeDefaultItem );
        }

        itsRemoveMyColumnEditsMenuItem = new JMenuItem(UIManager.getDefaults().getString(
                "WD.popupmenu.view.text.removemycolumnedits") );
        if (!itsOwner.isEmbedded())
        {
            itsRemoveMyColumnEditsMenuItem.addActionListener( this );
            itsMenu.add( itsRemoveMyColumnEditsMenuItem );
        }

        itsPreferencesItem = new JMenuItem( "Preferences" );
        // The item is always added, but it is only enabled when the user holds the
        // preference-management privilege.
        itsPreferencesItem.setEnabled( PreferenceManager.getInstance().hasPrivilege(
                "mp.usersgroups.managepref" ) );
        itsPreferencesItem.addActionListener( this );
        itsMenu.add( itsPreferencesItem );

        updateMenu();

        LookAndFeelManager.resetSystemLookAndFeel();
    }

    /**
     * Returns true only when the display, its info and its definition are all present and the
     * definition type is Worklist; any missing link gives false.
     */
    private boolean canUseConsolidatedView()
    {
        WorklistDisplay worklistDisplay = getWorklistDisplay();
        if ( worklistDisplay != null
                && worklistDisplay.getDisplayInfo() != null
                && worklistDisplay.getDisplayInfo().getWorklistDefinition() != null )
        {
            WorklistDefinition.Type worklistType = worklistDisplay.getDisplayInfo()
                    .getWorklistDefinition().getWorklistType();
            return worklistType == WorklistDefinition.Type.Worklist;
        }
        return false;
    }

    public void showMenu( Component theComponent, int theX, int theY )
    {
        itsMenu.show( theComponent, theX, theY );
    }

    public void actionPerformed( ActionEvent evt )
    {
        // Each menu item is matched by object identity against the fields set in createMenu.
        if ( evt.getSource() == itsPatientViewItem || evt.getSource() == itsDateViewItem
                || evt.getSource() == consolidatedView )
        {
            WorklistDisplay worklistDisplay = getWorklistDisplay();
            if ( worklistDisplay == null )
                return;
            if ( evt.getSource() == consolidatedView )
            {
                boolean isConsolidated = consolidatedView.isSelected();
                worklistDisplay.setConsolidated( isConsolidated );
            }
            else
                worklistDisplay.switchViews( evt.getSource() == itsPatientViewItem );
        }
        else if ( evt.getSource() == itsMakeDefaultItem )
        {
            // Teaching-folder viewers keep their default under a separate key. Checking the item
            // stores the selected ID, while unchecking it stores the briefcase ID under the same
            // key.
            int selectedID = itsOwner.getSelectedWorklistID();
            String aPref = "defaultWorklist";
            if (itsOwner.getLauncher() != null && itsOwner.getLauncher().itsViewerType == TorvodorBrowser.ViewerType.TEACHINGFOLDERS) {
            	aPref = "defaultTeachingWorklist";
            }
            if ( itsMakeDefaultItem.isSelected() )
                PreferenceManager.getInstance().setPreference(
                		aPref, selectedID, false );
            else
                PreferenceManager.getInstance().setPreference(
                		aPref, getBriefcaseId(), false );
        }
        else if ( evt.getSource() == itsReloadItem )
        {
            WorklistLauncher aWorklistLauncher = itsOwner.getLauncher();
            // Counts are captured only while a study caching request is active: once for each
            // block of the current definition, with the current request's study UID. The reload
            // itself happens in every case.
            CachedImageCount aCacheStudyCachingOnNetworkDisconnectCache = CachedImageCount.getInstance();
            if(aCacheStudyCachingOnNetworkDisconnectCache != null &&
                    aWorklistLauncher.getStudyCachingManager() != null &&
                     aWorklistLauncher.getStudyCachingManager().getCurrentCachingRequest() != null)
            {
                StudyCachingRequest aCurrentlyStudyCahcingReq = aWorklistLauncher.getStudyCachingManager().getCurrentCachingRequest();
                // The block array may be null, which skips the capture loop.
                WorklistBlockLink aWorklistBlockLinks[] = aWorklistLauncher.getWorklistDisplay().getDisplayInfo().getWorklistDefinition().getBlocks();
                if(aWorklistBlockLinks!=null)
                {
                    for(WorklistBlockLink aWorklistBlockLink:aWorklistBlockLinks)
                        aCacheStudyCachingOnNetworkDisconnectCache.captureCachedImageCount(aWorklistBlockLink.getBlockID(), aWorklistLauncher,aCurrentlyStudyCahcingReq.getStudyInstanceUID());
                }
            }
            aWorklistLauncher.reLoadWorklists();

        }
        else if ( evt.getSource() == itsPreferencesItem )
            PreferencesDialog.showDialog(itsOwner.getLauncher().getImageViewerContainer()
                    .getImageViewerContentPane(), null, null, null, null, null);
        else if (evt.getSource() == itsRemoveMyColumnEditsMenuItem)
        {
            RealTimeStudyListPanel.removeColumnEdits(itsOwner.getSelectedWorklistID(), itsOwner.getLauncher());
        }
    }

    /**
     * Selects the date item when the main view is a DateFolderListView and the patient item for
     * any other view. A definition with exactly one block disables the consolidated toggle.
     * isConsolidatedView is compared with Boolean.TRUE, so null counts as not consolidated.
     */
    private void updateMenu()
    {
        WorklistDisplay worklist = getWorklistDisplay();
        if ( worklist == null )
            return;
        AbstractListView aView = worklist.getMainView();
        if ( aView != null )
        {
            if ( aView instanceof DateFolderListView )
                itsDateViewItem.setSelected( true );
            else
                itsPatientViewItem.setSelected( true );

            if ( consolidatedView != null )
            {
                if ( worklist.getDisplayInfo().getWorklistDefinition().getBlocks().length == 1 )
                    consolidatedView.setEnabled( false );

                consolidatedView
                        .setSelected( Boolean.TRUE.equals( worklist.isConsolidatedView() ) );
            }
        }
        else if ( consolidatedView != null )
            consolidatedView.setEnabled( false );

        // createMenu creates fresh radio items, so with no main view neither item is selected, and
        // both end up disabled.
        if ( itsPatientViewItem.isSelected() || itsDateViewItem.isSelected() )
        {
            itsPatientViewItem.setEnabled( true );
            itsDateViewItem.setEnabled( true );
        }
        else
        {
            itsPatientViewItem.setEnabled( false );
            itsDateViewItem.setEnabled( false );
        }

        // An ID of -1 means nothing is selected, so make-default and remove-column-edits are
        // disabled.
        int selectedID = itsOwner.getSelectedWorklistID();
        if ( selectedID != -1 )
        {
            boolean useConsolidatedView = Boolean.TRUE.equals( worklist.isConsolidatedView() );
            // While the display is consolidated, both view items are disabled even if one of them
            // is selected.
            if ( useConsolidatedView )
            {
                itsDateViewItem.setEnabled( false );
                itsPatientViewItem.setEnabled( false );
            }

            itsMakeDefaultItem.setEnabled( true );
            itsRemoveMyColumnEditsMenuItem.setEnabled(true);
            // A missing preference gives -1, which never matches here because selectedID is not
            // -1. For example, selected 12 with stored 12 checks the item, and stored 7 unchecks
            // it.
            int defaultID = PreferenceManager.getInstance().getPreferenceAsInt( "defaultWorklist",
                    -1 );
            if (itsOwner.getLauncher() != null && itsOwner.getLauncher().itsViewerType == TorvodorBrowser.ViewerType.TEACHINGFOLDERS) {
            	defaultID = PreferenceManager.getInstance().getPreferenceAsInt( "defaultTeachingWorklist",
            			-1 );
            }
            if ( selectedID == defaultID )
                itsMakeDefaultItem.setSelected( true );
            else
                itsMakeDefaultItem.setSelected( false );
        }
        else
        {
            itsMakeDefaultItem.setEnabled( false );
            itsRemoveMyColumnEditsMenuItem.setEnabled(false);
        }
    }

    /**
     * Returns -1 when there is no owner; otherwise it uses the launcher's briefcase ID.
     */
    private int getBriefcaseId()
    {
        if ( itsOwner == null )
            return -1;
        else
            return itsOwner.getLauncher().getBriefcaseId();
    }
}
