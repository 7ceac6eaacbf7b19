package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getLatestCommentsAndJailedImageStudies">
// <sequence>
// <element name="examIdentifierArray"
// type="examIdentifier"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLatestCommentsAndJailedImageStudies", propOrder = {
		"examIdentifierArray"
})
public class GetLatestCommentsAndJailedImageStudies {

    // Each ExamIdentifier is written as one "examIdentifierArray" element. An empty or null list
    // sends none.
    protected List<ExamIdentifier> examIdentifierArray;

    /**
     * Gets the value of the examIdentifierArray property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the examIdentifierArray property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getExamIdentifierArray().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExamIdentifier }
     * 
     * 
     */
    public List<ExamIdentifier> getExamIdentifierArray() {
        // Lazily created so callers can add identifiers without creating the list first. The
        // getter never returns null.
        if (examIdentifierArray == null) {
            examIdentifierArray = new ArrayList<ExamIdentifier>();
        }
        return this.examIdentifierArray;
    }

}
