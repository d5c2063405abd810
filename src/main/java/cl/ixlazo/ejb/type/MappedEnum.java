/*
 * Declares one contract: implementers return a String value from getMapping.
 */
package cl.ixlazo.ejb.type;

public interface MappedEnum {
	public String getMapping();
}
