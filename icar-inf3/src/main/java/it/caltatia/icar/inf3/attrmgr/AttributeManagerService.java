package it.caltatia.icar.inf3.attrmgr;

/**
 * <p>Base interface of the attribute management services.</p>
 */
public interface AttributeManagerService {
}
