/*
 * A Hibernate UserType that stores UTCDate in one TIMESTAMP column, converting through epoch
 * milliseconds in both directions. Because the type reports itself immutable, copying, caching and
 * merging all hand back the same instance.
 */
package cl.ixlazo.ejb.date.hibernate;

import cl.ixlazo.core.date.UTCDate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

public class UTCDateUserType implements UserType {

    private static final int[] SQL_TYPES = {Types.TIMESTAMP};

    @Override
    public Class returnedClass() {
        return UTCDate.class;
    }

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    /**
     * This comparison is null-safe. Two nulls are equal through the identity check, and one null
     * never equals a value.
     */
    @Override
    public boolean equals(Object x, Object y) {
        if (x == y)
            return true;
        if (null == x || null == y)
            return false;
        return x.equals(y);
    }

    @Override
    public Object deepCopy(Object value) {
        return value; // we're immutable
    }

    @Override
    public int hashCode(Object x) {
        // A null value hashes to 0.
        return x != null ? x.hashCode() : 0;
    }

    @Override
    public Serializable disassemble(Object value) {
        // The value is stored in cache form as is, so this cast needs UTCDate to be Serializable.
        // A null value passes through unchanged.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original; // immutable
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names,
                              SessionImplementor sessionImplementor, Object o)
            throws HibernateException, SQLException {
        // wasNull must be checked right after this read, because JDBC reports null only for the
        // last column read. A null column gives null instead of a UTCDate.
        Timestamp value = rs.getTimestamp(names[0]);
        if (!rs.wasNull()) {
            return new UTCDate(value.getTime());
        }
        return null;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index,
                            SessionImplementor sessionImplementor)
            throws SQLException {
        if (null == value) {
            // Null is bound with the TIMESTAMP type code so the driver knows the column type.
            st.setNull(index, SQL_TYPES[0]);
        } else {
            // Any non-UTCDate value fails here with ClassCastException. Only the millisecond count
            // carries over.
            Timestamp t = new Timestamp(((UTCDate) value).getTime());
            st.setTimestamp(index, t);
        }
    }

}
