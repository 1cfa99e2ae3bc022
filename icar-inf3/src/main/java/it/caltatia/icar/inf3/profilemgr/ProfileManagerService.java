package it.caltatia.icar.inf3.profilemgr;

import it.caltatia.icar.inf3.attrmgr.beans.AttributeBean;
import it.caltatia.icar.inf3.profilemgr.beans.AssertionBean;
import it.caltatia.icar.inf3.profilemgr.beans.AttributeValueBean;
import it.caltatia.icar.inf3.profilemgr.beans.AttributeValueUpdateBean;
import it.caltatia.icar.inf3.profilemgr.beans.LoginInfoBean;
import it.caltatia.icar.inf3.profilemgr.beans.LoginInfoUpdateBean;
import it.caltatia.icar.inf3.profilemgr.beans.ProfileInfoBean;
import it.caltatia.icar.inf3.profilemgr.beans.SubjectAndProfileNameBean;

/**
 * 
 * interfaccia indicante i servizi forniti dal ProfileManager
 *
 */
public interface ProfileManagerService {

	public boolean insertAssertion (AssertionBean assertion) throws Exception;


  /**
   * The assertion comes back as a plain String keyed by its id, not as an AssertionBean.
   */
  public String getAssertion(String assertionId) throws Exception;
  
   /*
    * Aggiunge un nuovo profilo. Se l'utente Ė gia' stato profilato da altri SP aggiunge un nuovo profilo per il
    * servizio richiesto
    */
   public boolean createProfile(ProfileInfoBean singleProfileInfo, AttributeValueBean[] attributeValues) throws Exception;
   
   /*
    * Aggiunge solo le informazioni del profilo senza gli attributi
    */
   public boolean createProfileInfo(ProfileInfoBean profileInfo) throws Exception;

   
   /**
    *
    * Cancella il profilo all'interno di profile manager, ritorna true se Ė stato rimosso un profilo false in
    * caso contrario
    *  
    */
   public boolean deleteProfileById(int profileId) throws Exception;

   /**
    *
    * Cancella il profilo all'interno di profile manager, ritorna true se Ė stato rimosso un profilo false in
    * caso contrario
    *  
    */
   public boolean deleteProfileBySubjectAndProfileName(SubjectAndProfileNameBean singleProfile) throws Exception;

   /**
    * 
    * Aggiunge al profilo indicato nuovi attributi, ritorna true in caso di successo, false altrimenti
    */
   public boolean addAttributeValues(int profileId, AttributeValueBean[] attributeValues) throws Exception;
   
   /**
    * 
    * Aggiorna al profilo indicato i valori degli attributi forniti, ritorna true in caso di successo, false altrimenti
    */
   public boolean updateAttributeValues(int profileId, AttributeValueUpdateBean[] attributeValues) throws Exception;
   
   /**
    * 
    * rimuove al profilo indicato i valori forniti, ritorna true in caso di successo, false altrimenti
    */
   public boolean deleteAttributeValues(int profileId, AttributeValueBean[] attributeValues) throws Exception;
   
   /**
   * 
   * richiede le informazioni riguardanti il profilo indicato, (inclusi attributi, asserzioni e informazioni di accesso)
   *  
   */
  public ProfileInfoBean searchProfileInfoById(int profileId) throws Exception;
  
  /*
   * ricerca le informazioni riguardanti tutti i profili di un utente (in questa funzione
   * non Ė prevista la presenza degli attributi
   *  */
  public ProfileInfoBean[] getProfileInfo(String subject) throws Exception;
  
  /**
   * Same parameter and return type as getAttributeValuesByProfileId; the interface itself does not
   * distinguish the two.
   */
  public AttributeValueBean[] getAttributeValues(int profileId) throws Exception;


  /**
   * Takes and returns AttributeBean arrays for one profile; which entries come back is left to the
   * implementation.
   */
  public AttributeBean[] validateAttributes (int profileId, AttributeBean[] attributes) throws Exception;

  public boolean insertLoginInfo (LoginInfoBean loginInfo) throws Exception;
  /**
   * The update bean carries the old subject, service and profile id alongside the new values, so
   * both must be filled in.
   */
  public boolean updateLoginInfo (LoginInfoUpdateBean loginInfo) throws Exception;
  /**
   * A LoginInfoBean serves as the search input instead of separate key parameters.
   */
  public LoginInfoBean searchLoginInfo (LoginInfoBean loginInfo) throws Exception;
  
  
  public boolean updateProfileInfo (int profileId, ProfileInfoBean singleProfileInfo) throws Exception;
   
  public String[] getSupportedAttributes() throws Exception;
  /**
   * Removes by attribute name, the same form getSupportedAttributes returns.
   */
  public boolean deleteSupportedAttribute(String attributeName) throws Exception;
   
  public AttributeValueBean[] getAttributeValuesByProfileId(int profileId) throws Exception;

  /**
   * Looks up a single attribute of one profile by its name.
   */
  public AttributeBean getSingleAttribute(int profileId, String attributeName) throws Exception;
}
