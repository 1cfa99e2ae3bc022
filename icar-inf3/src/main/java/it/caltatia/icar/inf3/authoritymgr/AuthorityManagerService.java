package it.caltatia.icar.inf3.authoritymgr;

import it.caltatia.icar.inf3.attrmgr.AttributeManagerService;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;

/**
 * <p>Defines methods for managing attribute authorities. </p> 
 */
public interface AuthorityManagerService extends
		AttributeManagerService {
	/**
	 * <p>Returns a set of attribute authorities.</p>
	 * 
	 * @param subjectID       An user identifier.
	 * 
	 * @return A set of attribute authorities.
	 */
	public AuthorityInfoBean[] getAuthorityList(String subjectID) throws Exception;
}
