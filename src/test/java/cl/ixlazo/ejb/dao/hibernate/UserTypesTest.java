/*
 * Round-trips Sample rows to check their custom column mappings for a Color and a UTCDate. insert
 * persists a Sample in one Db.call and returns its id, and each test reads the row back in a later
 * Db.call, so the values come from the database rather than from the first call's entity manager.
 * GREEN is stored as the code "g", nulls pass both ways, and a code with no matching Color makes
 * the load fail.
 */
package cl.ixlazo.ejb.dao.hibernate;

import cl.ixlazo.core.date.UTCDate;
import cl.ixlazo.ejb.sample.Color;
import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Sample;

import javax.persistence.PersistenceException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.hibernate.HibernateException;
import org.junit.Test;

/**
 * AbstractUserType (through ColorType) and UTCDateUserType on the columns of Sample.
 */
public class UserTypesTest {

    /**
     * The id read right after persist is the one that the later calls look up.
     */
    private static Long insert(Color color, UTCDate stamp) throws Exception {
        return Db.call(em -> {
            Sample sample = new Sample();
            sample.color = color;
            sample.stamp = stamp;
            em.persist(sample);
            return sample.id;
        });
    }

    @Test
    public void enumAndDateAreWrittenAndReadBack() throws Exception {
        Long id = insert(Color.GREEN, new UTCDate(1304823600123L));
        Db.call(em -> {
            Sample sample = em.find(Sample.class, id);
            assertEquals(Color.GREEN, sample.color);
            // The loaded stamp must be a UTCDate rather than a plain Date, and it must keep its
            // milliseconds (the trailing 123).
            assertEquals(UTCDate.class, sample.stamp.getClass());
            assertEquals(1304823600123L, sample.stamp.getTime());
            // The native query reads the raw stored code and bypasses the mapping.
            assertEquals("g", em.createNativeQuery("select color from Sample where id = ?1").setParameter(1, id).getSingleResult());
            return null;
        });
    }

    @Test
    public void nullsAreWrittenAndReadBack() throws Exception {
        Long id = insert(null, null);
        Db.call(em -> {
            Sample sample = em.find(Sample.class, id);
            assertNull(sample.color);
            assertNull(sample.stamp);
            return null;
        });
    }

    @Test
    public void unknownCodeFails() throws Exception {
        Long id = insert(Color.RED, null);
        // The native update writes "x", which no Color maps to, and it goes around the mapping so
        // that the bad value reaches the column.
        Db.call(em -> em.createNativeQuery("update Sample set color = ?1 where id = ?2")
                .setParameter(1, "x").setParameter(2, id).executeUpdate());
        // The failure appears on find as a PersistenceException whose cause is the
        // HibernateException naming the enum class.
        PersistenceException e = assertThrows(PersistenceException.class, () -> Db.call(em -> em.find(Sample.class, id)));
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof HibernateException);
        assertEquals("incorrect key from database for enum: " + Color.class.getName(), e.getCause().getMessage());
    }
}
