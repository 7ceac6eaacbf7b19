/*
 * Builds a read-only, two-column Swing table of diagnosis codes and types from a patient's HL7
 * XML. The constructor parses the XML once. A recursive walk then turns each item of every
 * diagnosis list element into a Diagnosis row in itsData. Helper methods join the code text and
 * map type codes to labels. itsData never changes after construction, so the table methods only
 * read it.
 */
package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.remote.client.Patient;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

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

public class DiagnosisTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    private static final int COLUMN_COUNT = 2;
    private ArrayList<String> itsColumnNames = new ArrayList<String>();
    private ArrayList<Diagnosis> itsData = new ArrayList<Diagnosis>();

    /**
     * Fields have no initial value. An item without a code or type child leaves that field null,
     * and getValueAt returns null for it.
     */
    private class Diagnosis {
        public String Code;
        public String Type;
    }

    private static Logger itsLogger = Logger.getLogger(DiagnosisTableModel.class);

    public DiagnosisTableModel(Patient thePatient) {
        itsColumnNames.add("Code");
        itsColumnNames.add("Type");

        LoadDiagnoses(thePatient);
    }

    /**
     * Null or empty XML adds no rows. A parse error is logged and leaves the table empty, and so
     * is a factory that rejects a feature below by throwing ParserConfigurationException. Rows are
     * added only after parsing succeeds.
     */
    private void LoadDiagnoses(Patient thePatient) {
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
                LoadDiagnoses(doc.getDocumentElement());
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
     * Searches depth-first for HL7xml.DG1_L elements. The direct DG1_L.item children of each one
     * become rows, and its subtree is not searched further. Every other element recurses, so each
     * such list in the document adds rows, in document order.
     */
    private void LoadDiagnoses(Node node) {
        String nodeName = node.getNodeName();

        if (nodeName.equals("HL7xml.DG1_L")) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("DG1_L.item")) {
                    itsData.add(getDiagnosis(child));
                }
            }
        } else {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    LoadDiagnoses(child);
            }
        }
    }

    /**
     * Children with other names are skipped. A repeated name overwrites the earlier value.
     */
    private Diagnosis getDiagnosis(Node diagnosisNode) {
        Diagnosis diagnosis = new Diagnosis();

        NodeList children = diagnosisNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals("DG1.DiagnosisCode")) {
                diagnosis.Code = getDiagnosisCode(child);
            } else if (child.getNodeName().equals("DiagnosisDRGType")) {
                diagnosis.Type = getDiagnosisType(child);
            }
        }

        return diagnosis;
    }

    /**
     * Exact, case-sensitive match on the trimmed code. Any other code, such as "F", is returned
     * unchanged.
     */
    private String getDiagnosisType(Node typeNode) {
        String type = getElementValue(typeNode).trim();
        if (type.equals("A"))
            type = "A  (Admitting)";
        else if (type.equals("W"))
            type = "W  (Working)";

        return type;
    }

    /**
     * Appends the trimmed text of every text node at any depth, each followed by a space, then
     * trims. For <c>J45<s>.9</s></c> this gives "J45 " + ".9 ", so "J45 .9". A whitespace-only
     * text node between two elements can leave a double space inside the result.
     */
    private String getDiagnosisCode(Node codeNode) {
        String code = "";

        NodeList children = codeNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE)
                code += child.getNodeValue().trim() + " ";
            else if (child.getNodeType() == Node.ELEMENT_NODE)
                code += getDiagnosisCode(child) + " ";
        }

        return code.trim();
    }

    /**
     * Returns the first direct text child untrimmed, or "" for a null node or one with no text
     * child. Text inside nested elements is ignored.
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
     * A column other than 0 or 1 gives null. A row outside itsData makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        Object data = null;

        Diagnosis aData = itsData.get(theRowIndex);

        switch (theColumnIndex) {
        case 0:
            data = aData.Code;
            break;

        case 1:
            data = aData.Type;
            break;
        }

        return data;
    }

    @Override
    public String getColumnName(int theColumnIndex) {
        String string = null;

        // Index 0 or 1 reads itsColumnNames. Any other index uses AbstractTableModel's letter
        // names, for example "C" for 2.
        if ((theColumnIndex < itsColumnNames.size()) && (theColumnIndex > -1)) {
            string = itsColumnNames.get(theColumnIndex);
        } else {
            string = super.getColumnName(theColumnIndex);
        }

        return string;
    }
}
