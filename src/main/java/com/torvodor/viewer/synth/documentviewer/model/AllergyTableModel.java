/*
 * Builds a read-only, five-column Swing table of allergies from a patient's HL7 XML. The
 * constructor parses the XML once. A recursive walk then finds each allergy list element and turns
 * its item children into Allergy rows in itsData. Helper methods read each row's type,
 * description, severity, reaction and date, turning type codes into labels and formatting the
 * date. itsData never changes after construction, so the table methods only read it and no change
 * events are fired.
 */
package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.ui.UIUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AllergyTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    private static final int COLUMN_COUNT = 5;
    /**
     * Order must match the cases in getValueAt and the count in COLUMN_COUNT, because
     * getColumnName reads names by index.
     */
    private ArrayList<String> itsColumnNames = new ArrayList<String>();
    /**
     * Rows in document order, filled only while the constructor runs.
     */
    private ArrayList<Allergy> itsData = new ArrayList<Allergy>();

    private class Allergy {
        public String Type;
        public String Description;
        public String Severity;
        public String Reaction;
        public String IdentificationDate;

        /**
         * Every field starts as the empty string, so an item that lacks a child element shows a
         * blank cell instead of null.
         */
        public Allergy() {
            Type = "";
            Description = "";
            Severity = "";
            Reaction = "";
            IdentificationDate = "";
        }
    }

    private static Logger itsLogger = Logger.getLogger(AllergyTableModel.class);

    public AllergyTableModel(Patient thePatient) {
        itsColumnNames.add("Type");
        itsColumnNames.add("Description");
        itsColumnNames.add("Severity");
        itsColumnNames.add("Reaction");
        itsColumnNames.add("Identification Date");

        LoadAllergies(thePatient);
    }

    /**
     * Null or empty XML adds no rows. A parse error is logged and leaves the table empty, and so
     * is a factory that rejects one of the features below by throwing
     * ParserConfigurationException. This holds because rows are added only after the whole
     * document has parsed.
     */
    private void LoadAllergies(Patient thePatient) {
        try {
            String hl7xml = thePatient.getHl7Xml();
            if ((hl7xml != null) && (hl7xml.length() > 0)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // the HL7 XML must not pull in external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource aSource = new InputSource(new StringReader(hl7xml));
                Document doc = builder.parse(aSource);
                LoadAllergies(doc.getDocumentElement());
            }
        } catch (SAXException theException) {
            itsLogger.error(theException.getMessage(), theException);
        } catch (IOException theException) {
            itsLogger.error(theException.getMessage(), theException);
        } catch (ParserConfigurationException theException) {
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * Depth-first search from the root. Only a node named HL7xml.AL1_L is treated as a list: its
     * direct AL1_L.item children become rows, and nothing below that list is searched. Every other
     * node recurses into its element children, so each such list anywhere in the document adds
     * rows, in document order.
     */
    private void LoadAllergies(Node node) {
        String nodeName = node.getNodeName();

        if (nodeName.equals("HL7xml.AL1_L")) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("AL1_L.item")) {
                    itsData.add(getAllergy(child));
                }
            }
        } else {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    LoadAllergies(child);
            }
        }
    }

    /**
     * Matches direct children by exact name and ignores all others. If a name repeats, the later
     * match overwrites the field.
     */
    private Allergy getAllergy(Node allergyNode) {
        Allergy allergy = new Allergy();

        NodeList children = allergyNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals("AllergyType")) {
                allergy.Type = getAllergyType(child);
            } else if (child.getNodeName().equals("AL1.AllergyCodeMnemonicDescription")) {
                allergy.Description = getAllergyDescription(child);
            } else if (child.getNodeName().equals("AllergySeverity")) {
                allergy.Severity = getElementValue(child).trim();
            } else if (child.getNodeName().equals("AllergyReaction")) {
                allergy.Reaction = getElementValue(child).trim();
            } else if (child.getNodeName().equals("AL1.IdentificationDate")) {
                // The date is formatted at load time, so the cell holds a string.
                allergy.IdentificationDate = UIUtilities.formatDate(getAllergyIdentificationDate(child));
            }
        }

        return allergy;
    }

    /**
     * Exact, case-sensitive match on the trimmed code. An unknown code such as "X" comes back as
     * "X". One-letter codes get two spaces, so their labels start in the same column as the labels
     * of two-letter codes.
     */
    private String getAllergyType(Node typeNode) {
        String type = getElementValue(typeNode).trim();
        if (type.equals("D"))
            type = "D  (Drug)";
        else if (type.equals("DF"))
            type = "DF (Drug/Food)";
        else if (type.equals("DFO"))
            type = "DFO (Drug/Food/Other)";
        else if (type.equals("DO"))
            type = "DO (Drug/Other)";
        else if (type.equals("F"))
            type = "F  (Food)";
        else if (type.equals("FO"))
            type = "FO (Food/Other)";
        else if (type.equals("O"))
            type = "O  (Other)";

        return type;
    }

    /**
     * Appends the trimmed text of every text node at any depth, each followed by a space, then
     * trims the result. For <d>Peanut <b>oil</b></d> this gives "Peanut " + "oil ", so "Peanut
     * oil". A whitespace-only text node between two elements adds an extra space, which can leave
     * two words two spaces apart.
     */
    private String getAllergyDescription(Node descriptionNode) {
        String description = "";

        NodeList children = descriptionNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE)
                description += child.getNodeValue().trim() + " ";
            else if (child.getNodeType() == Node.ELEMENT_NODE)
                description += getAllergyDescription(child) + " ";
        }

        return description.trim();
    }

    /**
     * Starts from the current date and time. A missing or non-numeric Year, Month or Day keeps
     * today's value, and the time of day is always now.
     */
    private Date getAllergyIdentificationDate(Node dateNode) {
        GregorianCalendar calendar = new GregorianCalendar();

        NodeList children = dateNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            try {
            if (child.getNodeName().equals("Year")) {
                // A non-numeric part throws NumberFormatException. It is logged below and that
                // part keeps today's value.
                calendar.set(GregorianCalendar.YEAR, Integer.parseInt(getElementValue(child).trim()));
            } else if (child.getNodeName().equals("Month")) {
                // Calendar months are zero-based, so a Month of 3 is set as 2, which is March. The
                // calendar is lenient, so an out-of-range value rolls over: Month 13 becomes
                // January of the next year.
                calendar.set(GregorianCalendar.MONTH, Integer.parseInt(getElementValue(child).trim()) - 1);
            } else if (child.getNodeName().equals("Day")) {
                calendar.set(GregorianCalendar.DATE, Integer.parseInt(getElementValue(child).trim()));
            }
            } catch (NumberFormatException theException) {
                itsLogger.error(theException.getMessage(), theException);
            }
        }

        return calendar.getTime();
    }

    /**
     * Returns the first direct text child untrimmed, which is why callers trim it. Text inside
     * nested elements is not read. A null node, or one with no text child, gives "".
     */
    private String getElementValue(Node theElement) {
        if (theElement != null && theElement.hasChildNodes()) {
            for (Node kid = theElement.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                if (kid.getNodeType() == Node.TEXT_NODE) {
                    return kid.getNodeValue();
                }
            }
        }
        return "";
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public int getRowCount() {
        return (itsData.size());
    }

    /**
     * A column outside 0 to 4 gives null. A row outside itsData makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        Object data = null;

        Allergy aData = itsData.get(theRowIndex);

        switch (theColumnIndex) {
        case 0:
            data = aData.Type;
            break;

        case 1:
            data = aData.Description;
            break;

        case 2:
            data = aData.Severity;
            break;

        case 3:
            data = aData.Reaction;
            break;

        case 4:
            data = aData.IdentificationDate;
            break;
        }

        return data;
    }

    @Override
    public String getColumnName(int theColumnIndex) {
        String string = null;

        // Indexes 0 to 4 read itsColumnNames. Any other index falls back to AbstractTableModel's
        // letter names, for example "F" for 5.
        if ((theColumnIndex < itsColumnNames.size()) && (theColumnIndex > -1)) {
            string = itsColumnNames.get(theColumnIndex);
        } else {
            string = super.getColumnName(theColumnIndex);
        }

        return string;
    }
}
