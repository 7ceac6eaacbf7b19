/*
 * Builds a panel of workflow-status filters for prior searches, one "Filter on …" checkbox per
 * dimension with an indented box of status checkboxes beneath it, and turns the user's choices to
 * and from a small XML string kept as a site preference. The constructor collects titles and
 * statuses per dimension ID and then calls initUI. initUI parses any saved XML through
 * getDimensionSelections into selectedDimensionStatusMap before building the checkboxes, so each
 * new checkbox can take its saved state. StatusFilterListener shows a dimension's status box while
 * its checkbox is ticked, and ticks the dimension whenever one of its statuses is chosen.
 * getXMLPriorSearchDimensionStatusSelection walks the status checkboxes back into XML that
 * getDimensionSelections can read again.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PriorSearchDimensionsPanel extends JPanel
{
    /**
     * Root element name, used both when writing the XML and when finding the element to read back.
     */
    private static final String PRIOR_SEARCH_WORKFLOW_STATUSES = "PriorSearchWorkflowStatuses";
    /**
     * The next two are pseudo-statuses that are not service status IDs, so their checkbox IDs get
     * a ":dimensionID" suffix to keep them distinct per dimension.
     */
    private static final String SAME_AS_PRIMARY_STUDY = "Same as primary study";
    private static final String PRIORS_FILTER_ON = "Filter on ";
    private static final String NONE_AS_FILTER_OPTION = "None";
    private static final Logger logger = Logger.getLogger(PriorSearchDimensionsPanel.class);

    /**
     * Every status checkbox of every dimension, keyed by checkbox ID;
     * getXMLPriorSearchDimensionStatusSelection reads selections from here.
     */
    private final Map<String, CheckBoxWithID> statusCheckboxes;

    /**
     * Dimension checkboxes keyed by dimension ID; the listener and the XML writer look up a
     * status's dimension here through the status's parent ID.
     */
    private final Map<Integer, CheckBoxWithID> dimensionCheckBoxes;
    /**
     * Status box of each dimension, shown or hidden by StatusFilterListener.stateChanged.
     */
    private final Map<Integer, JComponent> dimensionBoxContainers;
    /**
     * Saved selection per dimension ID, holding checkbox IDs (pseudo-statuses carry the
     * ":dimensionID" suffix); a dimension that is a key here starts ticked and expanded.
     */
    private final Map<Integer, Set<String>> selectedDimensionStatusMap = new HashMap<Integer, Set<String>>();

    private final StatusFilterListener listener;
    private static final long serialVersionUID = -1029285899933741373L;
    private static final int INDENT_WIDTH = 10;

    private final WorkflowStatusServiceClient workflowStatusServiceClient;

    /**
     * Dimension IDs are used as map keys, so a repeated ID keeps only the last dimension's
     * statuses and title.
     */
    public PriorSearchDimensionsPanel(List<WorkflowStatusDimension> searchDimensions)
    {
        dimensionCheckBoxes = new HashMap<Integer, CheckBoxWithID>();
        dimensionBoxContainers = new HashMap<Integer, JComponent>();
        statusCheckboxes = new HashMap<String, CheckBoxWithID>();
        listener = new StatusFilterListener();
        Map<Integer, List<WorkflowStatusD>> dimensionStatusMap = new HashMap<Integer, List<WorkflowStatusD>>();

        Map<Integer, String> filterTitleMap = new HashMap<Integer, String>();
        for (WorkflowStatusDimension searchDimension : searchDimensions)
        {
            dimensionStatusMap.put(searchDimension.getDimId(), searchDimension.getWorkflowStatuses());
            String filterTitle = PRIORS_FILTER_ON + searchDimension.getName();
            if(searchDimension.getName().equalsIgnoreCase("ology")){
                filterTitle = "Filter on '" + searchDimension.getName().toLowerCase();
            }
            filterTitleMap.put(searchDimension.getDimId(), filterTitle);
        }

        // Must be set before initUI runs, because initUI calls getDimensionSelections, which
        // queries this client for the known dimension and status IDs.
        workflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(PreferenceManager.getInstance().getServerURL());
        initUI(filterTitleMap, dimensionStatusMap);
    }

    /**
     * @param dimensionID  The dimension ID
     * @param statusList Status list
     * @param includeNoneOption whether a "None" option is added
     * @return Status UI Components
     */
    private JComponent getDimensionJPanel(int dimensionID, List<WorkflowStatusD> statusList, boolean includeNoneOption)
    {

        // Stacks one checkbox per service status, then "Same as primary study", then "None" only
        // when includeNoneOption is set; each checkbox is also registered in statusCheckboxes.
        Box verticalBox = Box.createVerticalBox();

        for (WorkflowStatusD status : statusList)
        {
            CheckBoxWithID statusCheckbox = getCheckBoxWithID(dimensionID, status.getStatusId(), status.getDisplayName());
            statusCheckboxes.put(statusCheckbox.getId(), statusCheckbox);
            verticalBox.add(statusCheckbox);
        }

        CheckBoxWithID statusCheckbox = getCheckBoxWithID(dimensionID, SAME_AS_PRIMARY_STUDY, SAME_AS_PRIMARY_STUDY);
        statusCheckboxes.put(statusCheckbox.getId(), statusCheckbox);
        verticalBox.add(statusCheckbox);

        if (includeNoneOption)
        {
            statusCheckbox = getCheckBoxWithID(dimensionID, NONE_AS_FILTER_OPTION, NONE_AS_FILTER_OPTION);
            statusCheckboxes.put(statusCheckbox.getId(), statusCheckbox);
            verticalBox.add(statusCheckbox);
        }

        verticalBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        return verticalBox;
    }

    /**
     * Builds a status checkbox whose parent ID is the dimension ID as a string and applies any
     * saved selection for that dimension.
     */
    private CheckBoxWithID getCheckBoxWithID(int dimensionID, String statusID, String displayName)
    {
        String checkboxID;
        if (StringUtils.isNullOrEmpty(statusID))
        {
            // With no status ID, the display name becomes the ID with spaces, hyphens and
            // underscores removed and upper-cased, e.g. "In - Progress_x" gives "INPROGRESSX".
            checkboxID = displayName.replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "").toUpperCase();
        }
        else if (SAME_AS_PRIMARY_STUDY.equals(statusID) || NONE_AS_FILTER_OPTION.equals(statusID))
        {
            // e.g. "None" in dimension 7 becomes "None:7"; this matches the form
            // getDimensionSelections rebuilds from saved XML.
            checkboxID = statusID + ":" + dimensionID;
        }
        else
        {
            checkboxID = statusID;
        }

        CheckBoxWithID statusCheckbox = new CheckBoxWithID(checkboxID, String.valueOf(dimensionID), displayName);
        // With no saved entry for the dimension, the checkbox keeps JCheckBox's default unselected
        // state.
        Set<String> savedStatuses = selectedDimensionStatusMap.get(dimensionID);
        if (savedStatuses != null)
        {
            statusCheckbox.setSelected(savedStatuses.contains(checkboxID));
        }
        // Status checkboxes get only the action listener, so only user clicks on them reach
        // actionPerformed.
        statusCheckbox.addActionListener(listener);
        return statusCheckbox;
    }

    /**
     * @param indentWidth
     * @return Get the indented Panel
     */
    private Component getIndentedPanel(int indentWidth)
    {
        // Builds a label of indentWidth spaces to use as a left spacer; with INDENT_WIDTH it is
        // ten spaces wide.
        StringBuilder paddingStr = new StringBuilder();
        for (int i = 0; i < indentWidth; i++)
        {
            paddingStr.append(" ");
        }
        return new JLabel(paddingStr.toString());
    }

    /**
     * Serves both kinds of checkbox: dimension checkboxes register it as a ChangeListener, status
     * checkboxes as an ActionListener.
     */
    private class StatusFilterListener implements ChangeListener, ActionListener
    {
        public void stateChanged(ChangeEvent e)
        {
            if (e.getSource() instanceof CheckBoxWithID)
            {
                CheckBoxWithID dimensionCheckBox = (CheckBoxWithID) e.getSource();
                // A dimension checkbox's ID is its dimension ID as a decimal string, so it parses
                // back to the key used in dimensionBoxContainers.
                Component statusContainer = dimensionBoxContainers.get(Integer.parseInt(dimensionCheckBox.getId()));
                if (statusContainer != null)
                {
                    // The status box follows the dimension checkbox; revalidate and repaint let
                    // the panel lay out again around the shown or hidden box.
                    statusContainer.setVisible(dimensionCheckBox.isSelected());
                    revalidate();
                    repaint();
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() instanceof CheckBoxWithID)
            {
                CheckBoxWithID parameterCheckBox = (CheckBoxWithID) e.getSource();
                // Only selecting a status ticks its dimension; unticking a status leaves the
                // dimension as it is.
                if (parameterCheckBox.isSelected())
                {
                    // The parent ID of a status checkbox is the ID of its dimension
                    CheckBoxWithID statusCheckbox = parameterCheckBox.getParentId() == null ? null
                            : dimensionCheckBoxes.get(Integer.parseInt(parameterCheckBox.getParentId()));
                    if(statusCheckbox != null && !statusCheckbox.isSelected())
                    {
                        // setSelected fires a change event on the dimension checkbox, so
                        // stateChanged then makes its status box visible.
                        statusCheckbox.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Lays out each dimension checkbox followed by an indented row holding its status box.
     */
    private void initUI(Map<Integer, String> filterTitleMap, Map<Integer, List<WorkflowStatusD>> dimensionStatusMap)
    {
        Box mainPanelBox = Box.createVerticalBox();

        //Get the Prior Dimension Status Selection values from the saved site preference Key
        String xmlPreference = PreferenceManager.getInstance().getSitePreference("priorSearchDimensionStatusSelection");
        // The "None" option appears only when this server setting is true; it defaults to false.
        boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);

        //To convert the xml content into selected dimension status map content.
        if (!StringUtils.isNullOrEmpty(xmlPreference))
        {
            // On a parse failure getDimensionSelections returns null or a partly filled map, so
            // the map is only filled when the result is non-null.
            selectedDimensionStatusMap.clear();
            Map<Integer, Set<String>> savedSelections = getDimensionSelections(xmlPreference);
            if (savedSelections != null)
            {
                selectedDimensionStatusMap.putAll(savedSelections);
            }
        }

        // Iteration follows HashMap key order, so dimensions are not laid out in list order.
        for (int dimensionID : filterTitleMap.keySet())
        {
            CheckBoxWithID dimensionCheckBox = new CheckBoxWithID(String.valueOf(dimensionID), filterTitleMap.get(dimensionID));
            // A dimension starts ticked only if the saved preference had an entry for it.
            dimensionCheckBox.setSelected(selectedDimensionStatusMap.containsKey(dimensionID));
            dimensionCheckBox.addChangeListener(listener);
            dimensionCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanelBox.add(dimensionCheckBox);
            dimensionCheckBoxes.put(dimensionID, dimensionCheckBox);

            JPanel indentedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            indentedPanel.add(getIndentedPanel(INDENT_WIDTH));
            JComponent dimensionUIComponent = getDimensionJPanel(dimensionID, dimensionStatusMap.get(dimensionID), includeNoneOption);
            indentedPanel.setAlignmentX(LEFT_ALIGNMENT);

            indentedPanel.add(dimensionUIComponent);
            mainPanelBox.add(indentedPanel);

            // Initial visibility matches the dimension checkbox, because stateChanged only runs on
            // later changes.
            dimensionUIComponent.setVisible(selectedDimensionStatusMap.containsKey(dimensionID));
            dimensionBoxContainers.put(dimensionID, dimensionUIComponent);
        }

        add(mainPanelBox, java.awt.BorderLayout.CENTER);
    }

    /**
     * A checkbox carrying its own ID and an optional parent ID; status checkboxes use the
     * dimension ID as parent, dimension checkboxes have none.
     */
    public class CheckBoxWithID extends JCheckBox
    {
        private static final long serialVersionUID = 797657490050668229L;
        private final String id;
        private final String parentId;

        public CheckBoxWithID(String id, String text)
        {
            this(id, null, text);
        }

        public CheckBoxWithID(String id, String parentId, String text)
        {
            super(text);
            this.id = id;
            this.parentId = parentId;
        }

        public String getId()
        {
            return id;
        }

        public String getParentId()
        {
            return parentId;
        }
    }

    /**
     * @return String
     */
    public String getXMLPriorSearchDimensionStatusSelection()
    {
        //To get the selected checkbox status with in the related dimension
        Map<String, Set<String>> selectedStatusDimensions = new HashMap<String, Set<String>>();
        // Groups selected status IDs by their parent dimension ID, keeping only groups whose
        // dimension checkbox is ticked.
        for (CheckBoxWithID statusCheckBox : statusCheckboxes.values())
        {
            if (statusCheckBox.isSelected())
            {
                logger.warn(statusCheckBox.getId());
                // Pseudo-status IDs such as "Same as primary study:4" share a map with real status
                // IDs, so their parent ID is what ties them to the dimension.
                Set<String> selectedList = selectedStatusDimensions.get(statusCheckBox.getParentId());
                if (selectedList == null)
                {
                    selectedList = new HashSet<String>();
                    // When the dimension is unticked the new set is never stored, so its statuses
                    // are dropped from the result.
                    if(dimensionCheckBoxes.get(Integer.parseInt(statusCheckBox.getParentId())).isSelected())
                    {
                        selectedStatusDimensions.put(statusCheckBox.getParentId(), selectedList);
                    }
                }
                // Strips the ":dimensionID" suffix, e.g. "None:4" is written as "None"; plain
                // status IDs pass through unchanged.
                selectedList.add(statusCheckBox.getId().split(":")[0]);
            }
        }
        //To convert the status with in the dimension into xml string
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder = valueBuilder.append("<");
        valueBuilder = valueBuilder.append(PRIOR_SEARCH_WORKFLOW_STATUSES);
        valueBuilder = valueBuilder.append(">");
        // Produces e.g. <PriorSearchWorkflowStatuses><Dimension
        // ID="4"><StatusSelected>A,None</StatusSelected></Dimension></PriorSearchWorkflowStatuses>;
        // a ticked dimension with no selected statuses is left out.
        for (String dimensionID : selectedStatusDimensions.keySet())
        {
            valueBuilder = valueBuilder.append("<Dimension ID=");
            valueBuilder = valueBuilder.append("\"");
            valueBuilder = valueBuilder.append(dimensionID);
            valueBuilder = valueBuilder.append("\"");
            valueBuilder = valueBuilder.append(">");
            valueBuilder = valueBuilder.append("<StatusSelected>");

            StringBuilder statusesValue = new StringBuilder();

            for(String status : selectedStatusDimensions.get(dimensionID))
            {
                statusesValue = statusesValue.append(status);
                statusesValue = statusesValue.append(",");
            }
            // Drops the trailing comma; each stored set holds at least one status, so the builder
            // is never empty here.
            valueBuilder = valueBuilder.append(statusesValue.substring(0, statusesValue.length() - 1));
            valueBuilder = valueBuilder.append("</StatusSelected>");
            valueBuilder = valueBuilder.append("</Dimension>");
        }
        valueBuilder = valueBuilder.append("</");
        valueBuilder = valueBuilder.append(PRIOR_SEARCH_WORKFLOW_STATUSES);
        valueBuilder = valueBuilder.append(">");

        return valueBuilder.toString();
    }

    /**
     * dimension selections
     * @param xmlPreference
     * @return
     */
    public Map<Integer, Set<String>> getDimensionSelections(String xmlPreference)
    {
        // Returns null for empty input; otherwise maps dimension ID to the set of selected
        // checkbox IDs, dropping dimensions and statuses the service no longer reports.
        if (StringUtils.isNullOrEmpty(xmlPreference))
            return null;

        Map<Integer, Set<String>> savedDimensionMap = null;

        // These service calls happen before the try block, so their failures are not caught here.
        Map<Integer, String> allDimensionIDAndNameMap = workflowStatusServiceClient.getAllDimensionIDAndNameMap();
        Map<String, String> allStatusIDAndNameMap = workflowStatusServiceClient.getAllStatusIDAndNameMap();

        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE and keeps entity references unexpanded while parsing the stored
            // string.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(xmlPreference));
            Document document = documentBuilder.parse(source);
            // Only the first PriorSearchWorkflowStatuses element is read.
            Element priorSearchElement = (Element) document.getElementsByTagName(PRIOR_SEARCH_WORKFLOW_STATUSES).item(0);
            NodeList aChildNodes = priorSearchElement.getChildNodes();
            savedDimensionMap = new HashMap<Integer, Set<String>>();

            for (int i = 0; i < aChildNodes.getLength(); i++)
            {
                Node aChildNode = aChildNodes.item(i);
                String aTagName = aChildNode.getNodeName();
                // Child nodes include whitespace text nodes, so only Dimension elements with
                // content are handled.
                if ("Dimension".equals(aTagName) && aChildNode.getFirstChild() != null)
                {
                    // The ID is read from the element's first attribute, as written by
                    // getXMLPriorSearchDimensionStatusSelection.
                    int dimensionID = Integer.parseInt(aChildNode.getAttributes().item(0).getNodeValue());

                    if (allDimensionIDAndNameMap.get(dimensionID) == null)
                    {
                        logger.warn("The dimension with dimension ID" + dimensionID + " in the saved prior preference had been removed.");
                        continue;
                    }

                    Element element = (Element) document.getElementsByTagName(aTagName).item(i);
                    NodeList nodes = element.getChildNodes();

                    Set<String> savedStatusSet = new HashSet<String>(); 
                    for (int j = 0; j < nodes.getLength(); j++)
                    {
                        Node node = nodes.item(j);
                        String tagName = node.getNodeName();
                        String savedStatuses;
                        String statusSelection = "StatusSelected";

                        if (statusSelection.equals(tagName) && node.getFirstChild() != null)
                        {
                            savedStatuses = node.getFirstChild().getNodeValue();
                            String[] savedStatusesArray = savedStatuses.split(",");

                            for (String savedStatusID : savedStatusesArray)
                            {
                                // Real status IDs are checked against the service's status map;
                                // pseudo-statuses skip that check.
                                if (!SAME_AS_PRIMARY_STUDY.equals(savedStatusID) && !NONE_AS_FILTER_OPTION.equals(savedStatusID))
                                {
                                    if (allStatusIDAndNameMap.get(savedStatusID) == null)
                                    {
                                        logger.warn("The staus with ID" + savedStatusID + " in the saved prior preference had been removed.");
                                    }
                                    else
                                    {
                                        savedStatusSet.add(savedStatusID);
                                    }
                                }
                                else
                                {
                                    // Re-adds the dimension suffix so the value equals the
                                    // checkbox ID, e.g. "None" under dimension 4 becomes "None:4".
                                    savedStatusID = savedStatusID + ":" + dimensionID;
                                    savedStatusSet.add(savedStatusID);
                                }
                            }
                        }
                    }

                    savedDimensionMap.put(dimensionID, savedStatusSet);
                }
            }
        }
        catch (Exception exception)
        {
            // On any parse or conversion error the message is logged and whatever was built so far
            // is returned, or null if the map was never created.
            logger.error("Exception occurs while converting the xml formatted preference to map object" + exception.getMessage());
        }

        return savedDimensionMap;
    }
}
