/*
 * Maps an enum to a single VARCHAR column for Hibernate, storing each constant as the string its
 * subclass returns from getMapping. Writing calls getMapping on the value. Reading scans the
 * constants passed to the constructor and takes the first whose mapping equals the column text, so
 * each constant needs a distinct mapping for values to round-trip. Values are treated as
 * immutable, so copying, caching and merging hand back the same instance.
 */
package cl.ixlazo.ejb.dao.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate enum mapping implementation.<p/> Usage example:
 * <pre>
 *     public class MyEnumMappedType extends AbstractUserType<MyEnumMappedType> implements UserType {
 *         {@code
 *             public MyEnumMappedType() {
 *                 super(MyEnumMappedType.values(), MyEnumMappedType.class);
 *             }
 *
 *             @Override
 *             protected String getMapping(MyEnumMappedType enumValue) {
 *                   // TODO choose a valid mapping here
 *                  return enumValue.value;
 *             }
 *         }
 * </pre>
 */
public abstract class AbstractUserType<E extends Enum> implements UserType
{
	/**
	 * One VARCHAR column, which is also the type nullSafeSet passes to setNull.
	 */
	private static final int[] SQL_TYPES = new int[] {Types.VARCHAR};

	private E[] enums;
	Class<E> clazz;
	protected AbstractUserType(E[] enums, Class<E> clazz)
	{
		this.enums = enums;
		this.clazz = clazz;
	}

	@Override
	public Class returnedClass()
	{
		return clazz;
	}

	@Override
	public int[] sqlTypes()
	{
		return SQL_TYPES;
	}

	@Override
	public boolean isMutable()
	{
		return false;
	}

	@Override
	public boolean equals(Object x, Object y)
	{
		// add this check to not call equals on null
		if (x == y)
			return true;

		if (null == x || null == y)
			return false;

		return x.equals(y);
	}

	@Override
	public Object deepCopy(Object value)
	{
		// Enum constants are singletons, so the same reference serves as the copy.
		return value;
	}

	@Override
	public int hashCode(Object x)
	{
		if (x != null)
			return x.hashCode();

		return 0;
	}

	@Override
	public Serializable disassemble(Object value)
	{
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner)
	{
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner)
	{
		return original;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names,
							  SessionImplementor sessionImplementor,
							  Object o) throws HibernateException, SQLException
	{
		// Only the first column name is read. SQL NULL is detected through wasNull after the read
		// and returns null without matching. A non-null string that matches no constant raises
		// HibernateException.
		String value = rs.getString(names[0]);
		if (!rs.wasNull())
		{
			for (E e : enums)
			{
				if (value.equals(getMapping(e)))
				{
					return e;
				}
			}
			throw new HibernateException("incorrect key from database for enum: " + enums[0].getClass().getName());
		}
		return null;
	}


	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor sessionImplementor) throws SQLException
	{
		if (null == value)
		{
			st.setNull(index, Types.VARCHAR);
		}
		else
		{
			E e = (E)value;
			st.setString(index, getMapping(e));
		}
	}

	protected abstract String getMapping(E value);
}
