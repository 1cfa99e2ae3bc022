package it.caltatia.icar.ar.client;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARException;

/**
 * A client of the Authority Registry, which knows every entity of the federation.
 */
public interface AuthorityRegistryClientInterface {

	/**
	 * Asks the Authority Registry about an entity.
	 *
	 * @param entityID the entityID of the entity
	 * @return what the Authority Registry knows about the entity
	 * @throws ICARException if the Authority Registry cannot be asked or gives no valid answer
	 */
	public AuthorityInfoBean getAuthorityInfo(String entityID) throws ICARException;

}
