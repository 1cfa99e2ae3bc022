package it.caltatia.icar.inf3.authoritymgr;

/**
 * <p>Defines methods for managing attribute authorities. </p> 
 */
public interface AuthorityManagerServiceExtended extends AuthorityManagerService {
	
	/**
	 * Both lookups are keyed by an authority URL, not by a subject ID as getAuthorityList is.
	 */
	public String[] getCertifiedRoles(String authorityURL) throws Exception;
	public String[] getCertifiers(String authorityURL) throws Exception;
}
