package cl.ixlazo.ejb.dao.jpa;

import java.io.Serializable;

/** Represents a comparison filter expression against a value. */
public abstract class BaseThan implements Serializable
{
	/**
	 * Right-hand operand of the comparison; it may be null.
	 */
	Object value;
	
	protected BaseThan(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Comparison symbol that subclasses supply for this filter.
	 */
	abstract String operator();
}
