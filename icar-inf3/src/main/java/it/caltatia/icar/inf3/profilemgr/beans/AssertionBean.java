/*
 * Holds one assertion's identifier, issuer, raw data and validity bounds, with getters and setters
 * and two helpers that render the bounds as text. Fields are filled through a constructor or the
 * setters, and nothing is validated or copied, so the Date objects are shared with the caller.
 */
package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AssertionBean implements Serializable {

  protected String assertionId = null;
  protected String assertionIssuer = null;
  protected String assertionData = null;
  protected java.util.Date notBefore = null;
  protected java.util.Date notOnOrAfter = null;

  public AssertionBean (String assertionId, String assertionIssuer, String assertionData, Date notBefore, Date notOnOrAfter) {
      this.assertionId = assertionId;
      this.assertionIssuer = assertionIssuer;
      this.assertionData = assertionData;
      this.notBefore = notBefore;
      this.notOnOrAfter = notOnOrAfter;
  }

  // Costruttore senza l'informazione sull'emittente
  public AssertionBean (String assertionId, String assertionData, Date notBefore, Date notOnOrAfter) {
      // The issuer stays null with this constructor; callers that need it must call
      // setAssertionIssuer afterwards.
      this.assertionId = assertionId;
      this.assertionData = assertionData;
      this.notBefore = notBefore;
      this.notOnOrAfter = notOnOrAfter;
  }
  
  /**
   * Leaves every field null, for callers that fill the bean through setters.
   */
  public AssertionBean() {
	  
  }
  
  public String getAssertionId() {
    return assertionId;
  }

  public void setAssertionId(String newAssertionId) {
      assertionId = newAssertionId;
  }

  public String getAssertionData() {
      return assertionData;
  }

  public void setAssertionData(String newAssertionData) {
	  assertionData = newAssertionData;
  }

  public java.util.Date getNotBefore() {
      return notBefore;
  }

  public void setNotBefore(java.util.Date newNotBefore) {
      notBefore = newNotBefore;
  }

  public java.util.Date getNotOnOrAfter() {
      return notOnOrAfter;
  }
  
  // these functions return the dates as Strings in the "dd/MM/yyyy HH:mm" format
  public String getNotOnOrAfterString() {
    // Creating the formatter on each call means no SimpleDateFormat instance is shared between
    // threads. The pattern gives a two-digit day and month, a four-digit year and a 24-hour clock,
    // in the JVM's default time zone. notOnOrAfter must be set before calling.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    return sdf.format(notOnOrAfter);
  }
  
  public String getNotBeforeString() {
	    // Same pattern and time zone as getNotOnOrAfterString, applied to notBefore, which must
	    // likewise be set.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    return sdf.format(notBefore);
  }

  public void setNotOnOrAfter(java.util.Date newNotOnOrAfter) {
	  notOnOrAfter = newNotOnOrAfter;
  }
  
  public String getAssertionIssuer() {
	    return assertionIssuer;
  }

  public void setAssertionIssuer(String issuer) {
	  assertionIssuer = issuer;
  }

}
