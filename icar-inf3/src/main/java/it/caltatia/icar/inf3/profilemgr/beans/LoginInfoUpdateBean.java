/*
 * Carries a change to a login record and is the argument type of updateLoginInfo. It holds the old
 * subject, service and profile id next to a full set of new values shaped like LoginInfoBean.
 * Setting a new value never touches its old counterpart, so callers must fill both groups
 * themselves. As in LoginInfoBean, values are stored as given with no checks.
 */
package it.caltatia.icar.inf3.profilemgr.beans;

import java.io.Serializable;
import java.util.Date;

public class LoginInfoUpdateBean implements Serializable {

	   protected String oldSubject;
	   protected String oldService;
	   /**
	    * Primitive, so it reads 0 when left unset, which cannot be told apart from a real id of 0.
	    */
	   protected int oldProfileId;
	   protected String subject;
	   protected String service;
	   /**
	    * Has the same default of 0 as oldProfileId when the no-argument constructor is used.
	    */
	   protected int profileId;
	   protected String authenticationAssertion;
	   protected java.util.Date timestamp;
	   protected String lpEntityId;
	   
	   /**
	    * Leaves the strings and timestamp null and both profile ids at 0; every field then has to
	    * be set through setters.
	    */
	   public LoginInfoUpdateBean() {
	   }
	   
	   /**
	    * Old subject, old service and old profile id come first, then the new values.
	    */
	   public LoginInfoUpdateBean(String oldSubject, String oldService,int oldProfileId, 
				String subject, String service,int profileId, 
				   String authenticationAssertion, Date timestamp, String lpEntityId) {
		  this.oldSubject = oldSubject;
		  this.oldService = oldService;
		  this.oldProfileId = oldProfileId;
	      this.subject = subject;
	      this.service = service;
	      this.profileId = profileId;
	      this.authenticationAssertion = authenticationAssertion;
	      // The Date is stored by reference, as in LoginInfoBean, so later changes by the caller
	      // show through getTimestamp.
	      this.timestamp = timestamp;
	      this.lpEntityId = lpEntityId;
	   }

	   public String getOldSubject() {
		      return this.oldSubject;
	   }

	   public void setOldSubject(String oldSubject) {
		      this.oldSubject = oldSubject;
	   }

	   public String getOldService() {
		      return this.oldService;
	   }

	   public void setOldService(String oldService) {
	      this.oldService = oldService;
	   }

	   public int getOldProfileId() {
	      return this.oldProfileId;
	   }

	   public void setOldProfileId(int oldProfileId) {
	      this.oldProfileId = oldProfileId;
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
