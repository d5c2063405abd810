package cl.ixlazo.ejb.dao.jpa;

/** Java-bean oriented filter expression representing bigger than comparison operation. 
 *  @see BaseThan
 */
public class BiggerThan extends BaseThan
{
	public BiggerThan(Object value)
	{
		super(value);
	}

	/**
	 * Strict greater-than comparison against the stored value.
	 */
	@Override
	String operator()
	{
		return ">";
	}
}
