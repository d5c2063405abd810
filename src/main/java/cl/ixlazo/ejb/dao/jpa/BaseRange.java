package cl.ixlazo.ejb.dao.jpa;

import java.io.Serializable;

/** Represents a filter expression between two bounds, written as (min-condition and max-condition). */
public abstract class BaseRange implements Serializable
{
	Object min;
	Object max;

	protected BaseRange(Object min, Object max)
	{
		this.min = min;
		this.max = max;
	}

	public Object getMin()
	{
		return min;
	}

	public Object getMax()
	{
		return max;
	}

	/**
	 * Comparison symbol against the lower bound.
	 */
	abstract String minOperator();

	/**
	 * Comparison symbol against the upper bound.
	 */
	abstract String maxOperator();

	String left()
	{
		return "(";
	}

	String mid()
	{
		return "and";
	}

	String right()
	{
		return ")";
	}
}
