/*
 * Swing panel for an instant-messaging client that shows the contact roster as a tree, with a
 * status panel above it and a user-search field and button below it. Enter in the field or a click
 * on the button runs a search on a worker thread through IMClient. The results are rebuilt as a
 * grouped tree on the event thread, and the centre area switches to a two-tab view (roster,
 * results) until the field is emptied. Presence events update the roster model, add unknown
 * available users under their groups, and then patch the matching search-result nodes. A double
 * click, or Enter in the results tree, opens a chat through IMClient.startChat.
 */
package com.torvodor.im.ui;

import com.torvodor.im.model.IMGroup;
import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserListing;
import com.torvodor.im.model.IMUserNode;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.renderer.IMUserTreeCellRenderer;
import com.torvodor.im.xmpp.IMUtil;
import com.torvodor.im.xmpp.XMPPPresenceChangeEvent;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.ImUser;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.ToggleTabbedPane;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.packet.Presence;

/**
 * The panel holds the IMClient passed in and the roster model, and builds all of its child
 * components in the constructor, so callbacks may arrive as soon as it exists.
 */
public class UserListing extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final Logger itsLogger = Logger.getLogger(UserListing.class);
    private JPanel itsNorthPanel;
    private JScrollPane itsUserListingScrollPane;
    private StatusPanel itsUserStatusPanel;
    private JTree itsUserTree;
    private UserSearchTextField itsUserSearchTextField;
    private JButton itsSearchButton;
    private JPanel itsSouthPanel;
    /**
     * Used for status changes, roster fetches, user search, chat start and the server host name.
     */
    private IMClient itsIMClient;
    /**
     * Model of the main roster tree; updatePresence checks it for null before use.
     */
    protected IMUserListing itsImUserListing;
    /**
     * Placed in the centre area only while search results are shown; otherwise the roster scroll
     * pane sits there directly.
     */
    protected JTabbedPane itsTabbedPaneContainer = new ToggleTabbedPane();
    /**
     * Centre slot whose single child is swapped between the roster scroll pane and the tabbed pane
     * by showSearchResult and removeSearchResult.
     */
    private JPanel itsTreeContainter = null;

    /**
     * The UI is built here, so the tree, model and search field exist before any login or presence
     * call reaches the panel.
     */
    public UserListing(IMClient theIMClient) {
        itsIMClient = theIMClient;
        initGUI();
    }

    /**
     * Lays out three regions: status panel north, search field and button south, roster tree
     * centre. The whole build sits in one try block, so an exception prints a stack trace and
     * leaves any later fields null.
     */
    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout(5, 5);
            this.setLayout(thisLayout);
            this.setName("JPanel_IMUserListing");
            this.setPreferredSize(new java.awt.Dimension(510, 664));
            this.setBorder(new LineBorder(new java.awt.Color(0, 0, 0), 1, false));
            {
                itsNorthPanel = new JPanel();
                BorderLayout jPanel1Layout = new BorderLayout(5, 5);
                this.add(itsNorthPanel, BorderLayout.NORTH);
                itsNorthPanel.setPreferredSize(new java.awt.Dimension(510, 39));
                itsNorthPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                itsNorthPanel.setLayout(jPanel1Layout);
                {
                    itsUserStatusPanel = new StatusPanel(this);
                    itsNorthPanel.add(itsUserStatusPanel, BorderLayout.CENTER);
                }
            }
            {
                itsSouthPanel = new JPanel();
                BorderLayout jPanel2Layout = new BorderLayout();
                itsSouthPanel.setLayout(jPanel2Layout);
                this.add(itsSouthPanel, BorderLayout.SOUTH);
                itsSouthPanel.setPreferredSize(new java.awt.Dimension(510, 34));
                itsSouthPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                itsSouthPanel.setOpaque(false);
                {
                    itsSearchButton = new JButton();
                    itsSearchButton.setName("JButton_IMUserSearchButton");
                    itsSouthPanel.add(itsSearchButton, BorderLayout.EAST);
                    itsSearchButton.setPreferredSize(new java.awt.Dimension(29, 24));
                    WidgetUtils.setIconStates(itsSearchButton, LoadImages.getIconMap("im/icon_Search.svg", 20));
                }
                {
                    // The field gets this panel so its document and setText hooks can swap the
                    // centre area back to the roster.
                    itsUserSearchTextField = new UserSearchTextField(this);
                    // Releasing Enter takes the same path as the search button: both call
                    // searchUsers().
                    itsUserSearchTextField.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(KeyEvent e) {
                            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                searchUsers();
                            }
                        }
                    });
                    itsSouthPanel.add(itsUserSearchTextField, BorderLayout.CENTER);
                    itsUserSearchTextField.setPreferredSize(new java.awt.Dimension(418, 24));
                }
                itsSearchButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        searchUsers();
                    }
                });
            }
            itsTreeContainter = new JPanel(new BorderLayout());
            this.add(itsTreeContainter, BorderLayout.CENTER);
            itsUserListingScrollPane = new JScrollPane();
            itsTreeContainter.add(itsUserListingScrollPane, BorderLayout.CENTER);
            {
                itsUserTree = new JTree();

                DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
                selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);

                // One object serves as both key and mouse listener; its key methods are empty, so
                // only double clicks act.
                UserTreeEventListener userTreeListener = new UserTreeEventListener(this);

                itsUserTree.addKeyListener(userTreeListener);
                itsUserTree.addMouseListener(userTreeListener);

                itsUserTree.setSelectionModel(selectionModel);
                itsUserTree.setCellRenderer(new IMUserTreeCellRenderer());
                itsUserTree.setName("IMTree");
                // A single click expands or collapses a group, while a double click on a user is
                // handled by UserTreeEventListener.
                itsUserTree.setToggleClickCount(1);
                itsUserListingScrollPane.setViewportView(itsUserTree);
                // The root is hidden, so groups show as top-level rows.
                itsUserTree.setRootVisible(false);
                itsUserTree.setBackground(UIManager.getColor("RootPane.TreeBackgroundColor"));
                // Starts empty; roster content arrives later through mergeGroup calls.
                itsImUserListing = new IMUserListing();
                itsUserTree.setModel(itsImUserListing);

            }

            itsUserListingScrollPane.setVisible(true);
            itsUserTree.setVisible(true);

            itsTreeContainter.doLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Change the status and store the status message as a local preference.
     *
     * @param status
     * @param statusMessage
     */
    public void changeStatus(final IMUserStatus status, String statusMessage) {
        // The client call runs first, so if it throws, the status message is not stored in the
        // local preferences.
        itsIMClient.changeStatus(status, statusMessage);
        PreferenceManager aNewPrefManager = PreferenceManager.getInstance();
        aNewPrefManager.setLocalPreference("mergeMessengerUserStatusMessage", statusMessage);
    }

    /**
     * @param user
     */
    private void showChatWindow(IMUser user) {
        // Any exception from startChat is turned into an error dialog and not rethrown, so callers
        // never see a chat-start failure.
        try {
            itsIMClient.startChat(user);
        } catch (Exception e) {
            SynthDialog.showMessageDialogInEventThread("Unable to show the chat window.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /*
     * Internal helper class: opens a chat window when an online user in the
     * global userTree is double-clicked.
     */
    private static class UserTreeEventListener extends MouseAdapter implements KeyListener {

        private UserListing itsUserListing;

        private UserTreeEventListener(UserListing theListing) {
            itsUserListing = theListing;
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        /**
         * Works from the tree's current selection rather than the click point; the first click of
         * a double click has already selected the row. Only IMUserNode rows whose user is online
         * open a chat, so offline users and group rows are ignored.
         */
        public void mouseClicked(MouseEvent e) {
            itsUserListing.itsUserTree.repaint();
            if (e.getClickCount() == 2) {
                if (e.getSource() == itsUserListing.itsUserTree) {
                    TreePath selectionPath = itsUserListing.itsUserTree.getSelectionPath();
                    if (selectionPath != null) {
                        Object imuserNode = selectionPath.getLastPathComponent();
                        if (imuserNode instanceof IMUserNode) {
                            IMUser userObject = (IMUser) ((IMUserNode) imuserNode).getUserObject();
                            if (userObject.isOnline()) {
                                itsUserListing.showChatWindow(userObject);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only shows the logged-in user in the status panel; the roster is filled separately.
     */
    public void userLoggedIn(IMUser loggedInIMUser) {
        itsUserStatusPanel.setCurrentUser(loggedInIMUser);
    }

    /**
     * The roster is fetched on the calling thread, while the merge and tree refresh run later on
     * the event thread. Setting the same model again and calling reload makes the tree redraw the
     * merged groups.
     */
    protected void updateBuddyListInEDT(final IMUser loggedInIMUser) {
        final List<IMGroup> buddyList = itsIMClient.getOnlineUserList();
        final Runnable runnable = new Runnable() {
            public void run() {
                for (IMGroup imGroup : buddyList) {
                    itsImUserListing.mergeGroup(imGroup);
                }
                itsUserTree.setModel(itsImUserListing);
                itsImUserListing.reload();
            }
        };

        SwingUtilities.invokeLater(runnable);
    }

    /**
     * @param theGroup
     */
    protected synchronized void mergeOnlineUsers(IMGroup theGroup) {
        itsImUserListing.mergeGroup(theGroup);
    }

    /**
     * Returns the <code>IMUser</code> object for the <code>theUser</code>.
     *
     * @param theUser
     *            -the user id login
     * @return a <code>IMUser</code> can return null if the user info is
     *         not available
     */
    public IMUser getIMUser(String theUser) {
        return itsImUserListing.getIMUser(theUser);
    }

    /**
     * Returns whether the <code>theUser</code> info is present in the
     * <code>IMUserListing</code> tree.
     *
     * @param theUser
     *            -the user id
     * @return true if the tree has the user otherwise false.
     */
    public boolean hasIMUser(String theUser) {
        // A user counts as present exactly when the roster model's lookup returns non-null.
        return itsImUserListing.getIMUser(theUser) != null ? true : false;
    }

    /**
     * updates the presence.
     *
     * @param xmppPresenceChangeEvent
     */
    public void updatePresence(XMPPPresenceChangeEvent xmppPresenceChangeEvent) {
        // The roster model first tries to update a known user. If the user is unknown and the
        // event is usable, a new IMUser is built and merged into each of its groups. The search
        // results are patched in every case.
        if (itsImUserListing != null) {
            IMUserStatus imStatus = xmppPresenceChangeEvent.getIMStatus();
            String statusMessage = xmppPresenceChangeEvent.getStatusMessage();
            String from = xmppPresenceChangeEvent.getFrom();

            itsLogger.debug(" FROM " + from + " " + from + " " + imStatus);

            // A null return means the sender is not yet in the roster model.
            IMUser user = itsImUserListing.updatePresence(from, imStatus, statusMessage);
            /*
             * If the user is not found in the roster, add the same to the
             * roster, unless the presence is offline or carries no group
             * names.
             */
            if (user == null) {
                List<String> groupNames = xmppPresenceChangeEvent.getGroupNames();
                // An unknown sender is added only for a non-offline presence that names at least
                // one group; anything else is just logged.
                if (!xmppPresenceChangeEvent.isOfflinePresence() && groupNames != null && !groupNames.isEmpty()) {
                    IMUserStatus status = IMUtil.presenceToIMUserStatus(xmppPresenceChangeEvent.getPresence());
                    IMUser imUser = new IMUser(xmppPresenceChangeEvent.getFrom(), statusMessage, status);
                    // The final status is the event's IMStatus, because setStatus runs after the
                    // constructor.
                    imUser.setStatus(imStatus);
                    imUser.setStatusMessage(statusMessage);
                    imUser.setUserName(xmppPresenceChangeEvent.getUserNameForDisplay());
                    imUser.setGroupNames(xmppPresenceChangeEvent.getGroupNames());
                    List<String> groupName = imUser.getGroupNames();

                    // Only available statuses add the user. Each group name gets its own one-user
                    // IMGroup merged into the roster, so groups ["Team", "Ops"] produce two merges
                    // and the user appears under both.
                    if (IMUserStatus.isAvilableStatus(imStatus)) {
                        for (String gpName : groupName) {
                            IMGroup imGroup = new IMGroup(gpName);
                            imGroup.addIMUser(imUser);
                            itsImUserListing.mergeGroup(imGroup);
                            itsUserTree.expandPath(new TreePath(itsImUserListing.getRoot()));
                        }
                    }
                } else {
                    itsLogger.debug("Ignoring the presence change from the user due to insufficient information. User Status: " + xmppPresenceChangeEvent.getIMStatus() + ", Custom Status: "
                            + xmppPresenceChangeEvent.getStatusMessage() + ", Group Name:" + xmppPresenceChangeEvent.getGroupNames());
                }

            }

            // Runs for known and unknown senders alike, so open search results track presence even
            // for users outside the roster.
            itsUserSearchTextField.updateUserPresence(from, imStatus, statusMessage);
        } else {
            itsLogger.error("Failed to update presence.");
        }
    }

    /**
     * Returns the current statusMessage from the status panel.
     *
     * @return the user's custom status message
     */
    public String getUserStatusMessage() {
        return itsUserStatusPanel.getStatusMessage();
    }

    /**
     * Update the current status in the panel.
     *
     * @param status
     */
    public void changeUserStatus(IMUserStatus status) {
        itsUserStatusPanel.setCurrentStatus(status);
    }

    /**
     * A text field used to search users; the results are shown in a tree
     * grouped by group name.
     */
    static class UserSearchTextField extends RoundedTextField implements MouseListener, DocumentListener {
        private static final long serialVersionUID = 1L;

        protected static final int AUTO_COMPLETE_VISIBLE_COUNT = 10;

        private JScrollPane itsScrollPane;

        /**
         * Empty panel at the bottom of the result view.
         */
        private JPanel itsPanel = new JPanel();

        private UserListing itsUserListing;

        /**
         * Replaced on every refreshSearchResult, so code that holds an older model loses its link
         * to the tree.
         */
        protected DefaultTreeModel itsUserSearchTreeModel;

        private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

        private JTree itsUserSearReasultTree;

        private JPanel itsSearchResult;

        /**
         * Static so the results tab in UserListing.showSearchResult can reuse the same icon.
         */
        private static ImageIcon SEARCH_ICON = LoadImages.getImage("im/icon_Search.svg", 20);

        /**
         * Shown above the tree, and the tree hidden, when a search returns nothing.
         */
        private JLabel itsNoResultLabel = null;

        private String itsNoResultMessage = "No users were found matching the name ";

        /**
         * Maps a login to every result node for that user; a user in k groups has k nodes.
         * updateUserPresence looks keys up with the sender's ID passed through
         * IMUtil.getUserWithOutHost, so entries match only when logins have that form.
         */
        private LinkedHashMap<String, ArrayList<DefaultMutableTreeNode>> itsSearchResultMap = new LinkedHashMap<String, ArrayList<DefaultMutableTreeNode>>();

        /**
         * The result panel and tree are built once and reused for every search; only the tree
         * model changes between searches.
         */
        public UserSearchTextField(UserListing theUserListing) {
            super();

            itsNoResultLabel = new JLabel();
            itsUserListing = theUserListing;
            itsUserSearchTreeModel = new DefaultTreeModel(rootNode);
            itsUserSearReasultTree = new JTree();

            DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
            selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);

            itsUserSearReasultTree.setSelectionModel(selectionModel);
            itsUserSearReasultTree.setCellRenderer(new IMUserTreeCellRenderer());
            itsUserSearReasultTree.setName("IMTree");
            itsUserSearReasultTree.setMinimumSize(new Dimension(20, 30));
            itsUserSearReasultTree.setBackground(UIManager.getColor("RootPane.TreeBackgroundColor"));

            itsScrollPane = new JScrollPane(itsUserSearReasultTree);
            itsScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            itsScrollPane.setBorder(null);
            // Keep the scroll bars from stealing focus from the result tree.
            itsScrollPane.getVerticalScrollBar().setFocusable(false);
            itsScrollPane.getHorizontalScrollBar().setFocusable(false);

            itsSearchResult = new JPanel(new BorderLayout());

            itsSearchResult.add(itsScrollPane, BorderLayout.CENTER);
            itsSearchResult.add(itsPanel, BorderLayout.SOUTH);
            itsSearchResult.add(itsNoResultLabel, BorderLayout.NORTH);

            itsPanel.setLayout(new BorderLayout());

            getDocument().addDocumentListener(this);
            itsUserSearReasultTree.addMouseListener(this);

            // Enter in the result tree opens a chat, like a double click does.
            itsUserSearReasultTree.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent theKeyEvent) {
                    if (theKeyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                        showChatWindowForSelectedUser();
                    }
                }
            });

        }

        /**
         * Group rows hold a String and are skipped; only leaves whose object is an ImUser start a
         * chat, through the outer ImUser overload of showChatWindow.
         */
        protected void showChatWindowForSelectedUser() {
            TreePath selectionPath = itsUserSearReasultTree.getSelectionPath();
            if (selectionPath != null) {
                Object imuserNode = selectionPath.getLastPathComponent();
                if (imuserNode instanceof DefaultMutableTreeNode) {
                    Object userObject = ((DefaultMutableTreeNode) imuserNode).getUserObject();
                    if (userObject instanceof ImUser) {
                        itsUserListing.showChatWindow((ImUser) userObject);
                    }
                }
            }
        }

        protected void selectNextPossibleValue() {

        }

        /**
         * super.setText runs first so getText returns the new value; a blank or whitespace-only
         * text then restores the plain roster view, even when the text is set by code.
         */
        public void setText(String t) {
            super.setText(t);

            if (getText() == null || getText().trim().length() == 0) {
                itsUserListing.removeSearchResult();
            }
        }

        /**
         * Results are installed in the tabbed view only while the field is enabled, but focus
         * returns to the field either way.
         */
        protected void showSearchResult() {
            if (isEnabled()) {
                itsUserListing.showSearchResult(itsSearchResult);
            }
            requestFocus();
        }

        /**
         * Updates the user status in the search result tree; offline users
         * are removed from it.
         *
         * @param theUserID
         * @param theStatus
         * @param theStatusMessage
         */
        protected void updateUserPresence(String theUserID, IMUserStatus theStatus, String theStatusMessage) {

            // The map is keyed by ImUser login, so the sender's ID is reduced by
            // IMUtil.getUserWithOutHost before lookup; unknown users are ignored.
            String userWithOutHost = IMUtil.getUserWithOutHost(theUserID);
            if (itsSearchResultMap != null) {
                ArrayList<DefaultMutableTreeNode> imUserNodes = itsSearchResultMap.get(userWithOutHost);
                if (imUserNodes != null) {
                    // Offline users leave the results entirely: the map entry and each of their
                    // nodes are removed. A group left empty is removed too, but the root is kept
                    // because its parent is null. Example: a user alone in "Team" goes offline;
                    // the user node is removed, Team's child count becomes 0, Team's parent is the
                    // root, so Team is removed.
                    if (theStatus == IMUserStatus.OFFLINE) {
                        ArrayList<DefaultMutableTreeNode> aRemovedList = itsSearchResultMap.remove(userWithOutHost);

                        for (DefaultMutableTreeNode anOfflineUserNode : aRemovedList) {
                            TreeNode aParent = anOfflineUserNode.getParent();
                            itsUserSearchTreeModel.removeNodeFromParent(anOfflineUserNode);

                            if (aParent.getChildCount() < 1 && aParent instanceof DefaultMutableTreeNode && aParent.getParent() != null) {
                                itsUserSearchTreeModel.removeNodeFromParent((DefaultMutableTreeNode) aParent);
                            }
                        }
                    } else {
                        // BUSY maps to the dnd mode name, AWAY to away, and any other status to an
                        // empty string. showChatWindow(ImUser) later turns this string back into
                        // an IMUserStatus.
                        String mode = "";

                        if (theStatus == IMUserStatus.BUSY) {
                            mode = Presence.Mode.dnd.name();
                        } else if (theStatus == IMUserStatus.AWAY) {
                            mode = Presence.Mode.away.name();
                        }

                        for (DefaultMutableTreeNode imUserNode : imUserNodes) {
                            ((ImUser) imUserNode.getUserObject()).setPresenceStatus(mode);
                            ((ImUser) imUserNode.getUserObject()).setStatusMessage(theStatusMessage);
                            // nodeChanged tells the tree to redraw each changed row with its new
                            // status and message.
                            itsUserSearchTreeModel.nodeChanged(imUserNode);
                        }
                    }
                }
            }
        }

        /**
         * Runs on the event thread. The index map, root and model are rebuilt from scratch, so
         * nodes from the previous search are dropped. Groups are created the first time they are
         * seen and keep that order. Example: A{Team}, B{Team,Ops}, C{} gives root → Team[A,B],
         * Ops[B], C, with the map holding A→1 node, B→2, C→1.
         */
        protected void refreshSearchResult(final List<ImUser> theListUsers) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    itsSearchResultMap.clear();
                    rootNode = new DefaultMutableTreeNode();
                    itsUserSearchTreeModel = new DefaultTreeModel(rootNode);
                    LinkedHashMap<String, DefaultMutableTreeNode> groupNodes = new LinkedHashMap<String, DefaultMutableTreeNode>();
                    for (ImUser imUser : theListUsers) {
                        List<String> groupNames = imUser.getGroupNames();
                        ArrayList<DefaultMutableTreeNode> treeNodes = itsSearchResultMap.get(imUser.getLogin());
                        if (treeNodes == null) {
                            treeNodes = new ArrayList<DefaultMutableTreeNode>();
                            itsSearchResultMap.put(imUser.getLogin(), treeNodes);
                        }

                        if (groupNames != null && groupNames.size() > 0) {
                            for (String groupName : groupNames) {
                                DefaultMutableTreeNode userNode = new DefaultMutableTreeNode(imUser);
                                treeNodes.add(userNode);
                                DefaultMutableTreeNode groupNode = groupNodes.get(groupName);
                                if (groupNode == null) {
                                    groupNode = new DefaultMutableTreeNode(groupName);
                                    groupNodes.put(groupName, groupNode);
                                    rootNode.add(groupNode);
                                }
                                groupNode.add(userNode);
                            }
                        } else {
                            DefaultMutableTreeNode userNode = new DefaultMutableTreeNode(imUser);
                            treeNodes.add(userNode);
                            rootNode.add(userNode);
                        }
                    }

                    itsUserSearReasultTree.setModel(itsUserSearchTreeModel);

                    int rowCount = itsUserSearReasultTree.getRowCount();

                    for (int row = 0; row <= rowCount; row++) {
                        itsUserSearReasultTree.expandRow(row);
                    }

                    // Focus moves to the result tree so Enter can open a chat right away.
                    itsUserSearReasultTree.requestFocus();

                    // No children under the root means no matches; the label quotes the current
                    // field text and the tree is hidden.
                    if (rootNode.getChildCount() < 1) {
                        itsNoResultLabel.setText(itsNoResultMessage + "\"" + getText() + ".\"");
                        itsNoResultLabel.setVisible(true);
                        itsUserSearReasultTree.setVisible(false);
                    } else {
                        itsUserSearReasultTree.setVisible(true);
                        itsNoResultLabel.setVisible(false);
                    }
                    showSearchResult();
                }
            };

            SwingUtilities.invokeLater(runnable);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            itsUserSearReasultTree.repaint();
            // Only a double click on the result tree opens a chat; single clicks just repaint.
            if (e.getClickCount() == 2) {
                if (e.getSource() == itsUserSearReasultTree) {
                    showChatWindowForSelectedUser();
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Once the document length reaches zero, the plain roster view is restored.
            if (e.getDocument().getLength() == 0) {
                itsUserListing.removeSearchResult();
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Deleting the last character restores the plain roster view.
            if (e.getDocument().getLength() == 0) {
                itsUserListing.removeSearchResult();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {

        }
    }

    /**
     * Called from the worker thread started by searchUsers().
     */
    public List<ImUser> searchUsers(String thePartailUserName) {
        return itsIMClient.searchUsers(thePartailUserName);
    }

    /**
     * Turns a search entry into an IMUser for startChat. The core user ID is used as the chat
     * address; an ID without '@' gets '@' and the IM server host appended, and one that already
     * has '@' is kept as is. The login is then set to the entry's own login.
     */
    private void showChatWindow(ImUser theUserObject) {
        String imServerHostName = itsIMClient.getIMServerHostName();
        String login = String.valueOf(theUserObject.getCoreUserID());
        if (login.indexOf('@') == -1) {
            login += '@' + imServerHostName;
        }

        // Reads the presence string that updateUserPresence may have written into the entry.
        IMUserStatus imUserStatus = IMUserStatus.getIMUserStatus(theUserObject.getPresenceStatus());

        IMUser imUser = new IMUser(login);
        imUser.setStatus(imUserStatus);
        imUser.setUserName(theUserObject.getUserNameForDisplay());
        imUser.setLogin(theUserObject.getLogin());

        showChatWindow(imUser);
    }

    /**
     * The roster scroll pane moves into the first tab and the results into the second. Index 1
     * selects the results tab. The container is cleared first so the tabbed pane is its only
     * child.
     */
    public void showSearchResult(JPanel itsSearchResult) {
        itsTabbedPaneContainer.addTab("", LoadImages.getImage("im/icon_User.svg", 16), itsUserListingScrollPane);
        itsTabbedPaneContainer.addTab("", UserSearchTextField.SEARCH_ICON, itsSearchResult);
        itsTreeContainter.removeAll();
        itsTreeContainter.add(itsTabbedPaneContainer);
        itsTabbedPaneContainer.setSelectedIndex(1);
    }

    /**
     * Clearing the tabs releases the roster scroll pane so it can go back into the centre slot
     * directly.
     */
    public void removeSearchResult() {
        itsTabbedPaneContainer.removeAll();
        itsTreeContainter.removeAll();
        itsTreeContainter.add(itsUserListingScrollPane);
    }

    /**
     * Searches users matching the search field text on a background thread.
     */
    protected void searchUsers() {
        // The indicator is created on the calling thread. The search runs on a new thread, and
        // refreshSearchResult hands the tree rebuild back to the event thread.
        final BlankProgressIndicator aProgressIndicator = new BlankProgressIndicator(this, true);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    List<ImUser> searchUsers = searchUsers(itsUserSearchTextField.getText());
                    itsUserSearchTextField.refreshSearchResult(searchUsers);
                } catch (Exception e) {
                    // search failures are ignored
                } finally {
                    // Disposed in finally, so the indicator closes whether the search succeeds or
                    // throws.
                    aProgressIndicator.dispose();
                }
            }
        };

        new Thread(runnable, "User Search Thread").start();
    }
}
