/*
 * Decides whether a session already holds an authentication that meets a list of accepted methods.
 * The list is fixed when the object is built. isAuthenticated reads the session attribute
 * "serviceContextMap" and walks its entries. It returns the first bean whose method is accepted
 * and whose assertion is present and inside its validity window, or null if none qualifies or the
 * map is absent.
 */
package it.caltatia.icar.inf3.policy;

import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.web.beans.AuthenticationSessionBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;

/**
 *
 * classe per la gestione delle policy sull'autenticazione del soggetto
 *
 */
public class ICARAuthenticationPolicy {
    /**
     * Accepted authentication methods; matched with List.contains, so equals on the bean's method
     * value decides a match.
     */
    protected List requestedAuthnMethods = null;
    protected String configurationFile = null;

    public ICARAuthenticationPolicy (List reqAuthnMethods) {
        requestedAuthnMethods = reqAuthnMethods;
    }

    public AuthenticationSessionBean isAuthenticated(HttpSession session) throws ICARException {
        Map serviceContextMap = (Map)session.getAttribute("serviceContextMap");
        if (serviceContextMap == null) {
          return null;
        }

        Iterator keyIterator=serviceContextMap.keySet().iterator();

        // The first matching entry wins, so when several beans qualify, the one returned depends
        // on the map's iteration order.
        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            AuthenticationSessionBean authenticationSessionBean = (AuthenticationSessionBean)serviceContextMap.get(key);

            // A key mapped to null aborts the whole check with an exception, even if a later entry
            // would have matched.
            if (authenticationSessionBean == null)
              throw new ICARException("allows() - Failed to evalutate policy due to missing data in session");

            // check if the requested authentication method is contained in the requested methods and that the assertion has not expired
            if (requestedAuthnMethods.contains(authenticationSessionBean.getAuthenticationMetod())) {
                String authenticationAssertion = authenticationSessionBean.getAuthenticationAssertion();
                DateTime now = new DateTime();
                // Both bounds are strict: with notBefore 10:00 and notOnOrAfter 10:05, a check at
                // 10:03 returns the bean, while one at exactly 10:00 or 10:05 skips it.
                if (authenticationAssertion != null && now.isAfter(authenticationSessionBean.getNotBefore()) &&
                           now.isBefore(authenticationSessionBean.getNotOnOrAfter())) {
                  return authenticationSessionBean;
                }
            }
        }

        return null;
    }


}
