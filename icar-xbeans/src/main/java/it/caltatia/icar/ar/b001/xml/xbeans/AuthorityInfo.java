package it.caltatia.icar.ar.b001.xml.xbeans;

/**
 * An XML AuthorityInfo element type.
 *
 * This is a complex type.
 */
@java.lang.SuppressWarnings({"rawtypes", "unused"})
public interface AuthorityInfo extends org.apache.xmlbeans.XmlObject
{
    // The schema type is resolved once when the class loads, from the compiled type system found
    // through this interface's class loader. If that resource or the handle is missing, class
    // initialization fails, and so does every factory method.
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(AuthorityInfo.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.icar_ar_b001_authorityinfo").resolveHandle("authorityinfoa05btype");
    
    /**
     * Gets the "EntityID" element
     */
    java.lang.String getEntityID();
    
    /**
     * Gets (as xml) the "EntityID" element
     */
    org.apache.xmlbeans.XmlAnyURI xgetEntityID();
    
    /**
     * Sets the "EntityID" element
     */
    void setEntityID(java.lang.String entityID);
    
    /**
     * Sets (as xml) the "EntityID" element
     */
    void xsetEntityID(org.apache.xmlbeans.XmlAnyURI entityID);
    
    /**
     * Gets the "Description" element
     */
    java.lang.String getDescription();
    
    /**
     * Gets (as xml) the "Description" element
     */
    org.apache.xmlbeans.XmlString xgetDescription();
    
    /**
     * True if has "Description" element
     */
    boolean isSetDescription();
    
    /**
     * Sets the "Description" element
     */
    void setDescription(java.lang.String description);
    
    /**
     * Sets (as xml) the "Description" element
     */
    void xsetDescription(org.apache.xmlbeans.XmlString description);
    
    /**
     * Unsets the "Description" element
     */
    void unsetDescription();
    
    /**
     * Gets the "Type" element
     */
    Type.Enum getType();
    
    /**
     * Gets (as xml) the "Type" element
     */
    Type xgetType();
    
    /**
     * Sets the "Type" element
     */
    void setType(Type.Enum type);
    
    /**
     * Sets (as xml) the "Type" element
     */
    void xsetType(Type type);
    
    /**
     * Gets the "MetadataProviderURL" element
     */
    java.lang.String getMetadataProviderURL();
    
    /**
     * Gets (as xml) the "MetadataProviderURL" element
     */
    org.apache.xmlbeans.XmlAnyURI xgetMetadataProviderURL();
    
    /**
     * Sets the "MetadataProviderURL" element
     */
    void setMetadataProviderURL(java.lang.String metadataProviderURL);
    
    /**
     * Sets (as xml) the "MetadataProviderURL" element
     */
    void xsetMetadataProviderURL(org.apache.xmlbeans.XmlAnyURI metadataProviderURL);
    
    /**
     * Gets the "Domain" element
     */
    java.lang.String getDomain();
    
    /**
     * Gets (as xml) the "Domain" element
     */
    org.apache.xmlbeans.XmlString xgetDomain();
    
    /**
     * Sets the "Domain" element
     */
    void setDomain(java.lang.String domain);
    
    /**
     * Sets (as xml) the "Domain" element
     */
    void xsetDomain(org.apache.xmlbeans.XmlString domain);
    
    /**
     * An XML Type element type.
     *
     * This is an atomic string type with enumerated values.
     */
    public interface Type extends org.apache.xmlbeans.XmlString
    {
        /**
         * This resolves the nested Type from the same type system resource as the outer type, so
         * both must ship together.
         */
        public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Type.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.icar_ar_b001_authorityinfo").resolveHandle("typeaea5elemtype");
        
        /**
         * This returns the current value as a table entry. Cast it to Type.Enum to compare it with
         * the constants below.
         */
        org.apache.xmlbeans.StringEnumAbstractBase enumValue();
        /**
         * The argument should be one of this type's own Enum constants. A value from another
         * enumeration's table does not belong to this type.
         */
        void set(org.apache.xmlbeans.StringEnumAbstractBase e);
        
        /**
         * These constants are looked up through forString, so each literal has to match its table
         * entry exactly, including case and the space. A mismatch would leave the constant null
         * with no error.
         */
        static final Enum IDENTITY_PROVIDER = Enum.forString("Identity Provider");
        static final Enum PROFILE_AUTHORITY = Enum.forString("Profile Authority");
        static final Enum ATTRIBUTE_AUTHORITY = Enum.forString("Attribute Authority");
        static final Enum LOCAL_PROXY = Enum.forString("Local Proxy");
        
        /**
         * These ints are re-exported from Enum so callers can write Type.INT_... in a switch. They
         * must keep pointing at the Enum values rather than copying the numbers.
         */
        static final int INT_IDENTITY_PROVIDER = Enum.INT_IDENTITY_PROVIDER;
        static final int INT_PROFILE_AUTHORITY = Enum.INT_PROFILE_AUTHORITY;
        static final int INT_ATTRIBUTE_AUTHORITY = Enum.INT_ATTRIBUTE_AUTHORITY;
        static final int INT_LOCAL_PROXY = Enum.INT_LOCAL_PROXY;
        
        /**
         * Enumeration value class for it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo$Type.
         * These enum values can be used as follows:
         * <pre>
         * enum.toString(); // returns the string value of the enum
         * enum.intValue(); // returns an int value, useful for switches
         * // e.g., case Enum.INT_IDENTITY_PROVIDER
         * Enum.forString(s); // returns the enum value for a string
         * Enum.forInt(i); // returns the enum value for an int
         * </pre>
         * Enumeration objects are immutable singleton objects that
         * can be compared using == object equality. They have no
         * public constructor. See the constants defined within this
         * class for all the valid values.
         */
        static final class Enum extends org.apache.xmlbeans.StringEnumAbstractBase
        {
            /**
             * Returns the enum value for a string, or null if none.
             */
            public static Enum forString(java.lang.String s)
                { return (Enum)table.forString(s); }
            /**
             * Returns the enum value corresponding to an int, or null if none.
             */
            public static Enum forInt(int i)
                { return (Enum)table.forInt(i); }
            
            /**
             * The constructor is private, so the four instances in the table are the only Enum
             * objects that exist. That is what makes == comparison between them valid.
             */
            private Enum(java.lang.String s, int i)
                { super(s, i); }
            
            /**
             * These ints are the values intValue returns, and they serve as switch labels.
             * Changing one breaks any stored or switched-on numbers, and it breaks readResolve for
             * instances serialized earlier.
             */
            static final int INT_IDENTITY_PROVIDER = 1;
            static final int INT_PROFILE_AUTHORITY = 2;
            static final int INT_ATTRIBUTE_AUTHORITY = 3;
            static final int INT_LOCAL_PROXY = 4;
            
            /**
             * This table is the only source forString and forInt consult. Each string and each int
             * must stay unique, and they must match the constants above. A string outside the four
             * listed values, a differing case or spacing, or an int outside 1 to 4 yields null,
             * not an exception.
             */
            public static final org.apache.xmlbeans.StringEnumAbstractBase.Table table =
                new org.apache.xmlbeans.StringEnumAbstractBase.Table
            (
                new Enum[]
                {
                    new Enum("Identity Provider", INT_IDENTITY_PROVIDER),
                    new Enum("Profile Authority", INT_PROFILE_AUTHORITY),
                    new Enum("Attribute Authority", INT_ATTRIBUTE_AUTHORITY),
                    new Enum("Local Proxy", INT_LOCAL_PROXY),
                }
            );
            private static final long serialVersionUID = 1L;
            /**
             * Deserialization hands back the shared constant for the same int value instead of a
             * fresh copy, so a deserialized Enum still compares equal to the constants with ==. If
             * forInt found no entry for the int, the result would be null.
             */
            private java.lang.Object readResolve() { return forInt(intValue()); } 
        }
        
        /**
         * A factory class with static methods for creating instances
         * of this type.
         */
        
        static final class Factory
        {
            /**
             * This builds a Type from an arbitrary object through the schema type. A value that is
             * not one of the enumerated strings is invalid for this type.
             */
            public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type newValue(java.lang.Object obj) {
              return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type) type.newValue( obj ); }
            
            /**
             * The instance comes from the context type loader, the loader tied to the current
             * thread, not from the loader named in the type field.
             */
            public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type newInstance() {
              return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null ); }
            
            public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type newInstance(org.apache.xmlbeans.XmlOptions options) {
              return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.Type) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options ); }
            
            private Factory() { } // No instance of this class allowed
        }
    }
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    static final class Factory
    {
        /**
         * This creates an empty AuthorityInfo through the context type loader. EntityID, Type,
         * MetadataProviderURL and Domain have no isSet or unset methods, unlike Description, so
         * they are the elements that always have to be filled in before the result matches the
         * schema.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo newInstance() {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parsing expects content of the AuthorityInfo type and throws XmlException on malformed
          // input. The overloads that take no options pass null, which means default settings.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param u the URL from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param is the InputStream from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param r the Reader from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /** @param sr the XMLStreamReader from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /**
         * This parses an existing DOM node as AuthorityInfo content.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        /**
         * This wraps the stream so its events are checked against the AuthorityInfo type as they
         * are read.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, null ); }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo.type, options ); }
        
        private Factory() { } // No instance of this class allowed
    }
}
