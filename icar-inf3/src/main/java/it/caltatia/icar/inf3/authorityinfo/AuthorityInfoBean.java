/*
 * Holds the five properties that describe an authority: entity ID, description, type, domain and
 * metadata provider URL. It fills them from plain arguments, a map of value lists, an array of
 * attribute beans, a parsed XMLBeans AuthorityInfo, or raw XML text. The XML constructors turn the
 * XML type enumeration into one of the four readable labels declared here. The factory maps those
 * same strings back when writing XML. Equality and hashing both cover all five fields and treat
 * two nulls as equal.
 */
package it.caltatia.icar.inf3.authorityinfo;

import it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo;
import it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument;
import it.caltatia.icar.ar.b001.xml.xbeans.impl.AuthorityInfoImpl;
import it.caltatia.icar.inf3.attrmgr.beans.AttributeBean;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AuthorityInfoBean implements Serializable {
	
	/**
	 * Every field starts as null and stays null when a constructor finds no value for it.
	 */
	protected String entityID = null;
	protected String description = null;
	protected String type = null;
	protected String domain = null;
	
	protected String metadataProviderURL = null;
	
	/**
	 * Readable type labels stored in the type field; the factory compares against these exact
	 * strings, so a type set to any other text is not written to XML.
	 */
	public static final String PA = "Profile Authority";
	
	public static final String IDP = "Identity Provider";
	
	public static final String AA = "Attribute Authority";
	
	public static final String LP = "Local Proxy";
	
	/**
	 * Attribute names used as keys by the map constructor and matched against AttributeBean names
	 * by the array constructor.
	 */
	public static final String ENTITYID = "EntityID";
	
	public static final String DESCRIPTION = "Description";
	
	public static final String METADATAPROVIDERURL = "MetadataProviderURL";
	
	public static final String TYPE = "Type";
	
	public static final String DOMAIN = "Domain";
	
	public AuthorityInfoBean() {
	}
	
	public AuthorityInfoBean(String entityID,
							 String description,
							 String type,
							 String domain,
							 String metadataProviderURL) {
		this.entityID = entityID;
		this.description = description;
		this.type = type;
		this.domain = domain;
		this.metadataProviderURL = metadataProviderURL;
	}
	
	/**
	 * Builds the bean from a map of attribute names to lists of values,
	 * taking the first value of each list.
	 */
	public AuthorityInfoBean(Map attributeMap) throws Exception {
		// Every key must be present with a non-empty list: a missing key makes get return null and
		// the call throw NullPointerException, and an empty list makes get(0) throw
		// IndexOutOfBoundsException. A non-String first value fails the cast, and values after the
		// first are ignored.
		this.entityID = (String)((List)attributeMap.get(ENTITYID)).get(0);
		this.description = (String)((List)attributeMap.get(DESCRIPTION)).get(0);
		this.type = (String)((List)attributeMap.get(TYPE)).get(0);
		this.domain = (String)((List)attributeMap.get(DOMAIN)).get(0);
		this.metadataProviderURL = (String)((List)attributeMap.get(METADATAPROVIDERURL)).get(0);
	}
	
	/**
	 * Builds the bean from attributes, taking the first value of each one.
	 */
	public AuthorityInfoBean(AttributeBean[] attributeValues) {
		// Names that match no constant are skipped, and a name that occurs twice keeps the later
		// value. Each attribute needs a non-empty values array or index 0 fails. Properties absent
		// from the array stay null.
		for(int i=0;i<attributeValues.length;i++) {
			AttributeBean attributeBean = attributeValues[i];
			final String name = attributeBean.getName();
			final String value = attributeBean.getValues()[0];
			if(AuthorityInfoBean.DOMAIN.equals(name)) {
				this.domain = value;	
			}
			if(AuthorityInfoBean.ENTITYID.equals(name)) {
				this.entityID = value;	
			}
			if(AuthorityInfoBean.DESCRIPTION.equals(name)) {
				this.description = value;	
			}
			if(AuthorityInfoBean.TYPE.equals(name)) {
				this.type = value;	
			}
			if(AuthorityInfoBean.METADATAPROVIDERURL.equals(name)) {
				this.metadataProviderURL = value;	
			}
		}
	}
	
	public AuthorityInfoBean(AuthorityInfo authorityInfoXmlObj) throws Exception {
		this.entityID = authorityInfoXmlObj.getEntityID();
		this.description = authorityInfoXmlObj.getDescription();
		// Compares the enumeration's integer codes one by one; if none of the four matches, type
		// stays null.
		if(AuthorityInfoImpl.TypeImpl.IDENTITY_PROVIDER.intValue() == authorityInfoXmlObj.getType().intValue()) {
			this.type = AuthorityInfoBean.IDP;
		} else if(AuthorityInfoImpl.TypeImpl.PROFILE_AUTHORITY.intValue() == authorityInfoXmlObj.getType().intValue()) {
			this.type = AuthorityInfoBean.PA;
		} else if(AuthorityInfoImpl.TypeImpl.ATTRIBUTE_AUTHORITY.intValue() == authorityInfoXmlObj.getType().intValue()) {
			this.type = AuthorityInfoBean.AA;
		} else if(AuthorityInfoImpl.TypeImpl.LOCAL_PROXY.intValue() == authorityInfoXmlObj.getType().intValue()) {
			this.type = AuthorityInfoBean.LP;
		} 
		this.metadataProviderURL = authorityInfoXmlObj.getMetadataProviderURL();
		this.domain = authorityInfoXmlObj.getDomain();
	}
	
	public AuthorityInfoBean(String authorityInfoXml) throws Exception {
		// Parses the text with XMLBeans and then runs the AuthorityInfo constructor, so malformed
		// XML surfaces as the declared Exception before any field is set.
		this(AuthorityInfoDocument.Factory.parse(authorityInfoXml).getAuthorityInfo());
	}
	
	public String getEntityID() {
		return entityID;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMetadataProviderURL() {
		return metadataProviderURL;
	}

	public void setMetadataProviderURL(String metadataProviderURL) {
		this.metadataProviderURL = metadataProviderURL;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("AuthorityInfoBean::[");
		sb.append(" entityID:=");
		sb.append(this.entityID);
		sb.append(" description:=");
		sb.append(description);
		sb.append(" type:=");
		sb.append(type);
		sb.append(" domain:=");
		sb.append(domain);
		sb.append(" metadataProviderURL:=");
		sb.append(this.metadataProviderURL);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// AuthorityInfoBean even with identical fields.
		if (o.getClass() != this.getClass()) {
			return false;
		}

		AuthorityInfoBean castedObj = (AuthorityInfoBean) o;

		return ((this.entityID == null ? castedObj.entityID == null
				: this.entityID.equals(castedObj.entityID))
				&&
				(this.description == null ? castedObj.description == null
						: this.description.equals(castedObj.description))
				&&
				(this.type == null ? castedObj.type == null
						: this.type.equals(castedObj.type))
				&&
				(this.domain == null ? castedObj.domain == null
						: this.domain.equals(castedObj.domain))
				&&
				(this.metadataProviderURL == null ? castedObj.metadataProviderURL == null
						: this.metadataProviderURL.equals(castedObj.metadataProviderURL)));
	}

	/**
	 * Built from the same five fields as equals, so equal beans have equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { entityID, description, type, domain, metadataProviderURL });
	}
	
}
