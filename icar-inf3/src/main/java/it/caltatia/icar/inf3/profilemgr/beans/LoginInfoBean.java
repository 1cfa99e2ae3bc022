/*
 * Records one login: which subject reached which service under which profile, the authentication
 * assertion used, when it happened, and the lpEntityId value. It is a plain serializable holder
 * with no checks, and every value is stored as given.
 */
package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;
import java.util.Date;

public class LoginInfoBean implements Serializable {

	   protected String subject;
	   protected String service;
	   /**
	    * A primitive, so a bean built with the no-argument constructor reports profile id 0 rather
	    * than null until setProfileId is called.
	    */
	   protected int profileId;
	   protected String authenticationAssertion;
	   protected java.util.Date timestamp;
	   protected String lpEntityId;
	   
	   public LoginInfoBean() {
	   }
	   
	   public LoginInfoBean(String subject, String service,int profileId, 
			   String authenticationAssertion, Date timestamp, String lpEntityId) {
	      this.subject = subject;
	      this.service = service;
	      this.profileId = profileId;
	      this.authenticationAssertion = authenticationAssertion;
	      // The caller's Date object is kept rather than copied, so later changes to it show
	      // through getTimestamp.
	      this.timestamp = timestamp;
	      this.lpEntityId = lpEntityId;
	   }

	   public String getSubject() {
	      return this.subject;
	   }

	   public void setSubject(String subject) {
	      this.subject = subject;
	   }

	   public String getService() {
	      return this.service;
	   }

	   public void setService(String service) {
	      this.service = service;
	   }

	   public int getProfileId() {
	      return this.profileId;
	   }

	   public void setProfileId(int profileId) {
	      this.profileId = profileId;
	   }
	   
	   public String getAuthenticationAssertion() {
		      return this.authenticationAssertion;
		   }

		   public void setAuthenticationAssertion(String authenticationAssertion) {
		      this.authenticationAssertion = authenticationAssertion;
		   }

		   public java.util.Date getTimestamp() {
		      return this.timestamp;
		   }

		   public void setTimestamp(java.util.Date timestamp) {
		      this.timestamp = timestamp;
		   }
		   
		   public String getLpEntityId() {
			      return this.lpEntityId;
		   }

		   public void setLpEntityId(String lpEntityId) {
		      this.lpEntityId = lpEntityId;
		   }

   
}
