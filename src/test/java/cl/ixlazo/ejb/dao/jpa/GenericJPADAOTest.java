package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GenericJPADAOTest {

    private final GenericJPADAO<Long, Person> dao = new GenericJPADAO<>(Long.class, Person.class);

    @Test
    public void crudStampsTheTickOfTheContext() throws Exception {
        Person[] inserted = Db.call(em -> {
            dao.lockNew();
            Person a = new Person("crud-a", 1);
            Person b = new Person("crud-b", 2);
            assertNotNull(dao.insert(a));
            dao.insert(b);
            return new Person[] {a, b};
        });
        Long a = inserted[0].getId();
        Long b = inserted[1].getId();
        assertNotNull(inserted[0].getTick());
        assertEquals(inserted[0].getTick(), inserted[1].getTick());
        Thread.sleep(2);

        Long updateTick = Db.call(em -> {
            dao.lock(a, b);
            Person person = dao.get(a);
            person.setName("crud-a2");
            dao.update(person);
            dao.delete(b);
            return person.getTick();
        });
        assertNotEquals(inserted[0].getTick(), updateTick);

        Db.call(em -> {
            Person person = dao.get(a);
            assertEquals("crud-a2", person.getName());
            assertEquals(updateTick, person.getTick());
            NullPointerException gone = assertThrows(NullPointerException.class, () -> dao.get(b));
            assertEquals("no object for id " + b + " of type: " + Person.class.getName(), gone.getMessage());
            NullPointerException none = assertThrows(NullPointerException.class, () -> dao.get(null));
            assertEquals("id is null trying get entity of type: " + Person.class.getName(), none.getMessage());
            return null;
        });
    }
}
