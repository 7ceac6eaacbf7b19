/*
 * Holds a DICOM overlay's four corner annotation lists as entries of group, element, label and
 * value, and saves and loads them as XML. readXML fills the entry lists from child tags. It
 * accepts either structured SimpleDicomOverlayElement children or plain newline-separated text. It
 * then copies the raw values into the inherited per-corner string vectors, which getAnnotation and
 * getCount read through the base class. The patient and study setters only store strings;
 * initDicomOverlayValues must run after them, and after any change to the entry lists, so that
 * matching entries show current values. writeXML writes the entry lists, not the resolved strings.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Font;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;

public class SimpleDICOMOverlay extends DICOMOverlay {

    /**
     * Container tag names for the four corners. writeXML writes them and convertXmlToList looks
     * them up, so renaming one stops documents written earlier from loading that corner.
     */
    private static final String DICOM_OVERLAY_UPPER_RIGHT_FIELDS     = "DicomOverlayUpperRightFields";
    private static final String DICOM_OVERLAY_UPPER_LEFT_FIELDS      = "DicomOverlayUpperLeftFields";
    private static final String DICOM_OVERLAY_LOWER_RIGHT_FIELDS     = "DicomOverlayLowerRightFields";
    private static final String DICOM_OVERLAY_LOWER_LEFT_FIELDS      = "DicomOverlayLowerLeftFields";
    /**
     * Tag for one entry and its four child tags. These must match between
     * generatateSimpleDicomOverlayXMLFormat and convertXmlToList.
     */
    private static final String SIMPLE_DICOM_OVERLAY_ELEMENT         = "SimpleDicomOverlayElement";
    private static final String SIMPLE_DICOM_OVERLAY_ELEMENT_GROUP   = "Group";
    private static final String SIMPLE_DICOM_OVERLAY_ELEMENT_ELEMENT = "Element";
    private static final String SIMPLE_DICOM_OVERLAY_ELEMENT_LABEL   = "Label";
    private static final String SIMPLE_DICOM_OVERLAY_ELEMENT_VALUE   = "Value";

    /**
     * Null after the no-argument constructor, so getFontName, getFontSize and getFontStyle throw
     * NullPointerException until setFont or readXML assigns a font.
     */
    private Font                           itsFont;
    /**
     * The per-corner entry lists are what writeXML saves. The inherited display vectors are
     * derived from them by readXML or initDicomOverlayValues and are not updated on their own.
     */
    private ArrayList<SimpleDICOMOverlayElement> itsLowerLeftOverlaysElement;
    private ArrayList<SimpleDICOMOverlayElement> itsLowerRightOverlaysElement;
    private ArrayList<SimpleDICOMOverlayElement> itsUpperLeftOverlaysElement;
    private ArrayList<SimpleDICOMOverlayElement> itsUpperRightOverlaysElement;

    /**
     * Used only by getCurrentStudyValue to fill matching entries. writeXML does not save these
     * fields and clone does not copy them.
     */
    private String itsPatientName;
    private String itsPatientId;
    private String itsPtIDIssuer;
    private String itsPatientBirthDate;
    private String itsPatientSex;
    private String itsPatientAge;
    private String itsAccessionNumber;
    private String itsStudyDescription;
    private String itsReferPhysician;

    /**
     * One overlay entry. Group and element are compared as exact text, such as "0x0010", so
     * "0X0010" or "10" will not match. Value is the text shown when no match applies.
     */
    public static class SimpleDICOMOverlayElement {
        private String itsGroup;
        private String itsElement;
        private String itsLabel;
        private String itsValue;

        public SimpleDICOMOverlayElement() {
        }

        /**
         * Label and value stay null until set.
         */
        public SimpleDICOMOverlayElement(String group, String anElement) {
            itsElement = anElement;
            itsGroup   = group;
        }

        public void   setGroup(String group)   {itsGroup = group;}
        public String getGroup()               {return itsGroup;}


        public void   setElement(String element){itsElement = element;}
        public String getElement()             {return itsElement;}


        public void   setLabel(String label)   {itsLabel = label;}
        public String getLabel()               {return itsLabel;}


        public void   setValue(String value)   {itsValue = value;}
        public String getValue()               {return itsValue;}
    }

    /**
     * Takes only the font from the given overlay; the four entry lists start empty and none of its
     * annotations are carried over.
     */
    public SimpleDICOMOverlay(DICOMOverlay theDICOMOverlay) {

        itsFont                       = theDICOMOverlay.getFont();
        itsLowerLeftOverlaysElement   = new ArrayList<SimpleDICOMOverlayElement>();
        itsLowerRightOverlaysElement  = new ArrayList<SimpleDICOMOverlayElement>();
        itsUpperLeftOverlaysElement   = new ArrayList<SimpleDICOMOverlayElement>();
        itsUpperRightOverlaysElement  = new ArrayList<SimpleDICOMOverlayElement>();
    }

    /**
     * All state, including the four lists, comes from readXML. convertXmlToList always returns a
     * list, so none of them is null afterwards.
     */
    public SimpleDICOMOverlay(Node theNode) {

        readXML(theNode);
    }

    /**
     * Lists start empty and the font stays null.
     */
    public SimpleDICOMOverlay() {

        this.setLowerLeftOverlaysElement(new ArrayList<SimpleDICOMOverlayElement>());
        this.setLowerRightOverlaysElement(new ArrayList<SimpleDICOMOverlayElement>());
        this.setUpperLeftOverlaysElement(new ArrayList<SimpleDICOMOverlayElement>());
        this.setUpperRightOverlaysElement(new ArrayList<SimpleDICOMOverlayElement>());
    }


    public Font getFont()             {return itsFont;}
    public void setFont(Font theFont) {itsFont = theFont;}

    /**
     * Delegates to the stored Font; throws NullPointerException if none is set.
     */
    public String getFontName() {return itsFont.getFontName();}

    public int getFontSize() {return itsFont.getSize();}

    /**
     * Only delegates, so the result comes from the inherited vectors as last filled by readXML or
     * initDicomOverlayValues.
     */
    public String getAnnotation(DICOMOverlay.DicomOverlayLocations theLocation, int theIndex) {

        return super.getAnnotation(theLocation, theIndex);
    }

    public int getCount(DICOMOverlay.DicomOverlayLocations theLocation) {

        return super.getCount(theLocation);
    }

    public int getFontStyle() {return itsFont.getStyle();}

    /**
     * The simple class name is used as the outer tag in writeXML, so a subclass would write its
     * own class name there.
     */
    @Override
    public String getNodeName() {return getClass().getSimpleName();}

    @Override
    public void readXML(Node theXmlNode) {

        // Must match the element name written in writeXML.
        Node aFontNode = XMLUtility.findSingleChildElement(theXmlNode, "DICOMOVERLAYFONT");
        itsFont = XMLUtility.getFont(aFontNode);

        itsLowerLeftOverlaysElement  = convertXmlToList(theXmlNode, DICOM_OVERLAY_LOWER_LEFT_FIELDS);
        itsLowerRightOverlaysElement = convertXmlToList(theXmlNode, DICOM_OVERLAY_LOWER_RIGHT_FIELDS);
        itsUpperLeftOverlaysElement  = convertXmlToList(theXmlNode, DICOM_OVERLAY_UPPER_LEFT_FIELDS);
        itsUpperRightOverlaysElement = convertXmlToList(theXmlNode, DICOM_OVERLAY_UPPER_RIGHT_FIELDS);

        // Fills the display vectors with the stored raw values, not resolved patient data; call
        // initDicomOverlayValues after the setters to substitute them.
        itsLowerLeftOverlays  = getDicomOverlayValuesFromTheList(itsLowerLeftOverlaysElement);
        itsLowerRightOverlays = getDicomOverlayValuesFromTheList(itsLowerRightOverlaysElement);
        itsUpperLeftOverlays  = getDicomOverlayValuesFromTheList(itsUpperLeftOverlaysElement);
        itsUpperRightOverlays = getDicomOverlayValuesFromTheList(itsUpperRightOverlaysElement);
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {

        // Writes the font, then the lower-left, lower-right, upper-left and upper-right lists, all
        // inside one tag named after the class.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("DICOMOVERLAYFONT",itsFont);
        generatateSimpleDicomOverlayXMLFormat(DICOM_OVERLAY_LOWER_LEFT_FIELDS,itsLowerLeftOverlaysElement,thePrintStream);
        generatateSimpleDicomOverlayXMLFormat(DICOM_OVERLAY_LOWER_RIGHT_FIELDS,itsLowerRightOverlaysElement,thePrintStream);
        generatateSimpleDicomOverlayXMLFormat(DICOM_OVERLAY_UPPER_LEFT_FIELDS,itsUpperLeftOverlaysElement,thePrintStream);
        generatateSimpleDicomOverlayXMLFormat(DICOM_OVERLAY_UPPER_RIGHT_FIELDS,itsUpperRightOverlaysElement,thePrintStream);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * Writes the container tag even when the list is empty. Each entry always gets all four child
     * elements, whatever the getters return.
     */
    private void generatateSimpleDicomOverlayXMLFormat(final String theTag,ArrayList<SimpleDICOMOverlayElement> theSimpleDicomOverlayEltList,XMLPrintStream thePrintStream){

        thePrintStream.println(XMLUtility.startTag(theTag));
        for(SimpleDICOMOverlayElement aDicomElements : theSimpleDicomOverlayEltList){

            thePrintStream.println(XMLUtility.startTag(SIMPLE_DICOM_OVERLAY_ELEMENT));
            thePrintStream.printElement(SIMPLE_DICOM_OVERLAY_ELEMENT_GROUP,aDicomElements.getGroup());
            thePrintStream.printElement(SIMPLE_DICOM_OVERLAY_ELEMENT_ELEMENT,aDicomElements.getElement());
            thePrintStream.printElement(SIMPLE_DICOM_OVERLAY_ELEMENT_LABEL,aDicomElements.getLabel());
            thePrintStream.printElement(SIMPLE_DICOM_OVERLAY_ELEMENT_VALUE,aDicomElements.getValue());
            thePrintStream.println(XMLUtility.endTag(SIMPLE_DICOM_OVERLAY_ELEMENT));
        }

        thePrintStream.println(XMLUtility.endTag(theTag));

    }

    /**
     * Returns a new list. A corner's tag may hold structured entries or plain text. For example,
     * the text "Name\nID" gives two entries with only a value set. Their group and element are
     * null, so getCurrentStudyValue returns them unchanged.
     */
    private ArrayList<SimpleDICOMOverlayElement> convertXmlToList(Node theXmlNode, final String theTag){

        ArrayList<SimpleDICOMOverlayElement> aSimpleDicomOverlayElementList = new ArrayList<SimpleDICOMOverlayElement>();
        Node aDicomOverlayNode = XMLUtility.findSingleChildElement(theXmlNode, theTag);

        Node[] aSimpleDicomElemetNodes = XMLUtility.findMultipleChildElement(aDicomOverlayNode, SIMPLE_DICOM_OVERLAY_ELEMENT);

        // When no structured children are returned, the same tag is read again as plain text.
        if(aSimpleDicomElemetNodes == null) {
            // fallback for overlays stored as newline-separated text
            String anOverlayString = XMLUtility.getString(theXmlNode, theTag);

            if(anOverlayString != null){

                // StringTokenizer skips empty tokens, so "A\n\nB" gives two entries, not three.
                StringTokenizer aStringTokenizer = new StringTokenizer(anOverlayString, "\n");

                while(aStringTokenizer.hasMoreTokens()){

                    String aNextToken = aStringTokenizer.nextToken();
                    if(aNextToken != null){

                        SimpleDICOMOverlayElement aSimpleDicomElement = new SimpleDICOMOverlayElement();
                        aSimpleDicomElement.setValue(aNextToken);
                        aSimpleDicomOverlayElementList.add(aSimpleDicomElement);
                    }
                }
            }
        }else{
            // Each structured entry keeps its child order. A missing child gets whatever
            // XMLUtility.getString returns for it.
            for(Node aSingleNode : aSimpleDicomElemetNodes){
                final String aGroup   = XMLUtility.getString(aSingleNode, SIMPLE_DICOM_OVERLAY_ELEMENT_GROUP);
                final String anElement = XMLUtility.getString(aSingleNode, SIMPLE_DICOM_OVERLAY_ELEMENT_ELEMENT);
                final String aLabel   = XMLUtility.getString(aSingleNode, SIMPLE_DICOM_OVERLAY_ELEMENT_LABEL);
                final String aValue   = XMLUtility.getString(aSingleNode, SIMPLE_DICOM_OVERLAY_ELEMENT_VALUE);


                SimpleDICOMOverlayElement aSimpleDicomElement = new SimpleDICOMOverlayElement(aGroup, anElement);
                aSimpleDicomElement.setLabel(aLabel);
                aSimpleDicomElement.setValue(aValue);
                aSimpleDicomOverlayElementList.add(aSimpleDicomElement);
            }
        }

        return aSimpleDicomOverlayElementList;
    }

    /**
     * The setters store the caller's list itself, so later changes by the caller show up here. The
     * add methods also append to whatever list is stored.
     */
    public void setLowerLeftOverlaysElement(ArrayList<SimpleDICOMOverlayElement> theLowerLeftOverlaysElement){itsLowerLeftOverlaysElement = theLowerLeftOverlaysElement;}
    public ArrayList<SimpleDICOMOverlayElement> getLowerLeftOverlaysElement(){return itsLowerLeftOverlaysElement;}

    public ArrayList<SimpleDICOMOverlayElement> getLowerRightOverlaysElement(){return itsLowerRightOverlaysElement;}
    public void setLowerRightOverlaysElement(ArrayList<SimpleDICOMOverlayElement> theLowerRightOverlaysElement){itsLowerRightOverlaysElement = theLowerRightOverlaysElement;}

    public ArrayList<SimpleDICOMOverlayElement> getUpperLeftOverlaysElement(){return itsUpperLeftOverlaysElement;}
    public void setUpperLeftOverlaysElement(ArrayList<SimpleDICOMOverlayElement> theUpperLeftOverlaysElement){itsUpperLeftOverlaysElement = theUpperLeftOverlaysElement;}

    public ArrayList<SimpleDICOMOverlayElement> getUpperRightOverlaysElement(){return itsUpperRightOverlaysElement;}
    public void setUpperRightOverlaysElement(ArrayList<SimpleDICOMOverlayElement> theUpperRightOverlaysElement){itsUpperRightOverlaysElement = theUpperRightOverlaysElement;}

    /**
     * Appends to the stored list. This throws NullPointerException if a setter stored null. The
     * display strings do not change until initDicomOverlayValues runs again.
     */
    public void addUpperLeftOverlays(ArrayList<SimpleDICOMOverlayElement> theSimpleDICOMOverlayElementList){
        itsUpperLeftOverlaysElement.addAll(theSimpleDICOMOverlayElementList);
    }

    public void addUpperRightOverlays(ArrayList<SimpleDICOMOverlayElement> theSimpleDICOMOverlayElementList){
        itsUpperRightOverlaysElement.addAll(theSimpleDICOMOverlayElementList);
    }

    public void addLowerLeftOverlays(ArrayList<SimpleDICOMOverlayElement> theSimpleDICOMOverlayElementList){
        itsLowerLeftOverlaysElement.addAll(theSimpleDICOMOverlayElementList);
    }

    public void addLowerRightOverlays(ArrayList<SimpleDICOMOverlayElement> theSimpleDICOMOverlayElementList){
        itsLowerRightOverlaysElement.addAll(theSimpleDICOMOverlayElementList);
    }


    /**
     * Maps nine group and element pairs to the stored patient and study fields. On a match the
     * stored value is ignored. The result is the label plus the field when the label is non-empty,
     * the field alone when the label is null or empty, or "" when the field is null. For example,
     * with group "0x0010", element "0x0010", label "Name: " and patient name "A", the result is
     * "Name: A"; with label "" it is "A". Any other pair returns theValue unchanged.
     */
    public String getCurrentStudyValue(String theGroup, String theElement, String theLabel, String theValue){

        String aDisplayValue = theValue;

        if("0x0010".equals(theGroup)
                && "0x0010".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getPatientName() != null) ?
                    theLabel + getPatientName() : (getPatientName() == null) ? "" : getPatientName();
        }else if("0x0010".equals(theGroup)
                && "0x0021".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getPtIDIssuer() != null) ?
                    theLabel + getPtIDIssuer() : (getPtIDIssuer() == null) ? "" : getPtIDIssuer();
        }else if("0x0010".equals(theGroup)
                && "0x0020".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getPatientId() != null) ?
                    theLabel + getPatientId() : (getPatientId() == null) ? "" : getPatientId();
        }else if("0x0010".equals(theGroup)
                && "0x0030".equals(theElement)){

           // The birth date goes through UIUtilities.formatDate in both the labelled and
           // unlabelled branches, so the raw stored string is never shown.
           aDisplayValue = (theLabel != null && !theLabel.equals("") && getPatientBirthDate() != null) ?
                    theLabel + UIUtilities.formatDate(getPatientBirthDate()) :
                    (getPatientBirthDate() == null) ? "" : UIUtilities.formatDate(getPatientBirthDate());
        }else if("0x0010".equals(theGroup)
                && "0x0040".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getPatientSex() != null) ?
                    theLabel + getPatientSex() : (getPatientSex() == null) ? "" : getPatientSex();
        }else if("0x0010".equals(theGroup)
                && "0x1010".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getPatientAge() != null) ?
                    theLabel + getPatientAge() : (getPatientAge() == null) ? "" : getPatientAge();
        }else if("0x0008".equals(theGroup)
                && "0x0050".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getAccessionNumber() != null) ?
                    theLabel + getAccessionNumber() : (getAccessionNumber() == null) ? "" : getAccessionNumber();
        }else if("0x0008".equals(theGroup)
                && "0x1030".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getStudyDescription() != null) ?
                    theLabel + getStudyDescription() : (getStudyDescription() == null) ? "" : getStudyDescription();
        }else if("0x0008".equals(theGroup)
                && "0x0090".equals(theElement)){

            aDisplayValue = (theLabel != null && !theLabel.equals("") && getReferPhysician() != null) ?
                    theLabel + getReferPhysician() : (getReferPhysician() == null) ? "" : getReferPhysician();
        }

        return aDisplayValue;
    }

    public String getPatientName() {
        return itsPatientName;
    }

    public void setPatientName(String thePatientName) {
        this.itsPatientName = thePatientName;
    }

    public String getPatientId() {
        return itsPatientId;
    }

    public void setPatientId(String thePatientId) {
        this.itsPatientId = thePatientId;
    }

    public String getPtIDIssuer() {
        return itsPtIDIssuer;
    }

    public void setPtIDIssuer(String thePtIDIssuer) {
        this.itsPtIDIssuer = thePtIDIssuer;
    }

    public String getPatientBirthDate() {
        return itsPatientBirthDate;
    }

    public void setPatientBirthDate(String thePatientBirthDate) {
        this.itsPatientBirthDate = thePatientBirthDate;
    }

    public String getPatientSex() {
        return itsPatientSex;
    }

    public void setPatientSex(String thePatientSex) {
        this.itsPatientSex = thePatientSex;
    }

    public String getPatientAge() {
        return itsPatientAge;
    }

    public void setPatientAge(String thePatientAge) {
        this.itsPatientAge = thePatientAge;
    }

    public String getAccessionNumber() {
        return itsAccessionNumber;
    }

    public void setAccessionNumber(String theAccessionNumber) {
        this.itsAccessionNumber = theAccessionNumber;
    }

    public String getStudyDescription() {
        return itsStudyDescription;
    }

    public void setStudyDescription(String theStudyDescription) {
        this.itsStudyDescription = theStudyDescription;
    }

    public String getReferPhysician() {
        return itsReferPhysician;
    }

    public void setReferPhysician(String theReferPhysician) {
        this.itsReferPhysician = theReferPhysician;
    }

    /**
     * Rebuilds all four display vectors by resolving each entry through getCurrentStudyValue. Each
     * vector keeps the size and order of its list. Run this after setting patient fields or
     * changing entry lists, or annotations stay stale.
     */
    public void initDicomOverlayValues(){

        itsLowerLeftOverlays  = getDicomOverlayValues(itsLowerLeftOverlaysElement);
        itsLowerRightOverlays = getDicomOverlayValues(itsLowerRightOverlaysElement);
        itsUpperLeftOverlays  = getDicomOverlayValues(itsUpperLeftOverlaysElement);
        itsUpperRightOverlays = getDicomOverlayValues(itsUpperRightOverlaysElement);
    }

    /**
     * Copies each entry's value in order; null values are kept as null items. A null list gives an
     * empty vector.
     */
    private Vector<String> getDicomOverlayValuesFromTheList(ArrayList<SimpleDICOMOverlayElement> theSimpleDicomOverlayEltList){

        Vector<String> anOverlayVector = new Vector<String>();
        if(theSimpleDicomOverlayEltList != null){
            for(SimpleDICOMOverlayElement aSimpleDICOMOverlayElement : theSimpleDicomOverlayEltList){
                anOverlayVector.add(aSimpleDICOMOverlayElement.getValue());
            }
        }

        return anOverlayVector;
    }

    /**
     * Same as getDicomOverlayValuesFromTheList, but each value is resolved against the current
     * patient and study fields.
     */
    private Vector<String> getDicomOverlayValues(ArrayList<SimpleDICOMOverlayElement> theSimpleDicomOverlayEltList){

        Vector<String> anOverlayVector = new Vector<String>();
        if(theSimpleDicomOverlayEltList != null){
            for(SimpleDICOMOverlayElement aSimpleDICOMOverlayElement : theSimpleDicomOverlayEltList){

                String aCurrentValue = getCurrentStudyValue(aSimpleDICOMOverlayElement.getGroup(), aSimpleDICOMOverlayElement.getElement(),
                                       aSimpleDICOMOverlayElement.getLabel(),aSimpleDICOMOverlayElement.getValue());
                anOverlayVector.add(aCurrentValue);
            }
        }
        return anOverlayVector;
    }


    /**
     * Copies only the font and the four list references. The clone shares the lists, so adding to
     * one overlay's lists changes the other's. Patient fields and display vectors are not copied;
     * the clone needs its own setters and initDicomOverlayValues call.
     */
    @Override
    public SimpleDICOMOverlay clone(){

        SimpleDICOMOverlay aSimpleDICOMOverlay = new SimpleDICOMOverlay();
        aSimpleDICOMOverlay.itsFont = this.itsFont;
        aSimpleDICOMOverlay.itsLowerLeftOverlaysElement  = this.itsLowerLeftOverlaysElement;
        aSimpleDICOMOverlay.itsLowerRightOverlaysElement = this.itsLowerRightOverlaysElement;
        aSimpleDICOMOverlay.itsUpperLeftOverlaysElement = this.itsUpperLeftOverlaysElement;
        aSimpleDICOMOverlay.itsUpperRightOverlaysElement = this.itsUpperRightOverlaysElement;

        return aSimpleDICOMOverlay;
    }


}
