/*
 * Describes one attribute value held for a subject, together with the authority that issued it
 * and, optionally, the assertion backing it. Besides the accessors, it answers three questions:
 * whether the linked assertion has expired, whether it has not yet started, and whether the
 * issuing authority may still certify the attribute. Those checks read assertion,
 * certifiableAttributes and paEntityID, which neither constructor sets, so callers must fill them
 * through setters first.
 */
package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 
 * Questa classe serve a modellare ogni attributo. In particolare
 * Ė possibile conoscere per ogni attributo il suo nome, il suo valore e 
 * le informazioni riguardanti l'asserzione relativa  
 */
public class AttributeValueBean implements Serializable{

  protected int attributeId;
  protected String subject;
  protected String name;
  protected String friendlyName;
  protected String value;
  protected String attributeAuthorityId;
  protected String attributeAuthorityDescription;
  /**
   * Holds only the assertion identifier and is not kept in step with the assertion object below;
   * the validity checks read the object.
   */
  protected String assertionId;
  protected AssertionBean assertion;
  /**
   * Names of the attributes the issuing authority may certify; isStillCertified looks up name in
   * this list.
   */
  protected List certifiableAttributes;
  protected String paEntityID;

  public AttributeValueBean() {
  }
  
  /**
   * friendlyName, the authority description, assertion, certifiableAttributes and paEntityID are
   * left null by this constructor.
   */
  public AttributeValueBean(int attributeId, String subject, String name, String value, String attributeAuthorityId, String assertionId) {
    this.subject = subject;
    this.attributeId = attributeId;
    this.name = name;
    this.value = value;
    this.attributeAuthorityId = attributeAuthorityId;
    this.assertionId = assertionId;
  }
  
  /* 
  check the validity of the assertion associated with this attribute
  */
  public boolean isNoLongerValid() {
	  // Requires assertion to be set. The comparison is strict, so at exactly the notOnOrAfter
	  // instant this still returns false; only a later instant counts as expired.
	  Date now = new Date();
	  Date notOnOrAfter = assertion.getNotOnOrAfter();
	  return (now.after(notOnOrAfter));
  }

  public boolean isNotYetValid() {
	  // Also strict: at exactly notBefore the value already counts as started, so this returns
	  // false.
	  Date now = new Date();
	  Date notBefore = assertion.getNotBefore();
	  return (now.before(notBefore));
  }

  /* 
  check the validity of the attribute, i.e. if it is still certifiable by the AA
  checks if attribute name is contained in the list of certifiable attributes
  */
  public boolean isStillCertified() {
      // An attribute issued by the entity named in paEntityID is accepted without consulting the
      // list; attributeAuthorityId must be non-null here for equals to be called.
      if (attributeAuthorityId.equals(paEntityID)) {
    	  return true;
      }
      else {
    	  // For any other authority, a missing list means nothing is certifiable. Otherwise name
    	  // must appear in the list: name "email" with list ["email","phone"] gives true.
    	  if (certifiableAttributes == null)
    		  return false;
    	  else
    		  return certifiableAttributes.contains(name);
      }
  }
  
  public AssertionBean getAssertion() {
  	return assertion;
  }
  public void setAssertion(AssertionBean assertion) {
  	this.assertion = assertion;
  }

  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getValue() {
    return this.value;
  }
  public void setValue(String value) {
    this.value = value;
  }
  public String getAttributeAuthorityId() {
    return this.attributeAuthorityId;
  }

  public void setAttributeAuthorityId(String attributeAuthorityId) {
    this.attributeAuthorityId = attributeAuthorityId;
  }
  
  public int getAttributeId() {
    return attributeId;
  }

  public void setAttributeId(int attributeId) {
    this.attributeId = attributeId;
  }

  public String getAssertionId() {
    return assertionId;
  }

  public void setAssertionId(String assertionId) {
    this.assertionId = assertionId;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }
  
  public String getAttributeAuthorityDescription() {
    return this.attributeAuthorityDescription;
  }

  public void setAttributeAuthorityDescription(String attributeAuthorityDescription) {
    this.attributeAuthorityDescription = attributeAuthorityDescription;
  }

  public String getFriendlyName() {
	     // A null or empty friendlyName falls back to name, so setting "" has the same effect as
	     // never setting it.
	     if ((this.friendlyName == null) || (this.friendlyName.length()==0))
	         return this.name;
	     else
	    	 return this.friendlyName;
	  }
  
  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  public List getCertifiableAttributes() {
	return certifiableAttributes;
  }

  public void setCertifiableAttributes(List certifiableAttributes) {
	this.certifiableAttributes = certifiableAttributes;
  }

  public String getPaEntityID() {
    return paEntityID;
  }

  public void setPaEntityID(String paEntityID) {
    this.paEntityID = paEntityID;
  }

}
