package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.zennerel.ea.dicom.services.V3.unsecured package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _RetrieveV3_QNAME = new QName("http://www.vendor.example/services", "retrieveV3");
    private final static QName _RetrieveV3Response_QNAME = new QName("http://www.vendor.example/services", "retrieveV3Response");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.zennerel.ea.dicom.services.V3.unsecured
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GenericDICOMWSRequestV3 }
     * 
     */
    public GenericDICOMWSRequestV3 createGenericDICOMWSRequestV3() {
        // No-argument factories. JAXB may call these instead of the constructors when it builds
        // objects from XML.
        return new GenericDICOMWSRequestV3();
    }

    /**
     * Create an instance of {@link GenericDICOMWSRequestV3 .RequestContext }
     * 
     */
    public GenericDICOMWSRequestV3 .RequestContext createGenericDICOMWSRequestV3RequestContext() {
        // Nested classes are written as "Outer .Inner" here. The space before the dot is legal
        // Java.
        return new GenericDICOMWSRequestV3 .RequestContext();
    }

    /**
     * Create an instance of {@link GenericDICOMWSResponseV3 }
     * 
     */
    public GenericDICOMWSResponseV3 createGenericDICOMWSResponseV3() {
        return new GenericDICOMWSResponseV3();
    }

    /**
     * Create an instance of {@link GenericDICOMWSResponseV3 .ResponseContext }
     * 
     */
    public GenericDICOMWSResponseV3 .ResponseContext createGenericDICOMWSResponseV3ResponseContext() {
        return new GenericDICOMWSResponseV3 .ResponseContext();
    }

    /**
     * Create an instance of {@link RetrieveV3Response }
     * 
     */
    public RetrieveV3Response createRetrieveV3Response() {
        return new RetrieveV3Response();
    }

    /**
     * Create an instance of {@link RetrieveV3 }
     * 
     */
    public RetrieveV3 createRetrieveV3() {
        return new RetrieveV3();
    }

    /**
     * Create an instance of {@link RetrieveWSResponseV3 }
     * 
     */
    public RetrieveWSResponseV3 createRetrieveWSResponseV3() {
        return new RetrieveWSResponseV3();
    }

    /**
     * Create an instance of {@link WebDataElementV3 }
     * 
     */
    public WebDataElementV3 createWebDataElementV3() {
        return new WebDataElementV3();
    }

    /**
     * Create an instance of {@link RetrieveWSRequestV3 }
     * 
     */
    public RetrieveWSRequestV3 createRetrieveWSRequestV3() {
        return new RetrieveWSRequestV3();
    }

    /**
     * Create an instance of {@link WebDataSetV3 }
     * 
     */
    public WebDataSetV3 createWebDataSetV3() {
        return new WebDataSetV3();
    }

    /**
     * Create an instance of {@link GenericDICOMWSRequestV3 .RequestContext.Entry }
     * 
     */
    public GenericDICOMWSRequestV3 .RequestContext.Entry createGenericDICOMWSRequestV3RequestContextEntry() {
        return new GenericDICOMWSRequestV3 .RequestContext.Entry();
    }

    /**
     * Create an instance of {@link GenericDICOMWSResponseV3 .ResponseContext.Entry }
     * 
     */
    public GenericDICOMWSResponseV3 .ResponseContext.Entry createGenericDICOMWSResponseV3ResponseContextEntry() {
        return new GenericDICOMWSResponseV3 .ResponseContext.Entry();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveV3 }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example/services", name = "retrieveV3")
    public JAXBElement<RetrieveV3> createRetrieveV3(RetrieveV3 value) {
        // A null scope makes this a global element declaration, so it can appear as the document
        // root.
        return new JAXBElement<RetrieveV3>(_RetrieveV3_QNAME, RetrieveV3 .class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveV3Response }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example/services", name = "retrieveV3Response")
    public JAXBElement<RetrieveV3Response> createRetrieveV3Response(RetrieveV3Response value) {
        // Global declaration for the response wrapper, as for the request above.
        return new JAXBElement<RetrieveV3Response>(_RetrieveV3Response_QNAME, RetrieveV3Response.class, null, value);
    }

}
