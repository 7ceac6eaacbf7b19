package com.torvodor.viewer.synth.management.model;

import com.torvodor.viewer.synth.management.UserPanel;

import javax.swing.table.AbstractTableModel;

/**
 * A table model for the Users in the system.
 */
public class UserTableModel extends AbstractTableModel {

	// Constants
    // ----------------------------
    /** For serialization. */
    private static final long serialVersionUID = -5226254166450811464L;

    /** User Login. */
    public final static int USERLOGIN_COLUMNINDEX = 0;

    /** Name. */
    public final static int NAME_COLUMNINDEX = 1;

    /** LDAP Domain. */
    public final static int LDAP_DOMAIN_COLUMNINDEX = 2;
    
    /** User Login. */
    public final static int LOGIN_COLUMNINDEX = -1;

    // ----------------------------
    // Fields
    // ----------------------------
    /** Storage for table data. */
    private UserPanel.UserList itsData;
    
    /** The flag indicating whether to highlight the clicked row. */
    private boolean itsHighlightClickedRowFlag = true;

    /** Storage for column names. */
    private String[] COLUMN_NAMES = { "Login ID", "Name", "LDAP Domain" };

    // ----------------------------
    // Methods
    // ----------------------------
    public UserTableModel(UserPanel.UserList theUserList) {
        // The list is held by reference, so changes made to it elsewhere show up without firing
        // any event.
        itsData = theUserList;
    }

    // --------
    // Override
    // --------

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        // This must equal the length of COLUMN_NAMES. LOGIN_COLUMNINDEX (-1) is excluded, so the
        // table never displays it.
        return 3;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int col) {
        // Valid only for 0 to 2. Passing LOGIN_COLUMNINDEX (-1) throws
        // ArrayIndexOutOfBoundsException.
        return COLUMN_NAMES[col];
    }

    /**
     * Returns the number of rows in the table.
     */
    @Override
    public int getRowCount() {
        return itsData.size();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int row, int col) {
        Object data = null;
        UserPanel.UserListItem  userListItem = itsData.get(row);

        if (col == USERLOGIN_COLUMNINDEX) {
            data = userListItem.getLoginWithoutDomain();
        } else if (col == NAME_COLUMNINDEX) {
            data = userListItem.getUserFullNameOnly();
        } else if (col == LDAP_DOMAIN_COLUMNINDEX) {
            data = userListItem.getDomain();
        } else if (col == LOGIN_COLUMNINDEX){
        	// Only reached by direct callers passing -1. It returns the full login, whereas column
        	// 0 shows it without the domain.
        	data = itsData.get(row).getUserLogin();
        }
        
        // Any column index other than 0, 1, 2 or -1 yields null rather than an error.
        return data;
    }

    // --------
    // Methods
    // --------

    /** Get the user list item for the given row. */
    public UserPanel.UserListItem  getValue(int row) {
        return itsData.get(row);
    }
    
    /**
     * Indicates whether or not the clicked row should be highlighted.
     * @return whether or not the clicked row should be highlighted.
     */
    public boolean getHighlightClickedRowFlag(){
        return itsHighlightClickedRowFlag;
    }

    /**
     * Sets whether the clicked row should be highlighted.
     */
    public void setHighlightClickedRowFlag(boolean theValue){
         // The flag is only stored here. No event is fired, so the view has to read it itself.
         itsHighlightClickedRowFlag = theValue;
    }

    /**
     * Set the whole new dataset. Updates the entire table.
     * @param theUserList the new list of users.
     */
    public void refresh(UserPanel.UserList theUserList) {
        itsData = theUserList;
        // This fires a full data change, so listeners rebuild every row; the previous list is
        // dropped, not merged.
        fireTableDataChanged();
    }

}
