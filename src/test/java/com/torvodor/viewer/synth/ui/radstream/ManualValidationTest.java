/*
 * Opens the Manual Validation panel as the technologist for one chest X-ray study and runs its
 * order searches through the panel's private controls, which are reached by reflection. Each
 * search sets the query type, the text and the unlinked box, clicks Search on the Swing thread,
 * and polls until the results title changes from the marker set before the click. The test then
 * links the first listed order to the study through the order query service. It repeats the
 * searches to see that the order leaves the unlinked results but is still found by its accession.
 */
package com.torvodor.viewer.synth.ui.radstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.util.WebServiceClientCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Tech Panel's Manual Validation tab (OrderLinkNotificationPanel) of SMITH^JOHN's chest X-ray: its
 * order searches list the matching orders of the server, and an unlinked order that Match Order links
 * to the study is no longer listed as unlinked.
 */
public class ManualValidationTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    /**
     * The chest X-ray's Study Instance UID; it opens the panel and is also the study that the
     * order gets linked to.
     */
    private static final String STUDY = "1.2.826.0.1.3680043.2.1143.1003";

    @Test
    public void searchesListTheMatchingOrdersAndALinkedOrderIsNoMoreUnlinked() throws Exception {
        itsServer.startViewerAs("technologist", "technologist1");
        OrderLinkNotificationPanel aPanel = new OrderLinkNotificationPanel(itsServer.getServerURL(), STUDY, true, new OrderLinkNotificationPanel.ExamData());
        // search by: 0 accession, 3 patient name
        assertEquals(Arrays.asList("ACC2008"), search(aPanel, 0, "ACC2008", false));
        // An accession that matches no order gives an empty list.
        assertEquals(Arrays.asList(), search(aPanel, 0, "ACC9999", false));
        // The lower-case "doe" is expected to find the two orders ACC2001 and ACC2002.
        assertEquals(Arrays.asList("ACC2001", "ACC2002"), search(aPanel, 3, "doe", false));
        assertEquals(Arrays.asList("ACC2008"), search(aPanel, 3, "SMITH", true));

        // Match Order, once its move dialog is confirmed
        ManualValidationTableData anOrder = ((ValidationSearchResultsPanel) field(aPanel, "itsValidationSearchResultsPanel")).getOrders().get(0);
        // anOrder is the first row left by the previous search (SMITH, unlinked only, ACC2008).
        // The link is made directly through the service, not through the panel's button.
        assertTrue(WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServer.getServerURL()).doManualLink(anOrder.getReqProcId(), STUDY));
        // The linked order no longer appears among the unlinked orders, but the accession search
        // still finds it.
        assertEquals(Arrays.asList(), search(aPanel, 3, "SMITH", true));
        assertEquals(Arrays.asList("ACC2008"), search(aPanel, 0, "ACC2008", false));
    }

    /** @return the accession numbers that a search of the panel lists. */
    private static List<String> search(OrderLinkNotificationPanel thePanel, int theType, String theText, boolean isUnlinked) throws Exception {
        ValidationSearchResultsPanel aResults = (ValidationSearchResultsPanel) field(thePanel, "itsValidationSearchResultsPanel");
        JComboBox<?> aType = (JComboBox<?>) field(thePanel, "itsQueryTypeComboBox");
        JTextField aText = (JTextField) field(thePanel, "itsQueryByTextBox");
        AbstractButton anUnlinked = (AbstractButton) field(thePanel, "itsShowUnlinkedOrdersCheckBox");
        AbstractButton aSearch = (AbstractButton) field(thePanel, "itsSearchButton");
        // All control changes and the click run on the event dispatch thread, and invokeAndWait
        // returns only after they have run. The "searching" title marks the results as not yet
        // refreshed.
        SwingUtilities.invokeAndWait(() -> {
            aResults.setTitle("searching");
            aType.setSelectedIndex(theType);
            aText.setText(theText);
            anUnlinked.setSelected(isUnlinked);
            aSearch.doClick();
        });
        // Waits up to 150 × 200 ms = 30 seconds for the title to change; if it never changes, the
        // orders read are whatever the panel holds at that point.
        for (int aTry = 0; aTry < 150 && "searching".equals(aResults.getTitleLabel().getText()); aTry++) {
            Thread.sleep(200);
        }
        List<String> anAccessions = new ArrayList<String>();
        // A null order list counts as no results.
        for (ManualValidationTableData anOrder : aResults.getOrders() == null ? new ArrayList<ManualValidationTableData>() : aResults.getOrders()) {
            anAccessions.add(anOrder.getAccessionNumber());
        }
        return anAccessions;
    }

    /**
     * Reads a field declared on the object's own class, not an inherited one, after making it
     * accessible.
     */
    private static Object field(Object theObject, String theName) throws ReflectiveOperationException {
        Field aField = theObject.getClass().getDeclaredField(theName);
        aField.setAccessible(true);
        return aField.get(theObject);
    }
}
