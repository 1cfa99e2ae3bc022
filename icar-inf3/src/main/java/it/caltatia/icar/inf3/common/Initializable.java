/*
 * A single setup hook that receives a raw Map of arguments and may throw any exception.
 */
package it.caltatia.icar.inf3.common;

import java.util.Map;

public interface Initializable {

	public void initialize(Map arguments) throws Exception;  

}
