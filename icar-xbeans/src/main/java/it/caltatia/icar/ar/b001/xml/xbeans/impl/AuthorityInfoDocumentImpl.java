/*
 * An XML document type.
 * Localname: AuthorityInfo
 * Namespace: urn:it:caltatia:icar:ar:b001:AuthorityInfo
 * Java type: it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument
 *
 * Automatically generated - do not modify.
 */
package it.caltatia.icar.ar.b001.xml.xbeans.impl;
/**
 * A document containing one AuthorityInfo(@urn:it:caltatia:icar:ar:b001:AuthorityInfo) element.
 *
 * This is a complex type.
 */
public class AuthorityInfoDocumentImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument
{
    private static final long serialVersionUID = 1L;
    
    public AuthorityInfoDocumentImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Lookups match both namespace and local name, so this must equal the schema's element
     * exactly, or every get returns null.
     */
    private static final javax.xml.namespace.QName AUTHORITYINFO$0 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "AuthorityInfo");
    
    
    /**
     * Gets the "AuthorityInfo" element
     */
    public it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo getAuthorityInfo()
    {
        // The monitor serializes access to the whole document. check_orphaned fails first when
        // this object no longer belongs to a document.
        synchronized (monitor())
        {
            check_orphaned();
            it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo target = null;
            // Index 0 means only the first AuthorityInfo element is read, and null is returned
            // when there is none.
            target = (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo)get_store().find_element_user(AUTHORITYINFO$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "AuthorityInfo" element
     */
    public void setAuthorityInfo(it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo authorityInfo)
    {
        // The singleton kind replaces the element at index 0, or adds it when there is none.
        generatedSetterHelperImpl(authorityInfo, AUTHORITYINFO$0, 0, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_SINGLETON);
    }
    
    /**
     * Appends and returns a new empty "AuthorityInfo" element
     */
    public it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo addNewAuthorityInfo()
    {
        synchronized (monitor())
        {
            check_orphaned();
            it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo target = null;
            // This appends even when an AuthorityInfo already exists, so a second call leaves two;
            // setAuthorityInfo replaces instead.
            target = (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo)get_store().add_element_user(AUTHORITYINFO$0);
            return target;
        }
    }
}
