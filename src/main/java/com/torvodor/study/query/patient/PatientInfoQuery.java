package com.torvodor.study.query.patient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * A query for PatientInfo objects.
 *
 */
public interface PatientInfoQuery
{
    /**
     * Executes the query and returns the resulting <code>PatientInfo</code>
     * objects.
     *
     * @return <code>ArrayList</code> of <code>PatientInfo</code>
     * @exception SAXException thrown when XML parsing problems are encountered
     */
    public ArrayList execute() throws SAXException, MalformedURLException, IOException;
}
