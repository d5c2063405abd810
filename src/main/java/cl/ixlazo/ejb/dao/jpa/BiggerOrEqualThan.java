package cl.ixlazo.ejb.dao.jpa;

/** Java-bean oriented filter expression representing bigger than or equal comparison operation. 
 *  @see BaseThan
 */
public class BiggerOrEqualThan extends BaseThan
{
	public BiggerOrEqualThan(Object value)
	{
		super(value);
	}

	/**
	 * Greater-or-equal comparison against the stored value.
	 */
	@Override
	String operator()
	{
		return ">=";
	}
}
