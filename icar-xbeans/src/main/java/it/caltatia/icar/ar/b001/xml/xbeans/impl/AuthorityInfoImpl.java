/*
 * XML Type:  AuthorityInfo
 * Namespace: urn:it:caltatia:icar:ar:b001:AuthorityInfo
 * Java type: it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo
 *
 * Automatically generated - do not modify.
 */
package it.caltatia.icar.ar.b001.xml.xbeans.impl;
/**
 * An XML AuthorityInfo(@urn:it:caltatia:icar:ar:b001:AuthorityInfo).
 *
 * This is a complex type.
 */
public class AuthorityInfoImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Each instance is tied to the schema type it is given. Every element lookup below goes
     * through get_store() of the XMLBeans superclass and is keyed by one of the QNames that
     * follow.
     */
    public AuthorityInfoImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Names of the five child elements, all in the AuthorityInfo namespace. The store matches
     * namespace and local name together, so an element written with another namespace or spelling
     * is not found and its getter returns null.
     */
    private static final javax.xml.namespace.QName ENTITYID$0 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "EntityID");
    private static final javax.xml.namespace.QName DESCRIPTION$2 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "Description");
    private static final javax.xml.namespace.QName TYPE$4 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "Type");
    private static final javax.xml.namespace.QName METADATAPROVIDERURL$6 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "MetadataProviderURL");
    private static final javax.xml.namespace.QName DOMAIN$8 = 
        new javax.xml.namespace.QName("urn:it:caltatia:icar:ar:b001:AuthorityInfo", "Domain");
    
    
    /**
     * Gets the "EntityID" element
     */
    public java.lang.String getEntityID()
    {
        // Every accessor takes this object's monitor and calls check_orphaned before touching the
        // store. Calls from several threads on one document therefore run one at a time, and an
        // object cut off from its document fails at once.
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Index 0 means only the first EntityID is read. With no EntityID the method returns
            // null, not an empty string.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID$0, 0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "EntityID" element
     */
    public org.apache.xmlbeans.XmlAnyURI xgetEntityID()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlAnyURI target = null;
            // Gives the typed holder itself, or null when the element is absent; unlike
            // getEntityID, there is no conversion to a string.
            target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_element_user(ENTITYID$0, 0);
            return target;
        }
    }
    
    /**
     * Sets the "EntityID" element
     */
    public void setEntityID(java.lang.String entityID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Setters look up index 0 first and add the element only when it is missing. Calling
            // setEntityID twice therefore replaces the text instead of adding a second EntityID.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(ENTITYID$0, 0);
            if (target == null)
            {
                // add_element_user returns the new empty element, which the next line fills.
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(ENTITYID$0);
            }
            target.setStringValue(entityID);
        }
    }
    
    /**
     * Sets (as xml) the "EntityID" element
     */
    public void xsetEntityID(org.apache.xmlbeans.XmlAnyURI entityID)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlAnyURI target = null;
            // Same find-or-create step as setEntityID, but the value arrives as an XmlAnyURI and
            // is applied with set rather than setStringValue.
            target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_element_user(ENTITYID$0, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlAnyURI)get_store().add_element_user(ENTITYID$0);
            }
            target.set(entityID);
        }
    }
    
    /**
     * Gets the "Description" element
     */
    public java.lang.String getDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Description follows the same read path as EntityID, so null means the element is
            // absent.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DESCRIPTION$2, 0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "Description" element
     */
    public org.apache.xmlbeans.XmlString xgetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            // Null when absent; isSetDescription gives the same answer without fetching the
            // holder.
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DESCRIPTION$2, 0);
            return target;
        }
    }
    
    /**
     * True if has "Description" element
     */
    public boolean isSetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Tests presence by counting, so it neither creates nor reads the element. Description
            // is the only child in this class with isSet and unset methods.
            return get_store().count_elements(DESCRIPTION$2) != 0;
        }
    }
    
    /**
     * Sets the "Description" element
     */
    public void setDescription(java.lang.String description)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DESCRIPTION$2, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(DESCRIPTION$2);
            }
            target.setStringValue(description);
        }
    }
    
    /**
     * Sets (as xml) the "Description" element
     */
    public void xsetDescription(org.apache.xmlbeans.XmlString description)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DESCRIPTION$2, 0);
            // The x-setter also creates Description when it is absent, so after this call
            // isSetDescription is true.
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(DESCRIPTION$2);
            }
            target.set(description);
        }
    }
    
    /**
     * Unsets the "Description" element
     */
    public void unsetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes only the first Description. When the document held a single one,
            // isSetDescription is false afterwards and getDescription returns null.
            get_store().remove_element(DESCRIPTION$2, 0);
        }
    }
    
    /**
     * Gets the "Type" element
     */
    public it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type.Enum getType()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Type is found with the same index-0 lookup as the other children, and its text is
            // then turned into an AuthorityInfo.Type.Enum constant.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TYPE$4, 0);
            if (target == null)
            {
                return null;
            }
            // "Local Proxy" yields AuthorityInfo.Type.LOCAL_PROXY, as AuthorityInfoDocumentTest
            // checks.
            return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type.Enum)target.getEnumValue();
        }
    }
    
    /**
     * Gets (as xml) the "Type" element
     */
    public it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type xgetType()
    {
        synchronized (monitor())
        {
            check_orphaned();
            it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type target = null;
            // Returns the Type element as an enumeration holder, or null when it is absent.
            target = (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type)get_store().find_element_user(TYPE$4, 0);
            return target;
        }
    }
    
    /**
     * Sets the "Type" element
     */
    public void setType(it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type.Enum type)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(TYPE$4, 0);
            // Same find-or-create as the other setters, then setEnumValue stores the chosen
            // constant.
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(TYPE$4);
            }
            target.setEnumValue(type);
        }
    }
    
    /**
     * Sets (as xml) the "Type" element
     */
    public void xsetType(it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type type)
    {
        synchronized (monitor())
        {
            check_orphaned();
            it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type target = null;
            // Takes a whole AuthorityInfo.Type holder rather than an Enum constant; the
            // find-or-create step is unchanged.
            target = (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type)get_store().find_element_user(TYPE$4, 0);
            if (target == null)
            {
                target = (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type)get_store().add_element_user(TYPE$4);
            }
            target.set(type);
        }
    }
    
    /**
     * Gets the "MetadataProviderURL" element
     */
    public java.lang.String getMetadataProviderURL()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(METADATAPROVIDERURL$6, 0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "MetadataProviderURL" element
     */
    public org.apache.xmlbeans.XmlAnyURI xgetMetadataProviderURL()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlAnyURI target = null;
            target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_element_user(METADATAPROVIDERURL$6, 0);
            return target;
        }
    }
    
    /**
     * Sets the "MetadataProviderURL" element
     */
    public void setMetadataProviderURL(java.lang.String metadataProviderURL)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(METADATAPROVIDERURL$6, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(METADATAPROVIDERURL$6);
            }
            target.setStringValue(metadataProviderURL);
        }
    }
    
    /**
     * Sets (as xml) the "MetadataProviderURL" element
     */
    public void xsetMetadataProviderURL(org.apache.xmlbeans.XmlAnyURI metadataProviderURL)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlAnyURI target = null;
            target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_element_user(METADATAPROVIDERURL$6, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlAnyURI)get_store().add_element_user(METADATAPROVIDERURL$6);
            }
            target.set(metadataProviderURL);
        }
    }
    
    /**
     * Gets the "Domain" element
     */
    public java.lang.String getDomain()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Domain is read as plain text, for example "localhost" in the test document.
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DOMAIN$8, 0);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "Domain" element
     */
    public org.apache.xmlbeans.XmlString xgetDomain()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            // Domain and Description are typed as XmlString, while EntityID and
            // MetadataProviderURL are XmlAnyURI, so their x-getters return different holder types.
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DOMAIN$8, 0);
            return target;
        }
    }
    
    /**
     * Sets the "Domain" element
     */
    public void setDomain(java.lang.String domain)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue)get_store().find_element_user(DOMAIN$8, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue)get_store().add_element_user(DOMAIN$8);
            }
            // Writes the text as given, creating Domain on first use.
            target.setStringValue(domain);
        }
    }
    
    /**
     * Sets (as xml) the "Domain" element
     */
    public void xsetDomain(org.apache.xmlbeans.XmlString domain)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString)get_store().find_element_user(DOMAIN$8, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString)get_store().add_element_user(DOMAIN$8);
            }
            target.set(domain);
        }
    }
    /**
     * An XML Type(@urn:it:caltatia:icar:ar:b001:AuthorityInfo).
     *
     * This is an atomic type that is a restriction of it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo$Type.
     */
    public static class TypeImpl extends org.apache.xmlbeans.impl.values.JavaStringEnumerationHolderEx implements it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * Holds the Type element's value. The public constructor passes false to
         * JavaStringEnumerationHolderEx, and the protected one lets a subclass choose the flag.
         */
        public TypeImpl(org.apache.xmlbeans.SchemaType sType)
        {
            super(sType, false);
        }
        
        protected TypeImpl(org.apache.xmlbeans.SchemaType sType, boolean b)
        {
            super(sType, b);
        }
    }
}
