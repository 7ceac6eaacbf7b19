package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getLatestCommentsAndJailedImageStudiesResponse">
// <sequence>
// <element name="latestSharedComments"
// type="sharedComment"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="jailedStudyUID"
// type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLatestCommentsAndJailedImageStudiesResponse", propOrder = {
		"latestSharedComments",
		"jailedStudyUID"
})
public class GetLatestCommentsAndJailedImageStudiesResponse {

    // Two independent repeated elements. All latestSharedComments elements come before the
    // jailedStudyUID elements, per propOrder.
    protected List<SharedComment> latestSharedComments;
    // One string per repeated jailedStudyUID element. Nothing here links an entry to a position in
    // latestSharedComments.
    protected List<String> jailedStudyUID;

    /**
     * Gets the value of the latestSharedComments property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the latestSharedComments property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getLatestSharedComments().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SharedComment }
     * 
     * 
     */
    public List<SharedComment> getLatestSharedComments() {
        // Never null. The list is created empty on first access and returned live.
        if (latestSharedComments == null) {
            latestSharedComments = new ArrayList<SharedComment>();
        }
        return this.latestSharedComments;
    }

    /**
     * Gets the value of the jailedStudyUID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the jailedStudyUID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getJailedStudyUID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getJailedStudyUID() {
        // Same lazy rule as getLatestSharedComments. An absent element reads as an empty list, and
        // duplicates are kept as received.
        if (jailedStudyUID == null) {
            jailedStudyUID = new ArrayList<String>();
        }
        return this.jailedStudyUID;
    }

}
