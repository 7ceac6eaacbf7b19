package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProviderByIDList", propOrder = {
    "arg0"
})
public class GetProviderByIDList {

    // type = Integer.class sets the item type. The list goes out as one arg0 element per entry,
    // and an empty list sends none.
    @XmlElement(type = Integer.class)
    protected List<Integer> arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg0 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg0().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getArg0() {
        // There is no setter, so callers add IDs through this list. It is created on first read so
        // the add never hits null.
        if (arg0 == null) {
            arg0 = new ArrayList<Integer>();
        }
        return this.arg0;
    }

}
