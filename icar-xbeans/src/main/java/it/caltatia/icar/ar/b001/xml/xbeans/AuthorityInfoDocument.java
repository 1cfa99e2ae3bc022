/*
 * Binds XML documents whose root is a single AuthorityInfo element to Java, giving accessors for
 * that one child and a Factory that creates or parses whole documents. Every Factory method sends
 * its input through the thread's context type loader together with the schema type held in the
 * shared type field, then casts the untyped result back to this interface. Each source has two
 * overloads: one passes null options, so the loader's defaults apply, and one forwards the
 * caller's XmlOptions unchanged. A new document starts empty, so callers add or set the
 * AuthorityInfo child before reading it.
 */
package it.caltatia.icar.ar.b001.xml.xbeans;

/**
 * A document containing one AuthorityInfo element.
 *
 * This is a complex type.
 */
@java.lang.SuppressWarnings({"rawtypes", "unused"})
public interface AuthorityInfoDocument extends org.apache.xmlbeans.XmlObject
{
    // Resolved once, when the interface is first initialised, from this interface's own class
    // loader; it looks up the same type system name that AuthorityInfo uses, so the document and
    // its child element come from one compiled schema, and every Factory method relies on this
    // field.
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(AuthorityInfoDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.icar_ar_b001_authorityinfo").resolveHandle("authorityinfo2e6bdoctype");
    
    /**
     * Gets the "AuthorityInfo" element
     */
    it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo getAuthorityInfo();
    
    /**
     * Sets the "AuthorityInfo" element
     */
    void setAuthorityInfo(it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo authorityInfo);
    
    /**
     * Appends and returns a new empty "AuthorityInfo" element
     */
    it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo addNewAuthorityInfo();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    static final class Factory
    {
        /**
         * Creates a document with no AuthorityInfo child yet; call addNewAuthorityInfo to append
         * an empty one, or setAuthorityInfo to copy in an existing one, before reading the child.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument newInstance() {
          // Looks up the loader through the thread's context class loader rather than this class's
          // loader, so the result depends on the context class loader of the calling thread.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * Same as the no-argument form, but the caller's options shape the new instance instead of
         * the defaults.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses the whole string as XML bound to the document type; a syntax error surfaces as
          // XmlException, not as a null result.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * The options go straight through to the loader, so any load settings the caller wants
         * must be set on them before the call.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the document from the file; a read failure raises IOException, while malformed
          // content raises XmlException.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * File variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param u the URL from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Opens the URL and reads the document from it; both I/O and parse failures propagate to
          // the caller.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * URL variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param is the InputStream from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses from the byte stream; closing the stream stays the caller's job.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * Byte-stream variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param r the Reader from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Character input, so the text has already been decoded by the Reader and the document's
          // own encoding declaration plays no part in decoding it.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * Reader variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /** @param sr the XMLStreamReader from which to load an xml document */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          // Builds the document from a StAX reader; only XmlException is declared, because the
          // caller owns the underlying input.
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * StAX variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /**
         * Binds the document from an existing DOM node instead of parsing text.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * DOM variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /**
         * Parses from the older XMLBeans stream interface, which can also raise its own
         * XMLStreamException.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * XMLInputStream variant that forwards the caller's options unchanged.
         */
        public static it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /**
         * Builds no object; it returns a stream that wraps xis and checks its events against the
         * document type as they are read.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, null ); }
        
        /**
         * Validating-stream variant that forwards the caller's options unchanged.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument.type, options ); }
        
        /**
         * The private constructor keeps Factory a holder of static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }
}
